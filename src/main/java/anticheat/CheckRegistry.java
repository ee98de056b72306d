package anticheat;

import com.alpha.novaac.Main;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Static table of every check the plugin ships: name, category and evidence kind, keyed by
 * "category.name" (lower case, the same path the checks config uses).
 *
 * The table is read off the check classes themselves: the per-player {@link Check} classes
 * (built without player data; only name/category/evidence are read) and the global
 * {@link AbstractCheck} classes. Built once, on first use.
 */
public final class CheckRegistry {
    private CheckRegistry() {}

    /** One shipped check. {@code evidence} is the {@link Evidence} name; global checks are SOFT. */
    public record CheckDefinition(String name, String category, String evidence) {}

    private static final List<Function<PlayerData, Check>> CHECKS = List.of(
            MovementSimulationCheck2::new, GroundSpoofCheck::new, VelocityCheck::new, SpeedCheck::new,
            SimulationFlightCheck::new, VerticalPhysicsCheck::new, JesusCheck::new, NoSlowLegacyCheck::new,
            MovementSimulationCheck::new, ScaffoldCheck::new, PluginCheckGate::new, ClimbSimulationCheck::new,
            HighJumpCheck::new, GlideJumpPatternCheck::new, AirJumpCheck::new, BounceHackCheck::new,
            ElytraFlightCheck::new, NoFallCheck::new, OmniSprintCheck::new, SpiderCheck::new,
            AimConsistencyCheck::new, TimerCheck2::new, CriticalsCheck::new, ClickPatternCheck::new,
            PlaceholderCheck::new, PlaceRateCheck::new, ReachCheck2::new, ReachCheck3::new,
            ConfigGatedPacketCheck::new, PacketHandlerCheck::new, PacketRelayCheck::new, LegacyCheckWrapper::new);

    private static final List<Supplier<AbstractCheck>> GLOBAL_CHECKS = List.of(
            BedrockAimAssistCheck::new, BedrockAutoClickerCheck::new, BedrockJitterCheck::new,
            BedrockKillAuraCheck::new, ClickDistributionCheck::new, RotationCheck::new, SilentMoveCheck::new,
            YawEntropyCheck::new,
            () -> new FastBuildCheck(Main.getInstance()), () -> new FastLootCheck(Main.getInstance()),
            () -> new NoClipCheck(Main.getInstance()), () -> new OreXrayCheck(Main.getInstance()),
            () -> new TotemRefillCheck(Main.getInstance()));

    private static volatile Map<String, CheckDefinition> definitions;

    /** Every shipped check, keyed by "category.name" in lower case, in registration order. */
    public static Map<String, CheckDefinition> definitions() {
        Map<String, CheckDefinition> map = definitions;
        if (map == null) {
            synchronized (CheckRegistry.class) {
                map = definitions;
                if (map == null) {
                    map = Collections.unmodifiableMap(build());
                    definitions = map;
                }
            }
        }
        return map;
    }

    /** The definition of {@code category}/{@code check} (case-insensitive), or null if none is shipped. */
    public static CheckDefinition definitionFor(String category, String check) {
        if (category == null || check == null) return null;
        return definitions().get(key(category, check));
    }

    private static Map<String, CheckDefinition> build() {
        Map<String, CheckDefinition> map = new LinkedHashMap<>();
        for (Function<PlayerData, Check> factory : CHECKS) {
            try {
                Check check = factory.apply(null);
                Evidence evidence = check.evidence();
                add(map, check.name(), check.category(), evidence == null ? Evidence.SOFT.name() : evidence.name());
            } catch (Throwable ignored) {
                // A check that cannot be built without player data stays out of the table.
            }
        }
        for (Supplier<AbstractCheck> factory : GLOBAL_CHECKS) {
            try {
                AbstractCheck check = factory.get();
                add(map, check.getCheckName(), check.getCategory(), Evidence.SOFT.name());
            } catch (Throwable ignored) {
                // Global checks needing the running plugin are skipped while it is absent.
            }
        }
        return map;
    }

    private static void add(Map<String, CheckDefinition> map, String name, String category, String evidence) {
        if (name == null || category == null) return;
        String n = name.toLowerCase(Locale.ROOT);
        String c = category.toLowerCase(Locale.ROOT);
        map.putIfAbsent(key(c, n), new CheckDefinition(n, c, evidence));
    }

    private static String key(String category, String check) {
        return category.toLowerCase(Locale.ROOT) + "." + check.toLowerCase(Locale.ROOT);
    }
}
