// Stand-in host: the console command sender of the in-memory server; messages print as "[console] <- ...".
package standin;

import java.util.UUID;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

final class StandinConsole implements ConsoleCommandSender {
    private final Server server;

    StandinConsole(Server server) { this.server = server; }

    @Override public void sendMessage(String message) { if (message != null) StandinLog.emit("[console] <- " + ChatColor.stripColor(message)); }
    @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    @Override public void sendMessage(UUID sender, String message) { sendMessage(message); }
    @Override public Server getServer() { return server; }
    @Override public String getName() { return "CONSOLE"; }
    /**
     * Every permission name counts as set here, even one nothing has assigned, whereas Bukkit's
     * console reports a name as set only when its permission map holds an entry for it.
     */
    @Override public boolean isPermissionSet(String name) { return true; }
    @Override public boolean hasPermission(String name) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }

    private final CommandSender.Spigot spigot = new CommandSender.Spigot() {
        @Override public void sendMessage(BaseComponent component) { sendMessage(new BaseComponent[] {component}); }
        @Override public void sendMessage(BaseComponent... components) { StandinConsole.this.sendMessage(BaseComponent.toPlainText(components)); }
    };
    @Override public CommandSender.Spigot spigot() { return spigot; }
}
