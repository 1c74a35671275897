import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas
{
    public static int selectedIndex = -1;
    private static boolean initialized = false;
    private static int stage;
    private static byte[] menuSelections;
    private int keyUp = 0;
    private int keyDown = 0;
    private int keyLeft = 0;
    private int keyRight = 0;
    private int keyFire = 0;
    private int keyClear = 0;
    private int keySend = 0;
    private int keyEnd = 0;
    private int keyStar = 0;
    private int keyPound = 0;
    private int key1 = 0;
    private int key2 = 0;
    private int key3 = 0;
    private int keyOther = 0;
    private boolean keyReleasedFlag = true;
    private int lastKey = 0;
    private boolean keyHandled = false;
    private int keyLatch = 0;
    private static int gameState;
    private boolean updateFlag = false;
    private boolean drawFlag = false;
    public int nextState = 3;
    private int inputDelay;
    public int soundMode = 1;
    private static byte[] saveData;
    private Random random;
    private int cursor;
    private int mapOffset;
    private Sprite menuSprite;
    private Sprite tileSprite;
    private Sprite playerSprite;
    private Sprite hudSprite;
    private int screenWidth;
    private int screenHeight;
    private int menuTimer;
    private static byte[] spriteBaseX;
    private static int[] spriteWorldY;
    private static byte[] spriteType;
    private static byte[] spriteDirection;
    private static int[] spriteFrameCounter;
    private static int[] spriteState;
    private int levelIndex;
    private int unlockCodeProgress = 0;
    private int toggleCodeProgress = 0;
    private static final int[] unlockCode;
    private static final int[] toggleCode;
    private static final int[] cheatFlags;
    private int menuResult;
    private static short[] levelDataSizes;
    private static short[] levelDataOffsets;
    int leftSoftAction;
    int rightSoftAction;
    private Graphics graphics;
    private int cooldown;
    private int textBlocked;
    private int cheatUsed = 0;
    private int arrowType;
    private int themeIndex;
    private int playerX;
    private int playerY;
    private int velocity;
    private int mode;
    private int stateTimer = 0;
    private int verticalSpeed;
    private int jumpFlag;
    private int hurtFlag;
    private int slideOffset;
    private int cameraY;
    private int cameraStartY;
    private int animTick;
    private int coins;
    private int levelsCleared;
    private int score;
    private int messageTimer;
    private String message;
    private int checkpointReached;
    private int checkpointY;
    private int bossPhase;
    private int offsetX;
    private int offsetY;
    private int lineOffset;
    private static final int[] sineTable;
    public int soundId = 0;
    private int endMode;
    private int endTimer;
    private int soundCaps = 2;
    private int menuLocked = 0;
    private String[] textLines = new String[50];
    private int lineCount;
    private int highlightTimer = 0;
    private boolean cheatsEnabled = false;
    private int scrollOffset;
    private int charIndex;
    private int separatorChar;
    private char[] charBuffer;
    private int lineWidth;
    private int textLength;
    private int textScroll;
    private int returnState;
    private String lineBuffer = "";
    private int pieceCount = 0;
    private int allUnlocked = 0;
    private int textVisible;
    private int textTimer;
    private int attachedObject;
    private int attachOffset;
    private int lastSpawned;
    private int prevRow;
    private int rowWrap;
    private int objectCount;
    private static String[] strings;

    // Draws a dotted line from one point to another in 1/128 screen units, ending in a marker chosen by arrowType.
    private void drawArrow(final int x, final int y, final int endX, final int endY, final int variant) {
        // The start point gets lineOffset once and the end point gets it twice. Coordinates are in
        // 1/128 of the screen. For example, x = 64 on a 240-pixel screen gives 64·240 >> 7 = 120.
        final int fromY = y + this.lineOffset;
        final int toY = endY + (this.lineOffset << 1);
        final int scaledX = x * this.screenWidth;
        final int scaledY = fromY * this.screenHeight;
        final int startX = scaledX >> 7;
        final int startY = scaledY >> 7;
        final int scaledEndX = endX * this.screenWidth;
        final int scaledEndY = toY * this.screenHeight;
        final int targetX = scaledEndX >> 7;
        final int targetY = scaledEndY >> 7;
        final int dx = targetX - startX;
        final int dy = targetY - startY;
        final int fixedDx = dx << 8;
        final int fixedDy = dy << 8;
        // Dot steps use 8.8 fixed point so that short lines do not round to zero. Only dots 0..6
        // are drawn, so the last dot lands one step before the target, where the marker goes.
        final int stepX = fixedDx / 7;
        final int stepY = fixedDy / 7;
        for (int i = 0; i < 7; ++i) {
            this.drawFrame(this.hudSprite, startX + (stepX * i >> 8) - 5, startY + (stepY * i >> 8) - 5, 118);
        }
        if (this.arrowType == 0) {
            this.drawFrame(this.hudSprite, targetX - 24, targetY - 12, 120);
        }
        if (this.arrowType == 1) {
            this.drawFrame(this.hudSprite, targetX - 12, targetY - 12, 119);
        }
        if (this.arrowType == 2) {
            this.drawFrame(this.hudSprite, targetX - 12, targetY - 12, 121);
        }
        if (this.arrowType == 3) {
            this.drawFrame(this.hudSprite, targetX - 24, targetY - 12, 122);
        }
        if (this.arrowType == 4) {
            this.drawFrame(this.hudSprite, targetX - 12, targetY - 12, 127);
        }
        if (this.arrowType == 5) {
            if (variant == 0) {
                this.drawFrame(this.hudSprite, targetX - 12, targetY - 12, 123);
            }
            else {
                this.drawFrame(this.hudSprite, targetX - 12, targetY - 12, 125);
            }
        }
        if (this.arrowType == 6) {
            if (variant == 0) {
                this.drawFrame(this.hudSprite, targetX - 12, targetY - 12, 126);
                return;
            }
            this.drawFrame(this.hudSprite, targetX - 12, targetY - 12, 125);
        }
    }

    private void drawScaled(final Sprite sprite, final int x, final int y, final int frame) {
        final int scaledX = x * this.screenWidth;
        final int scaledY = y * this.screenHeight;
        final int screenX = scaledX >> 7;
        final int screenY = scaledY >> 7;
        final int index = frame << 2;
        this.drawClipped(sprite, screenX, screenY, super.frameRects[index], super.frameRects[index + 1], super.frameRects[index + 2], super.frameRects[index + 3]);
    }

    private void drawFrame(final Sprite sprite, final int x, final int y, final int frame) {
        // frameRects holds 4 ints per frame: width, height, source x, source y.
        final int index = frame << 2;
        this.drawClipped(sprite, x, y, super.frameRects[index], super.frameRects[index + 1], super.frameRects[index + 2], super.frameRects[index + 3]);
    }

    private void drawBottomCentered(final Sprite sprite, final int x, final int y, final int frame) {
        final int scaledX = x * this.screenWidth;
        final int scaledY = y * this.screenHeight;
        final int screenX = scaledX >> 7;
        int screenY = scaledY >> 7;
        screenY += 2;
        final int index = frame << 2;
        // The frame is anchored at its bottom centre, 2 pixels below the scaled point.
        this.drawClipped(sprite, screenX - (super.frameRects[index] >> 1), screenY - super.frameRects[index + 1], super.frameRects[index], super.frameRects[index + 1], super.frameRects[index + 2],
                super.frameRects[index + 3]);
    }

    private void drawTopCentered(final Sprite sprite, final int x, final int y, final int frame) {
        final int scaledX = x * this.screenWidth;
        final int scaledY = y * this.screenHeight;
        final int screenX = scaledX >> 7;
        final int screenY = scaledY >> 7;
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
            this.keyReleased(this.lastKey);
        }
    }

    protected final void pointerDragged(final int x, final int y) {
    }

    public final synchronized void keyPressed(final int keyCode) {
        if (this.cheatsEnabled) {
            super.keyPressed(keyCode);
            if (keyCode == 48) {
                this.coins += 10;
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
                this.allUnlocked = 1;
                this.cheatsEnabled = true;
                this.cheatUsed = 1;
            }
        }
        else {
            this.unlockCodeProgress = 0;
        }
        if (keyCode == GameScreen.toggleCode[this.toggleCodeProgress]) {
            ++this.toggleCodeProgress;
            if (GameScreen.toggleCode[this.toggleCodeProgress] == 0) {
                this.toggleCodeProgress = 0;
                // While cheatFlags[5] is 1, dropCoins ignores hits and isAttacking always reports
                // 1.
                GameScreen.cheatFlags[5] = 1 - GameScreen.cheatFlags[5];
            }
        }
        else {
            this.toggleCodeProgress = 0;
        }
        if (GameScreen.cheatFlags[3] > 0 && keyCode == 42) {
            if (++GameScreen.stage == 7) {
                GameScreen.stage = 1;
            }
            this.selectStage(GameScreen.stage);
        }
        // Both soft keys return before lastKey and the key state are updated, so they never count
        // as held keys.
        if (keyCode == -6) {
            this.menu();
            return;
        }
        if (keyCode == -7) {
            this.handleEvent(this.rightSoftAction);
            return;
        }
        this.keyHandled = false;
        this.lastKey = keyCode;
        this.setKeyState(1, keyCode);
    }

    public final synchronized void keyReleased(final int keyCode) {
        this.keyLatch = 0;
        this.lastKey = 0;
        this.setKeyState(0, keyCode);
        // In game states 10, 11 and 19 the input delay keeps counting down after a release. In all
        // other states a release ends it at once.
        if (GameScreen.gameState != 10 && GameScreen.gameState != 11 && GameScreen.gameState != 19) {
            this.inputDelay = 0;
        }
        if (keyCode == 49 || keyCode == 51) {
            this.keyReleasedFlag = true;
        }
    }

    public final void keyRepeated(final int keyCode) {
    }

    private void setKeyState(final int state, final int keyCode) {
        if (keyCode == -5) {
            this.keyFire = state;
            return;
        }
        if (keyCode == 42) {
            this.keyStar = state;
        }
        if (keyCode == 35) {
            this.keyPound = state;
        }
        if (keyCode == 50) {
            this.keyUp = state;
        }
        if (keyCode == 52) {
            this.keyLeft = state;
        }
        if (keyCode == 54) {
            this.keyRight = state;
        }
        if (keyCode == 56) {
            this.keyDown = state;
        }
        if (keyCode == 53) {
            this.keyFire = state;
        }
        if (keyCode == 49) {
            this.key1 = state;
        }
        if (keyCode == 50) {
            this.key2 = state;
        }
        if (keyCode == 51) {
            this.key3 = state;
        }
        // Codes 48..57, 42 and 35 are the MIDP number-key codes. 50 sets both keyUp and key2. The
        // -5 code returns before getGameAction is consulted.
        if (keyCode == 55 || keyCode == 57 || keyCode == 48) {
            this.keyOther = state;
        }
        final int gameAction = this.getGameAction(keyCode);
        if (gameAction == 1) {
            this.keyUp = state;
        }
        if (gameAction == 6) {
            this.keyDown = state;
        }
        if (gameAction == 2) {
            this.keyLeft = state;
        }
        if (gameAction == 5) {
            this.keyRight = state;
        }
        if (gameAction == 8) {
            this.keyFire = state;
        }
    }

    private void handleMenu(final int menu, final int itemCount) {
        // menuResult is -1 when nothing happened, -2 when the selection moved, and otherwise the
        // chosen index.
        this.menuResult = -1;
        if (this.inputDelay == 0) {
            if (this.menuLocked == 0 && this.menuLocked == 0) {
                if (this.keyUp == 1) {
                    // Moving up from 0 wraps to itemCount-1, and moving down from the last item
                    // wraps to 0. menuSelections holds bytes, so itemCount must fit in a byte.
                    GameScreen.menuSelections[menu]--;
                    if (GameScreen.menuSelections[menu] == -1) {
                        GameScreen.menuSelections[menu] = (byte)(itemCount - 1);
                    }
                    // Only the first step of a held key sets the 5-call delay. keyLatch stays 1
                    // until keyReleased, so after that first pause the selection moves on every
                    // call while the key is held.
                    if (this.keyLatch == 0) {
                        this.keyLatch = 1;
                        this.inputDelay = 5;
                    }
                    this.menuTimer = 0;
                    this.menuResult = -2;
                    this.highlightTimer = 4;
                    this.scrollOffset = 0;
                }
                if (this.keyDown == 1) {
                    GameScreen.menuSelections[menu]++;
                    if (GameScreen.menuSelections[menu] == itemCount) {
                        GameScreen.menuSelections[menu] = 0;
                    }
                    if (this.keyLatch == 0) {
                        this.keyLatch = 1;
                        this.inputDelay = 5;
                    }
                    this.menuTimer = 0;
                    this.menuResult = -2;
                    this.highlightTimer = 4;
                    this.scrollOffset = 0;
                }
                if (this.keyFire == 1) {
                    // The fire press is consumed, so a held fire key selects only once.
                    this.keyFire = 0;
                    this.menuResult = GameScreen.menuSelections[menu];
                    this.inputDelay = 5;
                    this.keyLatch = 1;
                    return;
                }
            }
        }
        else {
            --this.inputDelay;
        }
    }

    private void handleConfirm() {
        this.menuResult = -1;
        if (this.inputDelay == 0) {
            if (this.menuLocked == 0 && this.menuLocked == 0 && this.keyFire == 1) {
                this.keyFire = 0;
                this.menuResult = 1;
                this.inputDelay = 5;
                return;
            }
        }
        else {
            --this.inputDelay;
        }
    }

    private void setSoftKeys(final int leftAction, final int rightAction) {
        this.leftSoftAction = leftAction;
        this.rightSoftAction = rightAction;
    }

    // Splits the text into words and fills textLines so that no line is wider than lineWidth.
    private void wrapText(final String text) {
        this.returnState = GameScreen.gameState;
        this.textScroll = 0;
        this.charBuffer = text.toCharArray();
        this.textLength = text.length();
        for (this.cursor = 0; this.cursor < 50; ++this.cursor) {
            this.textLines[this.cursor] = "";
        }
        this.lineCount = 0;
        this.charIndex = 0;
        // Text of one character produces no lines. lineCount ends as the index of the last filled
        // line, not a count. textLines has room for 50 lines.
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
                this.lineCount++;
                lineWidthUsed = 0;
            }
            else {
                int newWidth;
                if (wordWidth > this.lineWidth) {
                    // The word alone is too wide: cut it into equal pieces, one per line.
                    final char[] chars = word.toCharArray();
                    this.pieceCount = 0;
                    // pieceCount is the rounded-up ratio. For example, a width of 250 with a 184
                    // line width gives 2 pieces.
                    while (this.pieceCount * this.lineWidth < wordWidth) {
                        this.pieceCount++;
                    }
                    for (int piece = 0; piece < this.pieceCount; ++piece) {
                        this.lineBuffer = "";
                        for (int j = chars.length / this.pieceCount * piece; j < chars.length / this.pieceCount * (piece + 1); ++j) {
                            this.lineBuffer = new StringBuffer().append(this.lineBuffer).append(chars[j]).toString();
                        }
                        this.textLines[this.lineCount] = this.lineBuffer;
                        ++this.lineCount;
                    }
                    // This steps back onto the last piece, so the next word continues that line.
                    --this.lineCount;
                    newWidth = 0;
                }
                else if (lineWidthUsed + wordWidth > this.lineWidth) {
                    ++this.lineCount;
                    this.textLines[this.lineCount] = word;
                    newWidth = wordWidth;
                }
                else {
                    this.textLines[this.lineCount] = new StringBuffer().append(this.textLines[this.lineCount]).append(word).toString();
                    newWidth = lineWidthUsed + wordWidth;
                }
                if (this.separatorChar == 0) {
                    return;
                }
                this.textLines[this.lineCount] = new StringBuffer().append(this.textLines[this.lineCount]).append(" ").toString();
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
        if (this.soundCaps == 1) {
            ++this.soundMode;
            if (this.soundMode >= 2) {
                this.soundMode = 0;
            }
        }
        if (this.soundCaps == 2) {
            return;
        }
        if (this.soundCaps == 3) {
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
            this.audioCommand(2, 0, 0);
        }
        else {
            this.audioCommand(2, 0, 0);
            this.soundId = 2;
            this.audioCommand(1, 2, 1);
            this.soundId = -3;
        }
        // Save byte 0 holds soundMode.
        GameScreen.saveData[0] = (byte)this.soundMode;
    }

    private void toggleVibration() {
        if (this.soundCaps == 1) {
            return;
        }
        // With capabilities 2 and 3 the mode jumps over 1: 0→2 and 1→2, then 2→0.
        if (this.soundCaps == 2) {
            ++this.soundMode;
            if (this.soundMode == 1) {
                this.soundMode = 2;
            }
            if (this.soundMode == 3) {
                this.soundMode = 0;
            }
        }
        if (this.soundCaps == 3) {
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
            this.audioCommand(2, 0, 0);
        }
        else {
            this.audioCommand(2, 0, 0);
            this.soundId = 2;
            this.audioCommand(1, 2, 1);
            this.soundId = -3;
        }
        GameScreen.saveData[0] = (byte)this.soundMode;
    }

    public final void hideNotify() {
        GameState.pause();
        super.hideNotify();
    }

    private void showText(final int index) {
        if (this.textBlocked == 0) {
            this.textVisible = 1;
            // 56 pixels of margin are left. For example, a 240-pixel screen gives 184-pixel lines.
            this.lineWidth = this.screenWidth - 56;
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

    // Turns an angle (0-255) and a radius into offsetX/offsetY, interpolating between sineTable entries.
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
        final int x = dx + x1;
        final int dy = (y2 - y1) * fraction >> 4;
        final int y = dy + y1;
        this.offsetX = x;
        // y is negated so that positive table values move up the screen.
        this.offsetY = -y;
    }

    private void resetJump() {
        this.jumpFlag = 0;
        this.verticalSpeed = 0;
        this.slideOffset = -9;
        this.hurtFlag = 0;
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
        this.slideOffset = 0;
        this.playerY = GameScreen.spriteWorldY[objectIndex];
        this.stateTimer = 999;
        this.attachedObject = objectIndex;
        this.attachOffset = this.playerX - (GameScreen.spriteBaseX[objectIndex] + GameScreen.spriteFrameCounter[objectIndex]);
        return false;
    }

    private void checkCollision(final int x, final int y) {
        final int dx = this.playerX - x;
        final int dy = this.playerY - y;
        // Themes 0 and 3 use a 32×22 hit box. Other themes use a 20×26 box. Both start 6 pixels
        // above the player.
        if (this.themeIndex != 0 && this.themeIndex != 3) {
            if (dy >= -6 && dy < 20 && dx >= -10 && dx < 10) {
                this.dropCoins(dx);
            }
        }
        else if (dy >= -6 && dy < 16 && dx >= -16 && dx < 16) {
            this.dropCoins(dx);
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
        this.score += bonus;
        this.messageTimer = 20;
        this.soundId = 105;
    }

    private int isAttacking() {
        if (this.hurtFlag == 1) {
            return 0;
        }
        if (GameScreen.cheatFlags[5] == 1) {
            return 1;
        }
        if (this.mode == 1 && this.slideOffset >= -13 && this.slideOffset <= 3) {
            return 1;
        }
        return 0;
    }

    private void dropCoins(final int direction) {
        if (this.hurtFlag != 0) {
            return;
        }
        if (this.cooldown != 0) {
            return;
        }
        if (GameScreen.cheatFlags[5] == 1) {
            return;
        }
        // A hit loses at most 10 coins. Each lost coin becomes a type-18 object with a horizontal
        // drift of -4..4 in its frame counter and a negated speed of 0..8 in its state.
        int dropped = 10;
        if (this.coins < 10) {
            dropped = this.coins;
        }
        this.coins -= dropped;
        for (int i = 0; i < dropped; ++i) {
            this.spawnObject(this.playerX, this.playerY, 18, this.random.nextInt());
            if (this.lastSpawned != -1) {
                final int spreadX = this.random.nextInt() % 5;
                GameScreen.spriteFrameCounter[this.lastSpawned] = spreadX;
                int speed;
                if ((speed = this.random.nextInt() % 9) < 0) {
                    speed = 0 - speed;
                }
                GameScreen.spriteState[this.lastSpawned] = -speed;
            }
        }
        this.verticalSpeed = 0;
        this.velocity = -6;
        if (direction > 0) {
            this.velocity = 6;
        }
        // A hit with no coins left starts the death sequence instead of knockback.
        if (dropped == 0) {
            this.slideOffset = -9;
            this.mode = 5;
            this.startDeath();
            return;
        }
        // Further hits are ignored until cooldown returns to 0 from 50.
        this.cooldown = 50;
        this.hurtFlag = 1;
        this.slideOffset = -6;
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
        this.levelsCleared = 2;
        this.checkpointReached = 0;
    }

    // Reads the current level's objects from /map.bin: each record is a type/column byte and a row byte.
    private void loadLevel() {
        this.prevRow = 0;
        this.rowWrap = 0;
        this.mapOffset = GameScreen.levelDataOffsets[this.levelIndex];
        this.objectCount = GameScreen.levelDataSizes[this.levelIndex] / 2;
        // This flag replaces the level's real record count with 35 and sets coins to 50.
        if (GameScreen.cheatFlags[1] == 1) {
            this.objectCount = 35;
            this.coins = 50;
        }
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/map.bin");
            final DataInputStream stream = new DataInputStream(resourceAsStream);
            stream.skip(this.mapOffset);
            for (int i = 0; i < this.objectCount; ++i) {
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
                    this.cameraStartY = this.cameraY;
                }
                // checkpointY is kept 8 pixels below the checkpoint object's y. A checkpoint
                // already passed at that height is spawned with its counter at 16.
                if (type == 14 && this.checkpointReached != 0 && this.checkpointY == y + 8) {
                    GameScreen.spriteFrameCounter[this.lastSpawned] = 16;
                }
                // The random phase is drawn for every record, not just the types that use it.
                // Dropping the draw for other types would change every later random value. The
                // 0..47 offset keeps types 7, 9, 11, 12 and 13 from animating in step.
                int phase;
                if ((phase = this.random.nextInt() % 48) < 0) {
                    phase += 48;
                }
                if (type == 7) {
                    GameScreen.spriteFrameCounter[this.lastSpawned] += phase;
                }
                if (type == 9) {
                    GameScreen.spriteFrameCounter[this.lastSpawned] += phase;
                }
                if (type == 11) {
                    GameScreen.spriteFrameCounter[this.lastSpawned] += phase;
                }
                if (type == 12) {
                    GameScreen.spriteFrameCounter[this.lastSpawned] += phase;
                }
                if (type == 13) {
                    GameScreen.spriteFrameCounter[this.lastSpawned] += phase;
                }
            }
            stream.close();
            return;
        }
        catch (Exception ex) {
            return;
        }
    }
}
