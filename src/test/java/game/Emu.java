/*
 * Boots the game in MicroEmulator's headless host and gives the tests reflective access to its
 * private fields and methods, plus polling waits. boot and started store the running MIDlet in a
 * static field that shown and the tests read; each boot replaces it. get, set and call all take
 * either an object or a Class, the latter for static members, and wrap every reflective failure in
 * a RuntimeException.
 */
package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Boots the MIDlet in MicroEmulator's headless host, as the phone would, and reaches into it. */
public class Emu {
    public static gameMIDlet midlet;

    public static GameScreen boot() {
        // With the system class loader, the game classes are the same ones the tests load, so
        // static fields such as Strings.progress are shared with the tests.
        Headless.main(new String[] { "--usesystemclassloader", "game.gameMIDlet" });
        midlet = (gameMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> shown() instanceof GameScreen, 5000);
        return (GameScreen) shown();
    }

    /** Boots and waits out the splash: the start screen is up. */
    public static GameScreen started() {
        GameScreen screen = boot();
        // mode 1 is reached when the splash has ended.
        waitFor(() -> (int) get(screen, "mode") == 1, 6000);
        return screen;
    }

    /** Colours every field of the board so that no two alike stand side by side. */
    public static void pattern(byte[][] type, byte[][] color) {
        // (x+2y)%5+1 differs by 1 between side neighbours and by 2 between vertical ones, so no
        // two neighbours ever match; for example, row 1 gives 4 at x=1 and 5 at x=2, and holes get
        // 0.
        for (int y = 0; y < 7; y++)
            for (int x = 0; x < 8; x++)
                color[y][x] = (byte) (type[y][x] == 0 ? 0 : (x + 2 * y) % 5 + 1);
    }

    public static Displayable shown() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Polls every 20 ms, and fails the test with "timed out" once ms have passed.
     */
    public static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Searches up the superclasses, so fields declared in a parent class are found; a miss at the
     * top rethrows the last NoSuchFieldException.
     */
    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            if (c.getSuperclass() == null) throw e;
            return field(c.getSuperclass(), name);
        }
    }

    public static Object get(Object o, String name) {
        try {
            // A Class argument means a static field, read with a null receiver.
            return field(o instanceof Class ? (Class<?>) o : o.getClass(), name).get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object o, String name, Object value) {
        try {
            field(o instanceof Class ? (Class<?>) o : o.getClass(), name).set(o instanceof Class ? null : o, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the first method declared on the object's own class with this name and argument count;
     * argument types are not checked, and since Method.invoke only widens when unboxing, callers
     * cast to byte or short.
     */
    public static Object call(Object o, String name, Object... args) {
        try {
            for (Method m : o.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
