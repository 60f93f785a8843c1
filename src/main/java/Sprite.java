/*
 * Clips image drawing to a current rectangle, tiles images over areas and keeps up to three dirty
 * rectangles. setClip and setOffsetBounds set the clip. drawClipped cuts a source region to it and
 * draws through the ClipPainter's Graphics. drawTiled splits an area into tile pieces and passes
 * each to drawClipped with clipped set, so no piece is cut twice. anchorX and anchorY shift every
 * destination, and allocateRect folds each new rectangle into the dirty slots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite
{

    public abstract void paint(short posX, short posY, short width, short height, int forcePaint, int animInfo, int transform);

    /**
     * Draws a region of an image at the given position, limited to the current clip bounds
     * unless a tiled draw has already clipped it.
     */
    public final void drawClipped(final DataBlock resource, final short dstX, final short dstY, final short srcX, final short srcY, final short width, final short height)
    {
        // The destination is shifted by the anchor; the clip rectangle is kept as clipX and clipY
        // for its origin and clipWidth and clipHeight for its size.
        final short originX = (short)(dstX + anchorX);
        final short originY = (short)(dstY + anchorY);
        short drawX = originX;
        short drawY = originY;
        short drawWidth = width;
        short drawHeight = height;
        // Left and top are raised to the clip edges and right and bottom lowered to them; a region
        // wholly outside ends with zero or negative size and is not drawn.
        if(!clipped)
        {
            final short clipLeft = clipX;
            final short clipTop = clipY;
            final int clipRight = clipLeft + clipWidth;
            int right = originX + width;
            final int clipBottom = clipTop + this.clipHeight;
            int bottom = originY + height;
            if(clipLeft > originX)
            {
                drawX = clipLeft;
            }
            if(clipTop > originY)
            {
                drawY = clipTop;
            }
            if(clipRight < right)
            {
                right = clipRight;
            }
            if(clipBottom < bottom)
            {
                bottom = clipBottom;
            }
            drawWidth = (short)(right - drawX);
            drawHeight = (short)(bottom - drawY);
        }
        if(drawWidth > 0 && drawHeight > 0)
        {
            // Drawing needs this to be a ClipPainter and resource an ImageResource. The Graphics
            // clip is set to the visible part, and the image is placed so that source pixel srcX +
            // (drawX - originX) lands at drawX: with origin 10, clip left 14 and srcX 0, the image
            // goes at x 10 and pixels from 4 onward show.
            final Image defImg = ((ImageResource)resource).image;
            ((ClipPainter)this).graphics.setClip(drawX, drawY, drawWidth, drawHeight);
            ((ClipPainter)this).graphics.drawImage(defImg, drawX - (srcX + (drawX - originX)), drawY - (srcY + (drawY - originY)), Graphics.TOP | Graphics.LEFT);
            return;
        }
    }

    /**
     * Repeats an image region over the destination area, limited to the current clip bounds.
     */
    public final void drawTiled(final DataBlock image, final short periodX, final short periodY, final short insetX, final short insetY, final short tileX, final short tileY, final short tileW, final short tileH, final short destX, final short destY, final short destW, final short destH)
    {
        // The visible area is found in screen coordinates (destination plus anchor, cut to the
        // clip), then moved back to destination coordinates for the tile loops.
        final short dx = anchorX;
        final short dy = anchorY;
        short left = (short)(destX + dx);
        short top = (short)(destY + dy);
        final int clipRight = clipX + clipWidth;
        int right = left + destW;
        final int clipBottom = clipY + clipHeight;
        int bottom = top + destH;
        if(clipX > left)
        {
            left = clipX;
        }
        if(clipY > top)
        {
            top = clipY;
        }
        if(clipRight < right)
        {
            right = clipRight;
        }
        if(clipBottom < bottom)
        {
            bottom = clipBottom;
        }
        final short visibleWidth = (short)(right - left);
        final short visibleHeight = (short)(bottom - top);
        if(visibleWidth > 0 && visibleHeight > 0)
        {
            // left is never below destX plus the anchor, so row and column never fall below destY
            // and destX, and the remainders below are never negative.
            final int startX = left - dx;
            final int endX = startX + visibleWidth;
            int row = top - dy;
            final int endY = row + visibleHeight;
            int rowStep;
            for(; row < endY; row += rowStep)
            {
                // Each band runs from the current row to the next period boundary after destY or
                // to endY, whichever is nearer; rowStep is its height.
                final int offsetY = (row - destY) % periodY;
                int rowEnd = endY - row + offsetY;
                if(periodY < rowEnd)
                {
                    rowEnd = periodY;
                }
                rowStep = rowEnd - offsetY;
                // padTop moves the piece down when the band starts above the inset, and skipTop
                // drops source rows when the band starts below it. With periodY 20, insetY 4,
                // tileH 10, destY 0 and endY 50, rows 0 and 20 draw tile rows 0 to 9 at 4 and 24,
                // and row 40, a band of 10, draws rows 0 to 5 at 44.
                int padTop = insetY - offsetY;
                if(padTop < 0)
                {
                    padTop = 0;
                }
                int skipTop = offsetY - insetY;
                if(skipTop < 0)
                {
                    skipTop = 0;
                }
                int sourceBottom = rowEnd - insetY;
                if(tileH < sourceBottom)
                {
                    sourceBottom = tileH;
                }
                // A band that ends before the inset gives zero height, so drawClipped draws
                // nothing for it.
                int rowHeight = sourceBottom - skipTop;
                if(rowHeight < 0)
                {
                    rowHeight = 0;
                }
                int columnStep;
                for(int column = startX; column < endX; column += columnStep)
                {
                    // Columns repeat the row logic with periodX, insetX and tileW.
                    final int offsetX = (column - destX) % periodX;
                    int columnEnd = endX - column + offsetX;
                    if(periodX < columnEnd)
                    {
                        columnEnd = periodX;
                    }
                    columnStep = columnEnd - offsetX;
                    int padLeft = insetX - offsetX;
                    if(padLeft < 0)
                    {
                        padLeft = 0;
                    }
                    int skipLeft = offsetX - insetX;
                    if(skipLeft < 0)
                    {
                        skipLeft = 0;
                    }
                    int sourceRight = columnEnd - insetX;
                    if(tileW < sourceRight)
                    {
                        sourceRight = tileW;
                    }
                    int columnWidth = sourceRight - skipLeft;
                    if(columnWidth < 0)
                    {
                        columnWidth = 0;
                    }
                    // Set before each piece so drawClipped skips its own cutting, and cleared
                    // after the loops so later direct calls cut again.
                    clipped = true;
                    drawClipped(image, (short)(column + padLeft), (short)(row + padTop), (short)(tileX + skipLeft), (short)(tileY + skipTop), (short)columnWidth, (short)rowHeight);
                }
            }
            clipped = false;
            return;
        }
    }

    public final void setOffsetBounds(short posX, short posY, short width, short height)
    {
        // The position is taken relative to the anchor and stored in screen coordinates, as
        // setClip expects.
        setClip((short)(posX + this.anchorX), (short)(posY + this.anchorY), width, height);
    }

    public final void setClip(short offsetX, short offsetY, short clipW, short clipH)
    {
        clipX = offsetX;
        clipY = offsetY;
        clipWidth = clipW;
        clipHeight = clipH;
    }

    /**
     * Adds a rectangle to the at most three tracked regions, growing or merging
     * existing ones when a slot has to be shared.
     */
    public final void allocateRect(short x1, short y1, short w, short h)
    {
        // Empty or negative rectangles are ignored.
        if(w <= 0 || h <= 0)
        {
            return;
        }
        boolean mergeFound = false;
        short mergedX = 0;
        short mergedY = 0;
        short mergedW = 0;
        short mergedH = 0;
        int bestArea = 2000000;
        int pairA = 0;
        int pairB = 1;
        final int requiredArea = w * h;
        final int count = dirtyCount;
        for(int i = 0; i < count; i++)
        {
            final short ix = dirtyX[i];
            final short iy = dirtyY[i];
            final short iw = dirtyW[i];
            final short ih = dirtyH[i];
            final short minX = ix < x1 ? ix : x1;
            final short minY = iy < y1 ? iy : y1;
            final short maxX = (short)(ix + iw) > (short)(x1 + w) ? (short)(ix + iw) : (short)(x1 + w);
            final short newW = (short)(maxX - minX);
            final short maxY = (short)(iy + ih) > (short)(y1 + h) ? (short)(iy + ih) : (short)(y1 + h);
            final short newH = (short)(maxY - minY);
            final int bounding = newW * newH;
            // A slot absorbs the new rectangle when the grown box exceeds the two areas by at most
            // mergeSlack. With slack 240, slot 0,0,10,10 and new 10,0,10,10 give a 20 by 10 box
            // and 200 - (100 + 100) = 0, so the slot grows.
            if((bounding - (dirtyAreas[i] + requiredArea)) <= mergeSlack)
            {
                dirtyX[i] = minX;
                dirtyY[i] = minY;
                dirtyW[i] = newW;
                dirtyH[i] = newH;
                dirtyAreas[i] = bounding;
                return;
            }
            // Otherwise the slot whose combined box is smallest is remembered as the fallback.
            if(bounding < bestArea)
            {
                bestArea = bounding;
                mergedX = minX;
                mergedY = minY;
                mergedW = newW;
                mergedH = newH;
                pairA = i;
            }
        }
        if(count < 3)
        {
            dirtyX[count] = x1;
            dirtyY[count] = y1;
            dirtyW[count] = w;
            dirtyH[count] = h;
            dirtyAreas[count] = w * h;
            dirtyCount++;
            return;
        }
        // With three slots in use, two stored slots are merged if their union is smaller than the
        // best union with the new rectangle: the pair goes into pairA and the new rectangle into
        // pairB. Otherwise slot pairA grows to cover the new rectangle.
        for(int i = 0; i < 2; i++)
        {
            for(int j = i + 1; j < 3; j++)
            {
                final short ix = dirtyX[i];
                final short iy = dirtyY[i];
                final short iw = dirtyW[i];
                final short ih = dirtyH[i];
                final short jx = dirtyX[j];
                final short jy = dirtyY[j];
                final short jw = dirtyW[j];
                final short jh = dirtyH[j];
                final short mergeMinX = (ix < jx) ? ix : jx;
                final short mergeMinY = (iy < jy) ? iy : jy;
                final short mergeMaxX = (short)(ix + iw) > (short)(jx + jw) ? (short)(ix + iw) : (short)(jx + jw);
                final short mergeW = (short)(mergeMaxX - mergeMinX);
                final short mergeMaxY = (short)(iy + ih) > (short)(jy + jh) ? (short)(iy + ih) : (short)(jy + jh);
                final short mergeH = (short)(mergeMaxY - mergeMinY);
                final int mergeArea = mergeW * mergeH;
                if(mergeArea < bestArea)
                {
                    mergeFound = true;
                    bestArea = mergeArea;
                    mergedX = mergeMinX;
                    mergedY = mergeMinY;
                    mergedW = mergeW;
                    mergedH = mergeH;
                    pairA = i;
                    pairB = j;
                }
            }
        }
        dirtyX[pairA] = mergedX;
        dirtyY[pairA] = mergedY;
        dirtyW[pairA] = mergedW;
        dirtyH[pairA] = mergedH;
        // The stored area is that of the bounding box, which the slack test compares against.
        dirtyAreas[pairA] = bestArea;
        if(mergeFound)
        {
            dirtyX[pairB] = x1;
            dirtyY[pairB] = y1;
            dirtyW[pairB] = w;
            dirtyH[pairB] = h;
            dirtyAreas[pairB] = w * h;
        }
    }

    public Sprite(int[] bounds)
    {
        dirtyH = new short[3];
        dirtyAreas = new int[3];
        dirtyIndex = -1;
        visible = true;
        // Only the first three bounds values are copied; bounds[0] and bounds[1] size rects at the
        // origin, and bounds[0] also becomes mergeSlack.
        final int copy[] = new int[3];
        copy[0] = bounds[0];
        copy[1] = bounds[1];
        copy[2] = bounds[2];
        this.bounds = copy;
        rects = PlayField.rect((short)0, (short)0, (short)bounds[0], (short)bounds[1]);
        mergeSlack = bounds[0];
    }

    public int[] bounds;
    public short clipY;
    public short clipWidth;
    public short[] rects;
    public int dirtyIndex;
    public boolean visible;
    public short clipHeight;
    public short clipX;
    public int mergeSlack;
    public short anchorX;
    public short anchorY;
    /**
     * dirtyX, dirtyY, dirtyW, dirtyH and dirtyAreas are parallel three-slot arrays, of which the
     * first dirtyCount are in use.
     */
    public short dirtyX[] = new short[3];
    public short dirtyY[] = new short[3];
    public short dirtyW[] = new short[3];
    public short dirtyH[];
    public int dirtyAreas[];
    public int dirtyCount;
    public boolean clipped;
}
