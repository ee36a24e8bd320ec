public final class Walker extends MapObject {

    /**
     * Positions are 16.16 fixed point, so tile (3,2) starts at fixedX 196608, fixedY 131072.
     */
    public Walker(int i, int j) {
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
        tileX = i;
        tileY = j;
        targetX = -1;
        targetY = -1;
        fixedX = i << 16;
        fixedY = j << 16;
        stepX = 0;
        stepY = 0;
    }

    private static boolean canEnter(Level level, int i, int j) {
        return TileGrid.isSolidTile(level.grid.getTile(i, j));
    }

    // Reacts to the block of type 56 or 72 at (i, j) being pushed in direction k.
    private void spawnAt(Level level, int i, int j, int k) {
        int l = level.grid.getTile(i, j);
        if(l == 56 || l == 72) {
            int j1 = i + dirX[k];
            int k1 = j + dirY[k];
            int l1;
            // If the cell beyond holds no tile, the block leaves as a MovingBlock, a crate
            // only for type 72.
            if(!TileGrid.isTile(l1 = level.grid.getTile(j1, k1))) {
                MovingBlock block = null;
                switch(l) {
                case 56:
                    block = new MovingBlock(i, j, k, false);
                    pending = true;
                    pendingTimer = 150;
                    break;

                case 72:
                    block = new MovingBlock(i, j, k, true);
                    pending = true;
                    pendingTimer = 150;
                    break;

                default:
                    break;
                }
                level.addEntity(block, true);
            } else if(l1 == 40) {
                switch(l) {
                case 56:
                    level.addEntity(new VanishingTile(i, j, 0x6d), true);
                    pending = true;
                    pendingTimer = 150;
                    break;

                case 72:
                    level.addEntity(new MovingBlock(i, j, k, true), true);
                    pending = true;
                    pendingTimer = 150;
                    break;

                default:
                    break;
                }
                // Tile 40 beyond also gets a Spreader linked back to the pushed block.
                level.addEntity(new Spreader(j1, k1, i, j), true);
            } else {
                // Against anything else only type 56 reacts, and it sets no push delay.
                if(l != 56)
                    return;
                level.addEntity(new VanishingTile(i, j, 0x6d), true);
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

    public final void step(int i, Level level) {
        if(rabbitTimer > 0) {
            rabbitTimer -= i;
            if(rabbitTimer < 0)
                rabbitTimer = 0;
        }
        if(coinTimer > 0) {
            coinTimer -= i;
            if(coinTimer < 0)
                coinTimer = 0;
        }
        if(dead) {
            deathTimer -= i;
            if(deathTimer > 0) {
                // A dead walker spins through facings 1 to 4, one every 75 ms, until the 1000 ms
                // run out.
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
            score += i;
        if(active) {
            if(timer > 0) {
                timer -= i;
                boolean flag;
                // hidden flips every 150 ms. With timer at 1900, 1900/150 = 12, which is even, so
                // the walker is hidden.
                if((flag = (timer / 150 & 1) == 0) != hidden) {
                    level.renderer.setTileVisible(tileX, tileY);
                    level.renderer.setTileVisible(targetX, targetY);
                    hidden = flag;
                }
            } else
            if(hidden) {
                level.renderer.setTileVisible(tileX, tileY);
                level.renderer.setTileVisible(targetX, targetY);
                hidden = false;
            }
        }
        int j = 0;
        if(active && !level.flashing && !level.exiting)
            j = level.game.play.moveChoice;
        if(moveDir == 0) {
            animTime = 0;
            if(pendingTimer > 0) {
                pendingTimer -= i;
                if(pendingTimer <= 0) {
                    idle = false;
                    pending = false;
                }
            }
            if(j == 0) {
                idle = false;
                pending = false;
            } else {
                if(facing != j) {
                    level.renderer.setTileVisible(tileX, tileY);
                    facing = j;
                }
                // A move starts only once pending clears. Otherwise pressing into a tile that
                // can't be entered pushes it, but not while idle after a move.
                if(canEnter(level, tileX + dirX[j], tileY + dirY[j]) && !pending) {
                    moveDir = j;
                    // At 218 units per ms, one tile (65536 units) takes about 301 ms.
                    stepX = 218 * dirX[moveDir];
                    stepY = 218 * dirY[moveDir];
                    targetX = tileX + dirX[moveDir];
                    targetY = tileY + dirY[moveDir];
                } else
                if(!idle)
                    spawnAt(level, tileX + dirX[j], tileY + dirY[j], facing);
            }
        } else {
            fixedX += stepX * i;
            fixedY += stepY * i;
            level.renderer.setTileVisible(tileX, tileY);
            level.renderer.setTileVisible(targetX, targetY);
            animTime = (animTime + i) % 600;
            idle = true;
            // After arriving, a push must wait 150 ms unless input is released first.
            pendingTimer = 150;
            // This is the distance left along moveDir. Zero or less means the target was reached
            // or overshot.
            int k = ((targetX << 16) - fixedX) * dirX[moveDir] + ((targetY << 16) - fixedY) * dirY[moveDir];
            if(k <= 0) {
                tileX = targetX;
                tileY = targetY;
                if(j != moveDir || !canEnter(level, tileX + dirX[moveDir], tileY + dirY[moveDir])) {
                    // The walker snaps to the tile, dropping any overshoot, when input changes or
                    // the next tile can't be entered. Otherwise it keeps going without stopping.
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
            if(j == nextDirection(moveDir, 2) && canEnter(level, tileX, tileY)) {
                moveDir = facing = nextDirection(moveDir, 2);
                stepX = 218 * dirX[moveDir];
                stepY = 218 * dirY[moveDir];
                tileX = targetX;
                tileY = targetY;
                targetX = tileX + dirX[moveDir];
                targetY = tileY + dirY[moveDir];
            }
        }
        level.grid.setBitsAt(fixedX, fixedY, (byte)8);
    }

    public final void paintLayer(TileMap tilemap) {
        if(!hidden && tilemap.isTileVisible(fixedX, fixedY))
            tilemap.drawTile(64 + (facing - 1) * 4 + animTime / 150, fixedX, fixedY);
    }

    public final void update(Level level) {
        // Death needs the dispatch timer expired and bits 6 set at the walker's position. It
        // starts the level exit.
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
