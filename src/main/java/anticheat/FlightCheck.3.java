package anticheat;

import com.alpha.novaac.Main;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class FlightCheck implements Listener {
    private final Main plugin;

    // Kiểm tra các mẫu chuyển động bay bất hợp lệ trên không (hyper/silent fly preset)
    private void checkVerticalPresets(Player player, PlayerData data, double yDiff, double horizontalDist,
                                      Location to, Location from, PlayerMoveEvent e, boolean isMobile) {
        long now = System.currentTimeMillis();
        boolean hasRecentExtremeVelocity = data.isVelocityExempt();
        boolean inMidLaunchPhase = data.getTicksSinceVelocity() >= 12 && data.getTicksSinceVelocity() < 90;
        if (isMobile
                || data.isMovementExempt()
                || data.isTeleportExempt()
                || (hasRecentExtremeVelocity && !(inMidLaunchPhase && horizontalDist > 1.35))
                || data.isLagSpiking()
                || PlayerModes.inVehicle(player)
                || player.isGliding()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.isSwimming()
                || isLiquidContext(data, to, from)
                || isClimbable(to) || isClimbable(from)
                || now - data.getLastBlockPlace() < 900
                || data.getTickCount() - data.getLastWindChargeTick() < 60) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        boolean strongServerGround = isStandableGround(to) || isStandableGround(from)
                || isColliding(to.clone().add(0, -0.12, 0));
        if (strongServerGround || data.getAirTicks() < 3) {
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }

        // Vertical presets
        // V1: Y motion of about 0.5 per tick while in air
        boolean isConstantYPreset = yDiff > 0.43 && yDiff < 0.57
                && data.getAirTicks() > 3;
        // V2: Slow, steady descent (between -0.16 and -0.26) that barely changes from the last motion
        boolean isHoverPreset = yDiff < -0.16 && yDiff > -0.26
                && data.getAirTicks() > 6
                && Math.abs(yDiff - data.getLastMotion().getY()) < 0.035;
        // V3: Fast horizontal movement in air
        boolean isSilentFlyPreset = horizontalDist > 1.15 && data.getAirTicks() > 2;
        // V4: Extreme horizontal movement, or a fast one during the mid launch phase
        boolean isAirDashPreset = horizontalDist > 2.2 || (inMidLaunchPhase && horizontalDist > 1.55);

        int presetSamples = 0;
        java.util.List<Vector> hist = data.getMotionHistory();
        for (int i = 0; i < Math.min(8, hist.size()); i++) {
            double dy = hist.get(i).getY();
            double dx = hist.get(i).getX();
            double ds = Math.sqrt(dx * hist.get(i).getX() + hist.get(i).getZ() * hist.get(i).getZ());
            if ((dy > 0.43 && dy < 0.57) || (dy < -0.16 && dy > -0.26) || ds > 1.15) presetSamples++;
        }

        if (isAirDashPreset || isConstantYPreset || isHoverPreset || (isSilentFlyPreset && presetSamples >= 2)) {
            double add = isAirDashPreset ? 3.5 : (isSilentFlyPreset ? 2.4 : 1.6);
            if (isConstantYPreset || isHoverPreset) add += 0.5;
            data.incrementBuffer(new String(decryptString("")), add);
            data.incrementBuffer(new String(decryptString("")), isAirDashPreset ? 1.8 : 0.9);
            if (data.getBuffer(new String(decryptString(""))) >= 3.2) {
                String type = isAirDashPreset ? new String(decryptString(""))
                        : (isConstantYPreset ? new String(decryptString(""))
                        : (isHoverPreset ? new String(decryptString("")) : new String(decryptString(""))));
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), type, yDiff, horizontalDist, data.getAirTicks(), presetSamples), e);
                data.setBuffer(new String(decryptString("")), 1.4);
                data.setBuffer(new String(decryptString("")), Math.max(data.getBuffer(new String(decryptString(""))), 2.0));
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.25);
        }
    }

    // Kiểm tra levitation bất hợp lệ (hack levitation)
    private void checkLevitation(Player player, PlayerData data, double yDiff, double horizontalDist,
                                  Location to, Location from, PlayerMoveEvent e, boolean isMobile) {
        long now = System.currentTimeMillis();
        boolean hasRecentExplosion = now - data.getLastExplosionTime() < 5000 || data.hasRecentExplosionVelocity();
        boolean hasRecentItemUse = now - data.getLastItemUseTime() < 1500 || now - data.getLastBlockInteractionTime() < 1200;

        if (isMobile
                || data.isTeleportExempt()
                || data.isVelocityExempt()
                || data.isLagSpiking()
                || PlayerModes.inVehicle(player)
                || player.isGliding()
                || player.isFlying()
                || isLiquidContext(data, to, from)
                || isClimbable(to) || isClimbable(from)
                || isNearCobweb(to) || isNearCobweb(from)
                || data.getTicksSinceVelocity() < 6
                || System.currentTimeMillis() - Math.max(data.getLastUseEntityTime(), data.getLastAttackTime()) < 600
                || hasRecentExplosion
                || hasRecentItemUse
                || data.getTickCount() - data.getLastWindChargeTick() < 40
                || System.currentTimeMillis() - data.getLastFireworkBoost() < 2500) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        Location headCheck = to.clone().add(0, 1.85, 0);
        Location headCheck2 = to.clone().add(0, 2.05, 0);
        if (isSolid(headCheck) || isSolid(headCheck2)) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }
        if (isSupportedByRecentPlace(player, data, to) || isSupportedByRecentPlace(player, data, from)) {
            data.decrementBuffer(new String(decryptString("")), 1.2);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }

        PotionEffect leviPotion = player.getPotionEffect(PotionEffectType.LEVITATION);
        Integer trustedLev = (Integer) data.getTrustedPotionEffects().get(PotionEffectType.LEVITATION);
        boolean isLevitating = leviPotion != null;
        boolean wasLevitating = trustedLev != null;
        int ping = Math.max(0, data.getPing() - 80);
        double pingAllowance = Math.min(0.04, ping * 0.00025);
        double Y_TOLERANCE = 0.025 + pingAllowance;

        if (!isLevitating && !wasLevitating) {
            checkAirRiseAndHover(player, data, yDiff, horizontalDist, to, e, isLevitating, wasLevitating);
            return;
        }

        int expectedAmp = isLevitating ? leviPotion.getAmplifier() + 1 : (trustedLev + 1);
        double minExpectedY = Math.min(0.28, 0.04 + expectedAmp * 0.045);

        boolean ineffectiveLevi = data.getAirTicks() > 2 || !isStandableGround(to);
        boolean isYViolation = ineffectiveLevi && yDiff < minExpectedY - Y_TOLERANCE;
        boolean isMotionLostDuringLevi = ineffectiveLevi && Math.abs(yDiff) < 0.014
                && data.getLastMotion().getY() < minExpectedY - Y_TOLERANCE;
        boolean leviticationNegated = ineffectiveLevi && data.getAirTicks() > 4
                && yDiff <= 0.0 && data.getPrevYMotion() <= 0.02;

        if (isYViolation || isMotionLostDuringLevi || leviticationNegated) {
            double add = isMotionLostDuringLevi ? 1.6 : (leviticationNegated ? 1.4 : 1.2 + Math.max(0, minExpectedY - yDiff) * 4.0);
            if (data.getAirTicks() >= 3) add += 0.25;
            data.incrementBuffer(new String(decryptString("")), add);
            if (data.getBuffer(new String(decryptString(""))) >= 2.8) {
                String type = leviticationNegated ? new String(decryptString("")) : (isMotionLostDuringLevi ? new String(decryptString("")) : new String(decryptString("")));
                plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), type, yDiff, minExpectedY, expectedAmp, data.getAirTicks()), e);
                data.setBuffer(new String(decryptString("")), 1.4);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.4);
        }
    }

    // Kiểm tra bay lên/lơ lửng không hợp lệ khi không có levitation
    private void checkAirRiseAndHover(Player player, PlayerData data, double yDiff, double horizontalDist,
                                      Location to, PlayerMoveEvent e, boolean isLevitating, boolean wasLevitating) {
    if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
    if (data.getAirTicks() < 6) {
        data.decrementBuffer(new String(decryptString("")), 0.2);
        return;
    }

        int riseCount = 0;
        int stableCount = 0;
        java.util.List<org.bukkit.util.Vector> hist = data.getMotionHistory();
        for (int i = 0; i < Math.min(8, hist.size()); i++) {
            double rawY = hist.get(i).getY();
            double hy = rawY;
            if (hy > 0.025 && hy < 0.34) riseCount++;
            if (Math.abs(hy) < 0.013) stableCount++;
        }

    boolean isServerSupported = hasSupportBelow(data, to) || isStandableGround(to, 0.15) || isColliding(to.clone().add(0, -0.12, 0));
    boolean hasTrustedMeaningfulHorizontal = horizontalDist > 0.3;
    boolean gradualRiseTrend = riseCount >= 5 && data.getLastMotion().getY() > 0.025 && data.getPrevYMotion() > 0.015;

        boolean suspiciousRise = yDiff > 0.04 && yDiff < 0.30 && gradualRiseTrend
                && data.getAirTicks() > 11
            && (!hasTrustedMeaningfulHorizontal || riseCount >= 7)
                && !isServerSupported;

        boolean suspiciousHover = Math.abs(yDiff) < 0.016 && stableCount >= 4
                && data.getAirTicks() > 10
                && horizontalDist < 0.42
                && !isServerSupported;

        boolean ascendingInAir = data.getAirTicks() > 13
                && yDiff > 0.075 && yDiff < 0.28
                && data.getLastMotion().getY() > 0.045
                && data.getPrevYMotion() > 0.035
            && (!hasTrustedMeaningfulHorizontal || riseCount >= 7);

        boolean airborneJumpPattern = !isLevitating && !wasLevitating
            && data.getAirTicks() > 6
                && yDiff > 0.06
            && yDiff > data.getPrevYMotion() + 0.05
            && horizontalDist > 0.08;

        if (suspiciousRise || suspiciousHover || ascendingInAir) {
            if (airborneJumpPattern) {
                data.decrementBuffer(new String(decryptString("")), 0.6);

                data.incrementBuffer(new String(decryptString("")), 1.1);
                if (data.getBuffer(new String(decryptString(""))) >= 3.2) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            String.format(new String(decryptString("")),
                                    yDiff, data.getPrevYMotion(), data.getAirTicks(), horizontalDist), e);
                    data.setBuffer(new String(decryptString("")), 1.0);
                    data.setBuffer(new String(decryptString("")), Math.max(1.0, data.getBuffer(new String(decryptString(""))) + 0.5));
                }
                return;
            }
            double add = suspiciousHover ? 1.5 : (ascendingInAir ? 1.3 : 1.1);
            data.incrementBuffer(new String(decryptString("")), add);
            if (data.getBuffer(new String(decryptString(""))) >= 3.4) {
                String reason = suspiciousHover ? new String(decryptString(""))
                        : (ascendingInAir ? new String(decryptString("")) : new String(decryptString("")));
                plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), reason, yDiff, horizontalDist, data.getAirTicks(), riseCount, stableCount), e);
                data.setBuffer(new String(decryptString("")), 1.4);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.3);
        }
    }
}
