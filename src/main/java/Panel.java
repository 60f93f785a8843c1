/**
 * Container whose children form a singly linked list through each child's nextSibling field, from
 * firstChild to lastChild. offsetX and offsetY scroll the content.
 */
public class Panel extends Widget
{
    /**
     * Tail of the child list, so appendChild needs no walk; appendChild and removeChild keep it in
     * step.
     */
    public Widget lastChild;
    public boolean clipped;
    public byte layer = (byte)-1;
    /**
     * offsetX and offsetY are the scroll position: children draw at their own coordinates minus
     * these, so a larger offsetY moves content up.
     */
    public short offsetY;
    public short offsetX;
    public Widget firstChild;

    public void readFrom(ObjectReader in) {
        super.readFrom(in);
        offsetX = in.readShort();
        offsetY = in.readShort();
        clipped = in.stream.readByte() != 0;
        layer = in.stream.readByte();
        short numChildren = in.readShort();
        int i = 0;
        while (i < numChildren) {
            Widget child = (Widget) in.readObject((byte)-57, true, false);
            child.setOwner(this);
            i++;
        }
    }
    
    public final void drawChildren(Sprite ctx) {
        Widget entry = this.firstChild;
        for (; entry != null; entry = entry.nextSibling) {
            // Children earlier in the list paint first, so later ones draw over them; hidden
            // children are skipped.
            if (entry.visible) {
                entry.paint(ctx);
            }
        }
    }

    public final void addChild(Widget child) {
        Widget last = this.lastChild;
        Panel panel = this;
        // Moves child to the front of the list, which is drawn first, so it paints beneath its
        // siblings.
        if (last != panel.firstChild) {
            panel.removeChild(child);
            child.nextSibling = panel.firstChild;
            panel.firstChild = child;
        }
    }

    public final Widget childAt(int index) {
        Widget entry = this.firstChild;
        // No bounds check: an index equal to the child count returns null, and a larger one throws
        // NullPointerException.
        for (int i = 0; i < index; i++) {
            entry = entry.nextSibling;
        }
        return entry;
    }

    public final void appendChild(Widget child) {
        Widget last = this.lastChild;
        // Clearing the link first makes the appended child the terminator of the list.
        child.nextSibling = null;
        if (last != null) {
            last.nextSibling = child;
        } else {
            this.firstChild = child;
        }
        this.lastChild = child;
        child.refresh();
    }

    public final void removeChild(Widget child) {
        Widget after = child.nextSibling;
        Widget prev = null;
        Widget entry = firstChild;

        // Walks to find the predecessor; if child is first, prev stays null and firstChild moves
        // to its successor, and removing the only child leaves both ends null.
        for (; entry != null; entry = entry.nextSibling) {
            if (child == entry) break;
            prev = entry;
        }

        // When child was the tail, its predecessor becomes the new tail.
        if (after == null) {
            lastChild = prev;
        }
        if (prev != null) {
            prev.nextSibling = after;
        } else {
            firstChild = after;
        }

        child.nextSibling = null;
        child.refresh();
    }

    public final void paint(Sprite ctx) {
        // Shifts the drawing anchor into content coordinates and undoes the shift at the end, so
        // siblings see the anchor unchanged.
        short dx = (short)(x - offsetX);
        short dy = (short)(y - offsetY);
        ctx.anchorX += dx;
        ctx.anchorY += dy;
        if (clipped) {
            // The clip is converted into content coordinates, then intersected with the visible
            // window offsetX, offsetY, width, height. Example: anchor starting at 0, clip 0,0
            // 100x100, x 10, offsetX 5 and width 50 give anchor 5, clipLeft -5, ix0 5 and ix1 55,
            // a clip 50 pixels wide.
            short clipLeft = (short)(ctx.clipX - ctx.anchorX);
            short clipTop = (short)(ctx.clipY - ctx.anchorY);
            short clipW = ctx.clipWidth;
            short clipH = ctx.clipHeight;
            short cx = offsetX;
            short cy = offsetY;
            short cw = width;
            short ch = height;
            short ix0 = clipLeft;
            short iy0 = clipTop;
            int ix1 = clipLeft + clipW;
            int iy1 = clipTop + clipH;
            if (ix0 < cx) ix0 = cx;
            if (iy0 < cy) iy0 = cy;
            if (ix1 > cx + cw) ix1 = cx + cw;
            if (iy1 > cy + ch) iy1 = cy + ch;
            short clipX = ix0;
            short clipY = iy0;
            short clipW2 = (short)(ix1 - ix0);
            short clipH2 = (short)(iy1 - iy0);
            // An empty intersection skips the children entirely; the previous clip is restored
            // only after they are drawn.
            if (clipW2 > 0 && clipH2 > 0) {
                ctx.setOffsetBounds(clipX, clipY, clipW2, clipH2);
                drawChildren(ctx);
                ctx.setOffsetBounds(clipLeft, clipTop, clipW, clipH);
            }
        } else {
            drawChildren(ctx);
        }
        dx = (short)(-dx);
        dy = (short)(-dy);
        ctx.anchorX += dx;
        ctx.anchorY += dy;
    }

