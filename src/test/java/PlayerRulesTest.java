import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the player jobs: multi-tap entry, the record formats, the ranking's layout. */
public class PlayerRulesTest {

    /**
     * One MIDlet serves the whole class, so its tests share records and GameModel statics.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    private static Object input() throws Exception {
        // Screen size 360 x 640; 6 is the name's letter limit checked below.
        Object input = Phone.type("TextInput").getConstructor(int.class, int.class, int.class, int.class)
                .newInstance(Integer.valueOf(360), Integer.valueOf(640), Integer.valueOf(6), Integer.valueOf(2));
        // Starts with empty text.
        Phone.call(input, "reset");
        return input;
    }

    private static String type(Object input, String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // '<', '>' and 'x' send the game codes 18 (left), 16 (right) and 20 (right soft key,
            // delete here). Any other character is sent as its own code.
            int key = keys.charAt(i) == '<' ? 18 : keys.charAt(i) == '>' ? 16 : keys.charAt(i) == 'x' ? 20 : keys.charAt(i);
            // No time passes between presses, so repeats of one key keep cycling the same letter.
            Phone.call(input, "keyPressed", Integer.valueOf(key));
            Phone.call(input, "keyReleased", Integer.valueOf(key));
        }
        return Phone.get(input, "text").toString();
    }

    @Test
    public void multiTapCyclesMovesDeletesAndStopsAtSix() throws Exception {
        // A key cycles its letters, then its digit, then starts again.
        assertEquals("C", type(input(), "222"));
        // Taps 1 to 3 give A, B, C; the fourth gives the digit; the fifth starts over at A.
        assertEquals("2", type(input(), "2222"));
        assertEquals("A", type(input(), "22222"));
        // Another key starts the next letter at once.
        assertEquals("AD", type(input(), "23"));
        // Left stops before the first letter, where a new letter is inserted; right stops at the last.
        assertEquals("GAD", type(input(), "23<<<4"));
        // Two rights reach the end and the next two do nothing, so G is appended.
        assertEquals("ADG", type(input(), "23<<>>>>4"));
        // Delete removes the letter at the cursor and steps back; before the first it does nothing.
        assertEquals("D", type(input(), "23<x"));
        assertEquals("AD", type(input(), "23<<x"));
        // Six letters at the most: a seventh overwrites the one at the cursor.
        assertEquals("ADADAG", type(input(), "2323234"));
        // The space is on 0, the punctuation on 1.
        assertEquals(" .", type(input(), "01"));
    }

    @Test
    public void longPressesOfRightAndDeleteLeaveACursorTheNextLetterUses() throws Exception {
        // Right held past 1.5 s jumps to the end: the next letter goes after the last one.
        Object input = input();
        type(input, "23<<");
        Phone.call(input, "keyPressed", Integer.valueOf(16));
        Thread.sleep(1600);
        // No tick drives this object, so update is called by hand to let it see the key held past
        // the long-press time.
        Phone.call(input, "update");
        Phone.call(input, "keyReleased", Integer.valueOf(16));
        assertEquals("ADG", type(input, "4"));
        // Delete held on an empty name leaves it empty, ready for a letter.
        input = input();
        Phone.call(input, "keyPressed", Integer.valueOf(20));
        Thread.sleep(1600);
        Phone.call(input, "keyReleased", Integer.valueOf(20));
        assertEquals("A", type(input, "2"));
    }

    @Test
    public void onALandscapeScreenTheKeypadTakesTaps() throws Exception {
        // Kept to be restored in finally, since later tests in this class share these statics.
        Object width = Phone.get("GameCanvas", "screenWidth");
        Object height = Phone.get("GameCanvas", "screenHeight");
        Phone.set("GameCanvas", "screenWidth", Integer.valueOf(640));
        Phone.set("GameCanvas", "screenHeight", Integer.valueOf(360));
        try {
            Object input = Phone.type("TextInput").getConstructor(int.class, int.class, int.class, int.class)
                    .newInstance(Integer.valueOf(640), Integer.valueOf(360), Integer.valueOf(6), Integer.valueOf(2));
            Phone.call(input, "reset");
            // The middle of the screen is the 5 key.
            Phone.call(input, "pointerPressed", Integer.valueOf(320), Integer.valueOf(180));
            Phone.call(input, "pointerReleased", Integer.valueOf(320), Integer.valueOf(180));
            assertEquals("J", Phone.get(input, "text").toString());
        } finally {
            Phone.set("GameCanvas", "screenWidth", width);
            Phone.set("GameCanvas", "screenHeight", height);
        }
    }

    private static void saveRecord(String data, int index) throws Exception {
        Phone.type("GameCanvas").getMethod("saveRecord", String.class, int.class).invoke(null, data, Integer.valueOf(index));
    }

    @Test
    public void recordsReadBackAndBadOnesFallBackToDefaults() throws Exception {
        Object model = Phone.model();
        // Slots as read back below: 1 unlocked levels, 2 player name, 3 rank, 7 the tally grid.
        saveRecord("7", 1);
        saveRecord("KAI", 2);
        saveRecord("3", 3);
        saveRecord("1;2;", 7);
        // false loads the stored record; true, as used below, loads the defaults.
        Phone.call(model, "load", Integer.valueOf(1), Boolean.FALSE);
        Phone.call(model, "load", Integer.valueOf(2), Boolean.FALSE);
        Phone.call(model, "load", Integer.valueOf(3), Boolean.FALSE);
        Phone.call(model, "load", Integer.valueOf(7), Boolean.FALSE);
        assertEquals(Integer.valueOf(7), Phone.get(model, "unlockedLevels"));
        assertEquals("KAI", Phone.get("GameModel", "playerName"));
        assertEquals(Integer.valueOf(3), Phone.get("GameModel", "rank"));
        // A short grid keeps the values it holds and zeros for the rest.
        int[][] grid = (int[][]) Phone.get("GameModel", "tallyGrid");
        assertEquals(10, grid.length);
        assertEquals(1, grid[0][0]);
        assertEquals(2, grid[0][1]);
        assertEquals(0, grid[0][2]);
        // A number that does not parse reads as 0; a reset load gives the defaults.
        saveRecord("x", 1);
        Phone.call(model, "load", Integer.valueOf(1), Boolean.FALSE);
        assertEquals(Integer.valueOf(0), Phone.get(model, "unlockedLevels"));
        Phone.call(model, "load", Integer.valueOf(2), Boolean.TRUE);
        assertEquals("", Phone.get("GameModel", "playerName"));
        // The grid is written row by row.
        grid = (int[][]) Phone.get("GameModel", "tallyGrid");
        // Row-major with 10 values to a row, [1][0] is value 10.
        grid[1][0] = 4;
        Phone.call(model, "save", Integer.valueOf(7), Boolean.FALSE);
        assertEquals("4", ((String) Phone.type("GameCanvas").getMethod("loadRecord", int.class)
                .invoke(null, Integer.valueOf(7))).split(";")[10]);
    }

    /** Opens the ranking for a rank and returns its rows. */
    private static String[] ranking(int rank) throws Exception {
        // The ranking is built from these statics when it opens.
        Phone.set("GameModel", "rank", Integer.valueOf(rank));
        Phone.set("GameModel", "playerName", "KAI");
        // Main menu row 1 opens the ranking; the right soft key then goes back to the main menu
        // for the next call.
        Phone.choose(1);
        Phone.waitFor(6, 22);
        String[] rows = Phone.menuTexts();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(6, 20);
        return rows;
    }

