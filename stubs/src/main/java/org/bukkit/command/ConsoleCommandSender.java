// Stand-in for the Bukkit API's org.bukkit.command.ConsoleCommandSender (in-memory test server).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
