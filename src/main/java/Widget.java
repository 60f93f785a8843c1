public abstract class Widget extends Actor
{
    public Panel owner;
    public Widget parent;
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
        Panel apOldPanel;
        if ((apOldPanel = this.owner) != null)
        {
            if (this.isFocused())
            {
                this.refresh();
                this.onFocusChanged(false);
            } 
            apOldPanel.removeChild(this);
        } 
        this.owner = newOwner;
        if (newOwner != null)
        {
            newOwner.appendChild(this);
            if (this.isFocused())
            {
                this.refresh();
                this.onFocusChanged(true);
            } 
        } 
    } 

    public final void setActive
    (
        boolean active
    )
    {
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
        Widget apSource,
        int eventId,
        int eventArg
    )
    {
        Widget apWidget = this;
        for (;;)
        {
            if (apWidget == null)
                return;
            if (apWidget.handleEvent(apSource, eventId, eventArg))
                return;
            if (apWidget.handleEventFallback(apSource, eventId, eventArg))
                return;
            apWidget = apWidget.owner;
        }
    }

    public boolean handleEvent
    (
        Widget apSource,
        int eventId,
        int eventArg
    )
    {
        return false;
    } 

    public boolean handleEventFallback
    (
        Widget apSource,
        int eventId,
        int eventArg
    )
    {
        return false;
    } 

    public final void setBounds
    (
        short ewx,
        short awy,
        short dwwidth,
        short dwheight
    )
    {
        this.refresh();
        this.x = ((short) ewx);
        this.y = ((short) awy);
        this.width = ((short) dwwidth);
        this.height = ((short) dwheight);
        this.onResize();
        this.refresh();
    } 

    public final void setPosition
    (
        short sx,
        short avy
    )
    {
        this.refresh();
        this.x = ((short) sx);
        this.y = ((short) avy);
        this.onResize();
        this.refresh();
    } 

    public final short getScreenY()
    {
        Panel apPanel;
        short localY;
        apPanel = this.owner;
        if (apPanel == null)
            return this.y;
        localY = this.y;
        return (short) ((localY + apPanel.getScreenY()) - apPanel.offsetY);
    }

    public final short getScreenX()
    {
        Panel apPanel;
        short localX;
        apPanel = this.owner;
        if (apPanel == null)
            return this.x;
        localX = this.x;
        return (short) ((localX + apPanel.getScreenX()) - apPanel.offsetX);
    }

    public final void centerIn
    (
        short areaX,
        short areaY,
        short areaWidth,
        short areaHeight
    )
    {
        this.x = ((short) (areaX + (areaWidth - this.width >> 1)));
        this.y = ((short) (areaY + (areaHeight - this.height >> 1)));
    }

    public final void setSize
    (
        short awidth,
        short dheight
    )
    {
        this.refresh();
        this.width = ((short) awidth);
        this.height = ((short) dheight);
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
        this.onShow();
        this.refresh();
    }

    public final boolean isFocused()
    {
        Widget apWidget = this;
        for (;;)
        {
            Widget apParent = apWidget.owner;
            if (apParent == null)break;
            apWidget = apParent;
        }
        return apWidget == PlayField.registry.current;
    }

    public void onFocusChanged
    (
        boolean gained
    )
    {
        if (gained)return;
        GameController apGameController = PlayField.registry.current;
        if (apGameController.spriteList != this)return;
        PlayField.registry.current.setActiveSprite(apGameController);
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
        Sprite apSprite;
        short original_ox;
        short original_oy;
        short original_dwx;
        short original_dwy;
        Panel ancestor;
        short ewxFinal;
        short awyFinal;
        short dwwEnd;
        short dwhEnd;
        apSprite = PlayField.config;
        original_ox = this.x;
        original_oy = this.y;
        original_dwx= this.width;
        original_dwy = this.height;
        if ((ancestor = this.owner) != null)
        {
            Widget apCurrentOwner = this;
            short x_acc = 0;
            short y_acc = 0;
            for (;;)
            {
                if (ancestor == null)
                {
                    if ((PlayField.registry.current) == apCurrentOwner)
                    {
                        int clipRight;
                        int right;
                        int clipBottom;
                        int bottom;
                        ewxFinal = ((short) (original_ox + x_acc));
                        awyFinal = ((short) (original_oy + y_acc));
                        dwwEnd = ((short) (x_acc + this.owner.offsetX));
                        dwhEnd = ((short) (y_acc + this.owner.offsetY));
                        clipRight = dwwEnd + this.owner.width;
                        right = ewxFinal + original_dwx ;
                        clipBottom = dwhEnd + this.owner.height;
                        bottom = awyFinal + original_dwy ;
                        if (dwwEnd > ewxFinal)
                            ewxFinal = dwwEnd;
                        if (dwhEnd > awyFinal)
                            awyFinal = dwhEnd;
                        if (clipRight < right)
                            right = clipRight;
                        if (clipBottom < bottom)
                            bottom = clipBottom;
                        apSprite.allocateRect(ewxFinal, awyFinal, ((short) (right - ewxFinal)), ((short) (bottom - awyFinal)));
                    }
                    return;
                }
                if (ancestor.visible == false)
                    return;
                x_acc = ((short) (x_acc + ancestor.x - ancestor.offsetX));
                y_acc = ((short) (y_acc + ancestor.y - ancestor.offsetY));
                apCurrentOwner = ancestor;
                ancestor = ancestor.owner;
            }
        }
        if (this == PlayField.registry.current)
            apSprite.allocateRect(original_ox, original_oy, original_dwx, original_dwy);
    }

    public abstract void paint
    (
        Sprite eparams
    );

    public void onCommand
    (
        int dwcmd,
        boolean eoRepeat,
        Scroller apScroller
    )
    {
        if (eoRepeat == false)
        {
            switch (dwcmd)
            {
                case 1:
                {
                    apScroller.values[4] = this.x;
                    apScroller.values[5] = this.y;
                    return;
                } 
                case 2:
                case 3:
                {
                    apScroller.values[4] = this.width;
                    apScroller.values[5] = this.height;
                    return;
                } 
                case 4:
                {
                    apScroller.setRect(this.x, this.y, this.width, this.height);
                    return;
                } 
                case 5:
                {
                    apScroller.values[4] = (this.visible ? 1 : 0);
                    return;
                } 
            }
        } 
        else
        {
            short bexEnd;
            short byEnd;
            short awwEnd;
            short dwhEnd;
            short[] rect;
            switch (dwcmd)
            {
                case 1:
                {
                    bexEnd = ((short) apScroller.values[0]);
                    if (apScroller.inverted != 0)
                        bexEnd += (short) apScroller.values[4];
                    byEnd = ((short) apScroller.values[1]);
                    if (apScroller.inverted != 0)
                        byEnd += (short) apScroller.values[5];
                    this.setPosition(bexEnd, byEnd);
                    return;
                } 
                case 2:
                {
                    awwEnd = ((short) apScroller.values[0]);
                    if (apScroller.inverted != 0)
                        awwEnd += (short) apScroller.values[4];
                    dwhEnd = ((short) apScroller.values[1]);
                    if (apScroller.inverted != 0)
                        dwhEnd += (short) apScroller.values[5];
                    this.setSize(awwEnd, dwhEnd);
                    return;
                } 
                case 3:
                {
                    awwEnd = ((short) apScroller.values[0]);
                    if (apScroller.inverted != 0)
                        awwEnd += (short) apScroller.values[4];
                    dwhEnd = ((short) apScroller.values[1]);
                    if (apScroller.inverted != 0)
                        dwhEnd += (short) apScroller.values[5];
                    this.setBounds(((short) (this.x + (this.width >> 1) - (awwEnd >> 1))), ((short) (this.y + (this.height >> 1) - (dwhEnd >> 1))), awwEnd, dwhEnd);
                    return;
                } 
                case 4:
                {
                    rect = apScroller.getRect();
                    this.setBounds(rect[0], rect[1], rect[2], rect[3]);
                    return;
                } 
                case 5:
                {
                    this.setVisible((apScroller.getValue() & 1) != 0);
                    return;
                } 
            }
        } 
        super.onCommand(dwcmd, eoRepeat, apScroller);
    } 

    public void readFrom
    (
        ObjectReader reader
    )
    {
        this.x = ((short) reader.readShort());
        this.y = ((short) reader.readShort());
        this.width = ((short) reader.readShort());
        this.height = ((short) reader.readShort());
        this.visible = ((reader.stream.readByte() & 1) != 0);
    } 
}
