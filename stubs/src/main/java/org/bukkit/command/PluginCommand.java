// Stand-in for the Bukkit API's org.bukkit.command.PluginCommand (in-memory test server).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) { super(name); this.owningPlugin = owner; }

    @Override public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Returns false for a disabled plugin, where Bukkit throws CommandException.
        if (!owningPlugin.isEnabled()) return false;
        if (!testPermission(sender)) return true;
        CommandExecutor ex = executor != null ? executor : owningPlugin;
        boolean ok = ex.onCommand(sender, this, commandLabel, args);
        // Usage starts as /name here, so a false result prints it; Bukkit's PluginCommand starts
        // with an empty usage.
        if (!ok && getUsage() != null && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = null;
        if (completer != null) result = completer.onTabComplete(sender, this, alias, args);
        else if (executor instanceof TabCompleter) result = ((TabCompleter) executor).onTabComplete(sender, this, alias, args);
        else if (owningPlugin instanceof TabCompleter) result = ((TabCompleter) owningPlugin).onTabComplete(sender, this, alias, args);
        return result == null ? new ArrayList<>() : result;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor != null ? executor : owningPlugin; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }
    public Plugin getPlugin() { return owningPlugin; }
}
