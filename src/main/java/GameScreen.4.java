import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {

    public static GameScreen instance;
    private Graphics g;
    private Sprite background;
    private boolean keyLocked = false;
    private boolean done = false;
    private boolean running = true;
    private boolean paused = false;
    private Sprite backgroundImage;
    private Sprite foregroundSprite;
    private Sprite levelSpriteA;
    private Sprite levelSpriteB;
    private Sprite levelSpriteC;
    private int screenWidth;
    private int levelData[];
    private int layoutIndex = 1;
    private static final byte[] panelKinds;
    private int offsetX = 0;
    private int offsetY = 0;
    private int textX;
    private int textY;
    private int screenHeight;
    private int boxHeight;
    private int extraHeight = 0;
    private int panelTop;
    private int panelHeight;
    private int blinkTick;
    private int arrowPhase = 0;
    private int scrollOffset;
    private int scrollTick;
    private int currentCount;
    private int unitCost;
    private int clipTop;
    private int clipBottom;
    private int overflowed;
    private int itemTotal;
    private int dialogType;
    private int menuColumn;
    private int mainIndex;
    private int cursorSlot;
	private int highScoreSlot = -1;
    private int cursorX;
    private int cursor;
    private Sprite emblem = null;
    private Sprite arrowSprite;
    private Sprite bonusSprite;
    private static String flagSetting;
    private static String[] strings;
    private static int gameState;
    private static byte[] saveData;
    private int[] glyphOffsets = new int[55];
    private String[] lines = new String[50];
    private static boolean active = false;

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
                    g.setClip(x, y, 14, 14);
                    arrowSprite.draw(g, (x - c * 14), (y - rowOffset), 20);
                } else {
                    // Characters 'f' to 'k' are marks placed over the previous glyph. They step x
                    // back 14 here and forward 14 below, so they take no advance. 'k' never moves
                    // x and is drawn below the line instead.
                    if (c != 'k') {
                        x -= 14;
                    }
                    if (c == 'f') {
                        drawSprite(arrowSprite, x + 2, y - 6, 11, 6, 0x178, 0x76);
                    }
                    if (c == 'g') {
                        drawSprite(arrowSprite, x + 4, y - 3, 9, 4, 0x178, 0x7c);
                    }
                    if (c == 'h') {
                        drawSprite(arrowSprite, x + 4, y - 6, 8, 6, 0x178, 0x80);
                    }
                    if (c == 'i') {
                        drawSprite(arrowSprite, x + 4, y - 6, 7, 7, 0x178, 0x86);
                    }
                    if (c == 'j') {
                        drawSprite(arrowSprite, x + 4, y - 6, 7, 7, 0x178, 0x8d);
                    }
                    if (c == 'k') {
                        drawSprite(arrowSprite, x + 5, y + 13, 6, 8, 0x178, 0x94);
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
                width += keyCodeMap[c - 32];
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
                // Letters are shifted down 5 before indexing keyCodeMap, so 'A' uses slot 28 and
                // 'Z' slot 53. The table holds half widths and the total is doubled.
                if (c >= 'A')
                    c -= 5;
                width += keyCodeMap[c - 32];
                width++;
            }
        }
        // A trailing space is not counted, so centred text is not pushed left.
        if (len > 1 && ca[len - 1] == ' ')
            width -= keyCodeMap[0];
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
                // clipTop counts glyphs drawn this frame across all calls. Once it reaches
                // clipBottom, drawing stops and overflowed is set. This gives the typewriter
                // reveal in drawPanels.
                if (clipTop >= clipBottom) {
                    overflowed = 1;
                    return;
                }
                if (c >= 'A')
                    c -= 5;
                charWidth = keyCodeMap[c - 32] << 1;
                if (c > 32) {
                    g.setClip(x + 2, y + 2, charWidth, 16);
                    // Each glyph is drawn twice: a copy offset by 2 px from another sprite row,
                    // then the main glyph on top.
                    arrowSprite.draw(g, (x + 2 - (glyphOffsets[c - 42] << 1)), (y + 2 - 159), 20);

                    g.setClip(x, y, charWidth, 16);
                    arrowSprite.draw(g, (x - (glyphOffsets[c - 42] << 1)), (y - 30), 20);
                }
                charWidth += 2;
                clipTop++;
            } else {
                // A mark steps back by the previous glyph's advance, its width plus 2.
                if (c != 'k')
                    x -= charWidth;
                if (c == 'f') {
                    drawSprite(arrowSprite, x + 2, y - 4 + 2, 9, 4, 0x186, 0x7d);
                    drawSprite(arrowSprite, x, y - 4, 9, 4, 0x196, 0);
                }
                if (c == 'g') {
                    drawSprite(arrowSprite, x + 1 + 2, y - 2 + 2, 6, 2, 0x186, 0x82);
                    drawSprite(arrowSprite, x + 1, y - 2, 6, 2, 0x196, 5);
                }
                if (c == 'h') {
                    drawSprite(arrowSprite, x + 2, y - 4 + 2, 6, 4, 0x186, 0x85);
                    drawSprite(arrowSprite, x, y - 4, 6, 4, 0x196, 8);
                }
                if (c == 'i') {
                    drawSprite(arrowSprite, x + 2, y - 5 + 2, 5, 5, 0x186, 0x8a);
                    drawSprite(arrowSprite, x, y - 5, 5, 5, 0x196, 0xd);
                }
                if (c == 'j') {
                    drawSprite(arrowSprite, x + 2, y - 5 + 2, 5, 5, 0x186, 0x90);
                    drawSprite(arrowSprite, x, y - 5, 5, 5, 0x196, 0x13);
                }
                if (c == 'k') {
                    drawSprite(arrowSprite, x + 2 + 2, y + 14 + 2, 4, 6, 0x186, 0x96);
                    drawSprite(arrowSprite, x + 2, y + 14, 4, 6, 0x196, 0x19);
                }
            }
            if (c != 'k')
                x += charWidth;
        }
    }

    private void drawHeading(String text) {
        int cxh = 22;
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
        int vo = 0;
        for (int cch = 0; cch < len; cch++) {
            int c = ca[cch];
            if (c == '.') {
                drawSprite(arrowSprite, cursorX, textY + cxh - 7, 7, 7, 0xf2, 0x55);
            } else if (c < 'f') {
                int off = 48;
                // Letters from 'N' onward sit on a second sprite row, 22 px lower. This is tested
                // before c is shifted.
                if (c >= 'N') {
                    off += 22;
                }
                if (c >= '_')
                    c -= 4;
                if (c >= 'A')
                    c -= 7;
                if (c >= '0')
                    c -= 4;
                if (c >= '+')
                    c -= 10;
                vo = BaseCanvas.charWidths[c - 32];
                if (c > 32) {
                    g.setClip(cursorX, textY, vo, cxh);
                    arrowSprite.draw(g, (cursorX - BaseCanvas.charOffsets[c - 33]), (textY - off), 20);
                }
                vo++;
            } else {
                if (c != 'k')
                    cursorX -= vo;
                if (c == 'f')
                    drawSprite(arrowSprite, cursorX, textY - 7, 17, 8, 0x167, 0x67);
                if (c == 'g')
                    drawSprite(arrowSprite, cursorX, textY - 7, 14, 6, 0x167, 0x6f);
                if (c == 'h')
                    drawSprite(arrowSprite, cursorX + 1, textY - 7, 13, 8, 0x167, 0x75);
                if (c == 'i')
                    drawSprite(arrowSprite, cursorX + 2, textY - 7, 10, 10, 0x167, 0x7d);
                if (c == 'j')
                    drawSprite(arrowSprite, cursorX + 3, textY - 7, 10, 10, 0x167, 0x87);
                if (c == 'k')
                    drawSprite(arrowSprite, cursorX + 4, textY + 19, 9, 11, 0x167, 0x91);
            }
            if (c != 'k')
                cursorX += vo;
        }
        // The heading always draws at textY, then moves it down one 24 px line.
        textY += 24;
    }

    private void fillBackground(int r, int g1, int b) {
        g.setColor(r, g1, b);
        // The clip is reset to the whole screen because glyph drawing leaves a small clip behind.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void beginFrame(int mode) {
        blinkTick++;

        if (gameState == 5) {
            fillBackground(16, 52, 123);
        } else {
            fillBackground(66, 150, 253);
        }
        if (mode == 1) {
            emblem.draw(g, screenWidth >> 1, screenHeight >> 1, 3);
            textY = 10;
        }
        // textY always starts at 40, whatever the mode.
        textY = 10;
        textY += 30;
    }

    private void drawProgressBar(int progress) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 100);
        // The track is 112 px wide with a 110 px inner bar, so progress runs from 0 to 110 px.
        g.fillRect((screenWidth >> 1) - 55, screenHeight - 5, 112, 4);
        g.setColor(63, 40, 127);
        g.fillRect((screenWidth >> 1) - 54, screenHeight - 4, 110, 2);
        g.setColor(239, 144, 16);
        g.fillRect((screenWidth >> 1) - 54, screenHeight - 4, progress, 2);
    }

    private void drawScrollingLine(boolean scroll, String text) {
        scrollOffset = 0;
        int limit = ((screenWidth - 14) - 14);
        if ((text.length() * 14) > limit) {
            // max is how many characters must be hidden. For example, a limit of 148 px fits 10
            // glyphs, so a 13-character text gives max 3.
            int max = text.length() - (limit / 14);
            if (scroll) {
                // slide the visible window back and forth over the text
                int t = scrollTick / (max + 2);
                // A sweep lasts max+2 ticks and tp is clamped to 0..max, so it pauses on the first
                // position. With max 3 this gives 0,0,1,2,3. Odd sweeps run it backwards:
                // 3,3,2,1,0.
                int tp = (scrollTick % (max + 2)) - 1;
                if (tp < 0)
                    tp = 0;
                if (tp > max)
                    tp = max;
                if ((t & 1) == 1)
                    tp = max - tp;
                System.out.println("tp:" + tp + ", max:" + max);
                text = text.substring(tp, text.length() - max + tp);
            } else {
                // Cut so that text plus ".." is len-max characters, the same count that fits when
                // scrolling.
                text = text.substring(0, text.length() - max - 2) + "..";
            }
        }

        if (scroll) {
            drawText(0, textY, text, 1);
            int frame = arrowPhase & 3;
            frame += 113;
            drawArrow(arrowSprite, textX - 14 - (super.keyReleasedFlag[frame << 2] >> 1) + 5, offsetY + textY - 1, frame);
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
        int o = 33;
        // boxHeight now holds only the body height, height-30, between the 33 px top strip and the
        // 10 px bottom strip. The next call centres on this value.
        boxHeight -= 38;
        int widti = 10;
        y = y - 3;
        boxHeight = boxHeight + 8;

        g.setColor(186, 177, 80);
        g.fillRect(x + 10, y + 33, w, boxHeight);

        // up
        drawSprite(arrowSprite, x, y, w, o, 0, 0x5c);
        // right
        drawSprite(arrowSprite, x + w, y, widti, 33, 0x15b, 0x5c);

        // The side sprite is 104 px tall, so the body's sides are tiled in up to three pieces. For
        // example, drawBox(198) gives a 168 px body, drawn as 104 plus 65. Bodies of 312 px or
        // more get no sides.
        if (boxHeight < 104) {
            drawSprite(arrowSprite, x, y + 33, 10, boxHeight, 0x197, 0x46);
            drawSprite(arrowSprite, x + w, y + 33, widti, boxHeight, 0x197, 0x46);
        } else if (boxHeight < 208) {
            drawSprite(arrowSprite, x, y + 33, 10, 104, 0x197, 0x46);
            drawSprite(arrowSprite, x + w, y + 33, widti, 104, 0x197, 0x46);

            extraHeight = boxHeight - 104;
            drawSprite(arrowSprite, x, y + o + 104, 10, extraHeight + 1, 0x197, 0x46);
            drawSprite(arrowSprite, x + w, y + o + 104, widti, extraHeight + 1, 0x197, 0x46);
        } else if (boxHeight < 312) {
            drawSprite(arrowSprite, x, y + 33, 10, 104, 0x197, 0x46);
            drawSprite(arrowSprite, x + w, y + 33, widti, 104, 0x197, 0x46);

            drawSprite(arrowSprite, x, y + o + 104, 10, 104, 0x197, 0x46);
            drawSprite(arrowSprite, x + w, y + o + 104, widti, 104, 0x197, 0x46);
            extraHeight = boxHeight - 208;
            drawSprite(arrowSprite, x, y + o + 208, 10, extraHeight + 2, 0x197, 0x46);
            drawSprite(arrowSprite, x + w, y + o + 208, widti, extraHeight + 2, 0x197, 0x46);
        }

        // down
        drawSprite(arrowSprite, x, y + o + boxHeight, w, widti, 0, 0x7e);
        drawSprite(arrowSprite, x + w, y + o + boxHeight, widti, widti, 0x15b, 0x7e);
    }

    private void drawPanels() {
        beginFrame(0);

        // beginFrame already advanced blinkTick, so here it moves by two per frame and bit 4
        // toggles twice as fast.
        blinkTick++;

        panelTop = 206;
        textY = panelTop + 11;

        // Each layout takes five entries in levelData, and the first three are the panel kinds for
        // A, B and C. Kind 0 draws nothing.
        int typeIdx = layoutIndex * 5;
        g.setClip(0, 0, screenWidth, screenHeight);

        drawPanel(levelSpriteA, levelData[typeIdx]);
        drawPanel(levelSpriteB, levelData[typeIdx + 1]);
        drawPanel(levelSpriteC, levelData[typeIdx + 2]);

        panelHeight = screenHeight - panelTop;
        g.setColor(16, 52, 123);
        g.fillRect(0, panelTop, screenWidth, panelHeight);
        panelHeight -= 24;

        // This is how many 20 px text lines fit. For example, screenHeight 320 gives panelHeight
        // 90, so (90-22)/20 = 3 lines. lines[cursor + currentCount] must stay below 50.
        unitCost = (panelHeight - 22) / 20;
        g.setColor(0xff, 155, 0);
        g.fillRect(1, panelTop + 1, screenWidth - 2, panelHeight - 2);
        // A light top-left and dark bottom-right outer frame around a reversed inner frame gives a
        // raised rim around a sunken area.
        drawFrame(1, panelTop + 1, screenWidth - 2, panelHeight - 2, 0xff, 0xff, 150, 209, 125, 0);
        drawFrame(7, panelTop + 1 + 6, screenWidth - 2 - 12, panelHeight - 2 - 12, 0xd1, 125, 0, 255, 0xff, 150);

        if ((blinkTick & 4) == 0) {
            if (currentCount > 0)
                drawSprite(arrowSprite, (screenWidth - 10) >> 1, panelTop + 1, 9, 5, 0, 0);
            if (currentCount + unitCost <= itemTotal)
                drawSprite(arrowSprite, (screenWidth - 10) >> 1, ((panelTop + panelHeight) - 5) - 1, 9, 5, 0, 4);
        }

        clipTop = 0;
        overflowed = 0;
        for (cursor = 0; cursor < unitCost; cursor++) {
            drawRevealText(9, textY, lines[cursor + currentCount], 0);
            textY += 20;
        }

        // One more glyph is revealed each frame. The cap stops the count growing without end.
        if (clipBottom < 9999)
            clipBottom++;
    }

    private void drawPanel(Sprite sprite, int kind) {
        if (kind == 0)
            return;

        byte type = panelKinds[kind];

        if (type == 0)
            sprite.draw(g, 0, 0, 20);
        if (type == 1)
            sprite.draw(g, 4, panelTop, 36);
        if (type == 2)
            sprite.draw(g, screenWidth - 4, panelTop, 40);
        if (type == 3)
            sprite.draw(g, screenWidth / 2, panelTop / 2, 3);
        if (type == 4)
            sprite.draw(g, screenWidth / 2, screenHeight / 2, 3);
    }

    private void drawActSelect() {
        beginFrame(1);
        textY = 30;
        drawBox(198);
        drawItem(strings[54]);
        addSpacing();
        if ((blinkTick & 4) == 0) {
            cursorX += offsetX;
            if (mainIndex > 0)
                drawSprite(arrowSprite, offsetX + ((screenWidth - 10) >> 1), offsetY + textY - 6, 9, 5, 0, 0);
            // saveData keeps three bytes per main index from offset 10, one per column. The down
            // arrow shows when the entry 3 ahead is non-zero, and the right arrow when the next
            // column is non-zero.
            if (mainIndex < 6 && saveData[10 + mainIndex * 3 + menuColumn + 3] != 0)
                drawSprite(arrowSprite, offsetX + ((screenWidth - 10) >> 1), (offsetY + textY + 198) - 42, 9, 5, 0, 4);
            if (menuColumn > 0)
                drawSprite(arrowSprite, offsetX + 25, offsetY + textY + 60, 5, 9, 0, 0);
            if (menuColumn < 2 && saveData[10 + mainIndex * 3 + menuColumn + 1] != 0)
                drawSprite(arrowSprite, (offsetX + screenWidth) - 30, offsetY + textY + 60, 5, 9, 4, 0);
        }
        addSpacing();
        drawItem(strings[61 + mainIndex]);
        drawItem(strings[34]);
        drawItem("ACT " + (menuColumn + 1));
        addSpacing();
        for (int col = 0; col < 3; col++) {
            int slot = (mainIndex * 9) + (menuColumn * 3) + col;
            // The score in highScoreSlot blinks, hidden while bit 4 of blinkTick is set. Slots run
            // nine per main index and three per column.
            if ((highScoreSlot != slot) || ((blinkTick & 4) == 0)) {
                int score = lookupValue(menuColumn + mainIndex * 3, col);
                if (score < 0)
                    score = -score;
                // The leading spaces leave room for the 22 px icon drawn at textX.
                drawText(0, textY, "     " + score, 1);
                drawSprite(arrowSprite, textX, offsetY + textY - 4, 22, 22, 0xa8 + (col * 22), 0x88);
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

        unitCost = (boxHeight - 35) / 20;

        if ((offsetY == 0) && (offsetY == 0) && ((blinkTick & 4) == 0)) {
            if (currentCount > 0)
                drawSprite(arrowSprite, (screenWidth - 10) >> 1, textY - 6, 9, 5, 0, 0);
            if (currentCount + unitCost <= itemTotal)
                drawSprite(arrowSprite, (screenWidth - 10) >> 1, (textY + boxHeight) - 11, 9, 5, 0, 4);
        }

        textY += 6;
        clipTop = 0;
        // The list shows all text at once, with no reveal.
        clipBottom = 9999;

        for (cursor = 0; cursor < unitCost; cursor++) {
            drawRevealText(30, textY, lines[cursor + currentCount], 0);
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
            bonusSprite.draw(g, screenWidth >> 1, 10, 17);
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
        String src = text;
        String word = "";
        int iw = 0;
        String last = "";
        for (int index = 0; index < src.length(); index++) {
            char ch = src.charAt(index);
            word = word + ch;
            if ((ch == ' ') || (ch == '\n')) {
                last = word.trim();
                iw = index;
            }
            // Greedy wrap at 14 px per character. On overflow the text up to the last space is
            // drawn and scanning restarts after that space.
            if (((word.length() * 14) > (getWidth() - 10))) {
                index = iw;
                drawItem(last);
                word = "";
                last = "";
            }
        }
        drawItem(word);
    }

    /**
     * The lines lie just outside the rectangle: the top and left in the first colour, the bottom
     * and right in the second.
     */
    private void drawFrame(int x, int y, int width, int height, int tr, int tg, int tb, int br, int bg, int bb) {
        g.setColor(tr, tg, tb);
        g.drawLine(x, y - 1, (x + width) - 1, y - 1);
        g.drawLine(x - 1, y, x - 1, (y + height) - 1);
        g.setColor(br, bg, bb);
        g.drawLine(x, y + height, (x + width) - 1, y + height);
        g.drawLine(x + width, y, x + width, (y + height) - 1);
    }
}
