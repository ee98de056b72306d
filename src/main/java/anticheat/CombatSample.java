/*
 * Immutable record of one move's position, rotation and time, plus its sneak and swim state.
 */
package anticheat;

public record CombatSample(double x, double y, double z, float yaw, float pitch, long timestamp, boolean sneaking, boolean swimming) {
}
