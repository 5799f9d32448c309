/** Placeholder until issue #3: only the members that compile. */
public final class Ship {
    public void setHit(boolean hit) { throw new UnsupportedOperationException(); }
    public int getCol() { throw new UnsupportedOperationException(); }
    public int getRow() { throw new UnsupportedOperationException(); }
    public void setCol(int col) { throw new UnsupportedOperationException(); }
    public void setRow(int row) { throw new UnsupportedOperationException(); }
    public void setVisible(boolean visible) { throw new UnsupportedOperationException(); }
    public void setSelected(boolean selected) { throw new UnsupportedOperationException(); }
    public boolean isSunk() { throw new UnsupportedOperationException(); }
    public Position[] getCells() { throw new UnsupportedOperationException(); }
}
