/**
 * Common base of the sequential readers: the chunked resource stream (Input) and the record
 * buffer (RmsBuffer). Both read big-endian ints at their own position.
 */
public abstract class BaseReader
{

    /**
     * Returns the next big-endian int at this reader's own position.
     */
    public abstract int readInt();

    public BaseReader()
    {
    }
}
