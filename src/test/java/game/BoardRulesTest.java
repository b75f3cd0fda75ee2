/*
 * Tests GameBoard's rules directly, on a board that is built once and never put on the display.
 * @BeforeAll stops the board's timer and loads its images. Before each test, level 1 is reloaded,
 * the static animation queue is emptied, and the board's own cell arrays are fetched and
 * recoloured so that no run exists. Each test then writes cells straight into those arrays and
 * calls private methods through Emu, running the queue to its end with drain when the result only
 * shows after the animations.
 */
package game;

import game.screens.GameBoard;
import game.screens.Strings;
import game.ui.FrameTimer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the board's jobs rest on, on a board that is not shown. */
class BoardRulesTest {
    static GameBoard board;
    static Graphics g;
    /**
     * These are the board's own arrays, not copies, so a write here changes the board; loadLevel
     * refills them in place, since type still shows level 7 after a second loadLevel.
     */
    byte[][] type;
    byte[][] color;

    @BeforeAll
    static void start() {
        GameScreen screen = Emu.started();
        // The board gets the booted MIDlet and the start screen; the one-byte array is passed as
        // it stands.
        board = new GameBoard(Emu.midlet, screen, new byte[] { 0 });
        ((FrameTimer) Emu.get(board, "timer")).stop();
        Emu.call(board, "loadImage", 2);
        // An off-screen 176x208 Graphics for the calls that draw.
        g = Image.createImage(176, 208).getGraphics();
    }

    @BeforeEach
    void level1() {
        // queueSize is static, so it outlives any single level; the cast to short is needed
        // because Field.set does not narrow an Integer into a short field.
        Emu.set(GameBoard.class, "queueSize", (short) 0);
        // Method.invoke only widens when unboxing, so a byte parameter needs a Byte, not an
        // Integer.
        Emu.call(board, "loadLevel", (byte) 0);
        type = (byte[][]) Emu.get(board, "cellType");
        color = (byte[][]) Emu.get(board, "cellColor");
        pattern();
    }

    void pattern() {
        Emu.pattern(type, color);
    }

    boolean match(int x, int y) {
        return (boolean) Emu.call(board, "hasMatchAt", x, y);
    }

    short queued() {
        return (short) Emu.get(GameBoard.class, "queueSize");
    }

    /**
     * Steps the animations until the queue is empty; the cap of 1000 calls stops a queue that
     * never empties from hanging the test.
     */
    void drain() {
        for (int i = 0; i < 1000 && queued() > 0; i++) Emu.call(board, "updateAnimations", g);
    }

