/*
 * Tracks each player's movement and interaction statistics while the anticheat is enabled, and
 * keeps one PlayerProfile per UUID in a concurrent map. Moves that cross a block boundary and
 * interact events create or update the profile. When FINE logging is on, every 100th counted move
 * compares averages against thresholds and logs an info line. On quit, each online player's data
 * drops its alert-sound locks for the leaving player, and the profile is removed and written to a
 * timestamped file if it holds at least 50 moves.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class BehaviorListener implements Listener {

    private final Main plugin;
    /**
     * Entries are created lazily by computeIfAbsent in the move and interact handlers and removed
     * only on quit, so getProfile returns null for players who have not acted yet.
     */
    private final Map<UUID, PlayerProfile> profiles = new ConcurrentHashMap<>();
    /**
     * The pattern comes from a decoded constant and is used only for the Date line of the quit
     * log.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(new String(decryptString("")));

    public BehaviorListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        // getTo() can be null, and the block comparison below dereferences it.
        if (event.getTo() == null) return;
        // Only track moves that cross a block boundary
        if (event.getFrom().getBlockX() == event.getTo().getBlockX()
                && event.getFrom().getBlockY() == event.getTo().getBlockY()
                && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) return;

        Player player = event.getPlayer();
        PlayerProfile profile = profiles.computeIfAbsent(player.getUniqueId(), k -> new PlayerProfile());
        profile.recordMovement(event.getFrom(), event.getTo(), player.isSprinting(), player.isSneaking());
        // moveCount is raised after recordMovement, so the averages divide by the number of
        // block-crossing moves only.
        profile.moveCount++;

        if (plugin.getLogger().isLoggable(Level.FINE)) {
            // Fires at moves 100, 200, 300 and so on. The FINE check only gates the summary, which
            // is then written at info level.
            if (profile.moveCount % 100 == 0) {
                logSuspiciousBehavior(player, profile);
            }
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        Player player = event.getPlayer();
        // An interaction alone creates a profile with moveCount 0, and that profile is never
        // written to disk because of the 50-move floor.
        PlayerProfile profile = profiles.computeIfAbsent(player.getUniqueId(), k -> new PlayerProfile());
        profile.interactionCount++;
        profile.lastInteractionType = event.getAction().name();
        profile.lastInteractionTime = System.currentTimeMillis();
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Failures from any player's data are swallowed so that profile removal and the log file
        // still happen.
        try {
            UUID quitId = player.getUniqueId();
            for (Player staff : Bukkit.getOnlinePlayers()) {
                PlayerData sd = plugin.getData(staff);
                if (sd != null) sd.clearAlertSoundLocksFor(quitId);
            }
        } catch (Throwable ignored) {
        }
        // Removing before writing means the profile is no longer reachable through getProfile
        // while its file is written.
        PlayerProfile removed = profiles.remove(player.getUniqueId());
        if (removed != null) {
            writeBehaviorLog(player, removed);
        }
    }

    private void logSuspiciousBehavior(Player player, PlayerProfile profile) {
        // Math.max(1, ...) avoids division by zero. For example, 40 blocks over 100 moves gives an
        // average of 0.4, which is above 0.35 and gets logged. 20 upward moves out of 100 gives a
        // jumpRate of 0.2, which is above 0.15.
        double avgSpeed = profile.totalDistance / Math.max(1, profile.moveCount);
        double jumpRate = (double) profile.jumpCount / Math.max(1, profile.moveCount);

        if (avgSpeed > 0.35 || jumpRate > 0.15) {
            plugin.getLogger().info("[NovaAC] Behavior: " + player.getName() +
                " - Speed: " + String.format(new String(decryptString("")), avgSpeed) +
                " - JumpRate: " + String.format(new String(decryptString("")), jumpRate) +
                " - SneakRatio: " + String.format(new String(decryptString("")), (double) profile.sneakCount / Math.max(1, profile.moveCount)));
        }
    }

    private void writeBehaviorLog(Player player, PlayerProfile profile) {
        // Sessions with fewer than 50 block-crossing moves produce no file.
        if (profile.moveCount < 50) return;
        try {
            File logDir = new File(plugin.getDataFolder(), new String(decryptString("")));
            // The mkdirs result is not checked. If the folder is missing, FileWriter throws and
            // the catch below reports it.
            if (!logDir.exists()) logDir.mkdirs();

            // The name plus epoch milliseconds gives each quit its own file instead of overwriting
            // an earlier one.
            String filename = player.getName() + "_" + System.currentTimeMillis() + ".log";
            File logFile = new File(logDir, filename);

            // Try-with-resources closes the file even if a write throws.
            try (PrintWriter writer = new PrintWriter(new FileWriter(logFile))) {
                writer.println("Player: " + player.getName());
                writer.println("UUID: " + player.getUniqueId());
                writer.println("Date: " + dateFormat.format(new Date()));
                writer.println("Total Moves: " + profile.moveCount);
                writer.println("Total Distance: " + String.format(new String(decryptString("")), profile.totalDistance));
                writer.println("Average Speed: " + String.format(new String(decryptString("")), profile.totalDistance / Math.max(1, profile.moveCount)));
                writer.println("Jump Count: " + profile.jumpCount);
                writer.println("Sneak Count: " + profile.sneakCount);
                writer.println("Sprint Count: " + profile.sprintCount);
                writer.println("Interaction Count: " + profile.interactionCount);
                writer.println("Last Interaction: " + profile.lastInteractionType);
                writer.println("Peak Height: " + String.format(new String(decryptString("")), profile.peakHeight));
                writer.println("Fall Distance: " + String.format(new String(decryptString("")), profile.totalFallDistance));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save behavior log: " + e.getMessage());
        }
    }

    public PlayerProfile getProfile(Player player) {
        return profiles.get(player.getUniqueId());
    }

    /**
     * Fields are package-private and are changed both by recordMovement and directly by the
     * listener.
     */
    public static class PlayerProfile {
        int moveCount = 0;
        int jumpCount = 0;
        int sneakCount = 0;
        int sprintCount = 0;
        int interactionCount = 0;
        double totalDistance = 0;
        /**
         * Starts at 0, so a height only counts as a peak once an upward move ends above 0. A
         * player who only climbs within negative Y keeps 0.
         */
        double peakHeight = 0;
        double totalFallDistance = 0;
        Location lastLocation = null;
        String lastInteractionType = new String(decryptString(""));
        long lastInteractionTime = 0;

        void recordMovement(Location from, Location to, boolean sprinting, boolean sneaking) {
            // Location.distance rejects locations in different worlds, so a cross-world move adds
            // no distance but still counts sprint, sneak and vertical change.
            boolean worldsMatch = from.getWorld() != null && to.getWorld() != null && from.getWorld().equals(to.getWorld());
            double moved = worldsMatch ? from.distance(to) : 0.0D;
            totalDistance += moved;

            if (sprinting) sprintCount++;
            if (sneaking) sneakCount++;

            double deltaY = to.getY() - from.getY();
            // Any upward block-crossing move counts as a jump, including climbing stairs or
            // ladders.
            if (deltaY > 0) {
                jumpCount++;
                if (to.getY() > peakHeight) peakHeight = to.getY();
            }
            // Downward moves add their absolute drop. For example, going from Y 70 to 67 adds 3.
            if (deltaY < 0) totalFallDistance += Math.abs(deltaY);

            lastLocation = to;
        }

        // XOR-decodes a Base64 string with a fixed 16-byte key
        private static byte[] decryptString(String encrypted) {
            byte[] data = Base64.getDecoder().decode(encrypted);
            byte[] key = new byte[]{-38, 56, 61, 85, 25, 1, 65, -40, 8, -60, 91, 56, -9, -119, 36, 78};
            for (int i = 0; i < data.length; i++) {
                data[i] ^= key[i % key.length];
            }
            return data;
        }
    }

    // XOR-decodes a Base64 string with a fixed 16-byte key
    private static byte[] decryptString(String encrypted) {
        byte[] data = Base64.getDecoder().decode(encrypted);
        byte[] key = new byte[]{-27, -126, 68, -10, -112, -95, 54, -112, 62, 60, 100, -120, 54, -93, 99, 15};
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
