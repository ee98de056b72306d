/*
 * Predicts each vehicle move by simulating three candidate ticks from the simulated velocity
 * stored in PlayerData: plain, jump, and jump plus dash. It keeps whichever candidate lands
 * closest to the observed delta. accepts limits the check to players riding a vehicle whose type
 * name contains a decoded marker. predict reads the stored velocity and writes the chosen
 * candidate back, so successive calls must arrive in move order. The first call after the
 * simulation is invalid only seeds it from the observed move.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class VehicleJumpDashCheck implements Check2 {

    @Override
    public MovementDomain domain() {
        return MovementDomain.VEHICLE;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState state) {
        // With a null player or no vehicle this yields null, so accepts returns false.
        Entity vehicle = player != null && player.isInsideVehicle() ? player.getVehicle() : null;
        return vehicle != null && vehicle.getType().name().contains(new String(decryptString("")));
    }

    @Override
    public DeviationVerdict predict(Player player, PlayerData data,
                                    Location from, Location to, PlayerState before) {
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();

        // The observed delta becomes the stored velocity and the verdict is clean, so there is no
        // deviation to judge until the next call.
        if (!data.isSimValid()) {
            data.setSimVelocity(dx, dy, dz);
            data.setLastSimUpdate(System.currentTimeMillis());
            return DeviationVerdict.clean().withPredicted(dx, dy, dz);
        }

        PhysicsMode profile = getPhysicsProfile(player, data);
        VehicleSnapshot snap = VehicleSnapshot.capture(player);
        // When not riding, the vehicle is treated as airborne in every candidate.
        boolean onGround = snap.riding ? snap.vehOnGround : false;

        double predX, predY, predZ;

        // Simulate plain, jump and jump+dash ticks and keep the one closest to the actual movement
        double[] noDashNoJump = DashPhysics.tick(data.getSimVelX(), data.getSimVelY(), data.getSimVelZ(), onGround, false, false, profile);
        double[] withJump = DashPhysics.tick(data.getSimVelX(), data.getSimVelY(), data.getSimVelZ(), onGround, true, false, profile);
        double[] withDash = DashPhysics.tick(data.getSimVelX(), data.getSimVelY(), data.getSimVelZ(), onGround, true, true, profile);

        // The strict comparisons let ties keep the earlier candidate, in the order plain, jump,
        // dash. For example, distances 0.05, 0.05 and 0.02 select dash.
        double bestDist = vectorLength(dx - noDashNoJump[0], dy - noDashNoJump[1], dz - noDashNoJump[2]);
        double[] best = noDashNoJump;

        double d1 = vectorLength(dx - withJump[0], dy - withJump[1], dz - withJump[2]);
        if (d1 < bestDist) { bestDist = d1; best = withJump; }

        double d2 = vectorLength(dx - withDash[0], dy - withDash[1], dz - withDash[2]);
        if (d2 < bestDist) { best = withDash; }

        predX = best[0];
        predY = best[1];
        predZ = best[2];

        // The chosen candidate, not the observed delta, becomes the basis for the next tick.
        data.setSimVelocity(predX, predY, predZ);
        data.incrementSimTicks();

        // The fixed tolerance of 0.13 is used both as the stored buffer value and in the deviation
        // report.
        double uncertainty = 0.13;
        data.setBuffer(new String(decryptString("")), uncertainty);

        double dev = DeviationReporter.reportDeviation(predX, predY, predZ, dx, dy, dz, uncertainty);

        return new DeviationVerdict(dev, uncertainty, new String(decryptString("")), uncertainty, true)
            .withPredicted(predX, predY, predZ);
    }

    private static PhysicsMode getPhysicsProfile(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        // Falls back to MODERN physics when the plugin, its adapter, the profile or the profile's
        // physics is missing.
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) return PhysicsMode.MODERN;
        ProtocolVersionAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        return profile != null && profile.physics != null ? profile.physics : PhysicsMode.MODERN;
    }

    private static double vectorLength(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key
    private static byte[] decryptString(String s) {
        // The Base64 decoder throws IllegalArgumentException on malformed input, and the XOR then
        // rewrites the decoded array in place.
        byte[] bytes = Base64.getDecoder().decode(s);
        int length = bytes.length;
        // placeholder key
        byte[] key = new byte[16];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
        }
        return bytes;
    }
}
