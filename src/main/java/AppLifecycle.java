public class AppLifecycle {
	public static boolean				paused = false;
	
	public static void suspend() {
		if (GameScreen.soundEnabled) {
			HugoBDF3.getGameLogic().canPlaySfx(0);
		}
	}
	
	public static void resume() {
		if (paused) {
			paused = false;
			HugoBDF3.getGameLogic().playMidi(false, 0);
		}
	}
}
