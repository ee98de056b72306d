/*
 * Builds a per-player profile of movement, reach, timer and velocity tolerances plus mechanic
 * flags from the client's version. getProfile asks resolveClientVersion for a version string,
 * which comes from PlayerData's cache or else from reflective lookups in versionFromPacketEvents,
 * versionFromVia and versionFromProtocolLib, tried in that order. The string is normalized, and a
 * raw protocol number is turned into a label by protocolToVersion. The version is then classed as
 * bedrock, legacy or modern, and ping and jitter bonuses are added. PlayerData holds two caches:
 * the client version, and the classification keyed by the version string.
 */
package anticheat;

import java.lang.reflect.Method;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ProtocolVersionAdapter {

    /**
     * Immutable result of one getProfile call. Every field is final and set once in the
     * constructor.
     */
    public static class ProtocolProfile {
        public final String version;
        public final boolean bedrock;
        public final boolean legacy;
        public final boolean modern;
        public final double movementTolerance;
        public final double reachBonus;
        public final double timerToleranceMs;
        public final double velocityTolerance;
        public final boolean supportsSwimmingMechanic;
        public final boolean supportsSoulSpeedMechanic;
        public final boolean supportsPowderSnowMechanic;
        public final boolean supportsScaffoldingMechanic;
        public final PhysicsMode physics;

        ProtocolProfile(String version, boolean bedrock, boolean legacy, boolean modern,
                double movementTolerance, double reachBonus, double timerToleranceMs,
                double velocityTolerance, boolean supportsSwimmingMechanic,
                boolean supportsSoulSpeedMechanic, boolean supportsPowderSnowMechanic,
                boolean supportsScaffoldingMechanic, PhysicsMode physics) {
            this.version = version;
            this.bedrock = bedrock;
            this.legacy = legacy;
            this.modern = modern;
            this.movementTolerance = movementTolerance;
            this.reachBonus = reachBonus;
            this.timerToleranceMs = timerToleranceMs;
            this.velocityTolerance = velocityTolerance;
            this.supportsSwimmingMechanic = supportsSwimmingMechanic;
            this.supportsSoulSpeedMechanic = supportsSoulSpeedMechanic;
            this.supportsPowderSnowMechanic = supportsPowderSnowMechanic;
            this.supportsScaffoldingMechanic = supportsScaffoldingMechanic;
            // A null physics mode falls back to MODERN, so the stored field is never null.
            this.physics = physics != null ? physics : PhysicsMode.MODERN;
        }
    }

    /**
     * Tolerances start at movement 1.0, reach 0, timer 0 ms and velocity 1.0, and only grow. For a
     * legacy client with ping 250 and jitter 50, movement is 1.0 + 0.10 + 90/900 + 50/450 ≈ 1.311.
     * Timer is 25 + 90*0.25 + 50*0.8 = 87.5 ms, velocity is 1.1 + 0.1 + 0.125 = 1.325, and reach
     * is 0.04.
     */
    public ProtocolProfile getProfile(Player player, PlayerData data) {
        String version = normalizeVersion(resolveClientVersion(player, data));
        // An all-digit string is read as a protocol number and mapped to a label. Digits too large
        // for an int throw NumberFormatException, and the string is then kept as it is.
        if (version.chars().allMatch(Character::isDigit)) {
            try {
                version = protocolToVersion(Integer.parseInt(version));
            } catch (NumberFormatException ignored) {
            }
        }

        boolean bedrock;
        boolean legacy;
        boolean modern;
        PhysicsMode physics;
        PlayerData.CachedProtocolStatics cachedStatics =
                data != null ? data.getCachedProtocolStatics() : null;
        // The cached classification is reused only when its version string matches exactly, which
        // also skips the bedrock lookup. A changed version recomputes and replaces the cache.
        if (cachedStatics != null && version.equals(cachedStatics.version)) {
            bedrock = cachedStatics.bedrock;
            legacy = cachedStatics.legacy;
            modern = cachedStatics.modern;
            physics = cachedStatics.physics;
        } else {
            bedrock = isBedrock(player, data);
            legacy = isLegacyVersion(version);
            modern = isModernVersion(version);
            physics = PhysicsMode.forVersion(version, bedrock);
            // The classification is stored only when there is a PlayerData to hold it and a
            // physics mode was found.
            if (data != null && physics != null) {
                data.setCachedProtocolStatics(
                        new PlayerData.CachedProtocolStatics(version, bedrock, legacy, modern, physics));
            }
        }
        double movementTolerance = 1.0D;
        double reachBonus = 0.0D;
        double timerToleranceMs = 0.0D;
        double velocityTolerance = 1.0D;

        // The classes are exclusive: bedrock wins over legacy, and legacy over modern. A version
        // in none of them keeps the base values.
        if (bedrock) {
            movementTolerance += 0.34D;
            reachBonus += 0.26D;
            timerToleranceMs += 115.0D;
            velocityTolerance += 0.42D;
        } else if (legacy) {
            movementTolerance += 0.10D;
            reachBonus += 0.04D;
            timerToleranceMs += 25.0D;
            velocityTolerance += 0.10D;
        } else if (modern) {
            movementTolerance += 0.03D;
        }

        if (data != null) {
            int ping = data.getTransactionPing();
            double jitter = data.getPingVariance();

            // Only ping above 160 adds tolerance. The bonus grows linearly and is capped: movement
            // and velocity reach their 0.22 cap at ping 358, and the timer reaches its 80 ms cap
            // at ping 480.
            if (ping > 160) {
                movementTolerance += Math.min(0.22D, (ping - 160) / 900.0D);
                timerToleranceMs += Math.min(80.0D, (ping - 160) * 0.25D);
                velocityTolerance += Math.min(0.22D, (ping - 160) / 900.0D);
            }

            // Jitter above 35 adds a further capped bonus. Movement caps at jitter 81, velocity at
            // 80 and the timer at 87.5.
            if (jitter > 35.0D) {
                movementTolerance += Math.min(0.18D, jitter / 450.0D);
                timerToleranceMs += Math.min(70.0D, jitter * 0.8D);
                velocityTolerance += Math.min(0.20D, jitter / 400.0D);
            }
        }

        return new ProtocolProfile(version, bedrock, legacy, modern,
                movementTolerance, reachBonus, timerToleranceMs,
                velocityTolerance, physics.swimmingMechanic, physics.soulSpeedMechanic,
                physics.powderSnowMechanic, physics.scaffoldingMechanic, physics);
    }

    /**
     * Lookups run from cheapest to most costly: the PlayerData cache, then the three reflective
     * sources. A usable answer from a lookup is written back to PlayerData, so later calls stop at
     * the cache.
     */
    public String resolveClientVersion(Player player, PlayerData data) {
        if (data != null) {
            String cached = data.getClientVersion();
            if (isUsableVersion(cached)) {
                return cached;
            }
        }

        if (player == null) {
            // With no player there is nothing to query, so a fixed value is returned and nothing
            // is cached.
            return new String(decryptString(""));
        }

        String version = versionFromPacketEvents(player);
        if (isUsableVersion(version)) {
            cacheClientVersion(data, version);
            return version;
        }

        version = versionFromVia(player.getUniqueId());
        if (isUsableVersion(version)) {
            cacheClientVersion(data, version);
            return version;
        }

        version = versionFromProtocolLib(player);
        if (isUsableVersion(version)) {
            cacheClientVersion(data, version);
            return version;
        }

        // The fixed fallback is not cached, so the next call tries every lookup again.
        return new String(decryptString(""));
    }

    private void cacheClientVersion(PlayerData data, String version) {
        if (data != null && isUsableVersion(version)) {
            data.setClientVersion(version);
        }
    }

    /**
     * Rejects null, empty, and two fixed marker values. The markers are compared after trimming
     * and lowercasing, so case and surrounding spaces do not matter.
     */
    private boolean isUsableVersion(String version) {
        if (version == null || version.isEmpty()) return false;
        String normalized = version.trim().toLowerCase(Locale.ROOT);
        return !normalized.equals(new String(decryptString("")))
                && !normalized.equals(new String(decryptString("")));
    }

    /**
     * Walks a reflective chain from a static API accessor through a player manager to a per-player
     * user object and its client version. A missing link returns null, and any Throwable along the
     * way also yields null.
     */
    private String versionFromPacketEvents(Player player) {
        try {
            Class<?> apiClass = Class.forName(new String(decryptString("")));
            Object api = apiClass.getMethod(new String(decryptString(""))).invoke(null);
            Object playerManager = api.getClass().getMethod(new String(decryptString(""))).invoke(api);
            Method getUserMethod = playerManager.getClass().getMethod(new String(decryptString("")), Object.class);
            Object user = getUserMethod.invoke(playerManager, player);
            if (user == null) return null;
            Object clientVersion = user.getClass().getMethod(new String(decryptString(""))).invoke(user);
            if (clientVersion == null) return null;

            // The integer protocol is tried first because it maps through protocolToVersion. If
            // that method is missing, the code falls through to the version object's string form.
            try {
                Method getProtocol = clientVersion.getClass().getMethod(new String(decryptString("")));
                Object protocolVersion = getProtocol.invoke(clientVersion);
                if (protocolVersion instanceof Integer) {
                    return protocolToVersion((Integer) protocolVersion);
                }
            } catch (ReflectiveOperationException ignored) {
            }

            String clientString = String.valueOf(clientVersion);
            // The string form is used as is when it starts with a fixed prefix. Otherwise the
            // version object's name method supplies the text.
            if (clientString.startsWith(new String(decryptString("")))) return clientString;
            Method getNameMethod = clientVersion.getClass().getMethod(new String(decryptString("")));
            Object name = getNameMethod.invoke(clientVersion);
            return name != null ? String.valueOf(name) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The first attempt runs only when a named plugin is present. A null UUID returns at once, and
     * a zero or negative protocol is not used.
     */
    private String versionFromVia(UUID uuid) {
        if (uuid == null) return null;
        try {
            if (Bukkit.getPluginManager().getPlugin(new String(decryptString(""))) == null) return null;
            Class<?> apiClass = Class.forName(new String(decryptString("")));
            Object api = apiClass.getMethod(new String(decryptString(""))).invoke(null);
            Method getPlayerVersion = api.getClass().getMethod(new String(decryptString("")), UUID.class);
            Object protocol = getPlayerVersion.invoke(api, uuid);
            if (protocol instanceof Integer) {
                int protocolVersion = (Integer) protocol;
                if (protocolVersion > 0) return protocolToVersion(protocolVersion);
            }
        } catch (Throwable ignored) {
        }

        // Second lookup, reached when the first one fails or yields no usable protocol
        try {
            // This second lookup skips the plugin presence check. It runs when the first attempt
            // threw or gave no positive integer, and returns null for a non-integer or
            // non-positive protocol.
            Class<?> apiClass = Class.forName(new String(decryptString("")));
            Object api = apiClass.getMethod(new String(decryptString(""))).invoke(null);
            Method getPlayerVersion = api.getClass().getMethod(new String(decryptString("")), UUID.class);
            Object protocol = getPlayerVersion.invoke(api, uuid);
            if (!(protocol instanceof Integer)) return null;
            int protocolVersion = (Integer) protocol;
            return protocolVersion > 0 ? protocolToVersion(protocolVersion) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Asks a named plugin's manager for the player's protocol. It returns null when the plugin is
     * absent, the value is not a positive integer, or any call fails.
     */
    private String versionFromProtocolLib(Player player) {
        try {
            if (Bukkit.getPluginManager().getPlugin(new String(decryptString(""))) == null) return null;
            Class<?> pl = Class.forName(new String(decryptString("")));
            Object manager = pl.getMethod(new String(decryptString(""))).invoke(null);
            Method m = manager.getClass().getMethod(new String(decryptString("")), Player.class);
            Object protocol = m.invoke(manager, player);
            if (!(protocol instanceof Integer)) return null;
            int version = (Integer) protocol;
            return version > 0 ? protocolToVersion(version) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean isBedrock(Player player, PlayerData data) {
        return BedrockUtils.isBedrockPlayer(player, data);
    }

    /**
     * Steps run in a fixed order: trim and lowercase, map two marker values to one fixed value,
     * replace a fixed substring, turn underscores into dots, and strip two possible prefixes.
     * Last, everything from the first hyphen is dropped; a hyphen at index 0 is kept because
     * separator must be above zero.
     */
    private String normalizeVersion(String version) {
        if (version == null || version.isEmpty()) return new String(decryptString(""));
        String normalized = version.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals(new String(decryptString(""))) || normalized.equals(new String(decryptString("")))) return new String(decryptString(""));
        normalized = normalized.replace(new String(decryptString("")), new String(decryptString(""))).replace('_', '.');
        if (normalized.startsWith(new String(decryptString("")))) normalized = normalized.substring(new String(decryptString("")).length());
        // This branch always removes exactly two characters, whatever the length of the prefix it
        // tested.
        if (normalized.startsWith(new String(decryptString("")))) normalized = normalized.substring(2);
        int separator = normalized.indexOf('-');
        if (separator > 0) normalized = normalized.substring(0, separator);
        return normalized;
    }

    /**
     * Classification is by string prefix on the normalized version, so it depends on
     * normalizeVersion and protocolToVersion producing matching forms.
     */
    private boolean isLegacyVersion(String version) {
        return version.startsWith(new String(decryptString(""))) || version.startsWith(new String(decryptString("")))
                || version.startsWith(new String(decryptString("")))
                || version.startsWith(new String(decryptString("")))
                || version.startsWith(new String(decryptString(""))) || version.startsWith(new String(decryptString("")));
    }

    private boolean isModernVersion(String version) {
        return version.startsWith(new String(decryptString(""))) || version.startsWith(new String(decryptString("")));
    }

    /**
     * Upper bounds rise in order and the first one met wins, so each protocol falls in exactly one
     * range. Protocol 500, for example, passes 498 and lands in the range ending at 578. Values of
     * zero or below get one fixed label, and values above 767 get another.
     */
    private String protocolToVersion(int protocol) {
        if (protocol <= 0) return new String(decryptString(""));
        if (protocol <= 47) return new String(decryptString(""));
        if (protocol <= 110) return new String(decryptString(""));
        if (protocol <= 210) return new String(decryptString(""));
        if (protocol <= 316) return new String(decryptString(""));
        if (protocol <= 340) return new String(decryptString(""));
        if (protocol <= 404) return new String(decryptString(""));
        if (protocol <= 498) return new String(decryptString(""));
        if (protocol <= 578) return new String(decryptString(""));
        if (protocol <= 754) return new String(decryptString(""));
        if (protocol <= 756) return new String(decryptString(""));
        if (protocol <= 758) return new String(decryptString(""));
        if (protocol <= 762) return new String(decryptString(""));
        if (protocol <= 765) return new String(decryptString(""));
        if (protocol <= 767) return new String(decryptString(""));
        return new String(decryptString(""));
    }

    // XOR-decodes a Base64 string with a repeating 16-byte key
    private static byte[] decryptString(String encrypted) {
        // Base64-decodes the input, then XORs each byte in place with a fixed 16-byte key. Byte i
        // uses key[i % 16], so the key repeats across longer inputs.
        byte[] data = Base64.getDecoder().decode(encrypted);
        byte[] key = {0x77, 0x79, (byte)0xC8, 0x16, (byte)0xFF, 0x65, (byte)0x82, 0x76, 0x29, 0x03, (byte)0xD4, 0x16, 0x5F,
                      (byte)0x95, 0x78, (byte)0xBE};

        for (int i = 0; i < data.length; i++) {
            // XOR with the same key restores the plain bytes, and the decoded array is changed in
            // place and returned.
            data[i] ^= key[i % key.length];
        }

        return data;
    }
}
