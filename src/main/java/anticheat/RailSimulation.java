package anticheat;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/**
 * One tick of minecart motion: on a rail the cart runs along the rail's axis, slopes pull it
 * down, powered rails push or brake it and the speed is capped; off the rails it falls and
 * drags like any entity.
 */
public final class RailSimulation {

    /** Highest speed a cart reaches on rails, blocks per tick. */
    private static final double MAX_RAIL_SPEED = 0.4;
    /** Gravity for a cart. */
    private static final double GRAVITY = 0.04;
    /** Speed a slope adds or takes each tick. */
    private static final double SLOPE_ACCEL = 0.0078125;
    /** Rail friction with a rider. */
    private static final double RIDDEN_DRAG = 0.997;

    /**
     * The rail a cart stands on: its block type, its shape (e.g. north_south, ascending_east,
     * south_east) and whether a powered rail is switched on.
     */
    public record Rail(Material type, String shape, boolean powered) {

        boolean isPoweredRail() {
            return type == Material.POWERED_RAIL;
        }

        boolean ascending() {
            return shape != null && shape.startsWith("ascending_");
        }

        /** Unit direction (x, z) the rail runs along; for curves the diagonal between both ends. */
        double[] axis() {
            if (shape == null) return null;
            switch (shape) {
                case "north_south":
                case "ascending_north":
                case "ascending_south":
                    return new double[]{0.0, 1.0};
                case "east_west":
                case "ascending_east":
                case "ascending_west":
                    return new double[]{1.0, 0.0};
                case "south_east":
                case "north_west":
                    return new double[]{Math.sqrt(0.5), -Math.sqrt(0.5)};
                case "south_west":
                case "north_east":
                    return new double[]{Math.sqrt(0.5), Math.sqrt(0.5)};
                default:
                    return null;
            }
        }

        /** Horizontal direction (x, z) a slope falls towards, or null when flat. */
        double[] downhill() {
            if (!ascending()) return null;
            switch (shape) {
                case "ascending_north": return new double[]{0.0, 1.0};
                case "ascending_south": return new double[]{0.0, -1.0};
                case "ascending_east": return new double[]{-1.0, 0.0};
                case "ascending_west": return new double[]{1.0, 0.0};
                default: return null;
            }
        }
    }

    private RailSimulation() {}

    /** The rail under {@code vehicle} (its block, or the one below it), or null when none. */
    public static Rail railUnder(Entity vehicle) {
        if (vehicle == null) return null;
        Location loc = vehicle.getLocation();
        if (loc == null || loc.getWorld() == null) return null;
        try {
            Block block = loc.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
            if (!isRail(block.getType())) {
                block = loc.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ());
            }
            if (!isRail(block.getType())) return null;
            String state = block.getBlockData() != null ? block.getBlockData().getAsString() : null;
            String shape = property(state, "shape");
            if (shape == null) {
                shape = Math.abs(vehicle.getVelocity().getX()) > Math.abs(vehicle.getVelocity().getZ())
                        ? "east_west" : "north_south";
            }
            return new Rail(block.getType(), shape, "true".equals(property(state, "powered")));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Advance a cart's velocity one tick. {@code riderPush} says whether the rider's input may
     * push the cart this tick; a ridden cart keeps the lower rail friction either way.
     *
     * @return the velocity after the tick, {vx, vy, vz}
     */
    public static double[] tick(double vx, double vy, double vz, boolean onGround, PhysicsMode physics,
                                Rail rail, boolean riderPush) {
        PhysicsMode mode = physics != null ? physics : PhysicsMode.MODERN;
        if (rail == null || rail.axis() == null) {
            // Off the rails: fall, then drag (harder on the ground).
            double ny = (vy - GRAVITY) * 0.98;
            double drag = onGround ? 0.5 : 0.95;
            if (onGround && ny < 0.0) ny = 0.0;
            return new double[]{mode.clampMin(vx * drag), mode.clampMin(ny), mode.clampMin(vz * drag)};
        }

        double[] axis = rail.axis();
        // Keep only the motion along the rail; the sign follows the current direction.
        double along = vx * axis[0] + vz * axis[1];

        double[] down = rail.downhill();
        if (down != null) {
            along += SLOPE_ACCEL * (down[0] * axis[0] + down[1] * axis[1]);
        }

        if (rail.isPoweredRail()) {
            if (rail.powered()) {
                double speed = Math.abs(along);
                if (speed > 0.01) {
                    along += Math.signum(along) * 0.06;
                }
            } else {
                along = Math.abs(along) < 0.03 ? 0.0 : along * 0.5;
            }
        }

        if (riderPush && Math.abs(along) < 0.01) {
            along += Math.signum(along == 0.0 ? 1.0 : along) * 0.001;
        }

        along *= RIDDEN_DRAG;
        along = Math.max(-MAX_RAIL_SPEED, Math.min(MAX_RAIL_SPEED, along));

        double nx = along * axis[0];
        double nz = along * axis[1];
        double ny = 0.0;
        if (down != null) {
            // On a slope the cart rises or sinks by the horizontal distance it covers.
            double toward = -(nx * down[0] + nz * down[1]);
            ny = toward;
        }
        return new double[]{mode.clampMin(nx), mode.clampMin(ny), mode.clampMin(nz)};
    }

    private static boolean isRail(Material type) {
        return type == Material.RAIL || type == Material.POWERED_RAIL
                || type == Material.DETECTOR_RAIL || type == Material.ACTIVATOR_RAIL;
    }

    /** Value of {@code key} in a block state text such as {@code minecraft:rail[shape=north_south]}. */
    private static String property(String state, String key) {
        if (state == null) return null;
        int open = state.indexOf('[');
        int close = state.lastIndexOf(']');
        if (open < 0 || close <= open) return null;
        for (String part : state.substring(open + 1, close).split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(key)) {
                return part.substring(eq + 1).trim().toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }
}
