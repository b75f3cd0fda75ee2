/*
 * Runs a match-three board of 8 columns by 7 rows, together with its level-select, win, game-over,
 * finale and scrolling-text screens. render draws one frame by dispatching on state, and
 * keyPressed maps key codes to actions and routes them by the same state. Each gem swap, removal
 * and fall, and the timer refill at level start, becomes an entry in a static action queue that
 * updateAnimations advances once per repainted frame. When every entry has ended, resolveMatches
 * looks for runs of three, and settleColumn and dropShapes refill the holes, so each pass queues
 * the next until the board is still. A level is cleared once no normal or wild field remains, and
 * it is lost when the timer goes below zero.
 */
package game.screens;

import game.GameScreen;
import game.gameMIDlet;
import game.ui.FrameTimer;
import game.ui.GameCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 *
 * Colors of gems:
 *
 * =0 : empty
 * >8 (but <16) : gem on a wild field
 * >0 : ordinary gems
 * +16 : gem that is still moving
 *
 */
public class GameBoard extends GameCanvas {
    //Pointers to other objects
    private GameScreen view = null;
    private gameMIDlet midlet = null;
    private FrameTimer timer;

    Random random; //Number generator

    //Setting switches
    boolean sfxEnabled = false;
    boolean musicEnabled = false;

    /**
     * Set when the menu key leaves a running level for the select screen; resume, startPlay and
     * the finale screen clear it.
     */
    private boolean levelPaused = false;
    /**
     * True while render is inside drawScreen; keyPressed drops any key that arrives then, so game
     * state does not change in the middle of a frame.
     */
    private boolean drawing = false;

    /**
     * Makes drawGame repaint the background, board and animations. drawBoard clears it, so after
     * that the board is only repainted while the action queue holds entries.
     */
    private boolean needsRedraw = true;
    private static final byte FIELD_EMPTY = 0;          // empty
    private static final byte FIELD_NORMAL = 1;         // ordinary field
    /**
     * A gem removed from a normal field turns the field into this type; it still receives new gems
     * but no longer counts toward the fields left to clear.
     */
    private static final byte FIELD_CRYSTALS = 2;        // empty field after clearing gems
    /**
     * Gems here carry +8 in cellColor. A first match turns the field into FIELD_NORMAL and keeps
     * the gem, and only a later match removes it; such gems cannot be picked for a swap.
     */
    private static final byte FIELD_WILD = 3;           // field whose gem has to be matched twice

    private static final byte PHASE_MENU = 1;           // Level selection screen
    private static final byte PHASE_PLAY = 2;           //game screen
    private static final byte PHASE_WIN = 3;            // level was cleared
    private static final byte PHASE_READY = 4;
    private static final byte PHASE_FINALE = 5;         // last level was cleared
    private static final byte PHASE_GAMEOVER = 6;       // game is over
    private static final byte PHASE_FILL = 7;           // board is being filled at level start

    private static final byte MODE_GAME = 0;
    private static final byte MODE_SELECT = 1;
    private static final byte MODE_MOVE = 2;
    private static final byte MODE_ENDGAME = 3;
    private static final byte MODE_DIALOG = 4;
    private static final byte MODE_PLAY = 5;

    //Queued actions
    private static final byte ACTION_END = 0;
    /**
     * Slot 0 of a queue entry holds its action, and a finished entry is set to ACTION_END and
     * skipped until the whole queue drains. ACTION_TIME uses slot 1 as its step index.
     */
    private static final byte ACTION_TIME = 1;
    /**
     * Slots: 1 colour without the moving flag, 2 row, 3 column, 4 current pixel y, 5 target pixel
     * y.
     */
    private static final byte ACTION_GRAVITY = 2;
    /**
     * Slots: 1 and 2 the two colours, 3 dx, 4 dy, 5 the shared row (horizontal) or column
     * (vertical), 6 and 7 the two indices along it, 8 the swap-back flag, 9 the pixel offset from
     * 0 to 20.
     */
    private static final byte ACTION_EXCHANGE = 3;
    /**
     * Slots: 1 colour, 2 row, 3 column, 4 frame counter from 0 to 3.
     */
    private static final byte ACTION_DESTROY = 4;
    private static final byte ACTION_DELAY = 5;

    /**
     * Holds either the select-screen background for the current group of five levels or the finale
     * picture.
     */
    private static Image backgroundImage = null;
    /**
     * Loaded once and kept, because loadImage(0) does not release it.
     */
    private static Image hudImage = null;
    /**
     * Frames for fields, gems, cursor and HUD of the current group of five stages; it must be
     * loaded before drawGame runs.
     */
    private static Image tileSheet = null;
    private static Image spareImage = null;
    private static Image pingImage = null;
    /**
     * Snapshot of the last game frame, drawn under the win and game-over wipes.
     */
    private static Image bufferImage = null;

    // Game parameters
    private byte[] levelData;               //field layout
    /**
     * 1-based level being played, so loadLevel reads entry level - 1. The menu key lowers it by
     * one while the level is paused.
     */
    private int level;
    /**
     * 0-based level index used by the select screen; stage / 5 picks the tile sheet and the
     * background colour.
     */
    private int stage;
    /**
     * Sum for the last resolveMatches pass, 1 per removed gem and 2 per downgraded wild field;
     * here it only decides whether the match sound plays.
     */
    private int combo;

    /**
     * Holds one of the PHASE_ values and selects what render draws and where keys go.
     */
    private byte state = 0;

    /**
     * Cursor cell; moveCursor keeps it inside the grid and off FIELD_EMPTY cells.
     */
    private int cursorCol = 0;
    private int cursorRow = 0;
    /**
     * 0 when no gem is picked, 1 when selCol/selRow hold a picked gem that is waiting for a
     * neighbour to swap with.
     */
    private int selectStep = 0;
    private int startIndex = 1;
    private int selCol = 0,selRow = 0;
    private int swapCol = 0,swapRow = 0;

    //Display parameters
    private static short[] columnX = new short[8];  //grid position
    private static short[] rowY = new short[7];     //grid position

    //Field layout
    private byte[][] cellType = new byte[7][8];
    /**
     * Indexed [row][column] like cellType: 0 for no gem, 1 to 5 for a gem, +8 on a wild field, +16
     * while an animation owns the cell.
     */
    private byte[][] cellColor = new byte[7][8];
    /**
     * 1 for cells that markMatchesAt caught in a run; cleared when a wild field is downgraded or
     * when the destroy animation starts.
     */
    private byte[][] matched = new byte[7][8];

    /**
     * Set by resolveMatches once no normal or wild field is left; drawScreen then waits for the
     * queue to drain before ending the level.
     */
    private boolean levelCleared;
    /**
     * While true, render draws nothing; goToNextScreen sets it and resume clears it.
     */
    private boolean transitioning;

    /**
     * Frame counter raised after every rendered frame; it drives the cursor animation, the
     * selection blink and the low-time sound.
     */
    private int tick;

    private long lastTickTime2;

    private long frameStartTime2;

