/*
 * Presents itself as a separate check with its own name and category, while its evidence level and
 * post-prediction handling come from a SpiderCheck built over the same player data. Name and
 * category text is decoded from stored strings on every call.
 */
package anticheat;

import java.util.Base64;

/**
 * Deprecated wrapper that delegates to {@link SpiderCheck}.
 */
@Deprecated
public final class LegacyCheckWrapper extends Check {

    private final SpiderCheck delegate;

    public LegacyCheckWrapper(PlayerData data) {
        super(data);
        this.delegate = new SpiderCheck(data);
    }

    @Override
    public String name() {
        return new String(decryptString("TUezm9Hx"));
    }

    @Override
    public String category() {
        return new String(decryptString("U1ismtnmTFY="));
    }

    @Override
    public Evidence evidence() {
        return delegate.evidence();
    }

    @Override
    public void onPostPrediction(TrafficContext ctx) {
        delegate.onPostPrediction(ctx);
    }

    /**
     * Base64-decodes the input, then XORs each byte with a 16-byte key repeated by index modulo
     * 16; the decoded array is changed in place and returned.
     */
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
