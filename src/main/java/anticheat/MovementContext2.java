/*
 * Holds every input for one movement evaluation in public mutable fields, so a single instance can
 * be refilled for each move instead of being reallocated.
 */
package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Mutable, reusable holder of per-movement inputs.
 */
public final class MovementContext2 {

    public Player player;
    public PlayerData data;
    public PhysicsMode physics;
    public DeviationReporter.Environment env;
    public WorldCache world;
    public Location from;
    public Location to;
    public boolean onGround;
    public boolean inWater;
    public boolean sneaking;
    public boolean sprinting;
    public float baseYaw;
    public double skipThreshold;
    public int maxYawCandidates;
    public int maxStarts;
    public boolean budgetDegraded;
    public WorldCache secondaryWorld;
    public boolean dualStateActive;

    public double movementSpeed;
    public boolean nearFluidSurface;
    public boolean swimming;
    public boolean inCobweb;
    public boolean usingItem;
    public double fluidSurfaceY;
    public SearchBudget budget;

    public int expandedCandidateLimit;
    public int webTicks;

    /**
     * Only movementSpeed gets a non-default value here; skipThreshold, maxYawCandidates and
     * maxStarts stay at 0 until reset() is called.
     */
    public MovementContext2() {
        movementSpeed = 0.1;
    }

    /** Clears the context for reuse. */
    public void reset() {
        player = null;
        data = null;
        physics = null;
        env = null;
        world = null;
        from = null;
        to = null;
        onGround = false;
        inWater = false;
        sneaking = false;
        sprinting = false;
        baseYaw = 0.0f;
        skipThreshold = 0.03;
        maxYawCandidates = 2;
        maxStarts = 4;
        budgetDegraded = false;
        secondaryWorld = null;
        dualStateActive = false;
        budget = null;

        movementSpeed = 0.1;
        nearFluidSurface = false;
        swimming = false;
        inCobweb = false;
        usingItem = false;
        fluidSurfaceY = 0.0;
        expandedCandidateLimit = 0;
        webTicks = 0;
    }

}
