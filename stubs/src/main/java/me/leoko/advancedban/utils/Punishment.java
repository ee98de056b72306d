// Stand-in for AdvancedBan's me.leoko.advancedban.utils.Punishment (in-memory test server).
package me.leoko.advancedban.utils;

import me.leoko.advancedban.manager.PunishmentManager;

/**
 * Punishments live only in the in-memory PunishmentManager. create ignores calculation and silent,
 * and a null end is stored as -1, which isExpired treats as never expiring.
 */
public class Punishment {
    private final String name;
    private final String uuid;
    private final String reason;
    private final String operator;
    private final PunishmentType type;
    private final long end;

    private Punishment(String name, String uuid, String reason, String operator, PunishmentType type, long end) {
        this.name = name;
        this.uuid = uuid;
        this.reason = reason;
        this.operator = operator;
        this.type = type;
        this.end = end;
    }

    /** Creates and records a punishment; end is the expiry in epoch millis, null for permanent. */
    public static void create(String name, String uuid, String reason, String operator, PunishmentType type, Long end,
            String calculation, boolean silent) {
        PunishmentManager.get().add(new Punishment(name, uuid, reason, operator, type,
                end == null ? -1L : end));
    }

    public String getUuid() {
        return uuid;
    }

    public PunishmentType getType() {
        return type;
    }

    public boolean isExpired() {
        return end != -1L && end <= System.currentTimeMillis();
    }
}
