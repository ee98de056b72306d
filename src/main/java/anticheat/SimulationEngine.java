package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Runs the movement prediction of one move: takes the regime ({@link MovementDomain}), hands
 * the move to the first {@link Check2} predictor of that regime that takes it (Bedrock-only
 * predictors come first, so Bedrock players get the analog-input models), and returns the
 * predictor's {@link DeviationVerdict}. Moves in unknown chunks come back unprotected; moves the
 * exemption snapshot puts outside the model pass with the client's move as the prediction.
 */
public final class SimulationEngine {

    private final Main plugin;
    private final Map<MovementDomain, List<Check2>> predictors = new EnumMap<>(MovementDomain.class);

    public SimulationEngine(Main plugin) {
        this.plugin = plugin;
        register(new BedrockGroundPredictor());
        register(new GroundAirPredictor(this));
        register(new ElytraPredictor());
        register(new ElytraPredictor2());
        register(new LiquidPredictor(false));
        register(new WaterPredictor());
        register(new LiquidPredictor(true));
        register(new LiquidPrediction(true));
        register(new RiptidePredictor());
        register(new RailVehiclePredictionCheck());
        register(new VehicleSimulationCheck());
        register(new VehicleFluidPredictionCheck());
        register(new VehicleJumpPredictionCheck());
        register(new VehicleJumpDashCheck());
        register(new VehicleMovementCheck());
        register(new VehiclePredictor());
        register(new VehiclePredictor2());
    }

    public SimulationEngine() {
        this(null);
    }

    /** Adds a predictor behind those already registered for its domain. */
    public void register(Check2 predictor) {
        if (predictor == null || predictor.domain() == null) return;
        predictors.computeIfAbsent(predictor.domain(), d -> new ArrayList<>()).add(predictor);
    }

    public List<Check2> predictors(MovementDomain domain) {
        List<Check2> list = predictors.get(domain);
        return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
    }

    /** Same as the six-argument form, with the regime chosen by {@link DomainSelector}. */
    public DeviationVerdict calculateMovementDeviation(Player player, Location from, Location to, PlayerData data,
                                                       MovementContext4 exemption) {
        if (data == null) return DeviationVerdict.clean();
        MovementDomain domain = DomainSelector.select(player, data, data.lastTickInput(), data.predicted());
        return calculateMovementDeviation(player, from, to, data, exemption, domain);
    }

    public DeviationVerdict calculateMovementDeviation(Player player, Location from, Location to, PlayerData data,
                                                       MovementContext4 exemption, MovementDomain domain) {
        if (player == null || from == null || to == null || data == null) {
            return DeviationVerdict.clean();
        }
        double ax = to.getX() - from.getX();
        double ay = to.getY() - from.getY();
        double az = to.getZ() - from.getZ();
        if (!Double.isFinite(ax) || !Double.isFinite(ay) || !Double.isFinite(az)
                || (from.getWorld() != null && to.getWorld() != null && !from.getWorld().equals(to.getWorld()))) {
            data.setSimValid(false);
            return DeviationVerdict.clean();
        }

        WorldCache world = data.getWorldCache();
        if (world == null || !world.hasKnownData()
                || !world.isKnownMovement(from.getBlockX(), from.getBlockZ(), to.getBlockX(), to.getBlockZ())) {
            data.setSimVelocity(ax, ay, az);
            return DeviationVerdict.unknownWorld();
        }

        MovementDomain regime = domain != null ? domain : MovementDomain.GROUND_AIR;
        if (outsideModel(data, exemption, regime) || (plugin != null && !plugin.isAnticheatEnabled())) {
            return passThrough(data, ax, ay, az);
        }

        PlayerInput input = data.lastTickInput();
        PlayerState before = data.predicted();
        Check2 predictor = pick(regime, player, data, input, before);
        if (predictor == null && regime != MovementDomain.VEHICLE && regime != MovementDomain.GROUND_AIR) {
            regime = MovementDomain.GROUND_AIR;
            predictor = pick(regime, player, data, input, before);
        }
        if (predictor == null) {
            return passThrough(data, ax, ay, az);
        }

        DeviationVerdict verdict;
        boolean seeding = !data.isSimValid();
        try {
            verdict = predictor.predict(player, data, from, to, before);
            // An invalid state is seeded from this move by the predictor; the next move is judged.
            if (seeding) data.setSimValid(true);
        } catch (RuntimeException e) {
            // A predictor that cannot model this move must not judge it; the next move reseeds.
            data.setSimValid(false);
            return DeviationVerdict.clean().withPredicted(ax, ay, az);
        }
        if (verdict == null) {
            return passThrough(data, ax, ay, az);
        }
        if (regime == MovementDomain.GROUND_AIR && exemption != null && !verdict.isUnprotected()) {
            verdict = allowStepsAndClimbing(player, data, before, exemption, verdict, ax, ay, az);
        }
        return verdict;
    }

