package anticheat;

import com.alpha.novaac.Main;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class FlightCheck implements Listener {

    private final Main plugin;
    private final ConcurrentHashMap<UUID, FlightState> playerStates = new ConcurrentHashMap<>();

    private static final class FlightState {
        double groundY;
        double maxY;
        boolean tracking;
        int lastBigJumpTick = -1000;
        double lastBigJumpY = 0D;
        int consecutiveZeroDeltaYTicks = 0;
        int consecutiveSyntheticGlideTicks = 0;
        int postJumpHoverTicks = 0;
        int sustainedAscentTicks = 0;
        double lastDeltaY = 0D;
        double lastDeltaYVariance = 0D;
        int stableDeltaYRunLength = 0;
    }

    private boolean wasRiptideLaunchRecent(PlayerData data) {
        int launchTick = data.getLastRiptideLaunchTick();
        int nowTick = data.getTickCount();
        int age = nowTick - launchTick;
        return age >= 0 && age <= 400 && data.getAirTicks() >= age;
    }

    public void handleGlideJumpPatternCheck(Player player, PlayerData data, Vector mathMotion, Location to, Location from, PlayerMoveEvent event) {
        if (data.getTickCount() - data.getLastSlimeBounceTick() < 60) return;
        if (to == null || from == null) return;

        if (data.isMovementExempt()) return;

        boolean inRiptideNow = player.isRiptiding() || System.currentTimeMillis() - data.getLastRiptideTime() < 3000;
        if (data.isTeleportExempt() || data.isVelocityExempt() || data.isMobile() || player.isGliding() || PlayerStates.inVehicle(player) || inRiptideNow || player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING) || player.isSwimming() || isLiquid(to) || isLiquid(from) || isNearLiquid(to) || isNearLiquid(from) || isClimbable(to) || isClimbable(from) || isInCobweb(to) || isInCobweb(from)) return;

        if (System.currentTimeMillis() - data.getLastVelocityTime() < 2500) return;
        if (System.currentTimeMillis() - data.getLastDamageTime() < 1500) return;
        if (System.currentTimeMillis() - data.getLastFireworkBoost() < 5000) return;
        if (System.currentTimeMillis() - data.getLastGlideTime() < 3000) return;
        if (data.getTickCount() - data.getLastWindChargeTick() < 30) return;
        if (isExemptMovement(player, from, to)) return;

        FlightState st = playerStates.get(player.getUniqueId());
        if (st == null) return;

        int airTicks = data.getAirTicks();
        double currentDy = mathMotion.getY();
        double previousDy = st.lastDeltaY;
        int currentTick = data.getTickCount();
        int ticksSinceBigJump = currentTick - st.lastBigJumpTick;
        double absCurrentDy = Math.abs(currentDy);
        double absPreviousDy = Math.abs(previousDy);

        boolean isHovering = absCurrentDy <= 0.04 && absPreviousDy <= 0.04;
        final double delta = currentDy - previousDy;
        double absDelta = Math.abs(delta);
        if (isHovering && airTicks > 4) {
            st.consecutiveZeroDeltaYTicks++;
        } else {
            st.consecutiveZeroDeltaYTicks = 0;
        }

        // Slow, steady descent between -0.2 and -0.03 blocks per tick
        boolean isGlideBand = currentDy <= -0.03 && currentDy >= -0.2;

        if (isGlideBand && airTicks > 6) {
            if (absDelta <= 0.012) {
                st.stableDeltaYRunLength++;
            } else {
                st.stableDeltaYRunLength = 0;
            }
        } else {
            st.stableDeltaYRunLength = 0;
        }

        if (st.stableDeltaYRunLength >= 8) {
            st.consecutiveSyntheticGlideTicks++;
        } else {
            st.consecutiveSyntheticGlideTicks = Math.max(0, st.consecutiveSyntheticGlideTicks - 1);
        }

        if (currentDy > 0.4 && airTicks > 0 && airTicks < 40 && data.getPrevYMotion() >= -0.05) {
            st.sustainedAscentTicks++;
        } else if (currentDy <= 0.0 || isStandableGround(to) || isStandableGround(from) || isColliding(to.clone().add(0D, -0.12D, 0D))) {
            st.sustainedAscentTicks = 0;
        } else {
            st.sustainedAscentTicks = Math.max(0, st.sustainedAscentTicks - 1);
        }

        if (ticksSinceBigJump <= 160 && airTicks > 6 && (isHovering || isGlideBand)) {
            st.postJumpHoverTicks++;
        } else if (isStandableGround(to) || isStandableGround(from) || isColliding(to.clone().add(0D, -0.12D, 0D))) {
            st.postJumpHoverTicks = 0;
        } else {
            st.postJumpHoverTicks = Math.max(0, st.postJumpHoverTicks - 1);
        }

        if (ticksSinceBigJump <= 160 && st.consecutiveZeroDeltaYTicks >= 3) {
            data.incrementBuffer(new String(decryptString("")), 1.5D);
            data.setBuffer(new String(decryptString("")), 0D);
            if (data.getBuffer(new String(decryptString(""))) >= 2.5D) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), st.lastBigJumpY, st.consecutiveZeroDeltaYTicks, ticksSinceBigJump), event);
                data.setBuffer(new String(decryptString("")), 1.2D);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.25D);
        }

        if (ticksSinceBigJump <= 160 && st.consecutiveSyntheticGlideTicks >= 8) {
            data.incrementBuffer(new String(decryptString("")), 1.0D);
            if (data.getBuffer(new String(decryptString(""))) >= 2.5D) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), st.lastBigJumpY, st.consecutiveSyntheticGlideTicks, st.stableDeltaYRunLength, currentDy), event);
                data.setBuffer(new String(decryptString("")), 1.2D);
            }
        }

        if (ticksSinceBigJump <= 160 && st.postJumpHoverTicks >= 35 && st.consecutiveZeroDeltaYTicks >= 1 && data.getAirTicks() > 35) {
            data.incrementBuffer(new String(decryptString("")), 0.8D);
            if (data.getBuffer(new String(decryptString(""))) >= 2.5D) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), st.lastBigJumpY, st.postJumpHoverTicks, data.getAirTicks(), currentDy), event);
                data.setBuffer(new String(decryptString("")), 1.2D);
            }
        }

        if (st.sustainedAscentTicks >= 6 && airTicks <= 30 && !wasRiptideLaunchRecent(data)) {
            data.incrementBuffer(new String(decryptString("")), 1.2D);
            data.setBuffer(new String(decryptString("")), 0D);
            if (data.getBuffer(new String(decryptString(""))) >= 2.5D) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), st.sustainedAscentTicks, airTicks, currentDy, data.getPrevYMotion()), event);
                data.setBuffer(new String(decryptString("")), 1.2D);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.15D);
        }

        st.lastDeltaY = currentDy;
    }

    private double getHighestSolidY(Location from, Location to) {
        if (to == null) return from != null ? from.getY() : 0.0D;
        if (to.getWorld() == null) return from != null ? from.getY() : 0.0D;

        double highestY = from != null ? from.getY() : to.getY();

        double minY = Math.min(from != null ? from.getY() : to.getY(), to.getY());
        double absoluteMinY = minY;

        for (double x = -0.7; x <= 0.7; x += 0.35) {
            for (double z = -0.7; z <= 0.7; z += 0.35) {
                for (double y = -1.0; y <= 2.2; y += 0.5) {
                    Location checkLoc = to.clone().add(x, y, z);
                    Material type = MaterialCodec.getInstance().getBlock(checkLoc);

                    if (type.isSolid() && !type.equals(Material.BARRIER) && !type.name().equals(new String(decryptString("")))) {
                        if (Bukkit.isPrimaryThread()) {
                            var block = checkLoc.getBlock();
                            BoundingBox box = block.getBoundingBox();
                            if (box.getHeight() >= 0.01 && box.getMaxY() >= absoluteMinY - 0.15) {
                                highestY = Math.max(highestY, box.getMaxY());
                            }
                        } else {
                            // Block shapes are only read on the main thread; assume a full block otherwise
                            highestY = Math.max(highestY, Math.floor(checkLoc.getY()) + 1.0);
                        }
                    }
                }
            }
        }
        return highestY;
    }

    @EventHandler
    public void onHighJumpQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        playerStates.remove(player.getUniqueId());
    }
}
