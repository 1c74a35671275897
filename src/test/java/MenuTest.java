import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.Common;

public class MenuTest {

    /** Starts the MIDlet (again, once it has ended) and brings it to the main menu on keys. */
    static GameScreen boot(String jad) throws Exception {
        if (Game.screen == null) {
            Game.start(jad);
        } else if (Game.screen.exitRequested != 0) {
            restart();
        }
        synchronized (Game.screen) {
            if (Game.until(17, 50)) {
                Game.press(Game.FIRE);
                for (int t = 0; t < 1000 && Game.state() != 12; t++) {
                    Game.tick(1);
                    Thread.sleep(5);
                }
                Game.press(Game.FIRE);
            }
            Game.set("nextState", 2);
            assertTrue(Game.until(2, 5));
        }
        return Game.screen;
    }

    /** Ends the MIDlet if it runs, and has the emulator start it anew (same in-memory stores). */
    static void restart() throws Exception {
        Shell old = Shell.instance;
        synchronized (Game.screen) {
            if (Game.screen.exitRequested == 0) {
                Game.screen.exitRequested = 1;
                assertFalse(old.tick());
            }
        }
        // Shell's own loop, once let go, ends the MIDlet too: wait for it to stop first
        for (int i = 0; i < 100 && shellLoopRuns(); i++) {
            Thread.sleep(20);
        }
        Common.class.getMethod("initMIDlet", boolean.class).invoke(Game.field(Common.class, "instance").get(null), true);
        for (int i = 0; i < 500 && (Shell.instance == old || Game.field(Shell.class, "screen").get(Shell.instance) == null); i++) {
            Thread.sleep(20);
        }
        Game.screen = GameScreen.instance;
    }

