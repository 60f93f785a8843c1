/**
 * Models a 40-row by 10-column grid of block cells, each row a BranchSlots holding bitmasks of
 * normal and special occupants. applyBlock places pieces and keeps topRow as the highest row with
 * a normal block. getCompletedRowMask turns full rows into the bitmask layout that countLines
 * reads from completedRows to measure runs and start clear animations. settleBlocks moves unlocked
 * pieces down or sideways until nothing moves. findPath runs a shortest-path search over occupied
 * cells in rows 20 to 39, using the nodes grid as scratch.
 */
public final class Board {

	/**
	 * Scratch grid of search nodes indexed [row][col]. findPath rewrites every cell in rows 20 to
	 * 39 on each call and links its result through it.
	 */
	public ListNode[][] nodes;
	public ListHead table;
	/**
	 * Full-row bitmask in the layout of getCompletedRowMask: bit row - 16, so row 39 is bit 23.
	 */
	public int completedRows;
	public BranchSlots[] rows;
	/**
	 * Smallest row index holding a non-special block; 40 means none has been placed. Only
	 * applyBlock lowers it.
	 */
	public int topRow;
	/**
	 * Receives clones whose code is -2; activeCells receives all others.
	 */
	public DisplayList lockedCells;
	public DisplayList activeCells;
	public PlayField state;



	public final void applyBlock( int row, int col, Instruction instruction)
	{
		rows[row].put(col, instruction);
		// Special pieces are stored but never move topRow, so getCompletedRowMask and
		// settleBlocks, which start scanning at topRow, skip rows above it that hold only special
		// pieces.
		if( !instruction.piece.isSpecial() && row < this.topRow )
		{
			this.topRow = row;
		}
	}


	/**
	 * Moves unlocked, non-special pieces, scanning from clearRow up to topRow, and returns whether
	 * anything moved. Mode 0 shifts each movable piece by (0, -1) without a clearance check. Modes
	 * 1 to 3 step only where isClear allows. Mode 3 without a drop instead shifts segments at or
	 * above clearRow down one row and copies each row into index row + 1. A moved piece is marked
	 * locked, so a piece that spans several cells moves once per call.
	 */
	public final boolean settleBlocks( int mode, int clearRow )
	{
		PlayField game;
		boolean changed;
		boolean blockMoved;
		boolean hasDrop;
		boolean vertical;
		int row;
		boolean moved;
		BranchSlots slotRow;
		Instruction cell;
		int col;
		MoveController block;
		boolean canMove;
		Instruction nextCell;
		Instruction segment;
		int line;
		int slot;
		int r;

		changed = false;
		game = this.state;
		// hasDrop decides whether mode 3 steps pieces with a clearance check or shifts the cleared
		// area in place.
		hasDrop = game.isCountdown() || game.isPlayable();
		for (row = clearRow; row >= this.topRow; row--) {
			slotRow = this.rows[row];

			moved = true;
			// Rescans the same row until a full pass moves nothing, so a piece can fall several
			// steps in one call. Rows with no normal bits are skipped.
			while (moved && slotRow.normalBits != 0) {
				moved = false;
				for (col = 0; col < 10; col++) {
					cell = slotRow.slots[col];
					if (cell == null) {
						continue;
					}
					block = cell.piece;
					canMove = true;

					if( block.locked || block.isSpecial() )
					{
						// A locked piece has already moved during this call.
						canMove = false;
					}
					else if( mode == 1 )
					{
						// In mode 1, shape-2 pieces move only when bit 0x08 of radius is set;
						// other shapes always move.
						if( block.shape == 2 )
							canMove = ((block.radius & 0x08) != 0);
					}
					if( canMove )
					{
						if( mode != 3 || hasDrop )
						{
							if( mode == 3 || mode == 1 || mode == 2 )
							{
								short delta[] = null;

								// Only game mode 2 with settle mode 2 steps sideways, by colour.
								// If the first segment's value equals colorToggle, the step is -1
								// when it also equals lastColor, +1 when it equals spareColor, and
								// 0 otherwise. Every other case steps (0, 1).
								if( game.mode != 2 )
									delta = PlayField.pair((short) 0, (short) 1);
								else if( mode == 2 )
								{
									byte value = GameScreen.firstNode(block.segments).getValue();

									if( value == game.colorToggle )
									{
										if( value == game.lastColor )
											delta = PlayField.pair((short) -1, (short) 0);
										else if( value == game.spareColor )
											delta = PlayField.pair((short) 1, (short) 0);
										else
											delta = PlayField.pair((short) 0, (short) 0);
									}
									else
										delta = PlayField.pair((short) 0, (short) 0);
								}
								else
									delta = PlayField.pair((short) 0, (short) 1);

								short[] copy = new short[2];
								copy[0] = delta[0];
								copy[1] = delta[1];
								delta = copy;
								
								blockMoved = false;
								if( block.isClear(delta[0], delta[1]) )
								{
									block.translate(delta[0], delta[1]);
									block.locked = true;
									blockMoved = true;
								}
								if( blockMoved )
								{
									// Vertical steps call moveSlot with the row at index line - 1.
									// Horizontal steps pass the segment's own row.
									vertical = delta[1] != 0;
									for (cell = GameScreen.firstNode(block.segments); cell != null; cell = nextCell)
									{
										nextCell = cell.next;
										line = cell.row;

										if( vertical )
										{
											// A segment at row 40 or beyond is past the last row.
											// The slot in row 39 is cleared if isBlockedDir
											// reports direction (0, -1) blocked, and the segment
											// is then finished with code 12.
											if( line < 40 )
											{
												this.rows[line].moveSlot(this.rows[line - 1], cell, delta[0], delta[1]);
											}
											else
											{
												if( block.isBlockedDir(cell.index, 0, -1) )
													this.rows[39].clear(cell.column, (byte) -1);
												cell.finish((byte) 12, false);
											}
										}
										else
											this.rows[line].moveSlot(this.rows[line], cell, delta[0], delta[1]);
									}
									changed = true;
									moved = true;
								}
							}
							else if( mode == 0 )
							{
								block.translate(0, -1);
								block.locked = true;
								changed = true;
							}
						}
						else
						{
							// without a countdown the segments above the cleared row drop one line in place
							for (segment = GameScreen.firstNode(block.segments); segment != null; segment = segment.next)
							{
								if( segment.row <= clearRow )
								{
									segment.shift(0, 1);
								}
							}
							changed = true;
							block.locked = true;
						}
					}
				}
				// With no drop in mode 3, the row is copied into the next index after its segments
				// shift, so its contents move down one line.
				if( mode == 3 && !hasDrop )
				{
					this.rows[row + 1].copyFrom(this.rows[row]);
				}
			}
		}
		if( changed )
		{
			// After any movement, pieces in rows 17 to 39 are unlocked so the next call can move
			// them again.
			for (r = 39; r > 16; r--)
			{
				slotRow = this.rows[r];
				for( slot = 0; slot < 10; ++slot )
					if( slotRow.isSet(slot) )
						slotRow.slots[slot].piece.locked = false;
			}
		}
		return changed;
	}




