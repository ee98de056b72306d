/*
 * Flags hotbar switches to an effective tool that come within 50 ms of the previous switch while
 * the player is mining. Each held-item event compares its time with the last switch time stored in
 * PlayerData. "Mining" means the digging flag is set or a block broke within 450 ms, and the block
 * examined is the last dug location. Qualifying switches raise the buffer toward an alert, and all
 * other switches decay it. isToolEffective decides "correct tool" by matching the suffix of the
 * new item's material name against substrings of the block's material name.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;

public class ToolSwitchListener implements Listener {

    private static final long MINING_SWITCH_MS = 50L;

    private final Main plugin;

    public ToolSwitchListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent event) {
        // The check id, permission and buffer keys all come from decryptString on each event.
        if (!plugin.isCheckEnabled(new String(decryptString("")), new String(decryptString("")))) return;

        Player p = event.getPlayer();
        if (p.hasPermission(new String(decryptString("")))) return;

        PlayerData data = plugin.getData(p);
        if (data == null) return;

        long now  = System.currentTimeMillis();
        long last = data.getLastToolTime();

        // A stored time of 0 means no earlier switch, so the first event only records its time.
        if (last > 0) {
            long diff = now - last;

            // Mining while digging or within 450ms of a block break
            boolean isMining = data.isDigging()
                || (now - data.getLastBlockBreak()) < 450L;

            // The slot switched to may be empty, and isToolEffective treats a null or air item as
            // not effective.
            ItemStack newTool  = p.getInventory().getItem(event.getNewSlot());
            Material  blockMat = getTargetBlockType(data);

            boolean correctTool = isToolEffective(newTool, blockMat);

            // All three conditions are required. Example: 30 ms switches add 1.2 each, so seven
            // from empty reach 8.4, which is over 8.0 and alerts. After the reset to 3.0, five
            // more (9.0) alert again.
            if (diff < MINING_SWITCH_MS && isMining && correctTool) {
                data.incrementBuffer(new String(decryptString("")), 1.2);
                data.registerSignal(new String(decryptString("")), 1.2, now);
                if (data.getBuffer(new String(decryptString(""))) > 8.0) {
                    plugin.sendAlert(p, new String(decryptString("")),
                        "instant mining-tool switch (" + diff + "",
                        event);
                    data.setBuffer(new String(decryptString("")), 3.0);
                }
            } else {
                // A non-qualifying switch removes 0.2 while mining but 0.8 otherwise, so the
                // buffer drains faster once the player stops mining.
                data.decrementBuffer(new String(decryptString("")), isMining ? 0.2 : 0.8);
            }
        }

        // Every event becomes the reference for the next gap, whether or not it was flagged.
        data.setLastToolTime(now);
    }

    /**
     * Returns AIR when there is no dug location, its world is null, or the block lookup throws.
     * AIR makes isToolEffective return false, so such switches cannot flag.
     */
    private Material getTargetBlockType(PlayerData data) {
        Location lastDig = data.getLastDigBlock();
        if (lastDig != null && lastDig.getWorld() != null) {
            try {
                return lastDig.getBlock().getType();
            } catch (Exception ignored) {}
        }
        return Material.AIR;
    }

    /**
     * Missing or air items and blocks are rejected before any name matching.
     */
    private boolean isToolEffective(ItemStack tool, Material block) {
        if (tool == null || tool.getType() == Material.AIR
                || block == null || block == Material.AIR) return false;

        String t = tool.getType().name();
        String b = block.name();

        // Each branch selects a tool family by the suffix of the enum name, then returns whether
        // the block name contains one of that family's substrings. The first matching suffix
        // decides the result, and later branches are not tried.
        if (t.endsWith(new String(decryptString("")))) return b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")));

        if (t.endsWith(new String(decryptString("")))) return b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")));

        if (t.endsWith(new String(decryptString("")))) return b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")));

        if (t.endsWith(new String(decryptString("")))) return b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")));

        // The last case needs an exact tool-name match, not a suffix, and any tool matching no
        // branch is reported as not effective.
        return t.equals(new String(decryptString("")))
            && (b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString("")))
            || b.contains(new String(decryptString(""))));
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