    /**
     * Upper bound on queue entries; entries stay in the array until the whole queue drains, so
     * this bounds every action queued during one pass.
     */
    private static final int MAX_QUEUE = 112;
    private static short queueSize;
    /**
     * Static, so all instances share it. queueSize counts used entries, ended ones included, and
     * only goes back to 0 when every entry has ended or startPlay runs.
     */
    private static short queue[][] = new short[MAX_QUEUE][10];
    /**
     * Also reset to 0 each time the queue drains.
     */
    private byte fallStep = 0;
    private short stageRects[][];

    /**
     * Toggles on every select-screen frame, so the current stage's bar blinks.
     */
    private int blinkPhase = 0;
    /**
     * Shared by the finale and the wipe screens: blinkOn flips every fifth frame, and the prompt
     * text is shown while it is 0.
     */
    private int blinkCounter = 0;
    /**
     * Frames since the win or game-over wipe began; resetSlide zeroes it.
     */
    private int wipeStep = 0;
    /**
     * x of the win sprite sliding in from the left; slideBackX is the game-over sprite's x moving
     * in from the right edge.
     */
    private int slideX = -20;
    private int slideBackX = 0;
    private int blinkOn = 1;
    /**
     * Width in pixels of the line last laid out by drawText; getTextImage sizes its cached image
     * by it.
     */
    private int textWidth = 0;
    /**
     * Animation frame from 0 to 3 for the moving game-over sprite.
     */
    private int frameCount = 0;

    /**
     * Sets up the board on the level-select screen. When savedData is given, its first byte
     * restores progress; without it, the opening scroll text runs first.
     */
    public GameBoard(gameMIDlet m, GameScreen v, byte[] savedData) {
        view = v;
        midlet = m;

        transitioning = false;

        // A setting of 0 means the sound is on.
        sfxEnabled = GameScreen.settings[0] == 0;
        musicEnabled = GameScreen.settings[1] == 0;

        random = new Random(System.currentTimeMillis());

        initTables();

        stageRects = new short[15][];

        for (int i = 0; i < 15; i++) {
            stageRects[i] = new short[]{(short) ((i + 1) * 50), 0, 50, 50};
        }

        if (savedData != null) {
            Strings.progress = savedData[0];
        } else {
            // Selects scrollTexts[0], which render shows before anything else.
            scrollText = 0;
        }

        startIndex = 1;

        cursorCol = 0;
        cursorRow = 0;

        // Clears images first, then loads the select background for the progress group.
        loadImage(0);
        loadImage(1);

        level = Strings.progress;
        // The level index is capped at 15 whatever progress holds.
        if (level > 15) level = 15;
        stage = level;
        selectStep = 0;

        selCol = 0;
        selRow = 0;
        swapCol = 0;
        swapRow = 0;
        state = PHASE_MENU;

        // Sound ids 1 to 5 here are the ids that playSfx passes to setPlaying.
        loadPlayer(2, "/2.s", "audio/midi");
        loadPlayer(3, "/3.s", "audio/midi");
        loadPlayer(4, "/4.s", "audio/midi");
        loadPlayer(5, "/5.s", "audio/midi");
        loadPlayer(1, "/1.s", "audio/midi");

        timer = new FrameTimer(this, 100);
        timer.start();
    }

    /**
     * Rows start at y 20 and columns at x 8, 20 pixels apart: rowY becomes 20, 40 … 140 and
     * columnX 8, 28 … 148.
     */
    private void initTables() {
        int offset = 20;
        for (int i = 0; i < 7; i++) {
            rowY[i] = (short) offset;
            offset += 20;
        }
        offset = 8;
        for (int i = 0; i < 8; i++) {
            columnX[i] = (short) offset;
            offset += 20;
        }
    }

    /**
     * Case 0 drops the stage images and calls System.gc so that memory is free before the next
     * load; the other cases each load a single image. A failed load is ignored and leaves the
     * field as it was.
     */
    private void loadImage(int num) {
        try {
            if (hudImage == null) {
                hudImage = Image.createImage("/c.p");
            }
            switch (num) {

                case 0:
                    tileSheet = null;
                    backgroundImage = null;
                    spareImage = null;
                    pingImage = null;
                    System.gc();
                    break;
                case 1:
                    // One background per five levels of progress: progress 7 gives 7 / 5 + 1 = 2,
                    // so "/2.p".
                    backgroundImage = Image.createImage("/" + Integer.toString(Strings.progress / 5 + 1) + ".p");
                    break;
                case 2:
                    // Same grouping by stage: stage 12 gives "/s3.p".
                    tileSheet = Image.createImage("/s" + Integer.toString(stage / 5 + 1) + ".p");
                    break;
                case 3:
                    pingImage = Image.createImage("/ping.png");
                    break;
                case 4:
                    backgroundImage = Image.createImage("/g.p");
                    break;
            }
        } catch (Exception error) {
        }
    }

    /**
     * Ids by caller: 1 swap sent back, 2 match found, 3 level cleared, 4 time ran out, 5 low-time
     * warning. Other ids, or sound switched off, do nothing.
     */
    private void playSfx(int i) {
        if (!sfxEnabled)
            return;

        if (i == 1)
            setPlaying(1, true);
        else if (i == 2)
            setPlaying(2, true);
        else if (i == 3)
            setPlaying(3, true);
        else if (i == 4)
            setPlaying(4, true);
        else if (i == 5)
            setPlaying(5, true);
    }

    /**
     * Leaves the board for the outer screen: it stops drawing and the timer, frees stage images
     * and stores progress. It passes false to returnFromBoard when leaving from the select screen
     * and true otherwise; resume reverses these steps.
     */
    private void goToNextScreen(boolean io) {
        transitioning = true;

        timer.stop();
        timer.pause();

        loadImage(0);

        view.setSavedData(new byte[] { Strings.progress });

        if (state == PHASE_MENU)
            view.returnFromBoard(false);
        else
            view.returnFromBoard(true);

        midlet.show(view);
    }

    /**
     * Rereads the sound settings so that changes made on the outer screen take effect, then
     * reloads the image for the current state and restarts the timer.
     */
    public void resume() {
        loadImage(0);
        sfxEnabled = GameScreen.settings[0] == 0;
        musicEnabled = GameScreen.settings[1] == 0;

        stage = level;

        if (state == PHASE_MENU) loadImage(1);
        else {
            levelPaused = false;
            loadImage(2);
            needsRedraw = true;
        }

        timer.start();
        timer.resume();

        transitioning = false;
    }

    /**
     * Called after the finale: progress goes back to 0 and saved data is cleared before returning
     * to the outer screen.
     */
    private void resetGame() {
        timer.stop();
        loadImage(0);

        Strings.progress = 0;
        view.setSavedData(null);
        view.returnFromBoard(false);

        midlet.show(view);
    }

