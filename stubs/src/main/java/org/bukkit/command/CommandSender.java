// Stand-in for the Bukkit API's org.bukkit.command.CommandSender (in-memory test server).
package org.bukkit.command;

import java.util.UUID;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);
    void sendMessage(String... messages);
    void sendMessage(UUID sender, String message);
    Server getServer();
    String getName();
    Spigot spigot();

    class Spigot {
        /**
         * Both methods here discard their input; Bukkit's CommandSender.Spigot throws
         * UnsupportedOperationException.
         */
        public void sendMessage(net.md_5.bungee.api.chat.BaseComponent component) { }
        public void sendMessage(net.md_5.bungee.api.chat.BaseComponent... components) { }
    }
}
