/**
 * Fixed-size byte buffer with one cursor, position, shared by reads and writes, all big-endian.
 * Shorts and ints are split into halves, high part first, so write(0x01020304) stores 01 02 03 04
 * and readInt rebuilds it; Java evaluates operands left to right, so the first byte read is the
 * high byte. Writes set dirty only when a stored byte changes, and setFlag sets it when the flag
 * changes. Nothing checks bounds, so running past capacity throws ArrayIndexOutOfBoundsException.
 */
public final class ByteStream
{
    public void setFlag(boolean flag)
    {
        boolean changed;
        if(this.flag == flag && !dirty)
            changed = false;
        else
            changed = true;
        dirty = changed;
        this.flag = flag;
    }

    public void write(byte value)
    {
        int index = position;
        if(buffer[index] != value)
        {
            buffer[index] = value;
            dirty = true;
        }
        position = index + 1;
    }

    public void write(short value)
    {
        write((byte)(value >> 8));
        write((byte)(value & 0xff));
    }

    public ByteStream(int capacity)
    {
        this.capacity = capacity;
        buffer = new byte[capacity];
    }

    public void write(int value)
    {
        write((short)(value >> 16));
        write((short)(value & 0xffff));
    }

    public short readShort()
    {
        return (short)(readByte() << 8 | readByte() & 0xff);
    }

    public byte readByte()
    {
        return buffer[position++];
    }

    public int readInt()
    {
        return readShort() << 16 | readShort() & 0xffff;
    }

    public byte buffer[];
    public int capacity;
    public int position;
    public boolean flag;
    public boolean dirty;

    {
        buffer = null;
    }
}
