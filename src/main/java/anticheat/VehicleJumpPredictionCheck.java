/*
 * Simulated velocity stays in PlayerData across ticks and is reset from the observed delta
 * whenever the simulation is not valid. accepts filters by vehicle type through the vehicle
 * helper. On a valid tick, predict runs WalkPhysics up to three times, scores each candidate
 * against the actual delta with distance3d, and stores the winner as the next velocity. The
 * tolerance widens with the player's ping variance and is written to the buffer before
 * DeviationReporter computes the deviation.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Predicts ridden-vehicle movement by trying a plain tick and a jumping tick
 * (and, while riding, a tick seeded from the vehicle's own velocity) and
 * keeping whichever lands closest to the actual movement.
 */
public final class VehicleJumpPredictionCheck implements Check2 {

    @Override public MovementDomain domain() { return MovementDomain.VEHICLE; }

    @Override
    public boolean accepts(Player player, PlayerData data,
                            PlayerInput input, PlayerState state) {
        // The vehicle's type name is tested against six decoded fragments, and any single match
        // accepts.
        Entity veh = vehicle(player);
        if (veh == null) return false;
        String type = veh.getType().name();
        return type.contains(new String(decryptString("")))
                || type.contains(new String(decryptString("")))
                || type.contains(new String(decryptString("")))
                || type.contains(new String(decryptString("")))
                || type.contains(new String(decryptString("")))
                || type.contains(new String(decryptString("")));
    }

    @Override
    public DeviationVerdict predict(Player player, PlayerData data,
                                Location from, Location to,
                                PlayerState prevState) {
        double actualDx = to.getX() - from.getX();
        double actualDy = to.getY() - from.getY();
        double actualDz = to.getZ() - from.getZ();
        
        // Resync path: the observed delta seeds the simulated velocity and the verdict predicts
        // exactly the actual movement, so this tick is clean.
        if (!data.isSimValid()) {
            data.setSimVelocity(actualDx, actualDy, actualDz);
            data.setLastSimUpdate(System.currentTimeMillis());
            return DeviationVerdict.clean().withPredicted(actualDx, actualDy, actualDz);
        }

        PhysicsMode mode = lookupPhysics(player, data);
        VehicleSnapshot rider = VehicleSnapshot.capture(player);
        // The grounded flag is true only when the snapshot shows the player riding and the vehicle
        // on the ground; every candidate uses the same flag.
        boolean boardedVehicleGrounded = rider.riding && rider.vehOnGround;
        double vx = data.getSimVelX();
        double vy = data.getSimVelY();
        double vz = data.getSimVelZ();

        // Try both normal and jump prediction, use whichever is closer.
        double[] normalPred = WalkPhysics.tick(vx, vy, vz, boardedVehicleGrounded,
                                                 false, mode);
        double[] jumpPred = WalkPhysics.tick(data.getSimVelX(), data.getSimVelY(),
                                              data.getSimVelZ(), boardedVehicleGrounded,
                                              true, mode);

        double normalErr = distance3d(actualDx - normalPred[0], actualDy - normalPred[1],
                                        actualDz - normalPred[2]);
        double jumpErr = distance3d(actualDx - jumpPred[0], actualDy - jumpPred[1],
                                     actualDz - jumpPred[2]);

        // The comparison is strict, so on an equal error the plain tick wins over the jump tick.
        double[] best = (jumpErr < normalErr) ? jumpPred : normalPred;
        double bestErr = (jumpErr < normalErr) ? jumpErr : normalErr;

        // The third candidate is seeded from the vehicle's own velocity in the snapshot, and it
        // replaces the current best only when its error is strictly smaller.
        if (rider.riding) {
            double[] vehPred = WalkPhysics.tick(rider.vehX, rider.vehY, rider.vehZ,
                                                   boardedVehicleGrounded, false, mode);
            double vehErr = distance3d(actualDx - vehPred[0],
                                         actualDy - vehPred[1],
                                         actualDz - vehPred[2]);
            if (vehErr < bestErr) {
                best = vehPred;
            }
        }

        // Whichever candidate won becomes the stored velocity, so a tick that matched the jump
        // prediction carries that jump into the next tick's seed.
        data.setSimVelocity(best[0], best[1], best[2]);
        data.incrementSimTicks();

        double ping = data.getPingVariance();
        // Ping variance adds up to 0.08 on top of 0.12: a variance of 20 gives 0.12 + 0.04 = 0.16,
        // and anything from 40 upward is capped at a total of 0.20.
        double tol = 0.12 + Math.min(0.08, ping / 500.0);
        data.setBuffer(new String(decryptString("")), tol);

        double deviation = DeviationReporter.reportDeviation(
            best[0], best[1], best[2],
            actualDx, actualDy, actualDz, tol);

        return new DeviationVerdict(deviation, tol,
                               new String(decryptString("")), tol, true)
                .withPredicted(best[0], best[1], best[2]);
    }

    /**
     * Returns null for a null player or one not riding, which makes accepts reject.
     */
    private static Entity vehicle(Player player) {
        if (player == null || !player.isInsideVehicle()) return null;
        return player.getVehicle();
    }

    private static PhysicsMode lookupPhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolVersionAdapter.ProtocolProfile p = plugin.getProtocolVersionAdapter()
                    .getProfile(player, data);
            return (p != null && p.physics != null) ? p.physics : PhysicsMode.MODERN;
        }
        return PhysicsMode.MODERN;
    }

    /**
     * Euclidean length of an error vector; for example, (0.03, 0.04, 0) gives 0.05.
     */
    private static double distance3d(double dx, double dy, double dz) {
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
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
