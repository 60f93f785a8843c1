/**
 * Counts words in a zero-terminated byte string, where a word ends at a separator byte or at the
 * terminator. isSeparator scans separators up to their terminating 0. countWords checks each
 * position from 1, offset by start, for a word end whose previous byte is not a separator, so with
 * separator ' ' the text "ab  c" gives 2.
 */
public final class Tokenizer
{
    public NullTerminatedString text;
    public NullTerminatedString separators;
    public int start;

    public final boolean isSeparator(final byte character)
    {
        int i = 0;
        do
        {
            if(separators.bytes[i] == 0)
            {
                break;
            }
            if(separators.bytes[i++] == character)
            {
                return true;
            }
        } while(true);
        return false;
    }

    public final int countWords()
    {
        int i = 0;
        for(int k = 1; k < PlayField.cstrLength(text.bytes) + 1; k++)
        {
            if((isSeparator(text.bytes[start + k]) || text.bytes[start + k] == 0) && !isSeparator(text.bytes[(start + k) - 1]))
            {
                i++;
            }
        }

        return i;
    }

    public Tokenizer(final NullTerminatedString input, final NullTerminatedString separatorChars)
    {
        text = new NullTerminatedString(input);
        separators = new NullTerminatedString(separatorChars);
    }
}
