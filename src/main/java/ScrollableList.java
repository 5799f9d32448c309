import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * <p>
 * A scrollable menu component. This list supports two different layout modes: text, for free text
 * that spans multiple lines, and item list, where the user selects one of several items. When the content
 * exceeds the available height, scroll arrows and a scrollbar are displayed to the right of the content.
 * </p>
 */
public final class ScrollableList {


    /**
    * Color for the scrollbar line and thumb
    */
    private int lineColor = 0xD3AB3C;

    /**
     * Layout mode: item list
     */
    private static final int ITEM_LIST = 2;
    /**
     * Layout mode: text
     */
    private static final int TEXT = 3;
    /**
     * X position of the list
     */
    private int originX;
    /**
     * Y position of the list
     */
    private int originY;
    /**
     * Layout mode: item menu or free text
     */
    private int layoutMode;
    /**
     * Content (items) X coordinate, also used for pointer hits on the content area
     */
    private int contentX;
    /**
     * Content (items) Y coordinate
     */
    private int contentY;
    /**
     * Reset to 0 together with the list; not read otherwise
     */
    private int selectionChanged;
    /**
     * Vertical scroll offset of the content (0 or negative)
     */
    public int scrollY;
    /**
     * Menu width
     */
    private int width;
    /**
     * Menu height
     */
    private int height;
    /**
     * Content item(s) width
     */
    private int itemWidth;
    /**
     * Visible content height
     */
    private int viewHeight;
    /**
     * Total content height
     */
    private int contentHeight;
    /**
     * Currently selected item index [ITEM LIST only]
     */
    private int selectedIndex;
    /**
     * Space between the header and the content
     */
    private int gap;
    /**
     * Centering offset, to center the content vertically when there is no scrolling
     */
    private int centerOffset;
    /**
     * Item(s)/content
     */
    private MenuOption[] items;
    /**
     * Header for the menu
     */
    private MenuOption header;
    /**
     * Flag to indicate if the currently selected item must be highlighted (false in text mode)
     */
    private boolean highlightSelection;
    /**
     * Flag to indicate that the list is currently scrollable, if false, no scrolling controls are shown
     */
    private boolean scrollable;
    /**
     * Flag to indicate that the list has reached the end of its scrolling range
     */
    private boolean atLimit;
    /**
     * Up arrow sprite for scrolling
     */
    private Sprite upArrow;
    /**
     * Down arrow sprite for scrolling
     */
    private Sprite downArrow;
    /**
     * Scrollbar thumb (draggable scrolling control) width
     */
    private int thumbWidth;
    /**
     * Scrollbar thumb height
     */
    private int thumbHeight;
    /**
     * Scrollbar thumb X-axis coordinate
     */
    private int thumbX;
    /**
     * Scrollbar thumb Y-axis coordinate
     */
    private int thumbY;
    /**
     * Offset to draw the thumb at when it is being dragged with the pointer
     */
    private int dragOffset;
    /**
     * Item size measured when setting the items and when painting the selection
     */
    private int maxItemWidth;
    /**
     * Flag to indicate if menu is focused or not
     */
    private boolean focused;
    /**
     * Last pointer Y to handle drag scrollbar movement as the pointer drag events do not provide relative movement values
     */
    private int lastPointerY;




    /**
     * Creates a new, empty item list or free text component
     * @param w Width of the menu
     * @param h Height of the menu
     */
    public ScrollableList(int w, int h) {
        width = w;
        height = h;
        selectionChanged = 0;
        scrollY = 0;
        contentX = contentY = dragOffset = 0;
        selectedIndex = 0;
        highlightSelection = true;
        scrollable = false;
        atLimit = false;

        // Load scrollbar arrow sprites
        upArrow = GameCanvas.loadSprite(127);
        downArrow = GameCanvas.loadSprite(127);
        // Items leave room for an arrow column plus a 3 px margin. setSize repeats this from the
        // down arrow.
        itemWidth = width - 3 - upArrow.getWidth();
        viewHeight = height;
        focused = false;
    }


