package anticheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Tracks firework boost state for Elytra anti-cheat.
 *
 * This tracker:
 * 1. Records the boost start tick and expected duration
 * 2. Compares the player's speed against the expected boost and drag curve
 * 3. Raises a suspicion score when speed stays high longer than expected
 *
 * A 1-firework boost is expected to last 16 ticks (0.8s), 2-firework 22 ticks, 3-fw 28 ticks.
 */
public final class FireworkBoostTracker {

    // Boost acceleration per tick
    private static final double BOOST_ACCEL = 0.15;

    // Expected boost durations in ticks for 1, 2, 3 fireworks
    private static final int FIREWORK_ONE_DURATION   = 16;
    private static final int FIREWORK_TWO_DURATION   = 22;
    private static final int FIREWORK_THREE_DURATION = 28;

    // Maximum theoretical speed during a firework boost
    private static final double MAX_BOOST_SPEED = 4.5;

    // Drag per tick — used to calculate the expected flight curve AFTER the boost ends
    // (velocity falls ~1% per tick).
    private static final double SPEED_DRAG = 0.99;

    // Per-player state
    private final Map<UUID, BoostState> states = new ConcurrentHashMap<>();

    private static class BoostState {
        long   boostStartTick = -1L;
        int    expectedDuration = FIREWORK_ONE_DURATION;
        double initialVelocity = 0.0;
        int    boostTicks = 0;
        boolean hasPhysicalCurve = false;   // speed matched the expected boost curve
        double suspicionScore = 0.0;
    }

    // ── Called when player launches a firework and enters gliding ─────────────────

    /**
     * Called when a GLIDING start is detected.
     *
     * @param player   the player
     * @param data     PlayerData for tick-count reference
     * @param velocity player velocity at the moment of glide start
     */
    public void onGlidingStart(Player player, PlayerData data, Vector velocity) {
        BoostState state = states.computeIfAbsent(player.getUniqueId(), k -> new BoostState());
        state.boostStartTick = data.getTickCount();
        state.initialVelocity = Math.sqrt(velocity.getX() * velocity.getX()
                                         + velocity.getZ() * velocity.getZ());
        state.boostTicks = 0;
        state.hasPhysicalCurve = false;
        state.suspicionScore = 0.0;
        state.expectedDuration = FIREWORK_ONE_DURATION;
    }

    /**
     * Called when player uses a firework item while gliding.
     *
     * @param player    the player
     * @param data      the PlayerData
     * @param fireworks number of fireworks used
     */
    public void onFireworkDetected(Player player, PlayerData data, int fireworks) {
        BoostState state = states.computeIfAbsent(player.getUniqueId(), k -> new BoostState());

        if (state.boostStartTick < 0) {
            // First firework in this gliding session
            state.boostStartTick     = data.getTickCount();
            state.initialVelocity    = horizontalSpeed(player);
            state.boostTicks         = 0;
            state.hasPhysicalCurve   = false;
            state.suspicionScore     = 0.0;
        }

        // Set expected duration based on number of fireworks
        int expected;
        switch (fireworks) {
            case 1: expected = FIREWORK_ONE_DURATION; break;
            case 2: expected = FIREWORK_TWO_DURATION; break;
            case 3: expected = FIREWORK_THREE_DURATION; break;
            default: expected = FIREWORK_ONE_DURATION; break;
        }
        state.expectedDuration = expected;

        // Check expected speed matches actual speed growth
        double expectedBoostSpeed = state.initialVelocity + BOOST_ACCEL * state.expectedDuration;
        double actualSpeed = horizontalSpeed(player);
        if (actualSpeed > expectedBoostSpeed * 0.7 && actualSpeed < expectedBoostSpeed * 1.3) {
            state.hasPhysicalCurve = true;
        } else {
            state.suspicionScore += 0.5;
        }
    }

    /** Called when player interacts with a firework item in any hand. */
    public void onFireworkInteraction(Player player, PlayerData data) {
        if (player == null || data == null) return;

        data.setLastFireworkBoost(System.currentTimeMillis());
        BoostState state = states.computeIfAbsent(player.getUniqueId(), k -> new BoostState());
        if (state.boostStartTick < 0) {
            state.boostStartTick = data.getTickCount();
            state.initialVelocity = horizontalSpeed(player);
            state.boostTicks = 0;
            state.hasPhysicalCurve = false;
            state.suspicionScore = 0.0;
            state.expectedDuration = FIREWORK_ONE_DURATION;
        } else {
            // Additional firework use in the same gliding session extends flight window.
            state.expectedDuration = Math.min(state.expectedDuration + 6, FIREWORK_THREE_DURATION + 6);
            state.boostTicks = Math.max(0, state.boostTicks - 5);
        }
    }

