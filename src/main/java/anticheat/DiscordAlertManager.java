/*
 * Turns anticheat flags, player commands and staff ban actions into Discord embeds and posts them
 * through DiscordWebhook. reload copies each setting from the plugin config into fields, and the
 * three send methods read those fields to decide whether to send, which URL to use and what the
 * embed shows. Each send method builds its data on the calling thread and hands the HTTP post to
 * EntityTeleporter.runAsync, where exceptions are caught and logged as warnings. Flag alerts share
 * a per-player timestamp map that throttles them, while command and ban logs have no throttle.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.time.LocalDateTime;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Sends AC flag alerts to a Discord channel via webhook.
 *
 * <p>Includes a per-player cooldown to prevent alert spam.
 * All HTTP calls run async to never block the game thread.
 *
 * <p>Command logs and staff ban logs go to their own webhook URLs, falling back
 * to the next configured URL when one is missing.
 */
public final class DiscordAlertManager {

    /**
     * Supplies the config, per-player data, TPS monitor and logger, and is passed to
     * EntityTeleporter.runAsync for every send.
     */
    private final Main plugin;

    // Per-player last-alert timestamp (UUID -> millis)
    private final ConcurrentHashMap<UUID, Long> lastAlertTimes = new ConcurrentHashMap<>();
    /**
     * The check is a strict less-than, so a gap of exactly 3,000 ms is allowed through.
     */
    private static final long ALERT_COOLDOWN_MS = 3_000L;

    // Config values
    private boolean enabled;
    /**
     * The URL fields form a fallback chain set up in reload: logUrl, staffLogUrl and banLogUrl
     * each default to the URL read just before it.
     */
    private String  webhookUrl;
    private String  logUrl;
    private String  staffLogUrl;
    private String  banLogUrl;
    private String  botUsername;
    private String  avatarUrl;
    private String  footerText;
    private int     embedColor;
    private boolean showHead;
    private int     minViolationLevel;
    private boolean commandLogEnabled;
    private boolean playerCommandLogs;
    private boolean staffCommandLogs;
    private boolean banLogEnabled;

    /**
     * reload runs here so every field is set before any send method can be called; a config value
     * reload cannot parse makes the constructor throw.
     */
    public DiscordAlertManager(Main plugin) {
        this.plugin = plugin;
        reload();
    }

    // ── Config reload ──────────────────────────────────────────────────────────

    public void reload() {
        // Can be called again at runtime; fields are replaced one by one with no lock, so a send
        // running at the same time may see a mix of old and new values.
        FileConfiguration cfg = plugin.getConfig();
        enabled           = cfg.getBoolean   (new String(decryptString("")), false);
        webhookUrl        = cfg.getString    (new String(decryptString("")), new String(decryptString("")));
        // Each default is the field assigned on the line above, so if only the main webhook is
        // configured, all four URLs end up equal; reordering these lines would make a default read
        // a stale or null value.
        logUrl            = cfg.getString    (new String(decryptString("")), webhookUrl);
        staffLogUrl       = cfg.getString    (new String(decryptString("")), logUrl);
        banLogUrl         = cfg.getString    (new String(decryptString("")), staffLogUrl);
        botUsername       = cfg.getString    (new String(decryptString("")), new String(decryptString("")));
        avatarUrl         = cfg.getString    (new String(decryptString("")), new String(decryptString("")));
        footerText        = cfg.getString    (new String(decryptString("")), new String(decryptString("")));
        // After the three replace calls, Integer.decode accepts decimal, 0x or # hex, and
        // leading-zero octal; anything else throws NumberFormatException out of reload.
        embedColor        = Integer.decode(cfg.getString        (new String(decryptString("")), new String(decryptString(""))).replace(new String(decryptString("")), new String(decryptString("")))
                                          .replace(new String(decryptString("")),   new String(decryptString("")))
                                          .replace(new String(decryptString("")),  new String(decryptString(""))));
        showHead          = cfg.getBoolean   (new String(decryptString("")),        true);
        minViolationLevel = cfg.getInt       (new String(decryptString("")),        5);
        commandLogEnabled = cfg.getBoolean   (new String(decryptString("")),     false);
        playerCommandLogs = cfg.getBoolean   (new String(decryptString("")),  true);
        staffCommandLogs  = cfg.getBoolean   (new String(decryptString("")),  true);
        banLogEnabled     = cfg.getBoolean   (new String(decryptString("")),  true);
    }

    // ── Public API ─────────────────────────────────────────────────────────────

