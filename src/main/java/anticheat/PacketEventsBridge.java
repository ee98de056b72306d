/*
 * Links to a separately installed PacketEvents plugin purely through reflection and keeps its API
 * object in shared static state. init finds the plugin, fetches the API through the plugin's class
 * loader or this class's own, and checks compatibility. Only then does it store the API and mark
 * the bridge ready. On failure it logs, when given a plugin, and returns false. The readers use no
 * lock, while init and unloadListenersOnly reset state under the class lock.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PacketEventsBridge {

    /**
     * Written only inside synchronized methods; volatile lets the unsynchronized readers see the
     * latest value.
     */
    private static volatile boolean initialized = false;
    private static volatile Object cachedApi = null;

    private PacketEventsBridge() {}

    public static Plugin findPacketEventsPlugin() {
        Plugin pe = Bukkit.getPluginManager().getPlugin(new String(decryptString("")));
        // Two lookups by name; the second runs only when the first finds no plugin.
        if (pe == null) {
            pe = Bukkit.getPluginManager().getPlugin(new String(decryptString("")));
        }
        return pe;
    }

    public static synchronized boolean isExternalPacketEventsPresent() {
        Plugin pe = findPacketEventsPlugin();
        return pe != null && pe.isEnabled();
    }

    /**
     * Returns the API from a static no-argument method. It is tried first with the plugin's class
     * loader and, if anything throws, with this class's loader; null comes back when both fail or
     * no plugin is given.
     */
    private static Object fetchApi(Plugin pePlugin) {
        if (pePlugin == null) return null;
        try {
            ClassLoader cl = pePlugin.getClass().getClassLoader();
            Class<?> c = Class.forName(new String(decryptString("")), true, cl);
            Method getApi = c.getMethod(new String(decryptString("")));
            return getApi.invoke(null);
        } catch (Throwable ignored) {
        }
        try {
            Class<?> c = Class.forName(new String(decryptString(""))); 
            Method getApi = c.getMethod(new String(decryptString("")));
            return getApi.invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Calls a no-argument method on the API and requires Boolean true; if the call throws, the API
     * is accepted anyway.
     */
    private static boolean isApiCompatible(Object api) {
        if (api == null) return false;
        try {
            Method t = api.getClass().getMethod(new String(decryptString("")));
            Object v = t.invoke(api);
            return v instanceof Boolean && (Boolean) v;
        } catch (Throwable ignored) {
            return true; 
        }
    }

    public static synchronized boolean init(Main plugin) {
        // State is cleared first so any failed attempt leaves the bridge not ready and getApi
        // returning null.
        initialized = false;
        cachedApi = null;
        Plugin pe = findPacketEventsPlugin();
        if (pe != null && pe.isEnabled()) {
            Object api = fetchApi(pe);
            if (api == null) {
                if (plugin != null) {
                    plugin.getLogger()
                            .severe(new String(decryptString("")));
                    plugin.getLogger()
                            .severe(new String(decryptString("")));
                    plugin.getLogger()
                            .severe(new String(decryptString("")));
                }
                return false;
            }
            if (!isApiCompatible(api)) {
                if (plugin != null) {
                    plugin.getLogger()
                            .warning(new String(decryptString(""))); 
                }
                return false;
            }
            cachedApi = api;
            initialized = true;
            if (plugin != null) {
                plugin.getLogger()
                        .fine("[NovaAC] Using external PacketEvents v" + pe.getDescription().getVersion()
                                + " (plugin classloader).");
            }
            return true;
        }

        // Reached when the plugin is missing or disabled.
        if (plugin != null) {
            plugin.getLogger()
                    .severe(new String(decryptString("")));
            plugin.getLogger()
                    .severe(new String(decryptString("")));
            plugin.getLogger()
                    .severe(new String(decryptString(""))); 
            plugin.getLogger()
                    .severe(new String(decryptString("")));
            plugin.getLogger()
                    .severe(new String(decryptString("")));
        }
        return false;
    }

    public static Object getApi() {
        return cachedApi;
    }

    /**
     * Only clears the cached API and the ready flag; terminate does the same.
     */
    public static synchronized void unloadListenersOnly() {
        initialized = false;
        cachedApi = null;
    }

    public static boolean isReady() {
        return initialized;
    }

    /**
     * Reports whether an enabled plugin is present, without fetching the API or changing state.
     */
    public static boolean load(Main plugin) {
        return isExternalPacketEventsPresent();
    }

    public static void terminate() {
        unloadListenersOnly();
    }

    /**
     * Needs a successful init. It finds the player manager and its one-argument user lookup by
     * name via reflection, resolves a user for each online player, and logs how many came back
     * non-null. Any error outside the per-player loop is logged as a warning.
     */
    public static void reinjectOnlinePlayers(Main plugin) {
        if (plugin == null || !initialized || cachedApi == null)
            return;
        try {
            Object api = cachedApi;
            Method getPlayerManager = null;
            for (Method m : api.getClass().getMethods()) {
                if (new String(decryptString(""))
                        .equals(m.getName()) && m.getParameterCount() == 0) {
                    getPlayerManager = m;
                    break;
                }
            }
            if (getPlayerManager == null)
                return;
            // Gives up quietly when reflective access cannot be granted.
            if (!getPlayerManager.trySetAccessible())
                return;
            Object pm = getPlayerManager.invoke(api);
            if (pm == null)
                return;
            Method getUser = null;
            for (Method m : pm.getClass().getMethods()) {
                if (new String(decryptString(""))
                        .equals(m.getName()) && m.getParameterCount() == 1) {
                    getUser = m;
                    break;
                }
            }
            if (getUser == null)
                return;
            if (!getUser.trySetAccessible())
                return;

            int ok = 0;
            for (Player p : Bukkit.getOnlinePlayers()) {
                // A failure for one player is skipped, so the others are still counted.
                try {
                    Object u = getUser.invoke(pm, p);
                    if (u != null)
                        ok++;
                } catch (Throwable ignored) {
                }
            }
            plugin.getLogger()
                    .fine("[NovaAC] PacketEvents users resolved for " + ok + " online players.");
        } catch (Throwable t) {
            if (plugin != null) {
                plugin.getLogger()
                        .warning("[NovaAC] reinjectOnlinePlayers: " + t.getMessage());
            }
        }
    }

    public static boolean isLoaded() {
        return initialized;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Base64-decodes the input and XORs each byte with the ASCII key byte at the same index modulo
     * the key length, so the key repeats every 16 bytes.
     */
    private static byte[] decryptString(String encrypted) {
        byte[] data = java.util.Base64.getDecoder().decode(encrypted);
        byte[] key = "KEY_PLACEHOLDER!".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