    /**
     * Creates an item list menu
     *
     * @param items Menu item labels
     * @param headerText Header text, may be null
     * @param headerWrapWidth Not used
     * @param font Text label font to use
     * @param style Fonts to use with text labels
     * @param itemAlign Not used
     */
    public final void setItems(String[] items, String headerText, int headerWrapWidth, Font font,
            MenuStyle style, int itemAlign) {
        selectedIndex = 0;

        // Set the header
        if(headerText != null) {
            setHeaderText(headerText, 1, font, style, 65);
        }
        // Menuize the options
        MenuOption[] mo = new MenuOption[items.length];
        TextMenuItem[] mi = new TextMenuItem[items.length];
        for (int i = 0; i < mo.length; i++) {
            mi[i] = new TextMenuItem(items[i], 1, font, style, 100);
            mi[i].setAlignment(65);
            mo[i] = new MenuOption(itemWidth, new MenuItem[]{mi[i]});
        }

        // The widths must be measured after setItemList. mi[0] requires at least one item.
        setItemList(mo, ITEM_LIST);

        // Remember the width of the widest item
        maxItemWidth = mi[0].getWidth();
        for (int i = 0; i < mi.length; i++) {
            if(maxItemWidth < mi[i].getWidth()) {
                maxItemWidth = mi[i].getWidth();
            }
        }
    }


    /**
     * Sets the content of this component (free text) and its header at the same time
     *
     * @param text Content of the item
     * @param headerText Header content, may be null
     * @param headerWrapWidth Wrap width for both the header and the text
     * @param font Font for the header and text
     * @param style Menu style containing the fonts for the header/item labels
     * @param itemAlign Alignment of the text item
     */
    public final void setHeaderAndText(String text, String headerText, int headerWrapWidth, Font font,
            MenuStyle style, int itemAlign) {
        selectedIndex = 0;

        // If there is a header, use it; otherwise it is reset
        if(headerText != null) {
            setHeaderText(headerText, headerWrapWidth, font, style, 65);
        } else {
            setHeader(null);
        }

        TextMenuItem mi = new TextMenuItem(text, headerWrapWidth, font, style, 100);

        mi.setAlignment(itemAlign);

        setItemList(new MenuOption[] {new MenuOption(itemWidth, new MenuItem[]{mi})}, TEXT);
    }


    /**
     * Sets the content of this component.
     *
     * @param items Items to display
     * @param layoutMode Item list or text mode
     */
    public final void setItemList(MenuOption[] items, int layoutMode) {
        this.layoutMode = layoutMode;
        this.items = items;

        // Set up item's list pointer to this list component
        for (int i = 0; i < this.items.length; i++) {
            // Each option keeps a back-reference to the list that owns it.
            this.items[i].list = this;
        }

        // Reset scrolling position and selected index before the layout reads them
        selectionChanged = 0;
        this.scrollY = this.dragOffset = this.selectedIndex = 0;

        // Recalculate sizes for the new content
        setSize(width, height);

        // If text, the selected item is irrelevant, and so is drawing it
        if(layoutMode == TEXT) {
            highlightSelection = false;
        } else {
            highlightSelection = true;
        }

        // The list is already at its limit only when nothing can scroll.
        atLimit = !scrollable;

        // Recenter in case the menu has changed from scrollable to non-scrollable
        // or viceversa
        recalcCentering(2);
    }


    /**
     * Sets the header text, regardless of whether there is a header already (will overwrite it)
     * @param text Header text
     * @param wrapWidth Wrap width of the header text
     * @param font Header font
     * @param menuStyle Menu style for the header label
     * @param alignment Not used
     */
    private void setHeaderText(String text, int wrapWidth, Font font, MenuStyle menuStyle, int alignment) {
        TextMenuItem headerItem = new TextMenuItem(text, wrapWidth, font, menuStyle, 100);

        headerItem.setAlignment(65);

        setHeader(new MenuOption(width, new MenuItem[]{headerItem}));
    }


    /**
     * Sets the header item for this menu. If null, the menu will have no header
     * @param option Header item or null
     */
    public final void setHeader(MenuOption option) {
        header = option;

        // Re-set position and size
        setSize(width, height);
    }


    /**
     * Marks this ScrollableList as focused; the argument is ignored.
     * @param focus Ignored
     */
    public final void setFocused(boolean focus) {
        // The argument is ignored, so this can only turn focus on.
        focused = true;
    }

    /**
     * Gets the X coordinate as set by the position setting method
     */
    public final int getX() {
        return originX;
    }


    /**
     * Gets the Y coordinate as set by the position setting method
     */
    public final int getY() {
        return originY;
    }



    /**
     * Gets the scrollable content X coordinate
     */
    public final int getContentX() {
        return contentX;
    }


