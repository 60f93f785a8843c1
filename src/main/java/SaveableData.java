/**
 * An image resource tied to a DataBlock: readFrom reads the block and its bytes, copies the
 * block's size, loads the bytes, and keeps the block for decode.
 */
public final class SaveableData extends ImageResource {

	public DataBlock data;

	public final void decode(byte[] bytes)
	{
		super.loadFrom( this.data , bytes );
	}

	public final void readFrom(ObjectReader reader)
	{
		DataBlock block;
		byte content[];

		block = (DataBlock)reader.readObject((byte)-19, true, false);
		this.width = block.width;
		this.height = block.height;
		content = (byte[])reader.readObject((byte)3, false, false);
		this.loadFrom(block, content);
		this.data = block;
	}
}
