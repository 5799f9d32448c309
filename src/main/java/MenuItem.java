import javax.microedition.lcdui.Graphics;

/**
 * One entry of a MenuOption. The option gives it its width and position; the item keeps its
 * alignment (Graphics' LEFT, HCENTER or RIGHT bits) and whether it can be chosen.
 */
public abstract class MenuItem {

    protected int x;

    protected int y;

    protected int width;

    /**
     * Items are left-aligned unless setAlignment is called.
     */
    protected int alignment = Graphics.LEFT;

    protected boolean selectable = true;

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Lays the item out for the given width. */
    public void setWidth(int width) {
        this.width = width;
    }

    public abstract void setText(String text);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void paint(Graphics g);
}
