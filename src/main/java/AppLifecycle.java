public class AppLifecycle {
	public static boolean				paused = false;
	
	public static void suspend() {
		if (GameScreen.soundEnabled) {
			HugoBDF3.getMidiPlayer().canPlaySfx(0);
		}
	}
	
	public static void resume() {
		if (paused) {
			paused = false;
			HugoBDF3.getMidiPlayer().playMidi(false, MidiPlayer.TRACK_TITLE);
		}
	}
}
