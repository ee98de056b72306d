/*
 * Keeps a per-player ring buffer of periodic snapshots (position, look, health, food, game mode
 * and sometimes inventory) plus an action log, and writes a binary replay file only for sessions
 * that earned the suspicious mark. A repeating timer started in the constructor drives the work.
 * Each run captures a frame for every online tracked player. It then saves any suspicious session
 * whose last flag is at least three seconds old and swaps in a fresh one, and saves (if
 * suspicious) then drops sessions of offline players. Within this class, flagSegment is the only
 * caller of markSuspicious, which sets the mark on the third flag in a chain where each flag comes
 * within four seconds of the one before. The sessions map is shared by the public methods and the
 * timer task, and each save is followed by pruning old files.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Circular frame recorder that buffers the last few seconds of gameplay for
 * each player and only persists replays when suspicious activity is flagged.
 */
public class ReplayRecorder2 {

    /**
     * Lower bound applied to the configured pre-flag seconds before they feed the frame-capacity
     * formula.
     */
    private static final int MIN_PRE_SECONDS = 3;
    /**
     * Largest gap allowed between consecutive flags for them to count toward the same suspicious
     * chain.
     */
    private static final long SUSPICIOUS_WINDOW_MS = 4_000;
    /**
     * Quiet time after the latest flag before the timer writes a suspicious session to disk.
     */
    private static final long FLAG_TIMEOUT_MS = 3_000;
    /**
     * Number of matching replay files kept after pruning; older ones beyond this are deleted.
     */
    private static final int MAX_REPLAY_FILES = 135;
    private final Main plugin;
    private final Map<UUID, RecordingSession> sessions;
    private final File replayDir;
    /**
     * Handle returned by EntityTeleporter.runTimer and later passed to EntityTeleporter.cancel;
     * null once shutdown has cancelled it.
     */
    private Object taskId;
    private final int maxFrames;
    private final int intervalTicks;
    /**
     * Per-player queues of the most recent tick records, capped at MAX_PENDING_TICKS and dropped
     * whenever the player's session is saved, replaced or removed.
     */
    private final Map<UUID, Queue<MovementRecord>> pendingTicks = new ConcurrentHashMap<>();
    private static final int MAX_PENDING_TICKS = 80;

    public ReplayRecorder2(Main plugin) {
        this.plugin = plugin;
        this.sessions = new ConcurrentHashMap<>();
        this.replayDir = new File(plugin.getDataFolder(), new String(decryptString("")));
        // Configured value, defaulting to 8 and floored at MIN_PRE_SECONDS.
        int preSeconds = Math.max(MIN_PRE_SECONDS,
            plugin.getConfig().getInt(new String(decryptString("")), 8));
        // Timer period in ticks, defaulting to 4 and never below 4.
        this.intervalTicks = Math.max(4,
            plugin.getConfig().getInt(new String(decryptString("")), 4));
        int postSeconds = 3;
        // The seconds are converted to frames by multiplying by 20 and dividing by the interval,
        // then clamped to 40..180; with defaults (8 + 8 + 3) * 20 / 4 = 95 frames, while an
        // interval of 20 gives 19, which is raised to 40.
        this.maxFrames = Math.max(40, Math.min(180, (preSeconds + 8 + postSeconds) * 20 / intervalTicks));
        if (!replayDir.exists()) {
            replayDir.mkdirs();
        }
        // Runs last because the timer task reads intervalTicks and maxFrames, which must already
        // be set.
        startWatchdog();
    }

    /**
     * Begin tracking a player. Frames are buffered but not written until a flag
     * marks the recording as suspicious.
     */
    public void startRecording(Player player) {
        // Only creates the session; frames then arrive from the timer and from recordFrame or
        // flagSegment.
        getOrCreateSession(player);
    }

    /**
     * Stop tracking a player. The active buffer is saved if it was marked
     * suspicious, otherwise it is discarded.
     */
    public void stopRecording(Player player) {
        UUID uuid = player.getUniqueId();
        // Tick records are discarded along with the session regardless of whether anything is
        // saved.
        pendingTicks.remove(uuid);
        RecordingSession session = sessions.remove(uuid);
        // Buffers that never reached the suspicious mark are simply dropped here.
        if (session != null && session.isSuspicious()) {
            saveReplay(session);
        }
    }

    /**
     * Ajoute un enregistrement de tick pour un joueur en ne gardant que les
     * plus récents.
     */
    public void acceptTickRecord(UUID playerId, MovementRecord record) {
        if (playerId == null || record == null) return;

        // Creates the player's queue on first use; the concurrent queue tolerates adds and polls
        // from different threads.
        Queue<MovementRecord> queue =
                pendingTicks.computeIfAbsent(playerId, k -> new ConcurrentLinkedQueue<>());
        queue.add(record);

        // Drops the oldest records so at most 80 remain; the 81st add triggers one poll.
        while (queue.size() > MAX_PENDING_TICKS) {
            queue.poll();
        }
    }

