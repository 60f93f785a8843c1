/*
 * Loads and uses either glyph tables for drawing text or audio for playback. The constructor's
 * type decides what is allocated: 0 a ClipHolder, 3 nothing, any other value an AudioClip.
 * loadFont reads a resolver and frames and builds the code-to-glyph index that drawText relies on.
 * loadAudio fills a new AudioClip from the stream, and attach switches which clip the holder plays
 * while holding the PlayField.getShared() lock.
 */
import javax.microedition.media.Player;

public final class Sound
{

    public Sound(final int i)
    {
        type = (byte)i;
        switch(i)
        {
        default:
            clip = new AudioClip();
            return;

        case 3: // '\003'
            return;

        case 0: // '\0'
            holder = new ClipHolder();
            return;
        }
    }

    public final int measure(final byte character, final boolean first, final boolean primary)
    {
        return resolver.resolve(frames, character, first, primary, true);
    }

    public final void drawText(final Sprite sprite, final NullTerminatedString s, short x, final short y, final int i, int j)
    {
        final Resolver textResolver = resolver;
        final SpriteFrames textFrames = frames;
        // i is the index of the first byte and j the number of bytes to walk; a count of zero
        // draws nothing.
        if(j == 0)
        {
            return;
        }
        // A negative count means "up to the end of the string"
        if(j < 0)
        {
            j = PlayField.cstrLength(s.bytes) - i;
        }
        boolean first = true;
        int k = i;
        do
        {
            final byte character = ((CharMetrics)textResolver).normalizeChar(s.bytes[k++]);
            // Bytes that normalize to 0 or map to glyph 255 are skipped but still use up the
            // count.
            if(character != 0)
            {
                final int glyph = ((CharMetrics)textResolver).lookupIndex(character);
                if(glyph != 255)
                {
                    short drawX = x;
                    final short charMap[] = textFrames.frames;
                    // charMap stores eight shorts per glyph; slot 6 is the advance, slot 4 is the
                    // offset and slot 7 is passed to drawTile.
                    final short advance = charMap[(glyph << 3) + 6];
                    final short offset = charMap[(glyph << 3) + 4];
                    // Only the first drawn glyph is shifted back by its offset, so the text starts
                    // flush with x.
                    if(first)
                    {
                        drawX = (short)(x - offset);
                    }
                    textFrames.drawTile(glyph, sprite, drawX, y, advance, charMap[(glyph << 3) + 7], false, false);
                    // The pen moves by advance plus offset from where the glyph was drawn: with x
                    // 10, a first glyph with offset 2 and advance 6 is drawn at 8 and the next
                    // starts at 16.
                    x = (short)(drawX + advance + offset);
                    first = false;
                }
            }
        } while(--j != 0);
    }

    public final void loadFont(final ObjectReader objectreader)
    {
        resolver = (Resolver)objectreader.readObject((byte)-89, true, false);
        frames = (SpriteFrames)objectreader.readObject((byte)21, true, false);
        final Resolver loaded = resolver;
        if(loaded instanceof CharMetrics)
        {
            // The frames share the metrics' charMap, so drawText reads the same eight-short glyph
            // records.
            final short charMap[] = frames.frames = ((CharMetrics)loaded).charMap;
            final int glyphCount = charMap.length >> 3;
            final short indexTable[] = ((CharMetrics)loaded).indexTable;
            // Build the character-to-glyph index table once
            if(indexTable[1] == 0)
            {
                // The code range comes from slot 7 of the first and last records, which requires
                // records ordered by character code.
                final int firstChar = charMap[7] & 255;
                final int lastChar = charMap[(glyphCount - 1 << 3) + 7] & 255;
                // Codes with no glyph are marked -1, then each glyph stores its index at 2 plus
                // its code minus firstChar. Glyphs for codes 65, 66 and 70 give entries 0, 1, -1,
                // -1, -1, 2, with indexTable[0] 65 and indexTable[1] 6.
                for(int i = firstChar; i <= lastChar; i++)
                {
                    indexTable[2 + i - firstChar] = -1;
                }

                for(int i = 0; i < glyphCount; i++)
                {
                    indexTable[2 + (charMap[(i << 3) + 7] & 255) - firstChar] = (short)i;
                }

                indexTable[0] = (short)firstChar;
                indexTable[1] = (short)((lastChar - firstChar) + 1);
                return;
            }
        }
    }

    public final void loadAudio(final ObjectReader objectreader)
    {
        // The stream holds a format code, a byte length and then that many bytes of encoded audio,
        // read in this order.
        final int format = objectreader.stream.readInt();
        String s = null;
        switch(format)
        {
        // An unknown format code gives the MIME type "Undefined".
        default:
            s = "Undefined";
            break;

        case 0: // '\0'
            s = "audio/x-wav";
            break;

        case 1: // '\001'
            s = "audio/midi";
            break;

        case 8: // '\b'
            s = "audio/mpeg";
            break;

        case 5: // '\005'
            s = "audio/x-tone-seq";
            break;

        case 10: // '\n'
            s = "audio/amr";
            break;

        case 7: // '\007'
            s = "text/x-imelody";
            break;

        case 4: // '\004'
            s = "audio/aac";
            break;

        case 3: // '\003'
            s = "audio/vnd.qcelp";
            break;

        case 6: // '\006'
            s = "application/x-smaf";
            break;
        }
        clip = new AudioClip();
        clip.mimeType = s;
        final AudioClip loadedClip = clip;
        final int length = objectreader.stream.readInt();
        final Input source = objectreader.stream;
        final byte[] data = new byte[length];
        source.read(data, 0, length);
        loadedClip.data = data;
    }

    public final void attach(final Sound sound)
    {
        attached = sound;
        final ClipHolder clipHolder = holder;
        // A null sound makes newClip null, so the current clip is let go and nothing new is
        // prepared.
        final AudioClip newClip = sound != null ? attached.clip : null;
        synchronized(PlayField.getShared())
        {
            if(clipHolder.clip != null)
            {
                // The holder is stopped once its clip has finished, or while it is active with
                // sound turned off.
                if(clipHolder.isFinished() || clipHolder.isActive() && !SettingsAccess.isSoundOn())
                {
                    clipHolder.stop();
                }
                // Attaching the clip already held, with its player still alive, changes nothing.
                if(clipHolder.clip == newClip && clipHolder.clip.player != null)
                {
                    return;
                }
                // A stopped player is kept, a running one is released
                if(clipHolder.clip.getState() != Player.PREFETCHED)
                {
                    clipHolder.clip.release();
                }
            }
            clipHolder.clip = newClip;
            if(clipHolder.clip != null)
            {
                // A new clip gets a player only if it has none, and the holder's volume and loop
                // settings are applied to it again.
                if(newClip.player == null)
                {
                    clipHolder.clip.prepare();
                }
                clipHolder.apply(clipHolder.volume);
                clipHolder.apply(clipHolder.loops);
            }
            return;
        }
    }

    public AudioClip clip;
    public byte type;
    public SpriteFrames frames;
    public ClipHolder holder;
    public Sound attached;
    public Resolver resolver;
}
