import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * One canvas runs every screen as a numbered state in gameState. Each renderFrame call first
 * applies a pending nextState change, then runs that state's logic once, then draws it into a back
 * buffer. Most sprites and tables are static fields, so they are shared by every GameScreen
 * object.
 * <p>
 * Canvas that reads its settings from application properties when built, loads or creates the save
 * record, and paints a fixed 360x320 game area with a panel strip below it.
 * <p>
 * A canvas that loads the localized string table, saves config to the "CCR" store, shows the start
 * notice and routes action events to SoundPlayer.
 */
public final class GameScreen extends BaseCanvas {

    public static int selectedIndex = -1;
    private static int lastAction2 = -1;
    public static GameScreen instance;
    private static boolean active = false;

    // Created once when the class loads; the instance itself is not kept.
    static {
        new Sprite();
    }

    private static int languageIndex;
    private static byte[] menuSelections = new byte[34];
    private int upHeld = 0;
    private int downHeld = 0;
    private int leftHeld = 0;
    private int rightHeld = 0;
    private int fireHeld = 0;
    public int exitRequested = 0;
    private int pauseHeld = 0;
    private int menuHeld = 0;
    private int backHeld = 0;
    private int starHeld = 0;
    private int hashHeld = 0;
    private int key1Held = 0;
    private int key2Held = 0;
    private int key3Held = 0;
    private int otherDigitHeld = 0;
    private boolean jumpArmed = true;
    private int heldKeyCode = 0;
    private boolean keyLocked = false;
    private int keyRepeating = 0;
    /**
     * Static, so the state is shared by every GameScreen and kept while the class stays loaded.
     */
    private static int gameState = 0;
    private boolean menuSpritesLoaded = false;
    private boolean levelSpritesLoaded = false;
    public int nextState = 3;
    private int phase = 1;
    private int timer;
    public int soundMode = 1;
    public int lastAction = 0;
    public Alert alertDialog = null;
    private RecordStore recordStore = null;
    private static byte[] saveData = new byte[220];
    private Random random;
    public int lastBurstKind = 0;
    private Sprite titleSprite = null;
    private Sprite backgroundSprite = null;
    private Sprite secondSplashSprite = null;
    private static Sprite firstSplashSprite = null;
    private Sprite loadingSprite = null;
    private Sprite emblem = null;
    private Sprite worldMapSprite = null;
    private int cursor;
    private int mapOffset;
    private Sprite playerSprite;
    private Sprite backdropSprite;
    private Sprite tileSprite;
    private Sprite cloudSprite;
    private Sprite storySpriteA;
    private Sprite storySpriteB;
    private Sprite storySpriteC;
    private Sprite themeSprite;
    private Sprite iconSprite;
    private int spriteX;
    private int relY;
    private int screenWidth;
    private int screenHeight;
    private int frameCounter;
    private Sprite fontSprite;
    /**
     * These parallel arrays are indexed by sprite slot; spriteType -1 marks a free slot.
     */
    private static byte[] spriteBaseX = new byte[354];
    private static int[] spriteWorldY = new int[354];
    private static byte[] spriteType = new byte[355];
    private static byte[] spriteDirection = new byte[354];
    private static int[] spriteFrameCounter = new int[354];
    private static int[] spriteState = new int[354];
    private int lastLevelIndex;
    private int textY;
    private int cursorX;
    private int unlockCodeProgress = 0;
    private int toggleCodeProgress = 0;
    private static final int[] unlockCode = new int[] {
        49, 51, 57, 55, 51, 49, 0, 0
    };
    private static final int[] toggleCode = new int[] {
        49, 55, 57, 51, 55, 49, 0, 0
    };
    /**
     * Indices in use: [0] adds a main menu row, [1] freezes the level clock, and [4] lets '#'
     * finish the level.
     */
    private static final int[] cheatFlags = new int[] {
        0, 0, 0, 0, 0, 0
    };
    private int menuResult;
    private int clockSubTick;
    private int minutes;
    private int seconds;
    private static short[] levelSizes = new short[21];
    private static short[] levelOffsets = new short[21];
    private DataInputStream inputStream;
    private boolean introSoundRequested = true;
    private static Sprite brandImage = new Sprite();
    private int brandIndex = 0;
    private long lastLogoTime = System.currentTimeMillis();
    private boolean logoRunning = true;
    private boolean brandMissing = false;
    private Sprite bonusSprite;
    boolean redrawPending = false;
    private int returnState;
    private int returnNextState;
    private int returnLeftSoftKey;
    private int returnRightSoftKey;
    private static int returnSoundId;
    int leftSoftKey;
    int rightSoftKey;
    private int titleShown = 0;
    private Graphics graphics;
    private int shakeOffset = 0;
    private int cooldown;
    private int hintsSuppressed;
    private int showCameraY = 0;
    private int worldIndex;
    private int stage;
    private int themeIndex;
    private int playerX;
    private int playerY;
    private int velocity;
    private int facingRight;
    private int mode;
    private int stateTimer = 0;
    private int jumpFlag;
    private int animReady;
    private int knockedBack;
    private int verticalSpeed;
    private int cameraY;
    private int distanceGoal;
    private int animTick;
    private int rings;
    private int lives;
    private int points;
    private int nextBonusThreshold;
    private int messageTimer;
    private String message;
    private int angleByte;
    private int goalFlipped;
    private int currentLevel = 0;
    private int selectColumn = 0;
    private int selectRow = 0;
    private int resumeMode;
    private int resumeX;
    private int resumeY;
    private int resumeSeconds;
    private int resumeMinutes;
    private int resumeSubTick;
    private int bossShieldTimer;
    private int bossHealth;
    private int stompTimer;
    private int bossPhase;
    private int phaseTimer;
    private int pathIndex;
    private int armTipX;
    private int armTipY;
    private int secondArmTipX;
    private int secondArmTipY;
    private int armAngle;
    private int turretCooldown;
    private int armAngleSpeed;
    private int armRadius;
    private int armDrop;
    private int armDropSpeed;
    private int accumX;
    private int accumY;
    // Sine values scaled by 256, in steps of 22.5 degrees.
    private static final int[] sineTable = new int[] {
        0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98, 0, 98, 181, 237
    };
    public int soundId = 0;
    public static int sharedCounter = 0;
    public static final byte[] soundKinds = new byte[] {
        2, 3, 3, 3, 3, 1, 1, 3, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2
    };
    private int endMode;
    private int endTimer;
    private byte[] tileMap;
    /**
     * These hold one tileMap per themeIndex 0 to 5, chosen on level entry.
     */
    private static final byte[] themeMap1 = new byte[] {
        0, 0, 0, 0, 1, 1, 1, 0, 0, 6, 0, 0, 1, 7, 1, 0, 0, 0, 0, 0, 1, 1, 5, 0, 0, 0, 0, 0, 1, 1, 1, 0,
        0, 0, 6, 0, 5, 1, 7, 0, 0, 0, 0, 0, 1, 1, 5, 0, 6, 0, 0, 0, 7, 5, 1, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 6, 0,
        0, 1, 7, 1, 0, 0, 0, 0, 0
    };
    private static final byte[] themeMap2 = new byte[] {
        0, 0, 5, 1, 1, 0, 6, 0, 0, 0, 1, 0, 0, 7, 0, 0, 1, 0, 0, 4, 2, 3, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0,
        0, 0, 7, 1, 0, 5, 1, 0, 0, 6, 4, 2, 7, 0, 1, 0, 0, 1, 0, 0, 3, 0, 7, 0, 0, 7, 1, 4, 1, 0, 0, 0, 0, 0, 5,
        1, 1, 0, 6, 0, 0, 0, 1, 0, 0, 7, 0, 0, 1, 0, 0, 4
    };
    private static final byte[] themeMap3 = new byte[] {
        0, 0, 3, 0, 3, 6, 6, 0, 2, 4, 4, 0, 2, 5, 5, 0, 0, 4, 4, 0, 3, 6, 6, 0, 2, 7, 7, 0, 1, 2, 1, 0,
        0, 0, 3, 0, 3, 6, 6, 0, 2, 4, 4, 0, 2, 5, 5, 0, 0, 4, 4, 0
    };
    private static final byte[] themeMap4 = new byte[] {
        0, 0, 6, 0, 1, 7, 1, 0, 0, 4, 0, 0, 1, 5, 1, 0, 2, 0, 4, 0, 3, 1, 5, 0, 0, 6, 0, 0, 1, 1, 7, 0,
        6, 0, 2, 0, 1, 7, 3, 0, 0, 0, 4, 0, 1, 1, 5, 0, 0, 2, 6, 0, 7, 3, 1, 0, 0, 0, 6, 0, 1, 7, 1, 0, 0, 4, 0,
        0, 1, 5, 1, 0, 2, 0, 4, 0
    };
    private static final byte[] themeMap5 = new byte[] {
        0, 0, 7, 0, 1, 5, 4, 0, 2, 7, 2, 0, 3, 1, 3, 0, 6, 4, 5, 0, 5, 7, 6, 0, 0, 2, 7, 0, 1, 3, 2, 0,
        0, 0, 7, 0, 1, 5, 4, 0, 2, 7, 2, 0, 3, 1, 3, 0, 6, 4, 5, 0
    };
    private static final byte[] themeMap6 = new byte[] {
        1, 5, 7, 5, 2, 1, 4, 5, 3, 7, 1, 7, 1, 5, 7, 6, 1, 7, 1, 7, 6, 5, 2, 5, 5, 7, 3, 5, 1, 4, 5, 1,
        1, 5, 7, 5, 2, 1, 4, 5, 3, 7, 1, 7, 1, 5, 7, 6, 1, 7, 1, 7
    };
    private static final int[] hitMinY = new int[] {
        0, 0, 0, 0, 0, 0
    };
    private static final int[] hitMaxY = new int[] {
        26, 21, 24, 26, 21, 24
    };
    private static final int[] hitRadius = new int[] {
        7, 9, 11, 7, 8, 7
    };
    /**
     * pathData is read five ints per node, and pathStart is indexed by worldIndex.
     */
    // Motion steps of five values each.
    private static final int[] pathData = new int[] {
        0, 0, 10, 0, 0, 0, 4, 38, 2, 0, -4, 0, 20, 3, 0, 0, 0, 50, 4, 1, 4, 0, 40, 5, 0, 0, 0, 50, 6, 1,
        -4, 0, 20, 7, 0, 0, 0, 50, 2, 1, 0, 4, 50, 9, 2, -4, 0, 20, 10, 2, 4, 0, 40, 11, 2, -4, 0, 40, 10, 2,
        -2, 4, 40, 13, 3, 2, 0, 80, 14, 3, -8, 6, 20, 15, 3, 2, 0, 80, 16, 3, -8, -6, 10, 17, 3, 0, 0, 160, 18,
        4, -8, -6, 10, 13, 3, 0, 4, 38, 20, 0, 4, 0, 20, 21, 0, 0, 0, 50, 22, 5, -4, 0, 40, 23, 0, 0, 0, 50, 24,
        5, 4, 0, 20, 25, 0, 0, 0, 50, 26, 5, -4, 0, 20, 27, 0, 0, 8, 16, 28, 0, 0, -4, 32, 29, 0, 16, 0, 10, 30,
        0, 0, 8, 16, 31, 0, 0, -4, 32, 32, 0, -16, 0, 10, 33, 0, 16, 0, 5, 34, 0, 0, 8, 16, 35, 0, 0, -4, 32,
        36, 0, 4, 0, 20, 37, 0, 0, 0, 50, 38, 5, -4, 0, 40, 39, 0, 4, 0, 20, 40, 0, 0, 0, 50, 41, 5, -4, 0, 20,
        42, 0, 0, 0, 50, 43, 5, 4, 0, 40, 44, 0, 0, 8, 16, 45, 0, 0, -4, 32, 46, 0, -16, 0, 10, 47, 0, 0, 8, 16,
        48, 0, 0, -4, 32, 49, 0, 16, 0, 10, 50, 0, -16, 0, 5, 51, 0, 0, 8, 16, 52, 0, 0, -4, 32, 53, 0, -4, 0,
        20, 54, 0, 0, 0, 50, 55, 5, 4, 0, 40, 56, 0, -4, 0, 20, 57, 0, 0, 0, 50, 58, 5, -4, 0, 20, 59, 0, 4, 0,
        40, 60, 0, 0, 0, 50, 61, 5, -4, 0, 20, 62, 0, 0, 8, 16, 63, 0, 0, -4, 32, 64, 0, 16, 0, 5, 65, 0, -16,
        0, 10, 66, 0, 0, 8, 16, 67, 0, 0, -4, 32, 68, 0, 16, 0, 10, 69, 0, 0, 8, 16, 70, 0, 0, -4, 32, 21, 0, 0,
        4, 45, 72, 6, -2, 0, 40, 73, 6, 2, 0, 80, 74, 6, -2, 0, 80, 75, 6, 0, 2, 40, 76, 6, 2, 0, 80, 77, 6, 0,
        -2, 40, 78, 6, -2, 0, 80, 73, 6, 0, 4, 50, 80, 7, 2, 0, 40, 81, 7, 0, 0, 50, 82, 7, -8, 4, 20, 83, 7, 0,
        -2, 40, 84, 7, 0, 0, 50, 85, 7, 8, 4, 20, 86, 7, 0, -2, 40, 87, 7, 0, 0, 50, 88, 7, -4, -2, 20, 89, 7,
        0, 0, 50, 90, 7, -4, 2, 20, 91, 7, 0, 0, 50, 92, 7, 4, -2, 20, 93, 7, 0, 0, 50, 94, 7, 4, 2, 20, 81, 7
    };
    /**
     * Each value is used as an index into pathData's five-value steps.
     */
    private static final int[] pathStart = new int[] {
        1, 12, 8, 19, 71, 79, 79
    };
    private int soundCapability = 2;
    private static String appVersion;
    private static String multiLangSetting;
    private static String upSellMode;
    private static String upSellLink;
    private static String softKeyPos;
    public static String debugTag;
    private static String flagSetting;
    private static String demoUrl;
    private static String vfLink;
    private int hasLanguageMenu = 0;
    private int hasUpSellRow = 0;
    private int hasExtraOptionB = 0;
    /**
     * When nonzero, handleEvent ignores the event type and only sets fireHeld.
     */
    private int softKeysSwapped = 0;
    /**
     * Starts at 1, so row 0 is passed over until a -6 code sets it back to 0.
     */
    private int layoutIndex = 1;
    /**
     * Read in rows of five ints, so the fifth value of row r is at 4 + r * 5; row 2's code sits at
     * index 14. A zero code makes event 5 skip that row, and the codes -1, -2, -3 and -6 pick the
     * next state.
     */
    private int[] storyLayouts;
    private static final byte[] panelKinds = new byte[] {
        0, 4, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 3, 3, 3, 1
    };
    private int scrollX = 0;
    private int scrollY = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private static int[] hudLabelIndex = new int[] {
        21, 9, 11, 10, 12, 14, 13, 7, 190, 192, 191
    };
    private static boolean bufferCreated = false;
    private static Image backBuffer = null;
    private static Graphics backGraphics = null;
    private int textX;
    private int[] glyphWidths = new int[] {
        5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 2, 5, 2, 4, 4, 3, 4, 4, 5, 4, 4, 4, 4, 4, 5, 8,
        4, 4, 4, 4, 3, 3, 4, 4, 3, 4, 4, 3, 5, 4, 4, 4, 5, 4, 3, 3, 4, 5, 5, 3, 3, 4, 6, 5,
        6, 2, 1, 5, 1, 2, 2, 2, 1
    };
    private int[] glyphOffsets = new int[55];
    private String[] textLines = new String[50];
    private int lastLineIndex;
    private int glyphsDrawn;
    private int revealLimit;
    private int revealPending;
    private int arrowPhase = 0;
    private int scrollOffset;
    private int boxHeight;
    private int extraHeight = 0;
    private int panelTop;
    private int panelHeight;
    private int medalFlash;
    private int livesOnEntry;
    private int pendingIcon;
    private int pendingIconAlt;
    private int pendingX;
    private int pendingY;
    private int pendingXAlt;
    private int pendingYAlt;
    private int scrollDistance;
    private int scrollRowY;
    private int tileRowOffset;
    private int tileIndex;
    private int tileX;
    private int spriteFrame;
    private int loopIndex;
    private int cloudIndex;
    private int adjacentIndex;
    private int neighbourOffset;
    private int playerFrame;
    private int playerOverlayFrame;
    private int playerOffsetY;
    private int perfectCount;
    private int progressHeight;
    private int progressX;
    private int progressY;
    private int progressMax;
    private boolean cheatsEnabled = false;
    private int menuOffset = 0;
    private int marqueeStep;
    private int marqueeTime;
    private int charIndex;
    private int separatorChar;
    private char[] charBuffer;
    private int dialogX;
    private int textLength;
    private int firstVisibleLine;
    private int visibleLines;
    private int dialogType;
    private int dialogReturnState;
    private String lineBuffer = "";
    private int pieceCount = 0;
    private int menuColumn;
    private int recordsZone;
    private int languageOnEntry;
    private boolean musicRestartPending = false;
    private int isComplete = 0;
    private int maxSelectRow = 0;
    private int hintActive;
    private int spinHintShown;
    private int newHighScore;
    private int highScoreSlot = -1;
    private int ringsCounted;
    private int timeBonus;
    private int spriteKind;
    private int tmpIndex;
    private int deltaX;
    private int heightDelta;
    private int nodeTimeLeft;
    private int attachedIndex;
    private int attachedOffset;
    private int hitDamage;
    private int lastSpawned;
    private int prevRow;
    private int rowWrap;
    private int spriteCount;
    private static String[] strings;
    private int currentChar;
    private int mappedChar;
    private String pendingText;
    private int soundIndex;
    private int soundKind;
    /**
     * Applies rightSoftKey, not a passed event. With softKeysSwapped at 0 it only sets fireHeld.
     * Otherwise it maps events as handleEvent does, except that event 5 advances layoutIndex and
     * resets the reveal fields instead of choosing a state.
     */
    final void handleLeftSoftKey() {
        if(softKeysSwapped != 0) {
            if(rightSoftKey == 2)
                backHeld = 1;
                // This test is not governed by the one above it: only the backHeld line depends
                // on rightSoftKey being 2, so rightSoftKey 4 sets nextState 13 on its own.
                if(rightSoftKey == 4)
                    nextState = 13;
            if(rightSoftKey == 5) {
                // Skips rows whose fifth value is zero and leaves layoutIndex on the first nonzero
                // one. Some row from layoutIndex onward must have a nonzero fifth value, or the
                // index runs past the end of storyLayouts and throws.
                while(storyLayouts[4 + layoutIndex * 5] == 0)
                    layoutIndex++;
                fireHeld = 1;
                // Zeroing these two after moving to a new row means the new row's values are
                // worked out again, rather than reusing those from the previous row.
                revealPending = 0;
                revealLimit = 0;
            }
            if(rightSoftKey == 6)
                nextState = 1;
            if(rightSoftKey == 7)
                exitRequested = 1;
            if(rightSoftKey == 10)
                nextState = 2;
        } else {
            fireHeld = 1;
        }
    }

    final void handleEvent(int event) {
        // While softKeysSwapped is set, every event only sets fireHeld, so no state choice below
        // can happen then.
        if(softKeysSwapped != 0) {
            fireHeld = 1;
            return;
        }
        if(event == 2)
            backHeld = 1;
        if(event == 4)
            nextState = 13;
        if(event == 5) {
            // Same skip as in handleLeftSoftKey, with the same need for a nonzero code at or after
            // layoutIndex. The row it stops on stays selected after this method returns.
            while(storyLayouts[4 + layoutIndex * 5] == 0)
                layoutIndex++;
            gameState = 23;
            // Any code other than -1, -2, -3 or -6 leaves nextState as it was, though gameState
            // has already become 23.
            int base = layoutIndex * 5;
            if(storyLayouts[base + 4] == -1)
                nextState = 2;
            if(storyLayouts[base + 4] == -2)
                nextState = 9;
            if(storyLayouts[base + 4] == -3)
                nextState = 5;
            // Returning to row 0 is needed because the skip loop only moves forward; without it,
            // later event 5 calls would keep searching past this row.
            if(storyLayouts[base + 4] == -6) {
                layoutIndex = 0;
                nextState = 20;
            }
        }
        if(event == 6)
            nextState = 1;
        if(event == 7)
            exitRequested = 1;
        if(event == 10)
            nextState = 2;
    }

    /**
     * Clears the key and menu latches. otherDigitHeld, heldKeyCode, keyLocked and exitRequested are
     * not touched, so they survive a reset.
     */
    private void clearHeldKeys() {
        starHeld = 0;
        menuHeld = 0;
        upHeld = 0;
        leftHeld = 0;
        fireHeld = 0;
        downHeld = 0;
        rightHeld = 0;
        backHeld = 0;
        key1Held = 0;
        key2Held = 0;
        key3Held = 0;
        pauseHeld = 0;
        hashHeld = 0;
    }

    /**
     * Does nothing in states 0, 3, 7, 10, 11 and 19. Otherwise it records enough to return to the
     * current state and then switches both the current and the next state to 7.
     */
    protected final void saveAndEnterPause() {
        if(gameState == 10 || gameState == 11 || gameState == 19 || gameState == 0)
            return;
        // State 7 is the one this method enters, so it must be skipped; a second call would
        // otherwise overwrite returnState with 7 and lose the state to come back to.
        if(gameState == 7 || gameState == 3)
            return;
        // These four values are the only context kept; whatever restores the earlier state depends
        // on them being taken before gameState and nextState are overwritten below.
        returnState = gameState;
        returnNextState = nextState;
        returnLeftSoftKey = leftSoftKey;
        returnRightSoftKey = rightSoftKey;
        // Held in a static field, so it is shared across instances rather than kept per screen.
        returnSoundId = GameState.getStateId();
        handleAction(2, 0, 0);
        soundId = -1;
        handleAction(1, -1, 1);
        // Both are set so that a pending nextState cannot send play onward once the pause has
        // begun.
        nextState = 7;
        gameState = 7;
        // Pause starts from phase 1 whatever phase the earlier state had reached.
        phase = 1;
        // Presses held before the pause would otherwise carry into the pause menu.
        clearHeldKeys();
        System.currentTimeMillis();
    }


