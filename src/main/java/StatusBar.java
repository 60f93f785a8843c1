/**
 * Drives one status button: a non-zero level shows and activates it and is stored in its kind,
 * text goes to its first child, and flashing is applied only while it is active.
 */
public final class StatusBar {
    public SwitchNode button; // button showing the status

    public final void setText(NullTerminatedString text) {
        ((TextItem) button.childAt(0)).setText(text);
    }

    public final void setLevel(int level) {
        boolean on = level != 0;
        button.setActiveState(on);
        button.setVisible(on);
        button.kind = (byte) level;
    }

    public final void setActive(boolean active) {
        if (button != null && button.active) {
            button.setFlash(active);
        }
    }
}
