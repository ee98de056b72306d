// Stand-in host: the programmatic face of the in-memory server (start a plugin, play action lines, read the output).
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import standin.packets.PacketHost;

public final class Host {
    private final StandinServer server;
    private final StandinClient client = new StandinClient();
    private final Plugin plugin;
    private final int outputStart;

    private Host(StandinServer server, Plugin plugin, int outputStart) { this.server = server; this.plugin = plugin; this.outputStart = outputStart; }

    /** Starts the in-memory server in serverDir, loads and enables the plugin (a jar or a classes directory). */
    public static Host start(File plugin, File serverDir) {
        if (StandinServer.get() != null) throw new IllegalStateException("a stand-in server is already running; stop it first");
        int start = StandinLog.lines().size();
        try {
            File bstats = new File(serverDir, "plugins/bStats/config.yml");
            bstats.getParentFile().mkdirs();
            Files.write(bstats.toPath(), ("# bStats is switched off on this server (stand-in test server: nothing is sent)\n"
                    + "enabled: false\nserverUuid: 00000000-0000-0000-0000-000000000000\nlogFailedRequests: false\n"
                    + "logSentData: false\nlogResponseStatusText: false\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot prepare " + serverDir, e);
        }
        StandinServer server = new StandinServer(serverDir);
        Bukkit.setServer(server);
        Host host = new Host(server, null, start);
        host.client.install();
        server.getLogger().info("Starting stand-in server version " + server.getVersion());
        Plugin p;
        try {
            p = server.getPluginManager().loadPlugin(plugin);
        } catch (Exception e) {
            server.getLogger().log(java.util.logging.Level.SEVERE, "Could not load '" + plugin + "' in folder '" + serverDir + "'", e);
            server.stopAll();
            throw new IllegalStateException("cannot load plugin " + plugin, e);
        }
        server.getPluginManager().enablePlugin(p);
        host = new Host(server, p, start);
        host.client.install();
        host.settle();
        return host;
    }

    public StandinServer server() { return server; }
    public Plugin plugin() { return plugin; }
    /** Every printed line since this host started. */
    public List<String> output() { List<String> all = StandinLog.lines(); return new ArrayList<>(all.subList(Math.min(outputStart, all.size()), all.size())); }

    public void stop() {
        server.claimMainThread();
        settle();
        server.stopAll();
        client.clear();
    }

    private void settle() {
        server.drainMainQueue();
        for (World w : server.getWorlds()) ((StandinWorld) w).broadcastChanges();
        standin.packets.PacketHost.flushOutbound();
        client.flush();
        server.drainMainQueue();
    }

    private static void error(String msg) { StandinLog.emit("[runner] error: " + msg); }

    /** Plays one action line (see the Runner's grammar); problems with the line itself print "[runner] error: ...". */
    public void act(String line) {
        server.claimMainThread();
        String t = line.trim();
        if (t.isEmpty() || t.startsWith("#")) return;
        String[] a = t.split("\\s+");
        try {
            doAct(a, line.replaceAll("^\\s+", ""));
        } catch (RuntimeException e) {
            error(t + ": " + e);
        }
        settle();
    }

    private StandinPlayer player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no online player " + name);
        return (StandinPlayer) p;
    }

    private static Material material(String s) {
        Material m = Material.matchMaterial(s);
        if (m == null) throw new IllegalArgumentException("unknown material " + s);
        return m;
    }

    /** The line after its first words; trailing spaces are kept (they matter for tab completion). */
    private static String rest(String line, int words) {
        String s = line;
        for (int i = 0; i < words; i++) {
            int sp = s.indexOf(' ');
            if (sp < 0) return "";
            s = s.substring(sp + 1).replaceAll("^\\s+", "");
        }
        return s;
    }

    /** On ground when a solid block is under any corner of the 0.6-wide footprint, touching the feet. */
    static boolean groundAt(World w, double x, double y, double z) {
        int by = (int) Math.floor(y - 0.001);
        for (double dx : new double[] {-0.3, 0.3}) {
            for (double dz : new double[] {-0.3, 0.3}) {
                Block b = w.getBlockAt((int) Math.floor(x + dx), by, (int) Math.floor(z + dz));
                if (!b.getType().isSolid()) continue;
                BoundingBox box = b.getBoundingBox();
                if (box.getMaxY() >= y - 0.001 && box.getMinY() <= y) return true;
            }
        }
        return false;
    }

