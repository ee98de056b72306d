/*
 * Watches melee hits by players and raises alerts when consecutive attacks arrive faster than the
 * attacker's attack speed allows, or when click timing looks patterned. onAttack passes each hit
 * through enable, permission and exemption checks. It then compares the time since the previous
 * hit against a minimum interval built from getEffectiveSpeed and getMinCooldown, and feeds the
 * hit time to a per-player ClickAnalyzer held in AttackData. Both checks score through decaying
 * buffers on the shared PlayerData and alert only past a threshold. Per-player state lives in a
 * concurrent map keyed by UUID and is dropped when the player quits.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Detects auto-click / attack-speed abuse.
 * Fires on ENTITY_ATTACK damage causes only.
 */
public class AttackRateListener implements Listener {

    private final Main plugin;
    /**
     * Holds one AttackData per attacking player, created on that player's first counted hit and
     * removed by cleanup.
     */
    private final Map<UUID, AttackData> attackData;

    /**
     * Fallback attacks per second when the attribute can't be read; 1000 / 4.0 gives a 250 ms
     * minimum gap.
     */
    private static final double BASE_SPEED = 4.0;
    /**
     * Slack added only when the held item's name contains a fixed substring; Bedrock players get a
     * further 80 ms on top.
     */
    private static final long LEEWAY_MS = 150;

