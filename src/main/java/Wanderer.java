/**
 * Steers a Mover by its neighbouring cells. chooseDirection builds a mask of the four neighbours
 * that are not empty: bit 1 above, 2 right, 4 below, 8 left. It takes nextDirection(direction, 3)
 * when that side is open and the cell at diagX[dir], diagY[dir] is not empty. Otherwise
 * turnTable[mask][direction] gives the heading, and an enclosed cell (mask 15) yields 0, so the
 * Wanderer stops. animate supplies sprite frames from 96.
 */
public final class Wanderer extends Mover {
    
    private static final byte[][] turnTable = new byte[][] {
        {2, 1, 2, 3, 4},
        {2, 2, 2, 2, 4},
        {3, 1, 3, 3, 3},
        {3, 4, 3, 3, 3},
        {4, 4, 2, 4, 4},
        {4, 4, 2, 4, 4},
        {4, 4, 1, 4, 4},
        {4, 4, 4, 4, 4},
        {1, 1, 1, 3, 1},
        {2, 2, 2, 2, 3},
        {1, 1, 1, 3, 1},
        {3, 3, 3, 3, 3},
        {1, 1, 1, 2, 1},
        {2, 2, 2, 2, 2},
        {1, 1, 1, 1, 1},
        {0, 0, 0, 0, 0}
    };
    
    private int stepTimer = 0;
    public int facing = 4;
    
    public Wanderer(int x, int y) {
        super(x, y, 87, 96);
    }
    
    public final int chooseDirection(Level mapData) {
        byte mask;
        TileGrid mapTiles = mapData.grid;
        int tile = mapTiles.getTile(this.tileX, this.tileY - 1);
        mask = 0;
        if (!TileGrid.isEmpty(tile)) {
            mask = 1;
        }
        tile = mapTiles.getTile(this.tileX + 1, this.tileY);
        mask |= !TileGrid.isEmpty(tile) ? 2 : 0;
        tile = mapTiles.getTile(this.tileX, this.tileY + 1);
        mask |= !TileGrid.isEmpty(tile) ? 4 : 0;
        tile = mapTiles.getTile(this.tileX - 1, this.tileY);
        mask |= !TileGrid.isEmpty(tile) ? 8 : 0;
        int dir = nextDirection(this.direction, 3);
        // Precedence makes this 1 << (dir - 1), so dir 1 to 4 test bits 1, 2, 4 and 8, in the
        // order the mask was built.
        if ((mask & 1 << dir - 1) == 0 && !TileGrid.isEmpty(mapTiles.getTile(this.tileX + diagX[dir], this.tileY + diagY[dir]))) {
            return dir;
        } else {
            return turnTable[mask][this.direction];
        }
    }
    
    /**
     * Frames count from 96. Dying cycles 96, 98, 100, 102, one every 75 of dt. Walking uses two
     * frames per direction that alternate every 100, e.g. direction 3 with stepTimer 150 gives
     * 101. While stopped, facing and stepTimer hold, so the last walking frame stays.
     */
    public final int animate(int dt) {
        int base = 96;
        int offset;
        if (this.dying) {
            this.stepTimer = (this.stepTimer + dt) % 300;
            offset = this.stepTimer / 75 * 2;
            return base + offset;
        }
        if (this.direction != 0) {
            this.stepTimer = (this.stepTimer + dt) % 200;
            this.facing = this.direction;
        }
        offset = (this.facing - 1) * 2 + this.stepTimer / 100;
        return base + offset;
    }
}
