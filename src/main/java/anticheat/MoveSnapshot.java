package anticheat;

import org.bukkit.Location;

public record MoveSnapshot(long sequence, Location from, Location to, long timestamp) {
}
