/*
 * Plays the first level through Phone in three tests. Hugo walks to a ladder, climbs between
 * floors and takes the diamond in state 2, after which the next kind turns to state 2. Hugo whips
 * a walker to stun it, whips again to kick it, catches it and watches it come back out of the
 * first spawn point. Finally all enemies turn enraged when the timer reaches zero.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 6: playing a level: walking, climbing, diamonds in order, the whip, the spawners and the time. */
public class PlayTest {
    Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * Finds a diamond by its kind field rather than by array index; the tests treat state 2 as the
     * active diamond and state 0 as taken.
     */
    Object diamond(int kind) {
        Object[] diamonds = (Object[]) phone.level("diamonds");
        for (int i = 0; i < diamonds.length; i++) {
            if (phone.field(diamonds[i], "kind") == kind) {
                return diamonds[i];
            }
        }
        throw new AssertionError("no diamond " + kind);
    }

    @Test
    public void hugoWalksClimbsAndCollectsTheActiveDiamond() {
        phone = Phone.startPlaying();
        assertEquals(0, phone.getInt("GameScreen.instance.level.currentLevel"));
        assertEquals(3, phone.getInt("GameScreen.lives"));
        assertEquals(0, phone.getInt("GameScreen.score"));
        assertEquals(2, phone.field(diamond(0), "state"));
        // Waits until the level timer is below 90000 ms, which shows the clock is running.
        phone.await("the time running", () -> ((Long) phone.level("timeRemainingMs")).longValue() < 90000);
        phone.calmEnemies();

        int[] start = phone.hugo();
        phone.hold(Phone.RIGHT);
        phone.await("the ladder up", () -> phone.isTrue("GameScreen.instance.level.player.canClimbUp"));
        phone.release(Phone.RIGHT);
        assertTrue(phone.hugo()[0] > start[0]);
        assertEquals(start[1], phone.hugo()[1]);

        phone.hold(Phone.UP);
        phone.awaitTrue("GameScreen.instance.level.player.climbing");
        // Feet rest at y = row * 30 + 24, so row 5 gives 174 and row 6 gives 204.
        phone.await("the floor above", () -> phone.hugo()[1] == 5 * 30 + 24
                && !phone.isTrue("GameScreen.instance.level.player.climbing"));
        phone.release(Phone.UP);

        phone.hold(Phone.DOWN);
        phone.awaitTrue("GameScreen.instance.level.player.climbing");
        phone.await("the floor below", () -> phone.hugo()[1] == 6 * 30 + 24
                && phone.getInt("GameScreen.instance.level.player.mode") == 32768);
        phone.release(Phone.DOWN);
        phone.hold(Phone.UP);
        phone.await("the floor above again", () -> phone.hugo()[1] == 5 * 30 + 24
                && !phone.isTrue("GameScreen.instance.level.player.climbing"));
        phone.release(Phone.UP);

        phone.hold(Phone.LEFT);
        phone.await("the first diamond", () -> phone.getInt("GameScreen.score") > 0);
        phone.release(Phone.LEFT);
        // The first diamond is worth 20 points.
        assertEquals(20, phone.getInt("GameScreen.score"));
        assertEquals(0, phone.field(diamond(0), "state"));
        assertEquals(2, phone.field(diamond(1), "state"));
    }

    @Test
    public void whipStunsThenKicksTheEnemyWhichDropsPickupsAndComesBackOutOfTheSpawner() {
        phone = Phone.startPlaying();
        phone.calmEnemies();
        final Object enemy = phone.walker();
        // Moves this one walker from calmEnemies' mode 32 to 32768, so that the first whip can be
        // seen turning it back to 32.
        phone.call("ActorController", "setMode", enemy, Integer.valueOf(32768));
        int[] hugo = phone.hugo();
        // Placed 20 pixels to Hugo's right, it is within whip reach.
        phone.place(enemy, hugo[0] + 20, hugo[1]);

        phone.press(Phone.FIRE);
        // Either result ends the wait, so a kick on the first hit fails the assertion below
        // instead of timing out.
        phone.await("the whip landed", () -> phone.field(enemy, "mode") == 32 || phone.field(enemy, "mode") == 64);
        assertEquals("stunned", 32, phone.field(enemy, "mode"));
        assertEquals(3, phone.getInt("GameScreen.lives"));

        phone.hold(Phone.RIGHT);
        phone.await("the enemy in reach", () -> phone.pos(enemy)[0] - phone.hugo()[0] < 20);
        phone.release(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.await("the enemy kicked", () -> phone.field(enemy, "mode") == 64);

        // Hugo walks toward wherever the kicked enemy went; both keys are released afterwards,
        // since either may be held.
        phone.hold(phone.pos(enemy)[0] > phone.hugo()[0] ? Phone.RIGHT : Phone.LEFT);
        phone.await("the kicked enemy caught", () -> !phone.flag(enemy, "active"));
        phone.release(Phone.RIGHT);
        phone.release(Phone.LEFT);
        assertTrue("it dropped pickups", phone.field(enemy, "dropsLeft") < 4);

        phone.await("the enemy in the spawner", () -> phone.field(enemy, "mode") == 4096 || phone.field(enemy, "mode") == 2048);
        int spawner = ((int[]) phone.level("spawnPoints"))[0];
        // A spawn point packs x into the low 12 bits and y above them, and the enemy's feet sit 6
        // to the right and 24 below it: (100 << 12) | 40 gives feet at 46, 124.
        assertArrayEquals("at the spawner's foot", new int[] { (spawner & 0xFFF) + 6, (spawner >> 12) + 24 }, phone.pos(enemy));
        phone.await("the enemy back out", () -> phone.flag(enemy, "active") && phone.field(enemy, "mode") != 2048);
    }

    @Test
    public void atTimeZeroTheEnemiesTurnRed() {
        phone = Phone.startPlaying();
        Object[] enemies = phone.enemies();
        for (int i = 0; i < enemies.length; i++) {
            assertFalse(phone.flag(enemies[i], "enraged"));
        }
        // Setting 1 ms left lets the game itself run the timer down to zero.
        phone.set("GameScreen.instance.level.timeRemainingMs", Long.valueOf(1));
        phone.await("time up", () -> ((Long) phone.level("timeRemainingMs")).longValue() == 0);
        phone.frames(2);
        for (int i = 0; i < enemies.length; i++) {
            assertTrue(phone.flag(enemies[i], "enraged"));
        }
        // hasDiamondsLeft reports false once time is up, although no diamond was taken.
        assertFalse((Boolean) phone.call("OilrigLevel", "hasDiamondsLeft", phone.get("GameScreen.instance.level")));
    }
}
