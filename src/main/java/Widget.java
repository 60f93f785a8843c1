/**
 * Base for on-screen elements arranged in a tree through owner links, each with a position, size
 * and visibility. Geometry setters wrap each change between two refresh calls, so both the old and
 * the new area are marked for repaint, with onResize or onShow as the subclass hook in between.
 * Positions are relative to the owner and shifted by each owner's scroll offset. refresh and the
 * screen-coordinate getters walk the owner chain to the root, which must be the current controller
 * for anything to be marked. Events bubble up the same chain.
 */
public abstract class Widget extends Actor
{
    public Panel owner;
    public Widget nextSibling;
    public short x;
    public short y;
    public short width;
    public short height;
    public boolean visible = true;

    public final void setOwner
    (
        Panel newOwner
    )
    {
        Panel oldOwner;
        if ((oldOwner = this.owner) != null)
        {
            // Repainting and notifying happen while the widget is still in its old tree.
            // isAttached and refresh both walk the owner chain, and the reassignment below changes
            // that chain.
            if (this.isAttached())
            {
                this.refresh();
                this.onAttachChanged(false);
            } 
            oldOwner.removeChild(this);
        } 
        this.owner = newOwner;
        if (newOwner != null)
        {
            newOwner.appendChild(this);
            // The check is made only after appendChild and the new owner link, so it tests the new
            // tree.
            if (this.isAttached())
            {
                this.refresh();
                this.onAttachChanged(true);
            } 
        } 
    } 

    public final void setActive
    (
        boolean active
    )
    {
        // The event id evaluates to -128, and the event bubbles from this widget like any other.
        this.dispatchEvent(this, (-127 ^ 1), (active ? 1 : 0));
    } 

    public Widget asWidget()
    {
        return this;
    } 

    public final boolean isDescendantOf
    (
        Widget candidate
    )
    {
        // The walk goes upward from candidate. It returns true when this widget is candidate
        // itself or any of candidate's owners, and false after passing the root.
        while (candidate != null)
        {
            if (candidate == this)
                return true;
            candidate = candidate.owner;
        } 
        return false;
    } 

    public final void dispatchEvent
    (
        Widget source,
        int eventId,
        int eventArg
    )
    {
        Widget widget = this;
        for (;;)
        {
            if (widget == null)
                return;
            // At each level handleEvent is tried before handleEventFallback, and the first true
            // stops the bubbling. Walking past the root ends the dispatch with the event
            // unhandled.
            if (widget.handleEvent(source, eventId, eventArg))
                return;
            if (widget.handleEventFallback(source, eventId, eventArg))
                return;
            widget = widget.owner;
        }
    }

    public boolean handleEvent
    (
        Widget source,
        int eventId,
        int eventArg
    )
    {
        // The default declines, so the event passes on to the owner.
        return false;
    } 

    public boolean handleEventFallback
    (
        Widget source,
        int eventId,
        int eventArg
    )
    {
        return false;
    } 

    public final void setBounds
    (
        short newX,
        short newY,
        short newWidth,
        short newHeight
    )
    {
        // The first refresh marks the old area and the second marks the new one.
        this.refresh();
        this.x = ((short) newX);
        this.y = ((short) newY);
        this.width = ((short) newWidth);
        this.height = ((short) newHeight);
        this.onResize();
        this.refresh();
    } 

    public final void setPosition
    (
        short newX,
        short newY
    )
    {
        this.refresh();
        this.x = ((short) newX);
        this.y = ((short) newY);
        this.onResize();
        this.refresh();
    } 

    public final short getScreenY()
    {
        Panel panel;
        short localY;
        panel = this.owner;
        if (panel == null)
            return this.y;
        localY = this.y;
        // Recurses up the owner chain. For example, y 10 inside an owner whose screen y is 50 and
        // whose offsetY is 5 gives 55.
        return (short) ((localY + panel.getScreenY()) - panel.offsetY);
    }

