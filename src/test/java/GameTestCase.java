import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator without a window, each test with a new memory store, and
 * presses keys through GameScreen with the codes a MIDP canvas gets.
 */
public abstract class GameTestCase {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Check {
        boolean ok();
    }

    GameMIDlet midlet;
    GameScreen game;

    @Before
    public void startMIDlet() {
        GameScreen.language = 0;
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
            "--resizableDevice", "128", "128", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.canvas;
    }

    @After
    public void stopMIDlet() {
        if (game.started) {
            midlet.exit();
        }
    }

    static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }
    }

    static void frames(int n) {
        final int end = GameScreen.ticks + n;
        waitFor(n + " frames", () -> GameScreen.ticks >= end);
    }

    /** Presses and releases a key, once a frame has shown the screen's soft-key labels. */
    void tap(int key) {
        frames(2);
        game.keyPressed(key);
        frames(3);
        game.keyReleased(key);
        frames(2);
    }

    void hold(int key, String what, Check check) {
        game.keyPressed(key);
        try {
            waitFor(what, check);
        } finally {
            game.keyReleased(key);
        }
    }

    void toMainMenu() {
        toMenu("the main menu");
    }

    /** Waits for a menu, then a frame more: the game sets screenState before it opens the menu. */
    void toMenu(String what) {
        waitFor(what, () -> game.screenState == 1);
        frames(2);
    }

    /** Quits through the main menu's prompt. */
    void quit() {
        choose(LocaleStrings.QUIT);
        game.keyPressed(FIRE);
        waitFor("the MIDlet to end", () -> !game.started && MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** Starts the MIDlet again in the same emulator, so that it reads the same store. */
    void restart() {
        GameScreen.language = 0;
        midlet = new GameMIDlet();
        midlet.startApp();
        game = midlet.canvas;
        toMainMenu();
    }

    /** Moves the selection to the item and chooses it. */
    void choose(int item) {
        int i = 0;
        while (game.menu.items[i] != item) {
            i++;
        }
        while (game.menu.selected != i) {
            tap(game.menu.selected < i ? DOWN : UP);
        }
        tap(FIRE);
    }

    /** From the main menu: the level list, then level index. */
    void playLevel(int index) {
        choose(LocaleStrings.PLAY);
        while (game.menu.selected != index) {
            tap(game.menu.selected < index ? DOWN : UP);
        }
        tap(FIRE);
        waitFor("the level's intro to end", () -> game.screenState == 2 && game.play.world.player != null
                && game.play.world.renderer.transition >= 65536);
    }

    Walker player() {
        return game.play.world.player;
    }

    int tile(int x, int y) {
        return game.play.world.grid.getTile(x, y);
    }

    /**
     * One step of a solution: U, D, L or R moves the player one tile or pushes what stands there,
     * and waits until all has come to rest.
     */
    void step(char dir) {
        final Walker p = player();
        final int x = p.fixedX >> 16, y = p.fixedY >> 16;
        final int d = "URDL".indexOf(dir) + 1;
        final int nx = x + MapObject.dirX[d], ny = y + MapObject.dirY[d];
        final int before = tile(nx, ny);
        hold(new int[] {0, UP, RIGHT, DOWN, LEFT}[d], "step " + dir + " from " + x + "," + y,
                () -> p.fixedX != x << 16 || p.fixedY != y << 16 || tile(nx, ny) != before || game.play.phase != 0);
        waitFor("the player to stop", () -> ((p.fixedX | p.fixedY) & 0xffff) == 0 || game.play.phase != 0);
        // a push waits for the block to come to rest and any blast to end
        frames(p.fixedX == x << 16 && p.fixedY == y << 16 ? 100 : 5);
    }

    /** Level index loaded apart from the game's own, for the test thread to drive. */
    Level level(int index) {
        Level level = new Level(game);
        level.reset();
        level.loadLevel(index);
        return level;
    }

    /** The level's intro, until the player takes the keys. */
    Level activeLevel(int index) {
        Level level = level(index);
        run(level, 3100);
        return level;
    }

    static void run(Level level, int ms) {
        for (int t = 0; t < ms; t += 20) {
            level.tick(20);
        }
    }

    static void runUntil(Level level, String what, Check check) {
        for (int t = 0; !check.ok(); t += 20) {
            if (t > 20000) {
                fail("no " + what + " in 20 s of game time");
            }
            level.tick(20);
        }
    }

    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void play(String moves) {
        for (int i = 0; i < moves.length(); i++) {
            step(moves.charAt(i));
        }
    }
}
