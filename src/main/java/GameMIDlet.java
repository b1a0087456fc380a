import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows the game screen and sets its loop going.
 */
public class GameMIDlet extends MIDlet {

    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            try {
                screen = new GameScreen();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e.toString());
            }
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
