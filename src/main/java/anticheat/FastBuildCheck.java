/*
 * Flags players who interact, break or place blocks faster than fixed rates, using three Bukkit
 * event handlers. Each handler compares the gap since that player's previous event of the same
 * kind against a short window. When the gap is inside the window, it appends a timestamp to a
 * per-player history capped at 20 entries, and computeRate turns that history into events per
 * second. A rate above the limit raises a named buffer in PlayerData; once the buffer passes 8,
 * the handler alerts, sets the buffer back to 3 and cancels the event. Placing also records block
 * locations so that hasPillarPattern can spare straight upward pillaring, and cleanup drops a
 * player's entries from all seven maps.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Registered as a listener, but every check runs inside its own event methods rather than through
 * handleCheck.
 */
public class FastBuildCheck extends AbstractCheck implements Listener {

    private final Main plugin;
    
    /**
     * A missing entry reads as 0, so a player's first interact or break has a gap equal to the
     * whole epoch time and never counts as fast.
     */
    private final Map<UUID, Long> lastInteractTime = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastBreakTime = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastPlaceTime = new ConcurrentHashMap<>();
    
    /**
     * Interact and break histories shrink only by the size cap or through cleanup, so stamps from
     * an earlier burst stay in them and widen the span that computeRate measures.
     */
    private final Map<UUID, Deque<Long>> interactHistory = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> breakHistory = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> placeHistory = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Location>> placeLocations = new ConcurrentHashMap<>();
    
    /**
     * A gap below this many milliseconds counts as a fast event; placing also accepts a gap
     * exactly equal to its window.
     */
    private static final long interactWindowMs = 18;
    private static final long breakWindowMs = 35;
    private static final long placeWindowMs = 90;
    private static final int maxHistorySize = 20;

    
    /**
     * These are limits in events per second. interactRateLimit also divides slow from very fast
     * placing in onBlockPlace.
     */
    private static final double interactRateLimit = 18.0;
    private static final double breakRateLimit = 16.0;
    private static final double placeRateLimit = 12.0;

    /**
     * The plugin supplies the enable flags, PlayerData lookup, alerts and session tracker used by
     * the handlers.
     */
    public FastBuildCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getCheckName() {
        // The name is produced at run time by decryptString on every call.
        return new String(decryptString(""));
    }

