/*
 * Predicts ridden-vehicle movement by advancing a per-player simulated velocity with AirPhysics
 * each tick. The simulated velocity is kept in PlayerData between ticks and reseeded from the
 * observed delta whenever the simulation is not valid. accepts restricts the check by vehicle type
 * name, and lookupPhysicsAdapter picks the physics mode, defaulting to MODERN. Each valid tick
 * stores its prediction as the next seed and reports the deviation against a fixed tolerance.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class VehicleSimulationCheck implements Check2 {

    @Override public MovementDomain domain() { return MovementDomain.VEHICLE; }

    @Override
    public boolean accepts(Player player, PlayerData data,
                            PlayerInput input, PlayerState state) {
        Entity veh = player != null && player.isInsideVehicle() ? player.getVehicle() : null;
        // Accepts when the type name contains one decoded fragment but not a second, longer one; a
        // null player or a player who is not riding is rejected.
        return veh != null
            && veh.getType().name().contains(new String(decryptString("queZ")))
            && !veh.getType().name().contains(new String(decryptString("queZw9ML")));
    }

    @Override
    public DeviationVerdict predict(Player player, PlayerData data,
                                Location from, Location to,
                                PlayerState prevState) {
        double actualDx = to.getX() - from.getX();
        double actualDy = to.getY() - from.getY();
        double actualDz = to.getZ() - from.getZ();
        
        // Resync path: the observed delta becomes the simulated velocity with a fresh timestamp,
        // and the verdict mirrors the actual movement, so it is clean.
        if (!data.isSimValid()) {
            data.setSimVelocity(actualDx, actualDy, actualDz);
            data.setLastSimUpdate(System.currentTimeMillis());
            return DeviationVerdict.clean().withPredicted(actualDx, actualDy, actualDz);
        }

        PhysicsMode mode = lookupPhysicsAdapter(player, data);
        VehicleSnapshot rider = VehicleSnapshot.capture(player);
        // The grounded flag is true only when the player is riding and the snapshot reports the
        // vehicle on the ground.
        boolean grounded = rider.riding && rider.vehOnGround;

        double[] predicted = AirPhysics.tick(data.getSimVelX(), data.getSimVelY(),
                                                data.getSimVelZ(), grounded, mode);

        // The stored velocity becomes the prediction, not the observed delta, so the next tick
        // continues from the simulation.
        data.setSimVelocity(predicted[0], predicted[1], predicted[2]);
        data.incrementSimTicks();

        // The tolerance is fixed at 0.11 for every client and ping, unlike the other vehicle
        // checks; it is recorded in the buffer under the decoded key.
        double tol = 0.11;
        data.setBuffer(new String(decryptString("qcez2vQm8lhJNrihEKI=")), tol);

        // The deviation returned by reportDeviation for this tolerance is carried into the verdict
        // together with the predicted vector.
        double deviation = DeviationReporter.reportDeviation(
            predicted[0], predicted[1], predicted[2],
            actualDx, actualDy, actualDz, tol);

        return new DeviationVerdict(deviation, tol,
                               new String(decryptString("ise5")), tol, true)
                .withPredicted(predicted[0], predicted[1], predicted[2]);
    }

    private static PhysicsMode lookupPhysicsAdapter(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        // Any missing link (plugin, adapter, profile or its physics field) falls back to MODERN.
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolVersionAdapter.ProtocolProfile p = plugin.getProtocolVersionAdapter()
                    .getProfile(player, data);
            return (p != null && p.physics != null) ? p.physics : PhysicsMode.MODERN;
        }
        return PhysicsMode.MODERN;
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key.
    private static byte[] decryptString(String b64) {
        byte[] data = Base64.getDecoder().decode(b64);
        byte[] key = "REPLACE_WITH_KEY".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
