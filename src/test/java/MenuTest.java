/*
 * Drives the main menu by keys and checks the cursor and the sub-screens that menu entries open
 * (read from subState), the music setting, and the exit path. The exit path can open the
 * more-games page, hand its link to platformRequest and quit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends GameTestCase {

    /**
     * Moves down from the current cursor entry times, then selects.
     */
    void choose(int entry) throws Exception {
        for (int i = 0; i < entry; ++i) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.SELECT);
    }

    @Test
    public void musicPromptNoTurnsMusicOff() throws Exception {
        game = GameHarness.startAtMenu(false);
        assertEquals(Boolean.FALSE, game.get("musicOn"));
    }

    @Test
    public void cursorWrapsOverSixEntries() throws Exception {
        game = GameHarness.startAtMenu(true);
        // From the first entry, UP wraps to the last, 5. DOWN then wraps back to 0, and RIGHT
        // moves on to 1 as DOWN would.
        game.press(GameHarness.UP);
        assertEquals(5, game.number("menuIndex"));
        game.press(GameHarness.DOWN);
        game.press(GameHarness.RIGHT);
        assertEquals(1, game.number("menuIndex"));
    }

    @Test
    public void helpAndCreditsScrollAndGoBack() throws Exception {
        game = GameHarness.startAtMenu(true);
        String[] help = (String[])game.get("helpLines");
        assertEquals(8, help.length);
        choose(2);
        assertEquals(5, game.number("subState"));
        // More than 5 ticks past this value shows the help screen keeps running.
        final int tick = game.number("globalTick");
        game.waitUntil("the text scrolling", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.number("globalTick") > tick + 5;
            }
        });
        // SOFT_RIGHT closes the screen back to subState 0.
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, game.number("subState"));
        choose(4);
        assertEquals(3, game.number("subState"));
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, game.number("subState"));
    }

    @Test
    public void soundOptionsSetMusic() throws Exception {
        game = GameHarness.startAtMenu(true);
        choose(3);
        assertEquals(4, game.number("subState"));
        // On the sound screen, DOWN then SELECT turns music off and closes it.
        game.press(GameHarness.DOWN);
        game.press(GameHarness.SELECT);
        assertEquals(0, game.number("subState"));
        assertEquals(Boolean.FALSE, game.get("musicOn"));
        choose(3);
        // After UP, SOFT_RIGHT is expected to leave music on.
        game.press(GameHarness.UP);
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(Boolean.TRUE, game.get("musicOn"));
    }

    @Test
    public void exitAsksThenShowsMoreGamesAndHandsTheLinkToThePhone() throws Exception {
        game = GameHarness.startAtMenu(true);
        choose(5);
        assertEquals(2, game.number("subState"));
        // SOFT_RIGHT on the exit prompt returns to the menu.
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, game.number("subState"));
        choose(5);
        game.press(GameHarness.SOFT_LEFT);
        assertNotNull(GameHarness.member(game.canvas(), "browserView"));
        // Cleared first, so only a request made by the next press counts.
        GameHarness.platformRequest = null;
        game.press(GameHarness.SOFT_LEFT);
        game.awaitQuit();
        // The page must hand the canvas's downloadUrl to the phone before the MIDlet quits.
        assertEquals(GameHarness.member(game.canvas(), "downloadUrl"), GameHarness.platformRequest);
    }

    @Test
    public void noOnTheMoreGamesPageQuitsWithoutTheLink() throws Exception {
        game = GameHarness.startAtMenu(true);
        choose(5);
        game.press(GameHarness.SOFT_LEFT);
        GameHarness.platformRequest = null;
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitQuit();
        // SOFT_RIGHT quits without any platform request.
        assertNull(GameHarness.platformRequest);
    }
}
