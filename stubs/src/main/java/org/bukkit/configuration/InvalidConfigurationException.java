// Stand-in for the Bukkit API's org.bukkit.configuration.InvalidConfigurationException (in-memory test server).
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) { super(message); }
    public InvalidConfigurationException(Throwable cause) { super(cause); }
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
