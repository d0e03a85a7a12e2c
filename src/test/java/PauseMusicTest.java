/*
 * Drives the game through GameHarness and checks how the Player objects in the game's tracks array
 * change state. A track is started in a level, prefetched while paused or back in the menus,
 * absent when music is off, and replaced when the level index moves from 3 to 4. Each test stores
 * its harness in the inherited game field. musicState reads a track reflectively and gives -1 for
 * an empty slot. The pause-menu test also checks that hideNotify and showNotify leave the pause
 * menu open.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class PauseMusicTest extends GameTestCase {

    /**
     * Reads track 0, the only slot most tests need.
     */
    int musicState() throws Exception {
        return musicState(0);
    }

    /**
     * Returns the javax.microedition.media.Player state of one tracks entry, or -1 when that entry
     * is null because no player has been made for it.
     */
    int musicState(int track) throws Exception {
        Object player = ((Object[])game.get("tracks"))[track];
        return player == null ? -1 : ((Player)player).getState();
    }

    @Test
    public void pauseMenuFromTheSoftKeyAndWhenThePhoneHidesTheGame() throws Exception {
        game = GameHarness.startInLevel();
        game.press(GameHarness.SOFT_RIGHT);
        game.waitFor("screenState", new Integer(2));
        assertEquals(1, game.number("subState"));
        // startInLevel runs with music off (see noMusicStartsWhenItIsOff), so selecting the second
        // pause item is what turns musicOn to TRUE here.
        game.press(GameHarness.DOWN);
        game.press(GameHarness.SELECT);
        assertEquals(Boolean.TRUE, game.get("musicOn"));
        game.press(GameHarness.UP);
        game.press(GameHarness.SELECT);
        game.waitFor("screenState", new Integer(4));
        // Hiding the game while a level runs must put it back in the pause menu: screen state 2
        // with subState 1.
        game.call("hideNotify");
        assertEquals(2, game.number("screenState"));
        assertEquals(1, game.number("subState"));
        game.call("showNotify");
        game.waitForFrames(2);
        // UP then SELECT takes the first pause item, which ends at subState 0 and leaves
        // continueLevel at 3.
        game.press(GameHarness.UP);
        game.press(GameHarness.SELECT);
        assertEquals(0, game.number("subState"));
        assertEquals(3, game.number("continueLevel"));
    }

    @Test
    public void musicPlaysInALevelAndStopsOnPauseAndInTheMenus() throws Exception {
        game = GameHarness.startAtMenu(true);
        // With unlockedLevel 0, PurchaseTest sees SELECT open screen state 16 instead, so the
        // level is unlocked before SELECT.
        game.set("unlockedLevel", new Integer(3));
        assertEquals(-1, musicState());
        game.press(GameHarness.SELECT);
        game.waitFor("screenState", new Integer(4));
        assertEquals(Player.STARTED, musicState());
        game.press(GameHarness.SOFT_RIGHT);
        game.waitFor("screenState", new Integer(2));
        // Pausing leaves the player PREFETCHED rather than discarding it, so SELECT on the pause
        // menu can resume the same player as STARTED.
        assertEquals(Player.PREFETCHED, musicState());
        game.press(GameHarness.SELECT);
        assertEquals(Player.STARTED, musicState());
        game.press(GameHarness.SOFT_RIGHT);
        game.press(GameHarness.UP);
        game.press(GameHarness.SELECT);
        assertEquals(0, game.number("subState"));
        assertEquals(Player.PREFETCHED, musicState());
    }

    @Test
    public void theEndingLevelsTuneReplacesTheFirstOne() throws Exception {
        game = GameHarness.startAtMenu(true);
        game.set("unlockedLevel", new Integer(3));
        // levelIndex 3 puts its tune in track 0; key '7' moves to level 4, whose tune goes into
        // track 1 while track 0 is cleared to null.
        game.set("levelIndex", new Integer(3));
        game.press(GameHarness.DOWN);
        game.press(GameHarness.SELECT);
        game.waitFor("screenState", new Integer(4));
        assertEquals(Player.STARTED, musicState(0));
        game.press('7');
        game.waitFor("levelIndex", new Integer(4));
        game.waitFor("screenState", new Integer(4));
        assertEquals(Player.STARTED, musicState(1));
        assertEquals(-1, musicState(0));
    }

    @Test
    public void noMusicStartsWhenItIsOff() throws Exception {
        game = GameHarness.startInLevel();
        assertEquals(-1, musicState());
    }
}
