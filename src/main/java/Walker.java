/**
 * A grid-bound player figure whose position is kept in 16.16 fixed point beside its current and
 * target tiles. dispatch readies it for a level and activate enables input. Then step runs its
 * timers, reads level.game.play.moveChoice, slides between tiles or pushes a block, and stamps bit
 * 8 into the grid, while update tests the grid for bits 6 to start death and the level exit.
 * paintLayer draws the frame picked by facing and animTime.
 */
public final class Walker extends MapObject {

    public Walker(int x, int y) {
        animTime = 0;
        facing = 3;
        moveDir = 0;
        idle = false;
        pending = false;
        pendingTimer = 0;
        timer = 0;
        hidden = false;
        dead = false;
        active = false;
        coins = 0;
        rabbitsLeft = 0;
        coinTimer = 0;
        rabbitTimer = 0;
        score = 0;
        tileX = x;
        tileY = y;
        targetX = -1;
        targetY = -1;
        // Tile coordinates are shifted into 16.16 fixed point, so tile 3 becomes 196608 and one
        // tile spans 65536.
        fixedX = x << 16;
        fixedY = y << 16;
        stepX = 0;
        stepY = 0;
    }

    private static boolean canEnter(Level level, int x, int y) {
        return TileGrid.isWalkable(level.grid.getTile(x, y));
    }

    // Reacts to the block of type 56 or 72 at (x, y) being pushed in direction dir.
    private void push(Level level, int x, int y, int dir) {
        int tile = level.grid.getTile(x, y);
        if(tile == 56 || tile == 72) {
            int beyondX = x + dirX[dir];
            int beyondY = y + dirY[dir];
            int beyond;
            // If the cell beyond holds no tile, the block leaves as a MovingBlock, a crate
            // only for type 72.
            if(!TileGrid.isTile(beyond = level.grid.getTile(beyondX, beyondY))) {
                MovingBlock block = null;
                switch(tile) {
                case 56:
                    block = new MovingBlock(x, y, dir, false);
                    // Setting pending with a 150 ms pendingTimer blocks both walking and further
                    // pushes in step until the timer runs out or the move input is released.
                    pending = true;
                    pendingTimer = 150;
                    break;

                case 72:
                    block = new MovingBlock(x, y, dir, true);
                    pending = true;
                    pendingTimer = 150;
                    break;

                default:
                    break;
                }
                level.addEntity(block, true);
            } else if(beyond == 40) {
                switch(tile) {
                case 56:
                    level.addEntity(new VanishingTile(x, y, 0x6d), true);
                    pending = true;
                    pendingTimer = 150;
                    break;

                case 72:
                    level.addEntity(new MovingBlock(x, y, dir, true), true);
                    pending = true;
                    pendingTimer = 150;
                    break;

                default:
                    break;
                }
                level.addEntity(new Spreader(beyondX, beyondY, x, y), true);
            } else {
                // For any other occupied cell beyond, a type 56 block vanishes in place without
                // setting pending, and a type 72 block stays put.
                if(tile != 56)
                    return;
                level.addEntity(new VanishingTile(x, y, 0x6d), true);
            }
        }
    }

    public final void dispatch(Level level) {
        // Rabbits left come from the level's rabbit count. The 2000 ms timer keeps the walker
        // blinking and update cannot kill it until the timer runs out.
        rabbitsLeft = level.rabbitCount;
        active = false;
        hidden = true;
        timer = 2000;
        score = 0;
    }

    public final void activate() {
        active = true;
    }

    public final void takeRabbit() {
        rabbitTimer = 1000;
        rabbitsLeft--;
    }

    public final void takeCoin() {
        // Each coin takes 10000 off the score and starts the 1000 ms coin timer. getScore clamps a
        // negative score to 0.
        score -= 10000;
        coinTimer = 1000;
        coins++;
    }

