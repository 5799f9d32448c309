import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One 10 x 10 sea board with its fleet. grid[col][row] holds the cell: 0 open water, 1 a ship,
 * 2 water beside a ship (no other ship may go there), 3 a miss, 4 a hit, 5 a cell of a sunk ship.
 * Values below 3 have not been shot. The board is drawn cell by cell from (originX, originY), and
 * its shot animations run on the cursor cell.
 */
public final class Board {

    private static final int SIZE = 10;

    /** The fleet, placed in this order: 20 cells in all. */
    private static final int[] FLEET = {4, 3, 3, 2, 2, 2, 1, 1, 1, 1};

    public short[][] grid = new short[SIZE][SIZE];

    public Ship[] ships = new Ship[FLEET.length];

    public int cursorCol;

    public int cursorRow;

    public int originX;

    public int originY;

    public int cellWidth;

    public int cellHeight;

    /** The ship being placed; ships.length once the fleet is placed. */
    public int placingIndex;

    /** The ship that hitsShip found last. */
    public int hitShipIndex;

    /** Blinks the rotate sign while a ship is placed. */
    public boolean rotateRequested;

    /** The miss animation, the cursor, the hit flame and the shot in flight. */
    public Sprite aimIcon;

    public Sprite cursor;

    public Sprite flameSprite;

    public Sprite splashSprite;

    private Sprite smokeSprite;

    private Sprite fireSprite;

    private Sprite tileSprite;

    private Sprite hitMarker;

    private Sprite missMarker;

    private Sprite roomMarker;

    private Sprite conflictMarker;

    private Sprite rotateSign;

    /** [length - 1][0 horizontal, 1 vertical] */
    private Sprite[][] shipSprites;

    private Sprite[][] wreckSprites;

    private int theme;

    private int boundsX;

    private int boundsY;

    private int boundsWidth;

    private int boundsHeight;

    private boolean showFleet;

    private boolean nightMode;

    private boolean placing;

    private boolean cursorVisible = true;

    private boolean burning;

    private boolean flash;

    /** The cells shot since clearRevealed, drawn marked. */
    private boolean[][] revealed = new boolean[SIZE][SIZE];

    private int smokeCol;

    private int smokeRow;

    private int[] drawOrder = new int[0];

    public Board() {
        // The board takes three quarters of the screen width, split evenly over the columns with
        // the remainder dropped. For example, a 240 px screen gives 180 / 10 = 18 px cells.
        cellWidth = GameCanvas.screenWidth * 3 / 4 / SIZE;
        cellHeight = cellWidth;
        // An eighth of the width on the left centres the board. For example, 30 + 180 + 30 = 240.
        originX = GameCanvas.screenWidth / 8;
        originY = 20;
        for (int i = 0; i < ships.length; i++) {
            ships[i] = new Ship(FLEET[i]);
        }
    }

    private static boolean onBoard(int col, int row) {
        return col >= 0 && col < SIZE && row >= 0 && row < SIZE;
    }

