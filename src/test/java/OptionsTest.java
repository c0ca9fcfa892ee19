/*
 * Checks in the options menu that each fire press flips the sound setting, either stopping the
 * current title player or starting track 3. It also checks that leaving the menu stores the off
 * setting in the settings array, so a restart reads it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 5: the sound toggle stops and starts the music, Back saves it, and it survives a restart. */
public class OptionsTest {
    Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void soundToggleStopsAndPlaysMusicAndIsKeptAfterARestart() {
        phone = Phone.startAtMenu();
        phone.await("the title music", () -> phone.get("HugoBDF3.instance.midiPlayer.currentPlayer") != null);
        Object titleTrack = phone.get("HugoBDF3.instance.midiPlayer.currentPlayer");
        phone.choose(3);
        phone.awaitMenu(4);

        phone.press(Phone.FIRE);
        assertFalse(phone.isTrue("GameScreen.soundEnabled"));
        assertNull(phone.get("HugoBDF3.instance.midiPlayer.currentPlayer"));
        // The title player captured before the toggle must itself be stopped, not just dropped as
        // the current player.
        assertFalse(Phone.isStarted(titleTrack));

        phone.press(Phone.FIRE);
        assertTrue(phone.isTrue("GameScreen.soundEnabled"));
        assertTrue(phone.isPlaying(3));

        phone.press(Phone.FIRE);
        assertFalse(phone.isTrue("GameScreen.soundEnabled"));
        phone.choose(1);
        phone.awaitMenu(1);

        phone.stop();
        phone = Phone.restart();
        assertFalse(phone.isTrue("GameScreen.soundEnabled"));
        // Index 1 of the saved settings holds the sound flag, with 0 for off.
        assertEquals(0, ((int[]) phone.get("GameScreen.instance.settings"))[1]);
    }
}