    public AttackRateListener(Main plugin) {
        this.plugin = plugin;
        this.attackData = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;

        
        EntityDamageEvent.DamageCause cause = event.getCause();
        if (cause != EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            return;
        }

        if (!(event.getDamager() instanceof Player)) return;
        if (!(event.getEntity() instanceof LivingEntity)) return;

        Player attacker = (Player) event.getDamager();
        if (attacker.hasPermission(new String(decryptString("")))) return;

        PlayerData data = plugin.getData(attacker);
        if (data == null) return;

        // Exempt states return before the last-attack time is updated, so the next counted hit is
        // measured from the last non-exempt one.
        if (data.isMobile() || data.isLagSpiking() || data.isTeleportExempt()) return;

        UUID uuid = attacker.getUniqueId();
        AttackData attack = attackData.computeIfAbsent(uuid, k -> new AttackData());

        long now = System.currentTimeMillis();
        long lastAttack = attack.getLastAttackTime();

        
        org.bukkit.inventory.ItemStack item = attacker.getInventory().getItemInMainHand();
        String handItem = item != null ? item.getType().name() : new String(decryptString(""));
        double speed = getEffectiveSpeed(attacker);
        double minInterval = getMinCooldown(speed, handItem);

        // The first counted hit has no earlier time to compare with and only records its timestamp
        // below.
        if (lastAttack > 0) {
            long elapsed = now - lastAttack;
            long netElapsed = elapsed;

            
            long leewayMs = handItem.contains(new String(decryptString(""))) ? LEEWAY_MS : 0;
            if (data.isBedrockPlayer()) leewayMs += 80;
            
            // Worked example: speed 4.0 gives a 250 ms minimum, so a 200 ms gap with no leeway is
            // flagged, while with 150 ms leeway 350 is not below 250. A zero gap, two hits in the
            // same millisecond, is not scored.
            if (netElapsed + leewayMs < minInterval && netElapsed > 0) {
                float cooldown = attacker.getAttackCooldown();
                // Only hits whose getAttackCooldown charge is still below 0.92 score 1.5. From
                // zero the buffer passes 7.0 on the fifth such hit, and the reset to 3.0 means
                // three more fast hits alert again.
                if (cooldown < 0.92f) {
                    data.incrementBuffer(new String(decryptString("")), 1.5);
                    data.registerSignal(new String(decryptString("")), 1.5, now);
                    if (data.getBuffer(new String(decryptString(""))) > 7.0) {
                        plugin.sendAlert(attacker, new String(decryptString("")), String.format(new String(decryptString("")), netElapsed, minInterval, handItem), event);
                        data.setBuffer(new String(decryptString("")), 3.0);
                    }
                } else {
                    // A fast gap with an almost full charge only decays the buffer.
                    data.decrementBuffer(new String(decryptString("")), 0.2);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.2);
            }
        }

        // Pattern analysis skips Bedrock players and has its own enable check. Each of the three
        // results below adds 1.0 when true, alerts above 8.0 and resets to 4.0, and otherwise
        // decays by 0.15.
        if (!data.isBedrockPlayer() && plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            ClickAnalyzer.ClickStats patternStats = attack.getPatternAnalyzer().recordClick(now);
            if (patternStats.isSuspicious()) {
                data.registerSignal(new String(decryptString("")), 1.2, now);
                data.incrementBuffer(new String(decryptString("")), 1.0);
                if (data.getBuffer(new String(decryptString(""))) > 8.0) {
                    plugin.sendAlert(attacker, new String(decryptString("")), String.format(new String(decryptString("")), patternStats.describe()), event);
                    data.setBuffer(new String(decryptString("")), 4.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.15);
            }

            if (patternStats.isCyclicPattern()) {
                data.incrementBuffer(new String(decryptString("")), 1.0);
                if (data.getBuffer(new String(decryptString(""))) > 8.0) {
                    plugin.sendAlert(attacker, new String(decryptString("")), String.format(new String(decryptString("")), patternStats.describe()), event);
                    data.setBuffer(new String(decryptString("")), 4.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.15);
            }

            if (patternStats.hasBurstPattern()) {
                data.incrementBuffer(new String(decryptString("")), 1.0);
                if (data.getBuffer(new String(decryptString(""))) > 8.0) {
                    plugin.sendAlert(attacker, new String(decryptString("")), String.format(new String(decryptString("")), patternStats.describe()), event);
                    data.setBuffer(new String(decryptString("")), 4.0);
                }
            } else {
                data.decrementBuffer(new String(decryptString("")), 0.15);
            }
        }

        // Stored after both checks, so the interval test above always reads the previous hit's
        // time rather than this one.
        attack.setLastAttackTime(now);
    }

    /**
     * Reads the attack speed attribute by name and keeps BASE_SPEED if the player lacks it or
     * valueOf throws for an unknown name. Haste then adds 20% per level, so Haste II turns 4.0
     * into 5.6.
     */
    private double getEffectiveSpeed(Player player) {
        double speed = BASE_SPEED;
        try {
            AttributeInstance attr = player.getAttribute(Attribute.valueOf(new String(decryptString(""))));
            if (attr != null) speed = attr.getValue();
        } catch (Exception ignored) {
            speed = BASE_SPEED;
        }
        if (player.hasPotionEffect(PotionEffectType.HASTE)) {
            int lvl = player.getPotionEffect(PotionEffectType.HASTE).getAmplifier() + 1;
            speed *= (1.0 + lvl * 0.2);
        }
        return speed;
    }

    /**
     * Converts attacks per second into milliseconds between hits; a speed of 5.6 gives about 178.6
     * ms.
     */
    private double getMinCooldown(double speed, String handItem) {
        
        return 1000.0 / speed;
    }

    /**
     * Per-player timing state; lastAttackTime stays 0 until the first counted hit, which
     * onAttack's lastAttack > 0 test relies on.
     */
    private static class AttackData {
        private long lastAttackTime;
        private final ClickAnalyzer patternAnalyzer;

        public AttackData() {
            this.lastAttackTime = 0;
            this.patternAnalyzer = new ClickAnalyzer();
        }

        public long getLastAttackTime() { return lastAttackTime; }
        public void setLastAttackTime(long t) { this.lastAttackTime = t; }
        public ClickAnalyzer getPatternAnalyzer() { return patternAnalyzer; }
    }

    /**
     * Null UUIDs are ignored, and removing a UUID with no entry does nothing.
     */
    public void cleanup(UUID uuid) {
        if (uuid == null) return;
        attackData.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cleanup(event.getPlayer().getUniqueId());
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key
    private static byte[] decryptString(String encrypted) 
    {
        // Base64.getDecoder throws IllegalArgumentException on malformed input, which would
        // propagate out of whichever handler called it.
        byte[] data = Base64.getDecoder().decode(encrypted);
        // placeholder key
        byte[] key = new byte[] {
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
        };
        
        for (int i = 0; i < data.length; i++) 
        {
            data[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        
        return data;
    }
}
