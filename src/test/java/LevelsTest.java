/*
 * Loads each of the 24 levels both through Level and as the raw nibble map from the menu, counting
 * nibble 9 as a player and nibble 8 as an exit. It then plays the last level through to its
 * ending.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The 24 levels of the level resource. */
public class LevelsTest extends GameTestCase {

    @Test
    public void everyLevelLoadsWithOnePlayerAndOneExit() {
        Level level = new Level(game);
        for (int i = 0; i < 24; i++) {
            level.reset();
            level.loadLevel(i);
            NibbleArray map = game.menu.loadLevel(i);
            int players = 0, exits = 0;
            for (int y = 0; y < map.length; y++) {
                for (int x = 0; x < map.sline; x++) {
                    players += map.getNibble(x, y) == 9 ? 1 : 0;
                    exits += map.getNibble(x, y) == 8 ? 1 : 0;
                }
            }
            assertEquals("players in level " + (i + 1), 1, players);
            assertEquals("exits in level " + (i + 1), 1, exits);
        }
    }

    @Test
    public void theLastLevelEndsInGameCompleteAndLeadsToTheMainMenu() {
        toMainMenu();
        // maxLevel 24 unlocks index 23 in the level list. After that level, fire leads to the main
        // menu rather than to a next level.
        game.menu.maxLevel = 24;
        playLevel(23);
        play("LLLLDDRRRLLLUURRRUULLLLLLLL");
        toMenu("the after-stage menu");
        assertEquals(LocaleStrings.GAME_COMPLETE, game.menu.title);
        tap(FIRE);
        assertEquals(GameMenu.MAIN, game.menu.screen);
    }
}
