package anticheat;

/**
 * Why a prediction could not be protected: NONE when it was checked normally,
 * UNKNOWN_WORLD when the blocks around the player were not known.
 */
public enum ProtectionDomain {
    NONE,
    UNKNOWN_WORLD
}
