/*
 * Checks Spawner and BattleUnit directly, without the emulator. It covers how reset derives the
 * battle clock from a level, when tryNext lands a blow, and which magic slot pickSlot hands out.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleRulesTest {
    private static final byte[] BLOWS = { 8, 16, 24 };

    @Test
    public void resetSetsIntervalAndCountdownFromLevel() {
        Spawner spawner = new Spawner();
        spawner.reset(2, BLOWS);
        assertEquals(1600, spawner.interval);
        assertEquals(1600, spawner.countdown);
    }

    @Test
    public void tryNextNeedsDataAndTimeLeft() {
        Spawner spawner = new Spawner();
        // A null blow table, or a countdown of zero, each stop tryNext from firing however long
        // has elapsed.
        spawner.reset(0, null);
        spawner.elapsed = 5000;
        assertFalse(spawner.tryNext((byte) 0));
        spawner.reset(0, BLOWS);
        spawner.elapsed = 5000;
        spawner.countdown = 0;
        assertFalse(spawner.tryNext((byte) 0));
    }

    @Test
    public void picksOnceElapsedReachesAThresholdThatShrinks() {
        Spawner spawner = new Spawner();
        spawner.reset(0, BLOWS);
        // At level 0 with the full countdown, 1727 ms is one short of the threshold. A blow resets
        // elapsed to 0 and takes its value from the table.
        spawner.elapsed = 1727;
        assertFalse(spawner.tryNext((byte) 0));
        spawner.elapsed = 1728;
        assertTrue(spawner.tryNext((byte) 0));
        assertEquals(0, spawner.elapsed);
        assertTrue(spawner.value == 8 || spawner.value == 16 || spawner.value == 24);
        // With 300 of 600 left the threshold is 1728 - 72 * (5 - 3).
        spawner.countdown = 300;
        spawner.elapsed = 1583;
        assertFalse(spawner.tryNext((byte) 0));
        spawner.elapsed = 1584;
        assertTrue(spawner.tryNext((byte) 0));
        // From level 12, and at 10 with little time left, the threshold stays above zero.
        spawner.reset(12, BLOWS);
        spawner.elapsed = 100;
        assertTrue(spawner.tryNext((byte) 12));
        spawner.reset(10, BLOWS);
        spawner.countdown = 100;
        spawner.elapsed = 100;
        assertTrue(spawner.tryNext((byte) 10));
    }

    @Test
    public void pickSlotGivesFreeSlotsForPositionsTwoAndThree() {
        BattleUnit unit = new BattleUnit();
        unit.init((byte) 0, new boolean[4]);
        // Position 2 gives slot 1 and position 3 gives slot 2. Other positions and used slots give
        // -1.
        assertEquals(1, unit.pickSlot(2));
        assertEquals(2, unit.pickSlot(3));
        assertEquals(-1, unit.pickSlot(1));
        unit.flags[1] = true;
        unit.flags[2] = true;
        assertEquals(-1, unit.pickSlot(2));
        assertEquals(-1, unit.pickSlot(3));
    }
}