    /**
     * Sends an alert embed for a violation to Discord.
     * Non-blocking — HTTP call is dispatched to an async thread.
     *
     * @param cheater    the flagged player
     * @param check      check name
     * @param info       violation detail (may be null/empty)
     * @param vl         current violation level
     * @param confidence confidence of the flag
     */
    public void sendAlert(Player cheater, String check, String info, int vl, double confidence) {
        // These gates run before the cooldown is touched, so flags dropped by them never use up a
        // player's cooldown window.
        if (!enabled)                  return;
        if (!isValidUrl(webhookUrl))   return;
        if (vl < minViolationLevel)    return;

        // Per-player cooldown
        UUID   uuid  = cheater.getUniqueId();
        long   now   = System.currentTimeMillis();
        long   last  = lastAlertTimes.getOrDefault(uuid, 0L);
        // Example: last alert at 10,000 ms, new flag at 12,500 gives 2,500 < 3,000 and is dropped;
        // a flag at 13,000 gives 3,000 and is sent.
        if (now - last < ALERT_COOLDOWN_MS) return;
        // The timestamp is stored before the async send, so a send that later fails still starts
        // the cooldown.
        lastAlertTimes.put(uuid, now);

        PlayerData data   = plugin.getData(cheater);
        // -1 marks missing player data; the ping field below then shows fixed text instead of a
        // number.
        int        ping   = data != null ? data.getPing() : -1;
        // Falls back to 20.0 when no TPS monitor exists.
        double     tps    = plugin.getTpsMonitor() != null
                            ? plugin.getTpsMonitor().getTPS()
                            : 20.0;
        String     client = data != null ? data.formatClientWithConfidence()
                                         : new String(decryptString(""));
        String     safeInfo = (info == null || info.isEmpty())
                              ? new String(decryptString(""))
                              : info;
        // These copies fix the config values at call time, so the async task formats the embed
        // with the settings current when the alert was raised.
        String     safeBot    = botUsername;
        String     safeAvatar = avatarUrl;
        String     safeFooter = footerText;
        int        safeColor  = embedColor;
        boolean    safeHead   = showHead;
        int        safePing   = ping;
        double     safeTps    = tps;

        // Everything inside runs on the task handed to runAsync, including cheater.getName().
        EntityTeleporter.runAsync(plugin, () -> {
            try {
                DiscordWebhook hook = new DiscordWebhook(webhookUrl);
                hook.setUsername(safeBot);
                if (safeAvatar != null && !safeAvatar.isEmpty()) hook.setAvatarUrl(safeAvatar);

                DiscordWebhook.Embed embed = new DiscordWebhook.Embed();

                // Title: player name and check
                embed.setTitle(" " + cheater.getName() + " flagged for " + check);

                // Description: the violation info string
                embed.setDescription("**Info:** `" + safeInfo + "`");

                embed.setColor(safeColor);
                embed.setFooter(safeFooter);

                // --- Fields ---
                embed.addField(new String(decryptString("")),       check,               true);
                embed.addField(new String(decryptString("")),          String.valueOf(vl),  true);
                // String.format is given a double here and safeTps below, so the format patterns
                // must accept a floating-point argument; otherwise it throws and the catch below
                // logs it.
                embed.addField(new String(decryptString("")),  String.format(new String(decryptString("")), confidence), true);
                embed.addField(new String(decryptString("")),            safePing >= 0 ? safePing + "" : new String(decryptString("")),  true);
                embed.addField(new String(decryptString("")),             String.format(new String(decryptString("")), safeTps), true);
                embed.addField(new String(decryptString("")),          client,              true);

                hook.addEmbed(embed);
                hook.execute();
            } catch (Exception e) {
                // Only the message is logged and nothing is rethrown, so the alert is lost while
                // the cooldown entry stays set.
                plugin.getLogger().warning("[NovaAC] Failed to send Discord webhook: " + e.getMessage());
            }
        });
    }

    /**
     * Sends only when the master switch, command logging, and the staff or player flag that
     * matches the staff argument are all on. Staff commands go to staffLogUrl, then logUrl, then
     * webhookUrl; player commands go to logUrl, then webhookUrl.
     */
    public void sendCommandLog(Player player, String command, boolean staff) {
        if (!enabled || !commandLogEnabled) return;
        if (staff && !staffCommandLogs) return;
        if (!staff && !playerCommandLogs) return;
        String url = staff ? firstValidUrl(staffLogUrl, logUrl, webhookUrl) : firstValidUrl(logUrl, webhookUrl);
        // firstValidUrl can return its fallback when nothing is set, so the result is checked
        // again before sending.
        if (!isValidUrl(url)) return;
        PlayerData data = plugin.getData(player);
        DiscordWebhook.Embed embed = createEmbed(staff ? new String(decryptString("")) : new String(decryptString("")), staff ? 0x3498DB : 0x95A5A6);
        embed.addField(new String(decryptString("")), player.getName(), true);
        embed.addField(new String(decryptString("")), player.getUniqueId().toString(), false);
        // Capped at 900 characters by truncate before being wrapped in backticks.
        embed.addField(new String(decryptString("")), "`" + truncate(command, 900) + "`", false);
        embed.addField(new String(decryptString("")), player.getWorld().getName(), true);
        embed.addField(new String(decryptString("")), data != null ? data.getPing() + "" : new String(decryptString("")), true);
        sendLog(url, embed);
    }

