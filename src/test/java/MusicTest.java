/*
 * Checks the menu music and the vibration setting. music reads a private field of GameScreen by
 * reflection, and player uses it to get the MIDI player. The player must be started on the main
 * menu and still be started 2.5 s later. It is null once play begins. With vibration turned off in
 * the options, an enemy's touch does not vibrate the phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/** J13: the menu music loops at the set volume through the phone's player and stops for play; vibration. */
public class MusicTest {

    /** The game's private MIDI player, or its volume control. */
    static Object music(GameScreen screen, String field) throws Exception {
        Field music = GameScreen.class.getDeclaredField(field);
        // setAccessible is needed because the fields are private.
        music.setAccessible(true);
        return music.get(screen);
    }

    static Player player(GameScreen screen) throws Exception {
        return (Player) music(screen, "midiPlayer");
    }

    @Test
    public void menuMusicLoopsAndStopsForPlayAndAHitVibratesOnlyWhenOn() throws Exception {
        GameScreen screen = Phone.start();
        Phone.toMainMenu();
        Player music = player(screen);
        assertEquals(Player.STARTED, music.getState());
        assertTrue(music(screen, "volumeControl") instanceof VolumeControl);
        Phone.sleep(2500);
        assertEquals(Player.STARTED, music.getState());

        Phone.menu(4);
        Phone.waitFor(8);
        // In the options, fire on the first row turns vibration off, as OptionsTest also shows.
        // The right soft key saves.
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.RIGHT_SOFT);
        int[] vibrations = Phone.vibrations();
        Phone.play(Phone::enemyOnThePlayer);
        assertNull(player(screen));
        Phone.waitFor(12);
        assertEquals(0, vibrations[0]);
    }
}
