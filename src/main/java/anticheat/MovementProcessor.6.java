package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class MovementProcessor implements Listener {

    private final Main plugin;

    // Last seen [look yaw, movement direction] per player
    private final ConcurrentHashMap<UUID, double[]> lastLookAndMove = new ConcurrentHashMap<>();
    // Sliding window of [turning_flag, lockstep_flag] samples per player
    private final ConcurrentHashMap<UUID, ArrayDeque<double[]>> pendingWindows = new ConcurrentHashMap<>();

    private static double normalizeAngle(double deg) {
        while (deg > 180.0) deg -= 360.0;
        while (deg < -180.0) deg += 360.0;
        return deg;
    }

    private static double interquartileRange(List<Float> samples, int window) {
        if (samples == null || samples.size() < 4) return 999.0;
        int n = Math.min(window, samples.size());
        List<Float> sorted = new ArrayList<>(n);
        for (int i = 0; i < n; i++) sorted.add(samples.get(i));
        Collections.sort(sorted);
        int q1i = Math.max(0, n / 4);
        int q3i = Math.min(n - 1, 3 * n / 4);
        return Math.abs(sorted.get(q3i) - sorted.get(q1i));
    }

    /**
     * Turn→lockstep timing check.
     * Detects if player's movement direction sweeps in lockstep with camera rotation.
     */
    private void checkLockstepTurning(Player player, PlayerData data,
            Vector actualMotion, double actualH, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;

        UUID uuid = player.getUniqueId();

        if (data.isTeleportExempt() || data.isVelocityExempt()
                || data.isLagSpiking() || data.isMobile()
                || player.isGliding() || PlayerModes.inVehicle(player)
                || player.isSwimming() || data.isMovementExempt()
                || actualH < 0.06) {
            lastLookAndMove.remove(uuid);
            pendingWindows.remove(uuid);
            return;
        }

        boolean conventionalForwardSprint = data.isLastDeclaredForward()
                && !data.isLastDeclaredBackward();
        if (conventionalForwardSprint) {
            lastLookAndMove.remove(uuid);
            pendingWindows.remove(uuid);
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        double negX  = -actualMotion.getX();
        double moveDir = Math.toDegrees(Math.atan2(negX, actualMotion.getZ()));
        double lookYaw = player.getLocation().getYaw();

        double[] prev = lastLookAndMove.put(uuid, new double[]{ lookYaw, moveDir });
        if (prev == null) return;

        double yawDelta = normalizeAngle(lookYaw - prev[0]);
        double movDelta = normalizeAngle(moveDir  - prev[1]);

        boolean isTurningTick = Math.abs(yawDelta) > 2.0;
        ArrayDeque<double[]> win = pendingWindows.computeIfAbsent(
                uuid, k -> new ArrayDeque<>());

        boolean inLockstep = isTurningTick && Math.abs(normalizeAngle(yawDelta - movDelta)) < 3.0;
        win.addLast(new double[]{ isTurningTick ? 1.0 : 0.0, inLockstep ? 1.0 : 0.0 });
        if (win.size() > 40) win.removeFirst();

        int turningTicks = 0, lockstepTicks = 0;
        for (var t : win) {
            if (t[0] > 0.5) {
                turningTicks++;
                if (t[1] > 0.5) lockstepTicks++;
            }
        }

        if (turningTicks >= 12) {
            double ratio = (double) lockstepTicks / turningTicks;
            if (ratio > 0.9) {
                data.incrementBuffer(new String(decryptString("")), 1.5);
                if (data.getBuffer(new String(decryptString(""))) > 6.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    ratio, turningTicks), event);
                    data.setBuffer(new String(decryptString("")), 2.5);
                    win.clear();
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.2);
            }
        }
    }

    public void handleStepCheck(Player player, PlayerData data, Vector actualMotion, Location to,
                                PlayerMoveEvent event) {
        MovementTimelineAnalyzer.Analysis packetStep = MovementTimelineAnalyzer.analyze(data, player,
                event != null ? event.getFrom() : null, to);
        if (packetStep.suspicious()) {
            data.incrementBuffer(new String(decryptString("")), 2.4);
            data.incrementBuffer(new String(decryptString("")), 2.0);
            if (data.getBuffer(new String(decryptString(""))) >= 2.8
                    || data.getBuffer(new String(decryptString(""))) >= 3.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                packetStep.kind(), packetStep.dy(), packetStep.horizontal(),
                                packetStep.positiveSegments(), packetStep.elapsedMs()), event);
                data.setBuffer(new String(decryptString("")), 1.0);
                data.setBuffer(new String(decryptString("")), 1.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.4);
        }

        if (data.isTeleportExempt() || data.isVelocityExempt()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.isGliding() || player.isFlying() || PlayerModes.inVehicle(player)
                || data.getBuffer(new String(decryptString(""))) > 0.1
                || data.getBuffer(new String(decryptString(""))) > 1.5) {
            return;
        }
        double yChange = actualMotion.getY();

        double maxStep = 0.6;
        PotionEffect jump = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        if (jump != null) maxStep += 0.2 * (jump.getAmplifier() + 1);

        boolean recentlyGrounded = data.getGroundTicks() > 1 || data.getAirTicks() <= 1;

        // ── Contexts to exclude ───────────────────────────────────────────────
        boolean inLiquid = isLiquid(to) || isLiquid(event.getFrom()) || isNearLiquid(to) || isNearLiquid(event.getFrom());
        boolean onClimbable = isNearClimbable(to) || isNearClimbable(event.getFrom());
        boolean nearLiquidEdge = isLiquid(to.clone().add(0, -0.5, 0))
                || isLiquid(event.getFrom().clone().add(0, -0.5, 0));
        boolean nearWall = isNearWall(to) || isNearWall(event.getFrom());
        boolean onIce = isIceAt(to) || isIceAt(event.getFrom())
                || isPackedIceAt(to) || isPackedIceAt(event.getFrom());
        boolean onSlime = isSlimeAt(to) || isSlimeAt(event.getFrom());
        boolean inJumpBurst = actualMotion.getY() > 0.31 && data.getAirTicks() < 4;

        if (!inLiquid && !onClimbable && !nearLiquidEdge && !onIce && !onSlime && !inJumpBurst) {
            boolean hasPhysicsContext = data.isOnSlabOrStair()
                    || isNearSlab(to)
                    || isNearSlab(event.getFrom())
                    || isNearStair(to)
                    || isNearStair(event.getFrom());

            if (yChange > maxStep && yChange < 2.5 && recentlyGrounded) {
                if (!hasPhysicsContext) {
                    double overshoot = yChange - maxStep;
                    double add = 1.8 + Math.max(0.0, overshoot) * 2.8;
                    data.incrementBuffer(new String(decryptString("")), add);

                    if (data.getBuffer(new String(decryptString(""))) >= 3.2) {
                        plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")),
                                        yChange, maxStep, data.getGroundTicks()), event);
                        data.setBuffer(new String(decryptString("")), 1.5);
                    }
                } else if (yChange > 0.95) {
                    data.incrementBuffer(new String(decryptString("")), 1.2);
                    if (data.getBuffer(new String(decryptString(""))) >= 4.0) {
                        plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")),
                                        yChange), event);
                        data.setBuffer(new String(decryptString("")), 1.5);
                    }
                } else {
                    data.decrementBuffer(new String(decryptString("")), 0.3);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.15);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.3);
        }
    }

    public void handleNoFallCheck(Player player, PlayerData data, Location to, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;

        if (PlayerModes.inVehicle(player) || (data.getTickCount() - data.getLastStandingOnBoatTick()) < 20) {
            data.resetFallingTicks();
            data.decrementBuffer(new String(decryptString("")), 1.0);
            return;
        }

        if (data.isTeleportExempt() || data.isVelocityExempt()
                || player.isGliding() || player.isFlying() || player.getAllowFlight()
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.isSwimming() || player.isRiptiding()) {
            data.resetFallingTicks();
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        Location fromLoc = null;
        if (event != null && event.getFrom() != null) {
            fromLoc = event.getFrom();
        }
        MoveFrame frame = data.lastMoveFrame();
        if (fromLoc == null && frame != null && frame.from != null) {
            fromLoc = frame.from;
        }
        if (fromLoc == null && frame != null && frame.motion != null && to != null) {
            fromLoc = to.clone().subtract(frame.motion.getX(), frame.motion.getY(), frame.motion.getZ());
        }
        if (fromLoc == null || to == null) return;

        if (isNearLiquid(to) || isNearLiquid(fromLoc) || isNearCobweb(to) || isNearCobweb(fromLoc)
                || isOnBounceSurface(to) || isOnBounceSurface(fromLoc)) {
            data.resetFallingTicks();
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        // Wall contact only counts when a climbable block is nearby as well
        boolean climbableEdgeContext = isNearClimbable(to) || isNearClimbable(fromLoc)
                || ((hasWallContact(to) || hasWallContact(fromLoc)
                || isNearWall(to) || isNearWall(fromLoc))
                && (hasClimbableNearby(to) || hasClimbableNearby(fromLoc)));
        if (climbableEdgeContext) {
            data.resetFallingTicks();
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        Vector actualMotion = to.toVector().subtract(fromLoc.toVector());
        double yMotion = actualMotion.getY();
        double horizontal = Math.hypot(actualMotion.getX(), actualMotion.getZ());
        boolean claimedGround = data.isClientOnGround();
        boolean serverGround = isFeetSupport(to);
        double serverFall = data.getServerFallDistance();
        float clientFall = player.getFallDistance();

        if (yMotion < -0.08 && !serverGround) {
            data.updateYMotion(yMotion);
        }

        if (claimedGround && !serverGround && yMotion < -0.08 && data.getFallingTicks() >= 1) {
            double add = 1.4;
            if (serverFall > 2.0) add += 0.8;
            if (serverFall > 3.5) add += 1.2;
            if (yMotion < -0.25) add += 0.6;
            data.incrementBuffer(new String(decryptString("")), add);
            data.registerSignal(new String(decryptString("")), Math.min(3.0, add), System.currentTimeMillis());

            if (data.getBuffer(new String(decryptString(""))) >= 2.8) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), serverFall, data.getFallingTicks(), yMotion), event);
                data.setBuffer(new String(decryptString("")), 1.0);
            }
            return;
        }
        if (serverGround && serverFall >= 3.0) {
            if (claimedGround && (clientFall + 0.5 >= serverFall * 0.45)) {
                data.decrementBuffer(new String(decryptString("")), 0.4);
            } else {
                data.incrementBuffer(new String(decryptString("")), 2.2);
                if (data.getBuffer(new String(decryptString(""))) >= 2.8) {
                    plugin.sendAlert(player, new String(decryptString("")),
                          String.format(new String(decryptString("")), serverFall, clientFall), event);
                    data.setBuffer(new String(decryptString("")), 1.0);
                }
            }
            data.resetFallingTicks();
            return;
        }
        if (!claimedGround && !serverGround && serverFall > 2.5 && yMotion < -0.2) {
            if (clientFall + 1.0 < serverFall * 0.5) {
                data.incrementBuffer(new String(decryptString("")), 1.1);
                if (data.getBuffer(new String(decryptString(""))) >= 3.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), serverFall, clientFall), event);
                    data.setBuffer(new String(decryptString("")), 1.0);
                }
                return;
            }
        }

        if (serverGround || yMotion >= 0.0) {
            data.resetFallingTicks();
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        if (isValidSprintJump(player, fromLoc, to, actualMotion) && data.getFallingTicks() <= 12) {
            data.resetFallingTicks();
            data.decrementBuffer(new String(decryptString("")), 0.6);
        }
        else {
            data.decrementBuffer(new String(decryptString("")), 0.12);
        }
    }

    private boolean isOnBounceSurface(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        Location[] checks = { loc, loc.clone().add(0, -0.6, 0) };
        for (Location check : checks) {
            Material type = check.getBlock().getType();
            if (type == Material.SLIME_BLOCK || type == Material.HAY_BLOCK
                    || type == Material.HONEY_BLOCK || type == Material.POWDER_SNOW
                    || type.name().contains(new String(decryptString("")))) {
                return true;
            }
        }
        return false;
    }

    public void handleFastClimbCheck(Player player, PlayerData data, Location to, Vector actualMotion, PlayerMoveEvent event) {
        Location fromHint = event != null ? event.getFrom() : null;
        handleFastClimbCheck(player, data, fromHint, to, actualMotion, event);
    }

}
