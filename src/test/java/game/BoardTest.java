/*
 * Plays the game on the running board by sending keys, with the tests run in their declared order,
 * each continuing from where the one before it left the board. @BeforeAll boots the MIDlet, leaves
 * the start screen and opens the board. press waits for a frame to finish before each key, and
 * settled waits for play to be running with an empty animation queue. The phases used are 1 level
 * menu, 2 play, 3 won wipe, 5 finale and 6 time up. Strings.progress, the board's stage and the
 * timer carry over from test to test.
 */
package game;

import game.screens.GameBoard;
import game.screens.Strings;
import game.ui.FrameTimer;
import game.ui.GameCanvas;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** The game board's jobs, one after another on the running board, driven with keyPressed. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BoardTest {
    static GameScreen screen;
    static GameBoard board;

    @BeforeAll
    static void start() {
        screen = Emu.started();
        // As MenuTest shows, the right soft key chooses no sound, and fire on menu item 0 then
        // hands over to the board.
        screen.keyPressed(-7);
        screen.keyPressed(-5);
        Emu.waitFor(() -> Emu.shown() instanceof GameBoard, 3000);
        board = (GameBoard) Emu.shown();
    }

    static void press(int key) {
        // Waits for the drawing flag to drop, so each key reaches the board between frames.
        Emu.waitFor(() -> !(boolean) Emu.get(board, "drawing"), 1000);
        board.keyPressed(key);
    }

    static int phase() {
        // state is a byte field; the cast unboxes the Byte, and the result widens to int.
        return (byte) Emu.get(board, "state");
    }

    static byte[][] cells(String name) {
        return (byte[][]) Emu.get(board, name);
    }

    static FrameTimer timer() {
        return (FrameTimer) Emu.get(board, "timer");
    }

    static void cursor(int col, int row) {
        Emu.set(board, "cursorCol", col);
        Emu.set(board, "cursorRow", row);
    }

    /** Waits until the level has filled and every animation has ended. */
    static void settled() {
        // Waits for phase 2 with the timer running and nothing queued; after 300 ms it waits
        // again, which catches entries queued after the queue first emptied, as a cascade would
        // add.
        Emu.waitFor(() -> phase() == 2 && timer().isRunning() && (short) Emu.get(GameBoard.class, "queueSize") == 0, 15000);
        Emu.sleep(300);
        Emu.waitFor(() -> (short) Emu.get(GameBoard.class, "queueSize") == 0, 15000);
    }

    /** No run anywhere, but a run of colour 3 at cols 1..3 of row 5 once (3,5) and (4,5) swap. */
    static void arrange() {
        // Pattern colours on row 5 are 2,3,4,5 at columns 1..4; these writes make them 3,3,4,3,
        // with no run, and swapping columns 3 and 4 gives 3,3,3 at columns 1..3. Column 4 reads
        // 1,3,3,2 down rows 3..6, so no vertical run either.
        Emu.pattern(cells("cellType"), cells("cellColor"));
        cells("cellColor")[5][1] = 3;
        cells("cellColor")[5][4] = 3;
    }

    static void swapAt35() {
        // 53 picks, 54 moves the cursor right and 53 picks again, so the gems at (3,5) and (4,5)
        // swap; the wait ends when the swap has entered the queue.
        cursor(3, 5);
        press(53);
        press(54);
        press(53);
        Emu.waitFor(() -> (short) Emu.get(GameBoard.class, "queueSize") > 0, 2000);
    }

    static void winLevel() {
        settled();
        // Every field except columns 1..3 of row 5 is made spent (type 2), so clearing the one run
        // leaves no field and ends the level.
        byte[][] type = cells("cellType");
        for (int y = 0; y < 7; y++)
            for (int x = 0; x < 8; x++)
                if (type[y][x] != 0) type[y][x] = (byte) (x >= 1 && x <= 3 && y == 5 ? 1 : 2);
        arrange();
        swapAt35();
        Emu.waitFor(() -> phase() != 2, 15000);
    }

    /**
     * True only when every field holds a colour from 1 to 15, none in motion, and no field lies in
     * a run.
     */
    static boolean noRunsAndAllFilled() {
        for (int y = 0; y < 7; y++)
            for (int x = 0; x < 8; x++)
                if (cells("cellType")[y][x] != 0
                        && (cells("cellColor")[y][x] <= 0 || cells("cellColor")[y][x] >= 16 || (boolean) Emu.call(board, "hasMatchAt", x, y)))
                    return false;
        return true;
    }

    @Test
    @Order(1)
    void aFirstGameScrollsTheStoryThenShowsTheLevelMenu() {
        // Text 0 is the story shown for a new game; the scroll must move up before any key is
        // pressed.
        assertEquals(0, Emu.get(board, "scrollText"));
        int y = (int) Emu.get(board, "scrollY");
        Emu.waitFor(() -> (int) Emu.get(board, "scrollY") < y, 1000);
        // Holding 50 speeds the scroll to -6 px and releasing it returns to -1; pressing it again,
        // the test waits for the text to end.
        board.keyPressed(50);
        assertEquals(-6, Emu.get(board, "scrollSpeed"));
        board.keyReleased(50);
        assertEquals(-1, Emu.get(board, "scrollSpeed"));
        board.keyPressed(50);
        Emu.waitFor(() -> (int) Emu.get(board, "scrollText") == -1, 15000);
        assertEquals(1, phase());
    }

    @Test
    @Order(2)
    void fireStartsTheNextLevelWhichFillsWithNoRun() {
        // Fire on the level menu starts level 1, counted from 1.
        press(-5);
        assertEquals(2, phase());
        assertEquals(1, Emu.get(board, "level"));
        settled();
        // The timer is allowed 4000 ms of slack, to cover its fill and the settling.
        assertEquals(Strings.levelTimes[0], timer().getRemaining(), 4000);
        assertTrue(noRunsAndAllFilled());
        int remaining = timer().getRemaining();
        Emu.waitFor(() -> timer().getRemaining() < remaining - 300, 2000);
    }

    @Test
    @Order(3)
    void cursorPickAndSwap() {
        assertEquals(4, Emu.get(board, "cursorCol"));
        // The cursor starts in column 4: 52 moves left and -4 right, so the column ends at 5; 50
        // and -1 move up, and 56 and -2 move down.
        press(52);
        press(-4);
        press(-4);
        assertEquals(5, Emu.get(board, "cursorCol"));
        press(50);
        press(-1);
        press(50);
        assertEquals(1, Emu.get(board, "cursorRow"), "row 0 has no fields");
        press(56);
        press(-2);
        assertEquals(3, Emu.get(board, "cursorRow"));

        byte kept = cells("cellColor")[3][5];
        cells("cellColor")[3][5] = 0;
        press(53);
        // A pick on a field with colour 0 leaves selectStep at 0.
        assertEquals(0, Emu.get(board, "selectStep"), "a colourless field is refused");
        cells("cellColor")[3][5] = kept;

        arrange();
        // The same pick as in BoardRulesTest, (1,1) with (2,1), which makes no run, so the gems
        // return.
        cursor(1, 1);
        press(53);
        press(54);
        press(53);
        settled();
        assertEquals(4, cells("cellColor")[1][1], "no run: the swap slid back");
        assertEquals(5, cells("cellColor")[1][2]);

        arrange();
        swapAt35();
        settled();
        for (int x = 1; x <= 3; x++) assertEquals(2, cells("cellType")[5][x], "the run became crystal fields");
        assertTrue(noRunsAndAllFilled(), "falls, refill and cascades resolved");
    }

    @Test
    @Order(4)
    void warningSoundsInTheLastSeconds() {
        int[] starts = new int[1];
        Player[] players = (Player[]) Emu.get(GameCanvas.class, "players");
        // Player slot 5 becomes a proxy that counts start calls and returns null for every method.
        players[5] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("start")) starts[0]++;
                    return null;
                });
        Emu.sleep(1500);
        assertEquals(0, starts[0]);
        // The sound must not start with plenty of time left, and must start within 3 s once 11000
        // ms remain; 100000 then gives the later tests room.
        timer().setRemaining(11000);
        Emu.waitFor(() -> starts[0] > 0, 3000);
        timer().setRemaining(100000);
    }

    @Test
    @Order(5)
    void rightSoftKeyPausesAndFireResumes() {
        // A deep copy, because clone on a 2-D array copies only the outer array.
        byte[][] before = cells("cellColor").clone();
        for (int y = 0; y < 7; y++) before[y] = before[y].clone();
        // The right soft key sends play to the level menu (phase 1) with the timer frozen; 53
        // resumes the same level with the same colours.
        press(-7);
        assertEquals(1, phase());
        int remaining = timer().getRemaining();
        Emu.sleep(500);
        assertEquals(remaining, timer().getRemaining());
        press(53);
        assertEquals(2, phase());
        assertEquals(1, Emu.get(board, "level"));
        assertArrayEquals(before, cells("cellColor"));
        assertEquals(remaining, timer().getRemaining(), 500);
    }

    @Test
    @Order(6)
    void timeUpShowsTheGameOverWipe() {
        // 50 ms runs out almost at once; the 500 ms sleep leaves the wipe time to take keys before
        // 53 returns to the menu.
        timer().setRemaining(50);
        Emu.waitFor(() -> phase() == 6, 3000);
        Emu.sleep(500);
        press(53);
        assertEquals(1, phase());
        assertEquals(0, Emu.get(board, "stage"));
        assertEquals(0, Strings.progress);
    }

    @Test
    @Order(7)
    void aWonLevelShowsTheWipeThenTheLevelMenu() {
        // 53 starts the next level, and winning it raises Strings.progress to 1; the key after the
        // wipe returns to the menu with stage 1.
        press(53);
        winLevel();
        assertEquals(3, phase());
        assertEquals(1, Strings.progress);
        Emu.sleep(500);
        press(53);
        assertEquals(1, phase());
        assertEquals(1, Emu.get(board, "stage"));
    }

    @Test
    @Order(8)
    void levelFiveWonShowsTheSecondStory() {
        // Progress and stage at 4 make the next level number 5; winning it, then pressing 53,
        // shows story text 1.
        Strings.progress = 4;
        Emu.set(board, "stage", 4);
        press(53);
        winLevel();
        assertEquals(5, Strings.progress);
        press(53);
        assertEquals(1, Emu.get(board, "scrollText"));
        board.keyPressed(50);
        Emu.waitFor(() -> (int) Emu.get(board, "scrollText") == -1, 15000);
        assertEquals(1, phase());
    }

    @Test
    @Order(9)
    void theLastLevelWonShowsTheFinaleAndResets() throws Exception {
        // At 14 the next level is 15, the last one; winning it gives phase 5, and a key returns to
        // the start screen with progress reset to 0.
        Strings.progress = 14;
        Emu.set(board, "stage", 14);
        press(53);
        assertEquals(15, Emu.get(board, "level"));
        winLevel();
        assertEquals(5, phase());
        press(53);
        Emu.waitFor(() -> Emu.shown() == screen, 3000);
        assertEquals(0, Strings.progress);
        assertEquals(0, Emu.get(screen, "state"));
    }
}
