/*
 * Record of one client movement packet. fromLocations builds one from a pair of Bukkit locations
 * plus per-player data, preferring the destination, then the origin, then zeros when both are
 * null.
 */
package anticheat;

import org.bukkit.Location;

public record PlayerInput(double x, double y, double z, float yaw, float pitch, boolean onGround, boolean hasPos, boolean hasRot, long timestampPacket, int transactionAtReceive, int clientVersionOrdinal, boolean bedrock) {
    public static PlayerInput fromLocations(Location from, Location to, PlayerData data, long packetTime) {
        Location target = to != null ? to : from;
        double x = target != null ? target.getX() : 0.0;
        double y = target != null ? target.getY() : 0.0;
        double z = target != null ? target.getZ() : 0.0;
        float yaw = target != null ? target.getYaw() : 0.0f;
        float pitch = target != null ? target.getPitch() : 0.0f;
        boolean onGround = data != null && data.isClientOnGround();
        boolean bedrock = data != null && data.isBedrockPlayer();
        // The transaction defaults to 0 when data or its clock is absent; hasPos and hasRot are
        // always true and clientVersionOrdinal is always 0 on this path.
        int transaction = data != null && data.clock() != null ? data.clock().lastConfirmed() : 0;
        return new PlayerInput(x, y, z, yaw, pitch, onGround, true, true, packetTime, transaction, 0, bedrock);
    }
}
