import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {

    private static boolean started;

    /** The MIDlet, started once for both tests. */
    private static GameScreen start() throws Exception {
        return Game.screen != null ? Game.screen : Game.start("game");
    }

    /**
     * Level select (state 5): the first time through the start screens (music on) and NEW GAME,
     * later directly.
     */
    private static void toLevelSelect() throws Exception {
        if (started) {
            Game.set("nextState", new Integer(5));
            Game.tick(1);
            return;
        }
        started = true;
        assertTrue(Game.until(17, 50));
        Game.choose(17, 0);
        for (int t = 0; t < 600 && Game.state() != 12; t++) {
            Game.tick(1);
            Thread.sleep(10);
        }
        Game.press(Game.FIRE);
        assertTrue(Game.until(2, 5));
        Game.choose(2, 0);
        assertTrue(Game.until(5, 10));
    }

    /**
     * Presses fire on story pages (reveal, then turn) until a page sets another next state, without
     * running that state; returns the pages turned.
     */
    private static int firePages() throws Exception {
        int pages = 0;
        for (int i = 0; i < 200 && Game.get("nextState") == 22; i++) {
            if (Game.state() == 23) {
                Game.tick(1);
                continue;
            }
            Game.screen.keyReleased(Game.FIRE);
            Game.screen.keyPressed(Game.FIRE);
            Game.tick(1);
            Game.screen.keyReleased(Game.FIRE);
            if (Game.state() == 23) {
                pages++;
            }
        }
        return pages;
    }

    /**
     * Fire on level 0 shows the 13 pages of layouts 1..13 with the story music 114, then play (code
     * -2). The final chain from layout 89 plays music 113, ends in state 20 (code -6, layout 0),
     * whose fire frees the story pictures and goes to the title.
     */
    @Test
    public void chainsLeadWhereTheirCodeSays() throws Exception {
        GameScreen screen = start();
        synchronized (screen) {
            toLevelSelect();
            Game.press(Game.FIRE);
            assertEquals(22, Game.state());
            assertEquals(1, Game.get("layoutIndex"));
            assertEquals(114, SoundPlayer.getCurrent());
            assertEquals(13, firePages());
            assertEquals(13, Game.get("layoutIndex"));
            assertEquals(9, Game.get("nextState"));

            Game.set("nextState", new Integer(5));
            Game.tick(1);
            Game.set("layoutIndex", new Integer(89));
            Game.set("nextState", new Integer(22));
            Game.tick(1);
            assertEquals(113, SoundPlayer.getCurrent());
            assertEquals(9, firePages());
            Game.tick(1);
            assertEquals(20, Game.state());
            assertEquals(0, Game.get("layoutIndex"));
            assertNotNull(Game.obj("storySpriteA"));
            Game.press(Game.FIRE);
            assertEquals(12, Game.state());
            assertNull(Game.obj("storySpriteA"));
        }
    }

    /**
     * Fire while a page is still revealing shows it whole; on a whole page fire scrolls text longer
     * than the box (as do UP and DOWN), and only then turns the page. The right soft key skips to
     * the chain's end code (layout 19, -3: level select).
     */
    @Test
    public void fireRevealsThenScrollsThenTurns() throws Exception {
        GameScreen screen = start();
        synchronized (screen) {
            toLevelSelect();
            ((String[]) Game.obj("strings"))[73] = "A \nB \nC \nD \nE";
            Game.press(Game.FIRE);
            assertEquals(1, Game.get("revealPending"));
            Game.press(Game.FIRE);
            assertEquals(22, Game.state());
            assertEquals(0, Game.get("revealPending"));
            assertEquals(0, Game.get("firstVisibleLine"));
            Game.press(Game.FIRE);
            assertEquals(1, Game.get("firstVisibleLine"));
            Game.press(Game.UP);
            assertEquals(0, Game.get("firstVisibleLine"));
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
            assertEquals(2, Game.get("firstVisibleLine"));
            assertEquals(1, Game.get("layoutIndex"));
            Game.press(Game.FIRE);
            assertEquals(22, Game.state());
            assertEquals(2, Game.get("layoutIndex"));
            assertEquals(1, Game.get("revealPending"));

            Game.set("layoutIndex", new Integer(14));
            screen.keyPressed(Game.SOFT_RIGHT);
            assertEquals(19, Game.get("layoutIndex"));
            assertEquals(5, Game.get("nextState"));
        }
    }
}
