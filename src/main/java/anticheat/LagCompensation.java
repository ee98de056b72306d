/*
 * Builds an ordered list of candidate locations of an attacked entity for lag-compensated hit
 * checks. Sources are appended in this order: the victim's interpolated location rewound by ping,
 * the attacker's tracked samples and prediction, the victim's ping-matched history, and finally
 * the target's live location. Nulls and entries equal to one already in the list are skipped.
 * victimData supplies PlayerData only when the target is a player.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Gathers candidate positions of an attacked entity from CombatTrackingEngine
 * and PlayerData's ping/history data for lag-compensated hit checks.
 */
public final class LagCompensation {

   private LagCompensation() {
   }

   public static List<Location> compensatedTargetLocations(Entity target, PlayerData attackerData, PlayerData victimData, int ping, long now) {
      List<Location> locations = new ArrayList<>();
      if (target == null || attackerData == null) {
         return locations;
      }

      if (victimData != null) {
         // Ping is converted to 50 ms ticks and may be fractional: 150 ms rewinds 3 ticks from the
         // victim's tick count.
         Location interpolated = victimData.getInterpolatedLocation(victimData.getTickCount() - Math.max(0, ping) / 50.0);
         if (interpolated != null) {
            locations.add(interpolated);
         }
      }

      World world = target.getWorld();
      CombatTrackingEngine combatTrackingEngine = attackerData.getCombatTrackingEngine();
      List<Location> tracked = combatTrackingEngine.compensatedLocations(
         target.getEntityId(), world, attackerData.getTransactionPing(), now);
      for (Location loc : tracked) {
         // contains relies on Location.equals, so only exact duplicates are dropped.
         if (loc != null && !locations.contains(loc)) {
            locations.add(loc);
         }
      }

      if (victimData != null) {
         List<Location> history = victimData.getHistoryForPing(ping);
         for (Location loc : history) {
            if (loc != null && !locations.contains(loc)) {
               locations.add(loc);
            }
         }
      }

      Location live = target.getLocation();
      if (live != null && !locations.contains(live)) {
         locations.add(live);
      }
      return locations;
   }

   public static PlayerData victimData(Entity target, Main plugin) {
      if (target instanceof Player player) {
         return plugin.getData(player);
      }
      return null;
   }
}
