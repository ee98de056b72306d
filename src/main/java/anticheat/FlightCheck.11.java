package anticheat;

import com.alpha.novaac.Main;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Movement checks.
 */
public class FlightCheck implements Listener {

    private final Main plugin;

    /**
     * No-slow and cobweb movement detection.
     * Uses prediction-based checking with defensive filters.
     */
    public void handleNoSlowCheck(Player player, PlayerData data, Vector actualMotion, PlayerMoveEvent event) {
        boolean noSlowEnabled = plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")));
        boolean noWebEnabled = plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")));
        if (!noSlowEnabled && !noWebEnabled) {
            return;
        }
        
        // Skip while a recent movement exemption applies
        if (CombatExemptions.hasRecentMovementExemption(player)) {
            // Just decay buffers, don't flag
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            return;
        }

        if (data.isMovementExempt()) {
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            return;
        }

        // Check if player has ACTUALLY used an item recently (prevents false positives)
        long timeSinceUseItem = System.currentTimeMillis() - data.getLastUseItemTime();
        boolean hasRecentUseItem = timeSinceUseItem <= 1500; // Only 1.5 seconds ago
        boolean hasActualItemUse = (data.getUsingItemTicks() >= 3) || hasRecentUseItem; // Had server confirm OR recent use
        
        boolean isUsingItem = (data.isUsingItem() || data.isBlockingPacketLevel()) && hasActualItemUse;
        boolean isBlocking = ((player.isBlocking() || data.isBlockingPacketLevel()) && hasActualItemUse);
        boolean isSneaking = player.isSneaking();

        boolean inSoulSand = isOnSoulBlock(
                data,
                event != null ? event.getFrom() : null,
                event != null ? event.getTo() : null,
                player.getLocation()
        );

        if (inSoulSand) {
            // Soul-block movement is validated separately.
            checkHorizontalSpeed(player, data, actualMotion, event, isSneaking, isUsingItem || isBlocking);
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.7);
        }

        // Verify the player is actually holding items that can cause slowness
        // Players may not have items in BOTH hands
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        ItemStack offHand = player.getInventory().getItemInOffHand();
        
        if (isUsingItem) {
            // Check if EITHER hand has an item (not just main hand)
            boolean hasItemInEitherHand = (mainHand != null && mainHand.getType() != Material.AIR) 
                                       || (offHand != null && offHand.getType() != Material.AIR);
            
            if (!hasItemInEitherHand) {
                isUsingItem = false; // Reset - false positive from no items
                data.setUsingItem(false);
            } else if (!isBlocking) {
                // Double-check: verify the item in EITHER hand is actually capable of being used
                boolean mainHandEdible = (mainHand != null && mainHand.getType().isEdible());
                boolean offHandEdible = (offHand != null && offHand.getType().isEdible());
                boolean mainHandBow = (mainHand != null && mainHand.getType().name().contains(new String(decryptString("")))) 
                                   || (offHand != null && offHand.getType().name().contains(new String(decryptString(""))));
                boolean mainHandTrident = (mainHand != null && mainHand.getType().name().contains(new String(decryptString(""))))
                                       || (offHand != null && offHand.getType().name().contains(new String(decryptString(""))));
                
                // If using item but nothing in EITHER hand can be used, it's likely a false positive
                if (!mainHandEdible && !offHandEdible && !mainHandBow && !mainHandTrident) {
                    isUsingItem = false;
                } else if (mainHandEdible || offHandEdible) {
                    // For edible items, check if they actually had time to consume (1.5 seconds max)
                    long timeSinceUse = System.currentTimeMillis() - data.getLastUseItemTime();
                    if (timeSinceUse > 1500) {
                        isUsingItem = false;
                        data.setUsingItem(false);
                    }
                }
            }
        }

