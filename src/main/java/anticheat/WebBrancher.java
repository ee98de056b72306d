package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * Web candidate branch: while {@code ctx.inCobweb} is set we clone
 * the previous state and run its velocity through
 * {@link CobwebEffect#apply} for the current physics mode. Outside
 * a cobweb the previous state is passed through unchanged.
 *
 * <p>While {@code ctx.webTicks <= 2} an un-slowed candidate is
 * emitted as well, so the searcher can match motion that did not
 * get the cobweb slowdown.
 */
public final class WebBrancher implements MoveBranch {

    private static final CobwebEffect WEB = new CobwebEffect();

    @Override
    public boolean deferTruncation() {
        return true;
    }

    @Override
    public void branch(MovementContext2 ctx, MovementState previous, List<MovementState> out) {
        if (previous == null || out == null) {
            return;
        }
        if (ctx == null || !ctx.inCobweb) {
            MovementState clone = new MovementState();
            clone.copyFrom(previous);
            out.add(clone);
            return;
        }
        PhysicsMode physics = ctx.physics != null ? ctx.physics : PhysicsMode.MODERN;
        MovementState webbed = new MovementState();
        webbed.copyFrom(previous);
        MovementContext b = new MovementContext(webbed.velX, webbed.velY, webbed.velZ);
        b.onGround = ctx.onGround;
        b.jump = webbed.jump;
        b.sneaking = webbed.sneak;
        WEB.apply(b, physics);
        webbed.velX = b.velX;
        webbed.velY = b.velY;
        webbed.velZ = b.velZ;
        webbed.branchIdentifier = webbed.branchIdentifier != null
                ? webbed.branchIdentifier + "+web" : new String(decryptString("b+QS"));
        out.add(webbed);
        // Also emit an un-slowed sibling while webTicks <= 2.
        if (ctx.webTicks <= 2) {
            MovementState exitClone = new MovementState();
            exitClone.copyFrom(previous);
            exitClone.branchIdentifier = exitClone.branchIdentifier != null
                    ? exitClone.branchIdentifier + "+web-exit" : new String(decryptString("b+QSUBGZfhM="));
            out.add(exitClone);
        }
    }

    // ── String decryption ─────────────────────────────
    private static byte[] decryptString(String encrypted) {
        Base64.Decoder d = Base64.getDecoder();
        byte[] decoded = d.decode(encrypted);
        byte[] k = "REPLACE_WITH_KEY".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < decoded.length; i++) decoded[i] ^= k[i % k.length];
        return decoded;
    }
}
