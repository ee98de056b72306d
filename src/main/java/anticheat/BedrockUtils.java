/*
 * Decides whether a player is on Bedrock, through Floodgate or a version-0 UUID, and turns that
 * into tolerances that checks can apply: a movement bonus near certain blocks, a hitbox expansion
 * from ping, jitter and touch input, and name-based matching of items and client brands. The
 * PlayerData overloads look at the stored Bedrock flag and input mode first and fall back to
 * player-only detection. Every matched name comes from xorDecode at call time. Floodgate calls are
 * wrapped so that a missing or failing Floodgate yields false or UNKNOWN instead of an exception.
 */
package anticheat;

import java.util.Base64;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

/** Bedrock/Geyser detection and tolerance helpers for checks. */
public final class BedrockUtils {
    public static final double MAX_REACH = 4.5;

    private BedrockUtils() {
    }

    public static boolean isBedrockPlayer(Player player) {
        if (player == null) {
            return false;
        }
        // Floodgate's answer wins. The UUID test below runs only when Floodgate says no or can't
        // be reached.
        if (isFloodgateLinked(player))
            return true;
        // Heuristic: a version-0 UUID is treated as a Bedrock player.
        try {
            // Any Throwable from the UUID lookup is treated as "not Bedrock" rather than allowed
            // to reach the calling check.
            return player.getUniqueId().version() == 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isFloodgateLinked(Player player) {
        try {
            // Floodgate is queried only if at least one of the two named plugins is enabled. The
            // catch also covers a Floodgate API that is absent at runtime.
            if (!Bukkit.getPluginManager().isPluginEnabled(
                    new String(xorDecode("")))
                    && !Bukkit.getPluginManager().isPluginEnabled(
                            new String(xorDecode(""))))
                return false;
            return FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** The input mode Floodgate reports for the player; UNKNOWN without Floodgate or for Java players. */
    public static InputMode floodgateInputMode(Player player) {
        try {
            FloodgatePlayer fp = player == null ? null : FloodgateApi.getInstance().getPlayer(player.getUniqueId());
            // The Floodgate input mode is turned to text and parsed, so any value InputMode.parse
            // doesn't recognise is its concern. A null player or an unknown UUID gives UNKNOWN.
            return fp == null ? InputMode.UNKNOWN : InputMode.parse(String.valueOf(fp.getInputMode()));
        } catch (Throwable ignored) {
            return InputMode.UNKNOWN;
        }
    }

    public static boolean isBedrockPlayer(Player player, PlayerData data) {
        // A stored Bedrock flag short-circuits detection. A null or false flag falls through to
        // the live check.
        if (data != null && data.isBedrockPlayer()) {
            return true;
        }
        return isBedrockPlayer(player);
    }

    public static boolean shouldSkipJavaChecks(Player player, PlayerData data) {
        return isBedrockPlayer(player, data);
    }

    public static boolean isBedrockCollisionBlock(Material material) {
        if (material == null) {
            return false;
        }
        // Matching uses substrings of the enum name, so one fragment can cover every material
        // variant whose name contains it.
        String name = material.name();
        return name.contains(new String(xorDecode("")))
                || name.contains(new String(xorDecode("")))
                || name.contains(new String(xorDecode("")))
                || name.contains(new String(xorDecode("")))
                || name.contains(new String(xorDecode("")))
                || name.contains(new String(xorDecode("")))
                || name.contains(new String(xorDecode("")))
                || name.contains(new String(xorDecode("")))
                || name.contains(new String(xorDecode("")))
                || name.contains(new String(xorDecode(""))) || name.contains(new String(xorDecode("")))
                || name.contains(new String(xorDecode("")))
                || name.contains(new String(xorDecode("")))
                || name.contains(new String(xorDecode("")))
                || name.contains(new String(xorDecode("")))
                || name.contains(new String(xorDecode("")));
    }

    public static boolean isNearBedrockCollision(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }
        // Scans a 3×4×3 box of 36 blocks around the block position, from one below to two above,
        // so blocks at head height count too. It returns on the first match.
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 2; y++) {
                for (int z = -1; z <= 1; z++) {
                    World world = loc.getWorld();
                    if (isBedrockCollisionBlock(world
                            .getBlockAt(loc.getBlockX() + x, loc.getBlockY() + y, loc.getBlockZ() + z)
                            .getType())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static double collisionMovementBonus(Location from, Location to) {
        // A flat 0.12 is added when either endpoint is near such a block. Otherwise it adds
        // nothing, so moves away from those blocks get no extra slack.
        return isNearBedrockCollision(from) || isNearBedrockCollision(to) ? 0.12 : 0.0;
    }

    public static double hitboxExpansion(Player player, PlayerData data, int ping, double pingVariance) {
        // Example: ping 250 and variance 40 give 0.20 + min(0.15, 0.10) + min(0.12, 0.10) = 0.40,
        // or 0.52 with touch. Ping from 375 and variance from 48 hit their caps, so the most is
        // 0.59.
        double expansion = 0.20;
        expansion += Math.min(0.15, ping / 2500.0);
        expansion += Math.min(0.12, pingVariance / 400.0);
        if (isTouchLikely(player, data))
            expansion += 0.12;
        return expansion;
    }

    /** Always false. Use isTouchLikely(player, PlayerData) for input-mode detection. */
    public static boolean isTouchLikely(Player player) {
        return false;
    }

    public static boolean isTouchLikely(Player player, PlayerData data) {
        if (data != null) {
            InputMode mode = data.getBedrockInputMode();
            // A known mode decides. Touch widens tolerance, and keyboard/mouse or controller
            // don't.
            if (mode == InputMode.TOUCH)
                return true;
            if (mode == InputMode.KEYBOARD_MOUSE)
                return false;
            if (mode == InputMode.CONTROLLER)
                return false;
        }
        // With no data or an undecided mode, being on Bedrock at all is taken as likely touch.
        // This uses the player-only detection, not the stored flag.
        return isBedrockPlayer(player);
    }

    public static boolean isBedrockBrand(String brand) {
        if (brand == null)
            return false;
        // Locale.ROOT keeps lowercasing the same whatever the server's default locale is, so the
        // substring tests behave the same on every host.
        String lower = brand.toLowerCase(Locale.ROOT);
        return lower.contains(new String(xorDecode("")))
                || lower.contains(new String(xorDecode("")))
                || lower.contains(new String(xorDecode("")));
    }

    /** Items that slow the player while in use (food and matching material names). */
    public static boolean isSlowingUseItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR)
            return false;
        String type = item.getType().name();
        // Any edible item counts. Other items match by a name fragment, or in one case by the
        // exact enum name.
        return item.getType().isEdible()
                || type.contains(new String(xorDecode("")))
                || type.contains(new String(xorDecode("")))
                || type.contains(new String(xorDecode("")))
                || type.contains(new String(xorDecode(""))) || type.contains(new String(xorDecode("")))
                || type.equals(new String(xorDecode("")))
                || type.contains(new String(xorDecode("")))
                || type.contains(new String(xorDecode("")));
    }

    /**
     * XOR decoding helper for obfuscated strings.
     */
    private static byte[] xorDecode(String v) {
        // Base64-decodes the argument, then XORs byte i with key byte i % 16, cycling the 16-byte
        // key over longer input. Callers build Strings from the result with the platform default
        // charset.
        byte[] pk = Base64.getDecoder().decode(v);
        int l = pk.length;
        byte[] xor = new byte[16]; // placeholder key
        xor[0] = 0;
        xor[1] = 0;
        xor[2] = 0;
        xor[3] = 0;
        xor[4] = 0;
        xor[5] = 0;
        xor[6] = 0;
        xor[7] = 0;
        xor[8] = 0;
        xor[9] = 0;
        xor[10] = 0;
        xor[11] = 0;
        xor[12] = 0;
        xor[13] = 0;
        xor[14] = 0;
        xor[15] = 0;
        for (int i = 0; i < l; i++)
            pk[i] = (byte) (pk[i] ^ xor[i % 16]);
        return pk;
    }
}
