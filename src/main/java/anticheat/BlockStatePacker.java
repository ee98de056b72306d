/*
 * Classifies Bukkit materials into coarse collision shapes. It packs a material, a shape and a
 * small state value into one int, and turns that int into axis-aligned collision boxes in world
 * coordinates. Shapes are guessed once per material from its enum name in the static initializer
 * and cached by ordinal. fromStateText refines shape and extra from a block-state string, but only
 * for materials flagged as needing state. The box methods, hasCollision and fluidLevel read
 * nothing but the packed int, so callers pack first and query afterwards; the cached tables are
 * written only during class initialization.
 */
package anticheat;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bukkit.Material;

/**
 * Holds no instance state; every method is static and either builds or decodes the packed int.
 */
public final class BlockStatePacker {
    /**
     * Shape codes live in bits 16-21 of a packed value. The highest, 45, fits the 6-bit field, so
     * new codes can go up to 63 before pack starts clamping them. TOP_SLAB and TRAPDOOR_OPEN are
     * never returned by name inference and appear only after fromStateText reads a state string.
     * NONE keeps the full unit cube in collisionBox.
     */
    public static final int NONE = 0, BOTTOM_SLAB = 1, TOP_SLAB = 2, CARPET = 3, SNOW = 4,
            HONEY = 5, SLIME = 6, WEB = 7, FENCE = 8, STAIR = 9, TRAPDOOR_CLOSED = 10,
            TRAPDOOR_OPEN = 11, BUBBLE = 12, PISTON = 13, GATE = 14, PATH = 15,
            WALL = 16, CHEST = 17, ENDER_CHEST = 18, ANVIL = 19, BED = 20,
            ENCHANTING_TABLE = 21, CAKE = 22, DAYLIGHT_DETECTOR = 23, LANTERN = 24, ROD = 25,
            CAULDRON = 26, COMPOSTER = 27, HOPPER = 28, LECTERN = 29, BELL = 30,
            CAMPFIRE = 31, SHULKER = 32, CHORUS = 33, PISTON_HEAD = 34, LADDER = 35,
            SCAFFOLDING = 36, POWDER_SNOW = 37, PANE = 38, DOOR = 39, PRESSURE_PLATE = 40,
            LILY = 41, END_PORTAL_FRAME = 42, COCOA = 43, SEA_PICKLE = 44, SOUL_SAND = 45;

    /**
     * Material.values() returns a new array on every call, so the ordinal-indexed copy is taken
     * once and shared by the caches and by fluidLevel.
     */
    private static final Material[] materials = Material.values();
    /**
     * Shape per ordinal, filled once; a byte is enough because every code is below 128.
     */
    private static final byte[] shapes = new byte[materials.length];
    /**
     * Whether fromStateText must parse the state string for this ordinal; false means the inferred
     * shape with extra 0 is the final result.
     */
    private static final boolean[] stateRequired = new boolean[materials.length];
    static {
        // Runs every name test once per material at class load, so later lookups are array reads
        // instead of repeated Base64 decoding and substring searches.
        for (int i = 0; i < materials.length; i++) {
            Material m = materials[i];
            byte shape = (byte) inferShapeFromName(m.name());
            shapes[i] = shape;
            // The freshly inferred shape is passed in because requiresStateByName decides mostly
            // by shape and looks at the name only for the remainder.
            stateRequired[i] = requiresStateByName(shape, m.name());
        }
    }

    private BlockStatePacker() {
    }

    // Layout: bits 0-15 material ordinal + 1, bits 16-21 shape, bits 22-31 extra state
    public static int pack(int materialOrdinal1Based, int shape, int extra) {
        // Material code 0 is reserved for no block, so any non-positive code yields 0 whatever
        // shape and extra are. Callers pass ordinal + 1, which is why fluidLevel subtracts one
        // before indexing.
        if (materialOrdinal1Based <= 0) {
            return 0;
        }
        // Shape and extra are clamped to their field widths of 6 and 10 bits rather than masked,
        // so an out-of-range value saturates instead of spilling into a neighbouring field.
        int s = Math.max(0, Math.min(63, shape));
        int e = Math.max(0, Math.min(1023, extra));
        // & binds tighter than |, so only the material is masked to 16 bits. Example: pack(10,
        // STAIR, 5) = 10 | 9 << 16 | 5 << 22 = 10 + 589824 + 20971520 = 21561354. An extra of 512
        // or more sets bit 31 and makes the int negative; shape and extra use >>> so they still
        // read back correctly.
        return materialOrdinal1Based & 0xFFFF | (s << 16) | (e << 22);
    }

    public static int materialCode(int packed) {
        // Returns ordinal + 1, or 0 for an empty value; subtract one before indexing the materials
        // array.
        return packed & 0xFFFF;
    }

    public static int shape(int packed) {
        // Reads bits 16-21: for the example above, 21561354 >>> 16 is 329, and 329 & 0x3F is 9,
        // STAIR.
        return (packed >>> 16) & 0x3F;
    }

    public static int extra(int packed) {
        // Reads bits 22-31: for the example above, 21561354 >>> 22 is 5.
        return (packed >>> 22) & 0x3FF;
    }

    public static int inferShape(Material mat) {
        // Null yields NONE instead of throwing.
        if (mat == null) {
            return NONE;
        }
        int ord = mat.ordinal();
        // The range check covers an ordinal outside the cached table; such a material is
        // classified by name on the spot and the result is not cached.
        if (ord >= 0 && ord < shapes.length) {
            return shapes[ord];
        }
        return inferShapeFromName(mat.name());
    }

    public static boolean requiresState(Material mat) {
        if (mat == null) {
            // Null needs no state, so fromStateText never parses text for it.
            return false;
        }
        int ord = mat.ordinal();
        if (ord >= 0 && ord < stateRequired.length) {
            return stateRequired[ord];
        }
        // The uncached path recomputes the shape first because requiresStateByName decides mostly
        // by shape.
        return requiresStateByName(inferShapeFromName(mat.name()), mat.name());
    }

