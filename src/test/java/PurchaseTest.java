/*
 * Walks the three payment prompts through GameHarness, each shown as screen state 16: the unlock
 * from the menu when nothing is unlocked, armour when health is set to 3, and revive when health
 * is set to 0, with promptType 3, 1 and 2. Without game.pay(), accepting leaves PaymentClient at
 * status 12 and nothing is granted. After pay(), SOFT_LEFT grants the reward and returns to screen
 * state 4. The unlock test also restarts the game to check that unlockedLevel 3 was kept.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PurchaseTest extends GameTestCase {

    @Test
    public void unlockPromptNoGoesBackAndUnpaidFails() throws Exception {
        game = GameHarness.startAtMenu(false);
        game.press(GameHarness.SELECT);
        game.waitFor("screenState", new Integer(16));
        assertEquals(3, game.number("promptType"));
        // SOFT_RIGHT declines the prompt and goes back to screen state 2.
        game.press(GameHarness.SOFT_RIGHT);
        game.waitFor("screenState", new Integer(2));
        game.waitFor("fadeActive", Boolean.FALSE);
        game.press(GameHarness.SELECT);
        game.waitFor("screenState", new Integer(16));
        // SOFT_LEFT accepts; requestPayment sets the client's status to PaymentClient.answer,
        // which is STATUS_FAILED, 12.
        game.press(GameHarness.SOFT_LEFT);
        assertEquals(12, GameHarness.number(game.get("paymentClient"), "status"));
        // Detected by pixels: pixel 5, 5 must be 0 and game.shows must match 0xFFFFFF for the
        // given coordinates.
        game.waitUntil("支付失败 shown", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.pixel(5, 5) == 0 && game.shows(60, 90, 116, 105, 0xFFFFFF);
            }
        });
        game.press(GameHarness.DOWN);
        game.waitFor("screenState", new Integer(2));
        // A failed payment leaves unlockedLevel at 0.
        assertEquals(0, game.number("unlockedLevel"));
    }

    @Test
    public void paidArmourSetsHealthSix() throws Exception {
        game = GameHarness.startInLevel();
        game.pay();
        // Dropping health to 3 opens the armour prompt without a key press; accepting sets health
        // to 6.
        game.set("health", new Integer(3));
        game.waitFor("screenState", new Integer(16));
        assertEquals(1, game.number("promptType"));
        game.press(GameHarness.SOFT_LEFT);
        game.waitFor("health", new Integer(6));
        game.waitFor("screenState", new Integer(4));
    }

    @Test
    public void paidReviveGivesContinuesAndRestartsTheLevel() throws Exception {
        game = GameHarness.startInLevel();
        game.pay();
        // Health 0 opens the revive prompt; accepting sets continueLevel to 2 and restarts the
        // level with health 8 and the player in state 0.
        game.set("health", new Integer(0));
        game.waitFor("screenState", new Integer(16));
        assertEquals(2, game.number("promptType"));
        game.press(GameHarness.SOFT_LEFT);
        game.waitFor("continueLevel", new Integer(2));
        game.waitFor("screenState", new Integer(4));
        assertEquals(8, game.number("health"));
        assertEquals(0, GameHarness.number(game.player(), "state"));
    }

    @Test
    public void unlockTakesTwoPaymentsAndIsSavedForTheNextStart() throws Exception {
        game = GameHarness.startAtMenu(false);
        game.pay();
        game.press(GameHarness.SELECT);
        game.waitFor("screenState", new Integer(16));
        game.press(GameHarness.SOFT_LEFT);
        game.waitFor("unlockedLevel", new Integer(3));
        // The unlock takes two payments, and paymentStep ends at 3 once both are done.
        assertEquals(3, game.number("paymentStep"));
        game.waitFor("screenState", new Integer(4));
        // unlockedLevel 3 must survive restart, so SELECT on the menu then enters a level instead
        // of the prompt.
        game.restart();
        assertEquals(3, game.number("unlockedLevel"));
        game.waitFor("screenState", new Integer(9));
        game.press(GameHarness.SOFT_RIGHT);
        game.waitFor("screenState", new Integer(2));
        game.waitFor("fadeActive", Boolean.FALSE);
        game.press(GameHarness.SELECT);
        game.waitFor("screenState", new Integer(4));
        // The half-second sleep checks that the game stays in screen state 4 rather than falling
        // back to the unlock prompt.
        Thread.sleep(500);
        assertEquals(4, game.number("screenState"));
    }
}
