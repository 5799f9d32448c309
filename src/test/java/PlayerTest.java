import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Test;

/** Player, settings and records: the name entry, the Play menus, Settings, Ranking, About. */
public class PlayerTest {

    /**
     * No shared start: each test starts its own MIDlet, and start ends the one before.
     */
    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    static int unlockedLevels() throws Exception {
        return ((Integer) Phone.get(Phone.model(), "unlockedLevels")).intValue();
    }

    static String record(int index) throws Exception {
        return (String) Phone.type("GameCanvas").getMethod("loadRecord", int.class).invoke(null, Integer.valueOf(index));
    }

    static String typed() throws Exception {
        return Phone.get(Phone.get(Phone.game(), "textInput"), "text").toString();
    }

    /** From the main menu to the name entry of a new player. */
    static void toNameEntry() throws Exception {
        // Main menu Play, then New player. Without a player, Continue in the player menu is
        // disabled.
        Phone.choose(0);
        Phone.waitFor(6, 21);
        Phone.choose(1);
        Phone.waitFor(18, 128);
    }

    /** Registers a player named by multi-tap: each string is the taps of one letter. */
    static void register(String... taps) throws Exception {
        toNameEntry();
        for (int i = 0; i < taps.length; i++) {
            for (int k = 0; k < taps[i].length(); k++) {
                // A char widens to its code, so '2' is sent as 50.
                Phone.press(taps[i].charAt(k));
            }
            // Longer than the multi-tap pause, so the next string starts a new letter; 1.7 s works
            // in the test below.
            Thread.sleep(1700);
        }
        // The left soft key confirms the name and opens the Play menu.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(6, 19);
    }

    /** From the Play menu back to the main menu. */
    static void backToMainMenu() throws Exception {
        // Two steps back: Play menu to player menu, then to the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(6, 21);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(6, 20);
    }

    /** From the main menu to the Play menu of the registered player. */
    static void toPlayMenu() throws Exception {
        Phone.choose(0);
        Phone.waitFor(6, 21);
        Phone.choose(0);
        Phone.waitFor(6, 19);
    }

    /** From the Play menu to a campaign theme's levels, by Continue, or New game before any progress. */
    static void openLevels(int theme) throws Exception {
        Phone.choose(0);
        Phone.waitFor(6, 30);
        Phone.choose(theme);
        Phone.waitFor(6, 126);
        // Confirms the row already selected: Continue when there is progress, else New game.
        Phone.choose(Phone.selected());
        Phone.waitFor(6, 127);
    }

