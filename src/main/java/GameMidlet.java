/*
 * Starts the game as a MIDlet: the constructor records the single instance and tries to load the
 * title image, startApp builds the GameScreen once and shows it, and shutdown stops the music
 * before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    public static GameScreen screen = null;

    public GameMidlet() {
        instance = this;

        try {
            GameScreen.titleImage = Image.createImage("/l.png");
        } catch (Throwable t) {
            // without /l.png the title is a plain colour
        }
    }

    public void startApp() {
        // startApp runs again after each resume, so the existing screen is reused rather than
        // rebuilt.
        if (screen == null) {
            screen = new GameScreen();
        }
        Display.getDisplay(instance).setCurrent(screen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        screen.stopMusic();
    }

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