    /**
     * Gets the scrollable content Y coordinate
     */
    public final int getContentY() {
        return contentY;
    }


    /**
     * Gets the width as set by the size setting method
     */
    public final int getWidth() {
        return width;
    }


    /**
     * Gets the height as set by the size setting method
     */
    public final int getHeight() {
        return height;
    }


    /**
     * Gets the width available for the items/content in this list
     */
    public final int getItemWidth() {
        return itemWidth;
    }


    /**
     * Gets the visible content height; this is the menu's height minus the header
     * area
     */
    public final int getViewHeight() {
        return viewHeight;
    }


    /**
     * Get item by index
     * @param index Item index
     */
    public final MenuOption getItem(int index) {
        return items[index];
    }


    /**
     * Gets a reference to the header item if there is one
     * @return The header item if there is one, null otherwise
     */
    public final MenuOption getHeader() {
        return header;
    }


    /**
     * Gets a reference to the item array
     */
    public final MenuOption[] getItems() {
        return items;
    }


    /**
     * Gets the index of the currently selected item
     */
    public final int getSelectedIndex() {
        return selectedIndex;
    }


    /**
     * Recomputes the vertical centering offset (0 when the content is scrollable) and re-positions
     * the menu. The argument is ignored.
     */
    public final void recalcCentering(int alignment) {
        if(contentHeight > viewHeight) {
            centerOffset = 0;
        } else {
            // Half of the unused viewport height centers short content. For example, a view of 100
            // and content of 60 give 20. It is 0 whenever the content scrolls.
            centerOffset = ((viewHeight - contentHeight) >> 1);
        }
        // After recalculating centering, re-position menu
        setPosition(originX, originY);
    }


