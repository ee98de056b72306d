package anticheat;

/**
 * How strong the proof behind a check's flag is: HARD evidence may punish on its own, SOFT only adds weight.
 */
public enum Evidence {
    HARD,
    SOFT
}
