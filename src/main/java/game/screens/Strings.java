package game.screens;

/**
 * The game's constants: level layouts and times, the frame rectangles cut from the images, the
 * wipe timings and the texts.
 *
 * Texts drawn with the font /f.p are glyph codes behind two header bytes (byte 1 moves the text
 * right): A..Z are the codes 0..25, and 79 stands between words.
 */
public class Strings {
    /** Levels finished, 0..14. */
    public static byte progress = 0;

    /**
     * The 15 level layouts, 7 rows of 8 fields, two fields a byte with the high nibble for the
     * even column: 0 no field, 1 field, 2 wild field, 3 field where the cursor starts.
     */
    public static final byte[][] levels = {
            {0x00, 0x00, 0x00, 0x00,
             0x01, 0x11, 0x11, 0x10,
             0x01, 0x11, 0x11, 0x10,
             0x01, 0x11, 0x31, 0x10,
             0x01, 0x11, 0x11, 0x10,
             0x01, 0x11, 0x11, 0x10,
             0x00, 0x00, 0x00, 0x00},
            {0x00, 0x00, 0x00, 0x00,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x13, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x00, 0x00, 0x00, 0x00},
            {0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x13, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11},
            {0x00, 0x11, 0x11, 0x00,
             0x00, 0x11, 0x11, 0x00,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x13, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x00, 0x11, 0x11, 0x00,
             0x00, 0x11, 0x11, 0x00},
            {0x01, 0x11, 0x11, 0x10,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x13, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x01, 0x11, 0x11, 0x10},
            {0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x10, 0x01, 0x11,
             0x11, 0x30, 0x01, 0x11,
             0x11, 0x10, 0x01, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11},
            {0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x13, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x22, 0x22, 0x11},
            {0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x22, 0x22, 0x11,
             0x11, 0x00, 0x00, 0x11,
             0x11, 0x31, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11},
            {0x11, 0x11, 0x11, 0x11,
             0x12, 0x21, 0x12, 0x21,
             0x10, 0x01, 0x10, 0x01,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x31, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11},
            {0x01, 0x11, 0x11, 0x10,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x31, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x02, 0x22, 0x22, 0x20},
            {0x11, 0x11, 0x11, 0x11,
             0x11, 0x01, 0x10, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x13, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x01, 0x10, 0x11,
             0x22, 0x22, 0x22, 0x22},
            {0x11, 0x11, 0x11, 0x11,
             0x12, 0x22, 0x22, 0x21,
             0x10, 0x00, 0x00, 0x01,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x13, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x22, 0x11, 0x11, 0x22},
            {0x11, 0x01, 0x10, 0x11,
             0x11, 0x01, 0x10, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x13, 0x11, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x22, 0x02, 0x20, 0x22,
             0x00, 0x00, 0x00, 0x00},
            {0x01, 0x11, 0x11, 0x10,
             0x01, 0x22, 0x22, 0x10,
             0x01, 0x00, 0x00, 0x10,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x31, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x12, 0x22, 0x22, 0x21},
            {0x11, 0x11, 0x11, 0x11,
             0x22, 0x11, 0x11, 0x22,
             0x00, 0x11, 0x11, 0x00,
             0x11, 0x11, 0x11, 0x11,
             0x11, 0x11, 0x31, 0x11,
             0x11, 0x11, 0x11, 0x11,
             0x22, 0x22, 0x22, 0x22},
    };

    /** Milliseconds for each level. */
    public static final int[] levelTimes = { 180000, 180000, 180000, 180000, 180000, 170000, 170000,
            170000, 170000, 170000, 160000, 160000, 160000, 160000, 160000 };

    /** Steps of the timer fill at a level's start, in 180ths of the level's time. */
    public static final byte[] timerFillSteps = { 2, 4, 8, 12, 16, 20, 24, 28, 32, 34 };

    /** Pixels a falling gem moves in a frame, faster as the fall goes on. */
    public static final byte[] fallSpeeds = { 4, 8, 12, 16, 20 };

    /** Board background for each block of five levels. */
    public static final int[] bgColors = { 0x102040, 0x103020, 0x301020 };

    // Frames {x, y, width, height} in the tile sheets /s1.p../s3.p.

    /** [field type][colour]: type 0 is a gem in motion, wild gems carry colour + 8. */
    public static final short[][][] cellFrames = new short[4][14][];
    /**
     * Empty-field frames, one per field type, filled in by the static block below. All four sit in
     * the row at y 80.
     */
    public static final short[][] tileFrames = new short[4][];
    /**
     * Four frames of the clearing effect, which follow the empty fields in the same row at x
     * 80..140.
     */
    public static final short[][] clearFrames = new short[4][];
    /**
     * Four cursor frames at x 160..220. The row at y 80 therefore holds 12 frames and is 240 px
     * wide.
     */
    public static final short[][] cursorFrames = new short[4][];
    /**
     * Starts at y 100, just below the 20 px row at y 80. The meter at y 112 sits directly under
     * its 12 px.
     */
    public static final short[] hudFrame = { 0, 100, 158, 12 };
    /** The time bar; its width is the bar of a full level time. */
    public static final short[] meterRect = { 0, 112, 150, 12 };

