/*
 * Tests the parts around the play field one at a time: the renderer's visible-cell marks and
 * scrolling, the stage panel's timing, GameController's saved fields and its handling of a
 * finished level, the key flags, the frame loop's pause and resume, the language table, the image
 * cache, the first-launch menus and the best-time check. Most tests build their object apart from
 * the game loop. The loop and first-launch tests drive the running MIDlet instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The view, the stage screen, the controller, the keys, the strings, the images and the menus. */
public class ScreenRulesTest extends GameTestCase {

    @Test
    public void tilesShowByWholeAndPartCellsUpToTheMapEdge() {
        Level level = level(0);
        TileMap view = level.renderer;
        level.tick(20);
        // A transition of 65536, the value playLevel waits for, marks the intro as over before
        // reset clears the marks.
        view.transition = 65536;
        view.reset();
        view.setTileVisible(3, 2);
        view.setTileVisible(0, 0);
        assertTrue(view.isTileVisible(3 << 16, 2 << 16));
        assertFalse(view.isTileVisible(2 << 16, 2 << 16));
        // A point at x 2.5 reaches half into column 3 and counts as visible, while x 2 exactly
        // does not.
        assertTrue(view.isTileVisible((2 << 16) + 32768, 2 << 16));
        assertTrue(view.isTileVisible(3 << 16, (1 << 16) + 32768));
        assertFalse(view.isTileVisible(3 << 16, 1 << 16));
        assertFalse(view.isTileVisible(7 << 16, 2 << 16));
        assertTrue("left of the map shows column 0", view.isTileVisible(-32768, 0));
    }

    @Test
    public void scrollingKeepsABorderAtTheMapEdgesAndShiftsTheRingBuffer() {
        TileMap view = level(17).renderer;
        // At 0.5 tiles the view is against the left map edge, so the margin is on the left and the
        // origin stays at column 0.
        view.scrollTo(32768, 32768);
        assertEquals(8, field(view, "marginLeft"));
        assertEquals(0, field(view, "marginRight"));
        assertEquals(0, field(view, "originX"));
        // At 10.5 the margin moves to the right side, and both the origin and the ring buffer's
        // wrap advance by one column.
        view.scrollTo((10 << 16) + 32768, 32768);
        assertEquals(0, field(view, "marginLeft"));
        assertEquals(8, field(view, "marginRight"));
        assertEquals(1, field(view, "originX"));
        assertEquals(1, field(view, "wrapX"));
        assertEquals("only the column that came in is drawn", 1L << 10, view.visibleBits[0]);
    }

    @Test
    public void theStageScreenWritesTheTimeFillsLateAndPulsesOnlyARecord() {
        StagePanel stage = game.play.stage;
        // 83456 ms reads as 1:23:4, that is one minute, 23 seconds and four tenths.
        game.play.levelTime = 83456;
        stage.open(game.play, true);
        assertTrue(((String) field(stage, "timeText")).endsWith(" - 1:23:4"));
        assertTrue(stage.tick(1000));
        assertEquals(0, field(stage, "fillAmount"));
        assertTrue(stage.tick(400));
        // 400 ms after the 1000 ms delay, the fill stands at 26214, which is 0.4 of 65536, so a
        // full bar takes one second.
        assertEquals(26214, field(stage, "fillAmount"));
        assertEquals(200, field(stage, "pulse"));
        stage.tick(1000);
        assertEquals(65536, field(stage, "fillAmount"));
        assertTrue("the time is up", stage.tick(600));
        game.play.levelTime = 90000;
        stage.open(game.play, true);
        // After the slower 90000, the second 20 ms tick returns false, where the record's ticks
        // kept returning true.
        assertTrue(stage.tick(20));
        assertFalse("a slower time does not pulse", stage.tick(20));
    }

