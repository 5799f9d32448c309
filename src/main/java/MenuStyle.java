import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Bitmap font. The font image holds the characters 32 to 127 in code order, one frame each. The
 * accent strip holds the current language's special letters, in the slots that
 * GameCanvas.getGlyphIndex gives. Every glyph has the same advance, the frame width plus spacing.
 */
public final class MenuStyle {

    private Sprite glyphs;

    private Sprite accents;

    public int spacing;

    public MenuStyle(int fontImage, int accentImage, int spacing) {
        glyphs = GameCanvas.loadSprite(fontImage);
        // With one image for both, there is no accent strip, so letters from
        // GameCanvas.getGlyphIndex fall back to their ASCII frame, or to '?' outside 32 to 127.
        accents = accentImage == fontImage ? null : GameCanvas.loadSprite(accentImage);
        this.spacing = spacing;
    }

    /** Glyph width without the spacing. */
    public int getCharWidth() {
        return glyphs.getWidth();
    }

    /** Advance of one character. */
    public int charWidth() {
        return getCharWidth() + spacing;
    }

    public int lineHeight() {
        return glyphs.getHeight();
    }

    public int stringWidth(String s) {
        return measureRange(0, s.length());
    }

    /** Width of the characters from index start up to end; all glyphs have the same advance. */
    public int measureRange(int start, int end) {
        return (end - start) * charWidth();
    }

    /** Draws one line. The anchor takes Graphics' LEFT, HCENTER, RIGHT, TOP, VCENTER, BOTTOM. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        // The anchor is a bit mask, and HCENTER wins over RIGHT when both bits are set. Without
        // either, x is the left edge.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight();
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int slot = GameCanvas.getGlyphIndex(c);
            Sprite sprite = glyphs;
            // A slot of 0 or more picks the accent strip, but only when a strip exists.
            if (slot >= 0 && accents != null) {
                sprite = accents;
            } else if (c >= 32 && c < 128) {
                slot = c - 32;
            } else {
                // Any other character draws as '?', frame 31.
                slot = '?' - 32;
            }
            sprite.setFrame(slot);
            // Fixed advance: the character at index 3 with a 6-pixel width and spacing 2 starts at
            // x + 24.
            sprite.setPosition(x + i * charWidth(), y);
            sprite.paint(g);
        }
    }

    /** Draws text that may hold several lines, one lineHeight apart. */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        int start = 0;
        int end;
        while ((end = s.indexOf('\n', start)) >= 0) {
            drawString(g, s.substring(start, end), x, y, anchor);
            y += lineHeight();
            start = end + 1;
        }
        // The text after the last '\n' is always drawn, so text without '\n' is one line and a
        // trailing '\n' leaves an empty last line.
        drawString(g, s.substring(start), x, y, anchor);
    }
}
