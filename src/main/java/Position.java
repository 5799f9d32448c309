/** Placeholder until issue #3: only the members that compile. */
public final class Position {
    public Position(int x, int y) { throw new UnsupportedOperationException(); }
    public Position(int x, int y, int value) { throw new UnsupportedOperationException(); }
    public int x() { throw new UnsupportedOperationException(); }
    public int y() { throw new UnsupportedOperationException(); }
    public int value() { throw new UnsupportedOperationException(); }
    public int getCol() { throw new UnsupportedOperationException(); }
    public int getRow() { throw new UnsupportedOperationException(); }
}