    public final short getScreenX()
    {
        Panel panel;
        short localX;
        panel = this.owner;
        if (panel == null)
            return this.x;
        localX = this.x;
        return (short) ((localX + panel.getScreenX()) - panel.offsetX);
    }

    public final void centerIn
    (
        short areaX,
        short areaY,
        short areaWidth,
        short areaHeight
    )
    {
        // The shift applies after the subtraction, so the spare space is halved. An area at x 0
        // with width 100 and a widget of width 40 give x 30; a wider widget gets a negative
        // margin. This method does not call refresh.
        this.x = ((short) (areaX + (areaWidth - this.width >> 1)));
        this.y = ((short) (areaY + (areaHeight - this.height >> 1)));
    }

    public final void setSize
    (
        short newWidth,
        short newHeight
    )
    {
        this.refresh();
        this.width = ((short) newWidth);
        this.height = ((short) newHeight);
        this.onResize();
        this.refresh();
    }

    public final void setVisible
    (
        boolean shown
    )
    {
        if (this.visible == shown)return;
        this.visible = shown;
        // refresh still runs when the widget is being hidden, because it checks only ancestors'
        // visibility and not this widget's, so the area being vacated is marked.
        this.onShow();
        this.refresh();
    }

    public final boolean isAttached()
    {
        Widget widget = this;
        for (;;)
        {
            Widget next = widget.owner;
            if (next == null)break;
            widget = next;
        }
        // Attached means the topmost owner is the current controller.
        return widget == PlayField.registry.current;
    }

    public void onAttachChanged
    (
        boolean attached
    )
    {
        if (attached)return;
        GameController controller = PlayField.registry.current;
        // Only detaching matters. When this widget is the controller's active widget,
        // setActiveSprite is called on the current controller.
        if (controller.activeWidget != this)return;
        PlayField.registry.current.setActiveSprite(controller);
        return;
    }

    public void onShow()
    {
    }

    public void onResize()
    {
    }

    // Marks the widget's on-screen area dirty, clipped to its owner's visible region.
    public final void refresh()
    {
        Sprite screen;
        short widgetX;
        short widgetY;
        short widgetWidth;
        short widgetHeight;
        Panel ancestor;
        short left;
        short top;
        short clipLeft;
        short clipTop;
        screen = PlayField.painter;
        widgetX = this.x;
        widgetY = this.y;
        widgetWidth= this.width;
        widgetHeight = this.height;
        // For an owned widget, the loop adds up each ancestor's position minus its scroll offset,
        // which is the same screen offset that getScreenX and getScreenY compute.
        if ((ancestor = this.owner) != null)
        {
            Widget root = this;
            short x_acc = 0;
            short y_acc = 0;
            for (;;)
            {
                if (ancestor == null)
                {
                    // Nothing is marked unless the chain ends at the current controller.
                    if ((PlayField.registry.current) == root)
                    {
                        int clipRight;
                        int right;
                        int clipBottom;
                        int bottom;
                        left = ((short) (widgetX + x_acc));
                        top = ((short) (widgetY + y_acc));
                        // x_acc already includes the owner's x minus its offsetX, so adding
                        // offsetX back gives the owner's own screen corner. Only the immediate
                        // owner clips. For example, an owner at x 20 with offsetX 4 and no further
                        // ancestor gives x_acc 16; a widget at x 10 then has left 26 and clipLeft
                        // 20.
                        clipLeft = ((short) (x_acc + this.owner.offsetX));
                        clipTop = ((short) (y_acc + this.owner.offsetY));
                        clipRight = clipLeft + this.owner.width;
                        right = left + widgetWidth ;
                        clipBottom = clipTop + this.owner.height;
                        bottom = top + widgetHeight ;
                        if (clipLeft > left)
                            left = clipLeft;
                        if (clipTop > top)
                            top = clipTop;
                        if (clipRight < right)
                            right = clipRight;
                        if (clipBottom < bottom)
                            bottom = clipBottom;
                        screen.allocateRect(left, top, ((short) (right - left)), ((short) (bottom - top)));
                    }
                    return;
                }
                // A hidden ancestor hides the whole subtree, so nothing is marked.
                if (ancestor.visible == false)
                    return;
                x_acc = ((short) (x_acc + ancestor.x - ancestor.offsetX));
                y_acc = ((short) (y_acc + ancestor.y - ancestor.offsetY));
                root = ancestor;
                ancestor = ancestor.owner;
            }
        }
        // A widget with no owner is marked unclipped, and only when it is the current controller
        // itself.
        if (this == PlayField.registry.current)
            screen.allocateRect(widgetX, widgetY, widgetWidth, widgetHeight);
    }

