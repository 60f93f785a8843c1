/*
 * Saves a fixed set of ByteStream entries as one record in a named MIDP RecordStore and loads them
 * back. The record holds a marker int and a version int, then for each entry an int flag (1 or 0)
 * followed by exactly capacity bytes. computeRecordSize sizes the buffer to match this layout.
 * syncStore writes only when some entry is dirty, bumping the version. When reading, it first
 * checks that the store can be opened and then loads the entries only if the marker matches.
 */
import javax.microedition.rms.RecordStore;

public final class RmsEntryStore
{

    private int computeRecordSize()
    {
        // Starts with 8 for the marker and version ints, then adds a flag int plus the bytes for
        // each entry; entries of capacity 10 and 20 give 8 + 14 + 24 = 46.
        int i = 8;
        for(int j = 0; j < entryCount; j++)
            i += 4 + entries[j].capacity;

        return i;
    }

    public RmsEntryStore(NullTerminatedString name, ByteStream[] entries, int count)
    {
        storeName = new NullTerminatedString(name);
        this.entries = entries;
        entryCount = count;
    }

    public final boolean syncStore(int writeFlag)
    {
        if(writeFlag != 0) //write mode
        {
            boolean dirty = false;
            for(int i = 0; i < entryCount; i++)
                if(entries[i].dirty)
                {
                    dirty = true;
                    break;
                }

            if(dirty)
            {
                RmsBuffer buf = new RmsBuffer(storeName, (byte)1, computeRecordSize());
                buf.writeInt(-1877700616);
                // The version is incremented before it is written, so each save stores a new
                // number. Every entry is rewound, written in full up to its capacity, and marked
                // clean.
                buf.writeInt(++version);
                for(int j = 0; j < entryCount; j++)
                {
                    ByteStream byteStream = entries[j];
                    byteStream.position = 0;
                    buf.writeInt(byteStream.flag ? 1 : 0);
                    buf.write(byteStream.buffer, byteStream.capacity);
                    byteStream.dirty = false;
                }

                buf.close();
            }
            return true;
        } else
        { //read mode
            RecordStore recordStore = null;
            boolean success = true;
            try
            {
                // Opening without creating throws when the store does not exist. This probe only
                // decides whether to read, and the store is closed again straight away.
                recordStore = RecordStore.openRecordStore(PlayField.asString(storeName, 0, PlayField.cstrLength(storeName.bytes)), false);
            }
            catch(Throwable e)
            {
                success = false;
            }
            try
            {
                if(recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch(Throwable e)
            {
                success = false;
            }
            if(success)
            {
                RmsBuffer buf = new RmsBuffer(storeName, (byte)0, computeRecordSize());
                // Flags are cleared before reading. If the buffer is invalid or the marker
                // differs, the entries keep flag false and their existing bytes.
                markEntriesClean();
                if(buf.valid && buf.readInt() == -1877700616)
                {
                    version = buf.readInt();
                    for(int j = 0; j < entryCount; j++)
                    {
                        ByteStream byteStream = entries[j];
                        byteStream.position = 0;
                        boolean flag = buf.readInt() == 1;
                        byteStream.setFlag(flag);
                        // Copies the entry's bytes straight from the buffer, then moves position
                        // past them so the next entry's flag int is read next.
                        System.arraycopy(buf.buffer, buf.position, byteStream.buffer, 0, byteStream.capacity);
                        buf.position += byteStream.capacity;
                        byteStream.dirty = false;
                    }

                }
                buf.close();
            }
            // Both branches return true, including when the store is missing or unchanged.
            return true;
        }
    }

    public final ByteStream getEntry(int index)
    {
        // Rewinds the entry to position 0 before returning it, so callers always start reading or
        // writing at its beginning.
        ByteStream entry = entries[index];
        entry.position = 0;
        return entry;
    }

    public final void markEntriesClean()
    {
        for(int i = 0; i < entryCount; i++)
            entries[i].setFlag(false);
    }

    public NullTerminatedString storeName;
    public ByteStream[] entries = null;
    public int entryCount;
    public int version;

}
