/*
 * Boots the game through Emu and checks that two key presses on the splash leave state unchanged,
 * and that mode switches after two to five seconds with the first setting equal to 1.
 */
package game;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StartTest {
    @Test
    void splashIgnoresKeysThenStartScreenShows() {
        GameScreen screen = Emu.boot();
        assertEquals(3, Emu.get(screen, "mode"));
        screen.keyPressed(-7);
        screen.keyPressed(-6);
        assertEquals(6, Emu.get(screen, "state"));
        long start = System.currentTimeMillis();
        Emu.waitFor(() -> (int) Emu.get(screen, "mode") == 1, 6000);
        long splash = System.currentTimeMillis() - start;
        // The duration is measured from after the key presses, so the bounds apply to the
        // remaining splash time.
        assertEquals(true, splash > 2000 && splash < 5000, "splash lasted " + splash + " ms");
        assertEquals(6, Emu.get(screen, "state"));
        assertEquals(1, GameScreen.settings[0]);
    }
}
