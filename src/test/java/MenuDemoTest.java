import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuDemoTest {

    /** A demo (ms-demoMode 1) never writes its changes to the "CCR" record store. */
    @Test
    public void demoSkipsTheSave() throws Exception {
        synchronized (MenuTest.boot("demo1")) {
            byte[] stored = MenuTest.record();
            Game.saveData()[11] = 2;
            Game.set("soundMode", 0);
            Game.choose(2, 2);
            assertEquals(15, Game.state());
            Game.choose(15, 0);
            assertEquals(2, Game.saveData()[0]);
            assertEquals(1, Game.saveData()[3]);
            byte[] after = MenuTest.record();
            assertArrayEquals(stored, after);
            assertEquals(0, after[0]);
            assertEquals(0, after[3]);
            assertEquals(0, after[11]);
        }
    }
}
