/**
 * Base for creatures that walk from tile to tile in 16.16 fixed point. step either runs the dying
 * countdown or moves toward targetTileX/targetTileY. On reaching the target, or when an idle wait
 * runs out, it asks the subclass's chooseDirection for the next heading, and animate supplies the
 * frame each step. update marks the mover as dying when grid bit 1 or 2, or a tile passing isTile,
 * is under it, and step then finishes it off.
 */
public abstract class Mover extends MapObject {

    /**
     * 16.16 fixed point from x << 16, so 65536 is one tile. tileX/tileY is the last cell reached
     * and targetTileX/targetTileY the cell being walked to.
     */
    public int pixelX;
    public int pixelY;
    /**
     * 0 means standing still; any other value indexes dirX and dirY.
     */
    public int direction = 0;
    public int speed;
    public int frame;
    public int targetTileX;
    public int targetTileY;
    public int tileX;
    public int tileY;
    public boolean dying = false;
    public int dyingTimer = 0;
    public int idleTimer = 0;
    
    public abstract int chooseDirection(Level data);
    public abstract int animate(int dt);
    
    public Mover(int x, int y, int speed, int frame) {
        this.pixelX = x << 16;
        this.pixelY = y << 16;
        this.tileX = this.targetTileX = x;
        this.tileY = this.targetTileY = y;
        this.speed = speed;
        this.frame = frame;
    }
    
    public final void dispatch(Level mapData) {
        this.addFlags(4);
        // A random start below 500 staggers when idle movers first choose a direction.
        this.idleTimer = mapData.nextRandom() % 500;
        this.addFlags(2);
        super.dispatch(mapData);
    }
    
    public final void step(int dt, Level mapData) {
        int newFrame;
        
        // Once the level is exiting, every mover switches to dying. Dying lasts 500 of dt and
        // only animates, then sets flag 8 and reveals its last cell.
        if (mapData.exiting && !this.dying) {
            this.dying = true;
            this.dyingTimer = 500;
        }
        
        if (this.dying) {
            this.dyingTimer -= dt;
            
            if(this.dyingTimer <= 0){
                this.addFlags(8);
                mapData.renderer.setBitsAtFixed(this.pixelX, this.pixelY);
                return;
            } else {
                if ((newFrame = this.animate(dt)) != this.frame) {
                    mapData.renderer.setBitsAtFixed(this.pixelX, this.pixelY);
                }

                this.frame = newFrame;
            }
        } else {
            int newX = this.pixelX;
            int newY = this.pixelY;
            boolean turn = false;
            int newDir = this.direction;
            
            if (this.direction == 0) {
                // While idle, idleTimer counts down. When it runs out it resets to 500 and forces
                // a chooseDirection call, so a blocked mover retries every 500 of dt.
                if (this.idleTimer > 0) {
                    this.idleTimer -= dt;
                } else {
                    this.idleTimer = 500;
                    turn = true;
                }
            } else {
                // The advance is speed * dt in fixed units. For example, a Wanderer at speed 87
                // with dt 100 moves 8700, about 0.13 of a tile.
                newX = this.pixelX + dirX[this.direction] * this.speed * dt;
                newY = this.pixelY + dirY[this.direction] * this.speed * dt;
                // Same test as MovingBlock: zero or negative means the target was reached or
                // passed.
                if ((((this.targetTileX << 0x10) - newX) * dirX[this.direction] + ((this.targetTileY << 0x10) - newY) * dirY[this.direction]) <= 0) {
                    this.tileX = this.targetTileX;
                    this.tileY = this.targetTileY;
                    turn = true;
                }
            }
            
            if (turn) {
                int chosen;
                // Turning while moving snaps to the reached tile, so the overshoot is not carried
                // into the new direction. Keeping the same direction keeps the overshoot for the
                // next stride.
                if ((chosen = this.chooseDirection(mapData)) != this.direction && this.direction != 0) {
                    newX = this.tileX << 0x10;
                    newY = this.tileY << 0x10;
                }
                
                this.targetTileX = this.tileX + dirX[chosen];
                this.targetTileY = this.tileY + dirY[chosen];
                newDir = chosen;
            }
            
            // A mover that has just stopped waits a full 500 before its next try.
            if (newDir == 0 && this.direction != 0) {
                this.idleTimer = 500;
            }
            
            // The position is committed only when the frame changes or the mover is moving. Both
            // the old and the new spot are marked for redraw.
            if ((newFrame = this.animate(dt)) != this.frame || this.direction != 0) {
                mapData.renderer.setBitsAtFixed(this.pixelX, this.pixelY);
                this.pixelX = newX;
                this.pixelY = newY;
                mapData.renderer.setBitsAtFixed(this.pixelX, this.pixelY);
            }

            mapData.grid.setBitsAt(this.pixelX, this.pixelY, (byte)0x4);
            this.direction = newDir;
            this.frame = newFrame;
        }
    }
    
    public final void paintLayer(TileMap scr) {
        if (scr.isTileVisible(this.pixelX, this.pixelY) && (this.flags & 0x8) == 0) {
            scr.drawTile(this.frame, this.pixelX, this.pixelY);
        }
    }
    
    public final void update(Level mapData) {
        TileGrid mapTiles;
        // Mask 3 catches bit 1 (MovingBlock.moveTo) or bit 2 (Spreader.markCell) under the mover. A
        // tile passing isTile on the current or target cell also starts dying.
        if (!this.dying && ((mapTiles = mapData.grid).testBitsAt(this.pixelX, this.pixelY, (byte)3, true) || TileGrid.isTile(mapTiles.getTile(this.tileX, this.tileY)) || TileGrid.isTile(mapTiles.getTile(this.targetTileX, this.targetTileY)))) {
            this.dying = true;
            this.dyingTimer = 500;
        }
    }
}
