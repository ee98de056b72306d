// Stand-in for the Bukkit API's org.bukkit.plugin.InvalidDescriptionException (in-memory test server).
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) { super(message); }
    public InvalidDescriptionException(Throwable cause, String message) { super(message, cause); }
}
