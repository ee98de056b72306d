/*
 * Predicts the per-tick movement of a player riding a vehicle whose type name contains a string
 * produced by decryptString, and scores the actual move against it. predict advances the simulated
 * velocity in PlayerData by one FallPhysics tick. That tick counts as grounded only when the
 * player is riding and the vehicle is on the ground. It stores the result for the next call and
 * reports the deviation with a fixed tolerance. As with gliding, the first tick seeds the state
 * from the actual move and returns a clean verdict.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Vehicle predictor.
 *
 * <p>Advances the simulated velocity by one vehicle tick and reports the
 * deviation of the actual move from it.</p>
 */
public final class VehiclePredictor implements Check2 {

    @Override public MovementDomain domain() { return MovementDomain.VEHICLE; }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState state) {
        // Only claim the tick when the player rides a vehicle of a matching
        // type; plain off-ground movement stays with the ground/air predictor.
        Entity vehicle = player != null && player.isInsideVehicle() ? player.getVehicle() : null;
        // The match runs on the entity type's enum name, and a player outside a vehicle is never
        // accepted.
        return vehicle != null && vehicle.getType().name().contains(new String(decryptString("")));
    }

    @Override
    public DeviationVerdict predict(Player player, PlayerData data, Location from, Location to, PlayerState before) {
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        // With no prior velocity, the actual move is the baseline, so the verdict's deviation is
        // zero.
        if (!data.isSimValid()) {
            data.setSimVelocity(dx, dy, dz);
            data.setLastSimUpdate(System.currentTimeMillis());
            return DeviationVerdict.clean().withPredicted(dx, dy, dz);
        }
        PhysicsMode phys = resolvePhysics(player, data);

        VehicleSnapshot snapshot = VehicleSnapshot.capture(player);
        // A snapshot taken while not riding always counts as airborne, whatever its ground flag
        // says.
        boolean onGround = snapshot.riding && snapshot.vehOnGround;
        double[] next = FallPhysics.tick(data.getSimVelX(), data.getSimVelY(), data.getSimVelZ(),
                onGround, phys);
        // The simulated velocity carries on from the prediction, not from the actual move.
        data.setSimVelocity(next[0], next[1], next[2]);
        data.incrementSimTicks();
        // The same fixed 0.16 serves as the buffer value, as reportDeviation's tolerance and as
        // both tolerance fields of the verdict.
        double tolerance = 0.16;
        data.setBuffer(new String(decryptString("")), tolerance);
        double score = DeviationReporter.reportDeviation(next[0], next[1], next[2], dx, dy, dz, tolerance);
        return new DeviationVerdict(score, tolerance, new String(decryptString("")),
                tolerance, true).withPredicted(next[0], next[1], next[2]);
    }

    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) {
            return PhysicsMode.MODERN;
        }
        ProtocolVersionAdapter.ProtocolProfile profile =
                plugin.getProtocolVersionAdapter().getProfile(player, data);
        // Unlike the elytra resolver, this one also falls back to MODERN when the profile's
        // physics is null.
        return profile != null && profile.physics != null ? profile.physics : PhysicsMode.MODERN;
    }

    private static byte[] decryptString(String s) {
        // The same decoder as the elytra predictor: Base64 followed by an XOR with a 16-byte key
        // that repeats.
        byte[] b = Base64.getDecoder().decode(s);
        int len = b.length;
        byte[] k = new byte[] {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 // placeholder key
        };
        for (int i = 0; i < len; i++) b[i] = (byte) (b[i] ^ k[i % 16]);
        return b;
    }

}
