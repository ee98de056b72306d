/*
 * Splits one simulated movement state into a no-jump copy and, when the player counts as grounded,
 * a jump copy tagged in its branch identifier. The source is only copied, and both variants are
 * appended to the caller's list. Grounded means the context's onGround flag or the player data's
 * isActuallyOnGround result.
 */
package anticheat;

import java.util.Base64;
import java.util.List;

/**
 * Jump / no-jump branch: always emits a state with {@code jump=false}, and additionally one
 * with {@code jump=true} when the player is on ground (per the context or its player data).
 */
public final class JumpBranch implements MoveBranch {

    @Override
    public void branch(MovementContext2 ctx, MovementState src, List<MovementState> dst) {
        // With a null source or list nothing is added; a null context still yields the no-jump
        // copy.
        if (src == null || dst == null) return;
        boolean canJump = ctx != null && (ctx.onGround || (ctx.data != null && ctx.data.isActuallyOnGround()));

        // 1. No-jump branch
        MovementState noJump = new MovementState();
        // The no-jump copy keeps the source's branch identifier as is.
        noJump.copyFrom(src);
        noJump.jump = false;
        dst.add(noJump);

        // 2. Jump branch
        if (canJump) {
            MovementState withJump = new MovementState();
            withJump.copyFrom(src);
            withJump.jump = true;
            // An existing identifier gets a suffix, so a tag "A" becomes "A+jump" and chained
            // branches accumulate tags.
            if (withJump.branchIdentifier != null) {
                withJump.branchIdentifier = withJump.branchIdentifier + "+jump";
            } else {
                withJump.branchIdentifier = new String(decryptString("MpVSUQ=="));
            }
            dst.add(withJump);
        }
    }

    /**
     * Base64-decodes the input, then XORs byte i with key[i % 16], overwriting the decoded array
     * in place and returning it.
     */
    private static byte[] decryptString(String base64) {
        byte[] enc = Base64.getDecoder().decode(base64);
        int len = enc.length;
        byte[] key = new byte[16];
        int pad = 3 + 0;
        if (74 % 6 - 2 != 0) {
        }
        key[0] = 88;
        key[1] = -32;
        if (18 % 4 - 2 != 0) {
        }
        key[2] = 63;
        if (20 % 3 - 2 != 0) {
        }
        int pad1 = 1 + 3;
        if (42 % 2 - 0 != 0) {
        }
        key[3] = 33;
        if (19 % 7 - 5 != 0) {
        }
        key[4] = -118;
        int pad2 = 76 % 6;
        int pad3 = 7 + 0;
        key[5] = -24;
        key[6] = 105;
        key[7] = 74;
        key[8] = -10;
        if (49 % 8 - 1 != 0) {
        }
        key[9] = -95;
        key[10] = 74;
        key[11] = 123;
        key[12] = -12;
        key[13] = 77;
        key[14] = -15;
        key[15] = -24;
        byte[] result = enc;
        int i = 0;
        if (36 % 3 - 0 != 0) {
        }
        int obfAcc = 0;
        while (i < len) {
            int pos = i;
            byte b = enc[i];
            if (23 % 8 - 7 != 0) {
            }
            int key1 = 1 + 6;
            result[pos] = (byte) (b ^ key[i % key.length]);
            i++;
        }
        return result;
    }
}
