/*
 * Holds one player's checks in five hook lists (packet, post-prediction, rotation, place, break)
 * and forwards each incoming event to the enabled checks of the matching list, in registration
 * order. registerDefaults fills the lists, and every register method drops nulls, so dispatch
 * loops never meet a null entry. Before each call the plugin is asked whether the check is
 * enabled; a few names get a second lookup under other category and name pairs, and with no plugin
 * instance every check counts as enabled. Post-prediction checks are wrapped once in
 * RegisteredCheck so their name, guard flag and config cache key are not recomputed per dispatch,
 * and each of their runs is timed into CheckStats.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class CheckRegistry2 {
    private final PlayerData data;
    private final List<Check> packetChecks = new ArrayList<>();
    /**
     * Holds wrappers rather than bare checks, so name lowering and cache-key building happen once
     * at registration instead of on every movement dispatch.
     */
    private final List<RegisteredCheck> postPredictionChecks = new ArrayList<>();
    private final List<Check> rotationChecks = new ArrayList<>();
    private final List<Check> placeChecks = new ArrayList<>();
    private final List<Check> breakChecks = new ArrayList<>();

    private static final class RegisteredCheck {
        final Check check;
        final String name;
        final String lowerName;
        final boolean flyGuard;
        /** Pre-computed {@link CheckConfigManager#enabledCacheKey} for the overload fast path. */
        final String cacheKey;
        RegisteredCheck(Check check) {
            this.check = check;
            String name = check == null ? null : check.name();
            String category = check == null ? null : check.category();
            this.name = name;
            // A null name falls back to a constant string, so lowerName is never null and the
            // equals calls below cannot throw.
            String lower = name == null ? new String(decryptString("")) : name.toLowerCase(Locale.ROOT);
            this.lowerName = lower;
            // The flag is true when the lowercase name matches any of three constant names;
            // dispatchPostPrediction reads it to skip those checks while the player is settled on
            // the ground.
            this.flyGuard = lower.equals(new String(decryptString("")))
                    || lower.equals(new String(decryptString("")))
                    || lower.equals(new String(decryptString("")));
            // Passed as the third argument to isCheckEnabled in enabled(RegisteredCheck, Main), so
            // the dispatch path can skip building the key per call.
            this.cacheKey = CheckConfigManager.enabledCacheKey(category, name);
        }

        /**
         * Base64-decodes the argument, then XORs byte i with key[i % 16]; each call returns a new
         * array, which callers wrap in a new String every time.
         */
        private static byte[] decryptString(String s) {
            byte[] bs = Base64.getDecoder().decode(s);
            // 16-byte repeating XOR key
            byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            for (int i = 0; i < bs.length; i++) {
                bs[i] = (byte) (bs[i] ^ key[i % 16]);
            }
            return bs;
        }
    }

    public CheckRegistry2(PlayerData data) {
        this.data = data;
    }

    /**
     * Each list dispatches in the order its checks were added, so the order of these calls is the
     * run order within each hook.
     */
    public void registerDefaults() {
        registerPostPrediction(new MovementSimulationCheck2(data));
        registerPostPrediction(new GroundSpoofCheck(data));
        registerPostPrediction(new VelocityCheck(data));
        registerPostPrediction(new SpeedCheck(data));
        registerPostPrediction(new SimulationFlightCheck(data));
        registerPostPrediction(new VerticalPhysicsCheck(data));
        registerPostPrediction(new JesusCheck(data));
        registerPostPrediction(new NoSlowLegacyCheck(data));
        registerPostPrediction(new WebSimulationCheck(data));
        registerPostPrediction(new MovementSimulationCheck(data));
        registerPostPrediction(new ScaffoldCheck(data));
        registerPostPrediction(new PluginCheckGate(data));
        registerPostPrediction(new ClimbSimulationCheck(data));
        registerPostPrediction(new HighJumpCheck(data));
        registerPostPrediction(new GlideJumpPatternCheck(data));
        registerPostPrediction(new AirJumpCheck(data));
        registerPostPrediction(new BounceHackCheck(data));
        registerPostPrediction(new ElytraFlightCheck(data));
        registerPostPrediction(new NoFallCheck(data));
        // This adds nothing to the lists here; it runs on each registerDefaults call, that is once
        // per registry that calls it.
        FallSimulationCheck.registerSharedListener();
        registerPostPrediction(new BoatFlySimCheck(data));
        registerPostPrediction(new BoatSpeedSimCheck(data));
        registerPostPrediction(new StrafeCheck(data));
        registerPostPrediction(new OmniSprintCheck(data));
        registerPostPrediction(new LevitationCheck(data));
        registerPostPrediction(new SpiderCheck(data));
        registerPostPrediction(new AimConsistencyCheck(data));
        registerPacket(new TimerCheck2(data));

        // Optional packet checks: each constructed via reflection and registered only if present.
        loadCheck(new String(decryptString("")));
        loadCheck(new String(decryptString("")));
        loadCheck(new String(decryptString("")));
        loadCheck(new String(decryptString("")));
        registerPacket(new CriticalsCheck(data));
        registerPacket(new ClickPatternCheck(data));
        registerPacket(new PlaceholderCheck(data));
        registerPacket(new PlaceRateCheck(data));
    }

    /**
     * Reflectively constructs a check by class name (taking the single PlayerData constructor) and registers it as
     * a packet check if the class exists on this build.
     */
    private void loadCheck(String className) {
        // Skipped when PacketEvents is not installed.
        Main main = Main.getInstance();
        // A null plugin instance does not stop the load; only an instance that reports
        // PacketEvents absent does.
        if (main != null && !main.isPacketEventsPresent()) return;
        try {
            Class<?> cls = Class.forName(className);
            // getConstructor finds only a public constructor taking exactly PlayerData; any other
            // shape throws and is swallowed below.
            Object o = cls.getConstructor(PlayerData.class).newInstance(data);
            // An object that loads but is not a Check is dropped without registering anything.
            if (o instanceof Check check) registerPacket(check);
        } catch (Throwable ignored) {
            // Class absent or construction failed - leave the check unregistered.
        }
    }

    /**
     * Puts the same check in all five lists so it receives every hook type; nothing deduplicates,
     * so a second call makes it run twice per event.
     */
    public void register(Check check) {
        registerPacket(check);
        registerPostPrediction(check);
        registerRotation(check);
        registerPlace(check);
        registerBreak(check);
    }

    public void registerPacket(Check check) {
        if (check != null) packetChecks.add(check);
    }

    public void registerPostPrediction(Check check) {
        if (check != null) postPredictionChecks.add(new RegisteredCheck(check));
    }

    public void registerRotation(Check check) {
        if (check != null) rotationChecks.add(check);
    }

    public void registerPlace(Check check) {
        if (check != null) placeChecks.add(check);
    }

    public void registerBreak(Check check) {
        if (check != null) breakChecks.add(check);
    }

    /**
     * Searches every list; because the comparison is equalsIgnoreCase, the lowering of needle does
     * not change the result.
     */
    public boolean has(String name) {
        if (name == null) return false;
        String needle = name.toLowerCase();
        return containsCheckName(packetChecks, needle)
                || containsRegisteredName(postPredictionChecks, needle)
                || containsCheckName(rotationChecks, needle)
                || containsCheckName(placeChecks, needle)
                || containsCheckName(breakChecks, needle);
    }

    private static boolean containsCheckName(List<Check> checks, String needle) {
        for (Check check : checks) {
            if (check.name() != null && check.name().equalsIgnoreCase(needle)) return true;
        }
        return false;
    }

    private static boolean containsRegisteredName(List<RegisteredCheck> checks, String needle) {
        for (RegisteredCheck entry : checks) {
            if (entry.name != null && entry.name.equalsIgnoreCase(needle)) return true;
        }
        return false;
    }

    public void dispatchPacket(TrafficContext ctx, PacketKind kind, Object packet) {
        for (Check check : packetChecks) {
            // Enablement is checked per check on every packet, so a config change takes effect on
            // the next packet without re-registering.
            if (enabled(check)) check.onPacket(ctx, kind, packet);
        }
    }

    public void dispatchPostPrediction(TrafficContext ctx) {
        if (ctx == null) return;
        Main main = Main.getInstance();
        // Read once per dispatch so every check in this pass sees the same legacy setting.
        boolean legacyEnabled = MovementDispatcher.legacyMovementHeuristicsEnabled(main);
        boolean trustedGround = false;
        boolean trustedSwim = false;
        if (data != null) {
            trustedGround = data.isServerOnGround() || data.isClientOnGround();
            trustedSwim = data.isLastKnownSwimming();
        }
        if (ctx.afterRef() != null) trustedGround = trustedGround || ctx.afterRef().onGround;
        for (RegisteredCheck entry : postPredictionChecks) {
            // Skips apply in this order: disabled, legacy heuristic, then the ground guard; a
            // skipped check is neither run nor timed, so it adds nothing to CheckStats.
            if (!enabled(entry, main)) continue;
            if (!legacyEnabled && entry.check.isLegacyMovementHeuristic()) continue;
            String name = entry.name;
            // Fly-guarded checks are skipped while the server sees the player grounded with negligible vertical motion.
            if (entry.flyGuard && data != null && data.isServerOnGround() && data.getAirTicks() <= 0
                    && Math.abs(ctx.clientDy()) < 0.08) {
                continue;
            }
            // Time each check's execution for CheckStats.
            long startNanos = System.nanoTime();
            // If onPostPrediction throws, nothing is recorded for it and the remaining checks of
            // this pass do not run.
            entry.check.onPostPrediction(ctx);
            // tier() is called inside the timed window, so its cost is part of elapsedNanos.
            CheckTier tier = entry.check.tier();
            long elapsedNanos = System.nanoTime() - startNanos;
            // Passes the raw registered name; CheckStats caches by that spelling but aggregates
            // under its lowercased form.
            CheckStats.recordExecution(name, tier, elapsedNanos);
        }
    }

    public void dispatchVehicleMove(Player player, Entity vehicle, Location from, Location to) {
        // Non-boat vehicles, and a null vehicle, return at once.
        if (!(vehicle instanceof Boat boat)) return;
        // Type-locked (not string-match) dispatch to the BoatFly post-prediction check, gated by enabled(RegisteredCheck).
        for (RegisteredCheck entry : postPredictionChecks) {
            // Every BoatFlySimCheck entry is called; registerDefaults adds one.
            if (entry.check instanceof BoatFlySimCheck boatFly && enabled(entry)) {
                boatFly.checkVehicleMove(player, boat, from, to);
            }
        }
    }

    public void dispatchRotation(TrafficContext ctx) {
        for (Check check : rotationChecks) {
            if (enabled(check)) check.onRotation(ctx);
        }
    }

    public void dispatchPlace(TrafficContext ctx, Object event) {
        for (Check check : placeChecks) {
            if (enabled(check)) check.onBlockPlace(ctx, event);
        }
    }

    public void dispatchBreak(TrafficContext ctx, Object event) {
        for (Check check : breakChecks) {
            if (enabled(check)) check.onBlockBreak(ctx, event);
        }
    }

    public int size() {
        // Counts only the packet and post-prediction lists, so a check added just through
        // registerRotation, registerPlace or registerBreak is not included, and one added through
        // register counts twice.
        return packetChecks.size() + postPredictionChecks.size();
    }

    private boolean enabled(Check check) {
        return enabled(check, Main.getInstance());
    }

    private boolean enabled(RegisteredCheck entry) {
        return enabled(entry, Main.getInstance());
    }

    private boolean enabled(Check check, Main plugin) {
        // No plugin instance means no config to consult, so every check is treated as enabled.
        if (plugin == null) return true;
        // The check's own category and name are tried first; if that is off, four fixed names get
        // one more lookup under other fixed pairs (the third accepts either of two), and every
        // other name is disabled.
        if (plugin.isCheckEnabled(check.category(), check.name())) return true;
        String checkName = check.name();
        if (new String(decryptString("")).equalsIgnoreCase(checkName)) {
            return plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")));
        }
        if (new String(decryptString("")).equalsIgnoreCase(checkName)) {
            return plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")));
        }
        if (new String(decryptString("")).equalsIgnoreCase(checkName)) {
            return plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                    || plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")));
        }
        if (new String(decryptString("")).equalsIgnoreCase(checkName)) {
            return plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")));
        }
        return false;
    }

    /** {@link #enabled(Check, Main)} variant for the dispatch fast path using pre-captured name strings + cached key. */
    private boolean enabled(RegisteredCheck entry, Main plugin) {
        // Same decision tree as enabled(Check, Main), but the first lookup uses the cached name
        // and cacheKey while the category is still read from the check; the two methods must stay
        // in step so a check answers alike whichever list dispatches it.
        if (plugin == null) return true;
        if (plugin.isCheckEnabled(entry.check.category(), entry.name, entry.cacheKey)) return true;
        String checkName = entry.name;
        if (new String(decryptString("")).equalsIgnoreCase(checkName)) {
            return plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")));
        }
        if (new String(decryptString("")).equalsIgnoreCase(checkName)) {
            return plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")));
        }
        if (new String(decryptString("")).equalsIgnoreCase(checkName)) {
            return plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))
                    || plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")));
        }
        if (new String(decryptString("")).equalsIgnoreCase(checkName)) {
            return plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")));
        }
        return false;
    }

    /**
     * Same decoding as RegisteredCheck.decryptString: Base64, then XOR of byte i with key[i % 16],
     * returning a new array per call.
     */
    private static byte[] decryptString(String s) {
        byte[] bs = Base64.getDecoder().decode(s);
        // 16-byte repeating XOR key
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (byte) (bs[i] ^ key[i % 16]);
        }
        return bs;
    }

}
