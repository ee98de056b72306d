// Stand-in for AdvancedBan's me.leoko.advancedban.manager.PunishmentManager (in-memory test server).
package me.leoko.advancedban.manager;

import me.leoko.advancedban.utils.Punishment;
import me.leoko.advancedban.utils.PunishmentType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Punishments kept in memory; expired ones stay in the list but no longer count. */
public final class PunishmentManager {
    private static final PunishmentManager INSTANCE = new PunishmentManager();
    private final List<Punishment> punishments = new CopyOnWriteArrayList<>();

    private PunishmentManager() {
    }

    public static PunishmentManager get() {
        return INSTANCE;
    }

    public void add(Punishment punishment) {
        punishments.add(punishment);
    }

    /**
     * The match is on getBasic(), so a TEMP_BAN counts for isBanned and getBan. When several
     * active entries match, the one added last is returned.
     */
    private Punishment active(String uuid, PunishmentType basic) {
        Punishment found = null;
        for (Punishment p : punishments) {
            if (p.getUuid().equals(uuid) && p.getType().getBasic() == basic && !p.isExpired()) found = p;
        }
        return found;
    }

    public boolean isBanned(String uuid) {
        return active(uuid, PunishmentType.BAN) != null;
    }

    public Punishment getBan(String uuid) {
        return active(uuid, PunishmentType.BAN);
    }

    public boolean isMuted(String uuid) {
        return active(uuid, PunishmentType.MUTE) != null;
    }

    public int getCurrentWarns(String uuid) {
        int count = 0;
        for (Punishment p : punishments) {
            if (p.getUuid().equals(uuid) && p.getType().getBasic() == PunishmentType.WARNING && !p.isExpired()) count++;
        }
        return count;
    }
}
