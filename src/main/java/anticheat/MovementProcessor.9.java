package anticheat;

import com.alpha.novaac.Main;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

// This file is a fragment of the MovementProcessor class: the horizontal speed, bounce and air jump checks.
// Members used here but declared in other parts of the class:
//   private boolean checkLiquidBounce(Player player, PlayerData data, double actualY, double actualH, boolean inLiquid, boolean onLiquid, Location to, Location from, PlayerMoveEvent event, boolean isMobile)
//   private double getMovementSpeed(Player player)
//   public boolean isLiquid(Location loc)
//   public boolean isLiquid(World world, int x, int y, int z)
//   private boolean isValidSprintJump(Player player, Location from, Location to, Vector motion)
//   public boolean isNearComplexBlock(Location loc)
//   private static byte[] decryptString(String s)
public class MovementProcessor implements Listener {
    private final Main plugin;

    private void checkHorizontalSpeed(Player player, PlayerData data, Vector actualMotion, PlayerMoveEvent event) {
        // Skip players in vehicles
        if (PlayerModes.inVehicle(player)) {
            return;
        }
        
        long now = System.currentTimeMillis();
        
        if (data.isTeleportExempt() || now - data.getLastTeleportTime() < 2500L) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.decrementBuffer(new String(decryptString("")), 1.0);
            data.setBuffer(new String(decryptString("")), Math.min(data.getBuffer(new String(decryptString(""))), 1.0));
            data.setBuffer(new String(decryptString("")), Math.min(data.getBuffer(new String(decryptString(""))), 1.0));
            return;
        }

            if (now - data.getLastVehicleExitTime() < 5000L) {
                data.decrementBuffer(new String(decryptString("")), 0.8);
                data.decrementBuffer(new String(decryptString("")), 0.8);
                data.decrementBuffer(new String(decryptString("")), 0.8);
                return;
            }

            // Gliding, or shortly after a verified glide
            if (player.isGliding() || now - data.getVerifiedGlideTime() < 2500L) {
                data.decrementBuffer(new String(decryptString("")), 0.6);
                data.decrementBuffer(new String(decryptString("")), 0.6);
                data.decrementBuffer(new String(decryptString("")), 0.6);
                return;
            }

