/**
 * Interruptions: a hidden canvas or a paused MIDlet takes the game to its pause screen, and the
 * sound that played then is the one to bring back after it.
 */
public class GameState {

    public static int getStateId() {
        return SoundPlayer.getCurrent();
    }

    public static void pause() {
        GameScreen screen = GameScreen.instance;
        if (screen != null) {
            synchronized (screen) {
                screen.saveAndEnterPause();
            }
        }
        SoundPlayer.stop();
    }
}
