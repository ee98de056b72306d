/*
 * Keeps a bounded history of player locations, newest first, with the sneaking flag and ping at
 * each sample. Ages in ticks grow only when the caller invokes tickAges, and getHistoryForPing
 * uses those ages to pick samples that fit a ping. Locations are cloned on the way in and on the
 * way out.
 */
package anticheat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.bukkit.Location;

public final class LocationHistory {

    /**
     * Once 80 samples are held, each new record drops the oldest.
     */
    private static final int MAX_SAMPLES = 80;

    private final Deque<Sample> samples = new ArrayDeque<>();

    public void record(int tick, Location loc, boolean sneaking, int ping) {
        if (loc == null) return;
        // Cloning keeps later changes to the caller's Location out of the history; a new sample
        // starts at age 0.
        samples.addFirst(new Sample(tick, loc.clone(), sneaking, ping));
        while (samples.size() > MAX_SAMPLES) samples.removeLast();
    }

    public List<Location> getHistoryForPing(int ping) {
        // one tick is 50 ms; samples up to four ticks older than the ping are also accepted
        int ticksBack = Math.max(0, ping / 50);

        List<Location> out = new ArrayList<>();
        // Walks newest first and stops after 8 matches, so the list is ordered newest to oldest.
        for (Sample s : samples) {
            if (s.age <= ticksBack + 4) {
                out.add(s.sampleLocation.clone());
            }
            if (out.size() >= 8) break;
        }
        return out;
    }

    /**
     * Must run once per tick; without it every age stays 0 and every sample passes the ping
     * filter.
     */
    public void tickAges() {
        for (Sample s : samples) s.age++;
    }

    public void clear() {
        samples.clear();
    }

    /**
     * tick is the value given at record time, while age counts tickAges calls since then.
     */
    public static final class Sample {
        private final int tick;
        private int age;
        private final Location sampleLocation;
        private final boolean wasSneaking;
        private final int ping;

        private Sample(int tick, Location location, boolean wasSneaking, int ping) {
            this.tick = tick;
            this.sampleLocation = location;
            this.wasSneaking = wasSneaking;
            this.ping = ping;
        }

        public int tick() {
            return tick;
        }

        public int ageTicks() {
            return age;
        }

        public Location location() {
            return sampleLocation.clone();
        }

        public boolean sneaking() {
            return wasSneaking;
        }

        public int ping() {
            return ping;
        }
    }
}
