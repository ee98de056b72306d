package anticheat;

import com.alpha.novaac.Main;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class FlightCheck implements Listener {

    private final Main plugin;

    public void handleJesusCheck(Player player, PlayerData data, Location to, Location from, Vector motion, PlayerMoveEvent event, boolean isMobile) {
        double motionY = motion.getY();
        double actualY = motionY;
        double flatSq = motion.getX() * motion.getX() + motion.getZ() * motion.getZ();
        double actualH = Math.sqrt(flatSq);

        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;

        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking()) {
            return;
        }

        if (System.currentTimeMillis() - data.getLastLiquidKnockbackTime() < 1500) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            return;
        }

        double depth = Math.max(getBlockPenetration(to), getBlockPenetration(from));
        boolean rawLiquid = isLiquid(to) || isLiquid(from);
        boolean shallowWater = depth > 0 && depth < 0.08;
        boolean submersionSafe = depth >= 0.08;

        boolean inLiquid = submersionSafe || (rawLiquid && depth >= 0.08);

        if (rawLiquid || depth > 0) {
            data.incrementBuffer(new String(decryptString("")), 1.0);
        } else {
            data.setBuffer(new String(decryptString("")), 0.0);
        }

        boolean onGroundLikeLiquid = isLiquidBelowWithinRange(to, 4.0) || isLiquidBelowWithinRange(from, 4.0)
                || shallowWater || (rawLiquid && depth < 0.08);

        boolean onBoatSurface = isOnBoatSupport(player, to) || isOnBoatSupport(player, from);
        // Riding on or just after leaving a boat: reset the liquid buffers
        if (onBoatSurface || data.getTickCount() - data.getLastStandingOnBoatTick() < 20) {
            if (onBoatSurface) {
                data.setLastStandingOnBoatTick(data.getTickCount());
            }
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.decrementBuffer(new String(decryptString("")), 1.0);
            return;
        }

        if (checkSubmergedAscent(player, data, actualY, actualH, inLiquid, onGroundLikeLiquid, to, from, event, isMobile)) return;

        double givenHigh = 0.42;
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            int boostLvl = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1;
            givenHigh += 0.1 * boostLvl;
        }
        boolean jumpFromShallow = inLiquid && actualY > 0.08 && actualY <= givenHigh && data.getAirTicks() <= 6 && data.getPrevYMotion() <= 0.05
                && data.getBuffer(new String(decryptString(""))) < 1.0 && data.getBuffer(new String(decryptString(""))) < 1.0;
        if (jumpFromShallow && data.getBuffer(new String(decryptString(""))) <= 0) {
            data.setBuffer(new String(decryptString("")), 5.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            data.decrementBuffer(new String(decryptString("")), 1.0);
            return;
        }
        if (data.getBuffer(new String(decryptString(""))) > 0) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            return;
        }
        boolean bounceChecked = checkLiquidBounce(player, data, actualY, actualH, inLiquid, onGroundLikeLiquid, to, from, event, isMobile);
        boolean hopChecked = checkLiquidRise(player, data, actualY, actualH, inLiquid, onGroundLikeLiquid, to, from, event, isMobile);
        if (inLiquid && actualY < -0.045 && data.getBuffer(new String(decryptString(""))) > 0.0
                && !bounceChecked) {
            if (!hopChecked) {
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 8.0);
                data.setBuffer(new String(decryptString("")), 0.0);
                data.setBuffer(new String(decryptString("")), 0.0);
            }
        }
        if (data.getBuffer(new String(decryptString(""))) > 0.0) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.decrementBuffer(new String(decryptString("")), 1.0);
            return;
        }
        boolean swimming = false;
        try {
            swimming = player.isSwimming() || player.isGliding() || player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE);
        } catch (LinkageError error) {
            this.plugin.getLogger().fine("Swimming state API unavailable: " + error.getMessage());
        }
        if (!swimming && !player.isFlying() && !PlayerStates.inVehicle(player)) {
            checkLiquidSurface(player, data, motion, actualY, actualH, inLiquid, onGroundLikeLiquid, to, from, event, isMobile);
        }
        if (swimming || player.isFlying() || PlayerStates.inVehicle(player) || data.isMovementExempt()) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }

        if (!inLiquid && !onGroundLikeLiquid) {
            data.setBuffer(new String(decryptString("")), 0.0);
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }

        if (!isMobile) {
            try {
                BoundingBox playerAABB = BoundingBox.of(to.clone(), 0.3, 0.3, 0.3);
                boolean inActualWater = false;

                int minX = (int) Math.floor(playerAABB.getMinX());
                int maxX = (int) Math.floor(playerAABB.getMaxX());
                int minY = (int) Math.floor(playerAABB.getMinY());
                int maxY = (int) Math.floor(playerAABB.getMaxY());
                int minZ = (int) Math.floor(playerAABB.getMinZ());
                int maxZ = (int) Math.floor(playerAABB.getMaxZ());

                for (int x = minX; x <= maxX && !inActualWater; x++) {
                    for (int y = minY; y <= maxY && !inActualWater; y++) {
                        for (int z = minZ; z <= maxZ && !inActualWater; z++) {
                            Material b = MaterialCodec.getInstance().getBlock(new Location(to.getWorld(), x, y, z));
                            if (b.name().contains(new String(decryptString(""))) || b.name().contains(new String(decryptString("")))) {
                                BoundingBox blockBox = BoundingBox.of(new Location(to.getWorld(), x, y, z).getBlock());
                                if (playerAABB.overlaps(blockBox)) {
                                    inActualWater = true;
                                }
                            }
                        }
                    }
                }

                BoundingBox headAABB = BoundingBox.of(to.clone().add(0.0, 1.5, 0.0), 0.3, 0.3, 0.3);
                boolean headInWater = false;
                int headMinX = (int) Math.floor(headAABB.getMinX());
                int headMaxX = (int) Math.floor(headAABB.getMaxX());
                int headMinY = (int) Math.floor(headAABB.getMinY());
                int headMaxY = (int) Math.floor(headAABB.getMaxY());
                int headMinZ = (int) Math.floor(headAABB.getMinZ());
                int headMaxZ = (int) Math.floor(headAABB.getMaxZ());

                for (int x = headMinX; x <= headMaxX && !headInWater; x++) {
                    for (int y = headMinY; y <= headMaxY && !headInWater; y++) {
                        for (int z = headMinZ; z <= headMaxZ && !headInWater; z++) {
                            Material b = MaterialCodec.getInstance().getBlock(new Location(to.getWorld(), x, y, z));
                            if (b.name().contains(new String(decryptString(""))) || b.name().contains(new String(decryptString("")))) {
                                BoundingBox blockBox = BoundingBox.of(new Location(to.getWorld(), x, y, z).getBlock());
                                if (headAABB.overlaps(blockBox)) {
                                    headInWater = true;
                                }
                            }
                        }
                    }
                }

                if (headInWater) {
                    data.decrementBuffer(new String(decryptString("")), 0.3);
                    return;
                }

                if (inActualWater && Math.abs(actualY) < 0.001 && !data.isClientOnGround()) {
                    data.incrementBuffer(new String(decryptString("")), 0.8);
                    if (data.getBuffer(new String(decryptString(""))) >= 3.2) {
                        plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                        data.setBuffer(new String(decryptString("")), 1.0);
                    }
                }
            } catch (RuntimeException exception) {
                this.plugin.getLogger().fine("Unable to evaluate liquid movement for "
                        + player.getUniqueId() + ": " + exception.getMessage());
            }
        }

        double horizontalSpeed = Math.sqrt(motion.getX() * motion.getX() + motion.getZ() * motion.getZ());
        double verticalSpeed = Math.abs(motion.getY());
        boolean supportedAtFeet = BlockSupport.hasSupportBelow(to) || BlockSupport.hasSupportBelow(from);
        boolean inLiquidBody = isLiquid(to.clone().add(0.0, 0.25, 0.0)) || isLiquid(from.clone().add(0.0, 0.25, 0.0))
                || isLiquid(to.clone().add(0.0, 0.65, 0.0)) || isLiquid(from.clone().add(0.0, 0.65, 0.0));
        boolean overThinSupport = BlockSupport.isThinSupportDecoration(to) || BlockSupport.isThinSupportDecoration(from)
                || BlockSupport.isThinSupportDecoration(to.clone().add(0.0, -0.05, 0.0))
                || BlockSupport.isThinSupportDecoration(from.clone().add(0.0, -0.05, 0.0));
        boolean touchedLiquidSurface = depth >= 0.002 || isLiquid(to) || isLiquid(from)
                || isLiquid(to.clone().add(0.0, -0.12, 0.0)) || isLiquid(from.clone().add(0.0, -0.12, 0.0));
        boolean liquidSurfaceOnly = touchedLiquidSurface && !submersionSafe && !inLiquidBody
                && !overThinSupport && !isColliding(to.clone().add(0.0, -0.1, 0.0))
                && !hasNearbySupport(to) && !hasNearbySupport(from)
                && !hopChecked && !bounceChecked;

        if (liquidSurfaceOnly) {
            boolean groundLying = data.isClientOnGround() && !supportedAtFeet && actualY > -0.09;
            boolean sustainedSurface = !data.isClientOnGround() && !supportedAtFeet && Math.abs(actualY) < 0.001;
            if (groundLying || sustainedSurface) {
                data.incrementBuffer(new String(decryptString("")), 1.0);
                if (data.getBuffer(new String(decryptString(""))) >= 2.0) {
                    data.incrementBuffer(new String(decryptString("")), 1.5);
                    if (data.getBuffer(new String(decryptString(""))) >= 3.2) {
                        plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                        data.setBuffer(new String(decryptString("")), 1.0);
                    }
                }
            } else {
                data.setBuffer(new String(decryptString("")), 0.0);
                data.decrementBuffer(new String(decryptString("")), 0.05);
            }

            boolean ncpSurfaceGlide = depth >= 0.002 && verticalSpeed < 0.012 && horizontalSpeed > 0.16;
            boolean ncpGroundOnLiquid = data.isClientOnGround() && !supportedAtFeet
                    && actualY > -0.08 && actualY < 0.12;
            boolean ncpMicroOscillation = depth >= 0.002 && verticalSpeed > 0.0004 && verticalSpeed < 0.0025 && horizontalSpeed > 0.10;
            boolean ncpSurfaceViolation = ncpSurfaceGlide || ncpGroundOnLiquid || ncpMicroOscillation;
            if (ncpSurfaceViolation) {
                double severity = ncpGroundOnLiquid ? 2.4 : (ncpMicroOscillation ? 0.9 : 0.7);
                data.incrementBuffer(new String(decryptString("")), severity);
                data.incrementBuffer(new String(decryptString("")), ncpMicroOscillation ? 1.8 : 1.4);
                if (data.getBuffer(new String(decryptString(""))) >= 2.8 || data.getBuffer(new String(decryptString(""))) >= 4.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), horizontalSpeed, actualY, data.isClientOnGround(), depth), event);
                    data.setBuffer(new String(decryptString("")), 1.0);
                    data.setBuffer(new String(decryptString("")), 1.5);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.05);
                data.decrementBuffer(new String(decryptString("")), 0.25);
            }

            // Hover and micro-bobbing patterns over the recent motion samples
            List<Vector> liqBuf = data.getMotionHistory();
            int hoverZeroTicks = 0;
            int reversals = 0;
            int microBobTicks = 0;
            int lastDir = 0;
            int hsize = Math.min(12, liqBuf.size());
            for (int i = 0; i < hsize; i++) {
                Vector m = liqBuf.get(i);
                double mdy = m.getY();
                double mh = Math.sqrt(m.getX() * m.getX() + m.getZ() * m.getZ());
                if (Math.abs(mdy) < 0.07 && mh > 0.08) hoverZeroTicks++;
                if (mh > 0.05 && Math.abs(mdy) > 0.0002 && Math.abs(mdy) < 0.0035) microBobTicks++;
                int dir = mdy > 0.015 ? 1 : (mdy < -0.015 ? -1 : 0);
                if (dir != 0 && lastDir != 0 && dir != lastDir) reversals++;
                if (dir != 0) lastDir = dir;
            }
            if (microBobTicks >= 3 && horizontalSpeed > 0.06) {
                data.incrementBuffer(new String(decryptString("")), 1.8);
                data.incrementBuffer(new String(decryptString("")), 2.0);
                if (data.getBuffer(new String(decryptString(""))) >= 3.5 || data.getBuffer(new String(decryptString(""))) >= 2.8) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), microBobTicks, horizontalSpeed), event);
                    data.setBuffer(new String(decryptString("")), 1.2);
                    data.setBuffer(new String(decryptString("")), 1.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.2);
            }
            if (hoverZeroTicks >= 5 && reversals >= 2 && actualH > 0.08) {
                data.incrementBuffer(new String(decryptString("")), 0.8);
                data.incrementBuffer(new String(decryptString("")), 1.5);
                if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                    plugin.sendAlert(player, new String(decryptString("")), new String(decryptString("")), event);
                    data.setBuffer(new String(decryptString("")), 2.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.4);
            }
        }

        if (inLiquid && !isMobile) {
            boolean isUnderwaterHead = !isLiquid(to.clone().add(0.0, 1.6, 0.0));
            boolean walkingOnSurface = isLiquid(to) || isLiquid(to.clone().add(0.0, -0.2, 0.0));

            if (isUnderwaterHead && walkingOnSurface && actualH > 0.18 && actualY > 0.04 && actualY < 0.12) {
                data.incrementBuffer(new String(decryptString("")), 1.1);
                if (data.getBuffer(new String(decryptString(""))) >= 3.5) {
                    plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), actualY, actualH), event);
                    data.setBuffer(new String(decryptString("")), 1.4);
                }
            }
        }

        if (inLiquid) {
            double baseSpeed = 0.2 + (data.isMobile() ? 0.3 : 0.0);
            double sprintWaterBoost = 0.0;
            double waterTicks = data.getBuffer(new String(decryptString("")));
            if (waterTicks < 6) {
                sprintWaterBoost = Math.max(0.0, 0.16 * (6 - waterTicks) / 4.0);
            }
            double baseHorizontal = baseSpeed + sprintWaterBoost;

            try {
                if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
                    baseHorizontal += 1.5;
                }
            } catch (LinkageError error) {
                this.plugin.getLogger().fine("Dolphin's Grace API unavailable: " + error.getMessage());
            }

            ItemStack boots = player.getInventory().getBoots();
            if (boots != null && boots.hasItemMeta()) {
                if (boots.containsEnchantment(Enchantment.DEPTH_STRIDER)) {
                    int dsLevel = boots.getEnchantmentLevel(Enchantment.DEPTH_STRIDER);
                    baseHorizontal += 0.25 * dsLevel;
                }
            }

            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                int level = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1;
                baseHorizontal += 0.15 * level;
            }

            if (player.isSwimming()) baseHorizontal += 0.08;
            if (isShallowWater(to) || isShallowWater(from)) baseHorizontal += 0.11;

            if (horizontalSpeed > baseHorizontal && !player.isGliding() && !player.isFlying()) {
                if (data.getBuffer(new String(decryptString(""))) >= 2.0) {
                    data.incrementBuffer(new String(decryptString("")), 2.2);
                    if (data.getBuffer(new String(decryptString(""))) > 3.0) {
                        plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), horizontalSpeed, baseHorizontal), event);
                        data.setBuffer(new String(decryptString("")), 2.5);
                    }
                    return;
                }
            }
            data.decrementBuffer(new String(decryptString("")), 0.15);
        }
    }
}
