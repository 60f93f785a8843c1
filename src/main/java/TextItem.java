/**
 * A widget whose kind, fixed at construction, selects its role. Kind 0 shows text, and any other
 * kind holds three colour components in coords and passes them with its bounds to the Sprite's
 * paint. For text, setText, setFont and readFields call reflowText. In wrap mode reflowText splits
 * the text into lines, storing packed start and end indices in lineRanges and per-line pixel
 * widths in coords; otherwise it measures one line into coords[0]. paint then draws only the lines
 * that fall inside the clip. Kind 1 also handles command 8 by loading its colour from a Scroller's
 * values or saving it back to them.
 */
public final class TextItem extends Widget
{

    /**
     * Only kind 1 gets the colour command; every other kind passes all commands straight to
     * Widget.
     */
    public final void onCommand(int command, boolean isKeyDown, Scroller parser)
    {
        if(kind != 1)
        {
            super.onCommand(command, isKeyDown, parser);
            return;
        } else
        {
            applyKindState(command, isKeyDown, parser);
            return;
        }
    }

    private void applyKindState(int command, boolean isKeyDown, Scroller parser)
    {
        // Command 8 is the only command this kind handles itself; any other command still goes to
        // Widget.
        switch(command)
        {
        default:
            super.onCommand(command, isKeyDown, parser);
            break;

        case 8:
            if(isKeyDown)
            {
                // On key down, sets the colour from parser values 0-2, adding the offsets in 4-6
                // when relative; each component is masked to 0-255, so 200 + 100 becomes 44.
                int[] parserValues = parser.values;
                short[] newCoords = new short[3];
                if(parser.relative != 0)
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
                // On key up, stores the current colour in parser values 4-6 for the next relative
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

    /**
     * For the text kind, refreshes before Widget's onShow only when the item is visible and in
     * wrap mode.
     */
    private void reflowIfNeeded()
    {
        if(visible && wrap)
            refresh();
        super.onShow();
    }

    /**
     * Non-text kinds defer to Widget. The text kind never calls Widget's onResize.
     */
    public final void onResize()
    {
        if(kind != 0)
        {
            super.onResize();
            return;
        }
        // Reflows only when the width has changed since the last layout, which layoutWidth records.
        if(wrap && layoutWidth != width)
            reflowText();
    }

    /**
     * Refreshes only when at least one of the three components differs. The values are copied into
     * the item's own array, so the caller's array is not kept.
     */
    public final void setCoords(short[] components)
    {
        boolean hasChanged = false;
        if(coords[0] != components[0] || coords[1] != components[1] || coords[2] != components[2])
        {
            hasChanged = true;
        }
        if(hasChanged)
        {
            coords[0] = components[0];
            coords[1] = components[1];
            coords[2] = components[2];
            refresh();
        }
    }

    /**
     * Reads, in stream order, the base widget data, the text object (tag 12), the font object (tag
     * 23), align, one further short, and the wrap flag. reflowText runs last so that the layout
     * uses all of them.
     */
    public final void readFields(ObjectReader reader)
    {
        super.readFrom(reader);
        text = null;
        text = (NullTerminatedString)reader.readObject((byte)12, false, false);
        textLength = PlayField.cstrLength(text.bytes);
        font = (Sound)reader.readObject((byte)23, false, false);
        align = (byte)reader.stream.readShort();
        reader.readShort();
        wrap = reader.stream.readShort() != 0;
        reflowText();
    }

    /**
     * Used by non-text kinds: reads the base widget data, then hands coords to
     * PlayField.readHeader for the three components.
     */
    public final void writeFields(ObjectReader reader)
    {
        super.readFrom(reader);
        PlayField.readHeader(reader, coords);
    }

    public final void readFrom(ObjectReader reader)
    {
        if(kind != 0)
        {
            writeFields(reader);
            return;
        } else
        {
            readFields(reader);
        }
    }

    /**
     * Kind 0 gets empty text, align 0 and one line. Other kinds get only a three-element coords
     * array and no text, so text methods on them would find text null.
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

    /**
     * Always allocates a three-element coords array whatever the kind, and attaches the item to
     * the given root.
     */
    public TextItem(Panel root, int kind)
    {
        super();
        this.kind = (byte)kind;
        coords = new short[3];
        setOwner(root);
    }

    /**
     * The order matters: bounds are set before setFont and setText, because both reflow using the
     * width and font. Align is applied last and refreshes only when it differs from the default 0.
     */
    public TextItem(Panel frame, Sound font, NullTerminatedString str,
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
        setFont(font);
        setText(str);
        if(this.align != align)
        {
            this.align = align;
            refresh();
        }
    }

    /**
     * A null font is stored without reflowing or refreshing; a non-null one reflows the current
     * text at once.
     */
    public final void setFont(Sound font)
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

    /**
     * textLength is the null-terminated length of the new text. After reflowing, topLine ends up
     * 0, so the text is shown from its first line.
     */
    public final void setText(NullTerminatedString str)
    {
        text = str;
        textLength = PlayField.cstrLength(text.bytes);
        reflowText();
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
        // The wrap flag selects multi-line wrapping; without it the text is measured as a single
        // line.
        if(wrap)
        {
            // Wrapping needs a nonzero width and a font. With either missing nothing is
            // recomputed, and lineRanges, coords and lineCount keep their previous layout.
            short maxW = super.width;
            Sound sound = font;
            if(maxW != 0 && sound != null)
            {
                // per line: start index, end index and pixel width
                IntSlots lineSlots = new IntSlots(192, 192);
                NullTerminatedString str = text;
                // line counts the lines started so far. breakIdx is -1 until the current line has
                // a break point. lineWidth is the pixel width accepted on this line, and
                // breakWidth is the width up to the latest break point.
                short line = 1;
                short breakIdx = -1;
                int lineWidth = 0;
                int breakWidth = 0;
                PlayField.ensureCapacity(lineSlots, 2);
                PlayField.setFirst(lineSlots, 0, 0);
                short ptr = 0;
                byte next;
                int nextFlags = PlayField.charClass(next = str.bytes[0]);
                while(next != 0)
                {
                    byte lastChar = next;
                    int flags = nextFlags;
                    // Peeks one character ahead. Reading ptr + 1 stays in range because the loop
                    // ends on the terminator.
                    next = str.bytes[ptr + 1];
                    nextFlags = PlayField.charClass(next);
                    // CR LF is handled as a single line break
                    if(lastChar != 13 || next != 10)
                    {
                        boolean canBreak = false;
                        boolean breakAfter = false;
                        // A character with bit 8 is a break point at itself. A character with bit
                        // 4 followed by one with bit 2 gives a break point just after it, marked
                        // by breakAfter. At either kind of break point, breakWidth records the
                        // width accepted so far.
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
                        // A character with bit 0x10 always ends the line, whatever the width.
                        if((flags & 0x10) != 0)
                            overflow = true;
                        else
                        {
                            if(!canBreak || next == 0)
                                gap = (nextFlags & 2) == 0;
                            else
                                gap = true;
                            // w is the width the line would have with this character added, plus
                            // the next character when gap is set. Overflow is when w exceeds maxW.
                            // At exactly maxW the line still fits if the next character has bit 8,
                            // or, with gap, only if the text ends right after the next character.
                            // For example, maxW 40 with lineWidth 34 and a 6-pixel character gives
                            // w = 40, which fits when the next character has bit 8.
                            int w = lineWidth + sound.measure(lastChar, lineWidth == 0, !gap);
                            if(gap)
                                w += sound.measure(next, false, true);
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
                        // A fitting character adds its own width; the look-ahead width added to w
                        // is not kept.
                        if(!overflow)
                        {
                            lineWidth += sound.measure(lastChar, lineWidth == 0, false);
                        } else
                        {
                            // endSegment means no break point was recorded before the overflow.
                            // With gap the line then ends at the current character. Without gap,
                            // ptr steps back so the current character begins the next line. With
                            // an earlier break point the scan resumes after it, and breakIdx moves
                            // one back so the break character itself is not part of the line.
                            boolean endSegment = false;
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
                            int lineStart = PlayField.getFirst(lineSlots, line - 1);
                            if(lineStart <= breakIdx)
                            {
                                byte breakChar;
                                do
                                {
                                    breakChar = str.bytes[breakIdx];
                                    int charBits = PlayField.charClass(breakChar);
                                    breakWidth -= sound.measure(breakChar, breakWidth == 0, false);
                                    if((charBits & 0x10) == 0 && (charBits & 8) == 0)
                                        break;
                                    breakIdx--;
                                } while(breakIdx > lineStart);
                                breakWidth += sound.measure(breakChar, breakWidth == 0, true);
                            }
                            // Stores the finished line's width and end index in slot line - 1 and
                            // the next line's start at ptr + 1. The look-ahead is reloaded from
                            // there because ptr may have moved backwards. The break point and
                            // width then reset for the new line.
                            PlayField.ensureCapacity(lineSlots, line + 1);
                            PlayField.setLast(lineSlots, line - 1, breakWidth);
                            PlayField.setMiddle(lineSlots, line - 1, breakIdx);
                            PlayField.setFirst(lineSlots, line, ptr + 1);
                            line++;
                            nextFlags = PlayField.charClass(next = str.bytes[ptr + 1]);
                            breakIdx = -1;
                            lineWidth = 0;
                        }
                    }
                    ptr++;
                }
                // Closes the layout: the slot after the last line gets the terminator index as its
                // start and -1 as its end. The last line gets the same trailing-blank trimming,
                // ending at ptr - 1.
                PlayField.ensureCapacity(lineSlots, line + 1);
                PlayField.setFirst(lineSlots, line, ptr);
                PlayField.setMiddle(lineSlots, line, -1);
                if(ptr > 0)
                {
                    int lineStart = PlayField.getFirst(lineSlots, line - 1);
                    if(lineStart < ptr)
                    {
                        byte breakChar;
                        do
                        {
                            breakChar = str.bytes[ptr - 1];
                            int charBits = PlayField.charClass(breakChar);
                            lineWidth -= sound.measure(breakChar, lineWidth == 0, false);
                            if((charBits & 0x10) == 0 && (charBits & 8) == 0)
                                break;
                            ptr--;
                        } while(ptr > lineStart);
                        lineWidth += sound.measure(breakChar, lineWidth == 0, true);
                    }
                }
                PlayField.setLast(lineSlots, line - 1, lineWidth);
                PlayField.setMiddle(lineSlots, line - 1, ptr - 1);
                short len = line;
                // Packs each line's start into the low 16 bits and its inclusive end into the high
                // 16 bits; start 12 and end 25 give (25 << 16) | 12. The array has line + 1
                // entries, the last being the closing sentinel.
                int[] valLen = new int[line + 1];
                for(int i = 0; i <= len; i++)
                {
                    valLen[i] &= 0xFFFF0000;
                    valLen[i] |= (short)PlayField.getFirst(lineSlots, i);
                    valLen[i] &= 0xFFFF;
                    valLen[i] |= lineSlots.slots[i * 3 + 1] << 16;
                }

                short[] widths = new short[len];
                for(int i = 0; i < len; i++)
                    widths[i] = (short)lineSlots.slots[i * 3 + 2];

                // For the text kind coords holds per-line pixel widths, not colour. layoutWidth
                // records the width this layout used, so onResize can tell when a reflow is
                // needed.
                lineRanges = valLen;
                coords = widths;
                layoutWidth = maxW;
                lineCount = len;
                // Height is lines times line height, minus metrics value 1; three lines of height
                // 12 with that value 2 give 34.
                setSize(maxW, (short)(len * getLineHeight() - ((CharMetrics)font.resolver).buffer[1]));
            }
        } else
        {
            lineCount = 1;
            NullTerminatedString str = text;
            int valLen = textLength;
            if(str != null && font != null)
            {
                // Unless wrapWords is set, trailing spaces are cut and textLength shrinks to
                // match, so "OK  " keeps length 2.
                if(!wrapWords)
                {
                    for(; valLen > 0 && str.bytes[valLen - 1] == 32; valLen--);
                    textLength = valLen;
                }
                short[] widths = new short[1];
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
                            // Characters equal to -1 or 10, and those whose lookupIndex is 255,
                            // are dropped from the end before measuring.
                            ch = str.bytes[0 + count - 1];
                        } while((ch == -1 || ch == 10 || metrics.lookupIndex(ch) == 255) && --count > 0);
                        while(count-- > 0)
                        {
                            byte c = str.bytes[pos++];
                            // Sums the resolved width of each character. The first-character flag
                            // is true only for the first, and the count <= 0 flag only for the
                            // last.
                            total += metrics.resolve(sound.frames, c, first, count <= 0, true);
                            first = false;
                        }
                    }
                    textWidth = total;
                }
                // The single line's width goes into coords[0], which paint uses for alignment.
                widths[0] = (short)textWidth;
                coords = widths;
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
        // Non-text kinds pass their bounds and the three colour components to the Sprite in one
        // call.
        if(kind != 0)
        {
            g.paint(x, y, width, height, coords[0], coords[1], coords[2]);
            return;
        }
        NullTerminatedString str = text;
        Sound snd = font;
        // Nothing is drawn for empty text or when no font is set.
        if(str.bytes[0] != 0)
        {
            if(snd == null)
                return;
            // The line-by-line path runs only in wrap mode with more than one line; a single
            // wrapped line falls through to the single-line path below.
            if(wrap && lineCount > 1)
            {
                int[] valLen = lineRanges;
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
                // Metrics value 0 is the line height. The first line's height is shorter by
                // metrics value 1, matching the height set in reflowText.
                int firstLineHeight = lineHeight - ((CharMetrics)snd.resolver).buffer[1];
                short left = (short)(x + g.anchorX);
                short offsetY = g.anchorY;
                short textY = (short)(y + offsetY);
                boolean fitsClipX = left >= g.clipX && (short)(left + width - 1) <= (short)(g.clipX + g.clipWidth - 1);
                short clipTop = g.clipY;
                short clipBottom = (short)(g.clipY + g.clipHeight - 1);
                short textBottom = (short)(textY + height - 1);
                int topDiff = clipTop - textY;
                int firstLine = currentLine;
                int visTop = textY;
                // Skips lines hidden above the clip. With line height 12, first-line height 10 and
                // topDiff 25, firstLine = topLine + 1 + 15 / 12 = topLine + 2, and later lines use
                // the full height.
                if(topDiff > 0)
                {
                    visTop = textY + topDiff;
                    if(topDiff > firstLineHeight)
                    {
                        firstLine = currentLine + 1 + (topDiff - firstLineHeight) / lineHeight;
                        firstLineHeight = lineHeight;
                    }
                }
                // If the first visible line is past the last line, nothing is drawn.
                if(firstLine > lineCount - 1)
                    return;
                short bottom = textBottom;
                if(textBottom > clipBottom)
                    bottom = clipBottom;
                int lineOffset = (firstLine - currentLine) * lineHeight;
                short drawY = (short)(textY - g.anchorY + lineOffset);
                int localTop = visTop - offsetY;
                int localBottom = bottom - offsetY;
                int lineIndex = firstLine;
                int lineTop = y + lineOffset;
                int lineEnd = lineTop + firstLineHeight;
                do
                {
                    // clipped is set per line, true only when the whole block fits the clip
                    // horizontally and this line fits vertically. It is reset to false after the
                    // loop.
                    g.clipped = fitsClipX && lineTop >= localTop && lineEnd - 1 <= localBottom;
                    int end = valLen[lineIndex] >> 16;
                    int start = valLen[lineIndex] & 0xffff;
                    // The stored end index is inclusive, hence the length end - start + 1. Each
                    // line is shifted by the alignment offset for its own width.
                    snd.drawText(g, str, (short)(x + PlayField.alignOffset(align, width, coords[lineIndex])), drawY, start, end - start + 1);
                    drawY += lineHeight;
                    lineIndex++;
                    lineTop = lineEnd;
                    lineEnd += lineHeight;
                } while(lineIndex < lineCount && lineTop <= localBottom);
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
            short clipTop = g.clipY;
            short clipWidth = g.clipWidth;
            short clipHeight = g.clipHeight;
            // If the whole box is inside the clip, the text is drawn with clipped true. With no
            // overlap at all nothing is drawn, and a partial overlap draws with clipped false.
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
        // Line height is metrics value 0 of the current font; font must be non-null.
        return ((CharMetrics)font.resolver).buffer[0];
    }

    public NullTerminatedString text;
    public Sound font;
    public byte align;
    public byte kind;
    public int textLength;
    /**
     * topLine is the index of the first line paint draws in wrap mode.
     */
    public short lineCount,
               topLine;
    /**
     * When set, trailing spaces are kept in single-line measuring.
     */
    public boolean wrapWords;
    public short coords[];
    /**
     * Packed line ranges from reflowText: start in the low 16 bits and inclusive end in the high
     * 16 bits, plus one closing sentinel entry.
     */
    public int lineRanges[];
    public boolean wrap;
    /**
     * The width the current wrapped layout was computed for; onResize compares it with the widget
     * width.
     */
    public short layoutWidth;
}
