package anticheat;

import com.alpha.novaac.Main;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Vector;

public class ReplayManager implements Listener {
    /**
     * Playback rates in frames per task run; speedIndex picks one, and changeSpeed wraps around
     * both ends of this array.
     */
    private static final double[] SPEEDS = {0.5, 1.0, 2.0, 4.0};
    private final Main plugin;
    private ArmorStand npc;
    /**
     * Set only while usingPacketNpc is true; npc holds the armor stand otherwise, and stopReplay
     * clears both.
     */
    private NpcHandle packetNpc;
    /**
     * Opaque handle returned by EntityTeleporter.runForEntityTimer, passed back to
     * EntityTeleporter.cancel and null when no task runs.
     */
    private Object replayTask;
    private org.bukkit.entity.Player viewer;
    private ReplayRecorder.Session session;
    private java.util.List<ReplayRecorder.Frame> frames;
    /**
     * Snapshot taken by prepareViewer before the inventory is cleared; restoreInventory does
     * nothing while savedContents is null.
     */
    private ItemStack[] savedContents;
    private ItemStack[] savedArmor;
    private ItemStack savedOffhand;
    private GameMode savedGameMode;
    private int savedHeldSlot;
    /**
     * Starts at index 1, the 1.0 rate; startReplay resets it to 1 for every new replay.
     */
    private int speedIndex = 1;
    /**
     * Carries the fractional part of the rate between task runs so slow speeds still advance, e.g.
     * at 0.5 the value goes 0.5, 1.0, and a frame is shown on every second run.
     */
    private double frameAccumulator;
    private boolean paused;
    private boolean usingPacketNpc;
    private int frameIndex = 0;
    /**
     * Index of the next recorded action not yet sent to chat; only startReplay and stopReplay set
     * it back to zero.
     */
    private int actionIndex = 0;
    /**
     * Wall-clock milliseconds of the last action message, used by sendActions to space messages at
     * least 500 ms apart.
     */
    private long lastActionTime = 0L;
    private java.util.List<ReplayRecorder.Action> actions;
    private org.bukkit.Location savedLocation;
    private World replayWorld;

    interface NpcHandle {
        boolean teleport(Location location, boolean onGround);

        void destroy();
    }

