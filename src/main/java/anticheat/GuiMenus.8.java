package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class GuiMenus {
    private final Main plugin;

    public void openAttackRateLimiterGUI(Player player) {
        if (!plugin.isAuthorized(player)) return;
        final Inventory inv = Bukkit.createInventory(null, 27, new String(decryptString("")));
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, this.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        }
        this.fillBorder(inv, 27, Material.CYAN_STAINED_GLASS_PANE);
        inv.setItem(4, this.createItem(Material.CLOCK, 0, new String(decryptString(""))));
        boolean enabled = this.plugin.getConfig().getBoolean(new String(decryptString("")), false);
        boolean smart = this.plugin.getConfig().getBoolean(new String(decryptString("")), true);
        int maxRate = this.plugin.getConfig().getInt(new String(decryptString("")), 15);
        long sustainMs = this.plugin.getConfig().getLong(new String(decryptString("")), 1250L);
        long recoveryMs = this.plugin.getConfig().getLong(new String(decryptString("")), 3000L);
        double atkEveryHalf = this.plugin.getConfig().getDouble(new String(decryptString("")), 20.0);
        inv.setItem(10, this.createItem(enabled ? Material.LIME_DYE : Material.GRAY_DYE, 0, new String(decryptString("")), new String[]{"Status: " + (enabled ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(11, this.createItem(Material.CLOCK, 0, new String(decryptString("")), new String[]{"Current: " + maxRate, new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(12, this.createItem(Material.REPEATER, 0, new String(decryptString("")), new String[]{"Current: " + sustainMs + "", new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(13, this.createItem(Material.COMPARATOR, 0, new String(decryptString("")), new String[]{"Status: " + (smart ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(14, this.createItem(Material.IRON_SWORD, 0, new String(decryptString("")), new String[]{"Current: " + String.format(new String(decryptString("")), atkEveryHalf) + "% every 0.5s", new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(15, this.createItem(Material.HONEY_BOTTLE, 0, new String(decryptString("")), new String[]{"Current: " + recoveryMs + "", new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(16, this.createItem(Material.BARRIER, 0, new String(decryptString("")), new String[]{new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(22, this.createItem(Material.ARROW, 0, new String(decryptString("")), new String(decryptString(""))));
        player.openInventory(inv);
    }

    public void openAdvancedMovementSettingsGUI(Player player) {
        if (!this.plugin.isAuthorized(player)) return;
        Inventory inv = Bukkit.createInventory(null, 27, new String(decryptString("")));
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, this.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        }
        this.fillBorder(inv, 27, Material.CYAN_STAINED_GLASS_PANE);
        inv.setItem(4, this.createItem(Material.DIAMOND_BOOTS, 0, new String(decryptString(""))));
        inv.setItem(11, this.createItem(Material.REPEATER, 0, new String(decryptString("")), new String[]{"Current: " + GuiMenus.capitalize(this.plugin.getPredictionSensitivity()), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(13, this.createItem(Material.IRON_BARS, 0, new String(decryptString("")), new String[]{"Current: " + (this.plugin.isLagCompensation() ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(15, this.createItem(Material.SLIME_BLOCK, 0, new String(decryptString("")), new String[]{"Current: " + GuiMenus.formatNumber(this.plugin.getBufferDecaySpeed()) + "", new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(22, this.createItem(Material.ARROW, 0, new String(decryptString(""))));
        player.openInventory(inv);
    }

    public void openServerSubGUI(Player player) {
        if (!this.plugin.isAuthorized(player)) return;
        Inventory inv = Bukkit.createInventory(null, 45, new String(decryptString("")));
        for (int i = 0; i < 45; ++i) {
            inv.setItem(i, this.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        }
        this.fillBorder(inv, 45, Material.CYAN_STAINED_GLASS_PANE);
        inv.setItem(4, this.createItem(Material.BEACON, 0, new String(decryptString("")), new String(decryptString(""))));
        inv.setItem(19, this.createItem(Material.LAVA_BUCKET, 0, new String(decryptString("")), new String[]{new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(21, this.createItem(Material.CLOCK, 0, new String(decryptString("")), new String[]{new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(22, this.createItem(Material.BOOK, 0, new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))));
        boolean isSetbackEnabled = this.plugin.isRollbackEnabled();
        inv.setItem(23, this.createItem(isSetbackEnabled ? Material.EMERALD_BLOCK : Material.REDSTONE_BLOCK, 0, "Setback: " + (isSetbackEnabled ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString("")), "Status: " + (isSetbackEnabled ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString(""))));
        inv.setItem(25, this.createItem(Material.CLOCK, 0, new String(decryptString("")), new String[]{new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(40, this.createItem(Material.ARROW, 0, new String(decryptString(""))));
        player.openInventory(inv);
    }

    public void openAntiLagGUI(Player player) {
        if (!this.plugin.isAuthorized(player)) return;
        Inventory inv = Bukkit.createInventory(null, 45, new String(decryptString("")));
        for (int i = 0; i < 45; i++) {
            inv.setItem(i, this.createItem(Material.GRAY_STAINED_GLASS_PANE, 0, new String(decryptString(""))));
        }
        this.fillBorder(inv, 45, Material.CYAN_STAINED_GLASS_PANE);
        inv.setItem(4, this.createItem(Material.LAVA_BUCKET, 0, new String(decryptString("")), new String(decryptString(""))));
        inv.setItem(11, this.createItem(Material.REPEATER, 0, new String(decryptString("")), new String[]{"Status: " + (this.plugin.getAntiLagProcessor().isDynamicLimiter() ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(13, this.createItem(Material.WATER_BUCKET, 0, new String(decryptString("")), new String[]{new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(15, this.createItem(Material.FIRE_CHARGE, 0, new String(decryptString("")), new String[]{"Status: " + (this.plugin.getAntiLagProcessor().isAutoChunkClear() ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(20, this.createItem(Material.REDSTONE, 0, new String(decryptString("")), new String[]{"Status: " + (this.plugin.getAntiLagProcessor().isRedstoneLimiter() ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(22, this.createItem(Material.EGG, 0, new String(decryptString("")), "Status: " + (this.plugin.getAntiLagProcessor().isEntityLimiter() ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))));
        inv.setItem(24, this.createItem(Material.TNT, 0, new String(decryptString("")), new String[]{"Status: " + (this.plugin.getAntiLagProcessor().isExplosionLimiter() ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(31, this.createItem(Material.HOPPER, 0, new String(decryptString("")), new String[]{"Status: " + (this.plugin.getAntiLagProcessor().isHopperThrottling() ? new String(decryptString("")) : new String(decryptString(""))), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}));
        inv.setItem(40, this.createItem(Material.ARROW, 0, new String(decryptString(""))));
        player.openInventory(inv);
    }

}
