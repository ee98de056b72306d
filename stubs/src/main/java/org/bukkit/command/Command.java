// Stand-in for the Bukkit API's org.bukkit.command.Command (in-memory test server).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private String description = "";
    private String usageMessage;
    private String permission;
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) { this(name, "", "/" + name, new ArrayList<>()); }
    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name; this.description = description; this.usageMessage = usageMessage; this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * Always empty here; Bukkit's default suggests the names of online players that match the last
     * argument.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return new ArrayList<>(); }
    public String getName() { return name; }
    public String getLabel() { return name; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    /**
     * The whole string is tested as one permission; Bukkit splits it on semicolons and passes if
     * any part matches.
     */
    public boolean testPermissionSilent(CommandSender target) { return permission == null || permission.isEmpty() || target.hasPermission(permission); }
    /**
     * Sends nothing on failure, unlike Bukkit, which messages the target before returning false.
     */
    public boolean testPermission(CommandSender target) { return testPermissionSilent(target); }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public String getDescription() { return description; }
    public Command setDescription(String description) { this.description = description == null ? "" : description; return this; }
    public String getUsage() { return usageMessage; }
    public Command setUsage(String usage) { this.usageMessage = usage == null ? "" : usage; return this; }
    @Override public String toString() { return getClass().getName() + "(" + name + ")"; }
}
