/*
 * Builds a plain-text snapshot of per-player check violation counts and writes it to a file.
 * capture walks the player data map and emits one line per player: a name, the UUID, then each
 * check's count from highest to lowest. Entries with null data or no counts are skipped. save
 * writes the finished string as UTF-8. All literal text pieces are produced at run time by
 * decryptString.
 */
package anticheat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class ViolationReport {

    private ViolationReport() {
    }

    public static String capture(Map<UUID, PlayerData> dataMap, SimpleDateFormat format) {
        StringBuilder sb = new StringBuilder();
        sb.append(new String(decryptString("hB37vCOjH6Z+RsVzEms="))).append(format.format(new Date())).append('\n');
        for (Map.Entry<UUID, PlayerData> entry : dataMap.entrySet()) {
            PlayerData data = entry.getValue();
            if (data == null) continue;
            Map<String, Integer> counts = data.getCheckViolationCounts();
            if (counts == null || counts.isEmpty()) continue;
            Player player = data.getPlayer();
            // A missing player object falls back to a fixed decoded placeholder instead of a name,
            // so the UUID that follows still identifies the entry.
            String name = player == null ? new String(decryptString("gh3xoj+8Hg==")) : player.getName();
            sb.append(name).append(new String(decryptString("1w=="))).append(entry.getKey()).append(new String(decryptString("1w==")));
            // Highest violation counts first
            counts.entrySet().stream()
                    .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                    .forEach(e -> sb.append(e.getKey()).append(new String(decryptString("yg=="))).append(e.getValue()).append(new String(decryptString("1w=="))));
            sb.append('\n');
        }
        return sb.toString();
    }

    public static void save(File outputFile, String snapshot) throws IOException {
        // With no open options given, Files.writeString creates the file or truncates an existing
        // one, so each save replaces the previous snapshot.
        Files.writeString(outputFile.toPath(), snapshot, StandardCharsets.UTF_8);
    }

    // XOR-decodes a Base64 string with a repeating 16-byte key
    private static byte[] decryptString(String encrypted) {
        byte[] data = Base64.getDecoder().decode(encrypted);
        byte[] key = {(byte)0x9A, 0x49, (byte)0x8E, (byte)0xCF, 0x6C, (byte)0xFA, 0x7A, (byte)0x9E, 0x63, 0x71, (byte)0x86, 0x48,
                      0x10, 0x47, (byte)0xDD, 0x5B};

        for (int i = 0; i < data.length; i++) {
            // The index modulo the key length repeats the 16-byte key, so index 16 uses key[0]
            // again and index 17 uses key[1].
            data[i] ^= key[i % key.length];
        }

        return data;
    }
}
