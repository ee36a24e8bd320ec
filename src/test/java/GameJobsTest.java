/*
 * Drives the running MIDlet as a player would, by sending key codes to GameScreen and waiting on
 * its state between taps. screenState is 0 on the opening transition, 1 on a menu and 2 in play,
 * and play.phase 1 marks the stage screen after a level. The tests walk the menus, play levels
 * from strings of steps, and check the after-stage menu, the in-level menu and a return from the
 * background. minimizeAndRestore repeats the pauseApp and startApp calls of a minimized window.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of building and starting the game, each as a user runs it. */
public class GameJobsTest extends GameTestCase {

    @Test
    public void opensOnTheTransitionScreenThenTheMainMenu() {
        assertEquals(0, game.screenState);
        toMainMenu();
        assertEquals(GameMenu.MAIN, game.menu.screen);
        assertEquals(LocaleStrings.PLAY, game.menu.items[0]);
    }

    @Test
    public void menusMoveChooseGoBackSwitchLanguageAndQuit() {
        toMainMenu();
        choose(LocaleStrings.INSTRUCTIONS);
        assertEquals(GameMenu.TEXT, game.menu.screen);
        assertTrue(((String) game.menu.lines.elementAt(0)).length() > 0);
        assertTrue(game.menu.lines.size() > 6);
        tap(SOFT_RIGHT);
        assertEquals(GameMenu.MAIN, game.menu.screen);
        choose(LocaleStrings.CREDITS);
        assertTrue(game.menu.lines.size() > 4);
        tap(SOFT_RIGHT);

        choose(LocaleStrings.SETTINGS);
        // Two downs and fire choose language 2 in the settings list, and the play label changes
        // with it.
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        assertEquals(2, GameScreen.language);
        assertEquals("Spielen", LocaleStrings.getString(LocaleStrings.PLAY));
        tap(SOFT_RIGHT);

        choose(LocaleStrings.QUIT);
        assertEquals(GameMenu.CONFIRM, game.menu.screen);
        tap(SOFT_RIGHT);
        assertEquals(GameMenu.MAIN, game.menu.screen);
        // quit() confirms with fire, so afterwards the emulator's current MIDlet is no longer this
        // one.
        quit();
        assertFalse(MIDletBridge.getCurrentMIDlet() == midlet);
    }

    @Test
    public void aLevelPlays() {
        toMainMenu();
        playLevel(0);
        assertEquals(2, player().rabbitsLeft);
        final int start = player().getScore();
        step('R');
        // Positions are 16.16 fixed point, so one step right from x 1 ends at 2 << 16.
        assertEquals(2 << 16, player().fixedX);
        // Three more steps reach the rabbit at x 5, which leaves one rabbit of two.
        play("RRR");
        assertEquals(1, player().rabbitsLeft);
        // The score counts time, so holding right past 500 of it shows that the player stays at x
        // 5.
        hold(RIGHT, "time to pass", () -> player().getScore() > start + 500);
        assertEquals("stopped at the wall", 5 << 16, player().fixedX);
        // From (5,1), two downs and a left reach (4,3). The last left pushes the crate from (3,3)
        // to (2,3) while the player stays put.
        play("DDLL");
        assertEquals("the crate moved one tile", 72, tile(2, 3));
        assertEquals(0, tile(3, 3));
    }

    @Test
    public void finishingALevelShowsItsTimeUnlocksTheNextAndContinues() {
        toMainMenu();
        playLevel(0);
        play("RRRRLLLLDDDRRR");
        waitFor("the stage screen", () -> game.play.phase == 1);
        assertTrue(game.play.levelWon);
        // Finishing level index 0 sets maxLevel to the index plus 2.
        assertEquals(2, game.menu.maxLevel);
        // The window is minimized while the stage screen shows, and the after-stage menu must
        // still follow.
        minimizeAndRestore();
        toMenu("the after-stage menu");
        assertEquals(GameMenu.AFTER, game.menu.screen);
        assertEquals(LocaleStrings.LEVEL_COMPLETE, game.menu.title);
        tap(FIRE);
        waitFor("level 2", () -> game.screenState == 2 && game.play.phase == 0);
        assertEquals(1, game.menu.levelIndex);
    }

