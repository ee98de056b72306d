package anticheat;

import com.alpha.novaac.Main;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Runs the combat analyses of {@link CombatChecks} for each attack: attacks seen on the packet path
 * (directly or replayed by {@link AttackQueue}) go through the killaura, aim and criticals analyses,
 * Bukkit damage events through the criticals analysis when the packet path is off. The combat checks
 * ask it for their trust-adjusted alert thresholds and for the second filter before an alert.
 */
public final class CombatProcessor {

    /** The attacker may have moved this far (squared) between the attack packet and the analysis. */
    private static final double MAX_ATTACKER_DRIFT_SQ = 2.0 * 2.0;
    /** The target may have moved this far (squared) from where it was at the attack packet. */
    private static final double MAX_TARGET_DRIFT_SQ = 3.0 * 3.0;
    /** At zero trust the alert threshold drops to this share of the base threshold. */
    private static final double MIN_TRUST_FACTOR = 0.7;
    /** Below this trust a single flag already passes the second filter. */
    private static final double LOW_TRUST = 0.5;
    /** A repeated flag of the same check within this window passes the second filter. */
    private static final long REPEAT_WINDOW_MS = 30_000L;
    private static final long JOIN_GRACE_MS = 5_000L;
    private static final double MIN_TPS = 15.0;

    private final Main plugin;
    private final CombatChecks combatChecks;
    /** Last flag time per check, per player; entries go with the player's data. */
    private final Map<PlayerData, Map<String, Long>> lastFlags = Collections.synchronizedMap(new WeakHashMap<>());

    public CombatProcessor(Main plugin) {
        this.plugin = plugin;
        this.combatChecks = new CombatChecks(plugin);
    }

    /**
     * An attack on {@code victim}: {@code victimLoc} and {@code attackerLoc} are the positions at the
     * attack packet. Runs on the attacker's thread (it reads the world), scheduling itself there when
     * called from the packet thread.
     */
    public void checkKillauraPacket(Player player, Entity victim, Location victimLoc, Location attackerLoc) {
        if (player == null || victim == null) return;
        if (!EntityTeleporter.isOwnedByCurrentRegion(player)) {
            EntityTeleporter.runForEntity(plugin, player, () -> analyzeAttack(player, victim, victimLoc, attackerLoc));
            return;
        }
        analyzeAttack(player, victim, victimLoc, attackerLoc);
    }

    private void analyzeAttack(Player player, Entity victim, Location victimLoc, Location attackerLoc) {
        if (!player.isOnline() || player.isDead() || !victim.isValid() || victim.equals(player)) return;
        if (PlayerModes.isCreativeOrSpectator(player)) return;
        PlayerData data = plugin.getData(player);
        if (data == null) return;

        // The analyses read the live positions: they only describe the attack while both sides are
        // still close to where they were when the attack packet arrived.
        Location attacker = player.getLocation();
        Location target = victim.getLocation();
        if (attacker.getWorld() == null || !attacker.getWorld().equals(target.getWorld())) return;
        if (attackerLoc != null && (!attacker.getWorld().equals(attackerLoc.getWorld())
                || attacker.distanceSquared(attackerLoc) > MAX_ATTACKER_DRIFT_SQ)) return;
        if (victimLoc != null && (!target.getWorld().equals(victimLoc.getWorld())
                || target.distanceSquared(victimLoc) > MAX_TARGET_DRIFT_SQ)) return;

        combatChecks.analyzeKillaura(player, data, victim);
        int hits = data.getTotalCombatHits();
        combatChecks.analyzeAimAssist(player, data, victim);
        if (data.getTotalCombatHits() == hits) {
            // The aim analysis stopped before its criticals step (too little combat data yet): the hit
            // still has to be counted and checked.
            combatChecks.analyzeCriticals(player, data, victim);
        }
    }

    /** Criticals from a Bukkit damage event; skipped when the packet path already checks each attack. */
    public void handleCriticalsCheck(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        if (player == null || data == null || event == null) return;
        if (event.isCancelled() || event.getDamager() != player) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;
        if (packetCombatActive()) return;
        if (PlayerModes.isCreativeOrSpectator(player)) return;
        combatChecks.analyzeCriticals(player, data, event.getEntity());
    }

    /** Whether attacks reach {@link #checkKillauraPacket} (see PacketListenerImpl and AttackQueue). */
    private boolean packetCombatActive() {
        CheckConfig flags = plugin.pipelineFlags();
        return plugin.isUsingPacketEvents() && flags != null && flags.combat
                && (flags.reachQueue || (flags.preferPacketCombat && flags.deferBukkitCombatSync));
    }

    /** {@code baseThreshold} scaled down for players that lost trust (full trust keeps it). */
    public double getTrustAdjustedAlertThreshold(PlayerData data, double baseThreshold) {
        if (data == null) return baseThreshold;
        double trust = MotionMath.clamp(data.getTrustScore(), 0.0, 1.0);
        return baseThreshold * (MIN_TRUST_FACTOR + (1.0 - MIN_TRUST_FACTOR) * trust);
    }

    /**
     * Second filter before a combat alert: none while the connection, the server or the player's state
     * distort combat timing and aim; otherwise the flag passes when it repeats within the window, when
     * other checks flag at the same time, or when the player's trust is already low.
     */
    public boolean passesLayer2HeuristicFiltering(Player player, PlayerData data, String check) {
        if (player == null || data == null || !player.isOnline()) return false;
        if (data.isLagSpiking() || data.isConnectionUnstable()) return false;
        if (data.isTeleportExempt() || data.isInPostIdleResume() || data.isInGracePeriod(JOIN_GRACE_MS)) return false;
        if (plugin.getTpsMonitor() != null && plugin.getTpsMonitor().getTPS() < MIN_TPS) return false;

        long now = System.currentTimeMillis();
        Map<String, Long> flags = lastFlags.computeIfAbsent(data, k -> new ConcurrentHashMap<>());
        Long previous = flags.put(check == null ? "" : check, now);
        boolean repeated = previous != null && now - previous <= REPEAT_WINDOW_MS;
        boolean corroborated = data.getCrossCheckCorrelationBonus() > 0.0;
        return repeated || corroborated || data.getTrustScore() < LOW_TRUST;
    }
}
