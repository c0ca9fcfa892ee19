/*
 * Drives a running game through Phone to check three things: an enemy touching Hugo takes a life
 * and resets the level; losing the last life returns to the title with game over; a new high score
 * takes a name that enters the table and survives a restart. Each test starts its own game, and
 * the After method ends that game's thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Jobs 8 and 9: an enemy's touch costs a life, the last one ends the game; a new highscore takes a name that is saved. */
public class DeathTest {
    Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * Puts the first walking enemy on Hugo's exact pixel position, then waits until the player's
     * mode reads 1024, so callers can check what the touch leads to.
     */
    void touchEnemy() {
        Object enemy = phone.walker();
        int[] hugo = phone.hugo();
        phone.place(enemy, hugo[0], hugo[1]);
        phone.awaitInt("GameScreen.instance.level.player.mode", 1024);
    }

    @Test
    public void anEnemysTouchCostsALifeAndResetsTheLevel() {
        phone = Phone.startPlaying();
        int[] start = phone.hugo();
        phone.hold(Phone.RIGHT);
        // Hugo walks a few pixels first, so the later check that he is back at the start position
        // shows a real reset rather than a player who never moved.
        phone.await("a step", () -> phone.hugo()[0] > start[0] + 6);
        phone.release(Phone.RIGHT);
        touchEnemy();
        phone.awaitInt("GameScreen.lives", 2);
        // the life is taken first, then the level is reset in the same frame
        phone.awaitInt("GameScreen.instance.level.player.mode", 32768);
        assertArrayEquals(start, phone.hugo());
        assertEquals(2, phone.getInt("GameScreen.instance.state"));
    }

    @Test
    public void losingTheLastLifeReturnsToTheTitleWithGameOver() {
        phone = Phone.startPlaying();
        // With lives already at zero, the next touch loses the last life, and the count stays 0,
        // as asserted below.
        phone.set("GameScreen.lives", Integer.valueOf(0));
        touchEnemy();
        phone.awaitInt("GameScreen.instance.state", 1);
        phone.awaitTrack(1);
        phone.awaitTrue("IntroDialog.isReadyToContinue()");
        assertEquals(phone.text("HugoSaysGameOver"), phone.dialogText());
        assertEquals(0, phone.getInt("GameScreen.lives"));
        phone.press(Phone.FIRE);
        phone.awaitMenu(1);
    }

    @Test
    public void aNewHighscoreTakesANameThatIsSavedInTheTable() {
        phone = Phone.startPlaying();
        phone.set("GameScreen.score", Integer.valueOf(2500));
        phone.set("GameScreen.lives", Integer.valueOf(0));
        touchEnemy();
        phone.awaitTrue("IntroDialog.isReadyToContinue()");
        assertEquals(phone.text("HugoSaysGameOverNewHighscore"), phone.dialogText());
        phone.press(Phone.FIRE);
        phone.awaitMenu(6);

        // These presses must leave the first three name characters as ABJ; the presses after them
        // change the name, so the table finally holds AB.
        phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals("ABJ", new String((char[]) phone.get("GameScreen.instance.menu.nameChars"), 0, 3));
        phone.press(Phone.SOFT_RIGHT, Phone.LEFT, Phone.FIRE);
        phone.press(Phone.SOFT_RIGHT, Phone.FIRE);
        phone.awaitMenu(2);
        assertEquals("AB", phone.item("GameScreen.instance.highNames", 8));
        assertEquals(2500, phone.item("GameScreen.instance.highScores", 8));
        assertEquals("AFSKYLIA", phone.item("GameScreen.instance.highNames", 9));

        phone.stop();
        // Restarting keeps the record store, so rows 8 and 9 must read back as they were saved
        // before the stop.
        phone = Phone.restart();
        assertEquals("AB", phone.item("GameScreen.instance.highNames", 8));
        assertEquals(2500, phone.item("GameScreen.instance.highScores", 8));
        assertEquals(2000, phone.item("GameScreen.instance.highScores", 9));
    }
}
