import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this JVM, and drives it through
 * GameDisplay as the phone would: device key codes, taps, and what the game then holds. The
 * MIDlet's classes come from MicroEmulator's own class loader (which serves the jar's resources
 * to Class.getResourceAsStream), so they are reached by name through that loader.
 */
final class Phone {

    /**
     * Negative device key codes of the emulated phone; digits, * and # are sent as their character
     * codes instead, e.g. press('2') sends 50.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Passed to --resizableDevice as the screen size; the soft-key taps below aim at its bottom
     * corners.
     */
    static final int WIDTH = 360, HEIGHT = 640;

    private static ClassLoader loader;

    /** Starts the MIDlet (a new class loader, so a new program) and waits for the language picker or the title. */
    static void start(String... hostArgs) throws Exception {
        // Ends the MIDlet of an earlier start first, while loader still points at that MIDlet's
        // classes.
        stop();
        // Five fixed options, then the host arguments, then the MIDlet class last. For example,
        // start("--rms", "file") gives 8 entries, with args[5] = "--rms", args[6] = "file" and
        // args[7] = "Main".
        String[] args = new String[hostArgs.length + 6];
        args[0] = "--appclasspath";
        args[1] = "target/classes";
        args[2] = "--resizableDevice";
        args[3] = "" + WIDTH;
        args[4] = "" + HEIGHT;
        System.arraycopy(hostArgs, 0, args, 5, hostArgs.length);
        args[args.length - 1] = "Main";
        // The MIDlet current before the start, so the wait below cannot take an old one still
        // registered for the new one.
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(args);
        long end = System.currentTimeMillis() + 10000;
        Object midlet;
        // Waits up to 10 s for a MIDlet that differs from the earlier one, is not null and is of
        // class Main.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == before || midlet == null
                || !midlet.getClass().getName().equals("Main")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        // Every later lookup by name goes through this loader. The test's own loader would give
        // different classes with separate static fields.
        loader = midlet.getClass().getClassLoader();
    }

    /** Ends a MIDlet that an earlier start left running, as its exit screen would. */
    static void stop() throws Exception {
        // On the first start loader is null, and a MIDlet already gone needs nothing.
        if (loader != null && running()) {
            set("GameDisplay", "exitRequested", Boolean.TRUE);
            // Returns after the wait even if the MIDlet has not ended.
            waitUntilEnded();
        }
    }

    /** Waits up to 5 s for the MIDlet to end. */
    static void waitUntilEnded() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Gives up silently after 5 s; callers that need the end must check running() themselves.
        while (running() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    static boolean running() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Counts only a MIDlet whose class came from the loader of the last start.
        return midlet != null && midlet.getClass().getClassLoader() == loader;
    }

    static Class type(String name) throws Exception {
        // Passing true initializes the class, so its static fields hold their start values before
        // they are read or set.
        return Class.forName(name, true, loader);
    }

