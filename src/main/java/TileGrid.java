/**
 * Stores a map as one int per tile plus a half-tile occupancy grid. Each int keeps the tile kind
 * in its low 7 bits and three overlay slots z = 0, 1, 2 at shifts 7, 15 and 23, each a 7-bit index
 * with a present bit at 14, 22 or 30. dispatch fills slot 0 from each tile and its wall
 * neighbours, updateTile and updateNeighbors recompute it after changes, and drawLayer draws slot
 * 2 in the back pass and slots 0 and 1 otherwise. step eases scrollOffset toward bitWidth for the
 * renderer.
 */
public final class TileGrid extends MapObject {

    private static final int MAX_TILE_MASK = 0x7F;
    /**
     * ANIMATED, ANIM_RENDER_MASK and BACK_RENDER_MASK are the present bits of slots 1, 2 and 0.
     */
    private static final int ANIMATED = 1 << 22;
    private static final int ANIM_RENDER_MASK = 1 << 30;
    private static final int BACK_RENDER_MASK = 1 << 14;

    private int[] tiles;
    private int tileCount;
    private int scrollOffset;
    private int bitWidth;
    private int cols;
    private int rows;
    private int bitCount;
    private int bitCols;
    private int bitRows;
    private int[] bits;
	
    /**
     * Open tiles have bits 2 and 3 clear; walls have bit 3 set, which includes the 8 that getTile
     * returns outside the map.
     */
    private static boolean isOpen(int tile) {
        return (tile & 0xc) == 0;
    }

    private static boolean isWall(int tile) {
        return (tile & 8) != 0;
    }

    public static final boolean isPassable(int cell) {
        return cell == 0 || cell == 2;
    }

    public static final boolean isTile(int cell) {
        return cell != 0;
    }

    public static final boolean isWalkable(int cell) {
        return (cell == 0) || ((cell & 1) != 0);
    }

    public static final boolean isEmpty(int cell) {
        return cell == 0;
    }

    /**
     * Cells off the grid read as clear. Cell n starts at bit 4n, eight cells to an int: cell 9
     * gives idx 36, word 1, shift 4.
     */
    private boolean hasBits(int x, int y, byte mask) {
        if (x < 0 || y < 0 || x >= bitCols || y >= bitRows) {
            return false;
        } else {
            // each cell occupies four bits
            int idx = (x + y * bitCols) << 2;
            return ((bits[idx >> 5] >> (idx & 31)) & mask) != 0;
        }
    }

    /**
     * Only ORs bits in, so they stay until clearBits; value must fit in 4 bits to stay inside its
     * own cell.
     */
    public final void setBits(int x, int y, byte value) {
        if (!(x < 0 || y < 0 || x >= bitCols || y >= bitRows)) {
            int idx = (x + y * bitCols) << 2;
            bits[idx >> 5] |= (value << (idx & 31));
        }
    }

    /**
     * Positions are fixed-point with 1 << 16 per tile and 1 << 15 per grid cell, rounded to the
     * nearest cell before marking the 2×2 block: x = 3 << 16 gives (196608 + 16384) >> 15 = 6.
     */
    public final void setBitsAt(int x, int y, byte value) {
        x = (x + 16384) >> 15;
        y = (y + 16384) >> 15;
        setBits(x, y, value);
        setBits(x + 1, y, value);
        setBits(x, y + 1, value);
        setBits(x + 1, y + 1, value);
    }

    /**
     * b true asks for any of the 2×2 block and false for all four; a cell off the grid counts as
     * clear, so a block at the edge never passes with b false.
     */
    public final boolean testBits(int x, int y, byte value, boolean b) {
        if (b) {
            return hasBits(x, y, value)
                    || hasBits(x + 1, y, value)
                    || hasBits(x, y + 1, value)
                    || hasBits(x + 1, y + 1, value);
        } else {
            return hasBits(x, y, value)
                    && hasBits(x + 1, y, value)
                    && hasBits(x, y + 1, value)
                    && hasBits(x + 1, y + 1, value);
        }
    }

    public final boolean testBitsAt(int x, int y, byte value, boolean b) {
        return testBits(
                (x + 16384) >> 15,
                (y + 16384) >> 15,
                value, b);
    }

    public final void clearBits() {
        for (int i = 0; i < bitCount; i++) {
            bits[i] = 0;
        }
    }

    /**
     * Outside the map returns 8, a wall kind; inside, overlay bits are masked off.
     */
    public final int getTile(int x, int y) {
        if (x < 0 || y < 0 || x >= cols || y >= rows) {
            return 8;
        }
        return tiles[x + y * cols] & MAX_TILE_MASK;
    }

    /**
     * Replaces only the kind bits, keeping the overlays; there is no bounds check, and tile must
     * fit in 7 bits.
     */
    public final void setTile(int x, int y, int tile) {
        x += y * cols;
        tiles[x] = (tiles[x] & ~MAX_TILE_MASK) | tile;
    }

    /**
     * Slot z starts at bit 8z + 7: the old index is cleared and pos stored with 0x80 as its
     * present bit, so z = 1 puts pos in bits 15–21 and sets bit 22.
     */
    public final void setTileOverlay(int x, int y, int z, int pos) {
        x += y * cols;
        int tile = z * 8 + 7;
        tiles[x] &= ~(MAX_TILE_MASK << tile);
        tiles[x] |= ((pos | 0x80) << tile);
    }

    public final void clearOverlay(int x, int y, int z) {
        x += y * cols;
        tiles[x] &= ~(0x80 << (7 + (8 * z)));
    }

    public final boolean hasOverlay(int x, int y, int z) {
        x += y * cols;
        return (tiles[x] & (1 << (14 + 8 * z))) != 0;
    }

