package anticheat;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entity positions one player's client has been sent, each stamped with the newest
 * transaction the client had confirmed when the server sent it. Lets reach and movement code ask
 * where an entity stood as of a transaction, and how much the client is pushed by the entities it
 * sees.
 */
public final class CompensatedEntities {

    /** Samples kept per entity. */
    private static final int MAX_SAMPLES = 40;
    private static final int MAX_ENTITIES = 1024;
    /** Entities with no position update for this long are dropped. */
    private static final long STALE_MS = 300_000L;
    private static final double PLAYER_WIDTH = 0.6;
    private static final double PLAYER_HEIGHT = 1.8;

    private final Map<Integer, Track> tracks = new ConcurrentHashMap<>();

    public record EntitySample(int entityId, double x, double y, double z, float yaw, float pitch,
                               double width, double height, long transaction, long time) {
    }

    public void recordFromPacket(int entityId, double x, double y, double z, float yaw, float pitch,
                                 double width, double height, long transaction) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
        long now = System.currentTimeMillis();
        Track track = tracks.computeIfAbsent(entityId, k -> new Track());
        synchronized (track) {
            track.samples.addLast(new EntitySample(entityId, x, y, z, yaw, pitch, width, height, transaction, now));
            while (track.samples.size() > MAX_SAMPLES) track.samples.pollFirst();
            track.lastUpdate = now;
        }
        if (tracks.size() > MAX_ENTITIES) evictOldest();
    }

    /**
     * Advances to {@code transaction}, the newest one the client confirmed: per entity, samples
     * older than the newest one the client has already seen are dropped, and entities not updated
     * for five minutes are forgotten.
     */
    public void tick(int transaction) {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Integer, Track>> it = tracks.entrySet().iterator();
        while (it.hasNext()) {
            Track track = it.next().getValue();
            synchronized (track) {
                if (now - track.lastUpdate > STALE_MS) {
                    it.remove();
                    continue;
                }
                EntitySample seen = null;
                for (EntitySample s : track.samples) {
                    if (s.transaction() <= transaction) seen = s;
                }
                if (seen != null) {
                    while (!track.samples.isEmpty() && track.samples.peekFirst() != seen) track.samples.pollFirst();
                }
            }
        }
    }

    /** The entity as of transaction {@code stamp}: its newest sample sent at or before it, or null. */
    public EntitySample sampleAt(int entityId, long stamp) {
        Track track = tracks.get(entityId);
        if (track == null) return null;
        synchronized (track) {
            return at(track, stamp);
        }
    }

    /** The newest sample sent for the entity, or null when none is known. */
    public EntitySample sampleLatest(int entityId) {
        Track track = tracks.get(entityId);
        if (track == null) return null;
        synchronized (track) {
            return track.samples.peekLast();
        }
    }

    /**
     * Horizontal push {x, 0, z} the entities the client saw as of {@code transaction} give a player
     * standing at (x, y, z), times {@code scale}; null when no entity is known at that transaction.
     */
    public double[] pushAtTransaction(double x, double y, double z, int transaction, double scale) {
        double[] push = new double[3];
        boolean any = false;
        for (Track track : tracks.values()) {
            EntitySample s;
            synchronized (track) {
                s = at(track, transaction);
            }
            if (s == null) continue;
            any = true;
            addPush(push, s, x, y, z);
        }
        if (!any) return null;
        push[0] *= scale;
        push[2] *= scale;
        return push;
    }

    /** Horizontal push {x, 0, z} from the newest known position of every entity. */
    public double[] pushAt(double x, double y, double z) {
        double[] push = new double[3];
        for (Track track : tracks.values()) {
            EntitySample s;
            synchronized (track) {
                s = track.samples.peekLast();
            }
            if (s != null) addPush(push, s, x, y, z);
        }
        return push;
    }

    private static EntitySample at(Track track, long stamp) {
        EntitySample found = null;
        for (EntitySample s : track.samples) {
            if (s.transaction() <= stamp) found = s;
        }
        return found;
    }

    /**
     * The client's entity push: an entity whose box overlaps the player's pushes the player away
     * along the larger horizontal axis distance, 0.05 per tick at most, weaker the further apart.
     */
    private static void addPush(double[] push, EntitySample s, double x, double y, double z) {
        double halfSum = (s.width() + PLAYER_WIDTH) / 2.0;
        double dx = s.x() - x;
        double dz = s.z() - z;
        if (Math.abs(dx) >= halfSum || Math.abs(dz) >= halfSum) return;
        if (s.y() >= y + PLAYER_HEIGHT || s.y() + s.height() <= y) return;
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        dx /= d;
        dz /= d;
        double f = Math.min(1.0, 1.0 / d);
        push[0] -= dx * f * 0.05;
        push[2] -= dz * f * 0.05;
    }

    private void evictOldest() {
        Integer oldestId = null;
        long oldest = Long.MAX_VALUE;
        for (Map.Entry<Integer, Track> e : tracks.entrySet()) {
            long t = e.getValue().lastUpdate;
            if (t < oldest) {
                oldest = t;
                oldestId = e.getKey();
            }
        }
        if (oldestId != null) tracks.remove(oldestId);
    }

    private static final class Track {
        final ArrayDeque<EntitySample> samples = new ArrayDeque<>();
        volatile long lastUpdate = System.currentTimeMillis();
    }
}
