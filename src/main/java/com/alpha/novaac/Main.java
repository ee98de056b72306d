package com.alpha.novaac;

import anticheat.PlayerData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** The plugin's main class: builds, registers and starts the anticheat's parts, and holds per-player state. */
public class Main extends JavaPlugin implements Listener {
    public static final String VERSION = "1.0";
    private static Main instance;

    private final Map<UUID, PlayerData> playerData = new ConcurrentHashMap<>();

    public Main() {
        instance = this;
    }

    public static Main getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        Bukkit.getPluginManager().registerEvents(this, this);
        for (Player player : Bukkit.getOnlinePlayers()) {
            playerData.put(player.getUniqueId(), new PlayerData(player));
        }
    }

    @Override
    public void onDisable() {
        playerData.clear();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        playerData.put(player.getUniqueId(), new PlayerData(player));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        playerData.remove(event.getPlayer().getUniqueId());
    }

    public PlayerData getData(Player player) {
        return player == null ? null : playerData.get(player.getUniqueId());
    }

    public String getGradientPrefix() {
        return getConfig().getString("prefix", "§8[§bAC§8]");
    }

    public String getMessage(String key, String def) {
        return getConfig().getString("messages." + key, def);
    }

    public boolean isAuthorized(Player player) {
        return player.hasPermission("nova.staff");
    }

    public boolean isPluginAdmin(Player player) {
        return player.hasPermission("nova.admin");
    }

    public boolean hasBypass(Player player) {
        return player.hasPermission("nova.bypass");
    }
}
