/*
 * Full-screen canvas whose paint hands off to an overridable render method. Its static helpers
 * draw one rectangular region of a sprite-sheet image by setting a clip and offsetting the whole
 * image. The screen is treated as fixed at 176 by 208 pixels for fills and repaints. Sound players
 * are kept in a static six-slot array shared by all instances; each is loaded from a class
 * resource and later started to play once or stopped.
 */
package game.ui;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends FullCanvas {
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    /**
     * Slots are 0 to 5; any other index throws ArrayIndexOutOfBoundsException in loadPlayer or
     * updatePlayback.
     */
    private static Player[] players = new Player[6];
    private boolean active = true;

    @Override // javax.microedition.lcdui.Canvas
    public void paint(Graphics g) {
        render(g);
    }

    /**
     * Draws nothing here; subclasses override it to supply the frame contents.
     */
    public void render(Graphics g) {
    }

    /**
     * frame holds the source x and y in img, then width and height. The image is shifted so only
     * that region lands at x,y.
     */
    public static void drawClipped(Graphics g, short[] viewport, Image img, int x, int y, short[] frame) {
        // Only the horizontal span is tested: viewport holds x, an unused y, width and height, and
        // a frame wholly left or right of it is skipped.
        if (x + frame[2] < viewport[0] || x > viewport[0] + viewport[2]) {
            return;
        }
        // Example: viewport x 10, frame width 20 at x 5 sets a 15-pixel clip starting at 10,
        // hiding the 5 pixels to the left.
        if (x < viewport[0]) {
            g.setClip(viewport[0], y, frame[2] - (viewport[0] - x), frame[3]);
        } else if (x + frame[2] > viewport[0] + viewport[2]) {
            // Example: viewport from 10 to 110, frame width 20 at x 100 gives a clip width of 10.
            g.setClip(x, y, (viewport[0] + viewport[2]) - x, frame[3]);
        } else {
            g.setClip(x, y, frame[2], frame[3]);
        }
        // Offsetting by the frame's source origin places pixel (frame[0], frame[1]) of the image
        // at (x, y).
        g.drawImage(img, x - frame[0], y - frame[1], Graphics.TOP | Graphics.LEFT);
    }

    public static void drawFrame(Graphics g, Image img, int x, int y, short[] frame) {
        g.setClip(x, y, frame[2], frame[3]);
        g.drawImage(img, x - frame[0], y - frame[1], Graphics.TOP | Graphics.LEFT);
    }

    public static void drawFrameFilled(Graphics g, Image img, int x, int y, short[] frame, int backgroundColor) {
        g.setClip(x, y, frame[2], frame[3]);
        // A color of -1 skips the fill, leaving only the image drawn.
        if (backgroundColor != -1) {
            g.setColor(backgroundColor);
            g.fillRect(x, y, frame[2], frame[3]);
        }
        g.drawImage(img, x - frame[0], y - frame[1], Graphics.TOP | Graphics.LEFT);
    }

    public static void drawSpriteFrame(Graphics g, Image img, int animFrame, int x, int y, short[] frame) {
        // frame index 100 means nothing is drawn
        if (animFrame == 100) {
            return;
        }
        g.setClip(x, y, frame[2], frame[3]);
        // Animation frames sit side by side; frame {0,0,16,16} with animFrame 2 shifts the image
        // 32 pixels left to show the third one.
        g.drawImage(img, x - frame[0] - animFrame * frame[2], y - frame[1], Graphics.TOP | Graphics.LEFT);
    }

    public static void fillScreen(Graphics g, int fillColor) {
        g.setColor(fillColor);
        g.fillRect(0, 0, 176, 208);
    }

    public static void flushScreen(Canvas v) {
        // serviceRepaints blocks until painting finishes, so FrameTimer's measured draw time
        // includes the paint.
        v.repaint(0, 0, 176, 208);
        v.serviceRepaints();
    }

    public void loadPlayer(int index, String loc, String type) {
        players[index] = createPlayer(loc, type);
    }

    public void setPlaying(int index, boolean play) {
        updatePlayback(index, play);
    }

    private void updatePlayback(int index, boolean play) {
        // An empty slot, never loaded or failed to load, is silently ignored.
        if (players[index] != null) {
            try {
                if (play) {
                    players[index].prefetch();
                    // setLoopCount throws IllegalStateException on a started player, so any
                    // playback is stopped before the loop count is set.
                    players[index].stop();
                    players[index].setLoopCount(1);
                    players[index].start();
                } else {
                    players[index].stop();
                }
            } catch (Exception e) {
            }
        }
    }

    private Player createPlayer(String loc, String type) {
        Player p = null;
        try {
            // Any failure, including a missing resource, leaves p null so the slot is later
            // skipped.
            p = Manager.createPlayer(getClass().getResourceAsStream(loc), type);
        } catch (IOException e) {
        } catch (Exception e2) {
        }
        return p;
    }
}
