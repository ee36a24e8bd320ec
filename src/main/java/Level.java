/*
 * Holds one level's tile grid, player and three entity lists, and runs its frame update. loadLevel
 * fills the grid and entities from a nibble map, then dispatches the grid, each entity and the
 * player; reset must run before it, since dispose nulls the lists and only reset creates random.
 * tick steps the grid, player and entities, updates the player and late entities, then drops
 * entities flagged 8. Stepping, updating and removal wait until timer passes the fade threshold,
 * and after startExit the view fades over 1500 ms and finished is set.
 */
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public final class Level
{

    /**
     * random is created only in reset, so nextRandom cannot work until reset has run.
     */
    public Level(GameScreen game)
    {
        finished = false;
        gameOver = false;
        flashing = false;
        needsRedraw = false;
       tickCounter = 0;
        blinkPhase = false;
        entities = new Vector();
        lateEntities = new Vector();
        renderEntities = new Vector();
        grid = null;
        player = null;
        rabbitCount = 0;
        exiting = false;
       fadeIn = 0;
        exitMode = 0;
        exitTime = 0;
       timer = 0;
        this.game = game;
        renderer = new TileMap(game, this);
    }

    /**
     * Leaves the lists, grid and player null; reset must run before loadLevel or addEntity use
     * them again.
     */
    public final void dispose()
    {
        entities = null;
        lateEntities = null;
        renderEntities = null;
        grid = null;
        player = null;
        renderer.release();
        System.gc();
        try
        {
            synchronized(this)
            {
                Thread.yield();
                game.wait(40L);
            }
        }
       catch(Exception exception)
        {
            System.gc();
        }
    }

    public final void reset()
    {
        finished = false;
        gameOver = false;
        flashing = false;
        needsRedraw = false;
        tickCounter = 0;
        blinkPhase = false;
        entities = new Vector();
        lateEntities = new Vector();
        renderEntities = new Vector();
        grid = null;
        player = null;
        rabbitCount = 0;
        exiting = false;
        fadeIn = 0;
        exitMode = 0;
        exitTime = 0;
        timer = 0;
        random = new Random();
    }

    public final Enumeration getRenderEntities()
    {
        return renderEntities.elements();
    }

    public final int nextRandom()
    {
        return random.nextInt();
    }

    public final void requestRedraw()
    {
        needsRedraw = true;
    }

    /**
     * timer only rises, is capped at 65536 and goes back to 0 only in loadLevel or reset, so once
     * this turns true it stays true for the level.
     */
    private final boolean isFadeDone()
    {
        return timer > '\uDDDD';
    }

    /**
     * With flag true the object is dispatched at once, for objects added mid-level; loadLevel
     * passes false because initLevelObjects dispatches everything after the map is built.
     */
    public final void addEntity(MapObject mapobject, boolean flag)
    {
        entities.addElement(mapobject);
        if(flag)
            mapobject.dispatch(this);
    }

    public final void addLateEntity(MapObject mapobject)
    {
        lateEntities.addElement(mapobject);
    }

    public final void addRenderEntity(MapObject mapobject)
    {
        renderEntities.addElement(mapobject);
    }

    public final void loadLevel(int index)
    {
        // Indexes above 23 load level 23; negative indexes are passed through unchanged.
        if(index >= 24)
            index = 23;
      NibbleArray mapData = game.menu.loadLevel(index);
      // sline is used as the column count and length as the row count.
      int cols = mapData.sline;
      int rows = mapData.length;
        rabbitCount = 0;
        grid = new TileGrid(cols, rows);
        entities.removeAllElements();
        renderEntities.removeAllElements();
        lateEntities.removeAllElements();
        int y = 0;
        do
        {
            if(y >= rows)
                break;
            for(int x = 0; x < cols; x++)
            {
              // Each nibble code selects a base tile, an entity, or both; code 0 and codes without
              // a case leave the cell as the new grid made it.
              int code = mapData.getNibble(x, y);
                switch(code)
                {
                default:
                    break;

                case 5: // '\005'
                    grid.setTile(x, y, 24);
                    break;

                case 3: // '\003'
                    grid.setTile(x, y, 40);
                    break;

                case 9: // '\t'
                    // If several cells hold code 9, the last one read becomes the player.
                    player = new Walker(x, y);
                    break;

                case 10: // '\n'
                    addEntity(new Wanderer(x, y), false);
                    break;

                case 2: // '\002'
                    grid.setTile(x, y, 56);
                    break;

                case 8: // '\b'
                    grid.setTile(x, y, 20);
                    addEntity(new Exit(x, y), false);
                    break;

                case 11: // '\013'
                    addEntity(new Chaser(x, y, 88), false);
                    break;

                case 12: // '\f'
                    addEntity(new Chaser(x, y, 80), false);
                    break;

                case 4: // '\004'
                    grid.setTile(x, y, 8);
                    break;

                case 6: // '\006'
                    grid.setTile(x, y, 17);
                    addEntity(new Trigger(x, y, 117), false);
                    rabbitCount++;
                    break;

                case 1: // '\001'
                    grid.setTile(x, y, 72);
                    break;

                case 7: // '\007'
                    grid.setTile(x, y, 1);
                    addEntity(new Trigger(x, y, 104), false);
                    break;

                case 0: // '\0'
                    break;
                }
            }

            y++;
        } while(true);
        if(player == null)
            throw new Error("Error in level: no Gromit!");
        renderer.initMap(cols, rows);
        exiting = false;
        // A new level starts with fadeIn full and timer at 0; updateEntities then runs the timer
        // ramp and brings fadeIn down to 0.
        fadeIn = 65536;
        timer = 0;
        initLevelObjects();
        synchronized(this)
        {
        }
    }

    public final void startExit(boolean won)
    {
        exiting = true;
        // GameController.endLevel treats exitMode 1 as a win that advances the level index and 2
        // as a loss that keeps it; exitTime holds the player's score at this moment.
        exitMode = won ? 1 : 2;
        exitTime = player.getScore();
        if(won)
        {
            game.menu.saveSettings();
            game.menu.saveHiscore();
            game.menu.saveData();
        } else
        {
            System.gc();
        }
    }

    public final void tick(int delta)
    {
        // Calls with delta under 20 ms do nothing, and that time is not carried into the next
        // call.
        if(delta < 20)
        {
            return;
        } else
        {
            renderer.reset();
            updateEntities(delta);
            postUpdate();
            renderer.fireListeners();
            // Removal comes after every pass over the lists, so no Vector is changed while it is
            // being enumerated.
            removeDeadEntities();
            renderer.requestRepaint(needsRedraw);
            return;
        }
    }

    private void initLevelObjects()
    {
        // The grid is dispatched first and the player last, after all entities.
        grid.dispatch(this);
        Enumeration enumeration = entities.elements();
        do
        {
            if(!enumeration.hasMoreElements())
                break;
            MapObject mapobject = (MapObject)enumeration.nextElement();
            mapobject.dispatch(this);
        } while(true);
        player.dispatch(this);
    }

    private void updateEntities(int delta)
    {
        grid.clearBits();
        tickCounter += delta;
        // Subtracting 150 keeps the overshoot: tickCounter 140 plus delta 30 toggles blinkPhase
        // and leaves 20.
        if(tickCounter >= 150)
        {
            blinkPhase = !blinkPhase;
            tickCounter -= 150;
            needsRedraw = true;
        }
        // Adding 32768, half a unit in 16.16, aims the view at the middle of the player's cell.
        renderer.scrollTo(player.fixedX + 32768, player.fixedY + 32768);
        if(exiting)
        {
            if(fadeIn < 65536)
            {
                // fadeIn rises by 65536 per 1500 ms, 2184 for a 50 ms frame; reaching full sets
                // finished, which GameController waits for.
                fadeIn += (delta * 65536) / 1500;
                if(fadeIn >= 65536)
                {
                    finished = true;
                    fadeIn = 65536;
                }
                renderer.zoomScale = fadeIn;
            }
        } else
        {
            if(timer < 65536)
            {
                // timer rises by 65536 per 3000 ms, 1092 for a 50 ms frame; player.activate runs
                // once, on the frame timer reaches the cap, because this branch is skipped
                // afterwards.
                timer += (delta * 65536) / 3000;
                if(timer >= 65536)
                {
                    player.activate();
                    timer = 65536;
                }
                renderer.transition = timer;
                if(isFadeDone())
                {
                    // fadeIn starts falling only after the threshold is crossed, and keeps falling
                    // in the branch below once timer is capped.
                    fadeIn -= (delta * 65536) / 1500;
                    if(fadeIn < 0)
                        fadeIn = 0;
                }
                renderer.zoomScale = fadeIn;
            } else
            if(fadeIn > 0)
            {
                fadeIn -= (delta * 65536) / 1500;
                if(fadeIn < 0)
                    fadeIn = 0;
                renderer.zoomScale = fadeIn;
            }
        }
        if(isFadeDone())
        {
            // Grid, then player, then every entity, each stepped once per frame.
            grid.step(delta, this);
            player.step(delta, this);
            Enumeration enumeration = entities.elements();
            do
            {
                if(!enumeration.hasMoreElements())
                    break;
                MapObject mapobject = (MapObject)enumeration.nextElement();
                mapobject.step(delta, this);
            } while(true);
        }
    }

    private void postUpdate()
    {
        if(isFadeDone())
        {
            // Only the player and lateEntities get update, after all step calls of this frame.
            player.update(this);
            Enumeration enumeration = lateEntities.elements();
            do
            {
                if(!enumeration.hasMoreElements())
                    break;
                MapObject mapobject = (MapObject)enumeration.nextElement();
                mapobject.update(this);
            } while(true);
        }
    }

    private void removeDeadEntities()
    {
        if(isFadeDone())
        {
            // From the end, so a removal does not shift an entity that is still to be read.
            for(int n = entities.size() - 1; n >= 0; n--)
            {
                MapObject mapobject = (MapObject)entities.elementAt(n);
              int flags = mapobject.flags;
                // Flag 8 marks removal; flags 4 and 2 tell whether the object is also removed from
                // lateEntities or renderEntities.
                if((flags & 8) != 0)
                {
                    if((flags & 4) != 0)
                        lateEntities.removeElement(mapobject);
                    if((flags & 2) != 0)
                        renderEntities.removeElement(mapobject);
                    entities.removeElement(mapobject);
                }
            }
        }
    }

    /**
     * Set when the exit fade completes; GameController.update ends the level once finished and
     * exiting both hold.
     */
    public volatile boolean finished;
    public volatile boolean gameOver;
    public boolean flashing;
    private boolean needsRedraw;
    public TileMap renderer;
    public GameScreen game;
    private Random random;
    private int tickCounter;
    public boolean blinkPhase;
    private Vector entities;
    private Vector lateEntities;
    private Vector renderEntities;
    public TileGrid grid;
    public Walker player;
    /**
     * Number of code-6 cells in the loaded map.
     */
    public int rabbitCount;
    public volatile boolean exiting;
    /**
     * Ranges 0 to 65536 and is copied to renderer.zoomScale: full at load and at exit completion,
     * 0 during play.
     */
    private int fadeIn;
    public int exitMode;
    public int exitTime;
    /**
     * Start ramp from 0 to 65536, copied to renderer.transition.
     */
    private int timer;
}
