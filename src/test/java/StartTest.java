/*
 * Starts a fresh game for each test and follows it from loading through the splash to the title
 * screen, waiting on game fields rather than fixed delays. It checks the loading status and level
 * data size, active splash particles, the demo level with its enemies, and the scrolling welcome
 * dialog. Fire must then bring up menu 1 and close the dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 1: loading screen, splash with falling diamonds, then the title: demo level, welcome dialog, main menu. */
public class StartTest {
    Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void startShowsLoadingSplashAndTitleWithWelcomeDialog() {
        phone = Phone.start();
        // The status text is read straight after start, while loading is still shown, and the
        // level data must already be 5877 bytes.
        assertEquals("Loading...", phone.get("GameScreen.instance.statusText"));
        assertEquals(5877, ((byte[]) phone.get("GameScreen.levelData")).length);

        // State 4 is expected during the splash. The diamond check passes once any particle slot
        // is active, and it tolerates the array not existing yet.
        phone.awaitInt("GameScreen.instance.state", 4);
        phone.await("a falling diamond", () -> {
            boolean[] active = (boolean[]) phone.get("GameScreen.instance.particleActive");
            for (int i = 0; active != null && i < active.length; i++) {
                if (active[i]) {
                    return true;
                }
            }
            return false;
        });
        phone.awaitInt("GameScreen.instance.splashIndex", 1);

        // State 1 brings a ready demo level with enemies, and by then 7 sprite sections are
        // loaded.
        phone.awaitInt("GameScreen.instance.state", 1);
        phone.awaitTrue("GameScreen.instance.level.isReady");
        assertTrue(phone.isTrue("GameScreen.instance.level.isDemo"));
        assertTrue(phone.enemies().length > 0);
        assertEquals(7, phone.getInt("SpriteLoader.loadedSections"));

        phone.awaitTrue("IntroDialog.isReadyToContinue()");
        assertEquals(phone.text("HugoSaysWelcome"), phone.dialogText());
        assertTrue("the welcome text needs scrolling", phone.getInt("IntroDialog.scrollRange") > 0);
        // Holding down must drive the scroll offset below 0 before the key is released.
        phone.hold(Phone.DOWN);
        phone.await("the text scrolled", () -> phone.getInt("IntroDialog.scrollY") < 0);
        phone.release(Phone.DOWN);

        phone.press(Phone.FIRE);
        phone.awaitMenu(1);
        phone.await("the dialog gone", () -> !phone.isTrue("IntroDialog.running"));
    }
}
