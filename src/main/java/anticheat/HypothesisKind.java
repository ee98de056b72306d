package anticheat;

/**
 * Explanations HypothesisMixture weighs for a movement residual.
 */
public enum HypothesisKind {
    NORMAL,
    GHOST_BLOCK,
    KNOCKBACK,
    BEDROCK_QUANT,
    SKIP03,
    UNKNOWN_WORLD,
    VELOCITY_PENDING
}
