import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image drawn whole with the Graphics anchor rules, inside the current clip. By path, or by id
 * from the resource /ID.png.
 */
public class Sprite {

    public int height;
    private Image image;

    public Sprite() {
    }

    public Sprite(int id) {
        this("/" + id + ".png");
    }

    public Sprite(String path) {
        try {
            load(path);
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }

    /** Replaces the image; throws when the resource does not exist. */
    public void load(String path) throws IOException {
        image = Image.createImage(path);
        height = image.getHeight();
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }
}
