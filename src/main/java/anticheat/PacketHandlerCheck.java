/*
 * Acts as a packet gate. On each packet it requires player data and the plugin to exist and two
 * config booleans to be set, then passes PacketEvents receive events with a live player to
 * PacketChecks.handle. Its evidence level is fixed at HARD, and its name, category and config keys
 * come from decoded strings.
 */
package anticheat;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;

import java.util.Base64;

import org.bukkit.entity.Player;

/**
 * Routes raw packet-receive wrappers to {@link anticheat.PacketChecks#handle}.
 */
public final class PacketHandlerCheck extends Check {

    public PacketHandlerCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decryptString(""));
    }

    @Override
    public String category() {
        return new String(decryptString(""));
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPacket(TrafficContext ctx, PacketKind kind, Object wrapper) {
        // A missing config key counts as enabled because getBoolean is given true as its default.
        if (data == null || plugin() == null || !plugin().getConfig().getBoolean(new String(decryptString("")), true) || !plugin().getConfig().getBoolean(new String(decryptString("")), true)) {
            return;
        }
        // Any other wrapper type is dropped without error.
        if (!(wrapper instanceof PacketReceiveEvent)) {
            return;
        }
        PacketReceiveEvent event = (PacketReceiveEvent) wrapper;
        Player p = player();
        if (p == null) {
            return;
        }
        PacketChecks.handle(p, data, event, plugin());
    }

    private static byte[] decryptString(String s) {
        byte[] bs = Base64.getDecoder().decode(s);
        // Repeating 16-byte XOR key.
        byte[] key = new byte[16];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (byte) (bs[i] ^ key[i % 16]);
        }
        return bs;
    }
}
