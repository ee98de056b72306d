// Stand-in host: the in-memory Minecraft server (players, worlds, plugins, scheduler, commands, ban lists).
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import standin.packets.PacketHost;

/**
 * Holds the whole server state in memory and moves time only when tick() is called. Each tick
 * first waits out the rest of its 50 ms slot, then runs the scheduler, the queued server-thread
 * jobs, and each world with its entities. Joining checks the name ban list, registers the player
 * and fires the join event before sending the command list and the position. Quitting closes any
 * open window, fires the quit event and drops the connection.
 */
public final class StandinServer implements Server {
    public static final String MC_VERSION = "1.21.4";
    private static volatile StandinServer instance;

    private final File serverDir;
    private volatile Thread mainThread;
    private final Map<String, StandinWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandinPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, String> known = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> ops = Collections.synchronizedSet(new HashSet<>());
    private final StandinPluginManager pluginManager;
    private final StandinScheduler scheduler;
    private final StandinConsole console;
    private final Map<BanList.Type, StandinBanList> banLists = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final AtomicInteger entityIds = new AtomicInteger(1);
    private final ConcurrentLinkedQueue<Runnable> mainQueue = new ConcurrentLinkedQueue<>();

    public StandinServer(File serverDir) {
        this.serverDir = serverDir;
        this.mainThread = Thread.currentThread();
        this.pluginManager = new StandinPluginManager(this);
        this.scheduler = new StandinScheduler(this);
        this.console = new StandinConsole(this);
        for (BanList.Type t : BanList.Type.values()) banLists.put(t, new StandinBanList());
        getOrCreateWorld("world");
        instance = this;
    }

    public static StandinServer get() { return instance; }
    static void clearInstance() { instance = null; }

    public File getServerDir() { return serverDir; }
    /** The thread that drives the server (the one calling the Host) is the server thread. */
    public void claimMainThread() { mainThread = Thread.currentThread(); }
    int nextEntityId() { return entityIds.getAndIncrement(); }
    void runOnMain(Runnable r) { mainQueue.add(r); }

    void drainMainQueue() {
        Runnable r;
        int guard = 0;
        while ((r = mainQueue.poll()) != null && guard++ < 10000) {
            try { r.run(); } catch (Throwable t) { getLogger().log(Level.WARNING, "Error in a server-thread job", t); }
        }
    }

    public StandinWorld getOrCreateWorld(String name) {
        synchronized (worlds) { return worlds.computeIfAbsent(name, n -> new StandinWorld(this, n)); }
    }
    public StandinWorld defaultWorld() { synchronized (worlds) { return worlds.get("world"); } }

    /** One tick every 50 ms: a tick starts 50 ms after the one before it started, or at once when the host is late. */
    static final long TICK_NANOS = 50_000_000L;
    private long lastTickStart = System.nanoTime() - TICK_NANOS;

