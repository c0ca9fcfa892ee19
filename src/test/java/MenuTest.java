/*
 * Checks the title menus through Phone: moving the main menu's selection and opening and closing
 * panels, the default highscore table and its scroll limit, the instructions text wrapped into
 * lines that scroll both ways, and both ways of quitting. Each test waits on menu states by number
 * and ends the game thread afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2, 3, 4 and 13: the main menu, the highscore table, the instructions and Exit. */
public class MenuTest {
    /**
     * Path prefix for the menu object's fields, which Phone reads by reflection.
     */
    static final String MENU = "GameScreen.instance.menu.";
    Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void mainMenuMovesWithinItsFiveItemsAndOpensWithFireOrSoftLeft() {
        phone = Phone.startAtMenu();
        // Six presses down from the top land on index 4, so the selection stops at the fifth item
        // instead of wrapping around.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(4, phone.getInt(MENU + "selectedIndex"));
        phone.press(Phone.UP, Phone.UP, Phone.UP);
        assertEquals(1, phone.getInt(MENU + "selectedIndex"));
        // Soft left opens the selected item, index 1, which shows menu state 2; soft right then
        // goes back to state 1.
        phone.press(Phone.SOFT_LEFT);
        phone.awaitMenu(2);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitMenu(1);
        phone.press(Phone.UP, Phone.UP);
        assertEquals(0, phone.getInt(MENU + "selectedIndex"));
    }

    @Test
    public void highscoreTableHoldsTheDefaultsOnAFirstRunAndScrolls() {
        phone = Phone.startAtMenu();
        // an instructions text that wraps to fewer lines than the table has rows
        phone.set(MENU + "instructionLines", new String[] { "Short." });
        phone.choose(1);
        phone.awaitMenu(2);
        assertArrayEquals((String[]) phone.get("GameScreen.DEFAULT_NAMES"), (String[]) phone.get("GameScreen.instance.highNames"));
        assertArrayEquals((int[]) phone.get("GameScreen.DEFAULT_SCORES"), (int[]) phone.get("GameScreen.instance.highScores"));

        phone.hold(Phone.DOWN);
        phone.await("the end of the table", () -> !phone.isTrue(MENU + "canScrollDown"));
        phone.release(Phone.DOWN);
        // The offset stops at 10 rows times 40 less 55, that is 345, even though the instructions
        // were set above to a single short line.
        assertEquals(10 * 40 - 55, phone.getInt(MENU + "scrollOffset"));
        assertTrue(phone.isTrue(MENU + "canScrollUp"));

        phone.press(Phone.FIRE);
        phone.awaitMenu(1);
    }

    @Test
    public void instructionsAreWrappedToThePanelAndScroll() {
        phone = Phone.startAtMenu();
        phone.choose(2);
        phone.awaitMenu(3);
        String[] lines = (String[]) phone.get(MENU + "instructionLines");
        assertTrue(lines.length >= 10);
        // Joining the wrapped lines with single spaces must give back the language table's text,
        // so the wrapping may only break where one space stood and may drop nothing else.
        StringBuffer joined = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            joined.append(' ').append(lines[i]);
        }
        assertEquals(phone.text("MenuInstructionsText"), joined.toString());
        assertFalse(phone.isTrue(MENU + "canScrollUp"));

        phone.hold(Phone.DOWN);
        phone.await("the last line", () -> !phone.isTrue(MENU + "canScrollDown"));
        phone.release(Phone.DOWN);
        assertTrue(phone.isTrue(MENU + "canScrollUp"));
        phone.hold(Phone.UP);
        phone.await("the first line", () -> phone.getInt(MENU + "scrollOffset") == 0);
        phone.release(Phone.UP);

        phone.press(Phone.FIRE);
        phone.awaitMenu(1);
    }

    @Test
    public void exitFadesOutAndEndsTheMidlet() {
        phone = Phone.startAtMenu();
        Object menu = phone.get("GameScreen.instance.menu");
        phone.choose(4);
        awaitEnded(menu);
    }

    @Test
    public void softRightInTheMainMenuQuits() {
        phone = Phone.startAtMenu();
        Object menu = phone.get("GameScreen.instance.menu");
        phone.press(Phone.SOFT_RIGHT);
        awaitEnded(menu);
    }

    /**
     * Shared by both quit paths: the menu's quit flag is set, the emulator's current MIDlet
     * changes away from this one, the game thread field is cleared, and the fade has reached 256.
     */
    void awaitEnded(Object menu) {
        assertTrue(phone.flag(menu, "quitRequested"));
        phone.await("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertEquals(null, phone.get("HugoBDF3.instance.gameThread"));
        assertEquals(256, phone.field(menu, "fadeLevel"));
    }
}
