/*
 * Checks game rules against one game that runs in the emulator for the whole class. The Phone
 * helper starts that game once and pauses it. Each test then reads, sets or calls game classes and
 * fields by name through it. The tests share this one game, so any test that checks score, time,
 * flags or highscores first sets the values it depends on. Language loading briefly swaps the
 * emulator's resource class loader and puts it back before it returns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.app.util.MIDletResourceLoader;

/** The rules the jobs rest on: saved values, texts, wrapping, Hugo's dialog, key history, tiles, pickups and highscore ranks. */
public class RulesTest {
    /**
     * Static so that one game serves every test; startPaused creates it and stop ends it.
     */
    static Phone phone;

    /**
     * Gives each test fresh folders that JUnit deletes afterwards; loadLanguage makes its resource
     * root here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A game paused in level 1, so that the test alone changes it. */
    @BeforeClass
    public static void startPaused() {
        phone = Phone.startPlaying();
        // Pressing the right soft key and waiting for menu 5 leaves the game paused, so its own
        // updates do not disturb what the tests set.
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitMenu(5);
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    @Test
    public void savedIntegersAreCheckedOnReading() {
        // Names are case-insensitive: Lives, lives and LIVES are one entry, and a negative value
        // comes back whole.
        VariableStore.putInt("Lives", -123456);
        assertEquals(-123456, VariableStore.getInt("lives"));
        VariableStore.putInt("lives", 7);
        assertEquals(7, VariableStore.getInt("LIVES"));
        // The test relies on getRaw returning the stored bytes themselves. Writing 8 into byte 3
        // corrupts the saved value, and reading it then yields 0, the same as for a name never
        // saved.
        VariableStore.getRaw("lives")[3] = 8;
        assertEquals("a changed byte fails the checksum", 0, VariableStore.getInt("lives"));
        assertEquals(0, VariableStore.getInt("missing"));
    }

    /**
     * Writes the given bytes as res/language.txt under a new temporary folder, has LanguageTable
     * load from there and returns its key vector. The key and value vectors are emptied first, so
     * the count reflects only this file.
     */
    Object loadLanguage(byte[] file) throws Exception {
        File dir = folder.newFolder();
        new File(dir, "res").mkdir();
        FileOutputStream out = new FileOutputStream(new File(dir, "res/language.txt"));
        out.write(file);
        out.close();
        ((Vector) phone.get("LanguageTable.keys")).removeAllElements();
        ((Vector) phone.get("LanguageTable.values")).removeAllElements();
        ClassLoader resources = MIDletResourceLoader.classLoader;
        // A null parent leaves the temporary folder as the only place resources are found. The
        // finally block puts the old loader back so that later tests read the game's own files.
        MIDletResourceLoader.classLoader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, null);
        try {
            phone.call("LanguageTable", "load", null);
        } finally {
            MIDletResourceLoader.classLoader = resources;
        }
        return phone.get("LanguageTable.keys");
    }

    @Test
    public void languageTableReadsUtf16LinesWithLineBreaksAndRefusesAFileWithoutByteOrderMark() throws Exception {
        // Covers CRLF line ends, spaces around the key, around the equals sign and after the
        // closing quote, a blank line, a backslash-n escape that must become a real line break, a
        // non-ASCII letter and an empty value.
        String text = "One = \"first\"\r\n  Two=\"a\\nb, \u00e6\"  \r\n\r\nThree = \"\"\r\n";
        byte[] data = text.getBytes("UTF-16LE");
        byte[] file = new byte[data.length + 2];
        // 0xFF 0xFE is the UTF-16 little-endian byte order mark.
        file[0] = (byte) 0xFF;
        file[1] = (byte) 0xFE;
        System.arraycopy(data, 0, file, 2, data.length);

        assertEquals(3, ((Vector) loadLanguage(file)).size());
        assertEquals("first", phone.call("LanguageTable", "get", null, "One"));
        assertEquals("a\nb, \u00e6", phone.call("LanguageTable", "get", null, "Two"));
        assertEquals("", phone.call("LanguageTable", "get", null, "Three"));
        // A key that was never loaded comes back as the key itself.
        assertEquals("Four", phone.call("LanguageTable", "get", null, "Four"));

        // The same text without the mark loads nothing.
        assertEquals(0, ((Vector) loadLanguage(data)).size());
    }

