import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the start: builds the GameScreen, shows it and runs its tick loop, which hands
 * each sound request on to the sound path and ends the MIDlet when the game asks to exit.
 */
public class Shell extends MIDlet implements Runnable {

    public static MIDlet midlet;
    public static Shell instance;
    /** Milliseconds a tick lasts; the game clock counts 21 ticks a second. */
    public static long frameTime = 48;

    private GameScreen screen;
    /** Set by onStart while a demo session runs; its play time is GameScreen.selectedIndex. */
    private boolean demoRunning;
    private long tickStart;

    protected void startApp() {
        if (screen == null) {
            midlet = this;
            instance = this;
            screen = new GameScreen();
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
        GameState.pause();
    }

    protected void destroyApp(boolean unconditional) {
        SoundPlayer.stop();
    }

    /** The demo start page begins a session of the 60 seconds of play it announces. */
    public void onStart() {
        demoRunning = true;
    }

    public void run() {
        while (tick()) {
            long wait = frameTime - (System.currentTimeMillis() - tickStart);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** Runs one tick of the game; false once the game asked to exit and the MIDlet has ended. */
    boolean tick() {
        tickStart = System.currentTimeMillis();
        synchronized (screen) {
            screen.renderFrame(null);
            if (screen.soundId != 0) {
                screen.handleAction(1, screen.soundId, 1);
                screen.soundId = 0;
            }
            if (demoRunning && GameScreen.selectedIndex >= 60) {
                demoRunning = false;
                screen.resetState();
                screen.nextState = 32;
            }
        }
        GameScreen.repaintNow();
        if (screen.exitRequested == 0) {
            return true;
        }
        destroyApp(true);
        notifyDestroyed();
        return false;
    }
}
