package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Simulation-tier boat speed check.
 *
 * <p>On every player tick spent in a boat, the boat's horizontal move is compared with
 * {@link BoatPhysics#tick} run from the previous move for the boat's surroundings (water, ground,
 * air): the boat can only add its paddle acceleration to the dragged velocity, and never exceed
 * the top speed of the medium. Ice is left alone (boats on ice are far faster than the model).
 */
public final class BoatSpeedSimCheck extends Check {

    private static final String NAME = "BoatSpeedSim";
    private static final String CATEGORY = "movement";
    private static final String BUFFER = "boatspeedsim";

    /** Forward paddle acceleration of a boat per tick. */
    private static final double PADDLE_ACCEL = 0.04;
    private static final double TOLERANCE = 0.05;
    private static final double ALERT_BUFFER = 6.0;

    private Location lastBoatLocation;
    private double lastVx;
    private double lastVy;
    private double lastVz;
    private int rideTicks;
    private int lastTick = Integer.MIN_VALUE;

    public BoatSpeedSimCheck(PlayerData data) {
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

    @Override
    public void onPostPrediction(TrafficContext ctx) {
        if (data == null) return;
        Main plugin = plugin();
        Player player = player();
        if (plugin == null || player == null) return;
        Entity vehicle = PlayerModes.vehicle(player);
        if (!(vehicle instanceof Boat)) {
            reset();
            return;
        }
        Location current = data.getLastVehicleLocation();
        if (!LocationUtil.sameWorld(current, vehicle.getLocation())) current = vehicle.getLocation();
        if (current == null) return;
        current = current.clone();

        int tick = data.getTickCount();
        Location previous = lastBoatLocation;
        boolean consecutive = tick == lastTick + 1;
        lastBoatLocation = current;
        lastTick = tick;
        rideTicks++;
        if (previous == null || !LocationUtil.sameWorld(previous, current) || !consecutive) {
            lastVx = lastVy = lastVz = 0.0;
            rideTicks = 0;
            return;
        }

        double dx = current.getX() - previous.getX();
        double dy = current.getY() - previous.getY();
        double dz = current.getZ() - previous.getZ();
        double prevVx = lastVx;
        double prevVy = lastVy;
        double prevVz = lastVz;
        lastVx = dx;
        lastVy = dy;
        lastVz = dz;

        if (rideTicks < 10 || PlayerModes.isCreativeOrSpectator(player) || data.isTeleportExempt()
                || data.isVelocityExempt() || data.isLagSpiking() || data.getTimeSinceTeleport() < 1000L
                || data.hasRecentExplosionVelocity()) {
            data.decrementBuffer(BUFFER, 0.3);
            return;
        }
        double h = Math.hypot(dx, dz);
        if (h > 10.0) return; // vehicle teleport

        World world = current.getWorld();
        Surface surface = surface(world, current);
        if (surface == Surface.ICE || surface(world, previous) == Surface.ICE) {
            data.decrementBuffer(BUFFER, 0.3);
            return;
        }
        boolean inWater = surface == Surface.WATER;
        boolean onGround = surface == Surface.GROUND;
        double[] predicted = BoatPhysics.tick(prevVx, prevVy, prevVz, onGround, inWater, false, physics(player));
        double predictedH = Math.hypot(predicted[0], predicted[2]);
        double topSpeed = inWater ? 0.42 : 0.52;

        double ping = Math.min(0.06, Math.max(0, data.getPing() - 80) * 0.0003);
        double allowedStep = predictedH + PADDLE_ACCEL + TOLERANCE + ping;
        double allowedTop = topSpeed + TOLERANCE + ping;
        boolean accelerationTooHigh = h > allowedStep;
        boolean overTopSpeed = h > allowedTop;

        if (!accelerationTooHigh && !overTopSpeed) {
            data.decrementBuffer(BUFFER, 0.2);
            return;
        }
        double excess = Math.max(h - allowedStep, h - allowedTop);
        data.incrementBuffer(BUFFER, (overTopSpeed ? 1.2 : 0.8) + Math.min(1.5, excess * 4.0));
        if (data.getBuffer(BUFFER) >= ALERT_BUFFER) {
            plugin.sendAlert(player, NAME,
                    String.format("h=%.3f pred=%.3f top=%.3f %s", h, predictedH, topSpeed, surface.name().toLowerCase()), null);
            data.setBuffer(BUFFER, 2.5);
        }
    }

    private void reset() {
        lastBoatLocation = null;
        lastVx = lastVy = lastVz = 0.0;
        rideTicks = 0;
        lastTick = Integer.MIN_VALUE;
    }

    private enum Surface { ICE, WATER, GROUND, AIR }

    private static Surface surface(World world, Location loc) {
        if (world == null || loc == null) return Surface.AIR;
        int bx = loc.getBlockX();
        int bz = loc.getBlockZ();
        boolean ground = false;
        for (int oy = 0; oy >= -1; oy--) {
            int by = (int) Math.floor(loc.getY() - 0.05) + oy;
            Material m = world.getBlockAt(bx, by, bz).getType();
            if (m == null || m.isAir()) continue;
            String n = m.name();
            if (n.contains("ICE")) return Surface.ICE;
            if (n.contains("WATER") || m == Material.BUBBLE_COLUMN || m == Material.KELP || m == Material.SEAGRASS) return Surface.WATER;
            if (oy == 0 || m.isSolid()) ground = true;
        }
        return ground ? Surface.GROUND : Surface.AIR;
    }

    private PhysicsMode physics(Player player) {
        Main plugin = plugin();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) return PhysicsMode.MODERN;
        ProtocolVersionAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        return profile == null || profile.physics == null ? PhysicsMode.MODERN : profile.physics;
    }
}