	/**
	 * Discards each piece whose segment list is empty. next is read before discardPiece so the
	 * walk can continue past a removed piece.
	 */
	public final void removeUnlinked( DisplayList list)
	{
		MoveController block;
		MoveController next;

		for (block = list.getHead(); block != null; block = next)
		{
			next = block.next;
			if( GameScreen.firstNode(block.segments) == null )
				this.state.discardPiece(block);
		}
	}





	/**
	 * rowCount 1 to 4 picks a base frame code; other counts leave it at -1. spun adds base once,
	 * and adds it again when streak is set. For example, rowCount 2 with spun and streak gives
	 * 39 + 2 + 2 = 43. Row lastRow+2 then gets frame 44 and row lastRow+1 gets frame 43.
	 */
	public final void setAnimation( boolean spun , int lastRow , int rowCount )
	{
		byte code;
		int base;
		boolean streak = this.state.comboStreak;

		code = -1;
		base = 0;

		switch( rowCount )
		{
		case 1:
			code = 36;
			base = 1;
			break;
		case 2:
			code = 39;
			base = 2;
			break;
		case 3:
			code = 45;
			break;
		case 4:
			code = 48;
			if( streak )
				code = 52;
			break;
		}
		if( spun )
		{
			code = (byte) (code + base);
			if( streak )
				code = (byte) (code + base);
		}
		// Animates rows lastRow + rowCount down to lastRow + 1, and the lowest of these rows gets
		// the highest frame. Special cells keep their look. For rowCount 3, base stays 0, so spun
		// adds nothing.
		while( rowCount > 0 )
		{
			for(int col = 0; col < 10; col++ )
			{
				Instruction cell = this.rows[lastRow + rowCount].slots[col];
				if( !cell.piece.isSpecial() )
				{
					byte frame = (byte) (code + (rowCount - 1));
					cell.emit(frame, PlayField.loadTiles(frame));
				}
			}
			rowCount--;
		}
	}

	/**
	 * Checks only rows 20 to 39, and a row with only special bits counts as empty. Returns 40 when
	 * none of these rows has a normal bit.
	 */
	public final int findFirstNonEmptyRow()
	{
		for(int row = 20; row < 40; row++ )
			if( this.rows[row].normalBits != 0 )
				return row;
		return 40;
	}


