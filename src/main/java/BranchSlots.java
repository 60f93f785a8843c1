/**
 * One 10-column row of the 40-row board. normalBits marks columns holding normal cells,
 * specialBits columns holding special cells; the row is full when both give 1023.
 */
public final class BranchSlots {

	/**
	 * Indexed by column 0-9; null where the column is empty.
	 */
	public Instruction[] slots;
	public short normalBits;
	public short specialBits;

	public BranchSlots()
	{
		this.slots = new Instruction[10];
	}

	public final void put(int col, Instruction cell)
	{
		this.slots[col] = cell;
		// A special piece's cell marks specialBits and any other cell marks normalBits; isSet
		// tests both.
		if (cell.piece.isSpecial())
			this.specialBits |= (short) (1 << col);
		else
			this.normalBits |= (short) (1 << col);
	}

	public final boolean isSet(int col)
	{
		return ((this.normalBits | this.specialBits) & (1 << col)) != 0;
	}

	/**
	 * Empties one column. A code other than -1 also finishes the cell with that kind, keeping it
	 * shown in the board's list of finished cells.
	 */
	public final void clear(int col, byte code)
	{
		Instruction cell = this.slots[col];
		this.slots[col] = null;
		this.normalBits &= (short) ~(1 << col);
		this.specialBits &= (short) ~(1 << col);
		if (cell != null && code != -1)
			cell.finish(code, true);
	}

	/**
	 * Empties the whole row with clear(col, code); pieces left without cells are discarded.
	 */
	public final void mark(PlayField field, byte code)
	{
		for (int col = 0; col < 10; col++) {
			Instruction cell = this.slots[col];
			this.clear(col, code);
			// clear has just taken the cell out of its piece, so an empty segment list means it
			// was the piece's last cell.
			if (cell != null && code != -1 && GameScreen.firstNode(cell.piece.segments) == null)
				field.discardPiece(cell.piece);
		}
	}

	/**
	 * Moves a cell that just moved by (dx, dy) from its old column in source to its column here.
	 * The old slot is emptied only while it still holds this cell, so cells of one piece moving
	 * in one row do not wipe each other.
	 */
	public final void moveSlot(BranchSlots source, Instruction cell, int dx, int dy)
	{
		// column already includes the move, so a cell now at column 5 after dx 1 came from column
		// 4.
		int old = cell.column - dx;
		if (source.slots[old] == cell)
			source.clear(old, (byte) -1);
		this.put(cell.column, cell);
	}

	public final void copyFrom(BranchSlots other)
	{
		// Only references are copied, so both rows then share the same cells.
		for (int col = 0; col < 10; col++)
			this.slots[col] = other.slots[col];
		this.normalBits = other.normalBits;
		this.specialBits = other.specialBits;
	}
}
