package anticheat;

import java.util.Base64;
import java.util.List;

/**
 * Item-use-slow branch: when the player is using an item, the horizontal velocity is
 * recomputed from friction plus an acceleration derived from the movement speed attribute
 * scaled by {@link #ITEM_USE_MOVE_MULTIPLIER}.
 *
 * <p>Produces two to four branches: with and without acceleration, plus an airborne variant
 * when on ground and a non-sprinting variant when sprinting. Without item use the source
 * state is passed through unchanged.
 */
public final class ItemUseSlowBranch implements MoveBranch {

    /**
     * This multiplier is applied only on the ground path, before the friction-based acceleration.
     */
    public static final double ITEM_USE_MOVE_MULTIPLIER = 0.2;

    /**
     * This branch can append up to four states per source.
     */
    @Override
    public boolean deferTruncation() { return true; }

    @Override
    public void branch(MovementContext2 ctx, MovementState src, List<MovementState> dst) {
        // A null src or dst adds nothing.
        if (src == null || dst == null) return;
        // Without a context or item use, exactly one copy is appended, so src itself is never
        // added or mutated.
        if (ctx == null || !ctx.usingItem) {
            MovementState passthrough = new MovementState();
            passthrough.copyFrom(src);
            dst.add(passthrough);
            return;
        }

        boolean onGround = ctx.onGround;
        boolean sprint = ctx.sprinting;
        // A non-positive speed attribute falls back to 0.1.
        double movementSpeed = ctx.movementSpeed > 0 ? ctx.movementSpeed : 0.1D;
        // Output order is with-accel, without-accel, then airborne if on ground, then
        // non-sprinting if sprinting, for two to four entries in total.
        dst.add(applyItemUseSlow(src, onGround, sprint, /*withAccel*/ true, movementSpeed));
        dst.add(applyItemUseSlow(src, onGround, sprint, /*withAccel*/ false, movementSpeed));
        if (onGround) {
            // Also tries a ground state with airborne friction 0.91 and flat acceleration
            // 0.02.
            dst.add(applyItemUseSlow(src, /*onGround*/ false, sprint, true, movementSpeed));
        }
        if (sprint) {
            dst.add(applyItemUseSlow(src, onGround, /*sprint*/ false, true, movementSpeed));
        }
    }

    /** Same as the five-argument form with a movement speed attribute of 0.1. */
    public static MovementState applyItemUseSlow(MovementState src, boolean onGround,
                                                 boolean sprinting, boolean withAccel) {
        return applyItemUseSlow(src, onGround, sprinting, withAccel, 0.1D);
    }

    /**
     * Apply item-use-slow scaling to a single branch state.
     *
     * <p>The new horizontal speed is {@code lastSpeed * friction + accel}, where on ground the
     * friction is 0.546f and the acceleration is
     * {@code attr * (sprinting ? 1.3 : 1) * 0.2 * 0.16277136 / friction^3}, and airborne the
     * friction is 0.91f and the acceleration 0.02. Without {@code withAccel} the acceleration is
     * zero. The direction of the source velocity is kept; a near-zero velocity becomes zero.
     *
     * <p>A {@code <= 0} movement speed attribute falls back to 0.1.
     */
    public static MovementState applyItemUseSlow(MovementState src, boolean onGround,
                                                 boolean sprinting, boolean withAccel, double movementSpeedAttribute) {
        MovementState out = new MovementState();
        // Copying first means every field except velocity and identifier carries over from src.
        out.copyFrom(src);

        double motionX = src.velX;
        double motionZ = src.velZ;
        double moveDir = Math.hypot(motionX, motionZ);
        double speedAttr = movementSpeedAttribute > 0 ? movementSpeedAttribute : 0.1D;

        double friction;
        double accel;
        if (onGround) {
            // This is the float 0.546f widened to double, not the exact decimal.
            friction = 0.5460000157356262D;
            if (sprinting) {
                speedAttr *= 1.3D;
            }
            double moveSpeed = speedAttr * ITEM_USE_MOVE_MULTIPLIER;
            // friction^3 is about 0.1627713, so the ratio is about 1. With attr 0.1 this gives
            // accel of about 0.02, or 0.026 when sprinting.
            accel = moveSpeed * (0.16277136D / (friction * friction * friction));
        } else {
            friction = 0.9100000262260437D;
            accel = 0.02D;
        }
        // Without acceleration the result is pure friction decay of the existing speed.
        if (!withAccel) {
            accel = 0.0D;
        }

        double effSpeed = moveDir * friction + accel;
        // Below 1e-8 no direction can be derived, so velocity becomes zero even when
        // acceleration is set. Example on ground: speed 0.1 with accel 0.02 becomes 0.1*0.546
        // + 0.02 = 0.0746.
        if (moveDir > 1.0e-8D) {
            double normScale = effSpeed / moveDir;
            out.velX = motionX * normScale;
            out.velZ = motionZ * normScale;
        } else {
            out.velX = 0.0D;
            out.velZ = 0.0D;
        }
        // The suffix is appended so the identifier records every branch the state passed
        // through.
        if (out.branchIdentifier != null) {
            out.branchIdentifier = out.branchIdentifier + "+item-slow";
        } else {
            // When there is no prior identifier, a fixed label is used instead.
            out.branchIdentifier = new String(decryptString("xljoOAQ84FKD"));
        }
        return out;
    }

    /**
     * Base64-decodes the input and XORs each byte with a repeating 16-byte key. It writes into the
     * decoded array and returns it. Malformed Base64 makes the decoder throw
     * IllegalArgumentException.
     */
    private static byte[] decryptString(String base64) {
        byte[] enc = Base64.getDecoder().decode(base64);
        int len = enc.length;
        byte[] key = new byte[16];
        key[0] = -81;
        int pad = 2 + 6;
        if (33 % 9 - 6 != 0) {
        }
        key[1] = 44;
        key[2] = -115;
        int pad1 = 5 + 1;
        key[3] = 85;
        key[4] = 41;
        key[5] = 79;
        key[6] = -116;
        key[7] = 61;
        int pad2 = 5 + 3;
        key[8] = -12;
        key[9] = 54;
        key[10] = 55;
        key[11] = 15;
        key[12] = -84;
        key[13] = -2;
        key[14] = 37;
        key[15] = 86;
        int pad3 = 6 + 0;
        if (37 % 7 - 2 != 0) {
        }
        byte[] result = enc;
        int i = 0;
        int obfAcc = 5 + 6;
        while (i < len) {
            result[i] = (byte) (enc[i] ^ key[i % key.length]);
            i++;
        }
        return result;
    }
}
