import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One canvas runs every screen as a numbered state in gameState. Each renderFrame call first
 * applies a pending nextState change, then runs that state's logic once, then draws it into a back
 * buffer. Most sprites and tables are static fields, so they are shared by every GameScreen
 * object.
 */
public final class GameScreen extends BaseCanvas {

    public static int selectedIndex = -1;

    private static int lastAction2 = -1;

    public static GameScreen instance;

    private static boolean started = false;

    private static int languageIndex;

    private static byte[] optionValues;

    private int leftHeld = 0;
    private int rightHeld = 0;
    private int upHeld = 0;
    private int downHeld = 0;
    private int fireHeld = 0;
    public int exitRequested = 0;
    private int pauseHeld = 0;
    private int menuHeld = 0;
    private int altHeld = 0;
    private int starHeld = 0;
    private int hashHeld = 0;
    private int key1Held = 0;
    private int key2Held = 0;
    private int key3Held = 0;
    private int key0Held = 0;
    private boolean running = true;
    private int heldKeyCode = 0;
    private boolean keyLocked = false;
    private int transitionStarted = 0;

    private static int gameState; //state id

    private boolean needsRedraw = false;
    private boolean done = false;
    public int nextState = 3; //state id
    private int phase = 1;
    private int timer;
    public int difficulty = 1;
    public Alert alertDialog = null;
    private static byte[] saveData;
    private Random random;

    public int frameCounter2 = 0;

    private Sprite playerEntity = null;
    private Sprite backgroundSprite = null;
    private Sprite cursorEntity = null;
    private static Sprite cachedEntity;
    private Sprite loadingSprite = null;
    private Sprite emblem = null;
    private Sprite hudSprite = null;

