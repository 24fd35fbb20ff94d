import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J14: exit stops the music and tells the phone that the MIDlet is destroyed. */
public class ExitTest {

    @Test
    public void exitStopsTheMusicAndEndsTheMidlet() throws Exception {
        GameScreen screen = Phone.start();
        Phone.toMainMenu();
        // exit() returns only once the launcher's list is shown, so the game has fully ended
        // before the checks run.
        Phone.exit();
        assertEquals(0, screen.screenState);
        assertNull(MusicTest.player(screen));
        assertNull(GameMidlet.instance);
    }
}
