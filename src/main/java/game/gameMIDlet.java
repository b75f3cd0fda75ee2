/*
 * Starts the game by showing a new GameScreen and lets any screen switch the display through show;
 * quitApp ends the app through the static instance the constructor sets.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class gameMIDlet extends MIDlet {
    private static gameMIDlet instance;

    public gameMIDlet() {
        instance = this;
    }

    public void startApp() {
        show(new GameScreen(this));
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void show(Displayable d) {
        Display.getDisplay(this).setCurrent(d);
    }
}
