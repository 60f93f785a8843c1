/**
 * Deals piece kinds in rounds of seven: order holds a shuffled permutation of 0 to 6, head is the
 * next index into it, and slots[0] keeps one piece built ahead of time. allocate must run first to
 * build that piece from order[0]; each newSlot then hands out the held piece, builds the next one
 * from order[head], and reshuffles once head reaches 7.
 */
public final class Deck extends RingBuffer {
	public byte[] order = new byte[7];

	public final void allocate(int capacity) {
		super.allocate(capacity);
		shuffleOrder();
		MoveController[] slots = this.slots;
		PlayField game = owner;
		byte kind = this.order[0];
		Board grid = game.board;
		DisplayList cells = kind == -2 ? grid.lockedCells : grid.activeCells;
		MoveController node = cells.addNode(kind, grid);
		game.applyPieceShape(node);
		slots[0] = node;
		head++;
	}

	private void shuffleOrder() {
		int i, j, offset, temp, swapIndex;
		for (i = 0; i < 7; i++) {
			order[i] = (byte) (i % 7); // identity order before shuffling
		}
		// Shuffle the order
		offset = 0;
		// The outer loop covers a single block of seven; each position swaps with an index drawn
		// from randomRange(0, 6), and swaps alone keep order a permutation.
		for (i = 0; i < 1; i++) {
			for (j = 0; j < 7; j++) {
				// Pick a random index within the block
				swapIndex = offset + ((int) GameScreen.randomRange((short) 0, (short) (7 - 1)));
				
				// swap the current entry with the picked one
				temp = order[offset + j];
				order[offset + j] = order[swapIndex];
				order[swapIndex] = (byte) temp;
			}
			offset += 7;
		}
	}

	public final MoveController newSlot() {
		MoveController[] slots = this.slots;
		MoveController out = slots[0];
		PlayField game = owner;
		byte kind = this.order[head];
		Board grid = game.board;
		DisplayList cells = kind == -2 ? grid.lockedCells : grid.activeCells;
		MoveController node = cells.addNode(kind, grid);
		game.applyPieceShape(node);
		slots[0] = node;
		head++;
		if (head == 7) {
			shuffleOrder();
			head = 0;
		}
		return out;
	}

	public Deck(PlayField playField) {
		super(playField);
	}
}