    /**
     * Capture a frame manually for a player, including an inventory snapshot.
     */
    public void recordFrame(Player player) {
        RecordingSession session = getOrCreateSession(player);
        // Passing true forces an inventory and armor snapshot into this frame.
        captureFrame(session, player, true);
    }

    /**
     * Record an action alongside the buffered frames.
     */
    public void recordAction(Player player, String action, String details) {
        RecordingSession session = getOrCreateSession(player);
        // Actions are not bounded like frames; they pile up until the session is replaced or
        // removed.
        session.addAction(new ActionRecord(System.currentTimeMillis(), action, details));
    }

    /**
     * Register a flag for the player and capture an immediate frame. The
     * recording becomes suspicious after repeated flags in a short window.
     */
    public void flagSegment(Player player, String reason) {
        RecordingSession session = getOrCreateSession(player);
        // The frame is captured before the flag is counted, so the moment of each flag is in the
        // buffer with full inventory.
        captureFrame(session, player, true);
        session.markSuspicious(reason);
    }

    private RecordingSession getOrCreateSession(Player player) {
        // The player's name is fixed when the session is created and later forms the replay file
        // name.
        return sessions.computeIfAbsent(player.getUniqueId(),
            id -> new RecordingSession(id, player.getName(), maxFrames));
    }

    private void startWatchdog() {
        Runnable tick = () -> {
            long now = System.currentTimeMillis();

            // instantané frame
            for (Map.Entry<UUID, RecordingSession> entry : sessions.entrySet()) {
                // Bukkit.getPlayer returns null for players who are not online, so those sessions
                // get no frame this run.
                Player player = Bukkit.getPlayer(entry.getKey());
                if (player == null || !player.isOnline()) continue;
                RecordingSession session = entry.getValue();
                // Frame capture is handed to EntityTeleporter.runForEntity with the player rather
                // than run directly in this loop.
                EntityTeleporter.runForEntity(plugin, player, () -> captureFrame(session, player, false));
            }

            // Sauvegarde et nettoyage des sessions terminées.
            Iterator<Map.Entry<UUID, RecordingSession>> iterator = sessions.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, RecordingSession> entry = iterator.next();
                RecordingSession session = entry.getValue();
                Player player = Bukkit.getPlayer(entry.getKey());

                // 1) Si suspect et fin réelle de fenêtre => save
                if (player != null && player.isOnline()) {
                    // Example: flags at 0, 1000 and 2000 ms make the session suspicious with last
                    // flag 2000, so it is saved on the first run at or after 5000 ms; any later
                    // flag pushes that point back.
                    if (session.isSuspicious() && now - session.getLastFlagTime() >= FLAG_TIMEOUT_MS) {
                        saveReplay(session);
                        // A fresh session keeps the player tracked with an empty buffer and a new
                        // start time, so the next save gets a different file name.
                        entry.setValue(new RecordingSession(entry.getKey(), session.getPlayerName(), maxFrames));
                        pendingTicks.remove(entry.getKey());
                    }
                    continue;
                }

                // 2) Joueur hors-ligne: sauver uniquement si suspect, puis nettoyer la session en tout cas
                if (session.isSuspicious()) {
                    saveReplay(session);
                }
                // Removing through the iterator is what allows deleting entries while walking the
                // map.
                iterator.remove();
                pendingTicks.remove(entry.getKey());
            }
        };

