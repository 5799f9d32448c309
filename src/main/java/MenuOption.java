import javax.microedition.lcdui.Graphics;

/**
 * One row of a ScrollableList (or its header): its items stacked from the top, inside a padding.
 * A disabled row's items can't be chosen and are drawn grey.
 */
public final class MenuOption {

    private static final int PADDING = 4;

    /** The list that shows this row; set by ScrollableList.setItemList. */
    public ScrollableList list;

    private MenuItem[] items;

    private int x;

    private int y;

    private int width;

    public MenuOption(int width, MenuItem[] items) {
        this.width = width;
        this.items = items;
        for (int i = 0; i < items.length; i++) {
            // Every item gets the full row width, with no room taken off for padding.
            items[i].setWidth(width);
        }
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        // The padding is counted above and below the items. For example, two 20 px items give 8 +
        // 40 = 48.
        int height = 2 * PADDING;
        for (int i = 0; i < items.length; i++) {
            height += items[i].getHeight();
        }
        return height;
    }

    public MenuItem getItem(int index) {
        return items[index];
    }

    public MenuItem[] getItems() {
        return items;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        // Items start below the top padding, all at the row's x, and each is placed directly below
        // the one before.
        int itemY = y + PADDING;
        for (int i = 0; i < items.length; i++) {
            items[i].setPosition(x, itemY);
            itemY += items[i].getHeight();
        }
    }

    public void setEnabled(boolean enabled) {
        for (int i = 0; i < items.length; i++) {
            // This writes the field directly. Painting an unselectable item grey is left to the
            // item's paint.
            items[i].selectable = enabled;
        }
    }

    public void paint(Graphics g) {
        for (int i = 0; i < items.length; i++) {
            items[i].paint(g);
        }
    }
}
