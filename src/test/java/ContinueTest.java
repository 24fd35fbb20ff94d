/*
 * Checks that save and quit, followed by continue, restores every value the game keeps. The test
 * plays until a level is complete and the next one has started. It then sets unusual values, opens
 * the pause menu and records the game with read. It saves and quits, wipes the restored fields,
 * and picks continue. A second read runs in the same event as fire's handling, before any tick can
 * move things, and both lists must be equal.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** J9: save and quit, then continue, reads the saved game back whole, blocks and enemies too. */
public class ContinueTest {

    /**
     * Everything the saved game holds, and the player's hit box that follows from it; blocks and
     * enemies as lists, whatever their slots.
     */
    static void read(List<Object> game) {
        {
            // The player's hit box is included because a loaded game must rebuild it from the
            // saved position.
            int[] values = {GameScreen.level, GameScreen.pickupsLeft, GameScreen.playerX, GameScreen.playerY,
                GameScreen.lives, GameScreen.score, GameScreen.powerType, GameScreen.powerTimer,
                GameScreen.pickupX, GameScreen.pickupY, GameScreen.bonusX, GameScreen.bonusY,
                GameScreen.bonusType, GameScreen.extraValue, GameScreen.bonusSpawnCountdown,
                GameScreen.playerHitBox.x, GameScreen.playerHitBox.y};
            for (int value : values) {
                game.add(value);
            }
            List<String> blocks = new ArrayList<>();
            for (int i = 0; i < GameScreen.blockXs.length; i++) {
                // Only slots that hold something other than the empty-slot value count. The list
                // does not depend on how many slots are empty.
                if (GameScreen.blockXs[i] != -1979) {
                    blocks.add(GameScreen.blockXs[i] + "," + GameScreen.blockYs[i]);
                }
            }
            game.add(blocks);
            List<String> enemies = new ArrayList<>();
            for (int i = 0; i < GameScreen.enemyXs.length; i++) {
                if (GameScreen.enemyXs[i] != -1979) {
                    // Each enemy is recorded as the string "x,y,dir,speed".
                    enemies.add(GameScreen.enemyXs[i] + "," + GameScreen.enemyYs[i] + ","
                            + GameScreen.enemyDirs[i] + "," + GameScreen.enemySpeeds[i]);
                }
            }
            game.add(enemies);
        }
    }

    @Test
    public void continueLoadsTheSavedGameWhole() {
        Phone.start();
        Phone.toMainMenu();
        // lastPickup(5, 2) completes a level, and the game shows the level-complete screen in
        // state 6.
        Phone.play(LevelTest.lastPickup(5, 2));
        Phone.waitFor(6);
        LevelTest.nextLevel();
        Phone.waitFor(13);
        // The new values are set right after fire is handled and before the game's next tick, so
        // they are what gets saved.
        Phone.pressThen(Phone.FIRE, () -> {
            GameScreen.score = 321;
            GameScreen.pickupsLeft = 7;
            GameScreen.bonusX = 30;
            GameScreen.bonusY = 40;
            GameScreen.bonusType = 2;
            GameScreen.powerType = 3;
            GameScreen.powerTimer = 99;
            GameScreen.bonusSpawnCountdown = 5;
        });
        // The left soft key opens the pause menu, which is state 17.
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor(17);
        List<Object> saved = new ArrayList<>();
        // Reads the game while it is paused, so these are the values that save and quit writes.
        Phone.onPhone(() -> read(saved));
        // From the pause menu's first item, one UP reaches save and quit. Fire takes the game back
        // to the main menu, state 3.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        Phone.waitFor(3);

        // Zeroes the fields that continue must bring back, so equal lists can only come from the
        // loaded save.
        Phone.onPhone(() -> {
            GameScreen.level = 0;
            GameScreen.score = 0;
            GameScreen.lives = 3;
            Phone.clear(GameScreen.blockXs);
            Phone.clear(GameScreen.enemyXs);
        });
        List<Object> loaded = new ArrayList<>();
        // Item 0, continue, can be selected now that a saved game exists.
        Phone.select(0);
        Phone.pressThen(Phone.FIRE, () -> read(loaded));
        Phone.release(Phone.FIRE);
        assertEquals(saved, loaded);
    }
}
