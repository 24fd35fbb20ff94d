/*
 * Checks the pause menu, state 17, which the left soft key or a hidden display opens. pick taps UP
 * until the wanted item is selected, then fires it. The test continues into play (state 5) and
 * opens options (state 18), from which the left soft key returns to the pause menu. It restarts
 * from level 0 with score 0 and 3 lives. It saves and quits to the main menu, where continue is
 * now offered on item 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** J8: the pause menu, opened by the left soft key or the phone hiding the game, and its four items. */
public class PauseMenuTest {

    static void pick(int index) {
        while (GameScreen.selectedIndex != index) {
            Phone.tap(Phone.UP);
        }
        Phone.tap(Phone.FIRE);
    }

    @Test
    public void pauseContinuesRestartsOpensOptionsAndSavesAndQuits() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.play(() -> { });
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor(17);
        Phone.paint();
        pick(0);
        Phone.waitFor(5);

        Display display = Display.getDisplay(GameMidlet.instance);
        // Showing another screen hides the game, which goes to the pause menu by itself.
        Phone.onPhone(() -> display.setCurrent(new Form("incoming call")));
        Phone.waitFor(17);
        Phone.onPhone(() -> display.setCurrent(Phone.screen));
        pick(2);
        Phone.waitFor(18);
        Phone.paint();
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor(17);

        // Restart must undo these values.
        Phone.onPhone(() -> {
            GameScreen.level = 4;
            GameScreen.score = 70;
            GameScreen.lives = 1;
        });
        pick(1);
        // The test waits until the score is 0 before checking level and lives.
        Phone.until(() -> GameScreen.score == 0);
        assertEquals(0, GameScreen.level);
        assertEquals(3, GameScreen.lives);

        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor(17);
        pick(3);
        Phone.waitFor(3);
        // Save and quit writes store "C".
        assertNotNull(Phone.record("C"));
        assertEquals(0, GameScreen.selectedIndex);
        Phone.tap(Phone.UP);
        // With a save present, the menu wraps from 6 back to 0 and no longer skips continue.
        assertEquals(6, GameScreen.selectedIndex);
        Phone.tap(Phone.DOWN);
        assertEquals(0, GameScreen.selectedIndex);
    }
}
