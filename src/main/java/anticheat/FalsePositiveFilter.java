package anticheat;

import com.alpha.novaac.Main;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;

/**
 * Last gate before a check acts on a signal. The check's confidence is weighed against the legitimate
 * actions the player made for the same check lately, against how often the check has been kept lately
 * (repeats corroborate), and against lag. Weak results are filtered out.
 */
public class FalsePositiveFilter {

    /** Verdict of {@link #evaluate}: drop the signal, or keep it with the adjusted confidence (0..1). */
    public static final class FilterResult {
        public final boolean shouldFilter;
        public final double adjustedConfidence;

        FilterResult(boolean shouldFilter, double adjustedConfidence) {
            this.shouldFilter = shouldFilter;
            this.adjustedConfidence = adjustedConfidence;
        }
    }

    private static final long LEGIT_WINDOW_MS = 10_000L;
    private static final long FLAG_WINDOW_MS = 15_000L;
    private static final long IDLE_DROP_MS = 60_000L;
    private static final int MAX_EVENTS = 128;
    private static final double FILTER_BELOW = 0.3;
    // Legit actions recorded under other keys of the same player count half
    private static final double OTHER_KEY_WEIGHT = 0.5;

    private final Map<UUID, Map<String, History>> histories = new ConcurrentHashMap<>();
    private long lastSweep = System.currentTimeMillis();

    private static final class History {
        final Deque<Long> legit = new ArrayDeque<>();
        final Deque<Long> kept = new ArrayDeque<>();
        long lastActivity;

        void prune(long now) {
            while (!legit.isEmpty() && now - legit.peekFirst() > LEGIT_WINDOW_MS) legit.pollFirst();
            while (!kept.isEmpty() && now - kept.peekFirst() > FLAG_WINDOW_MS) kept.pollFirst();
        }

        static void add(Deque<Long> events, long now) {
            events.addLast(now);
            while (events.size() > MAX_EVENTS) events.pollFirst();
        }
    }

    public FilterResult evaluate(Player player, String key, double confidence, String detail) {
        double base = Double.isFinite(confidence) ? Math.max(0.0, Math.min(1.0, confidence)) : 0.0;
        if (player == null) {
            return new FilterResult(base < FILTER_BELOW, base);
        }
        long now = System.currentTimeMillis();
        sweep(now);
        Map<String, History> byKey = histories.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>());
        History own = byKey.computeIfAbsent(key == null ? "" : key, k -> new History());

        double legitOwn;
        double legitOther = 0.0;
        int keptRecently;
        synchronized (own) {
            own.prune(now);
            legitOwn = own.legit.size();
            keptRecently = own.kept.size();
        }
        for (History other : byKey.values()) {
            if (other == own) continue;
            synchronized (other) {
                other.prune(now);
                legitOther += other.legit.size();
            }
        }

        // A player who keeps producing clean samples for this check is less likely to be cheating on this one
        double legit = legitOwn + OTHER_KEY_WEIGHT * legitOther;
        double legitShare = legit / (legit + keptRecently * 4.0 + 1.0);
        double adjusted = base * (1.0 - 0.4 * legitShare);

        // Repeated kept signals within the window corroborate each other
        adjusted += Math.min(0.2, 0.05 * keptRecently) * (1.0 - adjusted);

        Main plugin = Main.getInstance();
        PlayerData data = plugin != null ? plugin.getData(player) : null;
        if (data != null && (data.isLagSpiking() || data.isConnectionUnstable())) {
            adjusted *= 0.75;
        }
        if (plugin != null && plugin.getTpsMonitor() != null && plugin.getTpsMonitor().getTPS() < 18.0) {
            adjusted *= 0.85;
        }
        adjusted = Math.max(0.0, Math.min(1.0, adjusted));

        boolean filter = adjusted < FILTER_BELOW;
        synchronized (own) {
            if (!filter) {
                History.add(own.kept, now);
            }
            own.lastActivity = now;
        }
        return new FilterResult(filter, adjusted);
    }

    public void recordLegitAction(Player player, String key) {
        if (player == null) {
            return;
        }
        long now = System.currentTimeMillis();
        History history = histories.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(key == null ? "" : key, k -> new History());
        synchronized (history) {
            History.add(history.legit, now);
            history.lastActivity = now;
        }
    }

    // Forgets players with no activity for a minute (no quit hook reaches this filter)
    private void sweep(long now) {
        if (now - lastSweep < IDLE_DROP_MS) {
            return;
        }
        lastSweep = now;
        histories.values().removeIf(byKey -> {
            byKey.values().removeIf(h -> now - h.lastActivity > IDLE_DROP_MS);
            return byKey.isEmpty();
        });
    }
}