    /**
     * Called each tick while the player is gliding.
     *
     * @param player the player
     * @param data   the PlayerData
     */
    public void onTick(Player player, PlayerData data) {
        BoostState state = states.get(player.getUniqueId());
        if (state == null || state.boostStartTick < 0) return;
        if (!player.isGliding()) {
            // Player stopped gliding — reset
            state.boostStartTick = -1;
            return;
        }

        state.boostTicks++;
        double currentSpeed = horizontalSpeed(player);

        // Boost has run past its expected duration
        if (state.boostTicks > state.expectedDuration + 5) {
            state.suspicionScore += 0.3;
        }

        // Speed above the maximum firework boost speed
        if (currentSpeed > MAX_BOOST_SPEED) {
            state.suspicionScore += 0.4;
        }

        // After the boost, speed should decay by drag from the initial velocity.
        if (state.boostTicks > state.expectedDuration + 5) {
            double expectedSpeed = state.initialVelocity
                    * Math.pow(SPEED_DRAG, state.boostTicks - state.expectedDuration);
            double speedDiff = Math.abs(currentSpeed - expectedSpeed);
            if (speedDiff > 1.5) {
                state.suspicionScore += 0.2;
            }
        }
    }

    /**
     * Advances the tracker by one tick.
     */
    public void update(Player player, PlayerData data) {
        onTick(player, data);
    }

    // ── Queries ―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――

    /**
     * Is this player's current Elytra velocity within the expected firework boost window?
     *
     * Return true if player is in their boost window or no boost is tracked.
     * Return false if boost expired and the suspicion score is too high.
     */
    public boolean isBoostValid(Player player, PlayerData data) {
        BoostState state = states.get(player.getUniqueId());
        if (state == null || state.boostStartTick < 0) return true;

        // Within boost window — always valid
        if (state.boostTicks <= state.expectedDuration + 3) return true;

        // Boost lingering — only valid while suspicion stays low
        return state.suspicionScore < 1.0;
    }

    /** Get the suspicion score for elytra flight without proper firework curve. */
    public double getSuspicionScore(Player player) {
        BoostState state = states.get(player.getUniqueId());
        if (state == null) return 0.0;
        return state.suspicionScore;
    }

    /** Did the player's speed match the expected firework boost curve? */
    public boolean hasPhysicalCurve(Player player) {
        BoostState state = states.get(player.getUniqueId());
        if (state == null) return true;
        return state.hasPhysicalCurve;
    }

    /** Get the number of ticks since the firework boost started. */
    public int getBoostTicks(Player player) {
        BoostState state = states.get(player.getUniqueId());
        if (state == null) return 0;
        return state.boostTicks;
    }

    /** Is the player still in their firework boost window? */
    public boolean isRecentlyBoosted(Player player, int maxTicks) {
        BoostState state = states.get(player.getUniqueId());
        if (state == null || state.boostStartTick < 0) return false;
        return state.boostTicks < maxTicks;
    }

    /** True if current firework boost window is active or recently active. */
    public boolean isInBoostOrGrace(Player player, PlayerData data) {
        if (player == null || data == null) return false;

        BoostState state = states.get(player.getUniqueId());
        if (state != null && state.boostStartTick >= 0) {
            if (state.boostTicks <= state.expectedDuration + 8) return true;
        }
        long now = System.currentTimeMillis();
        return (now - data.getLastFireworkBoost()) < 5000L;
    }

    // ── Helpers ―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――

    private double horizontalSpeed(Player p) {
        Vector v = p.getVelocity();
        return Math.sqrt(v.getX() * v.getX() + v.getZ() * v.getZ());
    }

    public void clear(Player player) {
        states.remove(player.getUniqueId());
    }

    // ── Singleton ―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――

    private static final class InstanceHolder {
        static final FireworkBoostTracker INSTANCE = new FireworkBoostTracker();
    }

    public static FireworkBoostTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }
}
