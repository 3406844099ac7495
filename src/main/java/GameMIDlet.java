/*
 * MIDlet entry point: the constructor records the first instance in a static field, takes that
 * instance's Display and shows a new GameScreen, so the screen is current before startApp, which
 * does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {
    public static Display display;                     // 전체 화면과 연관된 Display 객체
    private static GameScreen gameScreen;
    public static GameMIDlet instance = null;


    public GameMIDlet() {
        if (instance == null) {
            instance = this;
        }
        display = Display.getDisplay(instance);
        gameScreen = new GameScreen(instance);
        display.setCurrent(gameScreen);
    }

    public final void destroyApp(boolean unconditional) {
        // Only the static reference is cleared; display and gameScreen keep their values.
        instance = null;
    }

    public final void pauseApp() {
    }

    public final void startApp() throws MIDletStateChangeException {
    }
}
