package anticheat;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Shared helpers for enchantment and boost multipliers applied to
 * predicted movement. Centralizes the Depth Strider / Soul Speed
 * lookup so the same bounds are used everywhere.
 */
public final class MovementModifiers {

    private MovementModifiers() {}

    /** Depth Strider level (0..3) on the player's boots. */
    public static int depthStrider(Player player) {
        if (player == null) {
            return 0;
        }
        try {
            ItemStack boots = player.getInventory().getBoots();
            if (boots == null) {
                return 0;
            }
            return Math.max(0, Math.min(3, boots.getEnchantmentLevel(Enchantment.DEPTH_STRIDER)));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Soul Speed level (0..3) on the player's boots; 0 when the
     * profile does not support the mechanic.
     */
    public static int soulSpeed(Player player, ProtocolVersionAdapter.ProtocolProfile profile) {
        if (player == null) {
            return 0;
        }
        if (profile != null && !profile.supportsSoulSpeedMechanic) {
            return 0;
        }
        try {
            ItemStack boots = player.getInventory().getBoots();
            if (boots == null) {
                return 0;
            }
            return Math.max(0, Math.min(3, boots.getEnchantmentLevel(Enchantment.SOUL_SPEED)));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** Soul Speed multiplier (>= 1.0). */
    public static double soulSpeedMultiplier(Player player, ProtocolVersionAdapter.ProtocolProfile profile) {
        int level = soulSpeed(player, profile);
        if (level <= 0) {
            return 1.0D;
        }
        return 1.0D + 0.105D * level + 0.0300D;
    }

    /**
     * Depth Strider horizontal scalar, with the level clamped to 0..3.
     * While swimming each level adds 15 percent, otherwise about a
     * third.
     */
    public static double depthStriderHorizontalScale(int level, boolean swimming, PhysicsMode physics) {
        int clamped = Math.max(0, Math.min(3, level));
        if (clamped <= 0) {
            return 1.0D;
        }
        return swimming ? 1.0D + 0.15D * clamped : 1.0D + 0.33333334D * clamped;
    }

    /**
     * Depth Strider drag relief: multiplier reduced by 0.15 per
     * level (level clamped to 0..3).
     */
    public static double depthStriderDragRelief(int level) {
        int clamped = Math.max(0, Math.min(3, level));
        if (clamped <= 0) {
            return 1.0D;
        }
        return 1.0D - 0.15D * clamped;
    }

    /**
     * Elytra firework-boost factor, decaying with the time since the
     * last boost.
     *
     * @param millisSinceBoost ms since the last firework boost.
     * @return boost factor; 0 for negative input or when the boost
     *         has run out.
     */
    public static double fireworkBoostFactor(long millisSinceBoost) {
        if (millisSinceBoost < 0) {
            return 0.0D;
        }
        if (millisSinceBoost <= 50L) {
            return 1.50D;
        }
        if (millisSinceBoost <= 200L) {
            return 1.20D;
        }
        if (millisSinceBoost <= 500L) {
            return 0.75D;
        }
        if (millisSinceBoost <= 1_200L) {
            return 0.35D;
        }
        if (millisSinceBoost <= 2_500L) {
            return 0.15D;
        }
        return 0.0D;
    }
}
