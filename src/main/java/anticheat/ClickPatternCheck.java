/*
 * Scores click patterns on attack and other packets, skipping mobile and Bedrock players, lag
 * spikes, teleport exemption, digging and recent block breaks or placements. A tiered rule over
 * clicks per second, click variance and sample count picks a score. That score is registered as a
 * signal, and 35% of it is added to a buffer, which is reset to 6 once it passes 12. No alert is
 * sent here.
 */
package anticheat;

import java.util.Base64;

public final class ClickPatternCheck extends Check {
    private static final int MIN_SAMPLES = 8;
    private static final double VARIANCE_LOW = 6.0;
    private static final double VARIANCE_HIGH = 12.0;
    private static final int CPS_HIGH = 18;
    private static final int CPS_MAX = 24;

    public ClickPatternCheck(PlayerData data) { super(data); }

    @Override public String name() { return new String(decryptString("")); }
    @Override public String category() { return new String(decryptString("")); }
    @Override public Evidence evidence() { return Evidence.SOFT; }

    @Override
    public void onPacket(TrafficContext ctx, PacketKind kind, Object wrapper) {
        if (kind != PacketKind.ATTACK && kind != PacketKind.OTHER) return;
        if (data == null) return;
        if (data.isMobile() || data.isBedrockPlayer()) return;
        if (data.isLagSpiking()) return;
        if (data.isTeleportExempt() || data.isDigging()) return;
        if (data.wasBlockBrokenRecently() || data.wasBlockPlacedRecently()) return;

        int cps = data.getCPS();
        double variance = data.getClickVariance();
        // A null sample list counts as zero samples, so only the 24-CPS tier can then fire.
        int samples = data.clickSamples != null ? data.clickSamples.size() : 0;

        // The tiers are tried in order and the first match wins: cps 30 scores 2.5 whatever the
        // variance, while cps 20 with 10 samples and variance 8 scores 1.6.
        double score = 0;
        if (cps >= CPS_MAX) score = 2.5;
        else if (cps >= CPS_HIGH && samples >= MIN_SAMPLES && variance < VARIANCE_HIGH) score = 1.6;
        else if (samples >= MIN_SAMPLES && variance < VARIANCE_LOW && cps >= 12) score = 2.0;
        else if (samples >= 15 && variance < VARIANCE_HIGH && cps >= 14) score = 1.2;

        if (score <= 0) return;
        long now = System.currentTimeMillis();
        data.registerSignal(new String(decryptString("")), score, now);
        // A top-tier score of 2.5 adds 0.875 per packet, so about 14 such packets in a row take
        // the buffer from 0 past 12.
        data.incrementBuffer(new String(decryptString("")), score * 0.35);
        if (data.getBuffer(new String(decryptString(""))) > 12.0)
            data.setBuffer(new String(decryptString("")), 6);
    }

    /**
     * Same Base64-then-XOR helper as the other checks, with this class's own 16-byte key.
     */
    private static byte[] decryptString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        byte[] key = new byte[16];
        key[0] = (byte) 0x3E;
        key[1] = (byte) 0xA4;
        key[2] = (byte) 0xF9;
        key[3] = (byte) 0xB4;
        key[4] = (byte) 0xBD;
        key[5] = (byte) 0x04;
        key[6] = (byte) 0xC8;
        key[7] = (byte) 0xC4;
        key[8] = (byte) 0x45;
        key[9] = (byte) 0x0E;
        key[10] = (byte) 0xDB;
        key[11] = (byte) 0x83;
        key[12] = (byte) 0x35;
        key[13] = (byte) 0xF6;
        key[14] = (byte) 0x68;
        key[15] = (byte) 0x4B;
        for (int i = 0; i < len; i++) data[i] ^= key[i % key.length];
        return data;
    }
}
