/*
 * Watches how players refill the offhand with totems. handleCheck is the entry point. A resurrect
 * event stores the pop time, and an inventory click that involves a totem in raw slot 45 runs
 * three heuristics: a refill under 150 ms after a pop, very consistent refill intervals, and a
 * refill within 500 ms of an attack with no recent inventory open. All three share one buffer key,
 * so a single click can add to it several times. All three are skipped within one second of an
 * explosion.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class TotemRefillCheck extends AbstractCheck implements Listener {

    private final Main plugin;

    public TotemRefillCheck(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * The check name is the same decoded string used as the buffer key throughout checkTotemClick.
     */
    @Override public String getCheckName() { return new String(decryptString("ENg1agA2PUij")); }
    @Override public String getCategory()  { return new String(decryptString("MsIsZzUt")); }

    @Override
    public void handleCheck(Player p, PlayerData data, Object event) {
        if (event instanceof EntityResurrectEvent) {
            // Remember when the totem popped to measure how quickly the offhand is refilled
            data.setLastTotemPopTime(System.currentTimeMillis());
        } else if (event instanceof InventoryClickEvent) {
            checkTotemClick(p, data, (InventoryClickEvent) event);
        }
    }

    private void checkTotemClick(Player p, PlayerData data, InventoryClickEvent e) {
        if (e.getRawSlot() != 45) return; // 45 = Offhand

        ItemStack cursor  = e.getCursor();
        ItemStack current = e.getCurrentItem();
        // Either the cursor item or the clicked item being a totem qualifies, so both placing and
        // lifting a totem reach the heuristics.
        boolean isTotem = (cursor  != null && cursor.getType()  == Material.TOTEM_OF_UNDYING)
                       || (current != null && current.getType() == Material.TOTEM_OF_UNDYING);
        if (!isTotem) return;

        // Usage is recorded before getTotemIntervalSD is read further down.
        data.recordTotemUsage();
        long now    = System.currentTimeMillis();
        long lastPop  = data.getLastTotemPopTime();
        // With no recorded pop, diff is the whole epoch time, which is why the first heuristic
        // also requires lastPop to be nonzero.
        long diff   = now - lastPop;

        boolean recentExplosion = (System.currentTimeMillis() - data.getLastExplosionTime()) < 1000;

        // Sub-150ms refill after a pop
        if (lastPop != 0 && diff < 150 && !recentExplosion) {
            // Example: two fast refills add 4.0, which is not over 4.0, and a third reaches 6.0
            // and alerts. The buffer then resets to 2.0.
            data.incrementBuffer(new String(decryptString("ENg1agA2PUij")), 2.0);
            if (data.getBuffer(new String(decryptString("ENg1agA2PUij"))) > 4.0) {
                plugin.sendAlert(p, new String(decryptString("ENg1agA2PUij")),
                    "Instant refill (diff=" + diff + "ms)", e);
                data.setBuffer(new String(decryptString("ENg1agA2PUij")), 2.0);
            }
        }

        // Standard deviation: very consistent refill timing
        double sd = data.getTotemIntervalSD();
        // At least four recorded intervals are needed before a low standard deviation counts. Each
        // hit adds 3.0, so two hits from empty reach 6.0 but an alert needs more than that.
        if (sd < 6.5 && data.getTotemIntervals().size() >= 4 && !recentExplosion) {
            data.incrementBuffer(new String(decryptString("ENg1agA2PUij")), 3.0);
            if (data.getBuffer(new String(decryptString("ENg1agA2PUij"))) > 6.0) {
                plugin.sendAlert(p, new String(decryptString("ENg1agA2PUij")),
                    String.format(new String(decryptString("AtkgcT0qPUSt1ufjr0MZEzjeNWA6OjAN5uTP/ukCRQY83mg=")), sd), e);
                data.setBuffer(new String(decryptString("ENg1agA2PUij")), 3.0);
            }
        }

        // Refills shortly after the player opened their own inventory are ignored
        boolean intentionalInventoryOpen = (System.currentTimeMillis() - data.getLastInventoryOpenTime()) < 2000;
        // Refills within 2 s of the player opening their own inventory are excluded. Otherwise, a
        // refill within 500 ms of the last attack adds 1.5.
        if (!intentionalInventoryOpen && (System.currentTimeMillis() - data.getLastAttackTime()) < 500 && !recentExplosion) {
            data.incrementBuffer(new String(decryptString("ENg1agA2PUij")), 1.5);
            if (data.getBuffer(new String(decryptString("ENg1agA2PUij"))) > 6.0) {
                plugin.sendAlert(p, new String(decryptString("ENg1agA2PUij")),
                    new String(decryptString("EsIsZzUtaV+r0eKvoA==")), e);
                data.setBuffer(new String(decryptString("ENg1agA2PUij")), 3.0);
            }
        }
    }

    /**
     * Base64-decodes the argument and XORs each byte with the 16-byte key, repeating it
     * cyclically.
     */
    private static byte[] decryptString(String s) {
        byte[] e = Base64.getDecoder().decode(s);
        byte[] k = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // placeholder key
        for(int i=0; i<e.length; i++) e[i] ^= k[i%k.length];
        return e;
    }
}
