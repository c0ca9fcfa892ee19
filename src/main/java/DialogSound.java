/**
 * Plays an arrow sound cue when sound is on, and starts the title track once per set pending flag.
 */
public class DialogSound {
	public static boolean				titleMusicPending = false;
	
	public static void playArrowCue() {
		if (GameScreen.soundEnabled) {
			HugoBDF3.getMidiPlayer().canPlaySfx(0);
		}
	}
	
	public static void startTitleMusic() {
		if (titleMusicPending) {
			titleMusicPending = false;
			HugoBDF3.getMidiPlayer().playMidi(false, MidiPlayer.TRACK_TITLE);
		}
	}
}
