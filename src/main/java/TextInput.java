/*
 * Multi-tap text entry for a phone keypad and a touch screen. A digit key inserts a character, and
 * pressing the same key again cycles through that key's characters. keyPressed and keyReleased
 * edit the text buffer around a cursor index, refreshText rewraps the text into lines, and
 * updateCursor turns the index into a pixel position. update, called repeatedly, commits a held
 * key after 1.5 s and blinks the cursor, and the pointer handlers map grid touches to the same key
 * codes. paint draws the panel with the remaining count, the wrapped lines, the cursor and a 3x4
 * key grid. reset must run before painting, since it creates the buffer, the lines and the
 * counter.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextInput {
    private int x;
    private int y;
    private int width;
    private int height;
    public boolean active;
    /**
     * Letters shown on each grid key, indexed by digit.
     */
    private static StringBuffer[] letterKeys;
    /**
     * The same letters with the digit appended, so the last character of each entry is its digit;
     * entry 0 is a space followed by 0.
     */
    private static StringBuffer[] numericKeys;
    /**
     * The layout used for typing and for the preview; the static block sets it to numericKeys.
     */
    private static StringBuffer[] keyMap;
    public StringBuffer text;
    /**
     * Index of the character the cursor follows; -1 means the cursor is before the first
     * character.
     */
    private int cursor;
    private int bgColor;
    private int accentColor;
    private int textColor;
    /**
     * Most characters the text may hold; the counter and the panel sizing both use it.
     */
    private int maxLength;
    private Font font;
    private MenuStyle textRenderer;
    private int lineHeight;
    private int charWidth;
    /**
     * 1 draws and measures with the Font, 2 with the MenuStyle renderer.
     */
    private int renderMode;
    public static int padding;
    private int offsetY;
    private int offsetX;
    private int margin;
    private int alignFlags;
    private int contentWidth;
    private int contentHeight;
    private long lastKeyTime;
    /**
     * True from a key press until its release; update and keyReleased use it to tell a held key
     * from a tap.
     */
    private boolean keyPending;
    /**
     * Code of the last pressed key, reset to -1 once it is released or committed.
     */
    private int pendingKey;
    /**
     * Digit whose characters are being cycled, or -100 when no multi-tap is open. A press of the
     * same digit replaces the character at the cursor instead of inserting a new one.
     */
    private int pendingDigit;
    /**
     * Position, within keyMap[pendingDigit], of the character currently at the cursor.
     */
    private int letterIndex;
    private boolean cursorVisible;
    private long blinkTime;
    private int screenWidth;
    /**
     * Height of the text panel: four rows plus one per full screen row that maxLength characters
     * fill, capped to the screen.
     */
    public int panelHeight;

    /** The whole input's height, from the panel's top to the keypad's bottom. */
    public int textHeight;
    private int scrollOffset;
    /**
     * Top y of the text panel; setOrigin moves it.
     */
    private int panelTop;
    /**
     * While true, paint shows the current key's characters with the chosen one highlighted.
     */
    private boolean showPreview;
    private String previewText;
    private String counterText;
    /**
     * Wrapped rows from refreshText; updateCursor adds up their lengths to find the cursor's row.
     */
    private String[] lines;
    /**
     * First row drawn, chosen by updateCursor so the cursor's row stays within the visible rows.
     */
    private int firstLine;
    private StringBuffer hintText;
    private int visibleLines;
    private int cursorX;
    private int cursorY;
    private boolean modified;
    /**
     * Grid cell under the pointer, with -1 for none.
     */
    private int selRow;
    private int selCol;
    private int gridX;
    private int gridY;
    private static int keyWidth;
    private static int keyHeight;
    /**
     * Height of the bottom grid row, shorter than the other rows on small portrait screens.
     */
    private static int zeroKeyHeight;
    private static int gridWidth;
    public static int gridHeight;

    static {
        // Indexed by digit: entry 0 belongs to the 0 key and entry 1 holds punctuation.
        letterKeys = new StringBuffer[]{new StringBuffer(""), new StringBuffer(".,?!"), new StringBuffer("ABC"), new StringBuffer("DEF"), new StringBuffer("GHI"), new StringBuffer("JKL"), new StringBuffer("MNO"), new StringBuffer("PQRS"), new StringBuffer("TUV"), new StringBuffer("WXYZ")};
        numericKeys = new StringBuffer[]{new StringBuffer(" 0"), new StringBuffer(".,?!1"), new StringBuffer("ABC2"), new StringBuffer("DEF3"), new StringBuffer("GHI4"), new StringBuffer("JKL5"), new StringBuffer("MNO6"), new StringBuffer("PQRS7"), new StringBuffer("TUV8"), new StringBuffer("WXYZ9")};
        // Alternative layouts are built here but never used; the numeric layout is active
        final StringBuffer[] latinKeys = {new StringBuffer(" 0"), new StringBuffer(".,?!1"), new StringBuffer("ABC2"), new StringBuffer("DEF3"), new StringBuffer("GHI4"), new StringBuffer("JKL5"), new StringBuffer("MNO6"), new StringBuffer("PQRS7"), new StringBuffer("TUV8"), new StringBuffer("WXYZ9")};
        final StringBuffer[] cyrillicKeys = {new StringBuffer(" 0"), new StringBuffer(".,?!1"), new StringBuffer("АБВГ2"), new StringBuffer("ДЕЖЗ3"), new StringBuffer("ИЙКЛ4"), new StringBuffer("МНОП5"), new StringBuffer("РСТУ6"), new StringBuffer("ФХЦЧ7"), new StringBuffer("ШЩЪЫ8"), new StringBuffer("ЬЭЮЯ9")};
        TextInput.keyMap = TextInput.numericKeys;
    }

    /**
     * Sizes the panel and the key grid from the screen size and the renderer's metrics. The width
     * and height arguments set only the inactive box and its content width.
     */
    public TextInput(final int width, final int height, final int maxLength, final int renderMode) {
        this.bgColor = 14921544;
        this.accentColor = -65536;
        this.textColor = -16777216;
        this.selRow = -1;
        this.selCol = -1;
        this.width = width;
        this.height = height;
        this.maxLength = 6;
        this.renderMode = 2;
        this.textRenderer = new MenuStyle(26, GameCanvas.getAccentImage(), 0);
        this.lineHeight = this.textRenderer.lineHeight();
        this.charWidth = this.textRenderer.charWidth();
        // padding is static, so every TextInput shares this value.
        this.padding = 3;
        this.contentHeight = this.lineHeight + 2;
        // The content box fits maxLength characters plus padding, is at least 20 wide, and is no
        // wider than the box minus padding. Example: charWidth 8 gives min(48 + 6, width - 6).
        this.contentWidth = Math.min(Math.max(20, this.charWidth * this.maxLength) + 2 * this.padding, width - 2 * this.padding);
        this.margin = 3;
        this.screenWidth = GameCanvas.screenWidth;
        switch (this.renderMode) {
            case 1: {
                this.panelHeight = Math.min(GameCanvas.screenHeight - this.margin, this.lineHeight * (4 + this.maxLength / ((this.screenWidth - 12) / (this.charWidth / 2))));
                break;
            }
            case 2: {
                // Example: screen 240 and charWidth 12 fit 228 / 12 = 19 characters per row; 6 /
                // 19 = 0 extra rows, so the panel is four line heights, capped at the screen
                // height minus margin.
                this.panelHeight = Math.min(GameCanvas.screenHeight - this.margin, this.lineHeight * (4 + this.maxLength / ((this.screenWidth - 12) / this.charWidth)));
                break;
            }
        }
        // Keys are wide enough for the key-9 label plus 4 pixels and at least 2/9 of the screen,
        // so the three columns take at least two thirds of the width.
        TextInput.keyWidth = Math.max(this.textRenderer.stringWidth(TextInput.letterKeys[TextInput.letterKeys.length - 1].toString()) + 4, this.screenWidth * 2 / 9);
        // At least twice (lineHeight - 2) and at least an eighth of the screen height.
        TextInput.keyHeight = Math.max(this.textRenderer.lineHeight() - 2 << 1, GameCanvas.screenHeight / 8);
        // Landscape screens and portrait screens taller than 285 keep a full-height bottom row;
        // others shrink it to two thirds.
        if (GameCanvas.screenHeight < GameCanvas.screenWidth || GameCanvas.screenHeight > 285) {
            TextInput.zeroKeyHeight = TextInput.keyHeight;
        }
        else {
            TextInput.zeroKeyHeight = 2 * TextInput.keyHeight / 3;
        }
        TextInput.gridHeight = TextInput.keyHeight * 3 + TextInput.zeroKeyHeight;
        TextInput.gridWidth = TextInput.keyWidth * 3;
        if (GameCanvas.screenHeight < GameCanvas.screenWidth) {
            this.gridX = (this.screenWidth - TextInput.gridWidth) / 2;
            this.gridY = GameCanvas.screenHeight + 20 - TextInput.gridHeight >> 1;
        }
        else {
            this.gridX = (this.screenWidth - TextInput.gridWidth) / 2;
            // The shift binds looser than + and -, so the whole sum is halved. Example: height
            // 320, panel 80, grid 200 gives (320 + 40 - 200 + 80) >> 1 = 120.
            this.gridY = GameCanvas.screenHeight + 20 + 20 - TextInput.gridHeight + this.panelHeight >> 1;
        }
        this.scrollOffset = 0;
        // Centres the panel plus the grid vertically: (320 - 80 - 200) >> 1 = 20 with the numbers
        // above.
        this.panelTop = GameCanvas.screenHeight - this.panelHeight - TextInput.gridHeight >> 1;
        this.textHeight = this.gridY + TextInput.gridHeight - this.panelTop;
        // Two line heights are kept for the header. Example: panel 80 with lineHeight 16 leaves
        // (80 - 32) / 16 = 3 rows.
        this.visibleLines = (this.panelHeight - 2 * this.lineHeight) / this.lineHeight;
    }

    /**
     * Called repeatedly while active. After 1.5 s with no new key, a held 16 or 18 moves the
     * cursor a word and restarts the timer, so holding the key keeps repeating. A held digit is
     * committed as its final character through keyReleased. A key already released just closes the
     * multi-tap, so the next press of that digit inserts a new character.
     */
    public final void update() {
        if (!this.active) {
            return;
        }
        // pendingDigit alone keeps this timeout running after the key is released.
        if (this.pendingKey >= 0 || this.pendingDigit >= 0) {
            if (System.currentTimeMillis() - this.lastKeyTime > 1500L) {
                if (this.keyPending) {
                    switch (this.pendingKey) {
                        case 16: {
                            // Looks for a space from the character after next and stops just
                            // before it, or goes to the end when there is none. Example: "AB CD"
                            // with cursor 0 finds index 2, giving cursor 1.
                            final int index = this.text.toString().indexOf(32, this.cursor + 2);
                            if (index < 0) {
                                this.cursor = this.text.length() - 1;
                            }
                            else {
                                this.cursor = index - 1;
                            }
                            this.updateCursor();
                            this.lastKeyTime = System.currentTimeMillis();
                            break;
                        }
                        case 18: {
                            // Moves to just before the previous space, never below -1. Example:
                            // "AB CD" with cursor 4 finds index 2, giving cursor 1; with no space,
                            // -2 clamps to -1.
                            this.cursor = Math.max(-1, this.text.toString().lastIndexOf(32, this.cursor - 1) - 1);
                            this.updateCursor();
                            this.lastKeyTime = System.currentTimeMillis();
                            break;
                        }
                        default: {
                            if (this.pendingDigit >= 0) {
                                this.keyReleased(this.pendingDigit + 48);
                            }
                            this.pendingKey = -1;
                            break;
                        }
                    }
                }
                else {
                    this.pendingDigit = -100;
                    this.pendingKey = -1;
                }
                this.showPreview = false;
            }
        }
        // Toggles the cursor's visibility every 333 ms.
        if (System.currentTimeMillis() - this.blinkTime > 333L) {
            this.cursorVisible = !this.cursorVisible;
            this.blinkTime = System.currentTimeMillis();
        }
    }

    /**
     * When inactive, paint draws only the outline and the hint text. When active, it draws the
     * panel, the preview, the counter, the rows, the cursor, the key grid and the navigation
     * icons.
     */
    public final void paint(final Graphics graphics) {
        if (!this.active) {
            graphics.setColor(this.bgColor);
            graphics.drawRect(this.x, this.y, this.width, this.height);
            graphics.setColor(this.accentColor);
            this.drawText(graphics, this.hintText.toString(), this.x + this.offsetX + this.padding, this.y + this.offsetY + (this.contentHeight - this.lineHeight) / 2, Graphics.LEFT | Graphics.TOP, this.renderMode);
            graphics.setColor(-16777216);
            return;
        }
        final int separatorY = this.panelTop + 3 * this.lineHeight / 2;
        final int patchHeight = this.textRenderer.lineHeight() * 3 / 2;
        final int patchWidth = 6 * this.textRenderer.charWidth();
        // Fills two header patches, each six characters wide, at the left and right ends.
        graphics.setColor(14921544);
        graphics.fillRect(0, separatorY - patchHeight, patchWidth, patchHeight);
        graphics.fillRect(this.screenWidth - patchWidth, separatorY - patchHeight, patchWidth, patchHeight);
        // Screens smaller than 128x128 pixels get the whole panel filled and framed with a header
        // rule; larger screens fill and frame only the part below the header.
        if (GameCanvas.screenWidth * GameCanvas.screenHeight < 16384) {
            graphics.setColor(16508586);
            graphics.fillRect(0, this.panelTop, this.screenWidth, this.panelHeight);
            graphics.setColor(this.bgColor);
            graphics.drawRect(0, this.panelTop, this.screenWidth - 1, this.panelHeight - 1);
            graphics.drawLine(0, this.panelTop + 3 * this.lineHeight / 2, this.screenWidth - 1, this.panelTop + 3 * this.lineHeight / 2);
        }
        else {
            graphics.setColor(16508586);
            graphics.fillRect(0, this.panelTop + 3 * this.lineHeight / 2, this.screenWidth, this.panelHeight - 3 * this.lineHeight / 2);
            graphics.setColor(this.bgColor);
            graphics.drawRect(0, this.panelTop + 3 * this.lineHeight / 2, this.screenWidth - 1, this.panelHeight - 1 - 3 * this.lineHeight / 2);
        }
        if (this.showPreview) {
            final String shown;
            // Long key layouts are shown as a window around the selected letter
            if (this.measureText(this.previewText.toCharArray(), 0, this.previewText.length(), this.renderMode) > 2 * this.screenWidth / 5) {
                // Shows a window of screenWidth / (3 * charWidth) characters starting two before
                // the selected one, pulled back so it never runs past the end. Example: 10
                // characters, window 5 and letterIndex 8 give start min(6, 5) = 5, showing
                // characters 5..9.
                final int start = Math.max(0, Math.min(this.letterIndex - 2, this.previewText.length() - this.screenWidth / (3 * this.charWidth)));
                final int count = Math.min(this.previewText.length() - start, this.screenWidth / (3 * this.charWidth));
                shown = this.previewText.substring(start, count + start);
            }
            else {
                shown = this.previewText;
            }
            // Finds the selected character in the window by value, so when a character repeats,
            // the first copy is highlighted.
            final int index = shown.indexOf(this.previewText.charAt(this.letterIndex));
            // The highlight starts after the characters before the selected one and is one
            // character wide.
            final int highlightX = this.measureText(shown.toCharArray(), 0, index, this.renderMode);
            final int highlightWidth = this.measureText(shown.toCharArray(), index, 1, this.renderMode);
            graphics.setColor(16508586);
            graphics.fillRect(highlightX + 6, this.panelTop + this.lineHeight / 4, highlightWidth + 1, this.lineHeight);
            this.drawText(graphics, shown, 6, this.panelTop + this.lineHeight / 4, Graphics.LEFT | Graphics.TOP, this.renderMode);
        }
        // The remaining-count is right-aligned in the header.
        this.drawText(graphics, this.counterText, this.screenWidth - 6, this.panelTop + this.lineHeight / 4, Graphics.RIGHT | Graphics.TOP, this.renderMode);
        for (int i = this.firstLine; i < this.lines.length; ++i) {
            if (i >= this.visibleLines) {
                break;
            }
            // Rows sit at 5 + (7 + 4 * (i - firstLine)) / 4 line heights below panelTop, the same
            // row formula updateCursor uses for cursorY.
            this.drawText(graphics, this.lines[i], 6, this.panelTop + 5 + (7 + 4 * (i - this.firstLine)) * this.lineHeight / 4, Graphics.LEFT | Graphics.TOP, this.renderMode);
        }
        if (this.cursorVisible) {
            graphics.setColor(-16777216);
            graphics.drawLine(this.cursorX, this.cursorY + 4, this.cursorX, this.cursorY + this.lineHeight + 3);
        }
        // Resets the clip to the full screen before drawing the grid.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // j is the column and k the row, so cell runs 0..11. Cells 9 and 11 are blank. Cell 10 is
        // the 0 key, because (10 + 1) % 11 = 0. Other cells show digit cell + 1 and its letters.
        for (int j = 0; j < 3; ++j) {
            for (int k = 0; k < 4; ++k) {
                final int cell;
                if ((cell = k * 3 + j) != 9) {
                    if (cell == 11) {
                        continue;
                    }
                    final int keyX = this.gridX + j * TextInput.keyWidth;
                    final int keyY = this.gridY + k * TextInput.keyHeight;
                    if (cell == 10) {
                        graphics.setColor(14921544);
                        graphics.fillRect(keyX, keyY, TextInput.keyWidth, TextInput.zeroKeyHeight);
                        this.textRenderer.drawText(graphics, new StringBuffer().append("").append((cell + 1) % 11).toString(), keyX + TextInput.keyWidth / 2, keyY + 7, Graphics.TOP | Graphics.HCENTER);
                        graphics.setColor(13144356);
                        graphics.drawRect(keyX, keyY, TextInput.keyWidth, TextInput.zeroKeyHeight);
                        // Space symbol under the zero key
                        final int spaceX = keyX + (TextInput.keyWidth - 10) / 2;
                        final int spaceY = keyY + TextInput.zeroKeyHeight - 4;
                        graphics.drawLine(spaceX, spaceY, spaceX + 10, spaceY);
                        graphics.drawLine(spaceX, spaceY - 2, spaceX, spaceY);
                        graphics.drawLine(spaceX + 10, spaceY - 2, spaceX + 10, spaceY);
                    }
                    else {
                        graphics.setColor(14921544);
                        graphics.fillRect(keyX, keyY, TextInput.keyWidth, TextInput.keyHeight);
                        graphics.setColor(13144356);
                        graphics.drawRect(keyX, keyY, TextInput.keyWidth, TextInput.keyHeight);
                        this.textRenderer.drawText(graphics, new StringBuffer().append("").append((cell + 1) % 11).toString(), keyX + TextInput.keyWidth / 2, keyY + 7, Graphics.TOP | Graphics.HCENTER);
                        this.textRenderer.drawText(graphics, TextInput.letterKeys[(cell + 1) % 11].toString(), keyX + TextInput.keyWidth / 2, keyY + TextInput.keyHeight - this.textRenderer.lineHeight() - 7, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
        }
        // The right icon uses frame 4 when there is text and frame 2 when there is none; the left
        // icon, frame 0, appears only when there is text.
        final int rightFrame;
        if (this.text.length() > 0) {
            rightFrame = 4;
        }
        else {
            rightFrame = 2;
        }
        if (this.text.length() > 0) {
            GameCanvas.navSprite.setFrame(0);
            GameCanvas.navSprite.setPosition(1, GameCanvas.screenHeight - GameCanvas.navSprite.getHeight() - 1);
            GameCanvas.navSprite.paint(graphics);
        }
        GameCanvas.navSprite.setFrame(rightFrame);
        GameCanvas.navSprite.setPosition(GameCanvas.screenWidth - GameCanvas.navSprite.getWidth() - 1, GameCanvas.screenHeight - GameCanvas.navSprite.getHeight() - 1);
        GameCanvas.navSprite.paint(graphics);
    }

    /**
     * Digit codes 48..57 run multi-tap. A new digit inserts its first character after the cursor,
     * or overwrites when the text is full. The same digit again replaces the character at the
     * cursor with the next one, wrapping around, so three presses of 2 give A, then B, then C in
     * one place. Code 18 moves the cursor back one, 16 moves it forward one, and 20 or 35 removes
     * the character the cursor follows. Any non-digit key closes the multi-tap.
     */
    public final void keyPressed(final int key) {
        this.pendingKey = key;
        this.showPreview = true;
        this.keyPending = true;
        this.lastKeyTime = System.currentTimeMillis();
        final int digit = key - 48;
        if (digit >= 0 && digit <= 9) {
            if (this.pendingDigit == digit) {
                // Same key again: cycle through its letters
                this.letterIndex = (this.letterIndex + 1) % TextInput.keyMap[this.pendingDigit].length();
                if (this.cursor < 0) {
                    this.cursor = 0;
                }
                this.text.setCharAt(this.cursor, this.getKeyChar(this.pendingDigit, this.letterIndex));
            }
            else {
                this.pendingDigit = digit;
                this.letterIndex = 0;
                // When the text is full, the character at the cursor is overwritten, or the first
                // character when the cursor is before the text.
                if (this.text.length() < this.maxLength) {
                    ++this.cursor;
                    this.text.insert(this.cursor, this.getKeyChar(this.pendingDigit, this.letterIndex));
                }
                else if (this.cursor >= 0) {
                    this.text.setCharAt(this.cursor, this.getKeyChar(this.pendingDigit, this.letterIndex));
                }
                else if (this.cursor == -1) {
                    this.text.setCharAt(0, this.getKeyChar(this.pendingDigit, this.letterIndex));
                }
            }
            this.refreshText();
            return;
        }
        switch (key) {
            case 18: {
                this.cursor = Math.max(-1, this.cursor - 1);
                this.updateCursor();
                break;
            }
            case 16: {
                this.cursor = Math.min(this.text.length() - 1, this.cursor + 1);
                this.updateCursor();
                break;
            }
            case 35:
            case 20: {
                if (this.cursor >= 0 && this.cursor < this.text.length()) {
                    // Removes the character the cursor follows and steps the cursor back, so it
                    // works as backspace.
                    this.text.deleteCharAt(this.cursor);
                    --this.cursor;
                    this.refreshText();
                    break;
                }
                break;
            }
        }
        // -100 closes the multi-tap, so the next digit starts a new character.
        this.pendingDigit = -100;
        this.showPreview = false;
    }

    public final void keyReleased(final int key) {
        int digit = key - 48;
        // A key held longer than 1.5 s enters its last character (the digit)
        if (this.keyPending && System.currentTimeMillis() - this.lastKeyTime > 1500L) {
            if (digit >= 0 && digit <= 9) {
                // The last character of each numericKeys entry is the digit itself, so key 2 gives
                // '2'.
                final char keyChar = this.getKeyChar(this.pendingDigit, TextInput.keyMap[this.pendingDigit].length() - 1);
                // When the held digit is the open multi-tap, the character it inserted is replaced
                // with the digit.
                if (this.pendingDigit == digit && this.cursor >= 0) {
                    this.text.setCharAt(this.cursor, keyChar);
                }
                else if (this.cursor >= 0) {
                    if (this.text.length() < this.maxLength) {
                        ++this.cursor;
                    }
                    this.text.setCharAt(this.cursor, keyChar);
                }
                this.pendingDigit = -100;
                this.showPreview = false;
                this.refreshText();
            }
            else if (key == 20 || key == 35) {
                // Holding delete leaves only the last character, so "ABC" becomes "C", and the
                // cursor goes to 0 (to -1 when there was no text).
                this.text.delete(0, Math.max(0, this.text.length() - 1));
                this.cursor = this.text.length() - 1;
                this.refreshText();
            }
        }
        // Every release ends the hold, so update no longer treats the key as held.
        this.keyPending = false;
        this.pendingKey = -1;
    }

    /**
     * index must be within keyMap[digit]; the modulo in keyPressed keeps letterIndex there.
     */
    private char getKeyChar(final int digit, final int index) {
        return TextInput.keyMap[digit].charAt(index);
    }

    /**
     * Mode 2 asks the renderer for the width of the range offset..offset + length, mode 1 asks the
     * Font for the width of those chars, and any other mode returns -1.
     */
    private int measureText(final char[] chars, final int offset, final int length, final int mode) {
        switch (mode) {
            case 2: {
                return this.textRenderer.measureRange(offset, offset + length);
            }
            case 1: {
                return this.font.charsWidth(chars, offset, length);
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Moves the panel top to y, sets the box's x to 0 and repositions the cursor.
     */
    public final void setOrigin(final int x, final int y) {
        this.x = 0;
        this.y = y;
        this.panelTop = y;
        this.updateCursor();
    }

    /**
     * Recomputes the content box and places it in the new size by alignFlags. Horizontally, 0x4,
     * 0x1 and 0x8 give padding, centred, or right minus padding, checked in that order;
     * vertically, 0x10, 0x2 and 0x40 work the same way. Example: width 100, contentWidth 54 and
     * 0x1 give offsetX 23.
     */
    public final void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
        this.contentWidth = Math.min(Math.max(20, this.charWidth * this.maxLength) + 2 * this.padding, width - 2 * this.padding);
        if ((this.alignFlags & 0x4) != 0x0) {
            this.offsetX = this.padding;
        }
        else if ((this.alignFlags & 0x1) != 0x0) {
            this.offsetX = this.width - this.contentWidth >> 1;
        }
        else if ((this.alignFlags & 0x8) != 0x0) {
            this.offsetX = this.width - this.contentWidth - this.padding;
        }
        if ((this.alignFlags & 0x10) != 0x0) {
            this.offsetY = this.padding;
            return;
        }
        if ((this.alignFlags & 0x2) != 0x0) {
            this.offsetY = this.height - this.contentHeight >> 1;
            return;
        }
        if ((this.alignFlags & 0x40) != 0x0) {
            this.offsetY = this.height - this.contentHeight - this.padding;
        }
    }

    /**
     * Mode 2 uses the renderer; every other mode draws with the Font, with y moved down by the
     * font's descent.
     */
    private void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int mode) {
        if (mode == 2) {
            this.textRenderer.drawText(graphics, text, x, y, anchor);
            return;
        }
        graphics.setColor(this.textColor);
        graphics.setFont(this.font);
        graphics.drawString(text, x, y + this.font.getHeight() - this.font.getBaselinePosition(), anchor);
    }

    /**
     * Rebuilds the "remaining:max" counter, so 2 of 6 used gives "4:6". It rewraps the text to the
     * screen width minus 12, a 6-pixel margin on each side matching x 6 in paint, then refreshes
     * the preview characters and the cursor. Call it after every text change.
     */
    private void refreshText() {
        this.counterText = new StringBuffer().append(this.maxLength - this.text.length()).append(":").append(this.maxLength).toString();
        this.lines = null;
        switch (this.renderMode) {
            case 2: {
                this.lines = ScrollableList.wrapText(this.text.toString(), this.screenWidth - 12, this.textRenderer);
                break;
            }
            case 1: {
                this.lines = ScrollableList.wrapText(this.text.toString(), this.screenWidth - 12, this.font);
                break;
            }
        }
        if (this.pendingDigit >= 0) {
            this.previewText = TextInput.keyMap[this.pendingDigit].toString();
        }
        this.updateCursor();
    }

    /**
     * Walks the rows, adding up their lengths, until it reaches the row holding the cursor index,
     * then measures that row's first column + 1 characters, so the cursor sits after its
     * character. Example: rows "AB" and "CD" with cursor 2 give the second row and the width of
     * "C". Cursor -1 measures nothing and gets x 6.
     */
    private void updateCursor() {
        int start = 0;
        this.cursorX = 0;
        this.cursorY = 0;
        int descent = 0;
        if (this.renderMode == 1 && this.font != null) {
            descent = this.font.getHeight() - this.font.getBaselinePosition();
        }
        for (int i = 0; i < this.lines.length; ++i) {
            if (start + this.lines[i].length() > this.cursor) {
                final int column = this.cursor - start;
                // A newline at that column puts the cursor at the start of the next row.
                if (column > 0 && this.lines[i].length() > column && this.lines[i].charAt(column) == '\n') {
                    this.cursorX = 6 + ((this.renderMode == 2) ? 1 : 0);
                    ++i;
                }
                else {
                    this.cursorX = 6 + this.measureText(this.lines[i].toCharArray(), 0, Math.min(column + 1, this.lines[i].length()), this.renderMode) + ((this.renderMode == 2) ? 1 : 0);
                }
                // Scrolls just far enough that the cursor's row is the last visible one.
                this.firstLine = Math.max(0, i - this.visibleLines + 1);
                this.cursorY = this.panelTop + (7 + (i - this.firstLine << 2)) * this.lineHeight / 4 + (this.contentHeight - this.lineHeight) / 2 + descent;
                return;
            }
            start += this.lines[i].length();
        }
    }

    /**
     * Starts a new, empty, active entry; it must run before paint, which reads lines, counterText
     * and hintText.
     */
    public final void reset() {
        this.pendingDigit = -100;
        this.letterIndex = -1;
        this.text = new StringBuffer("");
        this.cursor = -1;
        this.keyPending = false;
        this.active = true;
        this.showPreview = false;
        this.counterText = new StringBuffer().append(this.maxLength).append("/").append(this.maxLength).toString();
        this.hintText = new StringBuffer("");
        this.modified = false;
        this.refreshText();
    }

    /**
     * Touches inside the grid become key codes by cell = row * 3 + col. Cells 0..8 give codes
     * 49..57, cell 10 gives 48, and the blank cells 9 and 11 do nothing. Example: row 1, column 2
     * is cell 5, code 54, the key labelled 6.
     */
    public final void pointerPressed(final int x, final int y) {
        if (x < this.gridX || x > this.gridX + TextInput.gridWidth - 1 || y < this.gridY || y > this.gridY + TextInput.gridHeight - 1) {
            return;
        }
        this.selCol = (x - this.gridX) / TextInput.keyWidth;
        this.selRow = (y - this.gridY) / TextInput.keyHeight;
        switch (this.selRow * 3 + this.selCol) {
            case 10: {
                this.keyPressed(48);
            }
            case 9:
            case 11: {
                break;
            }
            default: {
                this.keyPressed(49 + this.selRow * 3 + this.selCol);
                break;
            }
        }
    }

    /**
     * A drag moves the key highlight to the key under the pointer, or clears it outside the grid.
     * The key itself is handed on by the press and the release.
     */
    public final void pointerDragged(final int x, final int y) {
        if (x < this.gridX || x > this.gridX + TextInput.gridWidth - 1 || y < this.gridY || y > this.gridY + TextInput.gridHeight - 1) {
            this.selCol = (this.selRow = -1);
            return;
        }
        this.selCol = (x - this.gridX) / TextInput.keyWidth;
        this.selRow = (y - this.gridY) / TextInput.keyHeight;
    }

    /**
     * Clears the highlight, then releases whichever key lies under the pointer at release time,
     * mapped the same way as in pointerPressed.
     */
    public final void pointerReleased(final int x, final int y) {
        this.selCol = (this.selRow = -1);
        if (x < this.gridX || x > this.gridX + TextInput.gridWidth - 1 || y < this.gridY || y > this.gridY + TextInput.gridHeight - 1) {
            return;
        }
        final int col = (x - this.gridX) / TextInput.keyWidth;
        final int row = (y - this.gridY) / TextInput.keyHeight;
        switch (row * 3 + col) {
            case 10: {
                this.keyReleased(48);
            }
            case 9:
            case 11: {
                break;
            }
            default: {
                this.keyReleased(49 + row * 3 + col);
                break;
            }
        }
    }
}
