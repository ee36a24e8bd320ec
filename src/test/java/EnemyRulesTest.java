/*
 * Checks how enemies choose their moves and how they die, on a level loaded apart from the game
 * loop. chooseDirection is either called straight on the level, or the level is ticked in 20 ms
 * steps until the enemy's flags & 8 is set, which these tests read as the kill. Directions are
 * numbered as in step(): 1 up, 2 right, 3 down, 4 left, and 0 for staying put.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Chasers, wanderers and how they die, on level 1: the player at (1,1), a crate at (3,3). */
public class EnemyRulesTest extends GameTestCase {

    @Test
    public void aChaserStepsTowardThePlayerWithLaterDirectionsWinningTies() {
        Level level = level(0);
        Chaser chaser = new Chaser(3, 2, 88);
        // From (3,2), the player at (1,1) is both up and left. The tie goes to 4, left, the later
        // number.
        assertEquals("up and left both come closer", 4, chaser.chooseDirection(level));
        level.grid.setTile(2, 2, 24);
        // With (2,2) blocked, only up still comes closer, so the answer is 1.
        assertEquals("a bush stops it", 1, chaser.chooseDirection(level));
    }

    @Test
    public void aBushEatingChaserWaitsWhileTheBushIsEaten() {
        Level level = activeLevel(0);
        level.grid.setTile(2, 2, 24);
        Chaser chaser = new Chaser(3, 2, 80);
        // With 80 as the third argument instead of 88, the chaser answers 0 and the bush tile at
        // (2,2) turns into 4.
        assertEquals(0, chaser.chooseDirection(level));
        assertEquals(4, level.grid.getTile(2, 2));
        assertEquals(0, chaser.chooseDirection(level));
        // After 700 ms of ticks the cell is 0, and the chaser heads left again.
        run(level, 700);
        assertEquals(0, level.grid.getTile(2, 2));
        assertEquals(4, chaser.chooseDirection(level));
    }

    @Test
    public void aWandererTurnsByItsNeighbours() {
        Level level = level(0);
        assertEquals("open all round, a block at the diagonal ahead", 3,
            new Wanderer(2, 2).chooseDirection(level));
        Wanderer byTheWall = new Wanderer(1, 2);
        assertEquals(1, byTheWall.chooseDirection(level));
        byTheWall.direction = 1;
        assertEquals(1, byTheWall.chooseDirection(level));
        byTheWall.direction = 3;
        assertEquals(3, byTheWall.chooseDirection(level));
    }

    @Test
    public void enemiesMoveAndDieToBlastsAndMovingBlocks() {
        Level level = activeLevel(0);
        final Wanderer wanderer = new Wanderer(3, 2);
        level.addEntity(wanderer, true);
        // pixelX and pixelY are 16.16 fixed point, so 3 << 16 is the x of the start cell.
        runUntil(level, "a move", () -> wanderer.pixelX != 3 << 16 || wanderer.pixelY != 2 << 16);
        level.addEntity(new Spreader(3, 1, 9, 9), true);
        runUntil(level, "the blast's kill", () -> (wanderer.flags & 8) != 0);

        level = activeLevel(0);
        final Chaser chaser = new Chaser(4, 2, 88);
        level.addEntity(chaser, true);
        level.addEntity(new MovingBlock(1, 2, 2, false), true);
        runUntil(level, "the block's kill", () -> (chaser.flags & 8) != 0);
    }
}
