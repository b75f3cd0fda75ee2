/*
 * Tests GameScreen's menu on a booted MIDlet: a test sets the state it needs by reflection, once
 * any slide has ended, and then sends keys as the host would. Several tests draw into off-screen
 * images while the screen is paused, so that its own repaints cannot change the state. The sound
 * setting and the progress are checked in record 1, which RecordStoreManager reads back. The tests
 * share one screen and the static settings, and no test depends on another's order.
 */
package game;

import game.screens.GameBoard;
import game.screens.Strings;
import game.ui.GameCanvas;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** GameScreen's jobs, driven with keyPressed as the host does. */
class MenuTest {
    static GameScreen screen;

    @BeforeAll
    static void start() {
        screen = Emu.started();
    }

    static void state(int s) {
        // Waits for any running slide to end first, so the slide cannot overwrite the state set
        // here.
        Emu.waitFor(() -> !(boolean) Emu.get(screen, "sliding"), 3000);
        Emu.set(screen, "state", s);
    }

    static int state() {
        return (int) Emu.get(screen, "state");
    }

    /** Runs the drawing with the screen paused, so that its own repaints leave the state alone. */
    static void still(Runnable drawing) {
        // The 300 ms gives a frame already under way time to finish before the drawing begins.
        Emu.set(screen, "paused", true);
        Emu.sleep(300);
        try {
            drawing.run();
        } finally {
            Emu.set(screen, "paused", false);
        }
    }

    /**
     * Byte 0 of record 1 holds the sound setting, and byte 2 holds the progress.
     */
    static byte[] record() throws Exception {
        RecordStoreManager.open();
        byte[] data = RecordStoreManager.getInstance().readRecord(1).getBytes();
        RecordStoreManager.close();
        return data;
    }

    @Test
    void startScreenSoftKeysChooseSound() {
        state(6);
        // On state 6, 53 and -4 do nothing; -6 sets sound on and -7 sets it off, and both lead to
        // state 0.
        screen.keyPressed(53);
        screen.keyPressed(-4);
        assertEquals(6, state());
        screen.keyPressed(-6);
        assertEquals(0, state());
        assertEquals(1, GameScreen.settings[0]);
        state(6);
        screen.keyPressed(-7);
        assertEquals(0, state());
        assertEquals(0, GameScreen.settings[0]);
        assertNotNull(((Object[]) Emu.get(GameCanvas.class, "players"))[0], "music loaded");
    }

    @Test
    void leftAndRightGoRoundTheRingWithTheSlide() {
        state(0);
        // Right (54) steps 0→1→2→3→4→0, and from 0 the key -3 wraps back to 4; each change starts
        // a slide.
        for (int next : new int[] { 1, 2, 3, 4, 0, 4 }) {
            screen.keyPressed(next == 4 && state() == 0 ? -3 : 54);
            assertEquals(next, state());
            assertEquals(true, Emu.get(screen, "sliding"));
            Emu.waitFor(() -> !(boolean) Emu.get(screen, "sliding"), 3000);
        }
        screen.keyPressed(50);
        // Up and down keys neither move the ring nor start a slide.
        screen.keyPressed(-2);
        assertEquals(4, state());
        assertEquals(false, Emu.get(screen, "sliding"));
    }

    @Test
    void slideRunsTheWidthOfTheArea() {
        Image image = Image.createImage(176, 208);
        Emu.set(screen, "previousState", 0);
        Emu.set(screen, "nextState", 1);
        int[] offsets = new int[8];
        still(() -> {
            // Starting at slide step 2, the offsets run 8, 24, 56, 88, 120, 152, and the slide
            // ends after six updates; the array of 8 holds at most eight.
            Emu.set(screen, "slideStep", 2);
            Emu.set(screen, "sliding", true);
            for (int i = 0; (boolean) Emu.get(screen, "sliding"); i++) {
                Emu.call(screen, "updateSlide", image.getGraphics());
                offsets[i] = (int) Emu.get(screen, "slideOffset");
            }
        });
        assertArrayEquals(new int[] { 8, 24, 56, 88, 120, 152, 0, 0 }, offsets);
    }

    @Test
    void soundFlipsAndIsSaved() throws Exception {
        state(1);
        GameScreen.settings[0] = 0;
        // Fire on state 1 flips sound from 0 to 1 and writes it to record byte 0; 53 flips it
        // back.
        screen.keyPressed(-5);
        assertEquals(1, state());
        assertEquals(1, GameScreen.settings[0]);
        assertEquals(1, record()[0]);
        screen.keyPressed(53);
        assertEquals(0, GameScreen.settings[0]);
        assertEquals(0, record()[0]);
    }

    @Test
    void helpOpensAndGoesBack() {
        state(2);
        // Fire opens help (state 7), where 54 does nothing, and -7 goes back to 2; two presses of
        // 53 end at 2 again.
        screen.keyPressed(-5);
        assertEquals(7, state());
        screen.keyPressed(54);
        assertEquals(7, state());
        screen.keyPressed(-7);
        assertEquals(2, state());
        screen.keyPressed(53);
        screen.keyPressed(53);
        assertEquals(2, state());
    }