	/**
	 * Bit 0x800000 of completedRows stands for row 39. Each left shift moves one row up, over 20
	 * rows; one more pass ends a run that reaches row 20. Returns the longest run of consecutive set
	 * rows, and stops early once the counted rows reach pendingClears.
	 */
	public final int countLines( boolean animate )
	{
		int pendingClears;
		int row;
		int mask;
		int maxRun;
		int runLength;
		int scanned;
		int cleared;

		pendingClears = this.state.linesCleared;
		maxRun = 0;
		runLength = 0;
		cleared = 0;
		mask = this.completedRows;
		row = 39;
		scanned = 0;
		// Example: with rows 38 and 39 full, two passes count set bits, then row 37 is unset. That
		// closes the run, and setAnimation(spin, 37, 2) animates rows 38 and 39. The row passed is
		// the one just above the run.
		do {
			if( (mask & 0x800000) != 0 && scanned < 20 )
			{
				runLength++;
				cleared++;
			}
			else if( runLength > 0 )
			{
				if( animate )
					this.setAnimation(this.state.spin, row, runLength);
				if( maxRun < runLength )
				{
					maxRun = runLength;
				}
				runLength = 0;
				// cleared counts every set row so far, so the scan stops once the full rows it has
				// seen match linesCleared.
				if( cleared == pendingClears )
				{
					break;
				}
			}
			mask <<= 1;
			scanned++;
			row--;
		} while( scanned != 21);
		return maxRun;
	}


	public final int getCompletedRowMask()
	{
		int pattern;
		int row;
		BranchSlots slotRow;
		int slotBits;
		int bit;

		pattern = 0;
		for(row = this.topRow; row < 40; row++ )
		{
			slotRow = this.rows[row];
			slotBits = slotRow.normalBits | slotRow.specialBits;
			// 1023 is ten set bits, so the normal and special masks together must cover every
			// column. Rows below 16 have no bit.
			if( slotBits == 1023 )
			{
				bit = row - 16;
				if( bit >= 0 )
				{
					pattern |= 1 << bit;
				}
			}
		}
		return pattern;
	}

	public final boolean hasBlockAt( int col, int row )
	{
		return this.rows[row].isSet(col);
	}

	/**
	 * pattern is a column bitmask shifted to col; for example, pattern 3 at col 4 tests columns 4
	 * and 5 in both masks.
	 */
	public final boolean isOccupied(int pattern, int col, int row)
	{
		BranchSlots slotRow;
		int mask;

		slotRow = this.rows[row];
		mask = pattern << col;

		return (slotRow.normalBits & mask) != 0
				|| (slotRow.specialBits & mask) != 0;
	}

	/**
	 * Adds the copy to lockedCells when the code is -2 and to activeCells otherwise. It copies
	 * placement, rotation and flags. For each source segment it also copies the neighbour mask,
	 * value, tiles and sprite cell into the copy's segment with the same index.
	 */
	public final MoveController clonePiece( MoveController source )
	{
		byte code;
		DisplayList list;
		MoveController copy;
		int index;
		Instruction segment;
		Instruction target;
		byte value;

		code = source.getCode();
		list = this.activeCells;
		if( code == -2 )
			list = this.lockedCells;
		copy = list.addNode(code, this);
		copy.board = source.board;
		copy.rotation = source.rotation;
		copy.placeAt( source.originX, source.originY);
		copy.check = source.check;
		copy.active = source.active;
		copy.rotationIndex = source.rotationIndex;
		for (segment = GameScreen.firstNode(source.segments); segment != null; segment = segment.next)
		{
			index = segment.index;
			target = PlayField.nodeAt(index, copy.segments);
			copy.neighborMask[index] = source.neighborMask[index];
			value = segment.getValue();
			target.emit(value, PlayField.loadTiles(value));
			target.sprite.selectCell(segment.sprite.cellIndex);
		}
		return copy;
	}