    public final void onAttachChanged(boolean attached) {
        super.onAttachChanged(attached);
        Widget child = firstChild;
        for (; child != null; child = child.nextSibling) {
            child.onAttachChanged(attached);
        }
        // Children are notified before the panel dispatches -122, with 1 for attach and 0 for
        // detach.
        dispatchEvent(this, -122, attached ? 1 : 0);
    }

    public final void translate(short dx, short dy) {
        offsetX += dx;
        offsetY += dy;
        super.refresh();
    }

    public final void setOffset(short dx, short dy) {
        offsetX = dx;
        offsetY = dy;
        super.refresh();
    }

    public final void alignTo(Widget target, boolean requireFull) {
        short[] coords = new short[2];
        computeOffset(coords, target, requireFull);
        short dx = coords[0];
        short dy = coords[1];
        translate(dx, dy);
    }

    public final void computeOffset(short[] out, Widget target, boolean requireFull) {
        Panel panel = this;
        Panel o = target.owner;
        int dx = 0;
        int dy = 0;
        // Climbs from the target's owner to this panel, adding each panel's position minus its
        // scroll; if the chain reaches null first, the result is 0,0.
        for (; o != panel; o = o.owner) {
            if (o == null) {
                out[0] = 0;
                out[1] = 0;
                return;
            }
            dx += o.x - o.offsetX;
            dy += o.y - o.offsetY;
        }
        dx = dx + target.x - offsetX;
        dy = dy + target.y - offsetY;
        // xEnd and yEnd are how far the target's far edge lies past the visible window.
        int xEnd = dx + target.width - width;
        int yEnd = dy + target.height - height;
        boolean widthExceeds = target.width > width;
        boolean heightExceeds = target.height > height;
        int resultX = 0;
        int resultY = 0;
        // A target that fits moves only as needed: negative to reveal its leading edge, positive
        // for its trailing edge, 0 when already inside. Height 100, dy 90 and target height 20
        // give yEnd 10, so translating by 10 shows it at the bottom. A target larger than the
        // window aligns its end when requireFull, otherwise its start.
        if (widthExceeds) {
            resultX = requireFull ? xEnd : dx;
        } else {
            if (dx < 0) resultX = dx;
            if (xEnd > 0) resultX = xEnd;
        }
        if (heightExceeds) {
            resultY = requireFull ? yEnd : dy;
        } else {
            if (dy < 0) resultY = dy;
            if (yEnd > 0) resultY = yEnd;
        }
        out[0] = (short) resultX;
        out[1] = (short) resultY;
    }

    public final void onCommand(int command, boolean started, Scroller scroller) {
        if (started) {
            switch (command) {
                case 13: {
                    short[] rect = scroller.getRect();
                    short rx = rect[0];
                    short ry = rect[1];
                    short rw = rect[2];
                    short rh = rect[3];
                    short oldX = x;
                    short oldY = y;
                    setBounds(rx, ry, rw, rh);
                    // Shifting the scroll offset by the same amount as the position change keeps
                    // children at the same screen position, since paint draws them at x - offsetX.
                    translate((short)(rx - oldX), (short)(ry - oldY));
                    return;
                }
            }
        } else {
            switch (command) {
                case 13: {
                    // On the call that is not started, the current bounds go into the scroller's
                    // offset values, which getRect adds back while the scroller is relative.
                    scroller.setRect(x, y, width, height);
                    return;
                }
            }
        }
        super.onCommand(command, started, scroller);
    }

    public Panel() {
    }

    public Panel(Panel owner) {
        setOwner(owner);
    }
}
