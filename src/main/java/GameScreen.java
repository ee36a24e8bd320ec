/*
 * Runs the game on a full-screen canvas: start launches a thread that executes run, which each
 * frame clamps the elapsed time, updates the transition, the menu or the GameController according
 * to screenState, and repaints. paint draws the same state and then the soft-key labels. Key and
 * command events become boolean flags such as get_A and get_up, which actionReset, resumeGame and
 * startLevel clear. pause and resume set paused under the canvas lock, free or rebuild the
 * renderer buffer, and wake the waiting loop; hideNotify and showNotify call them. stop saves
 * settings and clears thread, so the loop exits at its next check.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas implements Runnable, CommandListener {

    /**
     * Indices into softKeys, softKeysVisible and isVisibilityHandled, each CMD_COUNT long; index 0
     * has no constant of its own and maps to LocaleStrings.SPACE.
     */
    public static final int CMD_BACK = 1;
    public static final int CMD_OK = 2;
    public static final int CMD_UP = 3;
    public static final int CMD_DOWN = 4;
    public static final int CMD_MENU = 5;
    public static final int CMD_COUNT = 6;
    
    public static int allocations = 0;
    // Key input is ignored while this delay is positive
    private int keyDelay = 0;
    
    private Command[] gameCommands = new Command[CMD_COUNT];
    private boolean leftKeyShown = false;
    private boolean rightKeyShown = false;

    /**
     * Written under the canvas lock in pause and resume but read without it by the loop thread,
     * hence volatile; run checks it again under the lock before waiting.
     */
    public volatile boolean paused = false;
    /**
     * showNotify and the update step set it; the loop then calls repaint and serviceRepaints once
     * and clears it.
     */
    public volatile boolean repaint = false;

    /**
     * run keeps looping only while this equals its own thread, so setting it to null in stop, or
     * to a new thread in start, retires an older loop.
     */
    private volatile Thread thread = null;

    /**
     * Set by hideNotify only when the canvas is really hidden, and cleared by the next showNotify,
     * which then rebuilds the game screen.
     */
    public volatile boolean wasHidden = false;
    public boolean quitRequested = false;

    /**
     * lastTime is the start of the previous frame; deltaMs is the clamped step, in milliseconds,
     * passed to the update calls.
     */
    public long lastTime = 0;
    public long deltaMs = 0;
    public static int ticks=0;
    public static int language;
    /**
     * run holds this false while it updates, and paint returns at once while it is false, so a
     * paint does not draw state in the middle of an update.
     */
    public boolean paintAllowed=false;

    /**
     * These hold the label index for the left and right soft key, with -1 meaning none.
     */
    public volatile int leftSoftKey = -1;
    public volatile int rightSoftKey = -1;
	
    public final GameMIDlet midlet;
    public final GameMenu menu;
    public final GameController play;
    public final Font smallFont;
    public int fontHeight;

    public static boolean isS40;
    public boolean started = false;
    public boolean loaded = false;

    public final int width;
    public final int height;
    public final int centerX;
    public final int centerY;
    public final int bottomY;
    /**
     * 0 is the transition, 1 the menu and 2 the game, for both run and paint; any other value
     * updates nothing and clears repaint.
     */
    public int screenState;

	/**
	 * keyProperties sets these true on a press and false on a release; commandAction only sets
	 * get_A or get_B to true.
	 */
	public boolean get_A = false;
	public boolean get_B = false;
	public boolean get_up = false;
	public boolean get_down = false;
	public boolean get_left = false;
	public boolean get_right = false;
	public boolean get_fire = false;
	
	public boolean skipResume;

    /**
     * Fields are set in dependency order: width and height feed the font choice, fontHeight feeds
     * bottomY and centerY, and menu and play exist before loadSettings, loadHiscore and menuSelect
     * use the menu.
     */
    public GameScreen(GameMIDlet midlet) {
    	
		Font mainFont = Font.getFont(0, 0, 0);
        Font smallFont1 = Font.getFont(0, 0, Font.SIZE_SMALL);
        Font largeFont = Font.getFont(0, 0, Font.SIZE_LARGE);
        
        this.midlet = midlet;
       
        this.width = getWidth();
        this.height = getHeight();
        smallFont1.getHeight();

        Font gameFont;
        // Takes the largest of the large, default and small sizes for which more than 14 lines
        // fit; a 320-pixel height with a 20-pixel large font gives 16 lines and keeps the large
        // size.
        if (height / largeFont.getHeight() > 14) {
            gameFont = Font.getFont(0, 0, Font.SIZE_LARGE);
        } else if (height / mainFont.getHeight() > 14) {
            gameFont = Font.getFont(0, 0, Font.SIZE_MEDIUM);
        } else {
            gameFont = Font.getFont(0, 0, Font.SIZE_SMALL);
        }
        this.smallFont = gameFont;
        if (height / largeFont.getHeight() > 7) {
            Font.getFont(0, 0, Font.SIZE_LARGE);
        } else if (height / mainFont.getHeight() > 7) {
            Font.getFont(0, 0, Font.SIZE_MEDIUM);
        } else {
            Font.getFont(0, 0, Font.SIZE_SMALL);
        }
        this.fontHeight = smallFont.getHeight();
        // bottomY is the top of the bottom text row, where drawCommands puts the labels, and
        // centerY the middle of the area above it: height 320 and fontHeight 20 give 300 and 150.
        this.bottomY = (height - fontHeight);
        this.centerX = width >> 1;
        this.centerY = (bottomY >> 1);
        System.getProperty("microedition.locale");
        System.getProperty("microedition.encoding");
        String version = midlet.getAppProperty("MIDlet-Version");
        
        new LocaleStrings(version);
        this.menu = new GameMenu(this);
        this.play = new GameController(this);
        isS40 = false;
        menu.loadSettings();
        menu.loadHiscore();
        if (loaded) {
            menu.loadData();
        }
        menu.menuSelect();
        
	}

    /**
     * Clears held keys so a key released while hidden does not stay set, then resumes, and only on
     * a return from the background rebuilds the screen of a loaded game in state 2.
     */
    public final void showNotify() {
        repaint = true;
        actionReset();
        resume();
        
        if (!wasHidden) {
            return;
        }
        wasHidden = false;
        if (screenState == 2 && loaded) {
            menu.setupScreen(false);
        }
    }

    /**
     * The flag lets showNotify tell a return from the background apart from the first show. The
     * emulator answers startApp's setCurrent of the screen already shown with a showNotify and
     * then a hideNotify while the canvas stays shown: that one would pause the loop for good.
     */
    public final void hideNotify() {
        if (isShown()) {
            return;
        }
        wasHidden = true;
        pause();
    }

    /**
     * False only while paint is inside its drawing switch; run skips its update in that time, so
     * drawing and updating do not overlap.
     */
    private boolean paintActive = true;

    public final void paint(Graphics graphics) {
        if (graphics == null) {
            return;
        }
        if (!started || !paintAllowed) {
            return;
        }
        paintActive = false;
        switch (screenState) {
            case 0:
                menu.drawTransition(graphics);
                break;
            case 1:
                menu.paint(graphics);
                break;
            case 2:
                play.draw(graphics);
                // Set before drawCommands below, so this frame already shows OK on the left while
                // play is idle and no label otherwise.
                setSoftKeys(play.isIdle() ? CMD_OK : -1, -1);
                break;
            default:
                break;
        }
        // Outside the menu drawCommands gets null: it still updates leftKeyShown and
        // rightKeyShown, which keyProperties reads, but draws nothing.
        drawCommands(screenState == 1 ? graphics : null, leftSoftKey, rightSoftKey);
        paintActive = true;
    }


    public final void actionReset() {
        get_A = false;
        get_up = false;
        get_down = false;
        get_left = false;
        get_right = false;
        get_fire = false;
        get_B = false;
    }

    public final void keyPressed(int keyCode) {
        if (keyDelay> 0) {
            return;
        }
        keyProperties(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        if (keyDelay > 0) {
            return;
        }
        keyProperties(keyCode, false);
    }
    /**
     * fire is true for a press and false for a release. The three negative codes are routed first,
     * then keypad digits, and only other keys go through the canvas game action.
     */
    private void keyProperties(int key, boolean fire) {
        int action = -99999;

        // In the game or with a label shown, these codes act as soft keys: -7 sets get_A in the
        // game if the left label is shown and get_B elsewhere if the right one is, -6 needs the
        // left label, and -5 works only outside the game.
        if (screenState == 2 || leftKeyShown || rightKeyShown) {
            switch (key) {
                case -7:
                    if (screenState == 2) {
                        if (leftKeyShown) {
                            this.get_A = fire;
                        }
                    } else {
                        if (rightKeyShown) {
                            this.get_B = fire;
                        }
                    }

                    break;
                case -6:
                    if (leftKeyShown) {
                        this.get_A = fire;
                    }

                    break;
                case -5:
                    if (screenState != 2 && leftKeyShown) {
                        this.get_A = fire;
                    }

                    break;
                default:
                    break;
            }

        } else {
            // With no label shown outside the game, all three codes act as fire.
            switch (key) {
                case -7:
                case -6:
                case -5:
                    this.get_fire = fire;

                    break;
                default:
                    break;
            }
        }

        // Keypad 2, 8, 4, 6 and 5 map to up, down, left, right and fire directly, whatever the
        // device's game-action mapping.
        if (key == KEY_NUM2) {
            this.get_up = fire;
        } else if (key == KEY_NUM8) {
            this.get_down = fire;
        } else if (key == KEY_NUM4) {
            this.get_left = fire;
        } else if (key == KEY_NUM6) {
            this.get_right = fire;
        } else if (key == KEY_NUM5) {
            this.get_fire = fire;

            // Outside the game get_A mirrors get_fire, both on press and on release.
            if (screenState != 2) {
                this.get_A = this.get_fire;
            }
        }

        // Number, star and pound keys stop here so getGameAction cannot map them a second time,
        // for example 2 again to UP.
        switch (key) {
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
            case KEY_POUND:
            case KEY_STAR:
                return;
        }

        // getGameAction throws for a code that is not a valid key code; action then keeps -99999,
        // which matches no case below.
        try {
            action = getGameAction(key);
        } catch (Exception e) {
        }

        switch (action) {
            case UP:
                this.get_up = fire;

                break;
            case LEFT:
                this.get_left = fire;

                break;
            case DOWN:
                this.get_down = fire;

                break;
            case RIGHT:
                this.get_right = fire;

                break;
            case FIRE:
                // Code -10 leaves get_fire unchanged, but outside the game get_A still copies the
                // current get_fire.
                if (key != -10) {
                    this.get_fire = fire;
                }

                if (screenState != 2) {
                    this.get_A = this.get_fire;
                }

                break;
        }
    }

    /**
     * Frame loop: blocks while paused, then per frame computes deltaMs, runs one update unless a
     * paint is in progress, repaints on request and waits about THREAD_DELAY ms. An
     * InterruptedException from a frame wait ends the loop.
     */
    public final void run() {
        long starttime;

        long nextThreadCheck = System.currentTimeMillis() + 1000L;
        Thread currThread = Thread.currentThread();
        try {
            while (currThread == thread) {
                // Each wake checks both conditions again, so it leaves once resume clears paused,
                // or on a later wake once thread no longer matches.
                while (paused && currThread == thread) {
                    try {
                        synchronized (this) {
                            // Read again under the lock, so a resume since the check above is not
                            // missed.
                            if (paused) {
                                wait();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                if (started && !paused) {
                    starttime = System.currentTimeMillis();

                    // A frame 250 ms after the last gives deltaMs 100 and one 5 ms after gives 20;
                    // the first frame, with lastTime 0, also gives 100.
                    deltaMs = starttime - lastTime;
                    if (deltaMs > 1000L) {
                        deltaMs = 1000L;
                    }

                    lastTime = starttime;

                    // Keep the frame step between 20 and 100 ms
                    if (deltaMs < 20L) {
                        deltaMs = 20L;
                    }

                    if (deltaMs > 100L) {
                        deltaMs = 100L;
                    }
                    // quitRequested exits the MIDlet instead of updating.
                    if (quitRequested) {
                        midlet.exit();
                        quitRequested = false;
                    } else {
                        // keyDelay drops by the clamped step, so each frame takes between 20 and
                        // 100 ms off it, whatever the real time.
                        if (keyDelay > 0) {
                            keyDelay -= deltaMs;
                        }

                        ticks++;
                        // While a paint is drawing, paintActive is false and this frame skips the
                        // update; otherwise paintAllowed stays false during the update so a paint
                        // in that time returns early.
                        if (!paintActive) {
                            paintAllowed = true;
                        }
                        if (paintActive) {
                            paintAllowed = false;
                            switch (screenState) {
                                case 0:
                                    // The transition repaints every frame, whatever
                                    // updateTransitionScreen returns.
                                    if (menu.updateTransitionScreen((int) deltaMs)) {
                                        repaint = true;
                                    }
                                    repaint = true;

                                    break;
                                case 1:
                                    menu.updateScreen();
                                    repaint = true;

                                    break;
                                case 2:
                                    play.update((int) deltaMs);
                                    break;
                                default:
                                    repaint = false;

                                    break;
                            }

                            paintAllowed = true;
                        }

                        // repaint only queues a paint; serviceRepaints runs it before the loop
                        // waits, so the update and the draw of a frame happen in that order.
                        if (repaint) {
                            repaint();
                            serviceRepaints();
                            repaint = false;
                        }

                        if (nextThreadCheck <= System.currentTimeMillis()) {
                            nextThreadCheck = System.currentTimeMillis() + 1000L;
                        }
                        Thread.yield();
                        synchronized (this) {
                            // wait releases the canvas lock, so pause and resume can take it
                            // meanwhile, and a notify from resume ends the wait early.
                            wait(THREAD_DELAY);
                        }
                        long dTime;

                        // If the frame so far took under 15 ms, as after an early wake, it waits
                        // THREAD_DELAY minus that time: 5 ms elapsed gives a further 15 ms.
                        if ((dTime = ((System.currentTimeMillis() - starttime) )) < 15) {
                            synchronized (this) {
                                wait(THREAD_DELAY - dTime);
                            }
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * A new thread replaces any older one, which exits at its next check; started gates both paint
     * and the frame update.
     */
    public final synchronized void start() {
        thread = new Thread(this);
        thread.start();
        started = true;
    }

    /**
     * Saves settings, the high score and, once a game is loaded, its data, then detaches the loop
     * thread without waiting for it to finish.
     */
    public final synchronized void stop() {
        menu.saveSettings();
        menu.saveHiscore();
      
        if (loaded) {
            menu.saveData();
        }
        thread = null;
        started = false;
    }

    /**
     * When phase is 0, key code 22 is sent as a press instead of pausing, and the next resume
     * is skipped. Otherwise the render buffer is freed under the same lock that sets paused.
     */
    public final void pause() {
        if (play.phase == 0) {
           keyPressed(22);
            skipResume = true;
            return;
        }
        synchronized (this) {
        	paused = true;
        	play.world.renderer.freeBuffer();
        }  
    }

    /**
     * skipResume skips exactly one resume. Only a resume after a pause that freed the buffer
     * creates it again, before paused is cleared, so the loop never runs without it.
     */
    public final void resume() {
        synchronized (this) {
            if (skipResume) {
                skipResume = false;
                return;
            }
            if (paused) {
                play.world.renderer.createBuffer();
            }
            paused = false;
        }
        // Wakes the loop if it waits in run, either on the pause or in a frame wait.
        synchronized (this) {
            notify();
        }
    }

    /**
     * Enters the game without resetting play; loaded makes stop save the game data and showNotify
     * rebuild its screen. A and B are cleared so a press still flagged from the menu does not act
     * in the game.
     */
    public final void resumeGame() {
        menu.deallocate();
        screenState = 2;
        loaded = true;
        get_A = false;
        get_B = false;

    }

    /**
     * Like resumeGame, but resets play for a new level and leaves loaded as it is.
     */
    public final void startLevel() {
        menu.deallocate();
        get_A = false;
        get_B = false;
        screenState = 2;
        play.reset();
    }

    /**
     * left is the left label index and right the right one, with -1 for none. Both must be -1 or
     * below CMD_COUNT.
     */
    public final void setSoftKeys(int left, int right) {
        this.leftSoftKey = left;
        this.rightSoftKey = right;
    }

    private final static int[] softKeys = {
        LocaleStrings.SPACE, LocaleStrings.BACK, LocaleStrings.OK,
        LocaleStrings.SPACE, LocaleStrings.SPACE, LocaleStrings.PAUSE
    };
    /**
     * Per command index, commandAction sets get_A where this is true and get_B where it is false.
     */
    private final static boolean[] softKeysVisible = {
        true, true, true, false,
        false, true
    };
    /**
     * True for each index currently on a soft key; drawCommands clears the others on every call.
     */
    private boolean[] isVisibilityHandled = new boolean[CMD_COUNT];

    private void drawCommands(Graphics g, int pressLeft, int pressRight) {
        // Only positive indices count as shown, so -1 and index 0 both leave the key unmapped in
        // keyProperties; setSoftKeys(CMD_OK, -1) shows only the left one.
        leftKeyShown = (pressLeft > 0);
        rightKeyShown = (pressRight > 0);

        for (int i = 0; i < CMD_COUNT; i++) {
            if (i != pressLeft && i != pressRight && isVisibilityHandled[i]) {
                isVisibilityHandled[i] = false;
            }
        }

        if (pressLeft != -1 && !isVisibilityHandled[pressLeft]) {
            isVisibilityHandled[pressLeft] = true;
           
        }
        if (pressRight != -1 && !isVisibilityHandled[pressRight]) {
            isVisibilityHandled[pressRight] = true;
           
        }
        
        if (g != null) {
            // The clip is reset to the whole screen because the state's drawing runs first, and
            // white set here is kept by drawShadowedString since color is -1.
            g.setClip(0, 0, width, height);
            g.setColor(0xffffff);
            int y = height - fontHeight;

            for (int i = 0; i < CMD_COUNT; i++) {
                if (pressLeft == i) {
                    drawShadowedString(g,
                            LocaleStrings.getString(softKeys[i]),
                            2, y, Graphics.TOP | Graphics.LEFT, -1, false);
                }
                if (pressRight == i) {
                    drawShadowedString(g,
                            LocaleStrings.getString(softKeys[i]),
                            width - 2, y, Graphics.TOP | Graphics.RIGHT, -1, false);
                }
            }
        }
    }

    /**
     * Matches the command by identity against gameCommands from index 1 on, so index 0 never
     * fires; it only sets flags, which the loop reads on a later frame.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (keyDelay > 0) {
            return;
        }
         for (int i = 1; i < CMD_COUNT; i++) {
            if (command == (gameCommands[i])) {
                if (softKeysVisible[i]) {
                    synchronized (this) {
                        get_A = true;
                    }
                } else {
                    synchronized (this) {
                        get_B = true;
                    }
                }
            }
        }
        
    }

    public final int textWidth(String text) {
        return smallFont.stringWidth(text);
    }


    /**
     * With shadow, a black copy is drawn 1 pixel right and 2 down first. color -1 keeps the
     * current color, which with shadow is read before black replaces it.
     */
    public static void drawShadowedString(Graphics g, String text, int x, int y, int anchor, int color, boolean shadow) {
        if (shadow && color == -1) {
            color = g.getColor();
        }
        if (shadow) {
            g.setColor(0);
            g.drawString(text, x + 1, y + 2, anchor);
        }
        
        if (color != -1) {
            g.setColor(color);
        }
        g.drawString(text, x, y, anchor);
        
    }
	
    /**
     * Base wait per frame in milliseconds for run.
     */
    private static final int THREAD_DELAY = 20;

    static {
        new Random();
	}
    
}
