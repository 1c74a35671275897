import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that draws the level list, the scrolling play area with its sprites, and the HUD strip
 * below the 240x320 play area.
 */
public final class GameScreen extends BaseCanvas {
    public static int selectedIndex = -1;
    private static int lastAction2 = -1;
    private static boolean active = false;
    private static int languageIndex;
    private int menuIndex = 0;
    private boolean running = true;
    private static int gameState;
    private boolean needsRedraw = false;
    private static byte[] saveData;
    private Random random;
    private Sprite hudSprite = null;
    private int loopIndex;
    private Sprite hintSprite;
    private Sprite backgroundImage;
    private Sprite background;
    private Sprite cloudSprite;
    private Sprite headSprite;
    private Sprite iconSprite;
    private int spriteX;
    private int relX;
    private int screenWidth;
    private int screenHeight;
    private int frameCounter;
    private Sprite arrowSprite;
    private static byte[] spriteBaseX;
    private static int[] spriteWorldY;
    private static byte[] spriteType;
    private static byte[] spriteDirection;
    private static int[] spriteFrameCounter;
    private static int[] spriteState;
    private int textY;
    private static final int[] cheatFlags;
    private int minutes;
    private int seconds;
    private Graphics graphics;
    private int cooldown;
    private int showTimer = 0;
    private int worldIndex;
    private int stage;
    private int themeIndex;
    private int markerX;
    private int playerWorldY;
    private int bonusCount;
    private int mode;
    private int jumpFlag;
    private int animReady;
    private int grounded;
    private int slideOffset;
    private int cameraY;
    private int distanceGoal;
    private int animTick;
    private int enemiesKilled;
    private int levelsCleared;
    private int coins;
    private int messageTimer;
    private String message;
    private int angleByte;
    private int flagTwo;
    private int selectColumn = 0;
    private int selectRow = 0;
    private int shieldFlag;
    private int bossHealth;
    private int boostLevel;
    private int bossPhase;
    private int bossOffsetA;
    private int offsetHeightA;
    private int offsetA;
    private int offsetB;
    private static final int[] jumpTable;
    private byte[] columnHeights;
    private int offsetX = 0;
    private int offsetY = 0;
    private String[] lines = new String[50];
    private int itemTotal;
    private int clipTop;
    private int clipBottom;
    private int boxHeight;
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
    private int columnIndex;
    private int cloudIndex;
    private int adjacentIndex;
    private int neighbourOffset;
    private int statusIcon;
    private int statusIconAlt;
    private int statusOffset;
    private int progressHeight;
    private int progressX;
    private int progressY;
    private int progressMax;
    private int currentCount;
    private int unitCost;
    private int isComplete = 0;
    private int menuShown;
    private int cursorSlot;
    private int hasBonus;
    private int spriteKind;
    private int heightDelta;
    private int markerIndex;
    private int markerOffset;
    private int spriteCount;
    private static String[] strings;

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

        boolean canSelectNext = false;