    static boolean shellLoopRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("Shell") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("CCR", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** readScore(level, slot) or writeScore(level, slot, value). */
    static int score(String name, Object... args) throws Exception {
        Class[] types = new Class[args.length];
        Arrays.fill(types, int.class);
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        Object value = m.invoke(null, args);
        return value == null ? 0 : ((Integer) value).intValue();
    }

    static int row(int menu) throws Exception {
        return ((byte[]) Game.obj("menuSelections"))[menu];
    }

    static void unlocks(int first, int last, int value) throws Exception {
        for (int i = 10; i <= 30; i++) {
            Game.saveData()[i] = (byte) (i >= first && i <= last ? value : 0);
        }
    }

    /** Start: resetRun, the grid, moves gated by unlocks, the seventh row once all 18 are perfect, fire. */
    @Test
    public void levelSelectGridGatedByUnlocks() throws Exception {
        synchronized (boot("game")) {
            unlocks(10, 10, 1);
            Game.saveData()[11] = 2;
            Game.set("currentLevel", 0);
            Game.set("lives", 0);
            Game.choose(2, 0);
            assertEquals(5, Game.state());
            assertEquals(2, Game.get("lives"));
            Game.press(Game.RIGHT);
            assertEquals(1, Game.get("selectColumn"));
            Game.press(Game.RIGHT);
            Game.press(Game.DOWN);
            assertEquals(0, Game.get("selectColumn") + Game.get("selectRow"));
            Game.press(Game.LEFT);
            assertEquals(1, Game.get("selectColumn"));
            // levels 0..18 open, none perfect: left wraps to level 17, down from it to the top row
            unlocks(10, 28, 1);
            Game.press(Game.LEFT);
            Game.press(Game.LEFT);
            assertEquals(17, Game.get("selectRow") * 3 + Game.get("selectColumn"));
            Game.press(Game.DOWN);
            assertEquals(0, Game.get("selectRow"));
            Game.press(Game.SOFT_RIGHT);
            unlocks(10, 27, 2);
            Game.saveData()[28] = 1;
            Game.choose(2, 0);
            Game.press(Game.LEFT);
            assertEquals(6, Game.get("selectRow"));
            Game.press(Game.FIRE);
            assertEquals(18, Game.get("currentLevel"));
            assertEquals(82, Game.get("layoutIndex"));
            assertEquals(22, Game.state());
        }
    }

    /** Records: zones and acts change only toward unlocked entries; back to the main menu. */
    @Test
    public void recordsMoveOnlyWhereUnlocked() throws Exception {
        synchronized (boot("game")) {
            unlocks(10, 10, 1);
            Game.choose(2, 1);
            assertEquals(4, Game.state());
            Game.press(Game.DOWN);
            Game.press(Game.RIGHT);
            assertEquals(0, Game.get("recordsZone") + Game.get("menuColumn"));
            Game.saveData()[11] = 1;
            Game.saveData()[14] = 1;
            Game.press(Game.RIGHT);
            Game.press(Game.DOWN);
            assertEquals(1, Game.get("menuColumn"));
            assertEquals(1, Game.get("recordsZone"));
            Game.press(Game.UP);
            Game.press(Game.LEFT);
            assertEquals(0, Game.get("recordsZone") + Game.get("menuColumn"));
            Game.press(Game.SOFT_RIGHT);
            assertEquals(2, Game.state());
        }
    }

    /** Options: the sound rows by capability, saved; reset asks, then clears unlocks and scores. */
    @Test
    public void optionsSoundRowsAndReset() throws Exception {
        synchronized (boot("game")) {
            Game.set("soundMode", 0); // soundCapability is 2: one row, toggleMusic
            Game.choose(2, 2);
            assertEquals(15, Game.state());
            Game.choose(15, 0);
            assertEquals(2, Game.get("soundMode"));
            assertEquals(2, record()[0]);
            // capability 3: a sound row, then a music row
            Game.set("soundCapability", 3);
            Game.choose(15, 0);
            assertEquals(1, Game.get("soundMode"));
            Game.choose(15, 1);
            assertEquals(2, Game.get("soundMode"));
            Game.set("soundCapability", 2);
            unlocks(10, 30, 2);
            Game.saveData()[5] = 1;
            score("writeScore", 4, 0, 777);
            Game.choose(15, 1);
            assertEquals(21, Game.state());
            Game.press(Game.FIRE);
            assertEquals(15, Game.state());
            assertEquals(777, score("readScore", 4, 0));
            Game.choose(15, 1);
            Game.press(Game.UP);
            Game.press(Game.FIRE);
            assertEquals(15, Game.state());
            byte[] s = Game.saveData();
            assertEquals(1, s[10]);
            assertArrayEquals(new byte[20], Arrays.copyOfRange(s, 11, 31));
            assertEquals(0, s[5]);
            assertEquals(-300, score("readScore", 4, 0));
            assertEquals(-100, score("readScore", 20, 2));
            assertArrayEquals(s, record());
            Game.press(Game.SOFT_RIGHT);
            assertEquals(2, Game.state());
        }
    }

    /** Help and about: wrapped text that scrolls within its length, and back. */
    @Test
    public void helpAndAboutScrollAndBack() throws Exception {
        synchronized (boot("game")) {
            Game.choose(2, 3);
            assertEquals(16, Game.state());
            assertEquals(5, Game.get("dialogType"));
            int last = Game.get("lastLineIndex") - Game.get("visibleLines") + 1;
            assertTrue(last > 0);
            for (int i = 0; i < 30; i++) {
                Game.press(Game.DOWN);
            }
            assertEquals(last, Game.get("firstVisibleLine"));
            Game.press(Game.UP);
            assertEquals(last - 1, Game.get("firstVisibleLine"));
            Game.press(Game.SOFT_RIGHT);
            Game.choose(2, 4);
            assertEquals(16, Game.state());
            assertEquals(6, Game.get("dialogType"));
            assertEquals(0, Game.get("firstVisibleLine"));
            Game.press(Game.SOFT_RIGHT);
            assertEquals(2, Game.state());
        }
    }

    /** Exit: no (the default) returns to the main menu, yes ends the MIDlet. */
    @Test
    public void exitYesEndsMidletNoReturns() throws Exception {
        synchronized (boot("game")) {
            Game.choose(2, 5);
            assertEquals(8, Game.state());
            Game.press(Game.FIRE);
            assertEquals(2, Game.state());
            Game.choose(2, 5);
            Game.press(Game.UP);
            Game.screen.keyPressed(Game.FIRE);
            assertFalse(Shell.instance.tick());
        }
    }

    /** hideNotify and pauseApp lead to state 7; fire resumes the records screen, its soft keys and its music. */
    @Test
    public void pauseResumesStateAndMusic() throws Exception {
        synchronized (boot("game")) {
            Game.set("soundMode", 2);
            Game.choose(2, 1);
            assertEquals(1, SoundPlayer.getCurrent());
            Game.screen.hideNotify();
            Shell.instance.pauseApp();
            Game.tick(3);
            assertEquals(7, Game.state());
            assertEquals(-1, SoundPlayer.getCurrent());
            Game.press(Game.FIRE);
            assertEquals(4, Game.state());
            assertEquals(1, SoundPlayer.getCurrent());
            Game.press(Game.SOFT_RIGHT);
            assertEquals(2, Game.state());
        }
    }

    /** The in-game menu (entered by setting state 13): resume, restart, sound, help and back, quit. */
    @Test
    public void inGameMenuRows() throws Exception {
        synchronized (boot("game")) {
            Game.set("soundMode", 0);
            Game.set("nextState", 13);
            assertTrue(Game.until(13, 2));
            Game.choose(13, 2);
            assertEquals(2, Game.get("soundMode"));
            assertEquals(2, record()[0]);
            Game.choose(13, 3);
            assertEquals(5, Game.get("dialogType"));
            Game.press(Game.SOFT_RIGHT);
            assertEquals(13, Game.state());
            Game.choose(13, 4);
            assertEquals(26, Game.state());
            Game.press(Game.FIRE);
            assertEquals(13, Game.state());
            // resume and restart lead into play (which needs map.bin): only the choice is checked
            Game.set("lives", 5);
            Game.set("resumeMode", 1);
            assertEquals(9, pick(1));
            assertEquals(5, Game.get("lives"));
            assertEquals(0, Game.get("resumeMode"));
            assertEquals(1, pick(0));
            Game.choose(13, 4);
            Game.press(Game.UP);
            Game.press(Game.FIRE);
            assertEquals(2, Game.state());
        }
    }

    /** Fires a row of the in-game menu for one tick; returns the state it chose and stays in the menu. */
    private static int pick(int row) throws Exception {
        ((byte[]) Game.obj("menuSelections"))[13] = (byte) row;
        Game.screen.keyReleased(Game.FIRE);
        Game.screen.keyPressed(Game.FIRE);
        Game.tick(1);
        Game.screen.keyReleased(Game.FIRE);
        int next = Game.get("nextState");
        Game.set("nextState", 13);
        return next;
    }

    /** Unlocks, scores and the sound mode go to record 1 of "CCR" and come back at the next start. */
    @Test
    public void progressSurvivesRestart() throws Exception {
        synchronized (boot("game")) {
            unlocks(10, 12, 2);
            score("writeScore", 2, 1, 4321);
            Game.set("soundMode", 0);
            Game.choose(2, 2);
            Game.choose(15, 0);
            assertArrayEquals(Game.saveData(), record());
        }
        restart();
        synchronized (Game.screen) {
            // the sound question of every start has not been answered yet
            assertTrue(Game.until(17, 5));
            assertEquals(2, Game.get("soundMode"));
            assertEquals(2, Game.saveData()[12]);
            assertEquals(4321, score("readScore", 2, 1));
        }
    }

    /** The menu cursor wraps both ways; a new screen ignores a held key for its input delay. */
    @Test
    public void menuWrapAndInputDelay() throws Exception {
        synchronized (boot("game")) {
            for (int i = 0; i < 6 && row(2) != 0; i++) {
                Game.press(Game.DOWN);
            }
            Game.press(Game.UP);
            assertEquals(5, row(2));
            Game.press(Game.DOWN);
            assertEquals(0, row(2));
            Game.choose(2, 2);
            Game.screen.keyPressed(Game.DOWN);
            int ticks = 0;
            while (ticks < 20 && row(15) == 0) {
                Game.tick(1);
                ticks++;
            }
            Game.screen.keyReleased(Game.DOWN);
            // 10 ticks from entering the screen, the first of them spent by the fire that entered it
            assertEquals(10, ticks);
        }
    }

    /** Scores are three bytes, each less 128, of the value plus 10000. */
    @Test
    public void scoreBytesRoundTrip() throws Exception {
        synchronized (boot("game")) {
            int[] values = {0, -300, 255, 256, 1234567, -10000};
            for (int i = 0; i < values.length; i++) {
                score("writeScore", 20, 2, values[i]);
                assertEquals(values[i], score("readScore", 20, 2));
            }
            score("writeScore", 0, 0, 0);
            assertArrayEquals(new byte[] {-112, -89, -128}, Arrays.copyOfRange(Game.saveData(), 31, 34));
        }
    }
}
