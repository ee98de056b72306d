/*
 * Judges upward movement on a climbable block against a per-kind climb speed. When the client
 * rises faster, it adds to a per-player buffer, and once the buffer reaches MAX_BUFFER it alerts
 * and rolls the player back to a stored climb entry point. onPostPrediction first runs a chain of
 * exemptions, then builds from/to locations out of the traffic context and resolves the climb kind
 * through ClimbResolver. It filters out jump arcs and verified step-ups before comparing speeds.
 * Buffers and the entry location live in PlayerData, so they persist across ticks and are shared
 * with rollbackClimb and findClimbFeetLocation.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Simulation-tier climb check.
 *
 * <p>Compares the client's upward displacement while climbing with the vanilla
 * climb speed for the resolved climbable kind and rolls the player back to the
 * climb entry point once the buffer fills.
 */
public final class ClimbSimulationCheck extends Check {

    private static final String SIMULATION_NAME = "FastClimbSim";
    /**
     * Buffer level at which an alert is sent and rollback runs; afterwards the buffer is set back
     * to 1.0 rather than cleared.
     */
    private static final double MAX_BUFFER = 4.0;
    private static final double ONE = 1.0;
    /**
     * allowedVariance starts at TOLERANCE_BASE and gains 0.1 per unit of clamped uncertainty,
     * capped at TOLERANCE_MAX, so the cap is reached at norm 0.25 (0.025 + 0.025 = 0.05).
     */
    private static final double TOLERANCE_BASE = 0.025;
    private static final double TOLERANCE_MAX = 0.05;

