import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseCanvas {

    public static int frameCount = -1;
    private static int lastAction2 = -1;
    public static GameScreen instance;
    private static boolean active = false;

    // Created once when the class loads; the instance itself is not kept.
    static {
        new Sprite();
    }

    private static int languageIndex;
    private static byte[] saveFlags = new byte[34];
    private int menuIndex = 0;
    private int downKey = 0;
    private int frame = 0;
    private int rightKey = 0;
    private int fireKey = 0;
    public int exitRequested = 0;
    private int spareKeyR = 0;
    private int spareKeyS = 0;
    private int cancelKey = 0;
    private int menuKey = 0;
    private int actionKey = 0;
    private int key1Held = 0;
    private int key2Held = 0;
    private int key3Held = 0;
    private int spareKeyZ = 0;
    private boolean running = true;
    private int heldKeyCode = 0;
    private boolean keyLocked = false;
    private int transitionStarted = 0;
    /**
     * Static, so the state is shared by every GameScreen and kept while the class stays loaded.
     */
    private static int gameState = 0;
    private boolean needsRedraw = false;
    private boolean done = false;
    public int nextState = 3;
    private int phase = 1;
    private int timer;
    public int difficulty = 1;
    public int lastAction = 0;
    public Alert alertDialog = null;
    private RecordStore recordStore = null;
    private static byte[] saveData = new byte[220];
    private Random random;
    public int frameCounter2 = 0;
    private Sprite playerEntity = null;
    private Sprite backgroundSprite = null;
    private Sprite cursorEntity = null;
    private static Sprite cachedEntity = null;
    private Sprite loadingSprite = null;
    private Sprite emblem = null;
    private Sprite hudSprite = null;
    private int cursor;
    private int mapOffset;
    private Sprite playerSprite;
    private Sprite enemySprite;
    private Sprite itemSprite;
    private Sprite cloudSprite;
    private Sprite levelSpriteA;
    private Sprite levelSpriteB;
    private Sprite levelSpriteC;
    private Sprite headSprite;
    private Sprite iconSprite;
    private int spriteX;
    private int relX;
    private int screenWidth;
    private int screenHeight;
    private int frameCounter;
    private Sprite arrowSprite;
    private static byte[] spriteBaseX = new byte[354];
    private static int[] spriteWorldY = new int[354];
    private static byte[] spriteType = new byte[355];
    private static byte[] spriteDirection = new byte[354];
    private static int[] spriteFrameCounter = new int[354];
    private static int[] spriteState = new int[354];
    private int lastLevelIndex;
    private int textY;
    private int cursorX;
    private int statusFlag = 0;
    private int statusFlag2 = 0;
    private static final int[] cheatCodeA = new int[] {
        49, 51, 57, 55, 51, 49, 0, 0
    };
    private static final int[] cheatCodeB = new int[] {
        49, 55, 57, 51, 55, 49, 0, 0
    };
    private static final int[] cheatFlags = new int[] {
        0, 0, 0, 0, 0, 0
    };
    private int fadeTimer;
    private int animSubTick;
    private int minutes;
    private int seconds;
    private static short[] levelTimes = new short[21];
    private static short[] levelTimeOffsets = new short[21];
    private DataInputStream inputStream;
    private boolean pendingStateChange = true;
    private static Sprite brandImage = new Sprite();
    private int brandIndex = 0;
    private long lastLogoTime = System.currentTimeMillis();
    private boolean logoRunning = true;
    private boolean brandMissing = false;
    private Sprite bonusSprite;
    boolean redrawPending = false;
    private int returnState;
    private int returnNextState;
    private int returnArg1;
    private int returnArg2;
    private static int lastStateArg;
    int leftHudValue;
    int lastEvent;
    private int continueAvailable = 0;
    private Graphics graphics;
    private int shakeOffset = 0;
    private int cooldown;
    private int fireLatch;
    private int showTimer = 0;
    private int worldIndex;
    private int stage;
    private int themeIndex;
    private int markerX;
    private int playerWorldY;
    private int score;
    private int distance;
    private int lives;
    private int stateTimer = 0;
    private int combo;
    private int powerTimer;
    private int invincibleTimer;
    private int timeLimit;
    private int maxDistance;
    private int distanceGoal;
    private int animTick;
    private int comboCount;
    private int levelsCleared;
    private int extraLives;
    private int nextBonusThreshold;
    private int messageTimer;
    private String message;
    private int status;
    private int flagTwo;
    private int currentLevel = 0;
    private int selectColumn = 0;
    private int selectRow = 0;
    private int resumeMode;
    private int resumeX;
    private int resumeY;
    private int resumeSeconds;
    private int resumeMinutes;
    private int resumeSubTick;
    private int bossHealth;
    private int bossHealthMax;
    private int bossPhase;
    private int phaseTimer;
    private int pathIndex;
    private int bossOffsetA;
    private int bossOffsetB;
    private int offsetA;
    private int offsetB;
    private int turretX;
    private int turretCooldown;
    private int turretSpeed;
    private int turretY;
    private int totalDrift;
    private int driftTick;
    private int accumX;
    private int accumY;
    // Sine values scaled by 256, in steps of 22.5 degrees.
    private static final int[] sineTable = new int[] {
        0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98, 0, 98, 181, 237
    };
    public int soundId = 0;
    public static int sharedCounter = 0;
    public static final byte[] stageTypes = new byte[] {
        2, 3, 3, 3, 3, 1, 1, 3, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2
    };
    private int backgroundMode;
    private int backgroundTimer;
    private byte[] columnHeights;
    private static final byte[] rowPattern1 = new byte[] {
        0, 0, 0, 0, 1, 1, 1, 0, 0, 6, 0, 0, 1, 7, 1, 0, 0, 0, 0, 0, 1, 1, 5, 0, 0, 0, 0, 0, 1, 1, 1, 0,
        0, 0, 6, 0, 5, 1, 7, 0, 0, 0, 0, 0, 1, 1, 5, 0, 6, 0, 0, 0, 7, 5, 1, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 6, 0,
        0, 1, 7, 1, 0, 0, 0, 0, 0
    };
    private static final byte[] rowPattern2 = new byte[] {
        0, 0, 5, 1, 1, 0, 6, 0, 0, 0, 1, 0, 0, 7, 0, 0, 1, 0, 0, 4, 2, 3, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0,
        0, 0, 7, 1, 0, 5, 1, 0, 0, 6, 4, 2, 7, 0, 1, 0, 0, 1, 0, 0, 3, 0, 7, 0, 0, 7, 1, 4, 1, 0, 0, 0, 0, 0, 5,
        1, 1, 0, 6, 0, 0, 0, 1, 0, 0, 7, 0, 0, 1, 0, 0, 4
    };
    private static final byte[] rowPattern3 = new byte[] {
        0, 0, 3, 0, 3, 6, 6, 0, 2, 4, 4, 0, 2, 5, 5, 0, 0, 4, 4, 0, 3, 6, 6, 0, 2, 7, 7, 0, 1, 2, 1, 0,
        0, 0, 3, 0, 3, 6, 6, 0, 2, 4, 4, 0, 2, 5, 5, 0, 0, 4, 4, 0
    };
    private static final byte[] rowPattern4 = new byte[] {
        0, 0, 6, 0, 1, 7, 1, 0, 0, 4, 0, 0, 1, 5, 1, 0, 2, 0, 4, 0, 3, 1, 5, 0, 0, 6, 0, 0, 1, 1, 7, 0,
        6, 0, 2, 0, 1, 7, 3, 0, 0, 0, 4, 0, 1, 1, 5, 0, 0, 2, 6, 0, 7, 3, 1, 0, 0, 0, 6, 0, 1, 7, 1, 0, 0, 4, 0,
        0, 1, 5, 1, 0, 2, 0, 4, 0
    };
    private static final byte[] rowPattern5 = new byte[] {
        0, 0, 7, 0, 1, 5, 4, 0, 2, 7, 2, 0, 3, 1, 3, 0, 6, 4, 5, 0, 5, 7, 6, 0, 0, 2, 7, 0, 1, 3, 2, 0,
        0, 0, 7, 0, 1, 5, 4, 0, 2, 7, 2, 0, 3, 1, 3, 0, 6, 4, 5, 0
    };
    private static final byte[] rowPattern6 = new byte[] {
        1, 5, 7, 5, 2, 1, 4, 5, 3, 7, 1, 7, 1, 5, 7, 6, 1, 7, 1, 7, 6, 5, 2, 5, 5, 7, 3, 5, 1, 4, 5, 1,
        1, 5, 7, 5, 2, 1, 4, 5, 3, 7, 1, 7, 1, 5, 7, 6, 1, 7, 1, 7
    };
    private static final int[] slotBase = new int[] {
        0, 0, 0, 0, 0, 0
    };
    private static final int[] slotSizes = new int[] {
        26, 21, 24, 26, 21, 24
    };
    private static final int[] slotCounts = new int[] {
        7, 9, 11, 7, 8, 7
    };
    // Motion steps of five values each.
    private static final int[] motionScript = new int[] {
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
     * Each value is used as an index into motionScript's five-value steps.
     */
    private static final int[] motionStarts = new int[] {
        1, 12, 8, 19, 71, 79, 79
    };
    private int saveState = 2;
    private static String menuLabel;
    private static String optionLabel;
    private static String confirmLabel;
    private static String backLabel;
    private static String pauseLabel;
    public static String statusText;
    private static String helpText;
    private static String creditsText;
    private static String aboutText;
    private int hasLanguageMenu = 0;
    private int hasExtraOptionA = 0;
    private int hasExtraOptionB = 0;
    /**
     * When nonzero, handleEvent ignores the event type and only sets fireKey.
     */
    private int inTransition = 0;
    /**
     * Starts at 1, so row 0 is passed over until a -6 code sets it back to 0.
     */
    private int layoutIndex = 1;
    /**
     * Read in rows of five ints, so the fifth value of row r is at 4 + r * 5; row 2's code sits at
     * index 14. A zero code makes event 5 skip that row, and the codes -1, -2, -3 and -6 pick the
     * next state.
     */
    private int[] levelData;
    private static final byte[] levelGroups = new byte[] {
        0, 4, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 3, 3, 3, 1
    };
    private int scrollX = 0;
    private int scrollY = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private static int[] resourceIds = new int[] {
        21, 9, 11, 10, 12, 14, 13, 7, 190, 192, 191
    };
    private static boolean bufferCreated = false;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private int textX;
    private int[] keyCodeMap = new int[] {
        5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 2, 5, 2, 4, 4, 3, 4, 4, 5, 4, 4, 4, 4, 4, 5, 8,
        4, 4, 4, 4, 3, 3, 4, 4, 3, 4, 4, 3, 5, 4, 4, 4, 5, 4, 3, 3, 4, 5, 5, 3, 3, 4, 6, 5,
        6, 2, 1, 5, 1, 2, 2, 2, 1
    };
    private int[] glyphOffsets = new int[55];
    private String[] lines = new String[50];
    private int itemTotal;
    private int clipTop;
    private int clipBottom;
    private int overflowed;
    private int arrowPhase = 0;
    private int scrollOffset;
    private int boxHeight;
    private int extraHeight = 0;
    private int panelTop;
    private int panelHeight;
    private int flashTimer;
    private int pendingLevels;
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
    private int statusIcon;
    private int statusIconAlt;
    private int statusOffset;
    private int bonusCount2;
    private int progressHeight;
    private int progressX;
    private int progressY;
    private int progressMax;
    private boolean hudHidden = false;
    private int cursorOffset = 0;
    private int blinkTick;
    private int blinkSub;
    private int hudOffset;
    private int hudOffset2;
    private char[] charBuffer;
    private int dialogX;
    private int dialogY;
    private int currentCount;
    private int unitCost;
    private int dialogType;
    private int afterTimerState;
    private String pendingLabel = "";
    private int pageIndex = 0;
    private int menuColumn;
    private int mainIndex;
    private int languageCount;
    private boolean pendingReinit = false;
    private int isComplete = 0;
    private int maxColumns = 0;
    private int menuShown;
    private int cursorSlot;
    private int hasBonus;
    private int highScoreSlot = -1;
    private int scoreAnimValue;
    private int timeBonus;
    private int spriteKind;
    private int tmpIndex;
    private int tmpVX;
    private int heightDelta;
    private int tmpDXMod;
    private int markerIndex;
    private int markerOffset;
    private int shotSpeed;
    private int lastSpawnSlot;
    private int pauseTimer;
    private int pauseCounter;
    private int spriteCount;
    private static String[] strings;
    private int queuedCount;
    private int queuedIndex;
    private String pendingText;
    private int menuRow;
    private int menuRow2;
    /**
     * Applies lastEvent, not a passed event. Outside a transition it only sets fireKey. Inside one
     * it maps events as handleEvent does, except that event 5 advances layoutIndex and resets the
     * clip fields instead of choosing a state.
     */
    final void updateTransition() {
        if(inTransition != 0) {
            if(lastEvent == 2)
                cancelKey = 1;
                // This test is not governed by the one above it: only the cancelKey line depends
                // on lastEvent being 2, so lastEvent 4 sets nextState 13 on its own.
                if(lastEvent == 4)
                    nextState = 13;
            if(lastEvent == 5) {
                // Skips rows whose fifth value is zero and leaves layoutIndex on the first nonzero
                // one. Some row from layoutIndex onward must have a nonzero fifth value, or the
                // index runs past the end of levelData and throws.
                while(levelData[4 + layoutIndex * 5] == 0)
                    layoutIndex++;
                fireKey = 1;
                // Zeroing these two after moving to a new row means the new row's values are
                // worked out again, rather than reusing those from the previous row.
                overflowed = 0;
                clipBottom = 0;
            }
            if(lastEvent == 6)
                nextState = 1;
            if(lastEvent == 7)
                exitRequested = 1;
            if(lastEvent == 10)
                nextState = 2;
        } else {
            fireKey = 1;
        }
    }

    final void handleEvent(int event) {
        // While a transition runs, every event only sets fireKey, so no state choice below can
        // happen mid-transition.
        if(inTransition != 0) {
            fireKey = 1;
            return;
        }
        if(event == 2)
            cancelKey = 1;
        if(event == 4)
            nextState = 13;
        if(event == 5) {
            // Same skip as in updateTransition, with the same need for a nonzero code at or after
            // layoutIndex. The row it stops on stays selected after this method returns.
            while(levelData[4 + layoutIndex * 5] == 0)
                layoutIndex++;
            gameState = 23;
            // Any code other than -1, -2, -3 or -6 leaves nextState as it was, though gameState
            // has already become 23.
            int base = layoutIndex * 5;
            if(levelData[base + 4] == -1)
                nextState = 2;
            if(levelData[base + 4] == -2)
                nextState = 9;
            if(levelData[base + 4] == -3)
                nextState = 5;
            // Returning to row 0 is needed because the skip loop only moves forward; without it,
            // later event 5 calls would keep searching past this row.
            if(levelData[base + 4] == -6) {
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
     * Clears the key and menu latches. spareKeyZ, heldKeyCode, keyLocked and exitRequested are not
     * touched, so they survive a reset.
     */
    private void resetCounters() {
        menuKey = 0;
        spareKeyS = 0;
        menuIndex = 0;
        frame = 0;
        fireKey = 0;
        downKey = 0;
        rightKey = 0;
        cancelKey = 0;
        key1Held = 0;
        key2Held = 0;
        key3Held = 0;
        spareKeyR = 0;
        actionKey = 0;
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
        returnArg1 = leftHudValue;
        returnArg2 = lastEvent;
        // Held in a static field, so it is shared across instances rather than kept per screen.
        lastStateArg = GameState.getStateId();
        queueCommand(2, 0, 0);
        soundId = -1;
        queueCommand(1, -1, 1);
        // Both are set so that a pending nextState cannot send play onward once the pause has
        // begun.
        nextState = 7;
        gameState = 7;
        // Pause starts from phase 1 whatever phase the earlier state had reached.
        phase = 1;
        // Presses held before the pause would otherwise carry into the pause menu.
        resetCounters();
        System.currentTimeMillis();
    }

}