    /** The index of the ship on the cell, or -1. */
    private int shipAt(int col, int row) {
        // Only ships already put down (below placingIndex) are searched, so a ship still being
        // placed is never found.
        for (int i = 0; i < placingIndex && i < ships.length; i++) {
            if (ships[i].covers(col, row)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether length cells from (col, row) to the right or down are on the board and open water. */
    private boolean fits(int col, int row, int length, boolean horizontal) {
        for (int i = 0; i < length; i++) {
            int c = horizontal ? col + i : col;
            int r = horizontal ? row : row + i;
            // Cells marked 2 also fail here, so no two ships may touch, not even at a corner.
            if (!onBoard(c, r) || grid[c][r] != 0) {
                return false;
            }
        }
        return true;
    }

    /** Whether a ship of the length could go on the cell's row or column, starting at the cell. */
    public boolean hasRoomFor(Position cell, int length) {
        return fits(cell.x(), cell.y(), length, true) || fits(cell.x(), cell.y(), length, false);
    }

    /** Puts the ship on its cells and marks the water around it. */
    private void place(Ship ship) {
        Position[] cells = ship.getCells();
        for (int i = 0; i < cells.length; i++) {
            // The surrounding water is marked before the ship's own cells. The loop below then
            // overwrites the 2s this loop writes onto the ship's other cells. Only cells still 0
            // become 2, so an earlier ship's 1s are kept.
            for (int c = cells[i].x() - 1; c <= cells[i].x() + 1; c++) {
                for (int r = cells[i].y() - 1; r <= cells[i].y() + 1; r++) {
                    if (onBoard(c, r) && grid[c][r] == 0) {
                        grid[c][r] = 2;
                    }
                }
            }
        }
        for (int i = 0; i < cells.length; i++) {
            grid[cells[i].x()][cells[i].y()] = 1;
        }
    }

    /** Puts the ship down where it has room and moves on to the next; false where it has none. */
    private boolean placeIfFits(Ship ship) {
        if (!fits(ship.getCol(), ship.getRow(), ship.getLength(), ship.isHorizontal())) {
            return false;
        }
        place(ship);
        ship.setSelected(false);
        // The index moves on only after a successful placement, so a failed try leaves the same
        // ship to place.
        placingIndex++;
        return true;
    }

    /** Keeps the ship being placed on the board. */
    private void clampShip(Ship ship) {
        // The last start that keeps the whole ship on the board. For example, a horizontal 4-cell
        // ship may start at column 0 to 6.
        int maxCol = SIZE - (ship.isHorizontal() ? ship.getLength() : 1);
        int maxRow = SIZE - (ship.isHorizontal() ? 1 : ship.getLength());
        ship.setCol(Math.max(0, Math.min(maxCol, ship.getCol())));
        ship.setRow(Math.max(0, Math.min(maxRow, ship.getRow())));
    }

    /** The length of the ship being placed, or once all are placed, of the longest one afloat. */
    public int getNextShipLength() {
        if (placingIndex < ships.length) {
            return ships[placingIndex].getLength();
        }
        // FLEET lists the lengths longest first, so the first ship afloat is the longest left.
        for (int i = 0; i < ships.length; i++) {
            if (!ships[i].isSunk()) {
                return ships[i].getLength();
            }
        }
        return 0;
    }

    /** Places the whole fleet at random where each ship has room. */
    public void randomizeFleet() {
        Random random = new Random();
        grid = new short[SIZE][SIZE];
        placingIndex = 0;
        int tries = 0;
        while (placingIndex < ships.length) {
            Ship ship = ships[placingIndex];
            // The remainder may be negative, but it is 0 for every even value, so both ways come
            // up.
            ship.setHorizontal(random.nextInt() % 2 == 0);
            ship.setCol(Math.abs(random.nextInt()) % SIZE);
            ship.setRow(Math.abs(random.nextInt()) % SIZE);
            // The count is of failed tries since the last restart, across all ships, not per ship.
            // After 5000 failures the fleet so far is dropped and placing starts again.
            if (!placeIfFits(ship) && ++tries > 5000) {
                // A dead end: start the fleet again.
                grid = new short[SIZE][SIZE];
                placingIndex = 0;
                tries = 0;
            }
        }
        rebuildDrawOrder();
    }

    /**
     * Placement keys: the arrows or 2, 4, 6, 8 move the ship, * turns it, fire or 5 puts it down
     * where it has room, and the next ship comes up at column 5, row 5.
     */
    public void handleKey(int key) {
        if (placingIndex >= ships.length) {
            return;
        }
        Ship ship = ships[placingIndex];
        switch (key) {
            // 15 to 18 are the game's arrow codes. 50, 56, 52 and 54 are the key codes of '2',
            // '8', '4' and '6', 42 of '*', and 53 of '5'. 21 is fire.
            case 15:
            case 50:
                ship.setRow(ship.getRow() - 1);
                break;
            case 17:
            case 56:
                ship.setRow(ship.getRow() + 1);
                break;
            case 18:
            case 52:
                ship.setCol(ship.getCol() - 1);
                break;
            case 16:
            case 54:
                ship.setCol(ship.getCol() + 1);
                break;
            case 42:
                ship.setHorizontal(!ship.isHorizontal());
                break;
            case 21:
            case 53:
                if (placeIfFits(ship)) {
                    // After the last ship is put down, ship stays the one just placed. It already
                    // lies within the board, so the clamp below leaves it where it is.
                    if (placingIndex < ships.length) {
                        ship = ships[placingIndex];
                        ship.setVisible(true);
                        ship.setSelected(true);
                        ship.setCol(5);
                        ship.setRow(5);
                    }
                    // A new ship has moved to row 5, so the top-to-bottom order must be rebuilt.
                    rebuildDrawOrder();
                }
                break;
            default:
                break;
        }
        // Every move or turn is pulled back onto the board. For example, turning a 4-cell ship
        // vertical at row 8 moves it up to row 6.
        clampShip(ship);
        cursorCol = ship.getCol();
        cursorRow = ship.getRow();
    }

    /** The column under a screen x, -1 left of the board. */
    private int colAt(int x) {
        // Without the explicit -1, integer division would round a point just left of the board to
        // column 0. A point right of the board gives a column of SIZE or more.
        return x < originX ? -1 : (x - originX) / cellWidth;
    }

    private int rowAt(int y) {
        return y < originY ? -1 : (y - originY) / cellHeight;
    }

    /** A touch during placement moves the ship being placed to the touched cell. */
    public void placeCursorAt(int x, int y) {
        if (placingIndex >= ships.length) {
            return;
        }
        Ship ship = ships[placingIndex];
        ship.setCol(colAt(x));
        ship.setRow(rowAt(y));
        // A touch off the board still moves the ship, to the nearest position that fits.
        clampShip(ship);
        cursorCol = ship.getCol();
        cursorRow = ship.getRow();
    }

    /** A touch on the board moves the cursor to the touched cell. */
    public void setCursorFromScreen(int x, int y) {
        int col = colAt(x);
        int row = rowAt(y);
        if (onBoard(col, row)) {
            cursorCol = col;
            cursorRow = row;
        }
    }

    /** What a shot at the cell gives: 3 a miss, 4 a hit, 5 a hit that sinks; a shot cell gives its value. */
    public short getCellType(int col, int row) {
        switch (grid[col][row]) {
            case 0:
            case 2:
                return 3;
            case 1:
                // A cell of 1 must belong to a placed ship. shipAt would otherwise give -1 and the
                // index would fail.
                Position[] cells = ships[shipAt(col, row)].getCells();
                for (int i = 0; i < cells.length; i++) {
                    // A hit cell reads 4, never 1, so the ship sinks only when every other cell of
                    // it is already a hit. For example, a 2-cell ship whose other cell is 4 gives
                    // 5.
                    if ((cells[i].x() != col || cells[i].y() != row) && grid[cells[i].x()][cells[i].y()] != 4) {
                        return 4;
                    }
                }
                return 5;
            default:
                return grid[col][row];
        }
    }

    /** Whether a ship is on the cell; hitShipIndex then names it. */
    public boolean hitsShip(int col, int row) {
        int index = shipAt(col, row);
        if (index >= 0) {
            hitShipIndex = index;
        }
        return index >= 0;
    }

    /** Whether the cell has not been shot yet. */
    public boolean isOpenWater(int col, int row) {
        // 0, 1 and 2 have not been shot. 3, 4 and 5 have.
        return grid[col][row] < 3;
    }

    /**
     * Shoots the cell: water becomes a miss, a ship cell a hit, and a ship whose cells are all hit
     * sinks. A cell already shot only has its ship checked.
     */
    public void fireAt(int col, int row) {
        // A cell already at 3, 4 or 5 keeps its value.
        if (grid[col][row] == 0 || grid[col][row] == 2) {
            grid[col][row] = 3;
        } else if (grid[col][row] == 1) {
            grid[col][row] = 4;
        }
        revealed[col][row] = true;
        int index = shipAt(col, row);
        // A ship already sunk has its cells at 5, not 4, so it is not checked or marked again.
        if (index < 0 || ships[index].isSunk()) {
            return;
        }
        Position[] cells = ships[index].getCells();
        for (int i = 0; i < cells.length; i++) {
            if (grid[cells[i].x()][cells[i].y()] != 4) {
                return;
            }
        }
        for (int i = 0; i < cells.length; i++) {
            grid[cells[i].x()][cells[i].y()] = 5;
        }
        ships[index].setSunk(true);
    }

    /** Starts the smoke over the ship cell just hit. */
    public void startSmoke(int col, int row) {
        smokeCol = col;
        smokeRow = row;
        smokeSprite.setFrame(0);
    }

    public boolean allShipsSunk() {
        return countActiveShips() == 0;
    }

    public int countActiveShips() {
        int count = 0;
        for (int i = 0; i < ships.length; i++) {
            if (!ships[i].isSunk()) {
                count++;
            }
        }
        return count;
    }

    private int countCells(int from, int to) {
        int count = 0;
        for (int c = 0; c < SIZE; c++) {
            for (int r = 0; r < SIZE; r++) {
                // Both ends of the range are counted. shotsFired, for example, counts misses (3),
                // hits (4) and sunk cells (5).
                if (grid[c][r] >= from && grid[c][r] <= to) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Ship cells not hit yet. */
    public int intactCells() {
        return countCells(1, 1);
    }

    /** Ship cells hit or sunk. */
    public int lostCells() {
        return countCells(4, 5);
    }

    public int shotsFired() {
        return countCells(3, 5);
    }

    /** Forgets which cells the last turn shot. */
    public void clearRevealed() {
        revealed = new boolean[SIZE][SIZE];
    }

    /** Shows the sunk ships. */
    public void revealShipCells() {
        for (int i = 0; i < ships.length; i++) {
            if (ships[i].isSunk()) {
                ships[i].setVisible(true);
            }
        }
    }

    public void setCursorVisible(boolean visible) {
        cursorVisible = visible;
    }

    public void setPlacementMode(boolean placing) {
        this.placing = placing;
    }

    public void setShowFleet(boolean show) {
        showFleet = show;
    }

    public void setNightMode(boolean night) {
        nightMode = night;
    }

    /** The screen area in which scrollToFit keeps the cursor. */
    public void setBounds(int x, int y, int width, int height) {
        boundsX = x;
        boundsY = y;
        boundsWidth = width;
        boundsHeight = height;
    }

    public void panBoard(int dx, int dy) {
        originX += dx;
        originY += dy;
    }

    /**
     * Moves the board the least that brings the cursor cell, or while placing the whole ship
     * being placed, inside the bounds.
     */
    public void scrollToFit(boolean placing) {
        int cols = 1;
        int rows = 1;
        // While placing, the whole ship must fit inside the bounds, not just its first cell.
        if (placing && placingIndex < ships.length) {
            cols = ships[placingIndex].isHorizontal() ? ships[placingIndex].getLength() : 1;
            rows = ships[placingIndex].isHorizontal() ? 1 : ships[placingIndex].getLength();
        }
        int left = originX + cursorCol * cellWidth;
        int top = originY + cursorRow * cellHeight;
        // The right or bottom edge is checked first. Something larger than the bounds is therefore
        // aligned on that edge. For example, bounds 0 to 240 with a cell from 230 to 248 move the
        // board 8 px left.
        if (left + cols * cellWidth > boundsX + boundsWidth) {
            originX -= left + cols * cellWidth - boundsX - boundsWidth;
        } else if (left < boundsX) {
            originX += boundsX - left;
        }
        if (top + rows * cellHeight > boundsY + boundsHeight) {
            originY -= top + rows * cellHeight - boundsY - boundsHeight;
        } else if (top < boundsY) {
            originY += boundsY - top;
        }
    }

    /** Orders the ships top to bottom, so that lower ships are drawn over higher ones. */
    public void rebuildDrawOrder() {
        drawOrder = new int[ships.length];
        for (int i = 0; i < ships.length; i++) {
            int j = i;
            // This is an insertion sort by row, and it is stable, so ships on the same row keep
            // their index order.
            while (j > 0 && ships[drawOrder[j - 1]].getRow() > ships[i].getRow()) {
                drawOrder[j] = drawOrder[j - 1];
                j--;
            }
            drawOrder[j] = i;
        }
    }

    private static int image(String name) {
        for (int i = 0; i < GameCanvas.imageNames.length; i++) {
            // The "_" stops a name from matching a longer name that starts with it, such as
            // "g_miss" and "g_miss2".
            if (GameCanvas.imageNames[i].startsWith(name + "_")) {
                return i;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The board's images for the current theme (GameModel.themeIndex). */
    private int[] images() {
        // Image names count themes from 1. Themes 0 and 1 have their own shot image, and every
        // other theme uses the rocket.
        String number = "" + (theme + 1);
        String shot = theme == 0 ? "g_missile" : theme == 1 ? "g_cannonball" : "g_rocket";
        return new int[] {image("g_miss"), image("g_markerselect"), image("g_explo1"), image(shot),
                image("g_rocketsmoke"), image("g_fire3a"), image("g_markerblank" + number), image("g_markerhit"),
                image("g_miss2"), image("g_markerposition"), image("g_markerconflict"), image("g_arrowrotate")};
    }

    private int shipImage(String kind, int length, boolean horizontal) {
        // For example, theme 0, a horizontal ship of length 3 gives "g_ship1h3".
        return image("g_" + kind + (theme + 1) + (horizontal ? "h" : "v") + length);
    }

    public void loadSprites() {
        theme = GameModel.themeIndex;
        int[] images = images();
        aimIcon = GameCanvas.loadSprite(images[0]);
        cursor = GameCanvas.loadSprite(images[1]);
        flameSprite = GameCanvas.loadSprite(images[2]);
        splashSprite = GameCanvas.loadSprite(images[3]);
        smokeSprite = GameCanvas.loadSprite(images[4]);
        fireSprite = GameCanvas.loadSprite(images[5]);
        tileSprite = GameCanvas.loadSprite(images[6]);
        hitMarker = GameCanvas.loadSprite(images[7]);
        missMarker = GameCanvas.loadSprite(images[8]);
        roomMarker = GameCanvas.loadSprite(images[9]);
        conflictMarker = GameCanvas.loadSprite(images[10]);
        rotateSign = GameCanvas.loadSprite(images[11]);
        shipSprites = new Sprite[4][2];
        wreckSprites = new Sprite[4][2];
        for (int length = 1; length <= 4; length++) {
            for (int v = 0; v < 2; v++) {
                // v 0 is horizontal, matching the [length - 1][0 horizontal, 1 vertical] layout.
                shipSprites[length - 1][v] = GameCanvas.loadSprite(shipImage("ship", length, v == 0));
                wreckSprites[length - 1][v] = GameCanvas.loadSprite(shipImage("wreck", length, v == 0));
            }
        }
    }

    public void releaseSprites(int theme) {
        // The theme passed in chooses which image names images() and shipImage build. It must be
        // the theme whose images were loaded.
        this.theme = theme;
        int[] images = images();
        for (int i = 0; i < images.length; i++) {
            GameCanvas.freeImage(images[i]);
        }
        for (int length = 1; length <= 4; length++) {
            for (int v = 0; v < 2; v++) {
                GameCanvas.freeImage(shipImage("ship", length, v == 0));
                GameCanvas.freeImage(shipImage("wreck", length, v == 0));
            }
        }
        // Painting or animating before the next loadSprites dereferences these nulls.
        aimIcon = cursor = flameSprite = splashSprite = smokeSprite = fireSprite = tileSprite = null;
        hitMarker = missMarker = roomMarker = conflictMarker = rotateSign = null;
        shipSprites = wreckSprites = null;
    }

    /** Animates the fire on the hit cells. */
    public void update() {
        if (burning) {
            fireSprite.nextFrame();
        }
    }

    public void updateSmoke() {
        smokeSprite.nextFrame();
    }

    public boolean isSmokeDone() {
        return smokeSprite.getFrame() == smokeSprite.getFrameSequenceLength() - 1;
    }

    /**
     * Moves the shot in flight from above the board to the cursor cell; it is there when the
     * splash sprite shows its last frame.
     */
    public void updateSplash() {
        int last = splashSprite.getFrameSequenceLength() - 1;
        // The shot starts six cells above the cursor cell and falls evenly to it by the last
        // frame. For example, with 5 as the last frame and 18 px cells, frame 0 is 5 * 6 * 18 / 5
        // = 108 px up. The max keeps a one-frame sequence from dividing by zero.
        int fall = (last - splashSprite.getFrame()) * 6 * cellHeight / Math.max(1, last);
        splashSprite.setRefPixelPosition(cellX(cursorCol), cellY(cursorRow) - fall);
    }

    public boolean isSplashDone() {
        return splashSprite.getFrame() == splashSprite.getFrameSequenceLength() - 1;
    }

    /** After a hit's flame the hit cells keep burning. */
    public void startFlame(boolean burning) {
        this.burning = burning;
    }

    public boolean isFlaming() {
        return flameSprite.getFrame() < flameSprite.getFrameSequenceLength() - 1;
    }

    /** Blinks the ships that paintShips shows. */
    public void toggleFlash() {
        flash = !flash;
    }

    /** The centre of a column or row on screen. */
    private int cellX(int col) {
        return originX + col * cellWidth + cellWidth / 2;
    }

    private int cellY(int row) {
        return originY + row * cellHeight + cellHeight / 2;
    }

    private void paintAt(Graphics g, Sprite sprite, int col, int row) {
        sprite.setRefPixelPosition(cellX(col), cellY(row));
        sprite.paint(g);
    }

    private void paintShip(Graphics g, Ship ship) {
        Sprite[][] sprites = ship.isSunk() ? wreckSprites : shipSprites;
        Sprite sprite = sprites[ship.getLength() - 1][ship.isHorizontal() ? 0 : 1];
        int last = ship.getLength() - 1;
        // The sprite is centred between the centres of the first and last cells. For example, a
        // horizontal 3-cell ship at column 2 is centred on column 3.
        sprite.setRefPixelPosition((cellX(ship.getCol()) + cellX(ship.getCol() + (ship.isHorizontal() ? last : 0))) / 2,
                (cellY(ship.getRow()) + cellY(ship.getRow() + (ship.isHorizontal() ? 0 : last))) / 2);
        sprite.paint(g);
    }

    /** The sea: a tile a cell, darker at night. */
    public void paint(Graphics g) {
        tileSprite.setFrame(nightMode ? 1 : 0);
        for (int c = 0; c < SIZE; c++) {
            for (int r = 0; r < SIZE; r++) {
                paintAt(g, tileSprite, c, r);
            }
        }
    }

    /** What lies on the sea: shots, the fleet where it is shown, the cursor. */
    public void paintContents(Graphics g) {
        for (int c = 0; c < SIZE; c++) {
            for (int r = 0; r < SIZE; r++) {
                if (grid[c][r] == 3) {
                    paintAt(g, missMarker, c, r);
                } else if (grid[c][r] >= 4) {
                    paintAt(g, hitMarker, c, r);
                    // Only hits on ships still afloat (4) burn. Sunk cells (5) show just the hit
                    // marker.
                    if (burning && grid[c][r] == 4) {
                        paintAt(g, fireSprite, c, r);
                    }
                }
                // Cells shot since clearRevealed are also framed with the cursor sprite.
                if (revealed[c][r]) {
                    paintAt(g, cursor, c, r);
                }
            }
        }
        if (showFleet) {
            for (int i = 0; i < drawOrder.length; i++) {
                // The ship being placed is left out here and drawn last, over every other ship.
                if (ships[drawOrder[i]].isVisible() && drawOrder[i] != placingIndex) {
                    paintShip(g, ships[drawOrder[i]]);
                }
            }
            if (placingIndex < ships.length && ships[placingIndex].isVisible()) {
                paintShip(g, ships[placingIndex]);
                if (placing && rotateRequested) {
                    paintAt(g, rotateSign, ships[placingIndex].getCol(), ships[placingIndex].getRow());
                }
            }
        }
        // The aiming cursor shows only once the whole fleet is placed.
        if (cursorVisible && placingIndex >= ships.length) {
            paintAt(g, cursor, cursorCol, cursorRow);
        }
    }

    /** Every ship, shown or not, while the flash is on. */
    public void paintShips(Graphics g) {
        if (flash) {
            for (int i = 0; i < ships.length; i++) {
                paintShip(g, ships[i]);
            }
        }
    }

    /** The cells of the ship being placed: marked where it has room, as a conflict where not. */
    public void paintTargets(Graphics g) {
        if (placingIndex >= ships.length) {
            return;
        }
        Ship ship = ships[placingIndex];
        // The ship being placed is not on the grid yet, so its own cells do not count against it.
        Sprite marker = fits(ship.getCol(), ship.getRow(), ship.getLength(), ship.isHorizontal()) ? roomMarker : conflictMarker;
        Position[] cells = ship.getCells();
        for (int i = 0; i < cells.length; i++) {
            paintAt(g, marker, cells[i].x(), cells[i].y());
        }
    }

    public void paintAimIcon(Graphics g) {
        paintAt(g, aimIcon, cursorCol, cursorRow);
    }

    public void paintFlame(Graphics g) {
        paintAt(g, flameSprite, cursorCol, cursorRow);
    }

    public void paintSmoke(Graphics g) {
        paintAt(g, smokeSprite, smokeCol, smokeRow);
    }

    /** The shot in flight. */
    public void paintWave(Graphics g) {
        splashSprite.paint(g);
    }

    /** Prints the grid, a row a line. */
    public void debugDump() {
        StringBuffer text = new StringBuffer();
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                // The grid is indexed [col][row], so the inner loop runs over columns to print a
                // row a line.
                text.append(grid[c][r]);
            }
            text.append('\n');
        }
        System.out.print(text.toString());
    }
}
