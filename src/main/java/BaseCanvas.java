import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas under GameScreen: the sprite frame and heading-font tables of /frames.bin, the touch
 * panel drawn below the 320-pixel game area, and the switch to the 640x360 dual screen.
 */
public abstract class BaseCanvas extends Canvas {

    /** Four ints per frame 0..127: width, height, source x, source y. */
    static final int[] frameRects = new int[512];
    /** Advance widths of the heading font by folded character slot. */
    static final int[] charWidths = new int[45];
    /** Source x in /font.png of each heading glyph, by folded character slot minus one. */
    static final int[] charOffsets = new int[44];
    /** Height in pixels after which each theme's background columns repeat. */
    static final int[] mapHeights = new int[] {
        896, 1024, 512, 896, 512, 512
    };
    /** The keys of the touch panel, in equal cells from left to right. */
    private static final int[] panelKeys = new int[] {
        -6, 49, 52, 50, 53, 56, 54, 51, -7
    };

    static {
        try {
            DataInputStream in = new DataInputStream(BaseCanvas.class.getResourceAsStream("/frames.bin"));
            for (int i = 0; i < frameRects.length; i++) {
                frameRects[i] = in.readShort();
            }
            for (int i = 0; i < charWidths.length; i++) {
                charWidths[i] = in.readByte();
            }
            for (int i = 0; i < charOffsets.length; i++) {
                charOffsets[i] = in.readShort();
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException("/frames.bin");
        }
    }

    boolean dualScreen;
    Image dualImage;
    Image panelImage;

    protected BaseCanvas() {
        setFullScreenMode(true);
        dualScreen = super.getWidth() == 640 && super.getHeight() == 360;
        try {
            panelImage = Image.createImage("/panel.png");
        } catch (IOException e) {
            throw new RuntimeException("/panel.png");
        }
    }

    protected void paint(Graphics g) {
    }

    /** A touch on the panel below the game area presses the key of its cell. */
    protected void pointerPressed(int x, int y) {
        if (y > 320) {
            keyPressed(panelKeys[x * panelKeys.length / 360]);
        }
    }
}
