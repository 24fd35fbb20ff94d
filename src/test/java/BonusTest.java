/*
 * Checks the bonus and its four powers by driving the running game and reading its static fields.
 * The one-time setup starts play with 50 pickups left and the player at (20, 60), and gives the
 * pickup a zero-size hit box, so pickups are only taken where a test puts that box under the
 * player. takeBonus makes the player take a bonus of a given type and checks the 30 points and the
 * power it sets. read samples a value together with the power's timer, which counts down once per
 * tick. The tests use that timer to turn elapsed time into ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J5: a bonus appears after pickups, scores 30 and gives its power for 200 ticks; each power's rule. */
public class BonusTest {

    @BeforeClass
    public static void play() {
        Phone.start();
        Phone.toMainMenu();
        Phone.play(() -> {
            GameScreen.pickupsLeft = 50;
            GameScreen.playerX = 20;
            GameScreen.playerY = 60;
            GameScreen.pickupHitBox.setBounds(0, 0, 0, 0);
        });
        // the player's hit box follows its new spot at the next tick, which moves animFrame
        int frame = GameScreen.animFrame;
        Phone.until(() -> GameScreen.animFrame != frame);
    }

    /** Puts a bonus of that type under the player and waits until its power is on. */
    static void takeBonus(int type) {
        // A one-element array lets the lambda hand the score back. It is read on the phone's
        // thread just before the bonus is placed, so the +30 check is measured from that moment.
        int[] score = {0};
        Phone.onPhone(() -> {
            score[0] = GameScreen.score;
            // Empties every enemy slot so that no touch changes the score or the lives while the
            // test waits for the bonus.
            Phone.clear(GameScreen.enemyXs);
            GameScreen.pickupHitBox.setBounds(0, 0, 0, 0);
            GameScreen.bonusType = type;
            GameScreen.bonusX = GameScreen.playerX;
            GameScreen.bonusY = GameScreen.playerY;
            Phone.underThePlayer(GameScreen.bonusHitBox);
        });
        // Waits until bonusX is back to the empty-slot value that Phone.clear writes, which the
        // game sets once the bonus is taken.
        Phone.until(() -> GameScreen.bonusX == -1979);
        assertEquals(score[0] + 30, GameScreen.score);
        assertEquals(type, GameScreen.powerType);
    }

    /** The value read and the power's timer, which counts the ticks of the game loop. */
    static int[] read(Phone.Value value) {
        // read[0] is the value and read[1] is powerTimer. Both are taken in one event on the
        // phone, so no tick falls between them.
        int[] read = new int[2];
        Phone.onPhone(() -> {
            read[0] = value.get();
            read[1] = GameScreen.powerTimer;
        });
        return read;
    }

    @Test
    public void aBonusAppearsAfterPickupsAndItsPowerLasts200Ticks() {
        Phone.onPhone(() -> {
            GameScreen.pickupsLeft = 50;
            GameScreen.bonusX = -1979;
            // A countdown of 4 with 50 pickups left means a bonus should appear on the fifth
            // pickup.
            GameScreen.bonusSpawnCountdown = 4;
            GameScreen.powerTimer = 0;
        });
        // Takes one pickup per pass until a bonus is on the field, or until a power has already
        // started.
        while (GameScreen.bonusX == -1979 && GameScreen.powerTimer == 0) {
            int left = GameScreen.pickupsLeft;
            Phone.onPhone(() -> {
                Phone.clear(GameScreen.enemyXs);
                Phone.underThePlayer(GameScreen.pickupHitBox);
            });
            // Waiting for pickupsLeft to drop makes each pass take exactly one pickup before the
            // loop checks again.
            Phone.until(() -> GameScreen.pickupsLeft < left);
        }
        // 50 minus five pickups is 45, so the bonus came after exactly five pickups.
        assertEquals(45, GameScreen.pickupsLeft);
        assertTrue(GameScreen.bonusSpawnCountdown >= 4);
        takeBonus(3);
        // Taking the bonus sets the timer to at most 200. The lower bound of 150 allows up to 50
        // ticks to pass while takeBonus waits.
        assertTrue(GameScreen.powerTimer > 150 && GameScreen.powerTimer <= 200);
        Phone.paint();
    }

    @Test
    public void eachPowerChangesItsRule() {
        takeBonus(0);
        Phone.onPhone(() -> {
            GameScreen.enemyXs[0] = 20;
            GameScreen.enemyYs[0] = 100;
            GameScreen.enemyDirs[0] = 1;
            GameScreen.enemySpeeds[0] = 2;
        });
        int[] before = read(() -> GameScreen.enemyXs[0]);
        Phone.sleep(400);
        int[] after = read(() -> GameScreen.enemyXs[0]);
        // The timer falls by one per tick, so before[1] minus after[1] is the number of ticks
        // between the two reads.
        int ticks = before[1] - after[1];
        // At speed 2 the enemy would move about 2 pixels per tick. Under power 0 it may move at
        // most half a pixel per tick, plus one. For example, 8 ticks allow at most 5 pixels
        // instead of 16.
        assertTrue(ticks >= 4 && after[0] - before[0] <= ticks / 2 + 1);
        // bonusType is changed here only for the paint check that follows. Sprite 2 must be in
        // frame 0 while power 0 is on.
        Phone.onPhone(() -> GameScreen.bonusType = 1);
        Phone.paint();
        assertEquals(0, Phone.screen.sprites[2].getFrame());

        takeBonus(1);
        // This score already includes bonus 1's 30 points, and it is the base for the rest of this
        // test.
        int score = GameScreen.score;
        Phone.onPhone(Phone::enemyOnThePlayer);
        Phone.until(() -> GameScreen.enemyXs[0] == -1979);
        // Under power 1 the touching enemy is removed for 40 points, and the player keeps all 3
        // lives.
        assertEquals(score + 40, GameScreen.score);
        assertEquals(3, GameScreen.lives);

        takeBonus(2);
        Phone.onPhone(() -> Phone.underThePlayer(GameScreen.pickupHitBox));
        // Bonus 2 brings the score to the base plus 70 (40 + 30). The loop waits for the pickup to
        // move it past that.
        Phone.until(() -> GameScreen.score != score + 70);
        // Plus 90 means the pickup taken under power 2 scored 20.
        assertEquals(score + 90, GameScreen.score);

        takeBonus(3);
        // Moves the player back to x 20, which leaves room on the right for the run that follows.
        Phone.onPhone(() -> GameScreen.playerX = 20);
        Phone.press(Phone.RIGHT);
        before = read(() -> GameScreen.playerX);
        Phone.sleep(200);
        after = read(() -> GameScreen.playerX);
        Phone.release(Phone.RIGHT);
        // At least one tick must pass between the reads, or the check below would prove nothing.
        assertNotEquals(before[1], after[1]);
        // Under power 3 the player moves 4 pixels per tick. For example, 5 ticks of the timer must
        // match exactly 20 pixels.
        assertEquals(4 * (before[1] - after[1]), after[0] - before[0]);
    }
}
