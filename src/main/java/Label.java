/*
 * Draws a loading box: a caption followed by zero to three animated dots, with a bordered bar
 * below it that either fills from the left by a 0 to 100 progress value or shows a thumb of fixed
 * width. The constructor measures the caption in the chosen text mode and grows the box to fit the
 * caption, room for the dots and the bar. setAnchor and setPosition then place the box. update
 * replaces the caption and progress. run, as a Runnable, steps dotCount until progress reaches
 * 100, and paint reads both values.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class Label implements Runnable {
    /**
     * Selects the paint layout; the constructor sets 1, the only value this class ever assigns.
     */
    private int state;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Taken from the constructor's style argument: 1 draws a progress fill, any other value draws
     * the thumb.
     */
    public int type;
    private int thumbWidth;
    /**
     * Centre x of the thumb, set by setPosition. Example: x 120, width 100, padding 5 and
     * thumbWidth 16 give 120 - 50 + 5 + 8 = 83, so the thumb spans 75 to 91.
     */
    private int thumbX;
    private int textColor;
    private int borderColor;
    private int fillColor;
    private Font font;
    private MenuStyle textRenderer;
    /**
     * 1 measures and draws with the platform Font; any other value uses the MenuStyle renderer.
     */
    private int fontMode;
    /**
     * Offsets from the anchor point to the box's top-left corner, set by setAnchor.
     */
    private int offsetX;
    private int offsetY;
    private int anchor;
    private StringBuffer text;
    private int padding;
    /**
     * Percent from 0 to 100. It is volatile so the loop in run sees the values written by update.
     */
    private volatile int progress;
    /**
     * Number of dots painted after the caption, cycling 0, 1, 2, 3.
     */
    private int dotCount;
    private long lastDotTime;
    /**
     * Cached caption, ellipsis, dot and line metrics from setState; paint and the constructor's
     * size check read them.
     */
    private int textWidth;
    private int ellipsisWidth;
    private int dotWidth;
    private int textHeight;

    public Label(final int width, final int height, final String text, final int n, final int style) {
        this.textColor = -16777216;
        this.borderColor = -16777216;
        this.fillColor = 1550823;
        this.padding = 5;
        this.width = width;
        this.height = height;
        this.type = style;
        this.state = 1;
        this.text = new StringBuffer(text);
        // Measures everything before the size check below, which depends on these widths.
        this.setState(1);
        // With TOP | LEFT both offsets stay 0, so x and y name the box's top-left corner.
        this.setAnchor(Graphics.TOP | Graphics.LEFT);
        // Grow to fit the text line and the progress bar
        if (width < this.textWidth + this.ellipsisWidth + 2 * this.padding || height < 3 * this.padding + 2 * this.textHeight) {
            // Example: textWidth 60, ellipsisWidth 12 and padding 5 need at least 82 wide;
            // textHeight 14 needs at least 15 + 28 = 43 high.
            this.width = Math.max(width, this.textWidth + this.ellipsisWidth + 2 * this.padding);
            this.height = Math.max(height, 3 * this.padding + 2 * this.textHeight);
            // Re-applies the anchor because centred, right or bottom offsets depend on the new
            // size.
            this.setAnchor(this.anchor);
            this.setPosition(this.x, this.y);
        }
        this.thumbWidth = width / 6;
    }

    /**
     * Caches the caption metrics in the given mode, using the default Font for mode 1 and a newly
     * built MenuStyle otherwise. It must run again whenever the caption changes.
     */
    private void setState(final int fontMode) {
        this.fontMode = fontMode;
        if (fontMode == 1) {
            this.font = GameCanvas.defaultFont();
            this.textWidth = this.font.stringWidth(this.text.toString());
            this.ellipsisWidth = this.font.stringWidth("...");
            this.dotWidth = this.font.stringWidth(".");
            this.textHeight = this.font.getHeight();
            return;
        }
        this.textRenderer = new MenuStyle(26, GameCanvas.getAccentImage(), -1);
        this.textWidth = this.textRenderer.stringWidth(this.text.toString());
        this.ellipsisWidth = this.textRenderer.stringWidth("...");
        this.dotWidth = this.textRenderer.stringWidth(".");
        this.textHeight = this.textRenderer.lineHeight();
    }

    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
        this.thumbX = this.x - this.width / 2 + this.padding + this.thumbWidth / 2;
    }

    /**
     * Only the HCENTER, RIGHT, VCENTER and BOTTOM bits move the box; LEFT and TOP leave the
     * offsets at 0. Example: width 100 with HCENTER gives offsetX -50.
     */
    public final void setAnchor(final int anchor) {
        this.offsetX = 0;
        this.offsetY = 0;
        if ((anchor & Graphics.HCENTER) != 0) {
            this.offsetX = -(this.width >> 1);
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            this.offsetX = -this.width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            this.offsetY = -(this.height >> 1);
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            this.offsetY = -this.height;
        }
        this.anchor = anchor;
    }

    /**
     * A non-null text replaces the caption and, in layout 1, triggers a fresh measurement. A null
     * text keeps the caption and only sets progress. Always returns false.
     */
    public final boolean update(final int progress, final String text) {
        if (text != null) {
            this.text.delete(0, this.text.length());
            this.text = new StringBuffer(text);
            if (this.state == 1) {
                this.setState(this.fontMode);
            }
        }
        this.progress = progress;
        return false;
    }

    /**
     * Layout 1 clears the box interior, draws the caption and dots on the first row, then draws
     * the bar one padding below the text.
     */
    public final void paint(final Graphics graphics) {
        switch (this.state) {
            case 1: {
                graphics.setColor(-1);
                graphics.fillRect(this.x + this.offsetX + 1, this.y + this.offsetY + 1, this.width - 1, this.height - 1);
                graphics.setFont(this.font);
                graphics.setColor(this.textColor);
                // Centres the caption together with the ellipsis width, so adding dots never
                // shifts the caption.
                final int textX = (this.width - this.textWidth - this.ellipsisWidth) / 2;
                this.drawText(graphics, this.text.toString(), this.x + this.offsetX + textX, this.y + this.offsetY + this.padding, 0, this.fontMode);
                final int dotsX = textX + this.textWidth;
                for (int i = 0; i < this.dotCount; ++i) {
                    this.drawText(graphics, ".", this.x + this.offsetX + dotsX + i * this.dotWidth, this.y + this.offsetY + this.padding, 0, this.fontMode);
                }
                final int barWidth = this.width - 2 * this.padding;
                // The bar row starts after the top padding, one text line and a second padding;
                // the bar is one text line tall.
                final int barY = this.y + this.offsetY + 2 * this.padding + this.textHeight;
                graphics.setColor(this.borderColor);
                graphics.drawRect(this.x + this.offsetX + this.padding, barY, barWidth, this.textHeight);
                if (this.type == 1) {
                    graphics.setColor(this.fillColor);
                    // The fill stays inside a 2-pixel inset. Example: barWidth 90 at progress 50
                    // gives 87 * 50 / 100 = 43 pixels.
                    graphics.fillRect(this.x + this.offsetX + this.padding + 2, barY + 2, (barWidth - 3) * this.progress / 100, this.textHeight - 3);
                    break;
                }
                graphics.setColor(this.fillColor);
                // The thumb is centred on thumbX and does not depend on progress.
                graphics.fillRect(this.thumbX - this.thumbWidth / 2, barY + 2, this.thumbWidth, this.textHeight - 3);
                break;
            }
            case 2: {
                final int imageX = this.width - ((Layer) null).getWidth() >> 1;
                final int imageY = this.height - ((Layer) null).getHeight() >> 1;
                ((Layer) null).setPosition(this.x + this.offsetX + imageX, this.y + this.offsetY + imageY);
                ((Sprite) null).paint(graphics);
                graphics.setColor(this.borderColor);
                graphics.drawRect(this.x + this.offsetX + imageX - 1, this.y + this.offsetY + imageY - 1, ((Layer) null).getWidth() + 1, ((Layer) null).getHeight() + 1);
                final int fillWidth = this.progress * ((Layer) null).getWidth() / 100;
                graphics.setColor(this.fillColor);
                graphics.fillRect(this.x + this.offsetX + imageX + fillWidth, this.y + this.offsetY + imageY, ((Layer) null).getWidth() - fillWidth, ((Layer) null).getHeight());
                this.drawText(graphics, this.text.toString(), ((Layer) null).getX() + (((Layer) null).getWidth() >> 1), ((Layer) null).getY() + (((Layer) null).getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER, 2);
                break;
            }
        }
    }

    /**
     * Mode 2 uses the renderer and mode 1 the Font; any other mode draws nothing.
     */
    private void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int fontMode) {
        if (fontMode == 2) {
            this.textRenderer.drawText(graphics, text, x, y, anchor);
            return;
        }
        if (fontMode == 1) {
            graphics.setFont(this.font);
            graphics.drawString(text, x, y, anchor);
        }
    }

    @Override
    public final void run() {
        // Animates the trailing dots until progress reaches 100
        while (this.progress < 100) {
            // Every 333 ms the count advances and wraps after 3; paint draws that many dots.
            if (System.currentTimeMillis() - this.lastDotTime > 333L) {
                ++this.dotCount;
                this.dotCount %= 4;
                this.lastDotTime = System.currentTimeMillis();
            }
        }
    }
}
