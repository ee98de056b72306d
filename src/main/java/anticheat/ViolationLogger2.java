/*
 * Appends one formatted line per reported violation to a text file in the plugin's data folder.
 * record checks and trims its input on the caller's thread, then queues the write on a single
 * daemon thread, so lines keep submission order without blocking callers. The writer is shared by
 * those tasks and close, both guarded by the instance lock. Once close has run, or if the file
 * could not be opened, record does nothing.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

/**
 * Сбрасывает нарушения игрока в текстовый лог, чтобы каждое событие
 * сохранилось для последующего анализа.
 */
public final class ViolationLogger2 implements AutoCloseable {

    private final Main plugin;
    private final File logFile;
    private final SimpleDateFormat dateFormat;
    private java.io.PrintWriter writer;
    /**
     * One worker thread keeps writes in order; as a daemon it does not hold the JVM open.
     */
    private final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors
            .newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, new String(decryptString("")));
                t.setDaemon(true);
                return t;
            });

    public ViolationLogger2(Main plugin) {
        this.plugin = plugin;
        this.logFile = new File(plugin.getDataFolder(), new String(decryptString("")));
        // The folder must exist before FileWriter opens the file, or opening throws and nothing is
        // logged.
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        this.dateFormat = new SimpleDateFormat(new String(decryptString("")));
        try {
            // Opened in append mode so earlier entries survive restarts; the PrintWriter's
            // auto-flush pushes each println through the buffer to the file.
            java.io.FileWriter fw = new java.io.FileWriter(logFile, true);
            java.io.BufferedWriter bw = new java.io.BufferedWriter(fw);
            this.writer = new java.io.PrintWriter(bw, true);
        } catch (IOException e) {
            // On failure writer stays null and record drops every entry.
            plugin.getLogger().warning("Failed to create violations.txt log file: " + e.getMessage());
        }
    }

    /**
     * Записываем одно нарушение, которое найдено для игрока в конкретной проверке.
     */
    public void record(UUID uuid, String playerName, String checkId, int vl, double confidence, String info) {
        // playerName and checkId are not checked; a null in either is formatted as the text null.
        if (writer == null || uuid == null) {
            return;
        }
        String safeInfo = info == null ? new String(decryptString("")) : info;
        // Truncate info to at most 2048 characters
        if (safeInfo.length() > 2048) {
            safeInfo = safeInfo.substring(0, 2048);
        }
        final String finalInfo = safeInfo;
        executor.execute(() -> {
            synchronized (ViolationLogger2.this) {
                // Checked again inside the lock because close may have closed and cleared the
                // writer after this task was queued.
                if (writer == null)
                    return;
                // dateFormat is not thread-safe, but it is only used here, under the lock on the
                // single worker.
                String timestamp = dateFormat.format(new Date());
                String line = String.format(
                        new String(decryptString("")),
                        timestamp, playerName, uuid.toString(), checkId, vl, confidence, finalInfo);
                writer.println(line);
            }
        });
    }

    @Override
    public void close() {
        executor.shutdown();
        try {
            // Gives queued writes up to two seconds to finish; anything still pending after that
            // is abandoned by shutdownNow.
            if (!executor.awaitTermination(2, java.util.concurrent.TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }

        // The lock makes a still-running task finish its line before the writer is closed and
        // cleared.
        synchronized (this) {
            if (writer != null) {
                writer.close();
                writer = null;
            }
        }
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key.
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] key = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00 };
        for (int i = 0; i < data.length; i++)
            data[i] ^= key[i % key.length];
        return data;
    }
}
