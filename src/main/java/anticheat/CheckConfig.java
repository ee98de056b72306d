/*
 * Holds the on/off switches for the anticheat's check groups and combat handling, read once from a
 * Bukkit FileConfiguration by from and kept as immutable public fields. Each key name is built at
 * run time by decryptString just before its lookup. The master switch gates five of the groups,
 * while the last four flags are read independently of it.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.configuration.file.FileConfiguration;

public final class CheckConfig {

    public final boolean enabled;
    public final boolean packetOrder;
    public final boolean badPackets;
    public final boolean movement;
    public final boolean combat;
    public final boolean world;
    public final boolean reachQueue;
    public final boolean preferPacketCombat;
    public final boolean deferBukkitCombatSync;
    public final boolean legacyMovementHeuristics;

    public CheckConfig(
            boolean enabled,
            boolean packetOrder,
            boolean badPackets,
            boolean movement,
            boolean combat,
            boolean world,
            boolean reachQueue,
            boolean preferPacketCombat,
            boolean deferBukkitCombatSync,
            boolean legacyMovementHeuristics) {
        this.enabled = enabled;
        this.packetOrder = packetOrder;
        this.badPackets = badPackets;
        this.movement = movement;
        this.combat = combat;
        this.world = world;
        this.reachQueue = reachQueue;
        this.preferPacketCombat = preferPacketCombat;
        this.deferBukkitCombatSync = deferBukkitCombatSync;
        this.legacyMovementHeuristics = legacyMovementHeuristics;
    }

    public static CheckConfig from(FileConfiguration config) {
        // The master flag is read first because the next five values are ANDed with it: when it is
        // false those five come out false whatever the file says, and short-circuit evaluation
        // skips their getBoolean calls.
        boolean enabled = config.getBoolean(new String(decryptString("")), true);
        // The last four values ignore the master flag; the first of them defaults to false when
        // its key is absent, and the other three default to true.
        return new CheckConfig(
                enabled,
                enabled && config.getBoolean(new String(decryptString("")), true),
                enabled && config.getBoolean(new String(decryptString("")), true),
                enabled && config.getBoolean(new String(decryptString("")), true),
                enabled && config.getBoolean(new String(decryptString("")), true),
                enabled && config.getBoolean(new String(decryptString("")), true),
                config.getBoolean(new String(decryptString("")), false),
                config.getBoolean(new String(decryptString("")), true),
                config.getBoolean(new String(decryptString("")), true),
                config.getBoolean(new String(decryptString("")), true)
        );
    }

    /**
     * Base64-decodes the argument, then XORs each byte with a fixed 16-byte key that repeats every
     * 16 bytes. outLen always equals i, so the decoded array is overwritten in place and returned,
     * and callers turn it into a String with the platform default charset.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int keyLen = 16;
        byte[] key = new byte[keyLen];
        key[0] = (byte) 0xF9;
        key[1] = (byte) 0x07;
        key[2] = (byte) 0xDD;
        key[3] = (byte) 0xD6;
        key[4] = (byte) 0x78;
        key[5] = (byte) 0xCF;
        key[6] = (byte) 0x22;
        key[7] = (byte) 0xEF;
        key[8] = (byte) 0x33;
        key[9] = (byte) 0xA0;
        key[10] = (byte) 0x36;
        key[11] = (byte) 0xBD;
        key[12] = (byte) 0x82;
        key[13] = (byte) 0x9B;
        key[14] = (byte) 0xAD;
        key[15] = (byte) 0x4F;
        int outLen = 0;
        for (int i = 0; i < data.length; i++) {
            data[outLen++] = (byte) (data[i] ^ key[i % keyLen]);
        }
        return data;
    }
}
