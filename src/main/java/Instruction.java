/**
 * One cell of a piece, linked in the piece's segment list. offsetX/offsetY place it around the
 * piece origin (index 0 sits on the origin); column and row place it on the board.
 * sprite shows it.
 */
public final class Instruction {

	public Instruction next;
	public Instruction prev;
	public Board board;
	public MoveController piece;
	public SpriteActor sprite;
	public int index;
	public int offsetX;
	public int offsetY;
	public int column;
	public int row;
	public byte kindCode;

	public Instruction(Board board, MoveController piece)
	{
		this.board = board;
		this.piece = piece;
		this.sprite = new SpriteActor(1);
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
		return this.sprite.style;
	}

	public final void emit(byte value, TileSet tiles)
	{
		this.sprite.setTileMapStyle(value, tiles);
	}

	/**
	 * A cell whose sprite is hidden no longer counts as part of its piece.
	 */
	public final boolean isSet()
	{
		return this.sprite.visible;
	}

	public final void shift(int x, int y)
	{
		this.column += x;
		this.row += y;
		this.updatePosition();
	}

	/**
	 * Cells are six units square with a three unit margin; row 20 is the top visible row.
	 */
	public final void updatePosition()
	{
		// For example, column 2, row 21 draws at (15, 9), and rows under 20 give a negative y.
		this.sprite.setPosition((short) (this.column * 6 + 3), (short) ((this.row - 20) * 6 + 3));
	}

	/**
	 * Takes the cell out of its piece, whose cells left lose their side towards it, and keeps it in
	 * the board's list of finished cells under the given kind until that list is cleared. Without
	 * keepShown its sprite goes at once.
	 */
	public final void finish(byte kind, boolean keepShown)
	{
		// The cell leaves the list before computeNeighbors runs, so the cells left no longer link
		// to it.
		this.piece.segments.remove(this);
		this.piece.computeNeighbors();
		this.setKind(kind);
		if (!keepShown)
			this.detach();
		// The cell is pushed even when its sprite goes at once, so the list holds every finished
		// cell.
		this.board.table.push(this);
	}

	public final void detach()
	{
		this.sprite.setOwner(null);
	}
}
