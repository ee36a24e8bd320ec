/*
 * Drives the game through GameTestCase's input helpers, then quits and restarts it, to check that
 * language, unlocked levels, best times and a level left mid-game persist. Only a faster run
 * replaces a best time, and the stage's private newRecord flag is read by reflection to check the
 * record pulse.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Progress, language, best times and the game in progress kept across launches. */
public class StoreJobsTest extends GameTestCase {

    /**
     * Input passed to play(); the tests depend on it completing level index 0.
     */
    static final String LEVEL_1 = "RRRRLLLLDDDRRR";

    /**
     * Leaves the game in the after-stage menu, which later taps in each caller assume.
     */
    void finishLevel1() {
        playLevel(0);
        play(LEVEL_1);
        toMenu("the after-stage menu");
    }

    @Test
    public void progressBestTimeAndLanguageSurviveARestart() {
        toMainMenu();
        // The test expects this tap sequence to end with language 3 after the restart.
        choose(LocaleStrings.SETTINGS);
        tap(DOWN);
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        tap(SOFT_RIGHT);
        finishLevel1();
        // Captured before quitting so the reloaded value can be compared exactly.
        int best = game.menu.bestTimes[0];
        assertTrue(best >= 0);
        tap(SOFT_RIGHT);
        quit();
        restart();
        assertEquals(3, GameScreen.language);
        // Finishing level index 0 raises maxLevel from 1 to 2.
        assertEquals(2, game.menu.maxLevel);
        assertEquals(best, game.menu.bestTimes[0]);
        playLevel(1);
        assertEquals(1, game.menu.levelIndex);
    }

    @Test
    public void aGameLeftInALevelContinuesAfterARestart() {
        toMainMenu();
        finishLevel1();
        tap(FIRE);
        // FIRE from the after-stage menu starts level index 1 (state 2, phase 0).
        waitFor("level 2", () -> game.screenState == 2 && game.play.phase == 0);
        tap(SOFT_LEFT);
        choose(LocaleStrings.ABANDON);
        tap(FIRE);
        assertEquals(LocaleStrings.CONTINUE, game.menu.items[0]);
        quit();
        restart();
        assertEquals(LocaleStrings.CONTINUE, game.menu.items[0]);
        tap(FIRE);
        // levelIndex 1 shows that CONTINUE resumed the level that was left, not level 0.
        waitFor("the level left", () -> game.screenState == 2 && player() != null);
        assertEquals(1, game.menu.levelIndex);
    }

    boolean stageShowsRecord() throws Exception {
        // getDeclaredField throws if StagePanel has no newRecord field, failing the test.
        java.lang.reflect.Field record = StagePanel.class.getDeclaredField("newRecord");
        record.setAccessible(true);
        return record.getBoolean(game.play.stage);
    }

    @Test
    public void onlyAFasterTimeReplacesTheBestAndPulses() throws Exception {
        toMainMenu();
        playLevel(0);
        // Waiting 100 frames before the moves makes this run slower than the immediate run in
        // finishLevel1, so slow > fast.
        frames(100);
        play(LEVEL_1);
        toMenu("the after-stage menu");
        int slow = game.menu.bestTimes[0];
        tap(SOFT_RIGHT);

        finishLevel1();
        int fast = game.menu.bestTimes[0];
        assertTrue(fast < slow);
        assertTrue(stageShowsRecord());
        tap(SOFT_RIGHT);

        // A third, slow run must keep the fast time and leave newRecord false.
        playLevel(0);
        frames(100);
        play(LEVEL_1);
        toMenu("the after-stage menu");
        assertEquals(fast, game.menu.bestTimes[0]);
        assertEquals(false, stageShowsRecord());
    }
}
