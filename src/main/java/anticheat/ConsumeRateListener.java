/*
 * Scores how quickly a player finishes consuming items one after another, using the last eat time
 * kept on PlayerData. Gaps under 100 ms add heavily to a buffer, gaps under 160 ms add lightly,
 * and slower gaps decay it. When the buffer passes its limit an alert is sent and the buffer is
 * partly reset.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;

/**
 * Detects impossibly fast eating/drinking by tracking the time between
 * consecutive consume events.
 */
public class ConsumeRateListener implements Listener {

    
    /**
     * Example: three gaps of 80 ms add 2.2 each, reaching 6.6 and passing 5.0 from zero; the
     * buffer then resets to 2.0.
     */
    private static final long RAPID_CONSUME_MS = 100;

    
    /**
     * Gaps from 100 to 159 ms add only 0.7, so eleven in a row are needed from zero to pass 7.5.
     */
    private static final long SUSTAINED_CONSUME_MS = 160;

    private final Main plugin;

    public ConsumeRateListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onConsume(PlayerItemConsumeEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;

        Player player = event.getPlayer();
        if (player.hasPermission(new String(decryptString("")))) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        // Updating the eat time here makes the next gap measure from this exempt event, not from
        // an older one.
        if (data.isLagSpiking() || data.isTeleportExempt()) {

            data.setLastEatTime(System.currentTimeMillis());
            return;
        }

        long now = System.currentTimeMillis();
        long lastEat = data.getLastEatTime();

        // The first consume has no earlier time and only records it below.
        if (lastEat > 0) {
            long delta = now - lastEat;

            if (delta < RAPID_CONSUME_MS) {
                data.incrementBuffer(new String(decryptString("")), 2.2);
                data.registerSignal(new String(decryptString("")), 2.0, now);
                if (data.getBuffer(new String(decryptString(""))) > 5.0) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            "rapid consume chain (" + delta + "", event);
                    data.setBuffer(new String(decryptString("")), 2.0);
                }
            } else if (delta < SUSTAINED_CONSUME_MS) {

                data.incrementBuffer(new String(decryptString("")), 0.7);
                data.registerSignal(new String(decryptString("")), 0.7, now);
                if (data.getBuffer(new String(decryptString(""))) > 7.5) {
                    plugin.sendAlert(player, new String(decryptString("")),
                            "sustained fast consume (" + delta + "", event);
                    data.setBuffer(new String(decryptString("")), 3.0);
                }
            } else {
                // Slow gaps decay faster above 400 ms (0.35) than from 160 to 400 ms (0.12).
                data.decrementBuffer(new String(decryptString("")), delta > 400 ? 0.35 : 0.12);
            }
        }

        data.setLastEatTime(now);
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key
    private static byte[] decryptString(String encrypted) 
    {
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
