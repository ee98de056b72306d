// Stand-in for the Bukkit API's org.bukkit.inventory.ItemStack (in-memory test server).
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type = Material.AIR;
    private int amount;
    private ItemMeta meta;

    protected ItemStack() { }
    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public ItemStack(ItemStack stack) {
        this.type = stack.type; this.amount = stack.amount;
        if (stack.meta != null) this.meta = stack.meta.clone();
    }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; if (meta != null) meta = standin.StandinItemMeta.convert(meta, type); }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public boolean hasItemMeta() { return meta != null && !standin.StandinItemMeta.isBlank(meta); }
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? standin.StandinItemMeta.forMaterial(type) : meta.clone();
    }
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) { meta = null; return true; }
        if (type.isAir()) return false;
        meta = standin.StandinItemMeta.convert(itemMeta.clone(), type);
        return true;
    }

    public boolean containsEnchantment(Enchantment ench) { return meta != null && meta.hasEnchant(ench); }
    public int getEnchantmentLevel(Enchantment ench) { return meta == null ? 0 : meta.getEnchantLevel(ench); }
    public Map<Enchantment, Integer> getEnchantments() { return meta == null ? new LinkedHashMap<>() : meta.getEnchants(); }
    /**
     * Applies any level to any item without checks, unlike Bukkit, which throws when the level is
     * out of range or the enchantment cannot go on this item.
     */
    public void addEnchantment(Enchantment ench, int level) { addUnsafeEnchantment(ench, level); }
    public void addUnsafeEnchantment(Enchantment ench, int level) {
        ItemMeta m = getItemMeta();
        if (m == null) return;
        m.addEnchant(ench, level, true);
        setItemMeta(m);
    }
    public int removeEnchantment(Enchantment ench) {
        int level = getEnchantmentLevel(ench);
        if (level > 0) { ItemMeta m = getItemMeta(); m.removeEnchant(ench); setItemMeta(m); }
        return level;
    }

    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && Objects.equals(hasItemMeta() ? meta : null, other.hasItemMeta() ? other.meta : null);
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItemStack)) return false;
        ItemStack s = (ItemStack) o;
        return amount == s.amount && isSimilar(s);
    }
    @Override public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }
    @Override public ItemStack clone() {
        try {
            ItemStack s = (ItemStack) super.clone();
            if (meta != null) s.meta = meta.clone();
            return s;
        } catch (CloneNotSupportedException e) { throw new Error(e); }
    }
    @Override public String toString() { return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }
}
