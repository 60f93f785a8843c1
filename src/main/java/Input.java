/*
 * Presents data stored as a series of numbered resources as one continuous big-endian byte stream.
 * The constructor reads two header ints from chunk 0, the chunk size and the total length, then
 * seeks back to offset 0. read, readByte and seek cross chunk boundaries by closing the current
 * stream and calling openChunk. chunkIndex, position (bytes consumed in the current chunk) and
 * chunkLength are the shared state they keep in step.
 */
import java.io.IOException;
import java.io.InputStream;

public final class Input extends BaseReader
{

    private void closeStream()
    {
        try
        {
            stream.close();
        }
        catch(final Exception exception)
        {
            exception.printStackTrace();
        }
        stream = null;
    }

    // Data is split into resources named "/<name>.<chunk>"
    private void openChunk(final int chunk)
    {
        // Every chunk but the last holds chunkSize bytes and the last holds the remainder: size
        // 1000 and total 2500 give fullChunks 2, so chunk 2 is 500 bytes. On the constructor's
        // first call chunkSize is still 0, so chunkLength is left for the constructor to set.
        final int size = chunkSize;
        if(size > 0)
        {
            final int fullChunks = totalLength / size;
            int length;
            if(chunk < fullChunks)
            {
                length = size;
            }
            else
            {
                length = totalLength - (fullChunks * size);
            }
            chunkLength = length;
        }
        position = 0;
        final NullTerminatedString s = basePath.concat(new NullTerminatedString(chunk).bytes);
        final String path = PlayField.asString(s, 0, PlayField.cstrLength(s.bytes));
        // The path begins with a slash, so the class lookup treats it as an absolute resource
        // name.
        final InputStream inputstream = System.out.getClass().getResourceAsStream(path);
        if(inputstream == null)
        {
            stream = null;
            return;
        }
        stream = inputstream;
    }

    /**
     * Always reports size bytes as read. Read errors and end of stream are swallowed, so the buffer
     * contents are undefined when that happens.
     */
    public final int read(final byte dest[], final int offset, final int size)
    {
        int remaining = size;
        final int end = offset + size;
        do
        {
            // Once the current chunk is used up, the next one is opened and its whole length
            // becomes available. Each pass copies at most the rest of one chunk, so a 300-byte
            // read with 100 bytes left takes 100 here and 200 from the next chunk.
            int available = chunkLength - position;
            if(available <= 0)
            {
                closeStream();
                chunkIndex++;
                openChunk(chunkIndex);
                available = chunkLength;
            }
            int count = available;
            if(remaining < available)
            {
                count = remaining;
            }
            try
            {
                int done = 0;
                while(true)
                {
                    // end - remaining is the first index in dest not yet filled by earlier passes.
                    done += stream.read(dest, end - remaining + done, count - done);
                    if(done == count)
                    {
                        break;
                    }
                    if(done < 0)
                    {
                        throw new IOException();
                    }
                }
            }
            catch(final Exception exception) { }
            position += count;
            remaining -= count;
        } while(remaining > 0);
        return size;
    }

    public final byte readByte()
    {
        if(position >= chunkLength)
        {
            closeStream();
            chunkIndex++;
            openChunk(chunkIndex);
        }
        try
        {
            while(true)
            {
                final int count = stream.read(buffer, 0, 1);
                if(count >= 1)
                {
                    break;
                }
                if(count < 0)
                {
                    throw new IOException();
                }
            }
        }
        catch(final Exception exception) { }
        position++;
        return buffer[0];
    }

    public final int readInt()
    {
        read(buffer, 0, 4);
        return (buffer[0] & 0xff) << 24 | (buffer[1] & 0xff) << 16 | (buffer[2] & 0xff) << 8 | buffer[3] & 0xff;
    }

    public final short readShort()
    {
        read(buffer, 0, 2);
        // Big-endian like readInt: the bytes 01 02 give 258.
        return (short)((buffer[0] & 0xff) << 8 | buffer[1] & 0xff);
    }

    public final void seek(final int target)
    {
        final int total = totalLength;
        final int size = chunkSize;
        int chunk;
        int offset;
        // A target at or past the end lands at the end of the last chunk. With total 2500 and size
        // 1000, target 3000 gives chunk 2, offset 500, and target 1500 gives chunk 1, offset 500.
        if(target >= total)
        {
            chunk = (total - 1) / size;
            offset = total - (chunk * size);
        }
        else
        {
            chunk = target / size;
            offset = target % size;
        }
        // A forward move inside the open chunk skips only the gap; any other move reopens the
        // chunk at its first byte and skips the whole offset.
        if(chunk == chunkIndex && offset >= position)
        {
            offset -= position;
        }
        else
        {
            chunkIndex = chunk;
            closeStream();
            openChunk(chunkIndex);
        }
        int skipped = 0;
        int step = -1;
        try
        {
            // Stops when skip returns 0, so position grows only by the bytes actually skipped.
            while(skipped < offset && step != 0)
            {
                step = (int)stream.skip(offset - skipped);
                skipped += step;
            }
        }
        catch(final Exception exception)
        {
            exception.printStackTrace();
        }
        position += skipped;
    }

    public Input(final NullTerminatedString s)
    {
        basePath = new NullTerminatedString();
        basePath.append(PlayField.charText((byte)47).concat(s.bytes).concat(PlayField.charText((byte)46).bytes).bytes);
        openChunk(0);
        if(stream == null)
        {
            return;
        }
        // Temporary lengths let the two header reads run without triggering a chunk switch.
        totalLength = 4096;
        chunkLength = totalLength;
        int first = readInt();
        final int second = readInt();
        position = position + 8;
        // A zero chunk size, or one larger than the total, means all data sits in one chunk of
        // total length.
        if(first == 0 || second < first)
        {
            first = second;
        }
        chunkLength = first;
        totalLength = second;
        chunkSize = first;
        // The header reads left position past 0, so this reopens chunk 0 and starts again at its
        // first byte.
        seek(0);
    }

    public InputStream stream;
    public int chunkLength;
    public int totalLength;
    public NullTerminatedString basePath;
    public int chunkSize;
    public int chunkIndex;
    public byte buffer[] = new byte[4];
    public int position;
}
