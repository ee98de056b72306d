/*
 * Static helpers for bounding one tick of horizontal movement. isApplicable gates on many
 * exemptions and timing windows and ends with a look at the block under the player.
 * maxExplainableHorizontal seeds a ground/air prediction search from the pre-move state and takes
 * the fastest candidate. It widens that speed by potion effects and a sprint-aware vanilla floor.
 * groundFlatTolerance turns a buffered uncertainty into a small capped tolerance. The only state
 * is one static PredictionEngine shared by every caller.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Shared movement bounds built on the ground/air candidate search.
 */
public final class SpeedBounds {

	private SpeedBounds() {
	}

	/**
	 * Shared by every call; its candidate limit is set again before each search rather than relied
	 * on from construction.
	 */
	private static final PredictionEngine airSimulator = PredictionEngine.createGroundAir(true);
	private static final int SEARCH_LIMIT = 10;

	/**
	 * Returns true only when every gate passes. Windows are in milliseconds (teleport 400, damage
	 * 800, attack 1200, riptide 2500, grace 2000) and in ticks (more than 2 simulated ticks, at
	 * least 12 since velocity).
	 */
	public static boolean isApplicable(TrafficContext ctx, Player player, PlayerData data) {
		if (ctx == null || player == null || data == null) return false;
		if (ctx.unprotectedDomain() != ProtectionDomain.NONE || !ctx.worldKnown()) return false;
		if (data.getSimTicks() <= 2) return false;
		if (data.isTeleportExempt() || data.isVelocityExempt()) return false;
		if (data.getTimeSinceTeleport() < 400L) return false;
		if (data.getTicksSinceVelocity() < 12) return false;
		// If a timestamp getter throws, that gate is skipped rather than blocking the check.
		try {
			if (System.currentTimeMillis() - data.getLastDamageTime() < 800L) return false;
		} catch (Throwable ignored) {
		}
		// Skip while the player attacked recently.
		try {
			if (System.currentTimeMillis() - data.getLastAttackTime() < 1200L) return false;
		} catch (Throwable ignored) {
		}
		// A player reported off ground may have at most one air tick; any player with more than
		// two air ticks is rejected.
		if (!player.isOnGround() && data.getAirTicks() > 1) return false;
		if (data.getAirTicks() > 2) return false;
		if (player.isRiptiding() || player.isGliding() || player.isFlying()) return false;
		if (PlayerModes.inVehicle(player)) return false;
		if (System.currentTimeMillis() - data.getLastRiptideTime() < 2500L) return false;
		if (data.isInGracePeriod(2000L)) return false;
		return isOnSolidGround(player);
	}

