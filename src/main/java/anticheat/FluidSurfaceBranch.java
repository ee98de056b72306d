/*
 * Expands one previous movement state into candidate next states near a fluid surface. Away from
 * the surface it passes a single copy through. At the surface it runs LiquidPrediction.step for
 * each swimming, sprint and jump combination, then adds an edge candidate and a frost candidate,
 * tagging each in branchIdentifier.
 */
package anticheat;

import java.util.Base64;
import java.util.List;

public final class FluidSurfaceBranch implements MoveBranch {

    @Override public boolean deferTruncation() { return true; }

    @Override
    public void branch(MovementContext2 ctx, MovementState previous,
               List<MovementState> out) {
        // A null previous state or output list adds nothing; a null context, by contrast, still
        // produces the unchanged copy.
        if (previous == null || out == null) return;
        if (ctx == null || !ctx.nearFluidSurface) {
            MovementState same = new MovementState();
            same.copyFrom(previous);
            out.add(same);
            return;
        }
        PhysicsMode phy = (ctx.physics != null) ? ctx.physics : PhysicsMode.MODERN;
        // Swimming is tried both ways only when the context says swimming, so the loops make
        // either 8 or 4 stepped candidates.
        boolean[] swims = ctx.swimming ? new boolean[]{ true, false } : new boolean[]{ false };
        boolean[] spr   = new boolean[]{ ctx.sprinting, !ctx.sprinting };
        boolean[] jmp   = new boolean[]{ false, true };

        for (boolean swimming : swims) {
            for (boolean sprint : spr) {
                for (boolean jump : jmp) {
                    double vy = previous.velY;
                    // A jump adds 0.04 to vertical speed before the liquid step; for example,
                    // -0.08 becomes -0.04.
                    if (jump) vy += 0.04D;
                    double[] s = LiquidPrediction.step(previous.velX, vy, previous.velZ,
                            swimming, sprint, false, true, null, phy, 0);
                    MovementState c = new MovementState();
                    c.copyFrom(previous);
                    c.velX = s[0];
                    c.velY = s[1];
                    c.velZ = s[2];
                    c.jump = jump;
                    c.sprint = sprint;
                    // An existing identifier gets a suffix so chained branches keep their history;
                    // an unlabelled state gets a decoded label instead.
                    c.branchIdentifier = (c.branchIdentifier != null) ? (c.branchIdentifier + "+surface") : new String(decryptString("bDLkR90uNw=="));
                    out.add(c);
                }
            }
        }
        MovementState edge = new MovementState();
        edge.copyFrom(previous);
        // The edge candidate caps rising speed at 0.005 and forces sneak, leaving horizontal speed
        // unchanged.
        edge.velY = Math.min(edge.velY, 0.005D);
        edge.sneak = true;
        edge.branchIdentifier = (edge.branchIdentifier != null) ? (edge.branchIdentifier + "+surface-edge") : new String(decryptString("bDLkR90uN6YKdlcA"));
        out.add(edge);

        MovementState frost = new MovementState();
        frost.copyFrom(previous);
        frost.velY = 0.0D;
        // The frost candidate stops vertical motion, and if either horizontal axis exceeds 0.1 it
        // scales both by 0.6; for example, 0.2 becomes 0.12.
        if (Math.abs(frost.velX) > 0.1D || Math.abs(frost.velZ) > 0.1D) {
            frost.velX *= 0.6D;
            frost.velZ *= 0.6D;
        }
        frost.branchIdentifier = (frost.branchIdentifier != null) ? (frost.branchIdentifier + "+frost") : new String(decryptString("eTX5Usg="));
        out.add(frost);
    }

    private static byte[] decryptString(String b64) {
        byte[] raw = Base64.getDecoder().decode(b64);
        int n = raw.length;
        byte[] k = new byte[]{(byte)31, (byte)71, (byte)150, (byte)33, (byte)188, (byte)77, (byte)82, (byte)139, (byte)111, (byte)18, (byte)48, (byte)101, (byte)129, (byte)208, (byte)154, (byte)107};
        for (int i = 0; i < n; i++) raw[i] ^= k[i % k.length];
        return raw;
    }
}