    private static int inferShapeFromName(String n) {
        // Tests run in a fixed order and the first match returns, so a name that matches several
        // markers gets the earliest shape. Moving a test changes the result for every material it
        // overlaps. Only the bottom slab and closed trapdoor variants can come out of this method.
        if (n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))) {
            return BOTTOM_SLAB;
        }
        if (n.contains(new String(decryptString("")))) {
            return CARPET;
        }
        // The negated marker keeps names that also carry it from becoming SNOW; they fall through
        // to the later tests.
        if (n.contains(new String(decryptString(""))) && !n.contains(new String(decryptString("")))) {
            return SNOW;
        }
        if (n.contains(new String(decryptString("")))) {
            return HONEY;
        }
        if (n.contains(new String(decryptString("")))) {
            return SLIME;
        }
        if (n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))) {
            return WEB;
        }
        // WALL is tested before FENCE and rejects names holding any of six further markers; those
        // names fall through, possibly to FENCE or another shape below.
        if (n.contains(new String(decryptString(""))) && !n.contains(new String(decryptString(""))) &&
                !n.contains(new String(decryptString(""))) && !n.contains(new String(decryptString(""))) &&
                !n.contains(new String(decryptString(""))) && !n.contains(new String(decryptString(""))) &&
                !n.contains(new String(decryptString("")))) {
            return WALL;
        }
        if (n.contains(new String(decryptString("")))) {
            return FENCE;
        }
        if (n.contains(new String(decryptString("")))) {
            return STAIR;
        }
        if (n.contains(new String(decryptString("")))) {
            return TRAPDOOR_CLOSED;
        }
        if (n.contains(new String(decryptString("")))) {
            return BUBBLE;
        }
        // PISTON_HEAD is tested before PISTON so a name matching both markers gets the head shape.
        if (n.contains(new String(decryptString("")))) {
            return PISTON_HEAD;
        }
        if (n.contains(new String(decryptString("")))) {
            return PISTON;
        }
        if (n.contains(new String(decryptString("")))) {
            return SHULKER;
        }
        if (n.contains(new String(decryptString("")))) {
            return CHORUS;
        }
        if (n.contains(new String(decryptString("")))) {
            return LADDER;
        }
        if (n.contains(new String(decryptString("")))) {
            return SCAFFOLDING;
        }
        if (n.contains(new String(decryptString("")))) {
            return POWDER_SNOW;
        }
        if (n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))) {
            return PANE;
        }
        // DOOR rejects names with a second marker. Names that passed the earlier TRAPDOOR_CLOSED
        // test never reach this line at all.
        if (n.contains(new String(decryptString(""))) && !n.contains(new String(decryptString("")))) {
            return DOOR;
        }
        // Two routes lead to PRESSURE_PLATE: a name holding both markers here, or a name holding
        // the single marker tested next.
        if (n.contains(new String(decryptString(""))) && n.contains(new String(decryptString("")))) {
            return PRESSURE_PLATE;
        }
        if (n.contains(new String(decryptString("")))) {
            return PRESSURE_PLATE;
        }
        if (n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))) {
            return LILY;
        }
        if (n.contains(new String(decryptString("")))) {
            return END_PORTAL_FRAME;
        }
        if (n.contains(new String(decryptString("")))) {
            return COCOA;
        }
        if (n.contains(new String(decryptString("")))) {
            return SEA_PICKLE;
        }
        if (n.contains(new String(decryptString("")))) {
            return GATE;
        }
        if (n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))) {
            return PATH;
        }
        // CHEST, ENDER_CHEST and SOUL_SAND require an exact name, and BED accepts a suffix or one
        // exact name. Most other shapes accept a substring anywhere in the name.
        if (n.equals(new String(decryptString(""))) || n.equals(new String(decryptString("")))) {
            return CHEST;
        }
        if (n.equals(new String(decryptString("")))) {
            return ENDER_CHEST;
        }
        if (n.contains(new String(decryptString("")))) {
            return ANVIL;
        }
        if (n.endsWith(new String(decryptString(""))) || n.equals(new String(decryptString("")))) {
            return BED;
        }
        if (n.contains(new String(decryptString("")))) {
            return ENCHANTING_TABLE;
        }
        if (n.contains(new String(decryptString("")))) {
            return CAKE;
        }
        if (n.contains(new String(decryptString("")))) {
            return DAYLIGHT_DETECTOR;
        }
        if (n.contains(new String(decryptString("")))) {
            return LANTERN;
        }
        if (n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))) {
            return ROD;
        }
        if (n.contains(new String(decryptString("")))) {
            return CAULDRON;
        }
        if (n.contains(new String(decryptString("")))) {
            return COMPOSTER;
        }
        if (n.contains(new String(decryptString("")))) {
            return HOPPER;
        }
        if (n.contains(new String(decryptString("")))) {
            return LECTERN;
        }
        if (n.contains(new String(decryptString("")))) {
            return BELL;
        }
        if (n.contains(new String(decryptString("")))) {
            return CAMPFIRE;
        }
        if (n.equals(new String(decryptString("")))) {
            return SOUL_SAND;
        }
        // Anything unmatched is NONE, which collisionBox treats as a full cube.
        return NONE;
    }

    private static boolean requiresStateByName(int shape, String n) {
        // These eleven shapes, plus the six in the next test, always have their state text parsed
        // by fromStateText.
        if (shape == BOTTOM_SLAB || shape == SNOW || shape == STAIR || shape == TRAPDOOR_CLOSED || shape == GATE || shape == FENCE || shape == PANE || shape == DOOR || shape == WALL || shape == ANVIL || shape == LANTERN) {
            return true;
        }
        if (shape == PISTON || shape == PISTON_HEAD || shape == SHULKER || shape == LADDER || shape == CHORUS || shape == BUBBLE) {
            return true;
        }
        // Shapes outside the two lists need state only when the name passes this test. It has the
        // same contains-or-three-exact-names form as the level checks near the end of
        // fromStateText and in fluidLevel.
        return n.contains(new String(decryptString("")))
                || n.equals(new String(decryptString("")))
                || n.equals(new String(decryptString("")))
                || n.equals(new String(decryptString("")));
    }

    /**
     * Builds the packed value for a block from its material and raw state text. Every path ends in
     * pack, and a null material gives 0.
     */
    public static int fromStateText(Material mat, String stateText) {
        if (mat == null) {
            return 0;
        }
        int shape = inferShape(mat);
        // When the text is absent or the material needs no state, the cached shape stands and
        // extra is 0.
        if (stateText == null || !requiresState(mat)) {
            return pack(mat.ordinal() + 1, shape, 0);
        }
        int extra = 0;
        // Lowercased once so every state marker matches regardless of case. Material tests keep
        // using the enum name n unchanged.
        String s = stateText.toLowerCase();
        String n = mat.name();
        // The blocks that follow are independent ifs, not an else chain: a material matching
        // several keeps the shape and extra of the last one. For slab-like names, one marker pair
        // gives TOP_SLAB and a group of three gives BOTTOM_SLAB, or NONE, the full cube, when one
        // particular marker is present. With no marker the inferred shape stays.
        if (shape == BOTTOM_SLAB || shape == TOP_SLAB || n.contains(new String(decryptString(""))) || n.contains(new String(decryptString("")))) {
            if (s.contains(new String(decryptString("")))
                    || s.contains(new String(decryptString("")))) {
                shape = TOP_SLAB;
            } else if (s.contains(new String(decryptString("")))
                    || s.contains(new String(decryptString("")))
                    || s.contains(new String(decryptString("")))) {
                shape = s.contains(new String(decryptString(""))) ? NONE : BOTTOM_SLAB;
            }
        }
        if (n.contains(new String(decryptString(""))) && !n.contains(new String(decryptString("")))) {
            shape = SNOW;
            // The level is read as digits and clamped to 1..8. collisionBox multiplies it by
            // 0.125, so level 3 gives a box 0.375 tall and level 8 a full block.
            extra = parseLevelDigits(s);
        }
        if (n.contains(new String(decryptString("")))) {
            // Stair extra holds a facing index 0..3 in bits 0-1 and a half flag worth 4, which is
            // what collisionBoxes reads. Example: index 2 with the half marker gives extra 6, read
            // as top = true and facing = 2.
            shape = STAIR;
            extra = parseStageIndex(s);
            if (s.contains(new String(decryptString("")))) {
                extra += 4;
            }
        }
        if (n.contains(new String(decryptString("")))) {
            // The trapdoor keeps the same index in bits 0-1 and the top flag at 4. collisionBox
            // reads bit 4 only while closed and bits 0-1 only while open.
            boolean top = s.contains(new String(decryptString("")));
            boolean open = s.contains(new String(decryptString("")));
            shape = open ? TRAPDOOR_OPEN : TRAPDOOR_CLOSED;
            extra = parseStageIndex(s) | (top ? 4 : 0);
        }
        if (n.contains(new String(decryptString("")))) {
            shape = GATE;
            // Gate extra has the open flag in bit 0 and an axis index in bits 1-2. The & 3 folds
            // indexes 4 and 5 onto 0 and 1. Example: index 3, closed, gives extra 6, and
            // collisionBox reads f = 3, a bar narrowed in Z.
            extra = s.contains(new String(decryptString(""))) ? 1 : 0;
            int axis = parseAxisIndex(s);
            extra |= (axis & 3) << 1;
        }
        // && binds tighter than ||, so this block runs when the shape is already FENCE or the name
        // passes the marker-and-exclusion test. The connection flags 2, 4, 8 and 16 are read by
        // collisionBoxes as north, south, east and west; bit 0 stays clear for fences.
        if (shape == FENCE || n.contains(new String(decryptString("")))
                && !n.contains(new String(decryptString("")))) {
            shape = FENCE;
            int bits = 0;
            bits |= s.contains(new String(decryptString(""))) ? 2 : 0;
            bits |= s.contains(new String(decryptString(""))) ? 4 : 0;
            bits |= s.contains(new String(decryptString(""))) ? 8 : 0;
            bits |= s.contains(new String(decryptString(""))) ? 16 : 0;
            extra = bits;
        }
        if (n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))) {
            // Panes store the same four connection flags as fences.
            shape = PANE;
            int bits = 0;
            bits |= s.contains(new String(decryptString(""))) ? 2 : 0;
            bits |= s.contains(new String(decryptString(""))) ? 4 : 0;
            bits |= s.contains(new String(decryptString(""))) ? 8 : 0;
            bits |= s.contains(new String(decryptString(""))) ? 16 : 0;
            extra = bits;
        }
        if (n.contains(new String(decryptString(""))) && !n.contains(new String(decryptString("")))) {
            shape = DOOR;
            // Door extra starts with the axis index 0..5 in bits 0-2 and may add flags 16 and 32.
            // Both box methods read 16 as open and do not read 32.
            int bits = parseAxisIndex(s);
            if (s.contains(new String(decryptString("")))) {
                bits |= 16;
            }
            if (s.contains(new String(decryptString("")))) {
                bits |= 32;
            }
            extra = bits;
        }
        // Same precedence as the fence test. Bit 0 is the up flag. Each of bits 1-4 is set when
        // any of its three markers is present, and collisionBoxes draws those bits as the north,
        // south, east and west arms.
        if (shape == WALL || n.contains(new String(decryptString("")))
                && !n.contains(new String(decryptString("")))
                && !n.contains(new String(decryptString("")))
                && !n.contains(new String(decryptString("")))
                && !n.contains(new String(decryptString("")))
                && !n.contains(new String(decryptString("")))
                && !n.contains(new String(decryptString("")))) {
            shape = WALL;
            int bits = 0;
            bits |= s.contains(new String(decryptString(""))) ? 1 : 0;
            bits |= s.contains(new String(decryptString("")))
                    || s.contains(new String(decryptString("")))
                    || s.contains(new String(decryptString(""))) ? 2 : 0;
            bits |= s.contains(new String(decryptString("")))
                    || s.contains(new String(decryptString("")))
                    || s.contains(new String(decryptString(""))) ? 4 : 0;
            bits |= s.contains(new String(decryptString("")))
                    || s.contains(new String(decryptString("")))
                    || s.contains(new String(decryptString(""))) ? 8 : 0;
            bits |= s.contains(new String(decryptString("")))
                    || s.contains(new String(decryptString("")))
                    || s.contains(new String(decryptString(""))) ? 16 : 0;
            extra = bits;
        }
        if (shape == ANVIL || n.contains(new String(decryptString("")))) {
            shape = ANVIL;
            // Anvil extra holds the stage index, but collisionBox gives every anvil the same box.
            extra = parseStageIndex(s);
        }
        if (shape == LANTERN || n.contains(new String(decryptString("")))) {
            shape = LANTERN;
            // Flag 1 selects the raised lantern box in collisionBox.
            extra = s.contains(new String(decryptString(""))) ? 1 : 0;
        }
        if (n.contains(new String(decryptString("")))) {
            if (n.contains(new String(decryptString("")))) {
                shape = PISTON_HEAD;
            } else {
                shape = PISTON;
            }
            // Pistons and heads store the axis index 0..5 in bits 0-2. Flag 8, set by either of
            // two markers, marks an extended piston, which collisionBox trims by a quarter block
            // on the face side. Example: index 1 with flag 8 gives extra 9 and a box from by +
            // 0.25 to by + 1.
            extra = parseAxisIndex(s);
            if (s.contains(new String(decryptString(""))) || s.contains(new String(decryptString("")))) {
                extra |= 8;
            }
        }
        if (n.contains(new String(decryptString("")))) {
            shape = SHULKER;
            extra = parseAxisIndex(s);
        }
        if (n.contains(new String(decryptString("")))) {
            // Ladder extra keeps the full index, but collisionBox reads only extra & 3, so indexes
            // 4 and 5 share the boxes of 0 and 1.
            shape = LADDER;
            extra = parseAxisIndex(s);
        }
        if (n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))) {
            shape = CHORUS;
            int bits = 0;
            // Six independent flags, 1 through 32; each adds one arm box around the central cube
            // in collisionBoxes.
            bits |= s.contains(new String(decryptString(""))) ? 1 : 0;
            if (s.contains(new String(decryptString("")))) {
                bits |= 2;
            }
            bits |= s.contains(new String(decryptString(""))) ? 4 : 0;
            bits |= s.contains(new String(decryptString(""))) ? 8 : 0;
            bits |= s.contains(new String(decryptString(""))) ? 16 : 0;
            bits |= s.contains(new String(decryptString(""))) ? 32 : 0;
            extra = bits;
        }
        if (n.contains(new String(decryptString("")))
                || n.contains(new String(decryptString("")))) {
            shape = BUBBLE;
            // Bubble extra is 1 or 2 for two markers and stays 0 otherwise; collisionBox flattens
            // bubbles regardless, and hasCollision reports none.
            if (s.contains(new String(decryptString("")))) {
                extra = 1;
            } else if (s.contains(new String(decryptString("")))) {
                extra = 2;
            }
        }
        // For level-carrying names the parsed value 0..15 replaces extra after all the blocks
        // above have run, without changing shape.
        if (n.contains(new String(decryptString(""))) || n.equals(new String(decryptString("")))
                || n.equals(new String(decryptString("")))
                || n.equals(new String(decryptString(""))))
            extra = parsePowerLevel(s);
        // The material code is ordinal + 1, so 0 keeps meaning no block.
        return pack(mat.ordinal() + 1, shape, extra);
    }

    public static int fluidLevel(int packed) {
        // Non-positive packed values, including the empty value 0, report -1.
        if (packed <= 0) {
            return -1;
        }
        int code = materialCode(packed) - 1;
        Material[] values = materials;
        // Guards against a code that does not index a material in the cached array.
        if (code < 0 || code >= values.length) {
            return -1;
        }
        String n = values[code].name();
        // Only names passing this test carry a level; every other material reports -1 even if its
        // extra is non-zero.
        if (!(n.contains(new String(decryptString(""))) || n.equals(new String(decryptString("")))
                || n.equals(new String(decryptString("")))
                || n.equals(new String(decryptString(""))))) {
            return -1;
        }
        // Clamped to 0..15, the same range parsePowerLevel produces.
        return Math.max(0, Math.min(15, extra(packed)));
    }

    private static int parsePowerLevel(String s) {
        if (s == null) {
            return 0;
        }
        // Digits are read starting six characters after the position where the marker begins.
        int idx = s.indexOf(new String(decryptString("")));
        if (idx < 0)
            return 0;
        int i = idx + 5 + 1;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Accepts only ASCII '0' to '9' (48 to 57) and stops at the first other character.
            if (c < 48) {
                break;
            }
            if (c > 57) {
                break;
            }
            i++;
        }
        // No digits after the marker means level 0.
        if (idx + 5 + 1 == i) {
            return 0;
        }
        try {
            // Example: digits 12 give 12, while 20 clamps to 15. A run too long for an int throws
            // NumberFormatException and falls back to 0.
            return Math.max(0, Math.min(15, Integer.parseInt(s.substring(idx + 5 + 1, i))));
        } catch (NumberFormatException ignored) {
        }
        return 0;
    }

    public static double[] collisionBox(int packed, int bx, int by, int bz) {
        // Returns {minX, minY, minZ, maxX, maxY, maxZ} in world coordinates. It starts from the
        // full cube at (bx, by, bz) and moves faces inward per shape, so NONE and any unlisted
        // shape keep the full cube. Multi-part shapes get only one box here; collisionBoxes gives
        // all of them.
        int shape = shape(packed);
        int extra = extra(packed);
        double minX = bx;
        double minY = by;
        double minZ = bz;
        double maxX = bx + 1.0D;
        double maxY = by + 1.0D;
        double maxZ = bz + 1.0D;
        switch (shape) {
            case BOTTOM_SLAB:
                maxY = by + 0.5D;
                break;
            case TOP_SLAB:
                minY = by + 0.5D;
                break;
            case CARPET:
                maxY = by + 0.0625D;
                break;
            case SNOW:
                // Snow height is extra eighths with a floor of one eighth, so extra 0 still gives
                // 0.125.
                maxY = by + Math.max(0.125D, extra * 0.125D);
                break;
            case WEB:
            // Web and bubble collapse to zero height instead of vanishing; hasCollision is the
            // method that reports them as passable.
            case BUBBLE:
                maxY = by + 0.0D;
                break;
            case FENCE:
                minX = bx + 0.375D;
                maxX = bx + 0.625D;
                minZ = bz + 0.375D;
                maxZ = bz + 0.625D;
                // Fence, wall and closed-gate boxes reach 1.5, half a block above the cube.
                maxY = by + 1.5D;
                break;
            case STAIR:
                // Stairs delegate to collisionBoxes and return its first entry, the half-block
                // base without the step.
                return collisionBoxes(packed, bx, by, bz)[0];
            case TRAPDOOR_CLOSED: {
                // A closed trapdoor is a 0.1875-thick slab at the bottom, or at the top when flag
                // 4 is set.
                boolean top = (extra & 4) != 0;
                if (top) {
                    minY = by + 0.8125D;
                    maxY = by + 1.0D;
                    break;
                }
                minY = by;
                maxY = by + 0.1875D;
                break;
            }
            case TRAPDOOR_OPEN:
                maxY = by + 1.0D;
                // Index 1 hugs the low X face, 2 the high Z face, 3 the low Z face, and 0 or
                // anything else the high X face; the panel is 0.1875 thick.
                switch (extra & 3) {
                    case 1:
                        maxX = bx + 0.1875D;
                        break;
                    case 2:
                        minZ = bz + 0.8125D;
                        break;
                    case 3:
                        maxZ = bz + 0.1875D;
                        break;
                    default:
                        minX = bx + 0.8125D;
                        break;
                }
                break;
            case PISTON: {
                // A retracted piston, flag 8 clear, keeps the full cube.
                boolean extended = (extra & 0x8) != 0;
                int face = extra & 0x7;
                if (extended)
                    switch (face) {
                        case 0:
                            maxY = by + 0.75D;
                            break;
                        case 1:
                            minY = by + 0.25D;
                            break;
                        case 2:
                            maxZ = bz + 0.75D;
                            break;
                        case 3:
                            minZ = bz + 0.25D;
                            break;
                        case 4:
                            maxX = bx + 0.75D;
                            break;
                        default:
                            minX = bx + 0.25D;
                            break;
                    }
                break;
            }
            case GATE: {
                boolean open = (extra & 0x1) != 0;
                // >> binds tighter than &, so f is (extra >> 1) & 3, the axis index written by
                // fromStateText.
                int f = extra >> 1 & 0x3;
                if (open) {
                    // An open gate has zero height.
                    maxY = by;
                    break;
                }
                maxY = by + 1.5D;
                // Axis 2 or 3 narrows the bar in Z; any other axis narrows it in X.
                if (f == 2 || f == 3) {
                    minZ = bz + 0.375D;
                    maxZ = bz + 0.625D;
                    break;
                }
                minX = bx + 0.375D;
                maxX = bx + 0.625D;
                break;
            }
            case PATH:
                maxY = by + 0.9375D;
                break;
            case WALL:
                minX = bx + 0.25D;
                maxX = bx + 0.75D;
                minZ = bz + 0.25D;
                maxZ = bz + 0.75D;
                maxY = by + 1.5D;
                break;
            case CHEST:
            case ENDER_CHEST:
                minX = bx + 0.0625D;
                maxX = bx + 0.9375D;
                minZ = bz + 0.0625D;
                maxZ = bz + 0.9375D;
                maxY = by + 0.875D;
                break;
            case ANVIL:
                minX = bx + 0.125D;
                maxX = bx + 0.875D;
                minZ = bz + 0.125D;
                maxZ = bz + 0.875D;
                maxY = by + 1.0D;
                break;
            case BED:
                maxY = by + 0.5625D;
                break;
            case ENCHANTING_TABLE:
                maxY = by + 0.75D;
                break;
            case CAKE:
                minX = bx + 0.0625D;
                maxX = bx + 0.9375D;
                minZ = bz + 0.0625D;
                maxZ = bz + 0.9375D;
                maxY = by + 0.4375D;
                break;
            case DAYLIGHT_DETECTOR:
                maxY = by + 0.375D;
                break;
            case LANTERN:
                minX = bx + 0.3125D;
                maxX = bx + 0.6875D;
                minZ = bz + 0.3125D;
                maxZ = bz + 0.6875D;
                // With flag 1 the box spans by + 0.125 to by + 0.6875; without it, by to by +
                // 0.5625.
                if ((extra & 1) != 0) {
                    minY = by + 0.125D;
                    maxY = by + 0.6875D;
                    break;
                }
                minY = by;
                maxY = by + 0.5625D;
                break;
            case ROD:
                minX = bx + 0.375D;
                maxX = bx + 0.625D;
                minZ = bz + 0.375D;
                maxZ = bz + 0.625D;
                maxY = by + 1.0D;
                break;
            case LECTERN:
                maxY = by + 0.875D;
                break;
            case BELL:
                minX = bx + 0.125D;
                maxX = bx + 0.875D;
                minZ = bz + 0.125D;
                maxZ = bz + 0.875D;
                maxY = by + 0.75D;
                break;
            case CAMPFIRE:
                maxY = by + 0.4375D;
                break;
            case SHULKER:
                maxY = by + 1.0D;
                break;
            case CHORUS:
                minX = bx + 0.1875D;
                maxX = bx + 0.8125D;
                minZ = bz + 0.1875D;
                maxZ = bz + 0.8125D;
                maxY = by + 1.0D;
                break;
            case PISTON_HEAD:
                // The head is a quarter-block plate against one face: 0 bottom, 1 top, 2 low Z, 3
                // high Z, 4 low X, anything else high X.
                switch (extra & 0x7) {
                    case 0:
                        minY = by;
                        maxY = by + 1.0D;
                        minX = bx + 0.0D;
                        maxX = bx + 1.0D;
                        minZ = bz + 0.0D;
                        maxZ = bz + 1.0D;
                        maxY = by + 0.25D;
                        break;
                    case 1:
                        minY = by + 0.75D;
                        maxY = by + 1.0D;
                        break;
                    case 2:
                        maxZ = bz + 0.25D;
                        break;
                    case 3:
                        minZ = bz + 0.75D;
                        break;
                    case 4:
                        maxX = bx + 0.25D;
                        break;
                    default:
                        minX = bx + 0.75D;
                        break;
                }
                break;
            case LADDER:
                maxY = by + 1.0D;
                switch (extra & 3) {
                    case 1:
                        maxX = bx + 0.1875D;
                        break;
                    case 2:
                        minZ = bz + 0.8125D;
                        break;
                    case 3:
                        maxZ = bz + 0.1875D;
                        break;
                    default:
                        minX = bx + 0.8125D;
                        break;
                }
                break;
            case SCAFFOLDING:
                // The single-box view keeps only the 0.125 floor; collisionBoxes adds the corner
                // posts.
                minY = by + 0.0D;
                maxY = by + 0.125D;
                minX = bx + 0.0D;
                maxX = bx + 1.0D;
                minZ = bz + 0.0D;
                maxZ = bz + 1.0D;
                break;
            case POWDER_SNOW:
                maxY = by + 1.0D;
                break;
            case PANE:
                // A pane keeps full height as a 0.125-wide post; its connections appear only in
                // collisionBoxes.
                minX = bx + 0.4375D;
                maxX = bx + 0.5625D;
                minZ = bz + 0.4375D;
                maxZ = bz + 0.5625D;
                break;
            case DOOR: {
                // A closed door lies on one face by facing: 2 low Z, 3 high Z, 4 low X, else high
                // X. An open door moves to the perpendicular face, so facing 2 becomes low X. The
                // panel is 0.1875 thick and one block tall.
                boolean open = (extra & 0x10) != 0;
                int facing = extra & 0x7;
                if (!open) {
                    switch (facing) {
                        case 2:
                            maxZ = bz + 0.1875D;
                            break;
                        case 3:
                            minZ = bz + 0.8125D;
                            break;
                        case 4:
                            maxX = bx + 0.1875D;
                            break;
                        default:
                            minX = bx + 0.8125D;
                            break;
                    }
                    break;
                }
                switch (facing) {
                    case 2:
                        maxX = bx + 0.1875D;
                        break;
                    case 3:
                        minX = bx + 0.8125D;
                        break;
                    case 4:
                        maxZ = bz + 0.1875D;
                        break;
                    default:
                        minZ = bz + 0.8125D;
                        break;
                }
                break;
            }
            case PRESSURE_PLATE:
                maxY = by + 0.0625D;
                break;
            case LILY:
                maxY = by + 0.09375D;
                break;
            case END_PORTAL_FRAME:
                maxY = by + 0.8125D;
                break;
            case COCOA:
                minX = bx + 0.375D;
                maxX = bx + 0.625D;
                minZ = bz + 0.375D;
                maxZ = bz + 0.625D;
                maxY = by + 0.75D;
                break;
            case SEA_PICKLE:
                minX = bx + 0.375D;
                maxX = bx + 0.625D;
                minZ = bz + 0.375D;
                maxZ = bz + 0.625D;
                maxY = by + 0.375D;
                break;
            case SOUL_SAND:
                maxY = by + 0.875D;
                break;
            default:
                break;
        }
        return new double[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    public static double[][] collisionBoxes(int packed, int bx, int by, int bz) {
        // Returns one six-value array per part, in the collisionBox layout, so gaps between parts
        // such as fence arms stay open. Shapes with a single part get one box from collisionBox.
        int shape = shape(packed);
        if (shape == SCAFFOLDING) {
            List<double[]> list = new ArrayList<>(2);
            // A 0.125 floor plate plus four 0.125-square corner posts rising from the floor top to
            // the block top, five boxes in all; the list grows past its initial capacity of 2.
            list.add(new double[]{bx, by, bz, bx + 1.0D, by + 0.125D, bz + 1.0D});
            list.add(new double[]{bx + 0.0D, by + 0.125D, bz + 0.0D, bx + 0.125D, by + 1.0D, bz + 0.125D});
            list.add(new double[]{bx + 0.875D, by + 0.125D, bz + 0.0D, bx + 1.0D, by + 1.0D, bz + 0.125D});
            list.add(new double[]{bx + 0.0D, by + 0.125D, bz + 0.875D, bx + 0.125D, by + 1.0D, bz + 1.0D});
            list.add(new double[]{bx + 0.875D, by + 0.125D, bz + 0.875D, bx + 1.0D, by + 1.0D, bz + 1.0D});
            return list.toArray(new double[0][]);
        }
        // Fence, wall and pane skip to the connection code at the end of the method; every other
        // shape is handled inside this block.
        if (shape != FENCE && shape != WALL && shape != PANE) {
            if (shape == CHORUS) {
                int extra = extra(packed);
                List<double[]> boxes = new ArrayList<double[]>(7);
                // The core cube spans 0.1875..0.8125 on all axes. Flags 1, 2, 4, 8, 16 and 32 add
                // arms toward low Z, high X, high Z, low X, top and bottom.
                boxes.add(new double[]{bx + 0.1875D, by + 0.1875D, bz + 0.1875D, bx + 0.8125D,
                        by + 0.8125D, bz + 0.8125D});
                if ((extra & 0x1) != 0)
                    boxes.add(new double[]{bx + 0.1875D, by + 0.1875D, bz, bx + 0.8125D,
                            by + 0.8125D, bz + 0.1875D});
                if ((extra & 0x2) != 0)
                    boxes.add(new double[]{bx + 0.8125D, by + 0.1875D, bz + 0.1875D, bx + 1.0D,
                            by + 0.8125D, bz + 0.8125D});
                if ((extra & 0x4) != 0)
                    boxes.add(new double[]{bx + 0.1875D, by + 0.1875D, bz + 0.8125D, bx + 0.8125D,
                            by + 0.8125D, bz + 1.0D});
                if ((extra & 0x8) != 0)
                    boxes.add(new double[]{bx, by + 0.1875D, bz + 0.1875D, bx + 0.1875D,
                            by + 0.8125D, bz + 0.8125D});
                if ((extra & 0x10) != 0)
                    boxes.add(new double[]{bx + 0.1875D, by + 0.8125D, bz + 0.1875D, bx + 0.8125D,
                            by + 1.0D, bz + 0.8125D});
                if ((extra & 0x20) != 0)
                    boxes.add(new double[]{bx + 0.1875D, by, bz + 0.1875D, bx + 0.8125D,
                            by + 0.1875D, bz + 0.8125D});
                return boxes.toArray(new double[0][]);
            }
            if (shape == STAIR) {
                int extra = extra(packed);
                boolean top = (extra & 4) != 0;
                int facing = extra & 3;
                // The base fills the half chosen by flag 4, the upper when set. The step fills the
                // other half over one side: facing 1 low X, 2 high Z, 3 low Z, else high X.
                // Example: extra 0 gives a bottom base plus a step over x 0.5..1, y 0.5..1.
                double[] base = top
                        ? new double[]{bx, by + 0.5D, bz, bx + 1.0D, by + 1.0D, bz + 1.0D} : new double[]{bx,
                        by, bz, bx + 1.0D, by + 0.5D,
                        bz + 1.0D};
                double[] step;
                switch (facing) {
                    case 1:
                        step = top ? new double[]{bx, by, bz, bx + 0.5D, by + 0.5D, bz + 1.0D} : new double[]{
                                bx, by + 0.5D, bz, bx + 0.5D, by + 1.0D, bz + 1.0D};
                        break;
                    case 2:
                        step = top ? new double[]{bx, by, bz + 0.5D, bx + 1.0D, by + 0.5D, bz + 1.0D} : new double[]{
                                bx, by + 0.5D, bz + 0.5D, bx + 1.0D, by + 1.0D, bz + 1.0D};
                        break;
                    case 3:
                        step = top ? new double[]{bx, by, bz, bx + 1.0D, by + 0.5D, bz + 0.5D} : new double[]{
                                bx, by + 0.5D, bz, bx + 1.0D, by + 1.0D, bz + 0.5D};
                        break;
                    default:
                        step = top ? new double[]{bx + 0.5D, by, bz, bx + 1.0D, by + 0.5D, bz + 1.0D} : new double[]{
                                bx + 0.5D, by + 0.5D, bz, bx + 1.0D, by + 1.0D, bz + 1.0D};
                        break;
                }
                return new double[][]{base, step};
            }
            if (shape == SCAFFOLDING) {
                return new double[][]{{bx, by, bz, bx + 1.0D, by + 0.125D, bz + 1.0D}, {bx + 0.0D,
                        by, bz + 0.0D, bx + 0.125D, by + 1.0D, bz + 0.125D}, {bx + 0.875D, by, bz + 0.0D,
                        bx + 1.0D, by + 1.0D, bz + 0.125D}, {bx + 0.0D, by, bz + 0.875D, bx + 0.125D,
                        by + 1.0D, bz + 1.0D}, {bx + 0.875D, by, bz + 0.875D, bx + 1.0D, by + 1.0D,
                        bz + 1.0D}};
            }
            // Door boxes match collisionBox's door case: one full-height panel 0.1875 thick,
            // rotated to the perpendicular face when open.
            if (shape == DOOR) {
                int extra = extra(packed);
                boolean open = (extra & 0x10) != 0;
                int face = extra & 0x7;
                if (!open) {
                    switch (face) {
                        case 2:
                            return new double[][]{{bx, by, bz, bx + 1.0D, by + 1.0D, bz + 0.1875D}};
                        case 3:
                            return new double[][]{{bx, by, bz + 0.8125D, bx + 1.0D, by + 1.0D, bz + 1.0D}};
                        case 4:
                            return new double[][]{{bx, by, bz, bx + 0.1875D, by + 1.0D, bz + 1.0D}};
                        default:
                            return new double[][]{{bx + 0.8125D, by, bz, bx + 1.0D, by + 1.0D, bz + 1.0D}};
                    }
                }
                switch (face) {
                    case 2:
                        return new double[][]{{bx, by, bz, bx + 0.1875D, by + 1.0D, bz + 1.0D}};
                    case 3:
                        return new double[][]{{bx + 0.8125D, by, bz, bx + 1.0D, by + 1.0D, bz + 1.0D}};
                    case 4:
                        return new double[][]{{bx, by, bz, bx + 1.0D, by + 1.0D, bz + 0.1875D}};
                    default:
                        return new double[][]{{bx, by, bz + 0.8125D, bx + 1.0D, by + 1.0D, bz + 1.0D}};
                }
            }
            if (shape == PANE) {
                int extra = extra(packed);
                List<double[]> list2 = new ArrayList<>(4);
                if (extra == 0) {
                    list2.add(new double[]{bx + 0.4375D, by, bz + 0.4375D, bx + 0.5625D, by + 1.0D,
                            bz + 0.5625D});
                } else {
                    if ((extra & 0x2) != 0)
                        list2.add(new double[]{bx + 0.4375D, by, bz, bx + 0.5625D, by + 1.0D,
                                bz + 0.5D});
                    if ((extra & 0x4) != 0)
                        list2.add(new double[]{bx + 0.4375D, by, bz + 0.5D, bx + 0.5625D, by + 1.0D,
                                bz + 1.0D});
                    if ((extra & 0x8) != 0)
                        list2.add(new double[]{bx + 0.5D, by, bz + 0.4375D, bx + 1.0D, by + 1.0D,
                                bz + 0.5625D});
                    if ((extra & 0x10) != 0)
                        list2.add(new double[]{bx, by, bz + 0.4375D, bx + 0.5D, by + 1.0D,
                                bz + 0.5625D});
                }
                return list2.toArray(new double[0][]);
            }
            if (shape == FENCE) {
                int extra = extra(packed);
                double[] center = {bx + 0.375D, by, bz + 0.375D, bx + 0.625D, by + 1.5D, bz + 0.625D};
                if (extra == 0)
                    return new double[][]{center};
                List<double[]> list2 = new ArrayList<>(5);
                list2.add(center);
                if ((extra & 0x2) != 0)
                    list2.add(new double[]{bx + 0.375D, by, bz, bx + 0.625D, by + 1.5D,
                            bz + 0.375D});
                if ((extra & 0x4) != 0)
                    list2.add(new double[]{bx + 0.375D, by, bz + 0.625D, bx + 0.625D, by + 1.5D,
                            bz + 1.0D});
                if ((extra & 0x8) != 0)
                    list2.add(new double[]{bx + 0.625D, by, bz + 0.375D, bx + 1.0D, by + 1.5D,
                            bz + 0.625D});
                if ((extra & 0x10) != 0)
                    list2.add(new double[]{bx, by, bz + 0.375D, bx + 0.375D, by + 1.5D,
                            bz + 0.625D});
                return list2.toArray(new double[0][]);
            }
            if (shape == WALL) {
                int extra = extra(packed);
                boolean hasPost = ((extra & 0x1) != 0) || (extra == 0);
                double postTop = hasPost ? (by + 1.5D) : (by + 0.8125D);
                double[] center = {bx + 0.25D, by, bz + 0.25D, bx + 0.75D, postTop, bz + 0.75D};
                if (extra == 0)
                    return new double[][]{center};
                List<double[]> list2 = new ArrayList<>(5);
                list2.add(center);
                if ((extra & 0x2) != 0)
                    list2.add(new double[]{bx + 0.25D, by, bz, bx + 0.75D, by + 1.5D,
                            bz + 0.25D});
                if ((extra & 0x4) != 0)
                    list2.add(new double[]{bx + 0.25D, by, bz + 0.75D, bx + 0.75D, by + 1.5D,
                            bz + 1.0D});
                if ((extra & 0x8) != 0)
                    list2.add(new double[]{bx + 0.75D, by, bz + 0.25D, bx + 1.0D, by + 1.5D,
                            bz + 0.75D});
                if ((extra & 0x10) != 0)
                    list2.add(new double[]{bx, by, bz + 0.25D, bx + 0.25D, by + 1.5D,
                            bz + 0.75D});
                return list2.toArray(new double[0][]);
            }
            // Every remaining single-part shape reuses collisionBox.
            return new double[][]{collisionBox(packed, bx, by, bz)};
        }
        // The bit meanings follow what fromStateText writes: 1 up, 2 north, 4 south, 8 east, 16
        // west.
        int extra = extra(packed);
        boolean up = (extra & 0x1) != 0;
        boolean north = (extra & 0x2) != 0;
        boolean south = (extra & 0x4) != 0;
        boolean east = (extra & 0x8) != 0;
        boolean west = (extra & 0x10) != 0;
        // walls show a post when raised or unconnected, fences always, panes only when unconnected
        boolean post = shape == WALL ? up || !north && !east && !south && !west : true;
        if (shape == PANE) {
            post = !north && !east && !south && !west;
        }
        // Fence pieces are 0.25 wide and 1.5 tall, wall pieces 0.5 wide and 1.5 tall, pane pieces
        // 0.125 wide and one block tall. Each arm runs from the post edge to the block face.
        // Example: a fence with extra 10, north plus east, yields the post, an arm over z 0..0.375
        // and an arm over x 0.625..1.
        List<double[]> list2 = new ArrayList<>(5);
        if (shape == FENCE) {
            if (post)
                list2.add(new double[]{bx + 0.375D, by, bz + 0.375D, bx + 0.625D, by + 1.5D,
                        bz + 0.625D});
            if (north)
                list2.add(new double[]{bx + 0.375D, by, bz, bx + 0.625D, by + 1.5D, bz + 0.375D});
            if (south)
                list2.add(new double[]{bx + 0.375D, by, bz + 0.625D, bx + 0.625D, by + 1.5D, bz + 1.0D});
            if (west)
                list2.add(new double[]{bx, by, bz + 0.375D, bx + 0.375D, by + 1.5D, bz + 0.625D});
            if (east)
                list2.add(new double[]{bx + 0.625D, by, bz + 0.375D, bx + 1.0D, by + 1.5D,
                        bz + 0.625D});
        } else if (shape == WALL) {
            if (post)
                list2.add(new double[]{bx + 0.25D, by, bz + 0.25D, bx + 0.75D, by + 1.5D,
                        bz + 0.75D});
            if (north)
                list2.add(new double[]{bx + 0.25D, by, bz, bx + 0.75D, by + 1.5D, bz + 0.25D});
            if (south)
                list2.add(new double[]{bx + 0.25D, by, bz + 0.75D, bx + 0.75D, by + 1.5D,
                        bz + 1.0D});
            if (west)
                list2.add(new double[]{bx, by, bz + 0.25D, bx + 0.25D, by + 1.5D, bz + 0.75D});
            if (east)
                list2.add(new double[]{bx + 0.75D, by, bz + 0.25D, bx + 1.0D, by + 1.5D,
                        bz + 0.75D});
        } else {
            if (post)
                list2.add(new double[]{bx + 0.4375D, by, bz + 0.4375D, bx + 0.5625D, by + 1.0D,
                        bz + 0.5625D});
            if (north)
                list2.add(new double[]{bx + 0.4375D, by, bz, bx + 0.5625D, by + 1.0D,
                        bz + 0.4375D});
            if (south)
                list2.add(new double[]{bx + 0.4375D, by, bz + 0.5625D, bx + 0.5625D, by + 1.0D,
                        bz + 1.0D});
            if (west)
                list2.add(new double[]{bx, by, bz + 0.4375D, bx + 0.4375D, by + 1.0D,
                        bz + 0.5625D});
            if (east)
                list2.add(new double[]{bx + 0.5625D, by, bz + 0.4375D, bx + 1.0D, by + 1.0D,
                        bz + 0.5625D});
        }
        // Falls back to the single-box view if no part was added.
        if (list2.isEmpty())
            list2.add(collisionBox(packed, bx, by, bz));
        return list2.toArray(new double[0][]);
    }

    public static boolean hasCollision(int packed) {
        // Only web, bubble and powder snow report no collision; every other shape, NONE included,
        // does.
        int shape = shape(packed);
        return !(shape == WEB || shape == BUBBLE || shape == POWDER_SNOW);
    }

    private static int parseAxisIndex(String s) {
        // Null text gives 5, the same index as when no marker is found.
        if (s == null) {
            return 5;
        }
        // Markers are tried in a fixed order and the first one present decides, so text containing
        // several gets the lowest matching index.
        if (s.contains(new String(decryptString("")))) {
            return 0;
        }
        if (s.contains(new String(decryptString("")))) {
            return 1;
        }
        if (s.contains(new String(decryptString("")))) {
            return 2;
        }
        if (s.contains(new String(decryptString("")))) {
            return 3;
        }
        if (s.contains(new String(decryptString("")))) {
            return 4;
        }
        if (s.contains(new String(decryptString("")))) {
            return 5;
        }
        return 5;
    }

    private static int parseStageIndex(String s) {
        // No null check is needed: the only callers are in fromStateText, after its null test, and
        // pass the lowercased text.
        if (s.contains(new String(decryptString("")))) {
            return 1;
        }
        if (s.contains(new String(decryptString("")))) {
            return 2;
        }
        if (s.contains(new String(decryptString("")))) {
            return 3;
        }
        return 0;
    }

    private static int parseLevelDigits(String s) {
        // Digits start seven characters after the marker begins. A missing marker or missing
        // digits gives 1, the thinnest snow.
        int idx = s.indexOf(new String(decryptString("")));
        if (idx < 0) {
            return 1;
        }
        int i = idx + 7;
        // Character.isDigit also accepts non-ASCII digits, and Integer.parseInt reads those too.
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        if (idx + 7 == i) {
            return 1;
        }
        try {
            // Clamped to 1..8 so the snow height in collisionBox stays between 0.125 and 1.
            return Math.max(1, Math.min(8, Integer.parseInt(s.substring(idx + 7, i))));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    private static byte[] decryptString(String base64) {
        // Each call decodes afresh, which is why the static caches matter for repeated material
        // lookups.
        byte[] data = Base64.getDecoder().decode(base64);
        // placeholder XOR key
        byte[] key = new byte[16];
        // Each decoded byte is XORed with key[i % 16], so the key repeats every 16 bytes. The
        // decoded array is changed in place and returned.
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (data[i] ^ key[i % 16]);
        return data;
    }
}
