package anticheat;

import com.alpha.novaac.Main;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

public class MovementProcessor implements Listener {

    private final Main plugin;

    private boolean checkLiquidBounce(Player p, PlayerData data, double deltaY, double horizontal,
            boolean fromLiquid, boolean hasMomentum, Location to, Location from, PlayerMoveEvent e,
            boolean mobileCompat) {
        if (mobileCompat || p.isFlying() || PlayerModes.inVehicle(p))
            return false;
        if (!fromLiquid && !hasMomentum
                && !isNearLiquid(to) && !isNearLiquid(from))
            return false;
        // Head-level liquid: cool the buffers down
        if (isLiquid(to.clone().add(0, 0.35, 0))
                || isLiquid(from.clone().add(0, 0.35, 0))
                || isLiquid(to.clone().add(0, 0.85, 0))
                || isLiquid(from.clone().add(0, 0.85, 0))) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.decrementBuffer(new String(decryptString("")), 0.8);
            return false;
        }
        if (isStandableGround(to) || isStandableGround(from)
                || isClimbable(to) || isClimbable(from)
                || data.getPing() > 180 || data.getPingVariance() > 70)
            return false;

        List<Vector> hist = data.getMotionHistory();
        int oscillation = 0;
        int risingClusters = 0;
        int fallingClusters = 0;
        int rawOscillation = 0;
        int lastSign = 0;
        double maxY = Math.max(0, deltaY);
        double minY = Math.min(0, deltaY);

        for (int i = 0; i < Math.min(10, hist.size()); i++) {
            Vector m = hist.get(i);
            double my = m.getY();
            double mh = Math.sqrt(m.getX() * m.getX() + m.getZ() * m.getZ());

            if (my > 0.035 && my < 0.28 && mh > 0.045)
                risingClusters++;
            if (my < -0.012 && my > -0.16 && mh > 0.045)
                fallingClusters++;
            if (Math.abs(my) < 0.018 && mh > 0.07)
                oscillation++;

            int sign = my > 0.028 ? 1 : my < -0.01 ? -1 : 0;
            if (sign != 0 && lastSign != 0 && sign != lastSign)
                rawOscillation++;
            if (sign != 0)
                lastSign = sign;

            maxY = Math.max(maxY, my);
            minY = Math.min(minY, my);
        }

        boolean classicSurface = !fromLiquid && horizontal > 0.07 && deltaY > 0.07 && deltaY < 0.20;
        boolean flip = risingClusters >= 4 && fallingClusters >= 3 && rawOscillation >= 3 && horizontal > 0.075;
        boolean headSkim = !fromLiquid && risingClusters >= 4 && oscillation >= 3
                && horizontal > 0.12 && maxY > 0.065 && minY > -0.07;
        boolean noSolidSupport = !fromLiquid
                && (hasMomentum
                        || isLiquid(to.clone().add(0, -0.05, 0))
                        || isLiquid(from.clone().add(0, -0.05, 0)));
        boolean strongEvidence = flip || headSkim;

