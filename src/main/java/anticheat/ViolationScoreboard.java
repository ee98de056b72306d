/*
 * Keeps the latest overall cheat score per player and ranks online players by it. refresh stores a
 * score and stamps the time, remove clears both entries, and top reads both maps for each online
 * player. The two concurrent maps share the UUID key, and a score counts only while its timestamp
 * is recent.
 */
package anticheat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ViolationScoreboard {

    private final Map<UUID, Double> scores = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastUpdated = new ConcurrentHashMap<>();

    public void refresh(Player player, PlayerData data) {
        refresh(player, data, null);
    }

    /**
     * A precomputed report skips a second evaluate call. A null player or null data returns early
     * and leaves any stored score and timestamp untouched.
     */
    public void refresh(Player player, PlayerData data, CheatEvaluator.ScoreReport precomputed) {
        if (player == null || data == null) return;
        CheatEvaluator.ScoreReport report = precomputed != null
                ? precomputed
                : CheatEvaluator.evaluate(player, data);
        scores.put(player.getUniqueId(), report.overall());
        lastUpdated.put(player.getUniqueId(), System.currentTimeMillis());
    }

    public void remove(UUID uuid) {
        scores.remove(uuid);
        lastUpdated.remove(uuid);
    }

    public List<ScoreEntry> top(int limit) {
        long now = System.currentTimeMillis();
        List<ScoreEntry> entries = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            Double score = scores.get(player.getUniqueId());
            if (score == null) continue;
            Long updated = lastUpdated.get(player.getUniqueId());
            // Skip scores older than two minutes
            if (updated == null || now - updated > 120000L) continue;
            // Scores below 0.35 are left off the ranking, so 0.34 never appears however recently
            // it was refreshed.
            if (score < 0.35) continue;
            entries.add(new ScoreEntry(player.getName(), player.getUniqueId(), score));
        }
        entries.sort(Comparator.comparingDouble(ScoreEntry::score).reversed());
        // With a limit of 3 and five entries, the three highest scores are returned as a view of
        // the sorted list. A limit at or above the size returns the whole list.
        if (entries.size() > limit) {
            return entries.subList(0, limit);
        }
        return entries;
    }

    public record ScoreEntry(String name, UUID uuid, double score) {
    }
}
