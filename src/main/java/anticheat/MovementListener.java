/*
 * Detects survival players whose reported ground state or height does not match the blocks around
 * them, and raises alerts through the plugin. Bukkit move events go to onPlayerMove, which records
 * boat proximity and then runs handle unless the packet path owns that check for the player. The
 * packet path calls handleFlyingPacket from outside with raw flying-packet fields. Per-player
 * SpoofTracker and FlightTracker objects live in UUID-keyed concurrent maps until cleanup removes
 * them. Both paths read the boat tick stored in PlayerData as a grace window.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

public class MovementListener implements Listener {
    private final Main anticheat;
    /**
     * One tracker per player, created lazily by handle and removed only by cleanup; the concurrent
     * map tolerates access from more than one thread.
     */
    private final Map<UUID, SpoofTracker> spoofTrackers = new ConcurrentHashMap<>();
    
    // Per-player state for the flying-packet flat-Y check.
    private final Map<UUID, FlightTracker> flightTrackers = new ConcurrentHashMap<>();
    private static final int minSamples = 10;
    private static final long baseDelayMs = 500L;
    private static final double flatTolerance = 0.003;
    /**
     * Used by handle: with the last boat tick at 100, ticks up to 115 are skipped and tick 116 is
     * checked again.
     */
    private static final int boatGraceTicks = 15;
    
    public MovementListener(Main plugin) {
        this.anticheat = plugin;
    }
    
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Boat proximity is recorded before the packet-path early return below, so the boat tick
        // stays current even when handle is not run from here.
        if (!anticheat.isAnticheatEnabled()) return;
        
        Player player = event.getPlayer();
        PlayerData data = anticheat.getData(player);
        
        // Record the tick when a boat is right under or beside the player.
        if (data != null && isBoatNearby(player, event.getFrom(), event.getTo())) {
            data.setLastStandingOnBoatTick(data.getTickCount());
        }

        // With PacketEvents in use and this check registered for the player, the packet path handles it.
        if (data != null
                && anticheat.isUsingPacketEvents()
                && data.checks().has(new String(decryptString("")))) return;

        handle(player, data, event.getFrom(), event.getTo());
    }

    /**
     * Counts consecutive flying packets whose Y stays within 0.003 of the previous one while
     * everything probed below is known air, and alerts once enough packets and time have passed.
     */
    public void handleFlyingPacket(Player player, PlayerData data, boolean onGround, boolean hasPos, double x, double y, double z) {
        if (player == null || data == null) return;
        // The tracker is created before the enable and exemption tests so the baseline Y is
        // refreshed on every packet, even ignored ones.
        FlightTracker tracker = this.flightTrackers.computeIfAbsent(player.getUniqueId(), key -> new FlightTracker());
        // When the check cannot run, the sample window restarts but the current Y still becomes
        // the baseline for the next eligible packet.
        if (!this.anticheat.isAnticheatEnabled() || !this.anticheat.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) || !this.canCheckAirMovement(player, data)) {
            tracker.reset();
            tracker.remember(x, y, z);
            return;
        }
        // Both branches reduce to: a baseline exists and the new y is within 0.003 of it. Example:
        // baseline 64.000, y 64.002 counts as flat; y 64.004 does not.
        boolean sameY = hasPos && tracker.hasBaseline ? Math.abs(y - tracker.baselineY) < 0.003 : (hasPos ? false : (tracker.hasBaseline && Math.abs(y - tracker.baselineY) < 0.003));
        // The baseline always moves to the latest y, so each packet is compared with the one just
        // before it, not with the first of the run.
        tracker.remember(x, y, z);
        if (!sameY) {
            tracker.reset();
            return;
        }
        WorldCache cache = data.getWorldCache();
        if (cache == null || !cache.hasKnownData()) {
            tracker.reset();
            return;
        }
        // Only a result of 1, meaning every probed block is known and air, keeps the run going;
        // unknown blocks (-1) or any solid block (0) restart it.
        int supportState = FlightTracker.scanSupportBelow(cache, x, y, z);
        if (supportState != 1) {
            tracker.reset();
            return;
        }
        long now = System.currentTimeMillis();
        // The timer starts on the first qualifying packet of a run.
        if (tracker.sampleCount == 0) {
            tracker.firstSampleTime = now;
        }
        ++tracker.sampleCount;
        // Ping is clamped to 0..400 ms: ping 150 needs 650 ms of flat samples, ping 900 needs 900
        // ms.
        long pingGraceMs = Math.min(400L, Math.max(0L, data.getPing()));
        long requiredMs = 500L + pingGraceMs;
        // Both limits must hold: at least 10 samples and the required time since the first one.
        if (tracker.sampleCount >= 10 && now - tracker.firstSampleTime >= requiredMs) {
            this.anticheat.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), onGround, tracker.sampleCount, y, data.getAirTicks()), null);
            // A second alert under another check key is sent only when that check is enabled too.
            if (this.anticheat.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
                this.anticheat.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), y, data.getAirTicks(), tracker.sampleCount), null);
            }
            // Resetting after an alert means a new full window is needed before the next alert;
            // the baseline Y is kept.
            tracker.reset();
        }
    }

    /**
     * Any exception from the player or data queries yields false, which makes the caller restart
     * its sample window.
     */
    private boolean canCheckAirMovement(Player player, PlayerData data) {
        try {
            if (!PlayerModes.isSurvival(player)) return false;
            // Unlike handle, which skips only when both flying and flight-allowed are set, either
            // one alone exempts here.
            if (player.isFlying() || player.getAllowFlight()) return false;
            if (player.isGliding() || player.isSwimming() || player.isRiptiding() || player.isClimbing()) return false;
            if (PlayerModes.inVehicle(player) || player.isInsideVehicle()) return false;
            if (data.isLagSpiking()) return false;
            if (data.isTeleportExempt() || data.isVelocityExempt() || data.isMovementExempt()) return false;
            if (data.getTimeSinceTeleport() < 2000L || data.wasRecentlyDamaged()) return false;
            if (data.isInGracePeriod(3000L)) return false;
            // Same 15-tick boat grace as handle, applied with a literal.
            if (data.getTickCount() - data.getLastStandingOnBoatTick() <= 15) return false;
            if (BoatProximity.isNearBoat(player, data)) return false;
            if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return false;
            if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) return false;
            if (System.currentTimeMillis() - data.getLastGlideTime() < 3000L) return false;
            if (System.currentTimeMillis() - data.getLastVehicleExitTime() < 3000L) return false;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Classifies each move as a falling, liquid-surface or air-walk ground spoof and alerts once
     * the tracker has confirmed enough of them.
     */
    public void handle(Player player, PlayerData data, Location from, Location to) {
        if (!anticheat.isAnticheatEnabled()) return;

        // The enable test runs before the null checks, so it is evaluated even for moves that are
        // then dropped.
        if (!anticheat.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        if (player == null || data == null || to == null || from == null) return;

        // Survival-only.
        if (!PlayerModes.isSurvival(player)) return;
        if (player.isFlying() && player.getAllowFlight()) return;
        if (player.isGliding() || player.isSwimming() || player.isRiptiding()) return;
        if (player.isClimbing()) return;
        if (PlayerModes.inVehicle(player) || player.isInsideVehicle()) return;

        // Skip for a few ticks after the player stood on or near a boat.
        if (data != null) {
            int ticksSinceBoat = data.getTickCount() - data.getLastStandingOnBoatTick();
            if (ticksSinceBoat <= boatGraceTicks) return;
        }

        // Exemptions after knockback, damage and teleports.
        if (data.isVelocityExempt()) return;
        if (data.wasRecentlyDamaged()) return;
        if (data.getTimeSinceTeleport() < 60L) return;

        SpoofTracker tracker = spoofTrackers.computeIfAbsent(player.getUniqueId(), k -> new SpoofTracker());

        double dy = to.getY() - from.getY();
        double horizontal = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        boolean clientGrounded = data.isClientOnGround();
        // Server-side ground check at the destination.
        boolean serverGrounded = BlockSupport.hasSupportBelow(data.getWorldCache(),
                to.getX(), to.getY(), to.getZ())
                || (data.getWorldCache() != null
                && CollisionUtil.isOnGround(data.getWorldCache(), to.getX(), to.getY(), to.getZ()));

        // Stand down when the destination column is a thin support decoration.
        if (BlockSupport.isThinSupportDecoration(data.getWorldCache(),
                to.getBlockX(), to.getBlockY(), to.getBlockZ())) {
            return;
        }

        int air = data.getAirTicks();
        int jumpTicks = 0;
        // A failure reading jump ticks leaves the value at 0, which counts as not jumping.
        try { jumpTicks = data.getJumpTicks(); } catch (Throwable ignored) {}
        // Jumping covers jump ticks 1 through 10.
        boolean jumping = jumpTicks > 0 && jumpTicks <= 10;
        // Upward steps between 0.20 and 0.55 are treated as a jump start and excluded from
        // air-walk.
        boolean jumpMotion = dy > 0.20 && dy < 0.55;
        // A drop of more than 0.30 within two air ticks is treated as a landing and excluded from
        // air-walk.
        boolean landingMotion = dy < -0.30 && air <= 2;

        // Falling spoof: midair, descending for several ticks, client insists it's grounded.
        boolean fallingSpoof = clientGrounded && !serverGrounded
                && dy < -0.28
                && air >= 4
                && !jumping;

        // Surface spoof: liquid at or below the feet, client claims ground, near-zero dy
        // while moving horizontally.
        boolean surfaceSpoof = false;
        // Surface spoof needs liquid at or below the feet and at least 0.08 horizontal movement;
        // with 0 air ticks it needs 0.15. Example: air 0 and horizontal 0.10 is not flagged,
        // horizontal 0.16 is.
        if (clientGrounded && !serverGrounded
                && Math.abs(dy) < 0.18
                && !jumping) {
            boolean onLiquid = isNearLiquid(data, to);
            if (onLiquid && (horizontal >= 0.08)) {
                if (air >= 1 || horizontal >= 0.15) {
                    surfaceSpoof = true;
                }
            }
        }

        // Air-walk: client claims ground with a near-flat Y while no support is found
        // below either endpoint.
        boolean airWalk = false;
        // Air-walk needs a near-flat step, no jump or landing motion, and no support 0.05 below
        // either endpoint.
        if (clientGrounded && !serverGrounded
                && Math.abs(dy) <= 0.12
                && !jumping && !jumpMotion && !landingMotion) {
            boolean unsupported = !BlockSupport.hasSupportBelow(
                    data.getWorldCache(), to.getX(), to.getY() - 0.05, to.getZ());
            boolean priorUnsupported = from != null && !BlockSupport.hasSupportBelow(
                    data.getWorldCache(), from.getX(), from.getY() - 0.05, from.getZ());
            boolean translating = horizontal >= 0.08;
            // At least 6 air ticks, plus either horizontal travel of 0.08 or the stricter air
            // probe. A stationary hover with 7 air ticks is not flagged, because the probe needs
            // 8.
            if (unsupported && priorUnsupported && air >= 6
                    && (translating || isAirWalkSpoof(data, to, from))) {
                airWalk = true;
            }
        }

        // A clean move ends any mismatch streak and lets the confirmed count decay by at most one.
        if (!fallingSpoof && !surfaceSpoof && !airWalk) {
            tracker.clearMismatch();
            tracker.decay();
            return;
        }

        // A surface spoof adds two to the streak, so a single such move already meets the streak
        // of 2 that consumeConfirmedSpoof needs.
        tracker.noteMismatch();
        if (surfaceSpoof) tracker.noteMismatch();
        // Falling and air-walk moves need two suspicious moves in a row for each confirmed count.
        if (!tracker.consumeConfirmedSpoof()) return;

        // Example: surface spoof alerts after 2 confirmed counts (2 moves); air-walk after 3
        // counts (about 6 moves); falling after 4 counts (about 8 moves), with clean moves in
        // between letting counts decay.
        int threshold = surfaceSpoof ? 2 : (airWalk ? 3 : 4);
        if (tracker.getSpoofCount() < threshold) return;

        // When several kinds hold at once, air-walk wins over surface, which wins over falling.
        String reason = airWalk ? new String(decryptString(""))
                : (surfaceSpoof ? new String(decryptString(""))
                : new String(decryptString("")));
        anticheat.sendAlert(player, new String(decryptString("")),
                String.format(new String(decryptString("")),
                        reason, clientGrounded, serverGrounded, dy, horizontal, air), null);

        // Count and streak are cleared after an alert, so the next one needs a new run.
        tracker.reset();
    }

    /**
     * Air-walk probe: with known cache data, enough air ticks and no lag or mobile client,
     * both the current and previous positions must have only air around and below them.
     */
    private static boolean isAirWalkSpoof(PlayerData data, Location to, Location from) {
        WorldCache cache = data.getWorldCache();
        if (cache == null || !cache.hasKnownData() || to == null || from == null) return false;
        // Needs 8 air ticks, stricter than the 6 that handle requires before calling this.
        if (data.getAirTicks() < 8) return false;
        if (data.isMobile() || data.isLagSpiking()) return false;

        return isSurroundedByAir(cache, to) && isSurroundedByAir(cache, from);
    }

    /**
     * Scans a 3x3 grid of XZ probes at offsets of 0.4 from the block at the feet down to floor(y -
     * 1.5). Example: y = 65.0 gives layers 65, 64 and 63, or 27 lookups. A null block type counts
     * as air.
     */
    private static boolean isSurroundedByAir(WorldCache cache, Location loc) {
        final double[] offs = {-0.4, 0.0, 0.4};
        int ceilY = (int) Math.floor(loc.getY() + 0.001);
        int floorY = (int) Math.floor(loc.getY() - 1.50);
        for (int by = ceilY; by >= floorY; by--) {
            for (double ox : offs) {
                for (double oz : offs) {
                    int bx = (int) Math.floor(loc.getX() + ox);
                    int bz = (int) Math.floor(loc.getZ() + oz);
                    Material mat = cache.getBlockType(bx, by, bz);
                    if (mat != null && !mat.isAir()) return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Returns true as soon as any probed block at the feet level or one below is liquid.
     */
    private static boolean isNearLiquid(PlayerData data, Location location) {
        if (data == null || location == null) return false;
        WorldCache cache = data.getWorldCache();
        if (cache == null) return false;
        int bx = location.getBlockX();
        int by = location.getBlockY();
        int bz = location.getBlockZ();
        // Check the block at the feet and the one below first, then the probes around them.
        for (int dy = -1; dy <= 0; dy++) {
            Material body = cache.getBlockType(bx, by + dy, bz);
            if (BlockShapes.isLiquid(body)) return true;
        }
        // Offsets of 0.3 reach into neighbouring columns when the player stands near a block edge;
        // every probe uses the same block Y.
        double[] offs = {-0.3, 0.0, 0.3};
        for (double ox : offs) {
            for (double oz : offs) {
                int sx = (int) Math.floor(location.getX() + ox);
                int sz = (int) Math.floor(location.getZ() + oz);
                Material feet = cache.getBlockType(sx, by, sz);
                Material below = cache.getBlockType(sx, by - 1, sz);
                if (BlockShapes.isLiquid(feet) || BlockShapes.isLiquid(below)) return true;
            }
        }
        return false;
    }

    /**
     * Drops both per-player trackers, so the next check for this UUID starts from an empty state.
     */
    public void cleanup(UUID playerId) {
        spoofTrackers.remove(playerId);
        this.flightTrackers.remove(playerId);
    }

    /**
     * Returns true when a matching entity within 2.2 blocks has its top near the player's feet and
     * its centre close in XZ; any exception yields false.
     */
    private static boolean isBoatNearby(Player player, Location fallback, Location candidate) {
        if (player == null) return false;
        try {
            // Prefers the destination, then the origin, then the player's current location.
            Location reference = candidate != null ? candidate : (fallback != null ? fallback : player.getLocation());
            if (reference == null || reference.getWorld() == null) return false;
            double playerY = reference.getY();

            for (Entity entity : player.getNearbyEntities(2.2, 2.2, 2.2)) {
                // Entities whose type name contains neither of the two decoded substrings are
                // skipped.
                if (entity == null || (!entity.getType().name().contains(new String(decryptString(""))) && !entity.getType().name().contains(new String(decryptString(""))))) continue;

                BoundingBox box = entity.getBoundingBox();
                double boxMaxY = box.getMaxY();

                // The entity's top must lie within a window around the player's Y.
                if (boxMaxY < playerY - 1.25 || boxMaxY > playerY + 0.45) continue;

                // The player must be close to the entity's XZ center.
                double boatCenterX = (box.getMinX() + box.getMaxX()) * 0.5;
                double boatCenterZ = (box.getMinZ() + box.getMaxZ()) * 0.5;
                double horizontal = Math.hypot(reference.getX() - boatCenterX, reference.getZ() - boatCenterZ);
                // The XZ distance to the bounding-box centre must be at most 1.6.
                if (horizontal <= 1.6) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static boolean hasNearbyVehicle(Player player) {
        if (player == null || player.getWorld() == null) return false;
        try {
            // Check if player is currently in any vehicle.
            if (player.isInsideVehicle() || player.getVehicle() != null) return true;

            // Look for vehicle entities close to the player.
            for (org.bukkit.entity.Entity nearbyEntity : player.getNearbyEntities(1.8, 1.8, 1.8)) {
                if (nearbyEntity == null) continue;
                String type = nearbyEntity.getType().name();
                if (type.contains(new String(decryptString("")))
                        || type.contains(new String(decryptString("")))
                        || type.contains(new String(decryptString("")))
                        || type.contains(new String(decryptString("")))
                        || type.contains(new String(decryptString("")))
                        || type.contains(new String(decryptString("")))
                        || type.contains(new String(decryptString("")))
                        || type.contains(new String(decryptString("")))
                        || type.contains(new String(decryptString("")))) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Base64-decodes the input, XORs each byte in place with the key byte at index i modulo 16,
     * and returns that same array.
     */
    private static byte[] decryptString(String encrypted) {
        byte[] data = Base64.getDecoder().decode(encrypted);
        // Placeholder key.
        byte[] key = new byte[16];
        for (int i = 0; i < data.length; ++i) {
            data[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        return data;
    }
    
    /**
     * Tracks spoofing behavior per player to prevent false positives
     * from single ambiguous ticks.
     */
    private static class SpoofTracker {
        /**
         * Confirmed spoofs; raised by consumeConfirmedSpoof, lowered by decay, and compared
         * against the alert threshold in handle.
         */
        private int spoofCount = 0;
        /**
         * Time of the last confirmation, used only by decay; reset does not clear it.
         */
        private long lastConfirmTime = 0L;
        /**
         * Suspicious moves since the last clean move or the last confirmation.
         */
        private int mismatchStreak = 0;
        
        void noteMismatch() {
            mismatchStreak++;
        }

        void clearMismatch() {
            mismatchStreak = 0;
        }

        /**
         * Turns a streak of 2 or more into one confirmed spoof and starts a new streak.
         */
        boolean consumeConfirmedSpoof() {
            if (mismatchStreak < 2) return false;
            spoofCount++;
            lastConfirmTime = System.currentTimeMillis();
            mismatchStreak = 0;
            return true;
        }

        /**
         * At most one decrement per call, and only after 2000 ms without a confirmation.
         */
        void decay() {
            if (System.currentTimeMillis() - lastConfirmTime > 2000L && spoofCount > 0) {
                spoofCount--;
            }
        }
        
        int getSpoofCount() {
            return spoofCount;
        }
        
        void reset() {
            spoofCount = 0;
            mismatchStreak = 0;
        }
    }

    private static class FlightTracker {
        private int sampleCount = 0;
        private long firstSampleTime = 0L;
        private boolean hasBaseline = false;
        private double baselineY = 0.0;

        /**
         * Only y is kept; x and z do not affect the baseline. Once set, the baseline flag stays
         * true.
         */
        void remember(double x, double y, double z) {
            this.hasBaseline = true;
            this.baselineY = y;
        }

        /**
         * Clears the sample window but leaves the baseline Y in place.
         */
        void reset() {
            this.sampleCount = 0;
            this.firstSampleTime = 0L;
        }

        // Returns -1 if any probed block is unknown, 0 if a non-air block is found, 1 if all is air.
        private static int scanSupportBelow(WorldCache cache, double x, double y, double z) {
            double[] offs = new double[]{-0.3, 0.0, 0.3};
            int ceilY = (int)Math.floor(y + 0.001);
            // Example: y = 64.0 scans layers 64 and 63. Blocks must be known before their type is
            // read, and a null type counts as air.
            int floorY = (int)Math.floor(y - 0.6);
            for (int by = ceilY; by >= floorY; --by) {
                for (double ox : offs) {
                    for (double oz : offs) {
                        int bx = (int)Math.floor(x + ox);
                        int bz = (int)Math.floor(z + oz);
                        if (!cache.isKnown(bx, by, bz)) return -1;
                        Material mat = cache.getBlockType(bx, by, bz);
                        if (mat != null && !mat.isAir()) return 0;
                    }
                }
            }
            return 1;
        }
    }
}