    @Test
    public void rankingPutsThePlayerAboveBetweenOrBelowTheOthers() throws Exception {
        // Ranks 9 down to 0 take these titles in order: rank r shows the title at index 9 - r, so
        // rank 5 is Captain.
        String titles = "Admiral\nVice admiral\nRear admiral\nCommodore\nCaptain\nCommander\nLieutenant\nEnsign\nBosun\nSailor";
        String[] top = ranking(9);
        // At the top the player's row comes first, then one row with everyone else.
        assertArrayEquals(new String[] {"KAI\nAdmiral", titles.substring(titles.indexOf("Vice"))}, top);
        assertEquals(Integer.valueOf(0), Phone.get(Phone.game(), "highlightedRow"));
        String[] middle = ranking(5);
        assertArrayEquals(new String[] {"Admiral\nVice admiral\nRear admiral\nCommodore", "KAI\nCaptain",
                "Commander\nLieutenant\nEnsign\nBosun\nSailor"}, middle);
        assertEquals(Integer.valueOf(1), Phone.get(Phone.game(), "highlightedRow"));
        String[] last = ranking(0);
        // At rank 0 the player's row comes last.
        assertArrayEquals(new String[] {titles.substring(0, titles.indexOf("\nSailor")), "KAI\nSailor"}, last);
        assertEquals(Integer.valueOf(1), Phone.get(Phone.game(), "highlightedRow"));
    }
}
