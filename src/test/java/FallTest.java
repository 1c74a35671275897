import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FallTest {

    /** Holds left (the ladder's checkpoint platform has none below it there) until the continue screen. */
    private static void fall() throws Exception {
        Game.screen.keyPressed(Game.LEFT);
        assertTrue(Game.until(6, 300));
        Game.screen.keyReleased(Game.LEFT);
    }

    /**
     * Level 0 played to its checkpoint, then a fall: the continue screen spends a bonus life on a
     * retry from the checkpoint; with none left it shows the game-over menu.
     */
    @Test
    public void fallEndsInContinueScreen() throws Exception {
        synchronized (PlayTest.open()) {
            PlayTest.startLevel0();
            PlayTest.play(3000, "resumeMode");
            assertEquals(1, Game.get("resumeMode"));
            int resumeY = Game.get("resumeY");
            fall();
            assertEquals(2, Game.get("livesOnEntry"));
            Game.press(Game.FIRE);
            assertTrue(Game.until(9, 5));
            assertEquals(1, Game.get("lives"));
            assertEquals(resumeY, Game.get("playerY"));
            Game.press(Game.FIRE);
            assertTrue(Game.until(1, 20));
            Game.set("lives", 0);
            fall();
            assertEquals(0, Game.get("livesOnEntry"));
            Game.choose(6, 1);
            assertTrue(Game.until(2, 20));
        }
    }
}