        taskId = EntityTeleporter.runTimer(plugin, tick, intervalTicks, intervalTicks);
    }

    private void captureFrame(RecordingSession session, Player player, boolean snapshotInventory) {
        Location loc = player.getLocation();
        // Inventory is copied on demand, for suspicious sessions, or when the frame count is a
        // multiple of 20, e.g. at counts 0, 20 and 40 while the buffer fills.
        boolean captureItems = snapshotInventory || session.isSuspicious() || session.getFrameCount() % 20 == 0;
        Frame frame = new Frame(System.currentTimeMillis(), loc,
            captureItems ? player.getInventory().getContents().clone() : null,
            captureItems ? player.getInventory().getArmorContents().clone() : null,
            player.getHealth(),
            player.getFoodLevel(),
            PlayerModes.gameMode(player) != null ? PlayerModes.gameMode(player).name() : new String(decryptString("")));
        // The synchronized addFrame overwrites the oldest frame once the buffer is full.
        session.addFrame(frame);
    }

    private void saveReplay(RecordingSession session) {
        // Files are named after the player name and the session start time in milliseconds with a
        // .replay suffix.
        File file = new File(replayDir, session.getPlayerName() + "_" + session.getStartTime() + ".replay");
        // try-with-resources closes the stream even when a write fails; an IOException is only
        // logged and pruning still runs.
        try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            dos.writeLong(session.getStartTime());
            dos.writeUTF(session.getPlayerName());
            dos.writeBoolean(session.isSuspicious());
            // Anything reading these files must follow exactly this field order: start time, name,
            // flag, reason, frame count, frames, action count, actions.
            dos.writeUTF(session.getSuspiciousReason());
            dos.writeInt(session.getFrames().size());
            for (Frame f : session.getFrames()) {
                dos.writeLong(f.getTimestamp());
                dos.writeDouble(f.getLocation().getX());
                dos.writeDouble(f.getLocation().getY());
                dos.writeDouble(f.getLocation().getZ());
                dos.writeFloat(f.getLocation().getYaw());
                dos.writeFloat(f.getLocation().getPitch());
                dos.writeDouble(f.getHealth());
                dos.writeInt(f.getFoodLevel());
                dos.writeUTF(f.getGameMode());
                // Armor goes before inventory, each as a count-prefixed list; uncaptured arrays
                // are written as a count of 0.
                writeInventory(dos, f.getArmor());
                writeInventory(dos, f.getInventory());
            }
            dos.writeInt(session.getActions().size());
            for (ActionRecord action : session.getActions()) {
                dos.writeLong(action.getTimestamp());
                dos.writeUTF(action.getAction());
                dos.writeUTF(action.getDetails());
            }
        } catch (IOException ex) {
            plugin.getLogger().severe("Failed to save replay: " + ex.getMessage());
        }
        // Runs after every save attempt, including failed ones.
        pruneReplays();
    }

    private void pruneReplays() {
        // listFiles returns null when the directory cannot be listed, which the check below treats
        // as nothing to prune.
        File[] files = replayDir.listFiles((dir, name) -> (name.endsWith(new String(decryptString(""))) || name.endsWith(new String(decryptString(""))))
                && !name.startsWith(new String(decryptString(""))));
        if (files == null || files.length <= MAX_REPLAY_FILES) {
            return;
        }
        // Sorting by lastModified ascending puts the oldest files first, so they are the ones
        // deleted.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        // Example: 137 matching files give deleteCount 2, removing the two oldest.
        int deleteCount = files.length - MAX_REPLAY_FILES;
        for (int i = 0; i < deleteCount; i++) {
            if (!files[i].delete()) {
                plugin.getLogger().warning("Failed to delete old replay " + files[i].getName());
            }
        }
    }

    private void writeInventory(DataOutputStream dos, ItemStack[] items) throws IOException {
        // A null array (inventory not captured for this frame) is written as an empty list.
        if (items == null) {
            dos.writeInt(0);
            return;
        }
        dos.writeInt(items.length);
        for (ItemStack stack : items) {
            // Empty or air slots still write an entry with amount 0 so slot positions stay
            // aligned.
            if (stack == null || stack.getType() == Material.AIR) {
                dos.writeUTF(new String(decryptString("")));
                dos.writeShort(0);
            } else {
                // Occupied slots store the material's namespaced key string and the stack size as
                // a short.
                dos.writeUTF(stack.getType().getKey().toString());
                dos.writeShort(stack.getAmount());
            }
        }
    }

    /**
     * Cancels the timer first so it cannot save or replace sessions while the final saves run;
     * sessions not marked suspicious are discarded.
     */
    public void shutdown() {
        if (taskId != null) {
            EntityTeleporter.cancel(taskId);
            taskId = null;
        }
        for (RecordingSession session : sessions.values()) {
            if (session.isSuspicious()) {
                saveReplay(session);
            }
        }
        sessions.clear();
    }

    /**
     * Fixed-size ring buffer of frames in which frameStart indexes the oldest frame and frameCount
     * is how many slots are filled, up to frames.length.
     */
    public static class RecordingSession {
        private final UUID playerId;
        private final String playerName;
        private final long startTime;
        private final Frame[] frames;
        private int frameStart;
        private int frameCount;
        private final Queue<ActionRecord> actions;
        private final int maxFrames;
        private boolean suspicious;
        private String suspiciousReason;
        private long lastFlagTime;
        /**
         * Length of the current chain of flags each within SUSPICIOUS_WINDOW_MS of the previous
         * one.
         */
        private int flagCount;

        public RecordingSession(UUID playerId, String playerName, int maxFrames) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.startTime = System.currentTimeMillis();
            this.maxFrames = maxFrames;
            this.frames = new Frame[maxFrames];
            this.frameStart = 0;
            this.frameCount = 0;
            this.actions = new ConcurrentLinkedQueue<>();
            this.suspicious = false;
            this.suspiciousReason = new String(decryptString(""));
            this.lastFlagTime = 0L;
            this.flagCount = 0;
        }

        /**
         * Example with capacity 3 holding A, B, C at start 0: adding D writes slot 0 and moves
         * start to 1, so getFrames then yields B, C, D.
         */
        public synchronized void addFrame(Frame frame) {
            int idx = (frameStart + frameCount) % frames.length;
            if (frameCount < frames.length) {
                frames[idx] = frame;
                frameCount++;
            } else {
                frames[frameStart] = frame;
                frameStart = (frameStart + 1) % frames.length;
            }
        }

        public void addAction(ActionRecord action) {
            actions.offer(action);
        }

        public void markSuspicious(String reason) {
            long now = System.currentTimeMillis();
            // The window is measured from the previous flag, not the first; flags at 0, 3500 and
            // 7000 ms still chain to 3, while a 5000 ms gap resets the count to 1.
            if (lastFlagTime <= 0 || now - lastFlagTime > SUSPICIOUS_WINDOW_MS) {
                flagCount = 1;
            } else {
                flagCount++;
            }
            lastFlagTime = now;
            // Once set, the mark is never cleared on this session; only a new session starts
            // unflagged.
            if (flagCount >= 3) {
                suspicious = true;
                if (suspiciousReason == null || suspiciousReason.isEmpty()) {
                    suspiciousReason = reason;
                } else if (reason != null && !reason.isEmpty() && !suspiciousReason.contains(reason)) {
                    suspiciousReason = suspiciousReason + " ; " + reason;
                }
            }
        }

        public UUID getPlayerId() {
            return playerId;
        }

        public String getPlayerName() {
            return playerName;
        }

        public long getStartTime() {
            return startTime;
        }

        /**
         * Returns a new list from oldest to newest, unwrapping the ring from frameStart under the
         * same lock as addFrame.
         */
        public synchronized List<Frame> getFrames() {
            List<Frame> out = new ArrayList<>(frameCount);
            for (int i = 0; i < frameCount; i++) {
                int idx = (frameStart + i) % frames.length;
                Frame frame = frames[idx];
                out.add(frame);
            }
            return out;
        }

        /**
         * Returns the live queue, not a copy.
         */
        public Queue<ActionRecord> getActions() {
            return actions;
        }

        public boolean isSuspicious() {
            return suspicious;
        }

        public String getSuspiciousReason() {
            return suspiciousReason;
        }

        public long getLastFlagTime() {
            return lastFlagTime;
        }

        public synchronized int getFrameCount() {
            return frameCount;
        }

        // Decodes a Base64 string and XORs it with a fixed key.
        private static byte[] decryptString(String input) {
            byte[] data = Base64.getDecoder().decode(input);
            byte[] key = "REPLACE_WITH_KEY".getBytes(StandardCharsets.US_ASCII);
            for (int i = 0; i < data.length; i++) {
                // The key repeats every key.length bytes and is XORed into the decoded buffer in
                // place, which is then returned.
                data[i] ^= key[i % key.length];
            }
            return data;
        }
    }

    /**
     * Immutable snapshot; inventory and armor are null for frames captured without items.
     */
    public static class Frame {
        private final long timestamp;
        private final Location location;
        private final ItemStack[] inventory;
        private final ItemStack[] armor;
        private final double health;
        private final int foodLevel;
        private final String gameMode;

        public Frame(long timestamp, Location location, ItemStack[] inventory, ItemStack[] armor,
                     double health, int foodLevel, String gameMode) {
            this.timestamp = timestamp;
            this.location = location;
            this.inventory = inventory;
            this.armor = armor;
            this.health = health;
            this.foodLevel = foodLevel;
            this.gameMode = gameMode;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public Location getLocation() {
            return location;
        }

        public ItemStack[] getInventory() {
            return inventory;
        }

        public ItemStack[] getArmor() {
            return armor;
        }

        public double getHealth() {
            return health;
        }

        public int getFoodLevel() {
            return foodLevel;
        }

        public String getGameMode() {
            return gameMode;
        }
    }

    /**
     * saveReplay writes action and details with writeUTF, which throws NullPointerException on
     * null, so both need to be non-null.
     */
    public static class ActionRecord {
        private final long timestamp;
        private final String action;
        private final String details;

        public ActionRecord(long timestamp, String action, String details) {
            this.timestamp = timestamp;
            this.action = action;
            this.details = details;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getAction() {
            return action;
        }

        public String getDetails() {
            return details;
        }
    }

    // Decodes a Base64 string and XORs it with a fixed key.
    private static byte[] decryptString(String input) {
        byte[] data = Base64.getDecoder().decode(input);
        byte[] key = "REPLACE_WITH_KEY".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < data.length; i++) {
            // Same in-place XOR over the decoded bytes as the copy nested in RecordingSession,
            // with the key index wrapping by modulo.
            data[i] ^= key[i % key.length];
        }
        return data;
    }

}