        if (CombatExemptions.hasRecentMovementExemption(player)) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            data.decrementBuffer(new String(decryptString("")), 0.6);
            return;
        }

        double speed = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getZ() * actualMotion.getZ());
                double blatantSpeedAttr = getMovementSpeed(player);
        double baseLimit = Math.max(blatantSpeedAttr * 7.5, 0.75);
        double limit = data.isMobile() ? baseLimit + 0.2 : baseLimit;

        if (player.isSprinting()) limit += 0.08;

        if (data.getAirTicks() > 0 && data.getAirTicks() <= 10) {
            limit += 0.12;
        }
        
        boolean recentDamage = now - data.getLastDamageTime() < 1800L;
        boolean recentVelocity = now - data.getLastVelocityTime() < 1800L || data.getTicksSinceVelocity() < 24;
        boolean recentCombat = now - Math.max(data.getLastUseEntityTime(), data.getLastAttackTime()) < 900L;
        boolean recentPvpMotion = recentDamage || recentVelocity || recentCombat;
        
        if (recentPvpMotion) {
            limit += (data.getAirTicks() > 0) ? 0.55 : 0.35;
            data.decrementBuffer(new String(decryptString("")), 0.35);
            data.decrementBuffer(new String(decryptString("")), 0.25);
            if (speed < 1.35) {
                data.decrementBuffer(new String(decryptString("")), 0.7);
                return;
            }
        }

        Location from = event.getFrom();
        boolean sprintJump = isValidSprintJump(player, from, event.getTo(), actualMotion);
        boolean nearObstacle = isNearComplexBlock(event.getTo()) || isNearComplexBlock(event.getFrom());
        
        if (sprintJump || nearObstacle || data.isOnSlabOrStair()) {
            limit += 0.10;
        }

        // Long air time replaces all bonuses with a scaled base limit
        if (data.getAirTicks() > 10) {
            limit = baseLimit * 2.2;
        }

        if (speed > limit && !data.isVelocityExempt() && !data.isTeleportExempt() && !player.isGliding()) {
            String check = (data.getAirTicks() > 1 || !data.wasLastOnGround()) ? new String(decryptString("")) : new String(decryptString(""));
            double excessRatio = speed / Math.max(0.01, limit);
            
            double bufferIncrement = recentPvpMotion ? 0.55 : 1.5;
            if (excessRatio >= 1.8) {
                bufferIncrement = recentPvpMotion ? 2.5 : 4.0;
            } else if (excessRatio >= 1.4) {
                bufferIncrement = recentPvpMotion ? 1.2 : 2.5;
            }
            data.incrementBuffer(check, bufferIncrement);
            
            double maxBuffer = recentPvpMotion ? 8.0 : 4.5;
            if (excessRatio >= 2.0) {
                maxBuffer = recentPvpMotion ? 3.0 : 1.5;
            } else if (excessRatio >= 1.6) {
                maxBuffer = recentPvpMotion ? 5.0 : 2.5;
            }
            if (data.getBuffer(check) >= maxBuffer) {
                plugin.sendAlert(player, check, String.format(new String(decryptString("")), speed), event);
                data.setBuffer(check, recentPvpMotion ? 3.0 : 2.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.2);
            data.decrementBuffer(new String(decryptString("")), 0.1);
        }
    }

    public void handleBounceHackCheck(Player player, PlayerData data, Vector actualMotion, Location from, PlayerMoveEvent event) {
        if (player == null || data == null || from == null || actualMotion == null) return;
        if (data.isVelocityExempt() || data.isTeleportExempt() || data.isLagSpiking()) return;

        Location to = player.getLocation();
        double actualY = actualMotion.getY();
        double actualH = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getZ() * actualMotion.getZ());

        boolean inLiquid = isLiquid(from) || isLiquid(to);
        boolean groundProbeInLiquid = data.getWorldCache().isLiquid(to.getBlockX(), to.getBlockY(), to.getBlockZ());
        CheckStats.recordFacadeShadow(
                new String(decryptString("")),
                inLiquid,
                groundProbeInLiquid);
        if (plugin.getConfig().getBoolean(
                new String(decryptString("")),
                false)) {
            inLiquid = groundProbeInLiquid;
        }
        boolean onLiquid = !inLiquid && (isLiquid(from.clone().add(0, -0.05, 0)) || isLiquid(to.clone().add(0, -0.05, 0)));

        boolean isMobile = data.isMobile();

        checkLiquidBounce(player, data, actualY, actualH, inLiquid, onLiquid, to, from, event, isMobile);
    }
    


            public void handleAirJumpCheck(Player player, PlayerData data, Vector actualMotion, PlayerMoveEvent event) {
        if (player == null || data == null || actualMotion == null) return;
        if (data.isVelocityExempt() || data.isTeleportExempt() || data.isLagSpiking()) return;
        
        if (data.getAirTicks() <= 0) { 
            data.decrementBuffer(new String(decryptString("")), 0.5); 
            return; 
        }
        
        double actualY = actualMotion.getY();
        double actualH = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getZ() * actualMotion.getZ());
        double prevY = data.getPrevYMotion();
        int air = data.getAirTicks();

        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
             data.decrementBuffer(new String(decryptString("")), 0.8);
             return;
        }

        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING) && actualY <= 0.1) {
             data.decrementBuffer(new String(decryptString("")), 0.5);
             return;
        }

        boolean instantJetpack = (air >= 1 && actualY >= 0.30 && actualY <= 0.62 && actualH < 0.25);
        boolean pureVerticalJetpack = (air >= 1 && actualY >= 0.18 && actualY <= 0.62 && actualY >= prevY - 0.02 && actualH < 0.22);
        boolean illegalReascend = (air >= 2 && actualY > 0.06 && actualY > prevY + 0.01 && actualH < 0.28 && !data.isActuallyOnGround());
        boolean airJumpPattern = (air > 3 && actualY > 0.05 && actualY > prevY + 0.03 && actualH > 0.05);
        
        if (instantJetpack || pureVerticalJetpack || illegalReascend || airJumpPattern) {
            
            double bufferIncr = instantJetpack ? 2.5 : (pureVerticalJetpack ? 2.0 : (illegalReascend ? 1.6 : 1.2));
            data.incrementBuffer(new String(decryptString("")), bufferIncr);
            double limit = instantJetpack ? 1.2 : (pureVerticalJetpack ? 1.5 : 2.0);
            
            if (data.getBuffer(new String(decryptString(""))) >= limit) {
                String type = instantJetpack ? new String(decryptString("")) : 
                              (pureVerticalJetpack ? new String(decryptString("")) : 
                              (illegalReascend ? new String(decryptString("")) : new String(decryptString("")))); 
                
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), type, actualY, prevY, air, actualH), event);
                data.setBuffer(new String(decryptString("")), 0.25);
                data.setBuffer(new String(decryptString("")), Math.max(1.0, data.getBuffer(new String(decryptString(""))) + 0.5));
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.5);
        }
    }

}
