package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Player;

/**
 * Simulation-tier boat flight check.
 *
 * <p>Fed by {@link CheckRegistry2#dispatchVehicleMove} with every boat move. While the boat has
 * neither liquid nor a block under it, its vertical velocity is simulated with
 * {@link BoatPhysics#tick} from the last supported move on; the check flags a boat whose height
 * stays above the simulated fall (gliding, hovering or climbing in the air).
 */
public final class BoatFlySimCheck extends Check {

    private static final String NAME = "BoatFlySim";
    private static final String CATEGORY = "movement";
    private static final String BUFFER = "boatflysim";

    private static final double ALERT_BUFFER = 5.0;
    private static final double BASE_TOLERANCE = 0.06;
    private static final long SAMPLE_GAP_MS = 1000L;

    private int airTicks;
    private int rideSamples;
    private double simVx;
    private double simVy;
    private double simVz;
    /** Height the client gained over the simulated fall since the boat left its support. */
    private double offsetY;
    private long lastSample;

    public BoatFlySimCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public String category() {
        return CATEGORY;
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public CheckTier tier() {
        return CheckTier.SIMULATION;
    }

    /** Player ticks only keep the state honest: leaving the boat drops the simulation. */
    @Override
    public void onPostPrediction(TrafficContext ctx) {
        Player player = player();
        if (player == null || data == null) return;
        if (!(PlayerModes.vehicle(player) instanceof Boat)) {
            reset();
            rideSamples = 0;
        }
    }

    public void checkVehicleMove(Player player, Boat boat, Location from, Location to) {
        if (player == null || boat == null || data == null || !LocationUtil.sameWorld(from, to)) return;
        Main plugin = plugin();
        if (plugin == null) return;
        long now = System.currentTimeMillis();
        if (now - lastSample > SAMPLE_GAP_MS) {
            // A gap in the samples breaks the velocity chain.
            reset();
        }
        lastSample = now;
        rideSamples++;

        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();

        if (PlayerModes.isCreativeOrSpectator(player) || data.isTeleportExempt() || data.isVelocityExempt()
                || data.isLagSpiking() || data.getTimeSinceTeleport() < 1000L || rideSamples < 5) {
            sync(dx, dy, dz);
            data.decrementBuffer(BUFFER, 0.3);
            return;
        }
        if (dx * dx + dy * dy + dz * dz > 100.0) {
            // Vehicle teleport, not a move.
            sync(dx, dy, dz);
            return;
        }

        World world = to.getWorld();
        boolean supportedFrom = supported(world, from);
        boolean supportedTo = supported(world, to);
        if (supportedFrom || supportedTo) {
            sync(dx, dy, dz);
            data.decrementBuffer(BUFFER, 0.25);
            return;
        }

        // Airborne: advance the simulated boat one tick.
        double[] next = BoatPhysics.tick(simVx, simVy, simVz, false, false, false, physics(player));
        simVx = next[0];
        simVy = next[1];
        simVz = next[2];
        airTicks++;
        offsetY += dy - simVy;

        double tolerance = BASE_TOLERANCE + Math.min(0.08, Math.max(0, data.getPing() - 80) * 0.0004);
        boolean climbing = dy > 0.02 && airTicks >= 2;
        boolean aboveSimulation = airTicks >= 3 && offsetY > tolerance * 2.0 && dy > simVy + tolerance * 0.5;
        if (!climbing && !aboveSimulation) {
            data.decrementBuffer(BUFFER, 0.1);
            return;
        }

        data.incrementBuffer(BUFFER, climbing ? 1.6 : 1.0 + Math.min(1.0, offsetY));
        if (data.getBuffer(BUFFER) > ALERT_BUFFER) {
            plugin.sendAlert(player, NAME,
                    String.format("dy=%.3f sim=%.3f offset=%.3f air=%d", dy, simVy, offsetY, airTicks), null);
            data.setBuffer(BUFFER, 2.5);
        }
        // The simulated fall goes on; a boat that stays up keeps adding to the offset.
    }

    private void sync(double dx, double dy, double dz) {
        simVx = dx;
        simVy = dy;
        simVz = dz;
        airTicks = 0;
        offsetY = 0.0;
    }

    private void reset() {
        sync(0.0, 0.0, 0.0);
    }

    /** Liquid or any non-air block within the boat's footprint just below it. */
    static boolean supported(World world, Location loc) {
        if (world == null || loc == null) return false;
        double x = loc.getX();
        double y = loc.getY();
        double z = loc.getZ();
        double[] offsets = {-0.7, 0.0, 0.7};
        for (double ox : offsets) {
            for (double oz : offsets) {
                int bx = (int) Math.floor(x + ox);
                int bz = (int) Math.floor(z + oz);
                for (double oy = 0.3; oy >= -0.6; oy -= 0.3) {
                    Material m = world.getBlockAt(bx, (int) Math.floor(y + oy), bz).getType();
                    if (m != null && !m.isAir()) return true;
                }
            }
        }
        return false;
    }

    private PhysicsMode physics(Player player) {
        Main plugin = plugin();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) return PhysicsMode.MODERN;
        ProtocolVersionAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        return profile == null || profile.physics == null ? PhysicsMode.MODERN : profile.physics;
    }
}
