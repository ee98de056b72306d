package anticheat;

import com.alpha.novaac.Main;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class MovementProcessor implements Listener {
    private final Main plugin;

    // ═══════════════════════════════════════════════════════════════
    //  7. AIR MOTION PHYSICS
    // ═══════════════════════════════════════════════════════════════

    private void checkVehicleAirMotion(Player player, PlayerData data, Vector move, PlayerMoveEvent event) {
        if (!PlayerModes.inVehicle(player)) return;
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking()) return;
        if (data.isMobile()) return;

        Entity vehicle = PlayerModes.vehicle(player);
        if (vehicle == null || !isSupportEntity(vehicle)) return;

        // ── 1. Skip the first few vehicle ticks ──
        if (data.getVehicleTicks() < 5) return;

        // ── 2. Build a stable horizontal motion baseline ──
        Vector vel = vehicle.getVelocity();
        double horizontalSpeed = Math.sqrt(move.getX() * move.getX() + move.getZ() * move.getZ());

        // Use whichever is higher: the move-vector derived speed OR the entity's
        // physical velocity.
        double physicsSpeed = Math.sqrt(vel.getX() * vel.getX() + vel.getZ() * vel.getZ());
        double effectiveSpeed = Math.max(horizontalSpeed, physicsSpeed);

        // ── 3. Fast descent: relax the buffers and skip ──
        double vertical = move.getY();
        if (vertical < -0.22 || vel.getY() < -0.22) {
            data.decrementBuffer(new String(decryptString("")), 0.45);
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        double previousSpeed = Math.sqrt(data.getLastVehicleMotion().getX()
                * data.getLastVehicleMotion().getX() + data.getLastVehicleMotion().getZ()
                * data.getLastVehicleMotion().getZ());

        boolean unsupported = isOverVoid(vehicle.getLocation());
        double acceleration = effectiveSpeed - previousSpeed;

        // ── 4. Air control limit, a little looser with high ping ──
        double airPhysicsThreshold = 0.11 + Math.min(0.06, Math.max(0, data.getPing() - 80) * 0.0004);
        boolean hasLiquid = isNearLiquid(vehicle.getLocation()) || isLiquid(vehicle.getLocation());

        // ── 5. Flags ──
        boolean airNoGravity = unsupported && effectiveSpeed > airPhysicsThreshold
                && vertical > -0.16 && vertical < 0.22;

        boolean suddenAirSpeed = unsupported && acceleration > 0.08 && effectiveSpeed > 0.16
                && vertical > -0.16;

        boolean fastGroundReset = !hasLiquid && !isFastSurface(vehicle.getLocation())
            && effectiveSpeed > 0.78 && Math.abs(vertical) < 0.25;

        if (airNoGravity || suddenAirSpeed || fastGroundReset) {
            double weight = !suddenAirSpeed && !fastGroundReset ? 1.2 : 1.7;
            data.incrementBuffer(new String(decryptString("")), weight);
            data.incrementBuffer(new String(decryptString("")), fastGroundReset ? 1.2 : 0.8);

            if (data.getBuffer(new String(decryptString(""))) > 4.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), effectiveSpeed, acceleration), event);
                data.setBuffer(new String(decryptString("")), 2.0);
            }
        } else {
            // Slower decay while unsupported
            data.decrementBuffer(new String(decryptString("")), unsupported ? 0.08 : 0.35);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    private void checkVehicleHover(Player player, PlayerData data, Entity vehicle, Vector move, PlayerMoveEvent event) {
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking() || data.isMobile()) {
            data.decrementBuffer(new String(decryptString("")), 0.3);
            return;
        }

        // Only check when the vehicle is in the air.
        boolean onGroundish = false;
        Location loc = vehicle.getLocation();
        if (isStandableGround(loc)) {
            onGroundish = true;
        } else {
            Location down = loc.clone().add(0.0, -0.18, 0.0);
            if (isColliding(down) || isLiquid(loc) || isNearLiquid(loc)) onGroundish = true;
        }

        if (onGroundish) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        double vertical = move.getY();
        double lastVertical = data.getLastVehicleMotion().getY();
        double horizontalSpeed = Math.sqrt(move.getX() * move.getX() + move.getZ() * move.getZ());

        // Climbing, near-zero vertical motion over several ticks, a slow fall
        // or fast horizontal motion while airborne.
        boolean climbing = vertical > 0.08;
        boolean perfectHover = Math.abs(vertical) < 0.025 && data.getVehicleTicks() > 8;
        boolean negateGravity = vertical > -0.045 && vertical < 0.04 && lastVertical <= vertical + 0.01
                && data.getVehicleTicks() > 8; // slow fall: descent not speeding up
        boolean unnaturalFast = horizontalSpeed > 0.9 && vertical > -0.12;

        if (!climbing && !perfectHover && !negateGravity && !unnaturalFast) {
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }

        double weight = climbing ? 1.7 : (unnaturalFast ? 1.4 : 1.0);
        data.incrementBuffer(new String(decryptString("")), weight);

        if (data.getBuffer(new String(decryptString(""))) > 4.0) {
            String reason = climbing ? new String(decryptString(""))
                    : perfectHover ? new String(decryptString(""))
                    : negateGravity ? new String(decryptString(""))
                    : new String(decryptString(""));
            plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), reason, vehicle.getType().name(), vertical, horizontalSpeed, data.getVehicleTicks()), event);
            data.setBuffer(new String(decryptString("")), 2.0);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  9. VEHICLE PHASE
    // ═══════════════════════════════════════════════════════════════

    private boolean isSpecialVehicle(Entity vehicle) {
        String name = vehicle.getType().name();
        return name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")));
    }

    // ═══════════════════════════════════════════════════════════════
    private void checkVehicleSpeed(Player player, PlayerData data, Vector move, PlayerMoveEvent event) {
        if (!PlayerModes.inVehicle(player)) return;
        if (data.isVelocityExempt() || data.isTeleportExempt() || data.isLagSpiking() || data.isMobile()) return;

        Entity vehicle = PlayerModes.vehicle(player);
        if (vehicle == null) return;

        String type = vehicle.getType().name();

        double speed = Math.sqrt(move.getX() * move.getX() + move.getZ() * move.getZ());

        // Default horizontal limit per move
        double maxSpeed = 0.55;

        if (type.contains(new String(decryptString(""))) || type.contains(new String(decryptString("")))
                || type.contains(new String(decryptString(""))) || type.contains(new String(decryptString("")))
                || type.contains(new String(decryptString("")))) {
            maxSpeed = 0.75;
            if (player.isSprinting()) maxSpeed = 0.85;
        } else if (type.contains(new String(decryptString("")))) {
            maxSpeed = 0.55;
        } else if (type.contains(new String(decryptString("")))) {
            maxSpeed = 0.7;
        } else if (type.contains(new String(decryptString("")))) {
            Location loc = vehicle.getLocation();
            Material below = loc.clone().subtract(0.0, 0.1, 0.0).getBlock().getType();
            String name = below.name();
            if (name.contains(new String(decryptString(""))) || name.contains(new String(decryptString("")))) {
                maxSpeed = 1.05;
            } else if (name.contains(new String(decryptString("")))) {
                maxSpeed = 0.75;
            } else {
                maxSpeed = 0.55;
            }
        } else if (type.contains(new String(decryptString("")))) {
            maxSpeed = 1.1;
        }

        int ping = data.getPing();
        if (ping > 150) {
            double ping_buffer = Math.min(0.15, (double) (ping - 150) / 1000.0);
            maxSpeed += ping_buffer;
        }

        if (plugin.getTpsMonitor() != null && plugin.getTpsMonitor().getTPS() < 19.0) {
            maxSpeed += 0.08;
        }

        if (speed > maxSpeed) {
            double overspeed = speed - maxSpeed;
            double sevScale = Math.min(4.0, overspeed * 8.0);
            double severity = 1.4 + sevScale;
            if (overspeed >= 0.2) {
                severity += 2.0;
            }

            data.incrementBuffer(new String(decryptString("")), severity);
            if (data.getBuffer(new String(decryptString(""))) >= 2.5 || overspeed >= 0.35) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), speed, maxSpeed, type), event);
                data.setBuffer(new String(decryptString("")), 0.8);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.6);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    /**
     * Check for EdgeStep: flags a player who stood at a ledge and is higher
     * than the ledge on the first airborne tick.
     */
    private void checkEdgeStep(Player player, PlayerData data, Location to, Location from, PlayerMoveEvent event) {
        boolean wasOnGround = isStandableGround(from);
        boolean isOnEdge = wasOnGround && !isStandableGround(from.clone().add(from.getDirection().setY(0).normalize().multiply(0.4)));
        
        if (isOnEdge && data.getAirTicks() == 1 && player.getLocation().getY() > from.getY()) {
            data.incrementBuffer(new String(decryptString("")), 1.5);
            if (data.getBuffer(new String(decryptString(""))) > 4.5) {
                plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                data.setBuffer(new String(decryptString("")), 4.5);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.05);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  Slippy Check (Ice Physics)
    // ═══════════════════════════════════════════════════════════════

    /**
     * Slippy check using the block slipperiness under the player.
     * On slippery blocks the horizontal speed is held to a cap from sprint
     * state, Speed effect and slipperiness; elsewhere the ground speed has to
     * decay by the normal friction factor.
     *
     * Exempt while gliding and for a few seconds after.
     */
    public void handleSlippyCheck(Player player, PlayerData data, double h, Location lastLoc,
                                    PlayerMoveEvent event) {
        // Exemptions: external velocity, teleports, lag, mobile clients, riding and gliding.
        long now = System.currentTimeMillis();
        boolean recentlyGliding = now - data.getLastGlideTime() < 4000L;
        if (data.isVelocityExempt() || data.isTeleportExempt() || data.isLagSpiking()
                || data.isMobile() || PlayerModes.inVehicle(player) || player.isGliding()
                || recentlyGliding) {
            data.decrementBuffer(new String(decryptString("")), 0.25);
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }

        float slipperiness = getSlipperiness(lastLoc);
        if (slipperiness > 0.65f) {
            // On slippery ground — check speed against ice-adjusted limits
            double maxSlipperySpeed = 0.52;
            if (player.isSprinting()) maxSlipperySpeed = 0.68;
            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                maxSlipperySpeed += 0.08 * (amp + 1);
            }
            if (slipperiness > 0.97f) {
                maxSlipperySpeed += 0.08;
            }

            double lastH = data.getLastHorizontalDistance();
            boolean exceedsFriction = h > Math.max(maxSlipperySpeed, lastH + 0.18);
            boolean sustainedSpeed = h > maxSlipperySpeed && data.getGroundTicks() > 4;
            boolean recentlyBoosted = data.hasRecentExplosionVelocity()
                    || System.currentTimeMillis() - data.getLastExplosionTime() < 5000L
                    || System.currentTimeMillis() - data.getLastVelocityTime() < 3000L;
            if ((exceedsFriction || sustainedSpeed) && !recentlyBoosted) {
                double excess = h - maxSlipperySpeed;
                double buf = 1.2 + Math.max(0.0, excess) * 6.0;
                if (excess > 0.15) buf *= 1.5;
                data.incrementBuffer(new String(decryptString("")), buf);
                if (data.getBuffer(new String(decryptString(""))) > 5.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), h, maxSlipperySpeed, slipperiness),
                            event);
                    data.setBuffer(new String(decryptString("")), 2.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.15);
            }
            return;
        }

        // On normal ground the speed has to decay by the ground friction factor
        double lastH = data.getLastHorizontalDistance();
        double predicted = lastH * 0.9100000262260437;
        if (h > predicted + 0.1 && data.getAirTicks() == 0 && h > 0.2) {
            data.incrementBuffer(new String(decryptString("")), 1.5);
            if (data.getBuffer(new String(decryptString(""))) > 6.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), h, predicted),
                        event);
                data.setBuffer(new String(decryptString("")), 6.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.1);
        }
    }
}
