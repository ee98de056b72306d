/*
 * Estimates a fluid's push vector at a block from the fluid levels and block types around it,
 * returned as {x, y, z}. The main overload reads the block's own level, or the block above it if
 * the block itself is not fluid, and then branches. One branch is a legacy path chosen by the
 * physics family. The other is a level-difference sum over four horizontal neighbours. If neither
 * finds a gradient, it falls back to a material-only neighbour scan. Every path normalises the
 * summed direction and multiplies by a per-fluid scale, with lava defaulting to half the water
 * scale.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.Material;

public final class FluidFlowEstimator {

    /**
     * Unit offsets for +x, -x, +z and -z; FLOW_DX and FLOW_DZ share the index d, so their order
     * must stay paired.
     */
    private static final int[] FLOW_DX = {1, -1, 0, 0};
    private static final int[] FLOW_DZ = {0, 0, 1, -1};

    private FluidFlowEstimator() {
    }

    public static double[] estimate(WorldCache world, int x, int y, int z, boolean lava) {
        return estimate(world, x, y, z, lava, PhysicsMode.MODERN);
    }

    /**
     * Runs the modern estimate, then rescales it so the old scale 0.014 becomes the requested one;
     * for example, fluidScale 0.028 on water gives factor 2, and lava multiplies the target by
     * lavaScaleFactor first.
     */
    public static double[] estimate(WorldCache world, int x, int y, int z, boolean lava, double fluidScale, double lavaScaleFactor) {
        double[] flow = estimate(world, x, y, z, lava, PhysicsMode.MODERN);
        // The identity check catches the shared ZERO_FLOW constant so it is handed back unchanged
        // rather than copied.
        if (flow == ZERO_FLOW || (flow[0] == 0.0 && flow[1] == 0.0 && flow[2] == 0.0)) {
            return flow;
        }

        // Normalize to the base scale, then scale to the target.
        double baseScale = 0.014;
        if (baseScale <= 1.0E-12) {
            return flow;
        }
        double target = lava ? fluidScale * lavaScaleFactor : fluidScale;
        double factor = target / baseScale;
        return new double[]{
                flow[0] * factor,
                flow[1] * factor,
                flow[2] * factor
        };
    }

    public static double[] estimate(WorldCache world, int x, int y, int z, boolean lava, PhysicsMode physics) {
        if (world == null) {
            return ZERO_FLOW;
        }
        if (physics == null) {
            physics = PhysicsMode.MODERN;
        }
        // Legacy flow is used when the family name starts with either of two prefixes produced by
        // decryptString; a null family always takes the modern path.
        boolean legacyFlow = physics.family != null
            && (physics.family.startsWith(new String(decryptString("YtmF"))) || physics.family.startsWith(new String(decryptString("YtmE"))));
        boolean swimmingMechanic = physics.swimmingMechanic;

        // A negative level means the block holds no fluid of the requested kind, so the block
        // above is tried before giving up with zero flow.
        int selfLevel = fluidLevelAt(world, x, y, z, lava);
        if (selfLevel < 0) {
            int above = fluidLevelAt(world, x, y + 1, z, lava);
            if (above >= 0) {
                selfLevel = above;
            } else {
                return ZERO_FLOW;
            }
        }

        if (legacyFlow) {
            return estimateLegacy(world, x, y, z, lava, selfLevel, physics);
        }

        double dx = 0.0;
        double dz = 0.0;
        boolean sawFluidNeighbor = false;

        for (int d = 0; d < 4; d++) {
            int nx = x + FLOW_DX[d];
            int nz = z + FLOW_DZ[d];
            int nLevel = fluidLevelAt(world, nx, y, nz, lava);
            float flow = 0;
            if (nLevel < 0) {
                // An open neighbour pulls with strength 8 minus the own level, so level 3 beside
                // air adds 5 toward that side.
                if (canFlowInto(world, nx, y, nz, lava) && selfLevel < 8) {
                    flow = (8 - selfLevel);
                }
            } else {
                sawFluidNeighbor = true;
                // Levels of 8 and above are read as falling fluid, and 8 is subtracted first; own
                // level 2 beside level 9 gives 1.
                if (nLevel >= 8 && selfLevel < 8) {
                    flow = (selfLevel - (nLevel - 8));
                } else if (nLevel < 8) {
                    flow = (selfLevel - nLevel);
                }
            }
            // Near-zero contributions are dropped so that equal levels add nothing.
            if (Math.abs(flow) > 0.0001f) {
                dx += (double) FLOW_DX[d] * flow;
                dz += (double) FLOW_DZ[d] * flow;
            }
        }

        // With no same-fluid neighbour and no net horizontal pull, the level method has nothing to
        // compare, so the material-only scan is used instead.
        if (!sawFluidNeighbor && (Math.abs(dx) < 1.0E-6 && Math.abs(dz) < 1.0E-6)) {
            return estimateFromNeighbors(world, x, y, z, lava, physics);
        }

        double dy = 0.0;
        int above = fluidLevelAt(world, x, y + 1, z, lava);
        if (above >= 0) {
            // A downward component is added only when fluid sits above and the block below is
            // open, with a stronger push of -6 under the swimming mechanic.
            if (canFlowInto(world, x, y - 1, z, lava)) {
                dy = swimmingMechanic ? -6.0 : -4.0;
            }
        }

        double len2 = dx * dx + dy * dy + dz * dz;
        if (len2 < 1.0E-8) {
            return ZERO_FLOW;
        }
        double len = Math.sqrt(len2);
        double baseScale = physics.fluidFlowScale > 0.0 ? physics.fluidFlowScale : 0.014;
        double scale = baseScale;
        if (lava) {
            scale = physics.lavaFlowScale > 0.0 ? physics.lavaFlowScale : scale * 0.5;
        }
        // The vector is normalised, and the vertical part is damped by 0.15; dx 5, dz 0, dy -4
        // gives length about 6.40 and an x component of about 0.0109 at scale 0.014.
        return new double[]{(dx / len) * scale, (dy / len) * scale * 0.15, (dz / len) * scale};
    }

    /**
     * The legacy variant has no vertical part: each open neighbour adds a fixed 0.5, and each
     * lower-level neighbour adds its level difference.
     */
    private static double[] estimateLegacy(WorldCache world, int x, int y, int z,
                                           boolean lava, int selfLevel, PhysicsMode physics) {
        double dx = 0.0;
        double dz = 0.0;
        for (int d = 0; d < 4; d++) {
            int nx = x + FLOW_DX[d];
            int nz = z + FLOW_DZ[d];
            int nLevel = fluidLevelAt(world, nx, y, nz, lava);
            if (nLevel < 0) {
                if (canFlowInto(world, nx, y, nz, lava)) {
                    dx += FLOW_DX[d] * 0.5;
                    dz += FLOW_DZ[d] * 0.5;
                }
            } else if (nLevel < selfLevel) {
                dx += FLOW_DX[d] * (selfLevel - nLevel);
                dz += FLOW_DZ[d] * (selfLevel - nLevel);
            }
        }
        double len2 = dx * dx + dz * dz;
        if (len2 < 1.0E-8) {
            return estimateFromNeighbors(world, x, y, z, lava, physics);
        }
        double len = Math.sqrt(len2);
        double baseScale = physics.fluidFlowScale > 0.0 ? physics.fluidFlowScale : 0.014;
        double scale = lava ? baseScale * 0.5 : baseScale;
        return new double[]{(dx / len) * scale, 0.0, (dz / len) * scale};
    }

    /**
     * Returns 0 for null or short arrays instead of failing, so callers can pass any result
     * directly.
     */
    public static double magnitude(double[] flow) {
        if (flow == null || flow.length < 3) {
            return 0.0;
        }
        return Math.sqrt(flow[0] * flow[0] + flow[1] * flow[1] + flow[2] * flow[2]);
    }

    /**
     * Shared result for "no flow"; callers must not write into it, because every zero return hands
     * out this same array.
     */
    private static final double[] ZERO_FLOW = new double[]{0.0, 0.0, 0.0};
    /**
     * Checks the cache's fluid test first, then falls back to matching LAVA or WATER by material;
     * any other block, or an unknown one, yields -1.
     */
    private static int fluidLevelAt(WorldCache world, int x, int y, int z, boolean lava) {
        if (world.isFluid(x, y, z, lava)) {
            return world.fluidLevel(x, y, z);
        }
        Material mat = world.getBlockType(x, y, z);
        if (mat == null) {
            return -1;
        }
        if (lava && mat == Material.LAVA) {
            return world.fluidLevel(x, y, z);
        }
        if (!lava && mat == Material.WATER) {
            return world.fluidLevel(x, y, z);
        }
        return -1;
    }

    private static boolean canFlowInto(WorldCache world, int x, int y, int z, boolean lava) {
        Material mat = world.getBlockType(x, y, z);
        // An unknown block counts as open space, as do the three air kinds and any non-solid
        // material except the same fluid.
        if (mat == null || mat == Material.AIR || mat == Material.CAVE_AIR || mat == Material.VOID_AIR) {
            return true;
        }
        if (lava && mat == Material.LAVA) {
            return false;
        }
        if (!lava && mat == Material.WATER) {
            return false;
        }
        return !mat.isSolid();
    }

    /**
     * Uses only block types, not levels. A same-fluid neighbour with open space beyond it adds
     * 0.5, an empty neighbour adds 0.35, and opposite sides cancel.
     */
    private static double[] estimateFromNeighbors(WorldCache world, int x, int y, int z,
                                                  boolean lava, PhysicsMode physics) {
        double dx = 0.0;
        double dz = 0.0;
        int fluidNeighbors = 0;
        for (int d = 0; d < 4; d++) {
            int nx = x + FLOW_DX[d];
            int nz = z + FLOW_DZ[d];
            Material nMat = world.getBlockType(nx, y, nz);
            boolean neighborIsFluid = isSameFluid(nMat, lava);
            boolean neighborIsEmpty = isNotSolid(nMat) && !isSameFluid(nMat, lava);
            if (neighborIsFluid) {
                fluidNeighbors++;
                Material far = world.getBlockType(nx + FLOW_DX[d], y, nz + FLOW_DZ[d]);
                if (isNotSolid(far) && !isSameFluid(far, lava)) {
                    dx += FLOW_DX[d] * 0.5;
                    dz += FLOW_DZ[d] * 0.5;
                }
            } else if (neighborIsEmpty) {
                dx += FLOW_DX[d] * 0.35;
                dz += FLOW_DZ[d] * 0.35;
            }
        }
        double len2 = dx * dx + dz * dz;
        if (len2 < 1.0E-8) {
            return ZERO_FLOW;
        }
        double len = Math.sqrt(len2);
        double baseScale = physics != null && physics.fluidFlowScale > 0.0 ? physics.fluidFlowScale : 0.014;
        double scale = lava ? baseScale * 0.5 : baseScale;
        // With three or more fluid neighbours the block is treated as surrounded, and the push
        // drops to 55 percent.
        if (fluidNeighbors >= 3) {
            scale *= 0.55;
        }
        return new double[]{(dx / len) * scale, 0.0, (dz / len) * scale};
    }

    private static boolean isSameFluid(Material mat, boolean lava) {
        if (mat == null) {
            return false;
        }
        return lava ? mat == Material.LAVA : mat == Material.WATER;
    }

    private static boolean isNotSolid(Material mat) {
        if (mat == null || mat == Material.AIR || mat == Material.CAVE_AIR || mat == Material.VOID_AIR) {
            return true;
        }
        return !mat.isSolid();
    }

    /**
     * Base64-decodes the input, then XORs each byte with the 16-byte key, repeating the key by
     * index modulo its length.
     */
    private static byte[] decryptString(String str) {
		byte[] data = Base64.getDecoder().decode(str);
    	int len = data.length;
		byte[] key = new byte[] {0x02, -19, -94, 0x38, -42, -24, -99, -86, -99, 0x20, -71, 0x40, 0x3D, 0x0C, 0x7D, -121};
		for (int i = 0; i < len; i++) {
			data[i] ^= key[i % key.length];
		}
		return data;
    }
}
