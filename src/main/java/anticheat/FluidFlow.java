/*
 * Estimates the flow vector of water or lava at a block from the fluid strengths of the block and
 * its four horizontal neighbours, plus a downward pull from fluid above or open space below, then
 * scales it by the physics mode's flow scales and a family multiplier. getFlowStrength turns each
 * block's packed level bits, or the height of the fluid column above it, into a strength from 0 to
 * 8. isFluidBlock and isSolidSupport classify materials from a cached world. Results that round to
 * nothing come back as the shared zeroFlow array. surfaceBuoyancy separately gives a small lift
 * when only the feet block holds fluid.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.Material;

public final class FluidFlow {
    /**
     * Paired by index k, these give the four horizontal neighbours: (0,-1), (0,1), (-1,0) and
     * (1,0).
     */
    private static final int[] dxOffsets = {0, 0, -1, 1};
    private static final int[] dzOffsets = {-1, 1, 0, 0};

    private FluidFlow() {}

    /**
     * Computes the flow under MODERN physics and then replaces its built-in scale with the
     * caller's. For water, flowX = dir * s * m becomes dir * fluidScale * m, and flowY * s/0.014
     * becomes flowY * fluidScale/0.014.
     */
    public static double[] getFlow(WorldCache world, int x, int y, int z, boolean lava, double fluidScale, double lavaScale) {
        PhysicsMode physics = PhysicsMode.MODERN;
        double[] flow = getFlow(world, x, y, z, lava, physics);
        // An identity check is enough because every zero result in the other overload returns the
        // shared zeroFlow array itself.
        if (flow == zeroFlow) return zeroFlow;
        // The 1.0e-9 floor keeps the division finite when a mode's scale is zero.
        double baseFluid = Math.max(1.0e-9, physics.fluidFlowScale);
        double baseLava = Math.max(1.0e-9, physics.lavaFlowScale);
        double sx = lava ? lavaScale / baseLava : fluidScale / baseFluid;
        return new double[]{flow[0] * sx, flow[1] * sx, flow[2] * sx};
    }

    public static double[] getFlow(WorldCache world, int x, int y, int z, boolean lava, PhysicsMode physics) {
        if (world == null) return zeroFlow;
        if (physics == null) physics = PhysicsMode.MODERN;
        if (!isFluidBlock(world.getBlockType(x, y, z), lava) && !isFluidBlock(world.getBlockType(x, y + 1, z), lava)) {
            return zeroFlow;
        }

        double flowX = 0.0;
        double flowZ = 0.0;
        int centerStrength = getFlowStrength(world, x, y, z, lava);
        for (int k = 0; k < 4; ++k) {
            int nx = x + dxOffsets[k];
            int nz = z + dzOffsets[k];
            int nStr = getFlowStrength(world, nx, y, nz, lava);
            double slope;
            if (nStr == 0) {
                if (isSolidSupport(world.getBlockType(nx, y, nz))) {
                    int belowStr = getFlowStrength(world, nx, y - 1, nz, lava);
                    // A solid neighbour with fluid under it counts as a drop. For centre 6 and
                    // below strength 3, the slope is 6 - (3 - 8) = 11.
                    slope = belowStr > 0 ? centerStrength - (belowStr - 8) : 0.0;
                } else {
                    // With an open neighbour, a full centre gives slope 0 and weaker fluid gives a
                    // negative slope. For example, centre 5 gives -3, pointing away from that
                    // neighbour.
                    slope = centerStrength - 8;
                }
            } else {
                slope = centerStrength - nStr;
            }
            if (slope > 0.0 || slope < 0.0) {
                flowX += dxOffsets[k] * slope;
                flowZ += dzOffsets[k] * slope;
            }
        }

        double flowY = 0.0;
        Material above = world.getBlockType(x, y + 1, z);
        Material below = world.getBlockType(x, y - 1, z);
        if (isFluidBlock(above, lava)) {
            flowY -= lava ? 0.04 : 0.06;
        }
        // A full-strength block with neither fluid nor solid below falls hardest (0.12 for water).
        // A partial block over non-solid ground falls at 0.05.
        if (isFluidBlock(below, lava) || isSolidSupport(below) || centerStrength < 8) {
            if (centerStrength > 0 && centerStrength < 8 && !isSolidSupport(below)) {
                flowY -= lava ? 0.03 : 0.05;
            }
        } else {
            flowY -= lava ? 0.08 : 0.12;
        }

        double lenSq = flowX * flowX + flowZ * flowZ;
        if (lenSq > 1.0e-8) {
            double len = Math.sqrt(lenSq);
            double scale = lava ? physics.lavaFlowScale : physics.fluidFlowScale;
            // Sets the direction to unit length, then applies the scale and a strength factor
            // capped at 1. Strength 3 gives 3/7 + 0.25 ≈ 0.68, and strength 6 reaches the cap.
            flowX = flowX / len * scale * Math.min(1.0, Math.abs(centerStrength) / 7.0 + 0.25);
            flowZ = flowZ / len * scale * Math.min(1.0, Math.abs(centerStrength) / 7.0 + 0.25);
        } else {
            flowX = 0.0;
            flowZ = 0.0;
        }

        if (Math.abs(flowY) > 1.0e-6) {
            double scale = lava ? physics.lavaFlowScale : physics.fluidFlowScale;
            flowY *= scale / 0.014;
        }

        if (Math.abs(flowX) < 1.0e-8 && Math.abs(flowY) < 1.0e-8 && Math.abs(flowZ) < 1.0e-8) {
            return zeroFlow;
        }

        double familyMul = 1.0;
        if (physics.family != null) {
            // The first matching family name wins and gives 0.85, 1.1 or 0.95. Any other family
            // keeps 1.0.
            if (physics.family.startsWith(new String(decryptString(""))) || physics.family.startsWith(new String(decryptString("")))) {
                familyMul = 0.85;
            } else if (new String(decryptString("")).equals(physics.family)) {
                familyMul = 1.1;
            } else if (physics.family.startsWith(new String(decryptString(""))) || physics.family.startsWith(new String(decryptString(""))) || physics.family.startsWith(new String(decryptString("")))) {
                familyMul = 0.95;
            }
        }
        return new double[]{flowX * familyMul, flowY * familyMul, flowZ * familyMul};
    }

    private static int getFlowStrength(WorldCache world, int x, int y, int z, boolean lava) {
        Material mat = world.getBlockType(x, y, z);
        if (!isFluidBlock(mat, lava)) return 0;

        // The fluid level sits in the upper bits of the packed block id.
        int packed = world.getBlockId(x, y, z);
        // A negative packed id, which has its top bit set, is read as level 0.
        int level = packed > 0 ? (packed >>> 22) & 0x3ff : 0;
        if (level >= 1 && level <= 15) {
            // Levels 1 to 7 map to 8 - level, so level 3 gives 5. Levels 8 to 15 count as full.
            return level >= 8 ? 8 : Math.max(1, 8 - level);
        }

        if (level == 0 && isFluidBlock(world.getBlockType(x, y, z), lava) && !isFluidBlock(world.getBlockType(x, y + 1, z), lava)) {
            return 8;
        }

        // Reached only for a level above 15, or level 0 under more fluid. Each stacked fluid block
        // above adds one, up to seven, so two blocks above give min(8, 3 + 1) = 4.
        int depth = 1;
        for (int i = 1; i <= 7 && isFluidBlock(world.getBlockType(x, y + i, z), lava); ++i) {
            ++depth;
        }
        return Math.min(8, depth + 1);
    }

    private static boolean isFluidBlock(Material mat, boolean lava) {
        if (mat == null) return false;
        if (lava) {
            return mat == Material.LAVA || mat.name().contains(new String(decryptString("")));
        }
        return mat == Material.WATER || mat == Material.BUBBLE_COLUMN || mat.name().contains(new String(decryptString("")));
    }

    private static boolean isSolidSupport(Material mat) {
        if (mat == null || mat == Material.AIR || mat == Material.CAVE_AIR || mat == Material.VOID_AIR) {
            return false;
        }
        if (!mat.isSolid()) {
            return false;
        }
        String name = mat.name();
        // Solid materials still fail as support when their name contains any of six decoded
        // substrings.
        return !name.contains(new String(decryptString(""))) && !name.contains(new String(decryptString(""))) && !name.contains(new String(decryptString(""))) && !name.contains(new String(decryptString(""))) && !name.contains(new String(decryptString(""))) && !name.contains(new String(decryptString("")));
    }

    private static final double[] zeroFlow = new double[]{0.0, 0.0, 0.0};

    public static double surfaceBuoyancy(WorldCache world, int x, int y, int z, boolean lava, PhysicsMode physics) {
        if (world == null) return 0.0;
        boolean feet = isFluidBlock(world.getBlockType(x, y, z), lava);
        boolean body = isFluidBlock(world.getBlockType(x, y + 1, z), lava);
        // Fluid at the feet but not the body means the entity is at the surface and gets lift.
        // Full submersion gives none for water and a slight sink for lava.
        if (feet && !body) {
            return lava ? 0.02 : 0.04;
        }
        if (feet && body) {
            return lava ? -0.01 : 0.0;
        }
        return 0.0;
    }

    private static byte[] decryptString(String s) {
        byte[] bytes = Base64.getDecoder().decode(s);
        // Placeholder for the 16-byte string key.
        byte[] key = new byte[16];
        for (int i = 0; i < bytes.length; i++) {
            // Each decoded byte is XORed with the key byte at i mod 16, so the key repeats over
            // longer input.
            bytes[i] = (byte) (bytes[i] ^ key[i % key.length]);
        }
        return bytes;
    }
}
