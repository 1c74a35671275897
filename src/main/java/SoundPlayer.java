import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds by id, one at a time, from the resources /ID.wav through
 * javax.microedition.media. Id 0 is silence.
 */
public class SoundPlayer {

    private static Player player;
    private static int current = -1;

    public static void play(int id, int loops) {
        stop();
        if (id <= 0) {
            return;
        }
        current = id;
        try {
            InputStream in = SoundPlayer.class.getResourceAsStream("/" + id + ".wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            // No audio device: the game goes on silently.
            player = null;
        }
    }

    public static void stop() {
        current = -1;
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /** The id last played and not stopped since, -1 for none. */
    public static int getCurrent() {
        return current;
    }

    public static int getState() {
        return player == null ? Player.CLOSED : player.getState();
    }
}