        if (isComplete == 1 || saveData[5] == 1) {
            canSelectNext = true;
        }
        if (canSelectNext) {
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
                    clipTop = (0);
                    clipBottom = (9999);
                    {
                        for (int m = 0; m < (canSelectNext ? 7 : 6); m++) {
                            // Rows alternate between two image bands to form stripes.
                            int f0f = ((m & 1) == 0) ? 34 : 0;
                            drawSpriteRegion(hudSprite, 0, textY, 240, 34, 0, f0f);
                            // The cursor highlight blinks, visible while bit 1 of frameCounter is
                            // clear.
                            if (m == selectRow
                                    && (frameCounter & 0x2) == 0) {
                                if (selectColumn == 0) {
                                    drawSpriteRegion(hudSprite, 32, textY, 54, 34, 0, f0f + 0x88);
                                }
                                if (selectColumn == 1) {
                                    drawSpriteRegion(hudSprite, 71, textY, 76, 34, 54, f0f + 0x88);
                                }
                                if (selectColumn == 2) {
                                    drawSpriteRegion(hudSprite, 132, textY, 54, 34, 130, f0f + 0x88);
                                }
                            }

                            if (saveData[10 + m * 3] == 0) {
                                // 未通关
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                if (f0f == 0) {
                                    graphics.setColor(33, 85, 189);
                                } else {
                                    graphics.setColor(16, 69, 156);
                                }
                                drawSpriteRegion(hudSprite, 0, textY, 240, 34, 0, f0f + 0x108);
                                drawSpriteRegion(hudSprite, 70, textY, 77, 34, 0, f0f + 0x44);
                                drawSpriteRegion(hudSprite, 131, textY, 55, 34, 77, f0f + 0x44);
                            } else {
                                // Builds a bitmask of achieved goals: first byte is 1, second 2,
                                // third 4. Example: bytes 2, 0, 2 give 5, so the first and third
                                // medals show in colour.
                                int childCount = 0;

                                if (saveData[10 + m * 3] == 2)
                                    childCount++;
                                if (saveData[10 + m * 3 + 1] == 2)
                                    childCount += 2;
                                if (saveData[10 + m * 3 + 2] == 2)
                                    childCount += 4;

                                {
                                    int i = m;

                                    if (saveData[10 + m * 3 + 1] == 0) {
                                        // 未完成条件2遮罩
                                        drawSpriteRegion(hudSprite, 70, textY, 77, 34, 0, f0f + 0x44);
                                    }
                                    if (saveData[10 + m * 3 + 2] == 0) {
                                        // 未完成条件3遮罩
                                        drawSpriteRegion(hudSprite, 131, textY, 56, 34, 77, f0f + 0x44);
                                    }

                                    drawSpriteRegion(hudSprite, 3, textY + 5, 24, 24, 184, 68 + i * 24);

                                    // 7 means all three goals are achieved, and one combined
                                    // trophy replaces the medals.
                                    if (childCount == 7) {
                                        drawSpriteRegion(hudSprite, 196, textY + 3, 36, 28, 208, 68 + i * 28);

                                        // Sparkle appears when the low 8 bits of a random int are
                                        // zero, about once in 256 frames.
                                        if ((random.nextInt() & 0xff) == 0) {
                                            drawSpriteRegion(hudSprite, 193, textY - 2, 17, 17, 0x85, 0x44);
                                        }

                                    } else {
                                        if ((childCount & 0x1) != 0) {
                                            drawSpriteRegion(hudSprite, 189, textY + 3, 18, 28, 244, 68 + i
                                                    * 28);
                                        } else {
                                            drawSpriteRegion(hudSprite, 189, textY + 3, 18, 28, 240, 0);
                                        }
                                        if ((childCount & 0x2) != 0) {
                                            drawSpriteRegion(hudSprite, 205, textY + 3, 16, 28, 262, 68 + i
                                                    * 28);
                                        } else {
                                            drawSpriteRegion(hudSprite, 205, textY + 3, 16, 28, 258, 0);
                                        }
                                        if ((childCount & 0x4) != 0) {
                                            drawSpriteRegion(hudSprite, 219, textY + 3, 18, 28, 278, 68 + i
                                                    * 28);
                                        } else {
                                            drawSpriteRegion(hudSprite, 219, textY + 3, 18, 28, 274, 0);
                                        }
                                    }

                                    // Row names are strings[61 + m]. drawMenuText uses the same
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
        scrollRowY = 0 - ((scrollDistance) % 128);
        // Splits the scroll into a 64-pixel tile row and an offset inside that row. Example:
        // scrollDistance 200 (map height above 200) gives row 3, remainder 200 - 192 = 8, so
        // drawing starts at y -8 and tileIndex becomes 12.
        tileRowOffset = (scrollDistance) % BaseCanvas.mapHeights[themeIndex];
        tileIndex = (tileRowOffset) >> 6;
        tileRowOffset = (tileRowOffset) - ((tileIndex) << 6);
        tileRowOffset = -(tileRowOffset) - 0;
        // columnHeights holds four entries per tile row, so the row number is multiplied by 4.
        tileIndex = (tileIndex) << 2;

        if (themeIndex == 5) {
            for (columnIndex = 0; columnIndex < 6; columnIndex++) {
                graphics.setClip(0,
                        tileRowOffset,
                        screenWidth,
                        64);
                {
                    for (tileX = 0, loopIndex = 0; loopIndex < 4; loopIndex++) {
                        background.draw(graphics,
                                tileX, tileRowOffset - ((columnHeights[tileIndex]) << 6), 20);
                        tileIndex++;
                        tileX += 72;
                    }
                    // Fifth tile at x 288 reuses the third entry of this row instead of reading a
                    // fifth one, so the stride stays four.
                    background.draw(graphics,
                            tileX, tileRowOffset - ((columnHeights[tileIndex - 2]) << 6), 20);
                }
                tileRowOffset += 64;
            }

            graphics.setClip(0, 0, screenWidth,
                    320);
            // In theme 5 this image is drawn only for worldIndex 5. It sits at the bottom of the
            // 320-pixel area and moves up as cameraY nears distanceGoal.
            if (worldIndex == 5) {
                backgroundImage.draw(graphics, 0,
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

                for (columnIndex = 0; columnIndex < 6; columnIndex++) {
                    graphics.setClip(0,
                            tileRowOffset,
                            screenWidth,
                            64);
                    {
                        for (tileX = 0, loopIndex = 0; loopIndex < 4; loopIndex++) {
                            background.draw(graphics,
                                    tileX, tileRowOffset - ((columnHeights[tileIndex]) << 6), 20);
                            tileIndex++;
                            tileX += 88;
                        }
                    }
                    tileRowOffset += 64;
                }
            } else {
                backgroundImage.draw(graphics, 0, 0, 20);

                {
                    for (cloudIndex = 0; cloudIndex < 4; cloudIndex++) {
                        cloudSprite.draw(graphics, 40,
                                scrollRowY,
                                20);
                        scrollRowY += 128;
                    }

                    for (columnIndex = 0; columnIndex < 6; columnIndex++) {
                        graphics.setClip(0,
                                tileRowOffset,
                                screenWidth,
                                64);
                        {
                            for (tileX = 72, loopIndex = 0; loopIndex < 3; loopIndex++) {
                                background.draw(graphics,
                                        tileX, tileRowOffset - ((columnHeights[tileIndex]) << 6), 20);
                                tileIndex++;
                                tileX += 72;
                            }
                            background.draw(graphics,
                                    tileX, tileRowOffset - ((columnHeights[tileIndex - 2]) << 6), 20);
                            // Skips the fourth entry of this row, so every row still uses four
                            // columnHeights entries like the other themes. Without it the
                            // following rows would read the wrong heights.
                            tileIndex++;
                        }
                        tileRowOffset += 64;
                    }

                }
            }
        }

        int spare = 0;
        // Offset that centres the 240-wide play area. The same value is subtracted again further
        // down, and the two translations must stay paired.
        final int centerShift = (getWidth() - 240) >> 1;

        // 将240宽的画面居中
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

            for (loopIndex = 0; loopIndex < spriteCount; loopIndex++) {
                spriteKind = spriteType[loopIndex];

                // A negative type marks an empty slot.
                if (spriteKind > -1) {
                    relX = spriteWorldY[loopIndex] - cameraY;
                    // Only sprites from 15 units above to 127 units below cameraY are drawn.
                    if (relX < 128 && relX > -16) {
                        spriteX = spriteBaseX[loopIndex];

                        switch (spriteKind) {
                            case 3:
                                if (spriteState[loopIndex] == 0) {
                                    spriteFrame = (frameCounter >> 1) & 3;
                                    spriteFrame += 6;
                                    drawSpriteFrame(iconSprite,
                                            spriteX, relX, spriteFrame);
                                } else {
                                    drawSprite(iconSprite,
                                            spriteX, relX, 28 + (spriteState[loopIndex] >> 2));
                                }

                                break;
                            case 10:
                                drawSprite(iconSprite,
                                        spriteX, relX, 28 + (spriteState[loopIndex] >> 2));
                                break;
                            case 18:
                                // This counter advances inside painting, so the animation only
                                // runs while the sprite is on screen. The byte may wrap negative,
                                // but & 3 still keeps frames 6..9.
                                spriteDirection[loopIndex]++;
                                spriteFrame = (spriteDirection[loopIndex] >> 1) & 3;
                                spriteFrame += 6;
                                drawSprite(iconSprite,
                                        spriteX, relX, spriteFrame);
                                break;
                            case 19:
                                drawSprite(iconSprite,
                                        spriteX, relX, 45 + (spriteState[loopIndex] >> 1));
                                break;
                            case 22:
                                spriteFrame = spriteDirection[loopIndex] + 88;

                                drawSprite(iconSprite,
                                        spriteX, relX, spriteFrame);

                                break;
                            case 21:
                                drawSprite(iconSprite,
                                        spriteX, relX, 82 + (spriteState[loopIndex] >> 1));
                                break;
                            case 14: {
                                // 炮台与瞄准线
                                int linkIndex = loopIndex + 1;
                                int lift = 0;
                                if (spriteType[linkIndex] != 0) {
                                    linkIndex++;
                                }
                                if (spriteState[linkIndex] > 0) {
                                    lift = 4;
                                }
                                drawMarker(hintSprite, spriteX + 4, relX + 8 + lift, 42);
                                // Only the low 4 bits select the aim direction. Values above 15
                                // make the tip blink (below).
                                int angle = spriteFrameCounter[loopIndex] & 0xf;
                                int aimX = spriteBaseX[loopIndex] * screenWidth >> 7;
                                int aimY = (spriteWorldY[loopIndex] + lift - cameraY) * screenHeight >> 7;
                                aimX += 7;
                                aimY -= 6;
                                // jumpTable is read at angle and angle + 4, so it needs at least
                                // 20 entries. Entries are scaled by 17 and shifted by 8: an entry
                                // of 256 gives a 17-pixel line. dy is subtracted because screen y
                                // grows downward.
                                int dx = 17 * jumpTable[angle] >> 8;
                                int dy = 17 * jumpTable[angle + 4] >> 8;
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
                                if (spriteFrameCounter[loopIndex] > 15 && (frameCounter & 4) == 0) {
                                    tipFrame = 41;
                                }
                                drawOverlay(hintSprite, aimX + dx - 4, aimY - dy - 5, tipFrame);
                                break;
                            }
                            case 13:
                            case 1:
                                spriteX += spriteFrameCounter[loopIndex];

                                if (spriteState[loopIndex] >= 4) {
                                    int attackValue = spriteState[loopIndex];

                                    // Attack frames start at state 4. States 4..7 show frame 26,
                                    // 8..11 show frame 27, and so on.
                                    attackValue -= 4;
                                    attackValue = attackValue >> 2;
                                    attackValue += 26;
                                    drawSprite(headSprite,
                                            spriteX, relX, attackValue);
                                } else {
                                    int frm = 1;

                                    if (spriteState[loopIndex] == 0) {
                                        frm = 1;
                                    } else if (spriteState[loopIndex] <= 2) {
                                        frm = 1;

                                        relX += 4;
                                    } else {
                                        frm = 1;
                                    }
                                    drawSprite(headSprite,
                                            spriteX, relX, frm);
                                }

                                break;
                            case 2:
                            case 12:
                                if (spriteState[loopIndex] > 0) {
                                    relX += 4;
                                }

                                spriteX += spriteFrameCounter[loopIndex];
                                drawSprite(headSprite,
                                        spriteX, relX, 2);
                                break;
                            case 4:
                            case 11:
                                spriteX += spriteFrameCounter[loopIndex];

                                if (spriteState[loopIndex] > 0) {
                                    if (spriteState[loopIndex] > 4) {
                                        relX += 4;
                                        drawSprite(iconSprite,
                                                spriteX, relX, 51);
                                    } else {
                                        relX -= 2;
                                        drawSprite(iconSprite,
                                                spriteX, relX, 10);
                                    }
                                } else {
                                    drawSprite(iconSprite,
                                            spriteX, relX, 13);
                                }
                                break;
                            case 5:
                                spriteFrame = spriteState[loopIndex] >> 2;
                                if (spriteFrame == 0) {
                                    drawSpriteFrame(hintSprite,
                                            spriteX, relX, 11);
                                    // When the player is within 16 units above or 24 below this
                                    // object, its top part is queued so it is drawn after the
                                    // player. Otherwise it is drawn now.
                                    heightDelta = playerWorldY - spriteWorldY[loopIndex];

                                    if ((heightDelta < 24) && (heightDelta > -16)) {
                                        queueDraw(52, spriteX, relX + 2);
                                    } else {
                                        drawSpriteFrame(hintSprite,
                                                spriteX, relX + 2, 52);
                                    }
                                }
                                if (spriteFrame == 1) {
                                    drawSpriteFrame(hintSprite,
                                            spriteX, relX, 53);
                                }
                                if (spriteFrame == 2) {
                                    drawSpriteFrame(hintSprite,
                                            spriteX, relX, 54);
                                }
                                break;
                            case 6:
                                spriteFrame = spriteState[loopIndex] >> 2;
                                if (spriteFrame == 0) {
                                    drawSpriteFrame(hintSprite,
                                            spriteX, relX, 12);
                                    heightDelta = playerWorldY - spriteWorldY[loopIndex];
                                    if ((heightDelta < 24) && (heightDelta > -16)) {
                                        queueDraw(55, spriteX, relX + 2);
                                    } else {
                                        drawSpriteFrame(hintSprite,
                                                spriteX, relX + 2, 55);
                                    }
                                }
                                if (spriteFrame == 1) {
                                    drawSpriteFrame(hintSprite,
                                            spriteX, relX, 56);
                                }
                                if (spriteFrame == 2) {
                                    drawSpriteFrame(hintSprite,
                                            spriteX, relX, 57);
                                }
                                break;
                            case 7:
                                if (spriteState[loopIndex] > 4) {
                                    relX += 4;
                                }

                                if (themeIndex == 0) {
                                    spriteFrame = 58;
                                    if ((frameCounter & 2) == 0) {
                                        spriteFrame += 2;
                                    }
                                    if (spriteDirection[loopIndex] == 0) {
                                        spriteFrame += 1;
                                    }

                                    drawSpriteFrame(headSprite,
                                            spriteX + spriteFrameCounter[loopIndex], relX, spriteFrame);
                                }
                                if (themeIndex == 1) {
                                    spriteFrame = 62;
                                    if ((frameCounter & 4) == 0) {
                                        spriteFrame += 2;
                                    }
                                    if (spriteDirection[loopIndex] == 0) {
                                        spriteFrame += 1;
                                    }

                                    drawSpriteFrame(headSprite,
                                            spriteX + spriteFrameCounter[loopIndex], relX, spriteFrame);
                                }
                                if (themeIndex == 2) {
                                    spriteFrame = 66;
                                    if ((frameCounter & 2) == 0) {
                                        spriteFrame += 2;
                                    }
                                    if (spriteDirection[loopIndex] == 0) {
                                        spriteFrame += 1;
                                    }

                                    drawSpriteFrame(headSprite,
                                            spriteX + spriteFrameCounter[loopIndex], relX, spriteFrame);
                                }
                                if (themeIndex == 3) {
                                    spriteFrame = 70;
                                    if (spriteDirection[loopIndex] == 0) {
                                        spriteFrame = 102;
                                    }
                                    if ((frameCounter & 2) == 0) {
                                        spriteFrame += 1;
                                    }

                                    drawSpriteFrame(headSprite,
                                            spriteX + spriteFrameCounter[loopIndex], relX, spriteFrame);
                                }
                                if (themeIndex == 4) {
                                    spriteFrame = 72;
                                    if (spriteDirection[loopIndex] == 0) {
                                        spriteFrame = 74;
                                    }
                                    if (((frameCounter & 4) == 0)) {
                                        spriteFrame += 1;
                                    }
                                    drawSpriteFrame(headSprite,
                                            spriteX + spriteFrameCounter[loopIndex], relX, spriteFrame);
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
                                    drawSpriteFrame(headSprite,
                                            spriteX + spriteFrameCounter[loopIndex], relX, spriteFrame);
                                }
                                break;
                            case 8:
                                if (stage < 2) {
                                    // Reads the slot three places ahead, so this sprite must have
                                    // at least three slots after it.
                                    adjacentIndex = loopIndex + 3;
                                    neighbourOffset = 0;
                                    if (spriteState[adjacentIndex] > 0) {
                                        neighbourOffset = 4;
                                    }

                                    spriteX += 4;

                                    // 力度条，宽度随 angleByte 往返变化
                                    int swing = angleByte & 0xff;
                                    if (swing > 127) {
                                        swing = 255 - swing;
                                    }
                                    int sourceX = 0;
                                    int sourceY = 76;
                                    if (flagTwo == 0) {
                                        sourceY += 28;
                                    }
                                    int gaugeX = spriteX * screenWidth >> 7;
                                    int gaugeY = (relX + neighbourOffset) * screenHeight >> 7;
                                    gaugeY -= 28;
                                    // Gauge width scales swing from 0..127 into pixels. Example:
                                    // swing 64 gives 64 * 50 >> 7 = 25 columns.
                                    int gaugeWidth = swing * 50 >> 7;
                                    if (gaugeWidth == 50) {
                                        drawSpriteRegion(hintSprite, gaugeX - 25, gaugeY, 50, 28, 90, sourceY);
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
                                            drawSpriteRegion(hintSprite, drawX, gaugeY, 1, 28, 90 + (sourceX >> 7), sourceY);
                                            sourceX += step;
                                            drawX++;
                                        }
                                    }
                                    drawSpriteFrame(hintSprite,
                                            spriteX, relX + neighbourOffset, 39);
                                }
                                break;
                            case 20:
                                if (boostLevel > 0) {
                                    relX += 4;
                                }

                                if ((shieldFlag != 0) && ((frameCounter & 2) != 0)) {
                                    drawSpriteFrame(iconSprite,
                                            spriteX, relX, 92 + themeIndex);
                                } else {
                                    if (themeIndex == 5) {
                                        drawSpriteFrame(headSprite,
                                                spriteX, relX, 81);
                                    } else {
                                        drawSpriteFrame(iconSprite,
                                                spriteX, relX, 76 + themeIndex);
                                    }
                                }

                                if (themeIndex == 3) {
                                    drawLine(spriteX - 14, relX + 10,
                                            spriteX - 14, relX + 10 + offsetHeightA, 0);
                                    drawLine(spriteX + 14, relX + 10,
                                            spriteX + 14, relX + 10 + offsetB, 0);
                                } else {
                                    drawLine(spriteX, relX + 10,
                                            spriteX + bossOffsetA, relX + 10
                                                    + offsetHeightA, 0);
                                    if (themeIndex >= 4) {
                                        drawLine(spriteX, relX + 10,
                                                spriteX + offsetA, relX + 10
                                                        + offsetB, 1);
                                    }
                                }
                                break;
                            case 0:
                            case 9:
                                if (spriteState[loopIndex] > 0) {
                                    relX += 4;
                                }
                                drawSprite(headSprite,
                                        spriteX + spriteFrameCounter[loopIndex], relX, 0);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            statusIcon = 14;
            statusIconAlt = -1;
            statusOffset = 0;

            switch (mode) {
                case 1:
                    if (grounded == 1) {
                        statusIcon = 43;
                    } else if (slideOffset < -13) {
                        statusIcon = 16;
                    } else if (slideOffset > 3) {
                        statusIcon = 18;
                    } else {
                        statusOffset = -2;
                        // slideOffset from -13 to 3 cycles icons 20, 22, 24. Example: -8 gives (5
                        // % 3) << 1 = 4, which is icon 24. The second icon (30..33) only appears
                        // while jumpFlag is set and slideOffset is negative.
                        statusIcon = 20 + (((slideOffset - -13) % 3) << 1);

                        if (jumpFlag != 0) {
                            if (slideOffset < 0) {
                                statusIconAlt = 30 + ((slideOffset - -13) % 4);
                            }
                        }
                    }
                    break;
                case 2:
                    statusIcon = 20 + ((animTick % 3) << 1);
                    break;

                case 3:

                    statusIcon = 37;
                    if (animReady == 0) {
                        statusOffset = 4;
                    }

                    break;
                case 4:

                    statusIcon = 37;
                    if (animReady == 0) {
                        statusOffset = 4;
                    }

                    break;
                case 5:
                    statusIcon = 49;
                    break;

                case 6:
                    markerX = spriteBaseX[markerIndex]
                            + spriteFrameCounter[markerIndex] + markerOffset;
                    break;
                default:
                    break;
            }

            // Icons come in pairs, and the next index is the bonus variant.
            if (bonusCount > 0) {
                statusIcon++;
            }

            // While cooldown is non-zero the player is drawn only on even frames, so it blinks.
            if ((cooldown == 0) || ((frameCounter & 1) == 0)) {

                drawMarker(hintSprite,
                        markerX, playerWorldY - cameraY + statusOffset + 1, statusIcon);
                if (statusIconAlt >= 0) {
                    if (bonusCount > 0) {
                        drawMarker(hintSprite,
                                markerX, playerWorldY - cameraY, (statusIconAlt + 98) - 30);
                    } else {
                        drawMarker(hintSprite,
                                markerX, playerWorldY - cameraY, statusIconAlt);
                    }
                }
            }

            // Queued overlays are drawn after the player so they cover it.
            if (pendingIcon >= 0) {
                drawSpriteFrame(hintSprite,
                        pendingX, pendingY, pendingIcon);
            }
            if (pendingIconAlt >= 0) {
                drawSpriteFrame(hintSprite,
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

        drawOverlay(iconSprite, 2, 2, 34);

        drawText(23,
                2,
                ("" + enemiesKilled), 0);

        if ((cheatFlags[5] == 0) || ((frameCounter & 2) == 0)) {
            drawOverlay(hintSprite, 2, 22, 35);
        }
        drawText(31,
                25,
                ("" + levelsCleared), 0);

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
                ("" + coins), 2);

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
        drawOverlay(iconSprite, progressX - 9, progressY + progressHeight - 5, 36);

        if (showTimer != 0) {
            clipTop = 0;
            clipBottom = 9999;
            drawRevealText(
                    0, screenHeight - 20, ("" + cameraY),
                    1);
        }
        if ((menuShown != 0) && (gameState == 1)) {
            graphics.setClip(0,
                    0,
                    screenWidth,
                    320);
            // cursorSlot 0 pages 4 lines and cursorSlot 1 pages 8. Any other value keeps the
            // previous unitCost and boxHeight 0.
            if (cursorSlot == 0) {
                unitCost = 4;
            }
            if (cursorSlot == 1) {
                unitCost = 8;
            }

            textY = 40;
            boxHeight = 0;

            if (cursorSlot == 0) {
                boxHeight = 118;
            }
            if (cursorSlot == 1) {
                boxHeight = 202;
            }

            drawBox(boxHeight);

            if (currentCount > 0) {
                drawSpriteRegion(arrowSprite, (screenWidth - 10) >> 1, textY + 24, 9, 5, 0, 0);
            }
            // The lower arrow shows while currentCount + unitCost <= itemTotal. The upper arrow
            // shows whenever currentCount is above 0.
            if ((currentCount + unitCost) <= itemTotal) {
                drawSpriteRegion(arrowSprite, (screenWidth - 10) >> 1, textY
                        + boxHeight + 19, 9, 5, 0, 4);
            }

            drawItem(strings[5]);
            addSpacing();
            clipTop = 0;
            clipBottom = 9999;
            loopIndex = 0;
            {
                {
                    // Reads lines[currentCount .. currentCount + unitCost - 1], so that range must
                    // stay below the array size of 50.
                    while (loopIndex < unitCost) {
                        drawRevealText(
                                0, textY, lines[loopIndex + currentCount],
                                1);
                        textY += 20;
                        loopIndex++;
                    }
                }
            }
        }
        // Level intro text is shown on top of the scene only in mode 6 at stage 2.
        if (mode == 6 && stage == 2) {
            drawMenuText();
        }

    }

    /**
     * Intro text for a level: world name, strings[34], the stage number counted from 1, then
     * strings[36]. Empty items add vertical spacing.
     */
    private void drawMenuText() {
        textY = 10;
        {
            drawItem("");
            drawItem("");
            drawHeading(strings[61 + worldIndex]);
            drawHeading(strings[34]);
            drawHeading(strings[44] + " " + (stage + 1));
            drawHeading(strings[36]);
            drawItem("");
            if (hasBonus != 0) {
                // Bonus line blinks, shown while bit 2 of frameCounter is clear.
                if ((frameCounter & 0x4) == 0) {
                    drawItem(strings[59]);
                }
            }
        }
    }
}
