/**
 * Links commands through next and handles four internal event codes, returning false for any
 * other. -118 clears the source's owner. -116 walks from the source along next up to this command,
 * unlinking each link and sending -118 to the following command. -117 makes this the controller's
 * active sprite and resets its phase, key slots and last key. -115 passes the event down the
 * chain; at the end of the chain it makes this the controller's screen and sends -117 to the
 * screen's next, or clears the screen when there is none.
 */
public final class TaskCommand extends Panel {
    public final boolean handleEventFallback(Widget source, int event, int arg) {
        switch(event) {
            case -118:  {    
                source.setOwner(null);
                return true;
            }
            case -117:  {    
                GameController controller = PlayField.registry.current;
                byte phase = controller.phase;
                // In phase 1 the old screen chain is unlinked up to this command, and this becomes
                // the screen. In phase 2 the target only loses its owner.
                Widget target = phase == 1 ? controller.screen : this.next;
                Panel previousOwner = null;
                if(target != null) {
                    if(this.owner == null) {
                        previousOwner = target.owner;
                    }
                    
                    if(phase == 1) {
                        this.dispatchEvent(target, -116, -1);
                        controller.screen = this;
                    }
                    else {
                        if(phase == 2) {
                            target.setOwner(null);
                        }
                    }
                    
                    if(previousOwner != null) {
                        this.setOwner(previousOwner);
                    }
                }
                
                // All 26 key slots are zeroed.
                PlayField.fill(controller.slotToKey, 0, 26);
                controller.lastKey = 0;
                PlayField.registry.current.setActiveSprite(this);
                controller.phase = 0;
                return true;
            }
            case -116:  {    
                // Unlink the chain from the given command up to this one
                TaskCommand following;
                // source must be a TaskCommand that reaches this command through next; otherwise
                // following becomes null and the loop throws.
                for(TaskCommand current = (TaskCommand)source; current != this; current = following) {
                    following = current.next;
                    current.next = null;
                    following.dispatchEvent(current, -118, -1);
                }
                
                return true;
            }
            case -115: {    
                if(this.next != null) {
                    this.setOwner(null);
                    this.next.dispatchEvent(source, event, arg);
                }
                else {
                    GameController controller = PlayField.registry.current;
                    this.dispatchEvent(controller.screen, -116, -1);
                    controller.screen = this;
                    controller.phase = 0;
                    GameController current = PlayField.registry.current;
                    TaskCommand screen = current.screen;
                    Widget following = screen.next;
                    // The next command gets -117 in phase 1, so it unlinks the current screen
                    // chain and takes over as screen.
                    if(following != null) {
                        GameController active = PlayField.registry.current;
                        active.phase = 1;
                        PlayField.registry.current.setActiveSprite(active);
                        following.dispatchEvent(active.screen, -117, -3);
                    }
                    else {
                        PlayField.registry.current.setActiveSprite(current);
                        current.screen = null;
                        screen.setOwner(null);
                    }
                }
                
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public TaskCommand next;
}