    public ReplayManager(Main plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Only one replay runs per manager, so an active one is stopped and its viewer restored before
     * the new file is read. Every check that can abort (unreadable file, no frames, named world
     * not loaded) runs before any field is set or the viewer is touched, so a failed start leaves
     * the viewer as they were.
     */
    public void startReplay(org.bukkit.entity.Player viewer, File replayFile) {
        if (this.viewer != null) stopReplay(this.viewer);
        ReplayRecorder.Session session = readReplay(replayFile);
        if (session == null) {
            viewer.sendMessage(plugin.getGradientPrefix() + " - " + "Failed to read replay file.");
            return;
        }
        List<ReplayRecorder.Frame> frameList = session.getFrames();
        if (frameList.isEmpty()) {
            viewer.sendMessage(plugin.getGradientPrefix() + " - " + "Replay is empty.");
            return;
        }
        ReplayRecorder.Frame startFrame = frameList.get(0);
        World replayWorld = null;
        // A session with no world name, as readReplay builds for legacy files, plays in the
        // viewer's current world instead.
        if (session.getWorld() != null) {
            replayWorld = Bukkit.getWorld(session.getWorld());
            if (replayWorld == null) {
                viewer.sendMessage(plugin.getGradientPrefix() + " - " + "Replay world '" + session.getWorld() + "' is not loaded.");
                return;
            }
        } else {
            replayWorld = viewer.getWorld();
            viewer.sendMessage(plugin.getGradientPrefix() + " - " + "Replay world not found, falling back to your current world.");
        }

        Location startLoc = new Location(replayWorld, startFrame.x, startFrame.y, startFrame.z, startFrame.yaw, startFrame.pitch);
        this.viewer = viewer;
        this.session = session;
        this.frames = frameList;
        this.actions = session.getActions();
        this.frameIndex = 0;
        this.actionIndex = 0;
        this.lastActionTime = 0L;
        this.speedIndex = 1;
        this.frameAccumulator = 0.0;
        this.paused = false;
        this.replayWorld = replayWorld;
        // prepareViewer must run before the teleport so savedLocation records where the viewer
        // stood before the replay, which stopReplay returns them to.
        prepareViewer(viewer);
        EntityTeleporter.teleport(viewer, startLoc);
        if (this.npc != null) this.npc.remove();
        if (this.replayTask != null) EntityTeleporter.cancel(this.replayTask);
        this.usingPacketNpc = tryPacketNpc(viewer, session, startLoc);
        if (!this.usingPacketNpc) {
            spawnArmorStandNpc(viewer, session, startLoc);
        }

        // Each run of the task advances playback, refreshes the action bar and posts due actions;
        // it ends the replay if the viewer goes offline, the frames are cleared, or the armor
        // stand figure is gone.
        this.replayTask = EntityTeleporter.runForEntityTimer(this.plugin, viewer, () -> {
            if (viewer.isOnline() && this.frames != null && !this.frames.isEmpty()) {
                if (!this.usingPacketNpc && (this.npc == null || this.npc.isDead())) {
                    stopReplay(viewer);
                } else {
                    if (!this.paused) {
                        // Whole frames are taken from the accumulator and the remainder kept, e.g.
                        // at 4.0 each run shows four frames, at 2.0 two, and the count is bounded
                        // at 8.
                        this.frameAccumulator += SPEEDS[this.speedIndex];
                        int steps = Math.min(8, (int) this.frameAccumulator);
                        this.frameAccumulator -= steps;
                        for (int i = 0; i < steps; ++i) {
                            this.showFrame(viewer);
                            this.frameIndex++;
                            // Past the last frame the index goes back to 0, so playback loops
                            // until stopped.
                            if (this.frameIndex < this.frames.size()) continue;
                            this.frameIndex = 0;
                        }
                    } else {
                        // While paused the current frame is shown again each run without
                        // advancing, which keeps the figure in place.
                        this.showFrame(viewer);
                    }

                    // Position in percent, truncated, e.g. frameIndex 50 of 200 frames gives 25.
                    int percent = (int) ((double) this.frameIndex / this.frames.size() * 100.0);
                    String actionBar = "Replay: " + this.session.getPlayerName() + " | " + percent + "% | Speed: " + SPEEDS[this.speedIndex] + "" + (this.paused ? new String(decryptString("")) : new String(decryptString("")));
                    viewer.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(actionBar));
                    this.sendActions(viewer);
                }
            } else {
                stopReplay(viewer);
            }
        }, 0L, 1L);
        viewer.sendMessage(plugin.getGradientPrefix() + " - " + "Started playback for " + session.getPlayerName());
    }

    private void showFrame(org.bukkit.entity.Player viewer) {
        if (this.frames != null && !this.frames.isEmpty()) {
            // The index is clamped into the list bounds, so a stale frameIndex can still select
            // the first or last frame.
            ReplayRecorder.Frame frame = this.frames.get(Math.max(0, Math.min(this.frameIndex, this.frames.size() - 1)));
            Location loc = new Location(this.replayWorld != null ? this.replayWorld : viewer.getWorld(), frame.x, frame.y, frame.z, frame.yaw, frame.pitch);
            // Fall back to an armor stand when the packet NPC can no longer be moved
            if (this.usingPacketNpc && (this.packetNpc == null || !this.packetNpc.teleport(loc, frame.ground))) {
                if (this.packetNpc != null) {
                    this.packetNpc.destroy();
                    this.packetNpc = null;
                }
                this.usingPacketNpc = false;
                // The armor stand takes over at the current frame's location, and usingPacketNpc
                // stays false for the rest of this replay.
                spawnArmorStandNpc(viewer, this.session, loc);
            }

            if (!this.usingPacketNpc && this.npc != null) {
                EntityTeleporter.teleport(this.npc, loc);
                ItemStack[] armorContents = frame.getArmorItems();
                if (armorContents != null) {
                    if (this.npc.getEquipment() != null) {
                        this.npc.getEquipment().setArmorContents(armorContents);
                        // setArmorContents replaces the helmet slot with the recorded armor, so
                        // the player head is put back after every frame.
                        if (this.session != null) applyHeadSkin(this.npc, this.session);
                    }
                }
            }
        }
    }

