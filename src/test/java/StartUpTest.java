/*
 * Drives the game through the Phone helper in JUnit tests. Each test reaches a menu, presses keys,
 * taps rows or calls methods by name, and waits for a pair of numbers before it checks the menu
 * header, row texts, selected row or a field read by name. Every press depends on the wait before
 * it, so reordering steps can act on the wrong screen. The two numbers given to waitFor pair with
 * what screen() and action() report: after the first tap those read 6 and 20, the pair waited for
 * at the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** The jobs around the game: start-up, Help, About, Exit, the interrupt screen and the menus. */
public class StartUpTest {

    /**
     * Runs once, after every test in the class has finished.
     */
    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void firstStartShowsPickerSoundQuestionLogosTitleAndMainMenu() throws Exception {
        Phone.start();
        Phone.waitFor(2, 0);
        assertEquals("English", Phone.menuTexts()[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(3, 111);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(4, 86);
        // soundOn is read here, between the two waits, after the left soft key has accepted sound.
        assertEquals(Boolean.TRUE, Phone.get("GameCanvas", "soundOn"));
        Phone.waitFor(4, 87);
        Phone.waitFor(5, 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(6, 20);
        assertEquals("Main menu", Phone.menuHeader());
        assertArrayEquals(new String[] {"Play", "Ranking", "Settings", "Help", "About", "Exit"},
                Phone.menuTexts());
    }

    @Test
    public void declinedSoundStaysOff() throws Exception {
        // With false the sound question is answered so that soundOn stays FALSE, the opposite of
        // the first test.
        Phone.startToTitle(false);
        assertEquals(Boolean.FALSE, Phone.get("GameCanvas", "soundOn"));
    }

    @Test
    public void helpHasThreePagesAndBackReturnsToEach() throws Exception {
        Phone.startToMainMenu();
        Phone.choose(3);
        Phone.waitFor(6, 23);
        assertArrayEquals(new String[] {"Controls", "Campaign", "Quick game"}, Phone.menuTexts());
        // Rows 0, 1 and 2 open 27, 25 and 26, so the values are not in row order.
        int[] pages = {27, 25, 26};
        for (int i = 0; i < pages.length; i++) {
            Phone.choose(i);
            Phone.waitFor(6, pages[i]);
            // The first text of each page must equal strings entry 159 + i, so row 0 matches entry
            // 159 and row 2 matches entry 161.
            assertEquals(Phone.menuTexts()[0], ((String[]) Phone.get("GameCanvas", "strings"))[159 + i]);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor(6, 23);
            // Back must leave the row just opened selected, so after i = 2 row 2 is still
            // selected.
            assertEquals(i, Phone.selected());
        }
    }

    @Test
    public void aboutShowsTheVersionOfTheJad() throws Exception {
        // The extra arguments give the helper a jad file, and About must show the version text
        // found in it.
        Phone.startToTitle(false, "--propertiesjad", "target/test-classes/about.jad");
        Phone.press(Phone.FIRE);
        Phone.waitFor(6, 20);
        Phone.choose(4);
        Phone.waitFor(6, 24);
        assertEquals("About", Phone.menuHeader());
        // The row text is also the failure message, so a failing run shows what was actually
        // displayed.
        assertTrue(Phone.menuTexts()[0], Phone.menuTexts()[0].indexOf("Version 2.4.1") >= 0);
    }

    @Test
    public void exitAsksFirstAndEndsTheMidlet() throws Exception {
        Phone.startToMainMenu();
        Phone.choose(5);
        Phone.waitFor(3, 113);
        // The right soft key turns down the question and keeps Exit selected, so FIRE can ask
        // again.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(6, 20);
        assertEquals(5, Phone.selected());
        Phone.press(Phone.FIRE);
        Phone.waitFor(3, 113);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntilEnded();
        assertFalse(Phone.running());
    }

    @Test
    public void pauseHideAndDeviceEventShowTheInterruptScreenAndLeftSoftKeyResumes() throws Exception {
        Phone.startToMainMenu();
        Phone.choose(2);
        Phone.waitFor(6, 33);
        Object midlet = Phone.get("Main", "main");
        Phone.call(midlet, "pauseApp");
        assertEquals(8, Phone.screen());
        // startApp alone does not leave screen 8; only the left soft key does.
        Phone.call(midlet, "startApp");
        assertEquals(8, Phone.screen());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(6, 33);

        Phone.call(Phone.display(), "hideNotify");
        assertEquals(8, Phone.screen());
        Phone.tapLeftSoftKey();
        Phone.waitFor(6, 33);

        // The event string is passed in the middle, with null for the other two arguments.
        Phone.call(Phone.game(), "playerUpdate", null, "deviceUnavailable", null);
        Phone.waitFor(8, 33);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(6, 33);
    }

    @Test
    public void menusMoveByKeysAndTapsAndRightSoftKeyGoesBack() throws Exception {
        Phone.startToMainMenu();
        // Settings by keys, back by key: the selection returns to Settings.
        Phone.choose(2);
        Phone.waitFor(6, 33);
        assertEquals("Settings", Phone.menuHeader());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(6, 20);
        assertEquals(2, Phone.selected());
        // A tap on another row only selects it; a second tap on it opens it.
        int[] help = rowCentre(3);
        Phone.tap(help[0], help[1]);
        assertEquals(6, Phone.screen());
        // Action 20 still shows that the first tap did not open Help.
        assertEquals(20, Phone.action());
        assertEquals(3, Phone.selected());
        Phone.tap(help[0], help[1]);
        Phone.waitFor(6, 23);
        Phone.tapRightSoftKey();
        Phone.waitFor(6, 20);
        assertEquals(3, Phone.selected());
        // Key 8 moves down like the arrow, and the left soft key confirms.
        Phone.press(56);
        assertEquals(4, Phone.selected());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(6, 24);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(6, 20);
        assertEquals(4, Phone.selected());
    }

    /**
     * Finds the centre of a menu row from its item's position and size. For example, x 10 and
     * width 100 give 10 + 100 / 2 = 60. Integer division drops odd halves.
     */
    private static int[] rowCentre(int index) throws Exception {
        Object row = Phone.call(Phone.menu(), "getItem", Integer.valueOf(index));
        int x = ((Integer) Phone.call(row, "getX")).intValue() + ((Integer) Phone.call(row, "getWidth")).intValue() / 2;
        int y = ((Integer) Phone.call(row, "getY")).intValue() + ((Integer) Phone.call(row, "getHeight")).intValue() / 2;
        return new int[] {x, y};
    }
}
