/*
 * Starts the game by building one static GameScreen on first start, marks a pause only while
 * GameScreen.mode is 12, and ends the MIDlet when it is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    public final Display display;
    public static GameScreen game;

    public GameMIDlet() {
        display = Display.getDisplay(this);
    }

    @Override
	protected final void startApp() {
        // startApp runs again after each pause, so the existing screen is reused.
        if (null == GameMIDlet.game) {
            game = new GameScreen(this);
        }
    }

    @Override
	protected final void pauseApp() {
        if (GameScreen.mode == 12) {
            GameScreen.paused = true;
        }
    }

    @Override
	protected final void destroyApp(final boolean unconditional) {
        super.notifyDestroyed();
    }
}