    /**
     * Sends recorded actions whose time is at or before the current frame's time, in list order.
     * Each message holds at most two actions and messages are at least 500 ms apart, so a burst of
     * actions drains over several task runs.
     */
    private void sendActions(org.bukkit.entity.Player viewer) {
        if (this.actions != null && !this.actions.isEmpty()) {
            if (viewer == null) return;
            long now = System.currentTimeMillis();
            if (now - this.lastActionTime < 500L) return;
            ReplayRecorder.Frame currentFrame = this.frames.get(Math.max(0, Math.min(this.frameIndex, this.frames.size() - 1)));
            long currentTime = currentFrame.time;
            StringBuilder sb = new StringBuilder();
            int count = 0;

            // At most two actions that have already happened per message
            while (count < 2 && this.actionIndex < this.actions.size()) {
                ReplayRecorder.Action action = this.actions.get(this.actionIndex);
                // Actions are assumed sorted by time; the first one still in the future stops the
                // scan for this call.
                if (action.time > currentTime) break;
                if (sb.length() > 0) sb.append(new String(decryptString("")));
                sb.append(describeAction(action));
                ++this.actionIndex;
                ++count;
            }

            if (sb.length() > 0) {
                viewer.sendMessage(ChatColor.GRAY + "[Action] " + sb.toString());
                this.lastActionTime = now;
            }
        }
    }

    private String describeAction(ReplayRecorder.Action action) {
        // Matching uses the lowercased type, but the default branch prints the original type. Each
        // case compares the hash first and then confirms with equals, so a hash match alone never
        // selects a kind.
        String type = (action.type != null ? action.type : new String(decryptString(""))).toLowerCase();
        int kind = -1;
        switch (type.hashCode()) {
            case -1407259064:
                if (type.equals(new String(decryptString("")))) {
                    kind = 0;
                }
                break;
            case -988476804:
                if (type.equals(new String(decryptString("")))) {
                    kind = 2;
                }
                break;
            case -290287305:
                if (type.equals(new String(decryptString("")))) {
                    kind = 5;
                }
                break;
            case 3092207:
                if (type.equals(new String(decryptString("")))) {
                    kind = 1;
                }
                break;
            case 96757808:
                if (type.equals(new String(decryptString("")))) {
                    kind = 4;
                }
                break;
            case 570398262:
                if (type.equals(new String(decryptString("")))) {
                    kind = 6;
                }
                break;
            case 951516156:
                if (type.equals(new String(decryptString("")))) {
                    kind = 3;
                }
                break;
            default:
                break;
        }
        switch (kind) {
            case 0:
                return new String(decryptString(""));
            case 1:
                return "Dropped " + action.details;
            case 2:
                return "Picked up " + action.details;
            case 3:
                return "Consumed " + action.details;
            case 4:
                return "Equipped " + action.details;
            case 5:
                return "Unequipped " + action.details;
            case 6:
                return new String(decryptString(""));
            // Unmatched types print as the raw type with details in parentheses when details are
            // non-empty, e.g. type "x" with details "y" gives "x (y)".
            default:
                return (action.type != null ? action.type : new String(decryptString(""))) + (action.details != null && !action.details.isEmpty() ? " (" + action.details + ")" : new String(decryptString("")));
        }
    }