    public final void step(int dt, Level level) {
        if(rabbitTimer > 0) {
            rabbitTimer -= dt;
            if(rabbitTimer < 0)
                rabbitTimer = 0;
        }
        if(coinTimer > 0) {
            coinTimer -= dt;
            if(coinTimer < 0)
                coinTimer = 0;
        }
        if(dead) {
            deathTimer -= dt;
            if(deathTimer > 0) {
                // During death the facing cycles through 1 to 4, changing every 75 ms; for
                // example, deathTimer 900 gives 900/75=12, and 12%4+1=1.
                int id = (deathTimer / 75) % 4 + 1;
                if(id != facing) {
                    level.renderer.setTileVisible(tileX, tileY);
                    level.renderer.setTileVisible(targetX, targetY);
                }
                facing = id;
                return;
            }
            addFlags(8);
            removeFlags(2);
            level.renderer.setTileVisible(tileX, tileY);
            level.renderer.setTileVisible(targetX, targetY);
            return;
        }
        if(active && !level.exiting)
            score += dt;
        if(active) {
            if(timer > 0) {
                timer -= dt;
                boolean hide;
                // Visibility flips every 150 ms: timer 1900 gives 12, which is even, so the walker
                // is hidden, while 1700 gives 11, so it is shown. Only a change reaches the
                // renderer.
                if((hide = (timer / 150 & 1) == 0) != hidden) {
                    level.renderer.setTileVisible(tileX, tileY);
                    level.renderer.setTileVisible(targetX, targetY);
                    hidden = hide;
                }
            } else
            if(hidden) {
                level.renderer.setTileVisible(tileX, tileY);
                level.renderer.setTileVisible(targetX, targetY);
                hidden = false;
            }
        }
        int choice = 0;
        // Input is ignored while inactive or while the level flashes or exits, so the walker stops
        // once it reaches its current target tile.
        if(active && !level.flashing && !level.exiting)
            choice = level.game.play.moveChoice;
        if(moveDir == 0) {
            animTime = 0;
            // Standing still counts pendingTimer down. When it expires, idle and pending clear, so
            // a push comes only 150 ms after the last move or push.
            if(pendingTimer > 0) {
                pendingTimer -= dt;
                if(pendingTimer <= 0) {
                    idle = false;
                    pending = false;
                }
            }
            if(choice == 0) {
                idle = false;
                pending = false;
            } else {
                if(facing != choice) {
                    level.renderer.setTileVisible(tileX, tileY);
                    facing = choice;
                }
                // Walking starts only if the next tile is walkable and no push is pending. At 218
                // units per ms, one tile of 65536 takes about 301 ms. Otherwise the block ahead is
                // pushed, unless idle is still set from arriving.
                if(canEnter(level, tileX + dirX[choice], tileY + dirY[choice]) && !pending) {
                    moveDir = choice;
                    stepX = 218 * dirX[moveDir];
                    stepY = 218 * dirY[moveDir];
                    targetX = tileX + dirX[moveDir];
                    targetY = tileY + dirY[moveDir];
                } else
                if(!idle)
                    push(level, tileX + dirX[choice], tileY + dirY[choice], facing);
            }
        } else {
            fixedX += stepX * dt;
            fixedY += stepY * dt;
            level.renderer.setTileVisible(tileX, tileY);
            level.renderer.setTileVisible(targetX, targetY);
            animTime = (animTime + dt) % 600;
            idle = true;
            pendingTimer = 150;
            // This is the remaining distance projected on the move direction; zero or negative
            // means the target was reached or passed.
            int left = ((targetX << 16) - fixedX) * dirX[moveDir] + ((targetY << 16) - fixedY) * dirY[moveDir];
            if(left <= 0) {
                tileX = targetX;
                tileY = targetY;
                // Holding the same direction toward a walkable tile keeps the overshoot and chains
                // into the next tile. Otherwise the position snaps to the tile and movement stops.
                if(choice != moveDir || !canEnter(level, tileX + dirX[moveDir], tileY + dirY[moveDir])) {
                    fixedX = tileX << 16;
                    fixedY = tileY << 16;
                    stepX = 0;
                    stepY = 0;
                    moveDir = 0;
                } else {
                    targetX = tileX + dirX[moveDir];
                    targetY = tileY + dirY[moveDir];
                }
            } else
            if(choice == nextDirection(moveDir, 2) && canEnter(level, tileX, tileY)) {
                moveDir = facing = nextDirection(moveDir, 2);
                stepX = 218 * dirX[moveDir];
                stepY = 218 * dirY[moveDir];
                tileX = targetX;
                tileY = targetY;
                targetX = tileX + dirX[moveDir];
                targetY = tileY + dirY[moveDir];
            }
        }
        // Bit 8 is stamped at the current fixed position on every step that the walker is not
        // dead.
        level.grid.setBitsAt(fixedX, fixedY, (byte)8);
    }

    public final void paintLayer(TileMap tilemap) {
        if(!hidden && tilemap.isTileVisible(fixedX, fixedY))
            tilemap.drawTile(64 + (facing - 1) * 4 + animTime / 150, fixedX, fixedY);
    }

    public final void update(Level level) {
        // Death needs bits 6 at the walker's position and an expired timer. It sets a 1000 ms
        // deathTimer for step and calls level.startExit(false) only once, since dead then guards
        // it.
        if(!dead && timer <= 0 && level.grid.testBitsAt(fixedX, fixedY, (byte)6, false)) {
            dead = true;
            deathTimer = 1000;
            level.startExit(false);
        }
    }

    public final boolean justTookRabbit() {
        return rabbitTimer > 0;
    }

    public final boolean justTookCoin() {
        return coinTimer > 0;
    }

    public final int getScore() {
        return score >= 0 ? score : 0;
    }

    public final boolean hasAllRabbits() {
        return rabbitsLeft <= 0;
    }

    public int fixedX;
    public int fixedY;
    private int stepX;
    private int stepY;
    private int tileX;
    private int tileY;
    private int targetX;
    private int targetY;
    private int animTime;
    private int facing;
    private int moveDir;
    private boolean idle;
    private boolean pending;
    private int pendingTimer;
    private int timer;
    private boolean hidden;
    private boolean dead;
    private boolean active;
    private int deathTimer;
    public int coins;
    public int rabbitsLeft;
    private int coinTimer;
    private int rabbitTimer;
    private int score;
}
