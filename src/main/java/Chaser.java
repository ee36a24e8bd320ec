public final class Chaser extends Mover
{

 
    public Chaser(int i, int j, int k)
    {
        super(i, j, k == 80 ? 0x41 : 0x6d, k);
        walkPeriod = 150;
        stepSize = 75;
        animTime = 0;
        direction2 = 4;
        pendingTurn = false;
        switch(k)
        {
        case 80: // 'P'
            spriteBase = 80;
            walkPeriod = 200;
            break;

        default:
            spriteBase = 88;
            walkPeriod = 150;
            break;
        }
        stepSize = 75;
    }

    private static final int gap(int i, int j)
    {
        if(i < j)
            return j - i;
        else
            return i - j;
    }

  
    private int scoreMove(int i, int j, int k, int l)
    {
        // Returns -1 when blocked, 0 when the step moves away from (k,l) by Manhattan distance,
        // and 1 otherwise. Only spriteBase 80 may enter tiles 24 and 56.
        if(!TileGrid.isEmpty(j) && (spriteBase != 80 || j != 24 && j != 56))
            return -1;
      int i1 = gap(tileX + MapObject.dirX[i], k) + gap(tileY + MapObject.dirY[i], l);
        i1 -= gap(tileX, k) + gap(tileY, l);
        if(i1 > 0)
            return 0;
        else
            return 1;
    }

  
    public final int chooseDirection(Level level)
    {
        TileGrid tilegrid = level.grid;
        // While a turn is pending, stay put (return 0) as long as the tile ahead is 24, 56, 4 or
        // 2.
        if(pendingTurn)
        {
          int i = tilegrid.getTile(tileX + MapObject.dirX[direction2], tileY + MapObject.dirY[direction2]);
            if(i == 24 || i == 56 || i == 4 || i == 2)
                return 0;
            pendingTurn = false;
        }
      int j = level.player.fixedX;
      int k = level.player.fixedY;
      int l = j >> 16;
      int i1 = k >> 16;
      int j1 = level.nextRandom() & 0xff;
      // Values 251 to 255, about 5 in 256, remove the bonus for keeping the current direction.
      boolean flag = j1 > 250;
      int k1 = 0;
      int l1 = 0;
      int i2 = 24;
        for(int j2 = 1; j2 <= 4; j2++)
        {
          int k2 = tilegrid.getTile(tileX + MapObject.dirX[j2], tileY + MapObject.dirY[j2]);
          int l2 = scoreMove(j2, k2, l, i1);
            if(direction == j2 && !flag && l2 > 0)
                l2++;
            // Using >= lets later directions win ties, and a score of -1 never wins. If every
            // direction is blocked, the result is 0.
            if(l2 >= k1)
            {
                pendingTurn = k2 == 24 || k2 == 56;
                i2 = k2;
                k1 = l2;
                l1 = j2;
            }
        }

        if(pendingTurn)
        {
            direction2 = l1;
          // Spawns vanishing tile 11, or 109 on tile 56, on the target tile. No move happens this
          // call.
          int l3 = 11;
            if(i2 == 56)
                l3 = 109;
            level.addEntity(new VanishingTile(tileX + MapObject.dirX[direction2], tileY + MapObject.dirY[direction2], l3), true);
            l1 = 0;
        }
        return l1;
    }

  
    public final int animate(int i)
    {
      int j = spriteBase;
      int k;
        if(chasing)
        {
          int i1 = stepSize * 4;
            animTime = (animTime + i) % i1;
            k = (animTime / stepSize) * 2;
        } else
        {
            if(pendingTurn)
            {
                // A pending turn animates at double speed.
                animTime = (animTime + i * 2) % (walkPeriod * 2);
            } else
            {
                if(direction != 0 || spriteBase == 88)
                {
                    animTime = (animTime + i) % (walkPeriod * 2);
                    if(direction != 0)
                        direction2 = direction;
                }
            }
            // Each direction has two frames. For example, direction2 3, animTime 250 and
            // walkPeriod 200 give offset 5.
            k = (direction2 - 1) * 2 + animTime / walkPeriod;
        }
      int l = j + k;
        return l;
    }

    private int walkPeriod;
    private int stepSize;
    private int animTime;
    private int direction2;
    private int spriteBase;
    private boolean pendingTurn;
}
