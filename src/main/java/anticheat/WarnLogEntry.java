package anticheat;

/**
 * One entry of a player's warn log: when, who, which check, the violation level and the detail text.
 */
public final class WarnLogEntry {
    public final long timestamp;
    public final String playerName;
    public final String check;
    public final double vl;
    public final String info;

    public WarnLogEntry(long timestamp, String playerName, String check, double vl, String info) {
        this.timestamp = timestamp;
        this.playerName = playerName;
        this.check = check;
        this.vl = vl;
        this.info = info;
    }
}
