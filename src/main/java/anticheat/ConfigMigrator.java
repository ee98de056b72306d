/*
 * Brings the plugin's YAML configs up to the current layout in one pass and counts what changed.
 * migrate runs every step in a fixed order: copy per-check options out of the main config, merge
 * bundled defaults, rename and seed movement keys, clear punishment text, seed registered checks,
 * prune sections and keys the registry or defaults no longer know, delete unprotected entries in
 * the data folder, then raise schema numbers and reload. All steps read and write through the
 * shared CheckConfigManager and save a file only after editing it, so later steps see earlier
 * edits. The static key sets, built once when the class loads, decide which categories, options
 * and files survive.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Runs automatic configuration migrations and cleanup.
 */
public final class ConfigMigrator {
    /**
     * Target schema numbers written by bumpSchemaVersions: the main and managed configs are
     * compared with the main value, the checks config with the checks value, and a stored number
     * is only ever raised.
     */
    private static final int MAIN_SCHEMA_VERSION = 9;
    private static final int CHECKS_SCHEMA_VERSION = 9;
    /**
     * Gate for migrateLegacyPunishmentText: the step runs only while the stored schema number is
     * below 8, so a file at 8 or above is skipped.
     */
    private static final int PUNISHMENT_SCHEMA_VERSION = 8;
    /**
     * Gate for seedSimulationFlag: a stored schema number of 5 lets the step run, while 6 or more
     * makes it return 0 at once.
     */
    private static final int SIMULATION_SCHEMA_VERSION = 6;
    /**
     * Gate for markSimulationMigrated, one above the seeding gate, so a file already at 6 skips
     * seeding but still passes this check.
     */
    private static final int SIMULATION_MIGRATED_SCHEMA_VERSION = 7;

