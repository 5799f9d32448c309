import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** The game itself, played through GameCanvas: placing, shooting, turns, the ends of a level. */
public class GameTest {

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    static int state() throws Exception {
        return ((Integer) Phone.get("GameModel", "state")).intValue();
    }

    static Object board(String name) throws Exception {
        return Phone.get(Phone.model(), name);
    }

    static short[][] grid(String board) throws Exception {
        return (short[][]) Phone.get(board(board), "grid");
    }

    static int number(Object target, String field) throws Exception {
        return ((Number) Phone.get(target, field)).intValue();
    }

    static void waitState(int state) throws Exception {
        // A minute allows for slow animations before the state is taken as stuck.
        long end = System.currentTimeMillis() + 60000;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected game state " + state + " but was " + state());
            }
            Thread.sleep(10);
        }
    }

    /** Registers a player and opens a campaign theme's level list. */
    static void toLevels(int theme) throws Exception {
        PlayerTest.register("2");
        PlayerTest.openLevels(theme);
    }

    /** Starts the selected level and waits for its intro text. */
    static void startLevel() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor(7, 81);
        waitState(6);
    }

    /** Where the test puts the fleet, ship by ship: column, row. All lie horizontal. */
    static final int[][] FLEET = {{0, 0}, {5, 0}, {0, 2}, {4, 2}, {7, 2}, {0, 4}, {3, 4}, {5, 4}, {7, 4}, {9, 4}};

    static final int[] LENGTHS = {4, 3, 3, 2, 2, 2, 1, 1, 1, 1};

    static Object placing() throws Exception {
        Object[] ships = (Object[]) Phone.get(board("playerPiece"), "ships");
        return ships[number(board("playerPiece"), "placingIndex")];
    }

    static int shipCol() throws Exception {
        return ((Integer) Phone.call(placing(), "getCol")).intValue();
    }

    static int shipRow() throws Exception {
        return ((Integer) Phone.call(placing(), "getRow")).intValue();
    }

    /** Places the fleet with the keys, from the intro text on. */
    static void placeFleetByKeys() throws Exception {
        Phone.press(Phone.FIRE);
        waitState(2);
        for (int i = 0; i < FLEET.length; i++) {
            // Columns first, then rows, one cell per key press.
            while (shipCol() != FLEET[i][0]) {
                Phone.press(shipCol() > FLEET[i][0] ? Phone.LEFT : Phone.RIGHT);
            }
            while (shipRow() != FLEET[i][1]) {
                Phone.press(shipRow() > FLEET[i][1] ? Phone.UP : Phone.DOWN);
            }
            // FIRE places the ship, and the next one becomes the one being placed.
            Phone.press(Phone.FIRE);
        }
    }

    static int[] cellCentre(String board, int col, int row) throws Exception {
        Object b = board(board);
        int w = number(b, "cellWidth");
        // Centre of a square cell: with origin x 10, width 16 and column 2 this is 10 + 32 + 8 =
        // 50.
        return new int[] {number(b, "originX") + col * w + w / 2, number(b, "originY") + row * w + w / 2};
    }

    static void tapButton(String x, String y) throws Exception {
        Object dialog = Phone.get(Phone.model(), "dialogSprite");
        int size = ((Integer) Phone.call(dialog, "getWidth")).intValue();
        // The button is square, so half the sprite's width centres the tap on both axes.
        Phone.tap(number(Phone.model(), x) + size / 2, number(Phone.model(), y) + size / 2);
    }

    /** Places the fleet by touch: a tap on the cell, then the right button. */
    static void placeFleetByTouch() throws Exception {
        Phone.press(Phone.FIRE);
        waitState(2);
        for (int i = 0; i < FLEET.length; i++) {
            int[] at = cellCentre("playerPiece", FLEET[i][0], FLEET[i][1]);
            Phone.tap(at[0], at[1]);
            tapButton("dialog2X", "dialog2Y");
        }
    }

    static void assertFleetPlaced() throws Exception {
        waitState(4);
        short[][] grid = grid("playerPiece");
        for (int i = 0; i < FLEET.length; i++) {
            for (int k = 0; k < LENGTHS[i]; k++) {
                assertEquals(1, grid[FLEET[i][0] + k][FLEET[i][1]]);
            }
        }
        // 4 + 3 + 3 + 2 + 2 + 2 + 1 + 1 + 1 + 1 = 20 cells.
        assertEquals(20, ((Integer) Phone.call(board("playerPiece"), "intactCells")).intValue());
    }

    /** Waits until the player may shoot again, closing the result dialogs on the way. */
    static void waitForTurn() throws Exception {
        // Two minutes, since the opponent's turns and the result dialogs run in between.
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            int s = state();
            // States 24 and 25 are the shot result dialogs, each closed by FIRE.
            if (s == 24 || s == 25) {
                Phone.press(Phone.FIRE);
            } else if (s == 19 || s == 20) {
                return;
            } else if (s == 4 && !((Boolean) Phone.get(Phone.model(), "busy")).booleanValue()
                    && number(Phone.model(), "lastCellType") == -1) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the player's turn did not come back; state " + state());
    }

    static int cursor(String axis) throws Exception {
        return number(board("opponentPiece"), axis);
    }

    /** Moves the opponent board's cursor with the keys and fires. */
    static void shootByKeys(int col, int row) throws Exception {
        while (cursor("cursorCol") != col) {
            Phone.press(cursor("cursorCol") > col ? Phone.LEFT : Phone.RIGHT);
        }
        while (cursor("cursorRow") != row) {
            Phone.press(cursor("cursorRow") > row ? Phone.UP : Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        waitForTurn();
    }

    /** Taps the cell, then the fire button. */
    static void shootByTouch(int col, int row) throws Exception {
        int[] at = cellCentre("opponentPiece", col, row);
        Phone.tap(at[0], at[1]);
        tapButton("dialogX", "dialogY");
        waitForTurn();
    }

    /** Sinks the opponent's fleet, cell by cell, by keys or by touch. */
    static void sinkAll(boolean touch) throws Exception {
        short[][] grid = grid("opponentPiece");
        // Shoots only ship cells, so there are no misses and the opponent never gets a turn.
        for (int c = 0; c < 10; c++) {
            for (int r = 0; r < 10; r++) {
                if (grid[c][r] == 1) {
                    if (touch) {
                        shootByTouch(c, r);
                    } else {
                        shootByKeys(c, r);
                    }
                }
            }
        }
    }

    /** From the end prompt through the score sheet to the end of the level. */
    static void finish() throws Exception {
        waitState(20);
        // FIRE goes on through the end prompt (20) and the score sheet (35) until state 23 comes.
        while (state() == 20 || state() == 35) {
            Phone.press(Phone.FIRE);
        }
        waitState(23);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void redFleetLevelsByKeysAreWonUnlockTheNextAndEarnARank() throws Exception {
        Phone.startToMainMenu();
        toLevels(0);
        startLevel();
        placeFleetByKeys();
        assertFleetPlaced();
        Object opponent = board("opponentPiece");
        assertEquals(10, ((Integer) Phone.call(opponent, "countActiveShips")).intValue());
        sinkAll(false);
        assertTrue(((Boolean) Phone.call(opponent, "allShipsSunk")).booleanValue());
        // 20 shots for 20 ship cells: no shot was a miss.
        assertEquals(20, ((Integer) Phone.call(opponent, "shotsFired")).intValue());
        assertEquals(20, ((Integer) Phone.call(opponent, "lostCells")).intValue());
        finish();
        // A win of the highest level unlocks the next, which starts at once.
        Phone.waitFor(7, 81);
        assertEquals(2, PlayerTest.unlockedLevels());
        assertEquals("2", PlayerTest.record(1));
        assertEquals(1, Phone.get(Phone.model(), "difficulty"));
        // Winning level 2 earns the first rank, which is kept.
        waitState(6);
        placeFleetByKeys();
        sinkAll(false);
        finish();
        Phone.waitFor(7, 81);
        assertEquals(Integer.valueOf(1), Phone.get("GameModel", "rank"));
        assertEquals("1", PlayerTest.record(3));
    }

    @Test
    public void piratesLevelByTouch() throws Exception {
        Phone.startToMainMenu();
        toLevels(1);
        startLevel();
        assertEquals(Integer.valueOf(1), Phone.get("GameModel", "themeIndex"));
        // A ship goes down only where it has room: on top of the first one it stays.
        Phone.press(Phone.FIRE);
        waitState(2);
        int[] at = cellCentre("playerPiece", 2, 2);
        Phone.tap(at[0], at[1]);
        tapButton("dialog2X", "dialog2Y");
        // A second tap on the same cell would put the next ship on the first one, so it stays
        // unplaced.
        Phone.tap(at[0], at[1]);
        tapButton("dialog2X", "dialog2Y");
        assertEquals(1, number(board("playerPiece"), "placingIndex"));
        // The left button turns the ship.
        tapButton("dialogX", "dialogY");
        assertFalse(((Boolean) Phone.call(placing(), "isHorizontal")).booleanValue());
        // The '*' key turns the ship back to horizontal.
        Phone.press('*');
        assertTrue(((Boolean) Phone.call(placing(), "isHorizontal")).booleanValue());
        // A shot by touch.
        at = cellCentre("playerPiece", 7, 7);
        Phone.tap(at[0], at[1]);
        tapButton("dialog2X", "dialog2Y");
        assertEquals(2, number(board("playerPiece"), "placingIndex"));
    }

    @Test
    public void spaceLevelFiresByTouchAndAShotCellCantBeShotAgain() throws Exception {
        Phone.startToMainMenu();
        toLevels(2);
        startLevel();
        placeFleetByTouch();
        assertFleetPlaced();
        short[][] grid = grid("opponentPiece");
        int water = 0;
        while (grid[water / 10][water % 10] == 1) {
            water++;
        }
        int col = water / 10;
        int row = water % 10;
        shootByTouch(col, row);
        assertEquals(3, grid("opponentPiece")[col][row]);
        // A shot at a cell already shot does not add to the move count.
        int shots = number(Phone.model(), "moveTally");
        shootByTouch(col, row);
        assertEquals(shots, number(Phone.model(), "moveTally"));
        // The opponent had its turn after the miss.
        assertTrue(((Integer) Phone.call(board("playerPiece"), "shotsFired")).intValue() > 0);
    }
}
