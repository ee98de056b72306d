package anticheat;

import com.alpha.novaac.Main;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Motion validation and environment analysis
 */
public class MovementProcessor implements Listener {

    private final Main plugin;

    private void checkSpiderClimb(Player player, PlayerData data, Location to, Location from, Vector actualMotion, PlayerMoveEvent event) {
        
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        
        if (data.isMovementExempt() || data.isTeleportExempt()) return;
        // Recent knockback or hits: decay the buffer instead of checking
        if (data.isVelocityExempt() || data.getTicksSinceVelocity() < 2 * 16
                || data.getTicksSinceServerVelocity() < 8 * 4
                || System.currentTimeMillis() - data.getLastHitTime() < 700 * 2) {
            data.decrementBuffer(new String(decryptString("")), 0.55);
            data.setSpiderClimbCount(0);
            return;
        }
        if (data.isMobile() || data.isLagSpiking()) return;

        if (player.isGliding() || player.isSwimming()) return;
        if (PlayerModes.inVehicle(player)) return;
        if (isLiquid(to) || isNearLiquid(to)) return;

        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return;
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            if (player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() >= 2) return;
        }

        if (System.currentTimeMillis() - data.getLastBlockPlace() < 400) return;
        if (data.getTickCount() - data.getLastLiquidTick() < 15) return;

        
        boolean isOnGround = isStandingOnBlock(to) || isStandingOnBlock(from);
        boolean hasWallContact = hasEnhancedWallContact(to) || hasEnhancedWallContact(from)
                || hasWallContact(to) || hasWallContact(from)
                || isNearWall(to) || isNearWall(from);

        if (isOnGround && !hasWallContact) {
            data.decrementBuffer(new String(decryptString("")), 0.35);
            data.setSpiderClimbCount(0);
            return;
        }

        
        double deltaY = to.getY() - from.getY();
        double velY = actualMotion.getY();
        int airTicks = data.getAirTicks();

