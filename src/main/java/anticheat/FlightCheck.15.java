package anticheat;

import com.alpha.novaac.Main;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

public class FlightCheck implements Listener {

    private final Main plugin;
    private final ExemptionEvaluator exemptionEvaluator;

    // --- Velocity / Knockback ---
    private void checkVelocity(Player player, PlayerData data, Vector actualMotion, PlayerMoveEvent event) {
       // When a fresh position-packet-based motion is available, use it instead of the event motion.
       if (data.getLastPositionPacketTime() > 0) {
          long age = System.currentTimeMillis() - data.getLastPositionPacketTime();
          if (age <= 150L) {
             Vector packetMotion = data.getLastPacketMotion();
             if (Double.isFinite(packetMotion.getX()) && Double.isFinite(packetMotion.getY()) && Double.isFinite(packetMotion.getZ()) && packetMotion.lengthSquared() < 100.0) {
                actualMotion = packetMotion;
             }
          }
       }

       ProtocolVersionAdapter.VersionProfile profile = plugin.getProtocolVersionAdapter() != null
             ? plugin.getProtocolVersionAdapter().getProfile(player, data) : null;

       if (player.isBlocking() || data.isBlockingPacketLevel()) {
          data.decrementBuffer(new String(decryptString("")), 0.05);
          return;
       }
       ExemptionEvaluator.ExemptionResult exemption = exemptionEvaluator.evaluate(player, data, event.getFrom(), event.getTo());
       if (exemption.exempt() || data.getTicksSinceVelocity() > 10) {
          data.decrementBuffer(new String(decryptString("")), 0.05);
          return;
       }
       boolean recentVelocityImpact = data.hasRecentExplosionVelocity()
             || (System.currentTimeMillis() - data.getLastExplosionTime() < 5000L
             || data.getTickCount() - data.getLastWindChargeTick() < 25);
       if (recentVelocityImpact) {
          data.decrementBuffer(new String(decryptString("")), 0.15);
          return;
       }
       int ticksSinceVel = data.getTicksSinceServerVelocity();
       if (ticksSinceVel < 1 || ticksSinceVel > 6) {
          data.decrementBuffer(new String(decryptString("")), 0.08);
          data.decayVelocityViolations();
          return;
       }

       float slipperiness = getSlipperiness(event.getFrom());
       double frictionFactor = slipperiness * (double) 0.91f;
       VelocityTransaction acked = findAckedVelocity(data);
       Vector expectedBase = acked != null ? acked.current : data.getLastServerVelocity();
       if (expectedBase == null) {
          return;
       }
       if (acked == null && ticksSinceVel <= 2) {
          data.decrementBuffer(new String(decryptString("")), 0.08);
          return;
       }
       int impulses = countActiveImpulses(data);
       boolean stackedKnockback = impulses >= 2;
       boolean horizontalCollision = data.hasPacketHorizontalCollision() || isNearComplexBlock(event.getTo());
       boolean verticalCollision = isColliding(event.getTo().clone().add(0, 1.9, 0));
       VelocityPredictor2.Prediction predicted = VelocityPredictor2.predict(
             acked,
             expectedBase,
             ticksSinceVel,
             frictionFactor,
             horizontalCollision,
             verticalCollision
       );
       if (predicted == null) {
          return;
       }
       double expectedH = predicted.horizontal();
       double expectedY = predicted.vertical();

       double actualH = Math.sqrt(actualMotion.getX() * actualMotion.getX() + (double) (actualMotion.getZ() * actualMotion.getZ()));
       double actualY = actualMotion.getY();
       int ping = data.getPing();
       double baseThreshold = 0.3;
       // Bedrock clients get a lower accepted ratio
       if (profile != null && profile.bedrock) {
          baseThreshold = 0.12;
       }
       double pingTol = pingTolerance(ping);
       baseThreshold += pingTol;
       if (isNearComplexBlock(event.getTo())) {
          baseThreshold *= 0.8;
       }
       if (stackedKnockback) {
          baseThreshold += 0.25 + Math.min(0.25, (impulses - 2) * 0.1);
       }

       double hRatio = expectedH > 0.05 ? actualH / expectedH : 1.0;
       if (Double.isNaN(hRatio) || Double.isInfinite(hRatio)) {
          hRatio = 1.0;
       }
       long now = System.currentTimeMillis();
       long combatVelocityAge = now - data.getLastDamageTime();
       boolean recentCombatMotion = combatVelocityAge < 2000L
             || (now - Math.max(data.getLastUseEntityTime(), data.getLastAttackTime()) < 1200L);
       boolean recentBlockMotion = now - data.getLastBlockInteractionTime() < 1500L;
       boolean groundFrictionPattern = player.isOnGround()
             && expectedY > 0.12
             && actualY >= expectedY * 0.35
             && hRatio < 0.45;
       if (recentBlockMotion || groundFrictionPattern) {
          data.decrementBuffer(new String(decryptString("")), 0.4);
       }
       data.recordVelocityResult(hRatio, ticksSinceVel);

       double ewma = data.getVelocityEWMA();
       double avgRatio = data.getVelocityAverage();
       double variance = data.getVelocityVariance();

       Location verticalCheckLoc = event.getTo().clone().add(0, 2.0, 0);
       boolean hasBlockAbove = isColliding(verticalCheckLoc);
       boolean blockAbove = hasBlockAbove || isColliding(event.getFrom().clone().add(0, 2.0, 0));

       boolean horizontalViolation = false;
       boolean verticalViolation = false;

       if (groundFrictionPattern || (recentCombatMotion && hRatio >= 0.18)) {
          data.decrementBuffer(new String(decryptString("")), 0.6);
       } else if (!stackedKnockback && hRatio < 0.12 && expectedH > 0.12 && ticksSinceVel <= 3 && ping < 150) {
          data.incrementBuffer(new String(decryptString("")), 2.5);
          horizontalViolation = true;
       } else if (expectedH > 0.2 && actualH < expectedH * baseThreshold) {
          double violationRatio = expectedH * baseThreshold - actualH;
          data.incrementBuffer(new String(decryptString("")), 1.0 + violationRatio * 1.5);
          horizontalViolation = true;
       } else {
          data.decrementBuffer(new String(decryptString("")), 0.5);
       }

       if (hRatio >= 0.55) {
          data.decrementBuffer(new String(decryptString("")), 0.8);
       }
       if (!stackedKnockback
             && expectedY > 0.30
             && ticksSinceVel <= 5
             && actualY < expectedY * 0.22
             && !blockAbove
             && ping < 180
             && data.getPingVariance() < 50.0) {
          data.incrementBuffer(new String(decryptString("")), 1.1 + Math.min(1.4, (expectedY * 0.22 - actualY) * 3.0));
          verticalViolation = true;
       }

       boolean directionViolation = false;
       if (!stackedKnockback && expectedH > 0.18 && actualH > 0.045 && ticksSinceVel <= 4 && ping < 180) {
          Vector expectedDir = expectedBase.clone().setY(0);
          Vector actualDir = actualMotion.clone().setY(0);
          if (expectedDir.lengthSquared() > 1.0E-5 && actualDir.lengthSquared() > 1.0E-5) {
             double dot = expectedDir.normalize().dot(actualDir.normalize());
             if (dot < -0.15 && !isNearComplexBlock(event.getTo())) {
                data.incrementBuffer(new String(decryptString("")), 1.2 + Math.min(1.0, Math.abs(dot) * 0.7));
                directionViolation = true;
             }
          }
       }
       if (horizontalViolation || verticalViolation || directionViolation) {
          data.recordVelocityViolation();
       }

       boolean lowVariance = variance < 0.008 && data.getVelocitySampleCount() >= 5;
       boolean consistentReduction = avgRatio < 0.85 && avgRatio > 0.2 && lowVariance;
       if (consistentReduction && data.getVelocitySampleCount() >= 5) {
          if (!data.isMobile()) {
             data.incrementBuffer(new String(decryptString("")), 0.8);
          }
       }

       // EWMA flag: low EWMA + low ratio
       if (hRatio < 0.45 && ewma < 0.55 + pingTolerance(ping) && data.getVelocityConsecutiveViolations() >= 3) {
          double ewmaPenalty = Math.max(0.0, 0.55 + pingTolerance(ping) - ewma);
          data.incrementBuffer(new String(decryptString("")), 0.6 + ewmaPenalty * 0.8);
       }

       // Anti-reverse velocity
       Location attacker = data.getLastAttackerLocation();
       if (attacker != null && System.currentTimeMillis() - data.getLastAttackTime() < 600) {
          Vector awayFromAttacker = player.getLocation().toVector().subtract(attacker.toVector()).setY(0);
          if (awayFromAttacker.lengthSquared() > 0.01) {
             awayFromAttacker.normalize();
             Vector motionXZ = actualMotion.clone().setY(0);
             if (motionXZ.lengthSquared() > 0.01) {
                motionXZ.normalize();
                double dot = awayFromAttacker.dot(motionXZ);
                // Reverse velocity: moving almost straight towards the attacker
                if (dot < -0.85 && actualH > 0.08) { 
                   if (!data.isMobile()) {
                       data.incrementBuffer(new String(decryptString("")), 2.0);
                   }
                }
             }
          }
       }

       if (data.getBuffer(new String(decryptString(""))) > 18.0) {
          plugin.sendAlert(player, new String(decryptString("")),
                String.format(new String(decryptString("")), actualH, expectedH, hRatio * 100.0, actualY, expectedY, ewma), event);
          data.setBuffer(new String(decryptString("")), 8.0);
          data.recordCheckFlag(new String(decryptString("")));
       }

       // Advance the tracked velocity entries
       if (acked != null) {
          data.tickVelocityEntries(frictionFactor, 0.98F);
       }
    }

    private VelocityTransaction findAckedVelocity(PlayerData data) {
        VelocityTransaction newest = null;
        for (VelocityTransaction tx : data.getVelocityQueue()) {
            if (tx.isAcked() && !tx.explosion && tx.ackTicks >= 0 && tx.ackTicks <= 6) {
                if (newest == null || tx.timestamp > newest.timestamp) {
                    newest = tx;
                }
            }
        }
        return newest;
    }

    private int countActiveImpulses(PlayerData data) {
        int count = 0;
        for (VelocityTransaction tx : data.getVelocityQueue()) {
            if (tx.isAcked() && !tx.explosion && tx.ackTicks >= 0 && tx.ackTicks <= 6
                    && !(tx.current.lengthSquared() < 1.0E-4)) {
                count++;
            }
        }
        return count;
    }

    private double pingTolerance(int ping) {
       if (ping <= 50) return 0.05;
       if (ping <= 100) return 0.10;
       if (ping <= 150) return 0.18;
       if (ping <= 200) return 0.25;
       if (ping <= 300) return 0.35;
       return 0.42;
    }

}
