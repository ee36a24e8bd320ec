public abstract class Tile extends MapObject
{

 
    public Tile(int x, int y, int type, int layer)
    {
        this.layer = layer;
        tileType = type;
        cellX = x;
        cellY = y;
        needsUpdate = true;
    }

 
    public void step(int dt, Level level)
    {
        // Applies once per needsUpdate. A removed tile (flag 8) clears its overlay only when
        // layer > 0; otherwise the overlay is set. The cell is always shown again.
        if(needsUpdate)
        {
            if((flags & 8) != 0)
            {
                if(layer > 0)
                    level.grid.clearOverlay(cellX, cellY, layer);
            } else
            {
                level.grid.setTileOverlay(cellX, cellY, layer, tileType);
            }
            level.renderer.setTileVisible(cellX, cellY);
            needsUpdate = false;
        }
    }

    public int tileType;
    public int layer;
    public int cellX;
    public int cellY;
    public boolean needsUpdate;
}
