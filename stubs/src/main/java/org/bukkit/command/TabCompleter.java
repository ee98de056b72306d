// Stand-in for the Bukkit API's org.bukkit.command.TabCompleter (in-memory test server).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
