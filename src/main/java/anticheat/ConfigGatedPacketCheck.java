/*
 * Forwards received packets to the shared PacketCheckHandler for this player, but only after two
 * boolean settings from the plugin configuration are both true. Missing settings default to true.
 * The name, the category and the two setting keys are produced on every call by decryptString,
 * which reverses a Base64 plus repeating-XOR encoding. The packet is passed on only when the check
 * has player data, a plugin and a non-null player.
 */
package anticheat;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;

import java.util.Base64;

import org.bukkit.entity.Player;

public final class ConfigGatedPacketCheck extends Check {

    public ConfigGatedPacketCheck(PlayerData data) {
        super(data);
    }

    @Override public String name() { return new String(decryptString("")); }
    @Override public String category() { return new String(decryptString("")); }
    @Override public Evidence evidence() { return Evidence.HARD; }

    @Override
    public void onPacket(TrafficContext ctx, PacketKind kind, Object wrapper) {
        // A check built without player data, or run before the plugin is available, returns
        // without doing any work.
        if (data == null || plugin() == null) return;
        // Each lookup defaults to true, so an absent key leaves the gate open; both settings must
        // be true to continue.
        if (!plugin().getConfig().getBoolean(new String(decryptString("")), true)) return;
        if (!plugin().getConfig().getBoolean(new String(decryptString("")), true)) return;
        // Only receive events get through, and the pattern binding supplies the typed event passed
        // below.
        if (!(wrapper instanceof PacketReceiveEvent event)) return;

        Player player = player();
        if (player == null) return;
        // All detection logic lives in the handler; this class only decides whether to call it.
        PacketCheckHandler.handlePacketReceive(player, data, event, plugin());
    }

    /**
     * Base64-decodes the input, then XORs byte i with key[i % 16] in place and returns the same
     * array. Invalid Base64 throws IllegalArgumentException out of the caller.
     */
    private static byte[] decryptString(String encoded) {
        byte[] raw = Base64.getDecoder().decode(encoded);
        int length = raw.length;
        byte[] key = new byte[16];
        key[0] = (byte)0xB5;
        key[1] = (byte)0x9C;
        key[2] = (byte)0xF7;
        key[3] = 2;
        key[4] = 125;
        key[5] = (byte)0x8D;
        key[6] = (byte)0x95;
        key[7] = (byte)0x85;
        key[8] = 80;
        key[9] = (byte)0xCC;
        key[10] = 64;
        key[11] = 57;
        key[12] = 36;
        key[13] = (byte)0x98;
        key[14] = (byte)0xF1;
        key[15] = 33;
        for (int index = 0; index < length; index++) {
            raw[index] = (byte)(raw[index] ^ key[index % 16]);
        }
        return raw;
    }
}
