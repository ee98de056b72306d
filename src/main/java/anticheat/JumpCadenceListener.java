/*
 * Watches player movement for the upward step of a jump and times the gap between jumps, feeding
 * buffers and signals in the player's PlayerData. onMove first drops moves where normal jump
 * physics would not hold: flight, vehicles, gliding, swimming, riptide, cobwebs, teleport or
 * velocity exemption, a recent wind charge or a recent block placement. A grounded move that does
 * not rise closes the current jump arc. A rise inside the jump-height window that starts from the
 * ground counts once as a jump, and its interval is sorted into a rapid, a steady or an other
 * band. Streak counters sit in concurrent maps keyed by UUID, while the last jump time and the
 * bhop streak live in PlayerData.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

public class JumpCadenceListener implements Listener {
    private static final long RAPID_JUMP_MS = 120;
    /**
     * Inclusive bounds, in milliseconds, of the steady band; an interval from 280 to 420 ms counts
     * as a perfect jump.
     */
    private static final long PERFECT_JUMP_MIN_MS = 280;
    private static final long PERFECT_JUMP_MAX_MS = 420;
    /**
     * Longest interval that still feeds the bhop streak; a landing more than this after the last
     * jump resets it.
     */
    private static final long BHOP_STREAK_MS = 900;

    private final Main plugin;
    /**
     * Set to true when a jump is counted and to false on the next grounded, non-rising move, so
     * one jump arc is counted only once.
     */
    private final Map<UUID, Boolean> airborneJumps = new ConcurrentHashMap<>();
    /**
     * Consecutive rapid intervals per player, cleared by an alert or by any steady or other
     * interval.
     */
    private final Map<UUID, Integer> jumpStreaks = new ConcurrentHashMap<>();
    /**
     * Perfect-band intervals per player; rapid intervals leave this count unchanged.
     */
    private final Map<UUID, Integer> perfectJumps = new ConcurrentHashMap<>();

    public JumpCadenceListener(Main plugin) { this.plugin = plugin; }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        if (event.getTo() == null) return;
        Player player = event.getPlayer();
        if (player.hasPermission(new String(decryptString(""))) || player.isFlying() || player.getAllowFlight()) return;
        PlayerData data = plugin.getData(player);
        if (data == null) return;
        if (data.isTeleportExempt() || data.isVelocityExempt()) return;
        if (PlayerModes.inVehicle(player) || player.isGliding() || player.isSwimming() || player.isRiptiding()) return;
        // Skips moves within 40 ticks of the last wind charge or within 500 ms of the last block
        // placement.
        if (data.getTickCount() - data.getLastWindChargeTick() < 40) return;
        if (System.currentTimeMillis() - data.getLastBlockPlace() < 500) return;

        if (BlockShapes.isCobwebAt(event.getFrom()) || BlockShapes.isCobwebAt(event.getTo())) return;

        UUID uuid = player.getUniqueId();
        // Either end of the move touching a solid block, or the server's on-ground flag, counts as
        // grounded.
        boolean grounded = hasSolidContact(event.getFrom()) || hasSolidContact(event.getTo()) || player.isOnGround();
        // A grounded move rising at most 0.02 is treated as a landing or a walk rather than a
        // jump.
        if (grounded && event.getTo().getY() <= event.getFrom().getY() + 0.02) {
            airborneJumps.put(uuid, false);
            data.decrementBuffer(new String(decryptString("")), 0.08);
            if (data.getLastJumpTime() > 0 && System.currentTimeMillis() - data.getLastJumpTime() > BHOP_STREAK_MS) {
                data.resetBhopStreak();
            }
            return;
        }

        double deltaY = event.getTo().getY() - event.getFrom().getY();
        int jumpBoost = 0;
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            jumpBoost = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1;
        }
        // The window widens by 0.1 per boost level; Jump Boost II (amplifier 1, level 2) accepts a
        // rise from 0.54 to 0.75, which is 0.70 plus the 0.05 tolerance.
        double minJump = 0.34 + jumpBoost * 0.1;
        double maxJump = 0.50 + jumpBoost * 0.1;
        if (deltaY < minJump || deltaY > maxJump + 0.05) return;

        boolean wasAirborne = airborneJumps.getOrDefault(uuid, false);
        // With an arc already open, or with no recent ground contact, the rise is mid-air, so the
        // buffer falls instead.
        boolean justJumped = !wasAirborne && (grounded || data.wasLastOnGround() || data.getGroundTicks() > 0);
        if (!justJumped) {
            data.decrementBuffer(new String(decryptString("")), 0.2);
            return;
        }
        airborneJumps.put(uuid, true);

        long now = System.currentTimeMillis();
        long lastJump = data.getLastJumpTime();
        // The first counted jump has no stored time, so it only records one.
        if (lastJump > 0) {
            long interval = now - lastJump;
            if (interval < RAPID_JUMP_MS) {
                int streak = jumpStreaks.merge(uuid, 1, Integer::sum);
                data.incrementBuffer(new String(decryptString("")), 0.55);
                data.registerSignal(new String(decryptString("")), 1.0, now);
                // An alert needs three rapid intervals in a row and a buffer above 8; afterwards
                // the buffer drops to 3 and the streak restarts.
                if (streak >= 3 && data.getBuffer(new String(decryptString(""))) > 8) {
                    plugin.sendAlert(player, new String(decryptString("")), "rapid jump cadence (" + interval + "", event);
                    data.setBuffer(new String(decryptString("")), 3);
                    jumpStreaks.put(uuid, 0);
                }
            } else if (interval >= PERFECT_JUMP_MIN_MS && interval <= PERFECT_JUMP_MAX_MS) {
                // After an alert the count falls to 3, so five more perfect intervals bring it
                // back to 8.
                int perfect = perfectJumps.merge(uuid, 1, Integer::sum);
                jumpStreaks.put(uuid, 0);
                data.incrementBuffer(new String(decryptString("")), 0.35);
                data.registerSignal(new String(decryptString("")), 0.6, now);
                if (perfect >= 8 && data.getBuffer(new String(decryptString(""))) > 6) {
                    plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), interval, perfect), event);
                    data.setBuffer(new String(decryptString("")), 2.5);
                    perfectJumps.put(uuid, 3);
                }
            } else {
                // Intervals from 120 up to 280 ms, or above 420 ms, break both streaks.
                jumpStreaks.put(uuid, 0);
                perfectJumps.put(uuid, 0);
                data.decrementBuffer(new String(decryptString("")), 0.4);
            }
            // This works apart from the bands above: each interval from 120 to 900 ms inclusive
            // extends the bhop streak, and a rapid one resets it.
            if (interval >= RAPID_JUMP_MS && interval <= BHOP_STREAK_MS) data.incrementBhopStreak();
            else data.resetBhopStreak();
        }
        // Runs for every counted jump, including the first.
        data.setLastJumpTime(now);
    }

    /**
     * True when the block below or the block at the feet is solid and its material name contains
     * neither of two substrings; a null location or world gives false.
     */
    private boolean hasSolidContact(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        Material below = loc.clone().subtract(0, 1, 0).getBlock().getType();
        Material feet = loc.getBlock().getType();
        String belowName = below.name();
        String feetName = feet.name();
        boolean liquidBelow = belowName.contains(new String(decryptString("")))
                || belowName.contains(new String(decryptString("")));
        boolean liquidFeet = feetName.contains(new String(decryptString("")))
                || feetName.contains(new String(decryptString("")));
        return (below.isSolid() && !liquidBelow) || (feet.isSolid() && !liquidFeet);
    }
    /**
     * Base64-decodes the argument, then XORs each byte with the 16-byte key, cycling through the
     * key by index modulo 16.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        // key placeholder
        byte[] key = new byte[16];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)(data[i] ^ key[i % 16]);
        }
        return data;
    }

}
