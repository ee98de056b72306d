package anticheat;

import java.util.Locale;

/**
 * Input device of a Bedrock player, as reported by Floodgate or Geyser.
 */
public enum InputMode {
    KEYBOARD_MOUSE,
    CONTROLLER,
    TOUCH,
    UNKNOWN;

    /** Short lower-case label for log and alert lines. */
    public String tag() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Maps a Floodgate/Geyser input mode name onto ours; never null, UNKNOWN when it does not match.
     */
    public static InputMode parse(String raw) {
        if (raw == null) return UNKNOWN;
        String name = raw.trim().toUpperCase(Locale.ROOT);
        for (InputMode mode : values()) {
            if (mode.name().equals(name)) return mode;
        }
        if (name.contains("TOUCH")) return TOUCH;
        if (name.contains("CONTROLLER") || name.contains("GAMEPAD")) return CONTROLLER;
        if (name.contains("MOUSE") || name.contains("KEYBOARD")) return KEYBOARD_MOUSE;
        return UNKNOWN;
    }
}
