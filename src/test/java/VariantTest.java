import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The JAD variants and the input paths; each test starts the MIDlet anew from its JAD. */
public class VariantTest {

    /** What reached platformRequest: Headless's opens nothing; it logs "...the following URL: X" and returns false. */
    private static final Vector links = new Vector();

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text.indexOf("URL: ") >= 0) {
                    links.addElement(text.substring(text.indexOf("URL: ") + 5));
                }
            }
        });
    }

    /** Game.start on a device of choice, after ending (exitRequested) the MIDlet an earlier test started in this JVM. */
    private static GameScreen start(String jad, String device) throws Exception {
        Shell old = Shell.instance;
        if (old != null) {
            GameScreen.instance.exitRequested = 1;
            Thread.sleep(300);
        }
        final String[] args = {"--appclassloader", "system", "--rms", "memory", "--device", "device/" + device + ".xml",
            "--propertiesjad", "jad/" + jad + ".jad", "Shell"};
        new Thread() {
            public void run() {
                Headless.main(args);
            }
        }.start();
        for (int i = 0; i < 500 && (Shell.instance == old || Game.field(Shell.class, "screen").get(Shell.instance) == null); i++) {
            Thread.sleep(20);
        }
        return Game.screen = GameScreen.instance;
    }

    /** The start route on to the main menu, the logo's 2 s taken as passed. */
    private static void toMenu() throws Exception {
        if (Game.until(17, 50)) {
            Game.press(Game.FIRE);
        }
        for (int t = 0; t < 300 && Game.state() != 12; t++) {
            Game.set("lastLogoTime", 0L);
            Game.tick(1);
        }
        Game.press(Game.FIRE);
        assertTrue(Game.until(2, 5));
    }

    /** The next URL handed to platformRequest, or null when none came. */
    private static String link() throws Exception {
        for (int i = 0; i < 50 && links.isEmpty(); i++) {
            Thread.sleep(10);
        }
        String url = links.isEmpty() ? null : (String) links.firstElement();
        links.removeAllElements();
        return url;
    }

    private static String string(int i) throws Exception {
        return ((String[]) Game.obj("strings"))[i];
    }

    private static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            Game.screen.keyPressed(codes[i]);
            Game.screen.keyReleased(codes[i]);
        }
    }

    /** ms-multiLang: English, the picker at start and from the options, each choice loading its file. */
    @Test
    public void multiLangPicksLanguage() throws Exception {
        start("multilang", "device");
        synchronized (Game.screen) {
            assertTrue(Game.until(3, 5));
            assertEquals("MORE GAMES", string(203));
            Game.choose(3, 1);
            assertEquals("AUTRES JEUX", string(203));
            toMenu();
            Game.choose(2, 2);
            assertTrue(Game.until(15, 5));
            Game.choose(15, 1);
            assertTrue(Game.until(3, 5));
            Game.choose(3, 3);
            assertTrue(Game.until(15, 5));
            assertEquals("MEHR SPIELE", string(203));
            assertEquals(4, Game.saveData()[3]);
        }
    }

    /** ms-upSell 2: the menu row, its text (27), the link question (28) and the link. */
    @Test
    public void upsellOpensLink() throws Exception {
        start("upsell2", "device");
        synchronized (Game.screen) {
            toMenu();
            Game.choose(2, 0);
            assertTrue(Game.until(27, 5));
            assertEquals(203, Game.get("dialogType"));
            assertTrue(string(205).startsWith(((String[]) Game.obj("textLines"))[0].trim()));
            Game.press(Game.FIRE);
            assertTrue(Game.until(28, 5));
            Game.choose(28, 0);
            assertEquals("http://localhost/more", link());
            // Headless's platformRequest returns false: the MIDlet need not exit
            assertEquals(0, Game.screen.exitRequested);
        }
        // ms-upSell 1: the row's text shows the link, whose query keeps an '&' that no glyph draws
        start("upsell1", "device");
        synchronized (Game.screen) {
            toMenu();
            Game.choose(2, 0);
            assertTrue(Game.until(27, 5));
            assertTrue(string(204).endsWith("LOCALHOST/MORE:FROM=GAME&LANG=EN"));
            Game.tick(1);
            assertEquals(27, Game.state());
        }
    }

    /** ms-demoMode 2: buy row, demo start, next act after a finish, end after 60 s with its link, no saving. */
    @Test
    public void demoRunsAndEnds() throws Exception {
        GameScreen s = start("demo2", "device");
        synchronized (s) {
            toMenu();
            int version = RecordStore.openRecordStore("CCR", false).getVersion();
            Game.choose(2, 0);
            assertEquals("http://localhost/buy", link());
            Game.choose(2, 1);
            assertTrue(Game.until(31, 5));
            s.keyPressed(Game.FIRE);
            Game.tick(1);
            s.keyReleased(Game.FIRE);
            assertEquals(9, Game.get("nextState"));
            // a level's finish (14) is set, not played; the scene needs a nonzero goal while map.bin may be missing
            Game.set("distanceGoal", 1);
            Game.tick(2);
            Game.set("nextState", 14);
            Game.tick(1);
            assertEquals(1, Game.saveData()[11]);
            Game.choose(14, 1);
            assertEquals(9, Game.state());
            assertEquals(1, Game.get("currentLevel"));
            GameScreen.selectedIndex = 60;
            Game.tick(1);
            assertTrue(Game.until(32, 2));
            assertEquals(0, Game.saveData()[11]);
            assertTrue(string(182).startsWith(((String[]) Game.obj("textLines"))[0].trim()));
            Game.press(Game.FIRE);
            assertEquals("http://localhost/buy", link());
            RecordStore store = RecordStore.openRecordStore("CCR", false);
            assertEquals(version, store.getVersion());
            assertEquals(0, store.getRecord(1)[11]);
        }
        // VF_LINK: the operator pages, the end page's link is VF_LINK
        s = start("operator", "device");
        synchronized (s) {
            toMenu();
            Game.choose(2, 1);
            assertTrue(Game.until(31, 5));
            GameScreen.selectedIndex = 60;
            s.keyPressed(Game.FIRE);
            Game.tick(1);
            s.keyReleased(Game.FIRE);
            assertTrue(Game.until(32, 2));
            assertEquals(9, Game.get("leftSoftKey"));
            // the page's text wraps a word wider than the page where it overflows, and ends
            final Method wrap = GameScreen.class.getDeclaredMethod("drawWrapped", String.class);
            wrap.setAccessible(true);
            Thread draw = new Thread() {
                public void run() {
                    try {
                        wrap.invoke(Game.screen, "DEIN VOLLVERSIONSFREISCHALTUNGSCODE");
                    } catch (Exception e) {
                    }
                }
            };
            draw.setDaemon(true);
            draw.start();
            draw.join(5000);
            assertFalse(draw.isAlive());
            Game.press(Game.FIRE);
            assertEquals("http://localhost/buy", link());
        }
    }

    /** ms-skPos: the right soft key selects, the left one goes back. */
    @Test
    public void skPosSwapsSoftKeys() throws Exception {
        start("skpos", "device");
        synchronized (Game.screen) {
            assertTrue(Game.until(17, 50));
            Game.press(Game.SOFT_LEFT);
            assertEquals(17, Game.state());
            Game.press(Game.SOFT_RIGHT);
            assertTrue(Game.until(29, 2));
            toMenu();
            Game.choose(2, 2);
            assertTrue(Game.until(15, 5));
            Game.press(Game.SOFT_LEFT);
            assertTrue(Game.until(2, 2));
        }
    }

    /** A touch on the panel presses the key of its cell and its release releases it; the game area has no keys. */
    @Test
    public void touchPanelPressesKeys() throws Exception {
        GameScreen s = start("game", "device");
        synchronized (s) {
            toMenu();
            assertFalse(s.dualScreen);
            Game.tick(10);
            byte[] rows = (byte[]) Game.obj("menuSelections");
            int row = rows[2];
            s.pointerPressed(220, 300);
            assertEquals(0, Game.get("heldKeyCode"));
            s.pointerPressed(220, 340);
            assertEquals(Game.DOWN, Game.get("heldKeyCode"));
            Game.tick(1);
            assertEquals(row + 1, rows[2]);
            s.pointerReleased(220, 340);
            assertEquals(0, Game.get("downHeld"));
            Game.tick(10);
            assertEquals(row + 1, rows[2]);
        }
    }

    /** The cheat keys: '*' stepping languages, the unlock sequence, '0' and '*' then, the invincibility toggle. */
    @Test
    public void cheatKeys() throws Exception {
        start("game", "device");
        synchronized (Game.screen) {
            assertTrue(Game.until(17, 50));
            int[] flags = (int[]) Game.obj("cheatFlags");
            flags[3] = 1;
            Game.set("languageIndex", 6);
            keys('*');
            assertEquals("MORE GAMES", string(203));
            keys('*');
            assertEquals("AUTRES JEUX", string(203));
            flags[3] = 0;
            keys('1', '3', '9', '7', '3', '1');
            assertEquals(Boolean.TRUE, Game.obj("cheatsEnabled"));
            assertEquals(2, Game.saveData()[29]);
            assertEquals(1, Game.saveData()[30]);
            int rings = Game.get("rings");
            keys('0');
            assertEquals(rings + 10, Game.get("rings"));
            keys('*');
            assertEquals(14, Game.get("nextState"));
            Game.set("nextState", 17);
            // the unlock code's last '1' began the toggle code: '5' starts it over
            keys('5', '1', '7', '9', '3', '7', '1');
            assertEquals(1, flags[5]);
            keys('1', '7', '9', '3', '7', '1');
            assertEquals(0, flags[5]);
        }
    }

    /** On the 640x360 screen dualScreen is set and paint shows /dual.png. */
    @Test
    public void dualScreenShowsPicture() throws Exception {
        GameScreen s = start("game", "dual");
        synchronized (s) {
            assertTrue(s.dualScreen);
            Game.tick(1);
        }
        for (int i = 0; i < 100 && s.dualImage == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(s.dualImage);
    }

    /** The rules: soft-key swap, a wrong key resetting the key sequences, openLink ignoring a null or empty url. */
    @Test
    public void rules() throws Exception {
        GameScreen s = start("skpos", "device");
        synchronized (s) {
            assertTrue(Game.until(17, 50));
            int[][] events = {{4, 13}, {6, 1}, {10, 2}};
            for (int i = 0; i < events.length; i++) {
                Game.set("rightSoftKey", events[i][0]);
                Game.set("nextState", 17);
                s.keyPressed(Game.SOFT_RIGHT);
                assertEquals(17, Game.get("nextState"));
                assertEquals(1, Game.get("fireHeld"));
                s.keyPressed(Game.SOFT_LEFT);
                assertEquals(events[i][1], Game.get("nextState"));
            }
            Game.set("nextState", 17);
            Game.set("rightSoftKey", 0);
            // a wrong key starts the sequence over, and is not taken as its first key
            keys('1', '3', '9', '5');
            assertEquals(0, Game.get("unlockCodeProgress"));
            keys('1', '3', '1', '3', '9', '7', '3', '1');
            assertEquals(Boolean.FALSE, Game.obj("cheatsEnabled"));
            keys('1', '7', '9', '3', '5', '7', '1');
            assertEquals(0, ((int[]) Game.obj("cheatFlags"))[5]);
            Method open = GameScreen.class.getDeclaredMethod("openLink", String.class);
            open.setAccessible(true);
            open.invoke(s, new Object[] {null});
            open.invoke(s, "");
            assertNull(link());
            assertEquals(0, s.exitRequested);
        }
    }
}
