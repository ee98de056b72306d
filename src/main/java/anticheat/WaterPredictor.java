/*
 * Predicts a player's next underwater movement and measures how far the actual move strays from
 * it. `predict` takes the from/to displacement and seeds the simulated velocity stored in
 * `PlayerData` when that simulation is not valid. Otherwise it picks a physics mode from the
 * plugin's protocol adapter, samples fluid flow, and runs two solver steps. It keeps the closer
 * step as the next simulated velocity and passes predicted and actual motion, with a ping-based
 * tolerance, to `DeviationReporter`.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Predicts underwater movement by delegating to the shared liquid motion solver.
 */
public final class WaterPredictor implements Check2 {

    /**
     * In this class the solver instance is used only by `accepts`; `predict` calls the static
     * `step` instead.
     */
    private final LiquidPrediction simulator = new LiquidPrediction(false);

    @Override
    public MovementDomain domain() {
        return MovementDomain.WATER;
    }

    @Override
    public boolean accepts(Player current, PlayerData session, PlayerInput input, PlayerState state) {
        return simulator.accepts(current, session, input, state);
    }

    @Override
    public DeviationVerdict predict(Player p, PlayerData data, Location from, Location to, PlayerState state) {
        // Observed per-tick displacement, compared against the simulated velocity below.
        double actualDx = to.getX() - from.getX();
        double actualDy = to.getY() - from.getY();
        double actualDz = to.getZ() - from.getZ();

        // With no valid simulation there is no baseline, so the observed motion seeds it and this
        // tick is never flagged.
        if (!data.isSimValid()) {
            data.setSimVelocity(actualDx, actualDy, actualDz);
            data.setLastSimUpdate(System.currentTimeMillis());
            return DeviationVerdict.clean().withPredicted(actualDx, actualDy, actualDz);
        }

// Resolve water motion profile
        PhysicsMode physics = PhysicsMode.LEGACY_18;
        // Catching `Throwable` means any failure in the lookup leaves `LEGACY_18` in place.
        try {
            Main plugin = Main.getInstance();
            if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
                ProtocolVersionAdapter adapter = plugin.getProtocolVersionAdapter();
                ProtocolVersionAdapter.ProtocolProfile profile = adapter.getProfile(p, data);
                if (profile != null && profile.physics != null) {
                    physics = profile.physics;
                }
            }
        } catch (Throwable ignored) {
        }

// Sample fluid flow at the player's block
        double[] flow = FluidFlowEstimator.estimate(
                data.getWorldCache(),
                from.getBlockX(), from.getBlockY(), from.getBlockZ(),
                false,
                physics);

        // Baseline step, identical to the alternative except that its second flag is `false`
        // rather than the last declared sprint state.
        double[] predicted = LiquidPrediction.step(
                data.getSimVelX(), data.getSimVelY(), data.getSimVelZ(),
                false, false,
                false, false,
                flow, physics, 0);

// Alternative step carrying the previously declared sprint state
        double[] predictedAlt = LiquidPrediction.step(
                data.getSimVelX(), data.getSimVelY(), data.getSimVelZ(),
                false, data.isLastDeclaredSprint(),
                false, false,
                flow, physics, 0);

        double dx = actualDx - predicted[0];
        double dy = actualDy - predicted[1];
        double dz = actualDz - predicted[2];
        double dev = magnitude(dx, dy, dz);

        double dxA = actualDx - predictedAlt[0];
        double dyA = actualDy - predictedAlt[1];
        double dzA = actualDz - predictedAlt[2];
        double devA = magnitude(dxA, dyA, dzA);

        // Keeps whichever candidate matches better: with dev 0.30 and devA 0.05 the alternative
        // wins, and a tie keeps the baseline.
        if (devA < dev) {
            predicted = predictedAlt;
            dev = devA;
        }

        // The chosen prediction, not the reported move, carries forward, so the simulation does
        // not snap to client motion.
        data.setSimVelocity(predicted[0], predicted[1], predicted[2]);
        data.incrementSimTicks();

// Ping-derived wiggle room
        double tolerance = 0.12
                + Math.min(0.1, data.getPingVariance() / 400.0);
        // tolerance is 0.12 plus pingVariance/400, with the extra capped at 0.1. A variance of 20
        // gives 0.17, and 40 or more gives the 0.22 maximum.
        data.setBuffer(
                new String(decryptString("0g3Uyw2GEgdH3vutJ/A=")),
                tolerance);

        // The reporter's return value, not the raw `dev` above, becomes the deviation recorded in
        // the verdict.
        double effDev = DeviationReporter.reportDeviation(
                predicted[0], predicted[1], predicted[2],
                actualDx, actualDy, actualDz,
                tolerance);

        return new DeviationVerdict(
                effDev,
                tolerance,
                new String(decryptString("9gXN+xHIGxBU3vG6")),
                tolerance,
                true)
                .withPredicted(predicted[0], predicted[1], predicted[2]);
    }

    private static double magnitude(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    private static byte[] decryptString(String encoded) {
        // Decodes the Base64 text, then XORs each byte in place with the key, cycling through it
        // with `i % key.length`.
        byte[] enc = java.util.Base64.getDecoder().decode(encoded);
        // 16-byte XOR key (placeholder)
        byte[] key = new byte[16];
        for (int i = 0; i < enc.length; i++) {
            enc[i] = (byte) (enc[i] ^ key[i % key.length]);
        }
        return enc;
    }
}
