/*
 * Listens for block clicks by survival players and runs three checks on each click. The first asks
 * whether something solid blocks the line from the eye to the centre of the clicked face while an
 * occluding block sits behind that face. The second asks whether the eye is too far from the
 * block's box, and the third whether the look ray misses the block. Each player has a Tracker,
 * keyed by UUID, that counts violations per check and steps a count down by one on each clean
 * click. The tracker also remembers the last clicked block and face, so fast repeated input is not
 * counted for the first and third checks. When a count reaches its threshold, the plugin sends an
 * alert and the count drops by one.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.BlockIterator;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class BlockInteractCheck implements Listener {

    private final Main plugin;
    /**
     * One Tracker per player, created on the first click that passes the early filters and removed
     * by cleanup on quit; the map is concurrent but a Tracker's own fields are not synchronized.
     */
    private final Map<UUID, Tracker> trackers = new ConcurrentHashMap<>();
    /**
     * Starting reach limit before ping, mobile and sneaking allowances are added; a click is
     * counted only when it exceeds the final tolerance by a further 0.45.
     */
    private static final double BASE_REACH = 4.8;

    public BlockInteractCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        // Both gates must pass; the two decoded strings are the identifiers handed to the plugin's
        // per-check switch.
        if (!plugin.isCheckEnabled(
                new String(decryptString("")),
                new String(decryptString("")))) return;

        Player player = event.getPlayer();
        if (!PlayerModes.isSurvival(player)) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;
        if (PlayerModes.inVehicle(player)) return;
        if (data.isTeleportExempt()) return;
        // Clicks within one second of a teleport are ignored, so position jumps from the teleport
        // cannot feed any count.
        if (data.getTimeSinceTeleport() < 1000L) return;

        // Only block clicks are judged; clicks in air and physical actions return here.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK &&
            event.getAction() != Action.LEFT_CLICK_BLOCK) return;

        Block block = event.getClickedBlock();
        BlockFace face = event.getBlockFace();
        if (block == null || face == null) return;

        long now = System.currentTimeMillis();
        // Set before the distance and ping filters below, so this time is updated even for clicks
        // those filters skip.
        data.setLastBlockInteractionTime(now);
        Tracker tracker = trackers.computeIfAbsent(player.getUniqueId(), k -> new Tracker());

        Location eye = player.getEyeLocation();
        Location clickedWorldPoint = faceClickWorldPoint(block, face);
        // Distance from the eye to the nearest point of the block's slightly grown box, not to its
        // centre; an eye inside that box gives 0.
        double eyeDistance = distanceToBlock(eye, block);

        // Very close clicks leave every count unchanged.
        if (eyeDistance < 1.5) return;
        // Clicks beyond 8 blocks are not judged at all but still step all three counts down by
        // one, so the reach check can only count distances up to 8.
        if (eyeDistance > 8.0) {
            tracker.decayReach();
            tracker.decayRay();
            tracker.decayGhost();
            return;
        }

        int ping = data.getPing();
        // High-ping clicks return before record, so they do not update the last-click state used
        // for repeat detection.
        if (ping > 300) return;

        // Must be read before record: record overwrites the last block, face and time, so
        // reversing the order would make every click look repeated (same block, same face, 0 ms
        // apart).
        boolean repeatedHeldInput = tracker.isRepeated(block, face, now);
        tracker.record(block, face, now);

        // The sight test aims at the centre of the clicked face, which is where the click would
        // land if the player really saw that face.
        if (!hasClearLineOfSightToFacePoint(player, block, clickedWorldPoint)) {
            // The neighbour on the clicked side, i.e. the block the face points into.
            Block behind = block.getRelative(face);

            // Held input on the same face is not counted, and a blocked line with no qualifying
            // block behind the face steps the count down instead.
            if (!repeatedHeldInput && isGhostCandidate(behind)) {
                tracker.recordGhostViolation();
                // Alerts on the second net violation; the decay afterwards only lowers the count
                // to 1, so one more blocked click alerts again.
                if (tracker.getGhostViolations() >= 2) {
                    plugin.sendAlert(
                            player,
                            new String(decryptString("")),
                            String.format(
                                    new String(decryptString("")),
                                    block.getType(), behind.getType()),
                            null);
                    tracker.decayGhost();
                }
            } else {
                tracker.decayGhost();
            }
        } else {
            tracker.decayGhost();
        }

        // Base tolerance
        double tolerance = BASE_REACH;

        // Dynamic ping-aware tolerance
        if (ping > 150) tolerance += 0.15;
        // Both ping steps apply from 251 to 300 ms (over 300 returned earlier). For example, ping
        // 260, variance 60, mobile and sneaking gives 4.8+0.15+0.15+0.12+0.45+0.12 = 5.79, so a
        // click counts only beyond 6.24.
        if (ping > 250) tolerance += 0.15;
        if (data.getPingVariance() > 50) tolerance += 0.12;

        // Mobile adjustment
        if (data.isMobile()) tolerance += 0.45;

        // Movement adjustment
        if (player.isSneaking()) tolerance += 0.12;

        // Reach check
        if (eyeDistance > tolerance + 0.45) {
            tracker.recordReachViolation();
            // Every in-range click decrements, so six net over-range clicks are needed before an
            // alert; after it the count sits at 5 and the next violation alerts again.
            if (tracker.getReachViolations() >= 6) {
                plugin.sendAlert(
                        player,
                        new String(decryptString("")),
                        String.format(
                                new String(decryptString("")),
                                eyeDistance, tolerance, eyeDistance - tolerance),
                        null);
                tracker.decayReach();
            }
        } else {
            tracker.decayReach();
        }

        // Top and bottom faces skip the look-ray test.
        boolean topOrBottom = face == BlockFace.UP || face == BlockFace.DOWN;
        // Shapes matched by any of these helpers skip the look-ray test, since a ray aimed at a
        // thin or odd shape can pass beside its box.
        boolean lenientShape = isSolidWallLike(block.getType()) || isPassable(block.getType())
                || isNonCubeShape(block.getType()) || isNonFullCube(block);
        // Containers get a relaxed ray check within 4.9 blocks.
        boolean interactableRelax = isContainerMaterial(block.getType()) && eyeDistance <= 4.9;

        // Short-circuit order means rayHitsBlock is only traced when the cheaper conditions have
        // already passed.
        if (!repeatedHeldInput
                && !topOrBottom
                && !lenientShape
                && !rayHitsBlock(player, block, eyeDistance)
                && !interactableRelax) {

            // Look ray missed the block: count it only beyond this distance
            double minRayMissDistance = 3.35;
            // Mobile players and players with ping variance of 70 or more are never counted here,
            // and neither are clicks at 3.35 blocks or closer; these cases step the count down
            // instead.
            if (eyeDistance > minRayMissDistance && !data.isMobile() && data.getPingVariance() < 70.0) {
                tracker.recordRayViolation();
                // Alerts after four net misses, then drops to 3.
                if (tracker.getRayViolations() >= 4) {
                    plugin.sendAlert(
                            player,
                            new String(decryptString("")),
                            String.format(
                                    new String(decryptString("")),
                                    block.getType(), face),
                            null);
                    tracker.decayRay();
                }
            } else {
                tracker.decayRay();
            }
        } else {
            tracker.decayRay();
        }
    }

    /**
     * Walks grid cells from the eye toward the target point and returns true as soon as it reaches
     * the clicked block, or false if it first meets a block that is solid and not listed by
     * isPassable. Different worlds give false. Running out of cells before either case, or an
     * IllegalStateException from the iterator, is treated as clear.
     */
    private boolean hasClearLineOfSightToFacePoint(Player player, Block clickedBlock, Location targetPoint) {
        Location eye = player.getEyeLocation();
        if (!LocationUtil.sameWorld(eye, targetPoint)) return false;

        Vector direction = targetPoint.toVector().subtract(eye.toVector()).normalize();
        double distance = eye.distance(targetPoint);

        try {
            // The iterator covers at most ceil(distance) cells, e.g. 5 for a distance of 4.2.
            BlockIterator it = new BlockIterator(
                    player.getWorld(),
                    eye.toVector(),
                    direction,
                    0.0,
                    (int) Math.ceil(distance)
            );

            while (it.hasNext()) {
                Block b = it.next();
                if (b.equals(clickedBlock)) return true;
                if (b.getType().isSolid() && !isPassable(b.getType())) return false;
            }
        } catch (IllegalStateException ignored) {
            return true;
        }
        return true;
    }

    /**
     * Uses where the player is actually looking, not the direction to the block. The trace length
     * is the block distance plus 0.25, capped at 6, so a box further along the look line is not
     * reported as a hit.
     */
    private boolean rayHitsBlock(Player player, Block block, double distance) {
        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection().normalize();
        // The 0.03 growth matches distanceToBlock and forgives rays that just graze an edge.
        BoundingBox box = block.getBoundingBox().expand(0.03);

        return box.rayTrace(eye.toVector(), dir, Math.min(6.0, distance + 0.25)) != null;
    }

    /**
     * Centre of the block moved half a block along the face's direction, giving the face's centre;
     * e.g. block (10,64,-3) with UP gives (10.5,65.0,-2.5). A null face returns the block centre.
     */
    private Location faceClickWorldPoint(Block block, BlockFace face) {
        Location center = block.getLocation().add(0.5, 0.5, 0.5);
        if (face == null) return center;
        return center.add(face.getModX() * 0.5, face.getModY() * 0.5, face.getModZ() * 0.5);
    }

    /**
     * Clamping each eye coordinate into the box gives the box's nearest point. For example, eye
     * (0.5,65.62,0.5) and block (3,64,0) give a box of x 2.97–4.03, y 63.97–65.03, z -0.03–1.03, a
     * nearest point of (2.97,65.03,0.5), and a distance of about 2.54.
     */
    private double distanceToBlock(Location eye, Block block) {
        BoundingBox b = block.getBoundingBox().expand(0.03);
        Vector e = eye.toVector();
        double cx = clampToRange(e.getX(), b.getMinX(), b.getMaxX());
        double cy = clampToRange(e.getY(), b.getMinY(), b.getMaxY());
        double cz = clampToRange(e.getZ(), b.getMinZ(), b.getMaxZ());
        return e.distance(new Vector(cx, cy, cz));
    }

    private double clampToRange(double value, double min, double max) {
        // Assumes min is not above max; the result then always lies within that range.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Decides whether the block behind the clicked face is solid enough that seeing through it
     * counts. Null or passable blocks and two groups of name fragments are rejected first. What
     * remains must be both solid and occluding.
     */
    private boolean isGhostCandidate(Block b) {
        if (b == null || isPassable(b.getType())) return false;
        String name = b.getType().name();
        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString(""))))
            return false;
        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString(""))))
            return false;
        return b.getType().isSolid() && b.getType().isOccluding();
    }

    /**
     * True for air, water, lava, glass, ferns, snow, anything isNonCubeShape accepts, and any
     * material whose enum name contains one of the listed fragments. The line-of-sight walk, the
     * ghost candidate test and the lenient-shape test all rely on it. Because matching uses
     * contains, one fragment covers every material whose name holds it.
     */
    private boolean isPassable(Material mat) {
        if (mat == Material.AIR || mat == Material.WATER || mat == Material.LAVA) return true;
        if (mat == Material.GLASS || mat.name().contains(new String(decryptString("")))) return true;
        if (mat.name().contains(new String(decryptString("")))
                || mat.name().contains(new String(decryptString("")))) return true;
        if (mat.name().contains(new String(decryptString("")))) return true;
        if (mat.name().contains(new String(decryptString("")))
                || mat.name().contains(new String(decryptString("")))) return true;
        if (mat.name().contains(new String(decryptString("")))
                || mat.name().contains(new String(decryptString(""))))
            return true;
        if (mat == Material.FERN || mat == Material.LARGE_FERN) return true;
        if (mat.name().contains(new String(decryptString("")))) return true;
        if (isNonCubeShape(mat)) return true;
        if (mat.name().contains(new String(decryptString("")))) return true;
        if (mat == Material.SNOW || mat.name().contains(new String(decryptString("")))) return true;
        if (mat.name().contains(new String(decryptString("")))) return true;
        if (mat.name().contains(new String(decryptString("")))
                || mat.name().contains(new String(decryptString("")))) return true;
        if (mat.name().contains(new String(decryptString("")))
                || mat.name().contains(new String(decryptString("")))) return true;
        if (mat.name().contains(new String(decryptString("")))
                || mat.name().contains(new String(decryptString(""))))
            return true;
        if (mat.name().contains(new String(decryptString("")))) return true;
        if (mat.name().contains(new String(decryptString("")))
                || mat.name().contains(new String(decryptString(""))))
            return true;

        return false;
    }

    /**
     * Null gives false; otherwise true when the name contains any listed fragment. isPassable,
     * isNonFullCube and isSolidWallLike all include this list, so adding a fragment here loosens
     * all of them at once.
     */
    private boolean isNonCubeShape(Material mat) {
        if (mat == null) return false;
        String name = mat.name();
        return name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")));
    }

    /**
     * Errs toward true. Null, air, non-occluding and non-solid materials all qualify, and so does
     * any box under 0.95 on an axis (e.g. a 1×0.5×1 box). A listed name fragment or isNonCubeShape
     * also qualifies. A Throwable from any query is swallowed, so a failed test simply falls
     * through to the next one.
     */
    private boolean isNonFullCube(Block block) {
        if (block == null) return true;
        Material mat = block.getType();
        if (mat == null || mat.isAir()) return true;
        try {
            if (!mat.isOccluding()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (!mat.isSolid()) return true;
        } catch (Throwable ignored) {
        }
        try {
            BoundingBox bbox = block.getBoundingBox();
            // Width, depth and height come from the block's current shape, so a block whose state
            // changes its box can pass or fail on the same material.
            if (bbox != null) {
                double width = bbox.getWidthX();
                double depth = bbox.getWidthZ();
                double height = bbox.getHeight();
                if (width < 0.95 || depth < 0.95 || height < 0.95) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        String name = mat.name();
        if (name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))) {
            return true;
        }
        return isNonCubeShape(mat);
    }

    /**
     * Name fragments for wall-like blocks, plus every isNonCubeShape material; used only to make
     * the look-ray test lenient.
     */
    private boolean isSolidWallLike(Material mat) {
        String name = mat.name();
        return name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || isNonCubeShape(mat);
    }

    /**
     * Matched by name; the caller relaxes the look-ray test for these only at 4.9 blocks or
     * closer.
     */
    private boolean isContainerMaterial(Material mat) {
        String name = mat.name();
        return name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")));
    }

    /**
     * Public so other code can drop a player's state as well; removing an unknown UUID does
     * nothing.
     */
    public void cleanup(UUID uuid) {
        trackers.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cleanup(event.getPlayer().getUniqueId());
    }

    // Base64-decodes and XORs with a repeating 16-byte key.
    private static byte[] decryptString(String s) {
        // Invalid Base64 makes the decoder throw IllegalArgumentException; the bytes are decoded
        // anew on every call, and callers turn them into text with the platform default charset.
        byte[] bytes = Base64.getDecoder().decode(s);
        byte[] key = new byte[16]; // key bytes: placeholder
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
        }
        return bytes;
    }

    /**
     * Per-player counters and the last recorded click. Counts grow without bound on violations,
     * and decay never takes them below zero.
     */
    private static class Tracker {
        private int ghostViolations = 0;
        private int reachViolations = 0;
        private int rayViolations = 0;
        private String worldName = new String(decryptString(""));
        private int lastX = 0;
        private int lastY = 0;
        private int lastZ = 0;
        private BlockFace lastFace = null;
        /**
         * With a last time of 0, the first isRepeated call sees a gap far above 250 ms and returns
         * false.
         */
        private long lastTime = 0L;

        /**
         * True only for the same world, coordinates and face within 250 ms of the last record.
         * Because record refreshes the time on each click, clicks at 1000, 1200 and 1400 ms are
         * all repeats, while a click at 1300 after one at 1000 is not.
         */
        boolean isRepeated(Block block, BlockFace face, long now) {
            String w = block.getWorld().getName();
            return (now - lastTime) < 250L
                    && lastX == block.getX()
                    && lastY == block.getY()
                    && lastZ == block.getZ()
                    && lastFace == face
                    && worldName.equals(w);
        }

        /**
         * Overwrites the whole last-click state; the handler calls it after isRepeated on every
         * click that reaches it.
         */
        void record(Block block, BlockFace face, long now) {
            worldName = block.getWorld().getName();
            lastX = block.getX();
            lastY = block.getY();
            lastZ = block.getZ();
            lastFace = face;
            lastTime = now;
        }

        /**
         * Each record adds one and each decay subtracts one with a floor of zero, so a count
         * tracks net violations rather than total ones.
         */
        void recordGhostViolation() { ghostViolations++; }
        int getGhostViolations() { return ghostViolations; }
        void decayGhost() { if (ghostViolations > 0) ghostViolations--; }
        void recordReachViolation() { reachViolations++; }
        int getReachViolations() { return reachViolations; }
        void decayReach() { if (reachViolations > 0) reachViolations--; }
        void recordRayViolation() { rayViolations++; }
        int getRayViolations() { return rayViolations; }
        void decayRay() { if (rayViolations > 0) rayViolations--; }

        // Base64-decodes and XORs with a repeating 16-byte key.
        private static byte[] decryptString(String s) {
            byte[] bytes = Base64.getDecoder().decode(s);
            byte[] key = new byte[16]; // key bytes: placeholder
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
            }
            return bytes;
        }
    }
}
