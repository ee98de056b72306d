/*
 * Determines a player's input mode through reflection, so nothing breaks when the bridge plugins
 * are absent. detect tries the Geyser path first and then detectFloodgate. The Geyser path probes
 * once in ensureGeyserBridge and caches the API object and Method handles in volatile statics.
 * reset clears that cache so the next call probes again. Every reflective step catches Throwable
 * and returns null, so a failure moves detection to the next source instead of propagating.
 */
package anticheat;

import java.lang.reflect.Method;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PlatformDetector {
    private static final String GEYSER_API_CLASS = "org.geysermc.geyser.api.GeyserApi";
    private static final String GEYSER_CONNECTION_CLASS = "org.geysermc.geyser.api.connection.GeyserConnection";

    /**
     * Cached by ensureGeyserBridge and reused on every detectGeyser call. These are null until a
     * successful probe and again after reset.
     */
    private static volatile Object geyserApi;
    private static volatile Method connectionLookup;
    private static volatile Method inputModeGetter;
    private static volatile Method modeNameGetter;
    /**
     * bridgeChecked is set before the probe runs, so even a failed probe is not repeated until
     * reset. bridgeAvailable holds the probe's result.
     */
    private static volatile boolean bridgeChecked = false;
    private static volatile boolean bridgeAvailable = false;

    private PlatformDetector() {}

    /**
     * A known Geyser mode wins. Otherwise any non-null result from detectFloodgate is used.
     * Reaching the last line means Geyser gave null or UNKNOWN, so UNKNOWN is returned.
     */
    public static InputMode detect(Player player) {
        if (player == null) return InputMode.UNKNOWN;
        InputMode geyser = detectGeyser(player);
        if (geyser != null && geyser != InputMode.UNKNOWN) return geyser;
        InputMode floodgate = detectFloodgate(player);
        if (floodgate != null) return floodgate;
        return geyser != null ? geyser : InputMode.UNKNOWN;
    }

    private static InputMode detectFloodgate(Player player) {
        try {
            // Obtains an API instance through a static no-arg method, then a per-UUID user object.
            // A null at either step means the player is not handled by this source.
            Class<?> apiClass = Class.forName(new String(decryptString("")));
            Method getInstance = apiClass.getMethod(new String(decryptString("")));
            Object api = getInstance.invoke(null);
            if (api == null) return null;
            Object bedrockUser = apiClass.getMethod(new String(decryptString("")),
                            UUID.class)
                    .invoke(api, player.getUniqueId());
            if (bedrockUser == null) return null;
            Object inputMode = bedrockUser.getClass().getMethod(new String(decryptString(""))).invoke(bedrockUser);
            if (inputMode != null) {
                // A recognised input mode is returned directly. An unrecognised one falls through
                // to the device OS check.
                InputMode mapped = InputMode.parse(String.valueOf(inputMode));
                if (mapped != InputMode.UNKNOWN) return mapped;
            }
            Object deviceOs = bedrockUser.getClass().getMethod(new String(decryptString(""))).invoke(bedrockUser);
            if (deviceOs == null) return null;
            // Locale.ROOT keeps the upper-casing independent of the server's default locale. Any
            // of three substrings maps to TOUCH, and anything else yields null.
            String os = String.valueOf(deviceOs).toUpperCase(Locale.ROOT);
            if (os.contains(new String(decryptString(""))) || os.contains(new String(decryptString(""))) || os.contains(new String(decryptString("")))) return InputMode.TOUCH;
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses the cached lookup with the player's UUID and maps the mode's name through
     * InputMode.parse. The name getter is resolved from the first mode object's class and then
     * cached.
     */
    private static InputMode detectGeyser(Player player) {
        if (!ensureGeyserBridge()) return null;
        try {
            Object connection = connectionLookup.invoke(geyserApi, player.getUniqueId());
            if (connection == null) return null;
            if (inputModeGetter == null) return null;
            Object mode = inputModeGetter.invoke(connection);
            if (mode == null) return null;
            Method toStr = modeNameGetter;
            if (toStr == null) {
                toStr = mode.getClass().getMethod(new String(decryptString("")));
                modeNameGetter = toStr;
            }
            String name = (String) toStr.invoke(mode);
            return InputMode.parse(name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean ensureGeyserBridge() {
        if (bridgeChecked) return bridgeAvailable;
        bridgeChecked = true;
        try {
            // The probe loads the API class and calls its static getter. It then resolves a
            // connection lookup under either of two method names, and an input-mode getter under
            // either of two names. Any missing piece marks the bridge unavailable.
            Class<?> apiClass = Class.forName(new String(decryptString("")));
            Method getApi = apiClass.getMethod(new String(decryptString("")));
            geyserApi = getApi.invoke(null);
            if (geyserApi == null) {
                bridgeAvailable = false;
                return false;
            }
            // Try the first lookup method, then fall back to the second.
            try {
                connectionLookup = geyserApi.getClass().getMethod(new String(decryptString("")), UUID.class);
            } catch (NoSuchMethodException e) {
                try {
                    connectionLookup = geyserApi.getClass().getMethod(new String(decryptString("")), UUID.class);
                } catch (NoSuchMethodException e2) {
                    bridgeAvailable = false;
                    return false;
                }
            }
            Class<?> connClass = Class.forName(new String(decryptString("")));
            try {
                inputModeGetter = connClass.getMethod(new String(decryptString("")));
            } catch (NoSuchMethodException e) {
                try {
                    inputModeGetter = connClass.getMethod(new String(decryptString("")));
                } catch (NoSuchMethodException e2) {
                    bridgeAvailable = false;
                    return false;
                }
            }
            bridgeAvailable = true;
            return true;
        } catch (Throwable t) {
            bridgeAvailable = false;
            // Logged at FINE so an absent bridge stays silent under default logging.
            Bukkit.getLogger().log(Level.FINE, "[NovaAC] Geyser inputMode bridge unavailable: " + t.getMessage());
            return false;
        }
    }

    public static boolean isGeyserAvailable() {
        // The first call performs the probe, and later calls return the cached answer.
        return ensureGeyserBridge();
    }

    public static void reset() {
        // modeNameGetter is also cleared because it was resolved from the previously loaded
        // classes.
        bridgeChecked = false;
        bridgeAvailable = false;
        geyserApi = null;
        connectionLookup = null;
        inputModeGetter = null;
        modeNameGetter = null;
    }

    private static byte[] decryptString(String encoded) {
        // Same scheme as the other decoders: Base64 decoding, then XOR with this class's own
        // 16-byte key cycled by index.
        byte[] decoded = Base64.getDecoder().decode(encoded);
        byte[] key = new byte[]{30, 5, 18, -28, 74, 98, -13, 73, -18, -39, -20, 19, -38, 6, -27, 78};
        for (int i = 0; i < decoded.length; i++) decoded[i] ^= key[i % key.length];
        return decoded;
    }
}