        if (deltaY <= 0.008 && velY <= 0.008) {
            
            data.decrementBuffer(new String(decryptString("")), 0.15);
            data.setSpiderClimbCount(Math.max(0, data.getSpiderClimbCount() - 1));
            return;
        }

        
        boolean legitClimbableContact = player.isClimbing() || isClimbable(to) || isClimbable(from);
        boolean nearClimbable = isNearClimbable(to) || isNearClimbable(from);

        
        if (legitClimbableContact) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            data.setSpiderClimbCount(0);
            return;
        }

        
        if (velY < -0.15 || deltaY < -0.15) {
            data.decrementBuffer(new String(decryptString("")), 0.4);
            data.setSpiderClimbCount(0);
            return;
        }

        
        if (!hasWallContact && !nearClimbable) {
            data.decrementBuffer(new String(decryptString("")), 0.2);
            data.setSpiderClimbCount(0);
            return;
        }

        
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double horizDelta = Math.sqrt(dx * dx + dz * dz);
        
        
        int upwardTicks = 0;
        double minVelY = deltaY, maxVelY = deltaY;
        double upwardBonus = Math.max(0, deltaY);
        double totalUpward = upwardBonus;
        double consistencyScore = 0;
        double lastVelY = 0;
        
        for (Vector mv : data.getMotionHistory()) {
            double mvY = mv.getY();
            double mvH = Math.sqrt(mv.getX() * mv.getX() + mv.getZ() * mv.getZ());
            if (mvY > 0.01 && mvY < 0.45 && mvH < 0.42) {
                
                if (Math.abs(mvY - lastVelY) < 0.025 && lastVelY > 0.01) {
                    consistencyScore += 0.55;
                }
                upwardTicks++;
                totalUpward += mvY;
                lastVelY = mvY;
            }
            maxVelY = Math.max(maxVelY, mvY);
            minVelY = Math.min(minVelY, mvY);
        }
        
        
        if (deltaY > 0.01 && deltaY < 0.45) {
            upwardTicks++;
        }

        
        boolean inLiquid = isLiquid(to) || isLiquid(from) || isNearLiquid(to) || isNearLiquid(from);
        if (data.getTickCount() - data.getLastLiquidTick() < 40) {
            inLiquid = true;
        }

        
        boolean repeatedWallClimbPattern = !inLiquid && airTicks >= 3 
                && upwardTicks >= 2 
                && totalUpward > 0.1 
                && maxVelY < 0.42 
                && minVelY > -0.08
                && deltaY > 0.015;
        
        
        boolean sharpRepeatedWallClimb = !inLiquid && airTicks >= 2 
                && deltaY > 0.03 && deltaY < 0.42
                && horizDelta < 0.45
                && totalUpward > 0.08
                && upwardTicks >= 2
                && consistencyScore > 0;
        
        
        boolean slowWallCrawl = !inLiquid && airTicks >= 3 
                && upwardTicks >= 2 
                && totalUpward > 0.12 
                && horizDelta < 0.38
                && deltaY > 0.012;
        
        
        boolean directWallRise = !inLiquid && deltaY > 0.02 && deltaY < 0.42
                && airTicks >= 2
                && hasWallContact
                && upwardTicks >= 2
                && consistencyScore > 0;
        
        
        boolean sustainedWallAscent = !inLiquid && hasWallContact && airTicks >= 3 
                && deltaY > 0.015 && deltaY < 0.40 
                && horizDelta < 0.48
                && upwardTicks >= 2
                && consistencyScore > 0;
        
        boolean impossibleClimb = !inLiquid && consistencyScore >= 2.0 && upwardTicks >= 2 && deltaY > 0.015;
        
        
        boolean climbableDecoyRise = !inLiquid && nearClimbable && !legitClimbableContact
                && airTicks >= 3 && deltaY > 0.025
                && totalUpward > 0.1 && horizDelta < 0.48;

        boolean violation = repeatedWallClimbPattern || sharpRepeatedWallClimb || slowWallCrawl 
                || directWallRise
                || sustainedWallAscent 
                || impossibleClimb
                || climbableDecoyRise;

        if (violation) {
            data.incrementSpiderClimbCount();
            
            
            double vlAdd = 1.0;
            if (climbableDecoyRise) vlAdd = 1.4;
            else if (slowWallCrawl) vlAdd = 1.5;
            else if (repeatedWallClimbPattern) vlAdd = 1.4;
            else if (impossibleClimb) vlAdd = 1.3;
            else if (sustainedWallAscent) vlAdd = 1.25;
            else if (directWallRise) vlAdd = 1.15;
            
            if (data.getSpiderClimbCount() >= 2) vlAdd += 0.7;
            if (data.getSpiderClimbCount() >= 4) vlAdd += 0.5;
            
            data.incrementBuffer(new String(decryptString("")), vlAdd);
            
            if (data.getBuffer(new String(decryptString(""))) >= 2.8) {
                String climbType = impossibleClimb ? new String(decryptString("")) :
                                   climbableDecoyRise ? new String(decryptString("")) :
                                   sustainedWallAscent ? new String(decryptString("")) :
                                   slowWallCrawl ? new String(decryptString("")) :
                                   repeatedWallClimbPattern ? new String(decryptString("")) :
                                   new String(decryptString(""));
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                climbType, deltaY, airTicks, horizDelta, upwardTicks, totalUpward, data.getSpiderClimbCount()), event);
                data.setBuffer(new String(decryptString("")), 1.2);
            }
        } else {
            
            data.decrementBuffer(new String(decryptString("")), 0.2);
            data.setSpiderClimbCount(Math.max(0, data.getSpiderClimbCount() - 1));
        }
    }

    private boolean isStandingOnBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        World world = loc.getWorld();
        double footY = loc.getY();
        int blockX = loc.getBlockX();
        int blockZ = loc.getBlockZ();
        
        for (int offset = 0; offset <= 1; offset++) {
            int checkY = (int) Math.floor(footY - 0.05) - offset;
            Material type = BlockAccess.getInstance().getBlock(world, blockX, checkY, blockZ);
            if (type != null && type.isSolid() 
                    && type != Material.BARRIER
                    && !type.name().equals(new String(decryptString("")))
                    && !WorldQuery.isLiquid(type)
                    && type != Material.LADDER 
                    && type != Material.VINE
                    && type != Material.SCAFFOLDING
                    && !type.name().contains(new String(decryptString("")))) {
                
                Block block = new Location(world, blockX, checkY, blockZ).getBlock();
                try {
                    BoundingBox box = block.getBoundingBox();
                    double blockTopY = box.getMaxY();
                    if (footY >= blockTopY - 0.05 && footY - blockTopY < 0.12) {
                        return true;
                    }
                } catch (Exception ignored) {
                    if (footY - checkY < 1.12 && footY >= checkY - 0.05) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasWallContact(Location loc) {
        if (loc == null) return false;
        double[] verticalOffsets = {0.05, 0.75, 1.35};
        double checkDist = 0.36;
        
        for (double yOff : verticalOffsets) {
            if (isSolid(loc.clone().add(checkDist, yOff, 0))) return true;
            if (isSolid(loc.clone().add(-checkDist, yOff, 0))) return true;
            if (isSolid(loc.clone().add(0, yOff, checkDist))) return true;
            if (isSolid(loc.clone().add(0, yOff, -checkDist))) return true;
        }
        return false;
    }

    public boolean hasEnhancedWallContact(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        double[] checkDists = {0.35, 0.45, 0.55};
        double[] heightOffsets = {0.05, 0.5, 0.9, 1.35, 1.75};
        double diagonal = 0.7;
        
        double[][] horizontalDirs = {
                {1, 0}, {-1, 0}, {0, 1}, {0, -1},
                {diagonal, diagonal}, {diagonal, -diagonal},
                {-diagonal, diagonal}, {-diagonal, -diagonal}
        };
        
        for (double dist : checkDists) {
            for (double[] dir : horizontalDirs) {
                double x = dir[0] * dist;
                double z = dir[1] * dist;
                
                for (double yOff : heightOffsets) {
                    Location checkLoc = loc.clone().add(x, yOff, z);
                    if (isSolid(checkLoc)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void handleLongJumpCheck(Player player, PlayerData data, Vector actualMotion, PlayerMoveEvent event) {
        // Skip after teleports, knockback, gliding, boosts, explosions and item or block use
        if (data.isTeleportExempt() || data.isVelocityExempt()) return;
        if (data.getTicksSinceVelocity() < 20) return;
        if (player.isGliding()) return;
        if (System.currentTimeMillis() - data.getLastGlideTime() < 3000) return;
        if (System.currentTimeMillis() - data.getLastFireworkBoost() < 5000) return;
        if (System.currentTimeMillis() - data.getLastExplosionTime() < 9000 || data.hasRecentExplosionVelocity()) return;
        if (System.currentTimeMillis() - data.getLastUseItemTime() < 1200) return;
        if (System.currentTimeMillis() - data.getLastBlockInteractionTime() < 900) return;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return;
        // Only check if just left ground
        if (data.getGroundTicks() > 2 || data.getAirTicks() <= 0) return;
        
        // Calculate horizontal speed
        double hSpeed = Math.sqrt(actualMotion.getX() * actualMotion.getX() + actualMotion.getZ() * actualMotion.getZ());
        
        double standingJumpMax = 0.42 + (getMovementSpeed(player) / 0.10) * 0.20; // Scale with speed
        standingJumpMax += getJumpBoostFactor(player) * 0.30;
        
        if (hSpeed > standingJumpMax + 0.08 && actualMotion.getY() > 0) {
            data.incrementBuffer(new String(decryptString("")), 1.1 + Math.max(0, hSpeed - standingJumpMax) * 2.0);
            if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), hSpeed, standingJumpMax), event);
                
                data.setBuffer(new String(decryptString("")), 3.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.2);
        }
    }

}
