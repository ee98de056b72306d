package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class InteractionReachCheck implements Listener {
    private final Main plugin;
    private final Map<UUID, InteractionTracker> trackers = new ConcurrentHashMap<>();

    private static final double REACH_LIMIT = 6.0;
    private static final long RECENT_WINDOW_MS = 500L;
    private static final int MAX_RAPID_COUNT = 8;

    public InteractionReachCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!plugin.isAnticheatEnabled()) return;

        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;

        Player player = event.getPlayer();
        if (!PlayerModes.isSurvival(player)) return;

        if (ExemptionManager.isPlayerExempt(player, ExemptionManager.ExemptionType.BLOCK) ||
                ExemptionManager.isPlayerExempt(player, ExemptionManager.ExemptionType.MOVEMENT) ||
                ExemptionManager.isPlayerExempt(player, ExemptionManager.ExemptionType.ALL)) {
            return;
        }

        PlayerData data = plugin.getData(player);
        // Skip reach checks for Bedrock players
        if (data != null && data.isBedrockPlayer()) return;

        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.LEFT_CLICK_BLOCK) {
            return;
        }

        // Ignore off-hand interaction
        if (event.getHand() == EquipmentSlot.OFF_HAND) return;

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) return;

        if (data == null) return;

        InteractionTracker tracker = trackers.computeIfAbsent(player.getUniqueId(),
                k -> new InteractionTracker());

        long now = System.currentTimeMillis();
        Location eyeLocation = player.getEyeLocation();
        Location blockLocation = clickedBlock.getLocation().clone().add(0.5, 0.5, 0.5); // center

        // Guard cross-world distance
        if (!LocationUtil.sameWorld(eyeLocation, blockLocation)) return;

        double distance = eyeLocation.distance(blockLocation);

        tracker.recordInteraction(now);
        data.setLastBlockInteractionTime(now);

        // Base reach check on raw distance, with extra tolerance above the reach limit
        if (distance > REACH_LIMIT + 1.5) {
            data.incrementBuffer(new String(decryptString("")), 1.8);
            if (data.getBuffer(new String(decryptString(""))) > 3.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), distance, REACH_LIMIT), event);
                data.setBuffer(new String(decryptString("")), 1.5); // Keep buffer for further violations
            }
        } else {
            // Decay buffer when within legal range
            data.decrementBuffer(new String(decryptString("")), 0.4);
        }

        // Check for right-clicks (placing) - ignore if recently attacked/took damage
        boolean isInCombatLike = data.wasRecentlyDamaged() || (now - data.getLastAttackTime() < 2500L) || (now - data.getLastUseEntityTime() < 2500L);

        double blockThreshold = 4.8;

        // to allow legit building, we check a dedicated tracker for rapid placement
        boolean isRapidPlacing = tracker.countRecentInteractions(now - RECENT_WINDOW_MS) >= 4;

        if (action == Action.RIGHT_CLICK_BLOCK && distance > blockThreshold && !isInCombatLike && !isRapidPlacing && !data.isLagSpiking() && data.getPingVariance() < 50.0 && data.getPing() < 220
                && !hasClearLineOfSight(player, clickedBlock, event.getBlockFace())) {
            data.incrementBuffer(new String(decryptString("")), 0.7);
            if (data.getBuffer(new String(decryptString(""))) > 6.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), distance), event);
                data.setBuffer(new String(decryptString("")), 2.0); // Keep for continued violations
            }
        } else {
            // Decay the interaction buffer otherwise
            data.decrementBuffer(new String(decryptString("")), 0.65);
        }

        double recentCount = tracker.countRecentInteractions(now - RECENT_WINDOW_MS);

        boolean isScaffoldingPillar = player.getLocation().getPitch() > 65.0f &&
                (now - data.getLastBlockPlace() < 900L);

        int currentMaxRapid = isScaffoldingPillar ? 18 : 13;
        if (recentCount > currentMaxRapid) {
            data.incrementBuffer(new String(decryptString("")), 1.5);
            if (data.getBuffer(new String(decryptString(""))) > 8.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), recentCount, RECENT_WINDOW_MS), event);
                data.setBuffer(new String(decryptString("")), 4.0);
            }
        }

        long lastPlace = data.getLastBlockPlace();
        boolean isBuilding = now - lastPlace < 1200L;
        if (!isInCombatLike && !isBuilding && !data.isLagSpiking() && data.getPingVariance() < 50.0) {
            if (tracker.hasImpossiblePattern(now)) {
                plugin.sendAlert(player, new String(decryptString("")),
                        new String(decryptString("")), event);
                tracker.clearAll();
            }
        }
    }

    private boolean hasClearLineOfSight(Player player, Block targetBlock, BlockFace blockFace) {
        Location eye = player.getEyeLocation();
        Location target = targetBlock.getLocation().clone().add(0.5, 0.5, 0.5);
        
        // Adjust target to specific face if provided
        if (blockFace != null && blockFace != BlockFace.SELF) {
            target.add(blockFace.getModX() * 0.49, blockFace.getModY() * 0.49, blockFace.getModZ() * 0.49);
        }

        // Ensure same world before raytracing
        if (!LocationUtil.sameWorld(eye, target)) return false;
        double dist = eye.distance(target);
        if (dist < 4.5) return true; // close enough: treat as valid

        Vector dir = target.toVector().subtract(eye.toVector());
        if (dir.lengthSquared() < 1.0e-6) return true; // identical positions
        dir.normalize();
        World world = player.getWorld();
        // Give small bias so clipping/edge cases still hit the block; fluids are ignored
        double maxDist = Math.max(0.5, dist + 0.15);
        RayTraceResult result = world.rayTraceBlocks(eye, dir, maxDist, FluidCollisionMode.NEVER, false);
        if (result == null || result.getHitBlock() == null) {
            // No block hit; allow.
            return true;
        }
        Block hit = result.getHitBlock();
        // If we hit the target block, allow.
        if (hit.equals(targetBlock)) return true;
        if (hit.getX() == targetBlock.getX() && hit.getY() == targetBlock.getY() && hit.getZ() == targetBlock.getZ()) return true;
        // Allow if the hit is within Manhattan distance 1 of the target (substitute cells)
        if (Math.abs(hit.getX() - targetBlock.getX()) + Math.abs(hit.getY() - targetBlock.getY()) + Math.abs(hit.getZ() - targetBlock.getZ()) <= 1) {
            return true;
        }
        // If hit occludes (non passable, solid) and is NOT the block beneath player feet, then likely line is blocked
        if (hit.getType().isOccluding() && !hit.isPassable()) {
            // Allow the block beneath the player's feet
            Block feet = player.getLocation().clone().subtract(0,1,0).getBlock();
            if (hit.equals(feet)) return true;
            return false;
        }
        return true; // otherwise allow
    }

    public void cleanup(UUID playerId) {
        trackers.remove(playerId);
    }

    private static class InteractionRecord {
        final long timestamp;
        InteractionRecord(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    private static class InteractionTracker {
        private final ArrayDeque<InteractionRecord> interactions = new ArrayDeque<>();

        void recordInteraction(long timestamp) {
            interactions.addLast(new InteractionRecord(timestamp));
            if (interactions.size() > 15) {
                interactions.removeFirst();
            }
        }

        double countRecentInteractions(long since) {
            int count = 0;
            for (InteractionRecord interaction : interactions) {
                if (interaction.timestamp >= since) count++;
            }
            return count;
        }

        void clearAll() {
            interactions.clear();
        }

        /**
         * Very lightweight heuristic: buckets interactions by 50ms (one server tick) and
         * flags when enough consecutive interactions fall into the same bucket.
         */
        boolean hasImpossiblePattern(long now) {
            if (interactions.size() < 3) return false;
            int sameTickCount = 0;
            long currentTickBucket = 0;
            for (InteractionRecord r : interactions) {
                long bucket = r.timestamp / 50L; // 1 server tick approx
                if (bucket == currentTickBucket) {
                    sameTickCount++;
                    if (sameTickCount >= 4) return true;
                } else {
                    currentTickBucket = bucket;
                    sameTickCount = 0;
                }
            }
            return false;
        }
    }
    /**
     * Decodes a Base64 string and XORs it with the key
     * @param obfuscatedBase64 the obfuscated Base64 string
     * @return decrypted byte array
     */
    private static byte[] decryptString(String obfuscatedBase64) {

        byte[] encryptedBytes = java.util.Base64.getDecoder().decode(obfuscatedBase64);
        
        // XOR decrypt each byte
        for (int i = 0; i < encryptedBytes.length; i++) {
            encryptedBytes[i] = (byte) (encryptedBytes[i] ^ KEY[i % KEY.length]);
        }
        return encryptedBytes;
    }

    // 16-byte XOR key (placeholder)
    private static final byte[] KEY = new byte[16];
}
