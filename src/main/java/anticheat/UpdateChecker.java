/*
 * Checks a remote version endpoint in the background, stores the newest version it finds, and
 * tells operators and permitted players when it is newer than Main.VERSION. start and runCheck
 * hand checkForUpdate to EntityTeleporter's async helpers. That method fetches the response, pulls
 * a version out with versionPattern and compares it part by part; when the version is newer it
 * logs it and schedules notifyOnlinePlayers. The three volatile fields carry the result from the
 * checking thread to whichever thread later calls the getters or notifyIfNeeded.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class UpdateChecker {

    private static final int resourceId = 134592;

    // SpigotMC API endpoint for the latest version string.
    private static final String latestVersionUrl = "https://api.spigotmc.org/legacy/update.php?resource=" + resourceId;

    private static final String historyUrl = "https://www.spigotmc.org/resources/nova-sub-anticheat." + resourceId
            + "/history";

    /**
     * Compiled once when the class loads; parseVersion returns its first capture group, so the
     * pattern needs at least one group.
     */
    private static final java.util.regex.Pattern versionPattern = java.util.regex.Pattern
            .compile(new String(decryptString("")));

    private final Main plugin;

    /**
     * Volatile because checkForUpdate writes these on a background thread while other threads read
     * them through the getters and notifyIfNeeded.
     */
    private volatile boolean updateAvailable;
    private volatile boolean checkFinished;
    /**
     * Starts at the running version so getLatestVersion has a value before any check succeeds, and
     * keeps the last good value when a check fails or finds nothing.
     */
    private volatile String latestVersion = Main.VERSION;

    public UpdateChecker(Main plugin) {
        this.plugin = plugin;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public boolean isCheckFinished() {
        return checkFinished;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    /**
     * Decodes the string anew on every call rather than caching it.
     */
    public String getDownloadUrl() {
        return new String(decryptString(""));
    }

    public void start() {
        // Kick off an initial background check and then re-check periodically.
        runCheck();
        // The same value serves as the delay before the first repeat and as the period between
        // repeats; the immediate check comes from runCheck above.
        EntityTeleporter.runAsyncTimer(plugin, this::checkForUpdate, 432000L, 432000L);
    }

    public void runCheck() {
        EntityTeleporter.runAsync(plugin, this::checkForUpdate);
    }

    private void checkForUpdate() {
        try {
            String latestRaw = fetchVersionResponse();
            String parsed = parseVersion(latestRaw);
            // A response with no version match leaves latestVersion and updateAvailable as they
            // were but still marks the check done, so notifyIfNeeded keeps acting on the previous
            // result.
            if (parsed == null || parsed.isEmpty()) {
                checkFinished = true;
                return;
            }
            // Written before the flags so that a thread seeing the volatile checkFinished or
            // updateAvailable set also sees this version.
            latestVersion = parsed;
            // True only when the fetched version is strictly greater; an equal or older remote
            // version clears the flag.
            updateAvailable = compareVersions(parsed, Main.VERSION) > 0;
            checkFinished = true;
            if (updateAvailable) {
                plugin.getLogger()
                        .info("A new NovaAC version is available: " + latestVersion + " (current " + Main.VERSION + ")");
                notifyOnlinePlayers();
            }
        } catch (Exception e) {
            // Connection errors, timeouts and error responses surfacing as IOException from
            // getInputStream end here; the check is still marked finished so callers stop waiting
            // on it.
            checkFinished = true;
            plugin.getLogger().warning("Unable to check for NovaAC updates: " + e.getMessage());
        }
    }

    /**
     * Each guard returns silently: for offline players, for players who are neither op nor hold
     * the decoded permission, before any check has finished, and when no newer version was found.
     */
    public void notifyIfNeeded(Player player) {
        if (!player.isOnline()) {
            return;
        }
        if (!player.isOp() && !player.hasPermission(new String(decryptString("")))) {
            return;
        }
        if (!checkFinished) {
            return;
        }
        if (!updateAvailable) {
            return;
        }

        String border = new String(decryptString(""));
        player.sendMessage(new String(decryptString("")));
        player.sendMessage(border);
        player.sendMessage(plugin.getGradientPrefix() + " §8» §cNew version available: §f" + latestVersion
                + " §7(current " + Main.VERSION + ")");

        // Built as a component so the line can carry a click action that opens the decoded link
        // and a hover tooltip, which plain sendMessage strings cannot.
        TextComponent message = new TextComponent(
                plugin.getGradientPrefix() + " §8» §eClick here to download the latest version");
        message.setColor(ChatColor.YELLOW);
        message.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, new String(decryptString(""))));
        message.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new Content[] { new Text(new String(decryptString(""))) }));
        player.spigot().sendMessage(message);
        player.sendMessage(border);
        player.sendMessage(new String(decryptString("")));
        plugin.playNotificationSound(player);
    }

    private void notifyOnlinePlayers() {
        // Iterates inside EntityTeleporter.run instead of directly on the checking thread, and
        // reuses notifyIfNeeded so the same guards apply to everyone online.
        EntityTeleporter.run(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                notifyIfNeeded(player);
            }
        });
    }

    private String fetchVersionResponse() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(new String(decryptString("")))
                .openConnection();
        // Eight-second connect and read limits stop a stalled server from tying up the background
        // thread indefinitely.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestMethod(new String(decryptString("")));
        connection.setRequestProperty(new String(decryptString("")), "NovaAC/" + Main.VERSION);

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed and joined with no separator, so a body of " 2.1" followed by
                // an empty line becomes "2.1" before matching.
                sb.append(line.trim());
            }
            return sb.toString();
        } finally {
            // Runs after the reader closes, whether reading succeeded or threw.
            connection.disconnect();
        }
    }

    private String parseVersion(String response) {
        java.util.regex.Matcher matcher = versionPattern.matcher(response);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Compares numeric parts left to right, treating missing trailing parts as 0: {1,2} against
     * {1,2,1} pads to {1,2,0}, and 0 versus 1 at index 2 gives a negative result, while {1,2}
     * against {1,2,0} returns 0.
     */
    private int compareVersions(String latest, String current) {
        int[] l = parseVersionParts(latest);
        int[] c = parseVersionParts(current);
        int max = Math.max(l.length, c.length);
        for (int i = 0; i < max; i++) {
            int lv = i < l.length ? l[i] : 0;
            int cv = i < c.length ? c[i] : 0;
            if (lv != cv) {
                return Integer.compare(lv, cv);
            }
        }
        return 0;
    }

    private int[] parseVersionParts(String version) {
        String sanitized = version.replaceAll(new String(decryptString("")), new String(decryptString("")));
        String[] split = sanitized.split(new String(decryptString("")));
        int[] parts = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            try {
                parts[i] = Integer.parseInt(split[i]);
            } catch (NumberFormatException ex) {
                // A segment that is not a plain integer, including an empty one, counts as 0
                // instead of aborting the comparison.
                parts[i] = 0;
            }
        }
        return parts;
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key.
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] key = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00 };
        // The key index wraps with i % 16, so the 17th byte reuses key[0]; the decoded array is
        // modified in place and returned.
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
