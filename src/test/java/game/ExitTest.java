/*
 * Boots the game, sends the left soft key, forces menu state 4, and checks that fire ends the
 * MIDlet by the removal of its context.
 */
package game;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import static org.junit.jupiter.api.Assertions.*;

class ExitTest {
    @Test
    void exitEndsTheMidlet() {
        GameScreen screen = Emu.started();
        screen.keyPressed(-6);
        Emu.set(screen, "state", 4);
        assertNotNull(MIDletBridge.getMIDletContext(Emu.midlet));
        screen.keyPressed(-5);
        assertNull(MIDletBridge.getMIDletContext(Emu.midlet));
    }
}
