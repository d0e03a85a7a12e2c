/*
 * Plays the game through GameHarness key presses and reflective reads and writes of fields. It
 * covers movement, shots, air support, damage, lives and continues, checkpoints, boss areas and
 * the ending levels. The is and inactive helpers build polling conditions for waitUntil.
 * triggerBoss, assertPlayerInViewAfterTheScroll and shootBoss are used in that order in the boss
 * tests: trigger to wake the boss, check the camera, then shoot. Actors are found by index through
 * game.actor or by type in Actor.actors, and GameHarness.place moves them to force contacts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest extends GameTestCase {

    /**
     * Builds a condition that re-reads the named int field of target on each poll and holds when
     * it equals value.
     */
    GameHarness.Condition is(final Object target, final String name, final int value) {
        return new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.number(target, name) == value;
            }
        };
    }

    /**
     * Builds a condition that holds once the actor's active field is FALSE, which is how a
     * destroyed enemy or a reached checkpoint shows.
     */
    GameHarness.Condition inactive(final Object actor) {
        return new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.member(actor, "active").equals(Boolean.FALSE);
            }
        };
    }

    @Test
    public void playerMovesUntilAWallStopsItAndTheCameraFollows() throws Exception {
        game = GameHarness.startInLevel();
        final Object player = game.player();
        // Holding LEFT must stop at x 24; a smaller x would mean the wall let the player through.
        game.hold(GameHarness.LEFT, 1000);
        assertEquals(24, GameHarness.number(player, "x"));
        game.hold(GameHarness.UP, 1200);
        assertTrue(GameHarness.number(player, "y") < 600);
        // Once it catches up, the camera sits 110 above the player, for example player y 500 gives
        // cameraY 390.
        game.waitUntil("the camera on the player", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.number("cameraY") == GameHarness.number(player, "y") - 110;
            }
        });
    }

    @Test
    public void fireLaunchesOneShotPerCooldown() throws Exception {
        game = GameHarness.startInLevel();
        // One SELECT must add exactly one extra actor, of type 1 and above y 600, and clear
        // spawnReady until the cooldown sets it TRUE again.
        game.press(GameHarness.SELECT);
        assertEquals(1, game.extraActors().size());
        Object shot = game.extraActors().elementAt(0);
        assertEquals(1, GameHarness.number(shot, "type"));
        assertTrue(GameHarness.number(shot, "y") < 600);
        assertEquals(Boolean.FALSE, game.get("spawnReady"));
        game.waitFor("spawnReady", Boolean.TRUE);
    }

    @Test
    public void shotDestroysAnEnemyThenExplodesAndIsRemoved() throws Exception {
        game = GameHarness.startInLevel();
        Object enemy = game.actor(1);
        // Actor 1 is put at x 88, the player's start column, and above it, in the path of a shot
        // fired with '5'.
        GameHarness.place(enemy, 88, 540);
        game.press('5');
        game.waitUntil("the enemy destroyed", inactive(enemy));
        Object shot = game.extraActors().elementAt(0);
        // After the hit, the shot stays in extraActors with hit TRUE and state 0 while it
        // explodes, and is only removed later.
        assertEquals(Boolean.TRUE, GameHarness.member(shot, "hit"));
        assertEquals(0, GameHarness.number(shot, "state"));
        game.waitUntil("the shot removed", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.extraActors().isEmpty();
            }
        });
    }

    @Test
    public void airSupportFliesUpTheLanesAndDestroysEnemies() throws Exception {
        game = GameHarness.startInLevel();
        Object enemy = game.actor(1);
        GameHarness.place(enemy, 40, 520);
        // Key '0' calls air support, which adds three actors at once; a second '0' while
        // bonusActive is TRUE must not add more.
        game.press('0');
        assertEquals(Boolean.TRUE, game.get("bonusActive"));
        assertEquals(3, game.extraActors().size());
        game.press('0');
        assertTrue(game.extraActors().size() <= 3);
        game.waitUntil("the enemy destroyed", inactive(enemy));
        game.waitFor("bonusActive", Boolean.FALSE);
        // Air support called just before the level changes is ready again in the next one.
        game.press('0');
        // '7' changes the level at once, and the new level must start with bonusActive FALSE.
        game.press('7');
        game.waitFor("screenState", new Integer(4));
        assertEquals(Boolean.FALSE, game.get("bonusActive"));
    }

    @Test
    public void enemyContactHurtsThePlayerOncePerHurt() throws Exception {
        game = GameHarness.startInLevel();
        Object player = game.player();
        Object enemy = game.actor(1);
        // Putting actor 1 on the player at 100, 600 makes contact: health falls to 7 and the
        // player's state becomes 7 for the hurt.
        GameHarness.place(enemy, 100, 600);
        game.waitFor("health", new Integer(7));
        assertEquals(7, GameHarness.number(player, "state"));
        game.waitUntil("the hurt over", is(player, "state", 0));
        // At least 6 allows one more hit after the hurt ends, but not a loss on every frame of
        // contact.
        assertTrue(game.number("health") >= 6);
    }

    @Test
    public void trapKillsAndALifeIsLostThenTheLevelRestarts() throws Exception {
        game = GameHarness.startInLevel();
        // Walking right for 800 ms reaches a trap, which puts the player in state 12 while health
        // is still 8.
        game.hold(GameHarness.RIGHT, 800);
        game.waitUntil("the player dying", is(game.player(), "state", 12));
        assertEquals(8, game.number("health"));
        // The lost life takes lives to 2, and the level restarts with the player at x 88 and
        // enemiesActive FALSE.
        game.waitFor("lives", new Integer(2));
        game.waitFor("screenState", new Integer(4));
        assertEquals(88, GameHarness.number(game.player(), "x"));
        assertEquals(Boolean.FALSE, game.get("enemiesActive"));
    }

    @Test
    public void lastLifeLostOpensTheContinueMenu() throws Exception {
        game = GameHarness.startInLevel();
        // With one life and continueLevel 1, dying leaves lives at 0; SELECT then spends the
        // continue, taking continueLevel to 0, and restarts with 3 lives.
        game.set("lives", new Integer(1));
        game.set("continueLevel", new Integer(1));
        game.hold(GameHarness.RIGHT, 800);
        game.waitFor("enemiesActive", Boolean.TRUE);
        assertEquals(0, game.number("lives"));
        game.press(GameHarness.SELECT);
        game.waitFor("continueLevel", new Integer(0));
        game.waitFor("screenState", new Integer(4));
        assertEquals(3, game.number("lives"));
        // With no continues left, any key goes back to the main menu.
        game.set("lives", new Integer(1));
        game.set("continueLevel", new Integer(-1));
        game.hold(GameHarness.RIGHT, 800);
        game.waitFor("enemiesActive", Boolean.TRUE);
        game.press(GameHarness.DOWN);
        game.waitFor("screenState", new Integer(2));
    }

    @Test
    public void continueStartsAtTheLastCheckpoint() throws Exception {
        game = GameHarness.startInLevel();
        // Actor 4 is the checkpoint; moving the player to 88, 400 reaches it and sets the static
        // Actor.hasCheckpoint and Actor.checkpointIndex 4.
        Object checkpoint = game.actor(4);
        GameHarness.place(game.player(), 88, 400);
        game.waitUntil("the checkpoint reached", inactive(checkpoint));
        assertEquals(Boolean.TRUE, game.get("Actor.hasCheckpoint"));
        assertEquals(4, game.number("Actor.checkpointIndex"));
        // Quitting through the pause menu and then continuing from the main menu with DOWN, SELECT
        // must restart at the checkpoint, y 392, not at the level start.
        game.press(GameHarness.SOFT_RIGHT);
        game.press(GameHarness.UP);
        game.press(GameHarness.SELECT);
        game.waitFor("screenState", new Integer(2));
        game.press(GameHarness.DOWN);
        game.press(GameHarness.SELECT);
        game.waitFor("screenState", new Integer(4));
        assertEquals(392, GameHarness.number(game.player(), "y"));
    }

    /** Puts the player on the boss trigger; returns the boss it wakes. */
    Object triggerBoss() throws Exception {
        // The loop keeps the last type-6 actor it finds.
        Object trigger = null;
        Object[] actors = (Object[])game.get("Actor.actors");
        for (int i = 0; i < actors.length; ++i) {
            if (GameHarness.number(actors[i], "type") == 6) {
                trigger = actors[i];
            }
        }
        GameHarness.place(game.player(), GameHarness.number(trigger, "x"), GameHarness.number(trigger, "y"));
        game.waitFor("Actor.bossTriggered", Boolean.TRUE);
        assertEquals(Boolean.FALSE, game.get("cameraFollow"));
        assertEquals(Boolean.TRUE, game.get("bossLevel"));
        // The trigger's param field holds the boss's index in Actor.actors.
        Object boss = actors[GameHarness.number(trigger, "param")];
        assertEquals(Boolean.TRUE, GameHarness.member(boss, "active"));
        return boss;
    }

    /**
     * Moves the boss 60 above the player at the same x and fires with '5'; the level must then be
     * ending, with Actor.stageCleared TRUE.
     */
    void shootBoss(Object boss) throws Exception {
        GameHarness.place(boss, GameHarness.number(game.player(), "x"), GameHarness.number(game.player(), "y") - 60);
        game.press('5');
        game.waitFor("levelEnding", Boolean.TRUE);
        assertEquals(Boolean.TRUE, game.get("Actor.stageCleared"));
    }

    /** Waits until the scripted camera stands still, then checks that the player's sprite is in the view. */
    void assertPlayerInViewAfterTheScroll() throws Exception {
        // Each poll waits three frames and holds only if cameraX and cameraY are unchanged since
        // the last poll; lastX and lastY start at -1, so the first poll normally just records the
        // position.
        game.waitUntil("the scripted scroll over", new GameHarness.Condition() {
            int lastX = -1;
            int lastY = -1;

            public boolean holds() throws Exception {
                game.waitForFrames(3);
                boolean still = lastX == game.number("cameraX") && lastY == game.number("cameraY");
                lastX = game.number("cameraX");
                lastY = game.number("cameraY");
                return still;
            }
        });
        int x = GameHarness.number(game.player(), "x") - game.number("cameraX");
        int y = GameHarness.number(game.player(), "y") - game.number("cameraY");
        // The screen position must lie in 8..168 across and 8..212 down, for example player x 300
        // with cameraX 200 gives 100, which passes.
        assertTrue("the player at " + x + ", " + y + " in the view", 8 <= x && x <= 168 && 8 <= y && y <= 212);
    }

    @Test
    public void bossAreaScriptsTheCameraAndTheBossClearsTheLevel() throws Exception {
        game = GameHarness.startInLevel();
        shootBoss(triggerBoss());
        // After the boss falls, the scripted camera scrolls up to cameraY 10 or less; DOWN then
        // moves on to level 1, where cameraFollow is back on.
        game.waitUntil("the camera scrolled to the top", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return game.number("cameraY") <= 10;
            }
        });
        game.press(GameHarness.DOWN);
        game.waitFor("levelIndex", new Integer(1));
        game.waitFor("screenState", new Integer(4));
        assertEquals(Boolean.TRUE, game.get("cameraFollow"));
    }

    @Test
    public void horizontalBossAreasKeepThePlayerInViewAndTheFourthBossEndsTheGame() throws Exception {
        game = GameHarness.startInLevel();
        game.set("levelIndex", new Integer(1));
        // Setting screenState 0 with levelIndex 1 reloads as level 1, and mapWidth 40 shows that
        // its map is in.
        game.set("screenState", new Integer(0));
        game.waitFor("mapWidth", new Integer(40));
        game.waitFor("screenState", new Integer(4));
        Object boss = triggerBoss();
        assertPlayerInViewAfterTheScroll();
        shootBoss(boss);
        game.press(GameHarness.DOWN);
        game.waitFor("levelIndex", new Integer(2));
        game.waitFor("screenState", new Integer(4));
        // '7' skips level 2 to reach level 3, the second boss area tested; that boss ends the
        // game, so DOWN leads to screen state 2 with subState 0 instead of a further level.
        game.press('7');
        game.waitFor("levelIndex", new Integer(3));
        game.waitFor("screenState", new Integer(4));
        boss = triggerBoss();
        assertPlayerInViewAfterTheScroll();
        shootBoss(boss);
        game.press(GameHarness.DOWN);
        game.waitFor("screenState", new Integer(2));
        assertEquals(0, game.number("subState"));
    }

    @Test
    public void endingLevelsBlinkTheHudAndEndWithTheEnd() throws Exception {
        game = GameHarness.startInLevel();
        // Each '7' raises levelIndex by one, from 0 to 4.
        for (int level = 1; level <= 4; ++level) {
            game.press('7');
            game.waitFor("levelIndex", new Integer(level));
            game.waitFor("screenState", new Integer(4));
        }
        // Actor 1 at 100, 184 moves endingIconIndex to 1; walking right takes it to 3 and into the
        // dying animation, after which DOWN returns to state 2 with lives and continueLevel both
        // reset to 3.
        GameHarness.place(game.actor(1), 100, 184);
        game.waitFor("endingIconIndex", new Integer(1));
        game.hold(GameHarness.RIGHT, 800);
        game.waitFor("endingIconIndex", new Integer(3));
        game.waitUntil("the dying animation over", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.member(game.player(), "animationFinished").equals(Boolean.TRUE);
            }
        });
        game.press(GameHarness.DOWN);
        game.waitFor("screenState", new Integer(2));
        assertEquals(3, game.number("lives"));
        assertEquals(3, game.number("continueLevel"));
    }
}
