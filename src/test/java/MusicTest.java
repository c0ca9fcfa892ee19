/*
 * Checks that each MIDI file named by MidiPlayer has a player and parses as a MIDI sequence. It
 * also checks that the title and level-start tracks play, and that with sound switched off in the
 * options no player is current once a level is ready.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.sound.midi.MidiSystem;

import org.junit.After;
import org.junit.Test;

/** Job 12: the four MIDI tracks load and play at the title and at the start of a level, and none with the sound off. */
public class MusicTest {
    Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void titleAndGetReadyTracksPlay() throws Exception {
        phone = Phone.start();
        String[] names = (String[]) phone.get("MidiPlayer.midiFileNames");
        for (int i = 0; i < names.length; i++) {
            assertNotNull(phone.item("HugoBDF3.instance.midiPlayer.players", i));
            // Resources are read through the MIDlet's class loader, because that loader holds the
            // game and its files.
            InputStream midi = phone.loader.getResourceAsStream("res/" + names[i]);
            assertNotNull(names[i], MidiSystem.getSequence(midi));
        }
        phone.awaitTrue("IntroDialog.isReadyToContinue()");
        phone.awaitTrack(0);
        // Three more frames pass, so the check shows the title track still started rather than
        // only briefly.
        phone.frames(3);
        assertTrue("the title track plays on", phone.isPlaying(0));
        phone.press(Phone.FIRE);
        phone.awaitMenu(1);

        phone.choose(0);
        phone.awaitInt("GameScreen.instance.state", 2);
        phone.awaitTrue("GameScreen.instance.level.isReady");
        assertTrue("the get-ready track as the level loads", phone.isPlaying(2));
    }

    @Test
    public void noTrackPlaysWithTheSoundOff() {
        phone = Phone.startAtMenu();
        // Options item 3 opens state 4, where fire switches the sound off; item 1 then goes back
        // to the main menu.
        phone.choose(3);
        phone.awaitMenu(4);
        phone.press(Phone.FIRE);
        phone.choose(1);
        phone.awaitMenu(1);
        phone.choose(0);
        phone.awaitInt("GameScreen.instance.state", 2);
        phone.awaitTrue("GameScreen.instance.level.isReady");
        assertNull(phone.get("HugoBDF3.instance.midiPlayer.currentPlayer"));
        assertTrue(!phone.isTrue("HugoBDF3.instance.midiPlayer.playing"));
    }
}
