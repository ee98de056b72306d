// Stand-in for AdvancedBan's me.leoko.advancedban.utils.PunishmentType (in-memory test server).
package me.leoko.advancedban.utils;

public enum PunishmentType {
    BAN(null), TEMP_BAN(BAN), MUTE(null), WARNING(null);

    private final PunishmentType basic;

    PunishmentType(PunishmentType basic) {
        this.basic = basic;
    }

    /** The permanent kind this type belongs to (TEMP_BAN -> BAN). */
    public PunishmentType getBasic() {
        return basic == null ? this : basic;
    }
}
