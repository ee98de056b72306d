/*
 * Widens the ground and air movement allowance for Bedrock players standing near blocks whose
 * material names match a fixed set of substrings. predict first gets the baseline verdict from
 * GlidePredictor in GROUND mode. When that verdict is protected and player data exists, age
 * samples the surrounding blocks to derive an extra allowance. That allowance is recorded in the
 * player's uncertainty tracker and a buffer, then added to the verdict's tolerance.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class BedrockGroundPredictor implements Check2 {

    /**
     * baseTolerance is the allowance when no sampled block matches or sampling cannot run, and
     * maxTolerance caps the allowance however many blocks match.
     */
    private static final double baseTolerance = 0.012D;
    private static final double maxTolerance = 0.055D;

    @Override
    public MovementDomain domain() {
        return MovementDomain.GROUND_AIR;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState state) {
        return data != null && data.isBedrockPlayer();
    }

    @Override
    public DeviationVerdict predict(Player player, PlayerData data, Location from, Location to,
            PlayerState before) {
        DeviationVerdict verdict = GlidePredictor.predict(player, data, from, to, before,
                GlidePredictor.GlideMode.GROUND);
        // Null or unprotected verdicts pass through untouched, and the null data check must come
        // before the buffer and uncertainty writes below.
        if (verdict == null || verdict.isUnprotected() || data == null) {
            return verdict;
        }
        double extra = age(player, from, to);
        if (extra <= 0.0D) {
            return verdict;
        }
        if (data.uncertainty() != null) {
            // The allowance is recorded twice, once scaled by 0.65 and once in full, so an extra
            // of 0.024 adds entries of 0.0156 and 0.024.
            data.uncertainty().add(new String(decryptString("")), extra * 0.65D, new String(decryptString("")));
            data.uncertainty().add(new String(decryptString("")), extra, new String(decryptString("")));
        }
        // Only the tolerance grows; the uncertainty becomes the larger of the old uncertainty and
        // the new tolerance, and every other verdict field is copied unchanged.
        double tolerance = verdict.toleranceUsed() + extra;
        data.setBuffer(new String(decryptString("")), extra);
        return new DeviationVerdict(verdict.deviation(), tolerance, verdict.mode(),
                Math.max(verdict.uncertainty(), tolerance), verdict.worldKnown(), verdict.predictedDx(),
                verdict.predictedDy(), verdict.predictedDz(), verdict.unprotectedDomain());
    }

    /**
     * Samples 27 points offset by -0.35, 0 or +0.35 horizontally and by -0.45, 0 or +0.45
     * vertically. Each point that falls in a matching block adds 0.006, so one block can count
     * more than once. For example, 3 hits give 0.012 + 0.018 = 0.030, while 8 hits give 0.060,
     * which is capped to 0.055.
     */
    private static double age(Player player, Location from, Location to) {
        if (player == null) {
            return baseTolerance;
        }
        // Position falls back from the destination to the origin to the player's current location.
        Location base = to != null ? to : from != null ? from : player.getLocation();
        if (base == null || base.getWorld() == null) {
            return baseTolerance;
        }
        try {
            // Count complex blocks in a 3x3x3 neighbourhood around the position
            int complex = 0;
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    for (int y = -1; y <= 1; y++) {
                        Block block = base.clone().add(x * 0.35D, y * 0.45D, z * 0.35D).getBlock();
                        if (isComplexBlock(block.getType())) {
                            complex++;
                        }
                    }
                }
            }
            return complex > 0 ? Math.min(maxTolerance, baseTolerance + complex * 0.006D) : baseTolerance;
        } catch (Throwable ignored) {
            return baseTolerance;
        }
    }

    /**
     * Null and air materials never match; any other material matches when its enum name contains
     * any of the decoded substrings.
     */
    private static boolean isComplexBlock(Material type) {
        if (type == null || type.isAir()) {
            return false;
        }
        String name = type.name();
        return name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")))
                || name.contains(new String(decryptString("")));
    }
    /**
     * Base64-decodes the argument, then XORs each byte in place with the key byte at index i
     * modulo 16 and returns that same array.
     */
    private static byte[] decryptString(String base64) {
        byte[] decoded = Base64.getDecoder().decode(base64);
        // XOR key placeholder
        byte[] keyBytes = new byte[16];

        for (int i = 0; i < decoded.length; i++) {
            decoded[i] ^= keyBytes[i % keyBytes.length];
        }
        return decoded;
    }
}
