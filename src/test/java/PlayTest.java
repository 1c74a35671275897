import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    /** Starts the game once in this JVM and goes to the main menu, as StartTest does. */
    static GameScreen open() throws Exception {
        if (Game.screen == null) {
            synchronized (Game.start("game")) {
                toMenu();
            }
        }
        return Game.screen;
    }

    /** Level select to level 0: story pages skipped, intro, play. */
    static void startLevel0() throws Exception {
        Game.choose(2, 0);
        assertTrue(Game.until(5, 20));
        Game.press(Game.FIRE);
        assertTrue(Game.until(22, 20));
        Game.press(Game.SOFT_RIGHT);
        assertTrue(Game.until(9, 20));
        Game.press(Game.FIRE);
        assertTrue(Game.until(1, 20));
    }

    /** From the first start to the main menu. */
    static void toMenu() throws Exception {
        Game.until(17, 50);
        Game.press(Game.FIRE);
        for (int t = 0; t < 2000 && Game.state() != 12; t++) {
            Game.tick(1);
            if (Game.state() == 29) {
                Thread.sleep(10);
            }
        }
        Game.press(Game.FIRE);
        assertTrue(Game.until(2, 5));
    }

    private static int held;

    /**
     * Plays state 1 on the steering keys until the state changes, the field stop is set or max
     * ticks have run: aims beside the boss (clear of its weapon), else at the highest platform
     * below the peak of the current bounce, and stops the drift when there.
     */
    static void play(int max, String stop) throws Exception {
        byte[] type = (byte[]) Game.obj("spriteType"), bx = (byte[]) Game.obj("spriteBaseX");
        int[] wy = (int[]) Game.obj("spriteWorldY");
        for (int t = 0; t < max && Game.state() == 1 && (stop == null || Game.get(stop) == 0); t++) {
            if (Game.get("hintActive") != 0) {
                Game.press(Game.FIRE);
                continue;
            }
            int y = Game.get("playerY"), s = Game.get("verticalSpeed"), v = Game.get("velocity");
            int peak = Game.get("mode") != 1 ? y - 49 : s < 0 ? y - s * (s - 1) / 2 : y;
            int best = -1, boss = -1;
            for (int i = 0; i < 354; i++) {
                if (type[i] == 0 && wy[i] >= peak && (best < 0 || wy[i] < wy[best])) {
                    best = i;
                }
                if (type[i] == 20) {
                    boss = i;
                }
            }
            int key = 0;
            if (best >= 0 || boss >= 0) {
                int dx = (boss >= 0 ? bx[boss] + 18 : bx[best] + 12) - Game.get("playerX");
                if (dx * v < 0 || (dx > -4 && dx < 4 && v != 0)) {
                    key = v > 0 ? Game.LEFT : Game.RIGHT;
                } else if (dx > 3 && v * v / 4 < dx) {
                    key = Game.RIGHT;
                } else if (dx < -3 && v * v / 4 < -dx) {
                    key = Game.LEFT;
                }
            }
            if (key != held) {
                if (held != 0) {
                    Game.screen.keyReleased(held);
                }
                if (key != 0) {
                    Game.screen.keyPressed(key);
                }
                held = key;
            }
            Game.tick(1);
        }
        if (held != 0) {
            Game.screen.keyReleased(held);
            held = 0;
        }
    }

    /** GameScreen.readScore, the stored score of a level's rank. */
    static int readScore(int level, int rank) throws Exception {
        java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod("readScore", int.class, int.class);
        m.setAccessible(true);
        return ((Integer) m.invoke(null, level, rank)).intValue();
    }

    /**
     * New game, level 0 from the level select, its story skipped, intro, played on keys to the goal,
     * results saved, tally; then the third act of zone 2 played through its boss.
     */
    @Test
    public void levelPlayedToItsEnd() throws Exception {
        synchronized (open()) {
            startLevel0();
            play(3000, null);
            assertEquals(14, Game.state());
            int rings = Game.get("rings"), score = Game.get("points") + rings * 100 + 12500;
            assertTrue(rings >= 50 && Game.get("minutes") < 2);
            assertEquals(12500, Game.get("timeBonus"));
            byte[] save = Game.saveData();
            assertEquals(2, save[10]);
            assertEquals(1, save[11]);
            assertEquals(score, readScore(0, 0));
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("CCR", false);
            assertTrue(java.util.Arrays.equals(save, store.getRecord(1)));
            store.closeRecordStore();
            Game.press(Game.FIRE);
            assertTrue(Game.until(24, 20));
            Game.press(Game.FIRE);
            assertEquals(rings, Game.get("ringsCounted"));
            Game.press(Game.FIRE);
            assertTrue(Game.until(5, 20));
            assertEquals(1, Game.get("currentLevel"));
            Game.set("selectColumn", 2);
            Game.set("selectRow", 1);
            Game.press(Game.FIRE);
            assertTrue(Game.until(9, 20));
            Game.press(Game.FIRE);
            assertTrue(Game.until(1, 20));
            play(3000, null);
            assertEquals(14, Game.state());
            assertEquals(0, Game.get("bossHealth"));
            assertTrue(Game.get("points") >= 10000);
            assertEquals(1, Game.saveData()[16]);
        }
    }
}
