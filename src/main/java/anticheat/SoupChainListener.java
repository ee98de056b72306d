/*
 * Flags players who consume soups or stews in quick succession. For each consume event that passes
 * the enabled, permission and player-data gates, the gap since the previous soup stored in
 * PlayerData decides the outcome: the check's buffer grows (a large step under 150 ms, a small one
 * under 220 ms) or it decays. A buffer past its limit sends an alert and is reset to a lower value
 * rather than cleared. Lag spikes and teleport exemptions only refresh the stored time, so the
 * next gap is measured from that moment.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;

public class SoupChainListener implements Listener {

    private static final long RAPID_SOUP_MS    = 150L;
    private static final long SUSTAINED_SOUP_MS = 220L;

    private final Main plugin;

    public SoupChainListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onConsume(PlayerItemConsumeEvent event) {
        // The check id and every buffer or signal key below are produced by decryptString on each
        // event.
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;

        if (!isSoupItem(event.getItem().getType())) return;

        Player p = event.getPlayer();
        if (p.hasPermission(new String(decryptString("")))) return;

        PlayerData data = plugin.getData(p);
        if (data == null) return;

        // Refreshing the timestamp while exempt stops the first soup after a lag spike from being
        // compared with a time taken before the spike.
        if (data.isLagSpiking() || data.isTeleportExempt()) {
            data.setLastSoupTime(System.currentTimeMillis());
            return;
        }

        long now  = System.currentTimeMillis();
        long last = data.getLastSoupTime();

        // A stored time of 0 means no soup has been seen yet, so the first consume only records
        // its time.
        if (last > 0) {
            long diff = now - last;

            // Example: each 100 ms gap adds 2.2, so three in a row from empty reach 6.6, which is
            // over 5.0 and alerts. After the reset to 2.0, two more rapid gaps (6.4) alert again.
            if (diff < RAPID_SOUP_MS) {
                data.incrementBuffer(new String(decryptString("")), 2.2);
                data.registerSignal(new String(decryptString("")), 2.0, now);
                if (data.getBuffer(new String(decryptString(""))) > 5.0) {
                    plugin.sendAlert(p, new String(decryptString("")),
                        "rapid soup chain (" + diff + "",
                        event);
                    data.setBuffer(new String(decryptString("")), 2.0);
                }

            } else if (diff < SUSTAINED_SOUP_MS) {
                data.incrementBuffer(new String(decryptString("")), 0.7);
                data.registerSignal(new String(decryptString("")), 0.7, now);
                if (data.getBuffer(new String(decryptString(""))) > 7.5) {
                    plugin.sendAlert(p, new String(decryptString("")),
                        "sustained fast soup (" + diff + "",
                        event);
                    data.setBuffer(new String(decryptString("")), 3.0);
                }

            } else {
                // Decrements when eating at a normal rate
                data.decrementBuffer(new String(decryptString("")), diff > 500L ? 0.35 : 0.12);
            }
        }

        // Every counted consume, including the first, becomes the reference, so each gap is
        // measured from the soup just before it.
        data.setLastSoupTime(now);
    }

    /**
     * Only these four materials count, and any other consumable returns before the timing logic.
     */
    private boolean isSoupItem(Material m) {
        return m == Material.MUSHROOM_STEW
            || m == Material.RABBIT_STEW
            || m == Material.BEETROOT_SOUP
            || m == Material.SUSPICIOUS_STEW;
    }

    /**
     * Base64-decodes the argument and XORs each byte with the 16-byte key, repeating it
     * cyclically. Callers turn the bytes into a String with the platform default charset.
     */
    private static byte[] decryptString(String s) {
        byte[] e = Base64.getDecoder().decode(s);
        byte[] k = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // placeholder key
        for(int i=0; i<e.length; i++) e[i] ^= k[i%k.length];
        return e;
    }
}
