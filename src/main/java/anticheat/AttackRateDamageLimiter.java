package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Attack-rate damage limiter: counts each player's attack packets over the last second. Once the rate
 * has stayed above the maximum for the sustain time, every further half second above it takes another
 * share off the melee damage the player deals, until the player has stayed under the maximum for the
 * recovery time. In smart mode attacks that arrive during a lag spike (delayed packets delivered in a
 * bunch) are not counted.
 */
public class AttackRateDamageLimiter implements Listener {

    private static final String PATH = "attack-rate-limiter.";
    private static final long RATE_WINDOW_MS = 1000L;
    private static final long STEP_MS = 500L;

    private final Main plugin;
    private final Map<UUID, AttackWindow> windows = new ConcurrentHashMap<>();
    private final boolean enabled;
    private final boolean smart;
    private final int maxRate;
    private final long sustainMs;
    private final long recoveryMs;
    private final double reductionPerStep;

    public AttackRateDamageLimiter(Main plugin) {
        this.plugin = plugin;
        FileConfiguration config = plugin.getConfig();
        // defaults as shown by the limiter's settings menu
        this.enabled = config.getBoolean(PATH + "enabled", false);
        this.smart = config.getBoolean(PATH + "smart", true);
        this.maxRate = Math.max(1, config.getInt(PATH + "max-rate", 15));
        this.sustainMs = Math.max(0L, config.getLong(PATH + "sustain-ms", 1250L));
        this.recoveryMs = Math.max(STEP_MS, config.getLong(PATH + "recovery-ms", 3000L));
        this.reductionPerStep = Math.max(0.0, Math.min(100.0, config.getDouble(PATH + "reduction-percent", 20.0))) / 100.0;
    }

    /** An attack packet of {@code player} at {@code now} (ms). */
    public void recordAttack(Player player, PlayerData data, long now) {
        if (!enabled || player == null || data == null) return;
        if (smart && (data.isLagSpiking() || data.isConnectionUnstable())) return;
        windows.computeIfAbsent(player.getUniqueId(), k -> new AttackWindow()).record(now, maxRate, sustainMs, recoveryMs);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!enabled || !(event.getDamager() instanceof Player attacker)) return;
        EntityDamageEvent.DamageCause cause = event.getCause();
        if (cause != EntityDamageEvent.DamageCause.ENTITY_ATTACK && cause != EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return;
        AttackWindow window = windows.get(attacker.getUniqueId());
        if (window == null) return;
        double multiplier = window.damageMultiplier(System.currentTimeMillis(), sustainMs, recoveryMs, reductionPerStep);
        if (multiplier >= 1.0) return;
        if (multiplier <= 0.0) {
            event.setCancelled(true);
        } else {
            event.setDamage(event.getDamage() * multiplier);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        windows.remove(event.getPlayer().getUniqueId());
    }

    private static final class AttackWindow {
        private final Deque<Long> attacks = new ArrayDeque<>();
        /** Start of the current stretch above the maximum rate; 0 when none. */
        private long overSince;
        /** Last attack that was above the maximum rate. */
        private long lastOver;

        synchronized void record(long now, int maxRate, long sustainMs, long recoveryMs) {
            attacks.addLast(now);
            while (!attacks.isEmpty() && (now - attacks.peekFirst() > RATE_WINDOW_MS || attacks.peekFirst() > now)) {
                attacks.pollFirst();
            }
            if (overSince != 0L) {
                boolean limited = lastOver - overSince >= sustainMs;
                // a burst that never reached the sustain time is forgiven once the rate has dropped
                if ((!limited && now - lastOver > STEP_MS) || now - lastOver >= recoveryMs) overSince = 0L;
            }
            if (attacks.size() > maxRate) {
                if (overSince == 0L) overSince = now;
                lastOver = now;
            }
        }

        synchronized double damageMultiplier(long now, long sustainMs, long recoveryMs, double reductionPerStep) {
            if (overSince == 0L) return 1.0;
            if (now - lastOver >= recoveryMs) {
                overSince = 0L;
                return 1.0;
            }
            long over = lastOver - overSince - sustainMs;
            if (over < 0L) return 1.0;
            long steps = 1L + over / STEP_MS;
            return Math.max(0.0, 1.0 - steps * reductionPerStep);
        }
    }
}
