/*
 * Flags sprinting whose horizontal motion does not line up with forward input. Each
 * post-prediction tick passes a chain of exemptions, then tracks key changes and a forward-release
 * grace in per-instance fields. It projects the horizontal delta onto yaw-based axes, and
 * evaluateOmni turns the two projections into a type or null. Hits grow a named buffer in
 * PlayerData and a local streak, and misses or exemptions shrink both. An alert needs both the
 * buffer and the streak to cross their thresholds.
 */
package anticheat;

import java.util.Base64;
import java.util.List;

import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Çok yönlü sprint (omni-sprint) kontrolü: ileri tuşu basılı değilken geri veya yana doğru
 * sprint hareketini işaretler.
 */
public final class OmniSprintCheck extends Check {

    public OmniSprintCheck(PlayerData data) {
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
        // Returns without touching streak or buffer, unlike the exemptions below, which call
        // resetState.
        if (ctx == null || data == null || plugin() == null) {
            return;
        }
        // The check proceeds if either of the two config entries is enabled.
        if ((!plugin().isCheckEnabled(new String(decryptString("")), new String(decryptString(""))))
                && !plugin().isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            return;
        }

        Player player = player();
        if (player == null || !player.isOnline()) {
            return;
        }
        if (PlayerModes.isCreativeOrSpectator(player) || PlayerModes.inVehicle(player)) {
            // resetState lowers streak and buffer but keeps the key-change history.
            resetState();
            return;
        }

        if (player.isFlying()) {
            resetState();
            return;
        }
        if (player.isGliding() || player.isRiptiding()) {
            resetState();
            return;
        }
        if (player.isSwimming()) {
            resetState();
            return;
        }
        if (data.isMovementExempt() || data.isVelocityExempt()) {
            resetState();
            return;
        }
        if (data.isLagSpiking() || data.isTeleportExempt()) {
            resetState();
            return;
        }
        // JUMP_EXEMPT_AIR_TICKS is reused here as the post-velocity window: fewer than 8 ticks
        // since velocity resets state.
        if (data.getTicksSinceVelocity() < JUMP_EXEMPT_AIR_TICKS) {
            resetState();
            return;
        }

        if (data.getPing() > 280) {
            resetState();
            return;
        }

        boolean sprintingInput = player.isSprinting() || data.isLastDeclaredSprint();

        // Clearing hasLastKeys makes the first sprinting tick count as a key change, which opens
        // the KEY_CHANGE_GRACE window.
        if (!sprintingInput) {
            keyChangeTicks = 0;
            hasLastKeys = false;
            forwardGraceTicks = 0;
            omniStreak = 0;
            data.decrementBuffer(new String(decryptString("")), 0.45);
            return;
        }

        if (isSlipperyOrRecentCombat(player)) {
            omniStreak = 0;
            data.decrementBuffer(new String(decryptString("")), 0.4);
            return;
        }

        // Unlike other exemptions, the streak decays by one instead of dropping to zero.
        if (isJumpOrCollisionExempt(data)) {
            omniStreak = Math.max(0, omniStreak - 1);
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }

        boolean yawTurnExempt = isRecentYawTurn(data, YAW_TURN_EXEMPT_DEG);
        boolean[] keys = readMovementKeys(player, data);
        boolean forward = keys[0];
        boolean back = keys[1];
        boolean left = keys[2];
        boolean right = keys[3];
        boolean keysAvailable = keys[4];

        // Once forward is released, the grace drops 3→2→1→0. The first two released ticks still
        // count as forward-relevant.
        if (forward) {
            forwardGraceTicks = FORWARD_RELEASE_GRACE;
        } else if (forwardGraceTicks > 0) {
            forwardGraceTicks--;
        }

        boolean forwardRelevant = forward || forwardGraceTicks > 0;

        boolean keyChanged;
        if (!hasLastKeys) {
            keyChanged = true;
        } else {
            keyChanged = forward != lastForward || back != lastBackward
                    || left != lastLeft || right != lastRight;
        }
        // A change sets the counter to 3. Then 3, 2 and 1 each return early, so a change skips
        // three ticks before evaluation resumes. This applies only when keysAvailable is true.
        if (keyChanged) {
            keyChangeTicks = KEY_CHANGE_GRACE;
            hasLastKeys = true;
            lastForward = forward;
            lastBackward = back;
            lastLeft = left;
            lastRight = right;
        } else if (keyChangeTicks > 0) {
            keyChangeTicks--;
        }

        if (keyChangeTicks > 0 && keysAvailable) {
            omniStreak = Math.max(0, omniStreak - 1);
            data.decrementBuffer(new String(decryptString("")), 0.3);
            return;
        }

        double dX = ctx.clientDx();
        double dZ = ctx.clientDz();
        // If the client delta is effectively zero on both axes, the last move frame's motion is
        // used instead.
        if (Math.abs(dX) < 1.0E-6 && Math.abs(dZ) < 1.0E-6 && data.lastMoveFrame() != null
                && data.lastMoveFrame().motion != null) {
            dX = data.lastMoveFrame().motion.getX();
            dZ = data.lastMoveFrame().motion.getZ();
        }
        double dH = Math.hypot(dX, dZ);
        // Below 0.24 horizontal distance, the movement is too small to judge as sprint.
        if (dH < MIN_SPRINT_H) {
            omniStreak = 0;
            data.decrementBuffer(new String(decryptString("")), 0.25);
            return;
        }

        float yaw = player.getLocation().getYaw();
        // Input-packet yaw takes precedence over the server-side location yaw.
        if (ctx.input() != null) {
            yaw = ctx.input().yaw();
        }
        // At yaw 0, the forward axis (-sin, cos) is (0, 1) and the side axis (cos, sin) is (1, 0).
        // Only |rd| is used later, so the side axis's sign does not matter.
        double yr = Math.toRadians(yaw);
        double fx = -Math.sin(yr);
        double fz = Math.cos(yr);
        double rx = Math.cos(yr);
        double rz = Math.sin(yr);

        // Both axes are unit vectors, so fd and rd are cosines in [-1, 1] with fd² + rd² = 1. For
        // example, dX=0 and dZ=-0.3 at yaw 0 give dH=0.3, fd=-1 and rd=0.
        double fd = (dX * fx + dZ * fz) / dH;
        double rd = (dX * rx + dZ * rz) / dH;

        // forwardRelevant is passed in place of the raw forward key, so the release grace
        // suppresses key-based flags.
        String type = evaluateOmni(fd, rd, dH, forwardRelevant, back, left, right,
                keysAvailable, yawTurnExempt);
        if (type == null) {
            omniStreak = 0;
            data.decrementBuffer(new String(decryptString("")), 0.5);
            return;
        }

        omniStreak++;
        // One type adds 1.25 and the others add 1.05. Known keys with no forward relevance add
        // 0.35 more: four ticks of 1.4 sum to 5.6, past 4.5, when the streak reaches 4.
        double add = new String(decryptString("")).equals(type) ? 1.25 : 1.05;
        if (keysAvailable && !forwardRelevant) {
            add += 0.35;
        }

        data.incrementBuffer(new String(decryptString("")), add);
        // Both thresholds must hold, so a high buffer alone cannot alert without four consecutive
        // flagged ticks.
        if (data.getBuffer(new String(decryptString(""))) >= ALERT_BUFFER && omniStreak >= STREAK_ALERT) {
            plugin().sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")),
                            type, fd, rd, dH, keysAvailable), null);
            // After an alert, the buffer restarts at 1.0 and the streak at 2. At 1.4 per tick,
            // three more hits (2.4, 3.8, 5.2) are needed to alert again.
            data.setBuffer(new String(decryptString("")), RESET_BUFFER);
            omniStreak = STREAK_ALERT / 2;
        }
    }

    /**
     * Lowers the buffer by 0.55 and zeroes the streak, leaving key-tracking fields as they are.
     */
    private void resetState() {
        omniStreak = 0;
        data.decrementBuffer(new String(decryptString("")), 0.55);
    }

    /**
     * Hareket tuşlarını okur: önce oyuncu verisinde bildirilen girdi, yoksa sunucunun Input API'si.
     * Dizi sırası: ileri, geri, sol, sağ, tuşlar biliniyor mu.
     */
    static boolean[] readMovementKeys(Player player, PlayerData data) {
        boolean forward = data != null && data.isLastDeclaredForward();
        boolean back = data != null && data.isLastDeclaredBackward();
        boolean left = data != null && data.isLastDeclaredLeft();
        boolean right = data != null && data.isLastDeclaredRight();
        boolean observed = data != null && data.hasDeclaredInput();

        // If PlayerData has declared input, its values win. Otherwise the live Input API is tried,
        // and any missing method, missing class or runtime error leaves all flags as read and
        // observed false.
        if (!observed && player != null) {
            try {
                Input input = player.getCurrentInput();
                if (input != null) {
                    forward = input.isForward();
                    back = input.isBackward();
                    left = input.isLeft();
                    right = input.isRight();
                    observed = true;
                }
            } catch (NoSuchMethodError | NoClassDefFoundError | RuntimeException ignored) {
            }
        }

        boolean[] r = new boolean[5];
        r[0] = forward;
        r[1] = back;
        r[2] = left;
        r[3] = right;
        r[4] = observed;
        return r;
    }

    /**
     * Samples the block 0.25 below the player's position and matches its material name or four
     * specific materials. Any runtime error yields false.
     */
    static boolean isSlipperyOrRecentCombat(Player player) {
        if (player == null) {
            return false;
        }
        try {
            Location below = player.getLocation().clone().subtract(0, 0.25, 0);
            Material mat = below.getBlock().getType();
            String id = mat.name();
            if (id.contains(new String(decryptString(""))) || mat == Material.SLIME_BLOCK
                    || mat == Material.HONEY_BLOCK || mat == Material.SOUL_SAND
                    || mat == Material.SOUL_SOIL) {
                return true;
            }
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    static boolean isRecentYawTurn(PlayerData data) {
        return isRecentYawTurn(data, YAW_TURN_EXEMPT_DEG);
    }

    /**
     * Looks at up to the last four yaw deltas and returns true if any magnitude reaches the
     * threshold. For example, deltas of 5 and -40 against 35 give true.
     */
    static boolean isRecentYawTurn(PlayerData data, double degrees) {
        if (data == null) {
            return false;
        }
        List<Float> ld = data.getRecentYawDeltas(4);
        if (ld == null || ld.isEmpty()) {
            return false;
        }
        for (Float yaw : ld) {
            if (yaw != null && Math.abs(yaw) >= degrees) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exempt while air ticks are 1–8, ground ticks are 1–2, jump ticks are 1–7 (strict <), or a
     * horizontal collision was reported.
     */
    static boolean isJumpOrCollisionExempt(PlayerData data) {
        if (data == null) {
            return false;
        }
        return (data.getAirTicks() > 0 && data.getAirTicks() <= JUMP_EXEMPT_AIR_TICKS)
                || (data.getGroundTicks() > 0 && data.getGroundTicks() <= 2)
                || (data.getJumpTicks() > 0 && data.getJumpTicks() < JUMP_EXEMPT_AIR_TICKS)
                || data.hasPacketHorizontalCollision();
    }

    /** Tuşlar biliniyorsa: ileri basılı değilken geri veya yan tuşlardan biri basılı mı. */
    static boolean isOmniKeySignature(boolean forward, boolean back, boolean left, boolean right,
                                   boolean keysAvailable) {
        if (!keysAvailable) {
            return false;
        }
        return !forward && (back || left || right);
    }

    /** Yaw dönüş muafiyeti olmadan sınıflandırma. */
    static String evaluateOmni(double forwardDot, double rightDot, double totalH,
                               boolean forward, boolean back, boolean left, boolean right,
                               boolean keysAvailable) {
        return evaluateOmni(forwardDot, rightDot, totalH, forward, back, left, right,
                keysAvailable, false);
    }

    /**
     * Key-based branches run only with a known omni key signature and are tried in order: backward
     * motion (fd < -0.35), near-pure side motion, then any non-forward motion. If forward is
     * false, a key-independent fallback can still flag strong backward motion (fd < -0.55, at
     * least 0.26 distance, no yaw turn). For example, fd=0.05, rd=0.5 with back held reaches the
     * third branch and returns the last label because |rd| ≤ 0.7.
     */
    static String evaluateOmni(double forwardDot, double rightDot, double totalH,
                               boolean forward, boolean back, boolean left, boolean right,
                               boolean keysAvailable, boolean yawTurning) {
        if (totalH < MIN_SPRINT_H) {
            return null;
        }

        if (keysAvailable && isOmniKeySignature(forward, back, left, right, keysAvailable)) {
            if (forwardDot < -0.35) {
                return new String(decryptString(""));
            }
            // Neredeyse saf yan hareket; güçlü yaw dönüşünde muaf tutulur.
            if (Math.abs(forwardDot) < 0.28 && Math.abs(rightDot) > 0.82 && (left || right)) {
                if (yawTurning) {
                    return null;
                }
                return new String(decryptString(""));
            }
            // İleri bileşeni olmayan, geri veya yan tuşla yapılan sprint.
            if (forwardDot < 0.1 && (left || right || back)) {
                // A yaw turn exempts this branch only when the side component is weak (|rd| <
                // 0.75).
                if (yawTurning && Math.abs(rightDot) < 0.75) {
                    return null;
                }
                return Math.abs(rightDot) > 0.7 ? new String(decryptString(""))
                        : new String(decryptString(""));
            }
        }

        if (!forward) {
            if (forwardDot < -0.55 && !yawTurning && totalH >= 0.26) {
                return new String(decryptString(""));
            }
        }
        return null;
    }

    /** Yalnızca yön vektörüne göre sınıflandırma; tuş bilgisi kullanılmaz. */
    static String classifyOmni(double forwardDot, double rightDot, double totalH) {
        if (totalH < MIN_SPRINT_H) return null;
        if (forwardDot < -0.45) return new String(decryptString(""));
        if (Math.abs(forwardDot) < 0.18 && Math.abs(rightDot) > 0.9) return new String(decryptString(""));
        return null;
    }

    private static final String omniSprintName = "OmniSprint";

    private static final double ALERT_BUFFER = 4.5;
    private static final double RESET_BUFFER = 1.0;
    static final double MIN_SPRINT_H = 0.24;
    /**
     * Serves as the air-tick window, the jump-tick limit, and the post-velocity window.
     */
    static final int JUMP_EXEMPT_AIR_TICKS = 8;

    static final int STREAK_ALERT = 4;
    static final int FORWARD_RELEASE_GRACE = 3;
    static final int KEY_CHANGE_GRACE = 3;
    static final double YAW_TURN_EXEMPT_DEG = 35.0;

    /**
     * Per-instance state, so each player's check keeps its own streak and key history across
     * ticks.
     */
    private int omniStreak = 0;
    private int keyChangeTicks = 0;
    private int forwardGraceTicks = 0;
    private boolean hasLastKeys = false;
    private boolean lastForward = false;
    private boolean lastBackward = false;
    private boolean lastLeft = false;
    private boolean lastRight = false;

    /**
     * Same routine as the legacy check: Base64-decode, then XOR each byte in place with key[i %
     * 16].
     */
    private static byte[] decryptString(String s) {
        byte[] data = Base64.getDecoder().decode(s);
        int len = data.length;
        // Anahtar baytları (yer tutucu)
        byte[] key = new byte[16];

        for (int i = 0; i < len; i++) {
            data[i] ^= key[i % key.length];
        }

        return data;
    }
}
