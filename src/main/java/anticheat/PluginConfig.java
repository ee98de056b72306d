/*
 * Loads a YAML file from the plugin folder once per absolute path and gives the same
 * FileConfiguration to every PluginConfig built for that path. Edits made through config() are
 * therefore seen by all instances, and save writes that shared object back to disk.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * YAML configuration wrapper backed by a static cache keyed by file path.
 */
public final class PluginConfig {
	/**
	 * Entries are only ever added, so later constructions reuse the first loaded copy even if the
	 * file has changed on disk since.
	 */
	private static final Map<String, FileConfiguration> configCache = new ConcurrentHashMap<>();

	private final File configFile;
	private final FileConfiguration config;

	public PluginConfig(Main plugin) {
		this.configFile = new File(plugin.getDataFolder(), new String(decryptString("TzuEOIGMpO8=")));
		// Static cache ensures multiple PluginConfig instances share the same YAML object
		this.config = configCache.computeIfAbsent(configFile.getAbsolutePath(), k -> YamlConfiguration.loadConfiguration(configFile));
	}

	public FileConfiguration config() {
		return config;
	}

	/**
	 * Writes the shared object, including edits made through other instances; the lock is held per
	 * instance, not per file.
	 */
	public synchronized void save(Main plugin) throws java.io.IOException {
		this.config.save(configFile);
	}

	/**
	 * Same Base64-then-repeating-XOR scheme as the other classes, with this class's key.
	 */
	private static byte[] decryptString(String str) {
		byte[] data = Base64.getDecoder().decode(str);
		byte[] key = new byte[] { 0x2e, 0x07, (byte) 0xdb, 0x61, (byte) 0xb7, (byte) 0xe8, (byte) 0xd4, (byte) 0xD3, 0x6D, (byte) 0xDA, (byte) 0xA7, 0x24, (byte) 0x80, (byte) 0xB4, 0x20, (byte) 0xD6 };
		for (int i = 0; i < data.length; i++) {
			data[i] ^= key[i % key.length];
		}
		return data;
	}

}
