/*
 * Builds level index 0 with level(0), writes tiles into its TileGrid, and steps Spreader,
 * VanishingTile, Trigger and Exit entities by hand with fixed millisecond deltas, checking tile
 * values, tileType and flag bit 8, which these tests treat as "finished". The last test drives
 * Level.tick through the run helper to time the intro transition, the zoom and startExit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Blasts, vanishing tiles, triggers, the exit and the level's timers, on level 1's grid. */
public class TileRulesTest extends GameTestCase {

    @Test
    public void aBlastRunsTenStagesChainsThroughDynamiteAndSparesItsOrigin() {
        Level level = level(0);
        TileGrid grid = level.grid;
        grid.setTile(2, 1, 24);
        grid.setTile(4, 1, 56);
        grid.setTile(4, 3, 40);
        grid.setTile(2, 3, 24);
        Spreader blast = new Spreader(3, 2, 2, 3);
        level.addEntity(blast, true);
        // Nine 75 ms steps leave bit 8 clear, and the tenth sets it, so the blast lasts exactly
        // ten steps.
        for (int i = 0; i < 9; i++) {
            blast.step(75, level);
        }
        assertEquals(0, blast.flags & 8);
        blast.step(75, level);
        assertEquals(8, blast.flags & 8);
        assertEquals("a bush starts to vanish", 4, grid.getTile(2, 1));
        assertEquals("so does a sliding block", 2, grid.getTile(4, 1));
        assertEquals("dynamite goes off in turn", 0, grid.getTile(4, 3));
        assertEquals("crates stay", 72, grid.getTile(3, 3));
        assertEquals("the origin is left alone", 24, grid.getTile(2, 3));

        // A fresh level, so tiles changed by the first blast don't carry over.
        level = level(0);
        level.grid.setTile(1, 3, 24);
        level.grid.setTile(3, 1, 24);
        blast = new Spreader(2, 2, 9, 9);
        level.addEntity(blast, true);
        // One 1000 ms step still advances a single stage. (1,3) changes while (3,1) keeps 24.
        blast.step(1000, level);
        assertEquals("one stage a step", 4, level.grid.getTile(1, 3));
        assertEquals(24, level.grid.getTile(3, 1));
    }

    @Test
    public void vanishingTilesAnimateThenClearTheirCellByKind() {
        Level level = level(0);
        level.grid.setTile(4, 2, 8);
        VanishingTile bush = new VanishingTile(2, 2, 11);
        VanishingTile block = new VanishingTile(3, 2, 109);
        VanishingTile other = new VanishingTile(4, 2, 20);
        level.addEntity(bush, true);
        level.addEntity(block, true);
        level.addEntity(other, true);
        // Adding a VanishingTile writes its first tile at once: 4 for type 11 and 2 for 109. Type
        // 20 leaves the existing 8 in place.
        assertEquals(4, level.grid.getTile(2, 2));
        assertEquals(2, level.grid.getTile(3, 2));
        assertEquals(8, level.grid.getTile(4, 2));
        int[] clearedAt = new int[3];
        VanishingTile[] vanishing = {bush, block, other};
        // Fourteen 50 ms rounds. clearedAt keeps the first time bit 8 shows, and the cell must be
        // 0 at that moment. The results are 600, 450 and 150 ms.
        for (int t = 50; t <= 700; t += 50) {
            for (int i = 0; i < 3; i++) {
                vanishing[i].step(50, level);
                if (clearedAt[i] == 0 && (vanishing[i].flags & 8) != 0) {
                    clearedAt[i] = t;
                    assertEquals(0, level.grid.getTile(2 + i, 2));
                }
            }
            if (t == 150) {
                assertEquals(12, bush.tileType);
            }
        }
        assertEquals(600, clearedAt[0]);
        assertEquals(450, clearedAt[1]);
        assertEquals(150, clearedAt[2]);
    }

    @Test
    public void coinsLoopWhileRabbitsWaitARandomCooldownBetweenRuns() {
        Level level = level(0);
        Trigger coin = new Trigger(3, 4, 104);
        level.addEntity(coin, true);
        // 534 ms ends on the fifth value, 108. Another 51 ms passes 535 and wraps to 104 with 50
        // ms left over. The next 60 ms makes 110, which is past 107, so the coin shows 105.
        coin.step(107 * 5 - 1, level);
        assertEquals(108, coin.tileType);
        coin.step(51, level);
        assertEquals(104, coin.tileType);
        coin.step(60, level);
        assertEquals("the 50 over carry into the next loop", 105, coin.tileType);

        Trigger rabbit = new Trigger(2, 2, 117);
        level.addEntity(rabbit, true);
        // The wait is random, so only a range of elapsed 10 ms steps is accepted.
        int waited = 0;
        while (rabbit.tileType == 117) {
            rabbit.step(10, level);
            waited += 10;
        }
        assertTrue("waited " + waited, waited >= 750 + 600 && waited <= 4845 + 620);
        while (rabbit.tileType != 117) {
            rabbit.step(10, level);
        }
        // After a run returns to 117, a further 740 ms stays on 117, showing the cooldown.
        for (int t = 0; t < 740; t += 10) {
            rabbit.step(10, level);
            assertEquals(117, rabbit.tileType);
        }
    }

    @Test
    public void theExitOpensWithNoRabbitsLeftAndEndsTheLevelOnce() {
        Level level = level(0);
        // The Exit is not added to the level; step and update are called directly.
        Exit exit = new Exit(2, 2);
        exit.step(20, level);
        exit.update(level);
        assertFalse(level.exiting);
        level.player.rabbitsLeft = 0;
        exit.step(20, level);
        exit.update(level);
        assertTrue(level.exiting);
        assertEquals(1, level.exitMode);
        // Clearing exiting and stepping again checks that the exit does not fire a second time.
        level.exiting = false;
        exit.step(20, level);
        exit.update(level);
        assertFalse(level.exiting);
    }

    @Test
    public void ticksDropShortDeltasAndTimeTheIntroAndTheExit() {
        Level level = level(0);
        // 200 ticks of 19 ms leave transition at 0, so deltas this short are dropped rather than
        // summed.
        for (int i = 0; i < 200; i++) {
            level.tick(19);
        }
        assertEquals(0, level.renderer.transition);
        run(level, 2980);
        // The transition reaches 65536 between 2980 and 3020 ms of run time.
        assertTrue(level.renderer.transition < 65536);
        run(level, 40);
        assertEquals(65536, level.renderer.transition);
        run(level, 1200);
        assertEquals(0, level.renderer.zoomScale);
        level.startExit(false);
        // After startExit(false), finished is set between 1400 and 1600 ms.
        run(level, 1400);
        assertFalse(level.finished);
        run(level, 200);
        assertTrue(level.finished);
    }
}
