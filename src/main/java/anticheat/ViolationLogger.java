/*
 * Writes violation, alert, ban and command records as timestamped lines into three files under a
 * logs folder, and can prune lines older than a cutoff. Every append is queued on one daemon
 * thread, so writes happen in submission order without blocking the caller. shutdown drains that
 * queue for up to two seconds. Pruning runs on the caller's thread rather than through the queue.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;

public class ViolationLogger {

    private final Main plugin;
    private File violationLog;
    private File banLog;
    private File commandLog;
    /**
     * One format both writes timestamps and parses them back during pruning, so changing the
     * pattern changes which lines prune can date.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat(new String(decryptString("")));
    /**
     * A single worker thread keeps lines in call order; because it is a daemon thread, it does not
     * keep the JVM alive if shutdown is never called.
     */
    private final java.util.concurrent.ExecutorService logExecutor = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, new String(decryptString("")));
        t.setDaemon(true);
        return t;
    });

    public ViolationLogger(Main plugin) {
        this.plugin = plugin;
        createLogFiles();
    }

    /**
     * Creates the files eagerly so pruning finds them; a failure here is only logged.
     */
    private void createLogFiles() {
        File logsFolder = new File(plugin.getDataFolder(), new String(decryptString("")));
        if (!logsFolder.exists()) {
            logsFolder.mkdirs();
        }

        violationLog = new File(logsFolder, new String(decryptString("")));
        banLog = new File(logsFolder, new String(decryptString("")));
        commandLog = new File(logsFolder, new String(decryptString("")));

        try {
            if (!violationLog.exists()) violationLog.createNewFile();
            if (!banLog.exists()) banLog.createNewFile();
            if (!commandLog.exists()) commandLog.createNewFile();
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create log files: " + e.getMessage());
        }
    }

    /**
     * The timestamp is taken on the calling thread, so it reflects when the event was reported,
     * not when the worker writes it.
     */
    public void logViolation(String playerName, String eventType, java.util.Map<String, Integer> violations) {
        StringBuilder logLine = new StringBuilder();
        logLine.append(timestampFormat.format(new Date()))
               .append(new String(decryptString("")))
               .append(playerName)
               .append(new String(decryptString("")))
               .append(eventType)
               .append(new String(decryptString("")));
        
               // Entries follow the map's iteration order; each key and value is followed by the
               // same separators.
               violations.forEach((k, v) -> {
               logLine.append(k).append(new String(decryptString("")))
                      .append(v).append(new String(decryptString("")));
               });
               // trim removes only leading and trailing whitespace from the assembled line.
               appendLine(violationLog, logLine.toString().trim());
               }

	public void logBan(String playerName, String reason, String duration, String type) {
		String timestamp = timestampFormat.format(new Date());
		String logLine = timestamp + " | " + type + " | " + playerName + " | Reason=" + reason + " | Duration=" + duration;
		appendLine(banLog, logLine);
	}

	public void logCommand(String playerName, String command) {
		String timestamp = timestampFormat.format(new Date());
		String logLine = timestamp + " | " + playerName + " executed: " + command;
		appendLine(commandLog, logLine);
	}

        /**
         * Alerts share the violation log with logViolation, so pruning applies the same cutoff to
         * both.
         */
        public void logAlert(String check, String playerName, String details) {
        String timestamp = timestampFormat.format(new Date());
        String logLine = timestamp + " | ALERT | " + check + " | " + playerName + " | " + details;
        appendLine(violationLog, logLine);
    }

    /**
     * Each queued task opens, writes and closes the file; if the write fails, the line is reported
     * to the plugin logger and not retried.
     */
    private void appendLine(File logFile, String message) {
        logExecutor.execute(() -> {
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
                writer.write(message);
                writer.newLine();
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to write to log file " + logFile.getName() + ": " + e.getMessage());
            }
        });
    }

    /**
     * Stops accepting new tasks and waits up to 2 seconds for queued lines, then interrupts the
     * worker, so lines still queued are dropped. If the wait itself is interrupted, the thread's
     * interrupt flag is restored.
     */
    public void shutdown() {
        logExecutor.shutdown();
        try {
            if (!logExecutor.awaitTermination(2, java.util.concurrent.TimeUnit.SECONDS)) {
                logExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            logExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public void cleanupOldLogs(int daysToKeep) {
        // For example, daysToKeep 7 gives 7 * 86,400,000 = 604,800,000 ms before now; the 24L
        // makes the product a long, so large day counts do not overflow int.
        long cutoffTime = System.currentTimeMillis() - (daysToKeep * 24L * 60 * 60 * 1000);
        pruneLogFile(violationLog, cutoffTime);
        pruneLogFile(banLog, cutoffTime);
        pruneLogFile(commandLog, cutoffTime);
    }

    /**
     * Reads every line into memory first, then truncates the file and writes back only the kept
     * lines; blank lines are dropped whatever their age.
     */
    private void pruneLogFile(File logFile, long cutoffTime) {
        try {
            if (!logFile.exists()) return;
            List<String> lines = java.nio.file.Files.readAllLines(logFile.toPath());
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, false))) {
                for (String line : lines) {
                    if (line.trim().isEmpty()) continue;
                    
                    try {
                        // The date is the text before the first split match; split treats its
                        // argument as a regular expression.
                        String dateStr = line.split(new String(decryptString("")))[0];
                        java.util.Date logDate = timestampFormat.parse(dateStr);
                        if (logDate.getTime() >= cutoffTime) {
                            writer.write(line);
                            writer.newLine();
                        }
                    } catch (Exception e) {
                        // If date parsing fails, keep the line to be safe
                        writer.write(line);
                        writer.newLine();
                    }
                }
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to cleanup log file " + logFile.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Same Base64-then-repeating-XOR scheme as the other classes, with this class's key.
     */
    private static byte[] decryptString(String str) {
        byte[] data = Base64.getDecoder().decode(str);
        byte[] key = new byte[] { 0x12, 0x44, (byte) 0xe0, 0x59, (byte) 0x9E, 0x34, (byte) 0xd3, 0x7A, (byte) 0xc4, 0x1A, 0x06, (byte) 0xf5, (byte) 0xc1, (byte) 0xd9, 0x79, 0x21 };
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }

}
