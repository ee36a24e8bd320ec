/**
 * Steers one enemy toward the player and picks its sprite frame. chooseDirection rates the four
 * neighbouring tiles with scoreMove and usually favours the current direction. When the winning
 * tile is 24 or 56 it sets eating, faces that tile, places a VanishingTile there and returns 0,
 * and later calls keep returning 0 while the tile ahead is 24, 56, 4 or 2. animate then uses the
 * facing and eating state this leaves behind.
 */
public final class Chaser extends Mover
{

 
    /**
     * Kind 80 gets sprite base 80 and a 200 ms walk period; every other kind value gets sprite
     * base 88 and 150 ms.
     */
    public Chaser(int x, int y, int kind)
    {
        super(x, y, kind == 80 ? 0x41 : 0x6d, kind);
        walkPeriod = 150;
        stepSize = 75;
        animTime = 0;
        facing = 4;
        eating = false;
        switch(kind)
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

  
    private int scoreMove(int dir, int tile, int targetX, int targetY)
    {
        // Returns -1 when blocked, 0 when the step moves away from (targetX,targetY) by
        // Manhattan distance, and 1 otherwise. Only spriteBase 80 may enter tiles 24 and 56.
        if(!TileGrid.isEmpty(tile) && (spriteBase != 80 || tile != 24 && tile != 56))
            return -1;
      // change is the new Manhattan distance minus the old one. For example, tile (5,5), target
      // (8,5) and a step landing on (6,5) give 2 + 0 - (3 + 0) = -1, so the score is 1; a step
      // that leaves the distance unchanged also scores 1.
      int change = gap(tileX + MapObject.dirX[dir], targetX) + gap(tileY + MapObject.dirY[dir], targetY);
        change -= gap(tileX, targetX) + gap(tileY, targetY);
        if(change > 0)
            return 0;
        else
            return 1;
    }

  
    public final int chooseDirection(Level level)
    {
        TileGrid tilegrid = level.grid;
        // While eating, stay put (return 0) as long as the tile ahead is 24, 56, 4 or 2.
        if(eating)
        {
          int ahead = tilegrid.getTile(tileX + MapObject.dirX[facing], tileY + MapObject.dirY[facing]);
            if(ahead == 24 || ahead == 56 || ahead == 4 || ahead == 2)
                return 0;
            eating = false;
        }
      int targetX = level.player.fixedX >> 16;
      int targetY = level.player.fixedY >> 16;
      // roll is 0 to 255, so noKeepBonus holds for 5 of 256 values; otherwise the current
      // direction scoring 1 is raised to 2 and beats the others.
      int roll = level.nextRandom() & 0xff;
      boolean noKeepBonus = roll > 250;
      int bestScore = 0;
      int bestDir = 0;
      int bestTile = 24;
        for(int dir = 1; dir <= 4; dir++)
        {
          int tile = tilegrid.getTile(tileX + MapObject.dirX[dir], tileY + MapObject.dirY[dir]);
          int score = scoreMove(dir, tile, targetX, targetY);
            if(direction == dir && !noKeepBonus && score > 0)
                score++;
            // Using >= lets later directions win ties. Since bestScore starts at 0, a blocked step
            // (-1) never wins; if all four are blocked, bestDir stays 0 and eating stays false.
            if(score >= bestScore)
            {
                eating = tile == 24 || tile == 56;
                bestTile = tile;
                bestScore = score;
                bestDir = dir;
            }
        }

        if(eating)
        {
            facing = bestDir;
          // Spawns vanishing tile 11, or 109 on tile 56, on the target tile. No move happens this
          // call.
          int kind = 11;
            if(bestTile == 56)
                kind = 109;
            level.addEntity(new VanishingTile(tileX + MapObject.dirX[facing], tileY + MapObject.dirY[facing], kind), true);
            bestDir = 0;
        }
        return bestDir;
    }

  
    public final int animate(int dt)
    {
      int offset;
        if(dying)
        {
            // While dying the cycle lasts stepSize * 4 = 300 ms, giving offsets 0, 2, 4 and 6 for
            // 75 ms each.
            animTime = (animTime + dt) % (stepSize * 4);
            offset = (animTime / stepSize) * 2;
        } else
        {
            if(eating)
            {
                // Eating animates at double speed.
                animTime = (animTime + dt * 2) % (walkPeriod * 2);
            } else
            {
                // Sprite base 88 keeps animating while standing still; base 80 holds its frame
                // when direction is 0.
                if(direction != 0 || spriteBase == 88)
                {
                    animTime = (animTime + dt) % (walkPeriod * 2);
                    if(direction != 0)
                        facing = direction;
                }
            }
            // Each direction has two frames. For example, facing 3, animTime 250 and
            // walkPeriod 200 give offset 5.
            offset = (facing - 1) * 2 + animTime / walkPeriod;
        }
      return spriteBase + offset;
    }

    private int walkPeriod;
    private int stepSize;
    private int animTime;
    private int facing;
    private int spriteBase;
    private boolean eating;
}
