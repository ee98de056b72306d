package anticheat;

import com.alpha.novaac.Main;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class MovementProcessor implements Listener {
    private final Main plugin;

    private final ConcurrentHashMap<Long, TimedBoolean> liquidCacheTwo = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> cobwebCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TimedBoolean> liquidCacheFive = new ConcurrentHashMap<>();

    private boolean isOnBoatSupport(Player p, Location loc) {
    if (p == null || loc == null || loc.getWorld() == null) return false;

    try {
        Vector feet = loc.toVector().add(new Vector(0.0, 0.9, 0.0));
        BoundingBox playerHorizontalBox = BoundingBox.of(feet, 0.38, 0.9, 0.38);
        BoundingBox playerWideBox = playerHorizontalBox.clone().expand(0.18, 0.95, 0.18);

        for (Entity entity : EntityUtil.nearby(p, 1.4, 1.2, 1.4)) {
            if (!isSupportEntity(entity)) continue;
            BoundingBox boatBox = entity.getBoundingBox();
            boolean horizontallyAligned = playerWideBox.overlaps(boatBox);
            boolean belowPlayer = boatBox.getMaxY() <= loc.getY() + 0.35
                    && boatBox.getMaxY() >= loc.getY() - 1.15;
            if (horizontallyAligned && belowPlayer) return true;
        }
    } catch (RuntimeException ex) {
        plugin.getLogger().fine("Unable to inspect boat support: " + ex.getMessage());
    }

    return false;
}

private boolean isOnEntitySupport(Player player, Location location) {
    if (player == null || location == null || location.getWorld() == null) return false;

    try {
        BoundingBox playerFeet = BoundingBox.of(location.toVector().add(new Vector(0.0, 0.45, 0.0)),
                0.62,
                0.75,
                0.62);

        for (Entity entity : EntityUtil.nearby(player, 1.8, 1.4, 1.8)) {
                    if (!isSupportEntity(entity)) continue;
                    BoundingBox entityBox = entity.getBoundingBox().expand(0.24, 0.08, 0.24);
                    boolean overlap = playerFeet.overlaps(entityBox);
                    boolean verticallyCompatible = entityBox.getMaxY() >= location.getY() - 1.25
                            && entityBox.getMinY() <= location.getY() + 0.65;
                    if (overlap && verticallyCompatible) return true;
        }
    } catch (RuntimeException ex) {
        plugin.getLogger().fine("Unable to inspect entity support: " + ex.getMessage());
    }

    return false;
}

private boolean isSupportEntity(Entity entity) {
    return entity != null && entity.getType().name().contains(new String(decryptString("")));
}

private boolean isOverVoid(Location location) {
        if (location == null || location.getWorld() == null) return false;

        try {
                if (isLiquid(location) || isLiquid(location.clone().add(0.0, -0.35, 0.0)) || isLiquid(location.clone().add(0.0, -0.55, 0.0))) {
                        return false;
                }
                if (isStandableGround(location)
                                || isColliding(location.clone().add(0.0, -0.18, 0.0))
                                || isColliding(location.clone().add(0.0, -0.45, 0.0))) {
                        return false;
                }

                for (double dx : new double[]{-0.75, -0.45, 0.0, 0.45, 0.75}) {
                        for (double dz : new double[]{-0.75, -0.45, 0.0, 0.45, 0.75}) {
                                if (dx == 0.0 && dz == 0.0) continue;
                                Location support = location.clone().add(dx, 0.0, dz);
                                if (isLiquid(support) || isLiquid(support.clone().add(0.0, -0.35, 0.0))) return false;
                                if (isStandableGround(support)
                                                || isColliding(support.clone().add(0.0, -0.18, 0.0))
                                                || isColliding(support.clone().add(0.0, -0.45, 0.0))) {
                                        return false;
                                }
                        }
                }
        } catch (RuntimeException ex) {
                plugin.getLogger().fine("Unable to inspect ground support: " + ex.getMessage());
        }
        return true;
}

private boolean hasLiquidBelow(Location loc) {
    if (loc == null || loc.getWorld() == null) return false;

    try {
        for (int step = 0; step <= 1; step++) {
            Location check = loc.clone().subtract(0.0, step * 0.5, 0.0);
            Material material = check.getBlock().getType();
            String name = material.name();
            if (name.contains(new String(decryptString("")))
                    || name.contains(new String(decryptString("")))
                    || name.contains(new String(decryptString("")))) {
                return true;
            }
        }
    } catch (RuntimeException ignored) {
    }

    return false;
}

private boolean isOnSpecialBlock(Location loc) {
    if (loc == null || loc.getWorld() == null) return false;

    try {
        for (int step = 0; step <= 2; step++) {
            Location check = loc.clone().subtract(0.0, step * 0.5, 0.0);
            Material material = check.getBlock().getType();
            String name = material.name();
            if (name.contains(new String(decryptString("")))
                    || name.contains(new String(decryptString("")))
                    || name.contains(new String(decryptString("")))
                    || name.contains(new String(decryptString("")))
                    || name.contains(new String(decryptString("")))) {
                return true;
            }
        }
    } catch (RuntimeException ignored) {
    }

    return false;
}

private boolean isValidAirborneMove(Player p, PlayerData data, Location from, Location to, Vector motion, double actualH) {
    if (data.isMobile()) return false;

    if (actualH < 0.85) {
        return (data.getAirTicks() >= 0 && data.getAirTicks() <= 20)
                || data.isOnSlabOrStair()
                || isValidSprintJump(p, from, to, motion);
    }

    return actualH < 0.95 && isValidSprintJump(p, from, to, motion);
}

private boolean isValidSprintJump(Player p, Location from, Location to, Vector motion) {
    if (p == null || from == null || to == null || motion == null) return false;

    if (!p.isSprinting() || p.isSneaking() || PlayerModes.inVehicle(p) || p.isGliding() || p.isSwimming()) return false;

    double horizontalMovement = Math.sqrt(motion.getX() * motion.getX() + motion.getZ() * motion.getZ());
    if (horizontalMovement < 0.16 || motion.getY() >= -0.025) return false;
    if (isLiquid(to) || isNearLiquid(to) || isClimbable(to)) return false;

    return hasGroundWithinDrop(to, 1.25)
            || hasGroundWithinDrop(from, 1.25)
            || isStandableGround(to.clone().add(0.0, -0.45, 0.0))
            || isStandableGround(from.clone().add(0.0, -0.45, 0.0));
}

private boolean isValidKnockbackAir(Player p, PlayerData data, double actualY, double actualH) {
    long now = System.currentTimeMillis();
    long combatTime = Math.max(data.getLastUseEntityTime(), data.getLastAttackTime());
    long damageTime = data.getLastDamageTime();
    boolean recentHitTaken = damageTime > 0L && now - damageTime < 1600L;
    boolean recentHitDealt = combatTime > 0L && now - combatTime < 1200L;

    if (!recentHitTaken && !recentHitDealt && !data.isVelocityExempt() && data.getTicksSinceVelocity() >= 30) return false;
    if (PlayerModes.inVehicle(p) || p.isGliding() || p.isFlying() || p.isSwimming()) return false;

    int knockbackWindow = (recentHitTaken || data.isVelocityExempt() || data.getTicksSinceVelocity() < 40) ? 36 : 24;
    if (data.getAirTicks() < 2 || data.getAirTicks() > knockbackWindow) return false;
    if (!recentHitTaken && !data.isVelocityExempt() && data.getTicksSinceVelocity() >= 40) {
        if (actualY > 0.08 || actualY < -0.32) return false;
        return actualH < 0.82;
    }
    if (actualY > 0.85 || actualY < -0.55) return false;

    return actualH < 1.15;
}

private boolean hasGroundWithinDrop(Location loc, double maxDrop) {
    for (double drop = 0.12; drop <= maxDrop; drop += 0.25) {
        Location check = loc.clone().add(0.0, -drop, 0.0);
        if (isStandableGround(check) || isColliding(check)) return true;
    }
    return false;
}

private boolean hasGroundBelow(Location loc) {
    if (loc == null || loc.getWorld() == null) return false;

    for (double dy = 0.25; dy <= 1.35; dy += 0.15) {
        Location check = loc.clone().subtract(0.0, dy, 0.0);
        if (isStandableGround(check, 0.08)) return true;
    }
    return false;
}

public boolean isClimbable(Location loc) {
    if (loc == null) return false;

    Material material = BlockAccess.getInstance().getBlock(loc);
    String name = material.name();
    return name.contains(new String(decryptString("")))
            || name.contains(new String(decryptString("")))
            || name.contains(new String(decryptString("")))
            || name.contains(new String(decryptString("")))
            || name.contains(new String(decryptString("")))
            || name.contains(new String(decryptString("")));
}

public boolean isNearClimbable(Location loc) {
    if (loc == null || loc.getWorld() == null) return false;

    long now = System.currentTimeMillis();
    long key = cacheKeyOf(loc);
    TimedBoolean cached = liquidCacheTwo.get(key);
    if (cached != null && now - cached.timestamp() <= 250L) return cached.value();

    for (double dx = -0.45; dx <= 0.45; dx += 0.45) {
        for (double dz = -0.45; dz <= 0.45; dz += 0.45) {
            for (double dy = -0.20; dy <= 1.80; dy += 0.40) {
                if (isClimbable(loc.clone().add(dx, dy, dz))) {
                    cacheResult(liquidCacheTwo, key, true, now);
                    return true;
                }
            }
        }
    }
    cacheResult(liquidCacheTwo, key, false, now);
    return false;
}

private boolean hasClimbableNearby(Location loc) {
    if (loc == null || loc.getWorld() == null) return false;

        for (double dx = -1.10; dx <= 1.10; dx += 0.55) {
            for (double dz = -1.10; dz <= 1.10; dz += 0.55) {
                for (double dy = -0.20; dy <= 1.80; dy += 0.50) {
                    if (isClimbable(loc.clone().add(dx, dy, dz))) return true;
                }
        }
    }
        return false;
}

private boolean isStandingOnSupport(Player p) {
    if (!p.isOnGround()) return false;

    Location loc = p.getLocation();
        return BlockSupport.hasSupportBelow(loc) || BlockSupport.isThinSupportDecoration(loc);
}

private boolean isInCobweb(Location loc) {
    if (loc == null || loc.getWorld() == null) return false;

    return WorldQuery.isCobwebAt(loc);
}

private boolean isNearCobweb(Location loc) {
    if (loc == null || loc.getWorld() == null) return false;

    long now = System.currentTimeMillis();
    long key = cacheKeyOf(loc);
    TimedBoolean cached = cobwebCache.get(key);
    if (cached != null && now - cached.timestamp() <= 250L) return cached.value();

    for (double dx = -0.70; dx <= 1.05; dx += 0.35) {
        for (double dz = -0.70; dz <= 1.05; dz += 0.35) {
            for (double dy = -0.35; dy <= 1.80; dy += 0.35) {
                int bx = loc.getBlockX() + (int) Math.floor(dx);
                int by = loc.getBlockY() + (int) Math.floor(dy);
                int bz = loc.getBlockZ() + (int) Math.floor(dz);
                Material material = BlockAccess.getInstance().getBlock(loc.getWorld(), bx, by, bz);
                if (material == Material.COBWEB) {
                    cacheResult(cobwebCache, key, true, now);
                    return true;
                }
            }
        }
    }

    cacheResult(cobwebCache, key, false, now);
    return false;
}

public boolean isColliding(Location loc) {
        return hasCollisionAround(loc, 0.3);
}

public boolean isFeetSupport(Location loc) {
    if (loc == null || loc.getWorld() == null) return false;

    if (isStandableGround(loc, 0.12)) return true;

    Location check = loc.clone().add(0.0, -0.08, 0.0);
    BoundingBox box = BoundingBox.of(check.toVector(), 0.28, 0.1, 0.28);
    int minX = (int) Math.floor(box.getMinX());
    int maxX = (int) Math.floor(box.getMaxX());
    int minY = (int) Math.floor(box.getMinY());
    int maxY = (int) Math.floor(box.getMaxY());
    int minZ = (int) Math.floor(box.getMinZ());
    int maxZ = (int) Math.floor(box.getMaxZ());

    return scanCollisionBox(check, minX, maxX, minY, maxY, minZ, maxZ);
}

public boolean isNearWall(Location loc) {
    World world = loc.getWorld();
    if (world == null) return false;

    long now = System.currentTimeMillis(), key = cacheKeyOf(loc);
    TimedBoolean cached = this.liquidCacheFive.get(key);
    if (cached != null && now - cached.timestamp() <= 250L) return cached.value();

    BlockAccess cache = BlockAccess.getInstance();
    int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();
    for (int y = by - 1; y <= by + 1; y++) {
        // Feet-level blocks below the body only count when they are a definite wall shape
        boolean bodyLevel = (y >= by);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0)
                    continue;
                Material type = cache.getBlock(world, bx + dx, y, bz + dz);
                boolean matches = bodyLevel ? WorldQuery.isWallLike(type) : WorldQuery.isDefiniteWallShape(type);
                if (matches) {
                    cacheResult(this.liquidCacheFive, key, true, now);
                    return true;
                }
            }
        }
    }
    cacheResult(this.liquidCacheFive, key, false, now);
    return false;
}

private record TimedBoolean(boolean value, long timestamp) {
}
}