    /**
     * Slot 0 of a tile depends on the walls left, above and above-left of it, so after (x, y)
     * changes the tiles right, below and below-right are recomputed.
     */
    public final void updateNeighbors(int x, int y) {
        boolean nextX = (x < cols - 1);
        boolean nextY = (y < rows - 1);
        if (nextX) {
            updateTile(x + 1, y);
        }
        if (nextY) {
            updateTile(x, y + 1);
        }
        if (nextX && nextY) {
            updateTile(x + 1, y + 1);
        }
    }

    public final void updateTile(int x, int y) {
        if (isOpen(getTile(x, y))) {
            setTileOverlay(x, y, 0, computeEdgeBits(x, y));
        }
    }

    /**
     * Builds a mask from walls at left (1), above-left (2) and above (4), reading tiles directly
     * so the map edge counts as open, then maps it: left gives 2, above-left alone 1, above 3,
     * left with above 4, none 0. Walls left and above give mask 5, hence 4.
     */
    private int computeEdgeBits(int x, int y) {
        byte edges = 0;

        if (x != 0 && isWall(tiles[x + y * cols - 1] & MAX_TILE_MASK)) {
            edges = 1;
        }
        if (x != 0 && y > 0 && isWall(tiles[x + (y - 1) * cols - 1] & MAX_TILE_MASK)) {
            edges |= 2;
        }
        if (y > 0 && isWall(tiles[x + (y - 1) * cols] & MAX_TILE_MASK)) {
            edges |= 4;
        }
        int result = 0;
        switch (edges) {
            case 1:
            case 3:
                result += 2;
                break;
            case 2:
                result++;
                break;
            case 4:
            case 6:
                result += 3;
                break;
            case 5:
            case 7:
                result += 4;
                break;
        }
        return result;
    }

    public TileGrid(int x, int y) {
        tileCount = x * y;
        tiles = new int[tileCount];
        for (int i = 0; i < tileCount; i++) {
            tiles[i] = 0;
        }
        cols = x;
        rows = y;
        bitCols = x * 2;
        bitRows = y * 2;
        bitCount = (bitCols * bitRows + 7) / 8;
        bits = new int[bitCount];
        clearBits();
        scrollOffset = 0;
        bitWidth = 524288;
    }

    /**
     * Unlike MapObject.dispatch it adds nothing to the level's lists; used and row track the
     * column and row without dividing. It ORs into slot 0, so the slot must still be empty; kind 8
     * gets 9 when the tile below, not yet visited, is a bare 8.
     */
    public final void dispatch(Level level) {
        int used = 0;
        int row = 0;
        for (int i = 0; i < tileCount; i++) {
            int tile;
            if (isOpen(tile = tiles[i])) {
                tiles[i] |= (computeEdgeBits(used, row) | 0x80) << 7;
            } else {
                switch (tile) {
                    case 72:
                        tiles[i] |= (7 | 0x80) << 7;
                        break;
                    case 56:
                        tiles[i] |= (6 | 0x80) << 7;
                        break;
                    case 40:
                        tiles[i] |= (5 | 0x80) << 7;
                        break;

                    case 8:
                        if (i + cols < tileCount && tiles[i + cols] == 8) {
                            tiles[i] |= (9 | 0x80) << 7;
                            break;
                        }
                        tiles[i] |= (8 | 0x80) << 7;
                        break;
                    case 24:
                        tiles[i] |= (10 | 0x80) << 7;
                        break;
                }
            }
            if (++used == cols) {
                used = 0;
                row++;

            }
        }
    }

    /**
     * Moves scrollOffset toward bitWidth, or toward 0 once the level is exiting, by 1048 per ms
     * without overshooting; deltaTime 20 moves 20960, so the part above bit 16 changes about every
     * third frame, and only then are a redraw and the renderer update requested.
     */
    public final void step(int deltaTime, Level level) {
        TileMap renderer = level.renderer;
        if (level.exiting) {
            bitWidth = 0;
        }
        int scroll = scrollOffset;
        if (scrollOffset != bitWidth) {
            if (bitWidth > scrollOffset) {
                if ((scroll = scrollOffset + 1048 * deltaTime) >= bitWidth) {
                    scroll = bitWidth;
                }
            } else if ((scroll = scrollOffset - 1048 * deltaTime) <= bitWidth) {
                scroll = bitWidth;
            }
        }
        if ((scroll >> 16) != (scrollOffset >> 16)) {
            level.requestRedraw();
            renderer.setStatusBarHeight(scroll);
        }

        scrollOffset = scroll;
    }

    /**
     * Bit x of visibleBits[y] marks column x, one long per row; tiles are drawn at x << 16, y <<
     * 16.
     */
    public final void drawLayer(TileMap renderer, boolean back) {
        long[] rows2 = renderer.visibleBits;
        for (int y = 0; y < rows; y++) {
            if (rows2[y] != 0) {
                int ypos = y << 16;
                long bit = 1;
                int firstRow = y * cols;
                for (int x = 0; x < cols; x++) {
                    if ((rows2[y] & bit) != 0) {
                        int cell = tiles[firstRow + x];
                        if (back) {
                            if ((cell & TileGrid.ANIM_RENDER_MASK) != 0) {
                                renderer.drawTile(cell >> 23 & MAX_TILE_MASK, x << 16, ypos);
                            }
                        } else {
                            if ((cell & TileGrid.BACK_RENDER_MASK) != 0) {
                                renderer.drawTile(cell >> 7 & MAX_TILE_MASK, x << 16, ypos);
                            }
                            if ((cell & TileGrid.ANIMATED) != 0) {
                                renderer.drawTile(cell >> 15 & MAX_TILE_MASK, x << 16, ypos);
                            }
                        }
                    }
                    bit <<= 1;
                }
            }
        }
    }
}
