/*
 * Runs the game's screens on a canvas: the constructor reads settings from the record store, loads
 * images and the packed data file, then starts a FrameTimer that drives render. Each render draws
 * the current state's screen from its layout (a background plus sprite and text-block codes).
 * While a slide runs, it also draws the sprites of the previous and next screens moving across the
 * slide area. keyPressed maps keys through KEY_BINDINGS to a column of the transitions table,
 * whose value picks a new state, toggles the sound, exits, or hands control to GameBoard until
 * returnFromBoard. Settings and saved-game bytes share one record, written by saveSettings and
 * read back by loadSettings.
 */
package game;

import game.screens.GameBoard;
import game.screens.Strings;
import game.ui.FrameTimer;
import game.ui.GameCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvas {
    private gameMIDlet midlet = null;
    private GameBoard menu = null;

    private FrameTimer ticker;

    /**
     * Pixels added to slideOffset per step; updateSlide moves slideStep up to the last entry and
     * keeps it there, so a long slide settles at 32 a step.
     */
    private static byte[] slideSpeeds = { 2, 4, 8, 16, 32 };

    private boolean sliding;
    private int slideOffset;
    private int slideDirection;
    private int slideStep;


    private int previousState;
    private int nextState;

    /**
     * Read from the data file as four unsigned bytes and passed whole to drawClipped; entry 2 is
     * the distance a slide covers before it ends.
     */
    private static short[] slideArea;

    /**
     * Indexed by glyph code: drawText puts the entry in frame[0] of the font frame, while
     * glyphWidths gives frame[2] and the pen advance (width plus one).
     */
    public static final int[] glyphOffsets = { 0, 7, 14, 21, 28, 35, 42, 49, 56, 61, 68, 75, 82, 90, 97, 104, 111, 118, 125, 132, 139, 146, 153, 162, 169, 176, 183, 190, 197, 204, 210, 218, 225, 236, 243, 250, 257, 264, 272, 279, 285, 292, 299, 306, 313, 320, 327, 335, 341, 349, 358, 365, 373, 379, 384, 392, 399, 406, 410, 417, 424, 431, 438, 445, 452, 459, 466, 470, 473, 480, 487, 494, 497, 500, 504, 511, 517, 523, 530 ,0};

    public static final byte[] glyphWidths = { 6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 6, 6, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6 , 8, 6, 6, 6, 6, 6, 6, 5
 , 7, 6, 10 , 6, 6, 6, 6, 7, 6, 5, 6, 6, 6, 6, 6, 6, 6,
             5, 7, 8, 6, 7, 5, 4, 7, 6, 6, 3, 6, 6, 6, 6, 6, 6, 6, 6, 3, 2, 6, 6, 4,
             2,2, 3, 6, 6, 6, 6, 3 , 0 };

    /**
     * Entry 0 is set by the start-screen soft keys and toggled by action 40; layout codes 40 to 79
     * add entry 0 to a sprite's frame, and codes 80 to 159 add entry 1. Both are stored as the
     * first two bytes of the record.
     */
    public static int[] settings = { 1/*sound*/, 0 };

    /**
     * Saved-game bytes, copied from the record after the two setting bytes, handed to a new
     * GameBoard and written back after the settings by saveSettings.
     */
    private static byte[] savedData = null;
    private static boolean hasSavedData = false;

    /**
     * 3 while the splash is shown, which makes keyPressed ignore input and render draw only the
     * splash; loadImages sets it from any positive argument.
     */
    private int mode = 0;

    private static Image spriteImage = null;
    private static Image backgroundImage = null;
    public static Image titleImage = null;
    private static Image splashImage = null;
    public static Image fontImage = null;
    private static Image unusedImage = null;

    int readPosition = 0;

    private int frameCount;
    /**
     * Rows of four unsigned values, indexed by a sprite's base frame plus an offset and passed
     * whole to drawFrame and drawClipped.
     */
    private short[][] frames;

    private static int colorCount;
    private static int[] colors;

    private int spriteCount;
    /**
     * Five values per sprite: base frame (plus 100 for sprites that slide), x, y, color index (100
     * means 0xffffffff) and frame count, where a count above one animates by tick.
     */
    private int[][] sprites;

    private int screenCount;
    /**
     * Entry 0 picks the background (a color index below 100, otherwise black or the background
     * image), and each further entry is an element code for drawScreen.
     */
    private int[][] screenLayouts;

    private int unusedCount;
    /**
     * Seven action values per screen, indexed by state and the column from KEY_BINDINGS.
     */
    private int[][] transitions;

    private int textCount;
    private byte[][] texts;

    private int textBlockCount;
    private byte[][] textBlocks;

    /**
     * State entered by returnFromBoard: entry 0 without a saved game, entry 1 with one.
     */
    private int[] startStates;

    /**
     * Also serves as the screen index into screenLayouts and transitions.
     */
    private int state = 1;
    private boolean paused;
    /**
     * Counts rendered frames and selects the animation frame of multi-frame sprites.
     */
    private int tick;

    private int splashTicks = 0;

    public int textWidth = 0;

    private byte[] buffer;

    /** {key code, transition column} */
    public static final int[][] KEY_BINDINGS = {{KEY_NUM4, 2}, {KEY_NUM6, 3}, {KEY_NUM2, 0}, {KEY_NUM8, 1},
            {KEY_LEFT, 2}, {KEY_RIGHT, 3}, {KEY_UP, 0}, {KEY_DOWN, 1},
            {KEY_NUM5, 4}, {KEY_FIRE, 4}, {KEY_SOFT_LEFT, 4}, {KEY_SOFT_RIGHT, 5},
    };

    private Date now;

    public GameScreen(gameMIDlet midlet) {

        this.midlet = midlet;
        paused = false;

        now = new Date();

        loadSettings();
          
        loadImages(3);

        // With a splash image the game stays in mode 3 until render has counted 30 frames; without
        // one it goes straight to mode 1.
        if (splashImage != null) {
            splashTicks = 0;
        } else {
            loadImages(1);
        }

        loadData();
        // State 6 is the start screen, where keys go to handleSoftKey.
        state = 6;
        tick = 0;
        sliding = false;
        slideOffset = 0;
        ticker = new FrameTimer(this, 100);
        ticker.start();
    }

    /**
     * Turns a signed byte back into 0 to 255 (for example -56 becomes 200) and advances
     * readPosition.
     */
    private short readUnsigned() {
        short s = buffer[readPosition++];
        return (s >= 0) ? s : (short) (256 + s);
    }

    /**
     * Reads the packed data file in a fixed order: start states, slide area, frames, colors,
     * sprites, layouts, transitions, texts and text blocks. Each section starts with a one-byte
     * count, so every count is at most 255.
     */
    private void loadData() {
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream("/m.d");
            // The buffer is at least the size of the file; read() may return fewer bytes at a
            // time, so it reads until the end of the stream.
            buffer = new byte[3329];
            int total = 0;
            int n;
            while ((n = stream.read(buffer, total, buffer.length - total)) > 0) {
                total += n;
            }
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try { stream.close(); } catch (IOException e) {}
            }
        }

        // Every section below reads from the start of the buffer in this exact order, so any
        // change in the file layout must be matched here.
        readPosition = 0;

        startStates = new int[2];
        startStates[0] = readUnsigned();
        startStates[1] = readUnsigned();

        slideArea = new short[4];
        slideArea[0] = readUnsigned();
        slideArea[1] = readUnsigned();
        slideArea[2] = readUnsigned();
        slideArea[3] = readUnsigned();

        frameCount = readUnsigned();
        frames = new short[frameCount][4];
        for (int i = 0; i < frameCount; i++) {
            for (int j = 0; j < 4; j++) {
                frames[i][j] = readUnsigned();
            }
        }

        // colors are stored as 3 bytes each, high byte first
        colorCount = readUnsigned();
        colors = new int[colorCount];
        for (int i = 0; i < colorCount; i++) {
            // Java evaluates the three reads left to right, so bytes 0x12, 0x34, 0x56 give
            // 0x123456.
            colors[i] = readUnsigned() * 256 * 256 + readUnsigned() * 256 + readUnsigned();
        }

        spriteCount = readUnsigned();
        sprites = new int[spriteCount][5];
        for (int i = 0; i < spriteCount; i++) {
            for (int j = 0; j < 5; j++) {
                sprites[i][j] = readUnsigned();
            }
        }

        screenCount = readUnsigned();
        screenLayouts = new int[screenCount][];
        for (int i = 0; i < screenCount; i++) {
            // A stored length n gives n + 1 entries: the background entry plus n element codes.
            int[] layout = new int[readUnsigned() + 1];
            for (int j = 0; j < layout.length; j++) {
                layout[j] = readUnsigned();
            }
            screenLayouts[i] = layout;
        }

        // This section has no count of its own and reuses screenCount, one row per screen.
        transitions = new int[screenCount][7];
        for (int i = 0; i < screenCount; i++) {
            for (int j = 0; j < 7; j++) {
                transitions[i][j] = readUnsigned();
            }
        }

        textCount = readUnsigned();
        texts = new byte[textCount][];
        for (int i = 0; i < textCount; i++) {
            // Two header bytes precede the glyph codes; drawText starts at index 2 and adds byte 1
            // to x.
            byte[] text = new byte[readUnsigned() + 2];
            for (int j = 0; j < text.length; j++) {
                text[j] = (byte) readUnsigned();
            }
            texts[i] = text;
        }

        textBlockCount = readUnsigned();
        textBlocks = new byte[textBlockCount][];
        for (int i = 0; i < textBlockCount; i++) {
            // A stored length n gives n + 3 bytes, n of them text indices after the header.
            byte[] block = new byte[readUnsigned() + 3];
            for (int j = 0; j < block.length; j++) {
                block[j] = (byte) readUnsigned();
            }
            textBlocks[i] = block;
        }
    }

    private void loadImages(int mode) {
        // Mode 0 keeps the current mode and only loads missing images; any mode other than 3 drops
        // the splash image.
        if (mode > 0) this.mode = mode;

        try {

            // Each image is created only while its field is null, so repeated calls reload nothing
            // already present.
            if (fontImage == null) fontImage = Image.createImage("/f.p");
            if (spriteImage == null) spriteImage = Image.createImage("/m.p");
            if (backgroundImage == null) backgroundImage = Image.createImage("/t.p");

            if (mode == 3) {
                if (splashImage == null) splashImage = Image.createImage("/p.p");
            } else {
                splashImage = null;
            }

        } catch (Exception e) {
        }
    }

    private void playMusic() {
        loadPlayer(0, "/0.s", "audio/midi");
    }

    private void drawScreen(Graphics graphics, int screen) {
        graphics.setColor(0);

        // States 6 to 12 clear a 176 by 208 black area first; other states load the background
        // image if it is missing.
        if (state >= 6 && state <= 12) {
            if (titleImage == null) {
                loadImages(0);
                loadImages(1);
            }
            graphics.fillRect(0, 0, 176, 208);
        } else {
            if (backgroundImage == null) {
                loadImages(0);
                loadImages(2);
            }
        }

        // Screen 12 gets a white background; every other screen uses its layout's first entry.
        if (screen != 12) {
            if (screenLayouts[screen][0] < 100) {
                fillScreen(graphics, colors[screenLayouts[screen][0]]);
            } else {
                // A background code of 100 or more means black in states 6 to 13 and the
                // background image otherwise.
                if (state >= 6 && state <= 13) {
                    fillScreen(graphics, 0);
                } else {
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                }
            }
        } else {
            fillScreen(graphics, 16777215);
        }

        for (int j = 1; j < screenLayouts[screen].length; j++) {
            boolean draw = true;
            boolean isText = false;
            int code = screenLayouts[screen][j];

            int frameOffset = 0;
            // Codes 160 and up name a text block, 80 to 159 a sprite shifted by settings[1], 40 to
            // 79 a sprite shifted by settings[0], and lower codes a plain sprite; for example 85
            // draws sprite 5 with frame offset settings[1].
            if (code >= 160) {
                code -= 160;
                isText = true;
            } else if (code >= 80) {
                code -= 80;
                frameOffset = settings[1];
            } else if (code >= 40) {
                code -= 40;
                frameOffset = settings[0];
            }

            if (isText) {
                drawTextBlock(graphics, code);
            } else {
                int spriteBase = sprites[code][0];
                // Sprites whose base frame has 100 added take part in slides; drawScreen skips
                // them while sliding because updateSlide draws them at their moving positions.
                if (spriteBase >= 100) {
                    spriteBase -= 100;
                    if (sliding) {
                        draw = false;
                    }
                }
                if (draw) {
                    // Animated sprites cycle by tick: with a frame count of 3 and tick 7 the frame
                    // is base + 1.
                    if (sprites[code][4] > 1) {
                        drawFrameFilled(graphics, spriteImage, sprites[code][1], sprites[code][2],
                                frames[spriteBase + (tick % sprites[code][4])],
                                sprites[code][3] != 100 ? colors[sprites[code][3]] : 0xffffffff);
                    } else {
                        drawFrameFilled(graphics, spriteImage, sprites[code][1], sprites[code][2],
                                frames[spriteBase + frameOffset],
                                sprites[code][3] != 100 ? colors[sprites[code][3]] : 0xffffffff);
                    }
                }
            }
        }

        if (screen == 12) {

            // day of month taken from the date string
            byte dateChars[] = now.toString().getBytes();

            // Date.toString begins with the weekday and month, so characters 8 and 9 hold the
            // two-digit day; on the 17th the text is DAILY_TEXT_START + 2.
            int day = (dateChars[8] - 0x30) * 10 + (dateChars[9] - 0x30);
            byte[] str = texts[Strings.DAILY_TEXT_START + day % 15];
            int lines  = drawText(graphics, str, 2, 35, 1);
            // Places the next text below the wrapped lines, 8 pixels a line, plus a 10 pixel gap.
            int textY = 35 + 10 + lines * 8;

            str = texts[70];
            drawText(graphics, str, 2, textY, 1);

            textY += 10;
            str = texts[Strings.DAILY_CAPTION_START + day % 5];
            drawText(graphics, str, 10, textY, 1);

            // Picks one of frames 16 to 18 from the day (the 17th gives frame 18) and raises it by
            // half of its entry 3 relative to the caption line.
            drawFrame(graphics, spriteImage, 65, textY - frames[16 + day % 3][3] / 2 + 3, frames[16 + day % 3]);
        }
    }

    /**
     * Side 0 draws the outgoing screen and side 1 the incoming one, offset by the width of the
     * slide area (slideArea[2]) so the two stay adjacent.
     */
    private void drawSprites(Graphics graphics, int side, int screen) { // side: one of the two
        // Only sprites with the slide marker are drawn here; text blocks and other sprites stay as
        // drawScreen painted them.
        for (int j = 1; j < screenLayouts[screen].length; j++) {
            int code = screenLayouts[screen][j];

            int frameOffset = 0;
            if (code < 160) { // not a text block
                if (code >= 80) {
                    code -= 80;
                    frameOffset = settings[1];
                } else if (code >= 40) {
                    code -= 40;
                    frameOffset = settings[0];
                }
                int spriteBase = sprites[code][0];
                if (spriteBase >= 100) {
                    spriteBase -= 100;
                    // Direction 0 moves both screens left: with a width of 100 and offset 24, the
                    // outgoing sprite sits at x - 24 and the incoming one at x + 76; direction 1
                    // mirrors this to the right.
                    if (slideDirection == 0) {
                        if (side == 0) {
                            drawClipped(graphics, slideArea, spriteImage, (sprites[code][1] & 255) - slideOffset, sprites[code][2], frames[spriteBase + frameOffset]);
                        } else {
                            drawClipped(graphics, slideArea, spriteImage,
                                    (sprites[code][1] & 255) + slideArea[2] - slideOffset, sprites[code][2],
                                    frames[spriteBase + frameOffset]);
                        }
                    } else {
                        if (side == 0) {
                            drawClipped(graphics, slideArea, spriteImage, (sprites[code][1] & 255) + slideOffset, sprites[code][2], frames[spriteBase + frameOffset]);
                        } else {
                            drawClipped(graphics, slideArea, spriteImage,
                                    (sprites[code][1] & 255) - slideArea[2] + slideOffset, sprites[code][2],
                                    frames[spriteBase + frameOffset]);
                        }
                    }
                }
            }

        }
    }

    /**
     * Each step accelerates through slideSpeeds. slideStep starts at 2, so the offsets go 8, 24,
     * 56, 88 and so on, until the offset passes slideArea[2].
     */
    private void updateSlide(Graphics graphics) {
        if (!sliding) return;

        // The outgoing screen is drawn before the incoming one, both over the frame drawScreen
        // already painted.
        drawSprites(graphics, 0, previousState);
        drawSprites(graphics, 1, nextState);

        slideOffset += slideSpeeds[slideStep];

        if (slideStep < slideSpeeds.length - 1) {
            slideStep++;
        }

        // Ending resets the offset so the next slide starts from zero; until then keyPressed
        // ignores keys.
        if (slideOffset > slideArea[2]) {
            sliding = false;
            slideOffset = 0;
        }
    }

    public void render(Graphics graphics) {
        // While paused, as when GameBoard is showing, nothing is drawn and tick does not advance.
        if (paused) return;
        try {

            if (mode == 3) {

                // The splash is drawn once and released; later frames in mode 3 only count, and on
                // the 31st, loadImages(1) leaves mode 3.
                if (splashImage != null) graphics.drawImage(splashImage, 0, 0, 0);
                splashImage = null;

                splashTicks++;
                if (splashTicks > 30) {
                    loadImages(1);
                }
                return;
            }

            drawScreen(graphics, state);
            updateSlide(graphics);
        } catch (Exception e) {
        }
        // tick advances even when drawing threw, but not during the splash.
        tick++;
    }

    /**
     * Stops the timer before handing the display to GameBoard; returnFromBoard restarts it.
     */
    private void openMenu() {
        ticker.stop();
        loadImages(0);
        // An existing board is resumed rather than rebuilt, so it keeps its own state.
        if (menu != null) {
            menu.resume();
        } else {
            menu = new GameBoard(midlet, this, savedData);
        }
        midlet.show(menu);
    }

    private void exitApp() {
        midlet.notifyDestroyed();
    }

    /**
     * On the start screen, the right soft key turns the sound on (settings[0] = 0) and starts the
     * music, and the left one turns it off. Both then go to state 0 with the background images.
     */
    private boolean handleSoftKey(int keyCode) {
        if (keyCode == KEY_SOFT_RIGHT) {
            settings[0] = 0;
            playMusic();
            setPlaying(0, true);
            state = 0;
            loadImages(0);
            loadImages(2);
            return true;
        }
        if (keyCode == KEY_SOFT_LEFT) {
            settings[0] = 1;
            state = 0;
            loadImages(0);
            loadImages(2);
            return true;
        }
        return false;
    }

    public void keyPressed(int keyCode) {
        // Without a saved game the old board is discarded, so openMenu builds a new one.
        if (!hasSavedData && menu != null) {
            menu = null;
        }

        // Keys are ignored during a slide and during the splash.
        if (sliding) return;
        if (mode == 3) return;

        setPlaying(0, false);
        // previousState is the screen that slides out if this key starts a slide.
        previousState = state;

        if (state == 6) {
            handleSoftKey(keyCode);
            return;
        }

        for (int i = 0; i < KEY_BINDINGS.length; i++) {
            if (KEY_BINDINGS[i][0] != keyCode) continue;
            // The binding's column picks the action: 100 means none; 180 and up open GameBoard
            // with state action - 180 (183 gives state 3); 66 exits; 40 toggles settings[0] and
            // saves; any other value is the new state.
            int action = transitions[state][KEY_BINDINGS[i][1]];
            if (action == 100) break;
            if (action >= 180) {
                paused = true;
                state = action - 180;
                openMenu();
                return;
            } else if (action == 66) {
                exitApp();
            } else if (action == 40) {
                // Toggles between 0 and 1 and leaves the state unchanged; a non-zero value stops
                // playback.
                settings[0] = 1 - settings[0];
                if (settings[0] != 0) {
                    setPlaying(0, false);
                }
                saveSettings();
            } else {
                state = action;
            }

            // Columns 2 and 3 (the left and right keys) start a slide from the previous to the new
            // state at speed index 2; other columns change state without animation.
            nextState = state;
            slideOffset = 0;
            if (KEY_BINDINGS[i][1] == 2) {
                slideDirection = 1;
                slideStep = 2;
                sliding = true;
            } else if (KEY_BINDINGS[i][1] == 3) {
                slideDirection = 0;
                slideStep = 2;
                sliding = true;
            }
            break;
        }
    }

    /**
     * Row 0 and 1 select the font row y=0 or y=7, and -1 only measures, without drawing. textWidth
     * receives the final pen position.
     */
    public int drawText(Graphics graphics, byte[] text, int x, int y, int row) {
        int lines = 1; //lines count return
        short[] frame = { 0, 0, 7, 7 };

        int leftEnd = 0;

        int width;
        int i, j;

        // Indexes 0 and 1 are the header; byte 1 is an x offset added to every glyph.
        for (i = 2; i < text.length; i++) {
            // Codes 79 and up act as word separators.
            if (text[i] >= 79) {
                // word separator: wrap if the next word does not fit
                width = 0;
                // Measures the next word's glyphs up to and including the next code 79; the line
                // wraps when that plus the pen exceeds 165 pixels, and otherwise the separator
                // advances 3 pixels.
                for (j = i + 1; j < text.length; j++) {
                    width += glyphWidths[text[j]];
                    if (text[j] == 79) break;
                }
                if (width + leftEnd > 165) {
                    leftEnd = 0;
                    y += 8;
                    lines++;
                } else {
                    leftEnd += 3;
                }
            } else {
                frame[0] = (short) glyphOffsets[text[i]];
                frame[2] = glyphWidths[text[i]];
                if (row == 0) {
                    frame[1] = 0;
                }
                if (row == 1) {
                    frame[1] = 7;
                }
                // Row -1 advances the pen exactly as drawing would, so textWidth matches the drawn
                // width.
                if (row == -1) {
                    leftEnd += frame[2] + 1;
                }
                else {
                    drawFrame(graphics, fontImage, x + leftEnd + text[1], y, frame);
                    leftEnd += frame[2] + 1;
                }
            }
        }
        // textWidth is the pen position on the last line only, since wrapping resets it to 0.
        this.textWidth = leftEnd;
        return lines;
    }

    private void drawTextBlock(Graphics graphics, int index) { // block: x, y, line step, text indices
        byte[] block = textBlocks[index];
        int lineOffset = 0;
        for (int j = 3; j < block.length; j++) {
            // Byte 1 is stored signed, so adding 256 restores y values from 128 to 255.
            int y = block[1];
            if (y < 0) y = 256 + y;
            // Each text in the block is drawn one line step lower in font row 0; wrapping inside a
            // text does not move later texts down.
            drawText(graphics, texts[block[j]], block[0], y + lineOffset, 0);
            lineOffset += block[2];
        }
    }

    public void returnFromBoard(boolean savedGame) {
        this.paused = false;
        if (savedGame) {
            this.state = startStates[1];
        } else {
            this.state = startStates[0];
        }
        // Writes the settings with whatever savedData now holds.
        saveSettings();
        loadImages(mode);
        hasSavedData = savedGame;
        ticker.start();
    }

    /**
     * Only replaces the bytes in memory; they reach the record store at the next saveSettings.
     */
    public void setSavedData(byte[] data) {
        savedData = data;
    }

    /** Loads the settings and the saved data from the record store. */
    private void loadSettings() {
        try {
            // getInstance opens the store when it builds the instance, but open is called again
            // because an earlier close sets the shared store to null.
            RecordStoreManager store = RecordStoreManager.getInstance();
            RecordStoreManager.open();
            String recordData = store.readRecord(1);
            RecordStoreManager.close();

            // The record decodes as UTF-8 text and returns to bytes one per character; an empty
            // record gives no bytes, so data[0] throws and the defaults stay.
            byte[] data = recordData.getBytes("ISO-8859-1");
            settings[0] = data[0];
            settings[1] = data[1];
            // Byte 2 above zero marks a saved game; savedData receives every byte from index 2 on,
            // including that marker.
            if (data.length > 2 && data[2] > 0) {
                hasSavedData = true;
                savedData = new byte[data.length - 2];
                int k = 0;
                for (int j = 2; j < data.length; j++) {
                    savedData[k++] = data[j];
                }
            }
        } catch (Exception e) {
        }
    }

    /** Saves the settings and the saved data to the record store. */
    private void saveSettings() {
        int length = 0;
        // With no saved game, the record holds only the two setting bytes.
        if (savedData != null) length = savedData.length;
        byte[] data = new byte[2 + length];
        data[0] = (byte) settings[0];
        data[1] = (byte) settings[1];
        if (length != 0) {
            for (int k = 0; k < length; k++) {
                data[k + 2] = savedData[k];
            }
        }
        try {
            RecordStoreManager store = RecordStoreManager.getInstance();
            RecordStoreManager.open();
            // The bytes pass through a String as ISO-8859-1, one character a byte, and
            // loadSettings reverses it with getBytes.
            store.writeRecord(1, new String(data, "ISO-8859-1"));
            RecordStoreManager.close();
        } catch (Exception e) {
        }
    }

}
