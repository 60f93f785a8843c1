public final class TextItem extends Widget
{

    /**
     * Only kind 1 handles command 8 itself; every other kind, and every other command, goes to the
     * base handler.
     */
    public final void onCommand(int result, boolean isKeyDown, Scroller parser)
    {
        if(kind != 1)
        {
            super.onCommand(result, isKeyDown, parser);
            return;
        } else
        {
            applyKindState(result, isKeyDown, parser);
            return;
        }
    }

    private void applyKindState(int state, boolean value, Scroller parser)
    {
        switch(state)
        {
        default:
            super.onCommand(state, value, parser);
            break;

        case 8:
            if(value)
            {
                // On key down, sets the colour from parser values 0-2, adding the offsets in 4-6
                // when inverted; each result is masked to 0-255, so 200 + 100 becomes 44.
                int[] parserValues = parser.values;
                short[] newCoords = new short[3];
                if(parser.inverted != 0)
                {
                    newCoords[0] = (short)((byte)(parserValues[0] + parserValues[4]) & 0xff);
                    newCoords[1] = (short)((byte)(parserValues[1] + parserValues[5]) & 0xff);
                    newCoords[2] = (short)((byte)(parserValues[2] + parserValues[6]) & 0xff);
                } else
                {
                    newCoords[0] = (short)((byte)parserValues[0] & 0xff);
                    newCoords[1] = (short)((byte)parserValues[1] & 0xff);
                    newCoords[2] = (short)((byte)parserValues[2] & 0xff);
                }
                setCoords(newCoords);
            } else
            {
                // On key up, stores the current colour in parser values 4-6 for the next inverted
                // apply.
                short[] currentCoords = coords;
                int[] parserValues = parser.values;
                parserValues[4] = currentCoords[0];
                parserValues[5] = currentCoords[1];
                parserValues[6] = currentCoords[2];
            }
            break;
        }
    }

    public final void onShow()
    {
        if(kind != 0)
        {
            super.onShow();
        } else
        {
            reflowIfNeeded();
        }
    }

    private void reflowIfNeeded()
    {
        if(visible && dirty)
            refresh();
        super.onShow();
    }

    public final void onResize()
    {
        if(kind != 0)
        {
            super.onResize();
            return;
        }
        // Reflows only when the width has changed since the last layout, which layoutKey records.
        if(dirty && layoutKey != width)
            reflowText();
    }

    /**
     * Refreshes only when one of the three components actually changes.
     */
    public final void setCoords(short[] row)
    {
        boolean hasChanged = false;
        if(coords[0] != row[0] || coords[1] != row[1] || coords[2] != row[2])
        {
            hasChanged = true;
        }
        if(hasChanged)
        {
            coords[0] = row[0];
            coords[1] = row[1];
            coords[2] = row[2];
            refresh();
        }
    }

    public final void readFields(ObjectReader reader)
    {
        super.readFrom(reader);
        text = null;
        // The read order must match the stored order: text, font, align, one short that is
        // skipped, then the wrap flag.
        text = (NullTerminatedString)reader.readObject((byte)12, false, false);
        textLength = PlayField.cstrLength(text.bytes);
        font = (Sound)reader.readObject((byte)23, false, false);
        align = (byte)reader.stream.readShort();
        reader.readShort();
        dirty = reader.stream.readShort() != 0;
        reflowText();
    }

    public final void writeFields(ObjectReader writer)
    {
        super.readFrom(writer);
        PlayField.readHeader(writer, coords);
    }

    public final void readFrom(ObjectReader writer)
    {
        if(kind != 0)
        {
            writeFields(writer);
            return;
        } else
        {
            readFields(writer);
        }
    }

    /**
     * A nonzero kind is a filled rectangle with a three-part colour; kind 0 is text.
     */
    public TextItem(int kind)
    {
        super();
        this.kind = (byte)kind;
        if(kind != 0)
        {
            coords = new short[3];
            return;
        } else
        {
            text = new NullTerminatedString();
            align = 0;
            lineCount = 1;
            return;
        }
    }

    public TextItem(Panel root, int kind)
    {
        super();
        this.kind = (byte)kind;
        coords = new short[3];
        setOwner(root);
    }

    public TextItem(Panel frame, Sound model, NullTerminatedString str,
                    short x,
                    short y,
                    short w,
                    short h,
                    byte align, int kind)
    {
        super();
        this.kind = (byte)kind;
        lineCount = 1;
        super.setOwner(frame);
        super.setBounds(x, y, w, h);
        setModel(model);
        setText(str);
        // The alignment is compared after setText, so a matching align does not trigger a second
        // refresh.
        if(this.align != align)
        {
            this.align = align;
            refresh();
        }
    }

    public final void setModel(Sound font)
    {
        if(this.font != font)
        {
            this.font = font;
            if(font == null)
                return;
            reflowText();
            refresh();
        }
    }

    public final void setText(NullTerminatedString str)
    {
        text = str;
        textLength = PlayField.cstrLength(text.bytes);
        reflowText();
        // The line variable always starts at 0, so topLine is always reset to 0.
        short line = 0;
        if(line >= lineCount && lineCount > 0)
            line = (short)(lineCount - 1);
        else
            line = 0;
        topLine = line;
        refresh();
    }

    // Splits the text into lines that fit the width (multi-line mode) or measures the single line
    public final void reflowText()
    {
        // The dirty flag selects multi-line wrapping; without it the text is measured as a single
        // line.
        if(dirty)
        {
            short maxW = super.width;
            Sound sound = font;
            if(maxW != 0 && sound != null)
            {
                // per line: start index, end index and pixel width
                IntSlots helper = new IntSlots(192, 192);
                NullTerminatedString str = text;
                short line = 1;
                short breakIdx = -1;
                int lineWidth = 0;
                int breakWidth = 0;
                PlayField.ensureCapacity(helper, 2);
                PlayField.setFirst(helper, 0, 0);
                short ptr = 0;
                byte next;
                // The character flags are used as follows: 8 marks a break character, 4 then 2
                // marks a break that follows the character, and 0x10 forces a new line.
                int nextFlags = PlayField.charClass(next = str.bytes[0]);
                while(next != 0)
                {
                    byte lastChar = next;
                    int flags = nextFlags;
                    next = str.bytes[ptr + 1];
                    nextFlags = PlayField.charClass(next);
                    // CR LF is handled as a single line break
                    if(lastChar != 13 || next != 10)
                    {
                        boolean canBreak = false;
                        boolean breakAfter = false;
                        if((flags & 8) != 0)
                        {
                            canBreak = true;
                            breakIdx = ptr;
                        } else
                        if((flags & 4) != 0 && (nextFlags & 2) != 0 && next != 0)
                        {
                            canBreak = true;
                            breakIdx = (short)(ptr + 1);
                            breakAfter = true;
                        }
                        if(canBreak)
                            breakWidth = lineWidth;
                        boolean gap = false;
                        boolean overflow = false;
                        if((flags & 0x10) != 0)
                            overflow = true;
                        else
                        {
                            if(!canBreak || next == 0)
                                gap = (nextFlags & 2) == 0;
                            else
                                gap = true;
                            int w = lineWidth + sound.measure(lastChar, lineWidth == 0, !gap);
                            if(gap)
                                w += sound.measure(next, false, true);
                            // When the line exactly fills the width it still fits, provided a
                            // break character or the end of the text comes next.
                            if(w > maxW)
                            {
                                overflow = true;
                            } else
                            if(w == maxW)
                            {
                                if((nextFlags & 8) != 0)
                                    overflow = false;
                                else
                                if(gap)
                                    overflow = str.bytes[ptr + 2] != 0;
                                else
                                    overflow = true;
                            }
                        }
                        if(!overflow)
                        {
                            lineWidth += sound.measure(lastChar, lineWidth == 0, false);
                        } else
                        {
                            boolean endSegment = false;
                            // With no earlier break point, the line is broken at the current
                            // character, or one character earlier when no gap follows.
                            if(breakIdx == -1)
                            {
                                if(gap)
                                {
                                    breakIdx = ptr;
                                    breakWidth = lineWidth;
                                }
                                endSegment = true;
                            }
                            if(breakIdx != -1)
                            {
                                if(breakAfter)
                                    breakWidth += sound.measure(lastChar, lineWidth == 0, false);
                                byte breakChar = str.bytes[breakIdx];
                                if((PlayField.charClass(breakChar) & 8) == 0)
                                    breakWidth += sound.measure(breakChar, lineWidth == 0, false);
                                ptr = breakIdx;
                                if(!endSegment)
                                    breakIdx--;
                            } else
                            {
                                if(!gap)
                                {
                                    ptr--;
                                    breakIdx = ptr;
                                }
                                breakWidth = lineWidth;
                            }
                            // drop trailing blanks from the finished line
                            int lineStart = PlayField.getFirst(helper, line - 1);
                            if(lineStart <= breakIdx)
                            {
                                byte breakChar;
                                do
                                {
                                    breakChar = str.bytes[breakIdx];
                                    int nodeId = PlayField.charClass(breakChar);
                                    breakWidth -= sound.measure(breakChar, breakWidth == 0, false);
                                    if((nodeId & 0x10) == 0 && (nodeId & 8) == 0)
                                        break;
                                    breakIdx--;
                                } while(breakIdx > lineStart);
                                breakWidth += sound.measure(breakChar, breakWidth == 0, true);
                            }
                            PlayField.ensureCapacity(helper, line + 1);
                            PlayField.setLast(helper, line - 1, breakWidth);
                            PlayField.setMiddle(helper, line - 1, breakIdx);
                            // The next line starts right after the break; the loop then resumes
                            // from the character after ptr.
                            PlayField.setFirst(helper, line, ptr + 1);
                            line++;
                            nextFlags = PlayField.charClass(next = str.bytes[ptr + 1]);
                            breakIdx = -1;
                            lineWidth = 0;
                        }
                    }
                    ptr++;
                }
                PlayField.ensureCapacity(helper, line + 1);
                PlayField.setFirst(helper, line, ptr);
                PlayField.setMiddle(helper, line, -1);
                if(ptr > 0)
                {
                    int lineStart = PlayField.getFirst(helper, line - 1);
                    if(lineStart < ptr)
                    {
                        byte breakChar;
                        do
                        {
                            breakChar = str.bytes[ptr - 1];
                            int nodeId = PlayField.charClass(breakChar);
                            lineWidth -= sound.measure(breakChar, lineWidth == 0, false);
                            if((nodeId & 0x10) == 0 && (nodeId & 8) == 0)
                                break;
                            ptr--;
                        } while(ptr > lineStart);
                        lineWidth += sound.measure(breakChar, lineWidth == 0, true);
                    }
                }
                PlayField.setLast(helper, line - 1, lineWidth);
                PlayField.setMiddle(helper, line - 1, ptr - 1);
                short len = line;
                // Each entry packs the end index in the high 16 bits and the start index in the
                // low 16 bits; start 5 and end 12 give 0x000C0005.
                int[] valLen = new int[line + 1];
                for(int i = 0; i <= len; i++)
                {
                    valLen[i] &= 0xFFFF0000;
                    valLen[i] |= (short)PlayField.getFirst(helper, i);
                    valLen[i] &= 0xFFFF;
                    valLen[i] |= helper.slots[i * 3 + 1] << 16;
                }

                short[] n = new short[len];
                for(int i = 0; i < len; i++)
                    n[i] = (short)helper.slots[i * 3 + 2];

                charWidths = valLen;
                coords = n;
                layoutKey = maxW;
                lineCount = len;
                // The height is the line count times the line height, minus the trailing gap of
                // the last line, taken from metrics byte 1.
                setSize(maxW, (short)(len * getLineHeight() - ((CharMetrics)font.resolver).buffer[1]));
            }
        } else
        {
            lineCount = 1;
            NullTerminatedString str = text;
            int valLen = textLength;
            if(str != null && font != null)
            {
                if(!wrapWords)
                {
                    // Trailing spaces are trimmed only when wrapWords is off, and textLength is
                    // shortened to match.
                    for(; valLen > 0 && str.bytes[valLen - 1] == 32; valLen--);
                    textLength = valLen;
                }
                short[] num = new short[1];
                Sound sound = font;
                int textWidth;
                if(valLen == 0)
                {
                    textWidth = 0;
                } else
                {
                    CharMetrics metrics = (CharMetrics)sound.resolver;
                    int count = valLen;
                    int total = 0;
                    int pos = 0;
                    if(valLen < 0)
                        count = PlayField.cstrLength(str.bytes) - 0;
                    if(count > 0)
                    {
                        boolean first = true;
                        byte ch;
                        // skip trailing characters that have no glyph
                        do
                        {
                            ch = str.bytes[0 + count - 1];
                        } while((ch == -1 || ch == 10 || metrics.lookupIndex(ch) == 255) && --count > 0);
                        while(count-- > 0)
                        {
                            byte c = str.bytes[pos++];
                            total += metrics.resolve(sound.frames, c, first, count <= 0, true);
                            first = false;
                        }
                    }
                    textWidth = total;
                }
                num[0] = (short)textWidth;
                coords = num;
            } else
            if(str == null)
            {
                textLength = 0;
                return;
            }
        }
    }

    public final void paint(Sprite g)
    {
        if(kind != 0)
        {
            g.paint(x, y, width, height, coords[0], coords[1], coords[2]);
            return;
        }
        NullTerminatedString str = text;
        Sound snd = font;
        if(str.bytes[0] != 0)
        {
            if(snd == null)
                return;
            // Multi-line drawing starts from the first line visible in the clip and stops once a
            // line starts below the clip's bottom.
            if(dirty && lineCount > 1)
            {
                int[] valLen = charWidths;
                short lineCount = this.lineCount;
                short x = this.x;
                short y = this.y;
                short width = this.width;
                short height = this.height;
                short currentLine = topLine;
                byte align = this.align;
                short[] coords = this.coords;
                if(snd == null)
                    return;
                byte lineHeight = ((CharMetrics)snd.resolver).buffer[0];
                int heightDiff0 = lineHeight - ((CharMetrics)snd.resolver).buffer[1];
                short gc = (short)(x + g.anchorX);
                short offsetY = g.anchorY;
                short textY = (short)(y + offsetY);
                boolean inRange0 = gc >= g.clipX && (short)(gc + width - 1) <= (short)(g.clipX + g.y - 1);
                short visTop0 = g.x;
                short clipBot0 = (short)(g.x + g.height - 1);
                short endY2 = (short)(textY + height - 1);
                int topDiff = visTop0 - textY;
                int gCurLine = currentLine;
                int visTop = textY;
                if(topDiff > 0)
                {
                    visTop = textY + topDiff;
                    if(topDiff > heightDiff0)
                    {
                        // A line hidden above the clip is skipped; for example, topDiff 25 with a
                        // first-line gap of 5 and a line height of 10 skips 1 + 20/10 = 3 lines.
                        gCurLine = currentLine + 1 + (topDiff - heightDiff0) / lineHeight;
                        heightDiff0 = lineHeight;
                    }
                }
                if(gCurLine > lineCount - 1)
                    return;
                short clipBot1 = endY2;
                if(endY2 > clipBot0)
                    clipBot1 = clipBot0;
                int j = (gCurLine - currentLine) * lineHeight;
                short drawY = (short)(textY - g.anchorY + j);
                int j1 = visTop - offsetY;
                int j2 = clipBot1 - offsetY;
                int j3 = gCurLine;
                int baseYLocal = y + j;
                int lineEnd = baseYLocal + heightDiff0;
                do
                {
                    // Clipping checks are skipped only when the whole line lies inside the clip.
                    g.clipped = inRange0 && baseYLocal >= j1 && lineEnd - 1 <= j2;
                    int end = valLen[j3] >> 16;
                    int start = valLen[j3] & 0xffff;
                    snd.drawText(g, str, (short)(x + PlayField.alignOffset(align, width, coords[j3])), drawY, start, end - start + 1);
                    drawY += lineHeight;
                    j3++;
                    baseYLocal = lineEnd;
                    lineEnd += lineHeight;
                } while(j3 < lineCount && baseYLocal <= j2);
                g.clipped = false;
                return;
            }
            int len = textLength;
            short firstWidth = coords[0];
            if(str.bytes[0] == 0)
                return;
            short left = (short)(x + g.anchorX);
            short top = (short)(y + g.anchorY);
            short clipLeft = g.clipX;
            short clipTop = g.x;
            short clipWidth = g.y;
            short clipHeight = g.height;
            if(left >= clipLeft && top >= clipTop && (short)(left + width - 1) <= (short)(clipLeft + clipWidth - 1)
                    && (short)(top + height - 1) <= (short)(clipTop + clipHeight - 1))
            {
                g.clipped = true;
            } else
            if(!(left + width > clipLeft && top + height > clipTop && clipLeft + clipWidth > left && clipTop + clipHeight > top))
            {
                return;
            }
            snd.drawText(g, str, (short)(x + PlayField.alignOffset(align, width, firstWidth)), y, 0, len);
            g.clipped = false;
        }
    }

    public final short getLineHeight()
    {
        return (short)((CharMetrics)font.resolver).buffer[0];
    }

    public NullTerminatedString text;
    public Sound font;
    public byte align;
    public byte kind;
    public int textLength;
    public short lineCount,
               topLine;
    public boolean wrapWords;
    public short coords[];
    public int charWidths[];
    public boolean dirty;
    public short layoutKey;
}
