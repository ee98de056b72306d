/*
 * Predicts vehicle moves with BoatPhysics, starting from the simulated velocity stored in
 * PlayerData. The prediction takes into account vehicle ground contact, liquid around the start
 * position and ice beneath it. While the player is riding, a second prediction seeded from the
 * vehicle's own velocity competes, and the closer one is kept. The kept result is written back as
 * the simulated velocity for the next move, so calls must follow move order. Tolerance starts at a
 * base value and widens in liquid or on ice before the deviation is reported. The first call after
 * the simulation is invalid only seeds the velocity from the observed delta.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class VehicleMovementCheck implements Check2 {

    @Override
    public MovementDomain domain() {
        return MovementDomain.VEHICLE;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState state) {
        if (player != null && player.isInsideVehicle()) {
            Entity vehicle = player.getVehicle();
            // Riding a vehicle of any other type rejects outright, without consulting the tracked
            // state.
            if (vehicle != null && vehicle.getType().name().contains(new String(decryptString("")))) {
                return true;
            }
            return false;
        }
        // When Bukkit reports no vehicle, the tracked state flag decides, and a null state
        // rejects.
        return state != null && state.inVehicle;
    }

    @Override
    public DeviationVerdict predict(Player player, PlayerData data,
                                    Location from, Location to, PlayerState before) {
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();

        // The observed delta seeds the stored velocity and the verdict is clean, with no
        // prediction made.
        if (!data.isSimValid()) {
            data.setSimVelocity(dx, dy, dz);
            data.setLastSimUpdate(System.currentTimeMillis());
            return DeviationVerdict.clean().withPredicted(dx, dy, dz);
        }

        PhysicsMode profile = getPhysicsProfile(player, data);
        VehicleSnapshot snap = VehicleSnapshot.capture(player);
        boolean onGround = snap.riding ? snap.vehOnGround : false;
        // Both environment probes sample blocks around the from location, not the destination.
        boolean inWater = isNearLiquid(data, from);
        boolean onIce = isOnIce(data, from);

        double predX = data.getSimVelX();
        double predY = data.getSimVelY();
        double predZ = data.getSimVelZ();

        // Baseline prediction from the velocity carried over from the previous call.
        double[] result = BoatPhysics.tick(predX, predY, predZ, onGround, inWater, onIce, profile);

        // While riding, also simulate from the vehicle's own velocity and keep whichever prediction is closer
        if (snap.riding) {
            double[] altResult = BoatPhysics.tick(snap.vehX, snap.vehY, snap.vehZ, onGround, inWater, onIce, profile);
            // The strict less-than keeps the baseline on a tie.
            double notEx = vectorMagnitude(dx - result[0], dy - result[1], dz - result[2]);

            if (vectorMagnitude(dx - altResult[0], dy - altResult[1], dz - altResult[2]) < notEx) {
                result = altResult;
            }
        }

        data.setSimVelocity(result[0], result[1], result[2]);
        data.incrementSimTicks();

        // Base tolerance of 0.1, plus 0.04 in liquid and 0.03 on ice. Both together give 0.17.
        double uncertainty = 0.1;
        if (inWater) uncertainty += 0.04;
        if (onIce) uncertainty += 0.03;

        data.setBuffer(new String(decryptString("")), uncertainty);

        double dev = DeviationReporter.reportDeviation(
            result[0], result[1], result[2], dx, dy, dz, uncertainty);

        return new DeviationVerdict(dev, uncertainty, new String(decryptString("")), uncertainty, true)
            .withPredicted(result[0], result[1], result[2]);
    }

    /**
     * Scans the three blocks in the column from one below to one above the block position. Any of
     * four name markers counts. A null data, world cache or location returns false.
     */
    private static boolean isNearLiquid(PlayerData data, Location loc) {
        if (data == null || data.getWorldCache() == null || loc == null) return false;
        int bx = loc.getBlockX();
        int by = loc.getBlockY();
        int bz = loc.getBlockZ();
        for (int dy = -1; dy <= 1; dy++) {
            Material m = data.getWorldCache().getBlockType(bx, by + dy, bz);
            if (m != null) {
                String n = m.name();
                if (n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))
                    || n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isOnIce(PlayerData data, Location loc) {
        if (data == null || data.getWorldCache() == null || loc == null) return false;
        int bx = loc.getBlockX();
        int bz = loc.getBlockZ();
        // Probing starts 0.2 below the position and floors it. For example, y = 64.0 gives
        // floor(63.8) = 63, so blocks 63 and 62 are checked. Math.floor also keeps negative
        // heights correct: y = -0.5 gives -1.
        int startY = (int) Math.floor(loc.getY() - 0.2);
        for (int dy = 0; dy <= 1; dy++) {
            Material m = data.getWorldCache().getBlockType(bx, startY - dy, bz);
            if (m != null && m.name().contains(new String(decryptString("")))) return true;
        }
        return false;
    }

    private static PhysicsMode getPhysicsProfile(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) return PhysicsMode.MODERN;
        ProtocolVersionAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        return profile != null && profile.physics != null ? profile.physics : PhysicsMode.MODERN;
    }

    private static double vectorMagnitude(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key
    private static byte[] decryptString(String s) {
        // Malformed Base64 makes the decoder throw IllegalArgumentException. The XOR then
        // overwrites the decoded bytes in place.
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
