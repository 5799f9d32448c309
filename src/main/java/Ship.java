/**
 * A ship of a board's fleet: its length, its first cell (col, row), its direction (horizontal
 * ships run to the right, others down) and its state.
 */
public final class Ship {

    private int length;

    private int col;

    private int row;

    /**
     * A new ship lies horizontal until setHorizontal turns it. Every other flag starts false, and
     * the first cell starts at column 0, row 0.
     */
    private boolean horizontal = true;

    private boolean visible;

    private boolean selected;

    private boolean hit;

    private boolean sunk;

    public Ship(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public int getCol() {
        return col;
    }

    public int getRow() {
        return row;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setHit(boolean hit) {
        this.hit = hit;
    }

    public boolean isSunk() {
        return sunk;
    }

    public void setSunk(boolean sunk) {
        this.sunk = sunk;
    }

    /** Whether the ship covers the cell. */
    public boolean covers(int c, int r) {
        // Tests the ship's single row or column, then a half-open span from its first cell. A
        // horizontal ship of length 3 at col 4, row 2 covers columns 4, 5 and 6 of row 2, but not
        // column 7.
        return horizontal ? r == row && c >= col && c < col + length : c == col && r >= row && r < row + length;
    }

    public Position[] getCells() {
        // Returns exactly length new Positions in order from the first cell, stepping right when
        // horizontal and down otherwise. The tests walk this array to find the grid cells of each
        // ship.
        Position[] cells = new Position[length];
        for (int i = 0; i < length; i++) {
            cells[i] = horizontal ? new Position(col + i, row) : new Position(col, row + i);
        }
        return cells;
    }
}
