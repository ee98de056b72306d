/*
 * Registers a check with a decoded name and category and HARD evidence, but its packet handler has
 * an empty body. It therefore never reads packets or changes player data. Both strings are decoded
 * on each call by a Base64 plus repeating-XOR routine.
 */
package anticheat;

import java.util.Base64;

public final class PlaceholderCheck extends Check {

    public PlaceholderCheck(PlayerData data) {
        super(data);
    }

    @Override public String name() { return new String(decryptString("P1qNMJog5T9bALFP3Rh8QA==")); }
    @Override public String category() { return new String(decryptString("KkOEMJoo9Q==")); }
    @Override public Evidence evidence() { return Evidence.HARD; }

    @Override
    public void onPacket(TrafficContext ctx, PacketKind kind, Object wrapper) {
        // no packet handling
    }

    /**
     * Decodes Base64, then XORs byte i with key[i % 16] and returns the decoded array itself,
     * modified in place.
     */
    private static byte[] decryptString(String encoded) {
        byte[] raw = Base64.getDecoder().decode(encoded);
        int length = raw.length;
        byte[] key = new byte[16];
        key[0] = 79;
        key[1] = 59;
        key[2] = (byte)0xF4;
        key[3] = 92;
        key[4] = (byte)0xF5;
        key[5] = 65;
        key[6] = (byte)0x81;
        key[7] = 86;
        key[8] = 53;
        key[9] = 116;
        key[10] = (byte)0xD4;
        key[11] = 40;
        key[12] = (byte)0xAF;
        key[13] = 113;
        key[14] = 8;
        key[15] = 57;
        for (int index = 0; index < length; index++) {
            raw[index] = (byte)(raw[index] ^ key[index % 16]);
        }
        return raw;
    }
}
