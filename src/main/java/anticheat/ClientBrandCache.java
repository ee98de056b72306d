/*
 * Keeps one client brand string per player UUID with the time it was stored, in two concurrent
 * maps: put records it, consume hands it out once, and remove discards it.
 */
package anticheat;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientBrandCache {
    private static final ConcurrentHashMap<UUID, String> brands = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, Long> brandTimes = new ConcurrentHashMap<>();
    private ClientBrandCache(){}

    public static void put(UUID uuid, String brand){
        if (uuid != null && brand != null && !brand.isEmpty()) {
            brands.put(uuid, brand);
            brandTimes.put(uuid, System.currentTimeMillis());
        }
    }

    /**
     * Both entries are removed before any check, so a brand is returned once at most; a brand
     * older than 30000 ms yields null.
     */
    public static String consume(UUID uuid){
        if (uuid == null) return null;
        Long t = brandTimes.remove(uuid);
        String b = brands.remove(uuid);
        if (b == null) return null;
        if (t != null && System.currentTimeMillis() - t > 30000) return null;
        return b;
    }

    public static void remove(UUID uuid) {
        if (uuid == null) return;
        brands.remove(uuid);
        brandTimes.remove(uuid);
    }
}
