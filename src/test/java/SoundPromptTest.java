import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * J1: the sound question answers music on or off, keeps the choice in record store "A", then the
 * title; the options record made at the first start reads as the game reads it.
 */
public class SoundPromptTest {

    @Test
    public void softKeysAnswerTheSoundQuestionAndTheChoiceIsKept() throws Exception {
        GameScreen screen = Phone.start();
        // The record holds an int, the music flag, a byte 50 and another flag, read in that order.
        DataInputStream a = new DataInputStream(new ByteArrayInputStream(Phone.record("A")));
        assertEquals(0, a.readInt());
        assertTrue(a.readBoolean());
        assertEquals(50, a.readByte());
        assertTrue(a.readBoolean());
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor(1);
        assertFalse(GameScreen.musicEnabled);
        a = new DataInputStream(new ByteArrayInputStream(Phone.record("A")));
        // Skips the int to reach the music flag.
        a.readInt();
        assertFalse(a.readBoolean());

        // State 19 is set again so the right soft key can answer.
        screen.screenState = 19;
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor(1);
        assertTrue(GameScreen.musicEnabled);
        a = new DataInputStream(new ByteArrayInputStream(Phone.record("A")));
        a.readInt();
        assertTrue(a.readBoolean());
        assertEquals(1, screen.screenState);
    }
}