    private static Field field(Class type, String name) throws Exception {
        // getDeclaredField sees only a class's own fields, so superclasses are searched in turn. A
        // field in a subclass hides one of the same name further up.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a MIDlet class. */
    static Object get(String type, String name) throws Exception {
        // With a null target only static fields can be read.
        return field(type(type), name).get(null);
    }

    static void set(String type, String name, Object value) throws Exception {
        field(type(type), name).set(null, value);
    }

    /** A field of an object of the MIDlet. */
    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // Takes the first method with that name and argument count. Overloads with equal counts
        // are not told apart by type, and the first found is used.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // Boxed arguments such as Integer are unwrapped for int parameters. An
                    // exception thrown inside arrives wrapped in InvocationTargetException.
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object display() throws Exception {
        return get("Main", "canvas");
    }

    static Object game() throws Exception {
        return get(display(), "game");
    }

    static Object model() throws Exception {
        return get(game(), "gameModel");
    }

    static int screen() throws Exception {
        // screenId and actionId together name what is shown; waitFor compares both.
        return ((Integer) get("GameCanvas", "screenId")).intValue();
    }

    static int action() throws Exception {
        return ((Integer) get("GameCanvas", "actionId")).intValue();
    }

    /** Presses a device key and lets a tick handle it, then releases it. */
    static void press(int keyCode) throws Exception {
        // Called on the test thread, not through the emulator's key events.
        call(display(), "keyPressed", Integer.valueOf(keyCode));
        // Lets a tick run while the key is still down, so the game sees the press before the
        // release.
        settle();
        call(display(), "keyReleased", Integer.valueOf(keyCode));
        settle();
    }

    /**
     * Waits for two ticks to start: the first handles what was queued, and it has ended when the
     * second starts.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 2; i++) {
            // Each of the two waits ends when lastTickTime changes. A wait gives up after 10 s
            // without failing.
            Object tick = get("GameCanvas", "lastTickTime");
            long end = System.currentTimeMillis() + 10000;
            while (tick.equals(get("GameCanvas", "lastTickTime")) && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
        }
    }

    /** Holds a device key down for a while, as a long press. */
    static void hold(int keyCode, long millis) throws Exception {
        call(display(), "keyPressed", Integer.valueOf(keyCode));
        // No settle while held, so the game's ticks run on during the whole hold and measure its
        // length.
        Thread.sleep(millis);
        call(display(), "keyReleased", Integer.valueOf(keyCode));
        settle();
    }

    static void tap(int x, int y) throws Exception {
        call(display(), "pointerPressed", Integer.valueOf(x), Integer.valueOf(y));
        call(display(), "pointerReleased", Integer.valueOf(x), Integer.valueOf(y));
        settle();
    }

    static void tapLeftSoftKey() throws Exception {
        // 5 px in from the bottom-left corner: (5, 635) on the 360 x 640 screen.
        tap(5, HEIGHT - 5);
    }

    static void tapRightSoftKey() throws Exception {
        // (355, 635), 5 px in from the bottom-right corner.
        tap(WIDTH - 5, HEIGHT - 5);
    }

    /** Waits until the game shows the screen and action, or fails. */
    static void waitFor(int screen, int action) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (screen() != screen || action() != action) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected screen " + screen + "/" + action + " but was "
                        + screen() + "/" + action());
            }
            Thread.sleep(20);
        }
        // After a match, the game gets 100 ms of ticks on the new screen before the caller acts.
        Thread.sleep(100);
    }

    static Object menu() throws Exception {
        return get(game(), "mainMenu");
    }

    /** The texts of the rows of the menu on screen. */
    static String[] menuTexts() throws Exception {
        Object[] items = (Object[]) call(menu(), "getItems");
        String[] texts = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            // The first item of each row is read as text. A null item reads as "null".
            texts[i] = String.valueOf(call(items[i], "getItem", Integer.valueOf(0)));
        }
        return texts;
    }

    /** Waits until the menu's row shows the text, or fails. */
    static void waitForRow(int row, String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // A row past the end throws at once instead of waiting out the 5 s.
        while (!menuTexts()[row].equals(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected row " + row + " to show " + text + " but was " + menuTexts()[row]);
            }
            Thread.sleep(20);
        }
    }

    static String menuHeader() throws Exception {
        return String.valueOf(call(call(menu(), "getHeader"), "getItem", Integer.valueOf(0)));
    }

    static int selected() throws Exception {
        return ((Integer) call(menu(), "getSelectedIndex")).intValue();
    }

    /** First start: picks English, answers the sound question, and waits for the title screen. */
    static void startToTitle(boolean sound, String... hostArgs) throws Exception {
        start(hostArgs);
        // The language picker comes first. FIRE takes its selected row, English, and then the
        // sound question follows.
        waitFor(2, 0);
        press(FIRE);
        waitFor(3, 111);
        // Left soft key answers yes to sound, right soft key no.
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor(5, 0);
    }

    static void startToMainMenu() throws Exception {
        startToTitle(false);
        press(FIRE);
        waitFor(6, 20);
    }

    /** Moves the main menu's selection to row index and confirms it. */
    static void choose(int index) throws Exception {
        // Each press settles before selected() is read again, so every step is seen.
        while (selected() < index) {
            press(DOWN);
        }
        while (selected() > index) {
            press(UP);
        }
        press(FIRE);
    }
}