    private void prepareViewer(org.bukkit.entity.Player viewer) {
        PlayerInventory inv = viewer.getInventory();
        // Everything is saved before inv.clear() runs; reversing the order would store an empty
        // inventory and lose the viewer's items.
        this.savedContents = inv.getContents().clone();
        this.savedArmor = inv.getArmorContents().clone();
        ItemStack offhand = inv.getItemInOffHand();
        this.savedOffhand = offhand == null ? null : offhand.clone();
        this.savedGameMode = PlayerModes.gameMode(viewer);
        this.savedHeldSlot = inv.getHeldItemSlot();
        this.savedLocation = viewer.getLocation().clone();
        inv.clear();
        inv.setArmorContents((ItemStack[]) null);
        inv.setItemInOffHand(new ItemStack(Material.AIR));
        this.giveControlItems(viewer);
        // Creative mode is set after the snapshot, so restoreInventory can put back the mode the
        // viewer had.
        viewer.setGameMode(GameMode.CREATIVE);
    }

    /**
     * Fills hotbar slots 0, 2, 4, 6 and 8 and selects slot 0; slot 0 shows a slime ball while
     * paused and magma cream while playing, so it is rebuilt on each pause toggle.
     */
    private void giveControlItems(org.bukkit.entity.Player viewer) {
        PlayerInventory inv = viewer.getInventory();
        inv.setItem(0, this.createControlItem(this.paused ? Material.SLIME_BALL : Material.MAGMA_CREAM, this.paused ? new String(decryptString("")) : new String(decryptString(""))));
        inv.setItem(2, this.createControlItem(Material.REDSTONE_TORCH, new String(decryptString(""))));
        inv.setItem(4, this.createControlItem(Material.CLOCK, new String(decryptString(""))));
        inv.setItem(6, this.createControlItem(Material.GLOWSTONE_DUST, new String(decryptString(""))));
        inv.setItem(8, this.createControlItem(Material.BARRIER, new String(decryptString(""))));
        inv.setHeldItemSlot(0);
    }

    /**
     * handleControlItem identifies these items only by their stripped display name, so a meta-less
     * item is never treated as a control.
     */
    private ItemStack createControlItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Only rewinds the frame position; the action index and pause state stay as they are.
     */
    private void restartReplay(org.bukkit.entity.Player viewer) {
        this.frameIndex = 0;
        this.frameAccumulator = 0.0;
        this.showFrame(viewer);
        viewer.sendMessage(plugin.getGradientPrefix() + " - " + "Replay restarted.");
    }

    /**
     * Steps speedIndex by direction and wraps, e.g. from 0 with -1 it becomes 3 (4.0), and from 3
     * with +1 it becomes 0 (0.5).
     */
    private void changeSpeed(org.bukkit.entity.Player viewer, int direction) {
        this.speedIndex += direction;
        if (this.speedIndex < 0) {
            this.speedIndex = SPEEDS.length - 1;
        } else if (this.speedIndex >= SPEEDS.length) {
            this.speedIndex = 0;
        }

        viewer.sendMessage(plugin.getGradientPrefix() + " - " + "Replay speed: " + SPEEDS[this.speedIndex] + "");
    }

    /**
     * Acts only for the current viewer, matched by UUID, and returns true when the item name
     * matched a control. The first two names both toggle pause, and the next four step speed down,
     * step speed up, restart and stop the replay.
     */
    private boolean handleControlItem(org.bukkit.entity.Player player, ItemStack item) {
        if (player != null && this.viewer != null && player.getUniqueId().equals(this.viewer.getUniqueId()) && item != null && item.hasItemMeta()) {
            String display = ChatColor.stripColor(item.getItemMeta().getDisplayName());
            if (display == null) {
                return false;
            } else if (!display.equals(new String(decryptString(""))) && !display.equals(new String(decryptString("")))) {
                if (display.equals(new String(decryptString("")))) {
                    this.changeSpeed(player, -1);
                    return true;
                } else if (display.equals(new String(decryptString("")))) {
                    this.changeSpeed(player, 1);
                    return true;
                } else if (display.equals(new String(decryptString("")))) {
                    this.restartReplay(player);
                    return true;
                } else if (display.equals(new String(decryptString("")))) {
                    this.stopReplay(player);
                    return true;
                } else {
                    return false;
                }
            } else {
                this.paused = !this.paused;
                this.giveControlItems(player);
                player.sendMessage(plugin.getGradientPrefix() + " - " + (this.paused ? new String(decryptString("")) : new String(decryptString(""))));
                return true;
            }
        } else {
            return false;
        }
    }

