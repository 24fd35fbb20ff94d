/*
 * Checks the options screen, state 8. Its rows are vibration, music and volume. Fire toggles
 * vibration, LEFT and RIGHT change music and volume, and music off releases the player. The right
 * soft key saves to store "A" and returns to the main menu on item 4. The left soft key cancels
 * and restores the previous values. The saved values survive an exit and a relaunch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** J12: the options change, save to record store "A" and survive a restart; cancel restores them. */
public class OptionsTest {

    @Test
    public void optionsChangeAndSaveCancelRestoresARestartKeeps() throws Exception {
        GameScreen screen = Phone.start();
        Phone.toMainMenu();
        Phone.menu(4);
        Phone.waitFor(8);
        Phone.paint();
        Phone.tap(Phone.FIRE);
        assertFalse(GameScreen.vibrateEnabled);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.LEFT);
        assertFalse(GameScreen.musicEnabled);
        assertNull(MusicTest.player(screen));
        Phone.tap(Phone.RIGHT);
        assertTrue(GameScreen.musicEnabled);
        assertNotNull(MusicTest.player(screen));
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT);
        // One RIGHT from the default gives 55.
        assertEquals(55, GameScreen.volume);
        for (int i = 0; i < 12; i++) {
            Phone.tap(Phone.LEFT);
        }
        // Twelve LEFT steps of 5 would go below zero from 55, but the volume stops at 0.
        assertEquals(0, GameScreen.volume);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor(3);
        assertEquals(4, GameScreen.selectedIndex);
        DataInputStream a = new DataInputStream(new ByteArrayInputStream(Phone.record("A")));
        // The record starts with an int, the highest level reached (0 here). Then come a boolean
        // for music, a byte for volume and a boolean for vibration.
        assertEquals(0, a.readInt());
        assertTrue(a.readBoolean());
        assertEquals(5, a.readByte());
        assertFalse(a.readBoolean());

        Phone.menu(4);
        Phone.waitFor(8);
        // The options reopen on the volume row, since this RIGHT raises the volume from 5 to 10.
        // UP and LEFT then change the row above.
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.LEFT);
        assertEquals(10, GameScreen.volume);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor(3);
        // Cancel restores volume 5 and music on, and music on brings the player back.
        assertEquals(5, GameScreen.volume);
        assertTrue(GameScreen.musicEnabled);
        assertNotNull(MusicTest.player(screen));

        Phone.exit();
        Phone.relaunch();
        assertEquals(5, GameScreen.volume);
        assertFalse(GameScreen.vibrateEnabled);
    }
}