    public GameScreen()
    {
        leftHeld = 0;
        key1Held = 0;
        key2Held = 0;
        keyLocked = false;
        menuSpritesLoaded = false;
        nextState = 3;
        brandIndex = 0;
        brandMissing = false;
        softKeysSwapped = 0;
        firstSplashSprite = new Sprite(196618);
        appVersion = Shell.midlet.getAppProperty("MIDlet-Version");
        multiLangSetting = Shell.midlet.getAppProperty("ms-multiLang");
        upSellMode = Shell.midlet.getAppProperty("ms-upSell");
        upSellLink = Shell.midlet.getAppProperty("ms-upSellUrl");
        softKeyPos = Shell.midlet.getAppProperty("ms-skPos");
        debugTag = Shell.midlet.getAppProperty("ms-demoMode");
        demoUrl = Shell.midlet.getAppProperty("ms-demoUrl");
        vfLink = Shell.midlet.getAppProperty("VF_LINK");
        Shell.midlet.getAppProperty("Demo-Starts");
        // A present VF_LINK takes priority: it replaces demoUrl and forces flagSetting to "1", and
        // ms-vodaDemo is then never read.
        if(vfLink != null)
        {
            flagSetting = "1";
            demoUrl = vfLink;
        } else
        {
            flagSetting = Shell.midlet.getAppProperty("ms-vodaDemo");
        }
        // These defaults keep the later equals() calls on multiLangSetting and softKeyPos from
        // failing on null. appVersion, upSellLink and demoUrl can still be null.
        if(multiLangSetting == null)
        {
            multiLangSetting = "lang.dat";
        }
        if(upSellMode == null)
        {
            upSellMode = "0";
        }
        if(softKeyPos == null)
        {
            softKeyPos = "0";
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
        fontSprite = new Sprite("/font.png");
        int offset = 0;
        // Running sum of glyph widths. glyphWidths entries 10 to 64 are read. If entries 10 and 11
        // were 4 and 5, the offsets would start 0, 4, 9.
        for(int j = 0; j < glyphOffsets.length; j++)
        {
            glyphOffsets[j] = offset;
            offset += glyphWidths[j + 10];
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
        unlockLevels(1);
        resetScores();
        storyLayouts = (new int[] {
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
        if(softKeyPos.equals("1"))
        {
            softKeysSwapped = 1;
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
        closeStore();
        // Runs after the load, so stored values replace the field initialisers 1 and 0.
        soundMode = saveData[0];
        lastAction = saveData[1];
        languageIndex = 0;
        if(languageIndex != 0)
        {
            loadLanguage(languageIndex);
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
        if(multiLangSetting.equals("1"))
        {
            loadLanguage(1);
            return;
        } else
        {
            loadStrings("lang.dat");
            return;
        }
    }

    /**
     * Applies the saved values that have a copy outside saveData: the chosen language.
     */
    private void applySaveData()
    {
        languageIndex = saveData[3];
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
            graphics.setClip(0, 0, 640, 360);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 640, 360);
            if(dualImage == null)
            {
                try
                {
                    dualImage = Image.createImage("/dual.png");
                }
                catch(IOException ioexception) { }
            }
            graphics.drawImage(dualImage, 320, 180, 3);
            return;
        }
        if(backGraphics != null)
        {
            // Anchor 20 is TOP|LEFT, so the back buffer covers the area from the origin.
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
        // The panel sits just below the 320-pixel game height. super.paint runs with the clip
        // still limited to this strip.
        graphics.setClip(0, 320, 360, panelImage.getHeight());
        graphics.drawImage(panelImage, 0, 320, 20);
        super.paint(graphics);
    }

    /**
     * Runs one tick. All drawing goes to the lazily built backBuffer through this.graphics, not to
     * the graphics argument. Drawing ends with the eased scroll offsets and the two soft-key
     * labels.
     */
    public final void renderFrame(Graphics graphics) {
        if (backBuffer == null) {
            backBuffer = Image.createImage(getWidth(), getHeight());
            backGraphics = backBuffer.getGraphics();
        }
        this.graphics = backGraphics;
        // arrowPhase steps down by one and wraps within 0 to 255. For example, 0 becomes -1 and
        // then 255 after the mask.
        arrowPhase--;
        arrowPhase &= 0xff;
        // The body is meant to run once per tick. loopIndex is shared with the boss smoke loop,
        // which leaves it between 0 and bossHealth. The increment at the bottom then brings it to
        // at least 1, which ends the pass.
        loopIndex = 0;
        while (loopIndex < 1) {
            // Switching state at the top of the tick lets the new state's phase == 1 setup run in
            // this same pass. Code that needs the switch to happen must set nextState, not
            // gameState.
            if (gameState != nextState) {
                clearHeldKeys();
                // State 23 is never a screen of its own. Stories and the final picture assign
                // gameState = 23 directly, so that on the next tick this handler frees the three
                // story sprites before loading anything else.
                if (gameState == 23) {
                    this.storySpriteA = null;
                    this.storySpriteB = null;
                    this.storySpriteC = null;
                    System.gc();
                }
                // phase 1 marks a state's first tick; each state runs its setup block while phase
                // is 1 and then moves phase on. timer 10 gives each new screen a short input
                // delay.
                gameState = nextState;
                phase = 1;
                timer = 10;
                System.gc();
                // Two labelled blocks. "break loadAssets" leaves both, keeping whatever the case
                // loaded. "break gameAssets" skips the menu-sprite load and goes to the
                // level-sprite load below. Falling out of the switch loads the menu sprites.
                loadAssets:
                {
                    // in-game screens fall through to the level sprites, the rest load the menu sprites
                    gameAssets:
                    {
                        switch (gameState) {
                            case 1:
                            case 6:
                            case 9:
                            case 14:
                                break gameAssets;
                            case 5:
                                this.emblem = null;
                                this.titleSprite = null;
                                this.playerSprite = null;
                                this.themeSprite = null;
                                this.backdropSprite = null;
                                this.tileSprite = null;
                                this.cloudSprite = null;
                                this.iconSprite = null;
                                this.worldMapSprite = new Sprite(196621);
                                menuSpritesLoaded = false;
                                levelSpritesLoaded = false;
                                break loadAssets;
                            case 10:
                            case 11:
                            case 19:
                                this.worldMapSprite = null;
                                this.emblem = null;
                                menuSpritesLoaded = false;
                                levelSpritesLoaded = false;
                                break loadAssets;
                            case 12:
                                this.worldMapSprite = null;
                                this.emblem = null;
                                this.playerSprite = null;
                                this.themeSprite = null;
                                this.backdropSprite = null;
                                this.tileSprite = null;
                                this.cloudSprite = null;
                                this.iconSprite = null;
                                this.titleSprite = new Sprite(196622);
                                this.backgroundSprite = null;
                                menuSpritesLoaded = false;
                                break loadAssets;
                            case 20:
                            case 22: {
                                // storyLayouts holds five ints per story page. Slots 0 to 2 are the
                                // sprite ids, slot 3 is a strings index or -1 for blank text, and
                                // slot 4 says what follows the last page. For example, layoutIndex
                                // 14 reads storyLayouts[70..74].
                                int entry = layoutIndex * 5;
                                this.storySpriteA = makeSprite(this.storySpriteA, this.storyLayouts[entry]);
                                this.storySpriteB = makeSprite(this.storySpriteB, this.storyLayouts[entry + 1]);
                                this.storySpriteC = makeSprite(this.storySpriteC, this.storyLayouts[entry + 2]);
                                menuSpritesLoaded = false;
                                levelSpritesLoaded = false;
                                break loadAssets;
                            }
                            case 24:
                                levelSpritesLoaded = false;
                                break gameAssets;
                            case 31:
                            case 32: {
                                // The bonus sprite is optional. If its load throws, bonusSprite
                                // stays null, and the state 32 drawing checks for that.
                                if (flagSetting.equals("1")) {
                                    try {
                                        this.bonusSprite = new Sprite(196614);
                                    } catch (Exception ex) {
                                    }
                                }
                                // This break only leaves the switch, so states 31 and 32 still
                                // fall through to the menu-sprite load after the bonus sprite.
                                break;
                            }
                            default:
                                break;
                        }
                        // menuSpritesLoaded is true while the menu emblem set is loaded. Moving
                        // between menu states therefore keeps it and does not build it again. Every
                        // other branch sets it back to false.
                        if (!menuSpritesLoaded) {
                            worldMapSprite = null;
                            titleSprite = null;
                            playerSprite = null;
                            themeSprite = null;
                            backdropSprite = null;
                            tileSprite = null;
                            cloudSprite = null;
                            iconSprite = null;
                            emblem = new Sprite(196622);
                            menuSpritesLoaded = true;
                        }
                        levelSpritesLoaded = false;
                        break loadAssets;
                    }
                    // levelSpritesLoaded is true while the level sprites for the current themeIndex
                    // are loaded, so moving among states 1, 6, 9 and 14 keeps them. State 24 and
                    // every menu branch clear levelSpritesLoaded, which forces a reload for the
                    // next level's theme.
                    if (!levelSpritesLoaded) {
                        worldMapSprite = null;
                        emblem = null;
                        titleSprite = null;
                        playerSprite = null;
                        themeSprite = null;
                        backdropSprite = null;
                        tileSprite = null;
                        cloudSprite = null;
                        iconSprite = null;
                        // Enemy, item and cloud ids come in blocks of three per theme. For
                        // example, themeIndex 2 gives 131079, 131080 and 131078.
                        themeSprite = new Sprite(196608 + themeIndex);
                        iconSprite = new Sprite(196617);
                        playerSprite = new Sprite(196619);
                        backdropSprite = new Sprite(131073 + themeIndex * 3);
                        tileSprite = new Sprite(131074 + themeIndex * 3);
                        cloudSprite = new Sprite(131072 + themeIndex * 3);
                        levelSpritesLoaded = true;
                    }
                    menuSpritesLoaded = false;
                }
            }
            if (gameState == 1) {
                if (this.phase == 1) {
                    this.phase = 0;
                    this.setSoftKeys(0, 4);
                    this.timer = 5;
                    this.soundId = 107 + this.themeIndex;
                }
                if (this.cooldown > 0) {
                    this.cooldown--;
                }
                this.cursor = 0;
                // This walks the live sprite slots; spriteType -1 marks a free slot. Most types
                // free themselves once spriteWorldY is 128 or more past cameraY.
                while (this.cursor < this.spriteCount) {
                    this.spriteKind = spriteType[this.cursor];
                    if (this.spriteKind > -1) {
                        this.relY = spriteWorldY[this.cursor] - this.cameraY;
                        switch (this.spriteKind) {
                            case 0:
                                if (this.relY > 128 && this.relY < -16 || this.hintActive != 0) {
                                    break;
                                }
                                if (spriteState[this.cursor] > 0) {
                                    spriteState[this.cursor] -= 2;
                                }
                                if (spriteWorldY[this.cursor] < this.cameraY + 128) break;
                                spriteType[this.cursor] = -1;
                                break;
                            case 1:
                                if (this.relY > 128 && this.relY < -16) break;
                                if (spriteState[this.cursor] > 0) {
                                    spriteState[this.cursor]++;
                                }
                                // Type 1 counts its state up to 10 and then turns into type 16
                                // with a 50-tick countdown. Type 16 turns back into type 1 with
                                // state 0 when the countdown ends. Type 13 and type 17 pair the
                                // same way.
                                if (spriteState[this.cursor] == 10) {
                                    spriteType[this.cursor] = 16;
                                    spriteState[this.cursor] = 50;
                                }
                                if (spriteWorldY[this.cursor] < this.cameraY + 128) break;
                                spriteType[this.cursor] = -1;
                                break;
                            case 2:
                                if (this.relY > 128 && this.relY < -16) break;
                                if (spriteState[this.cursor] > 0) {
                                    spriteState[this.cursor] -= 2;
                                }
                                if (spriteWorldY[this.cursor] < this.cameraY + 128) break;
                                spriteType[this.cursor] = -1;
                                break;
                            case 3:
                                if (this.relY > 128 && this.relY < -16) break;
                                if (spriteState[this.cursor] > 0) {
                                    spriteState[this.cursor]++;
                                }
                                if (spriteState[this.cursor] != 6) break;
                                spriteType[this.cursor] = -1;
                                break;
                            case 4:
                                if (this.relY > 128 && this.relY < -16) break;
                                if (spriteState[this.cursor] > 0) {
                                    spriteState[this.cursor] -= 2;
                                }
                                if (spriteWorldY[this.cursor] < this.cameraY + 128) break;
                                spriteType[this.cursor] = -1;
                                break;
                            case 5:
                                if (this.relY > 128 && this.relY < -16 || !(spriteState[this.cursor] > 0)) break;
                                spriteState[this.cursor]++;
                                if (spriteState[this.cursor] != 12) break;
                                spriteType[this.cursor] = -1;
                                break;
                            case 6:
                                if (this.relY > 128 && this.relY < -16 || !(spriteState[this.cursor] > 0)) break;
                                spriteState[this.cursor]++;
                                if (spriteState[this.cursor] != 36) break;
                                spriteState[this.cursor] = 0;
                                break;
                            case 7:
                                // For type 7, a nonzero state is a countdown. When it reaches 0
                                // the sprite shifts by its swing offset minus 9 and becomes a type
                                // 19 burst that lasts 8 ticks, and the run gains 2000 points.
                                if (spriteState[this.cursor] > 0) {
                                    spriteState[this.cursor]--;
                                    if (spriteState[this.cursor] == 0) {
                                        spriteBaseX[this.cursor] += spriteFrameCounter[this.cursor] - 9;
                                        this.soundId = 103;
                                        this.lastBurstKind = 2;
                                        spriteType[this.cursor] = 19;
                                        spriteState[this.cursor] = 0;
                                        this.points += 2000;
                                    }
                                    break;
                                }
                                // The swing counter ping-pongs between 0 and 48, one step per
                                // tick, so a full sweep one way takes 48 ticks. Types 9, 11, 12
                                // and 13 use the same swing.
                                if (spriteDirection[this.cursor] == 0) {
                                    spriteFrameCounter[this.cursor]++;
                                    if (spriteFrameCounter[this.cursor] != 48) break;
                                    spriteDirection[this.cursor] = 1;
                                    break;
                                }
                                spriteFrameCounter[this.cursor]--;
                                if (spriteFrameCounter[this.cursor] != 0) break;
                                spriteDirection[this.cursor] = 0;
                                break;
                            case 8:
                                if (this.relY > 128 && this.relY < -16) break;
                                // In stages 0 and 1, type 8 turns angleByte by 32 per tick while
                                // endMode is 1. Starting from 128, the value hits exactly 256 on
                                // the fourth step, which raises goalFlipped. It is then held at
                                // 384.
                                if (this.stage < 2) {
                                    if (this.endMode == 1) {
                                        this.angleByte += 32;
                                        if (this.angleByte == 256) {
                                            this.goalFlipped = 1;
                                        }
                                        if (this.angleByte > 384) {
                                            this.angleByte = 384;
                                        }
                                    }
                                    break;
                                }
                                // The offset grows 2 per tick and stops at 16, which takes 8 ticks
                                // from 0.
                                if (spriteState[this.cursor] > 0 && spriteFrameCounter[this.cursor] < 16) {
                                    spriteFrameCounter[this.cursor] += 2;
                                }
                                if (spriteWorldY[this.cursor] < this.cameraY + 120) break;
                                spriteType[this.cursor] = -1;
                                break;
                            case 9:
                            case 11:
                            case 12:
                                if (spriteState[this.cursor] > 0) {
                                    spriteState[this.cursor] -= 2;
                                }
                                if (spriteDirection[this.cursor] == 0) {
                                    spriteFrameCounter[this.cursor]++;
                                    if (spriteFrameCounter[this.cursor] == 48) {
                                        spriteDirection[this.cursor] = 1;
                                    }
                                } else {
                                    spriteFrameCounter[this.cursor]--;
                                    if (spriteFrameCounter[this.cursor] == 0) {
                                        spriteDirection[this.cursor] = 0;
                                    }
                                }
                                if (spriteWorldY[this.cursor] < this.cameraY + 128) break;
                                spriteType[this.cursor] = -1;
                                break;
                            case 10:
                                if (this.relY > 128 && this.relY < -16) break;
                                spriteWorldY[this.cursor] -= 2;
                                spriteState[this.cursor]++;
                                if (spriteState[this.cursor] != 6) break;
                                spriteType[this.cursor] = -1;
                                break;
                            case 13:
                                if (spriteDirection[this.cursor] == 0) {
                                    spriteFrameCounter[this.cursor]++;
                                    if (spriteFrameCounter[this.cursor] == 48) {
                                        spriteDirection[this.cursor] = 1;
                                    }
                                } else {
                                    spriteFrameCounter[this.cursor]--;
                                    if (spriteFrameCounter[this.cursor] == 0) {
                                        spriteDirection[this.cursor] = 0;
                                    }
                                }
                                if (spriteState[this.cursor] > 0) {
                                    spriteState[this.cursor]++;
                                }
                                if (spriteState[this.cursor] == 10) {
                                    spriteType[this.cursor] = 17;
                                    spriteState[this.cursor] = 50;
                                }
                                if (spriteWorldY[this.cursor] < this.cameraY + 128) break;
                                spriteType[this.cursor] = -1;
                                break;
                            case 14:
                                if (spriteState[this.cursor] > 0 && spriteFrameCounter[this.cursor] < 16) {
                                    spriteFrameCounter[this.cursor] += 2;
                                }
                                if (spriteWorldY[this.cursor] < this.cameraY + 120) break;
                                spriteType[this.cursor] = -1;
                                break;
                            case 16:
                                spriteState[this.cursor]--;
                                // Once the boss is in phase 2 (defeated), a type 16 or 17 sprite
                                // reverts to its base type on this tick instead of waiting out its
                                // countdown.
                                if (bossPhase == 2) {
                                    spriteState[this.cursor] = 0;
                                }
                                if (spriteState[this.cursor] == 0) {
                                    spriteType[this.cursor] = 1;
                                }
                                if (spriteWorldY[this.cursor] < this.cameraY + 128) break;
                                spriteType[this.cursor] = -1;
                                break;
                            case 17:
                                spriteState[this.cursor]--;
                                if (bossPhase == 2) {
                                    spriteState[this.cursor] = 0;
                                }
                                if (spriteState[this.cursor] == 0) {
                                    spriteType[this.cursor] = 13;
                                }
                                if (spriteWorldY[this.cursor] < this.cameraY + 128) break;
                                spriteType[this.cursor] = -1;
                                break;
                            case 18:
                                // Types 18 and 22 are thrown debris. spriteFrameCounter is the
                                // sideways drift and spriteState the vertical speed, which grows
                                // by 1 each tick as gravity. For example, a state of -5 moves by
                                // -5, -4, -3 and so on before falling.
                                spriteBaseX[this.cursor] += spriteFrameCounter[this.cursor];
                                spriteWorldY[this.cursor] += spriteState[this.cursor];
                                spriteState[this.cursor]++;
                                if (spriteWorldY[this.cursor] < this.cameraY + 128) break;
                                spriteType[this.cursor] = -1;
                                break;
                            case 19:
                                spriteState[this.cursor]++;
                                if (spriteState[this.cursor] != 8) break;
                                spriteType[this.cursor] = -1;
                                break;
                            case 20:
                                if (hintActive != 0) break;
                                if (stompTimer > 0) {
                                    stompTimer--;
                                }
                                if (bossShieldTimer > 0) {
                                    bossShieldTimer--;
                                }
                                switch (bossPhase) {
                                    case 0:
                                        // pathData holds five ints per path node: x step, y step,
                                        // duration in ticks, next node index, and action code.
                                        // pathStart gives each world's first node.
                                        pathIndex = pathStart[worldIndex];
                                        phaseTimer = pathData[pathIndex * 5 + 2];
                                        bossPhase = 1;
                                        armTipX = 0;
                                        armTipY = 5;
                                        secondArmTipX = 0;
                                        secondArmTipY = 5;
                                        armAngle = 123;
                                        armAngleSpeed = 11;
                                        armRadius = 24;
                                        armDrop = 0;
                                        armDropSpeed = 0;
                                        break;
                                    case 1:
                                        tmpIndex = pathIndex * 5;
                                        deltaX = pathData[tmpIndex];
                                        heightDelta = pathData[tmpIndex + 1];
                                        phaseTimer--;
                                        // nodeTimeLeft scales the time left in the node to 0..19.
                                        // The move runs at half speed near both ends (below 3 or
                                        // above 16) and at 1.5 times speed in the middle (7 to 12).
                                        // For example, with a duration of 40 and phaseTimer 30, the
                                        // value is 15.
                                        nodeTimeLeft = phaseTimer * 20 / pathData[tmpIndex + 2];
                                        if (nodeTimeLeft < 3 || nodeTimeLeft > 16) {
                                            deltaX >>= 1;
                                            heightDelta >>= 1;
                                        }
                                        if (nodeTimeLeft > 6 && nodeTimeLeft < 13) {
                                            deltaX += deltaX >> 1;
                                            heightDelta += heightDelta >> 1;
                                        }
                                        // accumX and accumY are in half units, and the sprite
                                        // position is the accumulator shifted right by 1. The
                                        // start values 128 and -96 therefore place the boss at 64,
                                        // -48, where mode 2 spawns it.
                                        accumX += deltaX;
                                        accumY += heightDelta;
                                        // spriteBaseX stores bytes, so the boss x must stay within
                                        // -128..127 after the shift.
                                        spriteBaseX[cursor] = (byte) (accumX >> 1);
                                        spriteWorldY[cursor] = accumY >> 1;
                                        // When a node's time runs out, the next node is chosen and
                                        // its duration loaded on the same tick, so the boss never
                                        // stands still for a tick.
                                        if (phaseTimer == 0) {
                                            pathIndex = pathData[tmpIndex + 3];
                                            phaseTimer = pathData[pathIndex * 5 + 2];
                                        }
                                        // From here tmpIndex holds the current node's action code,
                                        // not an array offset.
                                        tmpIndex = pathData[pathIndex * 5 + 4];
                                        if (tmpIndex == 1) {
                                            if (phaseTimer < 40) {
                                                // Shift binds looser than minus, so (50 -
                                                // phaseTimer) << 6 is meant here. For example,
                                                // phaseTimer 20 gives 5 + 1280/40 = 37, and
                                                // phaseTimer 45 gives 5 + 320/10 = 37.
                                                armTipY = 5 + (phaseTimer << 6) / 40;
                                            } else {
                                                armTipY = 5 + (50 - phaseTimer << 6) / 10;
                                            }
                                        }
                                        if (tmpIndex == 2) {
                                            // armAngleSpeed always pulls toward x 128, so armAngle
                                            // swings back and forth around 128 like a spring.
                                            if (armAngle > 128) {
                                                armAngleSpeed--;
                                            }
                                            if (armAngle < 128) {
                                                armAngleSpeed++;
                                            }
                                            armAngle += armAngleSpeed;
                                            computeOffsets(armAngle, 30);
                                        }
                                        if (tmpIndex == 3) {
                                            if (armRadius > 24) {
                                                armRadius--;
                                            }
                                            armAngle += 4;
                                            computeOffsets(armAngle, armRadius);
                                        }
                                        if (tmpIndex == 4) {
                                            if (armRadius < 60) {
                                                armRadius++;
                                            }
                                            armAngle += 4;
                                            computeOffsets(armAngle, armRadius);
                                        }
                                        if (tmpIndex == 5) {
                                            if (phaseTimer > 40) {
                                                armTipY = 5 + (50 - phaseTimer << 6) / 10;
                                            } else if (phaseTimer > 20) {
                                                armTipY = 5 + (phaseTimer - 20 << 6) / 20;
                                            }
                                            if (phaseTimer > 20) {
                                                if (phaseTimer < 30) {
                                                    secondArmTipY = 5 + (30 - phaseTimer << 6) / 10;
                                                }
                                            } else {
                                                secondArmTipY = 5 + (phaseTimer << 6) / 20;
                                            }
                                        }
                                        if (tmpIndex == 6) {
                                            armAngle += 4;
                                            computeOffsets(armAngle, 40);
                                            secondArmTipX = armTipX;
                                            secondArmTipY = armTipY;
                                            computeOffsets(armAngle + 128, 40);
                                        }
                                        if (tmpIndex == 7) {
                                            armAngle += 2;
                                            if (worldIndex == 6) {
                                                armAngle++;
                                            }
                                            computeOffsets(-armAngle, 30);
                                            secondArmTipX = armTipX;
                                            secondArmTipY = armTipY;
                                            computeOffsets(armAngle << 1, 60);
                                        }
                                        break;
                                    // After defeat, 30 ticks pass before phase 3. Each tick adds
                                    // one more to armDropSpeed, so armDrop grows as 1 + 2 + 3 and
                                    // so on; after 30 ticks it is 465 if both start at 0.
                                    case 2:
                                        phaseTimer--;
                                        if (phaseTimer == 0) {
                                            bossPhase = 3;
                                        }
                                        armDropSpeed++;
                                        armDrop += armDropSpeed;
                                        break;
                                    // In phase 3 the boss sprite rises one unit per tick. At -32
                                    // it finishes the level and sets bossPhase to -1, which no case
                                    // handles, so path logic stops.
                                    case 3:
                                        stompTimer = 0;
                                        spriteWorldY[cursor]--;
                                        armDropSpeed++;
                                        armDrop += armDropSpeed;
                                        if (spriteWorldY[cursor] <= -32) {
                                            startFinish();
                                            bossPhase = -1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // nextInt can be negative, so nextInt() % 16 ranges from -15 to
                                // 15. The masked test passes for 55 of the 256 values, so roughly
                                // one tick in five spawns a burst while health is 0.
                                if (bossHealth == 0 && (random.nextInt() & 255) > 200) {
                                    lastBurstKind = 1;
                                    spawnObject(spriteBaseX[cursor] + random.nextInt() % 16 - 9,
                                            spriteWorldY[cursor] + random.nextInt() % 8, 19, 0);
                                }
                                // Lower health gives both a higher chance and more puffs. For
                                // example, at bossHealth 100 the loop spawns at 256, 224, 192, 160
                                // and 128, which is 5 puffs.
                                if ((random.nextInt() & 255) > bossHealth) {
                                    loopIndex = 256;
                                    while (loopIndex > bossHealth) {
                                        spawnObject(spriteBaseX[cursor] + 8 + random.nextInt() % 4,
                                                spriteWorldY[cursor] + random.nextInt() % 4, 21, 0);
                                        loopIndex -= 32;
                                    }
                                }
                                break;
                            case 21:
                                spriteBaseX[this.cursor] += 2;
                                spriteWorldY[this.cursor] -= 2;
                                spriteState[this.cursor]++;
                                if (spriteState[this.cursor] == 12) {
                                    spriteType[this.cursor] = -1;
                                }
                                break;
                            case 22:
                                spriteBaseX[this.cursor] += spriteFrameCounter[this.cursor];
                                spriteWorldY[this.cursor] += spriteState[this.cursor];
                                spriteState[this.cursor]++;
                                if (spriteWorldY[this.cursor] < this.cameraY + 128) break;
                                spriteType[this.cursor] = -1;
                                break;
                            default:
                                break;
                        }
                    }
                    this.cursor++;
                }
                // A raw key code reaches this switch only while keyLocked is false. Each flag is
                // set on the first tick the key is seen. If the flag is still set on a later tick,
                // keyLocked is set instead.
                if (!keyLocked && hintActive == 0 && heldKeyCode != 0) {
                    // Key codes 49 to 56 are the standard MIDP digit keys '1' to '8'. The held
                    // flags follow the keypad: '4' sets leftHeld, '6' rightHeld, '2' upHeld
                    // (and key2Held), '8' downHeld and '5' fireHeld.
                    switch (heldKeyCode) {
                        case 49: {
                            if (key1Held != 0) {
                                keyLocked = true;
                            } else {
                                key1Held = 1;
                            }
                            break;
                        }
                        case 50: {
                            if (key2Held != 0) {
                                keyLocked = true;
                            } else {
                                upHeld = 1;
                                key2Held = 1;
                            }
                            break;
                        }
                        case 51: {
                            if (key3Held != 0) {
                                keyLocked = true;
                            } else {
                                key3Held = 1;
                            }
                            break;
                        }
                        case 52: {
                            if (leftHeld != 0) {
                                keyLocked = true;
                            } else {
                                leftHeld = 1;
                            }
                            break;
                        }
                        case 54: {
                            if (rightHeld != 0) {
                                keyLocked = true;
                            } else {
                                rightHeld = 1;
                            }
                            break;
                        }
                        case 56: {
                            if (downHeld != 0) {
                                keyLocked = true;
                            } else {
                                downHeld = 1;
                            }
                            break;
                        }
                        case 53: {
                            if (fireHeld != 0) {
                                keyLocked = true;
                            } else {
                                fireHeld = 1;
                            }
                            break;
                        }
                        default: {
                            // The same applies to game actions. LEFT (2) sets leftHeld,
                            // RIGHT (5) rightHeld, UP (1) upHeld, DOWN (6) downHeld and FIRE (8)
                            // fireHeld.
                            switch (getGameAction(heldKeyCode)) {
                                case 8: {
                                    if (fireHeld != 0) {
                                        keyLocked = true;
                                    } else {
                                        fireHeld = 1;
                                    }
                                    break;
                                }
                                case 2: {
                                    if (leftHeld != 0) {
                                        keyLocked = true;
                                    } else {
                                        leftHeld = 1;
                                    }
                                    break;
                                }
                                case 5: {
                                    if (rightHeld != 0) {
                                        keyLocked = true;
                                    } else {
                                        rightHeld = 1;
                                    }
                                    break;
                                }
                                case 1: {
                                    if (upHeld != 0) {
                                        keyLocked = true;
                                    } else {
                                        upHeld = 1;
                                    }
                                    break;
                                }
                                case 6: {
                                    if (downHeld != 0) {
                                        keyLocked = true;
                                    } else {
                                        downHeld = 1;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                // While a hint is shown, gameplay is paused. Fire closes it, and up or down page
                // through it, with firstVisibleLine kept at or below lastLineIndex minus
                // visibleLines.
                if (hintActive != 0) {
                    setSoftKeys(1, 4);
                    if (fireHeld == 1) {
                        hintActive = 0;
                        fireHeld = 0;
                        setSoftKeys(0, 4);
                    }
                    if (upHeld > 0) {
                        if (firstVisibleLine > 0) {
                            firstVisibleLine--;
                        }
                        timer = 5;
                    }
                    if (downHeld > 0) {
                        if (firstVisibleLine + visibleLines <= lastLineIndex) {
                            firstVisibleLine++;
                        }
                        timer = 5;
                    }
                } else {
                    if (timer > 0) {
                        timer--;
                    }
                    if (timer == 0) {
                        if (stateTimer > 0) {
                            stateTimer--;
                        }
                        // When cheatFlags[4] is set, holding '#' finishes the level at once.
                        if (cheatFlags[4] != 0 && hashHeld == 1) {
                            startFinish();
                        }
                        // Steering only works in the air or while rising, outside mode 5, and once
                        // stateTimer has run out. Pressing against the current velocity first
                        // stops it. Pressing with it doubles it plus 4 in that direction, capped
                        // at 10: 0, then 4, then 12 clamped to 10.
                        if (mode != 5 && (knockedBack == 0 || verticalSpeed > 0) && stateTimer == 0) {
                            if (leftHeld == 1 || key1Held == 1) {
                                if (velocity > 0) {
                                    velocity = 0;
                                } else {
                                    velocity += velocity - 4;
                                    if (velocity < -10) {
                                        velocity = -10;
                                    }
                                }
                                // facingRight records the side last steered to: 0 after a left or
                                // '1' press, 1 after a right or '3' press.
                                facingRight = 0;
                            }
                            if (rightHeld == 1 || key3Held == 1) {
                                if (velocity < 0) {
                                    velocity = 0;
                                } else {
                                    velocity += velocity + 4;
                                    if (velocity > 10) {
                                        velocity = 10;
                                    }
                                }
                                facingRight = 1;
                            }
                        }
                        // Friction pulls velocity one step toward 0 every tick, so a held maximum
                        // of 10 settles at 9 after this step.
                        if (velocity < 0) {
                            velocity++;
                        }
                        if (velocity > 0) {
                            velocity--;
                        }
                        switch (mode) {
                            case 0:
                                startBounce();
                                animReady = 1;
                                break;
                            case 2:
                                // Mode 2 runs 53 ticks, with playerY moving 4 per tick. At the end
                                // it drops to mode 1 and spawns the boss as type 20 with full
                                // health 256.
                                spawnParticles(10);
                                playerY -= 4;
                                animTick--;
                                if (animTick == 0) {
                                    mode = 1;
                                    knockedBack = 0;
                                    verticalSpeed = 0;
                                    spawnObject(64, -48, 20, random.nextInt() & 1);
                                    accumX = 128;
                                    accumY = -96;
                                    bossShieldTimer = 0;
                                    bossHealth = 256;
                                    stompTimer = 0;
                                    bossPhase = 0;
                                    if (currentLevel == 2) {
                                        showText(69);
                                        spinHintShown = 1;
                                        setSoftKeys(1, 4);
                                    }
                                }
                                cursor = 0;
                                // All 354 slots are scanned here, not just spriteCount, because
                                // mode 2 is entered with spriteCount set to 354.
                                while (cursor < 354) {
                                    if (spriteType[cursor] == 3) {
                                        heightDelta = playerY - spriteWorldY[cursor];
                                        deltaX = playerX - spriteBaseX[cursor];
                                        // The pickup box spans heightDelta 0 to 23 and deltaX -11
                                        // to 11.
                                        if (spriteState[cursor] == 0 && heightDelta >= 0 && heightDelta < 24 && deltaX > -12 && deltaX < 12) {
                                            spriteState[cursor] = 1;
                                            rings++;
                                            soundId = 102;

                                            // Every 50 pickups shows the bonus message and adds
                                            // one to lives, which the continue screen
                                            // spends on retries. The threshold runs 50, 100, 150
                                            // and so on.
                                            if (rings == nextBonusThreshold) {
                                                message = strings[42];
                                                messageTimer = 20;
                                                lives++;
                                                nextBonusThreshold += 50;
                                            }
                                        }
                                    }
                                    cursor++;
                                }
                                break;
                            case 3:
                                velocity = 0;
                                mode = 4;
                                stateTimer = 1;
                                break;
                            case 4:
                                mode = 1;
                                playerY -= 4;
                                break;
                            case 5:
                                playerY += verticalSpeed;
                                verticalSpeed++;
                                if (verticalSpeed > 7) {
                                    verticalSpeed = 7;
                                }
                                break;
                            case 1:
                                // A jump needs verticalSpeed between -6 and 8, no earlier jump, not
                                // knockedBack, jumpArmed still true, and one of '1', '2', '3' or
                                // fire held. Nothing in this method sets jumpArmed back to true, so
                                // after a jump with '1' or '3' no further jumps of this kind are
                                // possible.
                                if (verticalSpeed >= -6 && verticalSpeed <= 8 && jumpFlag == 0 && knockedBack == 0 && jumpArmed && (key1Held == 1 || key2Held == 1 || key3Held == 1 || fireHeld == 1)) {
                                    fireHeld = 0;
                                    key2Held = 0;
                                    jumpFlag = 1;
                                    verticalSpeed = -6;
                                    if (key1Held == 1 || key3Held == 1) {
                                        jumpArmed = false;
                                    }
                                }
                                // verticalSpeed is the fall speed; negative values move playerY
                                // forward. For example, a jump from -6 moves 6 + 5 + 4 + 3 + 2 + 1
                                // = 21 units before falling, and the speed is capped at 7 per tick
                                // downward.
                                playerY += verticalSpeed;
                                verticalSpeed++;
                                if (verticalSpeed > 7) {
                                    verticalSpeed = 7;
                                }
                                if (endMode != 2) {
                                    cursor = 0;
                                    while (cursor < spriteCount) {
                                        spriteKind = spriteType[cursor];
                                        if (spriteKind >= 0) {
                                            relY = spriteWorldY[cursor] - cameraY;
                                            if (relY <= 128 || relY >= -16) {
                                                heightDelta = playerY - spriteWorldY[cursor];
                                                deltaX = playerX - spriteBaseX[cursor];
                                                switch (spriteKind) {
                                                    case 0:
                                                    case 9: {
                                                        // A landing counts when the platform lies
                                                        // within this tick's fall (heightDelta 0 to
                                                        // 7, and heightDelta minus the speed below
                                                        // 2). deltaX must also fall between -6 and
                                                        // 29 once the platform's swing offset is
                                                        // removed. The player then snaps onto the
                                                        // platform.
                                                        if (heightDelta - verticalSpeed < 2 && heightDelta >= 0 && heightDelta < 8) {
                                                            deltaX -= spriteFrameCounter[cursor];
                                                            if (deltaX >= -6 && deltaX < 30) {
                                                                playerY = spriteWorldY[cursor];
                                                                // A type 14 sprite in the slot just before a
                                                                // platform acts as a checkpoint. It fires once,
                                                                // since its state becomes 1, and stores the resume
                                                                // position, shifted by 4 and 8, along with the
                                                                // clock.
                                                                adjacentIndex = cursor - 1;
                                                                if (adjacentIndex >= 0 && spriteType[adjacentIndex] == 14 && spriteState[adjacentIndex] == 0) {
                                                                    soundId = 105;
                                                                    spriteState[adjacentIndex] = 1;
                                                                    resumeMode = 1;
                                                                    resumeX = spriteBaseX[adjacentIndex] + 4;
                                                                    resumeY = spriteWorldY[adjacentIndex] + 8;
                                                                    resumeSeconds = seconds;
                                                                    resumeMinutes = minutes;
                                                                    resumeSubTick = clockSubTick;
                                                                }
                                                                if (tryAttach(cursor)) {
                                                                    spriteState[cursor] = 4;
                                                                    startBounce();
                                                                }
                                                                // spinHintShown guards this so the
                                                                // level 0 cue plays only once per
                                                                // run.
                                                                if (currentLevel == 0 && spinHintShown == 0 && cameraY < 1563) {
                                                                    showText(69);
                                                                    spinHintShown = 1;
                                                                    hintsSuppressed = 1;
                                                                    setSoftKeys(1, 4);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    break;
                                                    case 1:
                                                    case 13: {
                                                        if (verticalSpeed >= 0 && spriteState[cursor] == 0 && heightDelta - verticalSpeed < 2 && heightDelta >= 0 && heightDelta < 8) {
                                                            deltaX -= spriteFrameCounter[cursor];
                                                            if (deltaX >= -6 && deltaX < 30) {
                                                                if (tryAttach(cursor)) {
                                                                    spriteState[cursor] = 1;
                                                                    startBounce();
                                                                }
                                                                playerY = spriteWorldY[cursor];
                                                            }
                                                        }
                                                    }
                                                    break;
                                                    case 2:
                                                    case 12: {
                                                        if (verticalSpeed >= 0) {
                                                            if (heightDelta - verticalSpeed < 2 && heightDelta >= 0 && heightDelta < 8) {
                                                                deltaX -= spriteFrameCounter[cursor];
                                                                if (deltaX >= -6 && deltaX < 30 && tryAttach(cursor)) {
                                                                    spriteState[cursor] = 4;
                                                                    startBounce();
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        // Moving upward into an object 12 to 19 units away
                                                        // makes the player bounce off its underside. The
                                                        // sideways offset is centred by subtracting 12.
                                                        if (heightDelta >= 12 && heightDelta < 20) {
                                                            deltaX -= spriteFrameCounter[cursor];
                                                            if (deltaX >= 0 && deltaX < 20) {
                                                                takeHit(deltaX - 12);
                                                            }
                                                        }
                                                    }
                                                    break;
                                                    case 5: {
                                                        if (spriteState[cursor] == 0 && heightDelta >= 0 && heightDelta < 14 && deltaX > -18 && deltaX < 18) {
                                                            spriteState[cursor] = 1;
                                                            awardBonus(deltaX);
                                                        }
                                                    }
                                                    break;
                                                    case 6: {
                                                        // A verticalSpeed of -19 launches the
                                                        // player 19 + 18 + ... + 1 = 190 units
                                                        // before falling. This resets the jumpFlag
                                                        // and knockedBack flags, so another jump is
                                                        // possible.
                                                        if (spriteState[cursor] == 0 && verticalSpeed <= 0 && heightDelta >= 0 && heightDelta < 14 && deltaX > -18 && deltaX < 18) {
                                                            mode = 1;
                                                            jumpFlag = 0;
                                                            knockedBack = 0;
                                                            verticalSpeed = -19;
                                                            spriteState[cursor] = 1;
                                                            awardBonus(deltaX);
                                                        }
                                                    }
                                                    break;
                                                    case 4:
                                                    case 11: {
                                                        if (verticalSpeed >= 0 && heightDelta - verticalSpeed < 2 && heightDelta >= 0 && heightDelta < 8) {
                                                            deltaX -= spriteFrameCounter[cursor];
                                                            if (deltaX >= -6 && deltaX < 30) {
                                                                playerY = spriteWorldY[cursor];
                                                                if (tryAttach(cursor)) {
                                                                    spriteState[cursor] = 8;
                                                                    startBounce();
                                                                    jumpFlag = 0;
                                                                    // A verticalSpeed of -13
                                                                    // carries the player 91 units,
                                                                    // the sum of 1 to 13.
                                                                    verticalSpeed = -13;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    break;
                                                    case 3: {
                                                        if (spriteState[cursor] == 0 && heightDelta >= 0 && heightDelta < 24 && deltaX > -12 && deltaX < 12) {
                                                            spriteState[cursor] = 1;
                                                            rings++;
                                                            soundId = 102;
                                                            if (rings == nextBonusThreshold) {
                                                                message = strings[42];
                                                                messageTimer = 20;
                                                                lives++;
                                                                nextBonusThreshold += 50;
                                                            }
                                                        }
                                                    }
                                                    break;
                                                    case 7: {
                                                        if (spriteState[cursor] == 0) {
                                                            deltaX -= spriteFrameCounter[cursor];
                                                            // Type 7 hit boxes are per theme, read from hitMinY,
                                                            // hitMaxY and hitRadius at themeIndex 0 to 5.
                                                            if (heightDelta >= hitMinY[themeIndex] && heightDelta < hitMaxY[themeIndex] && deltaX > -hitRadius[themeIndex] && deltaX < hitRadius[themeIndex]) {
                                                                if (isAttacking() == 0) {
                                                                    takeHit(deltaX);
                                                                } else {
                                                                    spriteState[cursor] = 1;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    break;
                                                    case 8: {
                                                        if (spriteState[cursor] == 0) {
                                                            // In stages 0 and 1, type 8 is the goal: touching it
                                                            // within -15..7 finishes the level. In stage 2 it starts mode 2,
                                                            // the run-in to the boss.
                                                            if (stage < 2) {
                                                                if (heightDelta > -16 && heightDelta < 8) {
                                                                    startFinish();
                                                                }
                                                                break;
                                                            }
                                                            if (heightDelta >= -16 && heightDelta < 8) {
                                                                spriteState[cursor] = 1;
                                                                mode = 2;
                                                                // Entering the run-in makes every slot live for
                                                                // updates, since spriteCount is raised to the full
                                                                // 354.
                                                                spriteCount = 354;
                                                                animTick = 53;
                                                            }
                                                        }
                                                    }
                                                    break;
                                                    case 20: {
                                                        // The boss is only hittable while alive, the player
                                                        // is airborne, the 24-tick shield is down, and the
                                                        // path has started.
                                                        if (bossHealth > 0 && knockedBack == 0 && bossShieldTimer == 0 && bossPhase != 0) {
                                                            if (themeIndex == 3) {
                                                                checkCollision(spriteBaseX[cursor] - 14, spriteWorldY[cursor] + 10 + armTipY);
                                                                checkCollision(spriteBaseX[cursor] + 14, spriteWorldY[cursor] + 10 + secondArmTipY);
                                                            } else {
                                                                checkCollision(spriteBaseX[cursor] + armTipX, spriteWorldY[cursor] + 10 + armTipY);
                                                                if (themeIndex >= 4) {
                                                                    checkCollision(spriteBaseX[cursor] + secondArmTipX, spriteWorldY[cursor] + 10 + secondArmTipY);
                                                                }
                                                            }
                                                            if (heightDelta >= 0 && heightDelta < 30 && deltaX > -22 && deltaX < 22) {
                                                                velocity = -velocity;
                                                                if (isAttacking() == 0) {
                                                                    takeHit(deltaX);
                                                                } else {
                                                                    lastBurstKind = 2;
                                                                    spawnObject(playerX - (deltaX >> 1) - 8, playerY - (heightDelta >> 1) - 8, 19, 0);
                                                                    // Debris grows as the boss weakens: one piece at
                                                                    // full health 256, up to nine at 0.
                                                                    for (int i = 256; i >= bossHealth; i -= 32) {
                                                                        spawnObject(playerX, playerY, 22, random.nextInt() & 3);
                                                                        if (lastSpawned != -1) {
                                                                            // Drift is -4..4 and the upward start speed 0..8, so
                                                                            // the pieces scatter and then fall under the type 22
                                                                            // gravity.
                                                                            int drift = random.nextInt() % 5;
                                                                            spriteFrameCounter[lastSpawned] = drift;
                                                                            int lift = random.nextInt() % 9;
                                                                            if (lift < 0) {
                                                                                lift = -lift;
                                                                            }
                                                                            spriteState[lastSpawned] = -lift;
                                                                        }
                                                                    }
                                                                    soundId = 103;
                                                                    // A hit does 64 damage, or 52 in worlds 1 and 6, and
                                                                    // 1.5 times that while jumpFlag is set (96 or 78).
                                                                    // For example, from 256 it takes four plain hits of
                                                                    // 64 or three of 96.
                                                                    hitDamage = 64;
                                                                    if (worldIndex == 1) {
                                                                        hitDamage = 52;
                                                                    }
                                                                    if (worldIndex == 6) {
                                                                        hitDamage = 52;
                                                                    }
                                                                    if (jumpFlag != 0) {
                                                                        hitDamage = hitDamage * 3 / 2;
                                                                    }
                                                                    // Health is clamped at 0 with a
                                                                    // 10000 point reward and phase
                                                                    // 2. Otherwise bossShieldTimer
                                                                    // blocks further hits for 24
                                                                    // ticks.
                                                                    bossHealth -= hitDamage;
                                                                    if (bossHealth <= 0) {
                                                                        bossHealth = 0;
                                                                        points += 10000;
                                                                        bossPhase = 2;
                                                                        phaseTimer = 30;
                                                                    } else {
                                                                        bossShieldTimer = 24;
                                                                    }
                                                                }
                                                                // Landing on the boss from above
                                                                // rebounds the player with
                                                                // verticalSpeed -9 and sets
                                                                // stompTimer to 2.
                                                                if (verticalSpeed > 0) {
                                                                    stompTimer = 2;
                                                                    verticalSpeed = -9;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        cursor++;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // The arithmetic shift rounds toward negative infinity. velocity -9 moves
                        // -5 while 9 moves 4, and -1 still moves -1. The result is clamped to
                        // 0..127.
                        playerX += velocity >> 1;
                        if (playerX < 0) {
                            playerX = 0;
                        }
                        if (playerX > 127) {
                            playerX = 127;
                        }
                        // The camera only moves forward, staying at most 56 units ahead of
                        // playerY, and never goes below 0.
                        if (playerY < cameraY + 56) {
                            cameraY = playerY - 56;
                        }
                        if (cameraY < 0) {
                            cameraY = 0;
                        }
                        // Dropping 144 units past the camera ends the run. The mode 5 check makes
                        // startDeath run only once, and playerY is pinned just inside that edge.
                        if (playerY > cameraY + 144 && mode != 5) {
                            knockedBack = 0;
                            verticalSpeed = -10;
                            velocity = 0;
                            mode = 5;
                            playerY = cameraY + 144 - 1;
                            startDeath();
                        }
                    }
                    // clockSubTick rises by 2 per tick and wraps after passing 40, so one game
                    // second is 21 ticks. cheatFlags[1] freezes the clock. At 9:59 the clock stops
                    // and the run ends.
                    if (cheatFlags[1] == 0) {
                        clockSubTick += 2;
                        if (clockSubTick > 40) {
                            clockSubTick = 0;
                            seconds++;
                            if (seconds > 59) {
                                seconds = 0;
                                if (minutes < 9) {
                                    minutes++;
                                } else {
                                    minutes = 9;
                                    seconds = 59;
                                    startDeath();
                                }
                            }
                        }
                    }
                }
                // endMode 1 counts down to the results state 14, and endMode 2
                // counts down to the continue state 6.
                if (endMode == 1) {
                    endTimer--;
                    if (endTimer == 0) {
                        nextState = 14;
                    }
                }
                if (endMode == 2) {
                    endTimer--;
                    if (endTimer == 0) {
                        nextState = 6;
                    }
                }
                // After one gameplay pass the raw code is consumed and keyLocked set. A key code
                // therefore feeds the switch above on one tick only, until keyLocked is cleared
                // again.
                if (!keyLocked && hintActive == 0 && heldKeyCode != 0) {
                    heldKeyCode = 0;
                    keyLocked = true;
                }
                // musicRestartPending is set when play resumes from the pause menu, so that the
                // level music is requested again.
                if (musicRestartPending) {
                    musicRestartPending = false;
                    soundId = 107 + this.themeIndex;
                }
            }
            if (gameState == 2) {
                redrawPending = false;
                if (this.phase == 1) {
                    this.marqueeStep = 0;
                    this.marqueeTime = 0;
                    this.timer = 10;
                    this.phase = 0;
                    this.soundId = 1;
                    this.setSoftKeys(1, 0);
                    this.scrollX = -this.screenWidth;
                    menuSelections[2] = 0;
                } else {
                    // marqueeStep advances once per 500 units of Shell.frameTime and wraps after
                    // 1000.
                    this.marqueeTime = (int) (this.marqueeTime + Shell.frameTime);
                    if (this.marqueeTime >= 500) {
                        this.marqueeStep++;
                        if (this.marqueeStep > 1000) {
                            this.marqueeStep = 0;
                        }
                        this.marqueeTime = 0;
                    }
                }
                // Optional rows sit above the standard ones and shift their result indices. The
                // checks below and the drawing for state 2 must use the same offsets. With
                // debugTag "2" there are two extra rows, so records is row 2 plus hasUpSellRow.
                if (upSellMode.equals("1") || upSellMode.equals("2")) {
                    this.hasUpSellRow = 1;
                }
                if (debugTag.equals("1")) {
                    this.menuOffset = 1;
                }
                if (debugTag.equals("2")) {
                    this.hasExtraOptionB = 1;
                    this.menuOffset = 2;
                }
                // The row count is 6 plus one each for cheatFlags[0], option A and option B.
                this.handleMenu(2, 6 + cheatFlags[0] + this.hasUpSellRow + this.hasExtraOptionB);
                if (this.menuResult != -1) {
                    this.soundId = 1;
                }
                if (debugTag.equals("1")) {
                    if (this.menuResult == 0) {
                        this.nextState = 31;
                    }
                }
                if (debugTag.equals("2")) {
                    if (this.menuResult == 0) {
                        openLink(demoUrl);
                    }
                    if (this.menuResult == 1) {
                        this.nextState = 31;
                    }
                }
                if (this.hasUpSellRow == 1) {
                    if (this.menuResult == 0 + this.menuOffset) {
                        this.dialogX = this.screenWidth - 56;
                        this.dialogType = 203;
                        if (upSellMode.equals("1")) {
                            if (upSellLink != "" && upSellLink != null) {
                                this.wrapText(strings[204]);
                            } else {
                                this.wrapText(strings[206]);
                            }
                        } else if (upSellMode.equals("2")) {
                            if (upSellLink != "" && upSellLink != null) {
                                this.wrapText(strings[205]);
                            } else {
                                this.wrapText(strings[206]);
                            }
                        } else {
                            this.wrapText(strings[206]);
                        }
                        this.nextState = 27;
                    }
                }
                if (debugTag.equals("0")) {
                    if (this.menuResult == 0 + this.hasUpSellRow) {
                        this.resetProgress();
                        this.nextState = 5;
                    }
                }
                if (this.menuResult == 1 + this.hasUpSellRow + this.hasExtraOptionB) {
                    this.menuColumn = 0;
                    this.recordsZone = 0;
                    this.nextState = 4;
                }
                if (this.menuResult == 2 + this.hasUpSellRow + this.hasExtraOptionB) {
                    this.nextState = 15;
                }
                if (this.menuResult == 3 + this.hasUpSellRow + this.hasExtraOptionB) {
                    this.dialogX = this.screenWidth - 56;
                    this.dialogType = 5;
                    this.wrapText(strings[68]);
                    this.nextState = 16;
                }
                if (this.menuResult == 4 + this.hasUpSellRow + this.hasExtraOptionB) {
                    this.dialogX = this.screenWidth - 56;
                    this.dialogType = 6;
                    this.wrapText(strings[71]);
                    this.nextState = 16;
                }
                if (this.menuResult == 5 + this.hasUpSellRow + this.hasExtraOptionB) {
                    if (debugTag.equals("1") || debugTag.equals("2")) {
                        if (flagSetting.equals("1")) {
                            this.resetState();
                        } else {
                            this.resetState();
                        }
                    }
                    this.nextState = 8;
                }
            }
            if (gameState == 3) {
                // When multiLangSetting is "lang.dat" there is no picker: the language is fixed at
                // 1, saved, and the flow continues straight on.
                if (!multiLangSetting.equals("lang.dat")) {
                    if (this.phase == 1) {
                        this.timer = 10;
                        this.phase = 0;
                        menuSelections[3] = 0;
                        this.languageOnEntry = languageIndex;
                        if (languageIndex > 0) {
                            this.setSoftKeys(1, 2);
                        } else {
                            this.setSoftKeys(1, 0);
                        }
                        if (languageIndex > 0) {
                            // languageIndex is 1-based, where 0 means none chosen yet. The
                            // highlighted row in menuSelections[3] is 0-based.
                            menuSelections[3] = (byte) (languageIndex - 1);
                            this.scrollY = this.screenHeight;
                        }
                    }
                    int languageChosen = 0;
                    if (this.languageOnEntry > 0) {
                        languageChosen = 1;
                    }
                    this.handleMenu(3, 6);
                    if (languageChosen == 1) {
                        if (this.menuResult != -1) {
                            this.soundId = 1;
                        }
                    }
                    if (this.menuResult == 6) {
                        this.nextState = 15;
                    }
                    if (this.menuResult >= 0 && this.menuResult <= 5) {
                        languageIndex = menuSelections[3] + 1;
                        saveData[3] = (byte) languageIndex;
                        this.saveRecord();
                        this.loadLanguage(languageIndex);
                        this.nextState = 15;
                        // On a first start, with titleShown at 0, the flow goes to the
                        // sound question when there is sound. Otherwise it goes to the
                        // logo state 29, or to loading state 10 when brandMissing is set.
                        if (this.titleShown == 0) {
                            this.nextState = 17;
                            if (this.soundCapability == 0) {
                                if (!this.brandMissing) {
                                    this.nextState = 29;
                                } else {
                                    this.nextState = 10;
                                }
                            }
                        }
                    }
                    if (this.backHeld == 1) {
                        this.nextState = 15;
                    }
                } else {
                    languageIndex = 1;
                    saveData[3] = (byte) languageIndex;
                    this.saveRecord();
                    this.nextState = 15;
                    if (this.titleShown == 0) {
                        this.nextState = 17;
                        if (this.soundCapability == 0) {
                            if (!this.brandMissing) {
                                this.nextState = 29;
                            } else {
                                this.nextState = 10;
                            }
                        }
                    }
                }
            }
            if (gameState == 4) {
                if (this.phase == 1) {
                    this.timer = 10;
                    this.phase = 0;
                    this.setSoftKeys(0, 2);
                    this.soundId = 1;
                    this.scrollX = this.screenWidth;
                }
                if (this.timer == 0) {
                    if (this.upHeld == 1) {
                        if (this.recordsZone > 0) {
                            this.recordsZone--;
                            this.scrollY = -this.screenHeight;
                            if (this.keyRepeating == 0) {
                                this.keyRepeating = 1;
                                this.timer = 5;
                            }
                        }
                    }
                    if (this.downHeld == 1) {
                        if (this.recordsZone < 6) {
                            // The records grid keeps three bytes per row from saveData[10], with 7
                            // rows. Moving to the next row needs the same column there to be
                            // nonzero (unlocked), at an offset of +3.
                            if (!(saveData[10 + this.recordsZone * 3 + this.menuColumn + 3] == 0)) {
                                this.recordsZone++;
                                this.scrollY = this.screenHeight;
                                if (this.keyRepeating == 0) {
                                    this.keyRepeating = 1;
                                    this.timer = 5;
                                }
                            }
                        }
                    }
                    if (this.leftHeld == 1) {
                        if (this.menuColumn > 0) {
                            this.menuColumn--;
                            this.scrollX = -this.screenWidth;
                            if (this.keyRepeating == 0) {
                                this.keyRepeating = 1;
                                this.timer = 5;
                            }
                        }
                    }
                    if (this.rightHeld == 1) {
                        if (this.menuColumn < 2) {
                            // Moving to the next column needs that entry to be nonzero, at an
                            // offset of +1.
                            if (!(saveData[10 + this.recordsZone * 3 + this.menuColumn + 1] == 0)) {
                                this.menuColumn++;
                                this.scrollX = this.screenWidth;
                                if (this.keyRepeating == 0) {
                                    this.keyRepeating = 1;
                                    this.timer = 5;
                                }
                            }
                        }
                    }
                    if (this.backHeld == 1) {
                        this.nextState = 2;
                    }
                } else {
                    this.timer--;
                }
            }
            if (gameState == 5) {
                if (this.phase == 1) {
                    this.soundId = 1;
                    this.timer = 10;
                    this.phase = 0;
                    this.setSoftKeys(1, 2);
                    this.resumeMode = 0;
                    this.selectColumn = this.currentLevel % 3;
                    this.selectRow = this.currentLevel / 3;
                    int wasComplete = this.isComplete;
                    this.isComplete = 1;
                    this.cursor = 0;
                    // Each of the first 18 levels keeps one byte from saveData[10]: 0 locked, 1
                    // unlocked, 2 with 50 or more pickups. When all 18 reach 2, row 6 (levels 18
                    // to 20) opens.
                    while (this.cursor < 18) {
                        if (saveData[this.cursor + 10] != 2) {
                            this.isComplete = 0;
                        }
                        this.cursor++;
                    }
                    // The first visit after everything becomes complete preselects level 18.
                    if (this.isComplete == 1 && wasComplete == 0) {
                        this.currentLevel = 18;
                    }
                }
                if (this.isComplete == 1) {
                    // maxSelectRow is the index of the last selectable row, which is 5 or 6.
                    this.maxSelectRow = 6;
                } else {
                    this.maxSelectRow = 5;
                }
                if (this.timer == 0) {
                    if (this.upHeld == 1) {
                        if (this.selectRow > 0) {
                            this.selectRow--;
                        } else {
                            int row;
                            // At the top row, up wraps to the lowest unlocked row in the same
                            // column. When none is found, selectRow stays at 0.
                            if (this.selectColumn == 2) {
                                row = this.maxSelectRow;
                                while (true) {
                                    if (!(row >= 0)) break;
                                    if (!(saveData[10 + row * 3 + 2] == 0)) {
                                        this.selectRow = row;
                                        break;
                                    }
                                    row--;
                                }
                            } else {
                                if (this.selectColumn == 1) {
                                    row = this.maxSelectRow;
                                    while (true) {
                                        if (!(row >= 0)) break;
                                        if (!(saveData[10 + row * 3 + 1] == 0)) {
                                            this.selectRow = row;
                                            break;
                                        }
                                        row--;
                                    }
                                } else if (this.selectColumn == 0) {
                                    row = this.maxSelectRow;
                                    while (true) {
                                        if (!(row >= 0)) break;
                                        if (!(saveData[10 + row * 3] == 0)) {
                                            this.selectRow = row;
                                            break;
                                        }
                                        row--;
                                    }
                                }
                            }
                        }
                        if (this.keyRepeating == 0) {
                            this.keyRepeating = 1;
                            this.timer = 5;
                        }
                    }
                    if (this.downHeld == 1) {
                        // Down goes down one row in the same column if that entry is unlocked,
                        // otherwise to an earlier column of the next row, otherwise back to row 0.
                        if (!(saveData[10 + this.selectRow * 3 + this.selectColumn + 3] == 0)) {
                            this.selectRow++;
                        } else if (this.selectColumn == 1) {
                            if (!(saveData[10 + this.selectRow * 3 + 3] == 0)) {
                                this.selectRow++;
                                this.selectColumn = 0;
                            } else {
                                this.selectRow = 0;
                            }
                        } else if (this.selectColumn == 2) {
                            if (!(saveData[10 + this.selectRow * 3 + 1 + 3] == 0)) {
                                this.selectRow++;
                                this.selectColumn = 1;
                            } else {
                                if (!(saveData[10 + this.selectRow * 3 + 3] == 0)) {
                                    this.selectRow++;
                                    this.selectColumn = 0;
                                } else {
                                    this.selectRow = 0;
                                }
                            }
                        } else {
                            this.selectRow = 0;
                        }
                        if (this.selectRow > this.maxSelectRow) {
                            this.selectRow = 0;
                        }
                        if (this.keyRepeating == 0) {
                            this.keyRepeating = 1;
                            this.timer = 5;
                        }
                    }
                    if (this.leftHeld == 1) {
                        if (this.selectColumn > 0) {
                            this.selectColumn--;
                        } else {
                            if (this.selectRow > 0) {
                                this.selectRow--;
                                this.selectColumn = 2;
                            } else {
                                // At the top-left corner, left wraps to the last unlocked entry,
                                // trying the highest row first and the rightmost column within it.
                                int row = this.maxSelectRow;
                                while (true) {
                                    if (!(row >= 0)) break;
                                    if (!(saveData[10 + row * 3 + 2] == 0)) {
                                        this.selectRow = row;
                                        this.selectColumn = 2;
                                        break;
                                    } else if (!(saveData[10 + row * 3 + 1] == 0)) {
                                        this.selectRow = row;
                                        this.selectColumn = 1;
                                        break;
                                    } else if (!(saveData[10 + row * 3] == 0)) {
                                        this.selectRow = row;
                                        this.selectColumn = 0;
                                        break;
                                    }
                                    row--;
                                }
                            }
                        }
                        if (this.keyRepeating == 0) {
                            this.keyRepeating = 1;
                            this.timer = 5;
                        }
                    }
                    if (this.rightHeld == 1) {
                        if (this.selectColumn < 2) {
                            if (!(saveData[10 + this.selectRow * 3 + this.selectColumn + 1] == 0)) {
                                this.selectColumn++;
                            } else {
                                this.selectRow = 0;
                                this.selectColumn = 0;
                            }
                        } else {
                            if (!(saveData[10 + this.selectRow * 3 + this.selectColumn + 1] == 0)) {
                                this.selectRow++;
                                if (this.selectRow > this.maxSelectRow) {
                                    this.selectRow = 0;
                                }
                                this.selectColumn = 0;
                            } else {
                                this.selectRow = 0;
                                this.selectColumn = 0;
                            }
                        }
                        if (this.keyRepeating == 0) {
                            this.keyRepeating = 1;
                            this.timer = 5;
                        }
                    }
                    if (this.fireHeld == 1) {
                        this.hintsSuppressed = 0;
                        this.fireHeld = 0;
                        this.timer = 5;
                        // level = column + row * 3, so row 2 column 1 gives level 7, world 2,
                        // stage 1. themeIndex is capped at 5, so world 6 reuses theme 5.
                        this.currentLevel = this.selectColumn + this.selectRow * 3;
                        this.worldIndex = this.currentLevel / 3;
                        this.stage = this.currentLevel - this.worldIndex * 3;
                        this.themeIndex = this.worldIndex;
                        if (this.themeIndex > 5) {
                            this.themeIndex = 5;
                        }
                        this.nextState = 9;
                        // Level 0 opens with story layout 1 and level 18 with layout 82 before
                        // play.
                        if (this.currentLevel == 0) {
                            this.layoutIndex = 1;
                            this.nextState = 22;
                        }
                        if (this.currentLevel == 18) {
                            this.layoutIndex = 82;
                            this.nextState = 22;
                        }
                    }
                    if (this.backHeld == 1) {
                        this.nextState = 2;
                    }
                } else {
                    this.timer--;
                }
            }
            if (gameState == 9) {
                if (this.phase == 1) {
                    this.timer = 10;
                    this.phase++;
                    menuSelections[9] = 0;
                    this.setSoftKeys(1, 0);
                    this.lastLevelIndex = this.currentLevel;
                    this.worldIndex = this.currentLevel / 3;
                    this.stage = this.currentLevel - this.worldIndex * 3;
                    this.themeIndex = this.worldIndex;
                    if (this.themeIndex > 5) {
                        this.themeIndex = 5;
                    }
                    this.points = 0;
                    this.rings = 0;
                    this.nextBonusThreshold = 50;
                    this.endMode = 0;
                    this.messageTimer = 0;
                    this.mode = 0;
                    this.knockedBack = 0;
                    this.velocity = 0;
                    this.cooldown = 0;
                    this.angleByte = 128;
                    this.goalFlipped = 0;
                    // bossPhase -1 keeps the boss path logic idle until mode 2 ends and sets it to
                    // 0.
                    this.bossPhase = -1;
                    this.clockSubTick = 0;
                    this.minutes = 0;
                    this.seconds = 0;
                    this.tileMap = themeMap1;
                    if (this.themeIndex == 1) {
                        this.tileMap = themeMap2;
                    }
                    if (this.themeIndex == 2) {
                        this.tileMap = themeMap3;
                    }
                    if (this.themeIndex == 3) {
                        this.tileMap = themeMap4;
                    }
                    if (this.themeIndex == 4) {
                        this.tileMap = themeMap5;
                    }
                    if (this.themeIndex == 5) {
                        this.tileMap = themeMap6;
                    }
                    // All 354 slots are cleared before loadLevel, so no sprite from the previous
                    // run survives.
                    this.cursor = 0;
                    while (this.cursor < 354) {
                        spriteType[this.cursor] = -1;
                        this.cursor++;
                    }
                    this.loadLevel();
                    if (this.currentLevel == 0) {
                        this.showText(70);
                        this.setSoftKeys(1, 4);
                    }
                    this.spinHintShown = 0;
                    // A checkpoint restart restores position and clock, with the camera 120 units
                    // behind. resumeMode 2 also restarts the boss run-in.
                    if (this.resumeMode != 0) {
                        this.hintActive = 0;
                        this.spinHintShown = 1;
                        this.playerX = this.resumeX;
                        this.playerY = this.resumeY;
                        this.cameraY = this.playerY - 120;
                        this.seconds = this.resumeSeconds;
                        this.minutes = this.resumeMinutes;
                        this.clockSubTick = this.resumeSubTick;
                        if (this.resumeMode == 2) {
                            this.mode = 2;
                            this.spriteCount = 354;
                            this.animTick = 53;
                            this.spawnParticles(30);
                        }
                    }
                    this.cursorX = 0;
                    while (this.cursorX < 354) {
                        this.cursorX++;
                    }
                    this.bossPhase = -1;
                }
                // Setup leaves phase at 2, and this step counts it on each tick. Sound 100 plays
                // on the tick where phase is 5, and phase then stops at 0.
                if (this.phase < 6) {
                    if (!(this.phase == 0)) {
                        this.phase++;
                    }
                }
                if (!this.introSoundRequested) {
                    if (this.phase == 5) {
                        this.soundId = 100;
                        this.introSoundRequested = true;
                        this.phase = 0;
                    }
                }
                this.handleMenu(9, 1);
                if (this.menuResult == 0) {
                    this.timer = 5;
                    this.nextState = 1;
                }
                if (this.backHeld == 1) {
                    this.nextState = 5;
                }
            }
            if (gameState == 6) {
                if (this.phase == 1) {
                    this.timer = 10;
                    this.phase = 0;
                    this.setSoftKeys(1, 0);
                    menuSelections[6] = 0;
                    this.livesOnEntry = this.lives;
                }
                // livesOnEntry is read once on entry. While it is above 0, any key spends one of
                // the lives and replays the level.
                if (this.livesOnEntry == 0) {
                    this.handleMenu(6, 2);
                    if (this.menuResult == 0) {
                        this.resetProgress();
                        this.nextState = 9;
                    }
                    if (this.menuResult == 1) {
                        if (debugTag.equals("1") || debugTag.equals("2")) {
                            this.resetState();
                            this.nextState = 32;
                        } else {
                            this.nextState = 2;
                        }
                    }
                } else {
                    this.handleConfirm();
                    if (this.menuResult != -1) {
                        this.lives--;
                        this.nextState = 9;
                    }
                }
            }
            if (gameState == 7) {
                if (this.phase == 1) {
                    this.timer = 10;
                    this.phase = 0;
                    this.setSoftKeys(1, 0);
                    menuSelections[7] = 0;
                    this.soundId = -1;
                }
                this.handleMenu(7, 1);
                if (this.menuResult == 0) {
                    this.clearHeldKeys();
                    // Assigning gameState as well as nextState means the change handler does
                    // nothing when both return values match. The interrupted state then resumes
                    // mid-phase, with its sprites and phase untouched.
                    gameState = this.returnState;
                    this.nextState = this.returnNextState;
                    this.soundId = returnSoundId;
                    this.setSoftKeys(this.returnLeftSoftKey, this.returnRightSoftKey);
                }
            }
            if (gameState == 8) {
                if (this.phase == 1) {
                    this.timer = 10;
                    this.phase = 0;
                    this.setSoftKeys(1, 2);
                    menuSelections[8] = 1;
                    this.scrollX = this.screenWidth;
                }
                this.handleMenu(8, 2);
                if (this.menuResult != -1) {
                    this.soundId = 1;
                }
                if (this.menuResult == 0) {
                    this.soundId = -1;
                    this.exitRequested = 1;
                }
                if (this.menuResult == 1) {
                    this.nextState = 2;
                }
                if (this.backHeld == 1) {
                    this.nextState = 2;
                }
            }
            if (gameState == 10) {
                if (this.phase == 1) {
                    this.phase++;
                    this.timer = 320;
                    if (firstSplashSprite != null) {
                        firstSplashSprite = new Sprite(196618);
                    }
                    this.setSoftKeys(0, 0);
                } else {
                    if (this.phase == 2) {
                        this.phase++;
                    } else if (this.phase == 3) {
                        this.phase++;
                    } else if (this.phase == 4) {
                        // Level sizes are fixed here, and levelOffsets holds their running sums:
                        // 0, 288, 612 and so on up to 8184 for index 20, all within short range.
                        levelSizes[0] = 288;
                        levelSizes[1] = 324;
                        levelSizes[2] = 366;
                        levelSizes[3] = 326;
                        levelSizes[4] = 342;
                        levelSizes[5] = 382;
                        levelSizes[6] = 334;
                        levelSizes[7] = 398;
                        levelSizes[8] = 398;
                        levelSizes[9] = 404;
                        levelSizes[10] = 364;
                        levelSizes[11] = 458;
                        levelSizes[12] = 492;
                        levelSizes[13] = 464;
                        levelSizes[14] = 452;
                        levelSizes[15] = 444;
                        levelSizes[16] = 460;
                        levelSizes[17] = 480;
                        levelSizes[18] = 420;
                        levelSizes[19] = 588;
                        levelSizes[20] = 674;
                        short offset = 0;
                        for (int idx = 0; idx < levelOffsets.length; idx++) {
                            levelOffsets[idx] = offset;
                            offset += levelSizes[idx];
                        }
                        this.phase++;
                    } else if (this.phase == 5) {
                        // If the sound setup throws, soundCapability becomes 0, which hides every
                        // sound row in the menus.
                        try {
                            this.handleAction(0, 0, 0);
                        } catch (Exception ex) {
                            this.soundCapability = 0;
                        }
                        this.phase++;
                    } else if (this.phase == 6) {
                        this.phase = 0;
                    }
                    // The timer drops 4 per tick, from 320 to 0 in 80 ticks. The bar drawn for
                    // states 10, 11 and 19 runs 0 to 40, 40 to 75 and 75 to 110, so it fills in
                    // one pass across the three states.
                    this.timer -= 4;
                    if (this.timer <= 0) {
                        this.nextState = 11;
                    }
                }
            }
            if (gameState == 11) {
                if (this.phase == 1) {
                    this.phase++;
                    this.timer = 280;
                    this.secondSplashSprite = new Sprite(196620);
                } else if (this.phase == 2) {
                    this.phase = 0;
                }
                this.timer -= 4;
                if (this.timer <= 0) {
                    this.nextState = 19;
                }
            }
            if (gameState == 12) {
                if (this.phase == 1) {
                    this.titleShown = 1;
                    this.phase = 0;
                    this.timer = 280;
                    this.setSoftKeys(0, 0);
                    this.timer = 10;
                    this.soundId = 1;
                }
                // Any of the listed keys leaves the title for the main menu. Every flag is cleared
                // first, so the same press does not also act in the menu.
                if (this.timer == 0) {
                    if (this.upHeld != 1) {
                        if (!(this.downHeld == 1)) {
                            if (!(this.leftHeld == 1)) {
                                if (!(this.rightHeld == 1)) {
                                    if (!(this.fireHeld == 1)) {
                                        if (!(this.backHeld == 1)) {
                                            if (!(this.starHeld == 1)) {
                                                if (!(this.hashHeld == 1)) {
                                                    if (!(this.key1Held == 1)) {
                                                        if (!(this.key2Held == 1)) {
                                                            if (!(this.key3Held == 1)) {
                                                                if (!(this.otherDigitHeld == 1)) {
                                                                } else {
                                                                    this.upHeld = 0;
                                                                    this.downHeld = 0;
                                                                    this.leftHeld = 0;
                                                                    this.rightHeld = 0;
                                                                    this.fireHeld = 0;
                                                                    this.pauseHeld = 0;
                                                                    this.menuHeld = 0;
                                                                    this.backHeld = 0;
                                                                    this.starHeld = 0;
                                                                    this.hashHeld = 0;
                                                                    this.key1Held = 0;
                                                                    this.key2Held = 0;
                                                                    this.key3Held = 0;
                                                                    this.otherDigitHeld = 0;
                                                                    this.nextState = 2;
                                                                }
                                                            } else {
                                                                this.upHeld = 0;
                                                                this.downHeld = 0;
                                                                this.leftHeld = 0;
                                                                this.rightHeld = 0;
                                                                this.fireHeld = 0;
                                                                this.pauseHeld = 0;
                                                                this.menuHeld = 0;
                                                                this.backHeld = 0;
                                                                this.starHeld = 0;
                                                                this.hashHeld = 0;
                                                                this.key1Held = 0;
                                                                this.key2Held = 0;
                                                                this.key3Held = 0;
                                                                this.otherDigitHeld = 0;
                                                                this.nextState = 2;
                                                            }
                                                        } else {
                                                            this.upHeld = 0;
                                                            this.downHeld = 0;
                                                            this.leftHeld = 0;
                                                            this.rightHeld = 0;
                                                            this.fireHeld = 0;
                                                            this.pauseHeld = 0;
                                                            this.menuHeld = 0;
                                                            this.backHeld = 0;
                                                            this.starHeld = 0;
                                                            this.hashHeld = 0;
                                                            this.key1Held = 0;
                                                            this.key2Held = 0;
                                                            this.key3Held = 0;
                                                            this.otherDigitHeld = 0;
                                                            this.nextState = 2;
                                                        }
                                                    } else {
                                                        this.upHeld = 0;
                                                        this.downHeld = 0;
                                                        this.leftHeld = 0;
                                                        this.rightHeld = 0;
                                                        this.fireHeld = 0;
                                                        this.pauseHeld = 0;
                                                        this.menuHeld = 0;
                                                        this.backHeld = 0;
                                                        this.starHeld = 0;
                                                        this.hashHeld = 0;
                                                        this.key1Held = 0;
                                                        this.key2Held = 0;
                                                        this.key3Held = 0;
                                                        this.otherDigitHeld = 0;
                                                        this.nextState = 2;
                                                    }
                                                } else {
                                                    this.upHeld = 0;
                                                    this.downHeld = 0;
                                                    this.leftHeld = 0;
                                                    this.rightHeld = 0;
                                                    this.fireHeld = 0;
                                                    this.pauseHeld = 0;
                                                    this.menuHeld = 0;
                                                    this.backHeld = 0;
                                                    this.starHeld = 0;
                                                    this.hashHeld = 0;
                                                    this.key1Held = 0;
                                                    this.key2Held = 0;
                                                    this.key3Held = 0;
                                                    this.otherDigitHeld = 0;
                                                    this.nextState = 2;
                                                }
                                            } else {
                                                this.upHeld = 0;
                                                this.downHeld = 0;
                                                this.leftHeld = 0;
                                                this.rightHeld = 0;
                                                this.fireHeld = 0;
                                                this.pauseHeld = 0;
                                                this.menuHeld = 0;
                                                this.backHeld = 0;
                                                this.starHeld = 0;
                                                this.hashHeld = 0;
                                                this.key1Held = 0;
                                                this.key2Held = 0;
                                                this.key3Held = 0;
                                                this.otherDigitHeld = 0;
                                                this.nextState = 2;
                                            }
                                        } else {
                                            this.upHeld = 0;
                                            this.downHeld = 0;
                                            this.leftHeld = 0;
                                            this.rightHeld = 0;
                                            this.fireHeld = 0;
                                            this.pauseHeld = 0;
                                            this.menuHeld = 0;
                                            this.backHeld = 0;
                                            this.starHeld = 0;
                                            this.hashHeld = 0;
                                            this.key1Held = 0;
                                            this.key2Held = 0;
                                            this.key3Held = 0;
                                            this.otherDigitHeld = 0;
                                            this.nextState = 2;
                                        }
                                    } else {
                                        this.upHeld = 0;
                                        this.downHeld = 0;
                                        this.leftHeld = 0;
                                        this.rightHeld = 0;
                                        this.fireHeld = 0;
                                        this.pauseHeld = 0;
                                        this.menuHeld = 0;
                                        this.backHeld = 0;
                                        this.starHeld = 0;
                                        this.hashHeld = 0;
                                        this.key1Held = 0;
                                        this.key2Held = 0;
                                        this.key3Held = 0;
                                        this.otherDigitHeld = 0;
                                        this.nextState = 2;
                                    }
                                } else {
                                    this.upHeld = 0;
                                    this.downHeld = 0;
                                    this.leftHeld = 0;
                                    this.rightHeld = 0;
                                    this.fireHeld = 0;
                                    this.pauseHeld = 0;
                                    this.menuHeld = 0;
                                    this.backHeld = 0;
                                    this.starHeld = 0;
                                    this.hashHeld = 0;
                                    this.key1Held = 0;
                                    this.key2Held = 0;
                                    this.key3Held = 0;
                                    this.otherDigitHeld = 0;
                                    this.nextState = 2;
                                }
                            } else {
                                this.upHeld = 0;
                                this.downHeld = 0;
                                this.leftHeld = 0;
                                this.rightHeld = 0;
                                this.fireHeld = 0;
                                this.pauseHeld = 0;
                                this.menuHeld = 0;
                                this.backHeld = 0;
                                this.starHeld = 0;
                                this.hashHeld = 0;
                                this.key1Held = 0;
                                this.key2Held = 0;
                                this.key3Held = 0;
                                this.otherDigitHeld = 0;
                                this.nextState = 2;
                            }
                        } else {
                            this.upHeld = 0;
                            this.downHeld = 0;
                            this.leftHeld = 0;
                            this.rightHeld = 0;
                            this.fireHeld = 0;
                            this.pauseHeld = 0;
                            this.menuHeld = 0;
                            this.backHeld = 0;
                            this.starHeld = 0;
                            this.hashHeld = 0;
                            this.key1Held = 0;
                            this.key2Held = 0;
                            this.key3Held = 0;
                            this.otherDigitHeld = 0;
                            this.nextState = 2;
                        }
                    } else {
                        this.upHeld = 0;
                        this.downHeld = 0;
                        this.leftHeld = 0;
                        this.rightHeld = 0;
                        this.fireHeld = 0;
                        this.pauseHeld = 0;
                        this.menuHeld = 0;
                        this.backHeld = 0;
                        this.starHeld = 0;
                        this.hashHeld = 0;
                        this.key1Held = 0;
                        this.key2Held = 0;
                        this.key3Held = 0;
                        this.otherDigitHeld = 0;
                        this.nextState = 2;
                    }
                } else {
                    this.timer--;
                }
            }
            if (gameState == 13) {
                if (this.phase == 1) {
                    this.timer = 10;
                    this.phase = 0;
                    this.setSoftKeys(1, 6);
                    menuSelections[13] = 0;
                    this.soundId = -1;
                    this.handleAction(2, 0, 0);
                }
                int extraRows = 0;
                if (this.soundCapability == 1 || this.soundCapability == 2) {
                    extraRows = 1;
                }
                if (this.soundCapability == 3) {
                    extraRows = 2;
                }
                // Sound rows depend on soundCapability: one for 1 or 2, two for 3. Rows 0 and 1 are
                // resume and restart, then the sound rows, then help at extraRows + 2 and quit at
                // extraRows + 3.
                this.handleMenu(13, extraRows + 4);
                if (this.menuResult == 0) {
                    this.musicRestartPending = true;
                    this.nextState = 1;
                }
                if (this.menuResult == 1) {
                    // A restart with two or fewer bonus retries left resets the whole run.
                    // Otherwise it only drops the checkpoint.
                    if (this.lives <= 2) {
                        this.resetProgress();
                    } else {
                        this.resumeMode = 0;
                    }
                    this.nextState = 9;
                }
                if (extraRows == 1) {
                    if (this.menuResult == 2) {
                        if (this.soundCapability == 1) {
                            this.toggleSound();
                        } else {
                            this.toggleMusic();
                        }
                        this.saveRecord();
                        this.clearHeldKeys();
                        if (this.soundCapability == 1) {
                            this.soundId = -1;
                            this.handleAction(1, -1, 1);
                        }
                    }
                } else {
                    if (extraRows == 2) {
                        if (this.menuResult == 2) {
                            this.toggleSound();
                            this.saveRecord();
                            this.clearHeldKeys();
                            this.soundId = -1;
                            this.handleAction(1, -1, 1);
                        }
                        if (this.menuResult == 3) {
                            this.toggleMusic();
                            this.saveRecord();
                            this.clearHeldKeys();
                        }
                    }
                }
                if (this.menuResult == extraRows + 2) {
                    this.dialogX = this.screenWidth - 56;
                    this.dialogType = 5;
                    this.wrapText(strings[68]);
                    this.nextState = 16;
                }
                if (this.menuResult == extraRows + 3) {
                    this.nextState = 26;
                }
            }
            if (gameState == 14) {
                int score;
                int storedScore;
                int secondScore;
                if (this.phase == 1) {
                    int changed = 0;
                    this.timer = 10;
                    this.phase = 0;
                    this.setSoftKeys(1, 0);
                    menuSelections[14] = 0;
                    // Finishing a level unlocks the next one (saveData[level + 11]), except that
                    // level 17 needs 50 pickups to open level 18. Level 20 unlocks nothing.
                    if (this.currentLevel < 20) {
                        if (!(this.currentLevel == 17 && this.rings < 50)) {
                            if (saveData[this.currentLevel + 10 + 1] == 0) {
                                saveData[this.currentLevel + 10 + 1] = 1;
                                changed = 1;
                            }
                        }
                    }
                    if (this.rings >= 50) {
                        if (!(saveData[this.currentLevel + 10] == 2)) {
                            saveData[this.currentLevel + 10] = 2;
                            changed = 1;
                        }
                    }
                    this.ringsCounted = 0;
                    // The time bonus starts at 12500 and loses 100 per second past the first
                    // minute, but only from minute 2 on. For example, 2:30 gives 12500 - 9000 =
                    // 3500, and 3:05 or later gives 0.
                    this.timeBonus = 12500;
                    if (this.minutes > 1) {
                        this.timeBonus -= 100 * ((this.minutes - 1) * 60 + this.seconds);
                        if (this.timeBonus < 0) {
                            this.timeBonus = 0;
                        }
                    }
                    // Score is points plus 100 per pickup plus the time bonus. The tally screen
                    // shows the same sum.
                    score = this.points + this.rings * 100 + this.timeBonus;
                    // Stored scores may come back negative; only their size is compared.
                    storedScore = readScore(this.currentLevel, 0);
                    if (storedScore < 0) {
                        storedScore = -storedScore;
                    }
                    this.newHighScore = 1;
                    // A new score is inserted into the level's top three, with lower entries
                    // shifted down. highScoreSlot is world * 9 + stage * 3 + rank, so level 7 in
                    // first place gives 21.
                    if (score > storedScore) {
                        writeScore(this.currentLevel, 2, readScore(this.currentLevel, 1));
                        writeScore(this.currentLevel, 1, readScore(this.currentLevel, 0));
                        writeScore(this.currentLevel, 0, score);
                        changed = 1;
                        this.highScoreSlot = this.worldIndex * 9 + this.stage * 3;
                    } else {
                        secondScore = readScore(this.currentLevel, 1);
                        if (secondScore < 0) {
                            secondScore = -secondScore;
                        }
                        if (score > secondScore) {
                            writeScore(this.currentLevel, 2, readScore(this.currentLevel, 1));
                            writeScore(this.currentLevel, 1, score);
                            changed = 1;
                            this.highScoreSlot = this.worldIndex * 9 + this.stage * 3 + 1;
                        } else {
                            storedScore = readScore(this.currentLevel, 2);
                            if (storedScore < 0) {
                                storedScore = -storedScore;
                            }
                            if (score > storedScore) {
                                writeScore(this.currentLevel, 2, score);
                                changed = 1;
                                this.highScoreSlot = this.worldIndex * 9 + this.stage * 3 + 2;
                            } else {
                                this.newHighScore = 0;
                            }
                        }
                    }
                    // Saving only happens when an unlock, a perfect mark or a high score actually
                    // changed.
                    if (changed != 0) {
                        this.saveRecord();
                    }
                }
                this.handleMenu(14, 2);
                if (this.menuResult == 0) {
                    this.nextState = 24;
                }
                if (this.menuResult == 1) {
                    if (debugTag.equals("1") || debugTag.equals("2")) {
                        this.selectColumn++;
                        this.resumeMode = 0;
                        this.hintsSuppressed = 0;
                        this.fireHeld = 0;
                        this.timer = 5;
                        this.currentLevel = this.selectColumn + this.selectRow * 3;
                        this.worldIndex = this.currentLevel / 3;
                        this.stage = this.currentLevel - this.worldIndex * 3;
                        this.themeIndex = this.worldIndex;
                        if (this.themeIndex > 5) {
                            this.themeIndex = 5;
                        }
                        this.nextState = 9;
                    } else {
                        this.nextState = 5;
                    }
                }
            }
            if (gameState == 15) {
                if (this.phase == 1) {
                    this.timer = 10;
                    this.phase = 0;
                    this.setSoftKeys(1, 2);
                    this.soundId = 1;
                    this.scrollX = this.screenWidth;
                    menuSelections[15] = 0;
                }
                int extraRows = 0;
                if (this.soundCapability == 1 || this.soundCapability == 2) {
                    extraRows = 1;
                }
                if (this.soundCapability == 3) {
                    extraRows = 2;
                }
                // The language row exists when hasLanguageMenu is 1. That field is set by this
                // state's drawing code, after this logic runs on the first tick.
                this.handleMenu(15, extraRows + 1 + this.hasLanguageMenu);
                if (this.menuResult != -1) {
                    this.soundId = 1;
                }
                if (extraRows == 1) {
                    if (this.menuResult == 0) {
                        if (this.soundCapability == 1) {
                            this.toggleSound();
                        } else {
                            this.toggleMusic();
                        }
                        this.saveRecord();
                        this.clearHeldKeys();
                        if (this.soundCapability == 1) {
                            this.soundId = -1;
                            this.handleAction(1, -1, 1);
                        }
                    }
                } else {
                    if (extraRows == 2) {
                        if (this.menuResult == 0) {
                            this.toggleSound();
                            this.saveRecord();
                            this.clearHeldKeys();
                            this.soundId = -1;
                            this.handleAction(1, -1, 1);
                        }
                        if (this.menuResult == 1) {
                            this.toggleMusic();
                            this.saveRecord();
                            this.clearHeldKeys();
                        }
                    }
                }
                if (this.hasLanguageMenu == 1) {
                    if (this.menuResult == extraRows) {
                        if (multiLangSetting.equals("1")) {
                            this.nextState = 3;
                        } else {
                            this.loadStrings("lang.dat");
                        }
                    }
                }
                if (this.menuResult == extraRows + this.hasLanguageMenu) {
                    this.nextState = 21;
                }
                if (this.backHeld == 1) {
                    this.nextState = 2;
                }
            }
            if (gameState == 16) {
                if (this.phase == 1) {
                    this.soundId = 1;
                    this.timer = 10;
                    this.phase = 0;
                    this.setSoftKeys(0, 2);
                    this.scrollX = this.screenWidth;
                }
                if (this.timer == 0) {
                    if (this.offsetY == 0 && this.offsetY == 0) {
                        if (this.backHeld == 1) {
                            this.backHeld = 0;
                            this.nextState = this.dialogReturnState;
                        }
                        if (this.upHeld > 0) {
                            if (this.firstVisibleLine > 0) {
                                this.firstVisibleLine--;
                            }
                            this.timer = 5;
                        }
                        if (this.downHeld > 0) {
                            if (this.firstVisibleLine + this.visibleLines <= this.lastLineIndex) {
                                this.firstVisibleLine++;
                            }
                            this.timer = 5;
                        }
                    }
                } else {
                    this.timer--;
                }
            }
            if (gameState == 17) {
                if (this.phase == 1) {
                    this.timer = 10;
                    this.phase = 0;
                    menuSelections[17] = 1;
                    this.setSoftKeys(1, 0);
                }
                this.handleMenu(17, 2);
                if (this.menuResult >= 0) {
                    if (this.soundCapability == 3) {
                        if (this.menuResult == 0) {
                            this.soundMode = 2;
                        } else {
                            this.soundMode = 0;
                        }
                    } else if (this.soundCapability == 2) {
                        if (this.menuResult == 0) {
                            this.soundMode = 2;
                        } else {
                            this.soundMode = 0;
                        }
                    } else {
                        if (this.soundCapability == 1) {
                            if (this.menuResult == 0) {
                                this.soundMode = 1;
                            } else {
                                this.soundMode = 0;
                            }
                        }
                    }
                    // saveData[0] keeps the chosen soundMode. With soundCapability 1 a yes means 1;
                    // with soundCapability 2 or 3 it means 2.
                    saveData[0] = (byte) this.soundMode;
                    this.saveRecord();
                    if (!this.brandMissing) {
                        this.nextState = 29;
                    } else {
                        this.nextState = 10;
                    }
                }
            }
            if (gameState == 19) {
                if (this.phase == 1) {
                    this.phase++;
                    this.timer = 280;
                    this.loadingSprite = new Sprite(196615);
                    System.gc();
                    this.setSoftKeys(0, 0);
                } else if (this.phase == 2) {
                    this.phase++;
                } else if (this.phase == 3) {
                    this.phase++;
                } else if (this.phase == 4) {
                    this.phase++;
                } else if (this.phase == 5) {
                    this.phase = 0;
                }
                this.timer -= 4;
                if (this.timer <= 0) {
                    this.nextState = 12;
                }
            }
            if (gameState == 20) {
                if (this.phase == 1) {
                    this.timer = 10;
                    this.phase = 0;
                    this.soundId = 113;
                    this.setSoftKeys(1, 0);
                }
                this.handleConfirm();
                if (this.menuResult != -1) {
                    // The same direct assignment of 23 makes the next tick free the story sprites
                    // before the title screen's sprite loads.
                    gameState = 23;
                    this.nextState = 12;
                }
            }
            if (gameState == 21) {
                if (this.phase == 1) {
                    this.timer = 10;
                    this.phase = 0;
                    menuSelections[21] = 1;
                    this.setSoftKeys(1, 2);
                    this.scrollY = this.screenHeight;
                }
                this.handleMenu(21, 2);
                if (this.menuResult != -1) {
                    this.soundId = 1;
                }
                // A confirmed reset clears records and progress, and drops the saveData[5] flag.
                if (this.menuResult == 0) {
                    this.currentLevel = 0;
                    unlockLevels(1);
                    this.resetScores();
                    this.currentLevel = 0;
                    saveData[5] = 0;
                    this.saveRecord();
                    this.nextState = 15;
                }
                if (this.menuResult == 1) {
                    this.nextState = 15;
                }
                if (this.backHeld == 1) {
                    this.nextState = 15;
                }
            }
            if (gameState == 22) {
                int entry = layoutIndex * 5;
                if (this.phase == 1) {
                    this.timer = 10;
                    this.phase = 0;
                    if (this.layoutIndex >= 86) {
                        this.soundId = 113;
                    } else {
                        this.soundId = 114;
                    }
                    this.setSoftKeys(3, 5);
                    this.dialogX = this.screenWidth - 18;
                    if (!(this.storyLayouts[entry + 3] == -1)) {
                        this.wrapText(strings[this.storyLayouts[entry + 3]]);
                    } else {
                        this.wrapText(" ");
                    }
                    this.revealLimit = 0;
                }
                if (this.timer == 0) {
                    if (this.fireHeld == 1) {
                        this.fireHeld = 0;
                        this.timer = 5;
                        if (this.revealPending == 0) {
                            if (this.firstVisibleLine + this.visibleLines <= this.lastLineIndex) {
                                this.firstVisibleLine++;
                            } else {
                                // Setting gameState to 23 while nextState stays 22 makes the
                                // handler at the top run again next tick. The story state then
                                // reloads its sprites for the new layoutIndex and restarts at
                                // phase 1. Without it, a page advance would keep the old pictures.
                                gameState = 23;
                                // Slot 4 of the page decides what follows: 0 goes to the next
                                // layout, -1 to the main menu, -2 to level play, -3 to level
                                // select, and -6 to layout 0 shown by state 20. Any other value
                                // re-enters this story state with layoutIndex unchanged.
                                if (this.storyLayouts[entry + 4] == 0) {
                                    this.layoutIndex++;
                                }
                                if (this.storyLayouts[entry + 4] == -1) {
                                    this.nextState = 2;
                                }
                                if (this.storyLayouts[entry + 4] == -2) {
                                    this.nextState = 9;
                                }
                                if (this.storyLayouts[entry + 4] == -3) {
                                    this.nextState = 5;
                                }
                                if (this.storyLayouts[entry + 4] == -6) {
                                    this.layoutIndex = 0;
                                    this.nextState = 20;
                                }
                            }
                        } else {
                            // A fire press while text is still revealing sets revealLimit to 9999,
                            // which shows the whole page at once. Only the next press turns the
                            // page.
                            this.revealLimit = 9999;
                        }
                    }
                    if (this.upHeld > 0) {
                        if (this.firstVisibleLine > 0) {
                            this.firstVisibleLine--;
                        }
                        this.timer = 5;
                    }
                    if (this.downHeld > 0) {
                        if (this.firstVisibleLine + this.visibleLines <= this.lastLineIndex) {
                            this.firstVisibleLine++;
                        }
                        this.timer = 5;
                    }
                } else {
                    this.timer--;
                }
            }
            if (gameState == 24) {
                if (this.phase == 1) {
                    this.timer = 10;
                    this.phase = 0;
                    this.setSoftKeys(1, 0);
                    this.soundId = 1;
                    this.scrollY = this.screenHeight;
                }
                // The tally counts up one pickup per tick. The first key press jumps to the end,
                // and only a later press moves on.
                if (this.ringsCounted < this.rings) {
                    this.ringsCounted++;
                    if (this.ringsCounted == 50) {
                        this.medalFlash = 2;
                        this.soundId = 105;
                    }
                }
                this.handleConfirm();
                if (this.menuResult != -1) {
                    this.soundId = 1;
                }
                if (this.menuResult != -1) {
                    if (this.ringsCounted < this.rings) {
                        this.ringsCounted = this.rings;
                    } else {
                        if (debugTag.equals("1") || debugTag.equals("2")) {
                            this.selectColumn++;
                            this.resumeMode = 0;
                            this.hintsSuppressed = 0;
                            this.fireHeld = 0;
                            this.timer = 5;
                            this.currentLevel = this.selectColumn + this.selectRow * 3;
                            this.worldIndex = this.currentLevel / 3;
                            this.stage = this.currentLevel - this.worldIndex * 3;
                            this.themeIndex = this.worldIndex;
                            if (this.themeIndex > 5) {
                                this.themeIndex = 5;
                            }
                            this.nextState = 9;
                        } else {
                            this.nextState = 5;
                            // The last stage of each world (levels 2, 5, 8, 11, 14, 17, 20) is
                            // followed by its story layout. Finishing level 17 also sets
                            // saveData[5], which the reset confirmation clears.
                            if (this.currentLevel == 2) {
                                this.layoutIndex = 14;
                                this.nextState = 22;
                            }
                            if (this.currentLevel == 5) {
                                this.layoutIndex = 20;
                                this.nextState = 22;
                            }
                            if (this.currentLevel == 8) {
                                this.layoutIndex = 22;
                                this.nextState = 22;
                            }
                            if (this.currentLevel == 11) {
                                this.layoutIndex = 32;
                                this.nextState = 22;
                            }
                            if (this.currentLevel == 14) {
                                this.layoutIndex = 53;
                                this.nextState = 22;
                            }
                            if (this.currentLevel == 17) {
                                this.layoutIndex = 65;
                                this.nextState = 22;
                                saveData[5] = 1;
                            }
                            if (this.currentLevel == 20) {
                                this.layoutIndex = 86;
                                this.nextState = 22;
                            }
                            this.currentLevel++;
                            // The next level wraps from 18 to 0 until everything is complete.
                            // After that it cycles 18 to 20, and three perfect marks there lead to
                            // layout 89.
                            if (this.isComplete == 0) {
                                if (this.currentLevel == 18) {
                                    this.currentLevel = 0;
                                }
                            } else {
                                if (this.currentLevel == 21) {
                                    this.currentLevel = 18;
                                }
                                if (this.currentLevel >= 18) {
                                    this.perfectCount = 0;
                                    this.cursor = 18;
                                    while (this.cursor < 21) {
                                        if (saveData[this.cursor + 10] == 2) {
                                            this.perfectCount++;
                                        }
                                        this.cursor++;
                                    }
                                    if (this.perfectCount == 3) {
                                        this.layoutIndex = 89;
                                        this.nextState = 22;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (gameState == 26) {
                if (this.phase == 1) {
                    this.timer = 10;
                    this.phase = 0;
                    this.setSoftKeys(1, 2);
                    menuSelections[26] = 1;
                    this.scrollX = this.screenWidth;
                }
                this.handleMenu(26, 2);
                if (this.menuResult != -1) {
                    this.soundId = -1;
                }
                if (this.menuResult == 0) {
                    if (debugTag.equals("1") || debugTag.equals("2")) {
                        this.resetState();
                        this.nextState = 32;
                    } else {
                        this.nextState = 2;
                    }
                }
                if (this.menuResult == 1) {
                    this.nextState = 13;
                }
                if (this.backHeld == 1) {
                    this.nextState = 13;
                }
            }
            if (gameState == 27) {
                if (this.phase == 1) {
                    this.timer = 10;
                    this.phase = 0;
                    if (upSellMode.equals("2")) {
                        this.setSoftKeys(1, 2);
                    } else if (upSellMode.equals("1")) {
                        this.setSoftKeys(0, 2);
                    }
                    this.scrollX = this.screenWidth;
                }
                if (this.timer == 0) {
                    if (this.fireHeld == 1 && upSellMode.equals("2")) {
                        this.fireHeld = 0;
                        this.nextState = 28;
                    }
                    if (this.backHeld == 1) {
                        this.backHeld = 0;
                        this.nextState = 2;
                    }
                    if (this.upHeld > 0) {
                        if (this.firstVisibleLine > 0) {
                            this.firstVisibleLine--;
                        }
                        this.timer = 5;
                    }
                    if (this.downHeld > 0) {
                        if (this.firstVisibleLine + this.visibleLines <= this.lastLineIndex) {
                            this.firstVisibleLine++;
                        }
                        this.timer = 5;
                    }
                } else {
                    this.timer--;
                }
            }
            if (gameState == 28) {
                if (this.phase == 1) {
                    this.timer = 10;
                    this.phase = 0;
                    this.setSoftKeys(1, 2);
                    menuSelections[28] = 0;
                    this.scrollX = this.screenWidth;
                }
                if (this.timer == 0) {
                    this.handleMenu(28, 2);
                    if (this.menuResult == 0) {
                        openLink(upSellLink);
                    }
                    if (this.menuResult == 1) {
                        this.nextState = 2;
                    }
                    if (this.backHeld == 1) {
                        this.nextState = 2;
                    }
                } else {
                    this.timer--;
                }
            }
            if (gameState == 29) {
                setSoftKeys(0, 0);
                if (this.logoRunning) {
                    // Logos load as /brand0.png, /brand1.png and so on, one every 2000 ms. The
                    // first one that fails to load ends the sequence, so the files must be
                    // numbered with no gaps.
                    if (System.currentTimeMillis() - this.lastLogoTime > 2000) {
                        this.lastLogoTime = System.currentTimeMillis();
                        try {
                            brandImage.load(new StringBuffer().append("/brand").append(this.brandIndex).append(".png").toString());
                            this.brandIndex++;
                        } catch (Exception ex) {
                            this.logoRunning = false;
                            this.nextState = 10;
                        }
                    }
                } else {
                    brandImage = null;
                    this.nextState = 10;
                }
            }
            if (gameState == 31) {
                redrawPending = false;
                if (this.phase == 1) {
                    this.timer = 10;
                    this.phase = 0;
                    this.setSoftKeys(8, 7);
                    selectedIndex = -1;
                    lastAction2 = -1;
                    if (flagSetting == null || flagSetting == "") {
                        this.scrollX = this.screenWidth;
                    }
                }
                if (flagSetting.equals("1")) {
                    this.handleAction(2, 0, 0);
                    this.soundId = -1;
                }
                if (this.fireHeld == 1) {
                    this.fireHeld = 0;
                    Shell.instance.onStart();
                    this.selectColumn = 0;
                    this.selectRow = 0;
                    this.currentLevel = this.selectColumn + this.selectRow * 3;
                    this.worldIndex = this.currentLevel / 3;
                    this.stage = this.currentLevel - this.worldIndex * 3;
                    this.themeIndex = this.worldIndex;
                    this.resetProgress();
                    this.nextState = 9;
                    this.spinHintShown = 0;
                    this.hintsSuppressed = 0;
                }
                if (this.backHeld == 1) {
                    this.exitRequested = 1;
                }
            }
            if (gameState == 32) {
                if (flagSetting.equals("1")) {
                    if (this.phase == 1) {
                        this.timer = 10;
                        this.phase = 0;
                        if (demoUrl != null && debugTag.equals("2")) {
                            this.setSoftKeys(9, 10);
                        } else {
                            this.setSoftKeys(0, 10);
                        }
                        this.handleAction(2, 0, 0);
                        this.soundId = -1;
                    }
                    if (this.fireHeld == 1) {
                        this.fireHeld = 0;
                        if (demoUrl != "" && demoUrl != null && debugTag.equals("2")) {
                            openLink(demoUrl);
                        }
                    }
                    if (this.backHeld == 1) {
                        this.nextState = 2;
                    }
                } else {
                    if (this.phase == 1) {
                        this.soundId = 1;
                        this.timer = 10;
                        this.phase = 0;
                        if (demoUrl != "" && demoUrl != null && !debugTag.equals("1")) {
                            this.setSoftKeys(9, 10);
                        } else {
                            this.setSoftKeys(0, 10);
                        }
                        this.scrollX = this.screenWidth;
                    }
                    if (this.timer == 0) {
                        if (this.fireHeld == 1) {
                            this.fireHeld = 0;
                            if ((demoUrl != "" && demoUrl != null) && debugTag.equals("2")) {
                                openLink(demoUrl);
                            }
                        }
                        if (this.backHeld == 1) {
                            this.backHeld = 0;
                            this.nextState = 2;
                        }
                        if (this.upHeld > 0) {
                            if (this.firstVisibleLine > 0) {
                                this.firstVisibleLine--;
                            }
                            this.timer = 5;
                        }
                        if (this.downHeld > 0) {
                            if (this.firstVisibleLine + this.visibleLines <= this.lastLineIndex) {
                                this.firstVisibleLine++;
                            }
                            this.timer = 5;
                        }
                    } else {
                        this.timer--;
                    }
                }
            }
            if (gameState == 33) {
                if (this.phase == 1) {
                    this.timer = 10;
                    this.phase = 0;
                    this.setSoftKeys(1, 0);
                }
                if (this.timer == 0) {
                    if (this.fireHeld == 1) {
                        this.fireHeld = 0;
                        if (languageIndex != 0) {
                            this.loadLanguage(languageIndex);
                            if (!this.brandMissing) {
                                this.nextState = 29;
                            } else {
                                this.nextState = 10;
                            }
                        } else {
                            multiLangSetting.equals("1");
                            this.nextState = 3;
                            gameState = this.nextState;
                            this.phase = 1;
                            this.timer = 10;
                            this.beginFrame(0);
                        }
                    }
                    if (this.upHeld > 0) {
                        if (this.firstVisibleLine > 0) {
                            this.firstVisibleLine--;
                        }
                        this.timer = 5;
                    }
                    if (this.downHeld > 0) {
                        if (this.firstVisibleLine + this.visibleLines <= this.lastLineIndex) {
                            this.firstVisibleLine++;
                        }
                        this.timer = 5;
                    }
                } else {
                    this.timer--;
                }
            }
            loopIndex++;
        }
        offsetX = scrollX;
        offsetY = scrollY;
        if (gameState == 1) {
            paintScene();
        }
        if (gameState == 2) {
            beginFrame(1);
            this.textY = 30;
            if (upSellMode.equals("1") || upSellMode.equals("2")) {
                this.hasUpSellRow = 1;
            }
            if (debugTag.equals("1")) {
                this.menuOffset = 1;
            }
            if (debugTag.equals("2")) {
                this.hasExtraOptionB = 1;
                this.menuOffset = 2;
            }
            // The box is 36 pixels plus 24 per row, with the row count worked out as in the menu
            // logic.
            this.drawBox(36 + 24 * (6 + cheatFlags[0] + this.hasUpSellRow + this.hasExtraOptionB));
            this.drawItem(strings[1]);
            this.addSpacing();
            if (debugTag.equals("1")) {
                this.drawScrollingLine(menuSelections[2] == 0, strings[187]);
            } else {
                if (debugTag.equals("2")) {
                    this.drawScrollingLine(menuSelections[2] == 0, strings[185]);
                    this.drawScrollingLine(menuSelections[2] == 1, strings[187]);
                }
            }
            if (this.hasUpSellRow == 1) {
                this.drawScrollingLine(menuSelections[2] == 0 + this.menuOffset, strings[203]);
            }
            if (debugTag.equals("0")) {
                this.drawScrollingLine(menuSelections[2] == 0 + this.hasUpSellRow, strings[2]);
            }
            this.drawScrollingLine(menuSelections[2] == 1 + this.hasUpSellRow + this.hasExtraOptionB, strings[3]);
            this.drawScrollingLine(menuSelections[2] == 2 + this.hasUpSellRow + this.hasExtraOptionB, strings[4]);
            this.drawScrollingLine(menuSelections[2] == 3 + this.hasUpSellRow + this.hasExtraOptionB, strings[5]);
            this.drawScrollingLine(menuSelections[2] == 4 + this.hasUpSellRow + this.hasExtraOptionB, strings[6]);
            this.addSpacing();
            if (debugTag.equals("1") || debugTag.equals("2")) {
                this.drawScrollingLine(menuSelections[2] == 5 + this.hasUpSellRow + this.hasExtraOptionB, strings[179]);
            } else {
                this.drawScrollingLine(menuSelections[2] == 5 + this.hasUpSellRow + this.hasExtraOptionB, strings[7]);
            }
        }
        if (gameState == 3) {
            if (!multiLangSetting.equals("lang.dat")) {
                int languageChosen = 0;
                if (this.languageOnEntry > 0) {
                    languageChosen = 1;
                }
                this.beginFrame(languageChosen);
                this.textY = 30;
                this.drawBox(186);
                if (languageChosen == 1) {
                    this.drawItem(strings[18]);
                } else {
                    this.drawItem("LANGUAGE");
                }
                this.addSpacing();
                this.drawScrollingLine(menuSelections[3] == 0, "ENGLISH");
                this.drawScrollingLine(menuSelections[3] == 1, "FRANkCAIS");
                this.drawScrollingLine(menuSelections[3] == 2, "ITALIANO");
                this.drawScrollingLine(menuSelections[3] == 3, "DEUTSCH");
                this.drawScrollingLine(menuSelections[3] == 4, "ESPANfOL");
                this.drawScrollingLine(menuSelections[3] == 5, "PORTUGUEhS");
            }
        }
        if (gameState == 5) {
            drawWorldMap();
        }
        if (gameState == 4) {
            drawRecords();
        }
        if (gameState == 9) {
            paintScene();
            this.textY = 96;
            this.drawHeading(strings[61 + this.worldIndex]);
            this.drawHeading(strings[34]);
            this.addSpacing();
            this.drawHeading(new StringBuffer().append(strings[44]).append(" ").append(this.stage + 1).toString());
        }
        if (gameState == 6) {
            paintScene();
            this.textY = 10;
            this.drawItem("");
            this.drawItem("");
            this.drawItem("");
            if (this.livesOnEntry == 0) {
                // The game view may leave a narrower clip behind, so it is reset to the full
                // screen before the dialog box is drawn.
                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.drawBox(78);
                this.drawItem(strings[40]);
                this.addSpacing();
                this.drawScrollingLine(menuSelections[6] == 0, strings[19]);
                if (debugTag.equals("1") || debugTag.equals("2")) {
                    this.drawScrollingLine(menuSelections[6] == 1, strings[188]);
                } else {
                    this.drawScrollingLine(menuSelections[6] == 1, strings[1]);
                }
            } else {
                this.drawItem("");
                this.drawItem("");
                this.drawHeading(strings[37]);
            }
        }
        if (gameState == 7) {
            beginFrame(0);
            this.drawItem(strings[26]);
            this.addSpacing();
            this.addSpacing();
            this.addSpacing();
            this.drawItem(strings[27]);
        }
        if (gameState == 8) {
            beginFrame(1);
            this.textY = 30;
            this.addSpacing();
            this.addSpacing();
            this.drawBox(144);
            this.drawItem(new StringBuffer().append(strings[22]).append(strings[28]).toString());
            this.addSpacing();
            this.drawItem(strings[29]);
            this.addSpacing();
            this.addSpacing();
            this.drawScrollingLine(menuSelections[8] == 0, strings[25]);
            this.addSpacing();
            this.drawScrollingLine(menuSelections[8] == 1, strings[24]);
        }
        if (gameState == 10) {
            if (firstSplashSprite != null) {
                this.fillBackground(255, 255, 255);
                // Anchor 3 is Graphics.HCENTER | VCENTER, so the picture is centred on the screen.
                firstSplashSprite.draw(this.graphics, this.screenWidth >> 1, this.screenHeight >> 1, 3);
                firstSplashSprite = null;
            }
            // The progress argument is 40 minus timer/8, so it rises from 0 to 40 as the timer
            // runs from 320 to 0.
            this.drawProgressBar(40 - this.timer / 8);
        }
        if (gameState == 11) {
            if (this.secondSplashSprite != null) {
                this.fillBackground(0, 0, 0);
                this.secondSplashSprite.draw(this.graphics, this.screenWidth >> 1, this.screenHeight >> 1, 3);
                this.secondSplashSprite = null;
            }
            this.drawProgressBar(75 - this.timer / 8);
        }
        if (gameState == 12) {
            if (titleSprite != null) {
                this.frameCounter++;
                this.fillBackground(66, 150, 253);
                this.titleSprite.draw(this.graphics, this.screenWidth >> 1, this.screenHeight >> 1, 3);
                // Bit 4 of the tick counter makes the prompt show for 4 ticks and hide for 4.
                if ((this.frameCounter & 4) == 0) {
                    this.drawText(3, this.screenHeight * 80 / 100, strings[32], 1);
                    this.drawText(3, this.screenHeight * 80 / 100 + 14, strings[33], 1);
                }
                this.shakeOffset = 0;
                this.glyphsDrawn = 0;
                this.revealLimit = 9999;
                this.drawRevealText(2, this.screenHeight - 20, ";ACME", 0);
                if (debugTag.equals("1") || debugTag.equals("2")) {
                    // This x equals screenWidth minus (8 * length + 26). For example, 10
                    // characters start at screenWidth - 106.
                    this.drawRevealText(this.screenWidth - (strings[178].length() + 1) * 14 + (strings[178].length() - 2) * 6, 10, strings[178], 0);
                }
            }
        }
        if (gameState == 13) {
            beginFrame(1);
            this.textY = 30;
            int extraRows = 0;
            if (this.soundCapability == 1 || this.soundCapability == 2) {
                extraRows = 1;
            }
            if (this.soundCapability == 3) {
                extraRows = 2;
            }
            this.drawBox(12 + 24 * (extraRows + 5));
            this.drawItem(strings[26]);
            this.addSpacing();
            this.drawScrollingLine(menuSelections[13] == 0, strings[27]);
            this.drawScrollingLine(menuSelections[13] == 1, strings[20]);
            if (!(this.soundCapability == 0)) {
                if (this.soundCapability == 1) {
                    if (this.soundMode == 0) {
                        this.drawScrollingLine(menuSelections[13] == 2, strings[58]);
                    } else {
                        if (this.soundMode == 1) {
                            this.drawScrollingLine(menuSelections[13] == 2, strings[57]);
                        }
                    }
                } else {
                    if (this.soundCapability == 2) {
                        if (this.soundMode == 0) {
                            this.drawScrollingLine(menuSelections[13] == 2, strings[56]);
                        } else {
                            if (this.soundMode == 2) {
                                this.drawScrollingLine(menuSelections[13] == 2, strings[55]);
                            }
                        }
                    } else {
                        if (this.soundMode == 0) {
                            this.drawScrollingLine(menuSelections[13] == 2, strings[58]);
                            this.drawScrollingLine(menuSelections[13] == 3, strings[56]);
                        } else {
                            if (this.soundMode == 1) {
                                this.drawScrollingLine(menuSelections[13] == 2, strings[57]);
                                this.drawScrollingLine(menuSelections[13] == 3, strings[56]);
                            } else {
                                this.drawScrollingLine(menuSelections[13] == 2, strings[58]);
                                this.drawScrollingLine(menuSelections[13] == 3, strings[55]);
                            }
                        }
                    }
                }
            }
            this.drawScrollingLine(menuSelections[13] == extraRows + 2, strings[5]);
            if (debugTag.equals("1") || debugTag.equals("2")) {
                this.drawScrollingLine(menuSelections[13] == extraRows + 3, strings[188]);
            } else {
                this.drawScrollingLine(menuSelections[13] == extraRows + 3, strings[1]);
            }
        }
        if (gameState == 14) {
            paintScene();
            this.drawLevelResult();
        }
        if (gameState == 15) {
            beginFrame(1);
            this.textY = 30;
            int extraRows = 0;
            if (this.soundCapability == 1 || this.soundCapability == 2) {
                extraRows = 1;
            }
            if (this.soundCapability == 3) {
                extraRows = 2;
            }
            if (multiLangSetting.equals("1")) {
                this.hasLanguageMenu = 1;
            }
            this.drawBox(6 + 24 * (extraRows + 2 + this.hasLanguageMenu));
            this.drawItem(strings[4]);
            this.addSpacing();
            if (!(this.soundCapability == 0)) {
                if (this.soundCapability == 1) {
                    if (this.soundMode == 0) {
                        this.drawScrollingLine(menuSelections[15] == 0, strings[58]);
                    } else {
                        if (this.soundMode == 1) {
                            this.drawScrollingLine(menuSelections[15] == 0, strings[57]);
                        }
                    }
                } else {
                    if (this.soundCapability == 2) {
                        if (this.soundMode == 0) {
                            this.drawScrollingLine(menuSelections[15] == 0, strings[56]);
                        } else {
                            if (this.soundMode == 2) {
                                this.drawScrollingLine(menuSelections[15] == 0, strings[55]);
                            }
                        }
                    } else {
                        if (this.soundMode == 0) {
                            this.drawScrollingLine(menuSelections[15] == 0, strings[58]);
                            this.drawScrollingLine(menuSelections[15] == 1, strings[56]);
                        } else {
                            if (this.soundMode == 1) {
                                this.drawScrollingLine(menuSelections[15] == 0, strings[57]);
                                this.drawScrollingLine(menuSelections[15] == 1, strings[56]);
                            } else {
                                this.drawScrollingLine(menuSelections[15] == 0, strings[58]);
                                this.drawScrollingLine(menuSelections[15] == 1, strings[55]);
                            }
                        }
                    }
                }
            }
            if (this.hasLanguageMenu == 1) {
                this.drawScrollingLine(menuSelections[15] == extraRows, strings[18]);
            }
            this.drawScrollingLine(menuSelections[15] == extraRows + this.hasLanguageMenu, strings[50]);
        }
        if (gameState == 16) {
            drawList();
        }
        if (gameState == 17) {
            beginFrame(0);
            this.textY = 30;
            this.drawBox(78);
            this.drawItem(strings[15]);
            this.addSpacing();
            this.drawScrollingLine(menuSelections[17] == 0, strings[25]);
            this.drawScrollingLine(menuSelections[17] == 1, strings[24]);
        }
        if (gameState == 19) {
            if (this.loadingSprite != null) {
                this.fillBackground(255, 255, 255);
                this.loadingSprite.draw(this.graphics, this.screenWidth >> 1, this.screenHeight >> 1, 3);
                this.loadingSprite = null;
            }
            this.drawProgressBar(110 - this.timer / 8);
        }
        if (gameState == 20) {
            beginFrame(0);
            int entry = this.layoutIndex * 5;
            this.drawPanel(this.storySpriteA, this.storyLayouts[entry]);
        }
        if (gameState == 21) {
            beginFrame(1);
            this.textY = 30;
            this.drawBox(186);
            this.drawItem(new StringBuffer().append(strings[50]).append(strings[28]).toString());
            this.addSpacing();
            this.drawItem(strings[51]);
            this.drawItem(strings[52]);
            this.drawItem(strings[53]);
            this.addSpacing();
            this.addSpacing();
            this.drawScrollingLine(menuSelections[21] == 0, strings[25]);
            this.addSpacing();
            this.drawScrollingLine(menuSelections[21] == 1, strings[24]);
        }
        if (gameState == 22) {
            drawPanels();
        }
        if (gameState == 24) {
            paintScene();
            this.offsetX = this.scrollX;
            this.offsetY = this.scrollY;
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.textY = 20;
            this.drawBox(210);
            this.drawItem(strings[43]);
            this.addSpacing();
            this.drawItem(strings[61 + this.worldIndex]);
            this.drawItem(strings[34]);
            if (this.ringsCounted >= 50) {
                int medalFrame = 111;
                if (this.worldIndex == 6) {
                    medalFrame = 124;
                }
                this.drawFrame(this.themeSprite, (this.screenWidth >> 1) + 40, this.textY - 1, medalFrame);
                if (this.medalFlash > 0) {
                    this.medalFlash--;
                    this.drawFrame(this.playerSprite, (this.screenWidth >> 1) + 40, this.textY - 4, 117);
                }
            } else {
                this.drawFrame(this.playerSprite, this.offsetX + (this.screenWidth >> 1) + 40, this.offsetY + this.textY - 1, 112);
                this.medalFlash = 0;
            }
            this.drawItem(new StringBuffer().append(strings[44]).append(" ").append(this.stage + 1).toString());
            this.addSpacing();
            this.drawText(15, this.textY, strings[45], 0);
            this.drawText(15, this.textY, new StringBuffer().append("").append(this.points).toString(), 2);
            this.textY += 24;
            this.drawFrame(this.iconSprite, 15, this.offsetY + this.textY - 2, 34);
            this.drawText(15, this.textY, new StringBuffer().append("    ").append(this.ringsCounted).toString(), 0);
            // Appending "00" shows the pickup points as 100 each without multiplying.
            this.drawText(15, this.textY, new StringBuffer().append("").append(this.ringsCounted).append("00").toString(), 2);
            this.textY += 24;
            this.drawText(15, this.textY, strings[46], 0);
            this.drawText(15, this.textY, new StringBuffer().append("").append(this.timeBonus).toString(), 2);
            this.textY += 24;
            this.addSpacing();
            this.drawText(15, this.textY, strings[47], 0);
            // The total is rebuilt from ringsCounted, so it climbs during the tally and matches
            // the saved score once the count reaches rings.
            this.drawText(15, this.textY, new StringBuffer().append("").append(this.points + this.ringsCounted * 100 + this.timeBonus).toString(), 2);
        }
        if (gameState == 26) {
            beginFrame(1);
            this.textY = 30;
            this.addSpacing();
            this.addSpacing();
            this.drawBox(144);
            if (debugTag.equals("1") || debugTag.equals("2")) {
                this.drawItem(new StringBuffer().append(strings[188]).append(strings[28]).toString());
            } else {
                this.drawItem(new StringBuffer().append(strings[1]).append(strings[28]).toString());
            }
            this.addSpacing();
            this.drawItem(strings[29]);
            this.addSpacing();
            this.addSpacing();
            this.drawScrollingLine(menuSelections[26] == 0, strings[25]);
            this.addSpacing();
            this.drawScrollingLine(menuSelections[26] == 1, strings[24]);
        }
        if (gameState == 27) {
            drawList();
        }
        if (gameState == 28) {
            beginFrame(1);
            this.textY = 30;
            this.addSpacing();
            this.addSpacing();
            this.drawBox(120);
            this.drawItem(new StringBuffer().append(strings[207]).append(strings[28]).toString());
            this.addSpacing();
            this.addSpacing();
            this.drawScrollingLine(menuSelections[28] == 0, strings[25]);
            this.addSpacing();
            this.drawScrollingLine(menuSelections[28] == 1, strings[24]);
        }
        if (gameState == 29) {
            this.fillBackground(255, 255, 255);
            try {
                // brandImage is null on the tick that leaves state 29, so the catch is what keeps
                // that draw from ending the frame.
                brandImage.draw(this.graphics, this.screenWidth >> 1, this.screenHeight >> 1, 3);
            } catch (Exception ex) {
            }
        }
        if (gameState == 31) {
            drawMenu();
        }
        if (gameState == 32) {
            if (flagSetting.equals("1")) {
                this.fillBackground(247, 0, 0);
                this.textY = 30;
                if (this.bonusSprite != null) {
                    // Anchor 17 is Graphics.HCENTER | TOP.
                    this.bonusSprite.draw(this.graphics, this.screenWidth >> 1, 10, 17);
                }
                this.addSpacing();
                this.addSpacing();
                this.addSpacing();
                this.addSpacing();
                this.addSpacing();
                this.addSpacing();
                this.addSpacing();
                this.addSpacing();
                this.addSpacing();
                this.addSpacing();
                this.drawItem(strings[0]);
                this.drawItem(strings[189]);
                this.addSpacing();
                this.addSpacing();
                this.addSpacing();
                this.drawItem(strings[185]);
                if (flagSetting.equals("1")) {
                    this.drawWrapped(strings[198]);
                } else {
                    this.addSpacing();
                    this.drawItem(strings[196]);
                    this.drawItem(strings[197]);
                }
            } else {
                this.drawList();
            }
        }
        if (gameState == 33) {
            drawList();
        }
        // The slide-in offsets shrink to two thirds each tick: 240, 160, 106, 70 and so on.
        // Integer division reaches 0 from either sign, so the slide always settles.
        scrollX = (scrollX << 1) / 3;
        scrollY = (scrollY << 1) / 3;
        offsetX = 0;
        offsetY = 0;
        int leftValue = this.leftSoftKey;
        int rightValue = this.rightSoftKey;
        // While softKeysSwapped is set, the two soft-key labels swap sides.
        if (softKeysSwapped != 0) {
            leftValue = this.rightSoftKey;
            rightValue = this.leftSoftKey;
        }
        // Values above 6 are text labels looked up through hudLabelIndex. Values 1 to 6 pick 26 by
        // 22 frames from fontSprite spaced 28 pixels apart, so value 3 starts at x 56.
        if (leftValue > 6) {
            drawText(1, screenHeight - 14 - 2, strings[hudLabelIndex[leftValue]], 0);
        } else if (leftValue > 0) {
            drawClipped(fontSprite, 1, screenHeight - 22 - 1, 26, 22, 28 * (leftValue - 1), 136);
        }
        if (rightValue > 6) {
            drawText(0, screenHeight - 14 - 2, strings[hudLabelIndex[rightValue]], 2);
        } else if (rightValue > 0) {
            drawClipped(fontSprite, screenWidth - 26 - 1, screenHeight - 22 - 1, 26, 22, 28 * (rightValue - 1), 136);
        }
        // introSoundRequested is cleared at the end of every tick. The intro's sound check reads it
        // on the next tick.
        introSoundRequested = false;
    }

    public static void repaintNow() {
        // serviceRepaints makes the paint finish before returning. instance must already be set.
        instance.repaint();
        instance.serviceRepaints();
    }

    private static Sprite makeSprite(Sprite sprite, int index) {
        // Index 0 means no sprite. Index n maps to id 0x10000+n-1.
        if (index == 0)
            return null;
        return new Sprite(0x10000 + (index - 1));
    }
    private void drawText(int x, int y, String text, int align) {
        int len = text.length();
        char ca[] = text.toCharArray();
        int width = 0;
        // Rough width at 14 px per glyph: 'I' and '!' are 2 px narrower and a space is 8 px
        // narrower. Marks add nothing.
        for (int i = 0; i < len; i++) {
            if (ca[i] < 'f')
                width += 14;
            if (ca[i] == 'I')
                width -= 2;
            if (ca[i] == '!')
                width -= 2;
            if (ca[i] == ' ')
                width -= 8;
        }

        if (align == 1) {
            x += (screenWidth - width) >> 1;
        }
        if (align == 2) {
            // Align 2 right-aligns with x as the right margin. 1 and 3 centre the text and add x.
            // 4 centres it on x.
            x = (screenWidth - 1) - x - width;
        }
        if (align == 3) {
            x = ((screenWidth - width) >> 1) + x;
        }
        if (align == 4) {
            x -= width >> 1;
        }

        x += offsetX;
        y += offsetY;
        // The left edge is kept in textX so callers can place icons or arrows beside the text.
        textX = x;
        // A newline ignores the caller's x, y and alignment. Each half is centred at textY with 24
        // px between them. Later newlines in the right half are handled by the recursion.
        for (int idx = 0; idx < len; idx++) {
            if (ca[idx] == '\n') {
                String left = "";
                String right = "";
                for (int i = 0; i < idx; i++) {
                    left = left + ca[i];
                }
                for (int i = idx + 1; i < len; i++) {
                    right = right + ca[i];
                }
                drawText(0, textY, left, 1);
                textY += 24;
                drawText(0, textY, right, 1);
                return;
            }
        }
        // Characters below 'f' are looked up in a 14x14 glyph grid of two rows. For example, 'A'
        // (65) gives 66-14=52, which is over 49 so 47, then 47-28=19, so column 19 of row 0. 'Z'
        // gives 44, which is 28 or more, so column 16 of row 1.
        for (int idx = 0; idx < len; idx++) {
            int c = ca[idx];
            if (c > 32) {
                if (c < 'f') {
                    c++;

                    c -= 14;
                    if (c > 49) {
                        c -= 5;
                    }
                    int rowOffset = 0;
                    c -= 28;
                    if (c >= 28) {
                        c -= 28;
                        rowOffset += 14;
                    }
                    graphics.setClip(x, y, 14, 14);
                    fontSprite.draw(graphics, (x - c * 14), (y - rowOffset), 20);
                } else {
                    // Characters 'f' to 'k' are marks placed over the previous glyph. They step x
                    // back 14 here and forward 14 below, so they take no advance. 'k' never moves
                    // x and is drawn below the line instead.
                    if (c != 'k') {
                        x -= 14;
                    }
                    if (c == 'f') {
                        drawClipped(fontSprite, x + 2, y - 6, 11, 6, 0x178, 0x76);
                    }
                    if (c == 'g') {
                        drawClipped(fontSprite, x + 4, y - 3, 9, 4, 0x178, 0x7c);
                    }
                    if (c == 'h') {
                        drawClipped(fontSprite, x + 4, y - 6, 8, 6, 0x178, 0x80);
                    }
                    if (c == 'i') {
                        drawClipped(fontSprite, x + 4, y - 6, 7, 7, 0x178, 0x86);
                    }
                    if (c == 'j') {
                        drawClipped(fontSprite, x + 4, y - 6, 7, 7, 0x178, 0x8d);
                    }
                    if (c == 'k') {
                        drawClipped(fontSprite, x + 5, y + 13, 6, 8, 0x178, 0x94);
                    }
                }
            }
            if (c == ' ')
                x -= 8;
            if (c != 'k')
                x += 14;
            if (ca[idx] == 'I')
                x -= 2;
        }
    }

    private int measureText(String text) {
        int len = text.length();
        char ca[] = text.toCharArray();
        int width = 0;
        for (int idx = 0; idx < len; idx++) {
            int c = ca[idx];
            if (c < 'f') {
                if (c >= 'A')
                    c -= 5;
                width += glyphWidths[c - 32];
                width++;
            }
        }
        return width << 1;
    }

    private void drawRevealText(int x, int y, String text, int align) {
        int charWidth = 0;
        int len = text.length();
        char ca[] = text.toCharArray();
        int width = 0;
        for (int idx = 0; idx < len; idx++) {
            int c = ca[idx];
            if (c < 'f') {
                // Letters are shifted down 5 before indexing glyphWidths, so 'A' uses slot 28 and
                // 'Z' slot 53. The table holds half widths and the total is doubled.
                if (c >= 'A')
                    c -= 5;
                width += glyphWidths[c - 32];
                width++;
            }
        }
        // A trailing space is not counted, so centred text is not pushed left.
        if (len > 1 && ca[len - 1] == ' ')
            width -= glyphWidths[0];
        int drawWidth = width << 1;

        if (align == 1) {
            x += (screenWidth - drawWidth) >> 1;
        }
        if (align == 2) {
            x = (screenWidth - 1) - x - drawWidth;
        }
        if (align == 3) {
            x = ((screenWidth - drawWidth) >> 1) + x;
        }
        if (align == 4) {
            x -= drawWidth >> 1;
        }

        x += offsetX;
        y += offsetY;
        for (int idx = 0; idx < len; idx++) {
            int c = ca[idx];
            if (c < 'f') {
                // glyphsDrawn counts glyphs drawn this frame across all calls. Once it reaches
                // revealLimit, drawing stops and revealPending is set. This gives the typewriter
                // reveal in drawPanels.
                if (glyphsDrawn >= revealLimit) {
                    revealPending = 1;
                    return;
                }
                if (c >= 'A')
                    c -= 5;
                charWidth = glyphWidths[c - 32] << 1;
                // glyphOffsets starts at '*': the codes below it that the remap leaves, such as
                // '%' or '&', take their width and draw nothing, as the space does.
                if (c >= '*') {
                    graphics.setClip(x + 2, y + 2, charWidth, 16);
                    // Each glyph is drawn twice: a copy offset by 2 px from another sprite row,
                    // then the main glyph on top.
                    fontSprite.draw(graphics, (x + 2 - (glyphOffsets[c - 42] << 1)), (y + 2 - 159), 20);

                    graphics.setClip(x, y, charWidth, 16);
                    fontSprite.draw(graphics, (x - (glyphOffsets[c - 42] << 1)), (y - 30), 20);
                }
                charWidth += 2;
                glyphsDrawn++;
            } else {
                // A mark steps back by the previous glyph's advance, its width plus 2.
                if (c != 'k')
                    x -= charWidth;
                if (c == 'f') {
                    drawClipped(fontSprite, x + 2, y - 4 + 2, 9, 4, 0x186, 0x7d);
                    drawClipped(fontSprite, x, y - 4, 9, 4, 0x196, 0);
                }
                if (c == 'g') {
                    drawClipped(fontSprite, x + 1 + 2, y - 2 + 2, 6, 2, 0x186, 0x82);
                    drawClipped(fontSprite, x + 1, y - 2, 6, 2, 0x196, 5);
                }
                if (c == 'h') {
                    drawClipped(fontSprite, x + 2, y - 4 + 2, 6, 4, 0x186, 0x85);
                    drawClipped(fontSprite, x, y - 4, 6, 4, 0x196, 8);
                }
                if (c == 'i') {
                    drawClipped(fontSprite, x + 2, y - 5 + 2, 5, 5, 0x186, 0x8a);
                    drawClipped(fontSprite, x, y - 5, 5, 5, 0x196, 0xd);
                }
                if (c == 'j') {
                    drawClipped(fontSprite, x + 2, y - 5 + 2, 5, 5, 0x186, 0x90);
                    drawClipped(fontSprite, x, y - 5, 5, 5, 0x196, 0x13);
                }
                if (c == 'k') {
                    drawClipped(fontSprite, x + 2 + 2, y + 14 + 2, 4, 6, 0x186, 0x96);
                    drawClipped(fontSprite, x + 2, y + 14, 4, 6, 0x196, 0x19);
                }
            }
            if (c != 'k')
                x += charWidth;
        }
    }

    private void drawHeading(String text) {
        int glyphHeight = 22;
        int len = text.length();
        char ca[] = text.toCharArray();
        int width = 0;
        for (int cch = 0; cch < len; cch++) {
            int c = ca[cch];
            if (c < 'f') {
                // Shifts fold the character set into charWidths. For example, 'A' becomes
                // 65-7-4-10=44, slot 12. '0' becomes 48-4-10=34, slot 2.
                if (c >= '_')
                    c -= 4;
                if (c >= 'A')
                    c -= 7;
                if (c >= '0')
                    c -= 4;
                if (c >= '+')
                    c -= 10;
                width += BaseCanvas.charWidths[c - 32];
                width++;
            }
        }
        cursorX = (screenWidth - width) >> 1;
        // the advance carries over from the previous character
        int advance = 0;
        for (int cch = 0; cch < len; cch++) {
            int c = ca[cch];
            if (c == '.') {
                drawClipped(fontSprite, cursorX, textY + glyphHeight - 7, 7, 7, 0xf2, 0x55);
            } else if (c < 'f') {
                int sheetY = 48;
                // Letters from 'N' onward sit on a second sprite row, 22 px lower. This is tested
                // before c is shifted.
                if (c >= 'N') {
                    sheetY += 22;
                }
                if (c >= '_')
                    c -= 4;
                if (c >= 'A')
                    c -= 7;
                if (c >= '0')
                    c -= 4;
                if (c >= '+')
                    c -= 10;
                advance = BaseCanvas.charWidths[c - 32];
                if (c > 32) {
                    graphics.setClip(cursorX, textY, advance, glyphHeight);
                    fontSprite.draw(graphics, (cursorX - BaseCanvas.charOffsets[c - 33]), (textY - sheetY), 20);
                }
                advance++;
            } else {
                if (c != 'k')
                    cursorX -= advance;
                if (c == 'f')
                    drawClipped(fontSprite, cursorX, textY - 7, 17, 8, 0x167, 0x67);
                if (c == 'g')
                    drawClipped(fontSprite, cursorX, textY - 7, 14, 6, 0x167, 0x6f);
                if (c == 'h')
                    drawClipped(fontSprite, cursorX + 1, textY - 7, 13, 8, 0x167, 0x75);
                if (c == 'i')
                    drawClipped(fontSprite, cursorX + 2, textY - 7, 10, 10, 0x167, 0x7d);
                if (c == 'j')
                    drawClipped(fontSprite, cursorX + 3, textY - 7, 10, 10, 0x167, 0x87);
                if (c == 'k')
                    drawClipped(fontSprite, cursorX + 4, textY + 19, 9, 11, 0x167, 0x91);
            }
            if (c != 'k')
                cursorX += advance;
        }
        // The heading always draws at textY, then moves it down one 24 px line.
        textY += 24;
    }

    private void fillBackground(int r, int g, int b) {
        graphics.setColor(r, g, b);
        // The clip is reset to the whole screen because glyph drawing leaves a small clip behind.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void beginFrame(int mode) {
        frameCounter++;

        if (gameState == 5) {
            fillBackground(16, 52, 123);
        } else {
            fillBackground(66, 150, 253);
        }
        if (mode == 1) {
            emblem.draw(graphics, screenWidth >> 1, screenHeight >> 1, 3);
            textY = 10;
        }
        // textY always starts at 40, whatever the mode.
        textY = 10;
        textY += 30;
    }

    private void drawProgressBar(int progress) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 100);
        // The track is 112 px wide with a 110 px inner bar, so progress runs from 0 to 110 px.
        graphics.fillRect((screenWidth >> 1) - 55, screenHeight - 5, 112, 4);
        graphics.setColor(63, 40, 127);
        graphics.fillRect((screenWidth >> 1) - 54, screenHeight - 4, 110, 2);
        graphics.setColor(239, 144, 16);
        graphics.fillRect((screenWidth >> 1) - 54, screenHeight - 4, progress, 2);
    }

    private void drawScrollingLine(boolean selected, String text) {
        scrollOffset = 0;
        int limit = ((screenWidth - 14) - 14);
        if ((text.length() * 14) > limit) {
            // max is how many characters must be hidden. For example, a limit of 148 px fits 10
            // glyphs, so a 13-character text gives max 3.
            int max = text.length() - (limit / 14);
            if (selected) {
                // slide the visible window back and forth over the text
                int sweep = marqueeStep / (max + 2);
                // A sweep lasts max+2 ticks and startChar is clamped to 0..max, so it pauses on the
                // first position. With max 3 this gives 0,0,1,2,3. Odd sweeps run it backwards:
                // 3,3,2,1,0.
                int startChar = (marqueeStep % (max + 2)) - 1;
                if (startChar < 0)
                    startChar = 0;
                if (startChar > max)
                    startChar = max;
                if ((sweep & 1) == 1)
                    startChar = max - startChar;
                System.out.println("tp:" + startChar + ", max:" + max);
                text = text.substring(startChar, text.length() - max + startChar);
            } else {
                // Cut so that text plus ".." is len-max characters, the same count that fits when
                // scrolling.
                text = text.substring(0, text.length() - max - 2) + "..";
            }
        }

        if (selected) {
            drawText(0, textY, text, 1);
            int frame = arrowPhase & 3;
            frame += 113;
            drawFrame(fontSprite, textX - 14 - (super.frameRects[frame << 2] >> 1) + 5, offsetY + textY - 1, frame);
        } else {
            drawText(0, textY, text, 1);
        }

        textY += 24;
    }

    private void drawItem(String text) {
        drawText(0, textY, text, 1);
        textY += 24;
    }

    private void addSpacing() {
        textY += 6;
    }

    private void drawBox(int height) {
        // centred using the previous box height
        textY = ((screenHeight - 14) - boxHeight) >> 1;

        boxHeight = height;
        int x = 2 + offsetX;
        int y = offsetY + textY;
        y = y - 6;

        int w = (screenWidth - 4) - 10;
        int topHeight = 33;
        // boxHeight now holds only the body height, height-30, between the 33 px top strip and the
        // 10 px bottom strip. The next call centres on this value.
        boxHeight -= 38;
        int edgeSize = 10;
        y = y - 3;
        boxHeight = boxHeight + 8;

        graphics.setColor(186, 177, 80);
        graphics.fillRect(x + 10, y + 33, w, boxHeight);

        // up
        drawClipped(fontSprite, x, y, w, topHeight, 0, 0x5c);
        // right
        drawClipped(fontSprite, x + w, y, edgeSize, 33, 0x15b, 0x5c);

        // The side sprite is 104 px tall, so the body's sides are tiled in up to three pieces. For
        // example, drawBox(198) gives a 168 px body, drawn as 104 plus 65. Bodies of 312 px or
        // more get no sides.
        if (boxHeight < 104) {
            drawClipped(fontSprite, x, y + 33, 10, boxHeight, 0x197, 0x46);
            drawClipped(fontSprite, x + w, y + 33, edgeSize, boxHeight, 0x197, 0x46);
        } else if (boxHeight < 208) {
            drawClipped(fontSprite, x, y + 33, 10, 104, 0x197, 0x46);
            drawClipped(fontSprite, x + w, y + 33, edgeSize, 104, 0x197, 0x46);

            extraHeight = boxHeight - 104;
            drawClipped(fontSprite, x, y + topHeight + 104, 10, extraHeight + 1, 0x197, 0x46);
            drawClipped(fontSprite, x + w, y + topHeight + 104, edgeSize, extraHeight + 1, 0x197, 0x46);
        } else if (boxHeight < 312) {
            drawClipped(fontSprite, x, y + 33, 10, 104, 0x197, 0x46);
            drawClipped(fontSprite, x + w, y + 33, edgeSize, 104, 0x197, 0x46);

            drawClipped(fontSprite, x, y + topHeight + 104, 10, 104, 0x197, 0x46);
            drawClipped(fontSprite, x + w, y + topHeight + 104, edgeSize, 104, 0x197, 0x46);
            extraHeight = boxHeight - 208;
            drawClipped(fontSprite, x, y + topHeight + 208, 10, extraHeight + 2, 0x197, 0x46);
            drawClipped(fontSprite, x + w, y + topHeight + 208, edgeSize, extraHeight + 2, 0x197, 0x46);
        }

        // down
        drawClipped(fontSprite, x, y + topHeight + boxHeight, w, edgeSize, 0, 0x7e);
        drawClipped(fontSprite, x + w, y + topHeight + boxHeight, edgeSize, edgeSize, 0x15b, 0x7e);
    }

    private void drawPanels() {
        beginFrame(0);

        // beginFrame already advanced frameCounter, so here it moves by two per frame and bit 4
        // toggles twice as fast.
        frameCounter++;

        panelTop = 206;
        textY = panelTop + 11;

        // Each layout takes five entries in storyLayouts, and the first three are the panel kinds
        // for A, B and C. Kind 0 draws nothing.
        int typeIdx = layoutIndex * 5;
        graphics.setClip(0, 0, screenWidth, screenHeight);

        drawPanel(storySpriteA, storyLayouts[typeIdx]);
        drawPanel(storySpriteB, storyLayouts[typeIdx + 1]);
        drawPanel(storySpriteC, storyLayouts[typeIdx + 2]);

        panelHeight = screenHeight - panelTop;
        graphics.setColor(16, 52, 123);
        graphics.fillRect(0, panelTop, screenWidth, panelHeight);
        panelHeight -= 24;

        // This is how many 20 px text lines fit. For example, screenHeight 320 gives panelHeight
        // 90, so (90-22)/20 = 3 lines. textLines[cursor + firstVisibleLine] must stay below 50.
        visibleLines = (panelHeight - 22) / 20;
        graphics.setColor(0xff, 155, 0);
        graphics.fillRect(1, panelTop + 1, screenWidth - 2, panelHeight - 2);
        // A light top-left and dark bottom-right outer frame around a reversed inner frame gives a
        // raised rim around a sunken area.
        drawFrame(1, panelTop + 1, screenWidth - 2, panelHeight - 2, 0xff, 0xff, 150, 209, 125, 0);
        drawFrame(7, panelTop + 1 + 6, screenWidth - 2 - 12, panelHeight - 2 - 12, 0xd1, 125, 0, 255, 0xff, 150);

        if ((frameCounter & 4) == 0) {
            if (firstVisibleLine > 0)
                drawClipped(fontSprite, (screenWidth - 10) >> 1, panelTop + 1, 9, 5, 0, 0);
            if (firstVisibleLine + visibleLines <= lastLineIndex)
                drawClipped(fontSprite, (screenWidth - 10) >> 1, ((panelTop + panelHeight) - 5) - 1, 9, 5, 0, 4);
        }

        glyphsDrawn = 0;
        revealPending = 0;
        for (cursor = 0; cursor < visibleLines; cursor++) {
            drawRevealText(9, textY, textLines[cursor + firstVisibleLine], 0);
            textY += 20;
        }

        // One more glyph is revealed each frame. The cap stops the count growing without end.
        if (revealLimit < 9999)
            revealLimit++;
    }

    private void drawPanel(Sprite sprite, int kind) {
        if (kind == 0)
            return;

        byte type = panelKinds[kind];

        if (type == 0)
            sprite.draw(graphics, 0, 0, 20);
        if (type == 1)
            sprite.draw(graphics, 4, panelTop, 36);
        if (type == 2)
            sprite.draw(graphics, screenWidth - 4, panelTop, 40);
        if (type == 3)
            sprite.draw(graphics, screenWidth / 2, panelTop / 2, 3);
        if (type == 4)
            sprite.draw(graphics, screenWidth / 2, screenHeight / 2, 3);
    }

    private void drawRecords() {
        beginFrame(1);
        textY = 30;
        drawBox(198);
        drawItem(strings[54]);
        addSpacing();
        if ((frameCounter & 4) == 0) {
            cursorX += offsetX;
            if (recordsZone > 0)
                drawClipped(fontSprite, offsetX + ((screenWidth - 10) >> 1), offsetY + textY - 6, 9, 5, 0, 0);
            // saveData keeps three bytes per recordsZone from offset 10, one per column. The down
            // arrow shows when the entry 3 ahead is non-zero, and the right arrow when the next
            // column is non-zero.
            if (recordsZone < 6 && saveData[10 + recordsZone * 3 + menuColumn + 3] != 0)
                drawClipped(fontSprite, offsetX + ((screenWidth - 10) >> 1), (offsetY + textY + 198) - 42, 9, 5, 0, 4);
            if (menuColumn > 0)
                drawClipped(fontSprite, offsetX + 25, offsetY + textY + 60, 5, 9, 0, 0);
            if (menuColumn < 2 && saveData[10 + recordsZone * 3 + menuColumn + 1] != 0)
                drawClipped(fontSprite, (offsetX + screenWidth) - 30, offsetY + textY + 60, 5, 9, 4, 0);
        }
        addSpacing();
        drawItem(strings[61 + recordsZone]);
        drawItem(strings[34]);
        drawItem("ACT " + (menuColumn + 1));
        addSpacing();
        for (int rank = 0; rank < 3; rank++) {
            int slot = (recordsZone * 9) + (menuColumn * 3) + rank;
            // The score in highScoreSlot blinks, hidden while bit 4 of frameCounter is set. Slots
            // run nine per recordsZone and three per column.
            if ((highScoreSlot != slot) || ((frameCounter & 4) == 0)) {
                int score = readScore(menuColumn + recordsZone * 3, rank);
                if (score < 0)
                    score = -score;
                // The leading spaces leave room for the 22 px icon drawn at textX.
                drawText(0, textY, "     " + score, 1);
                drawClipped(fontSprite, textX, offsetY + textY - 4, 22, 22, 0xa8 + (rank * 22), 0x88);
            }
            textY += 24;
        }
    }

    private void drawList() {
        boxHeight = 0;
        // State 33 uses nearly the full screen with no box or title. Other states cap the box body
        // at 205.
        if (gameState == 33) {
            beginFrame(0);
            boxHeight = screenHeight - 10;
        } else {
            beginFrame(1);
            boxHeight = screenHeight - 40;
        }
        textY = 20;
        boxHeight -= 23;

        if (gameState != 33 && boxHeight > 205)
            boxHeight = 205;

        if (gameState != 33) {
            drawBox(boxHeight);
            drawItem(strings[dialogType]);
        }

        addSpacing();

        visibleLines = (boxHeight - 35) / 20;

        if ((offsetY == 0) && (offsetY == 0) && ((frameCounter & 4) == 0)) {
            if (firstVisibleLine > 0)
                drawClipped(fontSprite, (screenWidth - 10) >> 1, textY - 6, 9, 5, 0, 0);
            if (firstVisibleLine + visibleLines <= lastLineIndex)
                drawClipped(fontSprite, (screenWidth - 10) >> 1, (textY + boxHeight) - 11, 9, 5, 0, 4);
        }

        textY += 6;
        glyphsDrawn = 0;
        // The list shows all text at once, with no reveal.
        revealLimit = 9999;

        for (cursor = 0; cursor < visibleLines; cursor++) {
            drawRevealText(30, textY, textLines[cursor + firstVisibleLine], 0);
            textY += 20;
        }
    }

    private void drawMenu() {
        String opts[] = new String[]{strings[193], strings[194], strings[195]};
        if (!flagSetting.equals("1")) {
            beginFrame(1);
            textY = 30;
            addSpacing();
            addSpacing();
            drawBox(120);
            drawItem(strings[178]);
            addSpacing();
            addSpacing();
            drawItem("" + 60);
            for (int i = 0; i < opts.length; i++) {
                // "60" is always drawn above the options, so an option equal to it is skipped to
                // avoid listing it twice.
                if (opts[i].equals("60"))
                    continue;
                drawItem(opts[i]);
            }
            return;
        }
        fillBackground(0xf7, 0, 0);
        textY = 30;
        if (bonusSprite != null)
            bonusSprite.draw(graphics, screenWidth >> 1, 10, 17);
        addSpacing();
        addSpacing();
        addSpacing();
        addSpacing();
        addSpacing();
        addSpacing();
        addSpacing();
        addSpacing();
        addSpacing();
        addSpacing();
        drawItem(strings[0]);
        drawItem(strings[178]);
        addSpacing();
        addSpacing();
        addSpacing();
        addSpacing();
        addSpacing();
        {
            for (int i = 0; i < opts.length; i++) {
                if (opts[i].equals("60")) {
                    drawItem("" + 60);
                    continue;
                }
                drawItem(opts[i]);
            }
        }
    }

    private void drawWrapped(String text) {
        String word = "";
        int breakIndex = 0;
        String fittedLine = "";
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            word = word + ch;
            if ((ch == ' ') || (ch == '\n')) {
                fittedLine = word.trim();
                breakIndex = index;
            }
            // Greedy wrap at 14 px per character. On overflow the text up to the last space is
            // drawn and scanning restarts after that space. A line with no word before a space is
            // cut before the character that overflows.
            if (((word.length() * 14) > (getWidth() - 10))) {
                if (fittedLine.length() == 0) {
                    fittedLine = word.substring(0, word.length() - 1);
                    breakIndex = index - 1;
                }
                index = breakIndex;
                drawItem(fittedLine);
                word = "";
                fittedLine = "";
            }
        }
        drawItem(word);
    }

    /**
     * The lines lie just outside the rectangle: the top and left in the first colour, the bottom
     * and right in the second.
     */
    private void drawFrame(int x, int y, int width, int height, int tr, int tg, int tb, int br, int bg, int bb) {
        graphics.setColor(tr, tg, tb);
        graphics.drawLine(x, y - 1, (x + width) - 1, y - 1);
        graphics.drawLine(x - 1, y, x - 1, (y + height) - 1);
        graphics.setColor(br, bg, bb);
        graphics.drawLine(x, y + height, (x + width) - 1, y + height);
        graphics.drawLine(x + width, y, x + width, (y + height) - 1);
    }

    /**
     * Draws the level list. It has six rows, or seven once isComplete is 1 or saveData[5] is 1.
     * Row m keeps three progress bytes at saveData[10 + m * 3 .. 12 + m * 3]: 0 means not done, 2
     * means achieved. Example: row 2 uses bytes 16, 17 and 18.
     */
    private void drawWorldMap() {
        offsetY = 0;
        offsetX = 0;
        beginFrame(0);
        textY -= 15;

        boolean showFinalRow = false;

        if (isComplete == 1 || saveData[5] == 1) {
            showFinalRow = true;
        }
        if (showFinalRow) {
            // With seven rows the list starts at textY 0 (10 then minus 10) so it fits. Otherwise
            // it continues from the caller's textY less 25.
            textY = (10);
        }
        textY -= 10;

        {
            {
                {
                    textY -= 4;
                    drawHeading(strings[60]);
                    textY += 4;
                    textY += 10;
                    // Centres the 240-wide list and lifts it by 10. It is undone by the matching
                    // translate after the loop.
                    graphics.translate((screenWidth - 240) >> 1, -10);
                    glyphsDrawn = (0);
                    revealLimit = (9999);
                    {
                        for (int m = 0; m < (showFinalRow ? 7 : 6); m++) {
                            // Rows alternate between two image bands to form stripes.
                            int bandY = ((m & 1) == 0) ? 34 : 0;
                            drawClipped(worldMapSprite, 0, textY, 240, 34, 0, bandY);
                            // The cursor highlight blinks, visible while bit 1 of frameCounter is
                            // clear.
                            if (m == selectRow
                                    && (frameCounter & 0x2) == 0) {
                                if (selectColumn == 0) {
                                    drawClipped(worldMapSprite, 32, textY, 54, 34, 0, bandY + 0x88);
                                }
                                if (selectColumn == 1) {
                                    drawClipped(worldMapSprite, 71, textY, 76, 34, 54, bandY + 0x88);
                                }
                                if (selectColumn == 2) {
                                    drawClipped(worldMapSprite, 132, textY, 54, 34, 130, bandY + 0x88);
                                }
                            }

                            if (saveData[10 + m * 3] == 0) {
                                // The level is not cleared.
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                if (bandY == 0) {
                                    graphics.setColor(33, 85, 189);
                                } else {
                                    graphics.setColor(16, 69, 156);
                                }
                                drawClipped(worldMapSprite, 0, textY, 240, 34, 0, bandY + 0x108);
                                drawClipped(worldMapSprite, 70, textY, 77, 34, 0, bandY + 0x44);
                                drawClipped(worldMapSprite, 131, textY, 55, 34, 77, bandY + 0x44);
                            } else {
                                // Builds a bitmask of achieved goals: first byte is 1, second 2,
                                // third 4. Example: bytes 2, 0, 2 give 5, so the first and third
                                // medals show in colour.
                                int goalMask = 0;

                                if (saveData[10 + m * 3] == 2)
                                    goalMask++;
                                if (saveData[10 + m * 3 + 1] == 2)
                                    goalMask += 2;
                                if (saveData[10 + m * 3 + 2] == 2)
                                    goalMask += 4;

                                {
                                    if (saveData[10 + m * 3 + 1] == 0) {
                                        // The second goal is not achieved: it is masked.
                                        drawClipped(worldMapSprite, 70, textY, 77, 34, 0, bandY + 0x44);
                                    }
                                    if (saveData[10 + m * 3 + 2] == 0) {
                                        // The third goal is not achieved: it is masked.
                                        drawClipped(worldMapSprite, 131, textY, 56, 34, 77, bandY + 0x44);
                                    }

                                    drawClipped(worldMapSprite, 3, textY + 5, 24, 24, 184, 68 + m * 24);

                                    // 7 means all three goals are achieved, and one combined
                                    // trophy replaces the medals.
                                    if (goalMask == 7) {
                                        drawClipped(worldMapSprite, 196, textY + 3, 36, 28, 208, 68 + m * 28);

                                        // Sparkle appears when the low 8 bits of a random int are
                                        // zero, about once in 256 frames.
                                        if ((random.nextInt() & 0xff) == 0) {
                                            drawClipped(worldMapSprite, 193, textY - 2, 17, 17, 0x85, 0x44);
                                        }

                                    } else {
                                        if ((goalMask & 0x1) != 0) {
                                            drawClipped(worldMapSprite, 189, textY + 3, 18, 28, 244, 68 + m
                                                    * 28);
                                        } else {
                                            drawClipped(worldMapSprite, 189, textY + 3, 18, 28, 240, 0);
                                        }
                                        if ((goalMask & 0x2) != 0) {
                                            drawClipped(worldMapSprite, 205, textY + 3, 16, 28, 262, 68 + m
                                                    * 28);
                                        } else {
                                            drawClipped(worldMapSprite, 205, textY + 3, 16, 28, 258, 0);
                                        }
                                        if ((goalMask & 0x4) != 0) {
                                            drawClipped(worldMapSprite, 219, textY + 3, 18, 28, 278, 68 + m
                                                    * 28);
                                        } else {
                                            drawClipped(worldMapSprite, 219, textY + 3, 18, 28, 274, 0);
                                        }
                                    }

                                    // Row names are strings[61 + m]. drawClearBanner uses the same
                                    // range for worldIndex, so a seventh row needs strings[67].
                                    drawRevealText(0x6d, textY + 8,
                                            (strings[m + 61] + " " + strings[34]),
                                            4);
                                }
                            }
                            textY += 34;
                        }

                    }
                    graphics.translate(-((screenWidth - 240) >> 1), 10);
                }
            }
        }
    }

    /**
     * Two-slot queue for overlays that must appear in front of the player. The first call fills
     * the main slot. Every later call in the same frame overwrites the alternate slot, so a third
     * call replaces the second. Both slots are reset to -1 at the start of each scene paint.
     */
    private void queueDraw(int icon, int x, int y) {
        if (pendingIcon == -1) {
            pendingIcon = icon;
            pendingX = x;
            pendingY = y;
        } else {
            pendingIconAlt = icon;
            pendingXAlt = x;
            pendingYAlt = y;
        }
    }

    /**
     * Paints one frame and advances frameCounter. Some sprite counters and messageTimer also
     * change during painting.
     */
    private void paintScene() {
        offsetX = 0;
        offsetY = 0;
        frameCounter++;

        // Vertical scroll in pixels. Theme 1 scrolls at half speed and theme 5 at one sixteenth.
        // Example: cameraY 256 with screenHeight 320 gives 320, 160 or 20.
        scrollDistance = (cameraY * screenHeight) >> 8;

        if (themeIndex == 1) {
            scrollDistance = (cameraY * screenHeight) >> 9;
        }
        if (themeIndex == 5) {
            scrollDistance = (cameraY * screenHeight) >> 12;
        }

        // Cloud strips repeat every 128 pixels, so only the remainder matters. Four strips of 128
        // pixels (drawn below) cover the 320-pixel play area from any starting offset between -127
        // and 0.
        scrollRowY = -(scrollDistance % 128);
        // Splits the scroll into a 64-pixel tile row and an offset inside that row. Example:
        // scrollDistance 200 (map height above 200) gives row 3, remainder 200 - 192 = 8, so
        // drawing starts at y -8 and tileIndex becomes 12.
        tileRowOffset = (scrollDistance) % BaseCanvas.mapHeights[themeIndex];
        tileIndex = (tileRowOffset) >> 6;
        tileRowOffset = (tileRowOffset) - ((tileIndex) << 6);
        tileRowOffset = -tileRowOffset;
        // tileMap holds four entries per tile row, so the row number is multiplied by 4.
        tileIndex = (tileIndex) << 2;

        if (themeIndex == 5) {
            for (loopIndex = 0; loopIndex < 6; loopIndex++) {
                graphics.setClip(0,
                        tileRowOffset,
                        screenWidth,
                        64);
                {
                    for (tileX = 0, cursor = 0; cursor < 4; cursor++) {
                        tileSprite.draw(graphics,
                                tileX, tileRowOffset - ((tileMap[tileIndex]) << 6), 20);
                        tileIndex++;
                        tileX += 72;
                    }
                    // Fifth tile at x 288 reuses the third entry of this row instead of reading a
                    // fifth one, so the stride stays four.
                    tileSprite.draw(graphics,
                            tileX, tileRowOffset - ((tileMap[tileIndex - 2]) << 6), 20);
                }
                tileRowOffset += 64;
            }

            graphics.setClip(0, 0, screenWidth,
                    320);
            // In theme 5 this image is drawn only for worldIndex 5. It sits at the bottom of the
            // 320-pixel area and moves up as cameraY nears distanceGoal.
            if (worldIndex == 5) {
                backdropSprite.draw(graphics, 0,
                        (screenHeight - 320)
                                + (((distanceGoal - cameraY)) >> 3),
                        20);
            }
        } else {
            graphics.setClip(0, 0, screenWidth,
                    320);

            if (themeIndex == 1) {
                graphics.setColor(63, 137, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                // Bottom-aligned to the play area, and it drifts up by 1/32 of the remaining
                // distance to distanceGoal.
                cloudSprite.draw(graphics, 0,
                        (320 - cloudSprite.height)
                                + (((distanceGoal - cameraY)) >> 5),
                        20);

                for (loopIndex = 0; loopIndex < 6; loopIndex++) {
                    graphics.setClip(0,
                            tileRowOffset,
                            screenWidth,
                            64);
                    {
                        for (tileX = 0, cursor = 0; cursor < 4; cursor++) {
                            tileSprite.draw(graphics,
                                    tileX, tileRowOffset - ((tileMap[tileIndex]) << 6), 20);
                            tileIndex++;
                            tileX += 88;
                        }
                    }
                    tileRowOffset += 64;
                }
            } else {
                backdropSprite.draw(graphics, 0, 0, 20);

                {
                    for (cloudIndex = 0; cloudIndex < 4; cloudIndex++) {
                        cloudSprite.draw(graphics, 40,
                                scrollRowY,
                                20);
                        scrollRowY += 128;
                    }

                    for (loopIndex = 0; loopIndex < 6; loopIndex++) {
                        graphics.setClip(0,
                                tileRowOffset,
                                screenWidth,
                                64);
                        {
                            for (tileX = 72, cursor = 0; cursor < 3; cursor++) {
                                tileSprite.draw(graphics,
                                        tileX, tileRowOffset - ((tileMap[tileIndex]) << 6), 20);
                                tileIndex++;
                                tileX += 72;
                            }
                            tileSprite.draw(graphics,
                                    tileX, tileRowOffset - ((tileMap[tileIndex - 2]) << 6), 20);
                            // Skips the fourth entry of this row, so every row still uses four
                            // tileMap entries like the other themes. Without it the
                            // following rows would read the wrong heights.
                            tileIndex++;
                        }
                        tileRowOffset += 64;
                    }

                }
            }
        }

        // Offset that centres the 240-wide play area. The same value is subtracted again further
        // down, and the two translations must stay paired.
        final int centerShift = (getWidth() - 240) >> 1;

        // Centres the 240-wide picture.
        graphics.translate(centerShift, 0);
        {

            // Sprite coordinates are in 128 units and are scaled with screenWidth and
            // screenHeight, so both are forced to 240x320 while sprites draw. They must be
            // restored (after the queued overlays) before any full-screen drawing. Example:
            // spriteBaseX 64 gives 64 * 240 >> 7 = 120 pixels.
            screenWidth = 240;
            screenHeight = 320;

            // Resetting here empties the queue each frame. Without it, overlays from earlier
            // frames would keep being drawn.
            pendingIcon = -1;
            pendingIconAlt = -1;

            for (cursor = 0; cursor < spriteCount; cursor++) {
                spriteKind = spriteType[cursor];

                // A negative type marks an empty slot.
                if (spriteKind > -1) {
                    relY = spriteWorldY[cursor] - cameraY;
                    // Only sprites from 15 units above to 127 units below cameraY are drawn.
                    if (relY < 128 && relY > -16) {
                        spriteX = spriteBaseX[cursor];

                        switch (spriteKind) {
                            case 3:
                                if (spriteState[cursor] == 0) {
                                    spriteFrame = (frameCounter >> 1) & 3;
                                    spriteFrame += 6;
                                    drawTopCentered(iconSprite,
                                            spriteX, relY, spriteFrame);
                                } else {
                                    drawScaled(iconSprite,
                                            spriteX, relY, 28 + (spriteState[cursor] >> 2));
                                }

                                break;
                            case 10:
                                drawScaled(iconSprite,
                                        spriteX, relY, 28 + (spriteState[cursor] >> 2));
                                break;
                            case 18:
                                // This counter advances inside painting, so the animation only
                                // runs while the sprite is on screen. The byte may wrap negative,
                                // but & 3 still keeps frames 6..9.
                                spriteDirection[cursor]++;
                                spriteFrame = (spriteDirection[cursor] >> 1) & 3;
                                spriteFrame += 6;
                                drawScaled(iconSprite,
                                        spriteX, relY, spriteFrame);
                                break;
                            case 19:
                                drawScaled(iconSprite,
                                        spriteX, relY, 45 + (spriteState[cursor] >> 1));
                                break;
                            case 22:
                                spriteFrame = spriteDirection[cursor] + 88;

                                drawScaled(iconSprite,
                                        spriteX, relY, spriteFrame);

                                break;
                            case 21:
                                drawScaled(iconSprite,
                                        spriteX, relY, 82 + (spriteState[cursor] >> 1));
                                break;
                            case 14: {
                                // The cannon and its aiming line.
                                int linkIndex = cursor + 1;
                                int lift = 0;
                                if (spriteType[linkIndex] != 0) {
                                    linkIndex++;
                                }
                                if (spriteState[linkIndex] > 0) {
                                    lift = 4;
                                }
                                drawBottomCentered(playerSprite, spriteX + 4, relY + 8 + lift, 42);
                                // Only the low 4 bits select the aim direction. Values above 15
                                // make the tip blink (below).
                                int angle = spriteFrameCounter[cursor] & 0xf;
                                int aimX = spriteBaseX[cursor] * screenWidth >> 7;
                                int aimY = (spriteWorldY[cursor] + lift - cameraY) * screenHeight >> 7;
                                aimX += 7;
                                aimY -= 6;
                                // sineTable is read at angle and angle + 4, so it needs at least
                                // 20 entries. Entries are scaled by 17 and shifted by 8: an entry
                                // of 256 gives a 17-pixel line. dy is subtracted because screen y
                                // grows downward.
                                int dx = 17 * sineTable[angle] >> 8;
                                int dy = 17 * sineTable[angle + 4] >> 8;
                                graphics.setClip(0, 0, screenWidth, 320);
                                graphics.setColor(132, 132, 132);
                                // Two grey lines offset by one pixel are drawn first as a shadow,
                                // then the light line on top. Reversing the order hides the
                                // highlight.
                                graphics.drawLine(aimX + 1, aimY, aimX + 1 + dx, aimY - dy);
                                graphics.drawLine(aimX, aimY + 1, aimX + dx, aimY + 1 - dy);
                                graphics.setColor(214, 214, 214);
                                graphics.drawLine(aimX, aimY, aimX + dx, aimY - dy);
                                int tipFrame = 40;
                                if (spriteFrameCounter[cursor] > 15 && (frameCounter & 4) == 0) {
                                    tipFrame = 41;
                                }
                                drawFrame(playerSprite, aimX + dx - 4, aimY - dy - 5, tipFrame);
                                break;
                            }
                            case 13:
                            case 1:
                                spriteX += spriteFrameCounter[cursor];

                                if (spriteState[cursor] >= 4) {
                                    int attackFrame = spriteState[cursor];

                                    // Attack frames start at state 4. States 4..7 show frame 26,
                                    // 8..11 show frame 27, and so on.
                                    attackFrame -= 4;
                                    attackFrame = attackFrame >> 2;
                                    attackFrame += 26;
                                    drawScaled(themeSprite,
                                            spriteX, relY, attackFrame);
                                } else {
                                    int frm = 1;

                                    if (spriteState[cursor] == 0) {
                                        frm = 1;
                                    } else if (spriteState[cursor] <= 2) {
                                        frm = 1;

                                        relY += 4;
                                    } else {
                                        frm = 1;
                                    }
                                    drawScaled(themeSprite,
                                            spriteX, relY, frm);
                                }

                                break;
                            case 2:
                            case 12:
                                if (spriteState[cursor] > 0) {
                                    relY += 4;
                                }

                                spriteX += spriteFrameCounter[cursor];
                                drawScaled(themeSprite,
                                        spriteX, relY, 2);
                                break;
                            case 4:
                            case 11:
                                spriteX += spriteFrameCounter[cursor];

                                if (spriteState[cursor] > 0) {
                                    if (spriteState[cursor] > 4) {
                                        relY += 4;
                                        drawScaled(iconSprite,
                                                spriteX, relY, 51);
                                    } else {
                                        relY -= 2;
                                        drawScaled(iconSprite,
                                                spriteX, relY, 10);
                                    }
                                } else {
                                    drawScaled(iconSprite,
                                            spriteX, relY, 13);
                                }
                                break;
                            case 5:
                                spriteFrame = spriteState[cursor] >> 2;
                                if (spriteFrame == 0) {
                                    drawTopCentered(playerSprite,
                                            spriteX, relY, 11);
                                    // When the player is within 16 units above or 24 below this
                                    // object, its top part is queued so it is drawn after the
                                    // player. Otherwise it is drawn now.
                                    heightDelta = playerY - spriteWorldY[cursor];

                                    if ((heightDelta < 24) && (heightDelta > -16)) {
                                        queueDraw(52, spriteX, relY + 2);
                                    } else {
                                        drawTopCentered(playerSprite,
                                                spriteX, relY + 2, 52);
                                    }
                                }
                                if (spriteFrame == 1) {
                                    drawTopCentered(playerSprite,
                                            spriteX, relY, 53);
                                }
                                if (spriteFrame == 2) {
                                    drawTopCentered(playerSprite,
                                            spriteX, relY, 54);
                                }
                                break;
                            case 6:
                                spriteFrame = spriteState[cursor] >> 2;
                                if (spriteFrame == 0) {
                                    drawTopCentered(playerSprite,
                                            spriteX, relY, 12);
                                    heightDelta = playerY - spriteWorldY[cursor];
                                    if ((heightDelta < 24) && (heightDelta > -16)) {
                                        queueDraw(55, spriteX, relY + 2);
                                    } else {
                                        drawTopCentered(playerSprite,
                                                spriteX, relY + 2, 55);
                                    }
                                }
                                if (spriteFrame == 1) {
                                    drawTopCentered(playerSprite,
                                            spriteX, relY, 56);
                                }
                                if (spriteFrame == 2) {
                                    drawTopCentered(playerSprite,
                                            spriteX, relY, 57);
                                }
                                break;
                            case 7:
                                if (spriteState[cursor] > 4) {
                                    relY += 4;
                                }

                                if (themeIndex == 0) {
                                    spriteFrame = 58;
                                    if ((frameCounter & 2) == 0) {
                                        spriteFrame += 2;
                                    }
                                    if (spriteDirection[cursor] == 0) {
                                        spriteFrame += 1;
                                    }

                                    drawTopCentered(themeSprite,
                                            spriteX + spriteFrameCounter[cursor], relY, spriteFrame);
                                }
                                if (themeIndex == 1) {
                                    spriteFrame = 62;
                                    if ((frameCounter & 4) == 0) {
                                        spriteFrame += 2;
                                    }
                                    if (spriteDirection[cursor] == 0) {
                                        spriteFrame += 1;
                                    }

                                    drawTopCentered(themeSprite,
                                            spriteX + spriteFrameCounter[cursor], relY, spriteFrame);
                                }
                                if (themeIndex == 2) {
                                    spriteFrame = 66;
                                    if ((frameCounter & 2) == 0) {
                                        spriteFrame += 2;
                                    }
                                    if (spriteDirection[cursor] == 0) {
                                        spriteFrame += 1;
                                    }

                                    drawTopCentered(themeSprite,
                                            spriteX + spriteFrameCounter[cursor], relY, spriteFrame);
                                }
                                if (themeIndex == 3) {
                                    spriteFrame = 70;
                                    if (spriteDirection[cursor] == 0) {
                                        spriteFrame = 102;
                                    }
                                    if ((frameCounter & 2) == 0) {
                                        spriteFrame += 1;
                                    }

                                    drawTopCentered(themeSprite,
                                            spriteX + spriteFrameCounter[cursor], relY, spriteFrame);
                                }
                                if (themeIndex == 4) {
                                    spriteFrame = 72;
                                    if (spriteDirection[cursor] == 0) {
                                        spriteFrame = 74;
                                    }
                                    if (((frameCounter & 4) == 0)) {
                                        spriteFrame += 1;
                                    }
                                    drawTopCentered(themeSprite,
                                            spriteX + spriteFrameCounter[cursor], relY, spriteFrame);
                                }
                                if (themeIndex == 5) {
                                    // (frameCounter >> 1) & 7 is folded to 0,1,2,3,4,3,2,1, so
                                    // frames 104..108 bounce back and forth instead of jumping
                                    // from 108 to 104.
                                    spriteFrame = ((frameCounter >> 1) & 7);
                                    if (spriteFrame > 4) {
                                        spriteFrame = 8 - spriteFrame;
                                    }
                                    spriteFrame += 104;
                                    drawTopCentered(themeSprite,
                                            spriteX + spriteFrameCounter[cursor], relY, spriteFrame);
                                }
                                break;
                            case 8:
                                if (stage < 2) {
                                    // Reads the slot three places ahead, so this sprite must have
                                    // at least three slots after it.
                                    adjacentIndex = cursor + 3;
                                    neighbourOffset = 0;
                                    if (spriteState[adjacentIndex] > 0) {
                                        neighbourOffset = 4;
                                    }

                                    spriteX += 4;

                                    // The gauge width swings back and forth with angleByte.
                                    int swing = angleByte & 0xff;
                                    if (swing > 127) {
                                        swing = 255 - swing;
                                    }
                                    int sourceX = 0;
                                    int sourceY = 76;
                                    if (goalFlipped == 0) {
                                        sourceY += 28;
                                    }
                                    int gaugeX = spriteX * screenWidth >> 7;
                                    int gaugeY = (relY + neighbourOffset) * screenHeight >> 7;
                                    gaugeY -= 28;
                                    // Gauge width scales swing from 0..127 into pixels. Example:
                                    // swing 64 gives 64 * 50 >> 7 = 25 columns.
                                    int gaugeWidth = swing * 50 >> 7;
                                    if (gaugeWidth == 50) {
                                        drawClipped(playerSprite, gaugeX - 25, gaugeY, 50, 28, 90, sourceY);
                                    } else {
                                        if (gaugeWidth == 0) {
                                            // Width is kept at least 1 so the division below
                                            // cannot divide by zero.
                                            gaugeWidth = 1;
                                        }
                                        int drawX = gaugeX - (gaugeWidth >> 1);
                                        // Each one-pixel column samples the 50-pixel source image
                                        // in 1/128 steps, so a narrow gauge shows a squeezed copy.
                                        // Example: width 25 gives step 254, and the last column
                                        // samples source x 24 * 254 >> 7 = 47.
                                        int step = 6350 / gaugeWidth;
                                        for (int column = 0; column < gaugeWidth; column++) {
                                            drawClipped(playerSprite, drawX, gaugeY, 1, 28, 90 + (sourceX >> 7), sourceY);
                                            sourceX += step;
                                            drawX++;
                                        }
                                    }
                                    drawTopCentered(playerSprite,
                                            spriteX, relY + neighbourOffset, 39);
                                }
                                break;
                            case 20:
                                if (stompTimer > 0) {
                                    relY += 4;
                                }

                                if ((bossShieldTimer != 0) && ((frameCounter & 2) != 0)) {
                                    drawTopCentered(iconSprite,
                                            spriteX, relY, 92 + themeIndex);
                                } else {
                                    if (themeIndex == 5) {
                                        drawTopCentered(themeSprite,
                                                spriteX, relY, 81);
                                    } else {
                                        drawTopCentered(iconSprite,
                                                spriteX, relY, 76 + themeIndex);
                                    }
                                }

                                if (themeIndex == 3) {
                                    drawArrow(spriteX - 14, relY + 10,
                                            spriteX - 14, relY + 10 + armTipY, 0);
                                    drawArrow(spriteX + 14, relY + 10,
                                            spriteX + 14, relY + 10 + secondArmTipY, 0);
                                } else {
                                    drawArrow(spriteX, relY + 10,
                                            spriteX + armTipX, relY + 10
                                                    + armTipY, 0);
                                    if (themeIndex >= 4) {
                                        drawArrow(spriteX, relY + 10,
                                                spriteX + secondArmTipX, relY + 10
                                                        + secondArmTipY, 1);
                                    }
                                }
                                break;
                            case 0:
                            case 9:
                                if (spriteState[cursor] > 0) {
                                    relY += 4;
                                }
                                drawScaled(themeSprite,
                                        spriteX + spriteFrameCounter[cursor], relY, 0);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            playerFrame = 14;
            playerOverlayFrame = -1;
            playerOffsetY = 0;

            switch (mode) {
                case 1:
                    if (knockedBack == 1) {
                        playerFrame = 43;
                    } else if (verticalSpeed < -13) {
                        playerFrame = 16;
                    } else if (verticalSpeed > 3) {
                        playerFrame = 18;
                    } else {
                        playerOffsetY = -2;
                        // verticalSpeed from -13 to 3 cycles icons 20, 22, 24. Example: -8 gives (5
                        // % 3) << 1 = 4, which is icon 24. The second icon (30..33) only appears
                        // while jumpFlag is set and verticalSpeed is negative.
                        playerFrame = 20 + (((verticalSpeed + 13) % 3) << 1);

                        if (jumpFlag != 0) {
                            if (verticalSpeed < 0) {
                                playerOverlayFrame = 30 + ((verticalSpeed + 13) % 4);
                            }
                        }
                    }
                    break;
                case 2:
                    playerFrame = 20 + ((animTick % 3) << 1);
                    break;

                case 3:

                    playerFrame = 37;
                    if (animReady == 0) {
                        playerOffsetY = 4;
                    }

                    break;
                case 4:

                    playerFrame = 37;
                    if (animReady == 0) {
                        playerOffsetY = 4;
                    }

                    break;
                case 5:
                    playerFrame = 49;
                    break;

                case 6:
                    playerX = spriteBaseX[attachedIndex]
                            + spriteFrameCounter[attachedIndex] + attachedOffset;
                    break;
                default:
                    break;
            }

            // Icons come in pairs, and the next index is the bonus variant.
            if (facingRight > 0) {
                playerFrame++;
            }

            // While cooldown is non-zero the player is drawn only on even frames, so it blinks.
            if ((cooldown == 0) || ((frameCounter & 1) == 0)) {

                drawBottomCentered(playerSprite,
                        playerX, playerY - cameraY + playerOffsetY + 1, playerFrame);
                if (playerOverlayFrame >= 0) {
                    if (facingRight > 0) {
                        drawBottomCentered(playerSprite,
                                playerX, playerY - cameraY, (playerOverlayFrame + 98) - 30);
                    } else {
                        drawBottomCentered(playerSprite,
                                playerX, playerY - cameraY, playerOverlayFrame);
                    }
                }
            }

            // Queued overlays are drawn after the player so they cover it.
            if (pendingIcon >= 0) {
                drawTopCentered(playerSprite,
                        pendingX, pendingY, pendingIcon);
            }
            if (pendingIconAlt >= 0) {
                drawTopCentered(playerSprite,
                        pendingXAlt, pendingYAlt, pendingIconAlt);
            }

            screenWidth = getWidth();
            screenHeight = getHeight();

            graphics.translate(-centerShift, 0);

            if (messageTimer > 0) {
                // The message timer counts down inside painting, so it runs for that many painted
                // frames. The text blinks in 2-frame steps.
                messageTimer--;
                if ((frameCounter & 2) == 0) {
                    textY = 48;
                    drawHeading(message);
                }
            }

            if (bossPhase != -1) {

                graphics.setClip(0, 0, screenWidth,
                        320);

                graphics.setColor(0, 0, 100);
                graphics.fillRect((screenWidth - 112) >> 1, screenHeight - 7, 112, 6);
                graphics.setColor(255, 0, 0);
                // bossHealth 0..256 maps onto the 110-pixel bar. Example: 128 gives 55 pixels.
                graphics.fillRect((screenWidth - 110) >> 1, screenHeight - 6,
                        (110 * bossHealth) >> 8, 4);
            }

            // Moves the origin below the 320-pixel play area for the HUD strip. Together with the
            // later +10 this is undone by the -330 translation, so the three values must stay in
            // step.
            graphics.translate(0,
                    320);
        }
        graphics.setClip(0, 0, screenWidth, 96);
        graphics.setColor(66, 130, 223);
        graphics.fillRect(0, 0, screenWidth, 96);
        // setColor(int) uses only the low 24 bits, so this is black.
        graphics.setColor(0xff000000);
        graphics.fillRect(0, 0, screenWidth, 2);

        graphics.translate(0, 2 + 8);

        drawFrame(iconSprite, 2, 2, 34);

        drawText(23,
                2,
                ("" + rings), 0);

        if ((cheatFlags[5] == 0) || ((frameCounter & 2) == 0)) {
            drawFrame(playerSprite, 2, 22, 35);
        }
        drawText(31,
                25,
                ("" + lives), 0);

        int timeKey = seconds + (60 * minutes);

        // The clock value changes once per second, and selectedIndex advances once for each change
        // that a paint sees.
        if (timeKey != lastAction2) {
            lastAction2 = timeKey;
            selectedIndex++;
        }

        // Only the last digit of the minutes is shown. Seconds are always two digits.
        drawText(2,
                2,
                (minutes % 10) + "e" + (seconds / 10) + (seconds % 10), 2);
        drawText(
                2, 26,
                ("" + points), 2);

        graphics.translate(0,
                -330);

        graphics.setClip(0, 0, screenWidth, 320);
        progressX = screenWidth - 6;
        progressY = 60;
        progressMax = 160;
        // Progress bar height is 160 * cameraY / distanceGoal, so distanceGoal must not be zero.
        // Example: cameraY at half the goal fills 80 pixels.
        progressHeight = (progressMax * cameraY) / distanceGoal;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(progressX - 1, progressY - 1, 4, progressMax + 2);
        graphics.setColor(255, 255, 0);
        graphics.fillRect(progressX, progressY, 2, progressMax);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(progressX, progressY, 2, progressHeight);
        drawFrame(iconSprite, progressX - 9, progressY + progressHeight - 5, 36);

        if (showCameraY != 0) {
            glyphsDrawn = 0;
            revealLimit = 9999;
            drawRevealText(
                    0, screenHeight - 20, ("" + cameraY),
                    1);
        }
        if ((hintActive != 0) && (gameState == 1)) {
            graphics.setClip(0,
                    0,
                    screenWidth,
                    320);
            // spinHintShown 0 pages 4 lines and spinHintShown 1 pages 8. Any other value keeps the
            // previous visibleLines and boxHeight 0.
            if (spinHintShown == 0) {
                visibleLines = 4;
            }
            if (spinHintShown == 1) {
                visibleLines = 8;
            }

            textY = 40;
            boxHeight = 0;

            if (spinHintShown == 0) {
                boxHeight = 118;
            }
            if (spinHintShown == 1) {
                boxHeight = 202;
            }

            drawBox(boxHeight);

            if (firstVisibleLine > 0) {
                drawClipped(fontSprite, (screenWidth - 10) >> 1, textY + 24, 9, 5, 0, 0);
            }
            // The lower arrow shows while firstVisibleLine + visibleLines <= lastLineIndex. The
            // upper arrow shows whenever firstVisibleLine is above 0.
            if ((firstVisibleLine + visibleLines) <= lastLineIndex) {
                drawClipped(fontSprite, (screenWidth - 10) >> 1, textY
                        + boxHeight + 19, 9, 5, 0, 4);
            }

            drawItem(strings[5]);
            addSpacing();
            glyphsDrawn = 0;
            revealLimit = 9999;
            cursor = 0;
            {
                {
                    // Reads textLines[firstVisibleLine .. firstVisibleLine + visibleLines - 1], so
                    // that range must stay below the array size of 50.
                    while (cursor < visibleLines) {
                        drawRevealText(
                                0, textY, textLines[cursor + firstVisibleLine],
                                1);
                        textY += 20;
                        cursor++;
                    }
                }
            }
        }
        // Level intro text is shown on top of the scene only in mode 6 at stage 2.
        if (mode == 6 && stage == 2) {
            drawClearBanner();
        }

    }

    /**
     * The banner of a cleared act: the zone name, strings[34], the stage number counted from 1,
     * then strings[36]. Empty items add vertical spacing.
     */
    private void drawClearBanner() {
        textY = 10;
        {
            drawItem("");
            drawItem("");
            drawHeading(strings[61 + worldIndex]);
            drawHeading(strings[34]);
            drawHeading(strings[44] + " " + (stage + 1));
            drawHeading(strings[36]);
            drawItem("");
            if (newHighScore != 0) {
                // Bonus line blinks, shown while bit 2 of frameCounter is clear.
                if ((frameCounter & 0x4) == 0) {
                    drawItem(strings[59]);
                }
            }
        }
    }

    /**
     * Level results over the play view: the banner, unless paintScene already drew it, then the
     * two rows of menuSelections[14], the score tally and the way on.
     */
    private void drawLevelResult() {
        if (!(mode == 6 && stage == 2)) {
            drawClearBanner();
        }
        drawScrollingLine(menuSelections[14] == 0, strings[43]);
        drawScrollingLine(menuSelections[14] == 1, strings[27]);
    }

    // Draws a dotted line from one point to another in 1/128 screen units, ending in a marker
    // chosen by worldIndex.
    private void drawArrow(final int x, final int y, final int endX, final int endY, final int variant) {
        // The start point gets armDrop once and the end point gets it twice. Coordinates are in
        // 1/128 of the screen. For example, x = 64 on a 240-pixel screen gives 64·240 >> 7 = 120.
        final int fromY = y + this.armDrop;
        final int toY = endY + (this.armDrop << 1);
        final int startX = x * this.screenWidth >> 7;
        final int startY = fromY * this.screenHeight >> 7;
        final int targetX = endX * this.screenWidth >> 7;
        final int targetY = toY * this.screenHeight >> 7;
        final int dx = targetX - startX;
        final int dy = targetY - startY;
        // Dot steps use 8.8 fixed point so that short lines do not round to zero. Only dots 0..6
        // are drawn, so the last dot lands one step before the target, where the marker goes.
        final int stepX = (dx << 8) / 7;
        final int stepY = (dy << 8) / 7;
        for (int i = 0; i < 7; ++i) {
            this.drawFrame(this.iconSprite, startX + (stepX * i >> 8) - 5, startY + (stepY * i >> 8) - 5, 118);
        }
        if (this.worldIndex == 0) {
            this.drawFrame(this.iconSprite, targetX - 24, targetY - 12, 120);
        }
        if (this.worldIndex == 1) {
            this.drawFrame(this.iconSprite, targetX - 12, targetY - 12, 119);
        }
        if (this.worldIndex == 2) {
            this.drawFrame(this.iconSprite, targetX - 12, targetY - 12, 121);
        }
        if (this.worldIndex == 3) {
            this.drawFrame(this.iconSprite, targetX - 24, targetY - 12, 122);
        }
        if (this.worldIndex == 4) {
            this.drawFrame(this.iconSprite, targetX - 12, targetY - 12, 127);
        }
        if (this.worldIndex == 5) {
            if (variant == 0) {
                this.drawFrame(this.iconSprite, targetX - 12, targetY - 12, 123);
            }
            else {
                this.drawFrame(this.iconSprite, targetX - 12, targetY - 12, 125);
            }
        }
        if (this.worldIndex == 6) {
            if (variant == 0) {
                this.drawFrame(this.iconSprite, targetX - 12, targetY - 12, 126);
                return;
            }
            this.drawFrame(this.iconSprite, targetX - 12, targetY - 12, 125);
        }
    }

    private void drawScaled(final Sprite sprite, final int x, final int y, final int frame) {
        final int screenX = x * this.screenWidth >> 7;
        final int screenY = y * this.screenHeight >> 7;
        final int index = frame << 2;
        this.drawClipped(sprite, screenX, screenY, super.frameRects[index], super.frameRects[index + 1], super.frameRects[index + 2], super.frameRects[index + 3]);
    }

    private void drawFrame(final Sprite sprite, final int x, final int y, final int frame) {
        // frameRects holds 4 ints per frame: width, height, source x, source y.
        final int index = frame << 2;
        this.drawClipped(sprite, x, y, super.frameRects[index], super.frameRects[index + 1], super.frameRects[index + 2], super.frameRects[index + 3]);
    }

    private void drawBottomCentered(final Sprite sprite, final int x, final int y, final int frame) {
        final int screenX = x * this.screenWidth >> 7;
        int screenY = y * this.screenHeight >> 7;
        screenY += 2;
        final int index = frame << 2;
        // The frame is anchored at its bottom centre, 2 pixels below the scaled point.
        this.drawClipped(sprite, screenX - (super.frameRects[index] >> 1), screenY - super.frameRects[index + 1], super.frameRects[index], super.frameRects[index + 1], super.frameRects[index + 2],
                super.frameRects[index + 3]);
    }

    private void drawTopCentered(final Sprite sprite, final int x, final int y, final int frame) {
        final int screenX = x * this.screenWidth >> 7;
        final int screenY = y * this.screenHeight >> 7;
        final int index = frame << 2;
        this.drawClipped(sprite, screenX - (super.frameRects[index] >> 1), screenY, super.frameRects[index], super.frameRects[index + 1], super.frameRects[index + 2], super.frameRects[index + 3]);
    }

    /**
     * The clip rectangle is the frame's width and height at (x, y). The whole sheet is drawn
     * shifted by the frame's source offset, so only that frame shows. Anchor 20 is TOP|LEFT. The
     * clip is left set after the call.
     */
    private void drawClipped(final Sprite sprite, final int x, final int y, final int width, final int height, final int srcX, final int srcY) {
        this.graphics.setClip(x, y, width, height);
        sprite.draw(this.graphics, x - srcX, y - srcY, 20);
    }

    protected final void pointerPressed(final int x, final int y) {
        super.pointerPressed(x, y);
    }

    protected final void pointerReleased(final int x, final int y) {
        // Only a release below y = 320 counts, and it releases the last pressed key.
        if (y > 320) {
            this.keyReleased(this.heldKeyCode);
        }
    }

    protected final void pointerDragged(final int x, final int y) {
    }

    public final synchronized void keyPressed(final int keyCode) {
        if (this.cheatsEnabled) {
            super.keyPressed(keyCode);
            if (keyCode == 48) {
                this.rings += 10;
                return;
            }
            if (keyCode == 42) {
                this.nextState = 14;
                return;
            }
        }
        super.keyPressed(keyCode);
        // unlockCode and toggleCode are key sequences ended by a 0 entry, and the progress counter
        // is the index of the next expected key. A wrong key resets progress to 0 without testing
        // that key as a new first key.
        if (keyCode == GameScreen.unlockCode[this.unlockCodeProgress]) {
            ++this.unlockCodeProgress;
            if (GameScreen.unlockCode[this.unlockCodeProgress] == 0) {
                this.unlockCodeProgress = 0;
                // unlockLevels sets flags 10..30 to 1, then flags 10..29 are raised to 2, so only
                // flag 30 stays at 1.
                unlockLevels(21);
                for (this.cursor = 0; this.cursor < 20; ++this.cursor) {
                    GameScreen.saveData[10 + this.cursor] = 2;
                }
                this.isComplete = 1;
                this.cheatsEnabled = true;
                this.showCameraY = 1;
            }
        }
        else {
            this.unlockCodeProgress = 0;
        }
        if (keyCode == GameScreen.toggleCode[this.toggleCodeProgress]) {
            ++this.toggleCodeProgress;
            if (GameScreen.toggleCode[this.toggleCodeProgress] == 0) {
                this.toggleCodeProgress = 0;
                // While cheatFlags[5] is 1, takeHit ignores hits and isAttacking always reports
                // 1.
                GameScreen.cheatFlags[5] = 1 - GameScreen.cheatFlags[5];
            }
        }
        else {
            this.toggleCodeProgress = 0;
        }
        if (GameScreen.cheatFlags[3] > 0 && keyCode == 42) {
            if (++GameScreen.languageIndex == 7) {
                GameScreen.languageIndex = 1;
            }
            this.loadLanguage(GameScreen.languageIndex);
        }
        // Both soft keys return before heldKeyCode and the key state are updated, so they never
        // count as held keys.
        if (keyCode == -6) {
            this.handleLeftSoftKey();
            return;
        }
        if (keyCode == -7) {
            this.handleEvent(this.rightSoftKey);
            return;
        }
        this.keyLocked = false;
        this.heldKeyCode = keyCode;
        this.setKeyState(1, keyCode);
    }

    public final synchronized void keyReleased(final int keyCode) {
        this.keyRepeating = 0;
        this.heldKeyCode = 0;
        this.setKeyState(0, keyCode);
        // In game states 10, 11 and 19 the input delay keeps counting down after a release. In all
        // other states a release ends it at once.
        if (GameScreen.gameState != 10 && GameScreen.gameState != 11 && GameScreen.gameState != 19) {
            this.timer = 0;
        }
        if (keyCode == 49 || keyCode == 51) {
            this.jumpArmed = true;
        }
    }

    public final void keyRepeated(final int keyCode) {
    }

    private void setKeyState(final int held, final int keyCode) {
        if (keyCode == -5) {
            this.fireHeld = held;
            return;
        }
        if (keyCode == 42) {
            this.starHeld = held;
        }
        if (keyCode == 35) {
            this.hashHeld = held;
        }
        if (keyCode == 50) {
            this.upHeld = held;
        }
        if (keyCode == 52) {
            this.leftHeld = held;
        }
        if (keyCode == 54) {
            this.rightHeld = held;
        }
        if (keyCode == 56) {
            this.downHeld = held;
        }
        if (keyCode == 53) {
            this.fireHeld = held;
        }
        if (keyCode == 49) {
            this.key1Held = held;
        }
        if (keyCode == 50) {
            this.key2Held = held;
        }
        if (keyCode == 51) {
            this.key3Held = held;
        }
        // Codes 48..57, 42 and 35 are the MIDP number-key codes. 50 sets both upHeld and key2Held.
        // The -5 code returns before getGameAction is consulted.
        if (keyCode == 55 || keyCode == 57 || keyCode == 48) {
            this.otherDigitHeld = held;
        }
        final int gameAction = this.getGameAction(keyCode);
        if (gameAction == 1) {
            this.upHeld = held;
        }
        if (gameAction == 6) {
            this.downHeld = held;
        }
        if (gameAction == 2) {
            this.leftHeld = held;
        }
        if (gameAction == 5) {
            this.rightHeld = held;
        }
        if (gameAction == 8) {
            this.fireHeld = held;
        }
    }

    private void handleMenu(final int menu, final int itemCount) {
        // menuResult is -1 when nothing happened, -2 when the selection moved, and otherwise the
        // chosen index.
        this.menuResult = -1;
        if (this.timer == 0) {
            if (this.offsetY == 0 && this.offsetY == 0) {
                if (this.upHeld == 1) {
                    // Moving up from 0 wraps to itemCount-1, and moving down from the last item
                    // wraps to 0. menuSelections holds bytes, so itemCount must fit in a byte.
                    GameScreen.menuSelections[menu]--;
                    if (GameScreen.menuSelections[menu] == -1) {
                        GameScreen.menuSelections[menu] = (byte)(itemCount - 1);
                    }
                    // Only the first step of a held key sets the 5-call delay. keyRepeating stays 1
                    // until keyReleased, so after that first pause the selection moves on every
                    // call while the key is held.
                    if (this.keyRepeating == 0) {
                        this.keyRepeating = 1;
                        this.timer = 5;
                    }
                    this.frameCounter = 0;
                    this.menuResult = -2;
                    this.arrowPhase = 4;
                    this.marqueeStep = 0;
                }
                if (this.downHeld == 1) {
                    GameScreen.menuSelections[menu]++;
                    if (GameScreen.menuSelections[menu] == itemCount) {
                        GameScreen.menuSelections[menu] = 0;
                    }
                    if (this.keyRepeating == 0) {
                        this.keyRepeating = 1;
                        this.timer = 5;
                    }
                    this.frameCounter = 0;
                    this.menuResult = -2;
                    this.arrowPhase = 4;
                    this.marqueeStep = 0;
                }
                if (this.fireHeld == 1) {
                    // The fire press is consumed, so a held fire key selects only once.
                    this.fireHeld = 0;
                    this.menuResult = GameScreen.menuSelections[menu];
                    this.timer = 5;
                    this.keyRepeating = 1;
                    return;
                }
            }
        }
        else {
            --this.timer;
        }
    }

    private void handleConfirm() {
        this.menuResult = -1;
        if (this.timer == 0) {
            if (this.offsetY == 0 && this.offsetY == 0 && this.fireHeld == 1) {
                this.fireHeld = 0;
                this.menuResult = 1;
                this.timer = 5;
                return;
            }
        }
        else {
            --this.timer;
        }
    }

    private void setSoftKeys(final int leftAction, final int rightAction) {
        this.leftSoftKey = leftAction;
        this.rightSoftKey = rightAction;
    }

    // Splits the text into words and fills textLines so that no line is wider than dialogX.
    private void wrapText(final String text) {
        this.dialogReturnState = GameScreen.gameState;
        this.firstVisibleLine = 0;
        this.charBuffer = text.toCharArray();
        this.textLength = text.length();
        for (this.cursor = 0; this.cursor < this.textLines.length; ++this.cursor) {
            this.textLines[this.cursor] = "";
        }
        this.lastLineIndex = 0;
        this.charIndex = 0;
        // Text of one character produces no lines. lastLineIndex ends as the index of the last
        // filled line, not a count. textLines has room for 50 lines.
        if (this.textLength == 1) {
            return;
        }
        int lineWidthUsed = 0;
        while (true) {
            String word = "";
            while (true) {
                final char c = this.charBuffer[this.charIndex];
                ++this.charIndex;
                if (c == '\n') {
                    this.separatorChar = c;
                    break;
                }
                if (c == ' ') {
                    this.separatorChar = c;
                    break;
                }
                if (this.charIndex == this.textLength) {
                    word = new StringBuffer().append(word).append(c).toString();
                    this.separatorChar = 0;
                    break;
                }
                word = new StringBuffer().append(word).append(c).toString();
            }
            System.out.println(word);
            final int wordWidth = this.measureText(word);
            System.out.println(wordWidth);
            if (this.separatorChar == 10) {
                this.lastLineIndex++;
                lineWidthUsed = 0;
            }
            else {
                int newWidth;
                if (wordWidth > this.dialogX) {
                    // The word alone is too wide: cut it into equal pieces, one per line.
                    final char[] chars = word.toCharArray();
                    this.pieceCount = 0;
                    // pieceCount is the rounded-up ratio. For example, a width of 250 with a 184
                    // line width gives 2 pieces.
                    while (this.pieceCount * this.dialogX < wordWidth) {
                        this.pieceCount++;
                    }
                    for (int piece = 0; piece < this.pieceCount; ++piece) {
                        this.lineBuffer = "";
                        for (int j = chars.length / this.pieceCount * piece; j < chars.length / this.pieceCount * (piece + 1); ++j) {
                            this.lineBuffer = new StringBuffer().append(this.lineBuffer).append(chars[j]).toString();
                        }
                        this.textLines[this.lastLineIndex] = this.lineBuffer;
                        ++this.lastLineIndex;
                    }
                    // This steps back onto the last piece, so the next word continues that line.
                    --this.lastLineIndex;
                    newWidth = 0;
                }
                else if (lineWidthUsed + wordWidth > this.dialogX) {
                    ++this.lastLineIndex;
                    this.textLines[this.lastLineIndex] = word;
                    newWidth = wordWidth;
                }
                else {
                    this.textLines[this.lastLineIndex] = new StringBuffer().append(this.textLines[this.lastLineIndex]).append(word).toString();
                    newWidth = lineWidthUsed + wordWidth;
                }
                if (this.separatorChar == 0) {
                    return;
                }
                this.textLines[this.lastLineIndex] = new StringBuffer().append(this.textLines[this.lastLineIndex]).append(" ").toString();
                // Each following space is counted as two widths of glyph 0 plus 2 pixels.
                lineWidthUsed = newWidth + (this.glyphWidths[0] << 1);
                lineWidthUsed += 2;
            }
        }
    }

    private static void unlockLevels(final int count) {
        // Save bytes 10..30 are one flag per level for 21 levels. The first count get 1 and the
        // rest get 0.
        for (int i = 0; i < 21; ++i) {
            GameScreen.saveData[i + 10] = 0;
        }
        for (int j = 0; j < count; ++j) {
            GameScreen.saveData[j + 10] = 1;
        }
    }

    // Scores are kept as three signed bytes per slot, three slots per level, offset by 10000.
    private static int readScore(final int level, final int slot) {
        // Each slot uses 3 bytes starting at save byte 31, so 21 levels × 3 slots need 189 bytes
        // (indices 31 to 219). Each byte is stored minus 128. For example, value 0 becomes 10000 =
        // 0x002710, stored as bytes -112, -89, -128, and reads back as 16 + 39·256 + 0 − 10000 =
        // 0.
        int index = (level * 3 + slot) * 3;
        index += 31;
        int low = GameScreen.saveData[index];
        int mid = GameScreen.saveData[index + 1];
        int high = GameScreen.saveData[index + 2];
        low += 128;
        mid += 128;
        high += 128;
        int value = low + (mid << 8) + (high << 16);
        value -= 10000;
        return value;
    }

    private static void writeScore(final int level, final int slot, int value) {
        int index = (level * 3 + slot) * 3;
        index += 31;
        // The +10000 bias keeps the small negative defaults from resetScores positive. Values
        // below -10000 do not survive the round trip through readScore.
        value += 10000;
        int low = value & 0xFF;
        final int shifted = value >> 8;
        int mid = shifted & 0xFF;
        int high = shifted >> 8;
        low -= 128;
        mid -= 128;
        high -= 128;
        GameScreen.saveData[index] = (byte)low;
        GameScreen.saveData[index + 1] = (byte)mid;
        GameScreen.saveData[index + 2] = (byte)high;
    }

    private void resetScores() {
        for (int i = 0; i < 21; ++i) {
            writeScore(i, 0, -300);
            writeScore(i, 1, -200);
            writeScore(i, 2, -100);
        }
    }

    /**
     * With capability 1 the mode alternates 0 and 1. With capability 2 sound cannot be toggled,
     * and nothing is saved. With capability 3 the mode goes 0→1, 1→0 and 2→1.
     */
    private void toggleSound() {
        if (this.soundCapability == 1) {
            ++this.soundMode;
            if (this.soundMode >= 2) {
                this.soundMode = 0;
            }
        }
        if (this.soundCapability == 2) {
            return;
        }
        if (this.soundCapability == 3) {
            ++this.soundMode;
            if (this.soundMode == 2) {
                this.soundMode = 0;
            }
            if (this.soundMode == 3) {
                this.soundMode = 1;
            }
        }
        if (this.soundMode == 0) {
            this.soundId = -1;
            this.handleAction(2, 0, 0);
        }
        else {
            this.handleAction(2, 0, 0);
            this.soundId = 2;
            this.handleAction(1, 2, 1);
            this.soundId = -3;
        }
        // Save byte 0 holds soundMode.
        GameScreen.saveData[0] = (byte)this.soundMode;
    }

    private void toggleMusic() {
        if (this.soundCapability == 1) {
            return;
        }
        // With capabilities 2 and 3 the mode jumps over 1: 0→2 and 1→2, then 2→0.
        if (this.soundCapability == 2) {
            ++this.soundMode;
            if (this.soundMode == 1) {
                this.soundMode = 2;
            }
            if (this.soundMode == 3) {
                this.soundMode = 0;
            }
        }
        if (this.soundCapability == 3) {
            ++this.soundMode;
            if (this.soundMode == 1) {
                this.soundMode = 2;
            }
            if (this.soundMode == 3) {
                this.soundMode = 0;
            }
        }
        if (this.soundMode == 0) {
            this.soundId = -1;
            this.handleAction(2, 0, 0);
        }
        else {
            this.handleAction(2, 0, 0);
            this.soundId = 2;
            this.handleAction(1, 2, 1);
            this.soundId = -3;
        }
        GameScreen.saveData[0] = (byte)this.soundMode;
    }

    public final void hideNotify() {
        GameState.pause();
        super.hideNotify();
    }

    private void showText(final int index) {
        if (this.hintsSuppressed == 0) {
            this.hintActive = 1;
            // 56 pixels of margin are left. For example, a 240-pixel screen gives 184-pixel lines.
            this.dialogX = this.screenWidth - 56;
            this.wrapText(GameScreen.strings[index]);
        }
    }

    private void startDeath() {
        // Only the first end event counts, because a later death or finish is ignored while
        // endMode is nonzero.
        if (this.endMode == 0) {
            this.endMode = 2;
            this.endTimer = 40;
            this.soundId = 104;
        }
    }

    private void startFinish() {
        if (this.endMode == 0) {
            this.endMode = 1;
            this.endTimer = 30;
            this.soundId = 101;
        }
    }

    // Turns an angle (0-255) and a radius into armTipX/armTipY, interpolating between sineTable
    // entries.
    private void computeOffsets(final int angle, final int radius) {
        // The 256-step circle is split into 16 sectors of 16 steps, with linear interpolation
        // inside a sector. An index +4 is a quarter turn ahead, so sineTable needs at least 20
        // entries. Table values are scaled by 256. For example, angle 40 gives sector 2 and
        // fraction 8, halfway between entries 2 and 3.
        final int wrapped = angle & 0xFF;
        final int sector = wrapped >> 4;
        final int nextSector = sector + 1 & 0xF;
        final int fraction = wrapped & 0xF;
        final int x1 = radius * GameScreen.sineTable[sector] >> 8;
        final int y1 = radius * GameScreen.sineTable[sector + 4] >> 8;
        final int x2 = radius * GameScreen.sineTable[nextSector] >> 8;
        final int y2 = radius * GameScreen.sineTable[nextSector + 4] >> 8;
        final int dx = (x2 - x1) * fraction >> 4;
        final int dy = (y2 - y1) * fraction >> 4;
        this.armTipX = dx + x1;
        // y is negated so that positive table values move up the screen.
        this.armTipY = -(dy + y1);
    }

    private void startBounce() {
        this.jumpFlag = 0;
        this.animReady = 0;
        this.verticalSpeed = -9;
        this.knockedBack = 0;
        this.mode = 3;
    }

    private void spawnParticles(final int count) {
        final int spread = super.frameRects[56] + (this.animTick >> 1);
        final int x = this.playerX;
        final int height = this.playerY - this.cameraY + this.animTick % 16;
        for (int i = 0; i < count; ++i) {
            this.spawnObject(x + this.random.nextInt() % (spread >> 1), this.cameraY + (height + this.random.nextInt() % height >> 1), 10, 0);
        }
    }

    private boolean tryAttach(final int objectIndex) {
        // Returns true, meaning no attachment, unless a finish is running or bossPhase is 2 or 3.
        // Otherwise the player rides the object and keeps its x distance from the object's moving
        // position.
        if (this.endMode != 1 && this.bossPhase != 2 && this.bossPhase != 3) {
            return true;
        }
        this.mode = 6;
        this.velocity = 0;
        this.verticalSpeed = 0;
        this.playerY = GameScreen.spriteWorldY[objectIndex];
        this.stateTimer = 999;
        this.attachedIndex = objectIndex;
        this.attachedOffset = this.playerX - (GameScreen.spriteBaseX[objectIndex] + GameScreen.spriteFrameCounter[objectIndex]);
        return false;
    }

    private void checkCollision(final int x, final int y) {
        final int dx = this.playerX - x;
        final int dy = this.playerY - y;
        // Themes 0 and 3 use a 32×22 hit box. Other themes use a 20×26 box. Both start 6 pixels
        // above the player.
        if (this.themeIndex != 0 && this.themeIndex != 3) {
            if (dy >= -6 && dy < 20 && dx >= -10 && dx < 10) {
                this.takeHit(dx);
            }
        }
        else if (dy >= -6 && dy < 16 && dx >= -16 && dx < 16) {
            this.takeHit(dx);
            return;
        }
    }

    private void awardBonus(int distance) {
        if (distance < 0) {
            distance = -distance;
        }
        final int scaled = distance << 2;
        // Each 17/4 units of distance removes one bonus level of 200. For example, distance 0
        // gives 1000 and distance 10 gives (5 − 40/17)·200 = 600. Distance 22 gives 0.
        final int level = 5 - scaled / 17;
        final int bonus = level * 200;
        this.message = new StringBuffer().append(GameScreen.strings[41]).append(" ").append(bonus).toString();
        this.points += bonus;
        this.messageTimer = 20;
        this.soundId = 105;
    }

    private int isAttacking() {
        if (this.knockedBack == 1) {
            return 0;
        }
        if (GameScreen.cheatFlags[5] == 1) {
            return 1;
        }
        if (this.mode == 1 && this.verticalSpeed >= -13 && this.verticalSpeed <= 3) {
            return 1;
        }
        return 0;
    }

    private void takeHit(final int direction) {
        if (this.knockedBack != 0) {
            return;
        }
        if (this.cooldown != 0) {
            return;
        }
        if (GameScreen.cheatFlags[5] == 1) {
            return;
        }
        // A hit loses at most 10 rings. Each lost ring becomes a type-18 object with a horizontal
        // drift of -4..4 in its frame counter and a negated speed of 0..8 in its state.
        int dropped = 10;
        if (this.rings < 10) {
            dropped = this.rings;
        }
        this.rings -= dropped;
        for (int i = 0; i < dropped; ++i) {
            this.spawnObject(this.playerX, this.playerY, 18, this.random.nextInt());
            if (this.lastSpawned != -1) {
                final int spreadX = this.random.nextInt() % 5;
                GameScreen.spriteFrameCounter[this.lastSpawned] = spreadX;
                int speed;
                if ((speed = this.random.nextInt() % 9) < 0) {
                    speed = -speed;
                }
                GameScreen.spriteState[this.lastSpawned] = -speed;
            }
        }
        this.animReady = 0;
        this.velocity = -6;
        if (direction > 0) {
            this.velocity = 6;
        }
        // A hit with no rings left starts the death sequence instead of knockback.
        if (dropped == 0) {
            this.verticalSpeed = -9;
            this.mode = 5;
            this.startDeath();
            return;
        }
        // Further hits are ignored until cooldown returns to 0 from 50.
        this.cooldown = 50;
        this.knockedBack = 1;
        this.verticalSpeed = -6;
        this.mode = 3;
        this.soundId = 106;
    }

    private void spawnObject(final int x, final int y, final int type, final int direction) {
        // A slot is free when its type is -1. x is narrowed to a byte, so only -128..127 is kept.
        // When all 354 slots are full, lastSpawned is -1.
        for (int slot = 0; slot < 354; ++slot) {
            if (GameScreen.spriteType[slot] == -1) {
                GameScreen.spriteBaseX[slot] = (byte)x;
                GameScreen.spriteWorldY[slot] = y;
                GameScreen.spriteType[slot] = (byte)type;
                GameScreen.spriteDirection[slot] = (byte)direction;
                GameScreen.spriteFrameCounter[slot] = 0;
                GameScreen.spriteState[slot] = 0;
                this.lastSpawned = slot;
                return;
            }
        }
        this.lastSpawned = -1;
    }

    private void resetProgress() {
        this.lives = 2;
        this.resumeMode = 0;
    }

    // Reads the current level's objects from /map.bin: each record is a type/column byte and a row byte.
    private void loadLevel() {
        this.prevRow = 0;
        this.rowWrap = 0;
        this.mapOffset = GameScreen.levelOffsets[this.lastLevelIndex];
        this.spriteCount = GameScreen.levelSizes[this.lastLevelIndex] / 2;
        // This flag replaces the level's real record count with 35 and sets rings to 50.
        if (GameScreen.cheatFlags[1] == 1) {
            this.spriteCount = 35;
            this.rings = 50;
        }
        try {
            final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/map.bin"));
            stream.skip(this.mapOffset);
            for (int i = 0; i < this.spriteCount; ++i) {
                final byte typeAndColumn = stream.readByte();
                int row = stream.readByte();
                // Adding 128 turns the signed byte into 0..255. The high nibble is the object type
                // (0..15) and the low nibble is the column (0..15).
                int packed = typeAndColumn;
                packed += 128;
                final int type = packed >> 4;
                final int column = packed & 0xF;
                if (row < 0) {
                    row += 256;
                }
                // Records must be sorted by row. A row smaller than the previous one means the
                // 8-bit row counter passed 255. For example, rows 250 then 3 give full rows 250
                // and 259. Equal rows do not wrap.
                if (row < this.prevRow) {
                    this.rowWrap += 256;
                }
                this.prevRow = row;
                final int fullRow = row + this.rowWrap;
                // Each column and row is an 8-pixel cell, and +4 centres the object in it. Types
                // 3, 5, 6 and 7 get 4 more pixels.
                int x = column << 3;
                x += 4;
                int y = fullRow << 3;
                if (type == 3) {
                    x += 4;
                }
                if (type == 5) {
                    x += 4;
                }
                if (type == 6) {
                    x += 4;
                }
                if (type == 7) {
                    x += 4;
                }
                this.spawnObject(x, y, type, 0);
                if (type == 0 || type == 8) {
                    this.playerX = x + 12;
                    if (type == 8) {
                        y += 32;
                    }
                    this.playerY = y;
                    this.cameraY = y - 120;
                    this.distanceGoal = this.cameraY;
                }
                // resumeY is kept 8 pixels below the checkpoint object's y. A checkpoint
                // already passed at that height is spawned with its counter at 16.
                if (type == 14 && this.resumeMode != 0 && this.resumeY == y + 8) {
                    GameScreen.spriteFrameCounter[this.lastSpawned] = 16;
                }
                // The random phase is drawn for every record, not just the types that use it.
                // Dropping the draw for other types would change every later random value. The
                // 0..47 offset keeps types 7, 9, 11, 12 and 13 from animating in step.
                int swingPhase;
                if ((swingPhase = this.random.nextInt() % 48) < 0) {
                    swingPhase += 48;
                }
                if (type == 7) {
                    GameScreen.spriteFrameCounter[this.lastSpawned] += swingPhase;
                }
                if (type == 9) {
                    GameScreen.spriteFrameCounter[this.lastSpawned] += swingPhase;
                }
                if (type == 11) {
                    GameScreen.spriteFrameCounter[this.lastSpawned] += swingPhase;
                }
                if (type == 12) {
                    GameScreen.spriteFrameCounter[this.lastSpawned] += swingPhase;
                }
                if (type == 13) {
                    GameScreen.spriteFrameCounter[this.lastSpawned] += swingPhase;
                }
            }
            stream.close();
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    /** Try to open the "CCR" RecordStore. */
    private boolean openRecordStore() {
        try {
            // The store is created if absent. Each save opens it and closes it again.
            this.recordStore = RecordStore.openRecordStore("CCR", true);
            return true;
        } catch (RecordStoreNotFoundException e) {
            return false;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /** Close the "CCR" RecordStore. */
    private void closeStore() {
        // Close errors are ignored, so a store that was never opened does not interrupt the
        // caller.
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        }
    }

    /** Save config to RecordStore - synchronous. Skipped when debugTag is "1" or "2". */
    private void saveRecord() {
        // Debug tags "1" and "2" never write to the store. debugTag must be non-null here.
        if (!debugTag.equals("1") && !debugTag.equals("2")) {
            if (openRecordStore()) {
                try {
                    // This only overwrites record id 1. setRecord does not create a record, so a
                    // store without record 1 makes this call fail. Any failure returns without
                    // reporting, and the store is closed either way.
                    this.recordStore.setRecord(1, saveData, 0, saveData.length);
                } catch (RecordStoreFullException ex) {
                    return;
                } catch (InvalidRecordIDException ex) {
                    return;
                } catch (RecordStoreNotOpenException ex) {
                    return;
                } catch (RecordStoreException ex) {
                    return;
                } finally {
                    closeStore();
                }
            }
        }
    }

    /** Load the string table from a resource via DataInputStream,
     *  remapping characters to the font's glyph codes. */
    private void loadStrings(String filename) {
        try {
            inputStream = new DataInputStream(getClass().getResourceAsStream(filename));
            // The resource holds a big-endian int count followed by that many modified-UTF-8
            // strings. The table is sized from that count, so later code reads fixed indices such
            // as 181, 182, 184 and 204.
            strings = new String[inputStream.readInt()];

            for (int i = 0; i < strings.length; i++) {
                String line = inputStream.readUTF();

                // Index 71 is the only string that gets its "%v" marker replaced by appVersion. If
                // appVersion is null, the marker is left as-is.
                if (i == 71) {
                    if (appVersion != null) {
                        try {
                            line = replaceMarker(line, "%v", appVersion);
                        } catch (Exception e) {
                            // keep the line unchanged
                        }
                    }
                }

                if (i == 204) {
                    if (upSellLink != null) {
                        try {
                            line = replaceMarker(line, "%@", replaceMarker(upSellLink, "http://", "").toUpperCase());
                        } catch (Exception e) {
                            // keep the line unchanged
                        }
                    }
                }

                if (i == 181) {
                    if (demoUrl != null) {
                        try {
                            // Index 181 is the notice that resetState shows when a demo URL is
                            // present, so that notice carries the demo address.
                            line = replaceMarker(line, "%U", replaceMarker(demoUrl, "http://", "").toUpperCase());
                        } catch (Exception e) {
                            // keep the line unchanged
                        }
                    }
                }

                // Starting from "" means an empty line is stored as "" and never as null. Accented
                // letters expand to two chars, so a stored string can be longer than its source
                // line.
                strings[i] = "";
                char[] charArray = line.toCharArray();

                for (int j = 0; j < charArray.length; j++) {
                    // Read char, substitute special glyphs to symbol indices:
                    //   '!'(33)->'_'(95)  '"'(34)->'*'(42)   '\''(39)->'a'(97)
                    //   '('(40)->'b'(98)  ')'(41)->'c'(99)   '-'(45)->'^'(94)
                    //   ':'(58)->'e'(101) '<'(60)->'4'(52)   '>'(62)->'6'(54)
                    //   '?'(63)->':'(58)  '^'(94)->'2'(50)   'v'(118)->'8'(56)
                    //   'y'(121)->'5'(53) 'z'(122)->'-'(45)  '{'(123)->'1'(49)
                    //   '}'(125)->'3'(51)  default: unchanged
                    currentChar = charArray[j];
                    switch (currentChar) {
                        case '!':
                            mappedChar = '_';
                            break;
                        case '\"':
                            mappedChar = '*';
                            break;
                        case '\'':
                            mappedChar = 'a';
                            break;
                        case '(':
                            mappedChar = 'b';
                            break;
                        case ')':
                            mappedChar = 'c';
                            break;
                        case '-':
                            mappedChar = '^';
                            break;
                        case ':':
                            mappedChar = 'e';
                            break;
                        case '<':
                            mappedChar = '4';
                            break;
                        case '>':
                            mappedChar = '6';
                            break;
                        case '?':
                            mappedChar = ':';
                            break;
                        case '^':
                            mappedChar = '2';
                            break;
                        case 'v':
                            mappedChar = '8';
                            break;
                        case 'y':
                            mappedChar = '5';
                            break;
                        case 'z':
                            mappedChar = '-';
                            break;
                        case '{':
                            mappedChar = '1';
                            break;
                        case '}':
                            mappedChar = '3';
                            break;
                        default:
                            mappedChar = currentChar;
                            break;
                    }
                    charArray[j] = (char) mappedChar;

                    // Accented Latin-1 letters are written as a base letter plus an accent glyph.
                    currentChar = charArray[j];
                    switch (currentChar) {

                        case 0xA1: // ¡
                            pendingText = new String(new char[]{'+'});
                            break;
                        case 0xBF: // ¿
                            pendingText = new String(new char[]{'-'});
                            break;
                        // Uppercase accented vowels
                        case 0xC0: // À
                            pendingText = new String(new char[]{'A', 'j'});
                            break;
                        case 0xC1: // Á
                            pendingText = new String(new char[]{'A', 'i'});
                            break;
                        case 0xC2: // Â
                            pendingText = new String(new char[]{'A', 'h'});
                            break;
                        case 0xC3: // Ã
                            pendingText = new String(new char[]{'A', 'f'});
                            break;
                        case 0xC4: // Ä
                            pendingText = new String(new char[]{'A', 'g'});
                            break;
                        case 0xC7: // Ç
                            pendingText = new String(new char[]{'k', 'C'});
                            break;
                        case 0xC8: // È
                            pendingText = new String(new char[]{'E', 'j'});
                            break;
                        case 0xC9: // É
                            pendingText = new String(new char[]{'E', 'i'});
                            break;
                        case 0xCA: // Ê
                            pendingText = new String(new char[]{'E', 'h'});
                            break;
                        case 0xCB: // Ë
                            pendingText = new String(new char[]{'E', 'g'});
                            break;
                        case 0xCC: // Ì
                            pendingText = new String(new char[]{'I', 'j'});
                            break;
                        case 0xCD: // Í
                            pendingText = new String(new char[]{'I', 'i'});
                            break;
                        case 0xCE: // Î
                            pendingText = new String(new char[]{'I', 'h'});
                            break;
                        case 0xCF: // Ï
                            pendingText = new String(new char[]{'I', 'g'});
                            break;
                        case 0xD1: // Ñ
                            pendingText = new String(new char[]{'N', 'f'});
                            break;
                        case 0xD2: // Ò
                            pendingText = new String(new char[]{'O', 'j'});
                            break;
                        case 0xD3: // Ó
                            pendingText = new String(new char[]{'O', 'i'});
                            break;
                        case 0xD4: // Ô
                            pendingText = new String(new char[]{'O', 'h'});
                            break;
                        case 0xD5: // Õ
                            pendingText = new String(new char[]{'O', 'f'});
                            break;
                        case 0xD6: // Ö
                            pendingText = new String(new char[]{'O', 'g'});
                            break;
                        case 0xD9: // Ù
                            pendingText = new String(new char[]{'U', 'j'});
                            break;
                        case 0xDA: // Ú
                            pendingText = new String(new char[]{'U', 'i'});
                            break;
                        case 0xDB: // Û
                            pendingText = new String(new char[]{'U', 'h'});
                            break;
                        case 0xDC: // Ü
                            pendingText = new String(new char[]{'U', 'g'});
                            break;
                        case 0xDD: // Ý
                            pendingText = new String(new char[]{'Y', 'i'});
                            break;
                        default:
                            // All other characters are emitted as a single-char string.
                            pendingText = new String(new char[]{(char) currentChar});
                            break;
                    }
                    strings[i] = strings[i] + pendingText;
                }
            }

            inputStream.close();
        } catch (Exception e) {
            return;
        }
    }

    /** Replaces the first occurrence of 'find' in 'src' with 'repl'. */
    private static String replaceMarker(String src, String find, String repl) {
        String result = null;
        int pos = src.indexOf(find);
        if (pos != -1) {
            StringBuffer sb = new StringBuffer();
            sb.append(src.substring(0, pos));
            sb.append(repl);
            int afterPos = pos + find.length();
            sb.append(src.substring(afterPos));
            result = sb.toString();
        } else {
            result = src;
        }
        return result;
    }

    /** Load language file based on selected index. */
    private void loadLanguage(int langIndex) {
        // Each language index from 1 to 6 selects one resource file, and loadStrings then replaces
        // the whole string table with that file's contents.
        String filename = "";
        switch (langIndex) {
            case 1:
                filename = "lang.dat";
                break;
            case 2:
                filename = "fr.dat";
                break;
            case 3:
                filename = "it.dat";
                break;
            case 4:
                filename = "de.dat";
                break;
            case 5:
                filename = "es.dat";
                break;
            case 6:
                filename = "pt.dat";
                break;
        }
        loadStrings(filename);
    }

    /** Locks every level but the first, resets the level and sound and, when no flag is set,
     *  shows the notice that fits the build. */
    public final void resetState() {
        unlockLevels(1);
        currentLevel = 0;
        // A soundId of -1 makes the soundId > 0 check in handleAction fail, so action 1 stays
        // silent until a new id is chosen.
        if (menuResult != -1) {
            soundId = -1;
        }
        if (flagSetting.equals("0") || flagSetting == null || flagSetting == "") {
            dialogType = 189;
            // The notice is placed 56 px from the right edge. For example, a 176 px wide screen
            // gives x = 120.
            dialogX = screenWidth - 56;
            // Notice priority: 184 when there is no demo URL, then 182 for debug tags "1" and "2",
            // otherwise 181.
            if (demoUrl == null || demoUrl == "") {
                wrapText(strings[184]);
                return;
            }
            if (debugTag.equals("1") || debugTag.equals("2")) {
                wrapText(strings[182]);
                return;
            }
            wrapText(strings[181]);
        }
    }

    /** Asks the platform to open url; MIDP wants the MIDlet to exit when the request needs it. */
    private void openLink(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        try {
            if (Shell.midlet.platformRequest(url)) {
                exitRequested = 1;
            }
        } catch (ConnectionNotFoundException e) {
        }
    }

    /** Handle player action / touch event. */
    public final void handleAction(int eventType, int id, int loops) {
        switch (eventType) {
            case 0:
                SoundPlayer.stop();
                return;
            // Ids of 100 and above are shifted down by 96 before the table lookup. For example,
            // 100 gives index 4 and reads soundKinds[3]. Ids 1 to 99 read soundKinds[id - 1]. A
            // soundId of 0 or -1 never reaches the lookup.
            case 1:
                if (soundCapability != 0 && soundMode != 0 && soundId > 0) {
                    soundIndex = soundId;
                    if (soundIndex >= 100) {
                        soundIndex -= 96;
                    }
                    soundKind = soundKinds[soundIndex - 1];
                    // A table value of 2 blocks playback for menu selection 1, and a value of 1
                    // blocks it for selection 2.
                    if (soundMode == 1 && soundKind != 2) {
                        SoundPlayer.play(id, loops);
                    }
                    // Selection 2 also skips replaying a sound that is already current, so
                    // repeated events do not restart it.
                    if (soundMode == 2 && soundKind != 1 && soundId != SoundPlayer.getCurrent()) {
                        SoundPlayer.play(id, loops);
                        return;
                    }
                }
                break;
            case 2:
                // Commands 3 (the initial value) and 17 make no sound. soundCapability 0 mutes
                // cases 1 and 2.
                if (soundCapability != 0 && nextState != 3 && nextState != 17) {
                    SoundPlayer.play(0, 1);
                }
                break;
            case 4:
                if (soundCapability != 0 && soundMode != 0) {
                    return;
                }
                break;

        }
    }

    public static int getCurrentSound() {
        return SoundPlayer.getCurrent();
    }

    public static int getSoundState() {
        return SoundPlayer.getState();
    }
}
