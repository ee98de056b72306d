// Stand-in host: a connected player of the in-memory server; what it is sent is printed as "[Name] ..." lines.
package standin;

import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import standin.packets.PacketHost;

/**
 * Keeps a player's state in plain fields, fires the Bukkit events around teleports, inventory
 * opening and closing and death, and turns most of what a server would send as packets into output
 * lines through out.
 */
public final class StandinPlayer extends StandinLiving implements Player {
    private final String name;
    private String displayName;
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int food = 20;
    private float saturation = 5;
    private boolean flying, allowFlight, sneaking, sprinting;
    private float walkSpeed = 0.2f, flySpeed = 0.1f;
    private final StandinPlayerInventory inventory;
    private final StandinInventory enderChest;
    private final StandinView ownView;
    private StandinView openView;
    private ItemStack cursor;
    private int windowCounter;
    private int teleportCounter;
    private final Set<UUID> hidden = new HashSet<>();
    boolean online;
    final long firstPlayed;
    long lastPlayed;
    long joinTick;
    private Location respawnLocation;

    StandinPlayer(StandinServer server, String name, Location spawn) {
        this(server, name, spawn, offlineUuid(name));
    }

    StandinPlayer(StandinServer server, String name, Location spawn, UUID uuid) {
        super(server, EntityType.PLAYER, spawn, uuid);
        this.name = name;
        this.displayName = name;
        this.inventory = new StandinPlayerInventory(this);
        this.enderChest = new StandinInventory(this, InventoryType.ENDER_CHEST, 27, "Ender Chest");
        this.ownView = StandinView.of(new StandinInventory(this, InventoryType.CRAFTING, 5, "Crafting"), this, 0);
        this.openView = ownView;
        this.firstPlayed = System.currentTimeMillis();
    }

    public static UUID offlineUuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    void out(String text) { StandinLog.emit("[" + name + "] " + text); }
    static String plain(String s) { return s == null ? "null" : ChatColor.stripColor(s); }

