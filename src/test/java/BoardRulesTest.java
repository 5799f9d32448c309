/*
 * Checks the board rules by driving the game's own Board, Position, Ship and MazeBot through
 * reflection in the running game, which is started once for the class and stopped after it. The
 * helpers build boards and positions, call methods by name and read fields such as grid, which is
 * indexed column first. One test places ships with key codes. One fires at every cell of a random
 * fleet. One plays MazeBot against random fleets at four difficulty levels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the boards: placement, shots, sinking, and the opponent's aim. */
public class BoardRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    /**
     * Each test starts from a fresh board made by the no-argument constructor, and no fleet is
     * placed until randomizeFleet or the keys do it.
     */
    static Object newBoard() throws Exception {
        return Phone.type("Board").getConstructor().newInstance();
    }

    static Object position(int x, int y) throws Exception {
        // The ints are boxed because the constructor is looked up with two int parameters and
        // reached by reflection.
        return Phone.type("Position").getConstructor(int.class, int.class).newInstance(Integer.valueOf(x), Integer.valueOf(y));
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        return Phone.call(target, name, args);
    }

    static int number(Object result) {
        return ((Number) result).intValue();
    }

    static boolean yes(Object result) {
        return ((Boolean) result).booleanValue();
    }

    /**
     * Indexed grid[col][row]. The tests compare cell values: 1 on a placed ship, 2 around it, and
     * 0 further off.
     */
    static short[][] grid(Object board) throws Exception {
        return (short[][]) Phone.get(board, "grid");
    }

    static void key(Object board, int key) throws Exception {
        call(board, "handleKey", Integer.valueOf(key));
    }

    @Test
    public void shipsStayOnTheBoardAndGoDownOnlyWhereTheyHaveRoom() throws Exception {
        Object board = newBoard();
        Object first = ((Object[]) Phone.get(board, "ships"))[0];
        call(first, "setCol", Integer.valueOf(5));
        call(first, "setRow", Integer.valueOf(5));
        // Nine presses of each key code are more than enough to reach the edge from 5, 5, so the
        // asserts show where movement stops.
        for (int i = 0; i < 9; i++) {
            key(board, 16);
            key(board, 17);
        }
        // Four long and lying: column 6 is as far right as it goes.
        assertEquals(6, number(call(first, "getCol")));
        assertEquals(9, number(call(first, "getRow")));
        // This key code turns the ship upright. It now runs from row 6 to row 9, pulled up from
        // row 9 so all four cells stay on the board.
        key(board, 42);
        assertEquals(6, number(call(first, "getRow")));
        key(board, 21);
        assertEquals(1, number(Phone.get(board, "placingIndex")));
        short[][] grid = grid(board);
        // The placed ship holds 1 at both ends. Cells next to it, diagonals included as 7, 5
        // shows, hold 2, and a cell two columns away stays 0.
        assertEquals(1, grid[6][6]);
        assertEquals(1, grid[6][9]);
        assertEquals(2, grid[5][9]);
        assertEquals(2, grid[7][5]);
        assertEquals(0, grid[4][6]);
        // The next ship comes up at 5, 5, beside the first: no room, so it stays.
        key(board, 21);
        assertEquals(1, number(Phone.get(board, "placingIndex")));
        // Moved up two rows from 5, 5, the ship fits, and its cells include column 7 of row 3.
        key(board, 15);
        key(board, 15);
        key(board, 21);
        assertEquals(2, number(Phone.get(board, "placingIndex")));
        assertEquals(1, grid[7][3]);
        // The same rule answers for the opponent's aim.
        assertTrue(yes(call(board, "hasRoomFor", position(0, 0), Integer.valueOf(4))));
        assertFalse(yes(call(board, "hasRoomFor", position(5, 9), Integer.valueOf(2))));
        assertTrue(yes(call(board, "hasRoomFor", position(0, 9), Integer.valueOf(2))));
        assertFalse(yes(call(board, "hasRoomFor", position(9, 9), Integer.valueOf(2))));
    }

    @Test
    public void shotsMissHitAndSinkAndTheLastSinkingEndsTheFleet() throws Exception {
        Object board = newBoard();
        call(board, "randomizeFleet");
        Object[] ships = (Object[]) Phone.get(board, "ships");
        short[][] grid = grid(board);
        // Scans cells, with water / 10 as the column and water % 10 as the row, until it finds one
        // without a ship.
        int water = 0;
        while (grid[water / 10][water % 10] == 1) {
            water++;
        }
        // Unshot water reads 3 from getCellType. The grid takes that value once the cell is fired
        // at, and the cell stops counting as open water.
        assertEquals(3, number(call(board, "getCellType", Integer.valueOf(water / 10), Integer.valueOf(water % 10))));
        assertFalse(yes(call(board, "hitsShip", Integer.valueOf(water / 10), Integer.valueOf(water % 10))));
        call(board, "fireAt", Integer.valueOf(water / 10), Integer.valueOf(water % 10));
        assertEquals(3, grid[water / 10][water % 10]);
        assertFalse(yes(call(board, "isOpenWater", Integer.valueOf(water / 10), Integer.valueOf(water % 10))));
        int sunk = 0;
        for (int s = 0; s < ships.length; s++) {
            Object[] cells = (Object[]) call(ships[s], "getCells");
            for (int i = 0; i < cells.length; i++) {
                Integer c = (Integer) call(cells[i], "getCol");
                Integer r = (Integer) call(cells[i], "getRow");
                assertEquals(1, grid[c.intValue()][r.intValue()]);
                assertTrue(yes(call(board, "isOpenWater", c, r)));
                assertTrue(yes(call(board, "hitsShip", c, r)));
                // hitsShip records which ship holds the cell, in the same order as the ships
                // array.
                assertEquals(s, number(Phone.get(board, "hitShipIndex")));
                boolean last = i == cells.length - 1;
                // Each cell but a ship's last reads 4. The last reads 5 and sinks the ship.
                assertEquals(last ? 5 : 4, number(call(board, "getCellType", c, r)));
                call(board, "fireAt", c, r);
                assertEquals(last ? 5 : 4, grid[c.intValue()][r.intValue()]);
                assertEquals(Boolean.valueOf(last), call(ships[s], "isSunk"));
                // A second shot changes nothing.
                call(board, "fireAt", c, r);
                assertEquals(last ? 5 : 4, grid[c.intValue()][r.intValue()]);
            }
            sunk++;
            // After ship s, s + 1 ships are sunk, and allShipsSunk turns true only after the
            // tenth.
            assertEquals(10 - sunk, number(call(board, "countActiveShips")));
            assertEquals(Boolean.valueOf(sunk == 10), call(board, "allShipsSunk"));
        }
        // The 20 ship cells plus the one miss make 21 shots, so the repeated shots add nothing to
        // the count.
        assertEquals(0, number(call(board, "intactCells")));
        assertEquals(20, number(call(board, "lostCells")));
        assertEquals(21, number(call(board, "shotsFired")));
    }

    /**
     * Plays the opponent against a whole fleet, as GameModel hands it the shots: a miss ends its
     * turn, a hit is marked visited before the next pick, and the last sinking ends the game.
     */
    @Test
    public void theOpponentNeverShootsACellTwiceAndFinishesAHitShipAtEveryTier() throws Exception {
        // There are five games for each tier: l % 4 picks the level, so l runs from 0 to 19.
        int[] levels = {0, 5, 11, 19};
        for (int l = 0; l < levels.length * 5; l++) {
            Object map = newBoard();
            call(map, "randomizeFleet");
            Object bot = Phone.type("MazeBot").getConstructor().newInstance();
            // setCurrentBoard gets a fresh empty board, and setMapBoard gets the board holding the
            // randomized fleet.
            call(bot, "setCurrentBoard", newBoard());
            call(bot, "setMapBoard", map);
            call(bot, "reset");
            call(bot, "startLevel", Integer.valueOf(levels[l % levels.length]));
            Object[] ships = (Object[]) Phone.get(map, "ships");
            short[][] grid = grid(map);
            Set<Integer> shot = new HashSet<Integer>();
            // The index of a ship that is hit but not sunk, or -1 when there is none.
            int hunting = -1;
            int shots = 0;
            Object p = call(bot, "nextMove");
            while (!yes(call(map, "allShipsSunk"))) {
                Integer c = (Integer) call(p, "getCol");
                Integer r = (Integer) call(p, "getRow");
                // c * 10 + r is unique for columns and rows 0 to 9, so a failed add means the same
                // cell was picked twice.
                assertTrue("level " + levels[l % levels.length] + " shot " + c + "," + r + " twice", shot.add(Integer.valueOf(c.intValue() * 10 + r.intValue())));
                // A board has 100 cells, so a 101st shot would have to repeat a cell.
                assertTrue(++shots <= 100);
                if (hunting >= 0) {
                    // While a hit ship still floats, every shot must touch one of its hit cells.
                    assertTrue("level " + levels[l % levels.length] + " left a hit ship", besideHit(grid, ships[hunting], c.intValue(), r.intValue()));
                }
                if (number(call(map, "getCellType", c, r)) == 3) {
                    // A miss: as GameModel does, the cell is remembered, shot, and the turn ends.
                    call(bot, "rememberCell", c, r);
                    call(map, "fireAt", c, r);
                } else {
                    call(map, "hitsShip", c, r);
                    int index = number(Phone.get(map, "hitShipIndex"));
                    // besideHit only counts cells holding 4.
                    grid[c.intValue()][r.intValue()] = 4;
                    call(map, "fireAt", c, r);
                    hunting = yes(call(ships[index], "isSunk")) ? -1 : index;
                    // After the last sinking, the loop ends with no markVisited and no further
                    // nextMove.
                    if (yes(call(map, "allShipsSunk"))) {
                        break;
                    }
                    call(bot, "markVisited", position(c.intValue(), r.intValue()));
                }
                p = call(bot, "nextMove");
            }
        }
    }

    /** Whether the cell lies next to a hit cell of the ship. */
    static boolean besideHit(short[][] grid, Object ship, int col, int row) throws Exception {
        Object[] cells = (Object[]) call(ship, "getCells");
        for (int i = 0; i < cells.length; i++) {
            int c = number(call(cells[i], "getCol"));
            int r = number(call(cells[i], "getRow"));
            // Only side neighbours count: the column and row distances must add up to exactly 1,
            // so diagonal cells are left out.
            if (grid[c][r] == 4 && Math.abs(c - col) + Math.abs(r - row) == 1) {
                return true;
            }
        }
        return false;
    }
}
