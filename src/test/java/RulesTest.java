/*
 * Starts the MIDlet once for the whole class and reaches its classes, methods and statics by name
 * through Phone. Each test then checks one rule on that single running program: how device keys
 * map to game codes, how back returns through the menu tree, how the bitmap font measures and
 * picks its glyphs, and how a scrolling list takes new rows. Tests that change shared state put it
 * back: the key profile is configured back to the default, and the language index is restored in a
 * finally block.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the start-up and menu jobs rest on: key codes, the menu tree, the bitmap font. */
public class RulesTest {

    /**
     * One program serves every test, so a test that moves through menus starts at the main menu
     * and leaves it showing again.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    private static int gameKey(int deviceKey) throws Exception {
        // toGameKey is invoked on the canvas by reflection, and its boxed Integer result is
        // unboxed.
        return ((Integer) Phone.call(Phone.display(), "toGameKey", Integer.valueOf(deviceKey))).intValue();
    }

    @Test
    public void deviceKeysBecomeTheGameCodes() throws Exception {
        assertEquals(15, gameKey(Phone.UP));
        assertEquals(16, gameKey(Phone.RIGHT));
        assertEquals(17, gameKey(Phone.DOWN));
        assertEquals(18, gameKey(Phone.LEFT));
        assertEquals(21, gameKey(Phone.FIRE));
        assertEquals(19, gameKey(Phone.LEFT_SOFT));
        assertEquals(20, gameKey(Phone.RIGHT_SOFT));
        // Digits keep their codes, even those that are also game actions (2, 4, 5, 6, 8).
        for (int digit = 48; digit <= 57; digit++) {
            assertEquals(digit, gameKey(digit));
        }
        assertEquals(42, gameKey(42));
        assertEquals(35, gameKey(35));
        // On a Motorola the soft keys are -21 and -22.
        Phone.call(Phone.display(), "configure", "motorola-v3", Boolean.TRUE, Boolean.TRUE);
        assertEquals(19, gameKey(-21));
        assertEquals(20, gameKey(-22));
        Phone.call(Phone.display(), "configure", "MicroEmulator", Boolean.TRUE, Boolean.TRUE);
        assertEquals(19, gameKey(Phone.LEFT_SOFT));
    }

    @Test
    public void backReturnsToTheParentWithTheRowThatLedThere() throws Exception {
        Phone.choose(0);
        Phone.waitFor(6, 21);
        // Without a player the first row (Continue) is disabled, so New player is selected and
        // confirming the disabled row does nothing.
        assertEquals(1, Phone.selected());
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Thread.sleep(200);
        assertEquals(21, Phone.action());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(6, 20);
        // Back from the Play menu selects row 0 of the main menu, the row that opened it.
        assertEquals(0, Phone.selected());
        Phone.choose(2);
        Phone.waitFor(6, 33);
        Phone.choose(2);
        Phone.waitFor(6, 36);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(6, 33);
        // Back from the language menu re-selects row 2 of Settings, the row that led there; one
        // level up, the main menu again shows row 2 selected.
        assertEquals(2, Phone.selected());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(6, 20);
        assertEquals(2, Phone.selected());
        // The main menu has no parent: back stays there.
        Phone.press(Phone.RIGHT_SOFT);
        Thread.sleep(200);
        assertEquals(20, Phone.action());
    }

    private static Object style(int accents, int spacing) throws Exception {
        // The three ints go to MenuStyle's constructor in order; every style built here passes 26
        // as the first.
        return Phone.type("MenuStyle").getConstructor(int.class, int.class, int.class)
                .newInstance(Integer.valueOf(26), Integer.valueOf(accents), Integer.valueOf(spacing));
    }

    private static int measure(Object style, String method, Object... args) throws Exception {
        return ((Integer) Phone.call(style, method, args)).intValue();
    }

    @Test
    public void bitmapFontMeasuresWholeGlyphsWithItsSpacing() throws Exception {
        Object menus = style(26, 0);
        assertEquals(11, measure(menus, "getCharWidth"));
        assertEquals(11, measure(menus, "lineHeight"));
        // Each glyph is 11 px wide, so "abc" is 3 × 11 = 33 px, and the range from 2 to 4 covers
        // two glyphs, 2 × 11 = 22 px.
        assertEquals(33, measure(menus, "stringWidth", "abc"));
        assertEquals(22, measure(menus, "measureRange", Integer.valueOf(2), Integer.valueOf(4)));
        Object labels = style(26, -1);
        assertEquals(10, measure(labels, "charWidth"));
        // A spacing of -1 takes one pixel off each glyph: 11 - 1 = 10, so "abc" is 30 px.
        assertEquals(30, measure(labels, "stringWidth", "abc"));
    }

    @Test
    public void accentedLettersComeFromTheLanguageStrip() throws Exception {
        Graphics g = Image.createImage(100, 30).getGraphics();
        Object german = style(125, 0);
        Object before = Phone.get("GameCanvas", "languageIndex");
        Phone.set("GameCanvas", "languageIndex", Integer.valueOf(1));
        try {
            Phone.call(german, "drawString", g, "\u00e4", Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(20));
            // With language index 1, the accented letter is drawn from frame 7 of the accents
            // strip, while a plain 'A' uses frame 'A' - 32 = 33 of the main glyph strip.
            assertEquals(7, ((Integer) Phone.call(Phone.get(german, "accents"), "getFrame")).intValue());
            Phone.call(german, "drawString", g, "A", Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(20));
            assertEquals('A' - 32, ((Integer) Phone.call(Phone.get(german, "glyphs"), "getFrame")).intValue());
        } finally {
            // Restoring in finally keeps a failed assertion from leaving the language changed for
            // the other tests.
            Phone.set("GameCanvas", "languageIndex", before);
        }
    }

    private static Object list(int rows) throws Exception {
        // 20 px high: two rows of the system font already scroll.
        Object list = Phone.type("ScrollableList").getConstructor(int.class, int.class)
                .newInstance(Integer.valueOf(200), Integer.valueOf(20));
        String[] texts = new String[rows];
        for (int i = 0; i < rows; i++) {
            texts[i] = "Row " + i;
        }
        Phone.call(list, "setItems", texts, null, Integer.valueOf(1), Phone.get("GameCanvas", "font"),
                Phone.get("GameCanvas", "menuStyle"), Integer.valueOf(65));
        return list;
    }

    @Test
    public void aShorterScrollingListReplacesALongOneWhoseLaterRowWasSelected() throws Exception {
        Object list = list(20);
        // Row 15 is selected in a 20-row list, and then a 2-row list takes its place; row 15 no
        // longer exists, so the selection falls back to 0. Because the list is only 20 px high,
        // even those two rows still scroll.
        Phone.call(list, "selectItem", Integer.valueOf(15));
        Phone.call(list, "setItemList", Phone.call(list(2), "getItems"), Integer.valueOf(2));
        assertEquals(Boolean.TRUE, Phone.call(list, "isScrollable"));
        assertEquals(0, ((Integer) Phone.call(list, "getSelectedIndex")).intValue());
    }
}
