import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void musicPromptNoTurnsMusicOff() throws Exception {
        GameHarness game = GameHarness.startAtMenu(false);
        assertEquals(Boolean.FALSE, game.get("musicOn"));
    }

    @Test
    public void cursorWrapsOverSixEntries() throws Exception {
        GameHarness game = GameHarness.startAtMenu(true);
        game.press(GameHarness.UP);
        assertEquals(5, game.get("menuIndex"));
        game.press(GameHarness.DOWN);
        game.press(GameHarness.RIGHT);
        assertEquals(1, game.get("menuIndex"));
    }
}