    @Test
    public void textWrapsAtSpacesWithinTheWidthAndAWordTooWideGivesNoLines() {
        // Face 0, style 0 and size 8 are the MIDP system face, plain style and small size; 94 is
        // the wrap width in pixels.
        Font font = Font.getFont(0, 0, 8);
        String text = "Collect the black diamonds in their order before the time runs out, or the enemies turn red.";
        // countLines sizes the arrays that wrapText then fills, so both must agree on the count.
        int count = MenuScreen.countLines(text, font, 94);
        String[] lines = new String[count];
        int[] widths = new int[count];
        assertEquals(count, MenuScreen.wrapText(text, lines, widths, font, 94));
        assertTrue(count > 2);
        // Joining the lines with single spaces must give back the original text, so each break
        // replaces exactly one space and no word is split or lost.
        StringBuffer joined = new StringBuffer(lines[0]);
        for (int i = 0; i < count; i++) {
            assertTrue(lines[i], widths[i] <= 94);
            assertEquals(font.stringWidth(lines[i]), widths[i]);
            if (i > 0) {
                joined.append(' ').append(lines[i]);
            }
        }
        assertEquals(text, joined.toString());

        // When one word is too wide for 60 pixels, both methods give 0 lines rather than a partial
        // wrap.
        String wide = "A Supercalifragilisticexpialidocious word";
        assertEquals(0, MenuScreen.countLines(wide, font, 60));
        assertEquals(0, MenuScreen.wrapText(wide, new String[4], new int[4], font, 60));
    }

    @Test
    public void keyHistoryMatchesTheLastKeysAcrossTheRingAndNotAfterClearing() {
        // The key sequence to match, oldest key first.
        byte[] cheat = { 1, 0, 1, 1, 1, 0 };
        HugoBDF3.clearKeyHistory();
        // The last six of these ten keys are the pattern; the first four are older keys that the
        // match must ignore.
        int[] typed = { 4, 4, 3, 2, 1, 0, 1, 1, 1, 0 };
        for (int i = 0; i < typed.length; i++) {
            HugoBDF3.recordKey(typed[i]);
        }
        assertTrue(HugoBDF3.matchesKeyHistory(cheat));
        // After one more key the last six are 0, 1, 1, 1, 0, 2, so the pattern no longer ends at
        // the newest key, while 0, 2 does.
        HugoBDF3.recordKey(2);
        assertFalse(HugoBDF3.matchesKeyHistory(cheat));
        assertTrue(HugoBDF3.matchesKeyHistory(new byte[] { 0, 2 }));
        // Clearing forgets every key, so even the two-key tail no longer matches.
        HugoBDF3.clearKeyHistory();
        assertFalse(HugoBDF3.matchesKeyHistory(new byte[] { 0, 2 }));
    }

    @Test
    public void tileRowsAndPixelsConvertBothWays() {
        OilrigLevel level = new OilrigLevel();
        int[] tile = new int[2];
        // Positions are fixed point with 8 fraction bits. Pixel (100, 204) gives column 16, row 19
        // and floor 6; (30, 85) gives column 5, row 8 and floor 2. Each expected floor is the row
        // divided by 3.
        assertEquals(6, level.toTileCoords(new int[] { 100 << 8, 204 << 8 }, tile));
        assertArrayEquals("Hugo on floor 6 stands in row 19", new int[] { 16, 19 }, tile);
        assertEquals(2, level.toTileCoords(new int[] { 30 << 8, 85 << 8 }, tile));
        assertArrayEquals("below the platform, on a ladder", new int[] { 5, 8 }, tile);
        assertEquals(3, level.toTileCoords(new int[] { 0, 95 << 8 }, tile));
        assertEquals(9, tile[1]);

        // Rows 9, 10 and 11 map to 90, 102 and 114 pixels, that is 3 * 30 plus 0, 12 or 24 as the
        // row rises.
        assertEquals(3 * 30 + 24, level.tileToPixel(4, 11));
        assertEquals(3 * 30 + 12, level.tileToPixel(4, 10));
        assertEquals(3 * 30, level.tileToPixel(4, 9));
    }

