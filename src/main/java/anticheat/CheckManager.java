package anticheat;

import com.alpha.novaac.Main;

import java.util.Locale;

import org.bukkit.entity.Player;

/**
 * Collects the severities the static movement checks report (each already streak-gated, in [0,1])
 * into a decaying level per player and check type, and raises an alert once the level reaches 1.
 */
public final class CheckManager {
    private CheckManager() {}

    public enum CheckType {
        ELYTRA,
        LIQUID,
        GENERAL
    }

    private static final String LEVEL_KEY = "CheckManager.level.";
    private static final String TIME_KEY = "CheckManager.time.";
    /** The level halves every this many milliseconds without a report. */
    private static final double HALF_LIFE_MS = 5000.0;
    private static final double ALERT_LEVEL = 1.0;
    /** Level kept after an alert, so the next one needs further reports. */
    private static final double LEVEL_AFTER_ALERT = 0.4;

    public static void report(Player player, PlayerData data, CheckType type, double severity, String reason) {
        if (player == null || data == null || type == null || !(severity > 0.0)) {
            return;
        }
        String levelKey = LEVEL_KEY + type.name();
        String timeKey = TIME_KEY + type.name();
        long now = System.currentTimeMillis();
        double level;
        synchronized (data) {
            level = data.getBuffer(levelKey);
            long last = (long) data.getBuffer(timeKey);
            if (last > 0L && now > last) {
                level *= Math.pow(0.5, (now - last) / HALF_LIFE_MS);
            }
            level += Math.min(1.0, severity);
            data.setBuffer(timeKey, now);
            data.setBuffer(levelKey, level >= ALERT_LEVEL ? LEVEL_AFTER_ALERT : level);
        }
        data.registerSignal(levelKey, severity, now);
        if (level < ALERT_LEVEL) {
            return;
        }
        Main plugin = Main.getInstance();
        if (plugin != null) {
            plugin.sendAlert(player, type.name().toLowerCase(Locale.ROOT), reason, null);
        }
    }
}
