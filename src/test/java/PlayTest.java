/*
 * Drives a new game from the main menu through the Phone helper, checks its starting values, then
 * checks straight and diagonal player movement and the taking of one pickup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J3: a new game's start, the player moving straight and diagonally, taking the pickup. */
public class PlayTest {

    @Test
    public void newGameMovesThePlayerAndTakesThePickup() {
        Phone.start();
        Phone.toMainMenu();
        Phone.select(1);
        // Inside the FIRE callback, the start values are asserted, then the enemies are cleared
        // and the player is placed at 40,60, so the later moves start from known coordinates.
        Phone.pressThen(Phone.FIRE, () -> {
            assertEquals(5, Phone.screen.screenState);
            assertEquals(0, GameScreen.level);
            assertEquals(3, GameScreen.lives);
            assertEquals(0, GameScreen.score);
            assertEquals(5, GameScreen.pickupsLeft);
            assertEquals(3, Phone.count(GameScreen.enemyXs));
            Phone.clear(GameScreen.enemyXs);
            GameScreen.playerX = 40;
            GameScreen.playerY = 60;
            GameScreen.pickupHitBox.setBounds(0, 0, 0, 0);
            GameScreen.pickupX = -1;
        });
        Phone.release(Phone.FIRE);
        // Key code -4 must raise x while leaving y at 60, and key code 57 must raise both.
        Phone.hold(-4, 5);
        assertTrue(GameScreen.playerX > 40);
        assertEquals(60, GameScreen.playerY);
        int x = GameScreen.playerX;
        Phone.hold(57, 5);
        assertTrue(GameScreen.playerX > x);
        assertTrue(GameScreen.playerY > 60);
        Phone.paint();

        Phone.onPhone(() -> Phone.underThePlayer(GameScreen.pickupHitBox));
        // Taking the pickup is expected to add 10 score, leave four pickups, place a new pickup
        // and bring one enemy back.
        Phone.until(() -> GameScreen.score == 10);
        assertEquals(4, GameScreen.pickupsLeft);
        assertTrue(GameScreen.pickupX >= 0);
        assertEquals(1, Phone.count(GameScreen.enemyXs));
    }
}