    /** Types the code on the About screen, from the main menu and back to it. */
    static void typeAboutCode() throws Exception {
        Phone.choose(4);
        Phone.waitFor(6, 24);
        for (int i = 0; i < 4; i++) {
            // A char is sent as its code. The test below shows this code unlocks all 20 levels and
            // sets rank 9.
            Phone.press("8776".charAt(i));
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(6, 20);
    }

    @Test
    public void newPlayerTypesANameByMultiTapAndKeypad() throws Exception {
        Phone.startToMainMenu();
        toNameEntry();
        // An empty name is refused.
        Phone.press(Phone.LEFT_SOFT);
        // The screen must not change, so there is nothing to wait for; the check comes after 200
        // ms.
        Thread.sleep(200);
        assertEquals(18, Phone.screen());
        // The same key cycles its letters; after a pause the next press starts a new letter.
        Phone.press('2');
        Phone.press('2');
        assertEquals("B", typed());
        Thread.sleep(1700);
        Phone.press('2');
        assertEquals("BA", typed());
        // A long press enters the digit.
        Phone.hold('6', 1800);
        assertEquals("BA6", typed());
        // Left moves the cursor back; delete removes the letter under it.
        Phone.press(Phone.LEFT);
        // On this screen the right soft key deletes the letter under the cursor and steps back.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("B6", typed());
        // # deletes too: the cursor stepped back onto B.
        Phone.press('#');
        assertEquals("6", typed());
        // The on-screen keypad: the key in row 0, column 2 is 3 (DEF).
        Object input = Phone.get(Phone.game(), "textInput");
        // 5 px inside column 2 of the keypad grid, 5 px below its top edge.
        int x = ((Integer) Phone.get(input, "gridX")).intValue() + 2 * ((Integer) Phone.get("TextInput", "keyWidth")).intValue() + 5;
        int y = ((Integer) Phone.get(input, "gridY")).intValue() + 5;
        Phone.tap(x, y);
        assertEquals("D6", typed());
        // A second tap on the same key cycles D to E, like a key press.
        Phone.tap(x, y);
        assertEquals("E6", typed());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(6, 19);
        assertEquals("E6", Phone.get("GameModel", "playerName"));
        assertEquals("E6", record(2));
        assertEquals(0, unlockedLevels());
    }

    @Test
    public void backLeavesAnEmptyNameEntryAndSavedProgressAsksBeforeANewPlayer() throws Exception {
        Phone.startToMainMenu();
        toNameEntry();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(6, 21);
        register("2");
        // A campaign started: progress is saved, so a new player asks first.
        openLevels(0);
        assertEquals(1, unlockedLevels());
        // Four steps back: levels, theme menu, themes, Play menu, then the player menu.
        for (int back = 0; back < 4; back++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        Phone.waitFor(6, 21);
        // With saved progress, New player asks first. The right soft key declines and the left
        // soft key accepts.
        Phone.choose(1);
        Phone.waitFor(3, 131);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(6, 21);
        Phone.choose(1);
        Phone.waitFor(3, 131);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(18, 128);
    }

    @Test
    public void campaignOffersContinueOrNewGameAndListsTheUnlockedLevels() throws Exception {
        Phone.startToMainMenu();
        register("22");
        assertArrayEquals(new String[] {"Campaign", "Quick game", "Tutorial"}, Phone.menuTexts());
        Phone.choose(0);
        Phone.waitFor(6, 30);
        assertArrayEquals(new String[] {"Theme: Red fleet", "Theme: Pirates", "Theme: Space"}, Phone.menuTexts());
        Phone.choose(1);
        Phone.waitFor(6, 126);
        assertEquals("Theme: Pirates", Phone.menuHeader());
        // Nothing to continue yet.
        assertEquals(1, Phone.selected());
        Phone.press(Phone.FIRE);
        Phone.waitFor(6, 127);
        assertLevels(1, 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(6, 126);
        // Back from the levels, the header still names the chosen theme.
        assertEquals("Theme: Pirates", Phone.menuHeader());
        // Progress of three levels: Continue lists them with the highest selected.
        Phone.model().getClass().getField("unlockedLevels").setInt(Phone.model(), 3);
        Phone.choose(0);
        Phone.waitFor(6, 127);
        assertLevels(3, 2);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(6, 126);
        // A new game over it asks first, then starts over at level 1.
        Phone.choose(1);
        Phone.waitFor(3, 130);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(6, 126);
        assertEquals("Theme: Pirates", Phone.menuHeader());
        assertEquals(3, unlockedLevels());
        Phone.choose(1);
        Phone.waitFor(3, 130);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(6, 127);
        assertLevels(1, 0);
        assertEquals("1", record(1));
    }

    static void assertLevels(int unlocked, int selected) throws Exception {
        String[] names = Phone.menuTexts();
        // All 20 levels are always listed; only the first unlocked ones are selectable.
        assertEquals(20, names.length);
        assertEquals("Level 20", names[19]);
        Object[] rows = (Object[]) Phone.call(Phone.menu(), "getItems");
        for (int i = 0; i < rows.length; i++) {
            Object item = Phone.call(rows[i], "getItem", Integer.valueOf(0));
            assertEquals("level " + (i + 1), Boolean.valueOf(i < unlocked), Phone.call(item, "isSelectable"));
        }
        assertEquals(selected, Phone.selected());
    }

    @Test
    public void settingsToggleSoundChangeLanguageAndResetData() throws Exception {
        Phone.startToMainMenu();
        register("2");
        backToMainMenu();
        Phone.choose(2);
        Phone.waitFor(6, 33);
        // Off because startToMainMenu answered no to sound.
        assertEquals("Sound off", Phone.menuTexts()[1]);
        Phone.choose(1);
        Phone.waitForRow(1, "Sound on");
        assertEquals(Boolean.TRUE, Phone.get("GameCanvas", "soundOn"));
        Phone.press(Phone.FIRE);
        Phone.waitForRow(1, "Sound off");
        assertEquals(Boolean.FALSE, Phone.get("GameCanvas", "soundOn"));
        // Language: Deutsch.
        Phone.choose(2);
        Phone.waitFor(6, 36);
        Phone.choose(1);
        Phone.waitFor(6, 33);
        assertEquals("Einstellungen", Phone.menuHeader());
        assertEquals("1", record(0));
        assertTrue(Phone.get(Phone.get("GameCanvas", "menuStyle"), "accents") != null);
        // Reset data, confirmed: every record back to its default.
        Phone.model().getClass().getField("unlockedLevels").setInt(Phone.model(), 5);
        // Stored first, so the reset has progress to clear.
        Phone.call(Phone.model(), "save", Integer.valueOf(1), Boolean.FALSE);
        Phone.choose(0);
        Phone.waitFor(3, 112);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(6, 33);
        assertEquals(0, Phone.selected());
        assertEquals("0", record(1));
        // The reset deletes the name record and keeps record 0, the language.
        assertNull(record(2));
        assertEquals("", Phone.get("GameModel", "playerName"));
        assertEquals("0", record(3));
        assertEquals("1", record(0));
    }

    @Test
    public void rankingShowsThePlayerAtTheRankAndAboutCodeUnlocksEveryLevel() throws Exception {
        Phone.startToMainMenu();
        // A, N, N, A: two taps on 6 give N.
        register("2", "66", "66", "2");
        backToMainMenu();
        Phone.set("GameModel", "rank", Integer.valueOf(4));
        Phone.choose(1);
        Phone.waitFor(6, 22);
        String[] rows = Phone.menuTexts();
        // A middle rank gives three rows: above, the player, below.
        assertEquals(3, rows.length);
        assertEquals("ANNA\nCommander", rows[1]);
        assertEquals(Integer.valueOf(1), Phone.get(Phone.game(), "highlightedRow"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(6, 20);
        typeAboutCode();
        assertEquals(20, unlockedLevels());
        assertEquals("20", record(1));
        assertEquals("9", record(3));
        toPlayMenu();
        openLevels(0);
        assertLevels(20, 0);
    }

    @Test
    public void recordsStayAcrossARestart() throws Exception {
        // With --rms file the records go to files under this tree; clearing it makes the first
        // start a fresh install.
        deleteTree(new File("target/home/.microemulator"));
        Phone.start("--rms", "file");
        Phone.waitFor(2, 0);
        // Picker row 3 gives the language whose main menu header is checked below.
        Phone.choose(3);
        Phone.waitFor(3, 111);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(5, 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(6, 20);
        assertEquals("Men\u00fa principal", Phone.menuHeader());
        // C, D, G: three taps on 2, then one on 3 and one on 4.
        register("222", "3", "4");
        Phone.set("GameModel", "rank", Integer.valueOf(6));
        Phone.call(Phone.model(), "save", Integer.valueOf(3), Boolean.FALSE);
        int[][] tally = (int[][]) Phone.get("GameModel", "tallyGrid");
        tally[2][3] = 5;
        Phone.call(Phone.model(), "save", Integer.valueOf(7), Boolean.FALSE);
        Phone.choose(0);
        Phone.waitFor(6, 30);
        Phone.choose(2);
        Phone.waitFor(6, 126);
        Phone.choose(1);
        Phone.waitFor(6, 127);

        // A second start over the same files: the records above must still be there.
        Phone.start("--rms", "file");
        // The language is known: no picker.
        Phone.waitFor(3, 111);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(5, 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(6, 20);
        assertEquals("Men\u00fa principal", Phone.menuHeader());
        assertEquals("CDG", Phone.get("GameModel", "playerName"));
        assertEquals(1, unlockedLevels());
        assertEquals(Integer.valueOf(6), Phone.get("GameModel", "rank"));
        assertEquals(5, ((int[][]) Phone.get("GameModel", "tallyGrid"))[2][3]);
        // Row-major, each value and a ';': cell [2][3] is the 24th value.
        String grid = record(7);
        // 10 x 10 values; split drops the trailing empty field, so there are exactly 100. [2][3]
        // is 2 * 10 + 3 = 23.
        assertEquals(100, grid.split(";").length);
        assertEquals("5", grid.split(";")[23]);
    }

    static void deleteTree(File f) {
        // listFiles is null for a plain file or a missing path. Failed deletes are ignored.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
