/*
 * Reads a player's game mode and vehicle state through Bukkit, turning null players and API
 * exceptions into null or false. Every mode predicate goes through gameMode, so an unreadable mode
 * makes each of them false.
 */
package anticheat;

import org.bukkit.GameMode;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class PlayerModes {
    private PlayerModes() {}

    public static GameMode gameMode(Player player) {
        if (player == null) return null;
        try {
            return player.getGameMode();
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean isCreativeOrSpectator(Player player) {
GameMode mode=gameMode(player);
return mode==GameMode.CREATIVE||mode==GameMode.SPECTATOR;
    }

    public static boolean isSurvival(Player player) {
GameMode mode=gameMode(player);
return mode==GameMode.SURVIVAL;
    }

    public static boolean isAdventureOrSurvival(Player player) {
        GameMode mode = gameMode(player);
return mode==GameMode.SURVIVAL||mode==GameMode.ADVENTURE;
    }

    public static Entity vehicle(Player player) {
        if (player == null) return null;
        try {
            return player.getVehicle();
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean inVehicle(Player player) {
        if (player == null) return false;
        try {
            // If isInsideVehicle is false or throws, getVehicle is checked as a second source.
            if (player.isInsideVehicle()) return true;
        } catch (Throwable ignored) {
        }
        return vehicle(player) != null;
    }

    public static boolean inVehicle(Entity entity) {
        if (entity == null) return false;
        // Players go to the Player overload. Other entities count as mounted if either vehicle
        // check says so, and as not mounted on any exception.
        if (entity instanceof Player player) return inVehicle(player);
try{
return entity.getVehicle()!=null||entity.isInsideVehicle();
}catch(Throwable ignored){
return false;
}
    }
}
