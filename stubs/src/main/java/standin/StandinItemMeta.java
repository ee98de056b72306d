// Stand-in host: item meta of the in-memory server (display name, lore, enchantments, flags, persistent data), with
// the skull, book and firework kinds chosen by material.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Only heads, books and firework rockets get their own meta kind, and every other material gets
 * plain meta. A server hands out a dedicated meta type for many more materials, such as potions,
 * leather armour or banners, so casting this meta to those interfaces fails here.
 */
public class StandinItemMeta implements ItemMeta {
    String displayName;
    List<String> lore;
    Integer customModelData;
    LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    boolean unbreakable;
    StandinPDC pdc = new StandinPDC();

    public static ItemMeta forMaterial(Material m) {
        // Wither skeleton skulls, dragon heads and piglin heads are not in this list, so they get
        // plain meta here, whereas a server gives them SkullMeta.
        if (m == Material.PLAYER_HEAD || m == Material.SKELETON_SKULL || m == Material.ZOMBIE_HEAD || m == Material.CREEPER_HEAD) return new Skull();
        if (m == Material.WRITABLE_BOOK || m == Material.WRITTEN_BOOK) return new Book();
        if (m == Material.FIREWORK_ROCKET) return new Firework();
        return new StandinItemMeta();
    }

    /** The meta as the given material would carry it (common fields kept). */
    public static ItemMeta convert(ItemMeta meta, Material m) {
        ItemMeta target = forMaterial(m);
        if (target.getClass() == meta.getClass()) return meta;
        StandinItemMeta src = (StandinItemMeta) meta, dst = (StandinItemMeta) target;
        dst.displayName = src.displayName; dst.lore = src.lore == null ? null : new ArrayList<>(src.lore);
        dst.customModelData = src.customModelData; dst.enchants = new LinkedHashMap<>(src.enchants);
        dst.flags = EnumSet.noneOf(ItemFlag.class); dst.flags.addAll(src.flags); dst.unbreakable = src.unbreakable; dst.pdc = src.pdc.copy();
        return dst;
    }

    public static boolean isBlank(ItemMeta meta) { return meta.equals(forMaterialLike(meta)); }
    private static ItemMeta forMaterialLike(ItemMeta meta) {
        try { return meta.getClass().getDeclaredConstructor().newInstance(); } catch (ReflectiveOperationException e) { return new StandinItemMeta(); }
    }

