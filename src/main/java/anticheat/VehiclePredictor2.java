/*
 * Predicts each tick of movement for a player riding a vehicle whose entity type name contains a
 * fixed text. accepts gates the domain, and predict measures the real displacement from the two
 * locations. It then advances the velocity stored in PlayerData with MotionSimulator, using the
 * vehicle's ground state and a lava check on the blocks at and below the start location. The
 * predicted velocity is written back for the next tick, a margin is recorded in the player's
 * buffer, and the deviation between prediction and reality is turned into a DeviationVerdict.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Vehicle movement predictor.
 */
public final class VehiclePredictor2 implements Check2 {

    @Override
    public MovementDomain domain() { return MovementDomain.VEHICLE; }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState state) {
        // A null player or one not inside a vehicle yields no vehicle, so accepts returns false.
        Entity vehicle =
                (player != null && player.isInsideVehicle()) ? player.getVehicle() : null;
        return vehicle != null && vehicle.getType().name().contains(new String(decryptString("")));
    }

    @Override
    public DeviationVerdict predict(Player player, PlayerData data,
                                    Location from, Location to, PlayerState state) {
        double actualX = to.getX() - from.getX();
        double actualY = to.getY() - from.getY();
        double actualZ = to.getZ() - from.getZ();

        // Without a valid simulation the observed movement becomes the stored velocity and the
        // tick passes cleanly, giving later ticks a starting point.
        if (!data.isSimValid()) {
            data.setSimVelocity(actualX, actualY, actualZ);
            data.setLastSimUpdate(System.currentTimeMillis());
            return DeviationVerdict.clean().withPredicted(actualX, actualY, actualZ);
        }

        PhysicsMode physics = resolvePhysics(player, data);
        VehicleSnapshot vehicle  = VehicleSnapshot.capture(player);
        // Ground contact comes from the vehicle snapshot only while riding; otherwise the vehicle
        // is treated as airborne.
        boolean onGround = vehicle.riding ? vehicle.vehOnGround : false;
        boolean onLava   = isOnLava(data, from);

        // The previous prediction, not the previous real movement, seeds this tick because the
        // predicted velocity is stored below, so the simulation follows its own chain until it is
        // reset.
        double partialX = data.getSimVelX();
        double partialY = data.getSimVelY();
        double partialZ = data.getSimVelZ();

        double[] predicted = MotionSimulator.tick(partialX, partialY, partialZ,
                onGround, onLava, physics);

        data.setSimVelocity(predicted[0], predicted[1], predicted[2]);
        data.incrementSimTicks();

        // Lava gets the tighter margin, 0.14 against 0.18, and the same value fills both margin
        // slots of the verdict.
        double margin = onLava ? 0.14 : 0.18;
        data.setBuffer(new String(decryptString("")), margin);

        double vl = DeviationReporter.reportDeviation(
            predicted[0], predicted[1], predicted[2],
            actualX, actualY, actualZ,
            margin);

        return new DeviationVerdict(vl, margin, new String(decryptString("")), margin, true)
                .withPredicted(predicted[0], predicted[1], predicted[2]);
    }

    /**
     * Returns false when the data, its world cache or the location is missing, and otherwise
     * matches the block type names at the feet and one block below against a fixed text.
     */
    private static boolean isOnLava(PlayerData data, Location from) {
        if (data == null || data.getWorldCache() == null || from == null) return false;
        Material atFeet   = data.getWorldCache().getBlockType(from.getBlockX(), from.getBlockY(), from.getBlockZ());
        Material belowRef = data.getWorldCache().getBlockType(from.getBlockX(), from.getBlockY() - 1, from.getBlockZ());
        return (atFeet   != null && atFeet.name().contains(new String(decryptString(""))))
            || (belowRef != null && belowRef.name().contains(new String(decryptString(""))));
    }

    /**
     * Falls back to MODERN physics when the plugin, its protocol adapter, the profile or the
     * profile's physics is absent.
     */
    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) return PhysicsMode.MODERN;
        ProtocolVersionAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        return (profile != null && profile.physics != null) ? profile.physics : PhysicsMode.MODERN;
    }

    /**
     * Base64-decodes the input and XORs each byte with the key byte at its index modulo 16;
     * malformed Base64 makes the decoder throw IllegalArgumentException.
     */
    private static byte[] decryptString(String base64) {
        byte[] data = Base64.getDecoder().decode(base64);
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
