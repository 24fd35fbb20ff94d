/*
 * Checks level completion and the win after the eighth level. lastPickup builds an arrangement
 * that leaves one pickup under the player, so the next tick completes the level. nextLevel taps
 * fire twice: once to reach the level intro, whose flag it checks, and once to start. Completing
 * level 0 keeps 2 lives, while completing level 1 gives a life back and sets the bonus text.
 * Finishing level 7, the eighth, reaches state 14 and deletes save store "C".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J6: the last pickup completes the level, shows its picture, starts the next; eight levels win. */
public class LevelTest {

    static Runnable lastPickup(int level, int lives) {
        return () -> {
            Phone.clear(GameScreen.enemyXs);
            GameScreen.level = level;
            GameScreen.lives = lives;
            GameScreen.pickupsLeft = 1;
            // The pickup's hit box is placed where the player's is, so the next tick takes the
            // last pickup.
            Phone.underThePlayer(GameScreen.pickupHitBox);
        };
    }

    static void nextLevel() {
        Phone.tap(Phone.FIRE);
        assertTrue(GameScreen.levelIntroShown);
        Phone.tap(Phone.FIRE);
    }

    @Test
    public void levelsCompleteGiveALifeBackAndTheEighthWins() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.play(lastPickup(0, 2));
        Phone.waitFor(6);
        assertEquals(1, GameScreen.level);
        assertEquals(1, GameScreen.maxLevel);
        // The first int of store "A"'s first record is the highest level reached. OptionsTest
        // reads the same int.
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(Phone.record("A"))).readInt());
        assertEquals(2, GameScreen.lives);
        assertFalse(GameScreen.showBonusText);
        assertEquals(0x7F3FBF, Phone.pixel(Phone.paint(), 5, 5));
        nextLevel();
        Phone.waitFor(13);
        assertEquals(1, GameScreen.level);
        // Level 1 places 5 blocks, and level 2 places 10.
        assertEquals(5, Phone.count(GameScreen.blockXs));

        Phone.pressThen(Phone.FIRE, lastPickup(1, 2));
        Phone.release(Phone.FIRE);
        Phone.waitFor(6);
        assertEquals(3, GameScreen.lives);
        assertTrue(GameScreen.showBonusText);
        Phone.paint();
        nextLevel();
        Phone.waitFor(13);
        assertEquals(10, Phone.count(GameScreen.blockXs));

        // Creates a save in store "C" so that the win's deletion of it can be seen.
        RecordStore saved = RecordStore.openRecordStore("C", true);
        saved.addRecord(new byte[1], 0, 1);
        saved.closeRecordStore();
        Phone.pressThen(Phone.FIRE, lastPickup(7, 3));
        Phone.release(Phone.FIRE);
        Phone.waitFor(6);
        assertEquals(8, GameScreen.maxLevel);
        nextLevel();
        Phone.waitFor(14);
        assertNull(Phone.record("C"));
        Phone.paint();
    }
}
