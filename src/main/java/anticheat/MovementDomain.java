package anticheat;

/**
 * Movement regime a {@link Check2} predictor handles.
 */
public enum MovementDomain {
    GROUND_AIR,
    ELYTRA,
    WATER,
    LAVA,
    RIPTIDE,
    VEHICLE
}
