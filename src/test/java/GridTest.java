/*
 * Exercises TileGrid on small hand-built grids and on a loaded level. It covers the overlay codes
 * that dispatch packs into each tile, the half-tile bit flags with their rounding, the values read
 * from cells off the grid, and the status bar height that the grid's step sets on the renderer,
 * both while a level runs and after it starts exiting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** TileGrid: the layer-0 overlays, the half-tile bits, the cells off the grid and the status bar. */
public class GridTest extends GameTestCase {

    @Test
    public void dispatchSetsEdgeBitsOnOpenCellsAndBlockOverlaysOnTheRest() {
        TileGrid grid = new TileGrid(3, 3);
        grid.setTile(0, 0, 8);
        grid.setTile(1, 0, 8);
        grid.setTile(0, 1, 8);
        grid.setTile(2, 2, 72);
        grid.dispatch(null);
        // Cell i sits at column i % 3 and row i / 3, and its overlay code is held in bits 7 to 13
        // of the tile value.
        int[] tiles = (int[]) field(grid, "tiles");
        // a wall over a wall 9, a wall 8, left 2, left with up 4, up-left 1, up 3, a crate 7
        int[] expected = {9, 8, 2, 8, 4, 1, 3, 1, 7};
        for (int i = 0; i < 9; i++) {
            assertEquals("cell " + i, expected[i], tiles[i] >> 7 & 127);
            assertTrue(grid.hasOverlay(i % 3, i / 3, 0));
        }
    }

    @Test
    public void bitsRoundToHalfTilesAndOffTheGridCountAsClear() {
        TileGrid grid = new TileGrid(3, 3);
        // 85197 is about 2.6 half-tiles from the left, and the bit lands on half-tile 3, so x is
        // rounded.
        grid.setBitsAt(85197, 0, (byte) 1);
        assertTrue(grid.testBits(3, 0, (byte) 1, false));
        assertTrue(grid.testBits(2, 0, (byte) 1, true));
        assertFalse(grid.testBits(2, 0, (byte) 1, false));
        assertFalse(grid.testBits(3, 0, (byte) 2, true));
        grid.setBits(5, 5, (byte) 4);
        assertTrue(grid.testBits(5, 5, (byte) 4, true));
        assertFalse(grid.testBits(5, 5, (byte) 4, false));
        grid.clearBits();
        assertFalse(grid.testBits(3, 0, (byte) 1, true));
        // Off the grid, on either side, getTile gives 8, the wall value.
        assertEquals(8, grid.getTile(-1, 0));
        assertEquals(8, grid.getTile(3, 1));
        assertEquals(0, grid.getTile(2, 2));
    }

    @Test
    public void theStatusBarSlidesInThenAwayOnceTheLevelEnds() {
        Level level = level(0);
        for (int i = 0; i < 30; i++) {
            level.grid.step(20, level);
        }
        assertEquals(8, field(level.renderer, "statusBarHeight"));
        level.exiting = true;
        for (int i = 0; i < 30; i++) {
            level.grid.step(20, level);
        }
        assertEquals(0, field(level.renderer, "statusBarHeight"));
    }
}
