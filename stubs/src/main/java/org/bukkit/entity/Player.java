// Stand-in for the Bukkit API's org.bukkit.entity.Player (in-memory test server).
package org.bukkit.entity;

import java.net.InetSocketAddress;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.WorldBorder;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer {
    String getDisplayName();
    void setDisplayName(String name);
    String getPlayerListName();
    InetSocketAddress getAddress();
    void kickPlayer(String message);
    void chat(String message);
    boolean performCommand(String command);
    boolean isSneaking();
    void setSneaking(boolean sneak);
    boolean isSprinting();
    void setSprinting(boolean sprinting);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void playSound(Location location, String sound, float volume, float pitch);
    boolean isFlying();
    void setFlying(boolean value);
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    float getFlySpeed();
    void setFlySpeed(float value);
    float getWalkSpeed();
    void setWalkSpeed(float value);
    int getFoodLevel();
    void setFoodLevel(int value);
    float getSaturation();
    void setSaturation(float value);
    int getLevel();
    float getExp();
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    boolean canSee(Player player);
    int getPing();
    String getLocale();
    String getClientBrandName();
    int getStatistic(Statistic statistic);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void sendTitle(String title, String subtitle);
    void sendActionBar(String message);
    void updateInventory();
    Entity getSpectatorTarget();
    Input getCurrentInput();
    WorldBorder getWorldBorder();
    Location getRespawnLocation();
    void setResourcePack(String url);
    Spigot spigot();

    /**
     * These sendMessage overloads have empty bodies, so messages are silently dropped; Bukkit's
     * API class throws UnsupportedOperationException instead, and the server's subclass delivers
     * the messages.
     */
    class Spigot extends Entity.Spigot {
        public void sendMessage(net.md_5.bungee.api.chat.BaseComponent component) { }
        public void sendMessage(net.md_5.bungee.api.chat.BaseComponent... components) { }
        public void sendMessage(net.md_5.bungee.api.ChatMessageType position, net.md_5.bungee.api.chat.BaseComponent component) { }
        public void sendMessage(net.md_5.bungee.api.ChatMessageType position, net.md_5.bungee.api.chat.BaseComponent... components) { }
    }
}
