// Stand-in for Floodgate's org.geysermc.floodgate.util.InputMode (in-memory test server).
package org.geysermc.floodgate.util;

public enum InputMode {
    UNKNOWN, KEYBOARD_MOUSE, TOUCH, CONTROLLER, VR
}