    public abstract void paint
    (
        Sprite canvas
    );

    public void onCommand
    (
        int command,
        boolean started,
        Scroller scroller
    )
    {
        if (started == false)
        {
            // With started false, current values are captured into slots 4 and 5, or into the
            // scroller's rect. These later serve as the base for relative changes.
            switch (command)
            {
                case 1:
                {
                    scroller.values[4] = this.x;
                    scroller.values[5] = this.y;
                    return;
                } 
                case 2:
                // Commands 2 and 3 both capture width and height.
                case 3:
                {
                    scroller.values[4] = this.width;
                    scroller.values[5] = this.height;
                    return;
                } 
                case 4:
                {
                    scroller.setRect(this.x, this.y, this.width, this.height);
                    return;
                } 
                case 5:
                {
                    scroller.values[4] = (this.visible ? 1 : 0);
                    return;
                } 
            }
        } 
        else
        {
            short newX;
            short newY;
            short newWidth;
            short newHeight;
            short[] rect;
            switch (command)
            {
                case 1:
                {
                    // Targets come from slots 0 and 1. When relative is nonzero they are added to
                    // the captured values, so a start x of 30 and a target of 10 give 40.
                    newX = ((short) scroller.values[0]);
                    if (scroller.relative != 0)
                        newX += (short) scroller.values[4];
                    newY = ((short) scroller.values[1]);
                    if (scroller.relative != 0)
                        newY += (short) scroller.values[5];
                    this.setPosition(newX, newY);
                    return;
                } 
                case 2:
                {
                    newWidth = ((short) scroller.values[0]);
                    if (scroller.relative != 0)
                        newWidth += (short) scroller.values[4];
                    newHeight = ((short) scroller.values[1]);
                    if (scroller.relative != 0)
                        newHeight += (short) scroller.values[5];
                    this.setSize(newWidth, newHeight);
                    return;
                } 
                case 3:
                {
                    newWidth = ((short) scroller.values[0]);
                    if (scroller.relative != 0)
                        newWidth += (short) scroller.values[4];
                    newHeight = ((short) scroller.values[1]);
                    if (scroller.relative != 0)
                        newHeight += (short) scroller.values[5];
                    // The centre stays fixed: x 10 with width 20, resized to width 10, gives x 10
                    // + 10 - 5 = 15.
                    this.setBounds(((short) (this.x + (this.width >> 1) - (newWidth >> 1))), ((short) (this.y + (this.height >> 1) - (newHeight >> 1))), newWidth, newHeight);
                    return;
                } 
                case 4:
                {
                    rect = scroller.getRect();
                    this.setBounds(rect[0], rect[1], rect[2], rect[3]);
                    return;
                } 
                case 5:
                {
                    // Only the low bit of the scroller value decides visibility.
                    this.setVisible((scroller.getValue() & 1) != 0);
                    return;
                } 
            }
        } 
        // Only commands outside 1 to 5 reach this line, because every handled case returns.
        // Actor's handler does nothing.
        super.onCommand(command, started, scroller);
    } 

    public void readFrom
    (
        ObjectReader reader
    )
    {
        // The stored order is x, y, width and height as variable-length shorts, followed by a byte
        // whose low bit gives visibility.
        this.x = reader.readShort();
        this.y = reader.readShort();
        this.width = reader.readShort();
        this.height = reader.readShort();
        this.visible = ((reader.stream.readByte() & 1) != 0);
    } 
}