    // --- messages ---
    @Override public void sendMessage(String message) { if (message != null) out("<- " + plain(message)); }
    @Override public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        out("title \"" + (title == null ? "" : plain(title)) + "\" \"" + (subtitle == null ? "" : plain(subtitle)) + "\"");
    }
    @Override public void sendTitle(String title, String subtitle) { sendTitle(title, subtitle, 10, 70, 20); }
    @Override public void sendActionBar(String message) { out("actionbar " + plain(message)); }

    private final Player.Spigot spigot = new Player.Spigot() {
        @Override public void sendMessage(BaseComponent component) { sendMessage(new BaseComponent[] {component}); }
        @Override public void sendMessage(BaseComponent... components) { out("<- " + plain(BaseComponent.toPlainText(components))); }
        @Override public void sendMessage(ChatMessageType position, BaseComponent component) { sendMessage(position, new BaseComponent[] {component}); }
        @Override public void sendMessage(ChatMessageType position, BaseComponent... components) {
            if (position == ChatMessageType.ACTION_BAR) out("actionbar " + plain(BaseComponent.toPlainText(components)));
            else sendMessage(components);
        }
    };
    @Override public Player.Spigot spigot() { return spigot; }

    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { out("sound " + sound.name()); }
    @Override public void playSound(Location location, String sound, float volume, float pitch) { out("sound " + sound); }

    // --- identity / permissions ---
    @Override public String getName() { return name; }
    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String n) { displayName = n == null ? name : n; }
    @Override public String getPlayerListName() { return displayName; }
    /**
     * A fixed loopback address whose port is 40000 plus the entity id, not a real connection.
     */
    @Override public InetSocketAddress getAddress() { return new InetSocketAddress(InetAddress.getLoopbackAddress(), 40000 + entityId); }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean value) { op = value; }
    /**
     * Permission attachments are not modelled: isPermissionSet is always false, and hasPermission
     * reads only plugin.yml permission defaults, falling back to op.
     */
    @Override public boolean isPermissionSet(String perm) { return false; }
    @Override public boolean hasPermission(String perm) {
        for (org.bukkit.plugin.Plugin plugin : server.getPluginManager().getPlugins()) {
            String def = plugin.getDescription().getPermissionDefaults().get(perm);
            if (def != null) return "true".equals(def) || (!"false".equals(def) && op != def.startsWith("not"));
        }
        return op;
    }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isBanned() { return server.getBanList(org.bukkit.BanList.Type.NAME).isBanned(name); }
    @Override public boolean isWhitelisted() { return false; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public long getFirstPlayed() { return firstPlayed; }
    @Override public long getLastPlayed() { return lastPlayed; }
    @Override public boolean hasPlayedBefore() { return true; }
    /**
     * Ping, locale and client brand are fixed values here, unlike a server, which reports the
     * client's.
     */
    @Override public int getPing() { return 0; }
    @Override public String getLocale() { return "en_us"; }
    @Override public String getClientBrandName() { return "vanilla"; }
    @Override public int getStatistic(Statistic statistic) {
        // Only the play-time statistic is counted, as ticks since joinTick; every other statistic
        // reads 0.
        if (statistic == Statistic.PLAY_ONE_MINUTE) return (int) (server.getScheduler().getCurrentTick() - joinTick);
        return 0;
    }

    // --- kick / chat / commands ---
    @Override public void kickPlayer(String message) {
        if (!server.isPrimaryThread()) { server.runOnMain(() -> kickPlayer(message)); return; }
        if (!online) return;
        out("kicked: " + plain(message == null ? "" : message));
        server.quit(this);
    }
    @Override public void chat(String message) {
        // Sends chat straight to every online player and commands straight to dispatch, firing
        // none of the chat or command-preprocess events a server fires.
        if (message.startsWith("/")) { performCommand(message.substring(1)); return; }
        for (Player p : server.getOnlinePlayers()) p.sendMessage("<" + displayName + "> " + message);
    }
    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    // --- state ---
    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean s) { sneaking = s; }
    @Override public boolean isSprinting() { return sprinting; }
    @Override public void setSprinting(boolean s) { sprinting = s; }
    @Override public boolean isFlying() { return flying; }
    @Override public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Player is not allowed to fly (check #getAllowFlight())");
        flying = value;
    }
    @Override public boolean getAllowFlight() { return allowFlight; }
    @Override public void setAllowFlight(boolean f) { allowFlight = f; if (!f) flying = false; }
    @Override public float getFlySpeed() { return flySpeed; }
    @Override public void setFlySpeed(float v) { flySpeed = v; }
    @Override public float getWalkSpeed() { return walkSpeed; }
    @Override public void setWalkSpeed(float v) { walkSpeed = v; }
    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int v) { food = v; }
    @Override public float getSaturation() { return saturation; }
    @Override public void setSaturation(float v) { saturation = v; }
    /**
     * Level and experience stay 0 here; a server tracks both.
     */
    @Override public int getLevel() { return 0; }
    @Override public float getExp() { return 0; }
    @Override public GameMode getGameMode() { return gameMode; }
    /**
     * Changing mode fires no PlayerGameModeChangeEvent here, unlike a server.
     */
    @Override public void setGameMode(GameMode mode) {
        gameMode = mode;
        boolean canFly = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        allowFlight = canFly;
        flying = mode == GameMode.SPECTATOR || (canFly && flying);
    }
    @Override public int getExpToLevel() { return 7; }
    /** Ticks since the last swing or attack, as a server counts them for the attack strength. */
    private int attackStrengthTicker;
    void resetAttackCooldown() { attackStrengthTicker = 0; }
    /** The attack strength a server reads: back to 1 over 20 / (the held item's attack speed) ticks. */
    @Override public float getAttackCooldown() {
        // Reads attack speed from a fixed table by material name, not from the held item's
        // attribute modifiers as a server does; an iron axe gives 0.9, so strength reaches 1 once
        // the ticker is 22 ticks.
        return (float) Math.min(1.0, (attackStrengthTicker + 0.5) * attackSpeed(getInventory().getItemInMainHand().getType()) / 20.0);
    }
    /** The attack speed a held item gives (4 for a bare hand or any item without its own). */
    static double attackSpeed(Material m) {
        String n = m.name();
        String tier = n.substring(0, Math.max(0, n.indexOf('_')));
        if (n.endsWith("_SWORD")) return 1.6;
        if (n.endsWith("_AXE")) return tier.equals("WOODEN") || tier.equals("STONE") ? 0.8 : tier.equals("IRON") ? 0.9 : 1.0;
        if (n.endsWith("_PICKAXE")) return 1.2;
        if (n.endsWith("_SHOVEL")) return 1.0;
        if (n.endsWith("_HOE")) return tier.equals("STONE") ? 2.0 : tier.equals("IRON") ? 3.0 : tier.equals("DIAMOND") || tier.equals("NETHERITE") ? 4.0 : 1.0;
        if (m == Material.TRIDENT) return 1.1;
        if (m == Material.MACE) return 0.6;
        return 4.0;
    }
    @Override public int getSleepTicks() { return 0; }
    @Override public Location getBedLocation() { return respawnLocation; }
    @Override public Location getRespawnLocation() { return respawnLocation; }
    @Override public boolean isBlocking() { return false; }
    @Override public boolean isHandRaised() { return false; }
    @Override public Entity getSpectatorTarget() { return null; }
    @Override public WorldBorder getWorldBorder() { return null; }
    /**
     * Resource packs and inventory updates are ignored here; a server would send them to the
     * client.
     */
    @Override public void setResourcePack(String url) { }
    @Override public void updateInventory() { }
    /** The block the player is digging (started, not finished), or null. */
    Location diggingAt;
    /** The movement keys the client last declared (its input packet). */
    StandinInput input = new StandinInput(false, false, false, false, false, false, false);
    @Override public Input getCurrentInput() {
        return new StandinInput(input.forward(), input.backward(), input.left(), input.right(), input.jump(), sneaking || input.sneak(), sprinting || input.sprint());
    }
    @Override public double getEyeHeight() { return sneaking ? 1.27 : (gliding || swimming) ? 0.4 : 1.62; }
    @Override public double getHeight() { return sneaking ? 1.5 : (gliding || swimming) ? 0.6 : 1.8; }
    @Override public void hidePlayer(Plugin plugin, Player p) { hidden.add(p.getUniqueId()); }
    @Override public void showPlayer(Plugin plugin, Player p) { hidden.remove(p.getUniqueId()); }
    @Override public boolean canSee(Player p) { return !hidden.contains(p.getUniqueId()); }
    public void setRiptiding(boolean r) { riptiding = r; }

    // --- teleport ---
    @Override public boolean teleport(Location l, PlayerTeleportEvent.TeleportCause cause) {
        if (!online || dead) return false;
        Location from = getLocation();
        Location to = l.clone();
        if (to.getWorld() == null) to.setWorld(getWorld());
        PlayerTeleportEvent ev = new PlayerTeleportEvent(this, from, to, cause);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled() || ev.getTo() == null) return false;
        to = ev.getTo().clone();
        if (vehicle != null) leaveVehicle();
        World old = from.getWorld();
        location = to;
        fallDistance = 0;
        out("teleport " + StandinLog.num(to.getX()) + " " + StandinLog.num(to.getY()) + " " + StandinLog.num(to.getZ()));
        sendPosition();
        if (old != to.getWorld()) Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, old));
        return true;
    }

    /** Sends the server's position-and-look packet with the player's current position. */
    void sendPosition() {
        Location to = location;
        PacketHost.send(this, new WrapperPlayServerPlayerPositionAndLook(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch(), (byte) 0, ++teleportCounter, false));
    }

    // --- inventory ---
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    @Override public InventoryView getOpenInventory() { return openView; }
    StandinView openView() { return openView; }
    @Override public ItemStack getItemInHand() { return inventory.getItemInMainHand(); }
    @Override public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor; }
    @Override public void setItemOnCursor(ItemStack item) { cursor = StandinInventory.empty(item) ? null : item; }

    @Override public InventoryView openInventory(Inventory inv) {
        if (!(inv instanceof StandinInventory)) throw new IllegalArgumentException("Unknown inventory " + inv);
        if (inv == inventory) return ownView;
        if (openView != ownView) closeInventory();
        windowCounter = windowCounter % 100 + 1;
        StandinView view = StandinView.of((StandinInventory) inv, this, windowCounter);
        InventoryOpenEvent ev = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return null;
        openView = view;
        ((StandinInventory) inv).viewers.add(this);
        // Instead of a window packet, prints the title, size and each non-empty slot as
        // index=TYPE, with xN for an amount other than 1, then any display name and lore.
        StringBuilder sb = new StringBuilder("inventory \"").append(plain(view.getTitle())).append("\" ").append(inv.getSize()).append(':');
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s == null) continue;
            sb.append(' ').append(i).append('=').append(s.getType().name());
            if (s.getAmount() != 1) sb.append('x').append(s.getAmount());
            if (s.hasItemMeta() && s.getItemMeta().hasDisplayName()) sb.append(" \"").append(plain(s.getItemMeta().getDisplayName())).append('"');
            if (s.hasItemMeta() && s.getItemMeta().hasLore()) sb.append(" [").append(plain(String.join(" | ", s.getItemMeta().getLore()))).append(']');
        }
        out(sb.toString());
        return view;
    }

    @Override public void closeInventory() {
        StandinView v = openView;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(v));
        v.top.viewers.remove(this);
        openView = ownView;
        if (cursor != null) { inventory.addItem(cursor); cursor = null; }
    }

    // --- life ---
    @Override protected void die() {
        if (dead) return;
        health = 0;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack s : inventory.getContents()) if (s != null) drops.add(s);
        PlayerDeathEvent ev = new PlayerDeathEvent(this, drops, 0, name + " died");
        Bukkit.getPluginManager().callEvent(ev);
        if (!ev.getKeepInventory()) inventory.clear();
        dead = true;
    }

    void revive(Location at) {
        dead = false;
        health = getMaxHealth();
        food = 20;
        saturation = 5;
        fallDistance = 0;
        fireTicks = 0;
        effects.clear();
        velocity = new org.bukkit.util.Vector();
        location = at.clone();
    }

    @Override void tick() { super.tick(); attackStrengthTicker++; }

    @Override protected ItemStack handItem(EquipmentSlot hand) {
        return hand == EquipmentSlot.OFF_HAND ? inventory.getItemInOffHand() : inventory.getItemInMainHand();
    }
    @Override protected void setHandItem(EquipmentSlot hand, ItemStack item) {
        if (hand == EquipmentSlot.OFF_HAND) inventory.setItemInOffHand(item); else inventory.setItemInMainHand(item);
    }

    @Override public String toString() { return "CraftPlayer{name=" + name + "}"; }
}
