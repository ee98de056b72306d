package anticheat;

import com.alpha.novaac.Main;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

public class MovementProcessor implements Listener {

    private final Main plugin;

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        Player player = event.getPlayer();
        if (PlayerModes.isCreativeOrSpectator(player)) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        Location placed = event.getBlockPlaced().getLocation();
        if (!data.isBlockPlaceEventProcessed(event)) {
            data.updateBlockPlace(placed, event);
        }

        List<Long> intervals = data.getPlaceIntervals();
        long placeDelta = !intervals.isEmpty() ? intervals.get(0) : Long.MAX_VALUE;

        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                && !plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;

        int consec = data.getScaffoldConsecutive();
        double h = data.getLastHorizontalDistance();
        boolean underfootPlace = isStandingOnRecentPlace(player, data, placed);
        boolean onGroundNow = player.isOnGround() || data.isActuallyOnGround() || data.isServerOnGround() || data.getGroundTicks() > 0;
        boolean groundedStill = onGroundNow && h < 0.08;

        // ---- Fast consecutive placements under the player while airborne ----
        if (placeDelta < 150 && consec >= 3 && !onGroundNow && underfootPlace) {
            float pitch = player.getLocation().getPitch();
            double add = 1.6 + (placeDelta < 80 ? 1.2 : 0.0) + (placeDelta < 50 ? 1.0 : 0.0);
            if (h > 0.12 || pitch > 50.0f || consec >= 6) add += 1.0;
            data.incrementBuffer(new String(decryptString("")), add);
            if (data.getBuffer(new String(decryptString(""))) >= 4.5) {
                // Additional in-air horizontal movement requirement
                if (h > 0.10) {
                    plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), placeDelta, consec, h), null);
                    data.setBuffer(new String(decryptString("")), 1.5);
                }
            }
        } else if (groundedStill) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
        }

        // ---- Horizontal speed limit while placing ----
        double hDist = data.getLastHorizontalDistance();
        double pingBonus = Math.min(0.20, data.getPing() / 1400.0);
        double scaleLimit;
        if (underfootPlace) {
            scaleLimit = 0.88 + pingBonus;
        } else {
            Location playerLoc = player.getLocation();
            double dx = placed.getBlockX() + 0.5 - playerLoc.getX();
            double dz = placed.getBlockZ() + 0.5 - playerLoc.getZ();
            double placeH = Math.sqrt(dx * dx + dz * dz);
            double yDelta = placed.getY() - Math.floor(playerLoc.getY());
            boolean nearFeet = placeH <= 2.0 && yDelta >= -1.5 && yDelta <= 0.6;
            boolean shortAir = data.isActuallyOnGround() || data.getAirTicks() <= 14; 
            if (nearFeet && shortAir) scaleLimit = 0.62 + pingBonus;
            else if (nearFeet) scaleLimit = 0.48 + (pingBonus * 0.5);
            else scaleLimit = 0.40 + (pingBonus * 0.35);
        }

        if (hDist > scaleLimit && !data.isVelocityExempt() && !data.isLagSpiking()) {
            double overshoot = hDist - scaleLimit;
            double bump = underfootPlace ? 0.6 : (overshoot > 0.25 ? 1.6 : 1.0);
            data.incrementBuffer(new String(decryptString("")), bump);
            double flagAt = underfootPlace ? 7.0 : 5.5;
            if (data.getBuffer(new String(decryptString(""))) >= flagAt) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), hDist), null);
                data.setBuffer(new String(decryptString("")), flagAt - 1.5);
            }
        } else if (underfootPlace) {
            data.decrementBuffer(new String(decryptString("")), 1.5);
            data.decrementBuffer(new String(decryptString("")), 1.0);
        } else if (hDist <= scaleLimit) {
            data.decrementBuffer(new String(decryptString("")), 0.45);
        }

        // ---- Placement reach, buffered ----
        Location placedCenter = placed.clone().add(0.5, 0.5, 0.5);
        if (!LocationUtil.sameWorld(player.getEyeLocation(), placedCenter)) return;
        double dist = player.getEyeLocation().distance(placedCenter);
        double maxBlockReach = 5.2;
        if (dist > maxBlockReach && !data.isLagSpiking()) {
            data.incrementBuffer(new String(decryptString("")), 1.5);
            if (data.getBuffer(new String(decryptString(""))) >= 4.0) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), dist, maxBlockReach), null);
                if (plugin.isRollbackEnabled()) event.setCancelled(true);
                data.setBuffer(new String(decryptString("")), 0.5);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.10);
        }

        // ---- Invalid rotation: placing behind the look direction while airborne ----
        if (!underfootPlace && !onGroundNow) {
            Vector toBlock = placed.toVector().add(new Vector(0.5, 0.5, 0.5)).subtract(player.getEyeLocation().toVector()).normalize();
            Vector look = player.getLocation().getDirection();
            double dot = look.dot(toBlock);
            if (dot < -0.15 && !data.isLagSpiking()) {
                data.incrementBuffer(new String(decryptString("")), 1.8);
                if (data.getBuffer(new String(decryptString(""))) >= 6.0) {
                    plugin.sendAlert(player, new String(decryptString("")), "invalid-rotation (" + String.format(new String(decryptString("")), dot) + ")", null);
                    data.setBuffer(new String(decryptString("")), 5.0);
                }
            }
        }
    }

    public void handleSneakCheck(Player player, PlayerData data, double horizontalSpeed, PlayerMoveEvent event) {
        // Validates maximum horizontal speed while sneaking on the ground.

        long now = System.currentTimeMillis();

        // 1) Basic sneaking & safety checks
        if (!player.isSneaking() || data.isVelocityExempt() || data.getAirTicks() > 0 || data.isLagSpiking()) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        // 2) Ping / variance sanity
        if (data.getPing() > 180 || data.getPingVariance() > 70.0) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        // 3) Suspicious recent actions
        if (now - Math.max(data.getLastUseEntityTime(), data.getLastAttackTime()) < 1200 || now - data.getLastInventoryClearTime() < 5000) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        // 4) Baseline expected sneak movement calculation
        double baseAttr = getMovementSpeed(player);
        float slipperiness = getSlipperiness(event.getFrom());
        double k = slipperiness * 0.9100000262260437;
        double sneakingFactor = 0.3;
        double onGroundAccFactor = 0.16277136 / (k * k * k);
        double sneakEffAcc = baseAttr * sneakingFactor * onGroundAccFactor;
        double expected = data.getLastHorizontalDistance() * k + sneakEffAcc;

        // 5) Dynamic tolerance (base + ping)
        final double base = 0.095;
        double pingAllowance = Math.min(0.06, data.getPing() * 0.00025);
        double allowedLimit = expected + base + pingAllowance;

        if (!(horizontalSpeed > allowedLimit)) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }

        double excess = horizontalSpeed - allowedLimit;
        if (horizontalSpeed < 0.42) {
            data.incrementBuffer(new String(decryptString("")), Math.min(0.4, 0.08 + excess * 0.8));
            data.decrementBuffer(new String(decryptString("")), 0.2);
            return;
        }

        // 6) Otherwise strong suspicious signal (sprint-level speed while sneaking)
        double add = 0.9 + (excess * 2.5);
        data.incrementBuffer(new String(decryptString("")), add);

        // 7) Alert only once the buffer threshold is passed
        if (data.getBuffer(new String(decryptString(""))) > 12.0) {
            plugin.sendAlert(player, new String(decryptString("")),
                             String.format(new String(decryptString("")), horizontalSpeed, allowedLimit),
                             event);
            data.setBuffer(new String(decryptString("")), 4.0);
        }
    }

    /**
     * Flags a single move that covers more than 4 blocks within the same world.
     * Skips exempt, gliding, riding and sleeping players.
     */
    private void checkMovementDistance(Player player, PlayerData data, Location from, Location to, PlayerMoveEvent event) {
        // Skip if exempt or in special states
        if (data.isTeleportExempt() || data.isVelocityExempt() || player.isGliding() || PlayerModes.inVehicle(player) || player.isSleeping()) return;

        // Skip if worlds differ
        if (from.getWorld() == null || to.getWorld() == null || !from.getWorld().equals(to.getWorld())) return;

        double distSq = from.distanceSquared(to);
        double threshold = 16.0; // squared = 4 blocks

        if (distSq > threshold) {
            data.incrementBuffer(new String(decryptString("")), 2.0 + Math.min(distSq / 20.0, 300));
            if (data.getBuffer(new String(decryptString(""))) > 2.5) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), Math.sqrt(distSq)), event);
                data.setBuffer(new String(decryptString("")), 1.5);
            }
        } else {
            // Decay buffer for legit small movement
            data.decrementBuffer(new String(decryptString("")), 0.05);
        }
    }

    public void handleBoatFlyCheck(Player player, PlayerData data, Vector actual, PlayerMoveEvent event) {
        if (!PlayerModes.inVehicle(player)) {
            // Reset vehicle timing state when not in vehicle
            if (data.getVehicleTicks() > 0) {
                data.markVehicleExit();
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
                data.resetSimulationState();
            }
            data.setVehicleTicks(0);
            data.setLastVehicleMotion(new Vector(0, 0, 0));
            return;
        }

        // Warm-up delay after entering vehicle - don't check first 5 ticks
        data.setVehicleTicks(data.getVehicleTicks() + 1);
        if (data.getVehicleTicks() < 5) {
            return;
        }

        // === GET THE VEHICLE ===
        Entity vehicle = PlayerModes.vehicle(player);

        // === DELEGATE TO APPROPRIATE CHECK ===
        if (vehicle != null && isSpecialVehicle(vehicle)) {
            checkVehicleHover(player, data, vehicle, actual, event);
            data.setLastVehicleMotion(actual.clone());
            return;
        }
        if (vehicle == null || !isSupportEntity(vehicle)) {
            // Unsupported vehicle type
            data.decrementBuffer(new String(decryptString("")), 0.2);
            data.setLastVehicleMotion(actual.clone());
            return;
        }

        // === EXEMPTIONS CHECK (EARLY EXIT) ===
        // Skip checks if any exemption is active
        if (data.isTeleportExempt() || data.isVelocityExempt() ||
            data.isLagSpiking() || data.isMobile()) {
            // Decay buffers when exempted
            data.decrementBuffer(new String(decryptString("")), 0.3);
            data.setLastVehicleMotion(actual.clone());
            return;
        }

        // === EXTRACT MOTION COMPONENTS ===
        double verticalDelta = actual.getY();
        double horizontalSpeed = Math.sqrt(actual.getX() * actual.getX() + actual.getZ() * actual.getZ());
        double lastHorizontalSpeed = Math.sqrt(data.getLastVehicleMotion().getX() * data.getLastVehicleMotion().getX() + data.getLastVehicleMotion().getZ() * data.getLastVehicleMotion().getZ());
        Vector vehicleVelocity = vehicle.getVelocity();
        double vehicleHorizontalSpeed = Math.sqrt(vehicleVelocity.getX() * vehicleVelocity.getX() + vehicleVelocity.getZ() * vehicleVelocity.getZ());
        double combinedHorizontalSpeed = Math.max(horizontalSpeed, vehicleHorizontalSpeed);
        double vehicleVerticalSpeed = vehicleVelocity.getY();

        // === FILTER NATURAL FALL ===
        // Don't flag a vehicle that is falling
        boolean isFalling = verticalDelta < -0.22 || vehicleVerticalSpeed < -0.22;
        if (isFalling) {
            // Decay both vertical and horizontal when falling naturally
            data.decrementBuffer(new String(decryptString("")), 0.45);
            data.decrementBuffer(new String(decryptString("")), 0.45);
            data.setLastVehicleMotion(actual.clone());
            return;
        }

        // === SUPPORT DETECTION (LIQUID / VOID) ===
        boolean overVoid = isOverVoid(vehicle.getLocation());
        boolean nearLiquid = isNearLiquid(vehicle.getLocation()) || isLiquid(vehicle.getLocation());
        
        // === PING-AWARE THRESHOLDS ===
        double pingAllowance = Math.min(0.08, Math.max(0, data.getPing() - 80) * 0.0005);
        double horizontalLimitWater = 0.18 + pingAllowance;
        
        // Increase tolerance slightly if TPS is low
        if (plugin.getTpsMonitor() != null && plugin.getTpsMonitor().getTPS() < 19.0) {
            horizontalLimitWater += 0.06; // lag compensation
        }

        // === VERTICAL FLY DETECTION (unsupported, gaining altitude) ===
        boolean verticalFlyCheck = overVoid && verticalDelta > 0.05 && verticalDelta < 2.0;
        
        // === HORIZONTAL FLY (unsupported, level motion) ===
        boolean horizontalFlyCheck = overVoid && combinedHorizontalSpeed > horizontalLimitWater &&
            verticalDelta > -0.14 && verticalDelta < 0.14 &&
            (lastHorizontalSpeed > 0.06 || vehicleHorizontalSpeed > 0.06);

        // === BURST HORIZONTAL (extreme speed while moving horizontally) ===
        boolean burstHorizontalCheck = overVoid &&
        combinedHorizontalSpeed > (horizontalLimitWater + 0.12) && verticalDelta > -0.14;

        // === IMPOSSIBLE GROUND SPEED ===
        // Away from liquid, flag level motion faster than 0.78
        boolean impossibleGroundSpeedCheck = !nearLiquid && !hasLiquidBelow(vehicle.getLocation()) &&
            combinedHorizontalSpeed > 0.78 && Math.abs(verticalDelta) < 0.25;


        // === SCORING & DECISION ===
        if ((verticalFlyCheck || horizontalFlyCheck || burstHorizontalCheck || impossibleGroundSpeedCheck)
                && data.getVehicleTicks() > 5) {
            double increment = 1.2;
            if (verticalFlyCheck) {
                increment = 1.5; // vertical fly is more serious
            } else if (burstHorizontalCheck || impossibleGroundSpeedCheck) {
                increment = 1.7; // horizontal speed hacks are serious
            }
            
            data.incrementBuffer(new String(decryptString("")), increment);
            if (data.getBuffer(new String(decryptString(""))) > 5.0) {
                String flyType;
                if (verticalFlyCheck) flyType = new String(decryptString(""));
                else if (impossibleGroundSpeedCheck) flyType = new String(decryptString(""));
                else flyType = new String(decryptString(""));
                
                plugin.sendAlert(player, new String(decryptString("")),
                               String.format(new String(decryptString("")),
                                           flyType,
                                           combinedHorizontalSpeed,
                                           verticalDelta),
                               event);
                data.setBuffer(new String(decryptString("")), 2.5);
            }
        } else {
            // Decay when no suspicious pattern
            data.decrementBuffer(new String(decryptString("")), overVoid ? 0.05 : 0.25); // decay slower when unsupported
        }

        // === UPDATE LAST VEHICLE MOTION FOR NEXT TICK ===
        data.setLastVehicleMotion(actual.clone());
    }



}
