/*
 * Flags players whose hotbar slot changes, sneak toggles and sprint toggles look scripted. Each
 * event handler skips players holding a permission and passes a fixed action label to
 * handleAction. handleAction appends a timestamped entry to that player's ActionHistory, which
 * keeps the latest 20, and recomputes macroScore on every action. The score weighs how regular the
 * intervals are, repeating two-step patterns, and whether every interval falls on a 50 ms grid.
 * Scores above 0.80 count a violation, and alerts begin at the fifth.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;

public class MacroActionCheck implements Listener {
    private final Main plugin;
    private final Map<UUID, ActionHistory> histories;

    public MacroActionCheck(Main plugin) {
        this.plugin = plugin;
        this.histories = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onSlotChange(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission(new String(decryptString("")))) return;
        // The first character of the label is what getPattern shows in alerts.
        handleAction(player, new String(decryptString("")));
    }

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission(new String(decryptString("")))) return;
        handleAction(player, new String(decryptString("")));
    }

    @EventHandler
    public void onSprint(PlayerToggleSprintEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission(new String(decryptString("")))) return;
        handleAction(player, new String(decryptString("")));
    }

    private void handleAction(Player player, String action) {
        // The enabled check comes before any history update, so actions are not recorded while the
        // check is off.
        if (!plugin.isCheckEnabled(
                new String(decryptString("")),
                new String(decryptString("")))) return;

        UUID uuid = player.getUniqueId();
        ActionHistory history = histories.computeIfAbsent(uuid, id -> new ActionHistory());
        long now = System.currentTimeMillis();
        history.addAction(action, now);

        // Scoring runs after every action rather than per window, so each further action while the
        // score stays above 0.80 adds another violation.
        double score = macroScore(history);
        if (score > 0.80D) {
            PlayerData data = plugin.getData(player);
            if (data == null) return;
            int vl = data.incrementCheckViolation(new String(decryptString("")));
            // Violations accumulate on each high score. Alerts start from the fifth and carry the
            // score and the pattern of action initials.
            if (vl >= 5) {
                plugin.sendAlert(player, new String(decryptString("")), String.format(new String(decryptString("")), score, history.getPattern()), null);
            }
        }
    }

    /**
     * The weights sum to 1. Perfectly even gaps (timing 1) with all intervals on the 50 ms grid
     * (1) already reach 0.65, so crossing 0.80 also needs a sequence score above about 0.43.
     */
    private double macroScore(ActionHistory history) {
        double timingScore = timingScore(history);
        double patternScore = sequenceScore(history);
        double randomImprovement = humanizationScore(history);
        return timingScore * 0.40D + patternScore * 0.35D + randomImprovement * 0.25D;
    }

    /**
     * Needs at least 5 intervals, which means 6 actions. A cv under 0.05 scores 1. Above that the
     * score falls by 5 per unit of cv and reaches 0 at cv 0.25; cv 0.15 gives 1 − 0.5 = 0.5.
     */
    private double timingScore(ActionHistory history) {
        long[] intervals = history.getIntervals();
        if (intervals.length < 5) return 0.0D;

        double mean = 0.0D;
        for (long interval : intervals) {
            mean += interval;
        }
        mean /= intervals.length;
        if (mean <= 0.0D) return 0.0D;

        double variance = 0.0D;
        for (long interval : intervals) {
            double diff = interval - mean;
            variance += diff * diff;
        }
        variance /= intervals.length;

        double cv = Math.sqrt(variance) / mean;
        return cv < 0.05D ? 1.0D : Math.max(0.0D, 1.0D - (cv - 0.05D) * 5.0D);
    }

    /**
     * Counts positions whose last four actions repeat with period two, such as slot, sneak, slot,
     * sneak, or four of the same action. The count is doubled relative to the history length and
     * capped at 1, so in a full 20-entry history, 10 such positions give 1.
     */
    private double sequenceScore(ActionHistory history) {
        String[] actions = history.getActions();
        if (actions.length < 6) return 0.0D;

        int repeated = 0;
        for (int i = 3; i < actions.length; i++) {
            if (actions[i].equals(actions[i - 2]) && actions[i - 1].equals(actions[i - 3])) {
                repeated++;
            }
        }
        return Math.min(1.0D, (double) repeated / actions.length * 2.0D);
    }

    /**
     * Scores 1 only when hasRandomization finds at least 5 intervals, all multiples of 50 ms.
     * Otherwise it scores 0.
     */
    private double humanizationScore(ActionHistory history) {
        return history.hasRandomization() ? 0.0D : 1.0D;
    }

    /**
     * Keeps the 20 most recent actions in arrival order. intervals[i] is the gap between
     * actions[i] and actions[i + 1].
     */
    private static class ActionHistory {
        private final Deque<ActionEntry> actions;

        public ActionHistory() {
            this.actions = new ArrayDeque<>();
        }

        public void addAction(String type, long time) {
            actions.addLast(new ActionEntry(type, time));
            if (actions.size() > 20) {
                actions.removeFirst();
            }
        }

        public int getSize() {
            return actions.size();
        }

        public long[] getIntervals() {
            long[] intervals = new long[Math.max(0, actions.size() - 1)];
            int index = 0;
            long lastTime = 0L;
            for (ActionEntry entry : actions) {
                // The first entry only seeds lastTime, which leaves size − 1 slots, one per
                // consecutive pair.
                if (lastTime > 0L) {
                    intervals[index++] = entry.getTime() - lastTime;
                }
                lastTime = entry.getTime();
            }
            return intervals;
        }

        public String[] getActions() {
            String[] result = new String[actions.size()];
            int index = 0;
            for (ActionEntry entry : actions) {
                result[index++] = entry.getType();
            }
            return result;
        }

        public String getPattern() {
            // With fewer than 3 entries this returns the fixed decoded string. Otherwise it
            // returns one character per action, taken from the first letter of its label.
            if (actions.size() < 3) return new String(decryptString(""));
            StringBuilder builder = new StringBuilder();
            for (ActionEntry entry : actions) {
                builder.append(entry.getType().charAt(0));
            }
            return builder.toString();
        }

        public boolean hasRandomization() {
            long[] intervals = getIntervals();
            // Short histories count as randomized, which keeps humanizationScore at 0 until 5
            // intervals exist.
            if (intervals.length < 5) return true;
            for (long interval : intervals) {
                // One interval off the 50 ms grid, such as 120 ms, is enough to return true. Gaps
                // of 50, 100 or 150 ms are passed over.
                if (interval % 50 == 0L || interval % 100 == 0L) continue;
                return true;
            }
            return false;
        }

        // XOR-decodes a Base64 string with this class's own 16-byte key
        private static byte[] decryptString(String encryptedString) {
            // getPattern resolves to this nested copy, which decodes the same way as the outer
            // method.
            byte[] encrypted = Base64.getDecoder().decode(encryptedString);
            byte[] keyBytes = "XOR_KEY_16_BYTES".getBytes(StandardCharsets.US_ASCII);

            byte[] decrypted = new byte[encrypted.length];
            for (int i = 0; i < encrypted.length; i++) {
                decrypted[i] = (byte) (encrypted[i] ^ keyBytes[i % keyBytes.length]);
            }

            return decrypted;
        }
    }

    private static class ActionEntry {
        private final String type;
        private final long time;

        public ActionEntry(String type, long time) {
            this.type = type;
            this.time = time;
        }

        public String getType() {
            return type;
        }

        public long getTime() {
            return time;
        }
    }

    /**
     * Null-safe removal. onPlayerQuit routes through it, so a returning player starts with an
     * empty history.
     */
    public void cleanup(UUID uuid) {
        if (uuid == null) {
            return;
        }
        histories.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        cleanup(uuid);
    }

    // XOR-decodes a Base64 string with a fixed 16-byte key
    private static byte[] decryptString(String encryptedString) {
        byte[] encrypted = Base64.getDecoder().decode(encryptedString);
        byte[] keyBytes = "XOR_KEY_16_BYTES".getBytes(StandardCharsets.US_ASCII);
        
        // The output has one byte per decoded input byte, XORed with the key byte at that index
        // modulo 16.
        byte[] decrypted = new byte[encrypted.length];
        for (int i = 0; i < encrypted.length; i++) {
            decrypted[i] = (byte) (encrypted[i] ^ keyBytes[i % keyBytes.length]);
        }
        
        return decrypted;
    }

}
