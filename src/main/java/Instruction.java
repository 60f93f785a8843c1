/**
 * One cell of a piece, linked in the piece's segment list. offsetX/offsetY place it around the
 * piece origin (index 0 sits on the origin); depth is its board column and line its board row.
 * stack is the sprite that shows it.
 */
public final class Instruction {

	public Instruction next;
	public Instruction prev;
	public Board chain;
	public MoveController block;
	public SpriteActor stack;
	public int index;
	public int offsetX;
	public int offsetY;
	public int depth;
	public int line;
	public byte kindCode;

	public Instruction(Board chain, MoveController block)
	{
		this.chain = chain;
		this.block = block;
		this.stack = new SpriteActor(1);
	}

	public final void setKind(byte kind)
	{
		this.kindCode = kind;
	}

	/**
	 * The colour code last shown; -1 until a style is emitted.
	 */
	public final byte getValue()
	{
		return this.stack.style;
	}

	public final void emit(byte value, TileSet tiles)
	{
		this.stack.setTileMapStyle(value, tiles);
	}

	/**
	 * A cell whose sprite is hidden no longer counts as part of its piece.
	 */
	public final boolean isSet()
	{
		return this.stack.visible;
	}

	public final void shift(int x, int y)
	{
		this.depth += x;
		this.line += y;
		this.updatePosition();
	}

	/**
	 * Cells are six units square with a three unit margin; line 20 is the top visible row.
	 */
	public final void updatePosition()
	{
		this.stack.setPosition((short) (this.depth * 6 + 3), (short) ((this.line - 20) * 6 + 3));
	}

	/**
	 * Takes the cell out of its piece, whose cells left lose their side towards it, and keeps it in
	 * the board's list of finished cells under the given kind until that list is cleared. Without
	 * keepShown its sprite goes at once.
	 */
	public final void finish(byte kind, boolean keepShown)
	{
		this.block.segments.remove(this);
		this.block.computeNeighbors();
		this.setKind(kind);
		if (!keepShown)
			this.detach();
		this.chain.table.push(this);
	}

	public final void detach()
	{
		this.stack.setOwner(null);
	}
}