    /** The counter in /c.p. */
    public static final short[] scoreFrame = { 0, 0, 16, 16 };
    /** The level menu pictures /1.p../3.p. */
    public static final short[][] selectFrame = { { 0, 0, 176, 208 } };
    /** One frame of the strip /ping.png, which holds frames 0..5 side by side. */
    public static final short[][] titleFrame = { { 0, 0, 24, 24 } };

    /**
     * For the wipes, 0 time up and 1 level won: the tick at which the wipe closes, the sprite
     * starts, the title shows and the press line shows.
     */
    public static final int[][] wipeTable = { { 10, 12, 30, 40 }, { 10, 12, 25, 30 } };
    /**
     * Indexed like wipeTable, with 0 for time up and 1 for level won. These are Java strings, not
     * glyph codes.
     */
    public static final String[] titles = { "TIME UP", "LEVEL CLEARED" };

    /**
     * Glyph codes for the /f.p font: the two header bytes, then ten codes with 79 as the word gap.
     */
    public static final byte[] pressText = { 0, 0, 15, 17, 4, 18, 18, 79, 5, 8, 21, 4 };

    /** Story texts: a new game, after level 5 and after level 10. */
    public static final byte[][] scrollTexts = {
            {0, 0, 3, 4, 4, 15, 79, 8, 13, 79, 19, 7, 4, 79, 8, 2, 4, 79, 2, 0, 21, 4, 18, 79, 11,
             8, 4, 79, 5, 8, 4, 11, 3, 18, 79, 14, 5, 79, 6, 4, 12, 18, 79, 18, 22, 0, 15, 79, 19,
             7, 4, 12, 79, 8, 13, 19, 14, 79, 17, 20, 13, 18, 79, 14, 5, 79, 19, 7, 17, 4, 4, 79,
             0, 13, 3, 79, 2, 11, 4, 0, 17, 79, 4, 21, 4, 17, 24, 79, 5, 8, 4, 11, 3, 79, 1, 4, 5,
             14, 17, 4, 79, 19, 7, 4, 79, 19, 8, 12, 4, 79, 17, 20, 13, 18, 79, 14, 20, 19},
            {0, 0, 5, 8, 21, 4, 79, 2, 0, 21, 4, 18, 79, 0, 17, 4, 79, 2, 11, 4, 0, 17, 79, 19, 7,
             4, 79, 8, 2, 4, 79, 6, 17, 14, 22, 18, 79, 7, 0, 17, 3, 4, 17, 79, 0, 13, 3, 79, 22,
             8, 11, 3, 79, 5, 8, 4, 11, 3, 18, 79, 13, 4, 4, 3, 79, 19, 22, 14, 79, 17, 20, 13, 18},
            {0, 0, 19, 4, 13, 79, 2, 0, 21, 4, 18, 79, 0, 17, 4, 79, 2, 11, 4, 0, 17, 79, 14, 13,
             11, 24, 79, 5, 8, 21, 4, 79, 17, 4, 12, 0, 8, 13, 79, 0, 13, 3, 79, 19, 7, 4, 79, 11,
             0, 18, 19, 79, 2, 0, 21, 4, 18, 79, 0, 17, 4, 79, 19, 7, 4, 79, 3, 4, 4, 15, 4, 18,
             19},
    };

    /** Where the tip of the day finds its 15 texts and 5 captions among the texts of /m.d. */
    public static final int DAILY_TEXT_START = 50;
    /**
     * 65 = 50 + 15, so the captions follow the 15 tips directly and take indices 65..69. /m.d must
     * therefore hold at least 70 texts.
     */
    public static final int DAILY_CAPTION_START = 65;

    static {
        // 20 px frames: a row of 14 colours for each field type, then the empty fields, the
        // clearing effect and the cursor in one row.
        for (int type = 0; type < 4; type++) {
            // Fourteen frames per type cover colour values 0..13, so a colour plus the wild 8 must
            // stay under 14; colour 5 gives 5 + 8 = 13.
            for (int colour = 0; colour < 14; colour++) {
                // The type picks the row and the colour picks the column, so type 2 with colour 3
                // is {60, 40, 20, 20}. One row spans 14 × 20 = 280 px.
                cellFrames[type][colour] = new short[] { (short) (colour * 20), (short) (type * 20), 20, 20 };
            }
            // This row lies below the four type rows at y 0..60. Type 1 is {20, 80, 20, 20}.
            tileFrames[type] = new short[] { (short) (type * 20), 80, 20, 20 };
            clearFrames[type] = new short[] { (short) (80 + type * 20), 80, 20, 20 };
            cursorFrames[type] = new short[] { (short) (160 + type * 20), 80, 20, 20 };
        }
    }
}
