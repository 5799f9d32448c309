import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/** Placeholder until issue #3: only the members that compile. */
public final class Board {
    public short[][] grid;
    public Ship[] ships;
    public int cursorCol, cursorRow, originX, originY, cellWidth, cellHeight, placingIndex, hitShipIndex;
    public boolean rotateRequested;
    public Sprite aimIcon, cursor, flameSprite, splashSprite;
    public Board() { throw new UnsupportedOperationException(); }
    public void fireAt(int col, int row) { throw new UnsupportedOperationException(); }
    public short getCellType(int col, int row) { throw new UnsupportedOperationException(); }
    public boolean hitsShip(int col, int row) { throw new UnsupportedOperationException(); }
    public void markMiss(int col, int row) { throw new UnsupportedOperationException(); }
    public boolean isOpenWater(int col, int row) { throw new UnsupportedOperationException(); }
    public boolean hasRoomFor(Position cell, int length) { throw new UnsupportedOperationException(); }
    public int getNextShipLength() { throw new UnsupportedOperationException(); }
    public void randomizeFleet() { throw new UnsupportedOperationException(); }
    public boolean allShipsSunk() { throw new UnsupportedOperationException(); }
    public int countActiveShips() { throw new UnsupportedOperationException(); }
    public int intactCells() { throw new UnsupportedOperationException(); }
    public int lostCells() { throw new UnsupportedOperationException(); }
    public int remainingHits() { throw new UnsupportedOperationException(); }
    public int shotsFired() { throw new UnsupportedOperationException(); }
    public void clearRevealed() { throw new UnsupportedOperationException(); }
    public void revealShipCells() { throw new UnsupportedOperationException(); }
    public void handleKey(int key) { throw new UnsupportedOperationException(); }
    public void placeCursorAt(int x, int y) { throw new UnsupportedOperationException(); }
    public void setCursorFromScreen(int x, int y) { throw new UnsupportedOperationException(); }
    public void setCursorVisible(boolean visible) { throw new UnsupportedOperationException(); }
    public void hideCursor(boolean hide) { throw new UnsupportedOperationException(); }
    public void setPlacementMode(boolean placing) { throw new UnsupportedOperationException(); }
    public void setShowFleet(boolean show) { throw new UnsupportedOperationException(); }
    public void setNightMode(boolean night) { throw new UnsupportedOperationException(); }
    public void setBounds(int x, int y, int width, int height) { throw new UnsupportedOperationException(); }
    public void panBoard(int dx, int dy) { throw new UnsupportedOperationException(); }
    public void scrollToFit(boolean placing) { throw new UnsupportedOperationException(); }
    public void rebuildDrawOrder() { throw new UnsupportedOperationException(); }
    public void loadSprites() { throw new UnsupportedOperationException(); }
    public void releaseSprites(int theme) { throw new UnsupportedOperationException(); }
    public void update() { throw new UnsupportedOperationException(); }
    public void updateSmoke() { throw new UnsupportedOperationException(); }
    public void updateSplash() { throw new UnsupportedOperationException(); }
    public boolean isSmokeDone() { throw new UnsupportedOperationException(); }
    public boolean isSplashDone() { throw new UnsupportedOperationException(); }
    public void startFlame(boolean start) { throw new UnsupportedOperationException(); }
    public boolean isFlaming() { throw new UnsupportedOperationException(); }
    public void toggleFlash() { throw new UnsupportedOperationException(); }
    public void paint(Graphics g) { throw new UnsupportedOperationException(); }
    public void paint2(Graphics g) { throw new UnsupportedOperationException(); }
    public void paintShips(Graphics g) { throw new UnsupportedOperationException(); }
    public void paintTargets(Graphics g) { throw new UnsupportedOperationException(); }
    public void paintAimIcon(Graphics g) { throw new UnsupportedOperationException(); }
    public void paintFlame(Graphics g) { throw new UnsupportedOperationException(); }
    public void paintSmoke(Graphics g) { throw new UnsupportedOperationException(); }
    public void paintWave(Graphics g) { throw new UnsupportedOperationException(); }
    public void debugDump() { throw new UnsupportedOperationException(); }
}