    @Override public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> l) { lore = l == null ? null : new ArrayList<>(l); }
    @Override public boolean hasCustomModelData() { return customModelData != null; }
    @Override public int getCustomModelData() { if (customModelData == null) throw new IllegalStateException("no custom model data"); return customModelData; }
    @Override public void setCustomModelData(Integer data) { customModelData = data; }
    @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
    @Override public boolean hasEnchant(Enchantment e) { return enchants.containsKey(e); }
    @Override public int getEnchantLevel(Enchantment e) { Integer l = enchants.get(e); return l == null ? 0 : l; }
    @Override public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }
    @Override public boolean addEnchant(Enchantment e, int level, boolean ignoreRestriction) {
        if (!ignoreRestriction && (level < e.getStartLevel() || level > e.getMaxLevel())) return false;
        Integer old = enchants.put(e, level);
        return old == null || old != level;
    }
    @Override public boolean removeEnchant(Enchantment e) { return enchants.remove(e) != null; }
    @Override public void addItemFlags(ItemFlag... f) { for (ItemFlag x : f) flags.add(x); }
    @Override public boolean hasItemFlag(ItemFlag f) { return flags.contains(f); }
    @Override public boolean isUnbreakable() { return unbreakable; }
    @Override public void setUnbreakable(boolean u) { unbreakable = u; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override public StandinItemMeta clone() {
        try {
            StandinItemMeta c = (StandinItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.enchants = new LinkedHashMap<>(enchants);
            c.flags = EnumSet.noneOf(ItemFlag.class); c.flags.addAll(flags);
            c.pdc = pdc.copy();
            return c;
        } catch (CloneNotSupportedException e) { throw new Error(e); }
    }
    @Override public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        StandinItemMeta m = (StandinItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore) && Objects.equals(customModelData, m.customModelData)
                && enchants.equals(m.enchants) && flags.equals(m.flags) && unbreakable == m.unbreakable && pdc.equals(m.pdc) && extraEquals(m);
    }
    boolean extraEquals(StandinItemMeta m) { return true; }
    @Override public int hashCode() { return Objects.hash(displayName, lore, customModelData, enchants, flags, unbreakable, pdc); }
    @Override public String toString() { return "ItemMeta{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants + "}"; }

    public static final class Skull extends StandinItemMeta implements SkullMeta {
        private String owner;
        public Skull() { }
        @Override public boolean hasOwner() { return owner != null; }
        @Override public OfflinePlayer getOwningPlayer() { return owner == null ? null : Bukkit.getOfflinePlayer(owner); }
        @Override public boolean setOwningPlayer(OfflinePlayer p) { owner = p == null ? null : p.getName(); return true; }
        @Override public String getOwner() { return owner; }
        @Override public boolean setOwner(String o) { owner = o; return true; }
        @Override public Skull clone() { return (Skull) super.clone(); }
        @Override boolean extraEquals(StandinItemMeta m) { return Objects.equals(owner, ((Skull) m).owner); }
    }

    public static final class Book extends StandinItemMeta implements BookMeta {
        private String title;
        private String author;
        private List<String> pages = new ArrayList<>();
        public Book() { }
        @Override public boolean hasTitle() { return title != null; }
        @Override public String getTitle() { return title; }
        @Override public boolean setTitle(String t) { if (t != null && t.length() > 32) return false; title = t; return true; }
        @Override public boolean hasAuthor() { return author != null; }
        @Override public String getAuthor() { return author; }
        @Override public void setAuthor(String a) { author = a; }
        @Override public boolean hasPages() { return !pages.isEmpty(); }
        @Override public String getPage(int page) { if (page < 1 || page > pages.size()) throw new IllegalArgumentException("Invalid page number " + page); return pages.get(page - 1); }
        @Override public void setPage(int page, String data) { if (page < 1 || page > pages.size()) throw new IllegalArgumentException("Invalid page number " + page); pages.set(page - 1, data == null ? "" : data); }
        @Override public List<String> getPages() { return new ArrayList<>(pages); }
        @Override public void setPages(List<String> p) { pages = new ArrayList<>(); if (p != null) for (String s : p) pages.add(s == null ? "" : s); }
        @Override public void setPages(String... p) { setPages(java.util.Arrays.asList(p)); }
        @Override public void addPage(String... p) { for (String s : p) pages.add(s == null ? "" : s); }
        @Override public int getPageCount() { return pages.size(); }
        @Override public Book clone() { Book b = (Book) super.clone(); b.pages = new ArrayList<>(pages); return b; }
        @Override boolean extraEquals(StandinItemMeta m) { Book b = (Book) m; return Objects.equals(title, b.title) && Objects.equals(author, b.author) && pages.equals(b.pages); }
    }

    public static final class Firework extends StandinItemMeta implements FireworkMeta {
        private int power = 1;
        public Firework() { }
        @Override public int getPower() { return power; }
        @Override public void setPower(int p) { if (p < 0 || p > 255) throw new IllegalArgumentException("power out of range"); power = p; }
        /**
         * No firework effects are kept: the count is always zero and hasEffects always false,
         * whereas Bukkit's firework meta stores the effects added to it.
         */
        @Override public int getEffectsSize() { return 0; }
        @Override public boolean hasEffects() { return false; }
        @Override public Firework clone() { return (Firework) super.clone(); }
        @Override boolean extraEquals(StandinItemMeta m) { return power == ((Firework) m).power; }
    }
}
