import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 7: with the diamonds taken and the enemies gone Kiku is freed, the time counts into the score, the next level loads; after the last, the game is complete. */
public class LevelCompleteTest {
    Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /** What the level holds once Hugo has taken every diamond and caught every enemy. */
    static void clearLevel(Phone phone) {
        // State 0 is what a collected diamond holds; inactive enemies count as caught.
        Object[] diamonds = (Object[]) phone.level("diamonds");
        for (int i = 0; i < diamonds.length; i++) {
            phone.setField(diamonds[i], "state", Integer.valueOf(0));
        }
        Object[] enemies = phone.enemies();
        for (int i = 0; i < enemies.length; i++) {
            phone.setField(enemies[i], "active", Boolean.FALSE);
        }
    }

    @Test
    public void kikuIsFreedDancesAndTheNextLevelLoads() {
        phone = Phone.startPlaying();
        clearLevel(phone);
        phone.awaitTrue("GameScreen.instance.level.playerAtKiku");
        phone.awaitInt("GameScreen.instance.level.kikuState", 2);
        phone.awaitTrack(3);
        int score = phone.getInt("GameScreen.score");
        // Only checks that points came in and that the total is a multiple of 5.
        assertTrue("the remaining time counts into the score", score > 0 && score % 5 == 0);

        phone.awaitInt("GameScreen.instance.level.currentLevel", 1);
        phone.awaitTrue("GameScreen.instance.level.isReady");
        assertEquals(0, phone.getInt("GameScreen.instance.level.kikuState"));
        assertEquals(2, phone.getInt("GameScreen.instance.state"));
        // Completing a level keeps the three lives.
        assertEquals(3, phone.getInt("GameScreen.lives"));
        assertTrue(phone.getInt("GameScreen.score") >= score);
    }

    @Test
    public void afterTheLastLevelTheGameIsComplete() {
        phone = Phone.startPlaying();
        // From level 24, completing the level ends the game instead of loading another.
        phone.set("GameScreen.instance.level.currentLevel", Integer.valueOf(24));
        clearLevel(phone);
        phone.awaitInt("GameScreen.instance.state", 1);
        phone.awaitTrue("IntroDialog.isReadyToContinue()");
        assertEquals(phone.text("HugoSaysGameComplete"), phone.dialogText());
        // The title runs the demo level behind the dialog.
        assertTrue(phone.isTrue("GameScreen.instance.level.isDemo"));
        phone.press(Phone.FIRE);
        phone.awaitMenu(1);
    }
}
