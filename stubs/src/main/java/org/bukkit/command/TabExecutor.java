// Stand-in for the Bukkit API's org.bukkit.command.TabExecutor (in-memory test server).
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