    /**
     * Each byte of the level layout packs two cells, the high nibble for even columns and the low
     * nibble for odd ones. Nibble 0 is no field, 1 normal, 2 wild, and 3 a normal field that also
     * sets the cursor start. Every gem colour and match flag is cleared.
     */
    private void loadLevel(byte i) {
        levelData = Strings.levels[i];
        for (byte y = 0; y < 7; y++)
            for (byte x = 0; x < 8; x++) {
                matched[y][x] = 0;
                cellColor[y][x] = 0;
                // Example: column 3 of row 1 is cell 11, so byte 5, odd column, low nibble.
                int n = (y * 8 + x) >> 1;
                int nibble;
                if ((x & 1) == 0)
                    nibble = (levelData[n] & 0xF0) >> 4;
                else
                    nibble = levelData[n] & 0x0F;

                switch (nibble) {
                    case 0:
                        cellType[y][x] = FIELD_EMPTY;
                        break;
                    case 1:
                        cellType[y][x] = FIELD_NORMAL;
                        break;
                    case 2:
                        cellType[y][x] = FIELD_WILD;
                        break;
                    case 3:
                        cellType[y][x] = FIELD_NORMAL;
                        cursorCol = x;
                        cursorRow = y;
                        break;
                }
            }
    }

    private int absolute(int x) {
        if (x < 0) return -x;
        else return x;
    }

    /**
     * handleSelect uses this to turn the swap offset into a direction of -1, 0 or 1.
     */
    private int signum(int x) {
        if (x > 0) return 1;
        else if (x < 0) return -1;
        else return 0;
    }

    /**
     * Like the other queue helpers, it appends at queueSize and drops the entry without notice
     * when all 112 slots are used.
     */
    private void queueTimerFill() {
        if (queueSize >= MAX_QUEUE)
            return;

        queue[queueSize][0] = ACTION_TIME;
        queue[queueSize][1] = 0;
        queueSize++;
    }

    /**
     * color must not include the +16 moving flag, because it indexes the gem frames directly.
     */
    private void queueFall(byte color, int row, int col, int fromY, int toY) {
        if (queueSize >= MAX_QUEUE)
            return;

        queue[queueSize][0] = ACTION_GRAVITY;
        queue[queueSize][1] = color;
        queue[queueSize][2] = (short) row;
        queue[queueSize][3] = (short) col;
        queue[queueSize][4] = (short) fromY;
        queue[queueSize][5] = (short) toY;
        queueSize++;
    }

    /**
     * With back = 1 the two gems slide across and then return, which is how a swap that makes no
     * match is shown.
     */
    private void queueSwap(byte color1, byte color2, int dx, int dy, int line, int from, int to, int back) {
        if (queueSize >= MAX_QUEUE)
            return;

        queue[queueSize][0] = ACTION_EXCHANGE;
        queue[queueSize][1] = color1;
        queue[queueSize][2] = color2;
        queue[queueSize][3] = (short) dx;
        queue[queueSize][4] = (short) dy;
        queue[queueSize][5] = (short) line;
        queue[queueSize][6] = (short) from;
        queue[queueSize][7] = (short) to;
        queue[queueSize][8] = (short) back;
        queue[queueSize][9] = 0;
        queueSize++;
    }

    private void queueRemove(byte color, int row, int col) {
        if (queueSize >= MAX_QUEUE)
            return;

        queue[queueSize][0] = ACTION_DESTROY;
        queue[queueSize][1] = color;
        queue[queueSize][2] = (short) row;
        queue[queueSize][3] = (short) col;
        queue[queueSize][4] = 0;
        queueSize++;
    }

    private void queueWait() {
        if (queueSize >= MAX_QUEUE)
            return;

        queue[queueSize][0] = ACTION_DELAY;
        queue[queueSize][1] = 0;
        queueSize++;
    }

    /**
     * Strips the wild (+8) and moving (+16) flags: colour 3 on a wild field while falling is 27,
     * and 27 & 7 = 3.
     */
    private byte colorAt(int x, int y) {
        return (byte) (cellColor[y][x] & 7);
    }

    /**
     * Tests the six runs of three that contain the cell: centred across, centred down, and two
     * cells to the left, right, above or below. Cells without a gem are colour 0, so they never
     * match a gem.
     */
    private boolean hasMatchAt(int x, int y) {
        if (x - 1 >= 0 && x + 1 < 8 && colorAt(x - 1, y) == colorAt(x, y) && colorAt(x, y) == colorAt(x + 1, y)) {
            return true;
        }
        if (y - 1 >= 0 && y + 1 < 7 && colorAt(x, y - 1) == colorAt(x, y) && colorAt(x, y) == colorAt(x, y + 1)) {
            return true;
        }
        if (x - 2 >= 0 && colorAt(x - 2, y) == colorAt(x, y) && colorAt(x - 1, y) == colorAt(x, y)) {
            return true;
        }
        if (x + 2 < 8 && colorAt(x, y) == colorAt(x + 1, y) && colorAt(x, y) == colorAt(x + 2, y)) {
            return true;
        }
        if (y - 2 >= 0 && colorAt(x, y - 2) == colorAt(x, y) && colorAt(x, y - 1) == colorAt(x, y)) {
            return true;
        }
        return y + 2 < 7 && colorAt(x, y) == colorAt(x, y + 1) && colorAt(x, y) == colorAt(x, y + 2);
    }

    /**
     * Gives each field cell that has no gem a random colour from 1 to 5 (+8 on wild fields), flags
     * it as moving and queues its fall from above the board. Columns are filled bottom to top.
     * Returns whether any cell was filled.
     */
    private boolean dropShapes(boolean startup) {
        boolean fell = false;
        int[] queuePos = new int[8];
        for (int x = 0; x < 8; x++) {
            if (state != PHASE_FILL)
                queuePos[x] = -20;
            for (int y = 6; y >= 0; y--) {
                if (cellType[y][x] != FIELD_EMPTY && cellColor[y][x] == 0) {
                    fell = true;
                    // At start the cells above and to the right are still empty, so only the two
                    // gems to the left and the two below can complete a run. That rules out at
                    // most two of the five colours, so the loop always finds one.
                    if (startup) {
                        // Ensure no match is generated
                        while (true) {
                            int color = absolute(random.nextInt()) % 5 + 1;
                            if (cellType[y][x] == FIELD_WILD) {
                                cellColor[y][x] = (byte) (color + 8 + 16);
                            } else {
                                cellColor[y][x] = (byte) (color + 16);
                            }
                            if (!hasMatchAt(x, y)) {
                                break;
                            }
                        }
                    } else {
                        int color = absolute(random.nextInt()) % 5 + 1;
                        if (cellType[y][x] == FIELD_WILD) {
                            cellColor[y][x] = (byte) (color + 8 + 16);
                        } else {
                            cellColor[y][x] = (byte) (color + 16);
                        }
                    }

                    if (state == PHASE_FILL) {
                        // At level start each gem starts at twice the height of its mirrored row:
                        // row 6 starts at -40 and falls 180 pixels, row 0 starts at -280 and falls
                        // 300, so the bottom rows land first.
                        queuePos[x] = -rowY[6 - y] * 2;
                    }
                    queueFall((byte) (cellColor[y][x] - 16), y, x, queuePos[x], rowY[y]);
                    if (state != PHASE_FILL) {
                        // During play the lowest new gem in a column starts at -20 and each one
                        // above it 20 pixels higher, so they enter stacked.
                        queuePos[x] -= 20;
                    }
                }
            }
        }
        return fell;
    }

