/**
 * Scrolls a fixed array of widgets through a viewport panel, with optional up and down arrow
 * buttons that show when the content doesn't fit. readFrom loads the items and calls
 * adjustViewport, which sets the starting scroll and the arrows' visibility and active state.
 * Direction keys arriving through handleEventFallback flash the matching arrow and, for command
 * -119, call moveSelection, which finds the nearest item not fully shown in that direction,
 * scrolls to it and dispatches event -111. The arrows are expected in pairs: code that checks only
 * downArrow then uses upArrow as well.
 */
public class ListBox extends Panel {
    public Widget[] items;          // array of items
    public int count;               // number of items added
    public int capacity;            // size of the items array
    public SwitchNode downArrow;    // downwards arrow, set to null if not available
    public SwitchNode upArrow;      // upwards arrow, set to null if not available
    public Panel viewport;          // viewport keeping track of listbox scroll position
    public boolean vertical = true; // selects whether focus move will scroll vertically or horizontally
    public boolean centered;        // controls whether to attempt to center if items are shorter than available space

    public void readFrom(ObjectReader in) {
        super.readFrom(in);
        downArrow = (SwitchNode) in.readObject((byte) 9, true, false);
        upArrow = (SwitchNode) in.readObject((byte) 9, true, false);
        viewport = (Panel) in.readObject((byte) 5, true, false);
        vertical = in.stream.readByte() != 0;
        centered = in.stream.readByte() != 0;
        count = in.stream.readInt();
        capacity = in.stream.readInt();
        // The array is sized by capacity, but only the first count entries are read; the rest stay
        // null.
        items = new Widget[capacity];
        int i = 0;
        int count = this.count;
        for (; i < count; i++) {
            Widget item = (Widget) in.readObject((byte) -57, true, false);
            items[i] = item;
        }
        adjustViewport();
    }

    public void scrollBy(int direction) {
        moveSelection(direction, true);
    }

    public void moveSelection(int direction, boolean updateArrows) {
        int selectedItem = -1;
        short[] frameCoord = new short[2];
        int i;
        short dx;
        short dy;
        Widget[] items = this.items;
        // Direction 1 scans forward for the first visible item whose far edge lies below the
        // viewport (positive dy with requireFull); any other direction scans backward for a
        // visible item that starts above it.
        if (direction == 1) {
            for (i = 0; i < count; i++) {
                Widget item = items[i];
                viewport.computeOffset(frameCoord, item, true);
                dx = frameCoord[0];
                dy = frameCoord[1];
                if (dy > 0 && item.visible) {
                    selectedItem = i;
                    break;
                }
            }
        } else {
            for (i = count - 1; i >= 0; i--) {
                Widget item = items[i];
                viewport.computeOffset(frameCoord, item, false);
                dx = frameCoord[0];
                dy = frameCoord[1];
                if (dy < 0 && item.visible) {
                    selectedItem = i;
                    break;
                }
            }
        }
        if (selectedItem >= 0) {
            Widget selectedItemWidget = items[selectedItem];
            // Text items of kind 0 move by one line height per step, so a tall text item is passed
            // through line by line; other items are scrolled just far enough to be fully in view,
            // aligned by their end when moving forward and by their start otherwise.
            if ((selectedItemWidget instanceof TextItem) && (PlayField.isKind(((TextItem) selectedItemWidget).kind, (byte) 0))) {
                dy = (short) (direction * ((TextItem) items[selectedItem]).getLineHeight());
                dx = 0;
                viewport.translate(dx, dy);
            } else {
                viewport.alignTo(items[selectedItem], direction == 1);
            }
            // move viewport to match item and then update buttons
            updateArrowState();
            // -111 with 0 is sent only when a scroll happened; if no item lies out of view,
            // nothing changes.
            dispatchEvent(this, -111, 0);
        }
    }

    public void updateArrowState() {
        short[] frameCoord;
        // The count check protects findLastVisible, which falls back to items[count - 1]. Up is
        // lit when the first item starts above the view, down when the last item ends below it.
        if (downArrow != null && count > 0) {
            short dx;
            short dy;
            frameCoord = new short[2];
            viewport.computeOffset(frameCoord, findFirstVisible(), false);
            dx = frameCoord[0];
            dy = frameCoord[1];
            upArrow.setActiveState(dy < 0);
            viewport.computeOffset(frameCoord, findLastVisible(), true);
            dx = frameCoord[0];
            dy = frameCoord[1];
            downArrow.setActiveState(dy > 0);
        }
    }

    public boolean onUnhandledKey(int command, int extra) {
        return false;
    }