    private int cursor;
    private Sprite playerSprite;
    private Sprite enemySprite;
    private Sprite itemSprite;
    private Sprite cloudSprite;
    private Sprite levelSpriteA;
    private Sprite levelSpriteB;
    private Sprite levelSpriteC;
    private Sprite headSprite;
    private Sprite iconSprite;
    private int relX;
    private int screenWidth;
    private int screenHeight;
    private int frameCounter;
    private Sprite arrowSprite;
    /**
     * These parallel arrays are indexed by sprite slot; spriteType -1 marks a free slot.
     */
    private static byte[] spriteBaseX;
    private static int[] spriteWorldY;
    private static byte[] spriteType;
    private static byte[] spriteDirection;
    private static int[] spriteFrameCounter;
    private static int[] spriteState;
    private int lastLevelIndex;
    private int textY;
    private int cursorX;
    /**
     * Indices in use: [0] adds a main menu row, [1] freezes the level clock, and [4] lets '#' take
     * a life.
     */
    private static final int[] cheatFlags;
    private int menuResult;
    private int animSubTick;
    private int minutes;
    private int seconds;
    private static short[] levelSizes;
    private static short[] levelOffsets;
    private boolean pendingStateChange = true;
    private static Sprite brandImage;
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
    private int worldIndex;
    private int stage;
    private int themeIndex;
    private int playerWorldY;
    private int markerX;
    private int velocity;
    private int bonusCount;
    private int mode;
    private int stateTimer = 0;
    private int jumpFlag;
    private int animReady;
    private int grounded;
    private int slideOffset;
    private int cameraY;
    private int animTick;
    private int enemiesKilled;
    private int levelsCleared;
    private int coins;
    private int nextBonusThreshold;
    private int flashTimer;
    private String message;
    private int angleByte;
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
    private int shieldFlag;
    private int bossHealth;
    private int boostLevel;
    private int bossPhase;
    private int phaseTimer;
    private int pathIndex;
    private int bossOffsetA;
    private int offsetHeightA;
    private int offsetA;
    private int offsetB;
    private int turretX;
    private int turretSpeed;
    private int turretY;
    private int totalDrift;
    private int driftTick;
    private int accumX;
    private int accumY;
    public int soundId = 0;
    private int backgroundMode;
    private int backgroundTimer;
    private byte[] columnHeights;
    /**
     * These hold one column-height table per themeIndex 0 to 5, chosen on level entry.
     */
    private static final byte[] themeMap1;
    private static final byte[] themeMap2;
    private static final byte[] themeMap3;
    private static final byte[] themeMap4;
    private static final byte[] themeMap5;
    private static final byte[] themeMap6;
    private static final int[] hitMinY;
    private static final int[] hitMaxY;
    private static final int[] hitRadius;
    /**
     * pathData is read five ints per node, and pathStart is indexed by worldIndex.
     */
    private static final int[] pathData;
    private static final int[] pathStart;
    private int saveState = 2;
    private static String langFile;
    private static String modeSetting;
    private static String primaryUrl;
    public static String debugTag;
    private static String flagSetting;
    private static String demoUrl;
    private int hasLanguageMenu = 0;
    private int hasExtraOptionA = 0;
    private int hasExtraOptionB = 0;
    private int inTransition = 0;
    private int[] levelData;
    private int layoutIndex = 1;
    private int scrollX = 0;
    private int scrollY = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private static int[] hudLabelIndex;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private int itemTotal;
    private int clipTop;
    private int clipBottom;
    private int revealing;
    private int arrowPhase = 0;
    private int medalFlash;
    private int pendingLevels;
    private int loopIndex;
    private int adjacentIndex;
    private int perfectCount;
    private int menuOffset = 0;
    private int blinkCount;
    private int blinkTime;
    private int dialogX;
    private int currentCount;
    private int unitCost;
    private int dialogType;
    private int dialogReturnState;
    private int menuColumn;
    private int mainIndex;
    private int languageCount;
    private boolean pendingReinit = false;
    private int isComplete = 0;
    private int maxColumns = 0;
    private int hintActive;
    private int cursorSlot;
    private int newHighScore;
    private int highScoreSlot = -1;
    private int ringsCounted;
    private int timeBonus;
    private int spriteKind;
    private int tmpIndex;
    private int tmpVX;
    private int heightDelta;
    private int tmpDXMod;
    private int shotSpeed;
    private int lastSpawnSlot;
    private int spriteCount;
    private static String[] strings;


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
                resetCounters();
                // State 23 is never a screen of its own. Stories and the final picture assign
                // gameState = 23 directly, so that on the next tick this handler frees the three
                // story sprites before loading anything else.
                if (gameState == 23) {
                    this.levelSpriteA = null;
                    this.levelSpriteB = null;
                    this.levelSpriteC = null;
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
                                this.playerEntity = null;
                                this.playerSprite = null;
                                this.headSprite = null;
                                this.enemySprite = null;
                                this.itemSprite = null;
                                this.cloudSprite = null;
                                this.iconSprite = null;
                                this.hudSprite = new Sprite(196621);
                                needsRedraw = false;
                                done = false;
                                break loadAssets;
                            case 10:
                            case 11:
                            case 19:
                                this.hudSprite = null;
                                this.emblem = null;
                                needsRedraw = false;
                                done = false;
                                break loadAssets;
                            case 12:
                                this.hudSprite = null;
                                this.emblem = null;
                                this.playerSprite = null;
                                this.headSprite = null;
                                this.enemySprite = null;
                                this.itemSprite = null;
                                this.cloudSprite = null;
                                this.iconSprite = null;
                                this.playerEntity = new Sprite(196622);
                                this.backgroundSprite = null;
                                needsRedraw = false;
                                break loadAssets;
                            case 20:
                            case 22: {
                                // levelData holds five ints per story page. Slots 0 to 2 are the
                                // sprite ids, slot 3 is a strings index or -1 for blank text, and
                                // slot 4 says what follows the last page. For example, layoutIndex
                                // 14 reads levelData[70..74].
                                int entry = layoutIndex * 5;
                                this.levelSpriteA = makeSprite(this.levelSpriteA, this.levelData[entry]);
                                this.levelSpriteB = makeSprite(this.levelSpriteB, this.levelData[entry + 1]);
                                this.levelSpriteC = makeSprite(this.levelSpriteC, this.levelData[entry + 2]);
                                needsRedraw = false;
                                done = false;
                                break loadAssets;
                            }
                            case 24:
                                done = false;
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
                        // needsRedraw is true while the menu emblem set is loaded. Moving between
                        // menu states therefore keeps it and does not build it again. Every other
                        // branch sets it back to false.
                        if (needsRedraw != true) {
                            hudSprite = null;
                            playerEntity = null;
                            playerSprite = null;
                            headSprite = null;
                            enemySprite = null;
                            itemSprite = null;
                            cloudSprite = null;
                            iconSprite = null;
                            emblem = new Sprite(196622);
                            needsRedraw = true;
                        }
                        done = false;
                        break loadAssets;
                    }
                    // done is true while the level sprites for the current themeIndex are loaded,
                    // so moving among states 1, 6, 9 and 14 keeps them. State 24 and every menu
                    // branch clear done, which forces a reload for the next level's theme.
                    if (!done) {
                        hudSprite = null;
                        emblem = null;
                        playerEntity = null;
                        playerSprite = null;
                        headSprite = null;
                        enemySprite = null;
                        itemSprite = null;
                        cloudSprite = null;
                        iconSprite = null;
                        // Enemy, item and cloud ids come in blocks of three per theme. For
                        // example, themeIndex 2 gives 131079, 131080 and 131078.
                        headSprite = new Sprite(196608 + themeIndex);
                        iconSprite = new Sprite(196617);
                        playerSprite = new Sprite(196619);
                        enemySprite = new Sprite(131073 + themeIndex * 3);
                        itemSprite = new Sprite(131074 + themeIndex * 3);
                        cloudSprite = new Sprite(131072 + themeIndex * 3);
                        done = true;
                    }
                    needsRedraw = false;
                }
            }
            if (gameState == 1) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.phase = 0;
                    self.setBackdrop(0, 4);
                    self.timer = 5;
                    self.soundId = 107 + self.themeIndex;
                }
                if (self.cooldown > 0) {
                    self.cooldown--;
                }
                self.cursor = 0;
                // This walks the live sprite slots; spriteType -1 marks a free slot. Most types
                // free themselves once spriteWorldY is 128 or more past cameraY.
                while (self.cursor < self.spriteCount) {
                    self.spriteKind = spriteType[self.cursor];
                    if (self.spriteKind > -1) {
                        self.relX = spriteWorldY[self.cursor] - self.cameraY;
                        switch (self.spriteKind) {
                            case 0:
                                if (self.relX > 128 && self.relX < -16 || self.hintActive != 0) {
                                    break;
                                }
                                if (spriteState[self.cursor] > 0) {
                                    spriteState[self.cursor] -= 2;
                                }
                                if (spriteWorldY[self.cursor] < self.cameraY + 128) break;
                                spriteType[self.cursor] = -1;
                                break;
                            case 1:
                                if (self.relX > 128 && self.relX < -16) break;
                                if (spriteState[self.cursor] > 0) {
                                    spriteState[self.cursor]++;
                                }
                                // Type 1 counts its state up to 10 and then turns into type 16
                                // with a 50-tick countdown. Type 16 turns back into type 1 with
                                // state 0 when the countdown ends. Type 13 and type 17 pair the
                                // same way.
                                if (spriteState[self.cursor] == 10) {
                                    spriteType[self.cursor] = 16;
                                    spriteState[self.cursor] = 50;
                                }
                                if (spriteWorldY[self.cursor] < self.cameraY + 128) break;
                                spriteType[self.cursor] = -1;
                                break;
                            case 2:
                                if (self.relX > 128 && self.relX < -16) break;
                                if (spriteState[self.cursor] > 0) {
                                    spriteState[self.cursor] -= 2;
                                }
                                if (spriteWorldY[self.cursor] < self.cameraY + 128) break;
                                spriteType[self.cursor] = -1;
                                break;
                            case 3:
                                if (self.relX > 128 && self.relX < -16) break;
                                if (spriteState[self.cursor] > 0) {
                                    spriteState[self.cursor]++;
                                }
                                if (spriteState[self.cursor] != 6) break;
                                spriteType[self.cursor] = -1;
                                break;
                            case 4:
                                if (self.relX > 128 && self.relX < -16) break;
                                if (spriteState[self.cursor] > 0) {
                                    spriteState[self.cursor] -= 2;
                                }
                                if (spriteWorldY[self.cursor] < self.cameraY + 128) break;
                                spriteType[self.cursor] = -1;
                                break;
                            case 5:
                                if (self.relX > 128 && self.relX < -16 || !(spriteState[self.cursor] > 0)) break;
                                spriteState[self.cursor]++;
                                if (spriteState[self.cursor] != 12) break;
                                spriteType[self.cursor] = -1;
                                break;
                            case 6:
                                if (self.relX > 128 && self.relX < -16 || !(spriteState[self.cursor] > 0)) break;
                                spriteState[self.cursor]++;
                                if (spriteState[self.cursor] != 36) break;
                                spriteState[self.cursor] = 0;
                                break;
                            case 7:
                                // For type 7, a nonzero state is a countdown. When it reaches 0
                                // the sprite shifts by its swing offset minus 9 and becomes a type
                                // 19 burst that lasts 8 ticks, and the run gains 2000 coins.
                                if (spriteState[self.cursor] > 0) {
                                    spriteState[self.cursor]--;
                                    if (spriteState[self.cursor] == 0) {
                                        spriteBaseX[self.cursor] += spriteFrameCounter[self.cursor] - 9;
                                        self.soundId = 103;
                                        self.frameCounter2 = 2;
                                        spriteType[self.cursor] = 19;
                                        spriteState[self.cursor] = 0;
                                        self.coins += 2000;
                                    }
                                    break;
                                }
                                // The swing counter ping-pongs between 0 and 48, one step per
                                // tick, so a full sweep one way takes 48 ticks. Types 9, 11, 12
                                // and 13 use the same swing.
                                if (spriteDirection[self.cursor] == 0) {
                                    spriteFrameCounter[self.cursor]++;
                                    if (spriteFrameCounter[self.cursor] != 48) break;
                                    spriteDirection[self.cursor] = 1;
                                    break;
                                }
                                spriteFrameCounter[self.cursor]--;
                                if (spriteFrameCounter[self.cursor] != 0) break;
                                spriteDirection[self.cursor] = 0;
                                break;
                            case 8:
                                if (self.relX > 128 && self.relX < -16) break;
                                // In stages 0 and 1, type 8 turns angleByte by 32 per tick while
                                // backgroundMode is 1. Starting from 128, the value hits exactly
                                // 256 on the fourth step, which raises flagTwo. It is then held at
                                // 384.
                                if (self.stage < 2) {
                                    if (self.backgroundMode == 1) {
                                        self.angleByte += 32;
                                        if (self.angleByte == 256) {
                                            self.flagTwo = 1;
                                        }
                                        if (self.angleByte > 384) {
                                            self.angleByte = 384;
                                        }
                                    }
                                    break;
                                }
                                // The offset grows 2 per tick and stops at 16, which takes 8 ticks
                                // from 0.
                                if (spriteState[self.cursor] > 0 && spriteFrameCounter[self.cursor] < 16) {
                                    spriteFrameCounter[self.cursor] += 2;
                                }
                                if (spriteWorldY[self.cursor] < self.cameraY + 120) break;
                                spriteType[self.cursor] = -1;
                                break;
                            case 9:
                            case 11:
                            case 12:
                                if (spriteState[self.cursor] > 0) {
                                    spriteState[self.cursor] -= 2;
                                }
                                if (spriteDirection[self.cursor] == 0) {
                                    spriteFrameCounter[self.cursor]++;
                                    if (spriteFrameCounter[self.cursor] == 48) {
                                        spriteDirection[self.cursor] = 1;
                                    }
                                } else {
                                    spriteFrameCounter[self.cursor]--;
                                    if (spriteFrameCounter[self.cursor] == 0) {
                                        spriteDirection[self.cursor] = 0;
                                    }
                                }
                                if (spriteWorldY[self.cursor] < self.cameraY + 128) break;
                                spriteType[self.cursor] = -1;
                                break;
                            case 10:
                                if (self.relX > 128 && self.relX < -16) break;
                                spriteWorldY[self.cursor] -= 2;
                                spriteState[self.cursor]++;
                                if (spriteState[self.cursor] != 6) break;
                                spriteType[self.cursor] = -1;
                                break;
                            case 13:
                                if (spriteDirection[self.cursor] == 0) {
                                    spriteFrameCounter[self.cursor]++;
                                    if (spriteFrameCounter[self.cursor] == 48) {
                                        spriteDirection[self.cursor] = 1;
                                    }
                                } else {
                                    spriteFrameCounter[self.cursor]--;
                                    if (spriteFrameCounter[self.cursor] == 0) {
                                        spriteDirection[self.cursor] = 0;
                                    }
                                }
                                if (spriteState[self.cursor] > 0) {
                                    spriteState[self.cursor]++;
                                }
                                if (spriteState[self.cursor] == 10) {
                                    spriteType[self.cursor] = 17;
                                    spriteState[self.cursor] = 50;
                                }
                                if (spriteWorldY[self.cursor] < self.cameraY + 128) break;
                                spriteType[self.cursor] = -1;
                                break;
                            case 14:
                                if (spriteState[self.cursor] > 0 && spriteFrameCounter[self.cursor] < 16) {
                                    spriteFrameCounter[self.cursor] += 2;
                                }
                                if (spriteWorldY[self.cursor] < self.cameraY + 120) break;
                                spriteType[self.cursor] = -1;
                                break;
                            case 16:
                                spriteState[self.cursor]--;
                                // Once the boss is in phase 2 (defeated), a type 16 or 17 sprite
                                // reverts to its base type on this tick instead of waiting out its
                                // countdown.
                                if (bossPhase == 2) {
                                    spriteState[self.cursor] = 0;
                                }
                                if (spriteState[self.cursor] == 0) {
                                    spriteType[self.cursor] = 1;
                                }
                                if (spriteWorldY[self.cursor] < self.cameraY + 128) break;
                                spriteType[self.cursor] = -1;
                                break;
                            case 17:
                                spriteState[self.cursor]--;
                                if (bossPhase == 2) {
                                    spriteState[self.cursor] = 0;
                                }
                                if (spriteState[self.cursor] == 0) {
                                    spriteType[self.cursor] = 13;
                                }
                                if (spriteWorldY[self.cursor] < self.cameraY + 128) break;
                                spriteType[self.cursor] = -1;
                                break;
                            case 18:
                                // Types 18 and 22 are thrown debris. spriteFrameCounter is the
                                // sideways drift and spriteState the vertical speed, which grows
                                // by 1 each tick as gravity. For example, a state of -5 moves by
                                // -5, -4, -3 and so on before falling.
                                spriteBaseX[self.cursor] += spriteFrameCounter[self.cursor];
                                spriteWorldY[self.cursor] += spriteState[self.cursor];
                                spriteState[self.cursor]++;
                                if (spriteWorldY[self.cursor] < self.cameraY + 128) break;
                                spriteType[self.cursor] = -1;
                                break;
                            case 19:
                                spriteState[self.cursor]++;
                                if (spriteState[self.cursor] != 8) break;
                                spriteType[self.cursor] = -1;
                                break;
                            case 20:
                                if (hintActive != 0) break;
                                if (boostLevel > 0) {
                                    boostLevel--;
                                }
                                if (shieldFlag > 0) {
                                    shieldFlag--;
                                }
                                switch (bossPhase) {
                                    case 0:
                                        // pathData holds five ints per path node: x step, y step,
                                        // duration in ticks, next node index, and action code.
                                        // pathStart gives each world's first node.
                                        pathIndex = pathStart[worldIndex];
                                        phaseTimer = pathData[pathIndex * 5 + 2];
                                        bossPhase = 1;
                                        bossOffsetA = 0;
                                        offsetHeightA = 5;
                                        offsetA = 0;
                                        offsetB = 5;
                                        turretX = 123;
                                        turretSpeed = 11;
                                        turretY = 24;
                                        totalDrift = 0;
                                        driftTick = 0;
                                        break;
                                    case 1:
                                        tmpIndex = pathIndex * 5;
                                        tmpVX = pathData[tmpIndex];
                                        heightDelta = pathData[tmpIndex + 1];
                                        phaseTimer--;
                                        // tmpDXMod scales the time left in the node to 0..19. The
                                        // move runs at half speed near both ends (below 3 or above
                                        // 16) and at 1.5 times speed in the middle (7 to 12). For
                                        // example, with a duration of 40 and phaseTimer 30, the
                                        // value is 15.
                                        tmpDXMod = phaseTimer * 20 / pathData[tmpIndex + 2];
                                        if (tmpDXMod < 3 || tmpDXMod > 16) {
                                            tmpVX >>= 1;
                                            heightDelta >>= 1;
                                        }
                                        if (tmpDXMod > 6 && tmpDXMod < 13) {
                                            tmpVX += tmpVX >> 1;
                                            heightDelta += heightDelta >> 1;
                                        }
                                        // accumX and accumY are in half units, and the sprite
                                        // position is the accumulator shifted right by 1. The
                                        // start values 128 and -96 therefore place the boss at 64,
                                        // -48, where mode 2 spawns it.
                                        accumX += tmpVX;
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
                                                offsetHeightA = 5 + (phaseTimer << 6) / 40;
                                            } else {
                                                offsetHeightA = 5 + (50 - phaseTimer << 6) / 10;
                                            }
                                        }
                                        if (tmpIndex == 2) {
                                            // turretSpeed always pulls toward x 128, so turretX
                                            // swings back and forth around 128 like a spring.
                                            if (turretX > 128) {
                                                turretSpeed--;
                                            }
                                            if (turretX < 128) {
                                                turretSpeed++;
                                            }
                                            turretX += turretSpeed;
                                            fireBullet(turretX, 30);
                                        }
                                        if (tmpIndex == 3) {
                                            if (turretY > 24) {
                                                turretY--;
                                            }
                                            turretX += 4;
                                            fireBullet(turretX, turretY);
                                        }
                                        if (tmpIndex == 4) {
                                            if (turretY < 60) {
                                                turretY++;
                                            }
                                            turretX += 4;
                                            fireBullet(turretX, turretY);
                                        }
                                        if (tmpIndex == 5) {
                                            if (phaseTimer > 40) {
                                                offsetHeightA = 5 + (50 - phaseTimer << 6) / 10;
                                            } else if (phaseTimer > 20) {
                                                offsetHeightA = 5 + (phaseTimer - 20 << 6) / 20;
                                            }
                                            if (phaseTimer > 20) {
                                                if (phaseTimer < 30) {
                                                    offsetB = 5 + (30 - phaseTimer << 6) / 10;
                                                }
                                            } else {
                                                offsetB = 5 + (phaseTimer << 6) / 20;
                                            }
                                        }
                                        if (tmpIndex == 6) {
                                            turretX += 4;
                                            fireBullet(turretX, 40);
                                            offsetA = bossOffsetA;
                                            offsetB = offsetHeightA;
                                            fireBullet(turretX + 128, 40);
                                        }
                                        if (tmpIndex == 7) {
                                            turretX += 2;
                                            if (worldIndex == 6) {
                                                turretX++;
                                            }
                                            fireBullet(-turretX, 30);
                                            offsetA = bossOffsetA;
                                            offsetB = offsetHeightA;
                                            fireBullet(turretX << 1, 60);
                                        }
                                        break;
                                    // After defeat, 30 ticks pass before phase 3. Each tick adds
                                    // one more to driftTick, so totalDrift grows as 1 + 2 + 3 and
                                    // so on; after 30 ticks it is 465 if both start at 0.
                                    case 2:
                                        phaseTimer--;
                                        if (phaseTimer == 0) {
                                            bossPhase = 3;
                                        }
                                        driftTick++;
                                        totalDrift += driftTick;
                                        break;
                                    // In phase 3 the boss sprite rises one unit per tick. At -32
                                    // it calls loseLife and sets bossPhase to -1, which no case
                                    // handles, so path logic stops.
                                    case 3:
                                        boostLevel = 0;
                                        spriteWorldY[cursor]--;
                                        driftTick++;
                                        totalDrift += driftTick;
                                        if (spriteWorldY[cursor] <= -32) {
                                            loseLife();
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
                                    frameCounter2 = 1;
                                    spawnEffect(spriteBaseX[cursor] + random.nextInt() % 16 - 9,
                                            spriteWorldY[cursor] + random.nextInt() % 8, 19, 0);
                                }
                                // Lower health gives both a higher chance and more puffs. For
                                // example, at bossHealth 100 the loop spawns at 256, 224, 192, 160
                                // and 128, which is 5 puffs.
                                if ((random.nextInt() & 255) > bossHealth) {
                                    loopIndex = 256;
                                    while (loopIndex > bossHealth) {
                                        spawnEffect(spriteBaseX[cursor] + 8 + random.nextInt() % 4,
                                                spriteWorldY[cursor] + random.nextInt() % 4, 21, 0);
                                        loopIndex -= 32;
                                    }
                                }
                                break;
                            case 21:
                                spriteBaseX[self.cursor] += 2;
                                spriteWorldY[self.cursor] -= 2;
                                spriteState[self.cursor]++;
                                if (spriteState[self.cursor] == 12) {
                                    spriteType[self.cursor] = -1;
                                }
                                break;
                            case 22:
                                spriteBaseX[self.cursor] += spriteFrameCounter[self.cursor];
                                spriteWorldY[self.cursor] += spriteState[self.cursor];
                                spriteState[self.cursor]++;
                                if (spriteWorldY[self.cursor] < self.cameraY + 128) break;
                                spriteType[self.cursor] = -1;
                                break;
                            default:
                                break;
                        }
                    }
                    self.cursor++;
                }
                // A raw key code reaches this switch only while keyLocked is false. Each flag is
                // set on the first tick the key is seen. If the flag is still set on a later tick,
                // keyLocked is set instead.
                if (!keyLocked && hintActive == 0 && heldKeyCode != 0) {
                    // Key codes 49 to 56 are the standard MIDP digit keys '1' to '8'. The held
                    // flags follow a rotated layout: '4' sets upHeld, '6' downHeld, '2' leftHeld
                    // (and key2Held), '8' rightHeld and '5' fireHeld.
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
                                leftHeld = 1;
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
                            if (upHeld != 0) {
                                keyLocked = true;
                            } else {
                                upHeld = 1;
                            }
                            break;
                        }
                        case 54: {
                            if (downHeld != 0) {
                                keyLocked = true;
                            } else {
                                downHeld = 1;
                            }
                            break;
                        }
                        case 56: {
                            if (rightHeld != 0) {
                                keyLocked = true;
                            } else {
                                rightHeld = 1;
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
                            // The same rotation applies to game actions. LEFT (2) sets upHeld,
                            // RIGHT (5) downHeld, UP (1) leftHeld, DOWN (6) rightHeld and FIRE (8)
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
                                    if (upHeld != 0) {
                                        keyLocked = true;
                                    } else {
                                        upHeld = 1;
                                    }
                                    break;
                                }
                                case 5: {
                                    if (downHeld != 0) {
                                        keyLocked = true;
                                    } else {
                                        downHeld = 1;
                                    }
                                    break;
                                }
                                case 1: {
                                    if (leftHeld != 0) {
                                        keyLocked = true;
                                    } else {
                                        leftHeld = 1;
                                    }
                                    break;
                                }
                                case 6: {
                                    if (rightHeld != 0) {
                                        keyLocked = true;
                                    } else {
                                        rightHeld = 1;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                // While a hint is shown, gameplay is paused. Fire closes it, and left or right
                // page through it, with currentCount kept at or below itemTotal minus unitCost.
                if (hintActive != 0) {
                    setBackdrop(1, 4);
                    if (fireHeld == 1) {
                        hintActive = 0;
                        fireHeld = 0;
                        setBackdrop(0, 4);
                    }
                    if (leftHeld > 0) {
                        if (currentCount > 0) {
                            currentCount--;
                        }
                        timer = 5;
                    }
                    if (rightHeld > 0) {
                        if (currentCount + unitCost <= itemTotal) {
                            currentCount++;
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
                        // When cheatFlags[4] is set, holding '#' takes a life at once.
                        if (cheatFlags[4] != 0 && hashHeld == 1) {
                            loseLife();
                        }
                        // Steering only works in the air or while rising, outside mode 5, and once
                        // stateTimer has run out. Pressing against the current velocity first
                        // stops it. Pressing with it doubles it plus 4 in that direction, capped
                        // at 10: 0, then 4, then 12 clamped to 10.
                        if (mode != 5 && (grounded == 0 || slideOffset > 0) && stateTimer == 0) {
                            if (upHeld == 1 || key1Held == 1) {
                                if (velocity > 0) {
                                    velocity = 0;
                                } else {
                                    velocity += velocity - 4;
                                    if (velocity < -10) {
                                        velocity = -10;
                                    }
                                }
                                // bonusCount records the side last steered to: 0 after an up or
                                // '1' press, 1 after a down or '3' press.
                                bonusCount = 0;
                            }
                            if (downHeld == 1 || key3Held == 1) {
                                if (velocity < 0) {
                                    velocity = 0;
                                } else {
                                    velocity += velocity + 4;
                                    if (velocity > 10) {
                                        velocity = 10;
                                    }
                                }
                                bonusCount = 1;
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
                                startJump();
                                animReady = 1;
                                break;
                            case 2:
                                // Mode 2 runs 53 ticks, with markerX moving 4 per tick. At the end
                                // it drops to mode 1 and spawns the boss as type 20 with full
                                // health 256.
                                emitTrail(10);
                                markerX -= 4;
                                animTick--;
                                if (animTick == 0) {
                                    mode = 1;
                                    grounded = 0;
                                    slideOffset = 0;
                                    spawnEffect(64, -48, 20, random.nextInt() & 1);
                                    accumX = 128;
                                    accumY = -96;
                                    shieldFlag = 0;
                                    bossHealth = 256;
                                    boostLevel = 0;
                                    bossPhase = 0;
                                    if (currentLevel == 2) {
                                        playCue(69);
                                        cursorSlot = 1;
                                        setBackdrop(1, 4);
                                    }
                                }
                                cursor = 0;
                                // All 354 slots are scanned here, not just spriteCount, because
                                // mode 2 is entered with spriteCount set to 354.
                                while (cursor < 354) {
                                    if (spriteType[cursor] == 3) {
                                        heightDelta = markerX - spriteWorldY[cursor];
                                        tmpVX = playerWorldY - spriteBaseX[cursor];
                                        // The pickup box spans heightDelta 0 to 23 and tmpVX -11
                                        // to 11.
                                        if (spriteState[cursor] == 0 && heightDelta >= 0 && heightDelta < 24 && tmpVX > -12 && tmpVX < 12) {
                                            spriteState[cursor] = 1;
                                            enemiesKilled++;
                                            soundId = 102;

                                            // Every 50 pickups shows the bonus message and adds
                                            // one to levelsCleared, which the continue screen
                                            // spends on retries. The threshold runs 50, 100, 150
                                            // and so on.
                                            if (enemiesKilled == nextBonusThreshold) {
                                                message = strings[42];
                                                flashTimer = 20;
                                                levelsCleared++;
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
                                markerX -= 4;
                                break;
                            case 5:
                                markerX += slideOffset;
                                slideOffset++;
                                if (slideOffset > 7) {
                                    slideOffset = 7;
                                }
                                break;
                            case 1:
                                // A jump needs slideOffset between -6 and 8, no earlier jump, not
                                // grounded, running still true, and one of '1', '2', '3' or fire
                                // held. Nothing in this method sets running back to true, so after
                                // a jump with '1' or '3' no further jumps of this kind are
                                // possible.
                                if (slideOffset >= -6 && slideOffset <= 8 && jumpFlag == 0 && grounded == 0 && running && (key1Held == 1 || key2Held == 1 || key3Held == 1 || fireHeld == 1)) {
                                    fireHeld = 0;
                                    key2Held = 0;
                                    jumpFlag = 1;
                                    slideOffset = -6;
                                    if (key1Held == 1 || key3Held == 1) {
                                        running = false;
                                    }
                                }
                                // slideOffset is the fall speed; negative values move markerX
                                // forward. For example, a jump from -6 moves 6 + 5 + 4 + 3 + 2 + 1
                                // = 21 units before falling, and the speed is capped at 7 per tick
                                // downward.
                                markerX += slideOffset;
                                slideOffset++;
                                if (slideOffset > 7) {
                                    slideOffset = 7;
                                }
                                if (backgroundMode != 2) {
                                    cursor = 0;
                                    while (cursor < spriteCount) {
                                        spriteKind = spriteType[cursor];
                                        if (spriteKind >= 0) {
                                            relX = spriteWorldY[cursor] - cameraY;
                                            if (relX <= 128 || relX >= -16) {
                                                heightDelta = markerX - spriteWorldY[cursor];
                                                tmpVX = playerWorldY - spriteBaseX[cursor];
                                                switch (spriteKind) {
                                                    case 0:
                                                    case 9: {
                                                        // A landing counts when the platform lies within
                                                        // this tick's fall (heightDelta 0 to 7, and
                                                        // heightDelta minus the speed below 2). tmpVX must
                                                        // also fall between -6 and 29 once the platform's
                                                        // swing offset is removed. The player then snaps
                                                        // onto the platform.
                                                        if (heightDelta - slideOffset < 2 && heightDelta >= 0 && heightDelta < 8) {
                                                            tmpVX -= spriteFrameCounter[cursor];
                                                            if (tmpVX >= -6 && tmpVX < 30) {
                                                                markerX = spriteWorldY[cursor];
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
                                                                    resumeSubTick = animSubTick;
                                                                }
                                                                if (canTrigger(cursor)) {
                                                                    spriteState[cursor] = 4;
                                                                    startJump();
                                                                }
                                                                // cursorSlot guards this so the level 0 cue plays
                                                                // only once per run.
                                                                if (currentLevel == 0 && cursorSlot == 0 && cameraY < 1563) {
                                                                    playCue(69);
                                                                    cursorSlot = 1;
                                                                    fireLatch = 1;
                                                                    setBackdrop(1, 4);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    break;
                                                    case 1:
                                                    case 13: {
                                                        if (slideOffset >= 0 && spriteState[cursor] == 0 && heightDelta - slideOffset < 2 && heightDelta >= 0 && heightDelta < 8) {
                                                            tmpVX -= spriteFrameCounter[cursor];
                                                            if (tmpVX >= -6 && tmpVX < 30) {
                                                                if (canTrigger(cursor)) {
                                                                    spriteState[cursor] = 1;
                                                                    startJump();
                                                                }
                                                                markerX = spriteWorldY[cursor];
                                                            }
                                                        }
                                                    }
                                                    break;
                                                    case 2:
                                                    case 12: {
                                                        if (slideOffset >= 0) {
                                                            if (heightDelta - slideOffset < 2 && heightDelta >= 0 && heightDelta < 8) {
                                                                tmpVX -= spriteFrameCounter[cursor];
                                                                if (tmpVX >= -6 && tmpVX < 30 && canTrigger(cursor)) {
                                                                    spriteState[cursor] = 4;
                                                                    startJump();
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        // Moving upward into an object 12 to 19 units away
                                                        // makes the player bounce off its underside. The
                                                        // sideways offset is centred by subtracting 12.
                                                        if (heightDelta >= 12 && heightDelta < 20) {
                                                            tmpVX -= spriteFrameCounter[cursor];
                                                            if (tmpVX >= 0 && tmpVX < 20) {
                                                                bounce(tmpVX - 12);
                                                            }
                                                        }
                                                    }
                                                    break;
                                                    case 5: {
                                                        if (spriteState[cursor] == 0 && heightDelta >= 0 && heightDelta < 14 && tmpVX > -18 && tmpVX < 18) {
                                                            spriteState[cursor] = 1;
                                                            knockback(tmpVX);
                                                        }
                                                    }
                                                    break;
                                                    case 6: {
                                                        // A slideOffset of -19 launches the player 19 + 18 +
                                                        // ... + 1 = 190 units before falling. This resets
                                                        // the jump and grounded flags, so another jump is
                                                        // possible.
                                                        if (spriteState[cursor] == 0 && slideOffset <= 0 && heightDelta >= 0 && heightDelta < 14 && tmpVX > -18 && tmpVX < 18) {
                                                            mode = 1;
                                                            jumpFlag = 0;
                                                            grounded = 0;
                                                            slideOffset = -19;
                                                            spriteState[cursor] = 1;
                                                            knockback(tmpVX);
                                                        }
                                                    }
                                                    break;
                                                    case 4:
                                                    case 11: {
                                                        if (slideOffset >= 0 && heightDelta - slideOffset < 2 && heightDelta >= 0 && heightDelta < 8) {
                                                            tmpVX -= spriteFrameCounter[cursor];
                                                            if (tmpVX >= -6 && tmpVX < 30) {
                                                                markerX = spriteWorldY[cursor];
                                                                if (canTrigger(cursor)) {
                                                                    spriteState[cursor] = 8;
                                                                    startJump();
                                                                    jumpFlag = 0;
                                                                    // A slideOffset of -13 carries the player 91 units,
                                                                    // the sum of 1 to 13.
                                                                    slideOffset = -13;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    break;
                                                    case 3: {
                                                        if (spriteState[cursor] == 0 && heightDelta >= 0 && heightDelta < 24 && tmpVX > -12 && tmpVX < 12) {
                                                            spriteState[cursor] = 1;
                                                            enemiesKilled++;
                                                            soundId = 102;
                                                            if (enemiesKilled == nextBonusThreshold) {
                                                                message = strings[42];
                                                                flashTimer = 20;
                                                                levelsCleared++;
                                                                nextBonusThreshold += 50;
                                                            }
                                                        }
                                                    }
                                                    break;
                                                    case 7: {
                                                        if (spriteState[cursor] == 0) {
                                                            tmpVX -= spriteFrameCounter[cursor];
                                                            // Type 7 hit boxes are per theme, read from hitMinY,
                                                            // hitMaxY and hitRadius at themeIndex 0 to 5.
                                                            if (heightDelta >= hitMinY[themeIndex] && heightDelta < hitMaxY[themeIndex] && tmpVX > -hitRadius[themeIndex] && tmpVX < hitRadius[themeIndex]) {
                                                                if (checkBlock() == 0) {
                                                                    bounce(tmpVX);
                                                                } else {
                                                                    spriteState[cursor] = 1;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    break;
                                                    case 8: {
                                                        if (spriteState[cursor] == 0) {
                                                            // In stages 0 and 1, type 8 is a hazard that takes a
                                                            // life within -15..7. In stage 2 it starts mode 2,
                                                            // the run-in to the boss.
                                                            if (stage < 2) {
                                                                if (heightDelta > -16 && heightDelta < 8) {
                                                                    loseLife();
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
                                                        if (bossHealth > 0 && grounded == 0 && shieldFlag == 0 && bossPhase != 0) {
                                                            if (themeIndex == 3) {
                                                                spawnBullet(spriteBaseX[cursor] - 14, spriteWorldY[cursor] + 10 + offsetHeightA);
                                                                spawnBullet(spriteBaseX[cursor] + 14, spriteWorldY[cursor] + 10 + offsetB);
                                                            } else {
                                                                spawnBullet(spriteBaseX[cursor] + bossOffsetA, spriteWorldY[cursor] + 10 + offsetHeightA);
                                                                if (themeIndex >= 4) {
                                                                    spawnBullet(spriteBaseX[cursor] + offsetA, spriteWorldY[cursor] + 10 + offsetB);
                                                                }
                                                            }
                                                            if (heightDelta >= 0 && heightDelta < 30 && tmpVX > -22 && tmpVX < 22) {
                                                                velocity = -velocity;
                                                                if (checkBlock() == 0) {
                                                                    bounce(tmpVX);
                                                                } else {
                                                                    frameCounter2 = 2;
                                                                    spawnEffect(playerWorldY - (tmpVX >> 1) - 8, markerX - (heightDelta >> 1) - 8, 19, 0);
                                                                    // Debris grows as the boss weakens: one piece at
                                                                    // full health 256, up to nine at 0.
                                                                    for (int i = 256; i >= bossHealth; i -= 32) {
                                                                        spawnEffect(playerWorldY, markerX, 22, random.nextInt() & 3);
                                                                        if (lastSpawnSlot != -1) {
                                                                            // Drift is -4..4 and the upward start speed 0..8, so
                                                                            // the pieces scatter and then fall under the type 22
                                                                            // gravity.
                                                                            int drift = random.nextInt() % 5;
                                                                            spriteFrameCounter[lastSpawnSlot] = drift;
                                                                            int lift = random.nextInt() % 9;
                                                                            if (lift < 0) {
                                                                                lift = 0 - lift;
                                                                            }
                                                                            spriteState[lastSpawnSlot] = -lift;
                                                                        }
                                                                    }
                                                                    soundId = 103;
                                                                    // A hit does 64 damage, or 52 in worlds 1 and 6, and
                                                                    // 1.5 times that while jumpFlag is set (96 or 78).
                                                                    // For example, from 256 it takes four plain hits of
                                                                    // 64 or three of 96.
                                                                    shotSpeed = 64;
                                                                    if (worldIndex == 1) {
                                                                        shotSpeed = 52;
                                                                    }
                                                                    if (worldIndex == 6) {
                                                                        shotSpeed = 52;
                                                                    }
                                                                    if (jumpFlag != 0) {
                                                                        shotSpeed = shotSpeed * 3 / 2;
                                                                    }
                                                                    // Health is clamped at 0 with a 10000 coin reward
                                                                    // and phase 2. Otherwise shieldFlag blocks further
                                                                    // hits for 24 ticks.
                                                                    bossHealth -= shotSpeed;
                                                                    if (bossHealth <= 0) {
                                                                        bossHealth = 0;
                                                                        coins += 10000;
                                                                        bossPhase = 2;
                                                                        phaseTimer = 30;
                                                                    } else {
                                                                        shieldFlag = 24;
                                                                    }
                                                                }
                                                                // Landing on the boss from above rebounds the player
                                                                // with slideOffset -9 and sets boostLevel to 2.
                                                                if (slideOffset > 0) {
                                                                    boostLevel = 2;
                                                                    slideOffset = -9;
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
                        playerWorldY += velocity >> 1;
                        if (playerWorldY < 0) {
                            playerWorldY = 0;
                        }
                        if (playerWorldY > 127) {
                            playerWorldY = 127;
                        }
                        // The camera only moves forward, staying at most 56 units ahead of
                        // markerX, and never goes below 0.
                        if (markerX < cameraY + 56) {
                            cameraY = markerX - 56;
                        }
                        if (cameraY < 0) {
                            cameraY = 0;
                        }
                        // Dropping 144 units past the camera ends the run. The mode 5 check makes
                        // endRun run only once, and markerX is pinned just inside that edge.
                        if (markerX > cameraY + 144 && mode != 5) {
                            grounded = 0;
                            slideOffset = -10;
                            velocity = 0;
                            mode = 5;
                            markerX = cameraY + 144 - 1;
                            endRun();
                        }
                    }
                    // animSubTick rises by 2 per tick and wraps after passing 40, so one game
                    // second is 21 ticks. cheatFlags[1] freezes the clock. At 9:59 the clock stops
                    // and the run ends.
                    if (cheatFlags[1] == 0) {
                        animSubTick += 2;
                        if (animSubTick > 40) {
                            animSubTick = 0;
                            seconds++;
                            if (seconds > 59) {
                                seconds = 0;
                                if (minutes < 9) {
                                    minutes++;
                                } else {
                                    minutes = 9;
                                    seconds = 59;
                                    endRun();
                                }
                            }
                        }
                    }
                }
                // backgroundMode 1 counts down to the results state 14, and backgroundMode 2
                // counts down to the continue state 6.
                if (backgroundMode == 1) {
                    backgroundTimer--;
                    if (backgroundTimer == 0) {
                        nextState = 14;
                    }
                }
                if (backgroundMode == 2) {
                    backgroundTimer--;
                    if (backgroundTimer == 0) {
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
                // pendingReinit is set when play resumes from the pause menu, so that the level
                // music is requested again.
                if (pendingReinit) {
                    pendingReinit = false;
                    soundId = 107 + self.themeIndex;
                }
            }
            if (gameState == 2) {
                GameScreen self = this;
                redrawPending = false;
                if (self.phase == 1) {
                    self.blinkCount = 0;
                    self.blinkTime = 0;
                    self.timer = 10;
                    self.phase = 0;
                    self.soundId = 1;
                    self.setBackdrop(1, 0);
                    self.scrollX = -self.screenWidth;
                    optionValues[2] = 0;
                } else {
                    // blinkCount advances once per 500 units of Shell.frameTime and wraps after
                    // 1000.
                    self.blinkTime = (int) (self.blinkTime + Shell.frameTime);
                    if (self.blinkTime >= 500) {
                        self.blinkCount++;
                        if (self.blinkCount > 1000) {
                            self.blinkCount = 0;
                        }
                        self.blinkTime = 0;
                    }
                }
                // Optional rows sit above the standard ones and shift their result indices. The
                // checks below and the drawing for state 2 must use the same offsets. With
                // debugTag "2" there are two extra rows, so records is row 2 plus hasExtraOptionA.
                if (modeSetting.equals("1") || modeSetting.equals("2")) {
                    self.hasExtraOptionA = 1;
                }
                if (debugTag.equals("1")) {
                    self.menuOffset = 1;
                }
                if (debugTag.equals("2")) {
                    self.hasExtraOptionB = 1;
                    self.menuOffset = 2;
                }
                // The row count is 6 plus one each for cheatFlags[0], option A and option B.
                self.beginMenu(2, 6 + cheatFlags[0] + self.hasExtraOptionA + self.hasExtraOptionB);
                if (self.menuResult != -1) {
                    self.soundId = 1;
                }
                if (debugTag.equals("1")) {
                    if (self.menuResult == 0) {
                        self.nextState = 31;
                    }
                }
                if (debugTag.equals("2")) {
                    if (self.menuResult == 0) {
                        openLink(demoUrl);
                    }
                    if (self.menuResult == 1) {
                        self.nextState = 31;
                    }
                }
                if (self.hasExtraOptionA == 1) {
                    if (self.menuResult == 0 + self.menuOffset) {
                        self.dialogX = self.screenWidth - 56;
                        self.dialogType = 203;
                        if (modeSetting.equals("1")) {
                            if (primaryUrl != "" && primaryUrl != null) {
                                self.setDialogText(strings[204]);
                            } else {
                                self.setDialogText(strings[206]);
                            }
                        } else if (modeSetting.equals("2")) {
                            if (primaryUrl != "" && primaryUrl != null) {
                                self.setDialogText(strings[205]);
                            } else {
                                self.setDialogText(strings[206]);
                            }
                        } else {
                            self.setDialogText(strings[206]);
                        }
                        self.nextState = 27;
                    }
                }
                if (debugTag.equals("0")) {
                    if (self.menuResult == 0 + self.hasExtraOptionA) {
                        self.resetRun();
                        self.nextState = 5;
                    }
                }
                if (self.menuResult == 1 + self.hasExtraOptionA + self.hasExtraOptionB) {
                    self.menuColumn = 0;
                    self.mainIndex = 0;
                    self.nextState = 4;
                }
                if (self.menuResult == 2 + self.hasExtraOptionA + self.hasExtraOptionB) {
                    self.nextState = 15;
                }
                if (self.menuResult == 3 + self.hasExtraOptionA + self.hasExtraOptionB) {
                    self.dialogX = self.screenWidth - 56;
                    self.dialogType = 5;
                    self.setDialogText(strings[68]);
                    self.nextState = 16;
                }
                if (self.menuResult == 4 + self.hasExtraOptionA + self.hasExtraOptionB) {
                    self.dialogX = self.screenWidth - 56;
                    self.dialogType = 6;
                    self.setDialogText(strings[71]);
                    self.nextState = 16;
                }
                if (self.menuResult == 5 + self.hasExtraOptionA + self.hasExtraOptionB) {
                    if (debugTag.equals("1") || debugTag.equals("2")) {
                        if (flagSetting.equals("1")) {
                            self.prepareOutro();
                        } else {
                            self.prepareOutro();
                        }
                    }
                    self.nextState = 8;
                }
            }
            if (gameState == 3) {
                GameScreen self = this;
                // When langFile is "lang.dat" there is no picker: the language is fixed at 1,
                // saved, and the flow continues straight on.
                if (!langFile.equals("lang.dat")) {
                    if (self.phase == 1) {
                        self.timer = 10;
                        self.phase = 0;
                        optionValues[3] = 0;
                        self.languageCount = languageIndex;
                        if (languageIndex > 0) {
                            self.setBackdrop(1, 2);
                        } else {
                            self.setBackdrop(1, 0);
                        }
                        if (languageIndex > 0) {
                            // languageIndex is 1-based, where 0 means none chosen yet. The
                            // highlighted row in optionValues[3] is 0-based.
                            optionValues[3] = (byte) (languageIndex - 1);
                            self.scrollY = self.screenHeight;
                        }
                    }
                    int hasLanguageRow = 0;
                    if (self.languageCount > 0) {
                        hasLanguageRow = 1;
                    }
                    self.beginMenu(3, 6);
                    if (hasLanguageRow == 1) {
                        if (self.menuResult != -1) {
                            self.soundId = 1;
                        }
                    }
                    if (self.menuResult == 6) {
                        self.nextState = 15;
                    }
                    if (self.menuResult >= 0 && self.menuResult <= 5) {
                        languageIndex = optionValues[3] + 1;
                        saveData[3] = (byte) languageIndex;
                        self.saveAll();
                        self.loadSave(languageIndex);
                        self.nextState = 15;
                        // On a first start, with continueAvailable at 0, the flow goes to the
                        // difficulty question when saving is supported. Otherwise it goes to the
                        // logo state 29, or to loading state 10 when brandMissing is set.
                        if (self.continueAvailable == 0) {
                            self.nextState = 17;
                            if (self.saveState == 0) {
                                if (!self.brandMissing) {
                                    self.nextState = 29;
                                } else {
                                    self.nextState = 10;
                                }
                            }
                        }
                    }
                    if (self.altHeld == 1) {
                        self.nextState = 15;
                    }
                } else {
                    languageIndex = 1;
                    saveData[3] = (byte) languageIndex;
                    self.saveAll();
                    self.nextState = 15;
                    if (self.continueAvailable == 0) {
                        self.nextState = 17;
                        if (self.saveState == 0) {
                            if (!self.brandMissing) {
                                self.nextState = 29;
                            } else {
                                self.nextState = 10;
                            }
                        }
                    }
                }
            }
            if (gameState == 4) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.timer = 10;
                    self.phase = 0;
                    self.setBackdrop(0, 2);
                    self.soundId = 1;
                    self.scrollX = self.screenWidth;
                }
                if (self.timer == 0) {
                    if (self.leftHeld == 1) {
                        if (self.mainIndex > 0) {
                            self.mainIndex--;
                            self.scrollY = -self.screenHeight;
                            if (self.transitionStarted == 0) {
                                self.transitionStarted = 1;
                                self.timer = 5;
                            }
                        }
                    }
                    if (self.rightHeld == 1) {
                        if (self.mainIndex < 6) {
                            // The records grid keeps three bytes per row from saveData[10], with 7
                            // rows. Moving to the next row needs the same column there to be
                            // nonzero (unlocked), at an offset of +3.
                            if (!(saveData[10 + self.mainIndex * 3 + self.menuColumn + 3] == 0)) {
                                self.mainIndex++;
                                self.scrollY = self.screenHeight;
                                if (self.transitionStarted == 0) {
                                    self.transitionStarted = 1;
                                    self.timer = 5;
                                }
                            }
                        }
                    }
                    if (self.upHeld == 1) {
                        if (self.menuColumn > 0) {
                            self.menuColumn--;
                            self.scrollX = -self.screenWidth;
                            if (self.transitionStarted == 0) {
                                self.transitionStarted = 1;
                                self.timer = 5;
                            }
                        }
                    }
                    if (self.downHeld == 1) {
                        if (self.menuColumn < 2) {
                            // Moving to the next column needs that entry to be nonzero, at an
                            // offset of +1.
                            if (!(saveData[10 + self.mainIndex * 3 + self.menuColumn + 1] == 0)) {
                                self.menuColumn++;
                                self.scrollX = self.screenWidth;
                                if (self.transitionStarted == 0) {
                                    self.transitionStarted = 1;
                                    self.timer = 5;
                                }
                            }
                        }
                    }
                    if (self.altHeld == 1) {
                        self.nextState = 2;
                    }
                } else {
                    self.timer--;
                }
            }
            if (gameState == 5) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.soundId = 1;
                    self.timer = 10;
                    self.phase = 0;
                    self.setBackdrop(1, 2);
                    self.resumeMode = 0;
                    self.selectColumn = self.currentLevel % 3;
                    self.selectRow = self.currentLevel / 3;
                    int wasComplete = self.isComplete;
                    self.isComplete = 1;
                    self.cursor = 0;
                    // Each of the first 18 levels keeps one byte from saveData[10]: 0 locked, 1
                    // unlocked, 2 with 50 or more pickups. When all 18 reach 2, row 6 (levels 18
                    // to 20) opens.
                    while (self.cursor < 18) {
                        if (saveData[self.cursor + 10] != 2) {
                            self.isComplete = 0;
                        }
                        self.cursor++;
                    }
                    // The first visit after everything becomes complete preselects level 18.
                    if (self.isComplete == 1 && wasComplete == 0) {
                        self.currentLevel = 18;
                    }
                }
                if (self.isComplete == 1) {
                    // maxColumns is the index of the last selectable row, which is 5 or 6 despite
                    // the name.
                    self.maxColumns = 6;
                } else {
                    self.maxColumns = 5;
                }
                if (self.timer == 0) {
                    if (self.leftHeld == 1) {
                        if (self.selectRow > 0) {
                            self.selectRow--;
                        } else {
                            int col;
                            // At the top row, left wraps to the lowest unlocked row in the same
                            // column. When none is found, selectRow stays at 0.
                            if (self.selectColumn == 2) {
                                col = self.maxColumns;
                                while (true) {
                                    if (!(col >= 0)) break;
                                    if (!(saveData[10 + col * 3 + 2] == 0)) {
                                        self.selectRow = col;
                                        break;
                                    }
                                    col--;
                                }
                            } else {
                                if (self.selectColumn == 1) {
                                    col = self.maxColumns;
                                    while (true) {
                                        if (!(col >= 0)) break;
                                        if (!(saveData[10 + col * 3 + 1] == 0)) {
                                            self.selectRow = col;
                                            break;
                                        }
                                        col--;
                                    }
                                } else if (self.selectColumn == 0) {
                                    col = self.maxColumns;
                                    while (true) {
                                        if (!(col >= 0)) break;
                                        if (!(saveData[10 + col * 3] == 0)) {
                                            self.selectRow = col;
                                            break;
                                        }
                                        col--;
                                    }
                                }
                            }
                        }
                        if (self.transitionStarted == 0) {
                            self.transitionStarted = 1;
                            self.timer = 5;
                        }
                    }
                    if (self.rightHeld == 1) {
                        // Right goes down one row in the same column if that entry is unlocked,
                        // otherwise to an earlier column of the next row, otherwise back to row 0.
                        if (!(saveData[10 + self.selectRow * 3 + self.selectColumn + 3] == 0)) {
                            self.selectRow++;
                        } else if (self.selectColumn == 1) {
                            if (!(saveData[10 + self.selectRow * 3 + 3] == 0)) {
                                self.selectRow++;
                                self.selectColumn = 0;
                            } else {
                                self.selectRow = 0;
                            }
                        } else if (self.selectColumn == 2) {
                            if (!(saveData[10 + self.selectRow * 3 + 1 + 3] == 0)) {
                                self.selectRow++;
                                self.selectColumn = 1;
                            } else {
                                if (!(saveData[10 + self.selectRow * 3 + 3] == 0)) {
                                    self.selectRow++;
                                    self.selectColumn = 0;
                                } else {
                                    self.selectRow = 0;
                                }
                            }
                        } else {
                            self.selectRow = 0;
                        }
                        if (self.selectRow > self.maxColumns) {
                            self.selectRow = 0;
                        }
                        if (self.transitionStarted == 0) {
                            self.transitionStarted = 1;
                            self.timer = 5;
                        }
                    }
                    if (self.upHeld == 1) {
                        if (self.selectColumn > 0) {
                            self.selectColumn--;
                        } else {
                            if (self.selectRow > 0) {
                                self.selectRow--;
                                self.selectColumn = 2;
                            } else {
                                // At the top-left corner, up wraps to the last unlocked entry,
                                // trying the highest row first and the rightmost column within it.
                                int col = self.maxColumns;
                                while (true) {
                                    if (!(col >= 0)) break;
                                    if (!(saveData[10 + col * 3 + 2] == 0)) {
                                        self.selectRow = col;
                                        self.selectColumn = 2;
                                        break;
                                    } else if (!(saveData[10 + col * 3 + 1] == 0)) {
                                        self.selectRow = col;
                                        self.selectColumn = 1;
                                        break;
                                    } else if (!(saveData[10 + col * 3] == 0)) {
                                        self.selectRow = col;
                                        self.selectColumn = 0;
                                        break;
                                    }
                                    col--;
                                }
                            }
                        }
                        if (self.transitionStarted == 0) {
                            self.transitionStarted = 1;
                            self.timer = 5;
                        }
                    }
                    if (self.downHeld == 1) {
                        if (self.selectColumn < 2) {
                            if (!(saveData[10 + self.selectRow * 3 + self.selectColumn + 1] == 0)) {
                                self.selectColumn++;
                            } else {
                                self.selectRow = 0;
                                self.selectColumn = 0;
                            }
                        } else {
                            if (!(saveData[10 + self.selectRow * 3 + self.selectColumn + 1] == 0)) {
                                self.selectRow++;
                                if (self.selectRow > self.maxColumns) {
                                    self.selectRow = 0;
                                }
                                self.selectColumn = 0;
                            } else {
                                self.selectRow = 0;
                                self.selectColumn = 0;
                            }
                        }
                        if (self.transitionStarted == 0) {
                            self.transitionStarted = 1;
                            self.timer = 5;
                        }
                    }
                    if (self.fireHeld == 1) {
                        self.fireLatch = 0;
                        self.fireHeld = 0;
                        self.timer = 5;
                        // level = column + row * 3, so row 2 column 1 gives level 7, world 2,
                        // stage 1. themeIndex is capped at 5, so world 6 reuses theme 5.
                        self.currentLevel = self.selectColumn + self.selectRow * 3;
                        self.worldIndex = self.currentLevel / 3;
                        self.stage = self.currentLevel - self.worldIndex * 3;
                        self.themeIndex = self.worldIndex;
                        if (self.themeIndex > 5) {
                            self.themeIndex = 5;
                        }
                        self.nextState = 9;
                        // Level 0 opens with story layout 1 and level 18 with layout 82 before
                        // play.
                        if (self.currentLevel == 0) {
                            self.layoutIndex = 1;
                            self.nextState = 22;
                        }
                        if (self.currentLevel == 18) {
                            self.layoutIndex = 82;
                            self.nextState = 22;
                        }
                    }
                    if (self.altHeld == 1) {
                        self.nextState = 2;
                    }
                } else {
                    self.timer--;
                }
            }
            if (gameState == 9) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.timer = 10;
                    self.phase++;
                    optionValues[9] = 0;
                    self.setBackdrop(1, 0);
                    self.lastLevelIndex = self.currentLevel;
                    self.worldIndex = self.currentLevel / 3;
                    self.stage = self.currentLevel - self.worldIndex * 3;
                    self.themeIndex = self.worldIndex;
                    if (self.themeIndex > 5) {
                        self.themeIndex = 5;
                    }
                    self.coins = 0;
                    self.enemiesKilled = 0;
                    self.nextBonusThreshold = 50;
                    self.backgroundMode = 0;
                    self.flashTimer = 0;
                    self.mode = 0;
                    self.grounded = 0;
                    self.velocity = 0;
                    self.cooldown = 0;
                    self.angleByte = 128;
                    self.flagTwo = 0;
                    // bossPhase -1 keeps the boss path logic idle until mode 2 ends and sets it to
                    // 0.
                    self.bossPhase = -1;
                    self.animSubTick = 0;
                    self.minutes = 0;
                    self.seconds = 0;
                    self.columnHeights = themeMap1;
                    if (self.themeIndex == 1) {
                        self.columnHeights = themeMap2;
                    }
                    if (self.themeIndex == 2) {
                        self.columnHeights = themeMap3;
                    }
                    if (self.themeIndex == 3) {
                        self.columnHeights = themeMap4;
                    }
                    if (self.themeIndex == 4) {
                        self.columnHeights = themeMap5;
                    }
                    if (self.themeIndex == 5) {
                        self.columnHeights = themeMap6;
                    }
                    // All 354 slots are cleared before initLevel, so no sprite from the previous
                    // run survives.
                    self.cursor = 0;
                    while (self.cursor < 354) {
                        spriteType[self.cursor] = -1;
                        self.cursor++;
                    }
                    self.initLevel();
                    if (self.currentLevel == 0) {
                        self.playCue(70);
                        self.setBackdrop(1, 4);
                    }
                    self.cursorSlot = 0;
                    // A checkpoint restart restores position and clock, with the camera 120 units
                    // behind. resumeMode 2 also restarts the boss run-in.
                    if (self.resumeMode != 0) {
                        self.hintActive = 0;
                        self.cursorSlot = 1;
                        self.playerWorldY = self.resumeX;
                        self.markerX = self.resumeY;
                        self.cameraY = self.markerX - 120;
                        self.seconds = self.resumeSeconds;
                        self.minutes = self.resumeMinutes;
                        self.animSubTick = self.resumeSubTick;
                        if (self.resumeMode == 2) {
                            self.mode = 2;
                            self.spriteCount = 354;
                            self.animTick = 53;
                            self.emitTrail(30);
                        }
                    }
                    self.cursorX = 0;
                    while (self.cursorX < 354) {
                        self.cursorX++;
                    }
                    self.bossPhase = -1;
                }
                // Setup leaves phase at 2, and this step counts it on each tick. Sound 100 plays
                // on the tick where phase is 5, and phase then stops at 0.
                if (self.phase < 6) {
                    if (!(self.phase == 0)) {
                        self.phase++;
                    }
                }
                if (!self.pendingStateChange) {
                    if (self.phase == 5) {
                        self.soundId = 100;
                        self.pendingStateChange = true;
                        self.phase = 0;
                    }
                }
                self.beginMenu(9, 1);
                if (self.menuResult == 0) {
                    self.timer = 5;
                    self.nextState = 1;
                }
                if (self.altHeld == 1) {
                    self.nextState = 5;
                }
            }
            if (gameState == 6) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.timer = 10;
                    self.phase = 0;
                    self.setBackdrop(1, 0);
                    optionValues[6] = 0;
                    self.pendingLevels = self.levelsCleared;
                }
                // pendingLevels is read once on entry. While it is above 0, any key spends one of
                // levelsCleared and replays the level.
                if (self.pendingLevels == 0) {
                    self.beginMenu(6, 2);
                    if (self.menuResult == 0) {
                        self.resetRun();
                        self.nextState = 9;
                    }
                    if (self.menuResult == 1) {
                        if (debugTag.equals("1") || debugTag.equals("2")) {
                            self.prepareOutro();
                            self.nextState = 32;
                        } else {
                            self.nextState = 2;
                        }
                    }
                } else {
                    self.waitForKey();
                    if (self.menuResult != -1) {
                        self.levelsCleared--;
                        self.nextState = 9;
                    }
                }
            }
            if (gameState == 7) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.timer = 10;
                    self.phase = 0;
                    self.setBackdrop(1, 0);
                    optionValues[7] = 0;
                    self.soundId = -1;
                }
                self.beginMenu(7, 1);
                if (self.menuResult == 0) {
                    self.resetCounters();
                    // Assigning gameState as well as nextState means the change handler does
                    // nothing when both return values match. The interrupted state then resumes
                    // mid-phase, with its sprites and phase untouched.
                    gameState = self.returnState;
                    self.nextState = self.returnNextState;
                    self.soundId = lastStateArg;
                    self.setBackdrop(self.returnArg1, self.returnArg2);
                }
            }
            if (gameState == 8) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.timer = 10;
                    self.phase = 0;
                    self.setBackdrop(1, 2);
                    optionValues[8] = 1;
                    self.scrollX = self.screenWidth;
                }
                self.beginMenu(8, 2);
                if (self.menuResult != -1) {
                    self.soundId = 1;
                }
                if (self.menuResult == 0) {
                    self.soundId = -1;
                    self.exitRequested = 1;
                }
                if (self.menuResult == 1) {
                    self.nextState = 2;
                }
                if (self.altHeld == 1) {
                    self.nextState = 2;
                }
            }
            if (gameState == 10) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.phase++;
                    self.timer = 320;
                    if (cachedEntity != null) {
                        cachedEntity = new Sprite(196618);
                    }
                    self.setBackdrop(0, 0);
                } else {
                    if (self.phase == 2) {
                        self.phase++;
                    } else if (self.phase == 3) {
                        self.phase++;
                    } else if (self.phase == 4) {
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
                        for (int idx = 0; idx < 21; idx++) {
                            levelOffsets[idx] = offset;
                            offset += levelSizes[idx];
                        }
                        self.phase++;
                    } else if (self.phase == 5) {
                        // If the transition setup throws, saveState becomes 0, which hides every
                        // save row in the menus.
                        try {
                            self.startTransition(0, 0, 0);
                        } catch (Exception ex) {
                            self.saveState = 0;
                        }
                        self.phase++;
                    } else if (self.phase == 6) {
                        self.phase = 0;
                    }
                    // The timer drops 4 per tick, from 320 to 0 in 80 ticks. The bar drawn for
                    // states 10, 11 and 19 runs 0 to 40, 40 to 75 and 75 to 110, so it fills in
                    // one pass across the three states.
                    self.timer -= 4;
                    if (self.timer <= 0) {
                        self.nextState = 11;
                    }
                }
            }
            if (gameState == 11) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.phase++;
                    self.timer = 280;
                    self.cursorEntity = new Sprite(196620);
                } else if (self.phase == 2) {
                    self.phase = 0;
                }
                self.timer -= 4;
                if (self.timer <= 0) {
                    self.nextState = 19;
                }
            }
            if (gameState == 12) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.continueAvailable = 1;
                    self.phase = 0;
                    self.timer = 280;
                    self.setBackdrop(0, 0);
                    self.timer = 10;
                    self.soundId = 1;
                }
                // Any of the listed keys leaves the title for the main menu. Every flag is cleared
                // first, so the same press does not also act in the menu.
                if (self.timer == 0) {
                    if (self.leftHeld != 1) {
                        if (!(self.rightHeld == 1)) {
                            if (!(self.upHeld == 1)) {
                                if (!(self.downHeld == 1)) {
                                    if (!(self.fireHeld == 1)) {
                                        if (!(self.altHeld == 1)) {
                                            if (!(self.starHeld == 1)) {
                                                if (!(self.hashHeld == 1)) {
                                                    if (!(self.key1Held == 1)) {
                                                        if (!(self.key2Held == 1)) {
                                                            if (!(self.key3Held == 1)) {
                                                                if (!(self.key0Held == 1)) {
                                                                } else {
                                                                    self.leftHeld = 0;
                                                                    self.rightHeld = 0;
                                                                    self.upHeld = 0;
                                                                    self.downHeld = 0;
                                                                    self.fireHeld = 0;
                                                                    self.pauseHeld = 0;
                                                                    self.menuHeld = 0;
                                                                    self.altHeld = 0;
                                                                    self.starHeld = 0;
                                                                    self.hashHeld = 0;
                                                                    self.key1Held = 0;
                                                                    self.key2Held = 0;
                                                                    self.key3Held = 0;
                                                                    self.key0Held = 0;
                                                                    self.nextState = 2;
                                                                }
                                                            } else {
                                                                self.leftHeld = 0;
                                                                self.rightHeld = 0;
                                                                self.upHeld = 0;
                                                                self.downHeld = 0;
                                                                self.fireHeld = 0;
                                                                self.pauseHeld = 0;
                                                                self.menuHeld = 0;
                                                                self.altHeld = 0;
                                                                self.starHeld = 0;
                                                                self.hashHeld = 0;
                                                                self.key1Held = 0;
                                                                self.key2Held = 0;
                                                                self.key3Held = 0;
                                                                self.key0Held = 0;
                                                                self.nextState = 2;
                                                            }
                                                        } else {
                                                            self.leftHeld = 0;
                                                            self.rightHeld = 0;
                                                            self.upHeld = 0;
                                                            self.downHeld = 0;
                                                            self.fireHeld = 0;
                                                            self.pauseHeld = 0;
                                                            self.menuHeld = 0;
                                                            self.altHeld = 0;
                                                            self.starHeld = 0;
                                                            self.hashHeld = 0;
                                                            self.key1Held = 0;
                                                            self.key2Held = 0;
                                                            self.key3Held = 0;
                                                            self.key0Held = 0;
                                                            self.nextState = 2;
                                                        }
                                                    } else {
                                                        self.leftHeld = 0;
                                                        self.rightHeld = 0;
                                                        self.upHeld = 0;
                                                        self.downHeld = 0;
                                                        self.fireHeld = 0;
                                                        self.pauseHeld = 0;
                                                        self.menuHeld = 0;
                                                        self.altHeld = 0;
                                                        self.starHeld = 0;
                                                        self.hashHeld = 0;
                                                        self.key1Held = 0;
                                                        self.key2Held = 0;
                                                        self.key3Held = 0;
                                                        self.key0Held = 0;
                                                        self.nextState = 2;
                                                    }
                                                } else {
                                                    self.leftHeld = 0;
                                                    self.rightHeld = 0;
                                                    self.upHeld = 0;
                                                    self.downHeld = 0;
                                                    self.fireHeld = 0;
                                                    self.pauseHeld = 0;
                                                    self.menuHeld = 0;
                                                    self.altHeld = 0;
                                                    self.starHeld = 0;
                                                    self.hashHeld = 0;
                                                    self.key1Held = 0;
                                                    self.key2Held = 0;
                                                    self.key3Held = 0;
                                                    self.key0Held = 0;
                                                    self.nextState = 2;
                                                }
                                            } else {
                                                self.leftHeld = 0;
                                                self.rightHeld = 0;
                                                self.upHeld = 0;
                                                self.downHeld = 0;
                                                self.fireHeld = 0;
                                                self.pauseHeld = 0;
                                                self.menuHeld = 0;
                                                self.altHeld = 0;
                                                self.starHeld = 0;
                                                self.hashHeld = 0;
                                                self.key1Held = 0;
                                                self.key2Held = 0;
                                                self.key3Held = 0;
                                                self.key0Held = 0;
                                                self.nextState = 2;
                                            }
                                        } else {
                                            self.leftHeld = 0;
                                            self.rightHeld = 0;
                                            self.upHeld = 0;
                                            self.downHeld = 0;
                                            self.fireHeld = 0;
                                            self.pauseHeld = 0;
                                            self.menuHeld = 0;
                                            self.altHeld = 0;
                                            self.starHeld = 0;
                                            self.hashHeld = 0;
                                            self.key1Held = 0;
                                            self.key2Held = 0;
                                            self.key3Held = 0;
                                            self.key0Held = 0;
                                            self.nextState = 2;
                                        }
                                    } else {
                                        self.leftHeld = 0;
                                        self.rightHeld = 0;
                                        self.upHeld = 0;
                                        self.downHeld = 0;
                                        self.fireHeld = 0;
                                        self.pauseHeld = 0;
                                        self.menuHeld = 0;
                                        self.altHeld = 0;
                                        self.starHeld = 0;
                                        self.hashHeld = 0;
                                        self.key1Held = 0;
                                        self.key2Held = 0;
                                        self.key3Held = 0;
                                        self.key0Held = 0;
                                        self.nextState = 2;
                                    }
                                } else {
                                    self.leftHeld = 0;
                                    self.rightHeld = 0;
                                    self.upHeld = 0;
                                    self.downHeld = 0;
                                    self.fireHeld = 0;
                                    self.pauseHeld = 0;
                                    self.menuHeld = 0;
                                    self.altHeld = 0;
                                    self.starHeld = 0;
                                    self.hashHeld = 0;
                                    self.key1Held = 0;
                                    self.key2Held = 0;
                                    self.key3Held = 0;
                                    self.key0Held = 0;
                                    self.nextState = 2;
                                }
                            } else {
                                self.leftHeld = 0;
                                self.rightHeld = 0;
                                self.upHeld = 0;
                                self.downHeld = 0;
                                self.fireHeld = 0;
                                self.pauseHeld = 0;
                                self.menuHeld = 0;
                                self.altHeld = 0;
                                self.starHeld = 0;
                                self.hashHeld = 0;
                                self.key1Held = 0;
                                self.key2Held = 0;
                                self.key3Held = 0;
                                self.key0Held = 0;
                                self.nextState = 2;
                            }
                        } else {
                            self.leftHeld = 0;
                            self.rightHeld = 0;
                            self.upHeld = 0;
                            self.downHeld = 0;
                            self.fireHeld = 0;
                            self.pauseHeld = 0;
                            self.menuHeld = 0;
                            self.altHeld = 0;
                            self.starHeld = 0;
                            self.hashHeld = 0;
                            self.key1Held = 0;
                            self.key2Held = 0;
                            self.key3Held = 0;
                            self.key0Held = 0;
                            self.nextState = 2;
                        }
                    } else {
                        self.leftHeld = 0;
                        self.rightHeld = 0;
                        self.upHeld = 0;
                        self.downHeld = 0;
                        self.fireHeld = 0;
                        self.pauseHeld = 0;
                        self.menuHeld = 0;
                        self.altHeld = 0;
                        self.starHeld = 0;
                        self.hashHeld = 0;
                        self.key1Held = 0;
                        self.key2Held = 0;
                        self.key3Held = 0;
                        self.key0Held = 0;
                        self.nextState = 2;
                    }
                } else {
                    self.timer--;
                }
            }
            if (gameState == 13) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.timer = 10;
                    self.phase = 0;
                    self.setBackdrop(1, 6);
                    optionValues[13] = 0;
                    self.soundId = -1;
                    self.startTransition(2, 0, 0);
                }
                int extraRows = 0;
                if (self.saveState == 1 || self.saveState == 2) {
                    extraRows = 1;
                }
                if (self.saveState == 3) {
                    extraRows = 2;
                }
                // Save rows depend on saveState: one for 1 or 2, two for 3. Rows 0 and 1 are
                // resume and restart, then the save rows, then help at extraRows + 2 and quit at
                // extraRows + 3.
                self.beginMenu(13, extraRows + 4);
                if (self.menuResult == 0) {
                    self.pendingReinit = true;
                    self.nextState = 1;
                }
                if (self.menuResult == 1) {
                    // A restart with two or fewer bonus retries left resets the whole run.
                    // Otherwise it only drops the checkpoint.
                    if (self.levelsCleared <= 2) {
                        self.resetRun();
                    } else {
                        self.resumeMode = 0;
                    }
                    self.nextState = 9;
                }
                if (extraRows == 1) {
                    if (self.menuResult == 2) {
                        if (self.saveState == 1) {
                            self.saveGameA();
                        } else {
                            self.saveGameB();
                        }
                        self.saveAll();
                        self.resetCounters();
                        if (self.saveState == 1) {
                            self.soundId = -1;
                            self.startTransition(1, -1, 1);
                        }
                    }
                } else {
                    if (extraRows == 2) {
                        if (self.menuResult == 2) {
                            self.saveGameA();
                            self.saveAll();
                            self.resetCounters();
                            self.soundId = -1;
                            self.startTransition(1, -1, 1);
                        }
                        if (self.menuResult == 3) {
                            self.saveGameB();
                            self.saveAll();
                            self.resetCounters();
                        }
                    }
                }
                if (self.menuResult == extraRows + 2) {
                    self.dialogX = self.screenWidth - 56;
                    self.dialogType = 5;
                    self.setDialogText(strings[68]);
                    self.nextState = 16;
                }
                if (self.menuResult == extraRows + 3) {
                    self.nextState = 26;
                }
            }
            if (gameState == 14) {
                int score;
                int slot;
                int secondScore;
                GameScreen self = this;
                if (self.phase == 1) {
                    int changed = 0;
                    self.timer = 10;
                    self.phase = 0;
                    self.setBackdrop(1, 0);
                    optionValues[14] = 0;
                    // Finishing a level unlocks the next one (saveData[level + 11]), except that
                    // level 17 needs 50 pickups to open level 18. Level 20 unlocks nothing.
                    if (self.currentLevel < 20) {
                        if (!(self.currentLevel == 17 && self.enemiesKilled < 50)) {
                            if (saveData[self.currentLevel + 10 + 1] == 0) {
                                saveData[self.currentLevel + 10 + 1] = 1;
                                changed = 1;
                            }
                        }
                    }
                    if (self.enemiesKilled >= 50) {
                        if (!(saveData[self.currentLevel + 10] == 2)) {
                            saveData[self.currentLevel + 10] = 2;
                            changed = 1;
                        }
                    }
                    self.ringsCounted = 0;
                    // The time bonus starts at 12500 and loses 100 per second past the first
                    // minute, but only from minute 2 on. For example, 2:30 gives 12500 - 9000 =
                    // 3500, and 3:05 or later gives 0.
                    self.timeBonus = 12500;
                    if (self.minutes > 1) {
                        self.timeBonus -= 100 * ((self.minutes - 1) * 60 + self.seconds);
                        if (self.timeBonus < 0) {
                            self.timeBonus = 0;
                        }
                    }
                    // Score is coins plus 100 per pickup plus the time bonus. The tally screen
                    // shows the same sum.
                    score = self.coins + self.enemiesKilled * 100 + self.timeBonus;
                    // Stored scores may come back negative; only their size is compared.
                    slot = getScore(self.currentLevel, 0);
                    if (slot < 0) {
                        slot = 0 - slot;
                    }
                    self.newHighScore = 1;
                    // A new score is inserted into the level's top three, with lower entries
                    // shifted down. highScoreSlot is world * 9 + stage * 3 + rank, so level 7 in
                    // first place gives 21.
                    if (score > slot) {
                        saveScore(self.currentLevel, 2, getScore(self.currentLevel, 1));
                        saveScore(self.currentLevel, 1, getScore(self.currentLevel, 0));
                        saveScore(self.currentLevel, 0, score);
                        changed = 1;
                        self.highScoreSlot = self.worldIndex * 9 + self.stage * 3;
                    } else {
                        secondScore = getScore(self.currentLevel, 1);
                        if (secondScore < 0) {
                            secondScore = 0 - secondScore;
                        }
                        if (score > secondScore) {
                            saveScore(self.currentLevel, 2, getScore(self.currentLevel, 1));
                            saveScore(self.currentLevel, 1, score);
                            changed = 1;
                            self.highScoreSlot = self.worldIndex * 9 + self.stage * 3 + 1;
                        } else {
                            slot = getScore(self.currentLevel, 2);
                            if (slot < 0) {
                                slot = 0 - slot;
                            }
                            if (score > slot) {
                                saveScore(self.currentLevel, 2, score);
                                changed = 1;
                                self.highScoreSlot = self.worldIndex * 9 + self.stage * 3 + 2;
                            } else {
                                self.newHighScore = 0;
                            }
                        }
                    }
                    // Saving only happens when an unlock, a perfect mark or a high score actually
                    // changed.
                    if (changed != 0) {
                        self.saveAll();
                    }
                }
                self.beginMenu(14, 2);
                if (self.menuResult == 0) {
                    self.nextState = 24;
                }
                if (self.menuResult == 1) {
                    if (debugTag.equals("1") || debugTag.equals("2")) {
                        self.selectColumn++;
                        self.resumeMode = 0;
                        self.fireLatch = 0;
                        self.fireHeld = 0;
                        self.timer = 5;
                        self.currentLevel = self.selectColumn + self.selectRow * 3;
                        self.worldIndex = self.currentLevel / 3;
                        self.stage = self.currentLevel - self.worldIndex * 3;
                        self.themeIndex = self.worldIndex;
                        if (self.themeIndex > 5) {
                            self.themeIndex = 5;
                        }
                        self.nextState = 9;
                    } else {
                        self.nextState = 5;
                    }
                }
            }
            if (gameState == 15) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.timer = 10;
                    self.phase = 0;
                    self.setBackdrop(1, 2);
                    self.soundId = 1;
                    self.scrollX = self.screenWidth;
                    optionValues[15] = 0;
                }
                int extraRows = 0;
                if (self.saveState == 1 || self.saveState == 2) {
                    extraRows = 1;
                }
                if (self.saveState == 3) {
                    extraRows = 2;
                }
                // The language row exists when hasLanguageMenu is 1. That field is set by this
                // state's drawing code, after this logic runs on the first tick.
                self.beginMenu(15, extraRows + 1 + self.hasLanguageMenu);
                if (self.menuResult != -1) {
                    self.soundId = 1;
                }
                if (extraRows == 1) {
                    if (self.menuResult == 0) {
                        if (self.saveState == 1) {
                            self.saveGameA();
                        } else {
                            self.saveGameB();
                        }
                        self.saveAll();
                        self.resetCounters();
                        if (self.saveState == 1) {
                            self.soundId = -1;
                            self.startTransition(1, -1, 1);
                        }
                    }
                } else {
                    if (extraRows == 2) {
                        if (self.menuResult == 0) {
                            self.saveGameA();
                            self.saveAll();
                            self.resetCounters();
                            self.soundId = -1;
                            self.startTransition(1, -1, 1);
                        }
                        if (self.menuResult == 1) {
                            self.saveGameB();
                            self.saveAll();
                            self.resetCounters();
                        }
                    }
                }
                if (self.hasLanguageMenu == 1) {
                    if (self.menuResult == extraRows) {
                        if (langFile.equals("1")) {
                            self.nextState = 3;
                        } else {
                            self.loadLanguage("lang.dat");
                        }
                    }
                }
                if (self.menuResult == extraRows + self.hasLanguageMenu) {
                    self.nextState = 21;
                }
                if (self.altHeld == 1) {
                    self.nextState = 2;
                }
            }
            if (gameState == 16) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.soundId = 1;
                    self.timer = 10;
                    self.phase = 0;
                    self.setBackdrop(0, 2);
                    self.scrollX = self.screenWidth;
                }
                if (self.timer == 0) {
                    if (self.offsetY == 0 && self.offsetY == 0) {
                        if (self.altHeld == 1) {
                            self.altHeld = 0;
                            self.nextState = self.dialogReturnState;
                        }
                        if (self.leftHeld > 0) {
                            if (self.currentCount > 0) {
                                self.currentCount--;
                            }
                            self.timer = 5;
                        }
                        if (self.rightHeld > 0) {
                            if (self.currentCount + self.unitCost <= self.itemTotal) {
                                self.currentCount++;
                            }
                            self.timer = 5;
                        }
                    }
                } else {
                    self.timer--;
                }
            }
            if (gameState == 17) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.timer = 10;
                    self.phase = 0;
                    optionValues[17] = 1;
                    self.setBackdrop(1, 0);
                }
                self.beginMenu(17, 2);
                if (self.menuResult >= 0) {
                    if (self.saveState == 3) {
                        if (self.menuResult == 0) {
                            self.difficulty = 2;
                        } else {
                            self.difficulty = 0;
                        }
                    } else if (self.saveState == 2) {
                        if (self.menuResult == 0) {
                            self.difficulty = 2;
                        } else {
                            self.difficulty = 0;
                        }
                    } else {
                        if (self.saveState == 1) {
                            if (self.menuResult == 0) {
                                self.difficulty = 1;
                            } else {
                                self.difficulty = 0;
                            }
                        }
                    }
                    // saveData[0] keeps the chosen difficulty. With saveState 1 a yes means 1;
                    // with saveState 2 or 3 it means 2.
                    saveData[0] = (byte) self.difficulty;
                    self.saveAll();
                    if (!self.brandMissing) {
                        self.nextState = 29;
                    } else {
                        self.nextState = 10;
                    }
                }
            }
            if (gameState == 19) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.phase++;
                    self.timer = 280;
                    self.loadingSprite = new Sprite(196615);
                    System.gc();
                    self.setBackdrop(0, 0);
                } else if (self.phase == 2) {
                    self.phase++;
                } else if (self.phase == 3) {
                    self.phase++;
                } else if (self.phase == 4) {
                    self.phase++;
                } else if (self.phase == 5) {
                    self.phase = 0;
                }
                self.timer -= 4;
                if (self.timer <= 0) {
                    self.nextState = 12;
                }
            }
            if (gameState == 20) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.timer = 10;
                    self.phase = 0;
                    self.soundId = 113;
                    self.setBackdrop(1, 0);
                }
                self.waitForKey();
                if (self.menuResult != -1) {
                    // The same direct assignment of 23 makes the next tick free the story sprites
                    // before the title screen's sprite loads.
                    gameState = 23;
                    self.nextState = 12;
                }
            }
            if (gameState == 21) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.timer = 10;
                    self.phase = 0;
                    optionValues[21] = 1;
                    self.setBackdrop(1, 2);
                    self.scrollY = self.screenHeight;
                }
                self.beginMenu(21, 2);
                if (self.menuResult != -1) {
                    self.soundId = 1;
                }
                // A confirmed reset clears records and progress, and drops the saveData[5] flag.
                if (self.menuResult == 0) {
                    self.currentLevel = 0;
                    clearRecords(1);
                    self.resetProgress();
                    self.currentLevel = 0;
                    saveData[5] = 0;
                    self.saveAll();
                    self.nextState = 15;
                }
                if (self.menuResult == 1) {
                    self.nextState = 15;
                }
                if (self.altHeld == 1) {
                    self.nextState = 15;
                }
            }
            if (gameState == 22) {
                GameScreen self = this;
                int entry = layoutIndex * 5;
                if (self.phase == 1) {
                    self.timer = 10;
                    self.phase = 0;
                    if (self.layoutIndex >= 86) {
                        self.soundId = 113;
                    } else {
                        self.soundId = 114;
                    }
                    self.setBackdrop(3, 5);
                    self.dialogX = self.screenWidth - 18;
                    if (!(self.levelData[entry + 3] == -1)) {
                        self.setDialogText(strings[self.levelData[entry + 3]]);
                    } else {
                        self.setDialogText(" ");
                    }
                    self.clipBottom = 0;
                }
                if (self.timer == 0) {
                    if (self.fireHeld == 1) {
                        self.fireHeld = 0;
                        self.timer = 5;
                        if (self.revealing == 0) {
                            if (self.currentCount + self.unitCost <= self.itemTotal) {
                                self.currentCount++;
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
                                if (self.levelData[entry + 4] == 0) {
                                    self.layoutIndex++;
                                }
                                if (self.levelData[entry + 4] == -1) {
                                    self.nextState = 2;
                                }
                                if (self.levelData[entry + 4] == -2) {
                                    self.nextState = 9;
                                }
                                if (self.levelData[entry + 4] == -3) {
                                    self.nextState = 5;
                                }
                                if (self.levelData[entry + 4] == -6) {
                                    self.layoutIndex = 0;
                                    self.nextState = 20;
                                }
                            }
                        } else {
                            // A fire press while text is still revealing sets clipBottom to 9999,
                            // which shows the whole page at once. Only the next press turns the
                            // page.
                            self.clipBottom = 9999;
                        }
                    }
                    if (self.leftHeld > 0) {
                        if (self.currentCount > 0) {
                            self.currentCount--;
                        }
                        self.timer = 5;
                    }
                    if (self.rightHeld > 0) {
                        if (self.currentCount + self.unitCost <= self.itemTotal) {
                            self.currentCount++;
                        }
                        self.timer = 5;
                    }
                } else {
                    self.timer--;
                }
            }
            if (gameState == 24) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.timer = 10;
                    self.phase = 0;
                    self.setBackdrop(1, 0);
                    self.soundId = 1;
                    self.scrollY = self.screenHeight;
                }
                // The tally counts up one pickup per tick. The first key press jumps to the end,
                // and only a later press moves on.
                if (self.ringsCounted < self.enemiesKilled) {
                    self.ringsCounted++;
                    if (self.ringsCounted == 50) {
                        self.medalFlash = 2;
                        self.soundId = 105;
                    }
                }
                self.waitForKey();
                if (self.menuResult != -1) {
                    self.soundId = 1;
                }
                if (self.menuResult != -1) {
                    if (self.ringsCounted < self.enemiesKilled) {
                        self.ringsCounted = self.enemiesKilled;
                    } else {
                        if (debugTag.equals("1") || debugTag.equals("2")) {
                            self.selectColumn++;
                            self.resumeMode = 0;
                            self.fireLatch = 0;
                            self.fireHeld = 0;
                            self.timer = 5;
                            self.currentLevel = self.selectColumn + self.selectRow * 3;
                            self.worldIndex = self.currentLevel / 3;
                            self.stage = self.currentLevel - self.worldIndex * 3;
                            self.themeIndex = self.worldIndex;
                            if (self.themeIndex > 5) {
                                self.themeIndex = 5;
                            }
                            self.nextState = 9;
                        } else {
                            self.nextState = 5;
                            // The last stage of each world (levels 2, 5, 8, 11, 14, 17, 20) is
                            // followed by its story layout. Finishing level 17 also sets
                            // saveData[5], which the reset confirmation clears.
                            if (self.currentLevel == 2) {
                                self.layoutIndex = 14;
                                self.nextState = 22;
                            }
                            if (self.currentLevel == 5) {
                                self.layoutIndex = 20;
                                self.nextState = 22;
                            }
                            if (self.currentLevel == 8) {
                                self.layoutIndex = 22;
                                self.nextState = 22;
                            }
                            if (self.currentLevel == 11) {
                                self.layoutIndex = 32;
                                self.nextState = 22;
                            }
                            if (self.currentLevel == 14) {
                                self.layoutIndex = 53;
                                self.nextState = 22;
                            }
                            if (self.currentLevel == 17) {
                                self.layoutIndex = 65;
                                self.nextState = 22;
                                saveData[5] = 1;
                            }
                            if (self.currentLevel == 20) {
                                self.layoutIndex = 86;
                                self.nextState = 22;
                            }
                            self.currentLevel++;
                            // The next level wraps from 18 to 0 until everything is complete.
                            // After that it cycles 18 to 20, and three perfect marks there lead to
                            // layout 89.
                            if (self.isComplete == 0) {
                                if (self.currentLevel == 18) {
                                    self.currentLevel = 0;
                                }
                            } else {
                                if (self.currentLevel == 21) {
                                    self.currentLevel = 18;
                                }
                                if (self.currentLevel >= 18) {
                                    self.perfectCount = 0;
                                    self.cursor = 18;
                                    while (self.cursor < 21) {
                                        if (saveData[self.cursor + 10] == 2) {
                                            self.perfectCount++;
                                        }
                                        self.cursor++;
                                    }
                                    if (self.perfectCount == 3) {
                                        self.layoutIndex = 89;
                                        self.nextState = 22;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (gameState == 26) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.timer = 10;
                    self.phase = 0;
                    self.setBackdrop(1, 2);
                    optionValues[26] = 1;
                    self.scrollX = self.screenWidth;
                }
                self.beginMenu(26, 2);
                if (self.menuResult != -1) {
                    self.soundId = -1;
                }
                if (self.menuResult == 0) {
                    if (debugTag.equals("1") || debugTag.equals("2")) {
                        self.prepareOutro();
                        self.nextState = 32;
                    } else {
                        self.nextState = 2;
                    }
                }
                if (self.menuResult == 1) {
                    self.nextState = 13;
                }
                if (self.altHeld == 1) {
                    self.nextState = 13;
                }
            }
            if (gameState == 27) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.timer = 10;
                    self.phase = 0;
                    if (modeSetting.equals("2")) {
                        self.setBackdrop(1, 2);
                    } else if (modeSetting.equals("1")) {
                        self.setBackdrop(0, 2);
                    }
                    self.scrollX = self.screenWidth;
                }
                if (self.timer == 0) {
                    if (self.fireHeld == 1 && modeSetting.equals("2")) {
                        self.fireHeld = 0;
                        self.nextState = 28;
                    }
                    if (self.altHeld == 1) {
                        self.altHeld = 0;
                        self.nextState = 2;
                    }
                    if (self.leftHeld > 0) {
                        if (self.currentCount > 0) {
                            self.currentCount--;
                        }
                        self.timer = 5;
                    }
                    if (self.rightHeld > 0) {
                        if (self.currentCount + self.unitCost <= self.itemTotal) {
                            self.currentCount++;
                        }
                        self.timer = 5;
                    }
                } else {
                    self.timer--;
                }
            }
            if (gameState == 28) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.timer = 10;
                    self.phase = 0;
                    self.setBackdrop(1, 2);
                    optionValues[28] = 0;
                    self.scrollX = self.screenWidth;
                }
                if (self.timer == 0) {
                    self.beginMenu(28, 2);
                    if (self.menuResult == 0) {
                        openLink(primaryUrl);
                    }
                    if (self.menuResult == 1) {
                        self.nextState = 2;
                    }
                    if (self.altHeld == 1) {
                        self.nextState = 2;
                    }
                } else {
                    self.timer--;
                }
            }
            if (gameState == 29) {
                GameScreen self = this;
                setBackdrop(0, 0);
                if (self.logoRunning) {
                    // Logos load as /brand0.png, /brand1.png and so on, one every 2000 ms. The
                    // first one that fails to load ends the sequence, so the files must be
                    // numbered with no gaps.
                    if (System.currentTimeMillis() - self.lastLogoTime > 2000) {
                        self.lastLogoTime = System.currentTimeMillis();
                        try {
                            brandImage.load(new StringBuffer().append("/brand").append(self.brandIndex).append(".png").toString());
                            self.brandIndex++;
                        } catch (Exception ex) {
                            self.logoRunning = false;
                            self.nextState = 10;
                        }
                    }
                } else {
                    brandImage = null;
                    self.nextState = 10;
                }
            }
            if (gameState == 31) {
                GameScreen self = this;
                redrawPending = false;
                if (self.phase == 1) {
                    self.timer = 10;
                    self.phase = 0;
                    self.setBackdrop(8, 7);
                    selectedIndex = -1;
                    lastAction2 = -1;
                    if (flagSetting == null || flagSetting == "") {
                        self.scrollX = self.screenWidth;
                    }
                }
                if (flagSetting.equals("1")) {
                    self.startTransition(2, 0, 0);
                    self.soundId = -1;
                }
                if (self.fireHeld == 1) {
                    self.fireHeld = 0;
                    Shell.instance.onStart();
                    self.selectColumn = 0;
                    self.selectRow = 0;
                    self.currentLevel = self.selectColumn + self.selectRow * 3;
                    self.worldIndex = self.currentLevel / 3;
                    self.stage = self.currentLevel - self.worldIndex * 3;
                    self.themeIndex = self.worldIndex;
                    self.resetRun();
                    self.nextState = 9;
                    self.cursorSlot = 0;
                    self.fireLatch = 0;
                }
                if (self.altHeld == 1) {
                    self.exitRequested = 1;
                }
            }
            if (gameState == 32) {
                GameScreen self = this;
                if (flagSetting.equals("1")) {
                    if (self.phase == 1) {
                        self.timer = 10;
                        self.phase = 0;
                        if (demoUrl != null && debugTag.equals("2")) {
                            self.setBackdrop(9, 10);
                        } else {
                            self.setBackdrop(0, 10);
                        }
                        self.startTransition(2, 0, 0);
                        self.soundId = -1;
                    }
                    if (self.fireHeld == 1) {
                        self.fireHeld = 0;
                        if (demoUrl != "" && demoUrl != null && debugTag.equals("2")) {
                            openLink(demoUrl);
                        }
                    }
                    if (self.altHeld == 1) {
                        self.nextState = 2;
                    }
                } else {
                    if (self.phase == 1) {
                        self.soundId = 1;
                        self.timer = 10;
                        self.phase = 0;
                        if (demoUrl != "" && demoUrl != null && !debugTag.equals("1")) {
                            self.setBackdrop(9, 10);
                        } else {
                            self.setBackdrop(0, 10);
                        }
                        self.scrollX = self.screenWidth;
                    }
                    if (self.timer == 0) {
                        if (self.fireHeld == 1) {
                            self.fireHeld = 0;
                            if ((demoUrl != "" || demoUrl != null) && debugTag.equals("2")) {
                                openLink(demoUrl);
                            }
                        }
                        if (self.altHeld == 1) {
                            self.altHeld = 0;
                            self.nextState = 2;
                        }
                        if (self.leftHeld > 0) {
                            if (self.currentCount > 0) {
                                self.currentCount--;
                            }
                            self.timer = 5;
                        }
                        if (self.rightHeld > 0) {
                            if (self.currentCount + self.unitCost <= self.itemTotal) {
                                self.currentCount++;
                            }
                            self.timer = 5;
                        }
                    } else {
                        self.timer--;
                    }
                }
            }
            if (gameState == 33) {
                GameScreen self = this;
                if (self.phase == 1) {
                    self.timer = 10;
                    self.phase = 0;
                    self.setBackdrop(1, 0);
                }
                if (self.timer == 0) {
                    if (self.fireHeld == 1) {
                        self.fireHeld = 0;
                        if (languageIndex != 0) {
                            self.loadSave(languageIndex);
                            if (!self.brandMissing) {
                                self.nextState = 29;
                            } else {
                                self.nextState = 10;
                            }
                        } else {
                            langFile.equals("1");
                            self.nextState = 3;
                            gameState = self.nextState;
                            self.phase = 1;
                            self.timer = 10;
                            self.beginFrame(0);
                        }
                    }
                    if (self.leftHeld > 0) {
                        if (self.currentCount > 0) {
                            self.currentCount--;
                        }
                        self.timer = 5;
                    }
                    if (self.rightHeld > 0) {
                        if (self.currentCount + self.unitCost <= self.itemTotal) {
                            self.currentCount++;
                        }
                        self.timer = 5;
                    }
                } else {
                    self.timer--;
                }
            }
            loopIndex++;
        }
        offsetX = scrollX;
        offsetY = scrollY;
        if (gameState == 1) {
            drawGame();
        }
        if (gameState == 2) {
            GameScreen self = this;
            beginFrame(1);
            self.textY = 30;
            if (modeSetting.equals("1") || modeSetting.equals("2")) {
                self.hasExtraOptionA = 1;
            }
            if (debugTag.equals("1")) {
                self.menuOffset = 1;
            }
            if (debugTag.equals("2")) {
                self.hasExtraOptionB = 1;
                self.menuOffset = 2;
            }
            // The box is 36 pixels plus 24 per row, with the row count worked out as in the menu
            // logic.
            self.drawBox(36 + 24 * (6 + cheatFlags[0] + self.hasExtraOptionA + self.hasExtraOptionB));
            self.drawItem(strings[1]);
            self.addSpacing();
            if (debugTag.equals("1")) {
                self.drawScrollingLine(optionValues[2] == 0, strings[187]);
            } else {
                if (debugTag.equals("2")) {
                    self.drawScrollingLine(optionValues[2] == 0, strings[185]);
                    self.drawScrollingLine(optionValues[2] == 1, strings[187]);
                }
            }
            if (self.hasExtraOptionA == 1) {
                self.drawScrollingLine(optionValues[2] == 0 + self.menuOffset, strings[203]);
            }
            if (debugTag.equals("0")) {
                self.drawScrollingLine(optionValues[2] == 0 + self.hasExtraOptionA, strings[2]);
            }
            self.drawScrollingLine(optionValues[2] == 1 + self.hasExtraOptionA + self.hasExtraOptionB, strings[3]);
            self.drawScrollingLine(optionValues[2] == 2 + self.hasExtraOptionA + self.hasExtraOptionB, strings[4]);
            self.drawScrollingLine(optionValues[2] == 3 + self.hasExtraOptionA + self.hasExtraOptionB, strings[5]);
            self.drawScrollingLine(optionValues[2] == 4 + self.hasExtraOptionA + self.hasExtraOptionB, strings[6]);
            self.addSpacing();
            if (debugTag.equals("1") || debugTag.equals("2")) {
                self.drawScrollingLine(optionValues[2] == 5 + self.hasExtraOptionA + self.hasExtraOptionB, strings[179]);
            } else {
                self.drawScrollingLine(optionValues[2] == 5 + self.hasExtraOptionA + self.hasExtraOptionB, strings[7]);
            }
        }
        if (gameState == 3) {
            GameScreen self = this;
            if (!langFile.equals("lang.dat")) {
                int hasLanguageRow = 0;
                if (self.languageCount > 0) {
                    hasLanguageRow = 1;
                }
                self.beginFrame(hasLanguageRow);
                self.textY = 30;
                self.drawBox(186);
                if (hasLanguageRow == 1) {
                    self.drawItem(strings[18]);
                } else {
                    self.drawItem("LANGUAGE");
                }
                self.addSpacing();
                self.drawScrollingLine(optionValues[3] == 0, "ENGLISH");
                self.drawScrollingLine(optionValues[3] == 1, "FRANkCAIS");
                self.drawScrollingLine(optionValues[3] == 2, "ITALIANO");
                self.drawScrollingLine(optionValues[3] == 3, "DEUTSCH");
                self.drawScrollingLine(optionValues[3] == 4, "ESPANfOL");
                self.drawScrollingLine(optionValues[3] == 5, "PORTUGUEhS");
            }
        }
        if (gameState == 5) {
            drawLevelSelect();
        }
        if (gameState == 4) {
            drawRecords();
        }
        if (gameState == 9) {
            GameScreen self = this;
            drawGame();
            self.textY = 96;
            self.drawHeading(strings[61 + self.worldIndex]);
            self.drawHeading(strings[34]);
            self.addSpacing();
            self.drawHeading(new StringBuffer().append(strings[44]).append(" ").append(self.stage + 1).toString());
        }
        if (gameState == 6) {
            GameScreen self = this;
            drawGame();
            self.textY = 10;
            self.drawItem("");
            self.drawItem("");
            self.drawItem("");
            if (self.pendingLevels == 0) {
                // The game view may leave a narrower clip behind, so it is reset to the full
                // screen before the dialog box is drawn.
                self.graphics.setClip(0, 0, self.screenWidth, self.screenHeight);
                self.drawBox(78);
                self.drawItem(strings[40]);
                self.addSpacing();
                self.drawScrollingLine(optionValues[6] == 0, strings[19]);
                if (debugTag.equals("1") || debugTag.equals("2")) {
                    self.drawScrollingLine(optionValues[6] == 1, strings[188]);
                } else {
                    self.drawScrollingLine(optionValues[6] == 1, strings[1]);
                }
            } else {
                self.drawItem("");
                self.drawItem("");
                self.drawHeading(strings[37]);
            }
        }
        if (gameState == 7) {
            GameScreen self = this;
            beginFrame(0);
            self.drawItem(strings[26]);
            self.addSpacing();
            self.addSpacing();
            self.addSpacing();
            self.drawItem(strings[27]);
        }
        if (gameState == 8) {
            GameScreen self = this;
            beginFrame(1);
            self.textY = 30;
            self.addSpacing();
            self.addSpacing();
            self.drawBox(144);
            self.drawItem(new StringBuffer().append(strings[22]).append(strings[28]).toString());
            self.addSpacing();
            self.drawItem(strings[29]);
            self.addSpacing();
            self.addSpacing();
            self.drawScrollingLine(optionValues[8] == 0, strings[25]);
            self.addSpacing();
            self.drawScrollingLine(optionValues[8] == 1, strings[24]);
        }
        if (gameState == 10) {
            GameScreen self = this;
            if (cachedEntity != null) {
                self.fillBackground(255, 255, 255);
                // Anchor 3 is Graphics.HCENTER | VCENTER, so the picture is centred on the screen.
                cachedEntity.draw(self.graphics, self.screenWidth >> 1, self.screenHeight >> 1, 3);
                cachedEntity = null;
            }
            // The progress argument is 40 minus timer/8, so it rises from 0 to 40 as the timer
            // runs from 320 to 0.
            self.repaintNow(40 - self.timer / 8);
        }
        if (gameState == 11) {
            GameScreen self = this;
            if (self.cursorEntity != null) {
                self.fillBackground(0, 0, 0);
                self.cursorEntity.draw(self.graphics, self.screenWidth >> 1, self.screenHeight >> 1, 3);
                self.cursorEntity = null;
            }
            self.repaintNow(75 - self.timer / 8);
        }
        if (gameState == 12) {
            GameScreen self = this;
            if (playerEntity != null) {
                self.frameCounter++;
                self.fillBackground(66, 150, 253);
                self.playerEntity.draw(self.graphics, self.screenWidth >> 1, self.screenHeight >> 1, 3);
                // Bit 4 of the tick counter makes the prompt show for 4 ticks and hide for 4.
                if ((self.frameCounter & 4) == 0) {
                    self.drawText(3, self.screenHeight * 80 / 100, strings[32], 1);
                    self.drawText(3, self.screenHeight * 80 / 100 + 14, strings[33], 1);
                }
                self.shakeOffset = 0;
                self.clipTop = 0;
                self.clipBottom = 9999;
                self.drawRevealText(2, self.screenHeight - 20, ";ACME", 0);
                if (debugTag.equals("1") || debugTag.equals("2")) {
                    // This x equals screenWidth minus (8 * length + 26). For example, 10
                    // characters start at screenWidth - 106.
                    self.drawRevealText(self.screenWidth - (strings[178].length() + 1) * 14 + (strings[178].length() - 2) * 6, 10, strings[178], 0);
                }
            }
        }
        if (gameState == 13) {
            GameScreen self = this;
            beginFrame(1);
            self.textY = 30;
            int extraRows = 0;
            if (self.saveState == 1 || self.saveState == 2) {
                extraRows = 1;
            }
            if (self.saveState == 3) {
                extraRows = 2;
            }
            self.drawBox(12 + 24 * (extraRows + 5));
            self.drawItem(strings[26]);
            self.addSpacing();
            self.drawScrollingLine(optionValues[13] == 0, strings[27]);
            self.drawScrollingLine(optionValues[13] == 1, strings[20]);
            if (!(self.saveState == 0)) {
                if (self.saveState == 1) {
                    if (self.difficulty == 0) {
                        self.drawScrollingLine(optionValues[13] == 2, strings[58]);
                    } else {
                        if (self.difficulty == 1) {
                            self.drawScrollingLine(optionValues[13] == 2, strings[57]);
                        }
                    }
                } else {
                    if (self.saveState == 2) {
                        if (self.difficulty == 0) {
                            self.drawScrollingLine(optionValues[13] == 2, strings[56]);
                        } else {
                            if (self.difficulty == 2) {
                                self.drawScrollingLine(optionValues[13] == 2, strings[55]);
                            }
                        }
                    } else {
                        if (self.difficulty == 0) {
                            self.drawScrollingLine(optionValues[13] == 2, strings[58]);
                            self.drawScrollingLine(optionValues[13] == 3, strings[56]);
                        } else {
                            if (self.difficulty == 1) {
                                self.drawScrollingLine(optionValues[13] == 2, strings[57]);
                                self.drawScrollingLine(optionValues[13] == 3, strings[56]);
                            } else {
                                self.drawScrollingLine(optionValues[13] == 2, strings[58]);
                                self.drawScrollingLine(optionValues[13] == 3, strings[55]);
                            }
                        }
                    }
                }
            }
            self.drawScrollingLine(optionValues[13] == extraRows + 2, strings[5]);
            if (debugTag.equals("1") || debugTag.equals("2")) {
                self.drawScrollingLine(optionValues[13] == extraRows + 3, strings[188]);
            } else {
                self.drawScrollingLine(optionValues[13] == extraRows + 3, strings[1]);
            }
        }
        if (gameState == 14) {
            GameScreen self = this;
            drawGame();
            self.drawLevelResult();
        }
        if (gameState == 15) {
            GameScreen self = this;
            beginFrame(1);
            self.textY = 30;
            int extraRows = 0;
            if (self.saveState == 1 || self.saveState == 2) {
                extraRows = 1;
            }
            if (self.saveState == 3) {
                extraRows = 2;
            }
            if (langFile.equals("1")) {
                self.hasLanguageMenu = 1;
            }
            self.drawBox(6 + 24 * (extraRows + 2 + self.hasLanguageMenu));
            self.drawItem(strings[4]);
            self.addSpacing();
            if (!(self.saveState == 0)) {
                if (self.saveState == 1) {
                    if (self.difficulty == 0) {
                        self.drawScrollingLine(optionValues[15] == 0, strings[58]);
                    } else {
                        if (self.difficulty == 1) {
                            self.drawScrollingLine(optionValues[15] == 0, strings[57]);
                        }
                    }
                } else {
                    if (self.saveState == 2) {
                        if (self.difficulty == 0) {
                            self.drawScrollingLine(optionValues[15] == 0, strings[56]);
                        } else {
                            if (self.difficulty == 2) {
                                self.drawScrollingLine(optionValues[15] == 0, strings[55]);
                            }
                        }
                    } else {
                        if (self.difficulty == 0) {
                            self.drawScrollingLine(optionValues[15] == 0, strings[58]);
                            self.drawScrollingLine(optionValues[15] == 1, strings[56]);
                        } else {
                            if (self.difficulty == 1) {
                                self.drawScrollingLine(optionValues[15] == 0, strings[57]);
                                self.drawScrollingLine(optionValues[15] == 1, strings[56]);
                            } else {
                                self.drawScrollingLine(optionValues[15] == 0, strings[58]);
                                self.drawScrollingLine(optionValues[15] == 1, strings[55]);
                            }
                        }
                    }
                }
            }
            if (self.hasLanguageMenu == 1) {
                self.drawScrollingLine(optionValues[15] == extraRows, strings[18]);
            }
            self.drawScrollingLine(optionValues[15] == extraRows + self.hasLanguageMenu, strings[50]);
        }
        if (gameState == 16) {
            drawTextScreen();
        }
        if (gameState == 17) {
            GameScreen self = this;
            beginFrame(0);
            self.textY = 30;
            self.drawBox(78);
            self.drawItem(strings[15]);
            self.addSpacing();
            self.drawScrollingLine(optionValues[17] == 0, strings[25]);
            self.drawScrollingLine(optionValues[17] == 1, strings[24]);
        }
        if (gameState == 19) {
            GameScreen self = this;
            if (self.loadingSprite != null) {
                self.fillBackground(255, 255, 255);
                self.loadingSprite.draw(self.graphics, self.screenWidth >> 1, self.screenHeight >> 1, 3);
                self.loadingSprite = null;
            }
            self.repaintNow(110 - self.timer / 8);
        }
        if (gameState == 20) {
            GameScreen self = this;
            beginFrame(0);
            int entry = self.layoutIndex * 5;
            self.drawPanel(self.levelSpriteA, self.levelData[entry]);
        }
        if (gameState == 21) {
            GameScreen self = this;
            beginFrame(1);
            self.textY = 30;
            self.drawBox(186);
            self.drawItem(new StringBuffer().append(strings[50]).append(strings[28]).toString());
            self.addSpacing();
            self.drawItem(strings[51]);
            self.drawItem(strings[52]);
            self.drawItem(strings[53]);
            self.addSpacing();
            self.addSpacing();
            self.drawScrollingLine(optionValues[21] == 0, strings[25]);
            self.addSpacing();
            self.drawScrollingLine(optionValues[21] == 1, strings[24]);
        }
        if (gameState == 22) {
            drawStory();
        }
        if (gameState == 24) {
            GameScreen self = this;
            drawGame();
            self.offsetX = self.scrollX;
            self.offsetY = self.scrollY;
            self.graphics.setClip(0, 0, self.screenWidth, self.screenHeight);
            self.textY = 20;
            self.drawBox(210);
            self.drawItem(strings[43]);
            self.addSpacing();
            self.drawItem(strings[61 + self.worldIndex]);
            self.drawItem(strings[34]);
            if (self.ringsCounted >= 50) {
                int nameColour = 111;
                if (self.worldIndex == 6) {
                    nameColour = 124;
                }
                self.drawSpriteAt(self.headSprite, (self.screenWidth >> 1) + 40, self.textY - 1, nameColour);
                if (self.medalFlash > 0) {
                    self.medalFlash--;
                    self.drawSpriteAt(self.playerSprite, (self.screenWidth >> 1) + 40, self.textY - 4, 117);
                }
            } else {
                self.drawSpriteAt(self.playerSprite, self.offsetX + (self.screenWidth >> 1) + 40, self.offsetY + self.textY - 1, 112);
                self.medalFlash = 0;
            }
            self.drawItem(new StringBuffer().append(strings[44]).append(" ").append(self.stage + 1).toString());
            self.addSpacing();
            self.drawText(15, self.textY, strings[45], 0);
            self.drawText(15, self.textY, new StringBuffer().append("").append(self.coins).toString(), 2);
            self.textY += 24;
            self.drawSpriteAt(self.iconSprite, 15, self.offsetY + self.textY - 2, 34);
            self.drawText(15, self.textY, new StringBuffer().append("    ").append(self.ringsCounted).toString(), 0);
            // Appending "00" shows the pickup points as 100 each without multiplying.
            self.drawText(15, self.textY, new StringBuffer().append("").append(self.ringsCounted).append("00").toString(), 2);
            self.textY += 24;
            self.drawText(15, self.textY, strings[46], 0);
            self.drawText(15, self.textY, new StringBuffer().append("").append(self.timeBonus).toString(), 2);
            self.textY += 24;
            self.addSpacing();
            self.drawText(15, self.textY, strings[47], 0);
            // The total is rebuilt from ringsCounted, so it climbs during the tally and matches
            // the saved score once the count reaches enemiesKilled.
            self.drawText(15, self.textY, new StringBuffer().append("").append(self.coins + self.ringsCounted * 100 + self.timeBonus).toString(), 2);
        }
        if (gameState == 26) {
            GameScreen self = this;
            beginFrame(1);
            self.textY = 30;
            self.addSpacing();
            self.addSpacing();
            self.drawBox(144);
            if (debugTag.equals("1") || debugTag.equals("2")) {
                self.drawItem(new StringBuffer().append(strings[188]).append(strings[28]).toString());
            } else {
                self.drawItem(new StringBuffer().append(strings[1]).append(strings[28]).toString());
            }
            self.addSpacing();
            self.drawItem(strings[29]);
            self.addSpacing();
            self.addSpacing();
            self.drawScrollingLine(optionValues[26] == 0, strings[25]);
            self.addSpacing();
            self.drawScrollingLine(optionValues[26] == 1, strings[24]);
        }
        if (gameState == 27) {
            drawTextScreen();
        }
        if (gameState == 28) {
            GameScreen self = this;
            beginFrame(1);
            self.textY = 30;
            self.addSpacing();
            self.addSpacing();
            self.drawBox(120);
            self.drawItem(new StringBuffer().append(strings[207]).append(strings[28]).toString());
            self.addSpacing();
            self.addSpacing();
            self.drawScrollingLine(optionValues[28] == 0, strings[25]);
            self.addSpacing();
            self.drawScrollingLine(optionValues[28] == 1, strings[24]);
        }
        if (gameState == 29) {
            GameScreen self = this;
            self.fillBackground(255, 255, 255);
            try {
                // brandImage is null on the tick that leaves state 29, so the catch is what keeps
                // that draw from ending the frame.
                brandImage.draw(self.graphics, self.screenWidth >> 1, self.screenHeight >> 1, 3);
            } catch (Exception ex) {
            }
        }
        if (gameState == 31) {
            drawPromo();
        }
        if (gameState == 32) {
            GameScreen self = this;
            if (flagSetting.equals("1")) {
                self.fillBackground(247, 0, 0);
                self.textY = 30;
                if (self.bonusSprite != null) {
                    // Anchor 17 is Graphics.HCENTER | TOP.
                    self.bonusSprite.draw(self.graphics, self.screenWidth >> 1, 10, 17);
                }
                self.addSpacing();
                self.addSpacing();
                self.addSpacing();
                self.addSpacing();
                self.addSpacing();
                self.addSpacing();
                self.addSpacing();
                self.addSpacing();
                self.addSpacing();
                self.addSpacing();
                self.drawItem(strings[0]);
                self.drawItem(strings[189]);
                self.addSpacing();
                self.addSpacing();
                self.addSpacing();
                self.drawItem(strings[185]);
                if (flagSetting.equals("1")) {
                    self.drawParagraph(strings[198]);
                } else {
                    self.addSpacing();
                    self.drawItem(strings[196]);
                    self.drawItem(strings[197]);
                }
            } else {
                self.drawTextScreen();
            }
        }
        if (gameState == 33) {
            drawTextScreen();
        }
        // The slide-in offsets shrink to two thirds each tick: 240, 160, 106, 70 and so on.
        // Integer division reaches 0 from either sign, so the slide always settles.
        scrollX = (scrollX << 1) / 3;
        scrollY = (scrollY << 1) / 3;
        offsetX = 0;
        offsetY = 0;
        int leftValue = this.leftHudValue;
        int rightValue = this.lastEvent;
        // During a transition the two soft-key labels swap sides.
        if (inTransition != 0) {
            leftValue = this.lastEvent;
            rightValue = this.leftHudValue;
        }
        // Values above 6 are text labels looked up through hudLabelIndex. Values 1 to 6 pick 26 by
        // 22 frames from arrowSprite spaced 28 pixels apart, so value 3 starts at x 56.
        if (leftValue > 6) {
            drawText(1, screenHeight - 14 - 2, strings[hudLabelIndex[leftValue]], 0);
        } else if (leftValue > 0) {
            drawSpriteFrame(arrowSprite, 1, screenHeight - 22 - 1, 26, 22, 28 * (leftValue - 1), 136);
        }
        if (rightValue > 6) {
            drawText(0, screenHeight - 14 - 2, strings[hudLabelIndex[rightValue]], 2);
        } else if (rightValue > 0) {
            drawSpriteFrame(arrowSprite, screenWidth - 26 - 1, screenHeight - 22 - 1, 26, 22, 28 * (rightValue - 1), 136);
        }
        // pendingStateChange is cleared at the end of every tick. The intro's sound check reads it
        // on the next tick.
        pendingStateChange = false;
    }
}
