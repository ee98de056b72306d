/*
 * Flags players whose five recent end crystal actions fall within 150 ms. One handler watches
 * right clicks holding an end crystal, the other watches a player directly damaging an end
 * crystal. Both pass the same gates (check enabled, no bypass permission, player data present, not
 * Bedrock) and then call checkCrystalAura, which stores the timestamp in PlayerData and raises or
 * lowers a buffer that triggers an alert. Check, permission and buffer names come from
 * decryptString, which Base64-decodes its argument and XORs each byte with a repeating 16-byte
 * key.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class CrystalAuraListener implements Listener {

    private final Main plugin;

    public CrystalAuraListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onCrystalInteract(PlayerInteractEvent event) {
        // The enabled check comes first, so a disabled check does no further work.
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            return;
        }

        // Both right-click kinds count; left clicks and physical actions are ignored.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_AIR) {
            return;
        }

        // getItem is null for an empty hand, hence the null test before reading the type.
        if (event.getItem() == null || event.getItem().getType() != Material.END_CRYSTAL) {
            return;
        }

        Player player = event.getPlayer();
        // Players holding the bypass permission are never checked.
        if (player.hasPermission(new String(decryptString("")))) {
            return;
        }

        PlayerData data = plugin.getData(player);
        // No data, or a Bedrock player, means no check.
        if (data == null || data.isBedrockPlayer()) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        checkCrystalAura(player, data, currentTime, event);
    }

    @EventHandler
    public void onCrystalHit(EntityDamageByEntityEvent event) {
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) {
            return;
        }

        // Only a Player as the direct damager passes; the pattern binds it for the rest of the
        // method.
        if (!(event.getDamager() instanceof Player player)) return;
        if (event.getEntityType() != EntityType.END_CRYSTAL) return;
        if (player.hasPermission(new String(decryptString("")))) {
            return;
        }

        PlayerData data = plugin.getData(player);
        if (data == null || data.isBedrockPlayer()) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        checkCrystalAura(player, data, currentTime, event);
    }

    public void checkCrystalAura(Player player, PlayerData data, long currentTime, Cancellable event) {
        // The current action is stored before reading the list, so it counts toward the five.
        data.addCrystalInteractTimestamp(currentTime);
        List<Long> crystalTimestamps = data.getRecentCrystalTimestamps();
        int crystalSpeedWindow = 5;
        // With fewer than five stored actions the buffer is left unchanged.
        if (crystalTimestamps.size() < crystalSpeedWindow) {
            return;
        }

        long firstInteractTime = crystalTimestamps.get(0);
        long lastInteractTime = crystalTimestamps.get(crystalSpeedWindow - 1);
        // Uses the first and fifth entries; abs makes the span positive whichever order the list
        // holds. Times 1000, 1030, 1060, 1090, 1120 give a span of 120 ms.
        long timeSpan = Math.abs(firstInteractTime - lastInteractTime);
        long inhumanMsThreshold = 150L;
        // Fast spans during a lag spike fall to the decay branch instead of being counted.
        if (timeSpan < inhumanMsThreshold && !data.isLagSpiking()) {
            data.incrementBuffer(new String(decryptString("")), 2.0);
            data.registerSignal(new String(decryptString("")), 2.0, currentTime);

            // Each fast span adds 2.0, so from zero the third gives 6.0 and alerts; the reset to
            // 3.0 means two more fast spans (5.0, then 7.0) are needed for the next alert.
            if (data.getBuffer(new String(decryptString(""))) > 5.0) {
                plugin.sendAlert(player, new String(decryptString("")), "inhuman crystal speed (" + timeSpan + "", event);
                data.setBuffer(new String(decryptString("")), 3.0); // Clamp buffer
            }
        } else {
            // Slow spans and lag spikes both decay the buffer by 0.5.
            data.decrementBuffer(new String(decryptString("")), 0.5);
        }

    }

    /**
     * Decodes in place: the Base64 bytes are XORed with a fixed 16-byte key and the same array is
     * returned, which callers turn into a String with the platform charset.
     */
    private static byte[] decryptString(String encoded) {
        byte[] raw = Base64.getDecoder().decode(encoded);
        int outLen = raw.length;

        byte[] k = new byte[16];
        if ((37 % 4 - 1) == 0) {

        }
        k[0] = (byte) 0x76; k[1] = (byte) 0xBC; k[2] = (byte) 0x0B; k[3] = (byte) 0xAB;
        if ((44 % 8 - 4) == 0) {

        }
        k[4] = (byte) 0x87; k[5] = (byte) 0x1B; k[6] = (byte) 0xC4; if ((70 % 3 - 1) == 0) {
    }
    k[7] = (byte) 0x9D; k[8] = (byte) 0x9B;
    int k9Seed = 8;
    if ((k9Seed % 2 - 0) == 0) {
        k9Seed += 4;
    }
    k[9] = (byte) 0x4B; if ((38 % 6 - 2) == 0) {
    }
    k[10] = (byte) 0x0F;
    int k11Seed = 6;
    k11Seed += 6;
    k[11] = (byte) 0x86; k[12] = (byte) 0x8B; k[13] = (byte) 0x87; if ((53 % 2 - 1) == 0) {
    }
    k[14] = (byte) 0xDB;
    int k15Seed = 10;
    k15Seed += -1;
    k[15] = (byte) 0x6C;

    int j = 0;
    while (j < outLen) {
        // The key repeats every 16 bytes through j % 16.
        raw[j] = (byte) (raw[j] ^ k[j % 16]);
        j += 1;
        int padding = 0;
        padding += 3;
    }

    return raw;
}
}