    public boolean handleEventFallback(Widget source, int command, int extra) {
        switch (command) {

            case -114:
                adjustViewport();
                return true;

            case -128:
                if (downArrow != null) {
                    // Any non-zero extra lights both arrows; zero turns them off.
                    boolean flashing = extra != 0;
                    downArrow.setLit(flashing, false, true);
                    upArrow.setLit(flashing, false, true);
                }
                return false;

            case -125:
                boolean fromDownArrow = downArrow != null && downArrow.isDescendantOf(source);
                boolean fromUpArrow = upArrow != null && upArrow.isDescendantOf(source);
                // Only extra values 0 and 2 from an arrow count; other values fall through to the
                // superclass.
                if ((extra == 0 || 2 == extra) && (fromDownArrow || fromUpArrow)) {
                    dispatchEvent(this, -111, 1);
                }
                break;

            case -121:
            case -120:
            case -119:
                // Vertical lists use extra 1 (back) and 2 (forward), horizontal lists 3 and 4; a
                // horizontal list with extra 4 gets scrollAmount 1 and flashes downArrow.
                int scrollAmount = 0;
                if (vertical) {
                    if (extra == 1) {
                        scrollAmount = -1;
                    } else if (extra == 2) {
                        scrollAmount = 1;
                    }
                } else if (extra == 3) {
                    scrollAmount = -1;
                } else if (extra == 4) {
                    scrollAmount = 1;
                }
                if (scrollAmount != 0) {
                    // An empty list still consumes the key.
                    if (count <= 0) {
                        return true;
                    }
                    // The arrow's flash is off for -121 and on for -120 and -119; without arrows
                    // only -121 raises -111 with 1.
                    if (downArrow != null) {
                        (scrollAmount == 1 ? downArrow : upArrow).setFlash(-121 != command);
                    } else if (-121 == command) {
                        dispatchEvent(this, -111, 1);
                    }
                    // Only -119 actually moves the viewport.
                    if (command == -119) {
                        scrollBy(scrollAmount);
                    }
                    return true;
                }
                // dispatch the unhandled key fallback event
                if (onUnhandledKey(command, extra)) {
                    return true;
                }
                break;

            default:
                break;
        }
        return super.handleEventFallback(source, command, extra);
    }

    public final void adjustViewport() {
        Widget last;
        Panel view;
        short offsetY;
        boolean scroll;
        Widget first;
        if (count > 0) {
            first = findFirstVisible();
            last = findLastVisible();
            view = viewport;
            // Extent runs from the first item's start to the last pixel of the last item; scroll
            // is true when it exceeds the viewport size.
            scroll = vertical ? ((short) (last.y + last.height - 1)) - first.y > view.height : ((short) (last.x + last.width - 1)) - first.x > view.width;
            short dx = view.offsetX;
            offsetY = view.offsetY;
            // Centering example: view height 100, first.y 0 and a last item ending at 59 give
            // offsetY = -(100 + 0 - 59) / 2 = -20, so content draws 20 pixels lower; without
            // centering, or when content overflows, the first visible item is aligned to the top
            // or left edge.
            if (centered && !scroll) {
                if (vertical) {
                    offsetY = (short) (-(view.height + first.y - ((short) (last.y + last.height - 1))) / 2);
                } else {
                    dx = (short) (-(view.width + first.x - ((short) (last.x + last.width - 1))) / 2);
                }
            } else if (vertical) {
                offsetY = first.y;
            } else {
                dx = first.x;
            }
            view.setOffset(dx, offsetY);
        }
        // Both arrow updates run even with no items, where updateArrows hides the arrows and
        // updateArrowState does nothing.
        updateArrows();
        updateArrowState();
    }

    public final void updateArrows() {
        boolean showArrows = false;
        short[] frameCoord;
        if (downArrow != null) {
            if (count > 0) {
                short dx;
                short dy;
                frameCoord = new short[2];
                viewport.computeOffset(frameCoord, findFirstVisible(), false);
                dx = frameCoord[0];
                dy = frameCoord[1];
                boolean firstXAligned = dx == 0;
                boolean firstYAligned = dy == 0;
                viewport.computeOffset(frameCoord, findLastVisible(), true);
                dx = frameCoord[0];
                dy = frameCoord[1];
                boolean lastXAligned = dx == 0;
                boolean lastYAligned = dy == 0;
                // Arrows show when either end item would need any scroll to be fully in view, so
                // they are hidden when everything fits.
                if (!firstXAligned || !firstYAligned || !lastXAligned || !lastYAligned) {
                    showArrows = true;
                }
            }
            downArrow.setVisible(showArrows);
            upArrow.setVisible(showArrows);
        }
    }

    public final Widget findFirstVisible() {
        Widget[] list = items;
        for (int i = 0; i < count; i++) {
            Widget item = list[i];
            // Invisible items and items failing the viewport check against their owner are
            // skipped; if none qualifies, items[0] is returned anyway.
            if (item.visible && viewport.isDescendantOf(item.owner)) {
                return list[i];
            }
        }
        return list[0];
    }

    public final Widget findLastVisible() {
        Widget[] list = items;
        for (int i = count - 1; i >= 0; i--) {
            Widget item = list[i];
            if (item.visible && viewport.isDescendantOf(item.owner)) {
                return list[i];
            }
        }
        // With count 0 this index is -1, so callers check count first.
        return items[count - 1];
    }

    public final Widget getItem(int index) {
        return items[index];
    }
}
