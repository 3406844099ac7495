/*
 * Runs the real game inside MicroEmulator's headless runner for tests. start boots the MIDlet with
 * an in-memory record store and waits for the canvas. key and press call keyPressed directly and
 * then paint into an off-screen image, so paint errors fail a test too.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the game as the emulator does and presses its keys, painting after each. */
final class Play {
    static GameScreen start() throws InterruptedException {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
        // Polls up to 50 times at 50 ms, about 2.5 s, for the canvas to become current.
        for (int i = 0; i < 50; i++) {
            Displayable current = GameMIDlet.display.getCurrent();
            if (current instanceof GameScreen) {
                return (GameScreen) current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("GameScreen never became current");
    }

    static void stop() {
        if (GameMIDlet.instance != null) {
            GameMIDlet.instance.destroyApp(true);
        }
    }

    static void key(GameScreen s, int keyCode) {
        s.keyPressed(keyCode);
        s.paint(Image.createImage(s.getWidth(), s.getHeight()).getGraphics());
    }

    static void press(GameScreen s, int action) {
        key(s, s.getKeyCode(action));
    }

    /** From any logo or the title, FIRE until the menu, then DOWN to the item and FIRE. */
    static void choose(GameScreen s, byte item) {
        while (s.screen != GameScreen.MENU) {
            press(s, GameScreen.FIRE);
        }
        // The item must be in the menu, since DOWN wraps around and this loop stops only on that
        // item.
        while (s.menu[s.cursor] != item) {
            press(s, GameScreen.DOWN);
        }
        press(s, GameScreen.FIRE);
    }
}
