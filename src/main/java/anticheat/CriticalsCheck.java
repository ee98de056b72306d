/*
 * Passes entity-damage events to the plugin's combat processor, which does the actual critical-hit
 * judging. The check itself only declares its name, category and hard evidence. Any other wrapper
 * type is ignored.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public final class CriticalsCheck extends Check {
    public CriticalsCheck(PlayerData data) { super(data); }

    @Override public String name() { return new String(decryptString("om9nirEqtAUe")); }
    @Override public String category() { return new String(decryptString("onJjnLk9")); }
    @Override public Evidence evidence() { return Evidence.HARD; }

    @Override
    public void onPacket(TrafficContext ctx, PacketKind kind, Object wrapper) {
        // The packet kind is not checked, so any call that carries a damage event is forwarded.
        if (wrapper instanceof EntityDamageByEntityEvent) {
             EntityDamageByEntityEvent event = (EntityDamageByEntityEvent) wrapper;
             Player p = player();
             CombatProcessor processor = plugin() == null ? null : plugin().getCombatProcessor();
             // The event is dropped silently when the player is not found or the plugin or its
             // combat processor is unavailable.
             if (p != null && processor != null) processor.handleCriticalsCheck(p, data, event);
        }
    }

    /**
     * Base64-decodes the argument and XORs each byte with this class's repeating 16-byte key.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        byte[] key = new byte[16];
        key[0] = (byte) 0xC1;
        key[1] = (byte) 0x1D;
        key[2] = (byte) 0x0E;
        key[3] = (byte) 0xFE;
        key[4] = (byte) 0xD8;
        key[5] = (byte) 0x49;
        key[6] = (byte) 0xD5;
        key[7] = (byte) 0x69;
        key[8] = (byte) 0x6D;
        key[9] = (byte) 0xED;
        key[10] = (byte) 0x2B;
        key[11] = (byte) 0x2D;
        key[12] = (byte) 0xD9;
        key[13] = (byte) 0x61;
        key[14] = (byte) 0xF1;
        key[15] = (byte) 0x6F;
        for (int i = 0; i < len; i++) data[i] ^= key[i % key.length];
        return data;
    }
}
