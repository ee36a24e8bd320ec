/**
 * Runs a spreading wave over the 3x3 block around one tile, one stage each time age passes another
 * 75 of dt. At stages 1 to 5, spawnAt reaches the neighbours in diagonal bands from lower-left to
 * upper-right. Tiles 24 and 56 become vanishing tiles, and tile 40 becomes a new Spreader with the
 * same origin, so a chain grows across connected 40 tiles. Passable cells get a wallMask bit, and
 * setWall steps their layer-2 overlay from 112 to 116 and then clears it. markCell writes bit 2 on
 * the active bands so movers there die.
 */
public final class Spreader extends MapObject {
    
    private byte stage = 0;
    private int tileX;
    private int tileY;
    /**
     * The origin is the cell whose block started the chain. Every Spreader in the chain shares it,
     * and it is never spawned on, walled or marked.
     */
    private int originX;
    private int originY;
    private int age = 0;
    /**
     * Holds one bit per cell of the 3x3 block, row by row: 1, 2, 4 for the row above (left to
     * right), 8, 16, 32 for the tile's own row, and 64, 128, 256 for the row below. A set bit
     * means that cell's overlay is animated.
     */
    private int wallMask = 0;
    
    public Spreader(int tileX, int tileY, int originX, int originY) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.originX = originX;
        this.originY = originY;
    }
    
    public final void dispatch(Level mapData) {
        TileGrid lvl = mapData.grid;
        TileMap scr = mapData.renderer;
        lvl.setTile(this.tileX, this.tileY, 0);
        lvl.updateTile(this.tileX, this.tileY);
        lvl.updateNeighbors(this.tileX, this.tileY);
        scr.setTileVisible(this.tileX, this.tileY);
        scr.setTileVisible(this.tileX + 1, this.tileY);
        scr.setTileVisible(this.tileX, this.tileY + 1);
        scr.setTileVisible(this.tileX + 1, this.tileY + 1);
        // The centre joins wallMask only if it is passable, has no layer-2 overlay and is not the
        // origin. If it joins, it starts at overlay 112 here.
        if (TileGrid.isPassable(lvl.getTile(this.tileX, this.tileY)) && !lvl.hasOverlay(this.tileX, this.tileY, 2) && (this.originX != this.tileX || this.originY != this.tileY)) {
            this.wallMask |= 16;
        }
        setWall(lvl, this.tileX, this.tileY, 16, 0);
        super.dispatch(mapData);
    }
    
    /**
     * Passability is read before any new object is added. Tiles 24 and 56 become vanishing tiles
     * and 40 continues the chain. Any other tile spawns nothing.
     */
    private void spawnAt(Level mapData, int x, int y, int wallBit) {
        MapObject newObj;
        int tile;
        if (x == this.originX && y == this.originY) {
            return;
        }
        TileGrid lvl = mapData.grid;
        // A cell that already has a layer-2 overlay stays out of wallMask, so this Spreader never
        // overwrites or clears that overlay.
        if (TileGrid.isPassable(lvl.getTile(x, y)) && !lvl.hasOverlay(x, y, 2)) {
            this.wallMask |= wallBit;
        }
        switch (tile = lvl.getTile(x, y)) {
            case 24:
                newObj = new VanishingTile(x, y, 11);
                break;
                
            case 40:
                newObj = new Spreader(x, y, this.originX, this.originY);
                break;
                
            case 56:
                newObj = new VanishingTile(x, y, 109);
                break;
                
            default:
                return;
        }
        mapData.addEntity(newObj, true);
    }
    
    /**
     * var 0 to 4 shows overlay 112 to 116 on layer 2, and 5 or more clears it. A cell whose
     * wallMask bit is not set is left untouched.
     */
    private final void setWall(TileGrid lvl, int x, int y, int bit, int var) {
        if ((this.wallMask & bit) != 0) {
            if (var >= 5) {
                lvl.clearOverlay(x, y, 2);
            } else {
                lvl.setTileOverlay(x, y, 2, 112 + var);
            }
        }
    }
    
    /**
     * Marks the tile's four half-tile cells (x*2), the same resolution MovingBlock.moveTo gets with
     * >>15, which Mover.update tests.
     */
    private void markCell(TileGrid lvl, int x, int y) {
        if (x == this.originX && y == this.originY) {
            return;
        }
        lvl.setBits(x * 2, y * 2, (byte)2);
        lvl.setBits(x * 2 + 1, y * 2, (byte)2);
        lvl.setBits(x * 2, y * 2 + 1, (byte)2);
        lvl.setBits(x * 2 + 1, y * 2 + 1, (byte)2);
    }
    
    public final void step(int delta, Level mapData) {
        int dx;
        int dy;
        this.age += delta;
        TileMap scr = mapData.renderer;
        TileGrid lvl_1 = mapData.grid;
        byte newStage;
        // Only one stage is taken per call even when age has jumped several stages ahead, so after
        // a long delta the stages catch up one call at a time. For example, age going from 0 to
        // 160 in one call gives newStage 2, but stage only reaches 1.
        if ((newStage = (byte)(this.age / 75)) > this.stage) {
            ++this.stage;
            // Flag 8 is set on reaching stage 10, and the stage-10 walls below still run in this
            // same call.
            if (this.stage >= 10) {
                addFlags(8);
            }
            // Each neighbour's overlay advances one variant per stage after its spawn. For
            // example, the lower-left cell (bit 64) shows 112 at stage 1 and 113 at stage 2, and
            // is cleared at stage 6. The centre advances only every second stage, from 112 at
            // dispatch to cleared at stage 10.
            switch (this.stage) {
                case 1:
                    spawnAt(mapData, this.tileX - 1, this.tileY + 1, 64);
                    setWall(lvl_1, this.tileX - 1, this.tileY + 1, 64, 0);
                    break;
                    
                case 2:
                    setWall(lvl_1, this.tileX, this.tileY, 16, 1);
                    spawnAt(mapData, this.tileX - 1, this.tileY, 8);
                    setWall(lvl_1, this.tileX - 1, this.tileY, 8, 0);
                    spawnAt(mapData, this.tileX, this.tileY + 1, 128);
                    setWall(lvl_1, this.tileX, this.tileY + 1, 128, 0);
                    setWall(lvl_1, this.tileX - 1, this.tileY + 1, 64, 1);
                    break;
                    
                case 3:
                    spawnAt(mapData, this.tileX - 1, this.tileY - 1, 1);
                    setWall(lvl_1, this.tileX - 1, this.tileY - 1, 1, 0);
                    spawnAt(mapData, this.tileX + 1, this.tileY + 1, 256);
                    setWall(lvl_1, this.tileX + 1, this.tileY + 1, 256, 0);
                    setWall(lvl_1, this.tileX - 1, this.tileY + 1, 64, 2);
                    setWall(lvl_1, this.tileX - 1, this.tileY, 8, 1);
                    setWall(lvl_1, this.tileX, this.tileY + 1, 128, 1);
                    break;
                    
                case 4:
                    setWall(lvl_1, this.tileX, this.tileY, 16, 2);
                    spawnAt(mapData, this.tileX, this.tileY - 1, 2);
                    setWall(lvl_1, this.tileX, this.tileY - 1, 2, 0);
                    spawnAt(mapData, this.tileX + 1, this.tileY, 32);
                    setWall(lvl_1, this.tileX + 1, this.tileY, 32, 0);
                    setWall(lvl_1, this.tileX - 1, this.tileY + 1, 64, 3);
                    setWall(lvl_1, this.tileX - 1, this.tileY, 8, 2);
                    setWall(lvl_1, this.tileX, this.tileY + 1, 128, 2);
                    setWall(lvl_1, this.tileX - 1, this.tileY - 1, 1, 1);
                    setWall(lvl_1, this.tileX + 1, this.tileY + 1, 256, 1);
                    break;
                    
                case 5:
                    spawnAt(mapData, this.tileX + 1, this.tileY - 1, 4);
                    setWall(lvl_1, this.tileX + 1, this.tileY - 1, 4, 0);
                    setWall(lvl_1, this.tileX - 1, this.tileY + 1, 64, 4);
                    setWall(lvl_1, this.tileX - 1, this.tileY, 8, 3);
                    setWall(lvl_1, this.tileX, this.tileY + 1, 128, 3);
                    setWall(lvl_1, this.tileX - 1, this.tileY - 1, 1, 2);
                    setWall(lvl_1, this.tileX + 1, this.tileY + 1, 256, 2);
                    setWall(lvl_1, this.tileX, this.tileY - 1, 2, 1);
                    setWall(lvl_1, this.tileX + 1, this.tileY, 32, 1);
                    break;
                    
                case 6:
                    setWall(lvl_1, this.tileX, this.tileY, 16, 3);
                    setWall(lvl_1, this.tileX - 1, this.tileY + 1, 64, 5);
                    setWall(lvl_1, this.tileX - 1, this.tileY, 8, 4);
                    setWall(lvl_1, this.tileX, this.tileY + 1, 128, 4);
                    setWall(lvl_1, this.tileX - 1, this.tileY - 1, 1, 3);
                    setWall(lvl_1, this.tileX + 1, this.tileY + 1, 256, 3);
                    setWall(lvl_1, this.tileX, this.tileY - 1, 2, 2);
                    setWall(lvl_1, this.tileX + 1, this.tileY, 32, 2);
                    setWall(lvl_1, this.tileX + 1, this.tileY - 1, 4, 1);
                    break;
                    
                case 7:
                    setWall(lvl_1, this.tileX - 1, this.tileY, 8, 5);
                    setWall(lvl_1, this.tileX, this.tileY + 1, 128, 5);
                    setWall(lvl_1, this.tileX - 1, this.tileY - 1, 1, 4);
                    setWall(lvl_1, this.tileX + 1, this.tileY + 1, 256, 4);
                    setWall(lvl_1, this.tileX, this.tileY - 1, 2, 3);
                    setWall(lvl_1, this.tileX + 1, this.tileY, 32, 3);
                    setWall(lvl_1, this.tileX + 1, this.tileY - 1, 4, 2);
                    break;
                    
                case 8:
                    setWall(lvl_1, this.tileX, this.tileY, 16, 4);
                    setWall(lvl_1, this.tileX - 1, this.tileY - 1, 1, 5);
                    setWall(lvl_1, this.tileX + 1, this.tileY + 1, 256, 5);
                    setWall(lvl_1, this.tileX, this.tileY - 1, 2, 4);
                    setWall(lvl_1, this.tileX + 1, this.tileY, 32, 4);
                    setWall(lvl_1, this.tileX + 1, this.tileY - 1, 4, 3);
                    break;
                    
                case 9:
                    setWall(lvl_1, this.tileX, this.tileY - 1, 2, 5);
                    setWall(lvl_1, this.tileX + 1, this.tileY, 32, 5);
                    setWall(lvl_1, this.tileX + 1, this.tileY - 1, 4, 4);
                    break;
                    
                case 10:
                    setWall(lvl_1, this.tileX, this.tileY, 16, 5);
                    setWall(lvl_1, this.tileX + 1, this.tileY - 1, 4, 5);
                    break;
                    
                default:
            }
            // After every stage change all nine cells of the block are redrawn, since any of them
            // may have a new overlay or tile.
            dx = -1;
            dy = -1;
            for (; dx <= 1; ++dx) {
                for (dy = -1; dy <= 1; ++dy) {
                    scr.setTileVisible(this.tileX + dx, this.tileY + dy);
                }
            }
        }
        // These run on every step, not only on stage changes. Each neighbour band stays marked for
        // four stages starting with the stage that spawns it, e.g. the lower-left cell from stage
        // 1 to 4. The centre is marked from the start through stage 7.
        if (this.stage <= 7) {
            markCell(lvl_1, this.tileX, this.tileY);
        }
        if (this.stage >= 1 && this.stage <= 4) {
            markCell(lvl_1, this.tileX - 1, this.tileY + 1);
        }
        if (this.stage >= 2 && this.stage <= 5) {
            markCell(lvl_1, this.tileX - 1, this.tileY);
            markCell(lvl_1, this.tileX, this.tileY + 1);
        }
        if (this.stage >= 3 && this.stage <= 6) {
            markCell(lvl_1, this.tileX - 1, this.tileY - 1);
            markCell(lvl_1, this.tileX + 1, this.tileY + 1);
        }
        if (this.stage >= 4 && this.stage <= 7) {
            markCell(lvl_1, this.tileX, this.tileY - 1);
            markCell(lvl_1, this.tileX + 1, this.tileY);
        }
        if (this.stage >= 5 && this.stage <= 8) {
            markCell(lvl_1, this.tileX + 1, this.tileY - 1);
        }
    }
}
