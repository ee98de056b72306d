package anticheat;

import com.alpha.novaac.Main;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class FlightCheck implements Listener {

    private final Main plugin;

    private void checkAirMovement(Player player, PlayerData data, double actualY, double actualH, Location to, Location from,
                                  PlayerMoveEvent event, boolean isMobile) {
        long now = System.currentTimeMillis();
        if (isMobile || data.isMovementExempt() || data.isTeleportExempt() || data.isLagSpiking() || PlayerStates.inVehicle(player) || player.isGliding() || player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || now - data.getLastFireworkBoost() < 5000L || data.getTickCount() - data.getLastWindChargeTick() < 60
                || now - data.getLastGlideTime() < 3000L || now - data.getLastBlockPlace() < 900L) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        boolean inLiquid = isLiquid(to) || isLiquid(from) || isLiquid(player.getLocation());
        boolean nearLiquid = inLiquid || isNearLiquid(to) || isNearLiquid(from)
                || data.getTickCount() - data.getLastLiquidTick() < 8;
        boolean onLiquidSurface = !inLiquid && (isLiquid(to.clone().add(0, -0.1, 0)) || isLiquid(from.clone().add(0, -0.1, 0)));
        boolean serverGround = hasSupportBelow(data, to) || hasSupportBelow(data, from) || isStandableGround(to) || isStandableGround(from)
                || isColliding(to.clone().add(0, -0.12, 0));
        boolean strictGround = isStandableGround(to, 0.08) || isStandableGround(from, 0.08)
                || isColliding(to.clone().add(0, -0.02, 0));
        boolean lowAltitudeAirGap = !strictGround && (hasGroundBelow(to) || hasGroundBelow(from));

        if (inLiquid || (nearLiquid && !onLiquidSurface)) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }
        if (nearLiquid && (player.isSwimming() || serverGround)) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.decrementBuffer(new String(decryptString("")), 0.35);
            return;
        }

        // Cobweb slows movement; skip broad airborne buffers while trapped in one.
        if (BlockShapes.isCobwebAt(to) || BlockShapes.isCobwebAt(from)) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }

        boolean groundSpoofWalk = data.isClientOnGround() && !serverGround;
        if (serverGround && !groundSpoofWalk && !lowAltitudeAirGap && data.getAirTicks() < 2) {
            data.decrementBuffer(new String(decryptString("")), 0.25);
            data.decrementBuffer(new String(decryptString("")), 0.5);
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }
        if (data.getAirTicks() < 2 && !groundSpoofWalk && !lowAltitudeAirGap && !serverGround) {
            data.decrementBuffer(new String(decryptString("")), 0.15);
        }
        boolean downhillTerrain = isValidSprintJump(player, from, to, to.toVector().subtract(from.toVector()));
        if (downhillTerrain) {
            data.decrementBuffer(new String(decryptString("")), 0.3);
            data.decrementBuffer(new String(decryptString("")), 0.2);
            return;
        }
        boolean stableVertical = Math.abs(actualY) < 0.028;
        boolean lowFall = actualY > -0.06 && actualY < 0.09;
        boolean antiGravity = !nearLiquid && data.getAirTicks() > 9 && lowFall
                && data.getLastMotion().getY() <= actualY + 0.006;
        boolean airWalk = !nearLiquid && data.getAirTicks() > 4 && stableVertical
                && actualH > (groundSpoofWalk ? 0.08 : 0.14)
                && !player.isSwimming();
        boolean liquidSurface = onLiquidSurface && !player.isSwimming()
                && !serverGround
                && actualH > 0.12
                && Math.abs(actualY) < 0.035;
        boolean fastLiquid = false;
        int stableSamples = 0;
        List<Vector> history = data.getMotionHistory();
        for (int i = 0; i < Math.min(6, history.size()); i++) {
            Vector sample = history.get(i);
            if (Math.abs(sample.getY()) < 0.025) stableSamples++;
        }
        int controlledAirSamples = 0;
        for (int i = 0; i < Math.min(8, history.size()); i++) {
            Vector sample = history.get(i);
            double sampleH = Math.sqrt(sample.getX() * sample.getX() + sample.getZ() * sample.getZ());
            if (sampleH > 0.24 && sampleH < 0.48 && sample.getY() > -0.08 && sample.getY() < 0.11) {
                controlledAirSamples++;
            }
        }
        int lockedGlideSamples = 0;
        int lockedGlideAlternations = 0;
        double previousLockedGlideY = Double.NaN;
        for (int i = 0; i < Math.min(10, history.size()); i++) {
            double sampleY = history.get(i).getY();
            double sampleH = Math.sqrt(history.get(i).getX() * history.get(i).getX() + history.get(i).getZ() * history.get(i).getZ());
            if (sampleY >= -0.18 && sampleY <= -0.08 && sampleH > 0.08) {
                lockedGlideSamples++;
                if (!Double.isNaN(previousLockedGlideY) && Math.abs(sampleY - previousLockedGlideY) >= 0.035
                        && Math.abs(sampleY - previousLockedGlideY) <= 0.08) {
                    lockedGlideAlternations++;
                }
                previousLockedGlideY = sampleY;
            }
        }
        boolean controlledAir = !nearLiquid && !serverGround && data.getAirTicks() > 8
                && actualH > 0.24 && actualH < 0.50
                && lowFall
                && controlledAirSamples >= 4
                && !isNearComplexBlock(to) && !isNearComplexBlock(from)
                && !isValidSprintJump(player, from, to, to.toVector().subtract(from.toVector()));
        double previousY = data.getLastMotion().getY();
        boolean lowAltitudeGlide = !nearLiquid && lowAltitudeAirGap && data.getAirTicks() <= 18
                && actualH > 0.24 && actualH < 0.75
                && Math.abs(actualY) < 0.055
                && Math.abs(actualY - previousY) < 0.045
                && stableSamples >= 4
                && !isNearComplexBlock(to) && !isNearComplexBlock(from)
                && !isValidSprintJump(player, from, to, to.toVector().subtract(from.toVector()));
        boolean lockedGlide = !nearLiquid && lowAltitudeAirGap
                && actualY >= -0.18
                && actualY <= -0.08
                && actualH > 0.08 && actualH < 0.75
                && lockedGlideSamples >= 4
                && lockedGlideAlternations >= 2
                && !isNearComplexBlock(to) && !isNearComplexBlock(from)
                && !isValidSprintJump(player, from, to, to.toVector().subtract(from.toVector()));
        boolean stableAirTimerPattern = !nearLiquid && !serverGround && data.getAirTicks() > 6
                && actualH > 0.28 && actualH < 0.55
                && lowFall
                && stableSamples >= 4
                && controlledAirSamples >= 5
                && data.getTimerScore() > 15.0
                && !isNearComplexBlock(to) && !isNearComplexBlock(from);
        int sentinel27Samples = 0;
        int sentinel27HStable = 0;
        int sentinel10Pulse = 0;
        int sentinelPrevBucket = -1;
        double sentinelPrevY = Double.NaN;
        // Vertical motion is sorted into fixed buckets (0.42, 0.20, -0.40); a Y held
        // in the same bucket on consecutive samples counts as a locked value.
        for (int i = 0; i < Math.min(20, history.size()); i++) {
            Vector sample = history.get(i);
            double sy = sample.getY();
            double sh = Math.sqrt(sample.getX()*sample.getX() + sample.getZ()*sample.getZ());
            int bucket = -1;
            if (Math.abs(sy - 0.42) < 0.05) bucket = 0;
            else if (Math.abs(sy - 0.20) < 0.05) bucket = 1;
            else if (Math.abs(sy + 0.40) < 0.05) bucket = 2;
            boolean lockedY = bucket >= 0 && bucket == sentinelPrevBucket
                    && !Double.isNaN(sentinelPrevY) && Math.abs(sy - sentinelPrevY) < 0.02;
            if (lockedY && sh > 0.18 && sh < 0.50) {
                sentinel27Samples++;
            }
            if (sh > 0.22 && sh < 0.45) {
                sentinel27HStable++;
            }
            if (bucket == 0 && lockedY && sh > 0.22 && sh < 0.48) {
                sentinel10Pulse++;
            }
            sentinelPrevBucket = bucket;
            sentinelPrevY = sy;
        }
        int currentSentinelBucket = -1;
        if (Math.abs(actualY - 0.42) < 0.05) currentSentinelBucket = 0;
        else if (Math.abs(actualY - 0.20) < 0.05) currentSentinelBucket = 1;
        else if (Math.abs(actualY + 0.40) < 0.05) currentSentinelBucket = 2;
        int lastSentinelBucket = -1;
        if (Math.abs(previousY - 0.42) < 0.05) lastSentinelBucket = 0;
        else if (Math.abs(previousY - 0.20) < 0.05) lastSentinelBucket = 1;
        else if (Math.abs(previousY + 0.40) < 0.05) lastSentinelBucket = 2;
        boolean currentDiscreteY = currentSentinelBucket >= 0
                && currentSentinelBucket == lastSentinelBucket
                && Math.abs(actualY - previousY) < 0.02
                && actualH > 0.18 && actualH < 0.50;
        if (currentDiscreteY) {
            sentinel27Samples++;
            data.incrementBuffer(new String(decryptString("")), 1.0);
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.15);
        }
        if (currentSentinelBucket == 0 && currentDiscreteY && actualH > 0.22 && actualH < 0.48) {
            sentinel10Pulse++;
            data.incrementBuffer(new String(decryptString("")), 1.0);
        } else if (groundSpoofWalk && actualH > 0.22 && actualH < 0.48) {
            // Ground spoofing at walking speed keeps this buffer from decaying.
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.12);
        }
        if (groundSpoofWalk && actualH > 0.22 && actualH < 0.48 && !nearLiquid) {
            data.incrementBuffer(new String(decryptString("")), 0.45);
        }
        boolean notReallyGround = !strictGround || groundSpoofWalk || data.getAirTicks() > 2;
        boolean sentinel27Pattern = !nearLiquid && notReallyGround
                && (data.getAirTicks() > 4 || groundSpoofWalk)
                && (sentinel27Samples >= 1 || data.getBuffer(new String(decryptString(""))) >= 2.5)
                && (sentinel27HStable >= 2 || actualH > 0.22)
                && actualH > 0.18 && actualH < 0.50
                && (currentDiscreteY || data.getBuffer(new String(decryptString(""))) >= 3.0);
        boolean sentinel10Pattern = !nearLiquid && notReallyGround
                && (data.getAirTicks() > 3 || groundSpoofWalk)
                && (sentinel10Pulse >= 1 || data.getBuffer(new String(decryptString(""))) >= 2.0)
                && actualH > 0.20 && actualH < 0.50
                && (groundSpoofWalk || Math.abs(actualY - 0.42) < 0.06 || data.getBuffer(new String(decryptString(""))) >= 2.5);
        boolean postVelocitySpeedAbuse = !nearLiquid && !serverGround && data.getAirTicks() > 6
                && data.getTicksSinceVelocity() >= 12 && data.getTicksSinceVelocity() < 80
                && actualH > 1.45
                && !isNearComplexBlock(to) && !isNearComplexBlock(from);
        boolean sentinel20Hover = !nearLiquid && !serverGround && data.getAirTicks() > 10
                && data.getTicksSinceVelocity() >= 8
                && Math.abs(actualY) < 0.05
                && actualH > 0.85
                && !isNearComplexBlock(to) && !isNearComplexBlock(from);
        if ((!airWalk || stableSamples < 3) && (!liquidSurface || stableSamples < 2)
                && !antiGravity && !controlledAir && !lowAltitudeGlide && !lockedGlide && !fastLiquid && !stableAirTimerPattern
                && !sentinel27Pattern && !sentinel10Pattern && !postVelocitySpeedAbuse && !sentinel20Hover) {
            data.decrementBuffer(new String(decryptString("")), nearLiquid ? 0.18 : 0.3);
            return;
        }

        double add = fastLiquid ? 1.8 : (lockedGlide ? 1.45 : (lowAltitudeGlide ? 1.25 : (nearLiquid ? 1.35 : 1.1)));
        if (antiGravity) add += 0.5;
        if (controlledAir) add += 0.65;
        if (lowAltitudeGlide) add += 0.45;
        if (lockedGlide) add += 0.55;
        if (stableAirTimerPattern) add += 0.85;
        if (sentinel27Pattern) add += 1.35;
        if (sentinel10Pattern) add += 1.45;
        if (postVelocitySpeedAbuse) add += 2.2;
        if (sentinel20Hover) add += 1.6;
        data.incrementBuffer(new String(decryptString("")), add);
        if (!liquidSurface) data.incrementBuffer(new String(decryptString("")), nearLiquid ? 0.65 : 0.45);
        if (postVelocitySpeedAbuse || sentinel20Hover) {
            data.incrementBuffer(new String(decryptString("")), 1.2);
            data.incrementBuffer(new String(decryptString("")), 1.5);
        }
        if (sentinel10Pattern || sentinel27Pattern) data.incrementBuffer(new String(decryptString("")), 0.85);

        double alertThreshold = airWalk && groundSpoofWalk ? 2.6 : 3.4;
        if (sentinel27Pattern || sentinel10Pattern || postVelocitySpeedAbuse) {
            alertThreshold = 1.6;
        } else if (sentinel20Hover) {
            alertThreshold = 1.6;
        }
        if (data.getBuffer(new String(decryptString(""))) > alertThreshold && !liquidSurface) {
            String tag = postVelocitySpeedAbuse ? new String(decryptString(""))
                    : sentinel20Hover ? new String(decryptString(""))
                    : sentinel10Pattern ? new String(decryptString(""))
                    : sentinel27Pattern ? new String(decryptString(""))
                    : stableAirTimerPattern ? new String(decryptString(""))
                    : fastLiquid ? new String(decryptString("")) : liquidSurface ? new String(decryptString("")) : antiGravity ? new String(decryptString("")) : lockedGlide ? new String(decryptString("")) : lowAltitudeGlide ? new String(decryptString("")) : controlledAir ? new String(decryptString("")) : new String(decryptString(""));
            plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), tag, actualY, actualH, data.getAirTicks(), Math.max(stableSamples, Math.max(controlledAirSamples, Math.max(sentinel27Samples, sentinel10Pulse)))), event);
            data.setBuffer(new String(decryptString("")), 1.5);
            data.setBuffer(new String(decryptString("")), Math.max(data.getBuffer(new String(decryptString(""))), 1.2));
        } else {
            data.setBuffer(new String(decryptString("")), Math.max(0, data.getBuffer(new String(decryptString(""))) - 0.5));
        }
    }

}
