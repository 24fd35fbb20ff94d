/*
 * Checks how the field limits movement, using one block placed at (80, 60). The first test drives
 * the player into the block's left side, then to the top edge and the left edge. After each stop
 * it holds the key 200 ms longer to show the player does not move past the limit. The second test
 * sends two enemies toward an edge and toward the block, and waits until both turn back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The field's rules: blocks and the edges stop the player, and turn the enemies back. */
public class FieldTest {

    @BeforeClass
    public static void play() {
        Phone.start();
        Phone.toMainMenu();
        Phone.play(() -> {
            GameScreen.blockXs[0] = 80;
            GameScreen.blockYs[0] = 60;
            // The pickup gets a zero-size hit box, so no pickup is taken while the player moves.
            GameScreen.pickupHitBox.setBounds(0, 0, 0, 0);
        });
    }

    @Test
    public void blocksAndEdgesStopThePlayer() {
        Phone.onPhone(() -> {
            GameScreen.playerX = 60;
            GameScreen.playerY = 62;
        });
        Phone.press(Phone.RIGHT);
        Phone.until(() -> GameScreen.playerX >= 78);
        Phone.sleep(200);
        Phone.release(Phone.RIGHT);
        // The player stops at x 78, two pixels before the block at x 80.
        assertEquals(78, GameScreen.playerX);
        // Key 49 moves the player in both axes. By the time y stops at 10, x has dropped from 78
        // to 26, which is 52 pixels on each axis.
        Phone.press(49);
        Phone.until(() -> GameScreen.playerY <= 10);
        Phone.sleep(200);
        Phone.release(49);
        assertEquals(10, GameScreen.playerY);
        assertEquals(26, GameScreen.playerX);
        Phone.press(Phone.LEFT);
        Phone.until(() -> GameScreen.playerX <= 2);
        Phone.sleep(200);
        Phone.release(Phone.LEFT);
        // The left edge stops the player at x 2.
        assertEquals(2, GameScreen.playerX);
    }

    @Test
    public void blocksAndEdgesTurnTheEnemies() {
        Phone.onPhone(() -> {
            GameScreen.playerX = 120;
            GameScreen.playerY = 20;
            // The player's hit box is moved together with its position, so no enemy can touch the
            // old box before the next tick updates it.
            GameScreen.playerHitBox.setBounds(118, 22, 4, 4);
            // Each row is {x, y, dir, speed}.
            int[][] enemies = {{8, 100, 0, 2}, {85, 40, 3, 1}};
            for (int i = 0; i < 2; i++) {
                GameScreen.enemyXs[i] = enemies[i][0];
                GameScreen.enemyYs[i] = enemies[i][1];
                GameScreen.enemyDirs[i] = enemies[i][2];
                GameScreen.enemySpeeds[i] = enemies[i][3];
            }
        });
        // Enemy 0 must turn from direction 0 to 1, and enemy 1 from direction 3 to 2.
        Phone.until(() -> GameScreen.enemyDirs[0] == 1 && GameScreen.enemyDirs[1] == 2);
        assertTrue(GameScreen.enemyXs[0] >= 5);
        // Enemy 1 turned by y 58, two pixels before the block's y of 60.
        assertTrue(GameScreen.enemyYs[1] <= 58);
        // The game is still in state 5, so neither enemy touched the player.
        assertEquals(5, Phone.screen.screenState);
    }
}
