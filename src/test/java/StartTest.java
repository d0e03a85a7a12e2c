/*
 * Starts the game cold, waits through screen states 10 and 9, then checks that SOFT_LEFT reaches
 * state 2 with musicOn TRUE.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsSplashesAndAsksForMusic() throws Exception {
        GameHarness game = GameHarness.start();
        game.waitFor("screenState", 10);
        game.waitFor("screenState", 9);
        game.press(GameHarness.SOFT_LEFT);
        game.waitFor("screenState", 2);
        assertEquals(Boolean.TRUE, game.get("musicOn"));
    }
}
