/**
 * Runs the per-update end-of-turn logic for a PlayField. update advances the challenge timer and
 * works out an end reason. It then runs mode-specific checks that may set end reason 7 or raise
 * the challenge flag, refreshes the screen, and queues action 3 or 10. commitQueued later passes
 * the queued action to changeState and clears it. toCode maps the input type to a code.
 */
public final class Controller {

	public byte type;
	public Board board;
	public PlayField game;
	public byte queuedAction;
	public boolean active;
	public boolean finished;
	public int delay;

	/**
	 * Once 10 or 3 is queued, later actions are ignored until commitQueued clears the queue.
	 */
	public final void queueAction( byte action )
	{
		if( this.queuedAction != 10 && this.queuedAction != 3 )
			this.queuedAction = action;
	}

	public final void update()
	{
		int reason;
		PlayField game;
		byte action;
		FlagSetter challenge;

		game = this.game;
		challenge = game.challenge;
		challenge.timer++;
		challenge.count = 0;

		reason = 0;
		// An end reason already set becomes 7. Time up in a timed game gives 6.
		if( game.endReason != 0 )
		{
			reason = 7;
		}
		if( reason == 0 )
		{
			if( game.timeUp && game.timeLimit != 0 )
			{
				reason = 6;
			}
		}
		if( reason != 0 )
		{
			game.endReason = reason;
		}
		switch (game.mode) {
			case 0:
				if (game.isOver()) {
					game.endReason = 7;
				}
				game.screen.refresh();
				break;

			case 1:
				if (game.isOver()) {
					game.endReason = 7;
				}
				game.screen.refresh();
				// Mode 1 raises the flag only when the game is completed and lowestRow is 20 or
				// less.
				if (game.completed && game.lowestRow <= 20) {
					game.challenge.updateFlag();
				}
				break;

			case 2:
			case 4:
			case 5:
			case 8:
			case 10:
				if (game.isOver()) {
					game.endReason = 7;
				}
				game.screen.refresh();
				break;

			case 3:
				game.updateCompletion();
				game.updateColumns();
				if (game.waterRowHasBlocks()) {
					game.endReason = 7;
				}
				if (game.isOver()) {
					game.endReason = 7;
				}
				game.screen.refresh();
				break;

			case 6:
				if (game.stage == 0) {
					// Stage counts down. At 0, the flag is raised if topRow exceeds bonusIndex by
					// 2 or more. Locked pieces with originY below 20 are then removed along with
					// their slot, and stage restarts from linesLeft.
					if (game.board.topRow - game.bonusIndex >= 2) {
						game.challenge.updateFlag();
					}
					MoveController block;

					MoveController nextBlock;
					int blockRow;
					for (block = game.board.lockedCells.getHead(); block != null; block = nextBlock) {
						nextBlock = block.next;
						blockRow = block.originY;
						if (blockRow < 20) {
							game.board.rows[blockRow]
									.clear(block.originX, (byte) -1);
							game.discardPiece(block);
						}
					}
					game.modeFlag = false;
					game.stage = game.linesLeft;
				} else {
					game.stage--;
				}
				if (game.isOver()) {
					game.endReason = 7;
				}
				game.screen.refresh();
				break;

			case 7:
				game.remaining = 0;
				break;

			case 9:
				if (game.isOver()) {
					game.endReason = 7;
				}
				game.screen.refresh();
				// Raises the flag when remaining has grown by at least 2 since the last update;
				// bonusIndex keeps the value for the next comparison.
				if (game.remaining - game.bonusIndex >= 2) {
					game.challenge.updateFlag();
				}
				game.bonusIndex = game.remaining;
				break;

			case 11:
				if (game.isOver()) {
					game.endReason = 7;
				}
				game.screen.refresh();
				if (game.stage - game.bonusIndex >= 2) {
					game.challenge.updateFlag();
				}
				game.bonusIndex = game.stage;
				break;

			case 12:
				game.updateColumns();
				if (game.isOver()) {
					game.endReason = 7;
				}
				game.screen.refresh();
				break;

			case 13:
				if (game.isOver()) {
					game.endReason = 7;
				}
				game.screen.refresh();
				// Raises the flag when progress is 1 to 15, and progress is reset on every update.
				if (game.progress > 0 && game.progress <= 15) {
					game.challenge.updateFlag();
				}
				game.progress = 0;
				break;

			default:
				if (game.isOver()) {
					game.endReason = 7;
				}
				game.screen.refresh();
				if (!game.modeFlag && game.completed) {
					game.challenge.updateFlag();
				}
				break;
		}
		// Queues 3 when no end reason is set, and 10 otherwise.
		if( game.endReason == 0 )
		{
			action = 3;
		}
		else
		{
			action = 10;
		}
		this.queueAction(action);
	}


	public final byte toCode()
	{
		byte code;

		// Type 3 and any type not listed give 8.
		code = 8;
		switch( this.type )
		{
		case 0:
			code = 6;
			break;

		case 1:
			code = 4;
			break;

		case 2:
			code = 7;
			break;

		case 4:
			code = 1;
			break;

		case 5:
			code = 10;
			break;

		case 6:
			code = 2;
			break;

		case 7:
			code = 5;
			break;

		case 8:
			code = 9;
			break;

		case 9:
			code = 3;
			break;
		}
		return code;
	}


	public final void commitQueued( int commitType )
	{
		boolean ready;

		ready = true;
		switch( this.type )
		{
		// Type 2 also holds the action while game.rising is set; queuedAction 0 means nothing is
		// pending.
		case 2:
			if( this.queuedAction == 0 || this.game.rising )
				ready = false;
			break;

		default:
			if( this.queuedAction == 0 )
				ready = false;
			break;
		}
		if( ready )
		{
			this.game.changeState(this.queuedAction);
			this.queuedAction = 0;
		}
	}


	public Controller( PlayField game, Board board, int inputType )
	{
		this.type = (byte) inputType;

		switch( inputType )
		{

		// Only type 8 sets delay, to 10; other types leave it at 0.
		case 8:
			this.game = game;
			this.board = board;
			this.queuedAction = 0;
			this.delay = 10;
			break;

		case 3:
			this.game = game;
			this.board = board;
			this.queuedAction = 0;
			break;

		default:
			this.game = game;
			this.board = board;
			this.queuedAction = 0;
			break;
		}
	}
}
