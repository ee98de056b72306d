/*
 * Holds block ids for one 16-block-wide column as up to 64 sections of 16x16x16 ints, each created
 * only on its first write. setBlock and getBlockId share the same lock, and a height outside the
 * range or a section never written reads as 0.
 */
package anticheat;

public final class BlockSections {
    private final int[][] sections = new int[64][];
    private static final int SECTION_VOLUME = 16 * 16 * 16;
    private static final int SECTION_Y_OFFSET = 32;
    private volatile long timestamp = System.currentTimeMillis();

    public synchronized void setBlock(int x, int y, int z, int globalId) {
        // Section index is y >> 4 plus 32, so heights -512 to 511 fit; y = -64 gives -4 + 32 = 28,
        // and a write to any other height is silently dropped.
        int sectionIndex = (y >> 4) + SECTION_Y_OFFSET;
        if(sectionIndex >= 0 && sectionIndex < sections.length) {
            int[] section = sections[sectionIndex];
            if(section == null) {
                section = new int[SECTION_VOLUME];
                sections[sectionIndex] = section;
            }
            // Index layout within a section: x << 8 | z << 4 | y
            section[(x & 0xF) << 8 | (z & 0xF) << 4 | y & 0xF] = globalId;
        }
    }

    public synchronized int getBlockId(int x, int y, int z) {
        int sectionIndex = (y >> 4) + SECTION_Y_OFFSET;
        if(sectionIndex < 0 || sectionIndex >= sections.length) return 0;
        int[] section = sections[sectionIndex];
        if(section == null) return 0;
        int i1 = (x & 0xF) << 8;
        i1 |= (z & 0xF) << 4;
        i1 |= y & 0xF;
        return section[i1];
    }

    /**
     * Returns the live array itself, read without taking the lock.
     */
    public int[][] getSections() {
        return sections;
    }

    public synchronized void clear() {
        for(int i = 0; i < sections.length; ++i) {
            sections[i] = null;
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