    @Override
    public String getCategory() {
        return new String(decryptString(""));
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Both gates return before any map is touched, so while the check is off, the stored
        // timestamps stay old and the next gap is measured from them.
        if (!plugin.isAnticheatEnabled()) return;
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        
        Player player = event.getPlayer();
        // Non-survival and gliding players return early, so their last-interact time is not
        // refreshed either.
        if (!PlayerModes.isSurvival(player)) return;
        if (player.isGliding()) return;
        
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        long lastInteract = lastInteractTime.getOrDefault(playerId, 0L);
        
        // For example, stamps 1000, 1010, 1020 and 1030 ms give 4 entries over 30 ms, which is
        // about 133 per second and above 18.
        if (currentTime - lastInteract < interactWindowMs) {
            Deque<Long> history = interactHistory.computeIfAbsent(playerId, k -> new ConcurrentLinkedDeque<>());
            history.addLast(currentTime);
            
            while (history.size() > maxHistorySize) {
                history.removeFirst();
            }
            
            double rate = computeRate(history);
            if (rate > interactRateLimit) {
                PlayerData data = plugin.getData(player);
                if (data != null) {
                    // Each flagged interact adds 1, so 9 flags starting from 0 pass 8; after an
                    // alert, 6 more are needed from the reset value of 3.
                    data.incrementBuffer(new String(decryptString("")), 1.0);
                    
                    if (data.getBuffer(new String(decryptString(""))) > 8.0) {
                        plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), rate), event);
                        data.setBuffer(new String(decryptString("")), 3.0);
                        event.setCancelled(true);
                    }
                }
            }
        } else {
            PlayerData data = plugin.getData(player);
            if (data != null) {
                // A slow interact takes only 0.1 off, so ten slow interacts undo one flagged one.
                data.decrementBuffer(new String(decryptString("")), 0.1);
            }
        }
        
        // The timestamp is stored after every interact that passes the gates, fast or not, so each
        // gap runs from the immediately previous interact.
        lastInteractTime.put(playerId, currentTime);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        
        Player player = event.getPlayer();
        if (!PlayerModes.isSurvival(player)) return;
        
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        long lastBreak = lastBreakTime.getOrDefault(playerId, 0L);
        // The raw gap goes to the session tracker before the window test, but only once an earlier
        // break exists.
        if (lastBreak > 0 && plugin.getSessionTracker() != null) plugin.getSessionTracker().recordBreakDelta(player, currentTime - lastBreak);
        
        // Slow breaks leave both the buffer and the history untouched.
        if (currentTime - lastBreak < breakWindowMs) {
            Deque<Long> history = breakHistory.computeIfAbsent(playerId, k -> new ConcurrentLinkedDeque<>());
            history.addLast(currentTime);
            
            while (history.size() > maxHistorySize) {
                history.removeFirst();
            }
            
            double rate = computeRate(history);
            if (rate > breakRateLimit) {
                PlayerData data = plugin.getData(player);
                if (data != null) {
                    // At 1.2 per flag, 7 flags starting from 0 reach 8.4 and trigger an alert.
                    data.incrementBuffer(new String(decryptString("")), 1.2);
                    
                    if (data.getBuffer(new String(decryptString(""))) > 8.0) {
                        plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), rate), event);
                        data.setBuffer(new String(decryptString("")), 3.0);
                        event.setCancelled(true);
                    }
                }
            }
        }
        
        lastBreakTime.put(playerId, currentTime);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        
        Player player = event.getPlayer();
        if (!PlayerModes.isSurvival(player)) return;
        
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        long lastPlace = lastPlaceTime.getOrDefault(playerId, 0L);
        
        // The first place gets a gap of Long.MAX_VALUE, which sends it to the else branch and
        // starts with empty histories.
        long delta = lastPlace == 0 ? Long.MAX_VALUE : currentTime - lastPlace;
        Deque<Long> history = placeHistory.computeIfAbsent(playerId, k -> new ConcurrentLinkedDeque<>());
        Deque<Location> locations = placeLocations.computeIfAbsent(playerId, k -> new ConcurrentLinkedDeque<>());
        
        if (delta <= placeWindowMs) {
            history.addLast(currentTime);
            while (history.size() > maxHistorySize) {
                history.removeFirst();
            }
            
            // A copy is stored because Bukkit Location objects are mutable.
            locations.addLast(event.getBlock().getLocation().clone());
            while (locations.size() > maxHistorySize) {
                locations.removeFirst();
            }
            
            double rate = computeRate(history);
            if (rate > placeRateLimit) {
                PlayerData data = plugin.getData(player);
                if (data != null) {
                    boolean legitPillar = hasPillarPattern(player, locations);
                    // Pillaring is excused only below 18 per second, and it then eases the buffer
                    // by 0.25 instead of raising it.
                    if (legitPillar && rate < interactRateLimit) {
                        data.decrementBuffer(new String(decryptString("")), 0.25);
                    } else {
                        // From 0, flags at 1.6 need 6 events to pass 8 (5 reach exactly 8.0),
                        // while flags at 2.0 need 5.
                        data.incrementBuffer(new String(decryptString("")), rate >= interactRateLimit ? 2.0 : 1.6);
                        
                        if (data.getBuffer(new String(decryptString(""))) > 8.0) {
                            plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), rate), event);
                            data.setBuffer(new String(decryptString("")), 3.0);
                            event.setCancelled(true);
                        }
                    }
                }
            }
        } else {
            // A slow place empties both deques, so a place rate only builds over an unbroken run
            // of fast places.
            history.clear();
            locations.clear();
            PlayerData data = plugin.getData(player);
            if (data != null) {
                data.decrementBuffer(new String(decryptString("")), 0.2);
            }
        }
        
        lastPlaceTime.put(playerId, currentTime);
    }

    /**
     * Treats a run of places as pillaring when all four hold. At least 70% of the locations share
     * the oldest one's block column, and at least 70% sit within 1.2 of the player's current x and
     * z. All consecutive pairs except at most one share a column and differ by at most 1 in y. The
     * player's pitch is above 45, looking steeply down in Bukkit's convention. With 5 locations, 4
     * in the same column gives 0.8 and passes the first test.
     */
    private boolean hasPillarPattern(Player player, Deque<Location> locations) {
        if (player == null || locations == null || locations.size() < 3) {
            return false;
        }
        int sameColumn = 0;
        int nearPlayerColumn = 0;
        int verticalSteps = 0;
        Location first = locations.peekFirst();
        Location previous = null;
        for (Location current : locations) {
            if (first != null && current.getBlockX() == first.getBlockX() && current.getBlockZ() == first.getBlockZ()) {
                sameColumn++;
            }
            // Block locations have whole-number coordinates at the block corner, so adding 0.5
            // compares the block's centre with the player's position.
            if (Math.abs((current.getX() + 0.5) - player.getLocation().getX()) < 1.2
                    && Math.abs((current.getZ() + 0.5) - player.getLocation().getZ()) < 1.2) {
                nearPlayerColumn++;
            }
            if (previous != null && previous.getBlockX() == current.getBlockX() && previous.getBlockZ() == current.getBlockZ()
                    && Math.abs(previous.getBlockY() - current.getBlockY()) <= 1) {
                // There are size minus 1 consecutive pairs, and the test below requires size minus
                // 2 of them to be vertical steps.
                verticalSteps++;
            }
            previous = current;
        }
        double total = locations.size();
        return (sameColumn / total) >= 0.7
                && (nearPlayerColumn / total) >= 0.7
                && verticalSteps >= locations.size() - 2
                && player.getLocation().getPitch() > 45.0f;
    }

    /**
     * Divides the entry count by the span from the first to the last stamp in seconds. With n
     * stamps counted over n minus 1 gaps, 20 stamps spanning 950 ms give about 21.05 per second.
     * Fewer than 3 stamps, or a zero span, give 0.
     */
    private double computeRate(Deque<Long> history) {
        if (history.size() < 3) return 0.0;
        
        List<Long> times = new ArrayList<>(history);
        long timeWindow = times.get(times.size() - 1) - times.get(0);
        if (timeWindow == 0) return 0.0;
        
        return (double) times.size() / (timeWindow / 1000.0);
    }

    /**
     * Same calculation for nanosecond stamps; a negative span here also gives 0.
     */
    private double computeRateNanos(Deque<Long> history) {
        if (history.size() < 3) return 0.0;
        
        List<Long> times = new ArrayList<>(history);
        long timeWindow = times.get(times.size() - 1) - times.get(0);
        if (timeWindow <= 0) return 0.0;
        
        return (double) times.size() / (timeWindow / 1_000_000_000.0);
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        // Empty, handled in individual event methods
    }

    /**
     * Removes this player's entries from all seven maps; buffers held in PlayerData are not reset
     * here.
     */
    public void cleanup(Player player) {
        UUID playerId = player.getUniqueId();
        lastInteractTime.remove(playerId);
        lastBreakTime.remove(playerId);
        lastPlaceTime.remove(playerId);
        interactHistory.remove(playerId);
        breakHistory.remove(playerId);
        placeHistory.remove(playerId);
        placeLocations.remove(playerId);
    }

    /**
     * Base64-decodes the input, then XORs each byte with the key byte at index i mod 16, modifying
     * the decoded array in place before returning it.
     */
    private static byte[] decryptString(String encoded) {
        byte[] decoded = Base64.getDecoder().decode(encoded);
        int length = decoded.length;
        // 16-byte XOR key placeholder
        byte[] key = new byte[16];
        for (int i = 0; i < length; i++) {
            decoded[i] ^= key[i % key.length];
        }
        return decoded;
    }
}
