import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /** From the first start, on keys and time, through the sound question, logo and loading screens to the main menu. */
    @Test
    public void startReachesMainMenu() throws Exception {
        GameScreen screen = Game.start("game");
        synchronized (screen) {
            assertTrue(Game.until(17, 50));
            Game.press(Game.FIRE);
            assertTrue(Game.until(29, 5));
            int[] route = {10, 11, 19, 12};
            for (int i = 0; i < route.length; i++) {
                for (int t = 0; t < 400 && Game.state() != route[i]; t++) {
                    Game.tick(1);
                    Thread.sleep(10);
                }
                assertEquals(route[i], Game.state());
            }
            Game.press(Game.FIRE);
            assertTrue(Game.until(2, 5));
            assertEquals(0, Game.saveData()[0]);
        }
    }
}
