/*
 * Checks the pause menu opened by soft right during play: held keys don't move Hugo while paused,
 * continue resumes, and exit returns to the demo title. Hiding the display opens the same menu,
 * and key sequences typed in it add lives, time and score or skip a level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

/** Jobs 10 and 11: the pause menu, pausing when the screen is hidden, and the cheats typed in the pause menu. */
public class PauseTest {
    Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * Soft right during play opens menu state 5 and sets the static inMenu flag that the tests
     * poll.
     */
    void pause() {
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitMenu(5);
        assertTrue(phone.isTrue("GameScreen.inMenu"));
    }

    @Test
    public void pauseHoldsTheGameContinueResumesExitReturnsToTheTitle() {
        phone = Phone.startPlaying();
        // Enemies are stunned so that no enemy touch can change Hugo's state while the test waits.
        phone.calmEnemies();
        pause();
        int[] paused = phone.hugo();
        phone.hold(Phone.RIGHT);
        // Ten painted frames pass with right held, yet Hugo's position stays unchanged.
        phone.frames(10);
        phone.release(Phone.RIGHT);
        assertArrayEquals(paused, phone.hugo());

        phone.choose(0);
        phone.await("the game running", () -> !phone.isTrue("GameScreen.inMenu"));
        phone.hold(Phone.RIGHT);
        phone.await("Hugo moving", () -> phone.hugo()[0] > paused[0]);
        phone.release(Phone.RIGHT);

        pause();
        phone.choose(1);
        phone.awaitInt("GameScreen.instance.state", 1);
        phone.awaitTrue("GameScreen.instance.level.isReady");
        assertTrue(phone.isTrue("GameScreen.instance.level.isDemo"));
        assertFalse(phone.isTrue("GameScreen.inMenu"));
        phone.awaitMenu(1);
    }

    @Test
    public void hidingTheScreenPausesTheGame() {
        phone = Phone.startPlaying();
        Display display = Display.getDisplay((MIDlet) phone.midlet);
        // Showing another screen, as an incoming call would, hides the game canvas, and the game
        // must open the pause menu by itself.
        display.setCurrent(new Form("Incoming call"));
        phone.awaitTrue("GameScreen.inMenu");
        assertEquals(5, phone.getInt("GameScreen.instance.menu.targetState"));
        display.setCurrent((Displayable) phone.get("GameScreen.instance"));
        phone.awaitMenu(5);
    }

    @Test
    public void cheatsGiveALifeTimePointsAndTheNextLevel() {
        phone = Phone.startPlaying();
        pause();
        // Up, down, down, up, right adds a life: 3 becomes 4.
        phone.press(Phone.UP, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.RIGHT);
        assertEquals(4, phone.getInt("GameScreen.lives"));
        phone.press(Phone.UP, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
        assertEquals(99000L, phone.level("timeRemainingMs"));
        phone.press(Phone.RIGHT, Phone.LEFT, Phone.RIGHT, Phone.LEFT, Phone.DOWN);
        assertEquals(1000, phone.getInt("GameScreen.score"));
        phone.frames(2);
        // Two frames later the score digits show 1000 as 0, 1, 0, 0, 0, most significant first.
        assertArrayEquals(new byte[] { 0, 1, 0, 0, 0 }, (byte[]) phone.level("scoreDigits"));
        assertEquals(4, phone.getInt("GameScreen.lives"));

        // Six more life cheats raise lives from 4 to 10.
        for (int lives = 5; lives <= 10; lives++) {
            phone.press(Phone.UP, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.RIGHT);
        }
        assertEquals(10, phone.getInt("GameScreen.lives"));
        phone.choose(0);
        phone.await("the game running", () -> !phone.isTrue("GameScreen.inMenu"));
        phone.frames(5);
        assertEquals(9, phone.getInt("GameScreen.instance.level.numbersSprite.frameIndex"));
        pause();

        // This six-key sequence skips to the next level: level 1 loads and play resumes with the
        // score still 1000.
        phone.press(Phone.RIGHT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
        phone.awaitInt("GameScreen.instance.level.currentLevel", 1);
        phone.await("the game running", () -> !phone.isTrue("GameScreen.inMenu"));
        assertEquals(2, phone.getInt("GameScreen.instance.state"));
        assertEquals(1000, phone.getInt("GameScreen.score"));
    }
}
