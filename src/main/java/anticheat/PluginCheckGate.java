/*
 * Check whose post-prediction hook asks the plugin whether it is enabled. It passes the same two
 * encoded strings that category() and name() decode, in category-then-name order. Both outcomes
 * end the method, and the method does nothing else with the result.
 */
package anticheat;

import java.util.Base64;

/**
 * Observe-only check: after prediction it only queries whether it is enabled.
 */
public final class PluginCheckGate extends Check {

    public PluginCheckGate(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decryptString("x9b55pJBW0fc"));
    }

    @Override
    public String category() {
        return new String(decryptString("zNj895xIXF4="));
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPostPrediction(TrafficContext ctx) {
        // The arguments are category first, then name; both branches return without further work
        // in this method.
        if (plugin() != null && plugin().isCheckEnabled(new String(decryptString("zNj895xIXF4=")), new String(decryptString("x9b55pJBW0fc")))) {
            return;
        }
    }
    /**
     * Base64 decode, then XOR with a repeating 16-byte key; the returned array is the decoded
     * buffer changed in place.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int n = data.length;
        byte[] kbc = new byte[16];
        kbc[0] = (byte)0xa1;
        kbc[1] = (byte)0xb7;
        kbc[2] = (byte)0x8a;
        kbc[3] = (byte)0x92;
        kbc[4] = (byte)0xf1;
        kbc[5] = (byte)0x2d;
        kbc[6] = (byte)0x32;
        kbc[7] = (byte)0x2a;
        kbc[8] = (byte)0xbe;
        kbc[9] = (byte)0x7c;
        kbc[10] = (byte)0x6a;
        kbc[11] = (byte)0x6c;
        kbc[12] = (byte)0x62;
        kbc[13] = (byte)0x82;
        kbc[14] = (byte)0xa4;
        kbc[15] = (byte)0x93;
        for (int i = 0; i < n; i++) {
            data[i] = (byte)(data[i] ^ kbc[i % kbc.length]);
        }
        return data;
    }
}
