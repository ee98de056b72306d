package anticheat;

import com.alpha.novaac.Main;
import java.util.Base64;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class GuiMenus {
    
    private final Main plugin;
    
    public void openAutoClickerBlockerGUI(Player player) {
        if (!plugin.isAuthorized(player)) return;
        
        String guiTitle = new String(decryptString(""));
        Inventory inv = Bukkit.createInventory(null, 27, guiTitle);
        
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        }
        
        boolean enabled = plugin.getConfig().getBoolean(new String(decryptString("")), true);
        int maxCPS = plugin.getConfig().getInt(new String(decryptString("")), 20);
        int sustainTime = plugin.getConfig().getInt(new String(decryptString("")), 3);
        boolean pausedDueToLowTps = plugin.getAutoClickerBlocker() != null && plugin.getAutoClickerBlocker().isPausedDueToLowTps();
        
        inv.setItem(
            11,
            createItem(
                enabled ? Material.EMERALD : Material.REDSTONE,
                0,
                new String(decryptString("")),
                "§7Status: " + (enabled ? new String(decryptString("")) : new String(decryptString(""))),
                pausedDueToLowTps
                    ? new String(decryptString(""))
                    : new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        
        inv.setItem(
            13,
            createItem(
                Material.IRON_SWORD,
                0,
                new String(decryptString("")),
                "§7Current: §e" + maxCPS + "",
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        
        inv.setItem(
            15,
            createItem(
                Material.COMPARATOR,
                0,
                new String(decryptString("")),
                "§7Current: §e" + sustainTime + "",
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        
        inv.setItem(22, createItem(Material.ARROW, 0, new String(decryptString(""))));
        
        player.openInventory(inv);
    }

    public void openAlertManagementGUI(Player player) {
        if (!plugin.isAuthorized(player)) return;
        
        String guiTitle = new String(decryptString(""));
        Inventory inv = Bukkit.createInventory(null, 45, guiTitle);
        
        for (int i = 0; i < 45; i++) {
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        }
        
        fillBorder(inv, 45, Material.CYAN_STAINED_GLASS_PANE);
        
        inv.setItem(4, createItem(Material.BELL, 0, new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))));
        
        inv.setItem(
            20,
            createItem(
                Material.KNOWLEDGE_BOOK,
                0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        
        inv.setItem(21, createItem(Material.REDSTONE, 0, new String(decryptString("")), 
            "Current: " + plugin.punishmentInt(new String(decryptString("")), 600) + " seconds", 
            new String(decryptString("")), 
            new String(decryptString("")), 
            new String(decryptString(""))));
        inv.setItem(22, createItem(Material.COMPARATOR, 0, new String(decryptString("")),
            "Cooldown: " + plugin.getConfig().getInt(new String(decryptString("")), 5) + " checks",
            new String(decryptString("")),
            new String(decryptString("")),
            new String(decryptString(""))));
        inv.setItem(23, buildStatusItem());
        inv.setItem(24, createItem(Material.NOTE_BLOCK, 0, new String(decryptString("")),
            new String(decryptString("")),
            new String(decryptString("")),
            new String(decryptString(""))));
        inv.setItem(
            31,
            createItem(
                Material.BARRIER,
                0,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        
        inv.setItem(40, createItem(Material.ARROW, 0, new String(decryptString(""))));
        
        player.openInventory(inv);
    }

    public void openAlertDisplayModeGUI(Player player) {
        if (!plugin.isAuthorized(player)) return;

        String guiTitle = new String(decryptString(""));
        Inventory inv = Bukkit.createInventory(null, 27, guiTitle);

        for (int i = 0; i < 27; i++) {
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        }
        fillBorder(inv, 27, Material.CYAN_STAINED_GLASS_PANE);

        PlayerData.AlertDisplayMode mode = plugin.getData(player).getAlertDisplayMode();
        inv.setItem(11,
            createItem(Material.PAPER, 0, new String(decryptString("")),
                mode == PlayerData.AlertDisplayMode.COMPACT ? new String(decryptString(""))
                    : new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(13,
            createItem(Material.BOOK, 0, new String(decryptString("")), mode == PlayerData.AlertDisplayMode.STANDARD ? new String(decryptString(""))
                : new String(decryptString("")),
            new String(decryptString("")),
            new String(decryptString(""))));
        inv.setItem(15,
            createItem(Material.COMPARATOR, 0, new String(decryptString("")),
                mode == PlayerData.AlertDisplayMode.DEBUG ? new String(decryptString(""))
                    : new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))));
        inv.setItem(22,
            createItem(Material.ARROW, 0, new String(decryptString(""))));

        player.openInventory(inv);
    }

    public void openAlertSoundsGUI(Player player) {
        if (!plugin.isAuthorized(player)) return;
        
        String guiTitle = new String(decryptString(""));
        Inventory inv = Bukkit.createInventory(null, 36, guiTitle);
        
        for (int i = 0; i < 36; i++) {
            inv.setItem(i, createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        }
        
        fillBorder(inv, 36, Material.CYAN_STAINED_GLASS_PANE);
        
        PlayerData data = plugin.getData(player);
        boolean soundsEnabled = data.isSoundAlertsEnabled();
        String currentSound = data.getAlertSound();
        String soundMode = data.getAlertSoundMode();
        int threshold = data.getAlertSoundThreshold();
        
        inv.setItem(4, createItem(Material.NOTE_BLOCK, 0, new String(decryptString("")),
            new String(decryptString("")),
            new String(decryptString(""))));
        
        inv.setItem(10, 
            createItem(soundsEnabled ? Material.EMERALD : Material.REDSTONE, 0,
                new String(decryptString("")),
                "Status: " + (soundsEnabled ? new String(decryptString("")) : new String(decryptString(""))),
                new String(decryptString("")),
                new String(decryptString(""))));
        
        Material noteMaterial = Material.NOTE_BLOCK;
        inv.setItem(12, createItem(noteMaterial, 0, new String(decryptString("")),
            currentSound.equals(new String(decryptString("")))
                ? new String(decryptString(""))
                : new String(decryptString("")),
            new String(decryptString(""))));
        
        inv.setItem(
            13,
            createItem(
                Material.BELL,
                0,
                new String(decryptString("")),
                currentSound.equals(new String(decryptString("")))
                    ? new String(decryptString(""))
                    : new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        
        inv.setItem(14, createItem(Material.ANVIL, 0, new String(decryptString("")),
            currentSound.equals(new String(decryptString("")))
                ? new String(decryptString(""))
                : new String(decryptString("")),
            new String(decryptString(""))));
        inv.setItem(
            15,
            createItem(
                Material.EXPERIENCE_BOTTLE,
                0,
                new String(decryptString("")),
                currentSound.equals(new String(decryptString("")))
                    ? new String(decryptString(""))
                    : new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        
        inv.setItem(
            16,
            createItem(
                Material.SKELETON_SKULL,
                0,
                new String(decryptString("")),
                currentSound.equals(new String(decryptString("")))
                    ? new String(decryptString(""))
                    : new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        
        String modeDescription;
        if (new String(decryptString("")).equals(soundMode)) {
            modeDescription = new String(decryptString(""));
        } else if (new String(decryptString("")).equals(soundMode)) {
            modeDescription = new String(decryptString(""));
        } else {
            modeDescription = new String(decryptString(""));
        }
        inv.setItem(
            20,
            createItem(
                Material.COMPARATOR,
                0,
                "Sound Mode: " + soundMode,
                modeDescription,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        
        inv.setItem(21, 
            createItem(Material.REDSTONE, 0, new String(decryptString("")),
                "Current: " + threshold,
                new String(decryptString(""))));
        
        inv.setItem(
            22,
            createItem(
                Material.PAPER,
                0,
                "Flag Threshold: " + threshold,
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString("")),
                new String(decryptString(""))
            )
        );
        inv.setItem(23, 
            createItem(Material.EMERALD, 0, new String(decryptString("")),
                "Current: " + threshold,
                new String(decryptString(""))));
        
        inv.setItem(31, createItem(Material.ARROW, 0, new String(decryptString(""))));
        
        player.openInventory(inv);
    }

    private static byte[] decryptString(String encrypted) {
        byte[] decoded = Base64.getDecoder().decode(encrypted);
        int length = decoded.length;
        // XOR key (placeholder values)
        byte[] key = new byte[16];
        key[0] = 0; key[1] = 0; key[2] = 0; key[3] = 0;
        key[4] = 0; key[5] = 0; key[6] = 0; key[7] = 0;
        key[8] = 0; key[9] = 0; key[10] = 0; key[11] = 0;
        key[12] = 0; key[13] = 0; key[14] = 0; key[15] = 0;
        for (int i = 0; i < length; i++) {
            decoded[i] = (byte) (decoded[i] ^ key[i % 16]);
        }
        return decoded;
    }
}
