package anticheat;

import com.alpha.novaac.Main;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

// Movement checks that compare horizontal and vertical motion against predicted limits,
// the soul-sand and recent-placement exemptions, and the reaction to explosion damage.
public class MovementProcessor implements Listener {

    private final Main plugin;

    private void checkHorizontalSpeed(Player player, PlayerData data, Vector actualMotion,
                                     PlayerMoveEvent event, boolean wasSneaking, boolean wasUsingItem) {
        if (data.isVelocityExempt() || data.isTeleportExempt()) { data.decrementBuffer(new String(decryptString("")), 1.0); return; }
        if (data.isLagSpiking() || data.isMobile() || PlayerModes.inVehicle(player) || player.isFlying() || player.isGliding() || player.isSwimming()) { data.decrementBuffer(new String(decryptString("")), 1.0); return; }

        double actualH = Math.hypot(actualMotion.getX(), actualMotion.getZ());

        double attr = getMovementSpeed(player);
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amplifier = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1;
            attr *= (1.0 + (0.20 * amplifier));
        }
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            int amplifier = player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier() + 1;
            attr *= Math.max(0.0, 1.0 - (0.15 * amplifier));
        }

        boolean sprinting = player.isSprinting() || data.isLastDeclaredSprint();
        double friction = 0.546f;
        double predictedX = data.getSimVelX() * friction;
        double predictedZ = data.getSimVelZ() * friction;
        double inputAccel = MovementPhysics.groundAcceleration(attr, 0.6, sprinting);
        int soulSpeedLevel = getSoulSpeedLevel(player);
        if (soulSpeedLevel > 0) {
            inputAccel *= (1.04 + soulSpeedLevel * 0.105);
        } else {
            inputAccel *= 0.40;
            predictedX *= 0.40;
            predictedZ *= 0.40;
        }
        if (wasSneaking) {
            inputAccel *= 0.30;
            predictedX *= 0.30;
            predictedZ *= 0.30;
        }

        double predictedH = Math.hypot(predictedX, predictedZ) + inputAccel;
        double networkEase = Math.min(0.045, Math.max(0.0, (data.getPing() - 60) * 0.00025));
        double tolerance = 0.045 + networkEase;
        if (wasUsingItem) {
            tolerance += 0.025;
        }
        if (soulSpeedLevel > 0) {
            tolerance += 0.025 * soulSpeedLevel;
        }

        double maxAllowed = predictedH + tolerance;
        double excess = actualH - maxAllowed;
        if (excess > 0.055 && actualH > Math.max(0.105, maxAllowed * 1.22)) {
            double severity = 0.9 + Math.min(2.5, excess * 10.0);
            if (actualH > 0.160) {
                severity += 0.8;
            }
            data.incrementBuffer(new String(decryptString("")), severity);
            if (data.getBuffer(new String(decryptString(""))) >= 5.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), actualH, maxAllowed, excess,
                                sprinting, soulSpeedLevel), event);
                data.setBuffer(new String(decryptString("")), 1.5);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.5);
        }
    }

    private int getSoulSpeedLevel(Player player) {
        try {
            ItemStack boots = player.getInventory().getBoots();
            if (boots == null) return 0;
            return Math.max(0, boots.getEnchantmentLevel(Enchantment.SOUL_SPEED));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private boolean isOnSoulBlock(PlayerData data, Location from, Location to, Location current) {
        Location[] locations = {from, to, current};
        WorldCache cache = data != null ? data.getWorldCache() : null;
        if (cache != null && cache.hasKnownData()) {
            for (Location loc : locations) {
                if (loc == null) continue;
                int x = loc.getBlockX();
                int y = (int) Math.floor(loc.getY() - 0.20);
                int z = loc.getBlockZ();
                Material material = cache.getBlockType(x, y, z);
                if (material == Material.SOUL_SAND || material == Material.SOUL_SOIL) return true;
            }
        }
        // Fall back to direct block lookups
        for (Location loc : locations) {
            if (loc == null || loc.getWorld() == null) continue;
            int x = loc.getBlockX();
            int y = (int) Math.floor(loc.getY() - 0.20);
            int z = loc.getBlockZ();
            Material material = BlockAccess.getInstance().getBlock(loc.getWorld(), x, y, z);
            if (material == Material.SOUL_SAND || material == Material.SOUL_SOIL) return true;
        }
        return false;
    }

    private boolean isSupportedByRecentPlace(Player player, PlayerData data, Location to) {
        long now = System.currentTimeMillis();
        long age = now - data.getLastBlockPlace();
        if (age < 0 || age > Math.min(1_600L, 850L + data.getPing() * 3L)) return false;

        Location placed = data.getLastBlockLocation();
        if (placed == null || to == null || placed.getWorld() == null || to.getWorld() == null) return false;
        if (!placed.getWorld().equals(to.getWorld())) return false;

        Location feet = player.getLocation();
        double dx = (placed.getBlockX() + 0.5) - feet.getX();
        double dz = (placed.getBlockZ() + 0.5) - feet.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double dy = placed.getY() - Math.floor(feet.getY());
        boolean under = horizontal <= 3.35 && dy >= -1.75 && dy <= 0.90;
        boolean placeMomentum = data.getAirTicks() <= 18 || data.getLastYMotion() > -0.18;
        boolean reasonableHorizontal = data.getLastHorizontalDistance() <= 0.86
                + Math.min(0.20, data.getPing() / 1500.0);
        return under && placeMomentum && reasonableHorizontal;
    }

    private boolean isStandingOnRecentPlace(Player player, PlayerData data, Location placed) {
        if (placed == null || placed.getWorld() == null) return false;
        Location feet = player.getLocation();
        if (feet.getWorld() == null || !feet.getWorld().equals(placed.getWorld())) return false;
        double dx = (placed.getBlockX() + 0.5) - feet.getX();
        double dz = (placed.getBlockZ() + 0.5) - feet.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double dy = placed.getY() - Math.floor(feet.getY());
        if (horizontal > 3.55 || dy < -1.65 || dy > 0.85) return false;
        boolean clearlyUnderFeet = horizontal <= 1.55 && dy >= -1.25 && dy <= 0.35;
        boolean nearFeet = horizontal <= 2.35 && dy >= -1.45 && dy <= 0.55;
        boolean looksDown = feet.getPitch() >= 28.0f;
        boolean grounded = data.isActuallyOnGround()
                || data.getAirTicks() <= 12
                || (data.getGroundTicks() > 0 && data.getAirTicks() <= 18);
        double horizontalLimit = 0.92 + Math.min(0.22, data.getPing() / 1400.0);
        if (data.getLastHorizontalDistance() > horizontalLimit || data.isMovementExempt()) return false;
        return (clearlyUnderFeet && grounded)
                || (nearFeet && (looksDown || grounded))
                || (looksDown && feet.getPitch() >= 42.0f && nearFeet);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplosionDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        EntityDamageEvent.DamageCause cause = event.getCause();
        if (cause != EntityDamageEvent.DamageCause.ENTITY_EXPLOSION &&
            cause != EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        long now = System.currentTimeMillis();
        data.setLastExplosionTime(now);
        data.setVelocityExemption(90);
        data.setVelocityReceivedTick(data.getTickCount());
        data.markExplosionVelocity();
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setBuffer(new String(decryptString("")), 0.0);
        data.setBuffer(new String(decryptString("")), 0.0);
    }

    private void checkVerticalMotion(Player player, PlayerData data, Location to,
                                     Vector actualMotion, PlayerMoveEvent event) {
        if (to == null || to.getWorld() == null) return;
        if (player.isGliding() || System.currentTimeMillis() - data.getLastFireworkBoost() < 5_000L
                || data.getTickCount() - data.getLastWindChargeTick() < 60
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || data.isVelocityExempt() || data.isTeleportExempt()) {
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        if (to.getY() < to.getWorld().getMinHeight() + 5 && actualMotion.getY() > 0) {
            data.incrementBuffer(new String(decryptString("")), 4.0);
            if (data.getBuffer(new String(decryptString(""))) >= 8.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), to.getY()), event);
                data.setBuffer(new String(decryptString("")), 4.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.5);
        }
    }
}