    private Check2 pick(MovementDomain domain, Player player, PlayerData data, PlayerInput input, PlayerState before) {
        for (Check2 predictor : predictors(domain)) {
            try {
                if (predictor.accepts(player, data, input, before)) return predictor;
            } catch (RuntimeException ignored) {
                // A predictor that cannot decide does not take the move.
            }
        }
        return null;
    }

    /**
     * Firework and custom launches (outside elytra flight), levitation, a high Speed effect, low
     * TPS and teleports are not modelled.
     */
    private static boolean outsideModel(PlayerData data, MovementContext4 exemption, MovementDomain domain) {
        if (data.isTeleportExempt() || data.isTeleportSettling()) return true;
        if (exemption == null) return false;
        return (exemption.recentFirework() && domain != MovementDomain.ELYTRA)
                || exemption.recentCustomLaunch()
                || exemption.hasLevitation()
                || exemption.highSpeedBoost()
                || exemption.lowTpsMode();
    }

    /** The client's move is taken as the prediction and carried into the next tick. */
    private static DeviationVerdict passThrough(PlayerData data, double ax, double ay, double az) {
        data.setSimVelocity(ax, ay, az);
        data.setLastSimUpdate(System.currentTimeMillis());
        return DeviationVerdict.clean().withPredicted(ax, ay, az);
    }

    /**
     * Near stairs and slabs a grounded player steps up to the step height; near a ladder or vine
     * he climbs or slides at the climb speeds. When the exemption snapshot saw such blocks, a
     * vertical move within those limits is taken as predicted.
     */
    private static DeviationVerdict allowStepsAndClimbing(Player player, PlayerData data, PlayerState before,
                                                          MovementContext4 exemption, DeviationVerdict verdict,
                                                          double ax, double ay, double az) {
        PhysicsMode physics = DeviationReporter.physicsFor(player, data);
        boolean grounded = (before != null && before.onGround) || data.isActuallyOnGround();
        boolean allowed = false;
        if (exemption.nearStairOrSlab() && grounded && ay > 0.0 && ay <= physics.stepHeightOnFoot() + 1.0E-6) {
            allowed = true;
        }
        if (exemption.nearClimbable()) {
            double up = Math.max(physics.ladderUpSpeed, Math.max(physics.vineUpSpeed, physics.scaffoldingUpSpeed));
            if (ay <= up + 1.0E-6 && ay >= -physics.climbVerticalClamp - 1.0E-6) allowed = true;
        }
        if (!allowed || Math.abs(verdict.predictedDy() - ay) < 1.0E-9) return verdict;
        double deviation = DeviationReporter.reportDeviation(verdict.predictedDx(), ay, verdict.predictedDz(),
                ax, ay, az, verdict.toleranceUsed());
        if (deviation >= verdict.deviation()) return verdict;
        data.setSimVelocity(verdict.predictedDx(), ay, verdict.predictedDz());
        return new DeviationVerdict(deviation, verdict.toleranceUsed(), verdict.mode(), verdict.uncertainty(),
                verdict.worldKnown(), verdict.predictedDx(), ay, verdict.predictedDz(), verdict.unprotectedDomain());
    }
}
