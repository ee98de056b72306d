/*
 * Keeps each check's settings in several YAML files in the plugin data folder, with the plugin's
 * main config as a fallback. The constructor loads every file into maps keyed by a type name taken
 * from the filename. It then moves legacy punishment entries out of the main config. Each getter
 * looks first at `category.check` in the per-check file, then at `checks.category.check` in the
 * main config, then uses a hard-coded default. Whether a check is enabled is gated by global
 * switches and the runtime mode, then stored in a concurrent cache that reloads and setters clear
 * or update.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class CheckConfigManager {
    private final Main plugin;
    /**
     * Filled by loadConfigFile and replaced per key by reloadConfig, so a FileConfiguration a
     * caller obtained before a reload is no longer the one this class reads or saves.
     */
    private final Map<String, FileConfiguration> configs = new HashMap<>();
    /**
     * Holds the same keys as configs and is written only at load time, so reloadConfig and
     * saveConfig do nothing for a type that was never loaded.
     */
    private final Map<String, File> configFiles = new HashMap<>();
    /**
     * Maps a lowercase `category.name` key, built as enabledCacheKey builds it, to the stored
     * enabled flag; ConcurrentHashMap lets isCheckEnabled call computeIfAbsent from several
     * threads.
     */
    private final Map<String, Boolean> checkCache = new ConcurrentHashMap<>();

    public CheckConfigManager(Main plugin) {
        this.plugin = plugin;

        // Must run before any getter is used; until a file is in configs, getters skip it and read
        // only the main config.
        loadDefaultConfigs();
    }

    private void loadDefaultConfigs() {

        // Each call copies one bundled file if needed and registers it; all loads finish before
        // migration, which looks up the punishment config in configs.
        loadConfigFile(new String(decryptString("")));

        loadConfigFile(new String(decryptString("")));

        loadConfigFile(new String(decryptString("")));
        loadConfigFile(new String(decryptString("")));
        migratePunishmentSettings();
    }

    // Moves punishment settings from the main config into the dedicated punishment config
    private void migratePunishmentSettings() {
        // Returns without changes when either config is absent, so the main config is not saved in
        // that case.
        FileConfiguration cfg = plugin.getConfig();
        FileConfiguration punishmentConfig = configs.get(new String(decryptString("")));
        if (cfg == null || punishmentConfig == null) return;
        // Migration goes on only if the main config still holds one of two legacy entries;
        // otherwise nothing is copied, removed or saved.
        if (!cfg.contains(new String(decryptString("")))
                && !cfg.contains(new String(decryptString("")))) {
            return;
        }

        boolean changed = false;
        // Each listed key is copied from `punishment.<key>` in the main config only when the
        // punishment file lacks it, so values already in the punishment file win and running this
        // twice copies nothing new.
        for (String key : new String[]{new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}) {
            String sourcePath = "punishment." + key;
            if (cfg.contains(sourcePath) && !punishmentConfig.contains(key)) {
                punishmentConfig.set(key, cfg.get(sourcePath));
                changed = true;
            }
        }

        // One more entry is copied under its own path instead of the `punishment.` prefix, again
        // without overwriting.
        if (cfg.contains(new String(decryptString("")))
                && !punishmentConfig.contains(new String(decryptString("")))) {
            punishmentConfig.set(new String(decryptString("")), cfg.get(new String(decryptString(""))));
            changed = true;
        }

        // The punishment file is written and the info line logged only when at least one value was
        // copied.
        if (changed) {
            saveConfig(new String(decryptString("")));
            plugin.getLogger().info(new String(decryptString("")));
        }

        // Setting a path to null removes it in the Bukkit config API; this removal and the save of
        // the main config happen whether or not anything was copied.
        cfg.set(new String(decryptString("")), null);
        plugin.saveConfig();
    }

    private void loadConfigFile(String filename) {
        File file = new File(plugin.getDataFolder(), filename);

        // `saveResource` with `false` never overwrites, and it is reached only when the file is
        // missing, so edits a user made on disk survive restarts.
        if (!file.exists()) {
            try {
                // Bukkit throws IllegalArgumentException when the jar has no resource of that
                // name, which is what sends control to the empty-file branch.
                plugin.saveResource(filename, false);
            } catch (IllegalArgumentException e) {
                // No bundled resource: create an empty file instead
                try {
                    // Creates parent folders first so a filename with a subfolder still works; an
                    // IOException is ignored and loading goes on, where a missing or empty file
                    // gives an empty configuration.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                } catch (IOException ex) {

                }
            }
        }
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        // The type key is the filename with one substring replaced; getConfig, reloadConfig and
        // saveConfig must be called with this derived key, not with the filename.
        String configType = filename.replace(new String(decryptString("")), new String(decryptString("")));
        configs.put(configType, config);
        configFiles.put(configType, file);
    }

    /**
     * Returns null for a type that was not loaded; every getter here that reads a type checks for
     * null and falls back to the main config.
     */
    public FileConfiguration getConfig(String configType) {
        return configs.get(configType);
    }

    /**
     * Rereads the file from disk and drops any unsaved in-memory changes. The cache is cleared
     * because computeCheckEnabled reads this data.
     */
    public void reloadConfig(String configType) {
        File file = configFiles.get(configType);
        if (file != null) {
            FileConfiguration config = YamlConfiguration.loadConfiguration(file);
            configs.put(configType, config);
            checkCache.clear();
        }
    }

    public void reloadAllConfigs() {
        for (String configType : configs.keySet()) {
            reloadConfig(configType);
        }
        // The main config is reloaded after the per-file configs. The cache is cleared once more
        // afterwards, because a lookup between the two steps could have cached a value read from
        // the old main config.
        plugin.reloadConfig();
        checkCache.clear();
    }

    /**
     * Does nothing for an unknown type; a failed write is logged as a warning, not thrown, and the
     * in-memory change stays in place.
     */
    public void saveConfig(String configType) {
        File file = configFiles.get(configType);
        FileConfiguration config = configs.get(configType);
        if (file != null && config != null) {
            try {
                config.save(file);
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to save config " + configType + ": " + e.getMessage());
            }
        }
    }

    /**
     * Writes a full default block for each registered check that has no entry at all at
     * `category.name`; entries that exist, even partial ones, are left as they are. For example,
     * with three definitions of which one is present, two blocks are written and 2 is returned.
     * The file is saved and the cache cleared only when the count is above zero.
     */
    public int seedMissingRegisteredChecks() {
        FileConfiguration config = getConfig(new String(decryptString("")));
        if (config == null) {
            return 0;
        }
        int added = 0;
        for (CheckRegistry.CheckDefinition definition : CheckRegistry.definitions().values()) {
            String path = definition.category() + "." + definition.name();
            if (config.contains(path)) {
                continue;
            }
            config.set(path + ".enabled", true);
            // Stored as a String object; getViolationThreshold accepts only values stored as
            // integers, so a seeded check reads 5 until setViolationThreshold writes an int.
            config.set(path + ".threshold", new String(decryptString("")));
            config.set(path + ".lagback.enabled", false);
            config.set(path + ".lagback.vl", 4);
            config.set(path + ".lagback.cancel-event", false);
            config.set(path + ".punishment.enabled", false);
            config.set(path + ".punishment.type", new String(decryptString("")));
            config.set(path + ".punishment.vl", 8);
            config.set(path + ".punishment.duration", new String(decryptString("")));
            added++;
        }
        if (added > 0) {
            saveConfig(new String(decryptString("")));
            checkCache.clear();
        }
        return added;
    }

    /**
     * Reads the raw mode setting rather than getRuntimeMode's mapped value, and accepts three
     * spellings after trimming and upper-casing.
     */
    public boolean isBedrockOnlyMode() {
        String mode = plugin.getConfig().getString(new String(decryptString("")), new String(decryptString("")));
        if (mode == null) return false;
        // Locale.ROOT keeps the case mapping the same on every system locale, so a lowercase `i`
        // always becomes `I`.
        mode = mode.trim().toUpperCase(Locale.ROOT);
        return new String(decryptString("")).equals(mode) || new String(decryptString("")).equals(mode) || new String(decryptString("")).equals(mode);
    }

    /**
     * Blank or null input becomes a fixed default. Input outside nine accepted spellings becomes a
     * fixed fallback. Aliases are then folded into canonical values before the result is saved and
     * the enabled cache cleared.
     */
    public void setRuntimeMode(String mode) {
        if (mode == null || mode.isBlank()) mode = new String(decryptString(""));
        mode = mode.trim().toUpperCase(Locale.ROOT);
        if (!new String(decryptString("")).equals(mode)
                && !new String(decryptString("")).equals(mode)
                && !new String(decryptString("")).equals(mode)
                && !new String(decryptString("")).equals(mode)
                && !new String(decryptString("")).equals(mode)
                && !new String(decryptString("")).equals(mode)
                && !new String(decryptString("")).equals(mode)
                && !new String(decryptString("")).equals(mode)
                && !new String(decryptString("")).equals(mode)) {
            mode = new String(decryptString(""));
        }
        // The alias rewrites run in order, and each test sees the value left by the one before, so
        // reordering them can change which canonical value is stored.
        if (new String(decryptString("")).equals(mode)
                || new String(decryptString("")).equals(mode)) {
            mode = new String(decryptString(""));
        }
        if (new String(decryptString("")).equals(mode)) {
            mode = new String(decryptString(""));
        }
        if (new String(decryptString("")).equals(mode)
                || new String(decryptString("")).equals(mode)) {
            mode = new String(decryptString(""));
        }
        plugin.getConfig().set(new String(decryptString("")), mode);
        plugin.saveConfig();
        checkCache.clear();
    }

    /**
     * Saved at once; unlike setRuntimeMode this leaves the enabled cache alone.
     */
    public void setRuntimeManualOverride(boolean override) {
        plugin.getConfig().set(new String(decryptString("")), override);
        plugin.saveConfig();
    }

    public boolean isRuntimeManualOverride() {
        return plugin.getConfig().getBoolean(new String(decryptString("")), false);
    }

    /**
     * Applies the same alias folding as setRuntimeMode to whatever is stored, so a hand-edited
     * alias still resolves. It never writes back; any value it does not recognise returns the
     * fallback.
     */
    public String getRuntimeMode() {
        String mode = plugin.getConfig().getString(new String(decryptString("")), new String(decryptString("")));
        if (mode == null) return new String(decryptString(""));
        mode = mode.trim().toUpperCase(Locale.ROOT);
        if (new String(decryptString("")).equals(mode) || new String(decryptString("")).equals(mode)) {
            return new String(decryptString(""));
        }
        if (new String(decryptString("")).equals(mode)) {
            return new String(decryptString(""));
        }
        if (new String(decryptString("")).equals(mode)
                || new String(decryptString("")).equals(mode)) {
            return new String(decryptString(""));
        }
        // Only these three canonical values pass through unchanged.
        if (new String(decryptString("")).equals(mode)
                || new String(decryptString("")).equals(mode)
                || new String(decryptString("")).equals(mode)) {
            return mode;
        }
        return new String(decryptString(""));
    }

    /**
     * Compares against getRuntimeMode's canonical result, so an alias stored in the config also
     * counts.
     */
    public boolean isBedrockCombatMode() {
        return new String(decryptString("")).equals(getRuntimeMode());
    }

    public boolean isAutomaticMode() {
        return new String(decryptString("")).equals(getRuntimeMode());
    }

    /**
     * Lowercases both parts with Locale.ROOT and puts a fixed placeholder in for null. For
     * example, (`Move`, `Speed`) becomes `move.speed`, the same key setCheckEnabled writes into
     * the cache.
     */
    public static String enabledCacheKey(String category, String checkName) {
        String normalizedCategory = category == null ? new String(decryptString("")) : category.toLowerCase(Locale.ROOT);
        String normalizedName = checkName == null ? new String(decryptString("")) : checkName.toLowerCase(Locale.ROOT);
        return normalizedCategory + "." + normalizedName;
    }

    /**
     * Builds the key on every call; callers that check often can pass a precomputed key to the
     * three-argument form.
     */
    public boolean isCheckEnabled(String category, String checkName) {
        return isCheckEnabled(category, checkName, enabledCacheKey(category, checkName));
    }

    public boolean isCheckEnabled(String category, String checkName, String cacheKey) {
        // The global switch and the TPS pause are tested before the cache and return false without
        // storing anything, so they take effect at once.
        if (!isAnticheatEnabled() || plugin.isTpsPauseActive()) {
            return false;
        }
        // The mode filter also runs before the cache, so a mode change hides or shows whole
        // categories without depending on the cache being cleared; the bedrock-only test wins over
        // the other two modes.
        if (isBedrockOnlyMode()) {
            // In this mode only a single category can be enabled.
            String normalizedCategory = category == null ? new String(decryptString("")) : category.toLowerCase(Locale.ROOT);
            if (!new String(decryptString("")).equals(normalizedCategory)) {
                return false;
            }
        } else if (isBedrockCombatMode()) {
            // Two categories are allowed in this mode.
            String normalizedCategory = category == null ? new String(decryptString("")) : category.toLowerCase(Locale.ROOT);
            if (!new String(decryptString("")).equals(normalizedCategory)
                    && !new String(decryptString("")).equals(normalizedCategory)) {
                return false;
            }
        } else if (isAutomaticMode()) {
            // Automatic mode first rejects one category outright and then allows only six listed
            // ones.
            String normalizedCategory = category == null ? new String(decryptString("")) : category.toLowerCase(Locale.ROOT);
            if (new String(decryptString("")).equals(normalizedCategory)) return false;
            if (!new String(decryptString("")).equals(normalizedCategory)
                    && !new String(decryptString("")).equals(normalizedCategory)
                    && !new String(decryptString("")).equals(normalizedCategory)
                    && !new String(decryptString("")).equals(normalizedCategory)
                    && !new String(decryptString("")).equals(normalizedCategory)
                    && !new String(decryptString("")).equals(normalizedCategory)) {
                return false;
            }
        }
        // The first lookup for a key computes and stores the flag, and later lookups return the
        // stored value until a clear. The key is lowercase but the computation uses the caller's
        // casing, so all casings share whatever value the first lookup produced.
        return checkCache.computeIfAbsent(cacheKey, ignored -> computeCheckEnabled(category, checkName));
    }

    /**
     * Tries the lowercased preferred category first, then seven fixed categories, and returns the
     * first one that has any setting for the check in either source. If none match, the lowercased
     * preferred name is returned. Config paths are case-sensitive, so entries written with
     * capitals are not found here.
     */
    public String resolveCheckCategory(String preferredCategory, String checkName) {
        String preferred = preferredCategory == null ? new String(decryptString("")) : preferredCategory.toLowerCase(Locale.ROOT);
        String check = checkName == null ? new String(decryptString("")) : checkName.toLowerCase(Locale.ROOT);

        for (String category : new String[]{preferred, new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString("")), new String(decryptString(""))}) {
            if (hasCheckSetting(category, check)) return category;
        }

        return preferred;
    }

    /**
     * True if the per-check file has anything at `category.check`, whether a value or a section,
     * or the main config has it under `checks.`.
     */
    private boolean hasCheckSetting(String category, String checkName) {
        FileConfiguration checksConfig = getConfig(new String(decryptString("")));
        if (checksConfig != null && checksConfig.contains(category + "." + checkName)) return true;
        return plugin.getConfig().contains("checks." + category + "." + checkName);
    }

    /**
     * Order of precedence: the per-check file, then `checks.` in the main config. After that, one
     * specific check is off by default and every other check is on.
     */
    private boolean computeCheckEnabled(String category, String checkName) {
        FileConfiguration checksConfig = getConfig(new String(decryptString("")));
        String path = category + "." + checkName + ".enabled";
        if (checksConfig != null && checksConfig.contains(path)) {
            return checksConfig.getBoolean(path, true);
        }
        String configPath = "checks." + category + "." + checkName + ".enabled";
        FileConfiguration mainConfig = plugin.getConfig();
        if (mainConfig.contains(configPath)) {
            return mainConfig.getBoolean(configPath, true);
        }
        // Applies only when neither source has an explicit `enabled` value for this check.
        if (category.equalsIgnoreCase(new String(decryptString("")))
                && checkName.equalsIgnoreCase(new String(decryptString("")))) {
            return false;
        }
        return true;
    }

    public boolean isAnticheatEnabled() {
        return plugin.isAnticheatEnabled();
    }

    public int getViolationThreshold(String category, String check) {
        FileConfiguration checksConfig = getConfig(new String(decryptString("")));
        String path = category + "." + check + ".threshold";
        // `isInt` is false for strings and doubles, so such a threshold falls through to the main
        // config and then to 5.
        if (checksConfig != null && checksConfig.isInt(path)) return checksConfig.getInt(path, 5);
        String configPath = "checks." + category + "." + check + ".threshold";
        FileConfiguration mainConfig = plugin.getConfig();
        return mainConfig.isInt(configPath) ? mainConfig.getInt(configPath, 5) : 5;
    }

    /**
     * Order of precedence: the per-check `punishment.duration` (parsed text), then a legacy raw
     * millisecond number, then the main-config duration (parsed), then legacy whole hours, then
     * one hour. For example, a legacy hours value of 3 gives 10,800,000 ms.
     */
    public long getPunishmentDuration(String category, String check) {
        FileConfiguration checksConfig = getConfig(new String(decryptString("")));
        String checksPath = category + "." + check + ".punishment.duration";
        if (checksConfig != null && checksConfig.contains(checksPath)) {
            return parseDuration(checksConfig.getString(checksPath, new String(decryptString(""))), 3600000L);
        }
        String legacyChecksPath = category + "." + check + ".duration";
        if (checksConfig != null && checksConfig.contains(legacyChecksPath)) {
            return checksConfig.getLong(legacyChecksPath, 3600000L);
        }
        String configPath = "checks." + category + "." + check + ".punishment.duration";
        FileConfiguration mainConfig = plugin.getConfig();
        if (mainConfig.contains(configPath)) {
            return parseDuration(mainConfig.getString(configPath, new String(decryptString(""))), 3600000L);
        }
        String legacyConfigPath = "checks." + category + "." + check + ".punishment_duration_hours";
        // -1 marks a missing legacy value; 0 hours is valid and gives 0 ms.
        long legacyHours = plugin.getConfig().getLong(legacyConfigPath, -1L);
        if (legacyHours >= 0) return legacyHours * 3600000L;
        return 3600000L;
    }

    /**
     * Order of precedence: the per-check `punishment.type`, then the older `punishment` key in the
     * same file, then `punishment.type` in the main config. Last comes the main-config
     * `punishment_type` key, whose own default covers the case where none exist.
     */
    public String getPunishmentType(String category, String check) {
        FileConfiguration checksConfig = getConfig(new String(decryptString("")));
        String checksPath = category + "." + check + ".punishment.type";
        if (checksConfig != null && checksConfig.contains(checksPath)) {
            return checksConfig.getString(checksPath, new String(decryptString("")));
        }
        String legacyChecksPath = category + "." + check + ".punishment";
        if (checksConfig != null && checksConfig.contains(legacyChecksPath)) {
            return checksConfig.getString(legacyChecksPath, new String(decryptString("")));
        }
        String configPath = "checks." + category + "." + check + ".punishment.type";
        if (plugin.getConfig().contains(configPath)) {
            return plugin.getConfig().getString(configPath, new String(decryptString("")));
        }
        return plugin.getConfig().getString("checks." + category + "." + check + ".punishment_type", new String(decryptString("")));
    }

    public boolean isLagbackEnabled(String category, String check) {
        // The global rollback switch overrides every per-check value; when rollback is on and no
        // value is stored, lagback counts as enabled.
        if (plugin.isRollbackEnabled()) {
            FileConfiguration checksConfig = getConfig(new String(decryptString("")));
            String path = category + "." + check + ".lagback.enabled";
            if (checksConfig != null && checksConfig.contains(path)) {
                return checksConfig.getBoolean(path, false);
            }
            String configPath = "checks." + category + "." + check + ".lagback.enabled";
            if (plugin.getConfig().contains(configPath)) {
                return plugin.getConfig().getBoolean(configPath, false);
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the same values as isLagbackEnabled but ignores the global rollback switch, so it
     * shows what is stored even while rollback is off.
     */
    public boolean isLagbackStoredEnabled(String category, String check) {
        FileConfiguration checksConfig = getConfig(new String(decryptString("")));
        String path = category + "." + check + ".lagback.enabled";
        if (checksConfig != null && checksConfig.contains(path)) {
            return checksConfig.getBoolean(path, false);
        }
        String configPath = "checks." + category + "." + check + ".lagback.enabled";
        if (plugin.getConfig().contains(configPath)) {
            return plugin.getConfig().getBoolean(configPath, false);
        }
        return true;
    }

    /**
     * Writes only to the per-check file, which is read first, so from then on it overrides any
     * main-config value for this check.
     */
    public void setLagbackEnabled(String category, String check, boolean enabled) {
        FileConfiguration checksConfig = getConfig(new String(decryptString("")));
        if (checksConfig == null) return;
        String checksPath = category + "." + check + ".lagback.enabled";
        checksConfig.set(checksPath, enabled);
        saveConfig(new String(decryptString("")));
        invalidateCheckCache();
    }

    public int getLagbackVl(String category, String check) {
        FileConfiguration checksConfig = getConfig(new String(decryptString("")));
        String checksPath = category + "." + check + ".lagback.vl";
        if (checksConfig != null && checksConfig.contains(checksPath)) {
            // Clamped to at least 1; for example a stored 0 or -3 gives 1.
            return Math.max(1, checksConfig.getInt(checksPath, 6));
        }
        String configPath = "checks." + category + "." + check + ".lagback.vl";
        if (plugin.getConfig().contains(configPath)) {
            return Math.max(1, plugin.getConfig().getInt(configPath, 6));
        }
        // With nothing per check, a per-category `rollback.min_vl_<category>` key is used,
        // defaulting to 6, and also clamped.
        return Math.max(1, plugin.getConfig().getInt("rollback.min_vl_" + category, 6));
    }

    /**
     * Defaults to true when neither source has a value, though seeded checks get false written
     * explicitly.
     */
    public boolean isLagbackEventCancelEnabled(String category, String check) {
        FileConfiguration checksConfig = getConfig(new String(decryptString("")));
        String checksPath = category + "." + check + ".lagback.cancel-event";
        if (checksConfig != null && checksConfig.contains(checksPath)) {
            return checksConfig.getBoolean(checksPath, true);
        }
        String configPath = "checks." + category + "." + check + ".lagback.cancel-event";
        if (plugin.getConfig().contains(configPath)) {
            return plugin.getConfig().getBoolean(configPath, true);
        }
        return true;
    }

    // Parses a duration with an optional unit suffix into milliseconds
    private long parseDuration(String raw, long defaultMillis) {
        // Blank or null input gives the caller's default; two fixed spellings mean zero.
        if (raw == null || raw.trim().isEmpty()) return defaultMillis;
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (value.equals(new String(decryptString("")))
                || value.equals(new String(decryptString(""))))
            return 0L;
        try {
            // Each suffix is one character and is stripped before parsing, so a count of 2 with
            // the day suffix gives 2 × 86,400,000 = 172,800,000 ms. The multiplication is not
            // checked for overflow.
            if (value.endsWith(new String(decryptString("")))) {
                return Long.parseLong(value.substring(0, value.length() - 1).trim()) * 86400000L;
            }
            if (value.endsWith(new String(decryptString("")))) {
                return Long.parseLong(value.substring(0, value.length() - 1).trim()) * 3600000L;
            }
            if (value.endsWith(new String(decryptString("")))) {
                return Long.parseLong(value.substring(0, value.length() - 1).trim()) * 60000L;
            }
            if (value.endsWith(new String(decryptString("")))) {
                return Long.parseLong(value.substring(0, value.length() - 1).trim()) * 1000L;
            }
            // With no suffix the number is taken as milliseconds, for example `90000` gives 90,000
            // ms; a negative number passes through as it is.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            // Any text that fails to parse gives the caller's default, not an error.
            return defaultMillis;
        }
    }

    public void setCheckEnabled(String category, String checkName, boolean enabled) {
        FileConfiguration checksConfig = getConfig(new String(decryptString("")));
        if (checksConfig == null) return;
        String checksPath = category + "." + checkName + ".enabled";
        checksConfig.set(checksPath, enabled);
        saveConfig(new String(decryptString("")));
        // Puts the new flag straight into the cache under the lowercase key instead of clearing,
        // so other cached checks keep their values; the mode filter still applies before this
        // entry is read.
        checkCache.put(category.toLowerCase(Locale.ROOT) + "." + checkName.toLowerCase(Locale.ROOT), enabled);
    }

    /**
     * Public so that code changing settings elsewhere can force recomputation of every enabled
     * flag.
     */
    public void invalidateCheckCache() {
        checkCache.clear();
    }

    /**
     * Stores an int, which getViolationThreshold's `isInt` test accepts.
     */
    public void setViolationThreshold(String category, String check, int threshold) {
        FileConfiguration checksConfig = getConfig(new String(decryptString("")));
        if (checksConfig == null) return;
        String checksPath = category + "." + check + ".threshold";
        checksConfig.set(checksPath, threshold);
        saveConfig(new String(decryptString("")));
        invalidateCheckCache();
    }

    /**
     * Saves the file but leaves the enabled cache alone, since the type is read fresh on every
     * call.
     */
    public void setPunishmentType(String category, String check, String punishmentType) {
        FileConfiguration checksConfig = getConfig(new String(decryptString("")));
        String checksPath = category + "." + check + ".punishment.type";
        checksConfig.set(checksPath, punishmentType);
        saveConfig(new String(decryptString("")));
    }

    /**
     * These alert and debug settings come only from the main config, each with its own default
     * when missing.
     */
    public boolean isDebugMode() {
        return plugin.getConfig().getBoolean(new String(decryptString("")), false);
    }

    public int getMaxAlertsPerSecond() {
        return plugin.getConfig().getInt(new String(decryptString("")), 5);
    }

    public boolean isSoundEnabled() {
        return plugin.getConfig().getBoolean(new String(decryptString("")), true);
    }

    public String getAlertSound() {
        return plugin.getConfig().getString(new String(decryptString("")), new String(decryptString("")));
    }

    /**
     * Volume and pitch are stored as doubles and narrowed to float, defaulting to 1.0.
     */
    public float getAlertVolume() {
        return (float) plugin.getConfig().getDouble(new String(decryptString("")), 1.0);
    }

    public float getAlertPitch() {
        return (float) plugin.getConfig().getDouble(new String(decryptString("")), 1.0);
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key
    private static byte[] decryptString(String encrypted) {

        // Invalid Base64 throws IllegalArgumentException. XOR is its own inverse, so the same
        // routine both encodes and decodes. Each caller builds a String from the bytes with the
        // platform default charset.
        byte[] data = Base64.getDecoder().decode(encrypted);
        byte[] key = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};

        int keyLen = key.length;
        int dataLen = data.length;

        // `i % keyLen` wraps the key, so byte 16 of the data uses key byte 0 again.
        for (int i = 0; i < dataLen; i++) {
            data[i] ^= key[i % keyLen];
        }
        return data;
    }
}
