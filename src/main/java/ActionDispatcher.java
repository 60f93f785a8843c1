/**
 * For an active switch node, sets its first child's font to object 1 of the loaded resource when
 * selected, or object 0 otherwise; the resource is released either way.
 */
public final class ActionDispatcher {
    public final void dispatchEvent(SwitchNode node) {
        TaskSlot slot = PlayField.loadResource(2981979);
        ObjectReader reader = slot.task;
        if(node.active) {
            TextItem item = (TextItem)node.childAt(0);
            if(node.selected) {
                item.setFont((Sound)reader.getObject(1));
            }
            else {
                item.setFont((Sound)reader.getObject(0));
            }
        }
        
        PlayField.releaseResource(slot);
    }
}
