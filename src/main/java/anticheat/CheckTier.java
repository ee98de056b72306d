package anticheat;

/**
 * Kind of a check: plain heuristic, legacy movement heuristic, or prediction/simulation based.
 */
public enum CheckTier {
    HEURISTIC,
    LEGACY,
    SIMULATION
}
