/*
 * Plays time and limit runs through the game with Play and checks what lands in the record tables.
 * It then checks the tables' ranking directly on SaveManager. Each test starts a fresh emulator
 * with an in-memory store and destroys the MIDlet afterwards.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class RecordsTest {
    @After
    public void stop() {
        Play.stop();
    }

    /** Wins the battle under way with both magics and 30 strikes. */
    private static void win(GameScreen s) {
        // At level 0, two magics leave 300 hp, as StoryTest shows, and 30 strikes of 10 take the
        // rest.
        Play.key(s, Canvas.KEY_NUM2);
        Play.key(s, Canvas.KEY_NUM3);
        for (int i = 0; i < 30; i++) {
            Play.press(s, Canvas.FIRE);
        }
    }

    /** Loses the battle under way after two magics, checked on the next key. */
    private static void lose(GameScreen s) {
        Play.key(s, Canvas.KEY_NUM2);
        Play.key(s, Canvas.KEY_NUM3);
        // hp is set directly, so the loss is noticed only when checkBattle runs, here on a key
        // with no battle action.
        s.player.hp = 0;
        Play.key(s, Canvas.KEY_NUM0);
    }

    @Test
    public void limitRunEndsWithNameInTable() throws Exception {
        GameScreen s = Play.start();
        // An earlier entry of 1000 ranks above this run, so the new name goes in row 1.
        s.save.saveLimitMode("ZZZZ", 1000);
        Play.choose(s, GameScreen.ITEM_LIMIT);
        // FIRE on the role screen starts battle level 0.
        Play.press(s, Canvas.FIRE);
        win(s);
        assertEquals(GameScreen.BATTLE, s.screen);
        // The next battle gives the player fresh magic slots, so slot 1 is free again after the
        // win.
        assertFalse(s.player.flags[1]);
        lose(s);
        assertEquals(GameScreen.NAME, s.screen);
        // UP makes the first letter B, RIGHT moves on, and DOWN turns the second A into Z, giving
        // BZAA.
        Play.press(s, Canvas.UP);
        Play.press(s, Canvas.RIGHT);
        Play.press(s, Canvas.DOWN);
        Play.press(s, Canvas.FIRE);
        assertEquals(GameScreen.RECORDS, s.screen);
        assertEquals("BZAA", s.save.getLimitNames()[1]);
        assertEquals(700, s.save.getLimitHiScores()[1]);
        Play.press(s, Canvas.FIRE);
        assertEquals(GameScreen.MENU, s.screen);
    }

    @Test
    public void timeRunEndsInTable() throws Exception {
        GameScreen s = Play.start();
        Play.choose(s, GameScreen.ITEM_TIME);
        Play.press(s, Canvas.FIRE);
        // Winning battle 0 and then losing battle 1 saves 1 stage cleared in under a minute.
        win(s);
        lose(s);
        assertEquals(GameScreen.RECORDS, s.screen);
        int[] row = s.save.getTimeHiScores()[0];
        assertEquals(1, row[0]);
        assertEquals(0, row[1]);
        assertTrue(row[2] < 60);
    }

    @Test
    public void limitScoresStayRankedWithTheirNames() throws Exception {
        SaveManager save = Play.start().save;
        // Each call inserts by score and keeps its name in step. Empty rows read AAAA with 0, and
        // a score of 0 does not qualify.
        save.saveLimitMode("AAAB", 50);
        save.saveLimitMode("AAAC", 80);
        save.saveLimitMode("AAAD", 60);
        assertArrayEquals(new int[] { 80, 60, 50, 0, 0, 0, 0 }, save.getLimitHiScores());
        String[] names = save.getLimitNames();
        assertEquals("AAAC AAAD AAAB AAAA", names[0] + " " + names[1] + " " + names[2] + " " + names[3]);
        assertFalse(save.qualifiesForLimit(0));
        assertTrue(save.qualifiesForLimit(1));
    }

    @Test
    public void timeRowsRankByMinuteThenSecondThenStage() throws Exception {
        SaveManager save = Play.start().save;
        // The five saves are expected to leave four ranked rows followed by an unused row. The
        // repeated stage 1 row is kept only once.
        save.saveTimeMode((byte) 3, (byte) 1, 20);
        save.saveTimeMode((byte) 2, (byte) 2, 50);
        save.saveTimeMode((byte) 4, (byte) 1, 10);
        save.saveTimeMode((byte) 1, (byte) 1, 20);
        save.saveTimeMode((byte) 1, (byte) 1, 20);
        int[][] rows = save.getTimeHiScores();
        int[][] expected = { { 2, 2, 50 }, { 4, 1, 10 }, { 1, 1, 20 }, { 3, 1, 20 }, { 0, 0, 9999999 } };
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], rows[i]);
        }
    }
}
