/**
 * A mutable byte string that ends in a 0 byte, with its length taken by PlayField.cstrLength.
 * Constructors and substring go through setBytes, which allocates size + 1 bytes. append can grow
 * the buffer in 16-byte steps, so the array may be longer than the text. Comparison and search
 * stop at the terminator, not at the array's end.
 */
public final class NullTerminatedString
{

	public byte[] bytes;

	/**
	 * Copies size bytes starting at offset and adds the terminator, leaving a buffer exactly size
	 * + 1 long.
	 */
	public final void setBytes( byte dataBytes[], int offset, int size)
	{
		this.bytes = null;
		this.bytes = new byte[size + 1];
		PlayField.copyString(this.bytes, dataBytes, 0, offset, size);
		this.bytes[this.bytes.length - 1] = 0;
	}

	public final NullTerminatedString assign( NullTerminatedString nts )
	{
		this.setBytes(nts.bytes, 0, PlayField.cstrLength(nts.bytes));
		return this;
	}

	private NullTerminatedString( NullTerminatedString nts, int offset, int i )
	{
		this.setBytes(nts.bytes, offset, i);
	}

	public final boolean equals(Object nts)
	{
		if( nts instanceof NullTerminatedString )
			return this.contentEquals((NullTerminatedString) nts);
		return false;
	}

	/**
	 * Removes bytesToMove bytes at destIndex by shifting the tail left, up to and including the
	 * terminator. For example, "abcdef" with 2 and 2 becomes "abef".
	 */
	public final void moveBytes( int destIndex, int bytesToMove)
	{
		do {
			this.bytes[destIndex] = this.bytes[destIndex + bytesToMove];
		} while( this.bytes[destIndex++] != 0);
	}

	public final NullTerminatedString concat( byte nts[] )
	{
		NullTerminatedString tmp = new NullTerminatedString(this.bytes);
		tmp.append(nts);
		return tmp;
	}

	public final NullTerminatedString substring( int offset, int size)
	{
		int nLen;

		nLen = PlayField.cstrLength(this.bytes);
		if( offset >= nLen )
			return new NullTerminatedString();
		nLen -= offset;
		// For "hello", offset 1 with size -1 leaves nLen 4 and gives "ello".
		if( size < 0 || size > nLen )
		{
			size = nLen;
		}
		return new NullTerminatedString(this, offset, size);
	}


	public final boolean contentEquals( NullTerminatedString other )
	{
		int length;
		byte bytes[];
		int i;

		length = PlayField.cstrLength(this.bytes);
		if( PlayField.cstrLength(other.bytes) != length )
			return false;
		bytes = other.bytes;
		for( i = 0; i < length; ++i )
			if( this.bytes[i] != bytes[i] )
				return false;
		return true;
	}

	public final int indexOf(NullTerminatedString other)
	{
		byte source[];
		byte target[];
		int n;
		int k;
		int pos;

		source = this.bytes;
		target = other.bytes;
		n = 0;
		// An empty target matches at 0. After a mismatch, n restarts at 0 and the scan resumes at
		// k + 1.
		if( target[0] == 0 )
			return 0;
		for( k = 0; source[k] != 0; ++k )
			if( source[k] == target[0] )
			{
				pos = k;
				do {
					if( target[n] == 0 )
						return k;
				} while( source[pos++] == target[n++] );
				n = 0;
			}
		return -1;
	}

	public NullTerminatedString()
	{
		this.setBytes(new byte[]
				{ 0 }, 0, 0);
	}

	public NullTerminatedString(NullTerminatedString toCopy)
	{
		this.setBytes(toCopy.bytes, 0, PlayField.cstrLength(toCopy.bytes));
	}

	public NullTerminatedString( int val )
	{
		int offset;
		byte buffer[] = new byte[16];
		// formatInt returns where the text starts in the 16-byte buffer, and everything from there
		// to the end is kept.
		offset = PlayField.formatInt(buffer, val);
		this.setBytes(buffer, offset, buffer.length - offset);
	}

	public NullTerminatedString(short val)
	{
		int offset;
		byte buffer[] = new byte[16];
		offset = PlayField.formatInt(buffer, val);
		this.setBytes(buffer, offset, buffer.length - offset);
	}

	public NullTerminatedString(byte val)
	{
		int offset;
		byte buffer[] = new byte[16];
		offset = PlayField.formatInt(buffer, val);
		this.setBytes(buffer, offset, buffer.length - offset);
	}

	public NullTerminatedString(byte[] bytes)
	{
		this.setBytes(bytes, 0, PlayField.cstrLength(bytes));
	}

	public final NullTerminatedString append( byte dataBytes[])
	{
		byte oldBytes[];
		int oldLength;
		int newLength;
		int j = 0;
		byte newBytes[];

		oldLength = PlayField.cstrLength(this.bytes);
		newLength = PlayField.cstrLength(dataBytes);
		if( oldLength + newLength + 1 > this.bytes.length )
		{
			oldBytes = this.bytes;
			// grow to the next multiple of 16 bytes
			this.bytes = new byte[((((oldLength + newLength + 1) >> 4) + 1) << 4)];
			newBytes = this.bytes;
			j = 0;
			while( (newBytes[j] = oldBytes[j]) != 0 )
				j++;
		}
		// Copies newLength + 1 bytes so the appended text brings its own terminator.
		PlayField.copyString(this.bytes, dataBytes, oldLength, 0, newLength + 1);
		return this;
	}
}