    private boolean markMatch(int x1, int y1, int x2, int y2, int x3, int y3) {
        if (cellType[y1][x1] < 0 || cellType[y2][x2] < 0 || cellType[y3][x3] < 0) return false;
        matched[y1][x1] = 1;
        matched[y2][x2] = 1;
        matched[y3][x3] = 1;
        return true;
    }

    /**
     * Same six runs as hasMatchAt, but it marks all three cells of each one. Runs of four or five
     * and crossing runs are fully marked, since every cell in them is visited.
     */
    private boolean markMatchesAt(int x, int y) {
        boolean found = false;

        if (x - 1 >= 0 && x + 1 < 8 && colorAt(x - 1, y) == colorAt(x, y) && colorAt(x, y) == colorAt(x + 1, y)) {
            if (markMatch(x - 1, y, x, y, x + 1, y)) {
                found = true;
            }
        }
        if (y - 1 >= 0 && y + 1 < 7 && colorAt(x, y - 1) == colorAt(x, y) && colorAt(x, y) == colorAt(x, y + 1)) {
            if (markMatch(x, y - 1, x, y, x, y + 1)) {
                found = true;
            }
        }
        if (x - 2 >= 0 && colorAt(x - 2, y) == colorAt(x, y) && colorAt(x - 1, y) == colorAt(x, y)) {
            if (markMatch(x - 2, y, x - 1, y, x, y)) {
                found = true;
            }
        }
        if (x + 2 < 8 && colorAt(x, y) == colorAt(x + 1, y) && colorAt(x, y) == colorAt(x + 2, y)) {
            if (markMatch(x + 2, y, x + 1, y, x, y)) {
                found = true;
            }
        }
        if (y - 2 >= 0 && colorAt(x, y - 2) == colorAt(x, y) && colorAt(x, y - 1) == colorAt(x, y)) {
            if (markMatch(x, y - 2, x, y - 1, x, y)) {
                found = true;
            }
        }
        if (y + 2 < 7 && colorAt(x, y) == colorAt(x, y + 1) && colorAt(x, y) == colorAt(x, y + 2)) {
            if (markMatch(x, y + 2, x, y + 1, x, y)) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Finds the lowest cell in the column that has a field but no gem, and moves every gem above
     * it down to fill it. The scan stops at a FIELD_EMPTY cell, so gems above a gap in the board
     * stay put. Example: hole at row 6, gems at rows 3 to 5, no field at row 2: the gems move to
     * rows 4 to 6, and row 3 is left for dropShapes.
     */
    private void settleColumn(int x) {
        int from = -1;

        for (int y = 6; y >= 0; y--) {
            if (cellType[y][x] != FIELD_EMPTY && cellColor[y][x] == 0) {
                from = y;
                break;
            }
        }

        if (from < 0) {
            return;
        }

        int to = from;
        for (int y = from - 1; y >= 0; y--) {
            if (cellType[y][x] == FIELD_EMPTY) {
                break;
            }
            if (cellColor[y][x] > 0) {
                queueFall(cellColor[y][x], to, x, rowY[y], rowY[to]);
                cellColor[to][x] = (byte) (cellColor[y][x] + 16);
                cellColor[y][x] = 0;
                to--;
            }
        }
    }

    /**
     * One pass after the queue drains: it marks runs, downgrades matched wild fields, and queues
     * removal of the other matched gems. Only when nothing was removed does it let the columns
     * settle, so removal, settling and refilling happen in separate passes.
     */
    private void resolveMatches() {
        int left = 0;
        combo = 0;

        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 8; x++) {
                // Counted before this pass changes anything, so removing the last normal field is
                // only detected on the next pass, after its destroy animation.
                if (cellType[y][x] == FIELD_NORMAL || cellType[y][x] == FIELD_WILD) left++;
                if (cellType[y][x] == FIELD_EMPTY || cellColor[y][x] <= 0) continue;
                markMatchesAt(x, y);
            }
        }

        if (left == 0) {
            levelCleared = true;
        }

        int removed = 0;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 7; y++) {
                if (matched[y][x] != 1) {
                    continue;
                }
                if (cellType[y][x] == FIELD_WILD) {
                    cellType[y][x] = FIELD_NORMAL;
                    // The wild field keeps its gem, minus the +8 flag.
                    cellColor[y][x] = colorAt(x, y);
                    combo += 2;
                    matched[y][x] = 0;
                } else {
                    queueRemove(cellColor[y][x], y, x);
                    removed++;
                    combo++;
                }
            }
        }

        if (combo > 0) {
            playSfx(2);
        }

        if (removed == 0) {
            for (int x = 0; x < 8; x++) {
                settleColumn(x);
            }
        }
    }

    /**
     * Meter width = remaining / (full time / meter width). For example, a full time of 60000 with
     * a 120-pixel meter divides by 500, so 30000 left draws 60 pixels.
     */
    private void drawHud(Graphics g) {
        g.setColor(0);
        g.setClip(8, 174, 190, 180);
        drawFrame(g, tileSheet, 9, 175, Strings.hudFrame);
        if (timer.getRemaining() >= 0) {
            short clip[] = {Strings.meterRect[0], Strings.meterRect[1], (short) (timer.getRemaining() / (Strings.levelTimes[level - 1] / Strings.meterRect[2])), Strings.meterRect[3]};
            drawFrame(g, tileSheet, 9, 175, clip);
        }
    }

    /**
     * Gems at rest use the frame for their field type and colour. Empty or moving cells show only
     * the field frame, and updateAnimations draws a moving gem on top.
     */
    private void drawBoard(Graphics g) {
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 8; x++) {
                if (cellType[y][x] == FIELD_EMPTY) {
                    continue;
                }
                if (cellColor[y][x] > 0 && cellColor[y][x] < 16) {
                    drawFrame(g, tileSheet, columnX[x], rowY[y], Strings.cellFrames[cellType[y][x]][cellColor[y][x]]);
                } else {
                    drawFrame(g, tileSheet, columnX[x], rowY[y], Strings.tileFrames[cellType[y][x]]);
                }
            }
        }
        needsRedraw = false;
    }

    /**
     * Reveals meterImg in end horizontal strips, each segLen = 176 / end pixels tall, so end must
     * be above zero. Strip k is min(segLen, value - 1 - k) pixels, which staggers the fill.
     * Example, end 4: segLen 44 and value 10 gives 9, 8, 7 and 6. Once value exceeds segLen + end
     * (48), it draws the whole image and returns false.
     */
    public boolean drawMeter(Graphics g, Image frameImg, Image meterImg, int value, int end) {
        int segLen = 176 / end;

        if (value > segLen + end) {
            g.drawImage(meterImg, 23, 16, 0);
            return false;
        }
        g.drawImage(frameImg, 0, 0, 0);

        int[] sizes = new int[end];

        for (int i = 0; i < value; i++) {
            int wrap = i;
            if (wrap > end) {
                wrap = end;
            }
            for (int k = 0; k < wrap; k++) {
                sizes[k]++;
                if (sizes[k] > segLen) {
                    sizes[k] = segLen;
                }
            }
        }

        for (int i = 0; i < end; i++) {
            if (sizes[i] != 0) {
                drawFrame(g, meterImg, 23, 16 + i * segLen, new short[]{0, (short) (i * segLen), 132, (short) sizes[i]});
            }
        }

        return true;
    }

    /**
     * Advances every live queue entry by one frame and draws it. When every entry has ended, it
     * empties the queue and runs the next resolveMatches pass, and only refills holes when that
     * pass queued nothing.
     */
    private void updateAnimations(Graphics g) {
        if (queueSize == 0) {
            return;
        }
        boolean done = true;
        // queueSize is reread on each iteration, so falls that dropShapes appends during
        // ACTION_TIME start moving in the same frame.
        for (int i = 0; i < queueSize; i++) {
            if (queue[i][0] == ACTION_END) {
                continue;
            }
            done = false;

            short s[] = queue[i];

            switch (s[0]) {
                case ACTION_TIME:

                    // The timer is refilled in steps taken from timerFillSteps. s[1] indexes that
                    // table and saturates at 9. When the timer is full, the board is filled with a
                    // no-match start layout and play begins.
                    timer.setRemaining(timer.getRemaining() + Strings.levelTimes[level - 1] / 180 * Strings.timerFillSteps[s[1]]);

                    s[1]++;

                    if (s[1] > 9) {
                        s[1] = 9;
                    }

                    if (timer.getRemaining() >= Strings.levelTimes[level - 1]) {
                        s[0] = ACTION_END;

                        state = PHASE_FILL;
                        dropShapes(true);
                        timer.setRemaining(Strings.levelTimes[level - 1]);
                        timer.resume();
                        state = PHASE_PLAY;
                    }
                    break;

                case ACTION_GRAVITY: // fall

                    // fallStep grows to 4 while the queue is busy, so falls accelerate through
                    // fallSpeeds[0..4].
                    s[4] += Strings.fallSpeeds[fallStep];

                    if (s[4] >= s[5]) {
                        s[0] = ACTION_END;
                        s[4] = s[5];
                        // The gem has landed; removing the moving flag lets drawBoard draw it.
                        cellColor[s[2]][s[3]] -= 16;
                    }

                    // Gems still higher than -20 are kept hidden above the board.
                    if (s[4] > -20)
                        drawFrame(g, tileSheet, columnX[s[3]], s[4], Strings.cellFrames[0][s[1]]);

                    break;

                case ACTION_EXCHANGE: // move gems

                    // The slide takes 4 frames of 5 pixels to cover one 20-pixel cell.
                    s[9] += 5;

                    if (s[9] >= 20) {
                        s[9] = 20;

                        if (s[8] > 0) {

                            playSfx(1);

                            s[8] = 0;
                            s[9] = 0;
                            // At the turnaround the colours are exchanged and the offset is
                            // restarted, so each gem slides back to the cell it came from.
                            short tmp = s[1];
                            s[1] = s[2];
                            s[2] = tmp;
                        } else {
                            s[0] = ACTION_END;

                            // The cells were already swapped on the grid, so only the moving flags
                            // are cleared. dy 0 means slot 5 is the row, otherwise it is the
                            // column.
                            if (s[4] == 0) {
                                cellColor[s[5]][s[6]] -= 16;
                                cellColor[s[5]][s[7]] -= 16;
                            } else {
                                cellColor[s[6]][s[5]] -= 16;
                                cellColor[s[7]][s[5]] -= 16;
                            }
                        }
                    }

                    if (s[4] == 0) {
                        drawFrame(g, tileSheet, columnX[s[6]] + s[9] * s[3], rowY[s[5]], Strings.cellFrames[0][s[1]]);
                        drawFrame(g, tileSheet, columnX[s[7]] - s[9] * s[3], rowY[s[5]], Strings.cellFrames[0][s[2]]);
                    } else {
                        drawFrame(g, tileSheet, columnX[s[5]], rowY[s[6]] + s[9] * s[4], Strings.cellFrames[0][s[1]]);
                        drawFrame(g, tileSheet, columnX[s[5]], rowY[s[7]] - s[9] * s[4], Strings.cellFrames[0][s[2]]);
                    }

                    break;

                case ACTION_DESTROY:

                    // On the first frame the field becomes FIELD_CRYSTALS and loses its gem.
                    // Frames 1 to 3 draw the clearing effect, and the entry ends after four frames
                    // in all.
                    if (s[4] == 0) {
                        drawFrame(g, tileSheet, columnX[s[3]], rowY[s[2]], Strings.cellFrames[0][s[1]]);
                        drawFrame(g, tileSheet, columnX[s[3]], rowY[s[2]], Strings.clearFrames[0]);

                        cellType[s[2]][s[3]] = FIELD_CRYSTALS;
                        cellColor[s[2]][s[3]] = 0;
                        matched[s[2]][s[3]] = 0;
                    } else if (s[4] > 0) {
                        drawFrame(g, tileSheet, columnX[s[3]], rowY[s[2]], Strings.clearFrames[s[4]]);
                    }

                    s[4]++;

                    if (s[4] > 3)
                        s[0] = ACTION_END;

                    break;
            }
        }
        if (fallStep < 4) {
            fallStep++;
        }
        // Resolving here, rather than per entry, makes sure no match is looked for while gems are
        // still moving.
        if (done) {
            queueSize = 0;
            fallStep = 0;
            resolveMatches();
            if (queueSize == 0)
                dropShapes(false);
        }
    }

    private void drawGame(Graphics g) {
        // The background is only redrawn when something changed, while the HUD, selection and
        // cursor are drawn every frame over it.
        if (needsRedraw || queueSize != 0) {
            fillScreen(g, Strings.bgColors[stage / 5]);
            drawBoard(g);
            updateAnimations(g);
        }

        drawHud(g);

        if (selectStep > 0) {
            drawFrame(g, tileSheet, columnX[selCol], rowY[selRow], Strings.tileFrames[cellType[selRow][selCol]]);
            // The picked gem is shown on 2 of every 4 frames and otherwise only its field.
            if (tick % 4 > 1) {
                drawFrame(g, tileSheet, columnX[selCol], rowY[selRow], Strings.cellFrames[0][cellColor[selRow][selCol]]);
            }
        }

        // The cursor cycles through 4 frames, one per tick.
        drawFrame(g, tileSheet, columnX[cursorCol], rowY[cursorRow], Strings.cursorFrames[tick % 4]);
        drawFrame(g, hudImage, 160, 192, Strings.scoreFrame);
    }

    /**
     * On winning or losing, the board is drawn once more into bufferImage and the screen state
     * changes. The next frames then play the wipe over that snapshot.
     */
    private void drawScreen(Graphics g) {
        if (state == PHASE_MENU) {
            drawLevelSelect(g);
        } else if (state == PHASE_PLAY) {
            drawGame(g);
            // Below 12000 timer units left, a warning sound plays on every tenth frame.
            if (timer.getRemaining() > 0 && timer.getRemaining() <= 12000 && tick % 10 == 0) {
                playSfx(5);
            }
            if (levelCleared) {
                drawing = true;
                if (queueSize != 0) {
                    return;
                }

                playSfx(3);

                // Stages 0 to 13 advance progress; clearing stage 14 leads to the finale picture.
                if (stage < 14) {
                    Strings.progress++;
                } else {
                    state = PHASE_FINALE;

                    loadImage(0);
                    loadImage(4);
                }

                view.setSavedData(new byte[] { Strings.progress });

                // The snapshot is taken before loadImage(0) frees the tile sheet that drawGame
                // needs.
                if (state != PHASE_FINALE) {
                    needsRedraw = true;
                    bufferImage = Image.createImage(176, 208);
                    drawGame(bufferImage.getGraphics());

                    loadImage(0);
                    loadImage(3);

                    resetSlide();

                    state = PHASE_WIN;
                }
            } else if (timer.getRemaining() < 0) {
                playSfx(4);

                needsRedraw = true;
                bufferImage = Image.createImage(176, 208);
                drawGame(bufferImage.getGraphics());

                loadImage(3);

                resetSlide();

                state = PHASE_GAMEOVER;
            }
        } else if (state == PHASE_WIN) {
            drawing = true;
            if (queueSize != 0) {
                return;
            }

            g.drawImage(bufferImage, 0, 0, 0);
            g.setClip(0, 0, 176, 208);
            drawTitleWipe(g, wipeStep++, 1);
        } else if (state == PHASE_GAMEOVER) {
            drawing = true;
            if (queueSize != 0) {
                return;
            }

            g.drawImage(bufferImage, 0, 0, 0);
            g.setClip(0, 0, 176, 208);
            drawTitleWipe(g, wipeStep++, 0);
        } else if (state == PHASE_FINALE) {
            // Finale screen: a still picture with a blinking prompt; the select key calls
            // resetGame from here.
            g.setClip(0, 0, 176, 208);
            g.drawImage(backgroundImage, 0, 0, 0);

            if (blinkOn == 0) {
                view.drawText(g, Strings.pressText, 37, 196, 1);
            }

            if (blinkCounter++ > 3) {
                blinkOn = 1 - blinkOn;
                blinkCounter = 0;
            }

            levelPaused = false;
        }
    }

    /**
     * While a scroll text is active, it replaces all other drawing. An exception inside drawScreen
     * only cuts that frame short, and tick still advances.
     */
    public void render(Graphics g) {
        if (scrollText != -1) {
            drawScrollText(g, scrollText);
            return;
        }

        if (transitioning) {
            return;
        }

        drawing = true;

        try {
            drawScreen(g);
        } catch (Exception ignored) {
        }

        tick++;
        drawing = false;
    }

    /**
     * Loads the stage tile sheet and the layout for level, then starts with an empty timer. The
     * queued ACTION_TIME entry fills the timer and then the board, so play begins only after that
     * animation.
     */
    private void startPlay() {
        timer.stop();
        loadImage(0);
        loadImage(2);

        levelPaused = false;
        needsRedraw = true;
        levelCleared = false;
        tick = 1;
        selectStep = 0;
        queueSize = 0;
        loadLevel((byte) (level - 1));
        state = PHASE_PLAY;
        timer.setRemaining(0);

        queueTimerFill();

        timer.start();
    }

    private void handleSelect() {
        if (state == PHASE_MENU) {
            // Coming back from the in-game menu (levelPaused, which moveCursor case 6 sets) with
            // the same stage resumes the running level instead of restarting it. level is raised
            // back because case 6 lowered it.
            if (stage == level && levelPaused) {
                timer.stop();
                state = PHASE_PLAY;
                resume();
                level = stage + 1;
            } else {
                level = stage + 1;
                startPlay();
            }

            return;
        }

        if (state == PHASE_READY) {
            startPlay();
            return;
        }

        if (state != PHASE_PLAY) {
            return;
        }

        // Only a normal or crystal field that holds a gem can be picked; wild fields cannot.
        if (selectStep == 0) {
            if (cellType[cursorRow][cursorCol] == FIELD_EMPTY
                    || cellType[cursorRow][cursorCol] == FIELD_WILD
                    || cellColor[cursorRow][cursorCol] == 0) {
                return;
            }

            selCol = cursorCol;
            selRow = cursorRow;
            selectStep = 1;
            needsRedraw = true;
        } else if (selectStep == 1) {
            if (cellType[cursorRow][cursorCol] == FIELD_EMPTY
                    || cellType[cursorRow][cursorCol] == FIELD_WILD
                    || cellColor[cursorRow][cursorCol] == 0) {
                selectStep = 0;
                needsRedraw = true;
                return;
            }

            // A target that is not a direct neighbour (diagonal, farther away or the same cell)
            // becomes the new pick instead.
            if (absolute(cursorCol - selCol) > 1 || absolute(cursorRow - selRow) > 1
                    || (absolute(cursorCol - selCol) == 1 && absolute(cursorRow - selRow) == 1)
                    || (cursorCol == selCol && cursorRow == selRow)) {
                selCol = cursorCol;
                selRow = cursorRow;
                selectStep = 1;
                needsRedraw = true;
            } else {
                // Swaps wait until the queue is empty, since the grid is still changing; the
                // target becomes the new pick instead.
                if (queueSize > 0) {
                    selCol = cursorCol;
                    selRow = cursorRow;
                    selectStep = 1;
                    needsRedraw = true;
                    return;
                }

                selectStep = 0;
                swapCol = cursorCol;
                swapRow = cursorRow;
                // Example: pick (2,3) and target (3,3) give dx 1 and dy 0, so a horizontal swap is
                // queued on row 3 from column 2 to column 3.
                int dx = signum(swapCol - selCol);
                int dy = signum(swapRow - selRow);
                byte color1 = cellColor[selRow][selCol];
                byte color2 = cellColor[swapRow][swapCol];
                // The swap is tried on the grid first. If neither cell then matches, it is undone
                // and animated as out and back (back = 1).
                cellColor[selRow][selCol] = color2;
                cellColor[swapRow][swapCol] = color1;
                if (hasMatchAt(selCol, selRow) || hasMatchAt(swapCol, swapRow)) {
                    cellColor[selRow][selCol] += 16;
                    cellColor[swapRow][swapCol] += 16;
                    if (dy == 0) {
                        queueSwap(color1, color2, dx, dy, selRow, selCol, swapCol, 0);
                    } else {
                        queueSwap(color1, color2, dx, dy, selCol, selRow, swapRow, 0);
                    }
                } else {
                    cellColor[selRow][selCol] = color1;
                    cellColor[swapRow][swapCol] = color2;
                    cellColor[selRow][selCol] += 16;
                    cellColor[swapRow][swapCol] += 16;
                    if (dy == 0) {
                        queueSwap(color1, color2, dx, dy, selRow, selCol, swapCol, 1);
                    } else {
                        queueSwap(color1, color2, dx, dy, selCol, selRow, swapRow, 1);
                    }
                }
            }
        }
    }

    /**
     * On the select screen, 5 starts or resumes the level and 6 leaves the board; other actions
     * only clamp stage to 0..15.
     */
    private void handleMenuKey(int key) {
        if (key == 5) {
            handleSelect();
        } else if (key == 6) {
            goToNextScreen(true);
        } else {
            if (stage < 0) stage = 0;
            if (stage > 15) stage = 15;
        }
    }

    /**
     * Handles keys on the win, game-over, finale and other non-play screens. Action 5 moves on.
     * After levels 5 and 10 of progress a scroll text is shown before the select screen, and that
     * text's end loads the select screen.
     */
    private void handleLevelKey(int key) {
        if (key == 2 && level < 16) {
            level++;
            loadImage(3);
        } else if (key == 1 && level != 1) {
            level--;
            loadImage(3);
        } else if (key == 7) {
            handleSelect();
        } else if (key == 5) {
            if (state == PHASE_FINALE) {
                resetGame();
                return;
            }

            if (state == PHASE_WIN && queueSize != 0) {
                return;
            }

            timer.stop();
            loadImage(0);

            // level is reloaded from progress, which a win has already raised; after a game over
            // stage keeps its value.
            level = Strings.progress;

            if (state != PHASE_GAMEOVER) {
                stage = level;
            }

            if (level == 5) {
                scrollText = 1;
                scrollY = 208;
                scrollSpeed = -1;

                timer.start();

                return;
            }

            if (level == 10) {
                scrollText = 2;
                scrollY = 208;
                scrollSpeed = -1;

                timer.start();

                return;
            }

            loadImage(1);
            state = PHASE_MENU;
            timer.start();
        }
    }

    /**
     * Actions 1 to 4 move left, right, up and down, but not off the grid or onto a cell without a
     * field. 5 selects and 6 pauses to the select screen.
     */
    private void moveCursor(int k) {
        switch (k) {
            case 1:
                if (cursorCol - 1 < 0 || cellType[cursorRow][cursorCol - 1] == FIELD_EMPTY) return;
                cursorCol--;
                needsRedraw = true;
                break;
            case 2:
                if (cursorCol + 1 >= 8 || cellType[cursorRow][cursorCol + 1] == FIELD_EMPTY) return;
                cursorCol++;
                needsRedraw = true;
                break;
            case 3:
                if (cursorRow - 1 < 0 || cellType[cursorRow - 1][cursorCol] == FIELD_EMPTY) return;
                cursorRow--;
                needsRedraw = true;
                break;
            case 4:
                if (cursorRow + 1 >= 7 || cellType[cursorRow + 1][cursorCol] == FIELD_EMPTY) return;
                cursorRow++;
                needsRedraw = true;
                break;
            case 5:
                handleSelect();
                break;
            case 6:
                timer.stop();
                // level is lowered so that handleSelect can tell a paused level from a new choice.
                timer.pause();

                level--;

                loadImage(0);
                loadImage(1);

                levelPaused = true;

                state = PHASE_MENU;

                timer.start();
                break;
        }
    }

    /**
     * Releasing a key returns the scroll text to its normal speed of 1 pixel per frame.
     */
    public void keyReleased(int k) {
        if (scrollText != -1) {
            scrollSpeed = -1;
            return;
        }
    }

    public void keyPressed(int key) {
        if (scrollText != -1) {
            // Holding any key speeds the scroll text up to 6 pixels per frame.
            scrollSpeed = -6;
            return;
        }

        if (drawing) {
            return;
        }

        int action = 0;

        // keyMap pairs a key code with an action: 1 to 4 for left/right/up/down, 5 for select, 6
        // for menu and 7 for the second select. The digit keys 4, 6, 2, 8 and 5 act as the arrows
        // and fire. Unmapped keys are ignored.
        for (int i = 0; i < keyMap.length; i++) {
            if (keyMap[i][0] == key) {
                action = keyMap[i][1];
                break;
            }
        }

        if (action == 0) {
            return;
        }

        // On the select screen, the timer is started again after each key.
        if (state == PHASE_MENU) {
            handleMenuKey(action);
            timer.start();
        } else if (state == PHASE_PLAY) {
            moveCursor(action);
        } else {
            handleLevelKey(action);
        }
    }

    /**
     * Digits and the slash are mapped from ASCII to frame numbers: '/' (47) becomes 0 and '0' to
     * '9' become 1 to 10. They are drawn right to left, 4 pixels apart, ending at x. Example:
     * "12/30" gives 2, 3, 0, 4, 1, and the final '0' is drawn at x.
     */
    public void drawScoreText(Graphics g, int x, int y, int score, int required) {
        short[] rect = {90, 105, 3, 5};
        String scoreStr = new Integer(score).toString() + "/" + new Integer(required).toString();
        byte[] text = scoreStr.getBytes();
        for (int i = 0; i < text.length; i++) {
            text[i] -= 47;
        }
        int i = 0;
        for (int j = text.length - 1; j >= 0; j--) {
            drawSpriteFrame(g, backgroundImage, text[j], x - i * 4, y, rect);
            i++;
        }
    }

    /**
     * The win sprite starts just off the left edge and the game-over sprite at the right edge,
     * 176.
     */
    private void resetSlide() {
        wipeStep = 0;
        slideX = -20;
        slideBackX = 176;
    }

    /**
     * Shows progress inside the current group of five: stage 7 gives pos 2, so bars 0 and 1 are
     * red, bar 2 blinks between red and pink, and bars 3 and 4 are white.
     */
    private void drawLevelSelect(Graphics g) {
        int pos = stage - stage / 5 * 5;

        drawFrame(g, backgroundImage, 0, 0, Strings.selectFrame[0]);

        for (int i = 0; i < 5; i++) {
            if (i > pos) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0xFF0000);
            }
            if (i == pos && blinkPhase == 0) {
                g.setColor(0xFFAAAA);
            }
            g.fillRect(16 + i * 30, 198, 25, 8);
            g.setColor(0);
            g.drawRect(16 + i * 30, 198, 25, 8);
        }

        blinkPhase = 1 - blinkPhase;
    }

    /**
     * wipeTable[skin] holds four frame counts: 0 for the panels to close, 1 for the sprite to
     * start, 2 for the title to be fully dark, 3 for the prompt to appear. Skin 1 is the win
     * screen and skin 0 game over.
     */
    private void drawTitleWipe(Graphics g, int ticks, int skin) {
        int middle = 208 / 2;
        if (ticks < Strings.wipeTable[skin][0]) {
            // Two white panels close from top and bottom onto the middle line at 104: with 8
            // closing frames, each grows 13 pixels per frame.
            int step = middle / Strings.wipeTable[skin][0];
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 176, step * ticks);
            g.setColor(0);
            g.drawLine(0, step * ticks, 176, step * ticks);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 208 - step * ticks, 176, 208);
            g.setColor(0);
            g.drawLine(0, 208 - step * ticks, 176, 208 - step * ticks);
        }
        if (ticks >= Strings.wipeTable[skin][0]) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0);
            g.drawLine(0, middle, 176, middle);
        }
        if (ticks > Strings.wipeTable[skin][2] - 10 && ticks < Strings.wipeTable[skin][2]) {
            // Over the nine frames before the title is final, it darkens from grey 225 to 25 in
            // steps of 25, then is drawn black.
            int color = (Strings.wipeTable[skin][2] - ticks) * 25;
            g.setColor(color, color, color);
            g.drawString(Strings.titles[skin], 88, 30, Graphics.HCENTER | Graphics.TOP);
        }
        if (ticks >= Strings.wipeTable[skin][2]) {
            g.setColor(0);
            g.drawString(Strings.titles[skin], 88, 30, Graphics.HCENTER | Graphics.TOP);
        }

        if (skin == 1) {
            if (ticks > Strings.wipeTable[1][1] && ticks < Strings.wipeTable[1][1] + 10) {
                // Over 9 frames the win sprite moves 10 pixels per frame from -20, then stays as a
                // still frame.
                drawSpriteFrame(g, pingImage, 0, slideX, middle - 20, Strings.titleFrame[0]);
                slideX += 10;
            }
            if (ticks >= Strings.wipeTable[1][1] + 10) {
                drawSpriteFrame(g, pingImage, 1, slideX, middle - 20, Strings.titleFrame[0]);
            }
        }

        if (skin == 0) {
            if (ticks > Strings.wipeTable[0][1] && ticks < Strings.wipeTable[0][1] + 37) {
                // Over 36 frames the game-over sprite cycles frames 2 to 5 while moving 3 pixels
                // left per frame, from 176 to 68.
                drawSpriteFrame(g, pingImage, frameCount++ + 2, slideBackX, middle - 20, Strings.titleFrame[0]);
                slideBackX -= 3;
            }
            if (ticks >= Strings.wipeTable[0][1] + 37) {
                drawSpriteFrame(g, pingImage, 1, slideBackX, middle - 20, Strings.titleFrame[0]);
            }
        }

        if (ticks >= Strings.wipeTable[skin][3] && blinkOn == 0) {
            view.drawText(g, Strings.pressText, 37, 198, 1);
        }

        if (blinkCounter++ > 3) {
            blinkOn = 1 - blinkOn;
            blinkCounter = 0;
        }

        if (frameCount > 3) {
            frameCount = 0;
        }

        if (wipeStep > Strings.wipeTable[skin][3]) {
            drawing = false;
        }
    }

    /**
     * Uses the same word wrap as drawText: bytes 0 and 1 are a header, a byte of 79 or more is a
     * word break, and a word that would pass 111 pixels starts a new line. Returns at least 1.
     */
    public int countLines(byte[] text) {
        int res = 1;
        int xSize = 0;

        for (int i = 2; i < text.length; i++) {
            if (text[i] >= 79) {
                int wordLen = 0;
                for (int z = i + 1; z < text.length; z++) {
                    wordLen += GameScreen.glyphWidths[text[z]];
                    if (text[z] == 79) {
                        break;
                    }
                }
                if (wordLen + xSize > 111) {
                    xSize = 0;
                    res++;
                } else {
                    xSize += 3;
                }
            } else {
                xSize += GameScreen.glyphWidths[text[i]] + 1;
            }
        }
        return res;
    }

    /**
     * Renders a line once into a black image and keeps it per line index. textWidth must already
     * hold that line's width, which drawScrollText arranges by measuring first.
     */
    public Image getTextImage(Graphics g, byte[] text, int row, int line) {
        Image res = cachedImages[line];
        if (res == null) {
            res = Image.createImage(textWidth, 7);
            Graphics gt = res.getGraphics();
            gt.setColor(0);
            gt.fillRect(0, 0, textWidth, 7);
            drawText(gt, text, 0, 0, row, line);
            cachedImages[line] = res;
        }
        return res;
    }

    /**
     * With row -1 nothing is drawn, which serves only to store the width of the wanted line in
     * textWidth.
     */
    public void drawText(Graphics g, byte[] text, int x, int y, int row, int line) {
        // Glyphs come from the font image at their offset and width with a 1-pixel gap, and a
        // break adds 3 pixels. Text byte 1 shifts the x position.
        short[] rect = {0, 0, 7, 7};
        int xSize = 0;
        int c = 0;
        for (int i = 2; i < text.length; i++) {
            if (text[i] >= 79) {
                int wordLen = 0;
                for (int z = i + 1; z < text.length; z++) {
                    wordLen += GameScreen.glyphWidths[text[z]];
                    if (text[z] == 79) {
                        break;
                    }
                }
                if (wordLen + xSize > 111) {
                    if (c == line) {
                        textWidth = xSize;
                        return;
                    }
                    xSize = 0;
                    c++;
                } else {
                    xSize += 3;
                }
            } else {
                rect[0] = (short) GameScreen.glyphOffsets[text[i]];
                rect[2] = GameScreen.glyphWidths[text[i]];
                rect[1] = (short) (row * 7);
                if (line == c && row > -1) {
                    drawFrame(g, GameScreen.fontImage, x + xSize + text[1], y, rect);
                }
                xSize += rect[2] + 1;
            }
        }
        textWidth = xSize;
    }

    /**
     * -1 when no scroll text is showing, otherwise the index into scrollTexts that render draws.
     */
    private int scrollText = -1;
    /**
     * One cached image per text line, up to 50 lines.
     */
    private Image[] cachedImages = null;

    /**
     * y of the first line; it starts at the bottom, 208, and moves by scrollSpeed each frame.
     */
    private int scrollY = 208;
    private int scrollSpeed = -1;

    /**
     * Draws the visible lines centred on black and frees the cache of lines that have left the
     * screen. Once the last line has passed the top, it goes to the select screen. Example: 20
     * lines at 1 pixel per frame end when scrollY drops below -160, after 369 frames.
     */
    private void drawScrollText(Graphics g, int s) {
        if (cachedImages == null) {
            cachedImages = new Image[50];
        }

        fillScreen(g, 0);

        int lines = countLines(Strings.scrollTexts[s]);

        for (int c = 0; c < lines; c++) {
            int y = c * 8 + scrollY;
            if (y > -10 && y < 208) {
                drawText(g, Strings.scrollTexts[s], 2, 2, -1, c);
                g.drawImage(getTextImage(g, Strings.scrollTexts[s], 2, c), (176 - textWidth) / 2, y, 0);
            } else {
                cachedImages[c] = null;
            }
        }

        scrollY += scrollSpeed;

        if (scrollY < -(lines * 8)) {
            cachedImages = null;

            loadImage(1);

            scrollText = -1;
            state = PHASE_MENU;
        }
    }

    /**
     * Searched front to back by keyPressed, so the first pair with a matching key code wins.
     */
    public static final int[][] keyMap = {{KEY_NUM4, 1}, {KEY_NUM6, 2}, {KEY_NUM2, 3}, {KEY_NUM8, 4}, {KEY_LEFT, 1}, {KEY_RIGHT, 2}, {KEY_UP, 3}, {KEY_DOWN, 4}, {KEY_NUM5, 5}, {KEY_SOFT_LEFT, 7}, {KEY_FIRE, 5}, {KEY_SOFT_RIGHT, 6}};
}
