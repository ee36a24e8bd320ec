/**
 * Moves tile by tile in the direction fixed at construction, in 16.16 fixed point where one tile
 * is 65536. Only step changes tileX and tileY.
 */
public final class MovingBlock extends MapObject {
    
    private boolean isCrate;
    private int tileX;
    private int tileY;
    private int nextTileX;
    private int nextTileY;
    
    public int pixelX;
    public int pixelY;
    public int direction;
    public int stepSize;
    public int frame;
    
    public MovingBlock(int startX, int startY, int dir, boolean crate) {
        this.isCrate = crate;
        this.tileX = startX;
        this.tileY = startY;
        this.pixelX = startX << 16;
        this.pixelY = startY << 16;
        this.direction = dir;
        // Advance per unit of dt in 16.16 units. At dt 100 a crate moves 21800, about a third
        // of a tile.
        this.stepSize = crate ? 218 : 327;
        this.frame = crate ? 7 : 6;
        this.nextTileX = startX + dirX[dir];
        this.nextTileY = startY + dirY[dir];
    }
    
    /**
     * Clears the block's own cell, then refreshes the 2x2 block of cells that starts at it.
     */
    public final void dispatch(Level mapData) {
        TileGrid lvl = mapData.grid;
        lvl.setTile(this.tileX, this.tileY, 0);
        lvl.updateTile(this.tileX, this.tileY);
        lvl.updateNeighbors(this.tileX, this.tileY);
        TileMap scr = mapData.renderer;
        scr.setTileVisible(this.tileX, this.tileY);
        scr.setTileVisible(this.tileX + 1, this.tileY);
        scr.setTileVisible(this.tileX, this.tileY + 1);
        scr.setTileVisible(this.tileX + 1, this.tileY + 1);
        addFlags(2);
        super.dispatch(mapData);
    }
    
    /**
     * Grid bits use half-tile cells (>>15): pixelX 3<<16 = 196608 is cell 6. An aligned position
     * covers two half-cells per axis. A leftover fraction adds a third, e.g. 3.25 tiles = 212992
     * covers cells 6, 7 and 8.
     */
    private void moveTo(int x, int y, Level mapData) {
        int px1;
        int py1;
        TileGrid lvl = mapData.grid;
        TileMap scr = mapData.renderer;
        scr.setBitsAtFixed(this.pixelX, this.pixelY);
        this.pixelX = x;
        this.pixelY = y;
        scr.setBitsAtFixed(this.pixelX, this.pixelY);
        lvl.setBits(px1 = this.pixelX >> 15, py1 = this.pixelY >> 15, (byte)1);
        lvl.setBits(px1 + 1, py1, (byte)1);
        lvl.setBits(px1, py1 + 1, (byte)1);
        lvl.setBits(px1 + 1, py1 + 1, (byte)1);
        if ((this.pixelX & 0x7FFF) > 0) {
            lvl.setBits(px1 + 2, py1, (byte)1);
            lvl.setBits(px1 + 2, py1 + 1, (byte)1);
        }
        if ((this.pixelY & 0x7FFF) > 0) {
            lvl.setBits(px1, py1 + 2, (byte)1);
            lvl.setBits(px1 + 1, py1 + 2, (byte)1);
        }
    }
    
    public final void step(int dt, Level mapData) {
        int dx = this.stepSize * dt;
        int newX = this.pixelX + dirX[this.direction] * dx;
        int newY = this.pixelY + dirY[this.direction] * dx;
        
        // Dot product of the distance left to nextTile with the direction. Zero or negative means
        // this step reached or passed the next tile.
        if ((((this.nextTileX << 16) - newX) * dirX[this.direction] + ((this.nextTileY << 16) - newY) * dirY[this.direction]) <= 0) {
            this.tileX = this.nextTileX;
            this.nextTileX = this.tileX + dirX[this.direction];
            this.tileY = this.nextTileY;
            this.nextTileY = this.tileY + dirY[this.direction];
            TileGrid mapTiles = mapData.grid;
            int tile = mapTiles.getTile(this.nextTileX, this.nextTileY);
            // A sliding block facing tile 40 stops. It leaves a VanishingTile 109 where it stands
            // and a Spreader on the tile ahead, with this cell as the Spreader's origin.
            if (!this.isCrate && tile == 40) {
                addFlags(8);
                mapData.addEntity(new VanishingTile(this.tileX, this.tileY, 109), true);
                mapData.addEntity(new Spreader(this.nextTileX, this.nextTileY, this.tileX, this.tileY), true);
                // Snapping to the tile drops this step's overshoot. When the block carries on,
                // the overshoot is kept for the next stride.
                newX = this.tileX << 16;
                newY = this.tileY << 16;
            } else {
                // A crate always stops at the first tile it reaches. Others stop only
                // when the tile ahead passes TileGrid.isTile.
                if (this.isCrate || TileGrid.isTile(tile)) {
                    mapTiles.setTile(this.tileX, this.tileY, this.isCrate ? 72 : 56);
                    mapTiles.setTileOverlay(this.tileX, this.tileY, 0, this.isCrate ? 7 : 6);
                    addFlags(8);
                    mapTiles.updateNeighbors(this.tileX, this.tileY);
                    TileMap scr_1 = mapData.renderer;
                    scr_1.setTileVisible(this.tileX, this.tileY);
                    scr_1.setTileVisible(this.tileX + 1, this.tileY);
                    scr_1.setTileVisible(this.tileX, this.tileY + 1);
                    scr_1.setTileVisible(this.tileX + 1, this.tileY + 1);
                    newX = this.tileX << 16;
                    newY = this.tileY << 16;
                }
            }
        }
        moveTo(newX, newY, mapData);
    }
    
    public final void paintLayer(TileMap scr) {
        if ((this.flags & 8) == 0 && scr.isTileVisible(this.pixelX, this.pixelY)) {
            scr.drawTile(this.frame, this.pixelX, this.pixelY);
        }
    }
}
