/*
 * Resolves the plugin's data folder and three subfolders under it, and moves files left at the
 * root into those subfolders. The data, logs and replays getters each build a File under
 * getDataFolder and call mkdirs when it is missing. Callers such as dataFile and logFile therefore
 * get a path whose parent has been requested to exist. migrateRootClutter relies on those getters
 * to create its targets before moving anything.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.io.File;
import java.util.Base64;

/**
 * Central layout of the plugin's data folder with data, logs and replay subfolders.
 */
public final class DataPaths {

    public static final String DATA_DIR = "data";
    public static final String LOGS_DIR = "logs";
    public static final String REPLAYS_DIR = "replays";

    private DataPaths() {}

    /**
     * Returns the folder as it is, without creating it, unlike the subfolder getters.
     */
    public static File root(Main plugin) {
        return plugin.getDataFolder();
    }

    public static File data(Main plugin) {
        File dir = new File(plugin.getDataFolder(), new String(decryptString("")));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File logs(Main plugin) {
        File dir = new File(plugin.getDataFolder(), new String(decryptString("")));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File replays(Main plugin) {
        File dir = new File(plugin.getDataFolder(), new String(decryptString("")));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Calling data() here creates the data folder as a side effect, even when the caller only
     * wants a path.
     */
    public static File dataFile(Main plugin, String name) {
        return new File(data(plugin), name);
    }

    public static File logFile(Main plugin, String name) {
        return new File(logs(plugin), name);
    }

	/**
	 * Moves legacy files from the data folder root into the data and logs subfolders.
	 */
	public static void migrateRootClutter(Main plugin) {
		// Returns before any folder is created when the plugin is null, its folder is null, or the
		// root is not a directory.
		if (plugin == null || plugin.getDataFolder() == null) {
			return;
		}
		File root = plugin.getDataFolder();
		if (!root.isDirectory()) {
			return;
		}

		File dataDir = data(plugin);
		File logsDir = logs(plugin);

		String[] toData = {
				new String(decryptString("")),
				new String(decryptString("")),
				new String(decryptString("")),
				new String(decryptString("")),
				new String(decryptString("")),
				new String(decryptString("")),
				new String(decryptString(""))
		};
		String[] toLogs = {
				new String(decryptString("")),
				new String(decryptString("")),
				new String(decryptString(""))
		};

		// Each file keeps its name and only changes parent folder.
		for (String name : toData) {
			moveFile(new File(root, name), new File(dataDir, name));
		}
		for (String name : toLogs) {
			moveFile(new File(root, name), new File(logsDir, name));
		}

		File behaviorLegacy = new File(root, new String(decryptString("")));
		// The legacy directory is renamed as a whole, and only when the target does not exist;
		// otherwise it stays at the root untouched.
		if (behaviorLegacy.isDirectory()) {
			File behaviorLogs = new File(logsDir, new String(decryptString("")));
			if (!behaviorLogs.exists()) {
				behaviorLegacy.renameTo(behaviorLogs);
			}
		}
	}

    /**
     * If the target already exists, the source is deleted and the existing target wins. Otherwise
     * Files.move is tried first; if it throws, for example across file systems, the code copies
     * and then deletes the source. A failed copy leaves the source in place.
     */
    private static void moveFile(File from, File to) {
        if (from == null || !from.exists() || to == null) {
            return;
        }
        try {
            if (to.exists()) {
                from.delete();
                return;
            }
            java.nio.file.Files.move(from.toPath(), to.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException ignored) {
            try {
                java.nio.file.Files.copy(from.toPath(), to.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                from.delete();
            } catch (java.io.IOException ignored2) {
            }
        }
    }

    /**
     * Same Base64-then-repeating-XOR scheme as the other classes, with this class's own 16-byte
     * key.
     */
    private static byte[] decryptString(String str) {
        byte[] data = Base64.getDecoder().decode(str);
        byte[] key = new byte[] { 0x77, (byte) 0xe0, (byte) 0xCA, (byte) 0xdb, (byte) 0xf8, (byte) 0xE1, (byte) 0x86, (byte) 0xCD, 0x02, (byte) 0x8C, 0x32, (byte) 0x9c, 0x4C, (byte) 0xa3, (byte) 0x99, 0x5e };
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
