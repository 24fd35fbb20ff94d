/*
 * Checks the top-five score table. gameOverWith ends a game with a given score by taking the last
 * life, waits for game over in state 15, and goes on with the right soft key. A score of 700 leads
 * to name entry, state 10. There the highlighted letter box must be as tall as the large system
 * font, measured by letterBoxHeight. The table is saved as five records in store "B" and read back
 * after a relaunch. A score only equal to the fifth returns to the main menu with no entry.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** J7: a top-five score is named and kept, sorted and cut to five, across runs; one not above the fifth is not. */
public class HighScoresTest {

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.toMainMenu();
    }

    static void gameOverWith(int score) {
        Phone.play(() -> {
            GameScreen.score = score;
            GameScreen.lives = 1;
            Phone.enemyOnThePlayer();
        });
        Phone.waitFor(15);
        Phone.tap(Phone.RIGHT_SOFT);
    }

    /** The tallest unbroken orange column: the name entry's highlighted letter box, as tall as the letters' font. */
    static int letterBoxHeight(Image entry) {
        int tallest = 0;
        for (int x = 0; x < 128; x++) {
            int height = 0;
            for (int y = 0; y < 116; y++) {
                // Any pixel of another colour resets the run to 0, so only unbroken orange columns
                // count.
                height = Phone.pixel(entry, x, y) == 0xFF962A ? height + 1 : 0;
                tallest = Math.max(tallest, height);
            }
        }
        return tallest;
    }

    @Test
    public void aTopFiveScoreIsNamedSortedAndKept() throws Exception {
        gameOverWith(700);
        Phone.waitFor(10);
        // The box must be as tall as the large plain system font.
        assertEquals(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight(), letterBoxHeight(Phone.paint()));
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.LEFT);
        for (int i = 0; i < 12; i++) {
            Phone.tap(Phone.UP);
        }
        Phone.tap(Phone.FIRE);
        Phone.waitFor(9);
        Phone.paint();
        // 700 lands third among the five kept scores.
        assertEquals(Arrays.asList(1000, 800, 700, 600, 400), Phone.screen.scores);
        assertEquals("b aaaz", Phone.screen.names.elementAt(2));
        // Store "B" holds one record per table entry, five in all.
        assertEquals(5, RecordStore.openRecordStore("B", false).getNumRecords());
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor(3);
        assertEquals(5, GameScreen.selectedIndex);

        Phone.exit();
        GameScreen screen = Phone.relaunch();
        // The relaunched game reads the table back from the store.
        assertEquals("b aaaz", screen.names.elementAt(2));
        Phone.toMainMenu();
        // Opens the scores screen, state 9, and fire leaves it for the main menu.
        Phone.menu(5);
        Phone.waitFor(9);
        Phone.tap(Phone.FIRE);
        Phone.waitFor(3);
    }

    @Test
    public void aScoreNotAboveTheFifthSkipsTheNameEntry() {
        // A score equal to the current fifth is not above it.
        gameOverWith(((Integer) Phone.screen.scores.lastElement()).intValue());
        Phone.waitFor(3);
        assertEquals(5, Phone.screen.names.size());
    }
}