        // Cobweb specific detection
        boolean isInWebAtTo = isInCobweb(event.getTo()) || BlockShapes.isCobwebAt(event.getTo());
        boolean isInWebAtFrom = isInCobweb(event.getFrom()) || BlockShapes.isCobwebAt(event.getFrom());
        boolean isInWebAtCurrent = isInCobweb(player.getLocation()) || BlockShapes.isCobwebAt(player.getLocation());
        boolean isInWeb = isInWebAtTo || isInWebAtFrom || isInWebAtCurrent;
        boolean leavingCobweb = (isInWebAtFrom || isInWebAtCurrent) && !isInWebAtTo;

        if (leavingCobweb) {
            data.setBuffer(new String(decryptString("")), 8.0);
            data.setBuffer(new String(decryptString("")), 3.0);
            data.setBuffer(new String(decryptString("")), 0);
            data.setBuffer(new String(decryptString("")), 0);
            data.setBuffer(new String(decryptString("")), 0);
            data.setBuffer(new String(decryptString("")), 0);
            data.decrementBuffer(new String(decryptString("")), 0.8);
        } else if (isInWeb) {
            data.setBuffer(new String(decryptString("")), 12.0);
            data.setBuffer(new String(decryptString("")), 0);
            data.setInventoryOpen(false);
            data.incrementBuffer(new String(decryptString("")), 1.0);
            boolean inLiquid = isLiquid(event.getFrom()) || isLiquid(event.getTo()) || isLiquid(player.getLocation());
            if (noWebEnabled
                    && !data.isTeleportExempt()
                    && !data.isMobile()
                    && !data.isLagSpiking()
                    && !PlayerStates.inVehicle(player)
                    && player.getVehicle() == null
                    && !player.isGliding()
                    && !(data.getBuffer(new String(decryptString(""))) > 0)) {
                boolean hardVelocity = data.isVelocityExempt() || data.getTicksSinceVelocity() < 12 || data.getTicksSinceServerVelocity() < 12;
                if (hardVelocity) {
                    data.decrementBuffer(new String(decryptString("")), 0.35);
                }

                double horizontalSpeed = Math.sqrt(actualMotion.getX() * actualMotion.getX()
                        + actualMotion.getZ() * actualMotion.getZ());
                double actualY = actualMotion.getY();
                double ticksInWeb = data.getBuffer(new String(decryptString("")));
                boolean jumpingInWeb = actualY > 0.008;

                // CHECK 1: Horizontal speed inside the web
                double maxWebHorizontal;
                if (ticksInWeb < 2.0) {
                    maxWebHorizontal = 0.095;
                } else if (jumpingInWeb) {
                    maxWebHorizontal = player.isSprinting() ? 0.095 : 0.07;
                } else if (ticksInWeb < 3.0) {
                    maxWebHorizontal = player.isSprinting() ? 0.055 : 0.045;
                } else if (ticksInWeb < 5.0) {
                    maxWebHorizontal = player.isSprinting() ? 0.045 : 0.038;
                } else {
                    maxWebHorizontal = player.isSprinting() ? 0.04 : 0.034;
                }
                float walkSpeed = player.getWalkSpeed();
                if (walkSpeed > 0.2F) {
                    maxWebHorizontal *= walkSpeed / 0.2F;
                }
                if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                    int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                    maxWebHorizontal += 0.012 * (amp + 1);
                }
                if (inLiquid) {
                    maxWebHorizontal += 0.035;
                }
                maxWebHorizontal += Math.min(0.012, Math.max(0.0, (data.getPing() - 50) * 0.0001));

                if (ticksInWeb >= 3 && horizontalSpeed > maxWebHorizontal && !hardVelocity) {
                    double excess = horizontalSpeed - maxWebHorizontal;
                    double add = 1.0 + excess * 18.0;
                    if (horizontalSpeed >= 0.055) {
                        add += 0.8;
                    }
                    if (horizontalSpeed >= 0.1) {
                        add += 1.2;
                    }
                    if (horizontalSpeed >= 0.18) {
                        add += 1.8;
                    }
                    if (horizontalSpeed >= 0.24) {
                        add += 2.5;
                    }
                    if (ticksInWeb >= 4.0) {
                        add += 0.6;
                    }
                    data.incrementBuffer(new String(decryptString("")), add);
                    data.incrementBuffer(new String(decryptString("")), 1.0);
                    if (data.getBuffer(new String(decryptString(""))) > 3.0
                            && data.getBuffer(new String(decryptString(""))) >= 3.0) {
                        String pattern;
                        if (horizontalSpeed >= 0.2) {
                            pattern = new String(decryptString(""));
                        } else if (horizontalSpeed >= 0.1) {
                            pattern = new String(decryptString(""));
                        } else if (horizontalSpeed >= 0.048) {
                            pattern = new String(decryptString(""));
                        } else {
                            pattern = new String(decryptString(""));
                        }
                        this.plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                pattern, horizontalSpeed, maxWebHorizontal, ticksInWeb,
                                data.getBuffer(new String(decryptString("")))),
                            event);
                        data.setBuffer(new String(decryptString("")), 1.2);
                        data.setBuffer(new String(decryptString("")), 1.0);
                    }
                } else {
                    data.decrementBuffer(new String(decryptString("")), 0.35);
                    // Also decrement vertical if it exists (for trailing jumps)
                    data.decrementBuffer(new String(decryptString("")), 0.5);
                }

                // CHECK 2: Inertia/State Logic
                double lastHSpeed = data.getBuffer(new String(decryptString("")));
                double lastDx = data.getBuffer(new String(decryptString("")));
                double lastDz = data.getBuffer(new String(decryptString("")));

                if (ticksInWeb >= 3 && !hardVelocity && horizontalSpeed > 0.035 && lastHSpeed > 0.035) {
                    double currentDx = actualMotion.getX() / horizontalSpeed;
                    double currentDz = actualMotion.getZ() / horizontalSpeed;
                    double dot = (currentDx * lastDx) + (currentDz * lastDz);
                    dot = Math.max(-1.0, Math.min(1.0, dot));
                    double angleDeg = Math.toDegrees(Math.acos(dot));
                    if (angleDeg > 65.0 && horizontalSpeed > 0.045) {
                        data.incrementBuffer(new String(decryptString("")), 1.0);
                        data.incrementBuffer(new String(decryptString("")), 0.6 + Math.min(1.2, (angleDeg - 65.0) * 0.015));
                        
                        if (data.getBuffer(new String(decryptString("")))> 2.2 || data.getBuffer(new String(decryptString(""))) >= 4) {
                            this.plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")),
                                    angleDeg, horizontalSpeed, lastHSpeed, ticksInWeb),
                                event);
                            data.setBuffer(new String(decryptString("")), 0.8);
                            data.setBuffer(new String(decryptString("")), 1.0);
                        }
                    } else {
                        data.decrementBuffer(new String(decryptString("")), 0.5);
                    }
                } else {
                    data.decrementBuffer(new String(decryptString("")), 0.4);
                }

                if (horizontalSpeed > 0.02) {
                    data.setBuffer(new String(decryptString("")), actualMotion.getX() / horizontalSpeed);
                    data.setBuffer(new String(decryptString("")), actualMotion.getZ() / horizontalSpeed);
                    data.setBuffer(new String(decryptString("")), horizontalSpeed);
                } else {
                    data.setBuffer(new String(decryptString("")), 0.0);
                }

                boolean serverGroundContact = player.isOnGround()
                        || isStandableGround(event.getTo(), 0.15)
                        || hasSupportBelow(data, event.getTo())
                        || isFeetSupport(event.getTo());

                // CHECK 3: Vertical anomalies in web
                if (ticksInWeb >= 3 && !hardVelocity) {
                    double pingSlack = Math.min(0.02, Math.max(0.0, (data.getPing() - 50) * 0.0002));
                    double maxWebVerticalDelta = 0.05 + pingSlack;

                    if (actualY > maxWebVerticalDelta && actualY < 0.42) {
                        data.incrementBuffer(new String(decryptString("")),
                                1.0 + (actualY - maxWebVerticalDelta) * 14.0);
                        if (data.getBuffer(new String(decryptString(""))) > 2.0) {
                            this.plugin.sendAlert(player, new String(decryptString("")),
                                String.format(new String(decryptString("")), actualY, maxWebVerticalDelta),
                                event);
                            data.setBuffer(new String(decryptString("")), 0.8);
                        }
                    }

                    if (serverGroundContact) {
                        data.setBuffer(new String(decryptString("")), 0);
                    } else {
                        if (actualY > 0) {
                            data.incrementBuffer(new String(decryptString("")), actualY);
                        } else {
                            data.decrementBuffer(new String(decryptString("")), Math.max(0.12, Math.abs(actualY) * 2.0));
                        }
                    }

                    if (data.getBuffer(new String(decryptString(""))) > 0.28) {
                        this.plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                data.getBuffer(new String(decryptString("")))),
                            event);
                        data.setBuffer(new String(decryptString("")), 0.8);
                        data.setBuffer(new String(decryptString("")), 0);
                    }
                } else if (ticksInWeb < 3 || serverGroundContact) {
                    data.setBuffer(new String(decryptString("")), 0);
                }

                return;
            }

            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.setBuffer(new String(decryptString("")), 0);
            data.setBuffer(new String(decryptString("")), 0);
            return;
        }

        boolean wasInWeb = data.getBuffer(new String(decryptString(""))) > 0;
        boolean justJumped = System.currentTimeMillis() - data.getLastJumpTime() < 250L;

        // Players can legitimately ascend quickly after a jump, so only treat Y motion as suspicious outside that window.
        if (wasInWeb && noWebEnabled) {
            if (!(data.isVelocityExempt() || data.isTeleportExempt() || data.isMobile() || data.isLagSpiking())
                    && !PlayerStates.inVehicle(player)
                    && player.getVehicle() == null
                    && !player.isGliding()
                    && !justJumped
                    && actualMotion.getY() > 0.15) {
                data.incrementBuffer(new String(decryptString("")), 1.5);
                if (data.getBuffer(new String(decryptString(""))) > 2.8) {
                    this.plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")), actualMotion.getY()),
                            event);
                    data.setBuffer(new String(decryptString("")), 1.2);
                }
            }
        }

        // Decay
        data.decrementBuffer(new String(decryptString("")), 1.0);
        data.decrementBuffer(new String(decryptString("")), 1.0);
        data.decrementBuffer(new String(decryptString("")), 0.5);
        data.setBuffer(new String(decryptString("")), 0);
        data.setBuffer(new String(decryptString("")), 0);
        data.setBuffer(new String(decryptString("")), 0);
        data.setBuffer(new String(decryptString("")), 0);
        data.setBuffer(new String(decryptString("")), 0);
        data.setBuffer(new String(decryptString("")), 0);

        if (!noSlowEnabled) {
            return;
        }

        if (!((isBlocking || isSneaking || isUsingItem))) {
            data.setBuffer(new String(decryptString("")), 0);
            data.setBuffer(new String(decryptString("")), 0);
            return;
        }

        if (data.isVelocityExempt() || PlayerStates.inVehicle(player)
                || player.isFlying() || data.isMobile()) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        // Ignore server-side movement overrides and high-ping transients, which are common false-positive sources.
        if (System.currentTimeMillis() - data.getLastGlideTime() < 2000L
                || data.getPingVariance() > 55.0
                || data.isLagSpiking()) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        double horizontalSpeed = Math.sqrt(
                actualMotion.getX() * actualMotion.getX() +
                        actualMotion.getZ() * actualMotion.getZ()
        );

        double baseSpeed = getMovementSpeed(player);
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            baseSpeed *= (1.0 + 0.2 * (amp + 1));
        }
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            int amp = player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
            baseSpeed *= (1.0 - 0.15 * (amp + 1));
        }
        baseSpeed = Math.max(0.0, baseSpeed);

        double maxInputSpeed = isSneaking && !isUsingItem && !isBlocking ? baseSpeed * 0.3 : baseSpeed * 0.2;

        float slipperiness = getSlipperiness(event.getTo());
        double drag = slipperiness * (double) 0.91f;

        double prevHSpeed = data.getLastHorizontalDistance();
        double inputAccel;
        if (data.getAirTicks() > 0) {
            // Airborne: fixed air acceleration and air drag
            inputAccel = 0.02;
            drag = (double) 0.91f;
        } else {
            inputAccel = maxInputSpeed * (0.16277136 / (drag * drag * drag));
        }

        double predicted = prevHSpeed * drag + inputAccel;

        double pingSlack = Math.min(0.04, Math.max(0, data.getPing() - 80) * 0.0002);
        double propagatedSpeedSlack = 0.04;
        double tolerance = propagatedSpeedSlack + pingSlack;

        if (isNearComplexBlock(event.getTo()) || isNearComplexBlock(event.getFrom())) {
            tolerance += 0.04;
        }

        if (isUsingItem || isBlocking) {
            // Only allow extra slack for speed potion.
            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                tolerance += 0.08 * (amp + 1);
            }
        }

        double prediction = predicted + tolerance;

        double hardCap = prediction;
        if (isUsingItem || isBlocking) {
            hardCap = Math.min(hardCap, (baseSpeed * 1.6) + (data.getAirTicks() > 0 ? 0.10 : 0.07)
                    + (player.hasPotionEffect(PotionEffectType.SPEED)
                    ? (player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1) * 0.35
                    : 0.0)
                    + (player.isSprinting() ? 0.08 : 0.0));
        } else if (isSneaking) {
            // Only allow extra slack for speed potion.
            double sneakingCap = (baseSpeed * 1.75) + 0.055;
            if (player.hasPotionEffect(PotionEffectType.SPEED)) {
                int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
                sneakingCap += 0.20 * (amp + 1);
            }
            hardCap = Math.min(hardCap, sneakingCap);
        }

        if (horizontalSpeed > hardCap) {
            double excess = horizontalSpeed - hardCap;
            double excessThreshold = (isUsingItem || isBlocking) ? 0.14 : 0.08;
            boolean severeOverflow = excess > excessThreshold;
            long now = System.currentTimeMillis();
            long timeSinceSlotSwitch = now - data.getLastItemSwitch();
            boolean highSlotSwitchRate = isUsingItem && timeSinceSlotSwitch >= 0 && timeSinceSlotSwitch < 180L;

            if (!severeOverflow && !highSlotSwitchRate) {
                data.incrementBuffer(new String(decryptString("")), 0.35);
                data.decrementBuffer(new String(decryptString("")), 0.1);
                return;
            }

            data.incrementBuffer(new String(decryptString("")), highSlotSwitchRate ? 1.2 : 0.8);
            if (data.getBuffer(new String(decryptString(""))) > 2.4) {
                double buffIncrease = !((isUsingItem || isBlocking))
                        ? 0.9 + excess * 6.0
                        : 0.55 + excess * 3.8;
                if (highSlotSwitchRate) {
                    buffIncrease += 0.9;
                }
                data.incrementBuffer(new String(decryptString("")), buffIncrease);
            }

            if (data.getBuffer(new String(decryptString(""))) > 11.0) {
                this.plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), horizontalSpeed, hardCap, isUsingItem, isBlocking, isSneaking),
                        event);
                data.setBuffer(new String(decryptString("")), 5.0);
                data.setBuffer(new String(decryptString("")), 1.2);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            data.decrementBuffer(new String(decryptString("")), 0.35);
        }
    }
}
