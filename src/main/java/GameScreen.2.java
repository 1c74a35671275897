import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Canvas that reads its settings from application properties when built, loads or creates the save
 * record, and paints a fixed 360x320 game area with a panel strip below it.
 */
public final class GameScreen extends BaseCanvas
{

    public static GameScreen instance;
    private static int stage;
    private int upHeld;
    private int key1Held;
    private int key2Held;
    private boolean keyLocked;
    private boolean needsRedraw;
    public int nextState;
    public int difficulty = 1;
    public int lastAction = 0;
    private RecordStore recordStore = null;
    private static byte[] saveData;
    private Random random;
    private static Sprite cachedEntity;
    private Sprite itemSprite;
    private int screenWidth;
    private int screenHeight;
    private Sprite arrowSprite;
    private static Sprite brandImage;
    private int brandIndex;
    private boolean brandMissing;
    private static String fontName;
    private static String langFile;
    private static String modeSetting;
    private static String primaryUrl;
    private static String skipPos;
    public static String debugTag;
    private static String flagSetting;
    private static String demoUrl;
    private static String vfLink;
    private int inTransition;
    private int[] levelData;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private int[] glyphOffsets = new int[55];

    public GameScreen()
    {
        upHeld = 0;
        key1Held = 0;
        key2Held = 0;
        keyLocked = false;
        needsRedraw = false;
        nextState = 3;
        brandIndex = 0;
        brandMissing = false;
        inTransition = 0;
        cachedEntity = new Sprite(196618);
        fontName = ((MIDlet) Shell.midlet).getAppProperty("MIDlet-Version");
        langFile = ((MIDlet) Shell.midlet).getAppProperty("ms-multiLang");
        modeSetting = ((MIDlet) Shell.midlet).getAppProperty("ms-upSell");
        primaryUrl = ((MIDlet) Shell.midlet).getAppProperty("ms-upSellUrl");
        skipPos = ((MIDlet) Shell.midlet).getAppProperty("ms-skPos");
        debugTag = ((MIDlet) Shell.midlet).getAppProperty("ms-demoMode");
        demoUrl = ((MIDlet) Shell.midlet).getAppProperty("ms-demoUrl");
        vfLink = ((MIDlet) Shell.midlet).getAppProperty("VF_LINK");
        ((MIDlet) Shell.midlet).getAppProperty("Demo-Starts");
        // A present VF_LINK takes priority: it replaces demoUrl and forces flagSetting to "1", and
        // ms-vodaDemo is then never read.
        if(vfLink != null)
        {
            flagSetting = "1";
            demoUrl = vfLink;
        } else
        {
            flagSetting = ((MIDlet) Shell.midlet).getAppProperty("ms-vodaDemo");
        }
        // These defaults keep the later equals() calls on langFile and skipPos from failing on
        // null. fontName, primaryUrl and demoUrl can still be null.
        if(langFile == null)
        {
            langFile = "lang.dat";
        }
        if(modeSetting == null)
        {
            modeSetting = "0";
        }
        if(skipPos == null)
        {
            skipPos = "0";
        }
        if(debugTag == null)
        {
            debugTag = "0";
        }
        if(flagSetting == null)
        {
            flagSetting = "0";
        }
        // The static instance is set before the constructor finishes, so it can be reached while
        // the rest of setup is still running.
        instance = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        getKeyCode(8);
        getKeyCode(1);
        getKeyCode(6);
        getKeyCode(2);
        getKeyCode(5);
        arrowSprite = new Sprite("/font.png");
        int i = 0;
        // Running sum of glyph widths. keyCodeMap entries 10 to 64 are read. If entries 10 and 11
        // were 4 and 5, the offsets would start 0, 4, 9.
        for(int j = 0; j < 55; j++)
        {
            glyphOffsets[j] = i;
            i += keyCodeMap[j + 10];
        }

        try
        {
            brandImage.load((new StringBuffer()).append("/brand").append(brandIndex).append(".png").toString());
        }
        catch(Exception ex)
        {
            brandMissing = true;
        }
        random = new Random();
        // These defaults are written before the read. They are what a new record stores, and what
        // stays in place if the read fails.
        saveData[0] = 0;
        saveData[1] = 1;
        saveData[3] = 0;
        saveData[4] = 1;
        saveData[5] = 0;
        initResources(1);
        initGame();
        levelData = (new int[] {
            1, 0, 0, 72, -1, 2, 0, 0, 73, 0, 2, 0, 0, 73, 0, 2, 
            12, 0, 74, 0, 2, 11, 0, 75, 0, 3, 15, 0, 76, 0, 2, 9, 
            0, 77, 0, 3, 15, 0, 78, 0, 2, 11, 0, 79, 0, 3, 15, 0, 
            80, 0, 2, 11, 0, 81, 0, 3, 14, 0, 82, 0, 2, 11, 0, 83, 
            0, 2, 9, 0, 84, -2, 3, 11, 0, 85, 0, 3, 12, 0, 86, 0, 
            3, 12, 21, 87, 0, 3, 12, 21, 88, 0, 3, 12, 20, 89, 0, 3, 
            23, 0, 90, -3, 4, 12, 0, 91, 0, 4, 12, 0, 92, -3, 5, 12, 
            13, 93, 0, 5, 12, 22, 94, 0, 5, 12, 22, 95, 0, 5, 12, 21, 
            96, 0, 5, 12, 0, 97, 0, 5, 12, 15, 98, 0, 5, 12, 15, 99, 
            0, 5, 12, 15, 100, 0, 5, 12, 15, 101, 0, 5, 11, 15, 102, -3, 
            6, 26, 20, 103, 0, 6, 12, 0, 104, 0, 6, 18, 20, 105, 0, 6, 18, 
            21, 106, 0, 6, 26, 21, 107, 0, 6, 26, 21, 108, 0, 6, 12, 21, 
            109, 0, 6, 12, 20, 110, 0, 6, 12, 20, 111, 0, 6, 12, 20, 112, 
            0, 6, 12, 21, 113, 0, 6, 14, 0, 114, 0, 6, 19, 0, 115, 0, 
            6, 12, 19, 116, 0, 6, 15, 0, 117, 0, 6, 14, 0, 118, 0, 6, 
            14, 0, 119, 0, 6, 11, 14, 120, 0, 6, 12, 15, 121, 0, 6, 12, 
            14, 122, 0, 6, 10, 14, 123, -3, 7, 20, 0, 124, 0, 7, 12, 20, 
            125, 0, 7, 12, 21, 126, 0, 7, 12, 20, 127, 0, 7, 24, 0, 168, 
            0, 7, 11, 0, 128, 0, 7, 11, 15, 129, 0, 7, 9, 15, 130, 0, 
            7, 9, 14, 131, 0, 7, 10, 14, 132, 0, 7, 10, 17, 133, 0, 7, 
            12, 0, 134, -3, 8, 22, 0, 135, 0, 8, 10, 22, 136, 0, 8, 10, 
            22, 137, 0, 8, 25, 0, 138, 0, 8, 25, 0, 139, 0, 3, 15, 0, 
            140, 0, 3, 11, 15, 141, 0, 3, 11, 13, 142, 0, 3, 9, 17, 143, 
            0, 3, 10, 17, 144, 0, 3, 10, 16, 145, 0, 3, 9, 16, 146, 0, 
            3, 9, 19, 147, 0, 3, 9, 19, 148, 0, 3, 9, 19, 149, 0, 3, 
            10, 19, 150, 0, 3, 10, 19, 151, -1, 3, 15, 0, 152, 0, 3, 12, 
            15, 153, 0, 3, 12, 19, 154, 0, 3, 11, 19, 155, -2, 8, 12, 0, 
            156, 0, 8, 12, 20, 157, 0, 8, 11, 20, 158, -1, 8, 9, 0, 159, 
            0, 8, 9, 20, 160, 0, 8, 10, 20, 161, 0, 8, 9, 22, 162, 0, 
            8, 12, 0, 163, 0, 3, 15, 0, 164, 0, 3, 9, 13, 165, 0, 3, 
            9, 16, 166, 0, 3, 9, 16, 167, -6
        });
        if(skipPos.equals("1"))
        {
            inTransition = 1;
        }
        if(openRecordStore())
        {
            // Read the saved record; create it when it does not exist yet
            boolean loaded = false;
            try
            {
                // If the stored record is longer than saveData, the read throws
                // ArrayIndexOutOfBoundsException. loaded then stays false and the defaults remain.
                recordStore.getRecord(1, saveData, 0);
                loaded = true;
            }
            catch(ArrayIndexOutOfBoundsException ex) { }
            catch(InvalidRecordIDException ex)
            {
                try
                {
                    // In a new store the first added record gets ID 1, so later reads of record 1
                    // find it.
                    recordStore.addRecord(saveData, 0, saveData.length);
                }
                catch(RecordStoreFullException ex2) { }
                catch(RecordStoreNotOpenException ex2) { }
                catch(RecordStoreException ex2) { }
            }
            catch(RecordStoreNotOpenException ex) { }
            catch(RecordStoreException ex) { }
            // Saved values are applied only after a complete read.
            if(loaded)
            {
                applySaveData();
            }
        }
        // This runs whether or not opening succeeded.
        closeRecordStore();
        // Runs after the load, so stored values replace the field initialisers 1 and 0.
        difficulty = saveData[0];
        lastAction = saveData[1];
        stage = 0;
        if(stage != 0)
        {
            changeState(stage);
            if(!brandMissing)
            {
                nextState = 29;
            } else
            {
                nextState = 10;
            }
            return;
        }
        // Only the value "1" changes state here. Any other value loads lang.dat.
        if(langFile.equals("1"))
        {
            changeState(1);
            return;
        } else
        {
            loadLanguage("lang.dat");
            return;
        }
    }