	/**
	 * Finds a shortest path over occupied cells in rows 20 to 39, moving only between
	 * side-adjacent cells. Unless colorFilter is -1, it passes only through cells of that colour.
	 * Returns null if the start or a given end is empty or has the wrong colour. A negative endCol
	 * means any cell in row endRow, and a negative endRow means any cell in column endCol. The
	 * result's next links lead back to the start.
	 */
	public final ListNode findPath( int startCol, int startRow, int endCol, int endRow, byte colorFilter)
	{
		boolean matchColor;
		ListNode[] openSet;
		int openCount;
		int total;
		boolean found;
		int row;
		int col;
		ListNode node;
		ListNode current;
		int currentRow;
		int currentCol;
		int currentIndex;
		int nextCol;
		int nextRow;
		byte value;

		if( !this.hasBlockAt(startCol, startRow) || (endCol >= 0 && endRow >= 0 && !this.hasBlockAt(endCol, endRow)) )
			return null;
		matchColor = colorFilter != -1;

		if( matchColor && (colorFilter != this.rows[startRow].slots[startCol].getValue() || (endCol >= 0 && endRow >= 0 && colorFilter != this.rows[endRow].slots[endCol].getValue())) )
		{
			return null;
		}
		openCount = 0;
		// 200 is 20 rows times 10 columns, the most cells the search can hold.
		openSet = new ListNode[200];
		for (row = 20; row < 40; row++) {
			for (col = 0; col < 10; col++) {
				node = null;
				if (this.hasBlockAt(col, row) && (!matchColor || colorFilter == this.rows[row].slots[col].getValue())) {
					node = new ListNode(col, row);
					node.payload = this.rows[row].slots[col];
					if (col == startCol && row == startRow)
						node.lifetime = 0;
					openSet[openCount++] = node;
				}
				// Every cell is reset, so empty or wrong-colour cells hold null and cannot be
				// reached.
				this.nodes[row][col] = null;
				this.nodes[row][col] = node;
			}
		}
		// each pass takes the open node with the smallest distance and relaxes its four neighbours
		total = openCount;
		while( openCount > 0 )
		{
			current = null;
			currentIndex = 0;
			// Linear scan for the smallest distance; on a tie the lowest index wins.
			for(int idx = 0; idx < total; idx++ )
			{
				if( openSet[idx] != null )
				{
					if( current == null )
					{
						current = openSet[idx];
						currentIndex = idx;
					}
					else if( openSet[idx].lifetime < current.lifetime )
					{
						current = openSet[idx];
						currentIndex = idx;
					}
				}
			}
			openSet[currentIndex] = null;
			--openCount;
			currentRow = current.value;
			currentCol = current.key;
			for(int dir = 0; dir < 4; dir++ )
			{
				nextCol = currentCol;
				nextRow = currentRow;
				switch( dir )
				{
				case 0:
					if( currentCol - 1 >= 0 )
						nextCol = currentCol - 1;
					break;
				case 1:
					if( currentCol + 1 < 10 )
						nextCol = currentCol + 1;
					break;
				case 2:
					if( currentRow - 1 >= 20 )
						nextRow = currentRow - 1;
					break;
				case 3:
					if( currentRow + 1 < 40 )
						nextRow = currentRow + 1;
					break;
				}
				// A step off the edge leaves the position unchanged and is skipped.
				if( nextCol != currentCol || nextRow != currentRow )
				{
					if( this.hasBlockAt(nextCol, nextRow) )
					{
						value = this.rows[nextRow].slots[nextCol].getValue();
						if( !matchColor || (matchColor && colorFilter == value) )
						{
							// This cell passed the same occupancy and colour test during setup, so
							// its node exists.
							node = this.nodes[nextRow][nextCol];
							if( current.lifetime + 1 < node.lifetime )
							{
								node.lifetime = current.lifetime + 1;
								node.next = current;
							}
						}
					}
				}
			}
		}
		found = false;
		node = null;
		// Takes the first node in scan order that has a predecessor, meaning it was reached from
		// the start in at least one step. The start cell itself therefore never counts as the end.
		if( endCol < 0 )
		{
			for(int index = 0; index < 10 && !found; index++ )
			{
				node = this.nodes[endRow][index];
				if( node != null && node.next != null )
					found = true;
				else
					found = false;
			}
		}
		else if( endRow < 0 )
		{
			for(int index = 0; index < 40 && !found; index++ )
			{
				node = this.nodes[index][endCol];
				if( node != null && node.next != null )
					found = true;
				else
					found = false;
			}
		}
		else
		{
			node = this.nodes[endRow][endCol];
			if( node.next != null )
				found = true;
			else
				found = false;
		}
		if( !found )
			node = null;
		return node;
	}

	public Board(PlayField game)
	{
		this.nodes = null;
		this.rows = null;
		// 40 marks an empty board for topRow.
		this.topRow = 40;
		this.state = game;
		this.lockedCells = new DisplayList();
		this.activeCells = new DisplayList();
		this.table = new ListHead();
		this.nodes = new ListNode[40][10];
		this.rows = new BranchSlots[40];
		int i = 0;
		while(i < 40 )
		{
			this.rows[i] = new BranchSlots();
			int j = 0;
			while(j < 10 )
			{
				this.nodes[i][j] = null;
				++j;
			}
			++i;
		}
	}
}