    /**
     * Re-sizes the menu to the specified width and height; non-positive values keep the current size.
     * @param width New width
     * @param height New height
     */
    public final void setSize(int width, int height) {
        // Non-positive values keep the current size; setGap passes -1 to recompute without
        // resizing.
        if(width > 0) this.width = width;
        if(height > 0) this.height = height;

        // Item width leaves room for the scroll arrows
        itemWidth = this.width - 3 - downArrow.getWidth();

        viewHeight = this.height;

        contentHeight = 0;

        // If there is a header, adjust for it (its height + gap)
        if(header != null) {
            // The header takes its own height plus the gap plus the same 4 px spacing used between
            // items.
            contentHeight += (header.getHeight() + gap + 4);
        }
        // Adjust viewport height as soon as header height is set
        viewHeight = this.height - contentHeight;

        // Update content height
        contentHeight = 0;
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                contentHeight += (items[i].getHeight() + 4);
            }
        }
        // Adjust for last item not adding the last gap
        contentHeight -= 4;

        // If the content is larger than the viewport, it is "scrollable"; this parameter, in turn, is used in the
        // draw method to show/not show the scroll controls
        scrollable = contentHeight > viewHeight;
        // Non-scrollable content counts as permanently at its limit.
        atLimit = !scrollable;

        // After all of the size changes, place menu in its assigned position
        setPosition(originX, originY);
    }


    /**
     * Sets the scroll list's position on the canvas and lays out the header, items and scrollbar.
     * @param x X coordinate
     * @param y Y coordinate
     */
    public final void setPosition(int x, int y) {
        originX = x;
        originY = y;

        int itemY = originY;

        if(header != null) {
            header.setPosition(originX, itemY);
            itemY += (header.getHeight() + gap + 4);
        }

        // When scrollable, the content sits 3 px from the left edge. Otherwise it moves right by
        // half of (arrow width + 3) to center it in the space the scrollbar would use. For
        // example, a 12 px arrow gives (12+3)/2 = 7.
        contentX = originX + (scrollable? 3 : (upArrow.getWidth() + 3) / 2);
        contentY = itemY;
        if(items != null) {
            for (int i = 0; i < this.items.length; i++) {
                // centerOffset only shifts the drawn items. contentY stays at the top of the
                // viewport, so hit tests and scroll limits do not include it.
                items[i].setPosition(contentX, itemY + centerOffset);
                itemY += (items[i].getHeight() + 4);
            }
        }

        if(scrollable) {
            // Position the scrollbar and calculate its thumb's height and position
            upArrow.setPosition(originX + itemWidth + 3, contentY);
            downArrow.setPosition(originX + itemWidth + 3, contentY + viewHeight - downArrow.getHeight());


            // Calculate the thumb height considering scrollable length and viewable length
            int l = downArrow.getY() - (upArrow.getY() + upArrow.getHeight());
            // Thumb height is the track length scaled by the visible share of the content, with a
            // floor of 10 pixels. For example, a 100 px track with 400 px of content gives
            // 100*100/400 = 25.
            thumbHeight = Math.max(10, l * l / contentHeight);

            // Calculate the thumb X-axis coordinate, centered on the arrows
            thumbWidth = (2 * upArrow.getWidth()) / 3;
            thumbX = upArrow.getX() + (((upArrow.getWidth() - thumbWidth)) / 2);

            // Calculate thumb Y-axis coordinate
            // If in TEXT mode, the calculation will be different since there aren't selectable items
            if(layoutMode == TEXT) {
                // In text mode the thumb follows the scroll offset over the free track length. For
                // example, scrollY -150, track 100, thumb 25, content 400 and view 100 give
                // 150*75/300 = 37.
                thumbY = (Math.abs(scrollY)* (l - thumbHeight)) / (contentHeight - viewHeight);
            } else {
                // In item mode the thumb follows the selected item's distance from the first item,
                // not the scroll offset. It divides by the Y span between the first and last
                // items.
                thumbY = ((items[selectedIndex].getY() - items[0].getY()) * (l - thumbHeight)) / (items[items.length - 1].getY() - items[0].getY());
            }
            // The values above are relative to the track, so the thumb is moved below the up
            // arrow.
            thumbY += upArrow.getY() + upArrow.getHeight();
        }

    }


    /**
     * Sets the selected item index
     * @param index Item index; values past the end select the first item
     */
    public final void selectItem(int index) {
        if(index == selectedIndex) {
            return;
        }
        if(index >= items.length) {
            index = 0;
        }
        selectedIndex = index;
        // If current item is next to reach the bottom half, scroll down to show rest of lower item
        if(contentHeight > viewHeight && scrollY + items[selectedIndex].getY() + items[selectedIndex].getHeight()/2 - contentY > viewHeight/2) {
            scrollDown(scrollY + items[selectedIndex].getY() - contentY + (items[selectedIndex].getHeight() - viewHeight)/2);
        }
    }


    /**
     * Sets the space between (optional) header and item list
     * @param gap Gap between the header and item list
     */
    public final void setGap(int gap) {
        this.gap = gap;
        // Re-set size, as this might affect the previous viewport size
        setSize(-1, -1);
    }


    /**
     * Selects the next item in item list mode, or scrolls the text down in text mode.
     */
    private void selectNext() {
        switch(layoutMode) {
            default:
            case ITEM_LIST:
                if(selectedIndex < items.length - 1) {
                    // Advance selection
                    selectedIndex++;
                    // This uses the same rule as selectItem: keep the selected item centered once
                    // it passes the middle of the view.
                    if(contentHeight > viewHeight && scrollY + items[selectedIndex].getY() + items[selectedIndex].getHeight()/2 - contentY > viewHeight/2) {
                        scrollDown(scrollY + items[selectedIndex].getY() - contentY + (items[selectedIndex].getHeight() - viewHeight)/2);
                    }
                }
                break;

            case TEXT:
                // The text scrolls only while it is not already at the bottom. Each step moves 3/4
                // of a view, so a quarter of the previous page stays visible.
                if(scrollY > viewHeight - contentHeight) {
                    scrollDown(3 * viewHeight / 4);
                }
                break;
        }
    }


    /**
     * Scrolls the content down by the given amount, clamping at the end of the content.
     */
    private void scrollDown(int increase) {
        // scrollY grows more negative as the content moves up.
        scrollY -= increase;
        switch(layoutMode) {
            default:
            case ITEM_LIST:
                // Once the last item's bottom is inside the viewport, the offset is pinned to the
                // full range, -(contentHeight - viewHeight).
                if (items[items.length - 1].getY() + items[items.length - 1].getHeight() <= contentY + viewHeight - scrollY) {
                    scrollY = -(contentHeight - viewHeight);
                    // If selected item IS last, certainly at limit; if not nothing to do
                    if(selectedIndex == items.length - 1) {
                        atLimit = true;
                    }
                }
                break;
            case TEXT:
                // Stay in the last finished line of text
                if(scrollY <= viewHeight - contentHeight) {
                    scrollY = -(contentHeight - viewHeight);
                    atLimit = true;
                }
                break;
        }
    }


    /**
     * Selects the previous item in item list mode, or scrolls the text up in text mode.
     */
    private void selectPrevious() {
        switch(layoutMode) {
            default:
            case ITEM_LIST:
                if(selectedIndex > 0) {
                    // Move selection back
                    selectedIndex--;
                    // If reaching the top half, scroll up to show rest of upper item
                    if(contentHeight > viewHeight && scrollY + items[selectedIndex].getY() + items[selectedIndex].getHeight()/2 - contentY < viewHeight/2) {
                        // The computed shift is negative here, so its magnitude is passed to
                        // scrollUp.
                        scrollUp(Math.abs(scrollY + items[selectedIndex].getY() - contentY + (items[selectedIndex].getHeight() - viewHeight)/2));
                    }
                }
                break;

            case TEXT:
                if(scrollY < 0) {
                    // A quarter of a view overlaps, as in selectNext.
                    scrollUp(3 * viewHeight / 4);
                }
                break;
        }
    }


    /**
     * Scrolls the content up by the given amount, clamping at the top.
     * @param increase Amount to scroll
     */
    private void scrollUp(int increase) {
        scrollY += increase;
        switch(layoutMode) {
            default:
            case ITEM_LIST:
                // If the first item would move below the top of the viewport, the offset is
                // clamped to 0.
                if(items[0].getY() > contentY - scrollY) {
                    scrollY = 0;
                }
                break;
            case TEXT:
                if(scrollY > 0) {
                    scrollY = 0;
                }
                break;
        }
        // If was at limit, now is not necessarily, so re-set
        atLimit = !scrollable;
    }


    /**
     * Indicates if the list has reached the end of its scrolling range
     */
    public final boolean isAtLimit() {
        return atLimit;
    }


    /**
     * Paints the menu: header (if there is one), the selection highlight, the visible item(s) and,
     * if scrollable, the scroll arrows and scrollbar.
     * @param g Graphics to paint on
     */
    public final void paint(Graphics g) {
        if(header != null) {
            if(focused) {
                g.setColor(0xE3AF48);
            } else {
                g.setColor(0xDD942F);
            }
            g.fillRect(header.getX() + 9, header.getY(), header.getWidth() - 18, header.getHeight());

            if(focused) {
                g.setColor(0xC89124);
            } else {
                g.setColor(0xD26B12);
            }
            g.drawRect(header.getX() + 9, header.getY(), header.getWidth() - 18, header.getHeight());
            header.paint(g);
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // Display only if the list mode has selectable items
        if(highlightSelection) {
            maxItemWidth = items[selectedIndex].getHeight();
            // Items are positioned in unscrolled coordinates, so the highlight is translated by
            // the scroll offset and then restored.
            g.translate(0, this.scrollY);
            g.setColor(0xE3AF48);
            g.fillRect(items[selectedIndex].getX(), items[selectedIndex].getY(),
                    items[selectedIndex].getWidth(), items[selectedIndex].getHeight());
            g.setColor(0xC89124);
            g.drawRect(items[selectedIndex].getX(), items[selectedIndex].getY(),
                    items[selectedIndex].getWidth(), items[selectedIndex].getHeight());
            g.translate(0, -this.scrollY);
        }

        // Draw the items on top of the highlight, clipped to the content area
        g.setClip(contentX, contentY, itemWidth + 1, viewHeight + 1);
        g.translate(0, scrollY);
        for (int i = 0; i < items.length; i++) {
            // Stop at the first item below the visible area
            if(items[i].getY() - contentY + scrollY >= viewHeight) {
                break;
            }
            items[i].paint(g);
        }
        g.translate(0, -scrollY);
        // The caller's clip is restored so the scrollbar can draw outside the content area.
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        // Only draw scroll buttons and scrollbar if scrollable
        if(scrollable) {
            upArrow.setFrame(0);
            upArrow.paint(g);
            // The down arrow's frame depends on whether the end of the range has been reached.
            downArrow.setFrame(atLimit? 2 : 1);
            downArrow.paint(g);
            // Add the line of the scrollbar
            g.setColor(lineColor);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawLine(upArrow.getX() + upArrow.getWidth()/2, upArrow.getY() + upArrow.getHeight(), upArrow.getX() + upArrow.getWidth()/2, downArrow.getY());
            g.setStrokeStyle(Graphics.SOLID);

            // While the thumb is dragged, dragOffset shifts it away from its computed place.
            g.fillRect(thumbX, thumbY + dragOffset, thumbWidth, thumbHeight);
            // Draw thumb border
            g.setColor(0xFF000000);
            g.drawRect(thumbX, thumbY + dragOffset, thumbWidth - 1, thumbHeight - 1);
        }
    }



    /**
     * Handles a key being pressed
     * @param keyCode Key code
     */
    public final void handleKey(int keyCode) {
        switch(keyCode) {
            // Both Up codes only move the selection back.
            case 15: // Up
            case 50:
                selectPrevious();
                return;
            case 17: // Down
            case 56:
                selectNext();
                break;
            default:
                break;
        }
    }


    /**
     * Gets the selected item's contents as a string
     */
    public final String getSelectedText() {
        return items[selectedIndex].getItems()[0].toString();
    }

    /**
     * Sets the item at the given index as unfocused; the flag argument is ignored.
     * @param index Index of the menu item in the list
     * @param focus Ignored
     */
    public final void setItemFocused(int index, boolean focus) {
        items[index].setEnabled(false);
    }

    /**
     * Handles a pointer pressed event
     * @param x Pointer X
     * @param y Pointer Y
     */
    protected final void handlePointerPressed(int x, int y) {
        // Check for a pickable item
        if(x >= contentX && x <= contentX + itemWidth && y >= contentY && y <= contentY + viewHeight) {
            switch(layoutMode) {
                case ITEM_LIST:
                    int i = indexAt(y);

                    selectItem(i);
                    // After a tap, a partly hidden item is scrolled fully into view by exactly its
                    // overflow.
                    if(items[i].getY() < contentY - scrollY) {
                        // Item above the visible area
                        scrollUp(Math.abs(items[i].getY() - contentY + scrollY));
                    } else if(items[i].getY() + items[i].getHeight() > contentY + viewHeight - scrollY) {
                        // Item below the visible area
                        scrollDown(items[i].getY() + items[i].getHeight() - contentY - viewHeight + scrollY);
                    }
                    break;

                default:
                    break;
            }
        } else if(scrollable && (x >= upArrow.getX() && x <= upArrow.getX() + upArrow.getWidth())) {
            // Scroll arrows
            if(y >= upArrow.getY() && y <= upArrow.getY() + upArrow.getHeight()) {
                selectPrevious();
            } else if(y >= downArrow.getY() && y <= downArrow.getY() + downArrow.getHeight()) {
                selectNext();
            }
        }

        // This is remembered so the next drag event can compute relative movement.
        lastPointerY = y;
    }


    /**
     * Resets the drag offset, so the thumb is drawn in its place again
     */
    protected final void resetDrag() {
        dragOffset = 0;
    }


    /**
     * Handles a pointer dragged event. Note that pressed and released events are handled by their own methods.
     * @param x Pointer X
     * @param y Pointer Y
     */
    protected final void handlePointerDragged(int x, int y) {
        if(scrollable && ((x >= contentX && x <= upArrow.getX() + upArrow.getWidth() &&
                y >= thumbY && y <= thumbY + thumbHeight) ||
                // Dragging on the content is also allowed
                (x >= contentX && x <= contentX + itemWidth && y >= contentY && y <= contentY + viewHeight))) {
            // Drag events give absolute positions, so the delta comes from the last Y.
            dragOffset += (y - lastPointerY);
            // Prevent the thumb from leaving the track
            if(thumbY + dragOffset < upArrow.getY() + upArrow.getHeight()) {
                dragOffset -= (y - lastPointerY);
            } else if(thumbY + thumbHeight + dragOffset > downArrow.getY()) {
                dragOffset -= (y - lastPointerY);
            }

            // Length of the scrollbar track between the arrows
            int l = downArrow.getY() - (upArrow.getY() + upArrow.getHeight());
            switch(layoutMode) {
                case TEXT:
                    // Map the thumb offset to the scrollable content range
                    dragOffset = (dragOffset * (contentHeight - viewHeight)) / (l - thumbHeight);
                    if(dragOffset > 0) {
                        scrollDown(dragOffset + 1);
                        dragOffset = 0;
                    } else if(dragOffset < 0) {
                        scrollUp(-dragOffset + 1);
                        dragOffset = 0;
                    }
                    break;

                default: // ITEM_LIST mode
                    // This is the thumb top relative to the start of the track.
                    int curDrag = thumbY + dragOffset - upArrow.getY() - upArrow.getHeight();
                    // Map the thumb position to the item range

                    curDrag = (curDrag * (items[items.length - 1].getY() - items[0].getY())) / (l - thumbHeight);

                    // scrollY is added so that indexAt, which subtracts it, sees a content
                    // coordinate.
                    int index = indexAt(curDrag + items[0].getY() + scrollY);

                    // Compare with current index
                    if(index > selectedIndex) {
                        // Select next
                        selectNext();
                        dragOffset = 0;
                    } else if(index < selectedIndex) {
                        // Select previous
                        selectPrevious();
                        // After stepping back, a one-item share of the free track is kept as the
                        // drag offset.
                        dragOffset = (l - thumbHeight)/items.length;
                    }
                    break;
            }

            // Recalculate the thumb position from the scroll position or the selected item
            if(layoutMode == TEXT) {
                // This uses the same thumb formulas as setPosition, applied to the new state.
                thumbY = (Math.abs(scrollY)* (l - thumbHeight)) / (contentHeight - viewHeight);
            } else {
                thumbY = ((items[selectedIndex].getY() - items[0].getY()) * (l - thumbHeight)) / (items[items.length - 1].getY() - items[0].getY());
            }
            thumbY += upArrow.getY() + upArrow.getHeight();
        } else {
            // Otherwise treat it as a press
            handlePointerPressed(x, y);
        }
        lastPointerY = y;
    }


    /**
     * Gets the item index at a given pointer's y position
     * @param y Pointer Y
     * @return Item index, or -1 if outside the content area
     */
    public final int indexAt(int y) {
        // First check the coordinate is somewhere in the list region
        if(y < contentY || y > contentY + viewHeight) {
            return -1;
        }

        // Find the item it corresponds to by navigating from the middle(floor) either up or down
        // the amount of times necessary to reach the edges
        int mid = items.length / 2;
        // The search starts from the middle item. The direction depends on whether the unscrolled
        // y lies above that item's top.
        int dir = (y - scrollY) < items[mid].getY()? -1 : 1;
        // Special case for two items
        if(mid == 1 && items.length == 2) {
            // With two items the walk below would never run (mid == 1 == length - 1), so the split
            // is decided directly.
            return (y - scrollY) <= items[1].getY()? 0 : 1;
        }
        // The walk stops at the first or last index and returns that edge item when no inner item
        // matched.
        while(mid > 0 && mid < items.length - 1) {
           if(dir > 0) {
               if((y - scrollY) <= items[mid].getY() + items[mid].getHeight()) {
                   // This is the one!
                   return mid;
               }
           } else {
               if((y - scrollY) >= items[mid].getY()) {
                   return mid;
               }
           }
           mid += dir;
        }


        return mid;
    }


    /**
     * <p>
     * Wraps text into lines that fit the given width, measured in characters of the style.
     * Lines are broken at spaces and newlines; words longer than a line are split.
     * </p>
     * <p>
     * If the string is null, an empty array is returned; if the width in characters is less than
     * or equal to 0, the string is returned unchanged as a single line.
     * </p>
     * @param s String to break up into lines
     * @param width Available width in which to fit the lines
     * @param style MenuStyle with the character width and spacing
     * @return String array with every single line of text, as wrapped (whitespaces included)
     */
    public static String[] wrapText(String s, int width, MenuStyle style) {
        // The pixel width is turned into a character count before the null check, so style must
        // not be null. For example, 120 px with a char width of 5 and spacing of 1 gives 20
        // characters.
        width /= (style.getCharWidth() + style.spacing);
        if(s == null) {
            return new String[0];
        }
        if(width <= 0) {
            return new String[] {s};
        }
        // If it does not need wrapping, return a single-line string
        if(s.length() <= width && s.indexOf('\n') == -1) {
            return new String[] {s};
        }

        char[] text = s.toCharArray();
        Vector<String> lines = new Vector<String>();

        // Current line being built and the word being read
        StringBuffer temp = new StringBuffer();
        StringBuffer line = new StringBuffer();

        for (int i = 0; i < text.length; i++) {
            // line collects the current word including its delimiter. temp collects the words of
            // the output line being built.
            line.append(text[i]);


            if(text[i] != ' ' && text[i] != '\n') {
                // Word longer than a line: split it
                if(line.length() > width) {
                    if(temp.length() > 0) {
                        lines.addElement(temp.toString());
                        temp.delete(0, temp.length());
                    }
                    // Handle overflowing last char
                    char aux = line.charAt(line.length() - 1);
                    line.deleteCharAt(line.length() - 1);
                    lines.addElement(line.toString());
                    line.delete(0, line.length());
                    line.append(aux);
                }
            } else {
                // Can break at this place; start a new line if the word does not fit
                if(temp.length() > 0 && temp.length() + line.length() > width) {
                    lines.addElement(temp.toString());
                    temp.delete(0, temp.length());
                }
                temp.append(line);
                line.delete(0, line.length());
                // A newline always ends the line. The newline itself stays at the end of that
                // line.
                if(text[i] == '\n') {
                    lines.addElement(temp.toString());
                    temp.delete(0, temp.length());
                }
            }
        }
        // Any leftover?
        if(line.length() > 0) {
            if(temp.length() + line.length() > width) {
                lines.addElement(temp.toString());
                temp.delete(0, temp.length());
            }
            temp.append(line);
        }
        if(temp.length() > 0) {
            lines.addElement(temp.toString());
        }

        // The Vector is copied into an array in the same order.
        String[] returnLines = new String[lines.size()];
        int k = 0;
        Enumeration e = lines.elements();
        while(e.hasMoreElements()) {
            returnLines[k++] = (String) e.nextElement();
        }

        return returnLines;
    }

    /**
     * <p>
     * Wraps text into lines that fit the given pixel width as measured with the given font.
     * Lines are broken at spaces and newlines; words longer than a line are split.
     * </p>
     * <p>
     * If the string is null, an empty array is returned; if the width is less than or equal to 0,
     * the string is returned unchanged as a single line.
     * </p>
     * @param s String to break up into lines
     * @param width Available width in which to fit the lines
     * @param f Font for calculating width (should be the one used to draw the text)
     * @return String array with every single line of text, as wrapped (whitespaces included)
     */
    public static String[] wrapText(String s, int width, Font f) {
        if(s == null) {
            return new String[0];
        }
        if(width <= 0) {
            return new String[] {s};
        }
        // If it does not need wrapping, return a single-line string
        if(f.stringWidth(s) <= width && s.indexOf('\n') < 0) {
            return new String[] {s};
        }

        char[] text = s.toCharArray();
        Vector<String> lines = new Vector<String>();

        // Current line being built and the word being read
        StringBuffer temp = new StringBuffer();
        StringBuffer line = new StringBuffer();

        for (int i = 0; i < text.length; i++) {
            line.append(text[i]);


            if(text[i] != ' ' && text[i] != '\n') {
                // Word wider than a line: split it
                if(f.stringWidth(line.toString()) > width) {
                    if(temp.length() > 0) {
                        lines.addElement(temp.toString());
                        temp.delete(0, temp.length());
                    }
                    // Handle overflowing last char
                    char aux = line.charAt(line.length() - 1);
                    line.deleteCharAt(line.length() - 1);
                    lines.addElement(line.toString());
                    line.delete(0, line.length());
                    line.append(aux);
                }
            } else {
                // Can break at this place; start a new line if the word does not fit
                if(temp.length() > 0 && f.stringWidth(temp.toString()) + f.stringWidth(line.toString()) > width) {
                    lines.addElement(temp.toString());
                    temp.delete(0, temp.length());
                }
                temp.append(line);
                line.delete(0, line.length());
                if(text[i] == '\n') {
                    lines.addElement(temp.toString());
                    temp.delete(0, temp.length());
                }
            }
        }
        // Any leftover?
        if(line.length() > 0) {
            if(f.stringWidth(temp.toString()) + f.stringWidth(line.toString()) > width) {
                lines.addElement(temp.toString());
                temp.delete(0, temp.length());
            }
            temp.append(line);
        }
        if(temp.length() > 0) {
            lines.addElement(temp.toString());
        }

        String[] returnLines = new String[lines.size()];
        int k = 0;
        Enumeration e = lines.elements();
        while(e.hasMoreElements()) {
            returnLines[k++] = (String) e.nextElement();
        }

        return returnLines;
    }


   /**
    * Gets whether or not the menu is scrollable
    */
    public final boolean isScrollable() {
        return scrollable;
    }
}
