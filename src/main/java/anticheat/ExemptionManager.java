package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.entity.Player;

/**
 * Whether a player is currently exempt from a kind of check, from the state their PlayerData keeps
 * (teleports, velocity, vehicles, join/idle grace, death) and the player's own state.
 */
public final class ExemptionManager {
    private ExemptionManager() {}

    public enum ExemptionType {
        /** Movement checks (also covers everything ALL covers). */
        MOVEMENT,
        /** Block interaction checks (also covers everything ALL covers). */
        BLOCK,
        /** Every check: the player is not in a state that can be checked at all. */
        ALL
    }

    /** Join/idle grace for block checks, in ms. */
    private static final long BLOCK_GRACE_MS = 1000L;

    public static boolean isPlayerExempt(Player player, ExemptionType type) {
        if (player == null || !player.isOnline() || player.isDead()) {
            return true;
        }
        Main plugin = Main.getInstance();
        PlayerData data = plugin == null ? null : plugin.getData(player);
        if (data == null) {
            return true;
        }
        if (data.isInDeathWindow()) {
            return true;
        }
        if (type == null || type == ExemptionType.ALL) {
            return false;
        }
        switch (type) {
            case MOVEMENT:
                return data.isMovementExempt() || player.isFlying() || player.isInsideVehicle();
            case BLOCK:
                // The server's idea of the player's position is off until a teleport settles.
                return data.isTeleportExempt() || data.isTeleportSettling() || data.isInGracePeriod(BLOCK_GRACE_MS);
            default:
                return false;
        }
    }
}
