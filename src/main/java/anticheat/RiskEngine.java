package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Accumulates the prediction evidence (DeviationEvaluator's CheckResult) of each player into a
 * decaying risk level and decides what the evidence warrants: nothing, a log entry, a setback, or a
 * setback with an alert. Only actionable evidence (confident, over tolerance, good data) adds risk.
 */
public final class RiskEngine {

    public enum RiskAction {
        /** Evidence within tolerance. */
        NONE,
        /** Over tolerance but not actionable, or too little risk yet. */
        LOG,
        /** Enough risk to put the player back. */
        SETBACK,
        /** Sustained risk: setback and alert. */
        ALERT
    }

    private static final RiskEngine INSTANCE = new RiskEngine();

    /** Risk halves every this many nanoseconds without new evidence. */
    private static final double HALF_LIFE_NANOS = 4_000_000_000.0;
    private static final double SETBACK_RISK = 1.5;
    private static final double ALERT_RISK = 4.0;
    /** Risk kept after an alert, so a fresh alert needs fresh evidence. */
    private static final double RISK_AFTER_ALERT = 2.0;
    private static final int SETBACK_SETTLE_TICKS = 2;

    private static final class State {
        double risk;
        long lastNanos;
        CheckResult last;
    }

    private final Map<String, State> states = new ConcurrentHashMap<>();

    private RiskEngine() {}

    public static RiskEngine instance() {
        return INSTANCE;
    }

    /** Adds {@code evidence} to the risk of {@code playerKey} and returns the action it warrants. */
    public RiskAction decide(String playerKey, CheckResult evidence) {
        if (playerKey == null || evidence == null) {
            return RiskAction.NONE;
        }
        State state = states.computeIfAbsent(playerKey, k -> new State());
        synchronized (state) {
            long now = evidence.createdNanos;
            if (state.lastNanos != 0L && now > state.lastNanos) {
                state.risk *= Math.pow(0.5, (now - state.lastNanos) / HALF_LIFE_NANOS);
            }
            state.lastNanos = Math.max(state.lastNanos, now);
            state.last = evidence;

            if (evidence.measuredError <= evidence.toleranceApplied) {
                return RiskAction.NONE;
            }
            if (!evidence.isActionable()) {
                return RiskAction.LOG;
            }
            state.risk += Math.max(0.0, evidence.severity) * evidence.confidence;
            if (state.risk >= ALERT_RISK) {
                return RiskAction.ALERT;
            }
            if (state.risk >= SETBACK_RISK) {
                return RiskAction.SETBACK;
            }
            return RiskAction.LOG;
        }
    }

    /** Carries out {@code action} for the player; {@code location} is the fallback setback target. */
    public void apply(RiskAction action, Player player, PlayerData data, Location location) {
        if (action == null || action == RiskAction.NONE || action == RiskAction.LOG || player == null || data == null) {
            return;
        }
        Main plugin = Main.getInstance();
        if (plugin == null) {
            return;
        }
        if (plugin.isRollbackEnabled() && plugin.getRollbackManager() != null) {
            Location target = data.getPersistentRollbackLocation();
            if (target == null) {
                target = location;
            }
            if (target != null) {
                plugin.getRollbackManager().teleportToSafeLocation(player, data, target, SETBACK_SETTLE_TICKS);
            }
        }
        if (action == RiskAction.ALERT) {
            State state = states.get(player.getUniqueId().toString());
            CheckResult last = null;
            if (state != null) {
                synchronized (state) {
                    last = state.last;
                    state.risk = Math.min(state.risk, RISK_AFTER_ALERT);
                }
            }
            if (last != null) {
                plugin.sendAlert(player, last.checkId, last.explanation, null);
            }
        }
    }

    /** Drops the player's risk when they leave. */
    public void onQuit(String playerKey) {
        if (playerKey != null) {
            states.remove(playerKey);
        }
    }
}
