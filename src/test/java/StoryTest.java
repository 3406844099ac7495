/*
 * Plays story stage 0 from the menu through dialogue and battle. It then checks that the win is
 * saved and that Continue restores it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class StoryTest {
    @After
    public void stop() {
        Play.stop();
    }

    @Test
    public void stageZeroIsWonSavedAndContinued() throws Exception {
        GameScreen s = Play.start();
        Play.choose(s, GameScreen.ITEM_STORY);
        assertEquals(GameScreen.ROLE, s.screen);
        Play.press(s, Canvas.FIRE);
        assertEquals(GameScreen.MAP, s.screen);
        Play.press(s, Canvas.FIRE);
        assertEquals(GameScreen.DIALOGUE, s.screen);
        assertArrayEquals(new String[] { "Stage 1.", "Fight!" }, s.assets.scriptTexts);
        // Two FIREs pass the two dialogue entries and start the battle.
        Play.press(s, Canvas.FIRE);
        Play.press(s, Canvas.FIRE);
        assertEquals(GameScreen.BATTLE, s.screen);
        Play.key(s, Canvas.KEY_NUM2);
        Play.key(s, Canvas.KEY_NUM3);
        // Each magic takes 100 hp, so two leave 300, and 30 strikes of 10 finish the opponent.
        assertEquals(300, s.opponent.hp);
        for (int i = 0; i < 30; i++) {
            Play.press(s, Canvas.FIRE);
        }
        assertEquals(GameScreen.DIALOGUE, s.screen);
        assertArrayEquals(new String[] { "Stage 1 won." }, s.assets.scriptTexts);
        Play.press(s, Canvas.FIRE);
        assertEquals(GameScreen.MAP, s.screen);

        assertTrue(s.save.hasSave());
        assertEquals(1, s.save.getLevel());
        assertTrue(s.save.getNpcFlags()[0]);
        boolean[] magic = s.save.getMagicFlags();
        // Magic used in battle is saved because the player unit shares magicFlags.
        assertTrue(magic[1] && magic[2]);

        Play.key(s, Canvas.KEY_STAR);
        // Clearing these fields in memory shows that Continue reads them back from the save.
        s.level = 0;
        s.npcFlags = null;
        s.magicFlags = null;
        Play.choose(s, GameScreen.ITEM_CONTINUE);
        assertEquals(GameScreen.MAP, s.screen);
        assertEquals(1, s.level);
        assertEquals(0, s.where);
        assertTrue(s.npcFlags[0]);
        assertTrue(s.magicFlags[1]);
        // With level now 1, RIGHT can reach stage 1.
        Play.press(s, Canvas.RIGHT);
        assertEquals(1, s.where);
    }
}
