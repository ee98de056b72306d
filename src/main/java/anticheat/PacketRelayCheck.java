/*
 * Passes received packets on to the shared PacketCheckHandler with this player's data and the
 * plugin. If the player's check set already holds an entry under this check's own decoded name,
 * only packets of kind OTHER are passed on and all other kinds stop here. When checks() is null,
 * every receive event goes through. Names are decoded on each call by a Base64 plus repeating-XOR
 * routine.
 */
package anticheat;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;

import java.util.Base64;

import org.bukkit.entity.Player;

public final class PacketRelayCheck extends Check {

    public PacketRelayCheck(PlayerData data) {
        super(data);
    }

    @Override public String name() { return new String(decryptString("t8IAu+mjbPBx23E=")); }
    @Override public String category() { return new String(decryptString("qswVteGybfY=")); }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPacket(TrafficContext ctx, PacketKind kind, Object wrapper) {
        if (data == null || plugin() == null) return;
        // Non-receive wrappers stop before the check-set lookup, so that lookup runs only for
        // receive events.
        if (!(wrapper instanceof PacketReceiveEvent event)) return;
        // The key is the same decoded text that name() returns, so this asks whether a check with
        // this class's name is registered. A null check set skips the kind filter entirely.
        if (data.checks() != null && data.checks().has(new String(decryptString("t8IAu+mjbPBx23E=")))) {
            if (kind != PacketKind.OTHER) return;
        }
        Player player = player();
        if (player == null) return;
        PacketCheckHandler.handlePacketReceive(player, data, event, plugin());
    }

    /**
     * Same scheme as the other checks but with its own 16-byte key: Base64-decode, then XOR byte i
     * with key[i % 16] in place.
     */
    private static byte[] decryptString(String encoded) {
        byte[] raw = Base64.getDecoder().decode(encoded);
        int length = raw.length;
        byte[] key = new byte[16];
        key[0] = (byte)0xC7;
        key[1] = (byte)0xA3;
        key[2] = 99;
        key[3] = (byte)0xD0;
        key[4] = (byte)0x8C;
        key[5] = (byte)0xD7;
        key[6] = 3;
        key[7] = (byte)0x82;
        key[8] = 21;
        key[9] = (byte)0xBE;
        key[10] = 3;
        key[11] = (byte)0xF9;
        key[12] = (byte)0x82;
        key[13] = 17;
        key[14] = (byte)0xD6;
        key[15] = (byte)0xAB;
        for (int index = 0; index < length; index++) {
            raw[index] = (byte)(raw[index] ^ key[index % 16]);
        }
        return raw;
    }
}
