/*
 * Checks start-up and assets through the running game: the first logo and its image, the sound
 * option being turned off and saved, image groups replacing each other, and script records read by
 * chapter.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    @After
    public void stop() {
        Play.stop();
    }

    @Test
    public void startsOnFirstLogo() throws Exception {
        GameScreen s = Play.start();
        assertEquals(GameScreen.LOGO_FIRST, s.screen);
        assertNotNull(s.assets.firstLogoImage);
    }

    @Test
    public void soundTurnedOffIsSaved() throws Exception {
        GameScreen s = Play.start();
        // With a fresh in-memory store, the sound option reads as on.
        assertTrue(s.save.getSoundOpen());
        Play.choose(s, GameScreen.ITEM_SOUND);
        assertEquals(GameScreen.SOUND, s.screen);
        Play.press(s, Canvas.LEFT);
        assertFalse(s.soundOn);
        // Turning sound off is expected to release the loaded effects and music, not only stop
        // them.
        assertNull(s.assets.effectSounds[0]);
        assertNull(s.assets.bgmSound);
        Play.press(s, Canvas.FIRE);
        assertEquals(GameScreen.MENU, s.screen);
        assertFalse(s.save.getSoundOpen());
    }

    @Test
    public void imageGroupsSwapAndUnknownNamesGiveNull() throws Exception {
        GameAssets assets = Play.start().assets;
        // Loading group 22, the second logo, is expected to free the first logo's image.
        assets.reloadImages((byte) 22, (byte) 0, (byte) 0, 0);
        assertNull(assets.firstLogoImage);
        assertNotNull(assets.secondLogoImage);
        assertNull(assets.loadImage("missing.png"));
    }

    @Test
    public void scriptRecordsAreReadByChapter() {
        GameAssets assets = new GameAssets();
        // Chapters 0 and 1 of w0.s hold the lines shown before and after the battle.
        assets.loadScript("w0.s", 0, 0);
        assertArrayEquals(new String[] { "Stage 1.", "Fight!" }, assets.scriptTexts);
        assets.loadScript("w0.s", 0, 1);
        assertArrayEquals(new String[] { "Stage 1 won." }, assets.scriptTexts);
    }
}