    @Test
    public void aDeathShowsGameOverThenRetry() {
        toMainMenu();
        // maxLevel is raised by hand so that the level list can select index 15.
        game.menu.maxLevel = 16;
        playLevel(15);
        frames(120);
        hold(RIGHT, "the push", () -> tile(2, 1) == 0);
        step('R');
        toMenu("the after-stage menu");
        assertEquals(LocaleStrings.GAME_OVER, game.menu.title);
        assertEquals(LocaleStrings.RETRY, game.menu.items[0]);
        tap(FIRE);
        // Retry reloads the same level, so the player is back at x 1.
        waitFor("the level again", () -> game.screenState == 2 && player() != null && player().fixedX == 1 << 16);
        assertEquals(15, game.menu.levelIndex);
    }

    @Test
    public void inLevelMenuResumesRetriesAndAbandons() {
        toMainMenu();
        playLevel(0);
        step('R');
        tap(SOFT_LEFT);
        assertEquals(GameMenu.PAUSE, game.menu.screen);
        // SOFT_LEFT in play opens the pause menu, and screenState stays at 1 until a resume.
        assertEquals(1, game.screenState);
        choose(LocaleStrings.RESUME);
        assertEquals(2, game.screenState);
        assertEquals(2 << 16, player().fixedX);

        tap(SOFT_LEFT);
        choose(LocaleStrings.RETRY);
        waitFor("the level again", () -> game.screenState == 2 && player() != null && player().fixedX == 1 << 16);

        tap(SOFT_LEFT);
        choose(LocaleStrings.ABANDON);
        assertEquals(GameMenu.CONFIRM, game.menu.screen);
        // Cancelling the prompt returns to the pause menu, not to play. The second abandon is
        // confirmed with fire.
        tap(SOFT_RIGHT);
        assertEquals(GameMenu.PAUSE, game.menu.screen);
        choose(LocaleStrings.ABANDON);
        tap(FIRE);
        assertEquals(GameMenu.MAIN, game.menu.screen);
    }

    @Test
    public void returnsFromTheBackground() {
        toMainMenu();
        playLevel(0);
        step('R');
        // Showing another displayable hides the canvas. Showing the canvas again must land in the
        // pause menu, not straight back in play.
        Display.getDisplay(midlet).setCurrent(new Form(""));
        waitFor("the canvas to be hidden", () -> game.wasHidden);
        Display.getDisplay(midlet).setCurrent(game);
        toMenu("the in-level menu");
        assertEquals(GameMenu.PAUSE, game.menu.screen);
        choose(LocaleStrings.RESUME);
        assertEquals(2, game.screenState);
        assertEquals(2 << 16, player().fixedX);

        Object buffer = field(game.play.world.renderer, "tileBuffer");
        minimizeAndRestore();
        frames(2);
        // The renderer must keep the same tile buffer object through a minimize and restore, not
        // build a new one.
        assertSame("the buffer that holds the map", buffer, field(game.play.world.renderer, "tileBuffer"));
    }

    /**
     * As the emulator's window is minimized and restored: pauseApp, then startApp, whose setCurrent
     * posts a showNotify that resumes after startApp's own resume.
     */
    void minimizeAndRestore() {
        final boolean[] shown = {false};
        final Display display = Display.getDisplay(midlet);
        midlet.pauseApp();
        // The inner callSerially is queued only from inside the outer one, after startApp has run.
        // So the wait ends only once that restore has been handled.
        display.callSerially(() -> {
            midlet.startApp();
            display.callSerially(() -> shown[0] = true);
        });
        waitFor("the canvas shown again", () -> shown[0]);
    }
}