    @Test
    void levelsDecodeFromNibbles() {
        // Level 1, row 3 is 0x01,0x11,0x31,0x10, which gives the nibbles 0,1,1,1,3,1,1,0; the
        // start nibble 3 is stored as type 1, and the cursor goes to column 4, row 3.
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 }, type[0]);
        assertArrayEquals(new byte[] { 0, 1, 1, 1, 1, 1, 1, 0 }, type[3]);
        assertEquals(4, Emu.get(board, "cursorCol"));
        assertEquals(3, Emu.get(board, "cursorRow"));
        Emu.call(board, "loadLevel", (byte) 6);
        // Level 7, row 6 is 0x11,0x22,0x22,0x11, which gives the nibbles 1,1,2,2,2,2,1,1; each 2
        // is stored as type 3.
        assertArrayEquals(new byte[] { 1, 1, 3, 3, 3, 3, 1, 1 }, type[6], "nibble 2 is a wild field");
    }

    @Test
    void runsAreFoundAtTheMiddleAndEndsOnBothAxes() {
        assertFalse(match(3, 3));
        // A run of three at columns 2..4 of row 3 is found from its left end, its middle and its
        // right end.
        color[3][2] = color[3][3] = color[3][4] = 1;
        assertTrue(match(2, 3) && match(3, 3) && match(4, 3));
        level1();
        // A vertical run in column 5, rows 1..3, with bit 8 on one gem and bit 16 on another; row
        // 4 keeps its pattern colour (5+8)%5+1 = 4, so it is not part of the run.
        color[1][5] = 1 + 8;
        color[2][5] = 1 + 16;
        color[3][5] = 1;
        assertTrue(match(5, 1) && match(5, 2) && match(5, 3), "the wild and motion bits are not the colour");
        assertFalse(match(5, 4));
    }

    @Test
    void aSwapThatMakesNoRunSlidesBack() {
        // State 2 is play; the picks are (1,1) and then (2,1), whose pattern colours are 4 and 5.
        Emu.set(board, "state", (byte) 2);
        Emu.set(board, "selectStep", 0);
        Emu.set(board, "cursorCol", 1);
        Emu.set(board, "cursorRow", 1);
        Emu.call(board, "handleSelect");
        Emu.set(board, "cursorCol", 2);
        Emu.call(board, "handleSelect");
        // The first entry of the static queue; its index 8 holds 1 when the swap plays out and
        // back.
        short[] swap = ((short[][]) Emu.get(GameBoard.class, "queue"))[0];
        assertEquals(1, swap[8], "played out and back");
        // While the swap is in motion, the gem carries the motion bit 16.
        assertEquals(4 + 16, color[1][1]);
        drain();
        assertEquals(4, color[1][1]);
        assertEquals(5, color[1][2]);
    }

    @Test
    void aWildFieldNeedsTwoRuns() {
        Emu.call(board, "loadLevel", (byte) 6);
        pattern();
        // Field (2,6) is wild (type 3). Its gem has the wild bit, and the two gems above it
        // complete a vertical run of colour 1.
        color[6][2] = 1 + 8;
        color[5][2] = color[4][2] = 1;
        Emu.call(board, "resolveMatches");
        assertEquals(1, type[6][2], "the first run makes it an ordinary field");
        assertEquals(1, color[6][2], "and it keeps its gem");
        assertEquals(2, queued(), "the two others go");
        Emu.set(GameBoard.class, "queueSize", (short) 0);
        // pattern only recolours, so field (2,6) is now type 1, and a second run there turns it to
        // 2 once the three gems have gone.
        pattern();
        color[6][2] = color[5][2] = color[4][2] = 1;
        Emu.call(board, "resolveMatches");
        assertEquals(3, queued());
        drain();
        assertEquals(2, type[6][2]);

        // Reloading makes (2,6) wild again, but its gem now lacks the wild bit; after the run it
        // still holds colour 1.
        Emu.call(board, "loadLevel", (byte) 6);
        pattern();
        color[6][2] = color[5][2] = color[4][2] = 1;
        Emu.call(board, "resolveMatches");
        assertEquals(1, color[6][2], "a gem that fell into the wild field without the wild bit");
    }

    @Test
    void gemsSettleIntoHolesAndTheRestRefills() {
        // Column 1 holds fields in rows 1..5, with the colours 4, 1 and 5 in rows 1, 2 and 4; rows
        // 3 and 5 are emptied, so gems must drop into both.
        color[5][1] = 0;
        color[3][1] = 0;
        Emu.call(board, "settleColumn", 1);
        // The row-4 gem (colour 5) lands in row 5 and carries the motion bit 16.
        assertEquals(5 + 16, color[5][1], "the gem above falls into the lowest hole");
        assertEquals(0, color[1][1]);
        assertEquals(3, queued());
        drain();
        // After the queue drains, every field in the column holds a colour between 1 and 15 with
        // no motion bit.
        for (int y = 1; y <= 5; y++) assertTrue(color[y][1] > 0 && color[y][1] < 16, "filled at row " + y);
        assertEquals(0, color[0][1], "no gem on a hole in the layout");
    }

    @Test
    void theLevelIsClearedWhenNoFieldIsLeft() {
        Emu.set(board, "levelCleared", false);
        // Type 2 counts as a spent field: when only spent fields and holes remain, resolveMatches
        // sets levelCleared.
        for (int y = 0; y < 7; y++)
            for (int x = 0; x < 8; x++)
                if (type[y][x] != 0) type[y][x] = 2;
        type[1][1] = 3;
        Emu.call(board, "resolveMatches");
        assertEquals(false, Emu.get(board, "levelCleared"), "a wild field is left");
        type[1][1] = 2;
        Emu.call(board, "resolveMatches");
        assertEquals(true, Emu.get(board, "levelCleared"));
    }

    @Test
    void timeRunsOutAtMinusOne() {
        // A separate timer on the same board, so the board's stopped timer stays untouched.
        FrameTimer timer = new FrameTimer(board, 20);
        timer.setRemaining(100);
        timer.resume();
        timer.start();
        Emu.waitFor(() -> timer.getRemaining() == -1, 2000);
        // The extra 100 ms checks that the count stays at -1 and does not go lower.
        Emu.sleep(100);
        timer.stop();
        assertEquals(-1, timer.getRemaining());
    }

    @Test
    void storyLinesAreCountedAndMeasured() {
        // Two header bytes and then two glyphs of code 0; a width of 14 means 7 px per glyph.
        byte[] oneLine = { 0, 0, 0, 0 };
        board.drawText(g, oneLine, 0, 0, -1, 0);
        assertEquals(14, Emu.get(board, "textWidth"));
        // cachedImages is replaced by 50 empty slots before getTextImage runs.
        Emu.set(board, "cachedImages", new Image[50]);
        assertEquals(14, board.getTextImage(g, oneLine, 2, 0).getWidth());

        // 2 header bytes, then 16 glyphs, the separator 79 at index 18, and one glyph at index 19:
        // two lines, the first 16 × 7 = 112 px wide and the last 7 px wide.
        byte[] twoLines = new byte[2 + 16 + 2];
        twoLines[18] = 79;
        assertEquals(2, board.countLines(twoLines));
        board.drawText(g, twoLines, 0, 0, -1, 0);
        assertEquals(112, Emu.get(board, "textWidth"));
        // The last argument chooses which line's width ends up in textWidth.
        board.drawText(g, twoLines, 0, 0, -1, 1);
        assertEquals(7, Emu.get(board, "textWidth"), "the last line has its own width");
        // Each story text spans at least three lines.
        for (byte[] text : Strings.scrollTexts) assertTrue(board.countLines(text) >= 3);
    }
}
