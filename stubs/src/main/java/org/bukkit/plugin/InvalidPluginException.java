// Stand-in for the Bukkit API's org.bukkit.plugin.InvalidPluginException (in-memory test server).
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {
    public InvalidPluginException(String message) { super(message); }
    public InvalidPluginException(Throwable cause) { super(cause); }
    public InvalidPluginException(String message, Throwable cause) { super(message, cause); }
}