    @EventHandler
    public void onReplayToolUse(PlayerInteractEvent event) {
        // Physical actions such as pressure plates fall through here; any click with a control
        // item is cancelled so it does not also use the item.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.LEFT_CLICK_AIR && event.getAction() != Action.LEFT_CLICK_BLOCK) return;
        if (this.handleControlItem(event.getPlayer(), event.getItem())) {
            event.setCancelled(true);
        }

    }

    @EventHandler
    public void onReplayInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof org.bukkit.entity.Player) {
            org.bukkit.entity.Player player = (Player) event.getWhoClicked();
            if (this.viewer != null) {
                if (player.getUniqueId().equals(this.viewer.getUniqueId())) {
                    // Every inventory click by the viewer is cancelled so the control items cannot
                    // be moved, while the clicked item is still checked as a control.
                    event.setCancelled(true);
                    this.handleControlItem(player, event.getCurrentItem());
                }

            }
        }
    }

    @EventHandler
    public void onReplayDrop(PlayerDropItemEvent event) {
        if (this.viewer != null) {
            if (event.getPlayer().getUniqueId().equals(this.viewer.getUniqueId())) {
                // Dropping and hand-swapping are cancelled for the viewer so the control items
                // stay in their slots until stopReplay restores the real inventory.
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onReplaySwap(PlayerSwapHandItemsEvent event) {
        if (this.viewer != null) {
            if (event.getPlayer().getUniqueId().equals(this.viewer.getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onReplayHeld(PlayerItemHeldEvent event) {
        if (this.viewer != null) {
            if (event.getPlayer().getUniqueId().equals(this.viewer.getUniqueId())) {
            }
        }
    }

    @EventHandler
    public void onReplayQuit(PlayerQuitEvent event) {
        if (this.viewer != null) {
            if (event.getPlayer().getUniqueId().equals(this.viewer.getUniqueId())) {
                // stopReplay runs for the quitting player too, so their saved inventory is put
                // back before the session ends.
                this.stopReplay(event.getPlayer());
            }
        }
    }

    /**
     * Returns false without trying when the plugin is not using PacketEvents; any Throwable from
     * ReplayNpc.create, including linkage errors, is logged and leads to the armor stand path.
     */
    private boolean tryPacketNpc(org.bukkit.entity.Player viewer, ReplayRecorder.Session session, Location startLoc) {
        if (!this.plugin.isUsingPacketEvents()) {
            return false;
        } else {
            try {
                this.packetNpc = ReplayNpc.create(viewer, session.getPlayerName(), startLoc);
                return this.packetNpc != null;
            } catch (Throwable throwable) {
                this.packetNpc = null;
                this.plugin.getLogger().warning("Packet replay NPC failed, falling back to armor stand: " + throwable.getMessage());
                return false;
            }
        }
    }

    private void spawnArmorStandNpc(org.bukkit.entity.Player viewer, ReplayRecorder.Session session, Location startLoc) {
        if (this.npc != null) this.npc.remove();
        // Spawns in the viewer's current world, which after the start teleport is the replay
        // world.
        this.npc = (ArmorStand) viewer.getWorld().spawnEntity(startLoc, EntityType.ARMOR_STAND);
        this.npc.setVisible(true);
        this.npc.setBasePlate(false);
        this.npc.setArms(true);
        this.npc.setCustomName(ChatColor.GOLD + "[REPLAY] " + ChatColor.WHITE + session.getPlayerName());
        this.npc.setCustomNameVisible(true);
        // No gravity, no collision and invulnerability keep the stand where the frames put it and
        // out of the way of other entities.
        this.npc.setGravity(false);
        this.npc.setCollidable(false);
        this.npc.setInvulnerable(true);
        this.npc.setCanPickupItems(false);
        this.applyHeadSkin(this.npc, session);
    }

    private void applyHeadSkin(ArmorStand stand, ReplayRecorder.Session session) {
        if (stand != null && stand.getEquipment() != null && session != null) {
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            if (meta != null) {
                OfflinePlayer owner = null;
                try {
                    if (session.getUuid() != null) owner = Bukkit.getOfflinePlayer(session.getUuid());
                } catch (Throwable ignored) {
                }

                // Falls back to a lookup by name when the UUID gives nothing, or when that player
                // has never joined and has no known name.
                if (owner == null || !owner.hasPlayedBefore() && owner.getName() == null) {
                    owner = Bukkit.getOfflinePlayer(session.getPlayerName());
                }

                meta.setOwningPlayer(owner);

                try {
                    meta.setDisplayName(session.getPlayerName());
                } catch (Throwable ignored) {
                }

                head.setItemMeta(meta);
            }

            stand.getEquipment().setHelmet(head);
        }
    }

    private ReplayRecorder.Session readReplay(File replayFile) {
        // The first suffix check hands the file to ReplayRecorder.loadArcFile, the second reads
        // the stream format below, and any other name returns null, which startReplay reports as a
        // failed read.
        if (replayFile.getName().endsWith(new String(decryptString("")))) {
            try {
                return ReplayRecorder.loadArcFile(replayFile);
            } catch (Exception ex) {
                this.plugin.getLogger().warning("Failed to read visual replay " + replayFile.getName() + ": " + ex.getMessage());
                return null;
            }
        } else if (replayFile.getName().endsWith(new String(decryptString("")))) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(replayFile)))) {
                long startTime = in.readLong();
                String playerName = in.readUTF();
                boolean hadSuspicion = in.readBoolean();
                String suspicion = in.readUTF();
                // Legacy files store no UUID, so one is derived from name plus start time; the
                // same file always gets the same UUID, and the world is left null.
                ReplayRecorder.Session session = new ReplayRecorder.Session(UUID.nameUUIDFromBytes((playerName + startTime).getBytes(StandardCharsets.UTF_8)), playerName, hadSuspicion ? suspicion : new String(decryptString("")), null);
                int frameCount = in.readInt();
                List<ReplayRecorder.Frame> oldFrames = new ArrayList<>();

                for (int i = 0; i < frameCount; ++i) {
                    long time = in.readLong();
                    double x = in.readDouble();
                    double y = in.readDouble();
                    double z = in.readDouble();
                    float yaw = in.readFloat();
                    float pitch = in.readFloat();
                    // legacy fields that playback does not use
                    in.readDouble();
                    in.readInt();
                    in.readUTF();
                    // Armor is stored before inventory, while the Frame constructor takes
                    // inventory first, so the two are swapped on purpose here.
                    ItemStack[] armor = this.readItems(in);
                    ItemStack[] inventory = this.readItems(in);
                    Location loc = new Location(null, x, y, z, yaw, pitch);
                    // The world is filled in later by startReplay and showFrame; velocity is zero
                    // and the three flags are fixed as true, false, false.
                    oldFrames.add(new ReplayRecorder.Frame(loc, new Vector(0, 0, 0), true, false, false, time, inventory, armor));
                }

                for (ReplayRecorder.Frame old : oldFrames) {
                    session.addFrame(old);
                }

                // Actions follow all frames in the file, each as a time, a type and a details
                // string.
                int actionCount = in.readInt();

                for (int j = 0; j < actionCount; ++j) {
                    long time = in.readLong();
                    String type = in.readUTF();
                    String details = in.readUTF();
                    session.addAction(new ReplayRecorder.Action(time, type, details));
                }

                return session;
            } catch (Exception ex) {
                this.plugin.getLogger().warning("Failed to read legacy replay " + replayFile.getName() + ": " + ex.getMessage());
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * A zero count yields an empty array without reading further. Items are first read as a
     * material name and amount, and if that throws, the stream is rewound to the mark and read
     * again as numeric id and amount.
     */
    private ItemStack[] readItems(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length == 0) {
            return new ItemStack[0];
        } else {
            ItemStack[] items = new ItemStack[length];
            // The mark works because the stream is wrapped in a BufferedInputStream; if more than
            // 8192 bytes are read before a failure, reset throws and readReplay's catch returns
            // null.
            in.mark(8192);
            boolean newFormatSuccess = true;

            // Material names first; on failure re-read the same bytes as numeric ids
            try {
                for (int i = 0; i < length; ++i) {
                    String materialName = in.readUTF();
                    short amount = in.readShort();
                    // An empty name, or the name checked here, marks an empty slot, and unknown
                    // material names also become null.
                    if (!materialName.isEmpty() && !materialName.equals(new String(decryptString("")))) {
                        Material material = Material.getMaterial(materialName);
                        items[i] = material != null ? new ItemStack(material, amount) : null;
                    } else {
                        items[i] = null;
                    }
                }
            } catch (Exception e) {
                newFormatSuccess = false;
            }

            if (!newFormatSuccess) {
                in.reset();

                try {
                    for (int i = 0; i < length; ++i) {
                        int typeId = in.readInt();
                        short amount = in.readShort();
                        if (typeId == 0) {
                            items[i] = null;
                        } else {
                            Material cachedMaterial = BlockAccess.decodeCachedMaterial(typeId);
                            items[i] = cachedMaterial != null ? new ItemStack(cachedMaterial, amount) : null;
                        }
                    }
                } catch (Exception e) {
                    // A failure in the numeric format returns an empty array, and the stream stays
                    // where the failed read stopped for the reads that follow.
                    return new ItemStack[0];
                }
            }

            return items;
        }
    }

    /**
     * The task is cancelled first so no run works on state that is being cleared. The viewer is
     * teleported back before the inventory is restored, and restoreInventory runs even for an
     * offline viewer so a quitting player keeps their items.
     */
    public void stopReplay(org.bukkit.entity.Player viewer) {
        if (this.replayTask != null) {
            EntityTeleporter.cancel(this.replayTask);
            this.replayTask = null;
        }

        if (this.packetNpc != null) {
            this.packetNpc.destroy();
            this.packetNpc = null;
        }

        if (this.npc != null) {
            this.npc.remove();
            this.npc = null;
        }

        if (viewer != null && viewer.isOnline() && this.savedLocation != null) {
            EntityTeleporter.teleport(viewer, this.savedLocation);
        }

        this.restoreInventory(viewer);
        this.viewer = null;
        this.session = null;
        this.frames = null;
        this.actions = null;
        this.actionIndex = 0;
        this.lastActionTime = 0L;
        this.savedContents = null;
        this.savedArmor = null;
        this.savedOffhand = null;
        this.savedGameMode = null;
        this.savedLocation = null;
        this.frameIndex = 0;
        this.frameAccumulator = 0.0;
        this.paused = false;
        this.usingPacketNpc = false;
        this.replayWorld = null;
        if (viewer != null && viewer.isOnline()) {
            viewer.sendMessage(this.plugin.getGradientPrefix() + " - " + "Replay mode closed.");
        }

    }

    private void restoreInventory(org.bukkit.entity.Player viewer) {
        if (viewer != null && this.savedContents != null) {
            PlayerInventory inv = viewer.getInventory();
            inv.clear();
            inv.setContents(this.savedContents);
            inv.setArmorContents(this.savedArmor);
            inv.setItemInOffHand(this.savedOffhand == null ? new ItemStack(Material.AIR) : this.savedOffhand);
            // The saved slot is clamped into the hotbar range 0 to 8.
            inv.setHeldItemSlot(Math.max(0, Math.min(8, this.savedHeldSlot)));
            if (this.savedGameMode != null) {
                viewer.setGameMode(this.savedGameMode);
            }

        }
    }
    /**
     * Base64-decodes the argument, then XORs each byte with the 16-byte key, cycling through the
     * key by index modulo 16.
     */
    private static byte[] decryptString(String s) {
        byte[] data = Base64.getDecoder().decode(s);
        int len = data.length;
        // 16-byte XOR key (placeholder value)
        byte[] key = new byte[0x10];
        for (int i = 0; i < len; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }

}
