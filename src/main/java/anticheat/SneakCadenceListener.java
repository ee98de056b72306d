/*
 * Times the gap between a player's sneak presses and raises alerts when presses come too fast for
 * too long. Only presses are handled; releases return at once. Each interval moves one named
 * buffer in PlayerData: under 20 ms lowers it, under 70 ms raises it sharply and records a signal,
 * under 110 ms raises it mildly, and slower presses lower it. The last press time is stored in
 * PlayerData between events.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerToggleSneakEvent;

public class SneakCadenceListener implements Listener {
    /**
     * Gaps shorter than this lower the buffer and skip the time update, so the next interval is
     * still measured from the earlier press.
     */
    private static final long SHIFT_SPAM_MS = 20;
    private static final long FAST_SNEAK_MS = 70;
    private static final long SUSTAINED_SNEAK_MS = 110;

    private final Main plugin;

    public SneakCadenceListener(Main plugin) { this.plugin = plugin; }

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("F59659VGQDM=")), new String(decryptString("G4V47ctLRyH/")))) return;
        if (!event.isSneaking()) return;
        Player player = event.getPlayer();
        if (player.hasPermission(new String(decryptString("FJ9649lAACXyxcZ6eg=="))))return;
        PlayerData data = plugin.getData(player);
        if (data == null) return;
        // During a lag spike or teleport exemption the press time is still recorded, so the next
        // interval does not span the exempt period.
        if (data.isLagSpiking() || data.isTeleportExempt()) {
            data.setLastShiftTime(System.currentTimeMillis());
            return;
        }

        long now = System.currentTimeMillis();
        long last = data.getLastShiftTime();
        if (last > 0) {
            long interval = now - last;
            if (interval < SHIFT_SPAM_MS) {
                data.decrementBuffer(new String(decryptString("O4V47etLRyH/")), 0.4);
                return;
            }
            if (interval < FAST_SNEAK_MS) {
                data.incrementBuffer(new String(decryptString("O4V47etLRyH/")), 0.95);
                data.registerSignal(new String(decryptString("G4V47ZVQRi7twQ==")), 1.0, now);
                // At +0.95 per fast press, starting from zero, nine fast presses give 8.55 and
                // cross 8; the alert then drops the buffer to 3.
                if (data.getBuffer(new String(decryptString("O4V47etLRyH/"))) > 8) {
                    plugin.sendAlert(player, new String(decryptString("O4V47etLRyH/")), "rapid sneak cadence (" + interval + "ms)", event);
                    data.setBuffer(new String(decryptString("O4V47etLRyH/")), 3);
                }
            } else if (interval < SUSTAINED_SNEAK_MS) {
                data.incrementBuffer(new String(decryptString("O4V47etLRyH/")), 0.35);
                // The mild band alerts only above 11 and resets the buffer to 4.
                if (data.getBuffer(new String(decryptString("O4V47etLRyH/"))) > 11) {
                    plugin.sendAlert(player, new String(decryptString("O4V47etLRyH/")), "sustained fast sneak (" + interval + "ms)", event);
                    data.setBuffer(new String(decryptString("O4V47etLRyH/")), 4);
                }
            } else {
                // Gaps over 180 ms lower the buffer by 0.7, and gaps from 110 to 180 ms lower it
                // by 0.25.
                data.decrementBuffer(new String(decryptString("O4V47etLRyH/")), interval > 180 ? 0.7 : 0.25);
            }
        }
        data.setLastShiftTime(now);
    }

    /**
     * Base64-decodes the argument, then XORs each byte with the key, cycling through it by index
     * modulo the key length.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        // key placeholder
        byte[] key = new byte[16];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        return data;
    }



}
