/*
 * Starts a new game and checks level 1's map width, camera start, drawn pixels and health, then
 * checks that key '7' steps the level index from 0 to 6 and stops at the last level.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest extends GameTestCase {

    @Test
    public void newGameShowsLevelOneWithItsPlayerAndHud() throws Exception {
        game = GameHarness.startInLevel();
        assertEquals(0, game.get("levelIndex"));
        assertEquals(11, game.get("mapWidth"));
        final Object player = game.player();
        final int cameraY = game.number("cameraY");
        // A new level starts with the camera at its largest y.
        assertEquals(game.number("cameraMaxY"), cameraY);
        // The player's sprite, centred on screen below, a wall and the floor of the map.
        game.waitUntil("the player drawn", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // Only cameraY is subtracted, so the player's map x is used as its screen x. The
                // test waits because the first frame may not yet be painted.
                return game.pixel(GameHarness.number(player, "x"), GameHarness.number(player, "y") - cameraY) == 0x28C8FF;
            }
        });
        // Fixed screen points whose colours the first level must show.
        assertEquals(0x6E6E6E, game.pixel(4, 100));
        assertEquals(0x285A28, game.pixel(60, 100));
        // The HUD: health 8 and 3 lives.
        assertEquals(8, game.number("health"));
        assertEquals(0xE63C5A, game.pixel(25, 13));
    }

    @Test
    public void keySevenWalksAllSevenLevels() throws Exception {
        game = GameHarness.startInLevel();
        for (int level = 1; level < 7; ++level) {
            // The character '7' is sent as the key code; each press moves on one level, and the
            // test waits for play to resume.
            game.press('7');
            game.waitFor("levelIndex", new Integer(level));
            game.waitFor("screenState", new Integer(4));
            assertNotNull(game.player());
        }
        assertEquals(11, game.get("mapWidth"));
        // The last level has no next one: key 7 leaves it playing.
        game.press('7');
        // Five frames are enough for a level change to have happened.
        game.waitForFrames(5);
        assertEquals(6, game.number("levelIndex"));
        assertEquals(4, game.number("screenState"));
    }
}
