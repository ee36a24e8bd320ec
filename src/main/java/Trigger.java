/**
 * Animated trigger tile.
 * <p>
 * Kind 104 loops through five frames without pause, with a frame time that
 * depends on its cell. Other kinds run a three-frame cycle and then wait for a
 * random cooldown before running again.
 * <p>
 * When the grid reports a hit at the tile's cell, kind 104 calls
 * {@link Walker#takeCoin()} and kind 117 calls {@link Walker#takeRabbit()} on the player;
 * the cell is then cleared and the tile switches to state 8.
 */


public final class Trigger extends Tile {
    private int kind;
    private int elapsed = 0;
    private int maxSteps = 3;
    private int stepTicks = 600;
    private boolean active = false;
    private boolean looping = false;
    /**
     * Cooldown starts at 0, so kinds other than 104 begin their first cycle on the very first
     * step.
     */
    private int cooldown = 0;
    
    
    public Trigger(int cellX, int cellY, int kind) {
        super(cellX, cellY, kind, 1);
        
        this.kind = kind;
        
        // Configure timing profile by trigger kind.
        if (kind == 104) {
            maxSteps = 5;
            active = true;
            // For non-negative cells the frame time is 100 to 119 ticks, taken from the cell's
            // diagonal. For example, cell (3, 4) gives 107. Tiles on different diagonals therefore
            // do not switch frames together.
            stepTicks = 100 + ((cellX + cellY) % 20);
            looping = true;
        }
    }
    
    
    /**
     * Picks a new random cooldown and switches the tile to state 4.
     */
    public final void dispatch(Level level) {
        // Gives 750 plus 0 to 4095, so 750 to 4845. It counts down only while the tile is
        // inactive.
        cooldown = 750 + (level.nextRandom() & 4095);
        addFlags(4);
        super.dispatch(level);
    }
    
    
    /**
     * Advances the cooldown while inactive, or the animation frame while
     * active.
     */
    public final void step(int dt, Level level) {
        if (!active) {
            // Inactive, so decrease the cooldown.
            cooldown -= dt;
            if (cooldown <= 0) {
                // Cooldown finished, so activate the tile again
                cooldown = 750 + (level.nextRandom() & 4095);
                active = true;
                elapsed = 0;
            }
        } else {
            elapsed += dt;
            
            // For example, with stepTicks 600 and elapsed 1300, step is 2 and the frame is kind +
            // 2.
            int step = elapsed / stepTicks;
            int tileType = kind + step;
            if (tileType != this.tileType) {
                needsUpdate = true;
                if (tileType >= kind + maxSteps) {
                    this.tileType = kind;
                    
                    // Looping subtracts one whole cycle (maxSteps × stepTicks) instead of zeroing
                    // elapsed, so the overshoot carries over and the period does not drift.
                    if (looping) {
                        // Reset the cycle so it can run again.
                        elapsed = elapsed - (stepTicks * maxSteps);
                    } else {
                        active = false;
                    }
                } else
                    this.tileType = tileType;
            }
        }
        super.step(dt, level);
    }
    
    
    /** Checks the grid at this cell and applies the trigger effect when hit. */
    public final void update(Level level) {
        // The grid is tested at doubled coordinates, while setTile and clearOverlay below take the
        // plain cell. A kind other than 104 or 117 still clears the cell and enters state 8.
        if (level.grid.testBits(this.cellX*2, this.cellY*2, (byte) 8, false)) {
            Walker player = level.player;
            switch (kind) {
                case 104:
                    player.takeCoin();
                    break;

                case 117:
                    player.takeRabbit();
                    break;

                default:
                    break;
            }
            
            // clear the cell
            level.grid.setTile(this.cellX, this.cellY, 0);
            level.grid.clearOverlay(this.cellX, this.cellY, 1);
            level.renderer.setTileVisible(this.cellX, this.cellY);
            
            addFlags(8);
        }
    }
}
