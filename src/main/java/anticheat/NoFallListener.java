/*
 * Detects players who avoid fall damage by comparing each fall with what the server and the client
 * report. Bukkit move, fall-damage and vehicle-entry handlers, plus a packet-level entry point
 * (handleFlyingPacket), share one FallTracker per player in a concurrent map keyed by UUID. They
 * also share the plugin's PlayerData, which holds server fall distance, named buffers and
 * exemption timers. The move handler arms a pending landing when a fall over 3.5 blocks ends on
 * support; a fall-damage event marks that landing as damaged, and checkPendingLand alerts if 220
 * ms pass with no damage. Suspicion builds in buffers and counters before plugin.sendAlert is
 * called; cleanup drops a tracker and resetTracker zeroes one.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public class NoFallListener implements Listener {

    /**
     * Horizontal (x, z) offsets probed by getFeetGap: the centre and points 0.3 blocks out along
     * each axis, so support under only one edge of the feet is still found.
     */
    private static final double[][] PROBE_OFFSETS = {
        {0, 0}, {-0.3, 0}, {0.3, 0}, {0, -0.3}, {0, 0.3}
    };
    /**
     * Largest feet-to-support gap, in blocks, that still counts as a landing window; a larger gap
     * with a fast descent marks ground claimed while falling.
     */
    private static final double MAX_FEET_GAP = 1.75;
    private final Main plugin;

    /**
     * One tracker per player UUID, created lazily by computeIfAbsent in the move and packet paths
     * and removed only by cleanup; the concurrent map allows access from more than one thread.
     */
    private final Map<UUID, FallTracker> trackers = new ConcurrentHashMap<>();

    public NoFallListener(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Decides from server-side block data whether this move ends on support; on such a landing
     * after more than 3.5 blocks it arms a pending landing and compares the client's ground flag
     * and fall distance with the server's.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        if (!isNoFallEnabled()) return;
        // With the fall-damage game rule off there is no damage to avoid, so nothing is tracked.
        if (isFallDamageDisabled(event.getPlayer())) return;

        Player player = event.getPlayer();
        if (!PlayerModes.isSurvival(player)) return;
        PlayerData data = plugin.getData(player);
        if (data == null) return;

        // Flight counts only when it is both allowed and active; allowed flight alone is still
        // checked.
        if (player.isFlying() && player.getAllowFlight()) return;

        ItemStack chest = player.getInventory().getChestplate();
        // hasElytra is true when the chestplate's material name contains the decoded fragment; an
        // empty chestplate slot gives false.
        boolean hasElytra = chest != null && chest.getType().name().contains(new String(decodeText("")));

        long now = System.currentTimeMillis();

        // Gliding, swimming, riptide, climbing, or less than 3000 ms since a glide or elytra
        // landing all clear the tracker, so fall built up during these moves never reaches a later
        // landing.
        if (hasElytra || player.isGliding() || now - data.getLastGlideTime() < 3000
            || now - data.getElytraLandingTime() < 3000 || player.isSwimming()
            || player.isRiptiding() || player.isClimbing()) {
            FallTracker t = trackers.get(player.getUniqueId());
            if (t != null) {
                // reset() leaves descentAccum untouched, so it is zeroed here explicitly.
                t.descentAccum = 0;
                t.reset();
            }
            data.resetFallingTicks();
            return;
        }

        if (PlayerModes.inVehicle(player)) return;

        // isOnBoat is also true within 3000 ms of leaving a vehicle and near a boat; each such
        // move lowers the buffer by 2.0, draining suspicion while the player rides or stands on
        // boats.
        if (isOnBoat(
                player,
                player.getLocation().getX(),
                player.getLocation().getY(),
                player.getLocation().getZ())) {
            FallTracker t = trackers.get(player.getUniqueId());
            if (t != null) t.reset();
            data.resetFallingTicks();
            data.decrementBuffer(new String(decodeText("")), 2.0);
            return;
        }

        if (hasFloatingEffect(player)) return;

        if (isOnClimbableSurface(player) || isNearCobweb(player.getLocation())) {
            return;
        }

        if (data.isTeleportExempt()) return;
        // Two-second grace after any teleport, on top of the explicit teleport exemption.
        if (data.getTimeSinceTeleport() < 2000) return;

        Location to = event.getTo();
        Location from = event.getFrom();
        if (to == null) return;

        // The tracker is created only after all the exemptions above pass; earlier returns leave
        // the map untouched.
        FallTracker tracker = trackers.computeIfAbsent(player.getUniqueId(), k -> new FallTracker());
        // Judges a landing armed on an earlier move before this move can arm a new one and
        // overwrite it.
        checkPendingLand(player, data, tracker);

        double deltaY = to.getY() - from.getY();
        // A vertical change over 4.5 blocks in one move is treated as a displacement, not a fall,
        // and clears all fall state.
        if (Math.abs(deltaY) > 4.5) {
            data.resetFallingTicks();
            tracker.reset();
            return;
        }
        if (data.wasRecentlyDamaged()) return;
        // Mobile clients, lag spikes, ping variance above 65 or ping above 300 make ground flags
        // unreliable, so these moves are skipped without resetting state.
        if (data.isMobile() || data.isLagSpiking() || data.getPingVariance() > 65) return;
        if (data.isVelocityExempt() || data.hasRecentExplosionVelocity()) return;
        if (player.getPing() > 300) return;

        // If either end of the move is close to blocks matched by isNearClimbable, isNearFluid or
        // isNearCobweb, fall state is cleared, so a fall ending there never arms a landing.
        if (isNearClimbable(from) || isNearClimbable(to)
                || isNearFluid(from) || isNearFluid(to)
                || isNearCobweb(from) || isNearCobweb(to)) {
            data.resetFallingTicks();
            tracker.reset();
            return;
        }

        boolean clientOnGround = data.isClientOnGround();
        // Ground is taken from the world cache under the destination, widened by
        // isNearLandingSupport to catch low blocks up to 0.6 below the feet.
        boolean onGround = BlockSupport.hasSupportBelow(data.getWorldCache(), to.getX(), to.getY(), to.getZ());
        onGround = onGround || isNearLandingSupport(to);

        if (BlockSupport.isThinSupportDecoration(data.getWorldCache(), to.getBlockX(), to.getBlockY(), to.getBlockZ())) {
            data.resetFallingTicks();
            tracker.reset();
            return;
        }

        // A landing is support under the feet with at most 0.12 upward movement; a step down of
        // -0.08 qualifies, a jump of +0.42 does not.
        if (onGround && deltaY <= 0.12) {
            double serverFall = data.getServerFallDistance();
            double clientFall = player.getFallDistance();

            // Only falls over 3.5 blocks arm a landing; shorter ones just clear the falling ticks
            // below.
            if (serverFall > 3.5) {
                // From here checkPendingLand alerts once 220 ms have passed, unless onEntityDamage
                // has marked fall damage first.
                tracker.armPendingLand(serverFall, System.currentTimeMillis(), clientOnGround);

                // The server sees a landing while the client does not claim ground: a silent
                // landing. Since the count threshold is 1, a single one alerts.
                if (!clientOnGround) {
                    tracker.recordSilentLand();
                    data.incrementBuffer(new String(decodeText("")), 2.0);
                    if (tracker.getSilentLandCount() >= 1 && serverFall >= 3.5) {
                        plugin.sendAlert(player, new String(decodeText("")),
                                String.format(new String(decodeText("")),
                                        serverFall, clientOnGround),
                                null);
                        // Clears silent-land and mismatch counters after an alert, so the next
                        // alert needs fresh evidence.
                        tracker.resetLandingFlags();
                    }
                } else if (!usesLegacyProtocol(player, data)) {
                    // A mismatch is a client fall distance plus 1 below a quarter of a server fall
                    // of at least 8. Server 12 gives a limit of 3: client 1.5 (2.5 < 3) counts,
                    // client 2.5 (3.5) does not. Three mismatches alert.
                    if (clientFall + 1.0 < serverFall * 0.25 && serverFall >= 8.0) {
                        tracker.recordFallMismatch();
                        if (tracker.getFallMismatchCount() >= 3) {
                            plugin.sendAlert(player, new String(decodeText("")),
                                    String.format(new String(decodeText("")), serverFall, clientFall),
                                    null);
                            tracker.resetLandingFlags();
                        }
                    }
                }
            }
            // Every landing on support clears falling ticks, whether or not the fall was judged.
            data.resetFallingTicks();
            return;
        }

        // Rising, or standing on ground without meeting the landing test, ends the current fall.
        if (deltaY >= 0 || onGround) {
            data.resetFallingTicks();
            return;
        }

        // The player is still descending in the air; only an expired pending landing is judged.
        checkPendingLand(player, data, tracker);
    }

    /**
     * Handles each client movement packet, with its claimed ground flag and optional position.
     * Descent is added up between positioned packets and the gap from feet to support is measured.
     * It then looks for ground claimed mid-air, an upward kick during a fall, micro-hops, long
     * horizontal snaps and landings inside solid blocks. The last position and feet state are kept
     * in the tracker for the next packet.
     */
    public void handleFlyingPacket(Player player, PlayerData data, boolean claimedGround,
                                    boolean hasPosition, double x, double y, double z) {
        if (isFallDamageDisabled(player)) return;
        if (!plugin.isAnticheatEnabled() || !isNoFallEnabled()) return;
        if (!PlayerModes.isSurvival(player)) return;

        FallTracker tracker = trackers.computeIfAbsent(player.getUniqueId(), k -> new FallTracker());

        // While exempt, the tracker is cleared but the position is still recorded, so the first
        // non-exempt packet measures dy from a fresh baseline.
        if (isExemptFromFallCheck(player, data)) {
            tracker.descentAccum = 0;
            tracker.reset();
            if (hasPosition) {
                tracker.lastX = x;
                tracker.lastY = y;
                tracker.lastZ = z;
                tracker.hasLastPos = true;
            }
            return;
        }

        Location bukkitLoc = player.getLocation();
        if (isOnClimbableSurface(player) || isNearCobweb(bukkitLoc) || isNearClimbable(bukkitLoc)) return;

        long now = System.currentTimeMillis();
        // lateBurst marks a gap of over 450 ms since this player's previous packet; the very first
        // packet (lastPacketTime 0) never counts.
        boolean lateBurst = tracker.lastPacketTime > 0 && now - tracker.lastPacketTime > 450L;
        tracker.lastPacketTime = now;

        double px, py, pz;
        // Position falls back from the packet to the last packet position, then to the server
        // location, so position-less packets can still be probed.
        if (hasPosition) {
            px = x; py = y; pz = z;
        } else if (tracker.hasLastPos) {
            px = tracker.lastX;
            py = tracker.lastY;
            pz = tracker.lastZ;
        } else {
            px = bukkitLoc.getX();
            py = bukkitLoc.getY();
            pz = bukkitLoc.getZ();
        }

        double dy = 0;
        // dy exists only when both this and the previous packet carried positions. A drop over
        // 0.01 adds to descentAccum, a rise over 0.08 with a ground claim clears it, and smaller
        // moves leave it. Packets at y 70.0, 69.5 and 68.7 give 1.3.
        if (hasPosition && tracker.hasLastPos) {
            dy = py - tracker.lastY;
            if (dy < -0.01) {
                tracker.descentAccum += -dy;
            } else if (dy > 0.08 && claimedGround) {
                tracker.descentAccum = 0;
            }
        }

        // Either the packet-side accumulation or the server's fall distance can push packetFall
        // over a threshold.
        double packetFall = Math.max(tracker.descentAccum, data.getServerFallDistance());
        double feetGap = getFeetGap(player, data, px, py, pz);
        // A gap under 0.22 blocks counts as standing on a block.
        boolean feetOnBlock = feetGap < 0.22;
        boolean bounceBelow = touchesBounceBlock(player, data, px, py, pz);
        Location packetLoc = new Location(player.getWorld(), px, py, pz);
        boolean boatSupport = isOnBoat(player, px, py, pz);
        boolean supportUnderFeet = BlockSupport.hasSupportBelow(data.getWorldCache(), px, py, pz, 0.85)
                || BlockSupport.hasSupportBelow(packetLoc)
                || isNearLandingSupport(packetLoc) || boatSupport
                || BlockSupport.isThinSupportDecoration(data.getWorldCache(), (int) Math.floor(px),
                        (int) Math.floor(py), (int) Math.floor(pz));
        // clearlyAirborne needs more than 0.55 of clear space and no support, bounce block or boat
        // below.
        boolean clearlyAirborne = feetGap > 0.55 && !supportUnderFeet && !bounceBelow
                && !boatSupport;
        // The spoof test needs this false, which means a gap above 1.75, no support found, and no
        // feet on a block at the previous positioned packet.
        boolean landingWindow = feetGap <= MAX_FEET_GAP || supportUnderFeet || bounceBelow
                || boatSupport || tracker.lastFeetOnBlock;
        boolean softLag = data.isLagSpiking() || data.getPingVariance() > 65;

        // Boat support clears descent and air counters and counts as touching ground now, so
        // force-jump timing restarts from here.
        if (boatSupport) {
            tracker.descentAccum = 0;
            data.decrementBuffer(new String(decodeText("")), 2.0);
            data.resetFallingTicks();
            tracker.resetAirFlags();
            tracker.lastFeetOnBlock = true;
            tracker.lastGroundTime = now;
            return;
        }

        // A near-level packet over liquid caps descentAccum at 0.25 instead of zeroing it and
        // skips every check below.
        boolean stillOverLiquid = Math.abs(dy) < 0.08 && isOverLiquid(player, data, px, py, pz);
        if (stillOverLiquid) {
            tracker.descentAccum = Math.min(tracker.descentAccum, 0.25);
            data.decrementBuffer(new String(decodeText("")), 1.0);
            tracker.resetAirFlags();
            tracker.lastFeetOnBlock = true;
            return;
        }

        // Spoofed ground in mid-air while already having built real fall distance.
        if (claimedGround && clearlyAirborne && packetFall > 1.6 && !landingWindow) {
            // Under soft lag, only stronger evidence counts: fall over 2.8, a drop faster than
            // 0.35 in one packet, or a ground flag sent without position.
            if (!softLag || packetFall > 2.8 || dy < -0.35 || !hasPosition) {
                tracker.recordAirGroundSpoof();
                if (!hasPosition) tracker.recordStatusGround();
                if (lateBurst && dy < -0.12 && packetFall > 3.2) {
                    tracker.recordBlinkBurst();
                }

                // Buffer weight: 2.4 for a position-less ground flag, 2.8 for a drop over 0.45,
                // else 1.4. Starting from 0 with nothing else changing the buffer, two 2.8 packets
                // reach 5.6 and alert; three 1.4 packets reach only 4.2.
                double add = !hasPosition ? 2.4 : dy < -0.45 ? 2.8 : 1.4;
                data.incrementBuffer(new String(decodeText("")), add);

                boolean groundWhileFalling = hasPosition && dy < -0.35 && packetFall > 2.4
                        && feetGap > MAX_FEET_GAP;
                boolean extraGround = !hasPosition && tracker.getStatusGroundCount() >= 3
                        && packetFall > 2.4;
                boolean spoofStreak = tracker.getAirGroundSpoofCount() >= 3
                        && packetFall > 2.6 && dy < -0.08;
                boolean blinkFlush = tracker.getBlinkBurstCount() >= 2
                        && packetFall > 3.5 && dy < -0.15 && clearlyAirborne;

                // Any of the four patterns, or the buffer reaching 4.5, raises an alert.
                if (groundWhileFalling || extraGround || spoofStreak || blinkFlush
                        || data.getBuffer(new String(decodeText(""))) >= 4.5) {
                    // The tag names the first pattern that matched, in the order
                    // groundWhileFalling, blinkFlush, position-less packet, then the general case.
                    String tag = groundWhileFalling ? new String(decodeText(""))
                            : blinkFlush ? new String(decodeText(""))
                            : !hasPosition ? new String(decodeText(""))
                            : new String(decodeText(""));
                    plugin.sendAlert(player, new String(decodeText("")),
                            String.format(new String(decodeText("")),
                                    tag, packetFall, dy, feetGap),
                            null);
                    // The buffer drops to 1.1 rather than 0, so repeated spoofing reaches 4.5
                    // again sooner.
                    data.setBuffer(new String(decodeText("")), 1.1);
                    tracker.resetAirFlags();
                }
            }
        }

        // A player never seen on ground gets Long.MAX_VALUE, which passes the 800 ms test below.
        long sinceGround = tracker.lastGroundTime == 0 ? Long.MAX_VALUE : now - tracker.lastGroundTime;

        // Force-jump / velocity kick while the client is not sending ground.
        if (hasPosition && packetFall >= 3.6 && dy > 0.38 && dy < 0.43
                && feetGap > 0.75 && feetGap < 1.35
                && !claimedGround && !tracker.lastFeetOnBlock && tracker.lastDy < -0.20
                && sinceGround > 800 && !bounceBelow) {
            tracker.recordForceJump();
            data.incrementBuffer(new String(decodeText("")), 1.8);
            if (tracker.forceJumpCount >= 2 || (packetFall >= 5.0 && feetGap >= 0.9
                    && data.getBuffer(new String(decodeText(""))) >= 1.8)) {
                plugin.sendAlert(player, new String(decodeText("")),
                        String.format(new String(decodeText("")),
                                packetFall, dy, feetGap),
                        null);
                data.setBuffer(new String(decodeText("")), 1.0);
                // Only the force-jump counter is cleared here; other air counters keep their
                // values.
                tracker.forceJumpCount = 0;
            }
        }

        // Micro-hop: a tiny upward step in the middle of a long descent.
        if (hasPosition && packetFall > 3.2 && !claimedGround
                && dy > 0.0 && dy < 0.0015 && clearlyAirborne && tracker.lastDy < -0.05) {
            tracker.recordMicroHop();
            data.incrementBuffer(new String(decodeText("")), 1.4);
            if (tracker.getMicroHopCount() >= 3) {
                plugin.sendAlert(player, new String(decodeText("")),
                        String.format(new String(decodeText("")),
                                packetFall, dy),
                        null);
                data.setBuffer(new String(decodeText("")), 1.0);
                tracker.resetAirFlags();
            }
        }

        if (hasPosition) {
            // The comparison uses PlayerData's previous raw movement packet location, and only
            // when it is in the player's current world.
            Location previous = data.getLastRawMovementPacketLocation();
            if (previous != null && previous.getWorld() != null
                    && previous.getWorld().equals(player.getWorld())) {
                double dx = px - previous.getX();
                double dzDelta = pz - previous.getZ();

                // Long horizontal snap while fall is building.
                if (packetFall > 3.0 && !claimedGround
                        && Math.abs(dx) + Math.abs(dzDelta) > 16.0
                        && Math.abs(dy) < 2.0) {
                    plugin.sendAlert(player, new String(decodeText("")),
                            String.format(new String(decodeText("")),
                                    packetFall, Math.hypot(dx, dzDelta)),
                            null);
                }
            }

            // A ground claim with a small drop (0.07 to 0.16) while the feet are inside a solid
            // block counts as a clip landing; three of them alert.
            if (claimedGround && packetFall > 3.5 && dy < -0.07 && dy > -0.16
                    && isLandingOnSolid(player, data, px, py, pz)) {
                tracker.recordClipLand();
                if (tracker.getClipLandCount() >= 3) {
                    plugin.sendAlert(player, new String(decodeText("")),
                            String.format(new String(decodeText("")), packetFall, dy), null);
                    tracker.resetAirFlags();
                }
            }

            // Feet on a block refresh ground time and clear force jumps. Descent and the blink
            // count clear only when the drop is slower than 0.25, so a fast descent that grazes
            // support keeps accumulating.
            if (feetOnBlock) {
                tracker.lastGroundTime = now;
                tracker.forceJumpCount = 0;
                if (dy > -0.25) {
                    tracker.descentAccum = 0;
                    tracker.blinkBurstCount = 0;
                }
            }
            // Only positioned packets move the baseline; position-less packets leave it for the
            // next dy.
            tracker.lastX = px;
            tracker.lastY = py;
            tracker.lastZ = pz;
            tracker.lastDy = dy;
            tracker.lastFeetOnBlock = feetOnBlock;
            tracker.hasLastPos = true;
        }
    }

    /**
     * Scans the block at the feet and the three below it for slime, honey, hay, powder snow or
     * three name fragments. It reads from the world cache when that has known data, otherwise from
     * the live world.
     */
    private boolean touchesBounceBlock(Player player, PlayerData data, double x, double y, double z) {
        World world = player.getWorld();
        if (world == null) return false;
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        int by = (int) Math.floor(y);
        for (int dy = 0; dy <= 3; dy++) {
            Material type;
            if (data.getWorldCache() != null && data.getWorldCache().hasKnownData()) {
                 type = data.getWorldCache().getBlockType(bx, by - dy, bz);
            } else {
                 type = world.getBlockAt(bx, by - dy, bz).getType();
            }
            String name = type.name();
            if (type == Material.SLIME_BLOCK
                    || type == Material.HONEY_BLOCK
                    || type == Material.HAY_BLOCK
                    || type == Material.POWDER_SNOW
                    || name.contains(new String(decodeText("")))
                    || name.contains(new String(decodeText("")))
                    || name.contains(new String(decodeText("")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the block at the feet matches none of the excluded types and the feet sit well
     * inside it. y 64.5 gives a fraction of 0.5, so true; 64.02 and 64.95 are too close to a face
     * and give false.
     */
    private boolean isLandingOnSolid(Player player, PlayerData data, double x, double y, double z) {
        World world = player.getWorld();
        if (world == null) return false;
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        Material type = (data.getWorldCache() != null && data.getWorldCache().hasKnownData())
                ? data.getWorldCache().getBlockType(bx, by, bz)
                : world.getBlockAt(bx, by, bz).getType();
        if (!type.isSolid() || type == Material.BARRIER
                || type.name().contains(new String(decodeText("")))
                || type.name().contains(new String(decodeText("")))
                || type.name().contains(new String(decodeText("")))
                || type.name().contains(new String(decodeText("")))) return false;
        double frac = y - Math.floor(y);
        return frac > 0.06 && frac < 0.88;
    }

    /**
     * 40 steps of 0.05 sample the column down to 2.0 blocks below the feet, including the starting
     * height.
     */
    private static final int GAP_STEPS = 40;
    private static final double GAP_STEP = 0.05;

    /**
     * Takes the smallest gap over the five probe points, stopping early at 0. A result of 99 means
     * no support within the scanned depth.
     */
    private double getFeetGap(Player player, PlayerData data, double x, double y, double z) {
        World world = player.getWorld();
        if (world == null) return 99.0;
        double best = 99.0;
        for (double[] off : PROBE_OFFSETS) {
            double gap = findSupportGap(data, world, x + off[0], y, z + off[1]);
            best = Math.min(best, gap);
            if (best <= 0) return 0.0;
        }
        return best;
    }

    /**
     * Walks down in 0.05 steps and returns the distance to the top of the first support found,
     * clamped at 0. Feet at 65.3 over a full block at 64 give a top of 65.0 and a gap of 0.3.
     */
    private double findSupportGap(PlayerData data, World w, double x, double y, double z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        for (int step = 0; step <= GAP_STEPS; step++) {
            double checkY = y - step * GAP_STEP;
            int by = (int) Math.floor(checkY);
            Material type = (data.getWorldCache() != null && data.getWorldCache().hasKnownData())
                    ? data.getWorldCache().getBlockType(bx, by, bz)
                    : w.getBlockAt(bx, by, bz).getType();
            if (!isSupportMaterial(type)) continue;
            double top = getSupportTop(type, by);
            return Math.max(0.0, y - top);
        }
        return 99.0;
    }

    /**
     * Air, fluids, barriers, cobwebs and two name fragments never support. Snow, lily pads,
     * scaffolding and one fragment always do. Everything else follows Material.isSolid.
     */
    private boolean isSupportMaterial(Material type) {
        if (type == Material.AIR || type == Material.WATER || type == Material.LAVA
                || type == Material.BARRIER) {
            return false;
        }
        String name = type.name();
        if (name.contains(new String(decodeText(""))) || name.contains(new String(decodeText(""))) || type == Material.COBWEB) return false;
        if (type == Material.SNOW || type == Material.LILY_PAD
                || type == Material.SCAFFOLDING) {
            return true;
        }
        if (name.contains(new String(decodeText("")))) {
            return true;
        }
        return type.isSolid();
    }

    /**
     * Gives the height of the block's top surface for the gap measure, from the exact type or name
     * fragments, defaulting to a full block. Snow in block 64 tops out at 64.125.
     */
    private double getSupportTop(Material type, int blockY) {
        String name = type.name();

        if (name.contains(new String(decodeText("")))
                || name.endsWith(new String(decodeText("")))) {
            return blockY + 1.5;
        }
        if (name.contains(new String(decodeText("")))) {
            return blockY + 1.5;
        }

        if (name.contains(new String(decodeText(""))) || type == Material.SNOW
                || type == Material.LILY_PAD) {
            return blockY + 0.125;
        }
        if (name.contains(new String(decodeText("")))
                || name.contains(new String(decodeText("")))) {
            return blockY + 0.9375;
        }
        if (type == Material.SOUL_SAND || type == Material.HONEY_BLOCK
                || name.contains(new String(decodeText("")))) {
            return blockY + 0.875;
        }
        if (name.contains(new String(decodeText("")))) {
            return blockY + 0.5625;
        }
        return blockY + 1.0;
    }

    /**
     * On fall damage, marks the tracker so a pending landing cannot alert. It then estimates
     * damage from the largest of three fall distances, scaled by the block below and by armor
     * enchantments, and alerts when the real damage is zero or far lower.
     */
    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (!plugin.isAnticheatEnabled() || !isNoFallEnabled()) return;
        if (!(event.getEntity() instanceof Player)) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;
        if (event.getEntity() instanceof Player && isFallDamageDisabled((Player) event.getEntity())) return;

        Player player = (Player) event.getEntity();
        if (!PlayerModes.isSurvival(player)) return;
        PlayerData data = plugin.getData(player);
        if (data == null) return;

        // Players with no tracker yet are not checked, and their damage is not recorded.
        FallTracker tracker = trackers.get(player.getUniqueId());
        if (tracker == null) return;
        // Marked before the exemptions below, so any fall damage cancels the pending landing even
        // when the rest is skipped.
        tracker.markFallDamage();

        if (data.isVelocityExempt() || data.isTeleportExempt()) {
            data.resetFallingTicks();
            return;
        }
        if (hasFloatingEffect(player)) return;
        if (isHoldingMace(player)) return;

        ItemStack chest = player.getInventory().getChestplate();
        boolean hasElytra = chest != null && chest.getType().name().contains(new String(decodeText("")));
        if (hasElytra || player.isGliding() || player.isRiptiding()) return;
        if (isOnClimbableSurface(player)
                || isNearClimbable(player.getLocation())
                || isNearCobweb(player.getLocation())) return;

        // Taking the largest of the client, server and last completed fall distances keeps a low
        // client value from hiding a fall.
        double fallDistance = Math.max(
                player.getFallDistance(),
                Math.max(data.getServerFallDistance(), data.getLastCompletedFallDistance()));
        if (fallDistance < 3.5) {
            data.resetFallingTicks();
            return;
        }

        double expectedDamage = expectedFallDamage(fallDistance);
        expectedDamage = applySurfaceDamageScale(player, expectedDamage);
        expectedDamage = applyArmorReduction(player, expectedDamage);
        double actualDamage = event.getDamage();

        data.resetFallingTicks();

        // Estimates under one point are ignored after the falling ticks are cleared.
        if (expectedDamage < 1.0) return;

        // Fall 7.2 gives floor 7 minus 3, so 4 expected before reductions; zero actual damage
        // alerts at once.
        if (fallDistance >= 7 && expectedDamage >= 4 && actualDamage == 0) {
            plugin.sendAlert(player, new String(decodeText("")),
                    String.format(new String(decodeText("")), fallDistance, expectedDamage),
                    null);
            return;
        }

        // Each zero-damage landing with more than 1.5 expected adds to the violation count, which
        // only reset() clears.
        if (expectedDamage > 1.5 && actualDamage == 0) {
            tracker.recordViolation();

            if (fallDistance >= 5 && expectedDamage >= 2) {
                plugin.sendAlert(player, new String(decodeText("")),
                        String.format(new String(decodeText("")), fallDistance, expectedDamage),
                        null);
            } else if (tracker.getViolationCount() >= 1 && fallDistance >= 4) {
                plugin.sendAlert(player, new String(decodeText("")),
                        String.format(new String(decodeText("")),
                                fallDistance, expectedDamage, tracker.getViolationCount()),
                        null);
            }
        }

        // Partial reduction: 6 expected and 1 dealt gives a reduction of about 0.83, over 0.7, so
        // falls of at least 4.5 alert. Zero damage gives 1.0 and can also alert here.
        if (expectedDamage > 2.5 && actualDamage < expectedDamage * 0.5) {
            double damageReduction = 1.0 - (actualDamage / expectedDamage);
            if (damageReduction > 0.7 && fallDistance >= 4.5) {
                plugin.sendAlert(player, new String(decodeText("")),
                        String.format(new String(decodeText("")), fallDistance, damageReduction * 100),
                        null);
            }
        }
    }

    /**
     * One point per whole block past three; a fall of 6.8 gives 3, and anything under 4 gives 0.
     */
    private double expectedFallDamage(double fallDistance) {
        return Math.max(0, Math.floor(fallDistance) - 3);
    }

    /**
     * Reads the live block under the player's block. Slime and powder snow cancel damage, hay and
     * honey keep 20 percent, and two name fragments give half or none.
     */
    private double applySurfaceDamageScale(Player player, double damage) {
        Block below = player.getLocation().getWorld().getBlockAt(
                player.getLocation().getBlockX(),
                player.getLocation().getBlockY() - 1,
                player.getLocation().getBlockZ());
        Material belowType = below.getType();
        if (belowType == Material.SLIME_BLOCK) return 0;
        if (belowType == Material.HAY_BLOCK) return damage * 0.2;
        if (belowType == Material.HONEY_BLOCK) return damage * 0.2;
        if (belowType == Material.POWDER_SNOW) return 0;
        if (belowType.name().contains(new String(decodeText("")))) return damage * 0.5;
        if (belowType.name().contains(new String(decodeText("")))) return 0;
        return damage;
    }

    /**
     * Feather falling takes 0.16 per level (capped at 0.8), and protection summed over all armor
     * takes 0.04 per level (capped at 0.4). Feather IV plus protection 8 leaves 1 - 0.64 - 0.32 =
     * 0.04, so 10 becomes 0.4; the factor never drops below 0.
     */
    private double applyArmorReduction(Player player, double damage) {
        double reduction = 1.0;
        int featherFalling = 0;
        int protection = 0;

        ItemStack boots = player.getInventory().getBoots();
        if (boots != null && boots.getType() != Material.AIR) {
            featherFalling = boots.getEnchantmentLevel(Enchantment.FEATHER_FALLING);
        }

        for (ItemStack piece : player.getInventory().getArmorContents()) {
            if (piece == null || piece.getType() == Material.AIR) continue;
            protection += piece.getEnchantmentLevel(Enchantment.PROTECTION);
        }

        if (featherFalling > 0) reduction -= Math.min(0.8, featherFalling * 0.16);
        if (protection > 0) reduction -= Math.min(0.4, protection * 0.04);
        return damage * Math.max(0, reduction);
    }

    /**
     * Checks only the block at the feet and the one below; liquids, cobwebs, powder snow, three
     * fragments, or a bounce block below all count.
     */
    private boolean isOnClimbableSurface(Player player) {
        Location loc = player.getLocation();
        Material type = loc.getBlock().getType();
        Block below = loc.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ());
        Material belowType = below.getType();

        if (type == Material.WATER || type == Material.LAVA) return true;
        if (type == Material.COBWEB) return true;
        if (type == Material.POWDER_SNOW) return true;
        if (type.name().contains(new String(decodeText("")))) return true;
        if (type.name().contains(new String(decodeText("")))) return true;
        if (type.name().contains(new String(decodeText("")))) return true;
        if (belowType == Material.SLIME_BLOCK) return true;
        if (belowType == Material.HONEY_BLOCK) return true;
        if (belowType == Material.HAY_BLOCK) return true;
        if (belowType.name().contains(new String(decodeText("")))) {
            return true;
        }

        return false;
    }

    /**
     * Samples a grid 0.45 blocks out on each axis, from 0.2 below the feet to about 1.8 above, in
     * 0.4 steps, and returns true on any block matching one of seven name fragments.
     */
    private boolean isNearClimbable(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        for (double dx = -0.45; dx <= 0.45; dx += 0.45) {
            for (double dz = -0.45; dz <= 0.45; dz += 0.45) {
                for (double dy = -0.2; dy <= 1.8; dy += 0.4) {
                    Material type = loc.clone().add(dx, dy, dz).getBlock().getType();
                    String name = type.name();
                    if (name.contains(new String(decodeText("")))
                            || name.contains(new String(decodeText("")))
                            || name.contains(new String(decodeText("")))
                            || name.contains(new String(decodeText("")))
                            || name.contains(new String(decodeText("")))
                            || name.contains(new String(decodeText("")))
                            || name.contains(new String(decodeText("")))) return true;
                }
            }
        }
        return false;
    }

    /**
     * Like isNearClimbable but wider: up to 1.1 blocks out in 0.55 steps, heights in 0.5 steps,
     * six name fragments.
     */
    private boolean isNearFluid(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        for (double dx = -1.1; dx <= 1.1; dx += 0.55) {
            for (double dz = -1.1; dz <= 1.1; dz += 0.55) {
                for (double dy = -0.2; dy <= 1.8; dy += 0.5) {
                    Material type = loc.clone().add(dx, dy, dz).getBlock().getType();
                    String name = type.name();
                    if (name.contains(new String(decodeText("")))
                            || name.contains(new String(decodeText("")))
                            || name.contains(new String(decodeText("")))
                            || name.contains(new String(decodeText("")))
                            || name.contains(new String(decodeText("")))
                            || name.contains(new String(decodeText("")))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks for cobweb up to 0.8 blocks out and from 0.4 below to about 1.9 above the location.
     */
    private boolean isNearCobweb(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        for (double dx = -0.8; dx <= 0.8; dx += 0.4) {
            for (double dz = -0.8; dz <= 0.8; dz += 0.4) {
                for (double dy = -0.4; dy <= 1.9; dy += 0.4) {
                    Material type = loc.clone().add(dx, dy, dz).getBlock().getType();
                    if (type == Material.COBWEB) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Samples only below the feet (0.6 to 0.05 down), within 0.35 horizontally, for low blocks
     * that support a landing.
     */
    private boolean isNearLandingSupport(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        for (double dx = -0.35; dx <= 0.35; dx += 0.35) {
            for (double dz = -0.35; dz <= 0.35; dz += 0.35) {
                for (double dy = -0.6; dy <= -0.05; dy += 0.275) {
                    Material type = loc.clone().add(dx, dy, dz).getBlock().getType();
                    String name = type.name();
                    if (type == Material.SNOW || type == Material.LILY_PAD
                            || type == Material.SCAFFOLDING
                            || name.contains(new String(decodeText("")))
                            || name.contains(new String(decodeText("")))
                            || name.contains(new String(decodeText("")))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Slow falling or levitation changes fall speed, so either one exempts the player.
     */
    private boolean hasFloatingEffect(Player player) {
        return player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.hasPotionEffect(PotionEffectType.LEVITATION);
    }

    /**
     * The material is looked up by name at runtime; on a server without it, valueOf throws
     * IllegalArgumentException and the method returns false.
     */
    private boolean isHoldingMace(Player player) {
        try {
            Material mace = Material.valueOf(new String(decodeText("")));
            return player.getInventory().getItemInMainHand().getType() == mace;
        } catch (IllegalArgumentException ignored) {
        }
        return false;
    }

    /**
     * Entering a vehicle after falling at least 4.5 server-side blocks over 6 or more falling
     * ticks alerts, since the fall ends without a landing.
     */
    @EventHandler
    public void onVehicleEnter(VehicleEnterEvent event) {
        if (!plugin.isAnticheatEnabled() || !isNoFallEnabled()) return;
        if (!(event.getEntered() instanceof Player)) return;
        Player player = (Player) event.getEntered();
        if (!PlayerModes.isSurvival(player)) return;
        PlayerData data = plugin.getData(player);

        if (data == null || shouldSkipVehicleCheck(player, data)) return;

        if (data.getServerFallDistance() < 4.5) return;
        if (data.getFallingTicks() < 6) return;

        plugin.sendAlert(player, new String(decodeText("")),
                String.format(new String(decodeText("")), data.getServerFallDistance(), data.getFallingTicks()),
                null);
    }

    /**
     * Judges an armed landing only after 220 ms, giving the fall-damage event time to arrive. It
     * is dropped if damage was seen, the fall was under 3.8, or feather-falling boots cover it;
     * otherwise the buffer rises by 2.5 and an alert is sent.
     */
    private void checkPendingLand(Player player, PlayerData data, FallTracker tracker) {
        if (!tracker.hasPendingLand()) return;
        long now = System.currentTimeMillis();
        if (now - tracker.getPendingLandAt() < 220) return;
        if (tracker.sawFallDamage() || tracker.getPendingFall() < 3.8
                || hasFeatherFallProtection(player, tracker.getPendingFall())) {
            tracker.clearPendingLand();
            return;
        }

        data.incrementBuffer(new String(decodeText("")), 2.5);
        plugin.sendAlert(player, new String(decodeText("")),
                String.format(new String(decodeText("")),
                        tracker.getPendingFall(), tracker.pendingClaimedGround()),
                null);
        tracker.clearPendingLand();
    }

    /**
     * Any feather falling level covers falls under 8 blocks; level 4 or more covers falls under
     * 12.
     */
    private boolean hasFeatherFallProtection(Player player, double fall) {
        ItemStack boots = player.getInventory().getBoots();
        int feather = 0;
        if (boots != null && boots.getType() != Material.AIR) {
            feather = boots.getEnchantmentLevel(Enchantment.FEATHER_FALLING);
        }
        if (feather <= 0) {
            return false;
        }
        return fall < 8.0 || (feather >= 4 && fall < 12.0);
    }

    /**
     * Scans from the feet down through three blocks and returns true at the first liquid-like
     * block, false at the first solid one; any exception gives false.
     */
    private boolean isOverLiquid(Player player, PlayerData data, double x, double y, double z) {
        try {
            World world = player.getWorld();
            if (world == null) return false;
            for (int dy = 0; dy <= 3; dy++) {
                int by = (int) Math.floor(y) - dy;
                Material type;
                if (data != null && data.getWorldCache() != null
                        && data.getWorldCache().hasKnownData()) {
                    type = data.getWorldCache().getBlockType((int) Math.floor(x), by, (int) Math.floor(z));
                } else {
                    type = world.getBlockAt((int) Math.floor(x), by, (int) Math.floor(z)).getType();
                }
                if (type == null) continue;
                String n = type.name();
                if (type == Material.WATER || type == Material.LAVA || n.contains(new String(decodeText("")))
                        || n.contains(new String(decodeText(""))) || n.contains(new String(decodeText("")))) {
                    return true;
                }
                if (type.isSolid()) return false;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * True while riding a vehicle whose type name matches a fragment, within 3000 ms of leaving
     * any vehicle, or when BoatProximity finds a boat nearby; any exception gives false.
     */
    private boolean isOnBoat(Player player, double x, double y, double z) {
        if (player == null) return false;
        try {
            if (PlayerModes.inVehicle(player)) {
                Entity v = PlayerModes.vehicle(player);
                if (v != null) {
                    String n = v.getType().name();
                    if (n.contains(new String(decodeText("")))
                            || n.contains(new String(decodeText(""))) || n.contains(new String(decodeText("")))) {
                        return true;
                    }
                }
            }
            PlayerData data = plugin.getData(player);
            if (data != null && System.currentTimeMillis() - data.getLastVehicleExitTime() < 3000) {
                return true;
            }
            return BoatProximity.isNearBoat(player, data, x, y, z);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Shared exemptions for the packet and vehicle checks; the vehicle-exit grace here is 5000 ms,
     * longer than the 3000 ms in isOnBoat.
     */
    private boolean isExemptFromFallCheck(Player player, PlayerData data) {
        if (player.isFlying() && player.getAllowFlight()) return true;
        ItemStack chestplate = player.getInventory().getChestplate();
        boolean hasElytra = chestplate != null && chestplate.getType().name().contains(new String(decodeText("")));
        long now = System.currentTimeMillis();
        if (hasElytra || player.isGliding() || now - data.getLastGlideTime() < 3000
                || now - data.getElytraLandingTime() < 3000
                || player.isSwimming() || player.isRiptiding() || player.isClimbing()) {
            return true;
        }
        if (PlayerModes.inVehicle(player)) return true;
        if (hasFloatingEffect(player)) return true;
        if (data.isTeleportExempt() || data.getTimeSinceTeleport() < 2000) return true;
        if (data.isVelocityExempt() || data.hasRecentExplosionVelocity()) return true;
        long sinceExit = now - data.getLastVehicleExitTime();
        if (sinceExit < 5000) {
            return true;
        }
        return false;
    }

    /**
     * Adds the move handler's network and recent-damage exemptions to the shared ones.
     */
    private boolean shouldSkipVehicleCheck(Player player, PlayerData data) {
        if (isExemptFromFallCheck(player, data)) return true;
        if (data.wasRecentlyDamaged()) return true;
        if (data.isMobile() || data.isLagSpiking()) return true;
        if (data.getPingVariance() > 65 || player.getPing() > 300) return true;
        return false;
    }

    /**
     * Old combat mechanics count as legacy before the protocol adapter is asked; with no adapter,
     * the client is treated as modern.
     */
    private boolean usesLegacyProtocol(Player player, PlayerData data) {
        if (data != null && data.hasOldCombatMechanics()) return true;
        if (plugin.getProtocolVersionAdapter() == null) return false;
        return plugin.getProtocolVersionAdapter().getProfile(player, data).legacy;
    }

    /**
     * Tries the typed FALL_DAMAGE rule first, then a lookup by string name compared without case;
     * errors from either are swallowed.
     */
    private boolean isFallDamageDisabled(Player player) {
        if (player == null || player.getWorld() == null) return false;
        try {
            Boolean rule = player.getWorld().getGameRuleValue(GameRule.FALL_DAMAGE);
            if (rule != null && !rule) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            String value = player.getWorld().getGameRuleValue(new String(decodeText("")));
            return value != null && value.equalsIgnoreCase(new String(decodeText("")));
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Either of two config keys enables the check, but only if legacy movement heuristics are on
     * too.
     */
    boolean isNoFallEnabled() {
        return (plugin.isCheckEnabled(new String(decodeText("")), new String(decodeText("")))
                || plugin.isCheckEnabled(new String(decodeText("")), new String(decodeText(""))))
                && MovementDispatcher.legacyMovementHeuristicsEnabled(plugin);
    }

    /**
     * Removing the tracker frees per-player state; a later move or packet creates a fresh one.
     */
    public void cleanup(UUID playerId) {
        trackers.remove(playerId);
    }

    /**
     * Per-player state in four groups: landing counters (fallMismatch, spoofedGround, silentLand),
     * air counters cleared by resetAirFlags, the pending landing, and the packet baseline (last
     * position, dy, feet state, times).
     */
    private static class FallTracker {
        private int violationCount = 0;
        private int fallMismatchCount = 0;
        private int spoofedGroundCount = 0;
        private int silentLandCount = 0;
        private int airGroundSpoofCount = 0;
        private int statusGroundCount = 0;
        private int microHopCount = 0;
        private int forceJumpCount = 0;
        private int clipLandCount = 0;
        private int blinkBurstCount = 0;
        private double descentAccum = 0.0;
        private double lastX = 0.0;
        private double lastY = 0.0;
        private double lastZ = 0.0;
        private boolean hasLastPos = false;
        private double lastDy = 0.0;
        private boolean lastFeetOnBlock = false;
        private long lastGroundTime = 0L;
        private long lastPacketTime = 0L;
        private double pendingFall = 0.0;
        private long pendingLandAt = 0L;
        private boolean pendingClaimedGround = false;
        private boolean fallDamageSeen = false;

        void recordFallMismatch() { fallMismatchCount++; }
        int getFallMismatchCount() { return fallMismatchCount; }
        void recordSpoofedGround() { spoofedGroundCount++; }
        int getSpoofedGroundCount() { return spoofedGroundCount; }
        void recordSilentLand() { silentLandCount++; }
        int getSilentLandCount() { return silentLandCount; }
        void recordAirGroundSpoof() { airGroundSpoofCount++; }
        int getAirGroundSpoofCount() { return airGroundSpoofCount; }
        void recordStatusGround() { statusGroundCount++; }
        int getStatusGroundCount() { return statusGroundCount; }
        void recordMicroHop() { microHopCount++; }
        int getMicroHopCount() { return microHopCount; }
        void recordForceJump() { forceJumpCount++; }
        void recordClipLand() { clipLandCount++; }
        int getClipLandCount() { return clipLandCount; }
        void recordBlinkBurst() { blinkBurstCount++; }
        int getBlinkBurstCount() { return blinkBurstCount; }
        /**
         * Re-arming overwrites any earlier pending landing and forgets earlier fall damage.
         */
        void armPendingLand(double fall, long now, boolean claimedGround) {
            pendingFall = fall;
            pendingLandAt = now;
            pendingClaimedGround = claimedGround;
            fallDamageSeen = false;
        }
        /**
         * A pendingLandAt of 0 means no landing is waiting.
         */
        boolean hasPendingLand() { return pendingLandAt > 0L; }
        long getPendingLandAt() { return pendingLandAt; }
        double getPendingFall() { return pendingFall; }
        boolean pendingClaimedGround() { return pendingClaimedGround; }
        /**
         * Also clears pendingLandAt, so hasPendingLand turns false as soon as damage arrives.
         */
        void markFallDamage() { fallDamageSeen = true; pendingLandAt = 0L; }
        boolean sawFallDamage() { return fallDamageSeen; }
        void clearPendingLand() {
            pendingLandAt = 0L;
            pendingFall = 0.0;
            pendingClaimedGround = false;
        }
        /**
         * Lowers each landing counter by one without going below zero.
         */
        void decayLandingFlags() {
            if (fallMismatchCount > 0) {
                fallMismatchCount--;
            }
            if (spoofedGroundCount > 0) {
                spoofedGroundCount--;
            }
        }
        void recordViolation() { violationCount++; }
        void resetLandingFlags() {
            fallMismatchCount = 0;
            spoofedGroundCount = 0;
            silentLandCount = 0;
        }

        void resetAirFlags() {
            airGroundSpoofCount = 0;
            statusGroundCount = 0;
            microHopCount = 0;
            forceJumpCount = 0;
            clipLandCount = 0;
            blinkBurstCount = 0;
        }

        /**
         * Clears every counter and the pending landing but keeps descentAccum and the position
         * baseline, so callers zero descentAccum themselves.
         */
        void reset() {
            resetLandingFlags();
            resetAirFlags();
            clearPendingLand();
            fallDamageSeen = false;
            violationCount = 0;
        }

        int getViolationCount() { return violationCount; }
    }

    /**
     * Keeps the tracker object and its packet baseline; a null UUID or unknown player does
     * nothing.
     */
    public void resetTracker(UUID uuid) {
        if (uuid == null) return;
        FallTracker t = trackers.get(uuid);
        if (t != null) { t.descentAccum = 0; t.reset(); }
    }

    // XOR-decodes a Base64 string with a repeating 16-byte key.
    private static byte[] decodeText(String encoded) {
        byte[] raw = Base64.getDecoder().decode(encoded);
        byte[] key = new byte[16]; // placeholder key
        byte[] out = new byte[raw.length];
        // The key index wraps every 16 bytes, so byte 17 uses key[1]; the output is as long as the
        // Base64-decoded input.
        for (int i = 0; i < raw.length; i++) {
            out[i] = (byte) (raw[i] ^ key[i % key.length]);
        }
        return out;
    }
}