	/**
	 * An explainable upper bound on one tick's horizontal displacement. Returns
	 * {@link Double#POSITIVE_INFINITY} when no explainable bound exists.
	 */
	public static double maxExplainableHorizontal(TrafficContext ctx, Player player, PlayerData data) {
		// ctx, player and data are dereferenced without null checks, so callers must pass non-null
		// values.
		Location from = null;
		Location to = null;
		if (ctx.before() != null && ctx.before().initialized) {
			from = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
		}
		if (ctx.input() != null) {
			to = new Location(player.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z());
		}
		if (from == null || to == null) {
			// Infinity means no bound, so a caller comparing displacement against it never flags.
			return Double.POSITIVE_INFINITY;
		}

		PhysicsMode physics = resolvePhysics(player, data);

		MovementContext2 searchCtx = new MovementContext2();
		searchCtx.player = player;
		searchCtx.data = data;
		searchCtx.physics = physics;
		searchCtx.from = from;
		searchCtx.to = to;
		searchCtx.world = data.getWorldCache();
		// The search always starts as grounded; airborne cases are filtered out by isApplicable's
		// air-tick gates.
		searchCtx.onGround = true;
		// Either the live server flag or the last declared client state enables sneak or sprint,
		// so the wider set of inputs is explored.
		searchCtx.sneaking = player.isSneaking() || data.isLastDeclaredSneak();
		searchCtx.sprinting = player.isSprinting() || data.isLastDeclaredSprint();
		searchCtx.baseYaw = player.getLocation().getYaw();
		searchCtx.expandedCandidateLimit = SEARCH_LIMIT;
		searchCtx.budget = data.simulationBudget();

		// The seed pairs the simulated velocity carried in PlayerData with the pre-move position.
		MovementState seed = new MovementState();
		seed.velX = data.getSimVelX();
		seed.velY = data.getSimVelY();
		seed.velZ = data.getSimVelZ();
		seed.posX = from.getX();
		seed.posY = from.getY();
		seed.posZ = from.getZ();
		seed.yaw = searchCtx.baseYaw;
		seed.sneak = searchCtx.sneaking;
		seed.sprint = searchCtx.sprinting;

		airSimulator.setMaxCandidates(SEARCH_LIMIT);
		List<MovementState> candidates = airSimulator.search(searchCtx, seed);
		double maxH = 0;
		boolean any = false;
		for (MovementState c : candidates) {
			if (c == null) continue;
			any = true;
			double vx = c.velX;
			double vz = c.velZ;
			// Credit the 0.2 sprint-jump boost along the candidate's heading.
			if (c.jump && c.sprint) {
				double heading = Math.toRadians(c.yaw);
				vx -= Math.sin(heading) * 0.2;
				vz += Math.cos(heading) * 0.2;
			}
			// For example, vx 0.2 and vz 0.1 give about 0.224.
			double h = Math.hypot(vx, vz);
			if (h > maxH) maxH = h;
		}
		// A search that yields no non-null candidate gives no bound.
		if (!any) return Double.POSITIVE_INFINITY;
		double potionMul = 1.0;
		try {
			// Stays at 1.0 if the modifier lookup throws.
			potionMul = MovementModifiers3.movementSpeedMultiplier(player);
		} catch (Throwable ignored) {
		}
		// Floor the multiplier on the explicit SPEED amplifier.
		try {
			int spdAmp = MovementModifiers3.speedAmplifier(player);
			if (spdAmp >= 0) {
				// Amplifier 0 (Speed I) gives 1.2, amplifier 1 gives 1.4; this only raises
				// potionMul, never lowers it.
				double explicit = 1.0 + 0.2 * (spdAmp + 1);
				if (explicit > potionMul) potionMul = explicit;
			}
		} catch (Throwable ignored) {
		}
		boolean sprint = player.isSprinting() || (data != null && data.isLastDeclaredSprint());
		if (searchCtx != null && searchCtx.sprinting) {
			sprint = true;
		}
		// An attack within 1500 ms counts as sprinting, so the higher floor applies right after
		// hitting.
		if (!sprint && data != null) {
			try {
				if (System.currentTimeMillis() - data.getLastAttackTime() < 1500L) {
					sprint = true;
				}
			} catch (Throwable ignored) {
			}
		}
		// Sprinting with potionMul 1.2 gives 0.354, and 0.404 after the fixed margin; not
		// sprinting with 1.0 gives 0.28 plus uncertainty.
		double vanillaFloor = (sprint ? 0.295 : 0.23) * potionMul;
		// fixed margin plus the player's horizontal uncertainty
		vanillaFloor += 0.05;
		try {
			vanillaFloor += MovementModifiers3.horizontalUncertainty(player);
		} catch (Throwable ignored) {
		}
		if (potionMul > 1.05) {
			// For potionMul 1.2 this alternative is 0.396, so the 0.404 sprint floor from above
			// still wins.
			vanillaFloor = Math.max(vanillaFloor, 0.28 * potionMul + 0.06);
		}
		// The search speed is scaled by at least 1.0 and never drops below the floor; maxH 0.3 at
		// 1.2 gives max(0.36, 0.404) = 0.404.
		return Math.max(maxH * Math.max(1.0, potionMul), vanillaFloor);
	}

	/**
	 * Flat-ground tolerance grown from the buffered uncertainty, capped at 0.12.
	 */
	public static double groundFlatTolerance(PlayerData data) {
		// A negative buffer is clamped to 0. A buffer of 0.4 gives 0.10, and any buffer of about
		// 0.533 or more hits the 0.12 cap.
		double uncertainty = Math.max(0.0, data.getBuffer(new String(decryptString(""))));
		return Math.min(0.12, 0.04 + uncertainty * 0.15);
	}

	/**
	 * Samples the block 0.2 below the feet. Non-solid material fails, and the material name is
	 * then checked against a list of encoded substrings. Any exception counts as not solid.
	 */
	private static boolean isOnSolidGround(Player player) {
		try {
			Location loc = player.getLocation();
			Block below = loc.clone().subtract(0, 0.2, 0).getBlock();
			Material type = below.getType();
			if (!type.isSolid()) return false;
			String name = type.name();
			return !name.contains(new String(decryptString(""))) && 
				   !name.contains(new String(decryptString(""))) && 
				   !name.contains(new String(decryptString(""))) && 
				   !name.contains(new String(decryptString(""))) && 
				   !name.contains(new String(decryptString(""))) &&
				   !name.contains(new String(decryptString(""))) && 
				   !name.contains(new String(decryptString(""))) && 
				   !name.contains(new String(decryptString(""))) &&
				   !name.contains(new String(decryptString(""))) &&
				   !name.contains(new String(decryptString(""))) &&
				   !name.contains(new String(decryptString(""))) &&
				   !name.contains(new String(decryptString(""))) &&
				   !name.contains(new String(decryptString(""))) &&
				   !name.contains(new String(decryptString("")));
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Falls back to MODERN physics when the plugin, its protocol adapter, the player's profile or
	 * the profile's physics is null.
	 */
	private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
		Main plugin = Main.getInstance();
		if (plugin == null || plugin.getProtocolVersionAdapter() == null) return PhysicsMode.MODERN;
		var profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
		return profile != null && profile.physics != null ? profile.physics : PhysicsMode.MODERN;
	}

	/**
	 * Base64-decodes, XORs each byte with a 16-byte key indexed modulo 16, and returns the altered
	 * array.
	 */
	private static byte[] decryptString(String base64) {
		byte[] encrypted = Base64.getDecoder().decode(base64);
		int length = encrypted.length;
		byte[] key = new byte[16];
		for (int i = 0; i < length; i++) {
			encrypted[i] ^= key[i % key.length];
		}
		return encrypted;
	}
}
