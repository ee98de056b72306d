/*
 * Bounded history of up to 32 snapshots of initialized player states, oldest first. push stores a
 * copy and drops the oldest entries once the limit is exceeded, while rewind and latest return
 * fresh copies, so callers cannot alter stored frames.
 */
package anticheat;

import java.util.ArrayDeque;
import java.util.Iterator;

public final class StateHistory {
    private static final int MAX_FRAMES = 32;
    private final ArrayDeque<PlayerState> frames = new ArrayDeque<PlayerState>();

    public void push(PlayerState state) {
        if (state == null || !state.initialized) return;
        this.frames.addLast(state.copy());
        while (this.frames.size() > MAX_FRAMES) {
            this.frames.pollFirst();
        }
    }

    public PlayerState rewind(int ticksBack) {
        if (this.frames.isEmpty()) return null;
        // ticksBack 0 means the newest frame, negative values count as 0, and values beyond the
        // stored size clamp to the oldest. Example: with 10 frames, ticksBack 3 selects index 6.
        int target = Math.max(0, this.frames.size() - 1 - Math.max(0, ticksBack));
        int idx = 0;
        Iterator<PlayerState> iterator = this.frames.iterator();
        while (iterator.hasNext()) {
            PlayerState s = iterator.next();
            if (idx == target) return s.copy();
            ++idx;
        }
        return this.frames.peekLast() == null ? null : this.frames.peekLast().copy();
    }

    public PlayerState latest() {
        return this.frames.isEmpty() ? null : this.frames.peekLast().copy();
    }

    public int size() {
        return this.frames.size();
    }

    public void clear() {
        this.frames.clear();
    }
}
