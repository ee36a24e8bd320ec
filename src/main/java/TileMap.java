/*
 * Keeps an off-screen ring buffer of map tiles and copies it to the canvas, along with an opening
 * transition (sliding colour bands, a spotlight clip and a zoom window), a status bar and a pause
 * panel. Positions are 16.16 fixed point, where 65536 is one 16-pixel tile. Each map row is a long
 * bitmask: one set records which tiles are in the buffer, another which need drawing this frame.
 * reset sets busy so paint skips; scrollTo moves the buffer window and marks tiles that scrolled
 * in; setTileVisible and setBitsAtFixed mark more tiles; fireListeners has the grid, entities and
 * player paint through drawTile; requestRepaint clears busy and repaints. initMap must run before
 * any of these.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Strip of 4-pixel digit glyphs, with digit d at source x 4*d, followed by a one-pixel glyph
     * at x 40 and two icons; drawHud shows one glyph at a time by clipping.
     */
    private Image hudImage;
    public Image cacheImage;
    private Image blocksImage;
    private Image charsImage;
    /**
     * Ring buffer of visibleTilesX by visibleTilesY tiles; drawTile paints into it through
     * tileGraphics, and paint copies it to the screen in up to four pieces.
     */
    private Image tileBuffer;
    private Graphics tileGraphics;
    private int fixedWidth;
    private int fixedHeight;
    /**
     * Pixel size of the map area: it starts as the canvas size and shrinks to the map's own size
     * on an axis too small to scroll, or by the status bar height.
     */
    private int viewHeight;
    private int viewWidth;
    /**
     * The same sizes in fixed units, 4096 per pixel.
     */
    private int viewWidthFixed;
    private int viewHeightFixed;
    /**
     * Tiles per buffer axis: enough to cover the view plus one spare on each side, never more than
     * the map has.
     */
    private int visibleTilesY;
    private int visibleTilesX;
    /**
     * Fixed-point distance from the buffer's first tile to the scroll position; paint shifts the
     * buffer left or up by it.
     */
    private int subOffsetX;
    private int subOffsetY;
    private int lastScrollX;
    private int lastScrollY;
    /**
     * Map tile at the buffer window's logical first column and row; -1 makes the next scrollTo
     * rebuild the whole buffer.
     */
    private int originX;
    private int originY;
    /**
     * Buffer column and row that currently hold originX and originY, rotated modulo the tile count
     * as the window moves so tiles already drawn stay in place.
     */
    private int wrapX;
    private int wrapY;
    /**
     * Screen position of the map area; nonzero when an axis is centred because the map is smaller
     * than the screen.
     */
    private int screenOffsetX;
    private int screenOffsetY;
    private int statusBarHeight;
    /**
     * Widths of black bars where the view reaches the 8-pixel padding past a map edge; scrollTo
     * recomputes them on every call that isn't skipped.
     */
    private int marginLeft;
    private int marginRight;
    private int marginTop;
    private int marginBottom;
    private boolean borderDirty;
    private boolean layoutDirty;
    /**
     * Last fixed-point target passed to scrollTo, used to skip repeated calls.
     */
    private int lastTileX;
    private int lastTileY;
    /**
     * Screen pixel position of the scroll target; the zoom window and the spotlight are centred on
     * it.
     */
    private int targetX;
    private int targetY;
    private boolean scrollableX;
    private boolean scrollableY;
    private int mapWidth;
    private int mapHeight;
    private boolean needsRepaint = false;
    private boolean fullRedraw = true;
    /**
     * Set by reset and cleared by requestRepaint; paint reads all three flags inside the lock and
     * does nothing while busy is set or ready is not.
     */
    private volatile boolean busy = false;
    private volatile boolean ready = false;
    private volatile boolean disposed = false;
    /**
     * Per map row, bit c set means column c must be drawn this frame; bits are only added where
     * tileMasks also has them, so only tiles inside the buffer get marked.
     */
    public long[] visibleBits;
    /**
     * Per map row, bits for the columns currently held in the buffer window.
     */
    private long[] tileMasks;
    private GameScreen canvas;
    private Level host;
    /**
     * What drawHud last showed, so a call without force redraws or erases only the glyphs that
     * changed.
     */
    private boolean prevLeadingShown = false;
    private boolean prevMiddleShown = false;
    private int prevDigitA = 0;
    private int prevDigitB = 0;
    private boolean prevTrailingShown = false;
    private int prevDigitC = 0;
    private int prevDigitD = 0;
    private boolean prevTimeShown = false;
    private int prevMinutes = 0;
    private int prevTensSeconds = 0;
    private int prevOnesSeconds = 0;
    private int prevTenthsSeconds = 0;
    /**
     * Largest number of minute digits painted so far; the timer keeps painting or blanking that
     * many positions, so a shorter number leaves no old digit behind.
     */
    private int digitSlots = 1;
    /**
     * 16.16 factor: 65536 leaves the map undrawn, values between 0 and 65536 open a window around
     * the target, and 0 or less shows the full view with its borders.
     */
    public int zoomScale = 65536;
    /**
     * Progress of the opening effect in 16.16 units: below 65536 the spotlight clip is applied and
     * repaints are forced; above 56797 tiles are drawn and marks are cleared.
     */
    public int transition = 0;

    /**
     * Read in groups of five from stepIndex: entries +3 and +4 are the spotlight width and height
     * in pixels, and entry +5 is the transition value at which stepIndex moves to the next group.
     * The last threshold, 131072, is above any transition that reaches applyClip, so stepIndex
     * stops at 10.
     */
    private static final int[] stepTable = new int[]{0, 0, 0, 37, 67, 26214, 0, 67, 31, 28, 48059, 0, 95, 16, 13, 131072};
    private int stepIndex = 0;

    /**
     * Cubic coefficients set by computeOffsets; topY through centerY drive the drop from above the
     * screen to its centre, and the rest drive the move from the centre to the target.
     */
    private int topY;
    private int rangeY;
    private int negSlopeY;
    private int slopeY;
    private int centerX;
    private int centerY;
    private int rangeX;
    private int rangeY2;
    private int slopeX;
    private int slopeY2;
    private int zeroX;
    private int zeroY;
    /**
     * Target screen position the coefficients were last computed for; -1 means none yet.
     */
    private int lastScreenX = -1;

    private int lastScreenY = -1;

    /**
     * Only stores the two references; initMap must run before painting.
     */
    public TileMap(GameScreen canvas, Level host) {
        this.canvas = canvas;
        this.host = host;
    }

    /**
     * Drops the images, the buffer and both bitmask arrays; initMap reallocates the arrays, and
     * loadImages reloads any image left null.
     */
    public final void release() {
        System.gc();
        this.hudImage = null;
        this.cacheImage = null;
        this.blocksImage = null;
        this.charsImage = null;
        this.tileBuffer = null;
        this.visibleBits = null;
        this.tileGraphics = null;
        this.tileMasks = null;
    }

    public final void initMap(int mapCols, int mapRows) {
        // Resets the transition, the zoom and the HUD caches, so a new level starts its transition
        // from the beginning and gets a full HUD.
        this.transition = 0;
        this.zoomScale = 65536;
        this.prevLeadingShown = false;
        this.prevMiddleShown = false;
        this.prevDigitA = 0;
        this.prevDigitB = 0;
        this.prevTrailingShown = false;
        this.prevDigitC = 0;
        this.prevDigitD = 0;
        this.prevTimeShown = false;
        this.prevMinutes = 0;
        this.prevTensSeconds = 0;
        this.prevOnesSeconds = 0;
        this.prevTenthsSeconds = 0;
        this.digitSlots = 1;
        this.stepIndex = 0;
        this.lastScreenX = -1;
        this.lastScreenY = -1;

        this.mapWidth = mapCols;
        this.mapHeight = mapRows;
        this.fixedWidth = mapCols * 65536;
        this.fixedHeight = mapRows * 65536;

        // Each map row is a single long bitmask, so a map wider than 64 columns cannot be
        // represented.
        if (mapCols > 64) {
            throw new Error("Level too big");
        }

        this.visibleBits = new long[mapRows];
        this.tileMasks = new long[mapRows];

        loadImages();

        this.viewWidth = this.canvas.width;
        this.viewHeight = this.canvas.height;

        int screenWidth = this.viewWidth;
        int screenHeight = this.viewHeight;

        // toFixedWidth gives 4096 units per pixel, so a 128-pixel canvas is 524288, eight tiles.
        this.viewWidthFixed = toFixedWidth(this.viewWidth);
        this.viewHeightFixed = toFixedHeight(this.viewHeight);
        this.scrollableX = true;
        this.scrollableY = true;
        // Tiles needed to cover the view, rounded up, plus one spare per side: a 128-pixel view
        // gives 8 + 2 = 10.
        this.visibleTilesX = ((this.viewWidth + 16 - 1) / 16) + 2;
        this.visibleTilesY = ((this.viewHeight + 16 - 1) / 16) + 2;

        if (this.visibleTilesX > mapCols) {
            this.visibleTilesX = mapCols;
        }
        if (this.visibleTilesY > mapRows) {
            this.visibleTilesY = mapRows;
        }

        // Both terms are the canvas size here, so these start at 0; the branches below add any
        // centring.
        this.screenOffsetX = (screenWidth - this.viewWidth) / 2;
        this.screenOffsetY = (screenHeight - this.viewHeight) / 2;

        // An axis stops scrolling when the map plus one tile of padding fits. With 5 columns on
        // 128 pixels, 96 <= 128, so the 80-pixel map is centred at offset 24 and viewWidth becomes
        // 80.
        if ((mapCols * 16) + 16 <= this.viewWidth) {
            this.scrollableX = false;
            this.screenOffsetX += (this.viewWidth - (mapCols * 16)) / 2;
            this.viewWidth = mapCols * 16;
        }

        if ((mapRows * 16) + 16 <= this.viewHeight) {
            this.scrollableY = false;
            this.screenOffsetY += (this.viewHeight - (mapRows * 16)) / 2;
            this.viewHeight = mapRows * 16;
        }

        this.statusBarHeight = 0;
        this.marginLeft = 0;
        this.marginRight = 0;
        this.marginTop = 0;
        this.marginBottom = 0;
        // -1 makes the first scrollTo rebuild the buffer and mark every buffered tile.
        this.originX = -1;
        this.originY = -1;
        this.fullRedraw = true;
        this.borderDirty = true;
        this.layoutDirty = true;

        createBuffer();

        // ready is set under the same lock paint reads it with, and only after the buffer exists.
        synchronized (this) {
            this.ready = true;
        }
    }

    public final void createBuffer() {
        freeBuffer();
        // Image.createImage rejects a zero size, so a zero count is raised to one.
        if (this.visibleTilesX == 0) {
            this.visibleTilesX = 1;
        }
        if (this.visibleTilesY == 0) {
            this.visibleTilesY = 1;
        }
        this.tileBuffer = Image.createImage(this.visibleTilesX * 16, this.visibleTilesY * 16);
        this.tileGraphics = this.tileBuffer.getGraphics();
    }

    public final void freeBuffer() {
        this.tileBuffer = null;
        this.tileGraphics = null;
        this.cacheImage = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Returns the canvas size, not viewWidth, which may have been narrowed to the map.
     */
    public final int getViewWidth() {
        return this.canvas.width;
    }

    public final int getViewHeight() {
        return this.canvas.height;
    }

    /**
     * Fixed units to pixels, rounding down: 0x18000, one and a half tiles, gives 24.
     */
    private static final int toPixelX(int fixed) {
        return (fixed * 16) >> 16;
    }

    /**
     * Rounds up instead: 1 unit gives 1 pixel, and 0x8000 gives 8.
     */
    private static final int ceilPixelX(int fixed) {
        return ((fixed * 16) + 65535) >> 16;
    }

    private static final int toPixelY(int fixed) {
        return (fixed * 16) >> 16;
    }

    private static final int ceilPixelY(int fixed) {
        return ((fixed * 16) + 65535) >> 16;
    }

    private static final int toFixedWidth(int pixels) {
        return (pixels << 16) / 16;
    }

    private static final int toFixedHeight(int pixels) {
        return (pixels << 16) / 16;
    }

    /**
     * The threshold is on the same scale where 65536 ends the transition; past it fireListeners
     * draws tiles and reset clears marks.
     */
    private final boolean isTransitionDone() {
        if (this.transition > 56797) {
            return true;
        }
        return false;
    }

    // Cubic curve coefficients for the opening/closing spotlight path
    private void computeOffsets() {
        // Phase one starts half the first spotlight height above the top (stepTable[4] is that
        // height), at the horizontal centre; its coefficients sum so the curve ends at centerY. In
        // phase two, rangeX and rangeY2 are chosen so the four terms sum to the target position.
        // The middle control points lie 80 percent of the way from the centre to the target.
        int vw = getViewWidth();
        int vh = getViewHeight();

        topY = FixedMath.toFixed((-stepTable[4]) / 2);

        centerX = FixedMath.toFixed(vw / 2);
        slopeY = 3 * (FixedMath.toFixed((vh * 2) / 6) - topY);
        negSlopeY = -slopeY;

        centerY = FixedMath.toFixed(vh / 2);
        rangeY = centerY - topY;
        zeroX = 0;
        zeroY = 3 * (FixedMath.toFixed((vh * 2) / 3) - centerY);

        slopeX = 3 * (FixedMath.toFixed((vw + (8 * lastScreenX)) / 10) - centerX);
        slopeY2 = 3 * (FixedMath.toFixed((vh + (8 * lastScreenY)) / 10) - centerY) - zeroY;
        rangeX = FixedMath.toFixed(lastScreenX) - centerX - slopeX - zeroX;
        rangeY2 = FixedMath.toFixed(lastScreenY) - centerY - slopeY2 - zeroY;
    }

    private void drawBackground(Graphics g) {
        // While transition is below 52428, a stack of 16 colour bands slides up from the bottom,
        // travelling twice the screen height over that range; after it the screen is plain black.
        if (transition < 52428) {
            int vh = getViewHeight();
            int vw = getViewWidth();

            // by is the top of the band stack: vh at transition 0 and 0 at 26214, where 16 bands
            // of 8 exactly fill a 128-pixel screen. At 0 the first band's fill from 0 to by+step
            // already covers the whole screen.
            int by = vh - transition * vh * 2 / 52428;
            int step = vh / 16;
            for (int c = 15; c >= 0; c--) {
                int p1;
                if ((p1 = by + step) >= 0) {
                    // The first band also fills everything above itself, so no area above the
                    // stack is left unpainted.
                    if (c == 15) {
                        g.setColor(0x7878B4);
                        g.fillRect(0, 0, vw, p1);
                    } else {
                        // Band c gets red and green 8*c and blue 12*c, so c=14 is 0x7070A8 and c=0
                        // is black, darkening downward.
                        g.setColor((8 * c) << 16 | (8 * c) << 8 | c * 12);
                        g.fillRect(0, by, vw, step);
                    }
                }
                by = p1;
                if (p1 >= vh) break;
            }
            // Whatever lies below the last band is filled black.
            if (by < vh) {
                g.setColor(0);
                g.fillRect(0, by, vw, vh - by);
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, getViewWidth(), getViewHeight());
        }
    }

    private void applyClip(Graphics g) {
        // Coefficients are recomputed only when the target's screen position changed.
        if (targetX != lastScreenX || targetY != lastScreenY) {
            lastScreenX = targetX;
            lastScreenY = targetY;
            computeOffsets();
        }

        // Advances at most one group per call; a larger jump in transition catches up over later
        // frames.
        if (transition >= stepTable[stepIndex + 5]) {
            stepIndex += 5;
        }
        int px = 0;
        int py = 0;

        // In the first half, lt runs from 0 to 65536 as transition goes from 0 to 32768, for the
        // drop to the centre; the second half reuses the same range of lt for the move toward the
        // target.
        if (transition < 32768) {
            int lt = transition * 2;
            px = centerX;
            py = topY + FixedMath.mulFixed(FixedMath.mulFixed(FixedMath.mulFixed(rangeY, lt) + negSlopeY, lt) + slopeY, lt);
        } else {
            int lt = (transition - 32768) * 2;
            px = centerX + FixedMath.mulFixed(FixedMath.mulFixed(FixedMath.mulFixed(rangeX, lt) + slopeX, lt) + zeroX, lt);
            py = centerY + FixedMath.mulFixed(FixedMath.mulFixed(FixedMath.mulFixed(rangeY2, lt) + slopeY2, lt) + zeroY, lt);
        }

        int stepX = stepTable[stepIndex + 3];
        int stepY = stepTable[stepIndex + 4];

        // The clip rectangle is centred on the curve point.
        g.setClip(FixedMath.toInt(px) - stepX / 2, FixedMath.toInt(py) - stepY / 2 + 0, stepX, stepY);
    }

    private void drawHud(Graphics g, boolean force) {
        // When blinkPhase is true every element is shown. When it is false, the rabbit icon hides
        // at zero rabbits, the rabbit count hides at zero or right after justTookRabbit, and the
        // coin count and timer hide right after justTookCoin, so they flash as blinkPhase
        // alternates.
        boolean blink = host.blinkPhase;

        Walker player = host.player;
        int rabbitsV = player.rabbitsLeft;
        boolean rabbitBlink = player.justTookRabbit();
        int coinsV = player.coins;
        boolean coinBlink = player.justTookCoin();
        int timeMs = player.getScore();

        int vh = getViewHeight();
        int vw = getViewWidth();
        int hudY = vh - statusBarHeight;

        boolean dLeading = (rabbitsV > 0) || blink;
        boolean dMiddle = ((rabbitsV > 0) && !rabbitBlink) || blink;
        // Two digits each, taken modulo 10, so 123 shows as 23.
        int rabbits01 = rabbitsV % 10;
        int rabbits10 = rabbitsV / 10 % 10;
        boolean dTrailing = !coinBlink || blink;
        int coins01 = coinsV % 10;
        int coins10 = coinsV / 10 % 10;
        boolean dTimer = !coinBlink || blink;
        // From milliseconds: 754300 gives 12 minutes, seconds digits 3 and 4, and 3 tenths.
        int timeMinutes = timeMs / 60000;
        int timeSec10 = timeMs / 1000 % 60 / 10;
        int timeSec01 = timeMs / 1000 % 10;
        int timeSec001 = timeMs / 100 % 10;

        // A forced call clears the bar to black, draws a white top line and redraws every glyph;
        // without force, only glyphs whose value or visibility changed are drawn or erased.
        if (force) {
            g.setClip(0, hudY, vw, statusBarHeight);
            g.setColor(0);
            g.fillRect(0, hudY, vw, statusBarHeight);
            g.setColor(0x00FFFFFF);
            g.drawLine(0, hudY, vw - 1, hudY);
        }

        // Black, for the erase fills below.
        g.setColor(0);

        if (dLeading) {
            if (force || !prevLeadingShown) {
                g.setClip(1, hudY + 2, 5, 6);
                // Drawn at -40 so that source columns 41 to 45 of the strip show through the
                // 5-pixel clip.
                g.drawImage(hudImage, -40, hudY + 2, Graphics.LEFT | Graphics.TOP);
            }
        } else if (!force && prevLeadingShown) {
            g.setClip(0, hudY, vw, statusBarHeight);
            g.fillRect(1, hudY + 2, 5, 6);
        }

        if (dMiddle) {
            if (force || !prevMiddleShown || prevDigitB != rabbits10) {
                g.setClip(7, hudY + 2, 4, 6);
                // Digit d sits at source x 4*d, so drawing at the slot's x minus 4*d puts it
                // inside the 4-pixel clip.
                g.drawImage(hudImage, 7 - rabbits10 * 4, hudY + 2, Graphics.LEFT | Graphics.TOP);
            }
            if (force || !prevMiddleShown || prevDigitA != rabbits01) {
                g.setClip(12, hudY + 2, 4, 6);
                g.drawImage(hudImage, 12 - rabbits01 * 4, hudY + 2, Graphics.LEFT | Graphics.TOP);
            }
        } else if (!force && prevMiddleShown) {
            g.setClip(0, hudY, vw, statusBarHeight);
            g.fillRect(7, hudY + 2, 9, 6);
        }

        if (force) {
            g.setClip(18, hudY + 2, 5, 6);
            // Source columns 46 to 50 show through this clip: a fixed glyph between the two
            // counters.
            g.drawImage(hudImage, -(7 * 4), hudY + 2, Graphics.LEFT | Graphics.TOP);
        }

        if (dTrailing) {
            if (force || !prevTrailingShown || prevDigitD != coins10) {
                g.setClip(24, hudY + 2, 4, 6);
                g.drawImage(hudImage, 24 - coins10 * 4, hudY + 2, Graphics.LEFT | Graphics.TOP);
            }
            if (force || !prevTrailingShown || prevDigitC != coins01) {
                g.setClip(29, hudY + 2, 4, 6);
                g.drawImage(hudImage, 29 - coins01 * 4, hudY + 2, Graphics.LEFT | Graphics.TOP);
            }
        } else if (!force && prevTrailingShown) {
            g.setClip(0, hudY, vw, statusBarHeight);
            g.fillRect(24, hudY + 2, 9, 6);
        }

        if (dTimer) {
            if (force || !prevTimeShown || prevMinutes != timeMinutes) {
                // Minutes are right-aligned, with the last digit at vw-24 and each further digit 5
                // pixels to the left. With digitSlots 2 and 5 minutes, the loop paints 5, then
                // blanks the position at vw-29.
                int digitsPainted = 0;
                int p1 = timeMinutes;
                while (true) {
                    if (p1 > 0 || digitsPainted == 0) {
                        g.setClip(vw - 24 - 5 * digitsPainted, hudY + 2, 4, 6);
                        int value = p1 % 10;
                        g.drawImage(hudImage, vw - 24 - 5 * digitsPainted - value * 4, hudY + 2, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.setClip(0, hudY, vw, statusBarHeight);
                        g.fillRect(vw - 24 - 5 * digitsPainted, hudY + 2, 4, 6);
                    }
                    p1 /= 10;
                    digitsPainted++;
                    if (p1 <= 0 && digitsPainted >= digitSlots) break;
                }
                if (digitsPainted > digitSlots) {
                    digitSlots = digitsPainted;
                }
            }

            if (force || !prevTimeShown) {
                // Source column 40 is a one-pixel glyph, drawn after the minutes and again before
                // the tenths.
                g.setClip(vw - 19, hudY + 2, 1, 6);
                g.drawImage(hudImage, (vw - 19) - 40, hudY + 2, Graphics.LEFT | Graphics.TOP);
                g.setClip(vw - 7, hudY + 2, 1, 6);
                g.drawImage(hudImage, (vw - 7) - 40, hudY + 2, Graphics.LEFT | Graphics.TOP);
            }
            if (force || !prevTimeShown || prevTensSeconds != timeSec10) {
                g.setClip(vw - 17, hudY + 2, 4, 6);
                g.drawImage(hudImage, (vw - 17) - timeSec10 * 4, hudY + 2, Graphics.LEFT | Graphics.TOP);
            }
            if (force || !prevTimeShown || prevOnesSeconds != timeSec01) {
                g.setClip(vw - 12, hudY + 2, 4, 6);
                g.drawImage(hudImage, (vw - 12) - timeSec01 * 4, hudY + 2, Graphics.LEFT | Graphics.TOP);
            }
            if (force || !prevTimeShown || prevTenthsSeconds != timeSec001) {
                g.setClip(vw - 5, hudY + 2, 4, 6);
                g.drawImage(hudImage, (vw - 5) - timeSec001 * 4, hudY + 2, Graphics.LEFT | Graphics.TOP);
            }
        } else if (!force && prevTimeShown) {
            g.setClip(0, hudY, vw, statusBarHeight);
            // Erases from the leftmost minute slot to vw-1, covering every timer glyph.
            g.fillRect((vw - 19) - 5 * digitSlots, hudY + 2, digitSlots * 5 + 18, 6);
        }

        // Kept for comparison on the next call without force.
        prevLeadingShown = dLeading;
        prevMiddleShown = dMiddle;
        prevDigitA = rabbits01;
        prevDigitB = rabbits10;
        prevTrailingShown = dTrailing;
        prevDigitC = coins01;
        prevDigitD = coins10;
        prevTimeShown = dTimer;
        prevMinutes = timeMinutes;
        prevTensSeconds = timeSec10;
        prevOnesSeconds = timeSec01;
        prevTenthsSeconds = timeSec001;
    }

    public final void paint(Graphics g) {
        // Painting is limited to the top-left 128 by 128 pixels.
        g.setClip(0, 0, 128, 128);

        // The background is redrawn every frame while any zoom is active; otherwise only once
        // after fullRedraw is set.
        boolean redrawBg = this.fullRedraw || (this.zoomScale > 0);
        synchronized (this) {
            // Returning here also skips the spotlight, the HUD and the panel.
            if (this.disposed || !this.ready || this.busy) {
                return;
            }


            if (redrawBg) {
                this.fullRedraw = false;
                drawBackground(g);
            }

            int viewW = this.viewWidth - this.marginLeft - this.marginRight;
            int viewH = this.viewHeight - this.marginTop - this.marginBottom;

            // Between 0 and 65536 the clip is a window that grows from the target point to the
            // whole view as zoomScale falls. With a 128-pixel view, the target at 64 and no
            // margins, 32768 gives columns 32 to 96.
            if (zoomScale > 0) {
                if (this.zoomScale < 65536) {
                    int newOx = ((this.targetX - screenOffsetX - this.marginLeft) * zoomScale / 65536) + this.marginLeft;
                    int newOy = ((this.targetY - screenOffsetY - this.marginTop) * zoomScale / 65536) + this.marginTop;
                    int newVwidth = viewW * zoomScale / 65536;
                    int newVheight = viewH * zoomScale / 65536;

                    g.setClip(this.screenOffsetX + newOx, this.screenOffsetY + newOy, viewW - newVwidth, viewH - newVheight);
                }
            } else {
                // With no zoom, the black border bars are repainted only when the margins may have
                // changed or the background was redrawn; they stop above the status bar.
                if (this.borderDirty || redrawBg) {
                    this.borderDirty = false;
                    if (this.marginLeft > 0) {
                        g.setColor(0);
                        g.fillRect(0, 0, this.marginLeft, getViewHeight() - statusBarHeight);
                    }
                    if (this.marginRight > 0) {
                        g.setColor(0);
                        g.fillRect(getViewWidth() - this.marginRight, 0, this.marginRight, getViewHeight() - statusBarHeight);
                    }
                    if (this.marginTop > 0) {
                        g.setColor(0);
                        g.fillRect(0, 0, getViewWidth(), this.marginTop);
                    }
                    if (this.marginBottom > 0) {
                        g.setColor(0);
                        g.fillRect(0, getViewHeight() - this.marginBottom - statusBarHeight, getViewWidth(), this.marginBottom);
                    }
                }

                g.setClip(this.screenOffsetX + this.marginLeft, this.screenOffsetY + this.marginTop, viewW, viewH);
            }

            if (zoomScale < 65536) {
                // When only a right or bottom margin exists, the buffer is shifted left or up by
                // it so the map's far edge meets the bar.
                int drawX = this.screenOffsetX + this.marginLeft - (this.marginLeft > 0 ? 0 : this.marginRight);
                int drawY = this.screenOffsetY + this.marginTop - (this.marginTop > 0 ? 0 : this.marginBottom);

                // Buffer column wrapX holds map column originX, so drawing at drawX minus wrapX
                // tiles puts that column at the view's left edge; subOffset then shifts by the
                // part of a tile already scrolled.
                g.drawImage(this.tileBuffer, drawX - this.wrapX * 16 - toPixelX(this.subOffsetX), drawY - this.wrapY * 16 - toPixelY(this.subOffsetY), Graphics.LEFT | Graphics.TOP);

                // Columns before wrapX hold the tiles to the right of the rest, so a second copy
                // places them after: with 10 columns and wrapX 3, buffer column 0 lands 7 tiles
                // right of drawX.
                if (this.wrapX > 0) {
                    g.drawImage(this.tileBuffer, drawX + (this.visibleTilesX - this.wrapX) * 16 - toPixelX(this.subOffsetX), drawY - this.wrapY * 16 - toPixelY(this.subOffsetY), Graphics.LEFT | Graphics.TOP);
                }

                // Rows wrap the same way, and a fourth copy fills the corner when both axes wrap.
                if (this.wrapY > 0) {
                    g.drawImage(this.tileBuffer, drawX - this.wrapX * 16 - toPixelX(this.subOffsetX), drawY + (this.visibleTilesY - this.wrapY) * 16 - toPixelY(this.subOffsetY), Graphics.LEFT | Graphics.TOP);
                    if (this.wrapX > 0) {
                        g.drawImage(this.tileBuffer, drawX + (this.visibleTilesX - this.wrapX) * 16 - toPixelX(this.subOffsetX), drawY + (this.visibleTilesY - this.wrapY) * 16 - toPixelY(this.subOffsetY), Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }

        // The spotlight clip is applied only while the transition runs.
        if (this.transition < 65536) {
            applyClip(g);
        }

        if (this.statusBarHeight > 0) {
            drawHud(g, true);
        }

        if (host.gameOver) {
            String text = LocaleStrings.getString(LocaleStrings.PAUSED);

            // FACE_PROPORTIONAL, STYLE_BOLD, SIZE_MEDIUM.
            Font font = Font.getFont(64, 1, 0);
            // 10 pixels of padding on each side of the text.
            int panelWidth = font.stringWidth(text) + 20;
            int panelHeight = font.getHeight() + 20;

            // Calculate the X and Y coordinates to center the panel on the screen
            int x = (getViewWidth() - panelWidth) / 2;
            int y = (getViewHeight() - panelHeight) / 2;

            g.setClip(x, y, panelWidth, panelHeight);
            g.setFont(font);

            // Draw black background
            g.setColor(0);
            g.fillRect(x, y, panelWidth, panelHeight);

            // Draw white text inside the panel
            g.setColor(0xffffff);
            g.drawString(text, x + 10, y + 10, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void reset() {
        // paint returns early from here until requestRepaint clears busy.
        synchronized (this) {
            this.busy = true;
        }

        // Until the transition passes its threshold the marks are kept, since fireListeners draws
        // nothing yet and those tiles still need drawing.
        if (isTransitionDone()) {
            if (this.cacheImage != null) {
                if (this.transition >= 65536) {
                    this.cacheImage = null;
                }
            }

            // Clears every mark, so only tiles marked again this frame are redrawn.
            for (int i = 0; i < this.mapHeight; i++) {
                this.visibleBits[i] = 0L;
            }
        }
    }

    public final void setBitsAtFixed(int x, int y) { // Fixed, Fixed
        // Marks the tiles a tile-sized area at fixed (x, y) covers: two columns when x has a
        // fraction and isn't in the last column, and the row below as well when y has a fraction,
        // so x = 0x28000 marks columns 2 and 3. There is no bounds check, so x and y must be
        // non-negative and inside the map.
        int posXInt = x >> 16;
        int posYInt = y >> 16;
        long mask0 = 1L;
        if (((x & 0xffff) != 0) && (posXInt < this.mapWidth - 1)) {
            mask0 = 3L;
        }
        mask0 <<= posXInt;
        // Masked with tileMasks, so tiles outside the buffer window are never marked.
        this.visibleBits[posYInt] |= mask0 & this.tileMasks[posYInt];

        if (((y & 0xffff) != 0) && (posYInt < this.mapHeight - 1)) {
            this.visibleBits[posYInt + 1] |= mask0 & this.tileMasks[posYInt + 1];
        }

        this.needsRepaint = true;
    }

    public final void setTileVisible(int col, int row) {
        // Coordinates outside the map are ignored rather than indexing past the arrays.
        if (col < 0 || col >= this.mapWidth || row < 0 || row >= this.mapHeight) return;
        this.visibleBits[row] |= (1L << col) & this.tileMasks[row];

        this.needsRepaint = true;
    }

    public final void setStatusBarHeight(int px) {
        // Takes a fixed-point height: 0x80000 gives 8 pixels.
        this.statusBarHeight = px >> 16;

        updateLayout();
    }

    private void updateLayout() {
        // layoutDirty forces the next scrollTo to recompute, even for an unchanged target.
        this.layoutDirty = true;
        this.scrollableY = true;
        // The map area loses the bar's height, and is centred vertically, as in initMap, if the
        // map then fits.
        this.viewHeight = getViewHeight() - this.statusBarHeight;
        this.viewHeightFixed = toFixedHeight(this.viewHeight);

        this.screenOffsetY = 0;

        if ((this.mapHeight * 16) + 16 <= this.viewHeight) {
            this.scrollableY = false;
            this.screenOffsetY = (this.viewHeight - (this.mapHeight * 16)) / 2;
            this.viewHeight = this.mapHeight * 16;
        }
    }

    public final void scrollTo(int targetX, int targetY) { // Fixed, Fixed
        // Skips the work when the target and layout are unchanged and the buffer has already been
        // set up.
        if (this.originX != -1 && this.originY != -1) {
            if (targetX == this.lastTileX && targetY == this.lastTileY && !this.layoutDirty) {
                return;
            }
        }

        this.layoutDirty = false;
        this.lastTileX = targetX;
        this.lastTileY = targetY;

        int scrollPixelX = 0;
        int scrollPixelY = 0;

        this.marginLeft = 0;
        this.marginRight = 0;
        this.marginTop = 0;
        this.marginBottom = 0;

        if (this.scrollableX) {
            this.borderDirty = true;
            int px = toPixelX(targetX);
            // p1 is the view's left edge in a strip where the map spans pixels 8 to mapWidth*16+8,
            // clamped to that strip. For a 20-column map and a 128-pixel view: target 0 gives p1 0
            // and marginLeft 8; target 320 gives p1 208 and marginRight 8; target 160 gives p1 104
            // and no margins.
            int p1 = Math.min(this.mapWidth * 16 + 16 - this.viewWidth, px + 8 - this.viewWidth / 2);
            p1 = Math.max(0, p1);
            this.marginLeft = Math.max(0, 8 - p1);
            this.marginRight = Math.max(0, (p1 + this.viewWidth) - this.mapWidth * 16 - 8);
            // scrollPixelX is in fixed units: the view's left edge centred on the target, clamped
            // to the map. A target at 10 tiles with an 8-tile view gives 6 tiles.
            if (this.fixedWidth < this.viewWidthFixed) {
                scrollPixelX = 0;
            } else if (targetX < (this.viewWidthFixed / 2)) {
                scrollPixelX = 0;
            } else if (targetX >= (this.fixedWidth - this.viewWidthFixed / 2)) {
                scrollPixelX = this.fixedWidth - this.viewWidthFixed;
            } else {
                scrollPixelX = targetX - this.viewWidthFixed / 2;
            }
        }
        if (this.scrollableY) {
            this.borderDirty = true;
            int py = toPixelY(targetY);
            int p1 = Math.min(this.mapHeight * 16 + 16 - this.viewHeight, py + 8 - this.viewHeight / 2);
            p1 = Math.max(0, p1);
            this.marginTop = Math.max(0, 8 - p1);
            this.marginBottom = Math.max(0, (p1 + this.viewHeight) - this.mapHeight * 16 - 8);
            if (this.fixedHeight < this.viewHeightFixed) {
                scrollPixelY = 0;
            } else if (targetY < (this.viewHeightFixed / 2)) {
                scrollPixelY = 0;
            } else if (targetY >= (this.fixedHeight - this.viewHeightFixed / 2)) {
                scrollPixelY = this.fixedHeight - this.viewHeightFixed;
            } else {
                scrollPixelY = targetY - this.viewHeightFixed / 2;
            }
        }

        // Screen pixel of the target; for the example above, 64.
        this.targetX = this.screenOffsetX + this.marginLeft + toPixelX(targetX - scrollPixelX);
        this.targetY = this.screenOffsetY + this.marginTop + toPixelY(targetY - scrollPixelY);

        boolean forceReset = false;

        int newOriginX = this.originX;
        int newOriginY = this.originY;

        // On a rebuild, the origin is placed so the buffer's spare tiles sit evenly around the
        // view, rounded to the nearest tile: 10 buffer tiles, an 8-tile view and a scroll of 6
        // tiles give origin 5.
        if (this.originX == -1 || this.originY == -1) {
            forceReset = true;
            newOriginX = scrollableX ? (scrollPixelX - ((this.visibleTilesX << 16) - this.viewWidthFixed) / 2 + 32768) >> 16 : 0;
            newOriginY = scrollableY ? (scrollPixelY - ((this.visibleTilesY << 16) - this.viewHeightFixed) / 2 + 32768) >> 16 : 0;
        } else if (scrollableX || scrollableY) {
            if (scrollableX) {
                if (scrollPixelX < this.originX << 16 || scrollPixelX > ((this.originX + this.visibleTilesX) << 16) - this.viewWidthFixed) {
                    newOriginX = (scrollPixelX - ((this.visibleTilesX << 16) - this.viewWidthFixed) / 2 + 32768) >> 16;
                }
            }
            if (scrollableY) {
                if (scrollPixelY < this.originY << 16 || scrollPixelY > ((this.originY + this.visibleTilesY) << 16) - this.viewHeightFixed) {
                    newOriginY = (scrollPixelY - ((this.visibleTilesY << 16) - this.viewHeightFixed) / 2 + 32768) >> 16;
                }
            }
        }
        // Keeps the buffer window inside the map.
        if (scrollableX) {
            if (newOriginX < 0) {
                newOriginX = 0;
            } else if (newOriginX + this.visibleTilesX > this.mapWidth) {
                newOriginX = this.mapWidth - this.visibleTilesX;
            }
        }
        if (scrollableY) {
            if (newOriginY < 0) {
                newOriginY = 0;
            } else if (newOriginY + this.visibleTilesY > this.mapHeight) {
                newOriginY = this.mapHeight - this.visibleTilesY;
            }
        }

        int deltaX, deltaY;

        // The ring offset rotates by the change in origin, so tiles already in the buffer stay
        // put: wrapX 3 with delta +2 gives 5, and with delta -4 gives 9. A jump of a whole buffer
        // or more leaves no overlap, so the offset restarts at 0.
        if (!forceReset) {
            if (scrollableX) {
                deltaX = newOriginX - this.originX;
                if (deltaX > -this.visibleTilesX && deltaX < this.visibleTilesX) {
                    this.wrapX = (this.wrapX + deltaX + this.visibleTilesX) % this.visibleTilesX;
                } else {
                    this.wrapX = 0;
                }
            }
            if (scrollableY) {
                deltaY = newOriginY - this.originY;
                if (deltaY > -this.visibleTilesY && deltaY < this.visibleTilesY) {
                    this.wrapY = (this.wrapY + deltaY + this.visibleTilesY) % this.visibleTilesY;
                } else {
                    this.wrapY = 0;
                }
            }
        }

        this.originX = newOriginX;
        this.originY = newOriginY;

        if (forceReset || scrollableX || scrollableY) {
            long slideVal, boundMask;
            // visibleTilesX one-bits starting at bit originX; rows inside the window get this as
            // their buffer mask.
            slideVal = (1L << this.visibleTilesX) - 1L;
            slideVal <<= this.originX;

            // Each row of visibleBits is assigned here, not OR-ed, so marks set earlier are
            // replaced; setTileVisible and setBitsAtFixed must run after scrollTo for their marks
            // to last.
            for (int y = 0; y < this.mapHeight; y++) {
                boundMask = 0L;
                if ((y >= this.originY) && (y < this.originY + this.visibleTilesY)) {
                    boundMask = slideVal;
                }
                // A rebuild marks every buffered tile.
                if (forceReset) {
                    this.tileMasks[y] = boundMask;
                    this.visibleBits[y] = boundMask;
                } else {
                    // Only tiles that just scrolled into the buffer need drawing
                    this.visibleBits[y] = boundMask & ~this.tileMasks[y];
                    this.tileMasks[y] = boundMask;
                }
            }
        }

        // The part of the scroll past the origin tile, which paint uses as a sub-tile shift.
        this.subOffsetX = scrollPixelX - (this.originX << 16);
        this.subOffsetY = scrollPixelY - (this.originY << 16);

        // A repaint is requested only when the scroll position actually moved.
        if (forceReset || scrollPixelX != this.lastScrollX || scrollPixelY != this.lastScrollY) {
            this.needsRepaint = true;

            this.lastScrollX = scrollPixelX;
            this.lastScrollY = scrollPixelY;
        }
    }


    public final boolean isTileVisible(int x, int y) {
        // Reports whether a tile-sized area at fixed (x, y) overlaps any marked tile. Positions up
        // to one tile left of or above the map still count, checking only column 0 or row 0;
        // positions at or past the far edge return false.
        if (x < -65536 || x >= this.mapWidth << 16) return false;

        int posXInt = x >> 16;

        long mask0 = 1L;

        if (x >= 0) {
            // Two columns when x has a fraction: 0x18000 tests columns 1 and 2.
            if (((x & 0xffff) != 0) && (x <= (this.mapWidth - 1) << 16)) {
                mask0 = 3L;
            }
            mask0 <<= posXInt;
        }

        if (y < -65536 || y >= this.mapHeight << 16) return false;

        int posYInt = y >> 16;

        if (y < 0) {
            if ((this.visibleBits[0] & mask0) != 0L) {
                return true;
            }
            return false;
        }

        // A fractional y also tests the row below.
        if (((y & 0xffff) != 0) && (y <= (this.mapHeight - 1) << 16)) {
            if (((this.visibleBits[posYInt] & mask0) != 0L) || ((this.visibleBits[posYInt + 1] & mask0) != 0L)) {
                return true;
            }
            return false;
        }

        if ((this.visibleBits[posYInt] & mask0) != 0L) {
            return true;
        }

        return false;
    }

    public final void fireListeners() {
        // Nothing is drawn into the buffer until the transition passes its threshold.
        if (!isTransitionDone()) {
            return;
        }

        TileGrid grid = this.host.grid;
        // The call order decides what lands on top: the grid with false, then each render entity,
        // then the player, then the grid with true.
        grid.drawLayer(this, false);
        Enumeration e = host.getRenderEntities();
        while (e.hasMoreElements()) {
            MapObject node = (MapObject) e.nextElement();
            node.paintLayer(this);
        }
        this.host.player.paintLayer(this);
        grid.drawLayer(this, true);
    }

    public final void drawTile(int tileId, int x, int y) { // Fixed, Fixed
        Image atlas;
        int cols = 5;
        // Bit 64 of tileId picks chars.png, with 8 tiles per row, instead of blocks.png with 5;
        // the low six bits are the tile index. Blocks tile 7 is at column 2, row 1, so the atlas
        // is drawn offset by (-32, -16).
        int tileIndex = tileId & 63;
        if ((tileId & 64) == 0) {
            atlas = this.blocksImage;
        } else {
            atlas = this.charsImage;
            cols = 8;
        }

        // Maps the fixed position into the ring buffer, where map column originX sits at buffer
        // column wrapX; adding visibleTilesX keeps the value non-negative for tiles left of the
        // origin. With 10 tiles, wrapX 3 and origin 5, x at 7 tiles goes to buffer column 5, and x
        // at 4.5 tiles to 2.5.
        int basePx = (x + (((this.visibleTilesX + this.wrapX - this.originX) << 16))) % (this.visibleTilesX << 16);
        int basePy = (y + (((this.visibleTilesY + this.wrapY - this.originY) << 16))) % (this.visibleTilesY << 16);

        int drawX = -((tileIndex % cols) * 16);
        int drawY = (-(tileIndex / cols) * 16);

        int xdelta = 0;
        int ydelta = 0;
        int widthDelta = 0;
        int heightDelta = 0;

        // Parts outside the buffer window are clipped off: a tile starting half a tile left of the
        // origin loses its left 8 pixels, and one past the last column loses its overhang on the
        // right.
        if (x < (this.originX << 16)) {
            xdelta = ceilPixelX((this.originX << 16) - x);
            widthDelta = -xdelta;
        } else if (x > ((this.originX + this.visibleTilesX - 1) << 16)) {
            widthDelta = -toPixelX(x - ((this.originX + this.visibleTilesX - 1) << 16));
        }
        if (y < (this.originY << 16)) {
            ydelta = ceilPixelY((this.originY << 16) - y);
            heightDelta = -ydelta;
        } else if (y > ((this.originY + this.visibleTilesY - 1) << 16)) {
            heightDelta = -toPixelY(y - ((this.originY + this.visibleTilesY - 1) << 16));
        }

        int basePixelX = toPixelX(basePx);
        int basePixelY = toPixelY(basePy);

        this.tileGraphics.setClip(basePixelX + xdelta, basePixelY + ydelta, 16 + widthDelta, 16 + heightDelta);

        this.tileGraphics.drawImage(atlas, basePixelX + drawX, basePixelY + drawY, Graphics.LEFT | Graphics.TOP);

        // A tile that straddles the buffer's right edge is drawn again one buffer width to the
        // left, so its right part lands at buffer column 0; rows and the corner are handled the
        // same way below.
        if (basePx > (this.visibleTilesX - 1) << 16) {
            basePixelX = toPixelX(basePx - (this.visibleTilesX << 16));
            basePixelY = toPixelY(basePy);

            this.tileGraphics.setClip(basePixelX + xdelta, basePixelY + ydelta, 16 + widthDelta, 16 + heightDelta);
            this.tileGraphics.drawImage(atlas, basePixelX + drawX, basePixelY + drawY, Graphics.LEFT | Graphics.TOP);
        }
        if (basePy > (this.visibleTilesY - 1) << 16) {
            basePixelX = toPixelX(basePx);
            basePixelY = toPixelY(basePy - (this.visibleTilesY << 16));

            this.tileGraphics.setClip(basePixelX + xdelta, basePixelY + ydelta, 16 + widthDelta, 16 + heightDelta);
            this.tileGraphics.drawImage(atlas, basePixelX + drawX, basePixelY + drawY, Graphics.LEFT | Graphics.TOP);

            if (basePx > (this.visibleTilesX - 1) << 16) {
                basePixelX = toPixelX(basePx - (this.visibleTilesX << 16));
                basePixelY = toPixelY(basePy - (this.visibleTilesY << 16));

                this.tileGraphics.setClip(basePixelX + xdelta, basePixelY + ydelta, 16 + widthDelta, 16 + heightDelta);
                this.tileGraphics.drawImage(atlas, basePixelX + drawX, basePixelY + drawY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public final void requestRepaint(boolean flag) {
        // busy is cleared before repainting so paint can run; serviceRepaints blocks until the
        // pending paint has been done.
        synchronized (this) {
            this.busy = false;
        }
        // Repaints every frame during the transition; otherwise only when needsRepaint was set or
        // the caller passes true.
        if (this.transition < 65536 || this.needsRepaint || flag) {
            this.canvas.paintAllowed = true;
            this.canvas.repaint();
            this.canvas.serviceRepaints();
        }
    }

    private void loadImages() {
        Runtime.getRuntime();

        // Only images that are still null get loaded, so a later initMap reuses those already
        // loaded.
        if (this.charsImage == null) {
            this.charsImage = ImageCache.getInstance().loadImage("/chars.png");
        }
        if (this.blocksImage == null) {
            this.blocksImage = ImageCache.getInstance().loadImage("/blocks.png");
        }

        if (this.hudImage == null) {
            this.hudImage = ImageCache.getInstance().loadImage("/HUD.png");
        }
    }

}
