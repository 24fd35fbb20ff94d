/*
 * Checks what an enemy's touch costs. With 3 lives, a touch leaves 2, vibrates the phone once and
 * shows state 12. Fire then restarts the level in state 5 with its 5 pickups back, not the 2
 * arranged. With 1 life, a touch ends the game in state 15 and deletes save store "C".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J4: an enemy's touch costs a life and restarts the level; the last life ends the game. */
public class LivesTest {

    @Test
    public void touchCostsALifeAndTheLastEndsTheGame() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        // Counts vibrations from here on.
        int[] vibrations = Phone.vibrations();
        Phone.play(() -> GameScreen.pickupsLeft = 2);
        Phone.onPhone(Phone::enemyOnThePlayer);
        Phone.waitFor(12);
        assertEquals(2, GameScreen.lives);
        assertEquals(1, vibrations[0]);
        Phone.paint();
        Phone.tap(Phone.FIRE);
        Phone.waitFor(5);
        // The restart refills the level's pickups, from the 2 arranged back to 5.
        assertEquals(5, GameScreen.pickupsLeft);

        // A record in "C" lets the test see that game over removes the save.
        RecordStore saved = RecordStore.openRecordStore("C", true);
        saved.addRecord(new byte[1], 0, 1);
        saved.closeRecordStore();
        Phone.onPhone(() -> {
            Phone.clear(GameScreen.enemyXs);
            GameScreen.lives = 1;
            Phone.enemyOnThePlayer();
        });
        Phone.waitFor(15);
        assertEquals(0, GameScreen.lives);
        assertNull(Phone.record("C"));
        Phone.paint();
    }
}