    private void doAct(String[] a, String line) {
        String cmd = a[0].toLowerCase(Locale.ROOT);
        StandinWorld world = server.defaultWorld();
        switch (cmd) {
            case "join": {
                if (server.getPlayerExact(a[1]) != null) throw new IllegalArgumentException(a[1] + " is already online");
                boolean op = a.length > 2 && a[2].equalsIgnoreCase("op");
                int b = op ? 3 : 2;
                if (a.length > b && a[b].equalsIgnoreCase("bedrock")) {
                    // Through the Bedrock proxy: Floodgate knows the player (and its input mode) before the join
                    String mode = a.length > b + 1 ? a[b + 1].toLowerCase(Locale.ROOT) : "";
                    int m = mode.equals("mouse") ? 1 : mode.equals("touch") ? 2 : mode.equals("controller") ? 3 : -1;
                    if (m < 0) throw new IllegalArgumentException("expected bedrock touch|controller|mouse");
                    java.util.UUID id = standin.packets.BedrockHost.uuidFor(a[1]);
                    standin.packets.BedrockHost.join(id, a[1], m);
                    if (server.join(a[1], op, id) == null) standin.packets.BedrockHost.leave(id);
                } else server.join(a[1], op);
                break;
            }
            case "quit": server.quit(player(a[1])); break;
            case "block": world.setType(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), material(a[4])); break;
            case "box": {
                int x1 = Integer.parseInt(a[1]), y1 = Integer.parseInt(a[2]), z1 = Integer.parseInt(a[3]);
                int x2 = Integer.parseInt(a[4]), y2 = Integer.parseInt(a[5]), z2 = Integer.parseInt(a[6]);
                Material m = material(a[7]);
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
                    for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                        for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) world.setType(x, y, z, m);
                break;
            }
            case "move": move(a); break;
            case "look": look(player(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3])); break;
            case "attack": attack(player(a[1]), a[2]); break;
            case "swing": {
                StandinPlayer p = player(a[1]);
                if (!PacketHost.swing(p)) {
                    p.resetAttackCooldown();
                    Bukkit.getPluginManager().callEvent(new PlayerAnimationEvent(p, PlayerAnimationType.ARM_SWING));
                }
                break;
            }
            case "place": place(player(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]), material(a[5])); break;
            case "break": breakBlock(player(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])); break;
            case "use": {
                StandinPlayer p = player(a[1]);
                if (!PacketHost.useItem(p)) {
                    ItemStack held = p.getInventory().getItemInMainHand();
                    Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, held.getType().isAir() ? null : held, null, BlockFace.SELF, EquipmentSlot.HAND));
                }
                break;
            }
            case "eat": eat(player(a[1])); break;
            case "hold": {
                StandinPlayer p = player(a[1]);
                int slot = Integer.parseInt(a[2]);
                if (slot < 0 || slot > 8) throw new IllegalArgumentException("hotbar slot 0-8");
                if (a.length > 3) p.getInventory().setItem(slot, new ItemStack(material(a[3]), a.length > 4 ? Integer.parseInt(a[4]) : 1));
                int prev = p.getInventory().getHeldItemSlot();
                if (!PacketHost.heldItemChange(p, slot)) {
                    PlayerItemHeldEvent ev = new PlayerItemHeldEvent(p, prev, slot);
                    Bukkit.getPluginManager().callEvent(ev);
                    if (!ev.isCancelled()) p.getInventory().setHeldItemSlot(slot);
                }
                break;
            }
            case "give": player(a[1]).getInventory().addItem(new ItemStack(material(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1)); break;
            case "click": click(player(a[1]), Integer.parseInt(a[2]), a.length > 3 ? ClickType.valueOf(a[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT); break;
            case "close": {
                StandinPlayer p = player(a[1]);
                PacketHost.closeWindow(p, p.openView().windowId);
                p.closeInventory();
                break;
            }
            case "brand": {
                byte[] text = rest(line, 2).getBytes(StandardCharsets.UTF_8);
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                for (int v = text.length; ; v >>>= 7) { if ((v & ~0x7F) == 0) { out.write(v); break; } out.write((v & 0x7F) | 0x80); }
                out.write(text, 0, text.length);
                PacketHost.pluginMessage(player(a[1]), "minecraft:brand", out.toByteArray());
                break;
            }
            case "command": {
                StandinPlayer p = player(a[1]);
                PlayerCommandPreprocessEvent ev = new PlayerCommandPreprocessEvent(p, "/" + rest(line, 2).trim());
                Bukkit.getPluginManager().callEvent(ev);
                if (!ev.isCancelled()) {
                    String msg = ev.getMessage();
                    server.dispatchCommand(p, msg.startsWith("/") ? msg.substring(1) : msg);
                }
                break;
            }
            case "tab": {
                StandinPlayer p = player(a[1]);
                String buf = rest(line, 2);
                if (buf.startsWith("/")) buf = buf.substring(1);
                List<String> l = server.tabComplete(p, buf);
                StandinLog.emit("[" + p.getName() + "] tab:" + (l.isEmpty() ? "" : " " + String.join(" ", l)));
                break;
            }
            case "console": server.dispatchCommand(server.getConsoleSender(), rest(line, 1).trim()); break;
            case "sign": {
                StandinPlayer p = player(a[1]);
                Block b = world.getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                org.bukkit.event.block.SignChangeEvent ev = new org.bukkit.event.block.SignChangeEvent(b, p, new String[] {rest(line, 5), "", "", ""});
                Bukkit.getPluginManager().callEvent(ev);
                if (ev.isCancelled()) StandinLog.emit("[" + p.getName() + "] sign edit cancelled");
                break;
            }
            case "book": {
                StandinPlayer p = player(a[1]);
                ItemStack held = p.getInventory().getItemInMainHand();
                if (held.getType() != Material.WRITABLE_BOOK) throw new IllegalArgumentException(p.getName() + " holds no writable book");
                org.bukkit.inventory.meta.BookMeta before = (org.bukkit.inventory.meta.BookMeta) held.getItemMeta();
                org.bukkit.inventory.meta.BookMeta after = before.clone();
                after.setPages(rest(line, 2));
                org.bukkit.event.player.PlayerEditBookEvent ev = new org.bukkit.event.player.PlayerEditBookEvent(p, p.getInventory().getHeldItemSlot(), before, after, false);
                Bukkit.getPluginManager().callEvent(ev);
                if (ev.isCancelled()) StandinLog.emit("[" + p.getName() + "] book edit cancelled");
                else held.setItemMeta(ev.getNewBookMeta());
                break;
            }
            case "sneak": {
                StandinPlayer p = player(a[1]);
                boolean on = onOff(a[2]);
                PlayerToggleSneakEvent ev = new PlayerToggleSneakEvent(p, on);
                Bukkit.getPluginManager().callEvent(ev);
                if (!ev.isCancelled()) p.setSneaking(on);
                break;
            }
            case "sprint": {
                StandinPlayer p = player(a[1]);
                boolean on = onOff(a[2]);
                PlayerToggleSprintEvent ev = new PlayerToggleSprintEvent(p, on);
                Bukkit.getPluginManager().callEvent(ev);
                if (!ev.isCancelled()) p.setSprinting(on);
                break;
            }
            case "glide": {
                StandinPlayer p = player(a[1]);
                boolean on = onOff(a[2]);
                EntityToggleGlideEvent ev = new EntityToggleGlideEvent(p, on);
                Bukkit.getPluginManager().callEvent(ev);
                if (!ev.isCancelled()) p.setGliding(on);
                break;
            }
            case "effect": {
                StandinPlayer p = player(a[1]);
                PotionEffectType type = PotionEffectType.getByName(a[2]);
                if (type == null) throw new IllegalArgumentException("unknown effect " + a[2]);
                int duration = a.length > 3 ? Integer.parseInt(a[3]) : 600;
                int amp = a.length > 4 ? Integer.parseInt(a[4]) : 0;
                if (duration == 0) p.removePotionEffect(type); else p.addPotionEffect(new PotionEffect(type, duration, amp));
                break;
            }
            case "spawn": {
                EntityType type = EntityType.valueOf(a[1].toUpperCase(Locale.ROOT));
                Entity e = world.spawnEntity(new Location(world, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])), type);
                StandinLog.emit("[spawn] " + type.name() + " " + e.getEntityId());
                break;
            }
            case "gamemode": player(a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT))); break;
            case "op": server.setOpName(player(a[1]).getName(), true); break;
            case "damage": {
                StandinPlayer p = player(a[1]);
                EntityDamageEvent ev = new EntityDamageEvent(p, EntityDamageEvent.DamageCause.CUSTOM, Double.parseDouble(a[2]));
                Bukkit.getPluginManager().callEvent(ev);
                if (!ev.isCancelled()) p.applyDamage(ev.getFinalDamage());
                break;
            }
            case "kill": player(a[1]).setHealth(0); break;
            case "respawn": {
                StandinPlayer p = player(a[1]);
                if (!p.isDead()) throw new IllegalArgumentException(p.getName() + " is not dead");
                Location spawn = p.getRespawnLocation() != null ? p.getRespawnLocation() : world.getSpawnLocation();
                PlayerRespawnEvent ev = new PlayerRespawnEvent(p, spawn, p.getRespawnLocation() != null);
                Bukkit.getPluginManager().callEvent(ev);
                Location to = ev.getRespawnLocation() != null ? ev.getRespawnLocation() : spawn;
                p.revive(to);
                p.setOnGroundRaw(groundAt(to.getWorld(), to.getX(), to.getY(), to.getZ()));
                StandinLog.emit("[" + p.getName() + "] teleport " + StandinLog.num(to.getX()) + " " + StandinLog.num(to.getY()) + " " + StandinLog.num(to.getZ()));
                p.sendPosition();
                break;
            }
            case "world": {
                StandinPlayer p = player(a[1]);
                StandinWorld w = server.getOrCreateWorld(a[2]);
                if (p.getWorld() != w) p.teleport(w.getSpawnLocation(), PlayerTeleportEvent.TeleportCause.PLUGIN);
                break;
            }
            case "drop": drop(player(a[1])); break;
            case "swap": {
                StandinPlayer p = player(a[1]);
                org.bukkit.inventory.PlayerInventory inv = p.getInventory();
                org.bukkit.event.player.PlayerSwapHandItemsEvent ev = new org.bukkit.event.player.PlayerSwapHandItemsEvent(p, inv.getItemInOffHand(), inv.getItemInMainHand());
                Bukkit.getPluginManager().callEvent(ev);
                if (ev.isCancelled()) { StandinLog.emit("[" + p.getName() + "] swap cancelled"); break; }
                inv.setItemInMainHand(ev.getMainHandItem());
                inv.setItemInOffHand(ev.getOffHandItem());
                break;
            }
            case "mount": {
                StandinPlayer p = player(a[1]);
                if (!(entity(a[2]) instanceof org.bukkit.entity.Vehicle v)) throw new IllegalArgumentException(a[2] + " is no vehicle");
                org.bukkit.event.vehicle.VehicleEnterEvent ev = new org.bukkit.event.vehicle.VehicleEnterEvent(v, p);
                Bukkit.getPluginManager().callEvent(ev);
                if (ev.isCancelled()) StandinLog.emit("[" + p.getName() + "] mount cancelled");
                else { v.addPassenger(p); p.setLocationRaw(v.getLocation()); }
                break;
            }
            case "ride": {
                StandinPlayer p = player(a[1]);
                if (!(p.getVehicle() instanceof StandinEntity v)) throw new IllegalArgumentException(p.getName() + " rides nothing");
                Location from = v.getLocation(), to = new Location(v.getWorld(), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), p.getLocation().getYaw(), p.getLocation().getPitch());
                if (PacketHost.vehicleMove(p, to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch())) break;
                v.setLocationRaw(to);
                p.setLocationRaw(to);
                Bukkit.getPluginManager().callEvent(new org.bukkit.event.vehicle.VehicleMoveEvent((org.bukkit.entity.Vehicle) v, from, to.clone()));
                break;
            }
            case "dismount": {
                StandinPlayer p = player(a[1]);
                if (!(p.getVehicle() instanceof org.bukkit.entity.Vehicle v)) throw new IllegalArgumentException(p.getName() + " rides nothing");
                org.bukkit.event.vehicle.VehicleExitEvent exit = new org.bukkit.event.vehicle.VehicleExitEvent(v, p);
                Bukkit.getPluginManager().callEvent(exit);
                org.bukkit.event.entity.EntityDismountEvent ev = new org.bukkit.event.entity.EntityDismountEvent(p, v);
                ev.setCancelled(exit.isCancelled());
                Bukkit.getPluginManager().callEvent(ev);
                if (ev.isCancelled()) StandinLog.emit("[" + p.getName() + "] dismount cancelled");
                else v.removePassenger(p);
                break;
            }
            case "anvil": {
                StandinPlayer p = player(a[1]);
                if (!(p.openView() instanceof StandinView.Anvil view)) throw new IllegalArgumentException(p.getName() + " has no anvil open");
                view.renameText = rest(line, 2);
                ItemStack input = view.getTopInventory().getItem(0), result = null;
                if (input != null) {
                    result = input.clone();
                    org.bukkit.inventory.meta.ItemMeta meta = result.getItemMeta();
                    meta.setDisplayName(view.renameText);
                    result.setItemMeta(meta);
                }
                org.bukkit.event.inventory.PrepareAnvilEvent ev = new org.bukkit.event.inventory.PrepareAnvilEvent(view, result);
                Bukkit.getPluginManager().callEvent(ev);
                view.getTopInventory().setItem(2, ev.getResult());
                ItemStack shown = ev.getResult();
                StandinLog.emit("[" + p.getName() + "] anvil result: " + (shown == null ? "none" : shown.getType().name() + " \"" + shown.getItemMeta().getDisplayName() + "\""));
                break;
            }
            case "explode": {
                Location at = new Location(world, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                int r = a.length > 4 ? Integer.parseInt(a[4]) : 2;
                List<Block> blocks = new ArrayList<>();
                // Every non-air block except bedrock inside the sphere of radius r is listed,
                // where a vanilla explosion casts rays and spares blast-resistant blocks such as
                // obsidian.
                for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
                    Block b = world.getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z);
                    if (x * x + y * y + z * z <= r * r && !b.getType().isAir() && b.getType() != Material.BEDROCK) blocks.add(b);
                }
                Entity tnt = world.spawnEntity(at, EntityType.TNT);
                org.bukkit.event.entity.EntityExplodeEvent ev = new org.bukkit.event.entity.EntityExplodeEvent(tnt, at, blocks, 0.25f);
                Bukkit.getPluginManager().callEvent(ev);
                tnt.remove();
                if (!ev.isCancelled()) for (Block b : ev.blockList()) b.setType(Material.AIR);
                StandinLog.emit("[explode] " + a[1] + " " + a[2] + " " + a[3] + ": " + (ev.isCancelled() ? "cancelled" : ev.blockList().size() + " blocks"));
                break;
            }
            case "redstone": {
                Block b = world.getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                org.bukkit.event.block.BlockRedstoneEvent ev = new org.bukkit.event.block.BlockRedstoneEvent(b, Integer.parseInt(a[4]), Integer.parseInt(a[5]));
                Bukkit.getPluginManager().callEvent(ev);
                StandinLog.emit("[redstone] " + a[1] + " " + a[2] + " " + a[3] + ": current " + ev.getNewCurrent());
                break;
            }
            case "hopper": {
                int x = Integer.parseInt(a[1]), y = Integer.parseInt(a[2]), z = Integer.parseInt(a[3]);
                // Only a push straight down into the block below is done, while a vanilla hopper
                // facing sideways pushes into the container it faces.
                StandinInventory from = world.typeAt(x, y, z) == Material.HOPPER ? world.containerAt(x, y, z) : null, to = world.containerAt(x, y - 1, z);
                if (from == null || to == null) throw new IllegalArgumentException("no hopper at " + x + " " + y + " " + z + " above a container");
                int slot = 0;
                while (slot < from.getSize() && from.getItem(slot) == null) slot++;
                if (slot == from.getSize()) throw new IllegalArgumentException("the hopper is empty");
                ItemStack one = from.getItem(slot).clone();
                one.setAmount(1);
                org.bukkit.event.inventory.InventoryMoveItemEvent ev = new org.bukkit.event.inventory.InventoryMoveItemEvent(from, one, to, true);
                Bukkit.getPluginManager().callEvent(ev);
                if (!ev.isCancelled()) {
                    ItemStack left = from.getItem(slot);
                    left.setAmount(left.getAmount() - 1);
                    from.setItem(slot, left);
                    to.addItem(ev.getItem());
                }
                StandinLog.emit("[hopper] " + x + " " + y + " " + z + ": " + (ev.isCancelled() ? "cancelled" : "moved " + ev.getItem().getType().name()));
                break;
            }
            case "riptide": {
                StandinPlayer p = player(a[1]);
                ItemStack held = p.getInventory().getItemInMainHand();
                if (held.getType() != Material.TRIDENT) throw new IllegalArgumentException(p.getName() + " holds no trident");
                // its Riptide level; a trident without one counts as Riptide III (the stand-in has no enchanting)
                int level = held.getEnchantmentLevel(org.bukkit.enchantments.Enchantment.RIPTIDE);
                if (level == 0) level = 3;
                // No water or rain check is made here, though the vanilla server only lets Riptide
                // launch a player who is in water or rain.
                if (PacketHost.digging(p, "RELEASE_USE_ITEM", 0, 0, 0, 0)) break;
                // the client launches itself along its look, 3 * (1 + level) / 4 blocks a tick
                org.bukkit.util.Vector push = p.getLocation().getDirection().multiply(3.0 * (1 + level) / 4.0);
                Bukkit.getPluginManager().callEvent(new org.bukkit.event.player.PlayerRiptideEvent(p, held.clone(), push));
                break;
            }
            case "input": {
                StandinPlayer p = player(a[1]);
                List<String> keys = java.util.Arrays.asList(a).subList(2, a.length);
                StandinInput in = new StandinInput(keys.contains("forward"), keys.contains("backward"), keys.contains("left"), keys.contains("right"),
                        keys.contains("jump"), keys.contains("sneak"), keys.contains("sprint"));
                if (PacketHost.playerInput(p, in.forward(), in.backward(), in.left(), in.right(), in.sneak(), in.sprint())) break;
                p.input = in;
                Bukkit.getPluginManager().callEvent(new org.bukkit.event.player.PlayerInputEvent(p, in));
                break;
            }
            case "interact": rightClick(player(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]), false); break;
            case "open": rightClick(player(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]), true); break;
            case "dig": dig(player(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])); break;
            case "tick": {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) {
                    // each client ends its tick (the actions since the last tick were its tick), then the server ticks
                    for (Player p : server.getOnlinePlayers()) PacketHost.tickEnd(p);
                    server.tick();
                    settle();
                }
                break;
            }
            default: throw new IllegalArgumentException("unknown action " + a[0]);
        }
    }

    private static boolean onOff(String s) {
        if (s.equalsIgnoreCase("on") || s.equalsIgnoreCase("true")) return true;
        if (s.equalsIgnoreCase("off") || s.equalsIgnoreCase("false")) return false;
        throw new IllegalArgumentException("expected on|off, got " + s);
    }

    private void move(String[] a) {
        StandinPlayer p = player(a[1]);
        double x = Double.parseDouble(a[2]), y = Double.parseDouble(a[3]), z = Double.parseDouble(a[4]);
        Location cur = p.getLocation();
        float yaw = cur.getYaw(), pitch = cur.getPitch();
        int i = 5;
        if (a.length > 6 && !isGroundWord(a[5])) { yaw = Float.parseFloat(a[5]); pitch = Float.parseFloat(a[6]); i = 7; }
        World w = p.getWorld();
        boolean ground = a.length > i ? a[i].equalsIgnoreCase("ground") : groundAt(w, x, y, z);
        if (a.length > i && !isGroundWord(a[i])) throw new IllegalArgumentException("expected ground|air, got " + a[i]);
        if (PacketHost.flying(p, true, true, x, y, z, yaw, pitch, ground)) return;
        serverMove(p, new Location(w, x, y, z, yaw, pitch), ground);
    }

    private static boolean isGroundWord(String s) { return s.equalsIgnoreCase("ground") || s.equalsIgnoreCase("air"); }

    private void look(StandinPlayer p, float yaw, float pitch) {
        Location cur = p.getLocation();
        if (PacketHost.flying(p, false, true, cur.getX(), cur.getY(), cur.getZ(), yaw, pitch, p.isOnGround())) return;
        Location to = cur.clone();
        to.setYaw(yaw);
        to.setPitch(pitch);
        serverMove(p, to, p.isOnGround());
    }

    /** What the server does with an accepted position: PlayerMoveEvent, then the move (or the way back). */
    private void serverMove(StandinPlayer p, Location to, boolean ground) {
        if (!Double.isFinite(to.getX()) || !Double.isFinite(to.getY()) || !Double.isFinite(to.getZ())
                || !Float.isFinite(to.getYaw()) || !Float.isFinite(to.getPitch())) {
            p.kickPlayer("Invalid move player packet received");
            return;
        }
        // No moved-too-quickly or moved-wrongly check is made, unlike the vanilla server, so any
        // finite position is taken once the event allows it.
        Location from = p.getLocation();
        PlayerMoveEvent ev = new PlayerMoveEvent(p, from.clone(), to.clone());
        Bukkit.getPluginManager().callEvent(ev);
        if (!p.isOnline()) return;
        if (ev.isCancelled()) {
            p.setLocationRaw(from);
            StandinLog.emit("[" + p.getName() + "] teleport " + StandinLog.num(from.getX()) + " " + StandinLog.num(from.getY()) + " " + StandinLog.num(from.getZ()));
            p.sendPosition();
            return;
        }
        if (ev.getTo() != null && !ev.getTo().equals(to)) {
            p.teleport(ev.getTo(), PlayerTeleportEvent.TeleportCause.PLUGIN);
            return;
        }
        double dy = to.getY() - from.getY();
        p.setLocationRaw(to);
        p.setOnGroundRaw(ground);
        if (ground) {
            float fall = p.getFallDistance();
            p.setFallDistance(0);
            // Damage is the plain ceil(fall - 3), so a 5.5-block fall deals 3; Jump Boost, Feather
            // Falling and soft landing blocks such as hay do not lower it here, unlike vanilla.
            if (fall > 3 && !p.isFlying() && (p.getGameMode() == GameMode.SURVIVAL || p.getGameMode() == GameMode.ADVENTURE)
                    && !p.isInWater() && Boolean.TRUE.equals(to.getWorld().getGameRuleValue(org.bukkit.GameRule.FALL_DAMAGE))) {
                EntityDamageEvent dmg = new EntityDamageEvent(p, EntityDamageEvent.DamageCause.FALL, Math.ceil(fall - 3));
                Bukkit.getPluginManager().callEvent(dmg);
                if (!dmg.isCancelled()) p.applyDamage(dmg.getFinalDamage());
            }
        } else if (dy < 0 && !p.isFlying()) {
            p.setFallDistance((float) (p.getFallDistance() - dy));
        }
    }

    /**
     * Only swords, axes and the mace get weapon values; any other item deals 1, including a
     * trident, which deals 9 in vanilla.
     */
    private static double weaponDamage(ItemStack held) {
        String n = held.getType().name();
        if (n.endsWith("_SWORD")) {
            if (n.startsWith("WOODEN") || n.startsWith("GOLDEN")) return 4;
            if (n.startsWith("STONE")) return 5;
            if (n.startsWith("IRON")) return 6;
            if (n.startsWith("DIAMOND")) return 7;
            return 8;
        }
        if (n.endsWith("_AXE")) {
            if (n.startsWith("WOODEN") || n.startsWith("GOLDEN")) return 7;
            if (n.startsWith("NETHERITE")) return 10;
            return 9;
        }
        if (held.getType() == Material.MACE) return 6;
        return 1;
    }

    /** A player by name or an entity by id, in any world. */
    private Entity entity(String nameOrId) {
        Entity target = server.getPlayerExact(nameOrId);
        if (target != null) return target;
        int id;
        try { id = Integer.parseInt(nameOrId); } catch (NumberFormatException e) { throw new IllegalArgumentException("no player or entity id " + nameOrId); }
        for (World w : server.getWorlds()) for (Entity e : w.getEntities()) if (e.getEntityId() == id) target = e;
        if (target == null) throw new IllegalArgumentException("no entity with id " + id);
        return target;
    }

    private void attack(StandinPlayer p, String targetName) {
        Entity target = entity(targetName);
        if (PacketHost.attack(p, target.getEntityId())) return;
        p.resetAttackCooldown(); // a server reads the attack strength, then resets it before the target is hurt
        // Damage is the weapon's base value only: Sharpness, Strength, critical hits and cooldown
        // scaling are not applied, and a target that is not a StandinLiving is removed outright
        // instead of hurt.
        EntityDamageByEntityEvent ev = new EntityDamageByEntityEvent(p, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK, weaponDamage(p.getInventory().getItemInMainHand()));
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return;
        if (target instanceof StandinLiving) ((StandinLiving) target).applyDamage(ev.getFinalDamage());
        else target.remove();
        if (target instanceof StandinPlayer && !target.isDead()) knockback(p, (StandinPlayer) target);
    }

    /** A melee hit pushes the hit player away from the attacker (0.4 horizontally, 0.4 up): PlayerVelocityEvent, then the velocity packet. */
    private void knockback(StandinPlayer attacker, StandinPlayer hit) {
        // The push is always 0.4, where vanilla adds to it for a sprinting attacker and the
        // Knockback enchantment and lowers it by knockback resistance.
        double dx = hit.getLocation().getX() - attacker.getLocation().getX(), dz = hit.getLocation().getZ() - attacker.getLocation().getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0e-4) { dx = 0; dz = 0; len = 1; }
        org.bukkit.util.Vector now = hit.getVelocity();
        org.bukkit.util.Vector kb = new org.bukkit.util.Vector(now.getX() / 2 + dx / len * 0.4, hit.isOnGround() ? Math.min(0.4, now.getY() / 2 + 0.4) : now.getY(), now.getZ() / 2 + dz / len * 0.4);
        org.bukkit.event.player.PlayerVelocityEvent ev = new org.bukkit.event.player.PlayerVelocityEvent(hit, kb);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return;
        org.bukkit.util.Vector v = ev.getVelocity();
        hit.setVelocity(v);
        PacketHost.send(hit, new com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityVelocity(hit.getEntityId(),
                new com.github.retrooper.packetevents.util.Vector3d(v.getX(), v.getY(), v.getZ())));
    }

    /**
     * A right click on a block's top face, as a server handles the use-item-on packet: PlayerInteractEvent
     * RIGHT_CLICK_BLOCK, then (unless denied) a container block opens its inventory, which takes the click from the
     * held item. Null when a packet listener cancelled the packet (the server never sees it).
     */
    private PlayerInteractEvent rightClick(StandinPlayer p, int x, int y, int z, boolean open) {
        StandinWorld w = (StandinWorld) p.getWorld();
        StandinInventory container = w.getBlockAt(x, y, z).getType() == Material.ENDER_CHEST ? (StandinInventory) p.getEnderChest() : w.containerAt(x, y, z);
        if (open && container == null) throw new IllegalArgumentException("no container at " + x + " " + y + " " + z);
        if (PacketHost.blockPlace(p, x, y, z, 1)) return null;
        ItemStack held = p.getInventory().getItemInMainHand();
        PlayerInteractEvent ev = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, held.getType().isAir() ? null : held, w.getBlockAt(x, y, z), BlockFace.UP, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(ev);
        // A sneaking player never opens the container here, while the vanilla server still opens
        // it when both of that player's hands are empty.
        if (container != null && ev.useInteractedBlock() != org.bukkit.event.Event.Result.DENY && !p.isSneaking()) {
            p.openInventory(container);
            ev.setUseItemInHand(org.bukkit.event.Event.Result.DENY);
        }
        return ev;
    }

    private void place(StandinPlayer p, int x, int y, int z, Material m) {
        World w = p.getWorld();
        PlayerInteractEvent click = rightClick(p, x, y - 1, z, false);
        if (click == null) return;
        // the client placed the block at once: a refused click is undone by sending it the block again
        if (click.useItemInHand() == org.bukkit.event.Event.Result.DENY) { ((StandinWorld) w).markChanged(x, y, z); return; }
        Block placed = w.getBlockAt(x, y, z);
        BlockState replaced = placed.getState();
        ItemStack held = p.getInventory().getItemInMainHand();
        // A block not held in the main hand is still placed, from a fresh one-item stack, which
        // the vanilla server never allows.
        boolean fromHand = held.getType() == m;
        ItemStack inHand = fromHand ? held : new ItemStack(m);
        placed.setType(m);
        BlockPlaceEvent ev = new BlockPlaceEvent(placed, replaced, w.getBlockAt(x, y - 1, z), inHand, p, true, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled() || !ev.canBuild()) {
            placed.setBlockData(replaced.getBlockData());
            return;
        }
        if (fromHand && p.getGameMode() != GameMode.CREATIVE) {
            held.setAmount(held.getAmount() - 1);
            p.getInventory().setItemInMainHand(held.getAmount() > 0 ? held : null);
        }
    }

    /** Starts digging a block (its top face): the start-digging packet and the left click a server tells plugins of. */
    private boolean dig(StandinPlayer p, int x, int y, int z) {
        p.diggingAt = null;
        if (PacketHost.digging(p, "START_DIGGING", x, y, z, 1)) return false;
        Block b = p.getWorld().getBlockAt(x, y, z);
        ItemStack held = p.getInventory().getItemInMainHand();
        PlayerInteractEvent click = new PlayerInteractEvent(p, Action.LEFT_CLICK_BLOCK, held.getType().isAir() ? null : held, b, BlockFace.UP, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(click);
        // the client took the block away at once: a refused break is undone by sending it the block again
        if (click.isCancelled()) { ((StandinWorld) p.getWorld()).markChanged(x, y, z); return false; }
        p.diggingAt = b.getLocation();
        return true;
    }

    /** Finishes digging the block (starting first unless the player is digging it already): BlockBreakEvent, then the break. */
    private void breakBlock(StandinPlayer p, int x, int y, int z) {
        Block b = p.getWorld().getBlockAt(x, y, z);
        if (!b.getLocation().equals(p.diggingAt) && !dig(p, x, y, z)) return;
        p.diggingAt = null;
        if (PacketHost.digging(p, "FINISHED_DIGGING", x, y, z, 1)) return;
        BlockBreakEvent ev = new BlockBreakEvent(b, p);
        Bukkit.getPluginManager().callEvent(ev);
        if (!ev.isCancelled()) b.setType(Material.AIR);
        else ((StandinWorld) p.getWorld()).markChanged(x, y, z);
    }

    /** Drops one of the held item (the drop-item packet, then PlayerDropItemEvent; the item spawns unless cancelled). */
    private void drop(StandinPlayer p) {
        ItemStack held = p.getInventory().getItemInMainHand();
        if (held.getType().isAir()) throw new IllegalArgumentException(p.getName() + " holds nothing");
        if (PacketHost.digging(p, "DROP_ITEM", 0, 0, 0, 0)) return;
        ItemStack one = held.clone();
        one.setAmount(1);
        StandinEntity.StandinItem item = new StandinEntity.StandinItem(server, p.getEyeLocation(), one);
        org.bukkit.event.player.PlayerDropItemEvent ev = new org.bukkit.event.player.PlayerDropItemEvent(p, item);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) { StandinLog.emit("[" + p.getName() + "] drop cancelled"); return; }
        held.setAmount(held.getAmount() - 1);
        p.getInventory().setItemInMainHand(held.getAmount() > 0 ? held : null);
        ((StandinWorld) p.getWorld()).addEntity(item);
    }

    private void eat(StandinPlayer p) {
        ItemStack held = p.getInventory().getItemInMainHand();
        if (held.getType().isAir()) throw new IllegalArgumentException(p.getName() + " holds nothing");
        // The item is eaten at once, with no use time as on a vanilla server, and any held item,
        // edible or not, is used up outside creative mode.
        PlayerItemConsumeEvent ev = new PlayerItemConsumeEvent(p, held.clone(), EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return;
        // Every edible item gives 4 food points and no saturation, where vanilla uses each food's
        // own values.
        if (held.getType().isEdible()) p.setFoodLevel(Math.min(20, p.getFoodLevel() + 4));
        if (p.getGameMode() != GameMode.CREATIVE) {
            held.setAmount(held.getAmount() - 1);
            p.getInventory().setItemInMainHand(held.getAmount() > 0 ? held : ev.getReplacement());
        }
    }

    private static String windowClickType(ClickType c) {
        switch (c) {
            case SHIFT_LEFT: case SHIFT_RIGHT: return "QUICK_MOVE";
            case NUMBER_KEY: case SWAP_OFFHAND: return "SWAP";
            case MIDDLE: case CREATIVE: return "CLONE";
            case DROP: case CONTROL_DROP: return "THROW";
            case DOUBLE_CLICK: return "PICKUP_ALL";
            default: return "PICKUP";
        }
    }

    private void click(StandinPlayer p, int raw, ClickType click) {
        StandinView view = p.openView();
        int button = click.isRightClick() ? 1 : click == ClickType.MIDDLE ? 2 : 0;
        if (PacketHost.clickWindow(p, view.windowId, raw, button, windowClickType(click))) return;
        ItemStack current = view.getItem(raw);
        ItemStack cursor = p.getItemOnCursor();
        boolean hasCur = current != null && !current.getType().isAir();
        boolean hasCursor = !cursor.getType().isAir();
        InventoryAction action;
        if (view.slotType(raw) == InventoryType.SlotType.OUTSIDE) action = hasCursor ? InventoryAction.DROP_ALL_CURSOR : InventoryAction.NOTHING;
        else if (click.isShiftClick()) action = hasCur ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.NOTHING;
        else if (click == ClickType.DOUBLE_CLICK) action = hasCursor ? InventoryAction.COLLECT_TO_CURSOR : InventoryAction.NOTHING;
        else if (click == ClickType.LEFT || click == ClickType.RIGHT) {
            boolean right = click == ClickType.RIGHT;
            if (hasCur && !hasCursor) action = right ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
            else if (!hasCur && hasCursor) action = right ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
            else if (hasCur) action = current.isSimilar(cursor) ? (right ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL) : InventoryAction.SWAP_WITH_CURSOR;
            else action = InventoryAction.NOTHING;
        } else action = InventoryAction.UNKNOWN;
        // Number-key, drop, middle and other clicks get UNKNOWN and move nothing below, where the
        // vanilla server performs hotbar swaps, drops and clones.
        InventoryClickEvent ev = new InventoryClickEvent(view, view.slotType(raw), raw, click, action);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return;
        current = view.getItem(raw);
        cursor = p.getItemOnCursor();
        switch (ev.getAction()) {
            case PICKUP_ALL: p.setItemOnCursor(current); view.setItem(raw, null); break;
            case PICKUP_HALF: {
                int take = (current.getAmount() + 1) / 2;
                ItemStack c = current.clone(); c.setAmount(take);
                p.setItemOnCursor(c);
                current.setAmount(current.getAmount() - take);
                view.setItem(raw, current.getAmount() > 0 ? current : null);
                break;
            }
            case PLACE_ALL:
                if (current != null && current.isSimilar(cursor)) { current.setAmount(current.getAmount() + cursor.getAmount()); p.setItemOnCursor(null); }
                else { view.setItem(raw, cursor); p.setItemOnCursor(null); }
                break;
            case PLACE_ONE: {
                ItemStack one = cursor.clone(); one.setAmount(1);
                if (current != null && current.isSimilar(cursor)) current.setAmount(current.getAmount() + 1); else view.setItem(raw, one);
                cursor.setAmount(cursor.getAmount() - 1);
                p.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
                break;
            }
            case SWAP_WITH_CURSOR: view.setItem(raw, cursor); p.setItemOnCursor(current); break;
            case MOVE_TO_OTHER_INVENTORY: {
                Inventory from = view.getInventory(raw);
                Inventory to = from == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                if (to == from || to.getType() == InventoryType.CRAFTING) break;
                view.setItem(raw, null);
                for (ItemStack left : to.addItem(current).values()) view.setItem(raw, left);
                break;
            }
            case DROP_ALL_CURSOR: p.setItemOnCursor(null); break;
            default: break;
        }
    }

    /** Convenience for tests: the player's current position. */
    public Location position(String name) { return player(name).getLocation(); }

    /** Convenience for tests: plays several lines. */
    public void play(String... lines) { for (String l : lines) act(l); }

    /** A living entity by id in any world, or null. */
    public LivingEntity living(int id) {
        for (World w : server.getWorlds()) for (Entity e : w.getEntities()) if (e.getEntityId() == id && e instanceof LivingEntity) return (LivingEntity) e;
        return null;
    }
}
