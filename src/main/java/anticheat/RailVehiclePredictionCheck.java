/*
 * Predicts one tick of a ridden rail vehicle's movement and measures how far the actual from-to
 * delta strays from it. accepts gates the check on the vehicle's type name. predict seeds
 * RailSimulation from the previous state's velocity and the rail under the vehicle, using a
 * physics mode chosen by lookupPhysicsProfile. Unlike the other vehicle checks here, it stores no
 * simulated velocity in PlayerData, so each tick is judged independently of earlier predictions.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class RailVehiclePredictionCheck implements Check2 {

    @Override
    public MovementDomain domain() { return MovementDomain.VEHICLE; }

    @Override
    public boolean accepts(Player player, PlayerData data,
                            PlayerInput input, PlayerState state) {
        // When the player is null or not riding, the answer falls back to the prior state's
        // inVehicle flag, so a tick right after leaving the vehicle can still be accepted; a null
        // state gives false.
        if (player == null || !player.isInsideVehicle()) {
            return state != null && state.inVehicle;
        }
        Entity veh = player.getVehicle();
        if (veh == null) return false;
        // Upper-casing with Locale.ROOT keeps the substring match against the decoded fragment
        // independent of the server's default locale.
        String type = veh.getType().name().toUpperCase(Locale.ROOT);
        return type.contains(new String(decryptString("MkFnCkb6/PU=")));
    }

    @Override
    public DeviationVerdict predict(Player player, PlayerData data,
                                Location from, Location to,
                                PlayerState prevState) {
        // Missing inputs give a clean verdict with no predicted vector attached rather than
        // throwing.
        if (player == null || data == null || from == null || to == null) {
            return DeviationVerdict.clean();
        }
        
        PhysicsMode mode = lookupPhysicsProfile(player, data);
        
        // Seed from the previous state's velocity, or rest if there is none.
        double vx = prevState != null ? prevState.velX : 0;
        double vy = prevState != null ? prevState.velY : 0;
        double vz = prevState != null ? prevState.velZ : 0;
        
        // A null vehicle is handed to railUnder when the player is no longer riding;
        // RailSimulation decides what rail that yields.
        Entity vehicle = player.isInsideVehicle() ? player.getVehicle() : null;
        RailSimulation.Rail rail = RailSimulation.railUnder(vehicle);
        
        double[] predicted = RailSimulation.tick(
                vx, vy, vz,
                data.isActuallyOnGround(),
                mode,
                rail,
                false
        );
        
        double actualDx = to.getX() - from.getX();
        double actualDy = to.getY() - from.getY();
        double actualDz = to.getZ() - from.getZ();
        
        // The error vector is actual minus predicted, and the deviation is its Euclidean length:
        // an error of (0.06, 0, 0.08) gives 0.1, which is under the 0.12 tolerance.
        double devX = actualDx - predicted[0];
        double devY = actualDy - predicted[1];
        double devZ = actualDz - predicted[2];
        double deviation = Math.sqrt(devX * devX + devY * devY + devZ * devZ);
        
        // Bedrock players get 0.20 instead of 0.12, and the same value fills both tolerance slots
        // of the verdict.
        double tol = data.isBedrockPlayer() ? 0.20 : 0.12;
        return new DeviationVerdict(deviation, tol,
                               new String(decryptString("CW1BJmbXyw==")), tol, true)
                .withPredicted(predicted[0], predicted[1], predicted[2]);
    }

    private static PhysicsMode lookupPhysicsProfile(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        // Any missing link (plugin, adapter, profile or its physics field) falls back to MODERN,
        // so a mode is always returned.
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) {
            return PhysicsMode.MODERN;
        }
        ProtocolVersionAdapter adapter = plugin.getProtocolVersionAdapter();
        ProtocolVersionAdapter.ProtocolProfile profile = adapter.getProfile(player, data);
        return (profile != null && profile.physics != null)
                ? profile.physics
                : PhysicsMode.MODERN;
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
