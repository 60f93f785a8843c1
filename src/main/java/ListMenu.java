/**
 * List box whose items are SwitchNodes with one of them selected. Moving the focus up or down
 * moves the selection and keeps the selected item in view.
 */
public class ListMenu extends ListBox {
    public int selected = -1;       // index of the selected item, -1 for none

    public final SwitchNode getSwitchItem(int index) {
        return (SwitchNode) items[index];
    }

    /**
     * Lights the item at index and unlights the old one. flash and text go to SwitchNode.setLit;
     * align scrolls the viewport so the item is visible.
     */
    public final void select(int index, boolean flash, boolean text, boolean align) {
        // The old item is unlit only if it lies in range and differs from index. Selecting it
        // again keeps it lit, and a selection of -1 has nothing to unlight.
        if (selected >= 0 && selected < count && selected != index) {
            getSwitchItem(selected).setLit(false, false, text);
        }
        // Stored even when index is out of range, so select(-1, ...) leaves nothing lit and no
        // selection.
        selected = index;
        if (index >= 0 && index < count) {
            SwitchNode item = getSwitchItem(index);
            item.setLit(true, flash, text);
            if (align) {
                viewport.alignTo(item, true);
                updateArrowState();
            }
        }
    }

    /**
     * Steps from the selection by direction to the next active, visible item; the selection
     * stays when there is none.
     */
    public void scrollBy(int direction) {
        int index = selected + direction;
        // The walk stops at either end without wrapping and skips hidden or inactive items. For
        // example, from 2 going up (-1) with item 1 hidden, item 0 is tried next.
        for (; index >= 0 && index < count; index += direction) {
            SwitchNode item = getSwitchItem(index);
            if (item.visible && item.active) {
                select(index, false, true, true);
                return;
            }
        }
    }
}
