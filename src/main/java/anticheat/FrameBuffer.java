/*
 * Keeps a sliding window of at most eight client movement frames, each holding per-axis deltas, a
 * tick index and a transaction value. push appends at the newest end and evicts from the oldest
 * end. get(ticksBack) therefore counts backward from the newest frame: 0 is the latest and
 * size()-1 the oldest.
 */
package anticheat;

import java.util.ArrayDeque;

public final class FrameBuffer {
    private static final int MAX_FRAMES = 8;

    public static final class BufferedFrame {
        public final double clientDx;
        public final double clientDy;
        public final double clientDz;
        public final int tickIndex;
        public final long transaction;

        public BufferedFrame(double dx, double dy, double dz, int tick, long tx) {
            this.clientDx = dx;
            this.clientDy = dy;
            this.clientDz = dz;
            this.tickIndex = tick;
            this.transaction = tx;
        }
    }

    private final ArrayDeque<BufferedFrame> frames = new ArrayDeque<>();

    public void push(double dx, double dy, double dz, int tick, long tx) {
        // Appending before trimming means the frame just pushed always survives, even after
        // eviction.
        frames.addLast(new BufferedFrame(dx, dy, dz, tick, tx));
        while (frames.size() > MAX_FRAMES) frames.pollFirst();
    }

    /**
     * ArrayDeque has no index access, so this walks from oldest to newest until it reaches the
     * wanted position. Negative or too-large ticksBack gives null; e.g. with 3 frames, ticksBack 2
     * gives the oldest frame and 3 gives null.
     */
    public BufferedFrame get(int ticksBack) {
        if (frames.isEmpty() || ticksBack < 0) return null;
        int wanted = frames.size() - 1 - ticksBack;
        if (wanted < 0) return null;
        int i = 0;
        for (BufferedFrame frame : frames) {
            if (i++ == wanted) return frame;
        }
        return null;
    }

    public BufferedFrame latest() {
        return frames.isEmpty() ? null : frames.peekLast();
    }

    public int size() {
        return frames.size();
    }

    public void clear() {
        frames.clear();
    }
}
