/**
 * Animates the exit tile and ends the level when the player reaches it. step advances a counter
 * that picks tileType 15 to 19. In phase 0 the counter moves only on frames where a rabbit was
 * just taken, and once every rabbit is held it moves on every step. update acts only in phase 1:
 * when the player is within one tile it calls startExit(true) and switches to phase 2, which
 * doubles the animation speed.
 */
public final class Exit extends Tile {
    
    private int counter = 0;
    private int phase = 0;
    
    public Exit(int x, int y) {
        super(x, y, 15, 0);
    }
    
    public final void dispatch(Level mapData) {
        addFlags(4);
        super.dispatch(mapData);
    }
    
    /**
     * The displayed tileType is 15 + counter/100, so 15..19. In phase 0 the counter runs only
     * while the player has just taken a rabbit. Phase 1 adds delta and phase 2 adds twice delta.
     */
    public final void step(int delta, Level mapData) {
        Walker player = mapData.player;
        byte newType;
        if (phase == 0) {
            if (player.justTookRabbit()) {
                this.counter += delta;
            }
            if (mapData.player.hasAllRabbits()) {
                phase = 1;
            }
        } else {
            this.counter += delta * phase;
        }
        // Wrapping at 500 keeps counter / 100 in 0..4.
        if (this.counter >= 500) {
            this.counter = 0;
        }
        if ((newType = (byte)(15 + this.counter / 100)) != this.tileType) {
            this.needsUpdate = true;
            this.tileType = newType;
        }
        super.step(delta, mapData);
    }
    
    public final void update(Level mapData) {
        if (phase == 1) {
            int dx;
            int dy;
            Walker p = mapData.player;
            int px = p.fixedX;
            int py = p.fixedY;
            if ((dx = px - (cellX << 16)) >= -65536 && dx <= 65536 && (dy = py - (cellY << 16)) >= -65536 && dy <= 65536) {
                mapData.startExit(true);
                phase = 2;
            }
        }
    }
}
