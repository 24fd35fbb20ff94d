/*
 * Checks the gallery, which is state 20. With no level passed, it shows a banner: no level image
 * is loaded, RIGHT cannot move past level 0, and fire returns to the main menu on item 2. With
 * maxLevel set to 2, a pixel from each level's picture identifies which one is shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J10: the gallery's banner with no level passed, else the picture of each level passed. */
public class GalleryTest {

    @Test
    public void galleryShowsThePicturesOfThePassedLevels() {
        Phone.start();
        Phone.toMainMenu();
        Phone.menu(2);
        Phone.waitFor(20);
        Phone.paint();
        assertNull(GameScreen.levelImage);
        Phone.tap(Phone.RIGHT);
        assertEquals(0, GameScreen.levelSelected);
        Phone.tap(Phone.FIRE);
        Phone.waitFor(3);
        assertEquals(2, GameScreen.selectedIndex);

        Phone.onPhone(() -> GameScreen.maxLevel = 2);
        Phone.menu(2);
        Phone.waitFor(20);
        assertEquals(0x7F3FBF, Phone.pixel(Phone.paint(), 64, 40));
        Phone.tap(Phone.RIGHT);
        // Two RIGHT taps stop at level 1, one below maxLevel 2.
        Phone.tap(Phone.RIGHT);
        assertEquals(1, GameScreen.levelSelected);
        assertEquals(0x3F7FBF, Phone.pixel(Phone.paint(), 64, 40));
        Phone.tap(Phone.LEFT);
        assertEquals(0, GameScreen.levelSelected);
        // The left soft key leaves the gallery for the main menu.
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor(3);
    }
}