    @Test
    public void theControllerKeepsItsOrderRisesOnlyAndEndsALevelByItsMode() throws Exception {
        GameController play = new GameController(game);
        play.maxProgress = 7;
        GameScreen.language = 3;
        play.phase = 1;
        play.levelWon = true;
        play.levelTime = 4321;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The true call and then the false call write to one stream, which reads back as
        // maxProgress, language, phase, levelWon and levelTime.
        play.serialize(null, new DataOutputStream(bytes), true);
        play.serialize(null, new DataOutputStream(bytes), false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(7, in.readInt());
        assertEquals(3, in.readInt());
        assertEquals(1, in.readInt());
        assertTrue(in.readBoolean());
        assertEquals(4321, in.readInt());

        // maxProgress only rises: 5, below 7, is ignored, while 9 is taken and passed on to the
        // menu's maxLevel.
        play.setMaxProgress(5);
        assertEquals(7, play.maxProgress);
        play.setMaxProgress(9);
        assertEquals(9, game.menu.maxLevel);

        play.phase = 0;
        play.world.reset();
        play.world.loadLevel(0);
        play.world.exiting = play.world.finished = true;
        play.world.exitMode = 1;
        play.world.exitTime = 5000;
        game.menu.levelIndex = 9;
        // A finished level in exit mode 1 counts as won. The exit time of 5000 becomes the level
        // time, maxProgress becomes index 9 plus 2, and the menu moves on to index 10.
        play.update(20);
        assertEquals(1, play.phase);
        assertTrue(play.levelWon);
        assertEquals(5000, play.levelTime);
        assertEquals(11, play.maxProgress);
        assertEquals(10, game.menu.levelIndex);
        Image image = Image.createImage(128, 128);
        int[] pixel = new int[1];
        play.draw(image.getGraphics());
        image.getRGB(pixel, 0, 1, 64, 64, 1, 1);
        // In phase 1, draw paints the stage panel, whose colour covers the centre pixel of the 128
        // by 128 image.
        assertEquals("the stage panel", 0x88aadd, pixel[0] & 0xffffff);

        play.phase = 0;
        play.world.reset();
        play.world.loadLevel(0);
        play.draw(image.getGraphics());
        image.getRGB(pixel, 0, 1, 64, 64, 1, 1);
        assertNotEquals("the level", 0x88aadd, pixel[0] & 0xffffff);
        play.world.exiting = play.world.finished = true;
        play.world.exitMode = 2;
        // Exit mode 2 ends the level as lost: levelTime is 0, and the menu stays on index 10.
        play.update(20);
        assertEquals(1, play.phase);
        assertFalse(play.levelWon);
        assertEquals(0, play.levelTime);
        assertEquals(10, game.menu.levelIndex);
    }

    @Test
    public void keysSetFlagsByTheLabelsShownAndTheScreen() {
        GameScreen screen = new GameMIDlet().canvas;
        Graphics g = Image.createImage(128, 128).getGraphics();
        screen.started = screen.paintAllowed = true;
        screen.screenState = 1;
        screen.setSoftKeys(-1, -1);
        // paint runs after each setSoftKeys so that the keys are judged by the labels actually
        // shown.
        screen.paint(g);
        screen.keyPressed(SOFT_LEFT);
        // With no labels shown, the left soft key acts as fire instead of A.
        assertFalse(screen.get_A);
        assertTrue(screen.get_fire);
        screen.keyReleased(SOFT_LEFT);
        screen.setSoftKeys(GameScreen.CMD_OK, GameScreen.CMD_BACK);
        screen.paint(g);
        screen.keyPressed(SOFT_LEFT);
        assertTrue(screen.get_A);
        screen.keyReleased(SOFT_LEFT);
        assertFalse(screen.get_A);
        screen.keyPressed(SOFT_RIGHT);
        assertTrue(screen.get_B);
        screen.keyPressed(Canvas.KEY_NUM2);
        assertTrue(screen.get_up);
        screen.keyPressed(RIGHT);
        assertTrue(screen.get_right);
        screen.keyPressed(Canvas.KEY_NUM5);
        assertTrue("fire outside play is A", screen.get_A);
        screen.actionReset();
        screen.screenState = 2;
        screen.keyPressed(FIRE);
        // In play, screenState 2, fire stays fire and does not set A.
        assertTrue(screen.get_fire);
        assertFalse(screen.get_A);
    }

    @Test
    public void theLoopAdvancesTheGameAtMost100MsAFrameAndWakesOnEveryResume() throws Exception {
        toMainMenu();
        playLevel(0);
        // No frames run during the paused second. After the resume, the gain must fit between 20
        // and 100 per counted frame, with one frame of slack each way, so the idle second is not
        // added in one jump.
        game.paused = true;
        Thread.sleep(1000);
        int frames = GameScreen.ticks;
        int score = player().getScore();
        game.resume();
        frames(3);
        int gained = player().getScore() - score;
        frames = GameScreen.ticks - frames;
        assertTrue(gained + " in " + frames, gained <= 100 * (frames + 1) && gained >= 20 * (frames - 1));

        // A resume that comes after the loop has read paused, and before it takes the lock to wait.
        final Thread loop = (Thread) field(game, "thread");
        game.paused = true;
        // Index 2 of the loop thread's stack is a GameScreen frame, so the thread is waiting
        // inside the canvas's own loop.
        waitFor("the loop to wait while paused", () -> loop.getState() == Thread.State.WAITING
                && loop.getStackTrace()[2].getClassName().equals("GameScreen"));
        // With started false, the resumed thread leaves its wait, as the wait for RUNNABLE shows.
        game.started = false;
        game.resume();
        waitFor("the loop to run outside the lock", () -> loop.getState() == Thread.State.RUNNABLE);
        // Holding the canvas's monitor keeps the loop BLOCKED at its lock, and paused and resume
        // are set inside that gap. frames(3) then passes only if that resume is not lost.
        synchronized (game) {
            game.paused = true;
            waitFor("the loop at the lock", () -> loop.getState() == Thread.State.BLOCKED);
            game.resume();
            game.started = true;
        }
        frames(3);
    }

    @Test
    public void stringsComeFromTheLanguagesTableAndNullOutsideIt() {
        GameScreen.language = 2;
        assertEquals("Spielen", LocaleStrings.getString(LocaleStrings.PLAY));
        GameScreen.language = 4;
        assertEquals("Gioca", LocaleStrings.getString(LocaleStrings.PLAY));
        GameScreen.language = 0;
        assertTrue(LocaleStrings.getString(LocaleStrings.SFX_OFF).endsWith(LocaleStrings.getString(LocaleStrings.OFF)));
        assertTrue(LocaleStrings.getString(LocaleStrings.SFX_ON).endsWith(LocaleStrings.getString(LocaleStrings.ON)));
        GameScreen.language = 9;
        // Language 9 lies outside the table and still gets a play label rather than null.
        assertEquals("Jouer", LocaleStrings.getString(LocaleStrings.PLAY));
        // A key below 0, or past the last key, gives null.
        assertNull(LocaleStrings.getString(-1));
        assertNull(LocaleStrings.getString(LocaleStrings.CONFIRM_QUIT_PROMPT + 1));
    }

    @Test
    public void imagesAreCachedByPathAndAMissingOneIsAnError() {
        Image chars = ImageCache.getInstance().loadImage("/chars.png");
        assertSame(chars, ImageCache.getInstance().loadImage("/chars.png"));
        try {
            ImageCache.getInstance().loadImage("/missing.png");
            fail();
        } catch (Error e) {
            assertTrue(e.getMessage().contains("/missing.png"));
        }
    }

    @Test
    public void aFirstLaunchStartsWithLevelOneOnlyAndNoTimes() {
        toMainMenu();
        assertFalse(game.loaded);
        assertEquals(0, game.menu.maxLevel);
        choose(LocaleStrings.PLAY);
        // -1 in bestTimes marks a level with no time yet.
        assertEquals(-1, game.menu.bestTimes[0]);
        tap(DOWN);
        tap(FIRE);
        assertEquals("level 2 is locked", GameMenu.LEVELS, game.menu.screen);
        tap(SOFT_RIGHT);
        assertEquals(GameMenu.MAIN, game.menu.screen);
        choose(LocaleStrings.SETTINGS);
        tap(SOFT_RIGHT);
        assertEquals(GameMenu.MAIN, game.menu.screen);
        choose(LocaleStrings.CREDITS);
        tap(FIRE);
        assertEquals(GameMenu.MAIN, game.menu.screen);
    }

    @Test
    public void onlyALowerTimeIsARecord() {
        // A time counts as a record when it is strictly below the stored one. 5000 wins with none
        // stored, 6000 and an equal 5000 fail, 0 beats 5000, and 100 does not beat 0.
        assertTrue(game.menu.recordScore(3, 5000));
        assertFalse(game.menu.recordScore(3, 6000));
        assertFalse(game.menu.recordScore(3, 5000));
        assertTrue(game.menu.recordScore(3, 0));
        assertFalse(game.menu.recordScore(3, 100));
    }
}
