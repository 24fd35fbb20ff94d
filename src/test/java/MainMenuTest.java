/*
 * Checks the way from the sound question to the main menu. The right soft key leads to the title,
 * state 1. UP leaves the title for the splash, state 16, where all nine images are loaded. Fire
 * opens the menu, state 3. With no saved game, the menu starts on item 1 and wraps between 1 and
 * 6, skipping continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** J2: the title, the splash that loads the pictures, and the main menu's wrap with no saved game. */
public class MainMenuTest {

    @Test
    public void titleThenSplashThenAMenuThatSkipsContinue() {
        GameScreen screen = Phone.start();
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor(1);
        assertEquals(0x3A6EA5, Phone.pixel(Phone.paint(), 64, 58));
        // UP leaves the title here, where toMainMenu uses fire.
        Phone.tap(Phone.UP);
        Phone.waitFor(16);
        assertEquals(0x2A8A6A, Phone.pixel(Phone.paint(), 64, 58));
        Phone.until(() -> screen.images[8] != null);
        for (int i = 0; i < 9; i++) {
            assertNotNull("/res/" + i + ".png", screen.images[i]);
        }
        Phone.tap(Phone.FIRE);
        Phone.waitFor(3);
        Phone.paint();
        assertEquals(1, GameScreen.selectedIndex);
        Phone.tap(Phone.UP);
        // From item 1, UP wraps to item 6 and skips continue at 0.
        assertEquals(6, GameScreen.selectedIndex);
        Phone.tap(Phone.DOWN);
        assertEquals(1, GameScreen.selectedIndex);
        Phone.tap(Phone.DOWN);
        assertEquals(2, GameScreen.selectedIndex);
    }
}
