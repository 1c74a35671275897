import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless emulator, in this JVM, and drives it: reads
 * and sets GameScreen's fields, presses keys and runs ticks of Shell's loop. A test runs its body
 * inside synchronized (Game.screen), which holds Shell's own loop still, so that every tick is one
 * the test runs itself.
 */
final class Game {

    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameScreen screen;

    /** Starts the MIDlet with the JAD jad/NAME.jad and waits for its first tick. */
    static GameScreen start(String jad) throws Exception {
        final String[] args = {"--appclassloader", "system", "--rms", "memory", "--device", "device/device.xml",
            "--propertiesjad", "jad/" + jad + ".jad", "Shell"};
        new Thread() {
            public void run() {
                Headless.main(args);
            }
        }.start();
        for (int i = 0; i < 500 && (Shell.instance == null || field(Shell.class, "screen").get(Shell.instance) == null); i++) {
            Thread.sleep(20);
        }
        screen = GameScreen.instance;
        return screen;
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int get(String name) throws Exception {
        return ((Number) field(GameScreen.class, name).get(screen)).intValue();
    }

    static Object obj(String name) throws Exception {
        return field(GameScreen.class, name).get(screen);
    }

    static void set(String name, Object value) throws Exception {
        field(GameScreen.class, name).set(screen, value);
    }

    static int state() throws Exception {
        return get("gameState");
    }

    static byte[] saveData() throws Exception {
        return (byte[]) obj("saveData");
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            Shell.instance.tick();
        }
    }

    /** Ticks until the game is in the state, at most max ticks; true when it got there. */
    static boolean until(int state, int max) throws Exception {
        for (int i = 0; i < max && state() != state; i++) {
            tick(1);
        }
        return state() == state;
    }

    /** Releases the key (which also ends the input delay), presses it for one tick, releases it. */
    static void press(int key) {
        screen.keyReleased(key);
        screen.keyPressed(key);
        tick(1);
        screen.keyReleased(key);
        tick(1);
    }

    /** Moves a menu's cursor to the row with down presses, then presses fire. */
    static void choose(int menu, int row) throws Exception {
        for (int i = 0; i < 40 && ((byte[]) obj("menuSelections"))[menu] != row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }
}
