public abstract class Tile extends MapObject
{

 
    public Tile(int i, int j, int k, int l)
    {
        tileValue = l;
        tileType = k;
        cellX = i;
        cellY = j;
        needsUpdate = true;
    }

 
    public void step(int i, Level level)
    {
        // Applies once per needsUpdate. A removed tile (flag 8) clears its overlay only when
        // tileValue > 0; otherwise the overlay is set. The cell is always shown again.
        if(needsUpdate)
        {
            if((flags & 8) != 0)
            {
                if(tileValue > 0)
                    level.grid.clearOverlay(cellX, cellY, tileValue);
            } else
            {
                level.grid.setTileOverlay(cellX, cellY, tileValue, tileType);
            }
            level.renderer.setTileVisible(cellX, cellY);
            needsUpdate = false;
        }
    }

    public int tileType;
    public int tileValue;
    public int cellX;
    public int cellY;
    public boolean needsUpdate;
}