    /**
     * staff may be null and is then shown as fixed text; a durationHours of zero or less and a
     * null or empty reason are also replaced with fixed text. The URL chain is banLogUrl,
     * staffLogUrl, webhookUrl, and logUrl is skipped.
     */
    public void sendStaffBanLog(Player staff, String target, String action, String reason, int durationHours) {
        if (!enabled || !banLogEnabled) return;
        String url = firstValidUrl(banLogUrl, staffLogUrl, webhookUrl);
        if (!isValidUrl(url)) return;
        DiscordWebhook.Embed embed = createEmbed(new String(decryptString("")), 0xE67E22);
        embed.addField(new String(decryptString("")), staff != null ? staff.getName() : new String(decryptString("")), true);
        embed.addField(new String(decryptString("")), target, true);
        embed.addField(new String(decryptString("")), action, true);
        embed.addField(new String(decryptString("")), reason != null && !reason.isEmpty() ? reason : new String(decryptString("")), false);
        embed.addField(new String(decryptString("")), durationHours > 0 ? durationHours + "" : new String(decryptString("")), true);
        sendLog(url, embed);
    }

    /** Removes a player's alert cooldown entry. */
    public void removePlayer(UUID uuid) {
        // After removal, the next qualifying alert for this UUID is sent without waiting out the
        // cooldown.
        lastAlertTimes.remove(uuid);
    }

    /**
     * Reflects the master switch as of the last reload.
     */
    public boolean isEnabled() { return enabled; }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private DiscordWebhook.Embed createEmbed(String title, int color) {
        DiscordWebhook.Embed embed = new DiscordWebhook.Embed();
        embed.setTitle(title);
        embed.setColor(color);
        embed.setFooter(footerText);
        embed.addField(new String(decryptString("")), Bukkit.getServer().getName(), true);
        // LocalDateTime.toString gives an ISO-8601 local date-time with no zone offset.
        embed.addField(new String(decryptString("")), LocalDateTime.now().toString(), true);
        return embed;
    }

    /**
     * The embed is already complete when it arrives here; only the bot name and avatar are read
     * from fields, captured before the task is queued.
     */
    private void sendLog(String url, DiscordWebhook.Embed embed) {
        String safeBot = botUsername;
        String safeAvatar = avatarUrl;
        EntityTeleporter.runAsync(plugin, () -> {
            try {
                DiscordWebhook hook = new DiscordWebhook(url);
                hook.setUsername(safeBot);
                if (safeAvatar != null && !safeAvatar.isEmpty()) hook.setAvatarUrl(safeAvatar);
                hook.addEmbed(embed);
                hook.execute();
            } catch (Exception e) {
                plugin.getLogger().warning("[NovaAC] Failed to send Discord log webhook: " + e.getMessage());
            }
        });
    }

    private boolean isValidUrl(String url) {
        // Checks only for null or blank text and does no URL parsing; a malformed URL fails later
        // in DiscordWebhook.execute and is logged there.
        try { return url != null && !url.isBlank(); } catch (RuntimeException e) { return false; }
    }

    /**
     * Returns the first non-blank argument in order; for example, with staffLogUrl blank and
     * logUrl set, a staff command uses logUrl.
     */
    private String firstValidUrl(String... urls) {
        for (String url : urls) {
            if (isValidUrl(url)) return url;
        }
        return new String(decryptString(""));
    }

    private String truncate(String value, int max) {
        if (value == null) return new String(decryptString(""));
        // Example: a 1,000-character command with max 900 becomes its first 897 characters plus
        // "...", 900 in total; max must be at least 3 for substring to be valid.
        return value.length() <= max ? value : value.substring(0, max - 3) + "...";
    }
    /**
     * Base64-decodes the argument, then XORs each byte with the key byte at index i modulo 16;
     * invalid Base64 throws IllegalArgumentException.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] key = new byte[16]; // placeholder for the 16-byte string key
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
