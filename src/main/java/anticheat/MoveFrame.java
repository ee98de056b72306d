/*
 * Carries the data of one captured movement tick, with its source move event, from capture to the
 * checks that read it after prediction, and holds values without any behaviour of its own.
 */
package anticheat;

import org.bukkit.Location;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

/**
 * One captured move tick (see {@link MovementDispatcher#capture}), read by the post-prediction checks.
 */
public final class MoveFrame {
    public final Location from;
    public final Location to;
    public final Vector motion;
    public final double horizontal;
    public final boolean serverGround;
    public final boolean mobile;
    public final double simDeviation;
    public final boolean lowTps;
    public final PlayerMoveEvent event;

    /**
     * Fields are assigned as given, with no null checks or copies, so the Location and Vector
     * objects stay shared with whoever passed them.
     */
    public MoveFrame(Location from, Location to, Vector motion, double horizontal, boolean serverGround,
                     boolean mobile, double simDeviation, boolean lowTps, PlayerMoveEvent event) {
        this.from = from;
        this.to = to;
        this.motion = motion;
        this.horizontal = horizontal;
        this.serverGround = serverGround;
        this.mobile = mobile;
        this.simDeviation = simDeviation;
        this.lowTps = lowTps;
        this.event = event;
    }
}
