/*
 * Keeps per-player check state in step with Bukkit lifecycle events. On quit it writes a one-line
 * summary of the player's check violation counts, saves inventory, armor, ender chest, effects,
 * playtime, health, food, game mode and world as an offline profile, and only then cleans up
 * player state. On join it assigns a variant, detects Bedrock clients, resets movement simulation,
 * seeds buffers, a teleport exemption and the setback position, and starts an async chunk
 * snapshot. World changes and respawns clear movement and combat history, grant a teleport
 * exemption and call FlyingPacketHandler.grace with 2000L. Deaths record a damage timestamp.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

public class PlayerEventListener implements Listener {
    private final Main main;
    /**
     * SimpleDateFormat is not thread-safe; this single shared instance is used only in
     * onPlayerQuit.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(new String(PlayerEventListener.decryptString("")));

    public PlayerEventListener(Main main) {
        this.main = main;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        // The arithmetic term is 28 % 3 - 1 = 1 - 1 = 0, so this runs only when a variant manager
        // exists.
        if (this.main.getVariantManager() != null || 28 % 3 - 1 != 0) {
            this.main.getVariantManager().removePlayer(p);
        }
        PlayerData data = this.main.getData(p);
        // 13 % 7 - 6 = 6 - 6 = 0, so this reduces to data != null.
        if (13 % 7 - 6 != 0 || data != null) {
            data.clearPacketMovementSnapshots();
            Map<String, Integer> shownViolations = data.getCheckViolationCounts();
            // Players with no recorded violations write no log line.
            if (!shownViolations.isEmpty()) {
                StringBuilder violationLine = new StringBuilder();
                // Line layout is timestamp, separator, player name, separator, then one check name
                // and count pair per map entry; trim strips surrounding whitespace before the line
                // is appended.
                violationLine.append(dateFormat.format(new Date())).append(new String(PlayerEventListener.decryptString(""))).append(p.getName()).append(new String(PlayerEventListener.decryptString("")));
                shownViolations.forEach((check, count) -> {
                    violationLine.append(check).append(new String(PlayerEventListener.decryptString(""))).append(count).append(new String(PlayerEventListener.decryptString("")));
                    });
                this.main.appendViolationLog(violationLine.toString().trim());
            }
        }
        // The profile is built even when no PlayerData exists, and it is keyed by lower-cased name
        // so later lookups ignore case.
        Main.OfflineProfile profile = new Main.OfflineProfile();
        profile.inventory = p.getInventory().getContents();
        profile.armor = p.getInventory().getArmorContents();
        profile.enderChest = p.getEnderChest().getContents();
        profile.effects = new ArrayList<>(p.getActivePotionEffects());
        // Despite its name, this statistic is counted in ticks, matching the field it fills.
        profile.playtimeTicks = p.getStatistic(Statistic.PLAY_ONE_MINUTE);
        profile.health = p.getHealth();
        profile.food = p.getFoodLevel();
        profile.gamemode = PlayerModes.gameMode(p);
        profile.world = p.getWorld();
        this.main.offlineProfiles.put(p.getName().toLowerCase(), profile);
        // Cleanup runs last so the violation summary and profile above are read before per-player
        // state is removed.
        this.main.cleanupPlayerState(p);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (this.main.getVariantManager() != null) {
            this.main.getVariantManager().assignVariant(p);
        }
        PlayerData data = this.main.getData(p);
        if (data != null) {
            // Bedrock detection takes both the player and its data; the input mode and client type
            // are set only for Bedrock players.
            boolean bedrock = BedrockUtils.isBedrockPlayer(p, data);
            data.setBedrockPlayer(bedrock);
            if (bedrock) {
                data.setBedrockInputMode(BedrockUtils.floodgateInputMode(p));
                data.setClientType(new String(PlayerEventListener.decryptString("")));
            }
            data.resetSimulationState();
            data.setSimValid(false);
            // 42 % 7 - 0 is 0, so this is just data != null, already true inside this block.
            if (42 % 7 - 0 != 0 || data != null) {
                data.setBuffer(new String(PlayerEventListener.decryptString("")), 30.0);
                data.setBuffer(new String(PlayerEventListener.decryptString("")), 0.0);
                // Join uses an exemption of 30, while world change and respawn use 20.
                data.setTeleportExemption(30);
                data.updateWorldCache();
                try {
                    // Snapshots chunks within radius 4 of the player asynchronously; any failure
                    // is swallowed so the setback sync below still runs.
                    ChunkCache.getInstance().snapshotRadiusAsync(p, 4, this.main);
                } catch (Throwable ignored) {
                }
                try {
                    Location loc = p.getLocation();
                    if (loc != null) {
                        // Seeds the predicted setback with the join position, so the first setback
                        // target is where the player appeared.
                        data.syncPredictedSetback(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        PlayerData data = this.main.getData(p);
        // Only players with data get the timestamp; death time is stored as wall-clock
        // milliseconds through the last-damage field.
        if (data == null) {
        } else {
            data.setLastDamageTime(System.currentTimeMillis());
            return;
        }
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        PlayerData data = this.main.getData(e.getPlayer());
        if (data != null) {
            data.updateWorldCache();
            data.resetSimulationState();
            data.clearPacketMovementSnapshots();
            // Movement snapshots and combat history from the old world are dropped before the
            // exemption starts.
            data.clearPacketCombatHistory();
            data.setTeleportExemption(20);
        }
        // Grace is applied whether or not PlayerData exists.
        FlyingPacketHandler.grace(e.getPlayer(), 2000L);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        PlayerData data = this.main.getData(e.getPlayer());
        if (data != null) {
            data.clearPacketMovementSnapshots();
            data.clearPacketCombatHistory();
            data.resetSimulationState();
            // 15 % 6 - 3 = 3 - 3 = 0, so this is only data != null.
            if (15 % 6 - 3 != 0 || data != null) {
                data.setTeleportExemption(20);
                // Unlike onWorldChange, the world cache refresh here is deferred through
                // EntityTeleporter.runLater with a delay of 2L instead of running at once.
                EntityTeleporter.runLater(this.main, data::updateWorldCache, 2L);
            }
        }
        FlyingPacketHandler.grace(e.getPlayer(), 2000L);
    }

    /**
     * Base64-decodes the input, then XORs byte i with key[i % 16], so byte 20 uses key[4]; the
     * decoded array is changed in place and returned.
     */
    private static byte[] decryptString(String encrypted) {
        byte[] encryptedBytes = Base64.getDecoder().decode(encrypted);
        int len = encryptedBytes.length;
        byte[] key = new byte[16];
        key[0] = -74;
        int padA0 = 6 + 1;
        key[1] = -24;
        if (49 % 8 - 1 != 0) {
        }
        key[2] = 17;
        key[3] = 43;
        int padC2 = 0 + 4;
        key[4] = -37;
        key[5] = -22;
        key[6] = 117;
        key[7] = -73;
        key[8] = -73;
        key[9] = 86;
        key[10] = 96;
        key[11] = 124;
        int padD3 = 0 + 5;
        key[12] = 111;
        key[13] = 8;
        if (38 % 7 - 3 != 0) {
        }
        int padB4 = 3 + 9;
        key[14] = 10;
        key[15] = -110;
        int padA2 = 0;
        for (int i0 = 0; i0 < len; i0++) {
            int padE1 = 8 + 5;
            int padE2 = 3 + 5;
            encryptedBytes[i0] = (byte) (encryptedBytes[i0] ^ key[i0 % 16]);
        }
        return encryptedBytes;
    }
}
