/*
 * Wraps a text entry into lines once its width is known, and paints them in the system font or the
 * bitmap font. The lines array stays empty until setWidth runs, so getWidth, getHeight and paint
 * show nothing before then. setText wraps the new text again at the last width set. The alignment
 * bits choose one x and one anchor that every line shares.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text entry, wrapped to its share (widthPercent) of the option's width. Mode 1 draws with the
 * system font, mode 2 with the bitmap font of the MenuStyle, as Label and TextInput do.
 */
public final class TextMenuItem extends MenuItem {

    private static final int MARGIN = 4;

    private String text;

    private int mode;

    private Font font;

    private MenuStyle style;

    private int widthPercent;

    /**
     * Empty until the first setWidth, so a new item measures 0 by 0 and paints nothing.
     */
    private String[] lines = new String[0];

    public TextMenuItem(String text, int mode, Font font, MenuStyle style, int widthPercent) {
        this.text = text;
        this.mode = mode;
        this.font = font;
        this.style = style;
        this.widthPercent = widthPercent;
    }

    public void setWidth(int width) {
        super.setWidth(width);
        // The wrap width is the item's share of the width, less a margin on each side. At width
        // 200 and widthPercent 50 the text wraps to 100 - 8 = 92 pixels.
        int wrapWidth = width * widthPercent / 100 - 2 * MARGIN;
        lines = mode == 2 ? ScrollableList.wrapText(text, wrapWidth, style)
                : ScrollableList.wrapText(text, wrapWidth, font);
        for (int i = 0; i < lines.length; i++) {
            // Trimming drops the spaces left at line breaks, so the widths that getWidth measures
            // and alignment uses count only visible characters.
            lines[i] = lines[i].trim();
        }
    }

    public void setText(String text) {
        this.text = text;
        // Wraps again at the width last set; the new text shows only after this.
        setWidth(width);
    }

    private int lineWidth(String line) {
        return mode == 2 ? style.stringWidth(line) : font.stringWidth(line);
    }

    private int lineHeight() {
        return mode == 2 ? style.lineHeight() : font.getHeight();
    }

    /** Width of the widest line. */
    public int getWidth() {
        // Measured from the wrapped lines, so it can be smaller than the width given to setWidth.
        int widest = 0;
        for (int i = 0; i < lines.length; i++) {
            widest = Math.max(widest, lineWidth(lines[i]));
        }
        return widest;
    }

    public int getHeight() {
        return lines.length * lineHeight();
    }

    public void paint(Graphics g) {
        // Left alignment is the default. Centre wins over right when both bits are set, and the
        // margin applies only to left and right.
        int lineX = x + MARGIN;
        int anchor = Graphics.LEFT | Graphics.TOP;
        if ((alignment & Graphics.HCENTER) != 0) {
            lineX = x + width / 2;
            anchor = Graphics.HCENTER | Graphics.TOP;
        } else if ((alignment & Graphics.RIGHT) != 0) {
            lineX = x + width - MARGIN;
            anchor = Graphics.RIGHT | Graphics.TOP;
        }
        // Items that can't be selected paint grey. The system font is set even in mode 2, where
        // MenuStyle paints sprites and uses neither the colour nor the font.
        g.setColor(selectable ? 0x000000 : 0x808080);
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            if (mode == 2) {
                // Each line sits one line height of the active font below the one before it.
                style.drawString(g, lines[i], lineX, y + i * lineHeight(), anchor);
            } else {
                g.drawString(lines[i], lineX, y + i * lineHeight(), anchor);
            }
        }
    }

    public String toString() {
        return text;
    }
}
