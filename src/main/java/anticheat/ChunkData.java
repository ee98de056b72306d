/*
 * Stores block state ids for one chunk column in 64 lazily allocated 16x16x16 sections spanning y
 * -512 to 511, with reads, writes and clearing synchronized on the instance. An atomic reference
 * count and a volatile timestamp sit alongside, for the shared cache to decide when the chunk may
 * be evicted.
 */
package anticheat;

import java.util.concurrent.atomic.AtomicInteger;

public final class ChunkData {

    /**
     * Section index is (y >> 4) + 32, e.g. y = -64 lands in section 28.
     */
    private final int[][] sections = new int[64][];

    private static final int BLOCKS_PER_SECTION = 16 * 16 * 16;
    private static final int SECTION_INDEX_OFFSET = 32;

    private final AtomicInteger refCount = new AtomicInteger(0);
    private volatile long timestamp;

    public ChunkData() {
        this.timestamp = System.currentTimeMillis();
    }

    public synchronized void setBlock(int x, int y, int z, int globalId) {
        int sectionY = (y >> 4) + SECTION_INDEX_OFFSET;
        // Writes outside the 64 sections are dropped, and reads there return 0.
        if (sectionY < 0 || sectionY >= sections.length) {
            return;
        }
        int[] section = sections[sectionY];
        if (section == null) {
            section = new int[BLOCKS_PER_SECTION];
            sections[sectionY] = section;
        }
        // Bits 8-11 hold x, bits 4-7 hold z and bits 0-3 hold y, e.g. local (1, 2, 3) gives 256 +
        // 32 + 3 = 291.
        int index = ((x & 0xF) << 8) | ((z & 0xF) << 4) | (y & 0xF);
        section[index] = globalId;
    }

    public synchronized int getBlockId(int x, int y, int z) {
        int sectionY = (y >> 4) + SECTION_INDEX_OFFSET;
        if (sectionY < 0 || sectionY >= sections.length) {
            return 0;
        }
        int[] section = sections[sectionY];
        if (section == null) {
            return 0;
        }
        int index = ((x & 0xF) << 8) | ((z & 0xF) << 4) | (y & 0xF);
        return section[index];
    }

    /** Returns the raw 64-section block-id array. */
    public int[][] getSections() {
        // Returns the live array itself, and reading it bypasses the instance lock.
        return sections;
    }

    /**
     * After clearing, every read returns 0 until setBlock allocates a section again.
     */
    public synchronized void clear() {
        for (int i = 0; i < sections.length; i++) {
            sections[i] = null;
        }
    }

    public void retain() {
        refCount.incrementAndGet();
    }

    public int release() {
        return refCount.decrementAndGet();
    }

    public int getReferenceCount() {
        return refCount.get();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
