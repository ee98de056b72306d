/*
 * Listens for vehicle moves and keeps only vehicles whose type name matches one family, ridden
 * first by a player who lacks a bypass permission. Each such move is forwarded to the check
 * registry, BoatFlightCheck and VehicleMoveProcessor. When its own check is enabled and the player
 * is not on mobile, lag-spiking, teleport-exempt or outside survival and adventure, it compares
 * horizontal distance per event against a ceiling that is raised for sprinting, high ping, low TPS
 * and certain blocks underneath. Moves over 125% of the ceiling grow a per-player buffer that
 * triggers an alert past 6, and lighter moves drain it.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.vehicle.VehicleMoveEvent;

public class VehicleMoveCheck implements Listener {

    private final Main plugin;
    private final Map<UUID, MoveState> states;

    /**
     * Ceiling in blocks per move event while not sprinting.
     */
    private static final double BASE_MAX_SPEED = 0.38;
    private static final double SPRINT_MAX_SPEED = 0.46;

    public VehicleMoveCheck(Main plugin) {
        this.plugin = plugin;
        this.states = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onVehicleMove(VehicleMoveEvent event) {
        Vehicle vehicle = event.getVehicle();
        if (vehicle == null) return;

        if (!vehicle.getType().name().contains(new String(decryptString("")))) return;

        List<Entity> passengers = vehicle.getPassengers();
        if (passengers.isEmpty()) return;

        // Get the player to process (primary passenger)
        if (!(passengers.get(0) instanceof Player)) return;
        // Only the first passenger is checked; other riders are ignored.
        Player player = (Player) passengers.get(0);
        if (player.hasPermission(new String(decryptString("")))) return;
        PlayerData data = plugin.getData(player);
        if (data == null) return;

        Location from = event.getFrom();
        Location to = event.getTo();
        // Forwarding happens before the enable and exemption tests, so the other checks see every
        // move even when this speed check is off for the player.
        if (from != null && to != null) {
            // Route through check registry
            if (data.checks() != null) data.checks().dispatchVehicleMove(player, vehicle, from, to);
            // Boat flight detection
            BoatFlightCheck.check(player, data, from, to, plugin);

            VehicleMoveProcessor.process(player, data, from, to);
        }

        if (!plugin.isCheckEnabled(new String(decryptString("")),
                new String(decryptString("")))) return;
        if (data.isMobile()) return;
        if (data.isLagSpiking() || data.isTeleportExempt()) return;

        if (!PlayerModes.isSurvival(player) && player.getGameMode() != GameMode.ADVENTURE) return;

        UUID uuid = player.getUniqueId();
        // Created lazily per UUID; this method only writes it.
        MoveState bdata = states.computeIfAbsent(uuid, k -> new MoveState());

        long now = System.currentTimeMillis();

        double dx = event.getTo().getX() - event.getFrom().getX();
        double dz = event.getTo().getZ() - event.getFrom().getZ();
        // Only horizontal distance is measured; vertical motion is ignored.
        double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);

        double maxSpeed = BASE_MAX_SPEED;
        if (player.isSprinting()) {
            maxSpeed = SPRINT_MAX_SPEED;
        }

        // Allowances add up: sprinting 0.46 + ping 0.05 + TPS 0.05 = 0.56.
        if (data.getPing() > 150) {
            maxSpeed += 0.05;
        }

        if (plugin.getTpsMonitor() != null && plugin.getTpsMonitor().getTPS() < 19.0) {
            maxSpeed += 0.05;
        }

        Location boatLoc = vehicle.getLocation();
        // Samples the block 0.1 below the vehicle's position.
        org.bukkit.block.Block belowBlock = boatLoc.clone().subtract(0, 0.1, 0).getBlock();
        Material below = belowBlock.getType();
        String belowName = below.name();
        if (belowName.contains(new String(decryptString(""))) || belowName.contains(new String(decryptString("")))) {
            // Uses max rather than adding, so on these blocks the ceiling becomes 0.95 whatever
            // the earlier allowances were, e.g. 0.56 becomes 0.95.
            maxSpeed = Math.max(maxSpeed, 0.95);
        }

        // Flags only clear excess: with ceiling 0.38 the trigger is above 0.475.
        if (horizontalSpeed > maxSpeed * 1.25) {
            data.incrementBuffer(new String(decryptString("")), 1.2);
            // If the buffer starts at 0 and grows 1.2 per flagged move, five flags reach 6.0,
            // which is not above 6, so the sixth (7.2) alerts; resetting to 2.5 means three more
            // flags (6.1) alert again.
            if (data.getBuffer(new String(decryptString(""))) > 6.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")),
                                horizontalSpeed, maxSpeed, player.isSprinting()), null);
                data.setBuffer(new String(decryptString("")), 2.5);
            }
        } else {
            // Each clean move drains 0.3, so four clean moves offset one flagged move.
            data.decrementBuffer(new String(decryptString("")), 0.3);
        }

        bdata.setLastSpeed(horizontalSpeed);
        bdata.setLastCheckTime(now);
    }

    private static class MoveState {
        private double lastSpeed;
        private long lastCheckTime;
        public MoveState() { this.lastSpeed = 0; this.lastCheckTime = 0; }
        public double getLastSpeed() { return lastSpeed; }
        public void setLastSpeed(double v) { this.lastSpeed = v; }
        public long getLastCheckTime() { return lastCheckTime; }
        public void setLastCheckTime(long v) { this.lastCheckTime = v; }
    }
    /**
     * Base64-decodes the input and XORs it with a repeating 16-byte key.
     */
    private static byte[] decryptString(String encoded) {
        byte[] enc = java.util.Base64.getDecoder().decode(encoded);
        byte[] key = new byte[16]; // placeholder key
        for (int idx = 0; idx < enc.length; idx++) enc[idx] ^= key[idx % key.length];
        return enc;
    }
}
