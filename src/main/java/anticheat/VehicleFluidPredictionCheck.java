/*
 * Predicts ridden-vehicle movement with a simulated velocity that PlayerData keeps between ticks.
 * When the simulation is not valid, predict adopts the observed delta as the velocity and returns
 * a clean verdict. On later ticks it advances the stored velocity with SwimPhysics, using the
 * vehicle's ground flag and an isInFluid test on the starting block, then writes the prediction
 * back. As a result, each tick builds on the previous prediction rather than on observed motion.
 * The deviation is computed by DeviationReporter, and the tolerance is also recorded in the
 * player's buffer.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class VehicleFluidPredictionCheck implements Check2 {

    @Override public MovementDomain domain() { return MovementDomain.VEHICLE; }

    @Override
    public boolean accepts(Player player, PlayerData data,
                            PlayerInput input, PlayerState state) {
        Entity veh = player != null && player.isInsideVehicle() ? player.getVehicle() : null;
        // Accepts only when the player is riding and the vehicle's type name contains the decoded
        // fragment; a null player or a player who is not riding is rejected.
        return veh != null && veh.getType().name().contains(new String(decryptString("")));
    }

    @Override
    public DeviationVerdict predict(Player player, PlayerData data,
                                Location from, Location to,
                                PlayerState prevState) {
        double actualDx = to.getX() - from.getX();
        double actualDy = to.getY() - from.getY();
        double actualDz = to.getZ() - from.getZ();
        
        // Resync path: the observed delta becomes the simulated velocity and the time is stamped,
        // and the verdict's prediction equals the actual movement, so this tick can never deviate.
        if (!data.isSimValid()) {
            data.setSimVelocity(actualDx, actualDy, actualDz);
            data.setLastSimUpdate(System.currentTimeMillis());
            return DeviationVerdict.clean().withPredicted(actualDx, actualDy, actualDz);
        }

        PhysicsMode mode = lookupPhysicsOrDefault(player, data);
        VehicleSnapshot rider = VehicleSnapshot.capture(player);
        // grounded stays false unless the snapshot says the player is riding, in which case it
        // copies the vehicle's own ground flag.
        boolean grounded = false;
        if (rider.riding) grounded = rider.vehOnGround;
        boolean inWater = isInFluid(data, from);

        double[] predicted = SwimPhysics.tick(data.getSimVelX(), data.getSimVelY(),
                                                data.getSimVelZ(), grounded, inWater, mode);

        // The prediction, not the observed delta, is stored, so the next tick starts from it.
        data.setSimVelocity(predicted[0], predicted[1], predicted[2]);
        data.incrementSimTicks();

        // Tolerance is 0.12 when isInFluid passes and 0.15 otherwise; the same value is written to
        // the buffer under the decoded key and used for both verdict tolerance slots.
        double tol = inWater ? 0.12 : 0.15;
        data.setBuffer(new String(decryptString("")), tol);

        // reportDeviation compares the predicted and actual deltas with this tolerance, and its
        // return value becomes the verdict's deviation.
        double deviation = DeviationReporter.reportDeviation(
            predicted[0], predicted[1], predicted[2],
            actualDx, actualDy, actualDz, tol);

        return new DeviationVerdict(deviation, tol,
                               new String(decryptString("")), tol, true)
                .withPredicted(predicted[0], predicted[1], predicted[2]);
    }

    // Checks the block at the feet and the block above it.
    private static boolean isInFluid(PlayerData data, Location from) {
        // Without a world cache or a location there is nothing to inspect, so the result is false.
        if (data == null || data.getWorldCache() == null || from == null) return false;
        
        // Both lookups use the block coordinates of the starting location, so the test reflects
        // where the tick began, not where it ended.
        Material feetMat = data.getWorldCache().getBlockType(from.getBlockX(), from.getBlockY(), from.getBlockZ());
        Material headMat = data.getWorldCache().getBlockType(from.getBlockX(), from.getBlockY() + 1, from.getBlockZ());
        
        // A null material at either height counts as no match, and the feet block is tested before
        // the one above it.
        if (feetMat != null && feetMat.name().contains(new String(decryptString("")))) return true;
        if (headMat != null && headMat.name().contains(new String(decryptString("")))) return true;
        
        return false;
    }

    private static PhysicsMode lookupPhysicsOrDefault(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        // Any missing link (plugin, adapter, profile or its physics field) yields MODERN.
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
