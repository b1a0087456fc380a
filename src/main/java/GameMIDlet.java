/*
 * Creates the game screen on the first start, makes it the current display and runs its loop on a
 * new thread; a screen that fails to load stops the start.
 */
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Starts the game: shows the game screen and sets its loop going.
 */
public class GameMIDlet extends MIDlet {

    private GameScreen screen;

    protected void startApp() throws MIDletStateChangeException {
        // startApp runs again after a resume, so the null check keeps a second screen and loop
        // from being made.
        if (screen == null) {
            try {
                screen = new GameScreen();
            } catch (IOException e) {
                throw new MIDletStateChangeException(e.toString());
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
