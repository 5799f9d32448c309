/**
 * A cell of a board: x is its column and y its row. The value is a weight that MazeBot sorts
 * by; two positions of the same cell are equal whatever their values.
 */
public final class Position {

    private int x;

    private int y;

    private int value;

    public Position(int x, int y) {
        this(x, y, 0);
    }

    public Position(int x, int y, int value) {
        this.x = x;
        this.y = y;
        this.value = value;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int value() {
        return value;
    }

    public int getCol() {
        return x;
    }

    public int getRow() {
        return y;
    }

    /**
     * The value is left out, so a cell can be found in a collection whatever weight it carries.
     */
    public boolean equals(Object o) {
        return o instanceof Position && ((Position) o).x == x && ((Position) o).y == y;
    }

    public int hashCode() {
        // Uses only x and y, like equals. For example (2, 3) hashes to 65.
        return x * 31 + y;
    }
}
