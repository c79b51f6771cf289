/*
 * Drives the game from tests: boot starts headless MicroEmulator on the built MIDlet, polls until
 * a GameCanvas is current and keeps its class, whose statics get, set and call reach by
 * reflection. Timing follows the game's own animTick, so press, tap and frames wait for frames
 * actually drawn rather than fixed delays, and waitFor polls a field until it holds a value.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Boots the real MIDlet in headless MicroEmulator, as a phone would run it, and drives it with key
 * and pointer events. The game's classes come from the emulator's MIDlet class loader, so its
 * statics are read by reflection on the class of the current Displayable.
 */
final class GameHarness {

    /**
     * Negative key codes, passed straight to the emulator's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final Class<?> game;

    final DisplayAccess display;

    private GameHarness(Class<?> game, DisplayAccess display) {
        this.game = game;
        this.display = display;
    }

    /** Boots with a record store kept in memory, so every boot starts from a clean save. */
    static GameHarness boot() throws Exception {
        return boot("--rms", "memory");
    }

    /**
     * Boots with the given extra emulator options and waits for the game's canvas. They come after
     * the default ones, so a later --propertiesjad replaces the game's descriptor.
     */
    static GameHarness boot(String... options) throws Exception {
        // Seven defaults, then the options, then the MIDlet class: with "--rms" and "memory" the
        // options sit at 7 and 8 and "GloftASC2" at 9.
        final String[] args = new String[options.length + 8];
        System.arraycopy(options, 0, args, 7, options.length);
        System.arraycopy(new String[]{"--resizableDevice", "240", "320", "--propertiesjad", "target/classes/GloftASC2.jad",
                "--appclasspath", "target/classes"}, 0, args, 0, 7);
        args[args.length - 1] = "GloftASC2";
        org.microemu.app.Headless.main(args);
        // Up to 200 polls 50 ms apart, about 10 seconds, before boot fails.
        for (int i = 0; i < 200; i++) {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            Object current = access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
            // Compared by name, since the canvas class comes from the emulator's loader and
            // differs from any class the test could name.
            if (current != null && current.getClass().getName().equals("GameCanvas")) {
                return new GameHarness(current.getClass(), access.getDisplayAccess());
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the game's canvas never became current");
    }

    Object get(String name) throws Exception {
        // Null as the receiver means only static fields can be read.
        return field(name).get(null);
    }

    int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    /** Calls a static method of GameCanvas, matched by name and argument count. */
    Object call(String name, Object... args) throws Exception {
        // The first declared method with that name and argument count is called, so overloads of
        // equal count cannot be chosen.
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Field field(String name) throws Exception {
        return field(game, name);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Waits for the given number of frames to be drawn in full: a frame counts animTick up as it
     * begins, so the last one is over once the frame after it has begun.
     */
    void frames(int count) throws Exception {
        int start = getInt("animTick");
        // 200 ms per frame plus 2 seconds; on timeout it returns without failing.
        long end = System.currentTimeMillis() + 200L * count + 2000L;
        // Waits until animTick has risen by more than count, so the last of the frames has
        // finished drawing.
        while (getInt("animTick") - start <= count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key, with a few frames in between so the game sees it. */
    void press(int keyCode) throws Exception {
        display.keyPressed(keyCode);
        frames(2);
        display.keyReleased(keyCode);
        frames(2);
    }

    void tap(int x, int y) throws Exception {
        display.pointerPressed(x, y);
        frames(2);
        display.pointerReleased(x, y);
        frames(2);
    }

    /** Waits until the named int field holds the value; true if it did within the time. */
    boolean waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms; the field must be a number or the cast throws.
        while (getInt(name) != value) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
