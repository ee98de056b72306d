package anticheat;

import com.alpha.novaac.Main;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

@SuppressWarnings("unused")
public class MovementProcessor implements Listener {

    private final Main plugin;

    private final ConcurrentHashMap<Long, TimedBoolean> liquidCacheOne = new ConcurrentHashMap<>();

    private record TimedBoolean(boolean value, long recordedAt) {
        public long timestamp() {
            return recordedAt;
        }
    }

    private void checkPacketFrequency(Player player, PlayerData data,
                                      long now, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            return;
        }

        if (data.isMobile() || data.isLagSpiking()) {
            return;
        }

        List<Long> timestamps = new ArrayList<>(data.getPacketTimestamps());

        long windowMs = 1000L;
        long windowStart = now - windowMs;
        long packetCount = 0L;

        for (Long ts : timestamps) {
            if (ts == null || ts <= windowStart) continue;
            packetCount++;
        }

        if (packetCount > 45L) {
            data.incrementBuffer(new String(decryptString("")), 3.0);
            if (data.getBuffer(new String(decryptString(""))) >
                    8.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                packetCount), event);
                data.setBuffer(new String(decryptString("")), 4.0);
            }
        } else {
            data.decrementBuffer(new String(decryptString("")), 0.5);
        }
    }

    private double getMovementSpeed(Player player) {
        Attribute speedAttr = findSpeedAttribute();

        if (speedAttr != null) {
            AttributeInstance attr = player.getAttribute(speedAttr);
            if (attr != null) {
                return attr.getValue();
            }
        }

        return 0.1;
    }

    private Attribute findSpeedAttribute() {
        try {
            return Attribute.valueOf(new String(decryptString("")));
        } catch (Throwable t) {

        }

        try {
            return Attribute.valueOf(new String(decryptString("")));
        } catch (Throwable t) {

        }

        return null;
    }

    private double getJumpBoostFactor(Player player) {
        PotionEffect jumpEffect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        if (jumpEffect != null) {
            int amp = jumpEffect.getAmplifier();
            return (amp + 1) * 0.1;
        }
        return 0.0;
    }

    private boolean isInElytraGrace(Player player, PlayerData data) {
        if (player.isGliding()) {
            return true;
        }

        long now = System.currentTimeMillis();

        if (now - data.getLastGlideTime() < 5000L) {
            return true;
        }

        if (FireworkBoostTracker.getInstance().isInBoostOrGrace(player, data)) {
            return true;
        }

        boolean rocketUsedRecently = (now - data.getLastFireworkBoost() < 6000L)
                || (now - data.getLastRealFireworkBoost() < 6000L);

        if (rocketUsedRecently) {
            ItemStack chest = player.getInventory().getChestplate();
            return chest != null &&
                    chest.getType().name().contains(new String(decryptString("")));
        }

        return false;
    }

    private double computeUncertainty(Player player, PlayerData data,
                                      Location from, Location to, boolean nearLiquidBefore, boolean nearLiquidNow) {
        double uncertainty = 0.0;

        int ping = data.getPing();
        uncertainty += Math.min(0.045, Math.max(0, ping - 80) * 0.00018);
        uncertainty += Math.min(0.055, data.getPingVariance() * 0.00045);

        if (data.isLagSpiking()) {
            uncertainty += 0.055;
        }

        if (data.isMobile()) {
            uncertainty += 0.08;
        }

        if (data.isVelocityExempt()) {
            uncertainty += 0.06;
        }

        if (data.isTeleportExempt()) {
            uncertainty += 0.08;
        }

        if (PlayerModes.inVehicle(player)) {
            uncertainty += 0.09;
        }

        if (player.isGliding()) {
            uncertainty += 0.12;
        }

        if (nearLiquidBefore || nearLiquidNow) {
            uncertainty += 0.04;
        }

        if (isNearComplexBlock(to) || isNearComplexBlock(from)) {
            uncertainty += 0.035;
        }

        if (isNearClimbable(to)) {
            uncertainty += 0.08;
        } else if (isNearClimbable(from)) {
            uncertainty += 0.08;
        }

        if (isInCobweb(to) || isInCobweb(from)) {
            uncertainty += 0.05;
        }

        if (player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            uncertainty += 0.04;
        }

        if (plugin.getTpsMonitor() != null) {
            if (plugin.getTpsMonitor().getTPS() < 18.8) {
                uncertainty += Math.min(0.08, (20.0 - plugin.getTpsMonitor().getTPS()) * 0.02);
            }
        }

        data.setBuffer(new String(decryptString("")), uncertainty);
        return Math.min(0.22, uncertainty);
    }

    public boolean isSolid(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        return isSolid(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    public boolean isSolid(World world, int x, int y, int z) {
        Material type = BlockAccess.getInstance().getBlock(world, x, y, z);
        if (type == null) {
            return false;
        }
        if (type.isSolid()) {
            return true;
        }
        return false;
    }

    public boolean isSolidOffset(Location loc, double dx, double dy, double dz) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        return isSolid(loc.getWorld(),
                (int) Math.floor(loc.getX() + dx),
                (int) Math.floor(loc.getY() + dy),
                (int) Math.floor(loc.getZ() + dz));
    }

    public boolean isLiquid(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        return isLiquid(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    public boolean isLiquid(World world, int x, int y, int z) {
        Material type = BlockAccess.getInstance().getBlock(world, x, y, z);

        return WorldQuery.isLiquid(type)
                || type == Material.SEAGRASS
                || type == Material.TALL_SEAGRASS
                || type == Material.KELP
                || type == Material.BUBBLE_COLUMN;
    }

    public boolean isLiquidOffset(Location loc, double dx, double dy, double dz) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        return isLiquid(loc.getWorld(),
                (int) Math.floor(loc.getX() + dx),
                (int) Math.floor(loc.getY() + dy),
                (int) Math.floor(loc.getZ() + dz));
    }

    private boolean isInLiquidColumn(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        World world = loc.getWorld();
        BlockAccess blocks = BlockAccess.getInstance();
        int bx = loc.getBlockX();
        int by = loc.getBlockY();
        int bz = loc.getBlockZ();
        Material at = blocks.getBlock(world, bx, by, bz);
        if (WorldQuery.isLiquid(at) || at == Material.BUBBLE_COLUMN) {
            return true;
        }
        Material below = blocks.getBlock(world, bx, by - 1, bz);
        return WorldQuery.isLiquid(below) || below == Material.BUBBLE_COLUMN;
    }

    private double getBlockPenetration(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return 0.0;
        }
        double y = loc.getY();
        double maxPen = 0.0;
        for (double ox = -0.3; ox <= 0.3; ox += 0.3) {
            for (double oz = -0.3; oz <= 0.3; oz += 0.3) {
                Location sample = loc.clone().add(ox, 0.0, oz);
                Material type = BlockAccess.getInstance().getBlock(sample);
                if (!isLiquid(sample) && type != Material.WATER && type != Material.LAVA
                        && !type.name().contains(new String(decryptString("")))
                        && !type.name().contains(new String(decryptString("")))) {
                    continue;
                }
                double blockTop = Math.floor(sample.getY()) + 1.0;
                double pen = blockTop - y;
                if (pen > 0.0 && pen > maxPen) {
                    maxPen = pen;
                }
            }
        }
        if (maxPen > 0.0) {
            return maxPen;
        }
        Location below = loc.clone().add(0.0, -0.05, 0.0);
        if (isLiquid(below)) {
            double blockTop = Math.floor(below.getY()) + 1.0;
            double pen = blockTop - y;
            if (pen > 0.0) {
                return pen;
            }
            return 0.01;
        }
        return 0.0;
    }

    private boolean hasNearbySupport(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        if (BlockSupport.hasSupportBelow(loc) || isStandableGround(loc)) {
            return true;
        }
        if (BlockSupport.isThinSupportDecoration(loc) || BlockSupport.isThinSupportDecoration(loc.clone().add(0.0, -0.05, 0.0))) {
            return true;
        }
        double[] offsets = new double[]{-0.55, -0.3, 0.0, 0.3, 0.55};
        for (double ox : offsets) {
            for (double oz : offsets) {
                if (ox == 0.0 && oz == 0.0) {
                    continue;
                }
                Location sample = loc.clone().add(ox, 0.0, oz);
                if (BlockSupport.hasSupportBelow(sample) || isStandableGround(sample)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isNearLava(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        Material at = BlockAccess.getInstance().getBlock(loc);
        if (at == Material.LAVA) {
            return true;
        }
        Material below = BlockAccess.getInstance().getBlock(loc.clone().add(0.0, -0.2, 0.0));
        return below == Material.LAVA;
    }

    private boolean isNearBubbleColumn(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        for (int dy = -1; dy <= 2; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (BlockAccess.getInstance().getBlock(loc.clone().add(dx, dy, dz)) == Material.BUBBLE_COLUMN) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isInsideBubbleArea(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        for (double ox = -0.3; ox <= 0.3; ox += 0.3) {
            for (double oz = -0.3; oz <= 0.3; oz += 0.3) {
                Location sample = loc.clone().add(ox, 0.0, oz);
                if (isBubbleColumnBlock(sample)) {
                    return true;
                }
                if (isBubbleColumnBlock(sample.clone().add(0.0, 0.5, 0.0))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isBubbleColumnBlock(Location loc) {
        Material type = BlockAccess.getInstance().getBlock(loc);
        if (type == Material.BUBBLE_COLUMN) {
            return true;
        }
        if (type != Material.WATER) {
            return false;
        }
        try {
            var blockData = loc.getBlock().getBlockData();
            if (!(blockData instanceof org.bukkit.block.data.Levelled levelled)) {
                return false;
            }
            return levelled.getLevel() > 0;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    public boolean isShallowWater(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        Material type = BlockAccess.getInstance().getBlock(loc);
        if (type != Material.WATER) {
            return false;
        }
        boolean flowingNonSource = false;
        try {
            var blockData = loc.getBlock().getBlockData();
            if (blockData instanceof org.bukkit.block.data.Levelled levelled) {
                flowingNonSource = levelled.getLevel() > 0;
            }
        } catch (RuntimeException exception) {
            return false;
        }
        Material below = BlockAccess.getInstance().getBlock(loc.clone().add(0.0, -1.0, 0.0));
        boolean solidSupport = below.isSolid()
                && below != Material.WATER
                && !below.name().contains(new String(decryptString("")));
        return flowingNonSource && solidSupport;
    }

    public boolean isLiquidBelowWithinRange(Location loc, double maxDistance) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        World world = loc.getWorld();
        BlockAccess blocks = BlockAccess.getInstance();
        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        int startY = loc.getBlockY();
        int minY = (int) Math.floor(loc.getY() - maxDistance);
        for (int y = startY; y >= minY; y--) {
            Material sampleType = blocks.getBlock(world, x, y, z);
            if (WorldQuery.isLiquid(sampleType) || sampleType == Material.BUBBLE_COLUMN) {
                return true;
            }
            if (sampleType.isSolid() && sampleType != Material.BARRIER) {
                return false;
            }
        }
        return false;
    }

    public boolean isLiquidContext(PlayerData data, Location to, Location from) {
        if (to == null) {
            return false;
        }
        Location locFrom = from != null ? from : to;
        if (isLiquid(to) || isLiquid(locFrom)) {
            return true;
        }
        if (isNearLiquid(to) || isNearLiquid(locFrom)) {
            return true;
        }
        World world = to.getWorld();
        if (world == null) {
            return false;
        }
        BlockAccess blocks = BlockAccess.getInstance();
        int tx = to.getBlockX();
        int ty = to.getBlockY();
        int tz = to.getBlockZ();
        if (WorldQuery.isLiquid(blocks.getBlock(world, tx, ty, tz))) {
            return true;
        }
        if (WorldQuery.isLiquid(blocks.getBlock(world, tx, ty - 1, tz))) {
            return true;
        }
        int fx = locFrom.getBlockX();
        int fy = locFrom.getBlockY();
        int fz = locFrom.getBlockZ();
        if (WorldQuery.isLiquid(blocks.getBlock(world, fx, fy - 1, fz))) {
            return true;
        }
        return isLiquidBelowWithinRange(to, 2.5) || isLiquidBelowWithinRange(locFrom, 2.5);
    }

    public boolean isNearLiquid(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        long key = cacheKeyOf(loc);
        TimedBoolean cached = liquidCacheOne.get(key);
        if (cached != null && now - cached.timestamp() <= 250L) {
            return cached.value();
        }
        World world = loc.getWorld();
        double cx = loc.getX();
        double cy = loc.getY() + 0.5;
        double cz = loc.getZ();
        int minX = (int) Math.floor(cx - 0.45);
        int maxX = (int) Math.floor(cx + 0.45);
        int minY = (int) Math.floor(cy - 1.2);
        int maxY = (int) Math.floor(cy + 1.2);
        int minZ = (int) Math.floor(cz - 0.45);
        int maxZ = (int) Math.floor(cz + 0.45);
        BlockAccess blocks = BlockAccess.getInstance();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Material type = blocks.getBlock(world, x, y, z);
                    if (!WorldQuery.isLiquid(type) && type != Material.BUBBLE_COLUMN) {
                        continue;
                    }
                    cacheResult(liquidCacheOne, key, true, now);
                    return true;
                }
            }
        }
        cacheResult(liquidCacheOne, key, false, now);
        return false;
    }

}