    /** One server tick, on the 20-per-second schedule: scheduled tasks, then worlds and entities. */
    public void tick() {
        long start = Math.max(System.nanoTime(), lastTickStart + TICK_NANOS);
        for (long wait; (wait = start - System.nanoTime()) > 0; ) {
            try { Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
        lastTickStart = start;
        scheduler.tick();
        drainMainQueue();
        List<StandinWorld> ws;
        synchronized (worlds) { ws = new ArrayList<>(worlds.values()); }
        for (StandinWorld w : ws) {
            w.tick();
            for (Entity e : w.getEntities()) if (e instanceof StandinEntity) ((StandinEntity) e).tick();
        }
    }

    // --- players ---
    public StandinPlayer join(String name, boolean op) { return join(name, op, null); }

    /** uuid: the proxy's id for the player (Bedrock players through Floodgate), null for the offline-mode id. */
    public StandinPlayer join(String name, boolean op, UUID uuid) {
        StandinBanList bans = banLists.get(BanList.Type.NAME);
        org.bukkit.BanEntry<Object> ban = bans.getBanEntry(name);
        if (ban != null) {
            StandinLog.emit("[" + name + "] kicked: You are banned from this server." + (ban.getReason() == null ? "" : " Reason: " + ChatColor.stripColor(ban.getReason())));
            return null;
        }
        StandinWorld w = defaultWorld();
        StandinPlayer p = uuid == null ? new StandinPlayer(this, name, w.getSpawnLocation()) : new StandinPlayer(this, name, w.getSpawnLocation(), uuid);
        if (op) ops.add(name.toLowerCase(Locale.ROOT));
        p.setOp(isOpName(name));
        p.setOnGroundRaw(Host.groundAt(w, p.getLocation().getX(), p.getLocation().getY(), p.getLocation().getZ()));
        PacketHost.connect(p, p.getUniqueId(), name, p.getEntityId());
        p.online = true;
        p.joinTick = scheduler.getCurrentTick();
        players.put(p.getUniqueId(), p);
        known.put(p.getUniqueId(), name);
        PlayerJoinEvent ev = new PlayerJoinEvent(p, name + " joined the game");
        pluginManager.callEvent(ev);
        if (ev.getJoinMessage() != null && !ev.getJoinMessage().isEmpty()) getLogger().info(ChatColor.stripColor(ev.getJoinMessage()));
        if (p.online) sendCommands(p);
        if (p.online) p.sendPosition();
        return p;
    }

    /** The commands a joining player is told of (those they may use, with their plugin-named forms), after PlayerCommandSendEvent. */
    private void sendCommands(StandinPlayer p) {
        List<String> labels = new ArrayList<>();
        for (Map.Entry<String, PluginCommand> e : commands.entrySet()) if (e.getValue().testPermissionSilent(p)) labels.add(e.getKey());
        org.bukkit.event.player.PlayerCommandSendEvent ev = new org.bukkit.event.player.PlayerCommandSendEvent(p, labels);
        pluginManager.callEvent(ev);
        StandinLog.emit("[" + p.getName() + "] commands:" + (ev.getCommands().isEmpty() ? "" : " " + String.join(" ", ev.getCommands())));
    }

    public void quit(StandinPlayer p) {
        if (!p.online) return;
        if (p.openView() != null && p.openView().windowId != 0) p.closeInventory();
        PlayerQuitEvent ev = new PlayerQuitEvent(p, p.getName() + " left the game");
        pluginManager.callEvent(ev);
        if (ev.getQuitMessage() != null && !ev.getQuitMessage().isEmpty()) getLogger().info(ChatColor.stripColor(ev.getQuitMessage()));
        p.online = false;
        p.lastPlayed = System.currentTimeMillis();
        players.remove(p.getUniqueId());
        PacketHost.disconnect(p.getUniqueId());
        standin.packets.BedrockHost.leave(p.getUniqueId());
    }

    boolean isOpName(String name) { return name != null && ops.contains(name.toLowerCase(Locale.ROOT)); }
    void setOpName(String name, boolean op) {
        if (name == null) return;
        if (op) ops.add(name.toLowerCase(Locale.ROOT)); else ops.remove(name.toLowerCase(Locale.ROOT));
        StandinPlayer p = (StandinPlayer) getPlayerExact(name);
        if (p != null) p.setOp(op);
    }
    boolean hasPlayed(UUID id) { return known.containsKey(id); }

    // --- plugins & commands ---
    void registerCommands(JavaPlugin plugin) {
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
            String label = e.getKey().toLowerCase(Locale.ROOT);
            PluginCommand cmd = new PluginCommand(e.getKey(), plugin);
            Map<String, Object> props = e.getValue();
            if (props.get("description") != null) cmd.setDescription(String.valueOf(props.get("description")));
            if (props.get("usage") != null) cmd.setUsage(String.valueOf(props.get("usage")));
            if (props.get("permission") != null) cmd.setPermission(String.valueOf(props.get("permission")));
            List<String> aliases = new ArrayList<>();
            Object a = props.get("aliases");
            if (a instanceof List) for (Object o : (List<?>) a) aliases.add(String.valueOf(o));
            else if (a != null) aliases.add(String.valueOf(a));
            cmd.setAliases(aliases);
            String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
            commands.putIfAbsent(label, cmd);
            commands.put(prefix + label, cmd);
            for (String al : aliases) {
                commands.putIfAbsent(al.toLowerCase(Locale.ROOT), cmd);
                commands.put(prefix + al.toLowerCase(Locale.ROOT), cmd);
            }
        }
    }

    public PluginCommand getPluginCommand(JavaPlugin plugin, String name) {
        String n = name.toLowerCase(Locale.ROOT);
        PluginCommand c = commands.get(n);
        if (c != null && c.getPlugin() == plugin) return c;
        c = commands.get(plugin.getName().toLowerCase(Locale.ROOT) + ":" + n);
        return c != null && c.getPlugin() == plugin ? c : null;
    }

    @Override public PluginCommand getPluginCommand(String name) { return name == null ? null : commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        Command cmd = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (cmd == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        try {
            cmd.execute(sender, parts[0], args);
        } catch (Throwable t) {
            String owner = cmd instanceof PluginCommand ? " in plugin " + ((PluginCommand) cmd).getPlugin().getDescription().getFullName() : "";
            getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'" + owner, t);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            return false;
        }
        return true;
    }

    /** Completions for a typed command line (without the slash), after TabCompleteEvent. */
    public List<String> tabComplete(CommandSender sender, String buffer) {
        String[] parts = buffer.split(" ", -1);
        List<String> result = new ArrayList<>();
        if (parts.length <= 1) {
            String prefix = parts.length == 0 ? "" : parts[0].toLowerCase(Locale.ROOT);
            for (String label : commands.keySet()) if (label.startsWith(prefix) && !label.contains(":")) result.add("/" + label);
        } else {
            Command cmd = commands.get(parts[0].toLowerCase(Locale.ROOT));
            if (cmd != null) {
                String[] args = new String[parts.length - 1];
                System.arraycopy(parts, 1, args, 0, args.length);
                try {
                    List<String> l = cmd.tabComplete(sender, parts[0], args);
                    if (l != null) result.addAll(l);
                } catch (Throwable t) {
                    getLogger().log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + buffer, t);
                }
            }
        }
        TabCompleteEvent ev = new TabCompleteEvent(sender, "/" + buffer, result);
        pluginManager.callEvent(ev);
        return ev.isCancelled() ? new ArrayList<>() : ev.getCompletions();
    }

    // --- Server ---
    @Override public String getName() { return "Standin"; }
    @Override public String getVersion() { return "standin-1.0 (MC: " + MC_VERSION + ")"; }
    @Override public String getBukkitVersion() { return MC_VERSION + "-R0.1-SNAPSHOT"; }
    @Override public Collection<? extends Player> getOnlinePlayers() { synchronized (players) { return Collections.unmodifiableList(new ArrayList<>(players.values())); } }
    /**
     * Max players, port, address and online mode are fixed values here, whereas a real server
     * takes them from its configuration.
     */
    @Override public int getMaxPlayers() { return 20; }
    @Override public int getPort() { return 25565; }
    @Override public String getIp() { return ""; }
    @Override public boolean getOnlineMode() { return false; }
    @Override public Player getPlayer(String name) {
        if (name == null) return null;
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player p : getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int d = Math.abs(p.getName().length() - lower.length());
                if (d < delta) { found = p; delta = d; }
                if (d == 0) break;
            }
        }
        return found;
    }
    @Override public Player getPlayerExact(String name) {
        if (name == null) return null;
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    @Override public Player getPlayer(UUID id) { return id == null ? null : players.get(id); }
    @Override public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        return new StandinOfflinePlayer(this, name, StandinPlayer.offlineUuid(name));
    }
    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        return new StandinOfflinePlayer(this, known.get(id), id);
    }
    /**
     * Only players who joined while this instance ran are listed, whereas a real server also lists
     * those with saved player data.
     */
    @Override public OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> out = new ArrayList<>();
        synchronized (known) { for (Map.Entry<UUID, String> e : known.entrySet()) out.add(getOfflinePlayer(e.getKey())); }
        return out.toArray(new OfflinePlayer[0]);
    }
    @Override public Set<OfflinePlayer> getOperators() {
        Set<OfflinePlayer> out = new HashSet<>();
        synchronized (ops) { for (String n : ops) out.add(getOfflinePlayer(n)); }
        return out;
    }
    @Override public StandinPluginManager getPluginManager() { return pluginManager; }
    @Override public StandinScheduler getScheduler() { return scheduler; }
    @Override public List<World> getWorlds() { synchronized (worlds) { return new ArrayList<>(worlds.values()); } }
    @Override public World getWorld(String name) { synchronized (worlds) { return name == null ? null : worlds.get(name); } }
    @Override public World getWorld(UUID uid) { for (World w : getWorlds()) if (w.getUID().equals(uid)) return w; return null; }
    @Override public File getWorldContainer() { return serverDir; }
    @Override public Logger getLogger() { return StandinLog.server(); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public int broadcastMessage(String message) { return broadcast(message, null); }
    @Override public int broadcast(String message, String permission) {
        int n = 0;
        for (Player p : getOnlinePlayers()) if (permission == null || p.hasPermission(permission)) { p.sendMessage(message); n++; }
        console.sendMessage(message);
        return n;
    }
    @Override public Inventory createInventory(InventoryHolder owner, InventoryType type) { return createInventory(owner, type, type.getDefaultTitle()); }
    @Override public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return new StandinInventory(owner, type, type.getDefaultSize(), title);
    }
    @Override public Inventory createInventory(InventoryHolder owner, int size) { return createInventory(owner, size, InventoryType.CHEST.getDefaultTitle()); }
    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 (" + size + ")");
        return new StandinInventory(owner, InventoryType.CHEST, size, title);
    }
    @SuppressWarnings("unchecked")
    @Override public <T extends BanList<?>> T getBanList(BanList.Type type) { return (T) banLists.get(type); }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    /**
     * Does nothing, whereas a real server stops on this call; the in-memory teardown is done by
     * stopAll instead.
     */
    @Override public void shutdown() { }

    public Plugin plugin(String name) { return pluginManager.getPlugin(name); }

    void stopAll() {
        for (Player p : getOnlinePlayers()) {
            StandinPlayer sp = (StandinPlayer) p;
            StandinLog.emit("[" + sp.getName() + "] kicked: Server closed");
            quit(sp);
        }
        pluginManager.clearPlugins();
        scheduler.shutdown();
        Bukkit.setServer(null);
        clearInstance();
    }
}
