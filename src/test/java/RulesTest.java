import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {

    static byte[] type, bx;
    static int[] wy, counter, state;

    /** Starts the level from its intro and ticks past the input delay of play. */
    private static void inPlay(int level) throws Exception {
        Game.set("resumeMode", 0);
        Game.set("currentLevel", level);
        Game.set("nextState", 9);
        Game.tick(1);
        Game.press(Game.FIRE);
        assertTrue(Game.until(1, 20));
        Game.tick(6);
        type = (byte[]) Game.obj("spriteType");
        bx = (byte[]) Game.obj("spriteBaseX");
        wy = (int[]) Game.obj("spriteWorldY");
        counter = (int[]) Game.obj("spriteFrameCounter");
        state = (int[]) Game.obj("spriteState");
    }

    /** The lowest object of the type still waiting, with the camera put 60 units above it. */
    private static int lowest(int t) throws Exception {
        int best = -1;
        for (int i = 0; i < 354; i++) {
            if (type[i] == t && state[i] == 0 && (best < 0 || wy[i] > wy[best])) {
                best = i;
            }
        }
        Game.set("cameraY", Math.max(0, wy[best] - 60));
        return best;
    }

    /** Puts the player in flight at x, y with the fall speed s, then runs one tick. */
    private static void flyInto(int x, int y, int s) throws Exception {
        Game.set("knockedBack", 0);
        Game.set("cooldown", 0);
        Game.set("mode", 1);
        Game.set("playerX", x);
        Game.set("playerY", y);
        Game.set("verticalSpeed", s);
        Game.tick(1);
    }

    private static int peak() throws Exception {
        int top = Game.get("playerY");
        while (Game.get("mode") != 1 || Game.get("verticalSpeed") <= 0) {
            Game.tick(1);
            top = Math.min(top, Game.get("playerY"));
        }
        return top;
    }

    /** A landing bounces 49 units, a jump at the top adds 21, a spring launches 190. */
    @Test
    public void landingJumpAndSpring() throws Exception {
        synchronized (PlayTest.open()) {
            inPlay(3);
            assertTrue(waitMode(3));
            int start = Game.get("playerY");
            assertEquals(start - 49, peak());
            assertTrue(waitMode(3));
            assertEquals(start, Game.get("playerY"));
            while (Game.get("mode") != 1 || Game.get("verticalSpeed") != 0) {
                Game.tick(1);
            }
            Game.screen.keyPressed(Game.FIRE);
            assertEquals(start - 70, peak());
            Game.screen.keyReleased(Game.FIRE);
            int spring = lowest(6), points = Game.get("points");
            flyInto(bx[spring], wy[spring] + 6, -1);
            assertEquals(-19, Game.get("verticalSpeed"));
            assertEquals(points + 1000, Game.get("points"));
            assertEquals(wy[spring] + 5 - 190, peak());
        }
    }

    /**
     * A hit while falling drops at most 10 rings as type 18 and blinks; a hit with none starts the
     * fall to the continue screen; the 50th ring gives a bonus life.
     */
    @Test
    public void hitsRingsAndBonusLife() throws Exception {
        synchronized (PlayTest.open()) {
            inPlay(3);
            int ring = lowest(3), lives = Game.get("lives");
            Game.set("rings", 49);
            flyInto(bx[ring], wy[ring] + 8, -3);
            assertEquals(50, Game.get("rings"));
            assertEquals(lives + 1, Game.get("lives"));
            assertEquals(100, Game.get("nextBonusThreshold"));
            for (int i = 0; i < 354; i++) {
                type[i] = type[i] == 3 ? -1 : type[i];
            }
            Game.set("rings", 15);
            int enemy = lowest(7), dropped = 0;
            flyInto(bx[enemy] + counter[enemy], wy[enemy] + 6, 4);
            assertEquals(5, Game.get("rings"));
            assertEquals(50, Game.get("cooldown"));
            for (int i = 0; i < 354; i++) {
                dropped += type[i] == 18 ? 1 : 0;
            }
            assertEquals(10, dropped);
            Game.set("rings", 0);
            flyInto(bx[enemy] + counter[enemy], wy[enemy] + 6, 4);
            assertEquals(5, Game.get("mode"));
            assertTrue(Game.until(6, 45));
        }
    }

    /** The time bonus of the results and the insertion of the score into the level's top three. */
    @Test
    public void timeBonusAndTopThree() throws Exception {
        synchronized (PlayTest.open()) {
            inPlay(4);
            int[][] runs = {{1, 59, 0, 12500}, {2, 30, 1000, 3500}, {3, 5, 20000, 0}};
            for (int i = 0; i < runs.length; i++) {
                Game.set("minutes", runs[i][0]);
                Game.set("seconds", runs[i][1]);
                Game.set("points", runs[i][2]);
                Game.set("rings", 0);
                Game.set("mode", 6);
                Game.set("endMode", 1);
                Game.set("endTimer", 1);
                assertTrue(Game.until(14, 3));
                Game.tick(1);
                assertEquals(runs[i][3], Game.get("timeBonus"));
                Game.set("nextState", 1);
                Game.tick(1);
            }
            assertEquals(20000, PlayTest.readScore(4, 0));
            assertEquals(12500, PlayTest.readScore(4, 1));
            assertEquals(4500, PlayTest.readScore(4, 2));
        }
    }

    /** A spin into the boss takes 64 (96 after a jump) behind a 24-tick shield; at 0 it pays 10000 and flies off to the results. */
    @Test
    public void bossDamageAndDefeat() throws Exception {
        synchronized (PlayTest.open()) {
            inPlay(2);
            Game.set("rings", 30);
            Game.set("spriteCount", 354);
            Game.set("animTick", 1);
            Game.set("mode", 2);
            Game.tick(1);
            assertEquals(1, Game.get("hintActive"));
            Game.press(Game.FIRE);
            assertEquals(1, Game.get("bossPhase"));
            int boss = lowest(20), points = Game.get("points");
            int[] health = {256, 192, 96, 40};
            for (int i = 1; i < 4; i++) {
                Game.set("bossHealth", health[i - 1]);
                Game.set("bossShieldTimer", 0);
                Game.set("jumpFlag", i - 1);
                flyInto(bx[boss] + 18, wy[boss] + 20, -5);
                assertEquals(i < 3 ? health[i] : 0, Game.get("bossHealth"));
            }
            assertEquals(points + 10000, Game.get("points"));
            assertEquals(2, Game.get("bossPhase"));
            assertTrue(Game.until(14, 300));
        }
    }

    private static boolean waitMode(int m) throws Exception {
        for (int i = 0; i < 40 && Game.get("mode") != m; i++) {
            Game.tick(1);
        }
        return Game.get("mode") == m;
    }
}
