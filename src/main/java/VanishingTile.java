/**
 * Plays a short tile animation on one cell and then empties it. dispatch first places the tile
 * underneath: 4 for kind 11, or 2 for kind 109 after clearing its layer-0 overlay. It then
 * refreshes the 2x2 cells. step shows kind, kind+1 and so on, one every 150 of dt. When the type
 * would reach kind + animStep, the cell is set to 0 and flag 8 is set.
 */
public final class VanishingTile extends Tile {
    
    private int animStep;
    private int kind;
    private int elapsed = 0;
    
    public VanishingTile(int cellX, int cellY, int kind) {
        super(cellX, cellY, kind, 0);
        this.kind = kind;
        switch (kind) {
            case 11:
                this.animStep = 4;
                break;
                
            case 109:
                this.animStep = 3;
                break;
                
            default:
                this.animStep = 0;
        }
    }
    
    public final void dispatch(Level mapData) {
        TileGrid lvl = mapData.grid;
        switch(kind) {
            case 11:
                lvl.setTile(this.cellX, this.cellY, 4);
                break;
                
            case 109:
                this.layer = 1;
                lvl.setTileOverlay(this.cellX, this.cellY, 0, 0);
                lvl.setTile(this.cellX, this.cellY, 2);
                break;
        }
        
        lvl.updateNeighbors(this.cellX, this.cellY);
        TileMap renderer = mapData.renderer;
        renderer.setTileVisible(this.cellX, this.cellY);
        renderer.setTileVisible(this.cellX + 1, this.cellY);
        renderer.setTileVisible(this.cellX, this.cellY + 1);
        renderer.setTileVisible(this.cellX + 1, this.cellY + 1);
        super.dispatch(mapData);
    }
    
    public final void step(int delta, Level mapData) {
        int newType;
        this.elapsed += delta;
        if ((newType = this.kind + this.elapsed / 150) != this.tileType) {
            // For kind 109 (animStep 3), elapsed 300 shows 111, and at 450 newType 112 ends the
            // animation.
            if (newType >= this.kind + this.animStep) {
                TileGrid mapTiles = mapData.grid;
                mapTiles.setTile(this.cellX, this.cellY, 0);
                mapTiles.updateTile(this.cellX, this.cellY);
                this.needsUpdate = true;
                addFlags(8);
            } else {
                this.needsUpdate = true;
                this.tileType = newType;
            }
        }
        super.step(delta, mapData);
    }
}