    /**
     * Fixed logical size that ignores the real display. screenWidth and screenHeight are always
     * 360 and 320.
     */
    public final int getHeight()
    {
        return 320;
    }

    public final int getWidth()
    {
        return 360;
    }

    public final void paint(Graphics graphics)
    {
        // Dual-screen mode clears a 640x360 area and centres the image. Anchor 3 is
        // HCENTER|VCENTER. The image is loaded once, on first use.
        if(dualScreen)
        {
            Graphics graphics1 = graphics;
            graphics1.setClip(0, 0, 640, 360);
            graphics1.setColor(0);
            graphics1.fillRect(0, 0, 640, 360);
            if(dualImage == null)
            {
                try
                {
                    Image image = Image.createImage("/dual.png");
                    dualImage = image;
                }
                catch(IOException ioexception) { }
            }
            graphics.drawImage(dualImage, 320, 180, 3);
            return;
        }
        if(backGraphics != null)
        {
            Graphics graphics3 = graphics;
            Image image1 = backBuffer;
            int j = 0;
            int k = 0;
            int l = 20;
            // Anchor 20 is TOP|LEFT, so the back buffer covers the area from the origin.
            graphics3.drawImage(image1, j, k, l);
        }
        // The panel sits just below the 320-pixel game height. super.paint runs with the clip
        // still limited to this strip.
        graphics.setClip(0, 320, 360, panelImage.getHeight());
        Graphics graphics4 = graphics;
        Image image2 = panelImage;
        int i = 0;
        int x = 320;
        int y2 = 20;
        graphics4.drawImage(image2, i, x, y2);
        super.paint(graphics);
    }

}
