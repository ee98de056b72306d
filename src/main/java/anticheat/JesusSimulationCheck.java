package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

/**
 * Simulation-tier water-walking check (the surface helper of {@link JesusCheck}).
 *
 * <p>A player at a water surface with no block, ice or lily pad under it is in water physics:
 * horizontal motion is dragged by 0.8 per tick and the body bobs or sinks. The check flags a
 * client that claims ground on bare water, stays perfectly level on the surface tick after tick,
 * or crosses the surface faster than water allows, whenever the prediction disagrees with it too.
 */
public final class JesusSimulationCheck extends Check {

    private static final String NAME = "JesusSim";
    private static final String CATEGORY = "movement";
    private static final String BUFFER = "jesussim";

    /** Highest steady horizontal speed in water for a sprinting, non-swimming player. */
    private static final double WATER_SPEED = 0.13;
    private static final double ALERT_BUFFER = 6.0;
    private static final int LEVEL_TICKS = 6;

    private int surfaceTicks;
    private int levelTicks;
    private int lastTickIndex = Integer.MIN_VALUE;

    public JesusSimulationCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public String category() {
        return CATEGORY;
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public CheckTier tier() {
        return CheckTier.SIMULATION;
    }

    @Override
    public void onPostPrediction(TrafficContext ctx) {
        if (ctx == null || data == null) return;
        Main plugin = plugin();
        Player player = player();
        if (plugin == null || player == null || player.getWorld() == null) return;
        if (!plugin.isCheckEnabled(CATEGORY, NAME)) return;
        if (ctx.input() == null || ctx.tickIndex() == lastTickIndex) return;
        lastTickIndex = ctx.tickIndex();

        World world = player.getWorld();
        Location to = new Location(world, ctx.input().x(), ctx.input().y(), ctx.input().z());
        if (!onBareSurface(world, to)) {
            surfaceTicks = 0;
            levelTicks = 0;
            data.decrementBuffer(BUFFER, 0.25);
            return;
        }
        surfaceTicks++;

        if (ctx.unprotectedDomain() != ProtectionDomain.NONE || !ctx.worldKnown()) {
            data.decrementBuffer(BUFFER, 0.3);
            return;
        }
        if (PlayerModes.isCreativeOrSpectator(player) || PlayerModes.inVehicle(player) || player.isFlying()
                || player.isGliding() || player.isRiptiding() || player.isSwimming()
                || player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)
                || player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            levelTicks = 0;
            data.decrementBuffer(BUFFER, 0.5);
            return;
        }
        if (data.isMovementExempt() || data.isTeleportExempt() || data.isVelocityExempt() || data.isLagSpiking()
                || data.getTicksSinceVelocity() < 10 || data.getTimeSinceTeleport() < 1000L
                || data.getTickCount() - data.getLastStandingOnBoatTick() < 20
                || System.currentTimeMillis() - data.getLastVehicleExitTime() < 3000L) {
            levelTicks = 0;
            data.decrementBuffer(BUFFER, 0.4);
            return;
        }
        // Entering the water carries land speed and fall speed for a few ticks.
        if (surfaceTicks <= 3) return;

        double dy = ctx.clientDy();
        double h = Math.hypot(ctx.clientDx(), ctx.clientDz());
        double tolerance = Math.max(0.0, ctx.toleranceUsed());
        boolean simulationAgrees = ctx.deviation() <= tolerance + 0.03;

        boolean groundClaim = ctx.input().onGround() && !(ctx.afterRef() != null && ctx.afterRef().onGround);
        levelTicks = Math.abs(dy) < 0.003 ? levelTicks + 1 : 0;
        boolean level = levelTicks >= LEVEL_TICKS;
        double speedCap = WATER_SPEED * (1.0 + depthStrider(player) / 3.0 * 1.6) + 0.02;
        boolean fast = h > speedCap && Math.hypot(ctx.offsetX(), ctx.offsetZ()) > tolerance + 0.02;

        if (simulationAgrees || !(groundClaim || level || fast)) {
            data.decrementBuffer(BUFFER, 0.2);
            return;
        }

        double add = 0.0;
        if (groundClaim) add += 1.0;
        if (level) add += 0.6;
        if (fast) add += 0.8 + Math.min(1.0, (h - speedCap) * 5.0);
        data.incrementBuffer(BUFFER, add);
        if (data.getBuffer(BUFFER) >= ALERT_BUFFER) {
            plugin.sendAlert(player, NAME,
                    String.format("h=%.3f cap=%.3f dy=%.4f ground=%s level=%d", h, speedCap, dy, groundClaim, levelTicks), null);
            data.setBuffer(BUFFER, 2.0);
            PlayerState before = ctx.beforeRef();
            if (plugin.isRollbackEnabled() && plugin.getRollbackManager() != null && before != null && before.initialized) {
                plugin.getRollbackManager().teleportToSafeLocation(player, data,
                        new Location(world, before.x, before.y, before.z), 10);
            }
        }
    }

    /**
     * Feet at a water surface (water at or just under the feet, air over the head) with nothing
     * walkable under the body.
     */
    private static boolean onBareSurface(World world, Location loc) {
        int feetY = (int) Math.floor(loc.getY());
        int belowY = (int) Math.floor(loc.getY() - 0.2);
        boolean water = false;
        int minX = (int) Math.floor(loc.getX() - 0.3);
        int maxX = (int) Math.floor(loc.getX() + 0.3);
        int minZ = (int) Math.floor(loc.getZ() - 0.3);
        int maxZ = (int) Math.floor(loc.getZ() + 0.3);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = belowY; y <= feetY; y++) {
                    Material m = world.getBlockAt(x, y, z).getType();
                    if (m == null || m.isAir()) continue;
                    if (m == Material.WATER || m == Material.BUBBLE_COLUMN) {
                        water = true;
                    } else {
                        // Ice, lily pads, slabs, kelp tops, anything to stand on.
                        return false;
                    }
                }
                Material head = world.getBlockAt(x, (int) Math.floor(loc.getY() + 1.0), z).getType();
                if (head == Material.WATER) return false; // submerged, not on the surface
            }
        }
        return water;
    }

    private static int depthStrider(Player player) {
        try {
            ItemStack boots = player.getInventory().getBoots();
            return boots == null ? 0 : Math.min(3, boots.getEnchantmentLevel(Enchantment.DEPTH_STRIDER));
        } catch (Throwable ignored) {
            return 0;
        }
    }
}