    static int[] tipPixels(int day) {
        // Sets the screen's date to the given day of the first month and draws screen 12 into an
        // image, so two days can be compared pixel by pixel.
        Emu.set(screen, "now", new Date(126, 0, day));
        Image image = Image.createImage(176, 208);
        Emu.call(screen, "drawScreen", image.getGraphics(), 12);
        int[] pixels = new int[176 * 208];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        return pixels;
    }

    @Test
    void tipOfTheDayFollowsTheDate() {
        state(3);
        screen.keyPressed(-5);
        assertEquals(12, state());
        still(() -> {
            // 7 and 22 pick the same tip (of 15), caption (of 5) and picture (of 3); 8 does not
            assertArrayEquals(tipPixels(7), tipPixels(22));
            assertFalse(Arrays.equals(tipPixels(7), tipPixels(8)));
        });
        screen.keyPressed(-5);
        assertEquals(3, state());
    }

    @Test
    void playHandsOverAndComesBackSaved() throws Exception {
        Strings.progress = 0;
        state(0);
        screen.keyPressed(-5);
        Emu.waitFor(() -> Emu.shown() instanceof GameBoard, 3000);
        GameBoard board = (GameBoard) Emu.shown();
        assertEquals(0, Emu.get(board, "scrollText"), "story text of a new game");
        // Key 53 ends the new game's story text; the progress set next is what a return from the
        // board must save.
        board.keyPressed(53);
        Emu.waitFor(() -> (int) Emu.get(board, "scrollText") == -1, 15000);
        Strings.progress = 2;
        Emu.waitFor(() -> !(boolean) Emu.get(board, "drawing"), 1000);
        board.keyPressed(-7);
        Emu.waitFor(() -> Emu.shown() == screen, 3000);
        assertEquals(0, state());
        assertEquals(2, record()[2]);
    }

    @Test
    void aNewStartReadsTheRecordBack() throws Exception {
        RecordStoreManager.open();
        // Record {1,0,3}: the new screen reads sound as 1, and opening the board gives progress 3
        // with no story text.
        RecordStoreManager.getInstance().writeRecord(1, new String(new byte[] { 1, 0, 3 }));
        GameScreen.settings[0] = 0;
        GameScreen next = new GameScreen(Emu.midlet);
        assertEquals(1, GameScreen.settings[0]);
        Emu.call(next, "openMenu");
        Emu.waitFor(() -> Emu.shown() instanceof GameBoard, 3000);
        GameBoard board = (GameBoard) Emu.shown();
        assertEquals(3, Strings.progress);
        assertEquals(-1, Emu.get(board, "scrollText"), "no story text");

        RecordStoreManager.open();
        // With an empty record, settings[0] stays 1 and settings[1] is 0.
        RecordStoreManager.getInstance().writeRecord(1, "");
        new GameScreen(Emu.midlet);
        assertEquals(1, GameScreen.settings[0]);
        assertEquals(0, GameScreen.settings[1]);

        // 0x90 is read back as written, so bytes of 0x80 or more survive the write and the read.
        screen.setSavedData(new byte[] { 3, (byte) 0x90 });
        Emu.call(screen, "saveSettings");
        screen.setSavedData(null);
        new GameScreen(Emu.midlet);
        assertArrayEquals(new byte[] { 3, (byte) 0x90 }, (byte[]) Emu.get(GameScreen.class, "savedData"), "a byte of 0x80 or more");
    }

    @Test
    void dataIsReadUnsignedSectionBySection() throws Exception {
        InputStream in = getClass().getResourceAsStream("/m.d");
        // available() on the resource gives the size of /m.d, which must equal where reading
        // stopped.
        assertEquals(in.available(), Emu.get(screen, "readPosition"), "every byte read");
        assertEquals(0x1040C0, ((int[]) Emu.get(screen, "colors"))[0]);
        assertArrayEquals(new short[] { 0, 120, 40, 40 }, ((short[][]) Emu.get(screen, "frames"))[16]);
        assertArrayEquals(new int[] { 105, 142, 90, 100, 1 }, ((int[][]) Emu.get(screen, "sprites"))[5]);
        assertArrayEquals(new int[] { 100, 1, 45, 6 }, ((int[][]) Emu.get(screen, "screenLayouts"))[1]);
        assertArrayEquals(new int[] { 100, 100, 4, 1, 180, 100, 100 }, ((int[][]) Emu.get(screen, "transitions"))[0]);
        assertEquals(71, ((byte[][]) Emu.get(screen, "texts")).length);
    }

    @Test
    void textsWrapAt165() {
        // 2 header bytes, 20 glyphs, a break and 5 glyphs: 140 + 3 + 35 = 178 px is over 165, so
        // the text wraps and the last line is 35 px; with 3 glyphs, 140 + 3 + 21 = 164 fits on one
        // line.
        byte[] text = new byte[2 + 20 + 1 + 5];
        text[22] = 79;
        Image image = Image.createImage(176, 208);
        assertEquals(2, screen.drawText(image.getGraphics(), text, 0, 0, -1));
        assertEquals(35, screen.textWidth);
        assertEquals(1, screen.drawText(image.getGraphics(), Arrays.copyOf(text, 26), 0, 0, -1));
        assertEquals(140 + 3 + 21, screen.textWidth);
    }
}
