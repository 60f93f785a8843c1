/**
 * Chooses a product mode from application properties. loadMode maps the MG_Impl property, ignoring
 * case, to 1 for "static", 2 for "wap" and 3 for "wapstatic", and to 0 for anything else, then
 * applies it through setMode. For a nonzero mode, setMode parses the comma-separated MG_PRODUCTS
 * property and a comma-separated category string into arrays, each parsed once. It drops the mode
 * back to 0 unless some category equals some product. isWapMode reports whether the mode is 2 or
 * 3.
 */
public final class ProductConfig
{
    public final void loadMode()
    {
        int toSet = 0;
        NullTerminatedString mode = PlayField.getAppProperty(PlayField.toByteString("MG_Impl"));
        // The null-terminated property bytes become a Java String; the literal "NULL" counts as
        // unset and leaves the mode at 0.
        String s = PlayField.asString(mode, 0, PlayField.cstrLength(mode.bytes));
        if(s != null && !s.equals("NULL"))
        {
            s = s.toLowerCase();
            if(s.equals("static") || s.equals("wap") || s.equals("wapstatic"))
                toSet = s.equals("static") ? 1 : s.equals("wap") ? 2 : s.equals("wapstatic") ? 3 : 2;
        }

        setMode(toSet);
    }

    /**
     * Reads up to count tokens from the tokenizer's current position, each trimmed of spaces at
     * both ends. It returns null for a count of zero or less. Once only separators remain it
     * returns the array, and any slots it did not fill stay null.
     */
    private NullTerminatedString[] parseList(Tokenizer tokenizer, int count)
    {
        if(count > 0)
        {
            NullTerminatedString[] vals = new NullTerminatedString[count];
            for(int k = 0; ; k++)
            {
                // stop once only delimiters are left
                boolean hasToken = false;
                for(int p = tokenizer.start; tokenizer.text.bytes[p] != 0; p++)
                    if(!tokenizer.isSeparator(tokenizer.text.bytes[p]))
                    {
                        hasToken = true;
                        break;
                    }
                if(!hasToken)
                    return vals;

                NullTerminatedString entry = new NullTerminatedString();
                NullTerminatedString token = new NullTerminatedString();

                int end = PlayField.cstrLength(tokenizer.text.bytes);
                // Separators seen before any token character are skipped, and the first separator
                // after a non-empty token ends it. For ",ab,c" the first pass drops the leading
                // comma, collects "ab" and stops after the second comma, leaving start at 'c'.
                do
                {
                    if(tokenizer.start >= end)
                        break;
                    byte ch = tokenizer.text.bytes[tokenizer.start++];
                    if(!tokenizer.isSeparator(ch))
                        token.append(PlayField.charText(ch).bytes);
                    else
                        if(PlayField.cstrLength(token.bytes) > 0)
                            break;
                } while(true);

                NullTerminatedString trimCopy = new NullTerminatedString(token);
                // Trims leading spaces and then trailing ones, measuring the length again after
                // each removal because the content shrinks.
                while(PlayField.cstrLength(trimCopy.bytes) > 0 && trimCopy.bytes[0] == ' ')
                    trimCopy.moveBytes(0, 1);
                end = PlayField.cstrLength(trimCopy.bytes) - 1;
                while(end >= 0 && trimCopy.bytes[end] == ' ')
                {
                    trimCopy.moveBytes(end, 1);
                    end = PlayField.cstrLength(trimCopy.bytes) - 1;
                }
                entry.append(trimCopy.bytes);
                vals[k] = entry;
            }
        } else
        {
            return null;
        }
    }

    public final boolean isWapMode()
    {
        return mode == 2 || mode == 3;
    }

    public final void setMode(int newMode)
    {
        mode = newMode;
        if(mode != 0)
        {
            int count = 0;
            NullTerminatedString value;
            // Products are parsed only on the first call. productTotal and productLimit both get
            // the token count, which is 0 when MG_PRODUCTS is empty or "NULL".
            if(products == null)
            {
                value = new NullTerminatedString(PlayField.getAppProperty(PlayField.toByteString("MG_PRODUCTS")));
                if(hasValue(value))
                {
                    NullTerminatedString delimiter = new NullTerminatedString(PlayField.toByteString(","));
                    Tokenizer tokenizer = new Tokenizer(value, delimiter);
                    count = tokenizer.countWords();
                    products = parseList(tokenizer, count);
                }

                productTotal = count;
                productLimit = count;
            }
            if(categories == null)
            {
                // The category list is object 0 of the settings task, cast to a
                // NullTerminatedString and split on commas.
                value = (NullTerminatedString)settings.task.getObject(0);
                NullTerminatedString delimiter = new NullTerminatedString(PlayField.toByteString(","));
                Tokenizer tokenizer = new Tokenizer(value, delimiter);
                categoryCount = tokenizer.countWords();
                categories = parseList(tokenizer, categoryCount);
            }
            boolean found = false;
            // Looks for the first category that matches any product. With no products the search
            // is skipped, so found stays false and the mode becomes 0.
            if(productTotal > 0)
                OUTER:
                for(int i = 0; i < categoryCount; i++)
                {
                    NullTerminatedString cat = categories[i];
                    for(int j = 0; j < productTotal; j++)
                        if(cat.contentEquals(products[j]))
                        {
                            found = true;
                            break OUTER;
                        }
                }

            if(!found)
                mode = 0;
        }
    }

    public static boolean hasValue(NullTerminatedString value)
    {
        // True only for a non-empty value that is not the literal "NULL".
        return PlayField.cstrLength(value.bytes) > 0 && !value.contentEquals(PlayField.toByteString("NULL"));
    }

    public ProductConfig()
    {
        products = null;
        mode = 0;
        buffer = new NullTerminatedString();
    }

    public int productTotal;
    public int categoryCount;
    public NullTerminatedString[] products;
    public NullTerminatedString[] categories;
    public int mode;
    public int productCount;
    public int productLimit;
    public int categoryLimit;
    public TaskSlot settings;
    public NullTerminatedString buffer;
}
