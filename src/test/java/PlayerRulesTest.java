/*
 * Runs level 1 tick by tick on the test thread, steering the player through game.play.moveChoice:
 * 0 for none, and 1 to 4 for up, right, down and left. Each test sets blocks straight into the
 * grid next to the player, holds a direction for a span of game time, and then checks tiles, the
 * player's fixed-point x, the score or the level's exit state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The player's rules on level 1, driven tick by tick apart from the game's loop. Level 1: the
 * player at (1,1), row 1 open to a rabbit at (5,1), row 2 open, a crate at (3,3).
 */
public class PlayerRulesTest extends GameTestCase {

    /** Holds the direction until the block before the player leaves its cell. */
    void push(Level level, int dir, final int x, final int y) {
        game.play.moveChoice = dir;
        // The push ends once (x,y) holds neither 56 nor 72, so the helper works for a sliding
        // block and a crate alike.
        runUntil(level, "a push", () -> level.grid.getTile(x, y) != 56 && level.grid.getTile(x, y) != 72);
        game.play.moveChoice = 0;
    }

    @Test
    public void wallsStopThePlayerAndACrateMovesOneTileAPush() {
        Level level = activeLevel(0);
        Walker player = level.player;
        game.play.moveChoice = 4;
        // Holding left from x 1 for 600 ms leaves the player where it was.
        run(level, 600);
        assertEquals(1 << 16, player.fixedX);
        level.grid.setTile(3, 1, 72);
        push(level, 2, 3, 1);
        run(level, 1000);
        assertEquals(72, level.grid.getTile(4, 1));
        assertEquals(2 << 16, player.fixedX);
        // Holding right again moves the player to x 3, beside a crate that can go no further than
        // the rabbit at (5,1).
        game.play.moveChoice = 2;
        run(level, 2000);
        assertEquals("a crate against a rabbit stays", 72, level.grid.getTile(4, 1));
        assertEquals(3 << 16, player.fixedX);
    }

    @Test
    public void aPushWaitsOutTheDelayAfterAStep() {
        Level level = activeLevel(0);
        level.grid.setTile(3, 1, 72);
        game.play.moveChoice = 2;
        runUntil(level, "the step", () -> level.player.fixedX == 2 << 16);
        // The crate is still there 100 ms after the step and gone 100 ms later, so the push delay
        // lies between the two.
        run(level, 100);
        assertEquals(72, level.grid.getTile(3, 1));
        run(level, 100);
        assertEquals(0, level.grid.getTile(3, 1));
    }

    @Test
    public void aSlidingBlockSlidesUntilStoppedAndBreaksWhenPushedAgainstOne() {
        Level level = activeLevel(0);
        level.grid.setTile(2, 1, 56);
        push(level, 2, 2, 1);
        run(level, 1000);
        // Pushed from (2,1), the sliding block keeps going until the rabbit at (5,1) stops it at
        // (4,1).
        assertEquals(56, level.grid.getTile(4, 1));
        assertEquals(0, level.grid.getTile(3, 1));
        game.play.moveChoice = 2;
        // Pushing it again against the rabbit turns it into tile 2, which clears to 0 within 500
        // ms.
        runUntil(level, "the block to break", () -> level.grid.getTile(4, 1) == 2);
        game.play.moveChoice = 0;
        run(level, 500);
        assertEquals(0, level.grid.getTile(4, 1));
    }

    @Test
    public void blocksPushedAgainstDynamiteBlowItUp() {
        Level level = activeLevel(0);
        level.grid.setTile(2, 1, 56);
        level.grid.setTile(3, 1, 40);
        level.grid.setTile(1, 2, 72);
        level.grid.setTile(1, 3, 40);
        push(level, 2, 2, 1);
        assertEquals("the sliding block breaks", 2, level.grid.getTile(2, 1));
        assertEquals(0, level.grid.getTile(3, 1));
        run(level, 1000);
        // Down from (1,1) pushes the crate at (1,2) into the dynamite at (1,3).
        push(level, 3, 1, 2);
        run(level, 1000);
        assertEquals("the crate takes the dynamite's place", 72, level.grid.getTile(1, 3));
    }

    @Test
    public void aBlastKillsThePlayerOnlyAfterTheStartBlink() {
        Level level = activeLevel(0);
        level.addEntity(new Spreader(2, 2, 5, 5), true);
        // 800 ms after the intro, a blast at (2,2) spares the player. 2200 ms after it, a blast
        // kills, with exit mode 2, which the controller treats as a lost level.
        run(level, 800);
        assertFalse(level.exiting);
        run(level, 1400);
        level.addEntity(new Spreader(2, 2, 5, 5), true);
        runUntil(level, "the player's death", () -> level.exiting);
        assertEquals(2, level.exitMode);
    }

    @Test
    public void timeCountsWhilePlayingCoinsTakeTenSecondsOffAndRabbitsCountDown() {
        Level level = activeLevel(0);
        Walker player = level.player;
        int start = player.getScore();
        run(level, 1000);
        // The score grows by one per millisecond of play.
        assertEquals(start + 1000, player.getScore());
        level.grid.setTile(2, 1, 1);
        level.addEntity(new Trigger(2, 1, 104), true);
        // 12 s pass first, so the score is above 10000 when the coin is taken.
        run(level, 12000);
        int before = player.getScore();
        game.play.moveChoice = 2;
        runUntil(level, "the coin", () -> player.coins == 1);
        assertTrue(player.getScore() < before - 9000);
        assertEquals(2, player.rabbitsLeft);
        runUntil(level, "the rabbit", () -> player.rabbitsLeft == 1);
    }
}
