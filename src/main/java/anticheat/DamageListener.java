/*
 * Inspects damage a player deals to an entity and compares the amount with the player's fall
 * distance. Events pass only when the check is enabled, the player lacks a bypass permission,
 * PlayerData exists without mobile, lag-spike or teleport exemptions, and the held item's material
 * name contains a decoded marker. Three patterns raise named buffers: fall-cause damage above 5
 * with almost no fall, attack damage too low for a fall over 2 blocks, and attack damage above 1.3
 * times an expected maximum. Each buffer alerts past its limit and is then reset lower, while
 * in-range attack damage slowly decays the buffer.
 */
package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;

public class DamageListener implements Listener {

    private final Main plugin;

    public DamageListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;
        // Only events whose damager is a Player are examined; the cast below relies on this.
        if (!(event.getDamager() instanceof Player)) return;

        Player player = (Player) event.getDamager();

        if (player.hasPermission(new String(decryptString(""))))
            return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;
        if (data.isMobile() || data.isLagSpiking() || data.isTeleportExempt()) return;

        ItemStack item = player.getInventory().getItemInMainHand();
        String mat = item.getType().name();
        // The check is restricted to held items whose material enum name contains the decoded
        // text.
        if (!mat.contains(new String(decryptString("")))) {
            return;
        }

        long now = System.currentTimeMillis();

        double damage = event.getDamage();
        DamageCause cause = event.getCause();
        double fallDist = player.getFallDistance();

        // More than 5 damage while falling under half a block counts as a strong signal, adding 2
        // to the buffer and registering a timed signal.
        if (cause == DamageCause.FALL && damage > 5.0 && fallDist < 0.5) {
            data.incrementBuffer(new String(decryptString("")), 2.0);
            data.registerSignal(new String(decryptString("")), 2.0, now);

            if (data.getBuffer(new String(decryptString(""))) > 8.0) {
                plugin.sendAlert(player, new String(decryptString("")),
                    String.format(new String(decryptString("")), damage, fallDist), null);
                data.setBuffer(new String(decryptString("")), 4.0);
            }
        }

        if (cause == DamageCause.ENTITY_ATTACK) {
            // Both bounds grow with fall distance only past half a block; a fall of 4 gives an
            // expected range of 6 to 18, so damage above 23.4 is flagged.
            double minExpected = 4.0 + (fallDist > 0.5 ? fallDist * 0.5 : 0);
            double maxExpected = 12.0 + (fallDist > 0.5 ? fallDist * 1.5 : 0);

            if (fallDist > 2.0 && damage < minExpected) {
                data.incrementBuffer(new String(decryptString("")), 1.5);
                data.registerSignal(new String(decryptString("")), 1.5, now);

                if (data.getBuffer(new String(decryptString(""))) > 6.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), damage, minExpected, fallDist), null);
                    data.setBuffer(new String(decryptString("")), 3.0);
                }
                // The low-damage case returns early, so the same hit is never also tested against
                // the upper bound.
                return;
            }

            if (damage > maxExpected * 1.3) {
                data.incrementBuffer(new String(decryptString("")), 1.2);
                if (data.getBuffer(new String(decryptString(""))) > 6.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                        String.format(new String(decryptString("")), damage, maxExpected), null);
                    data.setBuffer(new String(decryptString("")), 3.0);
                }
            } else {
                // Any attack inside the expected range decays the buffer by 0.25.
                data.decrementBuffer(new String(decryptString("")), 0.25);
            }
        }
    }

    /**
     * Same decoding scheme as elsewhere but with its own 16-byte key.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = java.util.Base64.getDecoder().decode(encoded);
        byte[] key = {(byte)0x75, (byte)0x86, 0x34, (byte)0xCA, (byte)0xD5, 0x4A, 0x12, (byte)0xF3, 0x7E, 0x3F, 0x65, 0x29, 0x2E, 0x2F, (byte)0x82, 0x5B};
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
