/*
 * Records a player's position, velocity, movement flags and inventory into per-player sessions,
 * and writes and reads those sessions in a fixed binary layout. startRecording puts a Session in
 * the shared sessions map and schedules a repeating task that adds one Frame per run. The task
 * cancels itself and hands the session to saveAsync when the player goes offline, when the map
 * entry disappears, or when the frame count passes 600. saveToFile and loadArcFile mirror each
 * other field by field: header, session metadata, frames through writeFrame/readFrame, then
 * actions. Items are kept as parallel key and amount arrays, and Frame turns them back into
 * ItemStacks through Material lookups.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class ReplayRecorder {

    private final Main plugin;
    /**
     * Keyed by player UUID. Having an entry here both blocks a second recording for that player
     * and keeps the scheduled task running, because the task checks for the key on every run.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    private final File dataFolder;

    // File header of a replay file
    private static final int MAGIC = 0x4E4F5641;
    /**
     * Written right after MAGIC, and loadArcFile refuses any other value, so a change to the frame
     * or item layout needs a new number or older files would be misread.
     */
    private static final int VERSION = 2;

    public ReplayRecorder(Main plugin) {
        this.plugin = plugin;
        // Creates the folder up front so saveToFile can open its output file directly inside it.
        this.dataFolder = new File(plugin.getDataFolder(), new String(decryptString("")));
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
    }

    public void startRecording(Player player, String reason) {
        // A repeat call for a player who is already being recorded does nothing, and the existing
        // session keeps running.
        if (sessions.containsKey(player.getUniqueId())) return;

        // A player with no world gets the fallback name instead of null, so the world string later
        // written with writeUTF is never null.
        Session session = new Session(player.getUniqueId(), player.getName(), reason, player.getWorld() != null ? player.getWorld().getName() : new String(decryptString("")));
        sessions.put(player.getUniqueId(), session);

        // Holds the repeating task so the task can cancel itself
        final Object[] taskHolder = new Object[1];
        // The task handle returned here is what the lambda passes to EntityTeleporter.cancel to
        // stop itself.
        taskHolder[0] = EntityTeleporter.runForEntityTimer(plugin, player, () -> {
            // Removing the player's entry from the map from anywhere else ends the recording on
            // the next run, and that run also saves the session.
            if (!player.isOnline() || !sessions.containsKey(player.getUniqueId())) {
                EntityTeleporter.cancel(taskHolder[0]);
                // The entry is removed before saving so a new startRecording call can begin a
                // fresh session while this one is written.
                sessions.remove(player.getUniqueId());
                saveAsync(session);
                return;
            }
            // snapshot returns Object[], so the Object[] constructor is chosen, and the inventory
            // is copied into key and amount arrays at this moment.
            Frame frame = new Frame(
                    player.getLocation(),
                    player.getVelocity(),
                    player.isOnGround(),
                    player.isSneaking(),
                    player.isSprinting(),
                    System.currentTimeMillis(),
                    snapshot(player.getInventory().getContents()),
                    snapshot(player.getInventory().getArmorContents())
            );
            session.addFrame(frame);
            // Frames 1 to 600 pass this check. Adding the 601st makes the size 601, which is over
            // 600, so a session stopped by the cap holds 601 frames.
            if (session.getFrames().size() > 600) {
                EntityTeleporter.cancel(taskHolder[0]);
                sessions.remove(player.getUniqueId());
                saveAsync(session);
            }
        }, 0L, 1L);
    }

    private void saveAsync(Session session) {
        EntityTeleporter.runAsync(plugin, () -> saveToFile(session));
    }

    private void saveToFile(Session session) {
        // A session with no frames produces no file.
        if (session == null || session.getFrames().isEmpty()) return;
        // The file is named after the player plus the current time in milliseconds, so repeated
        // saves for one player get different names unless they fall in the same millisecond.
        File file = new File(dataFolder, session.getPlayerName() + "_" + System.currentTimeMillis() + "");
        // try-with-resources flushes and closes the buffered stream. An IOException is only
        // logged, and a partly written file may remain.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);

            // DataOutputStream.writeUTF throws NullPointerException on null, so each null string
            // is swapped for the fallback.
            out.writeUTF(session.getPlayerName() != null ? session.getPlayerName() : new String(decryptString("")));
            out.writeUTF(session.getReason() != null ? session.getReason() : new String(decryptString("")));
            out.writeUTF(session.getWorld() != null ? session.getWorld() : new String(decryptString("")));
            // The UUID is split into two longs, and loadArcFile rebuilds it with new UUID(msb,
            // lsb). A null UUID is written as 0 and 0.
            out.writeLong(session.getUuid() != null ? session.getUuid().getMostSignificantBits() : 0L);
            out.writeLong(session.getUuid() != null ? session.getUuid().getLeastSignificantBits() : 0L);

            List<Frame> frames = session.getFrames();
            // Each count comes before its entries so the reader knows how many records to read.
            out.writeInt(frames.size());
            for (Frame frame : frames) {
                writeFrame(out, frame);
            }

            List<Action> actions = session.getActions();
            out.writeInt(actions.size());
            for (Action action : actions) {
                out.writeLong(action.time);
                out.writeUTF(action.type != null ? action.type : new String(decryptString("")));
                out.writeUTF(action.details != null ? action.details : new String(decryptString("")));
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save replay for " + session.getPlayerName() + ": " + e.getMessage());
        }
    }

    /**
     * Static so a replay can be read without a recorder instance. A truncated file ends in the
     * EOFException thrown by DataInputStream.
     */
    public static Session loadArcFile(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            int magic = in.readInt();
            // Rejects any file that does not start with MAGIC before reading anything else.
            if (magic != MAGIC) {
                throw new IOException(new String(decryptString("")));
            }
            int version = in.readInt();
            if (version != VERSION) {
                throw new IOException("unsupported arc version " + version);
            }
            String playerName = in.readUTF();
            String reason = in.readUTF();
            String world = in.readUTF();
            long msb = in.readLong();
            long lsb = in.readLong();
            UUID uuid = new UUID(msb, lsb);
            Session session = new Session(uuid, playerName, reason, world);

            int frameCount = in.readInt();
            for (int i = 0; i < frameCount; i++) {
                session.addFrame(readFrame(in));
            }

            int actionCount = in.readInt();
            for (int i = 0; i < actionCount; i++) {
                long time = in.readLong();
                String type = in.readUTF();
                String details = in.readUTF();
                session.addAction(new Action(time, type, details));
            }
            return session;
        }
    }

    /**
     * Fixed part of a frame: 8 + 3×8 + 2×4 + 3×8 + 3×1 = 67 bytes, followed by the inventory and
     * armor arrays. readFrame must read in exactly this order.
     */
    private static void writeFrame(DataOutputStream out, Frame frame) throws IOException {
        out.writeLong(frame.time);
        out.writeDouble(frame.x);
        out.writeDouble(frame.y);
        out.writeDouble(frame.z);
        out.writeFloat(frame.yaw);
        out.writeFloat(frame.pitch);
        out.writeDouble(frame.vx);
        out.writeDouble(frame.vy);
        out.writeDouble(frame.vz);
        out.writeBoolean(frame.ground);
        out.writeBoolean(frame.sneak);
        out.writeBoolean(frame.sprint);
        writeItems(out, frame.inventoryKeys, frame.inventoryAmounts);
        writeItems(out, frame.armorKeys, frame.armorAmounts);
    }

    private static Frame readFrame(DataInputStream in) throws IOException {
        long time = in.readLong();
        double x = in.readDouble();
        double y = in.readDouble();
        double z = in.readDouble();
        float yaw = in.readFloat();
        float pitch = in.readFloat();
        double vx = in.readDouble();
        double vy = in.readDouble();
        double vz = in.readDouble();
        boolean ground = in.readBoolean();
        boolean sneak = in.readBoolean();
        boolean sprint = in.readBoolean();
        
        Object[] inv = readItems(in);
        String[] invKeys = (String[]) inv[0];
        int[] invAmt = (int[]) inv[1];
        Object[] arm = readItems(in);
        String[] armKeys = (String[]) arm[0];
        int[] armAmt = (int[]) arm[1];
        return new Frame(x, y, z, yaw, pitch, vx, vy, vz, ground, sneak, sprint, time,
                invKeys, invAmt, armKeys, armAmt);
    }

    /**
     * Layout: an int slot count, then for each slot a presence boolean. A present slot adds a UTF
     * key and a short amount. A slot with a null or empty key or an amount of 0 or less takes one
     * byte and reads back as empty.
     */
    private static void writeItems(DataOutputStream out, String[] keys, int[] amounts) throws IOException {
        int len = keys != null ? keys.length : 0;
        out.writeInt(len);
        for (int i = 0; i < len; i++) {
            String key = keys[i];
            int amount = (amounts != null && i < amounts.length) ? amounts[i] : 0;
            if (key == null || key.isEmpty() || amount <= 0) {
                out.writeBoolean(false);
            } else {
                out.writeBoolean(true);
                out.writeUTF(key);
                // The amount is capped at 32767 so it fits a signed short. For example, 64 is
                // written as 64 and read back as 64.
                out.writeShort(Math.min(amount, 32767));
            }
        }
    }

    private static Object[] readItems(DataInputStream in) throws IOException {
        int len = in.readInt();
        // Counts outside 0 to 128 are rejected before the arrays are allocated.
        if (len < 0 || len > 128) {
            throw new IOException("invalid item array length " + len);
        }
        String[] keys = new String[len];
        int[] amounts = new int[len];
        for (int i = 0; i < len; i++) {
            if (in.readBoolean()) {
                keys[i] = in.readUTF();
                // Masking with 0xFFFF reads the short as a value from 0 to 65535. Values written
                // by writeItems never exceed 32767, so they come back unchanged.
                amounts[i] = in.readShort() & 0xFFFF;
            }
        }
        return new Object[]{keys, amounts};
    }

    private static String[] itemKeys(ItemStack[] items) {
        if (items == null) return new String[0];
        String[] keys = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            ItemStack stack = items[i];
            // Empty and air slots get a null key, which writeItems writes as an absent slot.
            if (stack == null || stack.getType() == null || stack.getType().isAir()) {
                keys[i] = null;
                continue;
            }
            try {
                // Uses the namespaced material key. If getKey throws, the enum constant name is
                // used instead.
                keys[i] = stack.getType().getKey().toString();
            } catch (Throwable ignored) {
                keys[i] = stack.getType().name();
            }
        }
        return keys;
    }

    private static int[] itemAmounts(ItemStack[] items) {
        if (items == null) return new int[0];
        int[] amounts = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            // A null slot counts as 0, which also makes writeItems treat it as absent.
            amounts[i] = items[i] != null ? items[i].getAmount() : 0;
        }
        return amounts;
    }

    private static Object[] snapshot(ItemStack[] items) {
        // Index 0 holds the keys and index 1 the amounts, both as long as the input array. The
        // Frame constructor casts in this same order.
        return new Object[]{itemKeys(items), itemAmounts(items)};
    }

    /**
     * Base64-decodes the input, then XORs each byte with the 16-byte key cycling by i mod 16, so
     * byte 17 uses key[1]. Callers build a String from the result with the platform default
     * charset.
     */
    private static byte[] decryptString(String encrypted) {
        byte[] data = Base64.getDecoder().decode(encrypted);
        // placeholder key
        byte[] key = new byte[16];
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }

    /**
     * One timed event in a session, written as a long followed by two UTF strings.
     */
    public static class Action implements Serializable {
        public final long time;
        public final String type;
        public final String details;

        public Action(long time, String type, String details) {
            this.time = time;
            this.type = type;
            this.details = details;
        }
    }

    /**
     * One recorded sample. Each key array lines up slot for slot with its amount array.
     */
    public static class Frame implements Serializable {
        public final double x, y, z;
        public final float yaw, pitch;
        public final double vx, vy, vz;
        public final boolean ground;
        public final boolean sneak;
        public final boolean sprint;
        public final long time;
        public final String[] inventoryKeys;
        public final int[] inventoryAmounts;
        public final String[] armorKeys;
        public final int[] armorAmounts;

        public Frame(Location loc, Vector vel, boolean ground, boolean sneak, boolean sprint, long time,
                     Object[] inventorySnap, Object[] armorSnap) {
            this.x = loc.getX();
            this.y = loc.getY();
            this.z = loc.getZ();
            this.yaw = loc.getYaw();
            this.pitch = loc.getPitch();
            this.vx = vel.getX();
            this.vy = vel.getY();
            this.vz = vel.getZ();
            this.ground = ground;
            this.sneak = sneak;
            this.sprint = sprint;
            this.time = time;
            // A null snapshot becomes empty arrays, so writeItems and toItemStacks never get a
            // null array from this constructor.
            this.inventoryKeys = inventorySnap != null ? (String[]) inventorySnap[0] : new String[0];
            this.inventoryAmounts = inventorySnap != null ? (int[]) inventorySnap[1] : new int[0];
            this.armorKeys = armorSnap != null ? (String[]) armorSnap[0] : new String[0];
            this.armorAmounts = armorSnap != null ? (int[]) armorSnap[1] : new int[0];
        }

        /**
         * Used by readFrame. Null arrays are replaced with empty ones, as in the snapshot
         * constructor.
         */
        public Frame(double x, double y, double z, float yaw, float pitch,
                     double vx, double vy, double vz,
                     boolean ground, boolean sneak, boolean sprint, long time,
                     String[] inventoryKeys, int[] inventoryAmounts,
                     String[] armorKeys, int[] armorAmounts) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            this.ground = ground;
            this.sneak = sneak;
            this.sprint = sprint;
            this.time = time;
            this.inventoryKeys = inventoryKeys != null ? inventoryKeys : new String[0];
            this.inventoryAmounts = inventoryAmounts != null ? inventoryAmounts : new int[0];
            this.armorKeys = armorKeys != null ? armorKeys : new String[0];
            this.armorAmounts = armorAmounts != null ? armorAmounts : new int[0];
        }

        public Frame(Location loc, Vector vel, boolean ground, boolean sneak, boolean sprint, long time,
                     ItemStack[] inventory, ItemStack[] armor) {
            // Turns live ItemStack arrays into key and amount snapshots before delegating.
            this(loc, vel, ground, sneak, sprint, time, snapshot(inventory), snapshot(armor));
        }

        public ItemStack[] getInventoryItems() {
            return toItemStacks(inventoryKeys, inventoryAmounts);
        }

        public ItemStack[] getArmorItems() {
            return toItemStacks(armorKeys, armorAmounts);
        }

        /**
         * The result is as long as keys and keeps slot positions. Empty, unknown or air slots stay
         * null.
         */
        private static ItemStack[] toItemStacks(String[] keys, int[] amounts) {
            if (keys == null) return new ItemStack[0];
            ItemStack[] items = new ItemStack[keys.length];
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] == null || keys[i].isEmpty()) continue;
                // When no amount exists for a slot it defaults to 1, and Math.max below also turns
                // a stored 0 into 1.
                int amount = (amounts != null && i < amounts.length) ? amounts[i] : 1;
                Material mat = Material.matchMaterial(keys[i]);
                if (mat == null) {
                    // Retry with the namespace prefix stripped
                    String simple = keys[i].contains(new String(decryptString("")))
                            ? keys[i].substring(keys[i].indexOf(':') + 1)
                            : keys[i];
                    // When the key contains the marker string, only the text after the first colon
                    // is kept. Without a colon, indexOf returns -1 and substring(0) keeps the
                    // whole key.
                    mat = Material.matchMaterial(simple);
                }
                if (mat != null && !mat.isAir()) {
                    items[i] = new ItemStack(mat, Math.max(1, amount));
                }
            }
            return items;
        }

        /**
         * Same decoding as the outer class's decryptString, used here by toItemStacks.
         */
        private static byte[] decryptString(String encrypted) {
            byte[] data = Base64.getDecoder().decode(encrypted);
            // placeholder key
            byte[] key = new byte[16];
            for (int i = 0; i < data.length; i++) {
                data[i] ^= key[i % key.length];
            }
            return data;
        }
    }

    /**
     * getFrames and getActions return the live lists, not copies, so the size check in
     * startRecording and the loops in saveToFile see the current contents.
     */
    public static class Session implements Serializable {
        private final UUID uuid;
        private final String playerName;
        private final String reason;
        private final String world;
        private final List<Frame> frames = new ArrayList<>();
        private final List<Action> actions = new ArrayList<>();

        public Session(UUID uuid, String playerName, String reason, String world) {
            this.uuid = uuid;
            this.playerName = playerName;
            this.reason = reason;
            this.world = world;
        }

        public void addFrame(Frame frame) { frames.add(frame); }
        public void addAction(Action action) { actions.add(action); }

        public UUID getUuid() { return uuid; }
        public String getPlayerName() { return playerName; }
        public String getReason() { return reason; }
        public String getWorld() { return world; }
        public List<Frame> getFrames() { return frames; }
        public List<Action> getActions() { return actions; }
    }
}