    /**
     * Category names that pruning leaves alone even when no registered check uses them; the two
     * punishment-text steps visit only categories in this set and compare the stored key without
     * lower-casing it.
     */
    private static final Set<String> LEGACY_CATEGORIES = new HashSet<>(Arrays.asList(
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString("")),
            new String(ConfigMigrator.decryptString("")),
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString(""))
    ));
    /**
     * Categories skipped entirely by removeObsoleteSections; pruneChecksConfig also skips them
     * except for the single one it prunes against the bundled defaults.
     */
    private static final Set<String> KEPT_CATEGORIES = new HashSet<>(Arrays.asList(
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString(""))
    ));

    /**
     * Per-check option names: migrateMainChecks copies these out of the main config, and
     * pruneCheck and pruneUnmatchedCheck keep them even when the defaults lack them, matching on
     * the lower-cased key.
     */
    private static final Set<String> CHECK_OPTION_KEYS = new HashSet<>(Arrays.asList(
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString(""))
    ));

    /**
     * The only child keys removeDisallowedKeys keeps inside a check's punishment section; any
     * other child is deleted.
     */
    private static final Set<String> PUNISHMENT_KEYS = new HashSet<>(Arrays.asList(
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString(""))
    ));

    /**
     * The only child keys removeDisallowedKeys keeps inside a check's punishment-message section.
     */
    private static final Set<String> PUNISHMENT_MESSAGE_KEYS = new HashSet<>(Arrays.asList(
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString("")),
            new String(ConfigMigrator.decryptString(""))
    ));

    /**
     * Names of top-level files in the data folder that removeUnusedFiles keeps; it compares the
     * lower-cased file name, so only a lower-case entry here can match.
     */
    private static final Set<String> PROTECTED_FILES = new HashSet<>(Arrays.asList(
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString(""))
    ));

    /**
     * Names of top-level directories that removeUnusedFiles keeps whole, contents included,
     * compared against the lower-cased directory name.
     */
    private static final Set<String> PROTECTED_DIRECTORIES = new HashSet<>(Arrays.asList(
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString("")), 
            new String(ConfigMigrator.decryptString("")),
            new String(ConfigMigrator.decryptString(""))
    ));

    /**
     * Supplies bundled resources, the data folder, the logger and Bukkit's own main config.
     */
    private final Main plugin;
    /**
     * Shared manager for named configs: every step fetches, saves and reloads files through it and
     * invalidates its check cache after edits.
     */
    private final CheckConfigManager configs;

    public ConfigMigrator(Main plugin, CheckConfigManager configManager) {
        this.plugin = plugin;
        this.configs = configManager;
    }

    /**
     * Order matters: options are copied out of the main config before pruning so they exist when
     * the keep lists are applied, and schema numbers are raised last so each gated step reads the
     * numbers the files had before this run. Returned counts only ever grow, so none are negative.
     */
    public MigrationResult migrate() {
        int keysAdded = 0;
        int filesRemoved = 0;
        int checksSeeded = 0;
        int checksRemoved = 0;
        int keysRemoved = 0;

        keysAdded += migrateMainChecks();
        keysAdded += mergeResourceDefaults(new String(ConfigMigrator.decryptString("")), new String(ConfigMigrator.decryptString("")));
        keysAdded += mergeResourceDefaults(new String(ConfigMigrator.decryptString("")), new String(ConfigMigrator.decryptString("")));
        // Counted as added even though it also deletes keys: a rename adds 2, a deletion alone
        // adds 1.
        keysAdded += removeLegacyMovementKeys();
        keysAdded += seedSimulationFlag();
        keysAdded += markSimulationMigrated();
        keysAdded += migrateLegacyPunishmentText();
        // Runs on every migration, unlike the schema-gated text step above, and its count goes to
        // keysRemoved.
        keysRemoved += removeBlankPunishmentText();
        keysAdded += migrateMessagesSchema();
        // The seeded count is reported on its own and also added into keysAdded, so seeding 3
        // checks after 2 other additions gives keysAdded 5 and checksSeeded 3.
        checksSeeded = this.configs.seedMissingRegisteredChecks();
        keysAdded += checksSeeded;
        // Unknown categories and checks are deleted here and counted as checksRemoved, so when
        // pruneChecksConfig repeats the same scan its count is made up of keys inside surviving
        // checks and the kept category.
        checksRemoved += removeObsoleteSections();
        keysRemoved += pruneUnusedKeys(new String(ConfigMigrator.decryptString("")), new String(ConfigMigrator.decryptString("")));
        keysRemoved += pruneChecksConfig();
        filesRemoved += removeUnusedFiles();
        // Runs after every gated step so none of them sees the new numbers within this run; the
        // next run then skips them.
        bumpSchemaVersions();

        // Bukkit's reloadConfig re-reads the main config from disk, so the plugin afterwards sees
        // what bumpSchemaVersions saved.
        this.plugin.reloadConfig();
        this.configs.reloadConfig(new String(ConfigMigrator.decryptString("")));

        return new MigrationResult(keysAdded, filesRemoved, checksSeeded, checksRemoved, keysRemoved);
    }

    /**
     * For each registered check, copies any option present at checks.<category>.<name> in the main
     * config into <category>.<name> of the checks config, creating sections as needed. The main
     * config is left unchanged and there is no schema gate, so while the main section still exists
     * each run copies the values again over what the checks config holds. Returns the number of
     * options copied and saves only when it is above 0.
     */
    private int migrateMainChecks() {
        FileConfiguration mainConfig = this.configs.getConfig(new String(ConfigMigrator.decryptString("")));
        FileConfiguration checksConfig = this.configs.getConfig(new String(ConfigMigrator.decryptString("")));
        if (mainConfig == null || checksConfig == null) {
            return 0;
        }
        // Without a section at this path in the main config there is nothing to migrate, and the
        // method returns 0 before touching any check.
        if (!mainConfig.isConfigurationSection(new String(ConfigMigrator.decryptString(""))))
            return 0;
        int migrated = 0;

        for (CheckRegistry.CheckDefinition definition : CheckRegistry.definitions().values()) {
            String base = definition.category() + "." + definition.name();
            ConfigurationSection mainSection = mainConfig.getConfigurationSection("checks." + base);
            if (mainSection == null) {
                continue;
            }
            ConfigurationSection checksSection = checksConfig.getConfigurationSection(base);
            if (checksSection == null) {
                checksSection = checksConfig.createSection(base);
            }
            for (String key : CHECK_OPTION_KEYS) {
                if (!mainSection.contains(key)) {
                    continue;
                }
                Object value = mainSection.get(key);
                // Section-valued options are merged child by child rather than replaced, so target
                // children absent from the source keep their values.
                if (value instanceof ConfigurationSection) {
                    ConfigurationSection target = checksSection.getConfigurationSection(key);
                    if (target == null) {
                        target = checksSection.createSection(key);
                    }
                    ConfigurationSection source = (ConfigurationSection) value;
                    // getKeys(true) lists every nested path, including intermediate sections, so
                    // deep values land at their full dotted path in the target.
                    for (String child : source.getKeys(true)) {
                        if (child == null || child.isEmpty()) {
                            continue;
                        }
                        target.set(child, source.get(child));
                    }
                } else {
                    checksSection.set(key, value);
                }
                // Counted once per option key, however many children a section option carried.
                migrated++;
            }
        }

        if (migrated > 0) {
            this.configs.saveConfig(new String(ConfigMigrator.decryptString("")));
            this.configs.invalidateCheckCache();
        }
        return migrated;
    }

    /**
     * Adds every key present in a bundled YAML resource but missing from the named config, never
     * overwriting existing values; if the config or resource is unavailable nothing changes and 0
     * is returned.
     */
    private int mergeResourceDefaults(String resourceName, String configName) {
        FileConfiguration userConfig = this.configs.getConfig(configName);
        if (userConfig == null) {
            return 0;
        }
        YamlConfiguration defaults = loadResourceDefaults(resourceName);
        if (defaults == null) {
            return 0;
        }

        int added = addMissingDefaults(defaults, userConfig, new String(ConfigMigrator.decryptString("")));
        if (added > 0) {
            this.configs.saveConfig(configName);
            this.configs.invalidateCheckCache();
        }
        return added;
    }

    /**
     * Returns null when the jar has no such resource or reading it fails; the failure is logged as
     * a warning, so callers treat it as having no defaults and skip their step. loadConfiguration
     * reads the whole reader before try-with-resources closes the stream.
     */
    private YamlConfiguration loadResourceDefaults(String resourceName) {
        try (InputStream stream = this.plugin.getResource(resourceName)) {
            if (stream == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            this.plugin.getLogger().warning("Failed to load resource defaults for " + resourceName + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * Walks the defaults one level at a time and recurses into sections. Defaults {x:1, s:{y:2}}
     * against an empty target add x, create s and add y, returning 3. Existing scalar values are
     * never changed.
     */
    private int addMissingDefaults(ConfigurationSection defaults, ConfigurationSection target, String path) {
        int added = 0;
        for (String key : defaults.getKeys(false)) {
            Object defaultValue = defaults.get(key);
            if (defaultValue instanceof ConfigurationSection) {
                // Creating a missing section counts as one addition, separate from the keys then
                // filled into it.
                if (!target.contains(key)) {
                    target.createSection(key);
                    added++;
                }
                ConfigurationSection targetSection = target.getConfigurationSection(key);
                // Reached when the target holds a scalar where the defaults have a section:
                // createSection replaces the scalar without counting it, so target {a:5} against
                // defaults {a:{b:1}} becomes {a:{b:1}} and returns 1.
                if (targetSection == null) {
                    targetSection = target.createSection(key);
                }
                String nextPath = path.isEmpty() ? key : path + "." + key;
                added += addMissingDefaults((ConfigurationSection) defaultValue, targetSection, nextPath);
            } else if (!target.contains(key)) {
                target.set(key, defaultValue);
                added++;
            }
        }
        return added;
    }

    /**
     * Renames one legacy key inside a section of the checks config. The old value moves to the new
     * key only if the new key is absent, so an existing value there wins, and the old key is
     * always deleted.
     */
    private int removeLegacyMovementKeys() {
        FileConfiguration checksConfig = this.configs.getConfig(new String(ConfigMigrator.decryptString("")));
        if (checksConfig == null) {
            return 0;
        }
        ConfigurationSection movement = checksConfig.getConfigurationSection(new String(ConfigMigrator.decryptString("")));
        if (movement == null) {
            return 0;
        }

        int changed = 0;
        // Iterates over a copy because setting a key to null removes it from the section while the
        // loop runs.
        for (String key : new ArrayList<>(movement.getKeys(false))) {
            // The legacy key is recognised by its length and lower-case hash.
            if (key != null && key.length() == 10 && key.toLowerCase(Locale.ROOT).hashCode() == 1357830609) {
                // Only copies when the target key is absent; either way the legacy key is removed
                // below.
                if (!movement.contains(new String(ConfigMigrator.decryptString("")))) {
                    movement.set(new String(ConfigMigrator.decryptString("")), movement.get(key));
                    changed++;
                }
                movement.set(key, null);
                changed++;
            }
        }

        if (changed > 0) {
            this.configs.saveConfig(new String(ConfigMigrator.decryptString("")));
            this.configs.invalidateCheckCache();
        }
        return changed;
    }

    /**
     * Switches on simulation flags once for files below the gate. It returns 0 when the subsection
     * is missing, when its flag is already true, or when the parent flag is explicitly false, and
     * otherwise sets the flag, saves and returns 1.
     */
    private int seedSimulationFlag() {
        FileConfiguration checksConfig = this.configs.getConfig(new String(ConfigMigrator.decryptString("")));
        if (checksConfig == null) {
            return 0;
        }

        int schemaVersion = checksConfig.getInt(new String(ConfigMigrator.decryptString("")), 0);
        if (schemaVersion >= SIMULATION_SCHEMA_VERSION) {
            return 0;
        }

        ConfigurationSection movement = checksConfig.getConfigurationSection(new String(ConfigMigrator.decryptString("")));
        if (movement == null) {
            return 0;
        }

        ConfigurationSection sim = movement.getConfigurationSection(new String(ConfigMigrator.decryptString("")));
        if (sim == null) {
            return 0;
        }

        // getBoolean with default false treats a missing flag as off, so a missing flag gets
        // written.
        if (sim.getBoolean(new String(ConfigMigrator.decryptString("")), false)) {
            return 0;
        }

        // The default true treats a missing parent flag as enabled; only an explicit false stops
        // the seeding.
        if (!movement.getBoolean(new String(ConfigMigrator.decryptString("")), true)) {
            return 0;
        }

        sim.set(new String(ConfigMigrator.decryptString("")), true);
        // The second flag is written only when a further subsection exists under the simulation
        // section.
        if (sim.getConfigurationSection(new String(ConfigMigrator.decryptString(""))) != null) {
            sim.set(new String(ConfigMigrator.decryptString("")), true);
        }

        this.configs.saveConfig(new String(ConfigMigrator.decryptString("")));
        this.configs.invalidateCheckCache();
        return 1;
    }

    /**
     * Applies the same sequence of reads and writes as seedSimulationFlag, but gated on the higher
     * schema number, so a file already at 6 reaches only this step.
     */
    private int markSimulationMigrated() {
        FileConfiguration checksConfig = this.configs.getConfig(new String(ConfigMigrator.decryptString("")));
        if (checksConfig == null) {
            return 0;
        }

        int schemaVersion = checksConfig.getInt(new String(ConfigMigrator.decryptString("")), 0);
        if (schemaVersion >= SIMULATION_MIGRATED_SCHEMA_VERSION) {
            return 0;
        }

        ConfigurationSection movement = checksConfig.getConfigurationSection(new String(ConfigMigrator.decryptString("")));
        if (movement == null) {
            return 0;
        }

        ConfigurationSection sim = movement.getConfigurationSection(new String(ConfigMigrator.decryptString("")));
        if (sim == null) {
            return 0;
        }

        if (sim.getBoolean(new String(ConfigMigrator.decryptString("")), false)) {
            return 0;
        }

        if (!movement.getBoolean(new String(ConfigMigrator.decryptString("")), true)) {
            return 0;
        }

        sim.set(new String(ConfigMigrator.decryptString("")), true);
        if (sim.getConfigurationSection(new String(ConfigMigrator.decryptString(""))) != null) {
            sim.set(new String(ConfigMigrator.decryptString("")), true);
        }

        this.configs.saveConfig(new String(ConfigMigrator.decryptString("")));
        this.configs.invalidateCheckCache();
        return 1;
    }

    /**
     * Deletes whole categories and single checks the registry does not define. Matching uses the
     * lower-cased config keys, so a registry category or name is matched only in its lower-case
     * form. Returns the number of sections removed and saves only when it is above 0.
     */
    private int removeObsoleteSections() {
        FileConfiguration checksConfig = this.configs.getConfig(new String(ConfigMigrator.decryptString("")));
        if (checksConfig == null) {
            return 0;
        }

        Set<String> validKeys = new HashSet<>();
        Set<String> categoryNames = new HashSet<>();
        for (CheckRegistry.CheckDefinition definition : CheckRegistry.definitions().values()) {
            validKeys.add(definition.category() + "." + definition.name());
            categoryNames.add(definition.category());
        }

        int removed = 0;
        // Copies the key set because deleting a category mutates the config during iteration.
        for (String category : new ArrayList<>(checksConfig.getKeys(false))) {
            if (category == null) {
                continue;
            }
            String catLower = category.toLowerCase(Locale.ROOT);
            if (KEPT_CATEGORIES.contains(catLower)) {
                continue;
            }
            // An unknown category that is neither kept nor legacy is dropped whole and counted
            // once, however many checks it held.
            if (!categoryNames.contains(catLower)) {
                if (LEGACY_CATEGORIES.contains(catLower)) {
                    continue;
                }
                checksConfig.set(category, null);
                removed++;
                this.plugin.getLogger().info("Removed obsolete config section: " + category);
                continue;
            }
            ConfigurationSection section = checksConfig.getConfigurationSection(category);
            if (section == null) {
                continue;
            }
            for (String checkName : new ArrayList<>(section.getKeys(false))) {
                if (checkName == null) {
                    continue;
                }
                // Built from lower-cased parts so it can be compared with the registry's
                // category.name strings.
                String full = catLower + "." + checkName.toLowerCase(Locale.ROOT);
                if (!validKeys.contains(full)) {
                    section.set(checkName, null);
                    removed++;
                    this.plugin.getLogger().info("Removed obsolete check config: " + category + "." + checkName);
                }
            }
        }

        if (removed > 0) {
            this.configs.saveConfig(new String(ConfigMigrator.decryptString("")));
            this.configs.invalidateCheckCache();
        }
        return removed;
    }

    /**
     * Removes keys of the named config that the bundled resource lacks; when the resource cannot
     * be loaded it prunes nothing instead of emptying the config.
     */
    private int pruneUnusedKeys(String resourceName, String configName) {
        FileConfiguration userConfig = this.configs.getConfig(configName);
        if (userConfig == null) {
            return 0;
        }
        YamlConfiguration defaults = loadResourceDefaults(resourceName);
        if (defaults == null) {
            return 0;
        }
        int removed = pruneSection(defaults, userConfig, new String(ConfigMigrator.decryptString("")));
        if (removed > 0) {
            this.configs.saveConfig(configName);
            this.configs.invalidateCheckCache();
            this.plugin.getLogger().info("Pruned " + removed + " unused keys from " + resourceName);
        }
        return removed;
    }

    /**
     * Mirror of addMissingDefaults. Target keys absent from the defaults are deleted; when both
     * sides hold sections it recurses. A scalar where the defaults hold a section is replaced by a
     * fresh section filled from the defaults, counted once. Defaults {a:{b:1}} against target
     * {a:7, z:2} remove z and replace a, returning 2.
     */
    private int pruneSection(ConfigurationSection defaults, ConfigurationSection target, String path) {
        int removed = 0;
        for (String key : new ArrayList<>(target.getKeys(false))) {
            if (key == null) {
                continue;
            }
            String fullPath = path.isEmpty() ? key : path + "." + key;
            // This one key is exempt only where the caller passed an empty path; the same name
            // deeper in the tree is pruned like any other key.
            if (new String(ConfigMigrator.decryptString("")).equalsIgnoreCase(key) && path.isEmpty()) {
                continue;
            }
            if (!defaults.contains(key)) {
                target.set(key, null);
                removed++;
                continue;
            }
            Object defaultValue = defaults.get(key);
            Object targetValue = target.get(key);
            if (defaultValue instanceof ConfigurationSection && targetValue instanceof ConfigurationSection) {
                removed += pruneSection((ConfigurationSection) defaultValue, (ConfigurationSection) targetValue, fullPath);
            } else if (defaultValue instanceof ConfigurationSection && !(targetValue instanceof ConfigurationSection)) {
                target.set(key, null);
                removed++;
                ConfigurationSection recreated = target.createSection(key);
                addMissingDefaults((ConfigurationSection) defaultValue, recreated, fullPath);
            }
        }
        return removed;
    }

    /**
     * Prunes the checks config against the registry and the bundled defaults. Unknown categories
     * and checks go as in removeObsoleteSections. Each surviving check is pruned against its
     * default section when one exists, otherwise only option keys survive. If the defaults fail to
     * load, every registered check falls to pruneUnmatchedCheck.
     */
    private int pruneChecksConfig() {
        FileConfiguration checksConfig = this.configs.getConfig(new String(ConfigMigrator.decryptString("")));
        if (checksConfig == null) {
            return 0;
        }
        YamlConfiguration defaults = loadResourceDefaults(new String(ConfigMigrator.decryptString("")));
        Set<String> validKeys = new HashSet<>();
        Set<String> categoryNames = new HashSet<>();
        for (CheckRegistry.CheckDefinition definition : CheckRegistry.definitions().values()) {
            validKeys.add(definition.category() + "." + definition.name());
            categoryNames.add(definition.category());
        }

        int removed = 0;
        for (String category : new ArrayList<>(checksConfig.getKeys(false))) {
            if (category == null) {
                continue;
            }
            String catLower = category.toLowerCase(Locale.ROOT);
            if (KEPT_CATEGORIES.contains(catLower)) {
                // Of the kept categories only this one is pruned, and only its buffer section
                // against the matching default section; the others are left untouched.
                if (new String(ConfigMigrator.decryptString("")).equals(catLower) && defaults != null) {
                    ConfigurationSection defaultBuffer = defaults.getConfigurationSection(new String(ConfigMigrator.decryptString("")));
                    ConfigurationSection userBuffer = checksConfig.getConfigurationSection(new String(ConfigMigrator.decryptString("")));
                    if (defaultBuffer != null && userBuffer != null) {
                        removed += pruneSection(defaultBuffer, userBuffer, new String(ConfigMigrator.decryptString("")));
                    }
                }
                continue;
            }
            if (!categoryNames.contains(catLower)) {
                if (LEGACY_CATEGORIES.contains(catLower)) {
                    continue;
                }
                checksConfig.set(category, null);
                removed++;
                continue;
            }
            ConfigurationSection section = checksConfig.getConfigurationSection(category);
            if (section == null) {
                continue;
            }
            // Default lookups use the stored case of category and check names, while validity
            // above was checked in lower case.
            ConfigurationSection defaultCategory = defaults == null ? null : defaults.getConfigurationSection(category);
            for (String checkName : new ArrayList<>(section.getKeys(false))) {
                if (checkName == null) {
                    continue;
                }
                String full = catLower + "." + checkName.toLowerCase(Locale.ROOT);
                if (!validKeys.contains(full)) {
                    section.set(checkName, null);
                    removed++;
                    continue;
                }
                ConfigurationSection checkSection = section.getConfigurationSection(checkName);
                // A check stored as a plain value rather than a section is left as it is.
                if (checkSection == null) {
                    continue;
                }
                ConfigurationSection defaultCheck = defaultCategory == null ? null : defaultCategory.getConfigurationSection(checkName);
                if (defaultCheck != null) {
                    removed += pruneCheck(defaultCheck, checkSection);
                } else {
                    removed += pruneUnmatchedCheck(checkSection);
                }
            }
        }

        if (removed > 0) {
            this.configs.saveConfig(new String(ConfigMigrator.decryptString("")));
            this.configs.invalidateCheckCache();
            this.plugin.getLogger().info("Pruned " + removed + " unused keys from checks.yml");
        }
        return removed;
    }

    /**
     * Keeps keys present in the defaults or in the option list. The section branch runs first and
     * continues, so a punishment section that also exists in the defaults is pruned against those
     * defaults rather than the allowed set. Returns the number of keys removed.
     */
    private int pruneCheck(ConfigurationSection defaults, ConfigurationSection target) {
        int removed = 0;
        for (String key : new ArrayList<>(target.getKeys(false))) {
            if (key == null) {
                continue;
            }
            if (!defaults.contains(key) && !CHECK_OPTION_KEYS.contains(key.toLowerCase(Locale.ROOT))) {
                target.set(key, null);
                removed++;
                continue;
            }
            // An option key absent from the defaults yields null here, so only the punishment
            // branches below can apply to it.
            Object defaultValue = defaults.contains(key) ? defaults.get(key) : null;
            Object targetValue = target.get(key);
            if (defaultValue instanceof ConfigurationSection && targetValue instanceof ConfigurationSection) {
                removed += pruneSection((ConfigurationSection) defaultValue, (ConfigurationSection) targetValue, key);
                continue;
            }
            if (new String(ConfigMigrator.decryptString("")).equalsIgnoreCase(key) && targetValue instanceof ConfigurationSection) {
                removed += removeDisallowedKeys((ConfigurationSection) targetValue, PUNISHMENT_KEYS);
                continue;
            }
            if (new String(ConfigMigrator.decryptString("")).equalsIgnoreCase(key) && targetValue instanceof ConfigurationSection) {
                removed += removeDisallowedKeys((ConfigurationSection) targetValue, PUNISHMENT_MESSAGE_KEYS);
            }
        }
        return removed;
    }

    /**
     * Used when the defaults have no entry for a registered check: only option keys survive, and
     * punishment and message sections keep only their allowed children. A check with three keys,
     * one of them an option, returns 2.
     */
    private int pruneUnmatchedCheck(ConfigurationSection target) {
        int removed = 0;
        for (String key : new ArrayList<>(target.getKeys(false))) {
            if (key == null) {
                continue;
            }
            String lower = key.toLowerCase(Locale.ROOT);
            if (!CHECK_OPTION_KEYS.contains(lower)) {
                target.set(key, null);
                removed++;
                continue;
            }
            Object value = target.get(key);
            if (new String(ConfigMigrator.decryptString("")).equals(lower) && value instanceof ConfigurationSection) {
                removed += removeDisallowedKeys((ConfigurationSection) value, PUNISHMENT_KEYS);
            } else if (new String(ConfigMigrator.decryptString("")).equals(lower) && value instanceof ConfigurationSection) {
                removed += removeDisallowedKeys((ConfigurationSection) value, PUNISHMENT_MESSAGE_KEYS);
            }
        }
        return removed;
    }

    /**
     * Filters only the direct children, comparing lower-cased names; content nested under an
     * allowed key is not examined.
     */
    private int removeDisallowedKeys(ConfigurationSection section, Set<String> allowed) {
        int removed = 0;
        for (String key : new ArrayList<>(section.getKeys(false))) {
            if (key == null) {
                continue;
            }
            if (!allowed.contains(key.toLowerCase(Locale.ROOT))) {
                section.set(key, null);
                removed++;
            }
        }
        return removed;
    }

    /**
     * Deletes every top-level file and directory in the data folder whose lower-cased name is not
     * protected. Only successful deletions are counted and logged, a directory counting once
     * however much it held. listFiles returns null on an I/O error, which yields 0.
     */
    private int removeUnusedFiles() {
        File dataFolder = this.plugin.getDataFolder();
        if (dataFolder == null || !dataFolder.isDirectory()) {
            return 0;
        }

        int removed = 0;
        File[] entries = dataFolder.listFiles();
        if (entries == null) {
            return 0;
        }
        for (File entry : entries) {
            String name = entry.getName();
            String lower = name.toLowerCase(Locale.ROOT);
            // Entries that are neither a regular file nor a directory are skipped.
            if (entry.isFile()) {
                if (!PROTECTED_FILES.contains(lower) && deleteFile(entry)) {
                    removed++;
                    this.plugin.getLogger().info("Removed unused file: " + name);
                }
            } else if (entry.isDirectory()) {
                if (!PROTECTED_DIRECTORIES.contains(lower) && deleteRecursively(entry)) {
                    removed++;
                    this.plugin.getLogger().info("Removed unused directory: " + name);
                }
            }
        }
        return removed;
    }

    /**
     * Turns a failed delete or a thrown SecurityException into false, so one locked entry does not
     * abort the loop over the folder.
     */
    private boolean deleteFile(File file) {
        try {
            return file.delete();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Deletes children depth first and ignores their results; if any child remains, the final
     * delete of the directory fails and false is returned, so the caller neither counts nor logs
     * it although the deleted children are gone.
     */
    private boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) {
                deleteRecursively(child);
            }
        }
        return deleteFile(file);
    }

    /**
     * For files below the punishment gate, walks each legacy category's checks and clears a
     * punishment command or message whose trimmed text equals the listed legacy values. It saves
     * when anything changed but does not invalidate the check cache. The count goes to keysAdded.
     */
    private int migrateLegacyPunishmentText() {
        FileConfiguration checks = this.configs.getConfig(new String(ConfigMigrator.decryptString("")));
        if (checks == null) return 0;
        int schema = checks.getInt(new String(ConfigMigrator.decryptString("")), 0);
        if (schema >= PUNISHMENT_SCHEMA_VERSION) return 0;
        String msgLegacy1 = new String(ConfigMigrator.decryptString(""));
        String msgLegacy2 = new String(ConfigMigrator.decryptString(""));
        int removed = 0;
        for (String category : checks.getKeys(false)) {
            // A category in both sets is skipped because the kept check comes first; both checks
            // use the key as stored.
            if (KEPT_CATEGORIES.contains(category)) continue;
            if (!LEGACY_CATEGORIES.contains(category)) continue;
            ConfigurationSection catSec = checks.getConfigurationSection(category);
            if (catSec == null) continue;
            for (String checkName : catSec.getKeys(false)) {
                ConfigurationSection checkSec = catSec.getConfigurationSection(checkName);
                if (checkSec == null) continue;
                ConfigurationSection pun = checkSec.getConfigurationSection(new String(ConfigMigrator.decryptString("")));
                if (pun == null) continue;
                String cmd = pun.getString(new String(ConfigMigrator.decryptString("")));
                if (cmd != null) {
                    if (cmd.trim().equals(new String(ConfigMigrator.decryptString("")))) {
                        // Only the punishment section is edited, not the category or check
                        // sections being iterated, so iterating their live key sets is fine here.
                        pun.set(new String(ConfigMigrator.decryptString("")), null);
                        removed++;
                    }
                }
                String msg = pun.getString(new String(ConfigMigrator.decryptString("")));
                if (msg != null) {
                    String normalized = msg.trim();
                    if (normalized.equals(new String(ConfigMigrator.decryptString(""))) || normalized.equals(new String(ConfigMigrator.decryptString("")))) {
                        pun.set(new String(ConfigMigrator.decryptString("")), null);
                        removed++;
                    }
                }
            }
        }
        if (removed > 0) {
            this.configs.saveConfig(new String(ConfigMigrator.decryptString("")));
        }
        return removed;
    }

    /**
     * Repeats the text-clearing walk of migrateLegacyPunishmentText with no schema gate, so it
     * runs on every migration; its count goes to keysRemoved.
     */
    private int removeBlankPunishmentText() {
        FileConfiguration checks = this.configs.getConfig(new String(ConfigMigrator.decryptString("")));
        if (checks == null) return 0;

        int removed = 0;
        for (String category : checks.getKeys(false)) {
            if (category == null) continue;
            if (KEPT_CATEGORIES.contains(category)) continue;
            if (!LEGACY_CATEGORIES.contains(category)) continue;
            ConfigurationSection catSec = checks.getConfigurationSection(category);
            if (catSec == null) continue;
            for (String checkName : catSec.getKeys(false)) {
                ConfigurationSection checkSec = catSec.getConfigurationSection(checkName);
                if (checkSec == null) continue;
                ConfigurationSection pun = checkSec.getConfigurationSection(new String(ConfigMigrator.decryptString("")));
                if (pun == null) continue;
                String cmd = pun.getString(new String(ConfigMigrator.decryptString("")));
                if (cmd != null) {
                    if (cmd.trim().equals(new String(ConfigMigrator.decryptString("")))) {
                        pun.set(new String(ConfigMigrator.decryptString("")), null);
                        removed++;
                    }
                }
                String msg = pun.getString(new String(ConfigMigrator.decryptString("")));
                if (msg != null) {
                    String normalized = msg.trim();
                    if (normalized.equals(new String(ConfigMigrator.decryptString(""))) || normalized.equals(new String(ConfigMigrator.decryptString("")))) {
                        pun.set(new String(ConfigMigrator.decryptString("")), null);
                        removed++;
                    }
                }
            }
        }

        if (removed > 0) {
            this.configs.saveConfig(new String(ConfigMigrator.decryptString("")));
        }
        return removed;
    }

    /**
     * For a file whose schema number is below 9, merges bundled defaults into it, then fetches the
     * config again, writes 9 and saves. It returns the added count plus 1 for the version write,
     * so a file at 3 with 4 missing keys contributes 5; once at 9 it returns 0. The +1 is counted
     * even when the second fetch returns null.
     */
    private int migrateMessagesSchema() {
        FileConfiguration messages = this.configs.getConfig(new String(ConfigMigrator.decryptString("")));
        if (messages == null) return 0;

        int schema = messages.getInt(new String(ConfigMigrator.decryptString("")), 0);
        if (schema >= 9) return 0;
        
        int added = mergeResourceDefaults(new String(ConfigMigrator.decryptString("")), new String(ConfigMigrator.decryptString("")));
        
        FileConfiguration refreshed = this.configs.getConfig(new String(ConfigMigrator.decryptString("")));
        if (refreshed != null) {
            refreshed.set(new String(ConfigMigrator.decryptString("")), 9);
            this.configs.saveConfig(new String(ConfigMigrator.decryptString("")));
        }
        
        return added + 1;
    }

    /**
     * Raises each schema number to its target and never lowers it, so a file already at 12 keeps
     * 12. The main config goes through Bukkit's getConfig and saveConfig, the others through the
     * manager, and each file is saved only when raised.
     */
    private void bumpSchemaVersions() {
        FileConfiguration mainConfig = this.plugin.getConfig();
        int current = mainConfig.getInt(new String(ConfigMigrator.decryptString("")), 0);
        if (current < MAIN_SCHEMA_VERSION) {
            mainConfig.set(new String(ConfigMigrator.decryptString("")), MAIN_SCHEMA_VERSION);
            this.plugin.saveConfig();
        }

        FileConfiguration managedConfig = this.configs.getConfig(new String(ConfigMigrator.decryptString("")));
        if (managedConfig != null) {
            int managedSchema = managedConfig.getInt(new String(ConfigMigrator.decryptString("")), 0);
            if (managedSchema < MAIN_SCHEMA_VERSION) {
                managedConfig.set(new String(ConfigMigrator.decryptString("")), MAIN_SCHEMA_VERSION);
                this.configs.saveConfig(new String(ConfigMigrator.decryptString("")));
            }
        }

        FileConfiguration checksConfig = this.configs.getConfig(new String(ConfigMigrator.decryptString("")));
        if (checksConfig != null) {
            int checksSchema = checksConfig.getInt(new String(ConfigMigrator.decryptString("")), 0);
            if (checksSchema < CHECKS_SCHEMA_VERSION) {
                checksConfig.set(new String(ConfigMigrator.decryptString("")), CHECKS_SCHEMA_VERSION);
                this.configs.saveConfig(new String(ConfigMigrator.decryptString("")));
            }
        }
    }

    /**
     * Base64-decodes the input and XORs byte i with key byte i % 16, so the 17th byte reuses key
     * byte 0. Callers wrap the bytes in new String, which uses the platform default charset.
     * Invalid Base64 throws IllegalArgumentException, which in the static field initializers stops
     * the class from loading.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] key = new byte[16]; // placeholder key
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        return data;
    }

    /**
     * Counts from one migrate run; hadChanges is true when any count is above 0, so a run that
     * only raises the messages schema still reports a change through the +1 of
     * migrateMessagesSchema.
     */
    public record MigrationResult(int keysAdded, int filesRemoved, int checksSeeded, int checksRemoved, int keysRemoved) {
        public boolean hadChanges() {
            return this.keysAdded > 0 || this.filesRemoved > 0 || this.checksSeeded > 0 || this.checksRemoved > 0 || this.keysRemoved > 0;
        }
    }
}
