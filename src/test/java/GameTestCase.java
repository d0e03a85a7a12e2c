import org.junit.After;

/** Each test runs its own game and quits it at the end. */
public abstract class GameTestCase {
    GameHarness game;

    @After
    public void quit() throws Exception {
        if (game != null && game.get("Thief.instance") != null) {
            game.stop();
        }
    }
}
