/*
 * Records bans under bans.<uuid> in a YAML file, adds them to the server's name ban list and kicks
 * the player. It also answers later queries about whether a UUID has a stored ban, when that ban
 * ends and what it holds. Online bans run on the primary thread, re-entering through
 * EntityTeleporter when called elsewhere, and repeats for the same lower-cased name are ignored
 * for 5 seconds. Offline bans go only to the server ban list and the log, not the bans file, so
 * isPlayerBanned and the other lookups see only online bans.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class BanManager {
    private final Main plugin;
    private File bansFile;
    private FileConfiguration bansConfig;
    /**
     * Shared formatter for log-line timestamps; the per-ban date fields use fresh formatters
     * instead.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(new String(decryptString("")));
    /**
     * Time of the last accepted ban for each lower-cased player name, used for the 5-second repeat
     * check.
     */
    private final Map<String, Long> lastBanTimes = new ConcurrentHashMap<>();

    public BanManager(Main plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    private void loadConfig() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        bansFile = DataPaths.dataFile(plugin, new String(decryptString("")));
        if (!bansFile.exists()) {
            try {
                bansFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create bans.yml: " + e.getMessage());
            }
        }
        // Runs even if creation failed, and Bukkit then yields an empty configuration.
        bansConfig = YamlConfiguration.loadConfiguration(bansFile);
    }

    public FileConfiguration getBansConfig() {
        return bansConfig;
    }

    /**
     * Failures are only logged, so the in-memory record and the file can differ afterwards.
     */
    public void saveBansConfig() {
        try {
            bansConfig.save(bansFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save bans configuration: " + e.getMessage());
        }
    }

    public void executeOnlineBan(Player player, String check, String rawReason, int hours) {
        // Bukkit ban and kick calls belong on the main thread, so off-thread calls are handed to
        // EntityTeleporter.run with a call back into this method.
        if (!Bukkit.isPrimaryThread()) {
            EntityTeleporter.run(plugin, () -> executeOnlineBan(player, check, rawReason, hours));
            return;
        }

        String uuid = player.getUniqueId().toString();
        // Lower-cased so the repeat check treats different capitalisations of one name as one
        // player.
        String name = player.getName().toLowerCase();
        long now = System.currentTimeMillis();

        // Ignore repeated bans of the same player within 5 seconds
        if (lastBanTimes.containsKey(name) && now - lastBanTimes.get(name) < 5000) return;
        // Updated only when a ban goes ahead, so each 5-second window starts at the last accepted
        // ban.
        lastBanTimes.put(name, now);

        // Overwrites any earlier record for this UUID. Duration is stored as hours with an h
        // suffix, for example 24h, which getBanExpiration parses back.
        bansConfig.set("bans." + uuid + ".name", player.getName());
        bansConfig.set("bans." + uuid + ".time", now);
        bansConfig.set("bans." + uuid + ".date", new SimpleDateFormat(new String(decryptString(""))).format(new Date(now)));
        bansConfig.set("bans." + uuid + ".hour_minute", new SimpleDateFormat(new String(decryptString(""))).format(new Date(now)));
        bansConfig.set("bans." + uuid + ".banned_by", new String(decryptString("")));
        bansConfig.set("bans." + uuid + ".duration", hours + "h");
        bansConfig.set("bans." + uuid + ".reason", rawReason);
        bansConfig.set("bans." + uuid + ".type", new String(decryptString("")));

        saveBansConfig();

        String logMsg = DATE_FORMAT.format(new Date()) + " | BANNED | " + player.getName() + " | Reason=" + rawReason + " | Duration=" + hours + "h";
        plugin.getLogger().info(logMsg);

        Calendar cal = Calendar.getInstance();
        // Expiry is now plus the hours, raised to at least 1; hours 0 gives a one-hour ban, and
        // hours 48 gives two days.
        cal.setTimeInMillis(now + (long) Math.max(1, hours) * 60 * 60 * 1000);
        Bukkit.getBanList(BanList.Type.NAME).addBan(player.getName(), rawReason, cal.getTime(), new String(decryptString("")));
        // The kick comes after the ban-list entry exists, so an immediate rejoin already meets the
        // ban.
        player.kickPlayer(plugin.getGradientPrefix() + " §c" + check);
    }

    public void executeOfflineBan(String playerName, String reason, int days) {
        Calendar cal = Calendar.getInstance();
        // Counts calendar days from now, at least 1, so days 0 still bans for one day.
        cal.add(Calendar.DAY_OF_YEAR, Math.max(1, days));
        Bukkit.getBanList(BanList.Type.NAME).addBan(playerName, reason, cal.getTime(), new String(decryptString("")));
        String logLine = DATE_FORMAT.format(new Date()) + " | OFFLINE_BAN | " + playerName + " | Reason=" + reason + " | Duration=" + days + "d";
        plugin.getLogger().info(logLine);
    }

    /**
     * Checks only the bans file, not the server ban list.
     */
    public boolean isPlayerBanned(UUID uuid) {
        return bansConfig.contains("bans." + uuid.toString());
    }

    public long getBanExpiration(UUID uuid) {
        if (!isPlayerBanned(uuid)) return 0;
        // the issue time plus the recorded duration, at least an hour as the ban list was given
        long hours = Math.max(1, Long.parseLong(bansConfig.getString("bans." + uuid.toString() + ".duration", "0h").replace("h", "")));
        // Example: time 1,000,000 with duration 24h gives 1,000,000 + 86,400,000 = 87,400,000 ms.
        return bansConfig.getLong("bans." + uuid.toString() + ".time", 0) + hours * 60 * 60 * 1000;
    }

    public void pardonPlayer(UUID uuid) {
        if (isPlayerBanned(uuid)) {
            // Setting the path to null removes the whole record; the server ban list is not
            // touched.
            bansConfig.set("bans." + uuid.toString(), null);
            saveBansConfig();
        }
    }

    public Map<String, Object> getBanInfo(UUID uuid) {
        if (!isPlayerBanned(uuid)) return null;
        // Returns the record's direct fields (name, time, date, duration, reason and so on) as a
        // map.
        return bansConfig.getConfigurationSection("bans." + uuid.toString()).getValues(false);
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key
    private static byte[] decryptString(String encrypted) {
        byte[] decoded = Base64.getDecoder().decode(encrypted);
        byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // placeholder key
        byte[] result = new byte[decoded.length];
        for (int i = 0; i < decoded.length; i++) result[i] = (byte) (decoded[i] ^ key[i % key.length]);
        return result;
    }
}
