/**
 * Holds a width, height and payload that subclasses fill through decode.
 */
public abstract class DataBlock {
    public short width;
    public short height;
    public byte[] payload = null;

    public abstract void decode(byte[] data);
}