    @Test
    public void fallingActorsLandOnPlatformsButNotInGapsOrFromBelow() {
        OilrigLevel level = new OilrigLevel();
        // The map is blanked and then holds only one platform: '=' in row 5, columns 0 to 9, at 36
        // tiles per row.
        for (int i = 0; i < level.tileMap.length; i++) {
            level.tileMap[i] = ' ';
        }
        for (int col = 0; col < 10; col++) {
            level.tileMap[5 * 36 + col] = '=';
        }
        int[] pos = { 30 << 8, 56 << 8 };
        // Falling from y 50 to 56 at x 30 crosses the platform, so the call returns true and sets
        // y to 54 while x stays the same.
        assertTrue(level.clampToPlatform(pos, new int[] { 30 << 8, 50 << 8 }, 16, 10));
        assertArrayEquals(new int[] { 30 << 8, 54 << 8 }, pos);

        pos = new int[] { 100 << 8, 56 << 8 };
        // At x 100 there is no '=' below, so the actor keeps falling and y stays 56.
        assertFalse(level.clampToPlatform(pos, new int[] { 100 << 8, 50 << 8 }, 16, 10));
        assertEquals(56 << 8, pos[1]);

        pos = new int[] { 30 << 8, 56 << 8 };
        // Moving up from 58 to 56 crosses the same line but does not land.
        assertFalse("jumping up through it", level.clampToPlatform(pos, new int[] { 30 << 8, 58 << 8 }, 16, 10));

        pos = new int[] { 2 << 8, 10 << 8 };
        // The return value is ignored here; only the clamp of x from 2 to 5 is checked.
        level.clampToPlatform(pos, pos.clone(), 16, 10);
        assertEquals(5 << 8, pos[0]);
    }

    /**
     * Creates a power-up of the given kind, with the other four values fixed at 3 and 0, hands it
     * to the current level's onPickup and checks that it ends in state 0.
     */
    Object pickUp(int kind) {
        Object powerUp = phone.call("PowerUp", "create", null, Integer.valueOf(kind), Integer.valueOf(3), Integer.valueOf(0),
                Integer.valueOf(0), Integer.valueOf(0));
        phone.call("OilrigLevel", "onPickup", phone.get("GameScreen.instance.level"), powerUp);
        assertEquals(0, phone.field(powerUp, "state"));
        return powerUp;
    }

    @Test
    public void pickupsHaveTheirEffects() {
        // The score starts at 0 so each check is a running total: kind 3 adds 30, kind 4 adds 15
        // and kind 7 adds 1000.
        phone.set("GameScreen.score", Integer.valueOf(0));
        pickUp(3);
        assertEquals(30, phone.getInt("GameScreen.score"));
        pickUp(4);
        assertEquals(45, phone.getInt("GameScreen.score"));
        pickUp(7);
        assertEquals(1045, phone.getInt("GameScreen.score"));

        // Bonus and lives are read first because earlier tests may have changed them; kind 0 and
        // kind 6 each add one.
        int bonus = phone.getInt("GameScreen.bonus");
        pickUp(0);
        assertEquals(bonus + 1, phone.getInt("GameScreen.bonus"));
        int lives = phone.getInt("GameScreen.lives");
        pickUp(6);
        assertEquals(lives + 1, phone.getInt("GameScreen.lives"));

        // With 5000 ms left, kind 2 leaves 90000 ms.
        phone.set("GameScreen.instance.level.timeRemainingMs", Long.valueOf(5000));
        pickUp(2);
        assertEquals(90000L, phone.level("timeRemainingMs"));

        // Each flag is cleared before its pickup so the check shows that the pickup set it: kind 1
        // sets the boots, kind 9 the power whip.
        phone.set("OilrigLevel.bootsActive", Boolean.FALSE);
        pickUp(1);
        assertTrue(phone.isTrue("OilrigLevel.bootsActive"));
        phone.set("OilrigLevel.powerWhipActive", Boolean.FALSE);
        pickUp(9);
        assertTrue(phone.isTrue("OilrigLevel.powerWhipActive"));

        Object[] enemies = phone.enemies();
        // The first enemy is put in mode 64 before the kind 8 potion. Afterwards it must still be
        // in mode 64, while every other enemy is in mode 32.
        phone.call("ActorController", "setMode", enemies[0], Integer.valueOf(64));
        pickUp(8);
        assertEquals("a kicked enemy stays kicked", 64, phone.field(enemies[0], "mode"));
        for (int i = 1; i < enemies.length; i++) {
            assertEquals("the potion stuns", 32, phone.field(enemies[i], "mode"));
        }
    }