    public ClimbSimulationCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decryptString(""));
    }

    @Override
    public String category() {
        return new String(decryptString(""));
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
        if (ctx == null || data == null) return;
        Main plugin = plugin();
        if (plugin == null) return;
        // The check goes on if either enabled lookup returns true; both must be off for it to
        // skip.
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString(""))) &&
            !plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        if (!SimulationGate.simulationAllowed(plugin)) return;

        Player player = player();
        if (player == null || !player.isOnline()) return;
        // Each exempt case below calls decrementBuffer with 0.6 and returns, so earlier suspicion
        // keeps being reduced while the player is exempt.
        if (ctx.unprotectedDomain() != ProtectionDomain.NONE || !ctx.worldKnown()) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            return;
        }
        if (PlayerModes.isCreativeOrSpectator(player) || PlayerModes.inVehicle(player) || player.isInsideVehicle()) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            return;
        }
        if (player.isGliding() || player.isRiptiding() || player.isFlying() || player.getAllowFlight()) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            return;
        }
        if (player.isSwimming() || data.isLastKnownSwimming()) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            return;
        }
        // Levitation is not covered by the climb model
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            return;
        }
        if (data.isMovementExempt() || data.isVelocityExempt() || data.isLagSpiking() || data.isTeleportExempt()) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            return;
        }
        if (data.isInGracePeriod(2000L)) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            return;
        }
        // Unlike the exemptions above, this early return leaves the buffer untouched.
        if (data.getTimeSinceTeleport() < 400L || data.getTicksSinceVelocity() < 6) {
            // Too soon after a teleport or velocity
            return;
        }

        Location from = null;
        Location to = null;
        // from is built only when the pre-move state is initialized; both ends use the player's
        // current world, and a missing end returns without touching the buffer.
        if (ctx.before() != null && ctx.before().initialized && player.getWorld() != null) {
            from = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
        }
        if (ctx.input() != null && player.getWorld() != null) {
            to = new Location(player.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z());
        }
        if (from == null || to == null) return;

        double clientDy = ctx.clientDy();
        // Level and downward ticks use the larger 0.9 decrement.
        if (clientDy <= 0.0) {
            // Only handle upward movement here.
            data.decrementBuffer(new String(decryptString("")), 0.9);
            return;
        }

        WorldCache cache = data.getWorldCache();
        // This asks the player's own WorldCache for known data, separately from the
        // ctx.worldKnown() test above.
        boolean worldKnown = cache != null && cache.hasKnownData();
        if (!worldKnown) {
            data.decrementBuffer(new String(decryptString("")), 0.6);
            return;
        }

        PhysicsMode physics = resolvePhysics(player, data);
        ClimbResolver.ClimbKind kindFrom = ClimbResolver.resolve(cache, from, true);
        ClimbResolver.ClimbKind kindTo = ClimbResolver.resolve(cache, to, true);
        // The kind at the start position wins; the end position is used only when the start is not
        // climbable.
        ClimbResolver.ClimbKind kind = kindFrom != ClimbResolver.ClimbKind.NONE ? kindFrom : kindTo;
        boolean climbing = kind != ClimbResolver.ClimbKind.NONE;
        // Any Throwable from isClimbing is ignored, leaving climbing as resolved from the cache.
        try {
            climbing = climbing || player.isClimbing();
        } catch (Throwable ignored) {}
        if (!climbing) {
            data.decrementBuffer(new String(decryptString("")), 0.9);
            // Clear the stale entry location once the player has left the climbable
            if (data.getGroundTicks() > 2 || data.getAirTicks() > 40) {
                data.clearClimbEntryLocation();
            }
            return;
        }
        // When only isClimbing reported climbing, the speed model falls back to the ladder kind.
        if (kind == ClimbResolver.ClimbKind.NONE) kind = ClimbResolver.ClimbKind.LADDER;

        // Sets a named buffer to 10.0 on every climbing tick, before any of the filters below run.
        data.setBuffer(new String(decryptString("")), 10.0);

        // Track the climb entry point; rollback returns the player there.
        if (from != null) {
            Location stored = data.getClimbEntryLocation();
            // onGround holds if the prior reference state was on ground, the player has been
            // airborne at most 3 ticks, or has any ground ticks.
            boolean onGround = (ctx.beforeRef() != null && ctx.beforeRef().onGround)
                    || data.getAirTicks() <= 3
                    || data.getGroundTicks() > 0;
            // An absent entry is set from this tick's start in either case; a stored one moves
            // only when from is more than 0.05 below it, e.g. a stored y of 64.0 is replaced by
            // 63.94 but not by 63.96.
            if (stored == null && onGround) {
                // No entry yet: pin the entry floor here.
                data.setClimbEntryLocation(from);
            } else if (stored != null && from.getY() < stored.getY() - 0.05) {
                // Only advance the entry floor when the player has moved clearly below
                // their established floor.
                data.setClimbEntryLocation(from);
            } else if (stored == null) {
                data.setClimbEntryLocation(from);
            }
        }

        // Expected per-tick rise for this climbable kind under the physics mode chosen by
        // resolvePhysics.
        double canonicalUp = ClimbResolver.upSpeed(kind, physics);

        // Vanilla jump arcs and small jumps are not judged as climb speed
        if (matchesVanillaJumpStep(clientDy)
                || (data.getJumpTicks() <= 2 && clientDy <= jumpBoostAllowance(player) + 0.3)) {
            data.decrementBuffer(new String(decryptString("")), 0.9);
            return;
        }

        // Verified step-ups are legitimate
        boolean beforeOnGround = ctx.beforeRef() != null && ctx.beforeRef().onGround;
        boolean afterOnGround = ctx.afterRef() != null && ctx.afterRef().onGround;
        // Horizontal deltas come from the from/to locations while the vertical one is clientDy; a
        // verified step drains 1.0, the most of any branch.
        if (StepVerifier.isVerifiedStep(data, from, to, to.getX() - from.getX(), clientDy, to.getZ() - from.getZ(), beforeOnGround, afterOnGround)) {
            data.decrementBuffer(new String(decryptString("")), 1.0);
            return;
        }

        // Tolerance grows with the vertical uncertainty
        double uncertainty = data.getBuffer(new String(decryptString("")));
        // Takes the larger of a stored buffer value and the model's vertical uncertainty; the
        // result is then clamped to [0, 0.5].
        if (data.uncertainty() != null) {
            uncertainty = Math.max(uncertainty, data.uncertainty().vertical());
        }
        // Example: canonicalUp 0.2 and uncertainty 0.1 give norm 0.1, allowedVariance 0.025 + 0.01
        // = 0.035, and upperBound 0.235.
        double norm = Math.min(Math.max(0.0, uncertainty), 0.5);
        double allowedVariance = TOLERANCE_BASE + norm * 0.1;
        if (allowedVariance > TOLERANCE_MAX) allowedVariance = TOLERANCE_MAX;
        double upperBound = canonicalUp + allowedVariance;

        if (clientDy <= upperBound) {
            data.decrementBuffer(new String(decryptString("")), 0.9);
            return;
        }

        // Over the cap: add to the buffer, more for a larger excess
        double excess = (clientDy - upperBound);
        // Example: upperBound 0.235 and clientDy 0.4 give excess 0.165, delta 1 + 0.825 = 1.825,
        // plus 1.0 since excess ≥ 0.1, so 2.825. One tick adds at most 3.5, so a single tick
        // cannot reach MAX_BUFFER from an empty buffer.
        double deltaBuffer = 1.0 + Math.min(1.5, (excess * 5.0));
        if (excess >= 0.1) deltaBuffer += 1.0; // egregious

        data.incrementBuffer(new String(decryptString("")), deltaBuffer);
        double bufferValue = data.getBuffer(new String(decryptString("")));
        if (bufferValue >= MAX_BUFFER) {
            // grade picks one of three labels: one for clientDy ≥ 0.9, one for clientDy within
            // 0.03 of 0.2872, and a third otherwise.
            String grade = clientDy >= 0.9 ? new String(decryptString("")) :
                    (Math.abs(clientDy - 0.2872) <= 0.03 ? new String(decryptString("")) : new String(decryptString("")));
            
            plugin().sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), clientDy, upperBound, kind.name().toLowerCase(), grade), null);
            // Setting 1.0 instead of 0 means a repeat offence within a few ticks reaches the limit
            // sooner.
            data.setBuffer(new String(decryptString("")), 1.0);
            rollbackClimb(player, data, from, to);
        }
    }

    /**
     * Does nothing unless rollback is enabled and a rollback manager exists. The target is the
     * stored entry location, else a copy of from, else the player's current location; it is then
     * replaced by a feet position when one is found.
     */
    private void rollbackClimb(Player player, PlayerData data, Location from, Location to) {
        Main plugin = plugin();
        if (plugin == null || !plugin.isRollbackEnabled() || plugin.getRollbackManager() == null) return;
        
        Location target = data.getClimbEntryLocation();
        if (target == null && from != null) target = from.clone();
        if (target == null) target = player.getLocation();

        // Find the climb feet position below the target.
        Location feet = findClimbFeetLocation(player, data, target);
        if (feet != null) {
            target = feet;
        }

        // Freeze the player at the new anchor and store it as the entry point.
        data.freezeAnchorAt(target);
        data.setClimbEntryLocation(target);
        // The anchor, the stored entry and the teleport all use the same final target, so a later
        // rollback starts from this point.
        plugin.getRollbackManager().teleportToSafeLocation(player, data, target, 10);
    }

    /**
     * Walk downward from {@code start} to find the real climb feet position.
     */
    private static Location findClimbFeetLocation(Player player, PlayerData data, Location start) {
        // Returns null only for a missing start or world; any exception during the scan returns a
        // copy of start instead.
        if (start == null || start.getWorld() == null) return null;
        try {
            World world = start.getWorld();
            int minY = world.getMinHeight();
            double targetX = start.getX();
            double targetZ = start.getZ();
            float yaw = player.getLocation().getYaw();
            float pitch = player.getLocation().getPitch();

            int x = start.getBlockX();
            int z = start.getBlockZ();
            // Walk downward from the stored Y to find the lowest climbable block.
            int y = start.getBlockY();
            int lowestClimb = y;
            // Scans up to 24 blocks down from start's block Y, stopping at the world minimum;
            // lowestClimb keeps the lowest block whose material name contains any of six decoded
            // substrings, or start's Y if none match.
            for (int i = 0; i < 24 && y - i >= minY; i++) {
                int py = y - i;
                Block b = world.getBlockAt(x, py, z);
                String n = b.getType().name();
                boolean climbable = n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))
                        || n.contains(new String(decryptString("")))
                        || n.contains(new String(decryptString("")))
                        || n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")));
                if (climbable) lowestClimb = py;
            }

            // Feet go on the lowest climbable block.
            int feetY = lowestClimb;
            Block below = world.getBlockAt(x, lowestClimb - 1, z);
            if (below.getType().isSolid()) {
                feetY = lowestClimb;
            }
            Location dest = new Location(world, targetX, feetY, targetZ, yaw, pitch);
            // Drop until we find solid ground (3 attempts max).
            for (int d = 0; d < 3; d++) {
                Block feetBlock = dest.getBlock();
                Block underFeet = dest.clone().subtract(0, 0.1, 0).getBlock();
                if (underFeet.getType().isSolid() && !feetBlock.getType().isSolid()) break;
                dest.setY(dest.getY() - 1);
            }
            // Keeps dest at least one block above the world minimum, e.g. a minimum height of -64
            // gives a floor of -63.
            if (dest.getY() < minY + 1) dest.setY(minY + 1);
            return dest;
        } catch (Throwable ignored) {
            return start.clone();
        }
    }

    private static double jumpBoostAllowance(Player player) {
        // Base allowance is about 0.45; each amplifier level adds 0.1, so amplifier 1 gives about
        // 0.55, and negative amplifiers count as 0.
        double allowedOffset = 0.44999999999999996;
        try {
            PotionEffect effect = player == null ? null : player.getPotionEffect(PotionEffectType.JUMP_BOOST);
            // Falls back to a lookup by a decoded effect name when JUMP_BOOST yields nothing; any
            // failure leaves the allowance as it stands.
            if (effect == null && player != null) effect = player.getPotionEffect(PotionEffectType.getByName(new String(decryptString(""))));
            if (effect != null) {
                int amplifier = Math.max(0, effect.getAmplifier());
                allowedOffset += amplifier * 0.1;
            }
        } catch (Throwable ignored) {}
        return allowedOffset;
    }

    static boolean matchesVanillaJumpStep(double dy) {
        // Whether dy matches one tick of the vanilla jump arc starting at 0.42.
        double vy = 0.42;
        // Each step subtracts 0.08 and multiplies by 0.98. The tested values are 0.42, 0.333,
        // 0.248, 0.165, 0.083 and 0.003, each within 0.035. The next value, -0.075, breaks the
        // loop before it is compared.
        for (int i = 0; i < 8; i++) {
            if (Math.abs(dy - vy) <= 0.035) return true;
            vy = (vy - 0.08) * 0.98;
            if (vy < -0.05) break;
        }
        return false;
    }

    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        // Falls back to MODERN when the plugin, its adapter, the profile or the profile's physics
        // is null.
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) {
            return PhysicsMode.MODERN;
        }
        ProtocolVersionAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        return profile == null || profile.physics == null ? PhysicsMode.MODERN : profile.physics;
    }
    /**
     * Same Base64-then-XOR scheme as the other checks in this package, with this class's own
     * 16-byte key.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int n = data.length;
        byte[] kbc = new byte[16];
        kbc[0] = (byte)0x04;
        kbc[1] = (byte)0x75;
        kbc[2] = (byte)0xac;
        kbc[3] = (byte)0x18;
        kbc[4] = (byte)0xdc;
        kbc[5] = (byte)0xe3;
        kbc[6] = (byte)0xfe;
        kbc[7] = (byte)0xbb;
        kbc[8] = (byte)0x4a;
        kbc[9] = (byte)0x1f;
        kbc[10] = (byte)0x9f;
        kbc[11] = (byte)0x74;
        kbc[12] = (byte)0x49;
        kbc[13] = (byte)0x9d;
        kbc[14] = (byte)0xc4;
        kbc[15] = (byte)0xc7;
        for (int i = 0; i < n; i++) {
            data[i] = (byte)(data[i] ^ kbc[i % kbc.length]);
        }
        return data;
    }
}