        if (noSolidSupport && (classicSurface || flip || headSkim)) {
            double amount = flip ? 2.2 : headSkim ? 1.7 : 0.85;
            data.incrementBuffer(new String(decryptString("")), amount);
            data.incrementBuffer(new String(decryptString("")),
                    flip ? 0.55 : 0.15);

            if (strongEvidence
                    && data.getBuffer(new String(decryptString(""))) >= 7.0) {
                plugin.sendAlert(p, new String(decryptString("")),
                        String.format(
                                new String(decryptString("")),
                                deltaY, horizontal, risingClusters, fallingClusters, rawOscillation),
                        e);
                data.setBuffer(new String(decryptString("")), 3.0);
                data.setBuffer(new String(decryptString("")), 0.0);
            }
            return true;
        }
        data.decrementBuffer(new String(decryptString("")), 0.35);
        return false;
    }

    private void checkLiquidSurface(Player p, PlayerData data, Vector velocity, double deltaY, double horizontal,
            boolean fromLiquid, boolean hasMomentum, Location to, Location from, PlayerMoveEvent e,
            boolean mobileCompat) {
        if (mobileCompat || data.isVelocityExempt() || data.isTeleportExempt() || data.isLagSpiking())
            return;
        if (!fromLiquid && !hasMomentum
                && !isNearLiquid(to) && !isNearLiquid(from)) {
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }

        boolean supportedByBlocks = GroundUtil.hasSupportBelow(to) || GroundUtil.hasSupportBelow(from);
        boolean solidBelow = supportedByBlocks
                || isColliding(to.clone().add(0, -0.16, 0));
        if (solidBelow
                || isClimbable(to) || isClimbable(from)) {
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }
        if (fromLiquid && deltaY < -0.045) {
            data.setBuffer(new String(decryptString("")), 0.0);
            return;
        }

        List<Vector> hist = data.getMotionHistory();
        int stableSlow = 0;
        int lowMotion = 0;

        for (int i = 0; i < Math.min(8, hist.size()); i++) {
            Vector m = hist.get(i);
            double my = m.getY();
            double mh = Math.sqrt(m.getX() * m.getX() + m.getZ() * m.getZ());
            if (my > -0.09 && my < 0.09 && mh > 0.05)
                stableSlow++;
            if (Math.abs(my) < 0.018 && mh > 0.08)
                lowMotion++;
        }

        // On the liquid surface without being inside it
        boolean enteringShallow = hasMomentum && !fromLiquid;
        boolean staleYawWalk = enteringShallow && horizontal > 0.08 && Math.abs(deltaY) < 0.03
                && lowMotion >= 3;
        boolean shallowStableSurface = enteringShallow && horizontal > 0.10
                && deltaY > -0.04 && deltaY < 0.04 && stableSlow >= 4 && lowMotion >= 2;
        boolean noRiseSurfaceWalk = enteringShallow && lowMotion >= 4
                && horizontal > 0.09 && Math.abs(deltaY) < 0.04;
        boolean shallowForwardWalk = enteringShallow && horizontal > 0.08
                && deltaY > 0.03 && deltaY <= 0.12;
        boolean stationaryRiseSurface = enteringShallow && horizontal > 0.06
                && deltaY > 0.12 && deltaY < 0.25 && stableSlow >= 2;
        boolean shallowRiseStep = enteringShallow && horizontal > 0.04
                && deltaY > 0.13 && deltaY < 0.24;
        boolean shallowMicroShift = enteringShallow && horizontal > 0.05
                && Math.abs(deltaY) > 0.0004
                && Math.abs(deltaY) < 0.003 && lowMotion >= 2;
        boolean suspiciousClientGround = data.isClientOnGround()
                && enteringShallow
                && !solidBelow
                && deltaY > -0.10;
        if (suspiciousClientGround)
            data.incrementBuffer(new String(decryptString("")), 1.0);
        else
            data.setBuffer(new String(decryptString("")), 0.0);
        boolean repeatedClientGround = suspiciousClientGround
                && data.getBuffer(new String(decryptString(""))) >= 1.0;

        double baseAmount = repeatedClientGround ? 2.2
                : shallowMicroShift ? 2.0
                        : shallowRiseStep ? 1.8
                                : stationaryRiseSurface ? 1.45
                                        : shallowForwardWalk ? 1.0
                                                : noRiseSurfaceWalk ? 1.2 : 0.9;

        if (staleYawWalk || shallowStableSurface || noRiseSurfaceWalk || shallowForwardWalk
                || stationaryRiseSurface || shallowRiseStep || repeatedClientGround || shallowMicroShift) {
            data.incrementBuffer(new String(decryptString("")),
                    baseAmount);
            data.incrementBuffer(new String(decryptString("")),
                    repeatedClientGround || shallowMicroShift || shallowRiseStep ? 1.0 : 0.4);
            double threshold = repeatedClientGround ? 3.5
                    : shallowMicroShift || shallowRiseStep ? 3.5 : 5.5;
            if (data.getBuffer(new String(decryptString("")))
                    >= threshold) {
                String label = repeatedClientGround ? new String(decryptString(""))
                        : shallowMicroShift ? new String(decryptString(""))
                                : shallowRiseStep ? new String(decryptString(""))
                                : stationaryRiseSurface ? new String(decryptString(""))
                                : shallowForwardWalk ? new String(decryptString(""))
                                        : noRiseSurfaceWalk ? new String(decryptString(""))
                                        : staleYawWalk ? new String(decryptString(""))
                                                : new String(decryptString(""));
                plugin.sendAlert(p, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                label, deltaY, horizontal, stableSlow,
                                lowMotion), e);
                data.setBuffer(new String(decryptString("")), 1.5);
                data.setBuffer(new String(decryptString("")),
                        Math.max(data.getBuffer(new String(decryptString(""))), 1.5));
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.35);
        }
    }
}