    @Test
    public void diamondsCountDoubleInTheirOrder() {
        // Indexes the level's diamonds by kind, so byKind[k] is the k-th in the order; kinds are
        // expected to run from 0 to the count minus one.
        Object[] diamonds = (Object[]) phone.level("diamonds");
        Object[] byKind = new Object[diamonds.length];
        for (int i = 0; i < diamonds.length; i++) {
            byKind[phone.field(diamonds[i], "kind")] = diamonds[i];
        }
        phone.set("GameScreen.score", Integer.valueOf(0));
        Object level = phone.get("GameScreen.instance.level");
        // State 2 marks the diamond that is next in order, here kind 0.
        assertEquals(2, phone.field(byKind[0], "state"));
        // Kind 2, taken out of order, scores 10 and leaves kind 0 next. Kind 0 then scores 20,
        // double the value, and kind 1 becomes next.
        phone.call("OilrigLevel", "onPickup", level, byKind[2]);
        assertEquals("out of order", 10, phone.getInt("GameScreen.score"));
        assertEquals(2, phone.field(byKind[0], "state"));
        phone.call("OilrigLevel", "onPickup", level, byKind[0]);
        assertEquals("the active one", 30, phone.getInt("GameScreen.score"));
        assertEquals(2, phone.field(byKind[1], "state"));
        phone.call("OilrigLevel", "onPickup", level, byKind[1]);
        // Kinds 1 and 3 add 20 each, so 30 + 40 = 70, and no diamonds remain.
        phone.call("OilrigLevel", "onPickup", level, byKind[3]);
        assertEquals(70, phone.getInt("GameScreen.score"));
        assertFalse((Boolean) phone.call("OilrigLevel", "hasDiamondsLeft", level));
    }

    @Test
    public void aDialogClosedBeforeItIsFullyOpenEndsAndTheMenuComesBack() {
        // Shows dialog 3 with empty text and four zero values, then only waits. The test presses
        // no key, yet the dialog must end and menu 5 must return.
        phone.call("IntroDialog", "show", null, Integer.valueOf(3), "", Integer.valueOf(0), Integer.valueOf(0),
                Integer.valueOf(0), Integer.valueOf(0));
        phone.await("the dialog ended", () -> !phone.isTrue("IntroDialog.running"));
        phone.awaitMenu(5);
    }

    /**
     * Sets the score the game will rank, then submits it under the name; true means it entered the
     * table.
     */
    boolean addHighscore(int score, String name) {
        phone.set("GameScreen.score", Integer.valueOf(score));
        return ((Boolean) phone.call("GameScreen", "addHighscore", null, name)).booleanValue();
    }

    @Test
    public void highscoresRankBelowEqualScoresAndDropTheLast() {
        // The game's own arrays are overwritten in place with the ten defaults, so the test starts
        // from a known table whatever earlier tests added.
        String[] names = (String[]) phone.get("GameScreen.instance.highNames");
        int[] scores = (int[]) phone.get("GameScreen.instance.highScores");
        System.arraycopy(phone.get("GameScreen.DEFAULT_NAMES"), 0, names, 0, 10);
        System.arraycopy(phone.get("GameScreen.DEFAULT_SCORES"), 0, scores, 0, 10);

        // 1000 does not reach the table, and the last entry stays.
        assertFalse(addHighscore(1000, "LOW"));
        assertEquals("MUMMY", names[9]);
        // TIE ranks below the equal score at index 5, so it lands at 6. Entries from there shift
        // down one: MILO moves to 7, AFSKYLIA moves from 8 to 9, and MUMMY drops out.
        assertTrue(addHighscore(5000, "TIE"));
        assertEquals("HUGO", names[5]);
        assertEquals("TIE", names[6]);
        assertEquals("MILO", names[7]);
        assertEquals("AFSKYLIA", names[9]);
        // 10001 heads the table, pushing ORBITA to 1 and leaving HUGOLINE with 3000 in last place.
        assertTrue(addHighscore(10001, "TOP"));
        assertEquals("TOP", names[0]);
        assertEquals(10001, scores[0]);
        assertEquals("ORBITA", names[1]);
        assertEquals("HUGOLINE", names[9]);
        assertEquals(3000, scores[9]);
    }
}
