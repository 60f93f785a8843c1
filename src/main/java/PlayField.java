import javax.microedition.rms.RecordStore;

public final class PlayField {
	/**
	 * Timer slots taken from registry.current.gameState.timers in initCommon, so the field shares
	 * them with the rest of the game. Slots are addressed by byte id, and placeSlot, detachSlot,
	 * isIdle and isActive drive every animation wait in this class.
	 */
	public SlotManager timers;
	public static byte[] blockOffsets;
	public SpriteActor[] trailSprites;
	public Controller endState;
	public int garbageRows;
	public Panel effectLayer;
	public short[][] dropCurves;
	public Controller lockState;
	/**
	 * Moves and rotations still allowed before the piece must lock. resetLockTimer sets it to 15
	 * and handleInput spends one per successful move or turn; at 0, input is ignored and the lock
	 * timer is no longer refreshed.
	 */
	public int movesLeft;
	public boolean modeFlag;
	/**
	 * When set, the fall state stops stepping and waits for timer slot 33 before handleDrop, and
	 * the lock state locks without waiting for lockTimer. It is cleared at lock and at spawn.
	 */
	public boolean hardDropped;
	/**
	 * Game mode from the constructor. Nearly every method branches on it, and the meaning of the
	 * shared per-mode fields depends on it.
	 */
	public byte mode;
	public TextItem infoText;
	public static int delayMs;
	public static Object lock;
	public TextItem titleText;
	public MoveController heldPiece;
	public FlagSetter challenge;
	public SpriteManager sprites;
	public SpriteActor effectSprite;
	/**
	 * Marks the second phase of the two-phase hold sequence on slot 34. It is false while the
	 * pieces are still to be swapped, and true once they have been swapped and the finishing phase
	 * runs.
	 */
	public boolean holdUsed;
	public TextItem countBar;
	public static int[] longKickTable;
	/**
	 * Chooses the value finishRound ranks. 0 uses linesCleared, where higher is better; 1 uses 40
	 * - board.topRow, and any other value uses elapsed, where lower is better for both. Mode 8
	 * keeps the -1 from initCommon and so falls in the last group.
	 */
	public int rankMetric;
	public TaskSlot levelData;
	public int comboType;
	/**
	 * Milliseconds between settle steps while rising. loadLevel sets 55, and the shift state adds
	 * it to fallTimer after each step.
	 */
	public int riseInterval;
	public SpriteActor[] burstSprites;
	public SpriteActor badgeSprite;
	public Board board;
	public boolean spin;
	public short[] fadeCurve;
	public int level;
	public Controller shiftState;
	public short[] trailCurve;
	/**
	 * Two rank limits read by loadLevel. finishRound gives rank 0 when the metric reaches the
	 * first, 1 when it reaches the second, and 2 otherwise.
	 */
	public int[] rankThresholds;
	public boolean forceComplete;
	public int[] scoreThresholds;
	public short[] markCurve;
	public static int[] keyValues;
	/**
	 * Scratch grid of ten booleans per row, covering rows markBase to markBase+markRows-1.
	 * initMarks builds it, and isMarked and setMark index it after subtracting markBase. It is
	 * null outside those calls.
	 */
	public boolean[][] occupied;
	public static boolean repaintNeeded;
	public TextItem meterBar;
	public static GameContext registry;
	public short[] dropOffsetCurve;
	/**
	 * Milliseconds left before the resting piece locks. resetLockTimer and successful moves set it
	 * to 500, the lock state subtracts delta, and dropToBottom zeroes it so a hard drop locks at
	 * once.
	 */
	public int lockTimer;
	public boolean canHold;
	/**
	 * Deepest originY the falling piece has reached. Each time the piece goes lower, the lock
	 * timer and the move budget are reset; spawn and hold put it back to 19.
	 */
	public int lowestRow;
	public byte lastColor;
	public boolean holdActive;
	public static int[] kickTable;
	/**
	 * 0 while the round runs. The code sets 1 on a top-out, 2 when a garbage row cannot be added,
	 * 3 when a spawned piece cannot be placed, and 6 when timeLimit expires. It sets 7 when mode
	 * 12 completes at lock or when mode 13's end cells hold a value other than activeColor.
	 */
	public int endReason;
	public MoveController ghost;
	public TextItem progressBar;
	public static ClipPainter painter;
	public boolean completed;
	public TextItem hintText;
	public GameScreen screen;
	public int markBase;
	/**
	 * One eighteenth of fallDelay, set by loadLevel. currentFallDelay and applySoftDrop raise
	 * anything below 30 to 30.
	 */
	public int softDropDelay;
	public static short[] supportedLocales;
	public Controller settleState;
	public int targetCount;
	/**
	 * Countdown in milliseconds shared by falling and rising. The fall state steps the piece each
	 * time it reaches 0 or below and adds the current fall delay back; the shift state reuses it
	 * with riseInterval. Entering the shift Controller resets it to 0.
	 */
	public int fallTimer;
	/**
	 * Ascending thresholds built by buildSteps. stepIndex returns the first index whose threshold
	 * is at least the value.
	 */
	public int[] levelSteps;
	/**
	 * Per-mode row or count. Mode 3 keeps its marker row here, lowered by lowerWater but never
	 * below remaining; mode 5 copies it into remaining at each spawn; mode 6 uses it as the
	 * slot-33 entry count in attach.
	 */
	public int waterLine;
	public ObjectReader textReader;
	public SpriteActor frameSprite;
	public short[][] bounceCurves;
	public TextItem bonusText;
	public int fallDelay;
	/**
	 * The piece under player control. afterClear sets it to null when a clear emptied all its
	 * blocks, and the next spawn replaces it.
	 */
	public MoveController currentPiece;
	public int goalCount;
	public short minGroup;
	public ListNode chain;
	public boolean dirty;
	public Controller idleState;
	public SpriteActor[] sparkSprites;
	public Controller spawnState;
	/**
	 * Number of full rows found at the last lock or settle. The shift state resets it to 0 once
	 * they are removed.
	 */
	public int linesCleared;
	public int timeLimit;
	public BoardState stats;
	public int resourceId;
	public Controller fallState;
	public short[] popCurve;
	public FrameUpdater renderer;
	public int bonusIndex;
	/**
	 * Per-mode counter. Mode 5 adds each locked piece's check to it and compares it with
	 * scoreThresholds and goal; mode 7 uses it as the number of garbage rows per expired timer
	 * period; mode 1 records the largest group found.
	 */
	public int progress;
	public int goal;
	public static GameController gameController;
	public boolean timeUp;
	public Controller resolveState;
	/**
	 * Set after a clear that counted as combo type 3, or a spin that cleared lines. While it is
	 * set, the next such clear adds 3 to comboType.
	 */
	public boolean comboStreak;
	public byte[] pieceSet;
	public int levelStride;
	public static short locale;
	/**
	 * Milliseconds played while endReason is 0. It is compared with timeLimit and warningTime, and
	 * it is the rank value for any rankMetric other than 0 and 1.
	 */
	public int elapsed;
	public GameTimer comboTimer;
	public static boolean collectOnLoad = true;
	public byte spareColor;
	/**
	 * Active Controller, one of the ten built in initCommon. update dispatches on its type and
	 * changeState replaces it.
	 */
	public Controller state;
	public int counter;
	public static tetrispop game;
	public int warningTime;
	public byte colorToggle;
	public boolean rising;
	public int stage;
	public SpriteActor[] glowSprites;
	public short[] shakeCurve;
	public Panel levelMarker;
	public Controller waitState;
	public int rank;
	/**
	 * Upcoming pieces. prepare creates it as a Deck with one slot, and spawnPiece takes the next
	 * piece from it.
	 */
	public RingBuffer queue;
	/**
	 * Length of the last hard drop in pixels, 6 per row, set by dropToBottom. finishHardDrop
	 * animates only drops longer than 12.
	 */
	public int dropDistance;
	public short[] dropScaleCurve;
	public Controller clearState;
	public TextItem goalText;
	public SpriteActor cursorSprite;
	public int specialCount;
	public static GameCanvas canvas;
	public SpriteActor arrowSprite;
	public TaskSlot extraData;
	public int markRows;
	public int remaining;
	/**
	 * Lines still needed when goalCount is nonzero. The clear state subtracts each clear and keeps
	 * the value at 0 or above, and updateGoal completes the round at 0.
	 */
	public int linesLeft;
	/**
	 * Result of refreshCells when the last piece locked. True ends the round with endReason 1 and
	 * keeps mode 6's rain from starting.
	 */
	public boolean toppedOut;
	public byte activeColor;

	static {
		repaintNeeded = true;
		// matchLocale compares a parsed code with the first five entries only, either exactly or
		// by their low 12 bits.
		supportedLocales = new short[] { 4, 5, 6, 8, 10, 1 };
		// 0 means getLocale has not resolved a language yet, so its detection runs on the first
		// call and the result is cached here.
		locale = 0;
		keyValues = new int[8];
		delayMs = 2000;
		byte[] pairUp = new byte[] { 1, -1 };
		byte[] pairLeft = new byte[] { -1, 0 };
		byte[] pairEmpty = new byte[] { -1, -1 };
		blockOffsets = pairEmpty;
		byte[] tripleEmpty = new byte[] { -1, -1, -1 };
		byte[] quadEmpty = new byte[] { -1, -1, -1, -1 };
		byte[] tripleMixed = new byte[] { -1, 2, 0 };
		kickTable = new int[] {
				0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 1, 0, 1, 1,
				0, -2, 1, -2, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0,
				-1, 0, -1, 1, 0, -2, -1, -2
		};
		longKickTable = new int[] {
				0, 0, -1, 0, 2, 0, -1, 0,
				2, 0, -1, 0, 0, 0, 0, 0,
				0, -1, 0, 2, -1, -1, 1, -1,
				-2, -1, 1, 0, -2, 0, 0, -1,
				0, -1, 0, -1, 0, 1, 0, -2
		};
		byte[] rowFour = new byte[] { 4, 4, 4, 4, -1, 4, 4, 4, 4 };
		byte[] rowSix = new byte[] { 6, 6, 6, 6, 6, 6, -1 };
		byte[] rowOne = new byte[] { 1, -1, 1 };
		byte[] rowTwo = new byte[] { 2, 2, -1, 2, 2, 2, 2, 2 };
		byte[] rowMixed = new byte[] { 19, 19, -1, 19, 19, 15, 19, 10, 19, 7, 15, 15, 7, 19, 7, -1, 19, 7, 19, 10,
				19, 3, 7 };
		byte[] rowThree = new byte[] { 3, 3, 3, -1, 3, 3, 3, 3, 3, 3, 3 };
		byte[] rowEight = new byte[] { 8, 8, 8, 8, 8, 8, 8, 8, -1, 8, 8, 8, 8, 8, 8 };
		lock = new Object();
	}

	/**
	 * Gives a piece its look. Mode 13 draws a random entry of pieceSet, which setupMode sizes
	 * remaining+1 so indices 0 through remaining exist. Mode 2 rolls between 0 and counter and
	 * maps 0, 1 and 2 to kinds 1, 6 and 3, with any other roll giving -1. All other modes
	 * translate the piece's own code through mapCode.
	 */
	public final void applyPieceShape(MoveController piece) {
		byte currentMode = mode;
		if (currentMode != 13) {
			if (currentMode != 2) {
				piece.assign(mapCode(piece.getCode()));
				return;
			}
			short roll = GameScreen.randomRange((short) 0, (short) counter);
			int kind = -1;
			switch (roll) {
			case 0:
				kind = 1;
				break;
			case 1:
				kind = 6;
				break;
			case 2:
				kind = 3;
				break;
			default:
				break;
			}
			piece.assign((byte) kind);
			return;
		}
		piece.assign(pieceSet[GameScreen.randomRange((short) 0, (short) remaining)]);
	}

	/**
	 * Palette kind for a piece. Modes 5, 2 and 13 recolor pieces, so they use the value of the
	 * first segment; other modes derive the kind from the piece code.
	 */
	private byte pieceKind(MoveController piece) {
		byte currentMode = mode;
		if (currentMode != 5 && currentMode != 2 && currentMode != 13) {
			return mapCode(piece.getCode());
		}
		return GameScreen.firstNode(piece.segments).getValue();
	}

	/**
	 * Starts or stops soft drop. In mode 14, a piece at or below row remaining that is still in
	 * the field stays in soft drop even when release is requested.
	 */
	public final void setSoftState(boolean fast) {
		if (mode != 14) {
			applySoftDrop(fast);
			return;
		}
		if (currentPiece != null) {
			if (!fast && isAtBottom() && isInField()) {
				return;
			}
			applySoftDrop(fast);
		}
	}

	/**
	 * Per-mode code handed to FlagSetter in prepare. Mode 0 gives 10, which also selects the
	 * single clear curve in attach, the 1683 ms clear timing in update and the extra countLines
	 * check for combo type 3.
	 */
	private int typeCode() {
		switch (mode) {
		case 0:
			return 10;
		case 1:
			return 2;
		case 2:
			return 8;
		case 3:
			return 7;
		case 4:
			return 11;
		case 5:
			return 5;
		case 6:
			return 9;
		case 7:
			return 4;
		case 9:
			return 3;
		case 10:
			return 0;
		case 11:
			return 12;
		case 12:
			return 13;
		case 13:
			return 1;
		default:
			return 6;
		}
	}

	public final int getHudX() {
		switch (mode) {
		case 0:
			return 74;
		case 1:
			return 42;
		case 2:
			return 66;
		case 3:
			return 62;
		case 4:
			return 78;
		case 5:
			return 54;
		case 6:
			return 70;
		case 7:
			return 50;
		case 9:
			return 46;
		case 10:
			return 34;
		case 11:
			return 82;
		case 12:
			return 86;
		case 13:
			return 38;
		default:
			return 58;
		}
	}

	/**
	 * For every mode this returns getHudX plus one (74/75, 42/43 and so on).
	 */
	public final int getHudY() {
		switch (mode) {
		case 0:
			return 75;
		case 1:
			return 43;
		case 2:
			return 67;
		case 3:
			return 63;
		case 4:
			return 79;
		case 5:
			return 55;
		case 6:
			return 71;
		case 7:
			return 51;
		case 9:
			return 47;
		case 10:
			return 35;
		case 11:
			return 83;
		case 12:
			return 87;
		case 13:
			return 39;
		default:
			return 59;
		}
	}

	/**
	 * Modes 1, 3, 7, 9, 12 and 13 report no timer; every other mode reports one.
	 */
	public final boolean hasTimer() {
		switch (mode) {
		case 1:
		case 3:
		case 7:
		case 9:
		case 12:
		case 13:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Mode 5 shows progress. Mode 11 shows progress minus stage, floored at 0, so progress 6 and
	 * stage 8 give 0. All other modes show linesLeft.
	 */
	public final int getPendingScore() {
		byte currentMode = mode;
		if (currentMode != 5) {
			if (currentMode != 11) {
				return linesLeft;
			}
			int left;
			if ((left = progress - stage) < 0) {
				left = 0;
			}
			return left;
		}
		return progress;
	}

	public final boolean isDropState() {
		if (mode != 5) {
			return false;
		}
		return true;
	}

	/**
	 * Starts slot 5 for every mode, and mode 5 also starts slot 6. Mode 7 also adds progress to
	 * garbageRows unless resolveState.active is set, which is the case when update replays the
	 * sound after pause.
	 */
	private void playClearSound() {
		byte currentMode = mode;
		if (currentMode != 7) {
			if (currentMode != 5) {
				timers.placeSlot((byte) 5, (byte) 1);
				return;
			}
			timers.placeSlot((byte) 5, (byte) 1);
			timers.placeSlot((byte) 6, (byte) 1);
			return;
		}
		timers.placeSlot((byte) 5, (byte) 1);
		if (!resolveState.active) {
			garbageRows += progress;
		}
	}

	/**
	 * Ends a hard drop through endHardDrop, then mode 3 lowers the water line by targetCount. In
	 * mode 14, a piece still partly above row 40 goes on to lock. A piece that has passed row 40
	 * completely is flagged through dirty for removal at the next spawn, resets linesCleared and
	 * queues action 3.
	 */
	private void handleDrop() {
		byte currentMode = mode;
		if (currentMode != 14) {
			if (currentMode != 3) {
				endHardDrop();
				return;
			}
			endHardDrop();
			lowerWater(targetCount);
			return;
		}
		endHardDrop();
		if (isInField()) {
			state.queueAction((byte) 5);
			return;
		}
		dirty = true;
		modeFlag = true;
		linesCleared = 0;
		state.queueAction((byte) 3);
	}

	/**
	 * Mode 6 returns targetCount and all others 4. attach uses the value only outside mode 6,
	 * where it is always 4 and gives 4*2+6 = 14 slot-33 entries.
	 */
	public final int getNextIndex() {
		if (mode != 6) {
			return 4;
		}
		return targetCount;
	}

	/**
	 * Mode 4 confines pieces to one half. With modeFlag set the walls are -1 and 5 (columns 0 to
	 * 4), otherwise 4 and 10 (columns 5 to 9), and the lock state flips modeFlag after each mode-4
	 * lock. Other modes use -1 and 10, the whole board.
	 */
	public final int getLeftWall() {
		if (mode != 4) {
			return -1;
		}
		int wall;
		if (modeFlag) {
			wall = -1;
		} else {
			wall = 4;
		}
		return wall;
	}

	public final int getRightWall() {
		if (mode != 4) {
			return 10;
		}
		int wall;
		if (modeFlag) {
			wall = 5;
		} else {
			wall = 10;
		}
		return wall;
	}

	public final int getFloorRow() {
		if (mode != 14) {
			return 40;
		}
		return 44;
	}

	/**
	 * Mode 12 returns the flag as the lock state last computed it. Other modes recompute it first,
	 * and forceComplete forces it to true.
	 */
	public final boolean isOver() {
		if (mode != 12) {
			updateCompletion();
			if (forceComplete) {
				completed = true;
			}
			return completed;
		}
		return completed;
	}

	/**
	 * Recomputes completed per mode. Mode 12 changes it only while the state code is 5 or 9 and
	 * leaves it as it was otherwise.
	 */
	public final void updateCompletion() {
		switch (mode) {
		case 1:
			completed = modeFlag;
			return;
		case 3:
			updateGoal();
			// Mode 3 needs the line or time goal and also an empty water-line row.
			completed = !waterRowHasBlocks() && completed;
			return;
		case 5:
			completed = progress >= goal;
			return;
		// Mode 9 finishes when the count in remaining, raised in the clear state, reaches goal.
		// Goal 4 with remaining 5 gives 0 left.
		case 9: {
			int left;
			if ((left = goal - remaining) < 0) {
				left = 0;
			}
			completed = left <= 0;
			return;
		}
		case 11: {
			int left;
			if ((left = progress - stage) < 0) {
				left = 0;
			}
			completed = left <= 0;
			return;
		}
		case 12: {
			byte id = state.toCode();
			if (id == 5) {
				// Any block of the current piece on the bottom row completes mode 12.
				for (Instruction block = GameScreen.firstNode(currentPiece.segments); block != null; block = block.next) {
					if (block.row == 39) {
						completed = true;
						return;
					}
				}
			} else if (id == 9) {
				// Looks for a bottom-row block whose piece code is not -2. -2 is the code
				// createPiece gives to blocks the field adds itself.
				int column = 0;
				boolean found;
				while (true) {
					if (column >= 10) {
						found = false;
						break;
					}
					Instruction block = board.rows[39].slots[column];
					if (block != null && block.piece.getCode() != -2) {
						found = true;
						break;
					}
					column++;
				}
				boolean done;
				if (!found) {
					// Without such a block, the round is complete only when the bottom row is
					// entirely empty, with no normal or special bits set.
					BranchSlots bottom = board.rows[39];
					boolean filled;
					if (bottom.normalBits == 0 && bottom.specialBits == 0) {
						filled = false;
					} else {
						filled = true;
					}
					done = !filled;
				} else {
					done = true;
				}
				completed = done;
				return;
			}
			return;
		}
		case 13:
			completed = modeFlag;
			return;
		default:
			updateGoal();
			return;
		}
	}

	/**
	 * Modes 14, 11, 9 and 1. Together with isPlayable it decides how the shift state moves topRow
	 * after removing a row.
	 */
	public final boolean isCountdown() {
		byte currentMode = mode;
		if (currentMode != 14 && currentMode != 11 && currentMode != 9 && currentMode != 1) {
			return false;
		}
		return true;
	}

	/**
	 * Modes 5, 1 and 13 never count full rows at lock. completedRows stays 0 for them, and attach
	 * loads no clear curves for them.
	 */
	private boolean countsFullRows() {
		byte currentMode = mode;
		if (currentMode != 5 && currentMode != 1 && currentMode != 13) {
			return true;
		}
		return false;
	}

	/**
	 * Mode 0 clears only while its comboTimer is stopped; other modes follow countsFullRows.
	 */
	private boolean checksClears() {
		if (mode != 0) {
			return countsFullRows();
		}
		return comboTimer.stopped;
	}

	/**
	 * Modes 8, 1, 5 and 13 are not playable, so setRising never turns rising on for them.
	 */
	public final boolean isPlayable() {
		byte currentMode = mode;
		if (currentMode != 8 && currentMode != 1 && currentMode != 5 && currentMode != 13) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the mode, runs initCommon, then presets the mode's values. Fields set to -1 here are
	 * read from the level record by setupMode, and sprite arrays set to null are allocated later
	 * by loadLevelData or setupMode. resourceId names the record that loadLevelData loads.
	 * initCommon must run first because it resets rankMetric to -1.
	 */
	public PlayField(int gameMode) {
		mode = (byte) gameMode;
		switch (gameMode) {
		case 0:
			initCommon();
			goal = -1;
			resourceId = 1179684;
			rankMetric = 2;
			// Modes 0 and 7 are the only ones with a comboTimer. checksClears, changeState and
			// updateTimedGarbage read it only for those modes.
			comboTimer = new GameTimer();
			return;
		case 1:
			initCommon();
			glowSprites = null;
			trailSprites = null;
			burstSprites = null;
			goal = -1;
			targetCount = -1;
			remaining = -1;
			resourceId = 917532;
			rankMetric = 2;
			return;
		case 2:
			initCommon();
			counter = -1;
			lastColor = -1;
			spareColor = -1;
			activeColor = 6;
			colorToggle = 6;
			resourceId = 1114146;
			rankMetric = 2;
			modeFlag = true;
			dirty = true;
			return;
		case 3:
			initCommon();
			remaining = -1;
			stage = -1;
			progress = -1;
			targetCount = -1;
			goal = -1;
			counter = -1;
			waterLine = -1;
			resourceId = 1081377;
			rankMetric = 1;
			return;
		case 4:
			initCommon();
			resourceId = 1212453;
			rankMetric = 2;
			return;
		case 5:
			initCommon();
			scoreThresholds = new int[5];
			burstSprites = null;
			targetCount = -1;
			counter = -1;
			waterLine = -1;
			remaining = -1;
			goal = -1;
			activeColor = -1;
			resourceId = 1015839;
			rankMetric = 2;
			return;
		case 6:
			initCommon();
			burstSprites = null;
			dropCurves = null;
			bounceCurves = null;
			stage = -1;
			bonusIndex = -1;
			counter = -1;
			remaining = -1;
			resourceId = 1146915;
			rankMetric = 2;
			return;
		case 7:
			initCommon();
			progress = -1;
			goal = -1;
			counter = -1;
			targetCount = -1;
			resourceId = 983070;
			rankMetric = 1;
			comboTimer = new GameTimer();
			return;
		// Mode 8 keeps initCommon's rankMetric of -1, which finishRound ranks by elapsed time.
		case 8:
			initCommon();
			return;
		case 9:
			initCommon();
			burstSprites = null;
			glowSprites = null;
			counter = -1;
			stage = -1;
			waterLine = -1;
			goal = -1;
			progress = -1;
			resourceId = 950301;
			rankMetric = 2;
			return;
		case 10:
			initCommon();
			resourceId = 851994;
			rankMetric = 2;
			return;
		case 11:
			initCommon();
			trailSprites = null;
			glowSprites = null;
			burstSprites = null;
			remaining = -1;
			bonusIndex = -1;
			progress = -1;
			counter = -1;
			targetCount = -1;
			stage = -1;
			resourceId = 1245222;
			rankMetric = 2;
			return;
		case 12:
			initCommon();
			glowSprites = null;
			burstSprites = null;
			counter = -1;
			remaining = -1;
			goal = -1;
			targetCount = -1;
			resourceId = 1277991;
			rankMetric = 2;
			return;
		case 13:
			initCommon();
			pieceSet = null;
			glowSprites = null;
			sparkSprites = null;
			burstSprites = null;
			trailSprites = null;
			waterLine = -1;
			targetCount = -1;
			counter = -1;
			stage = -1;
			remaining = -1;
			activeColor = -1;
			progress = -1;
			resourceId = 884763;
			rankMetric = 2;
			return;
		default:
			initCommon();
			goal = -1;
			targetCount = -1;
			counter = -1;
			resourceId = 1048608;
			rankMetric = 2;
			return;
		}
	}

	/**
	 * True while any animation the current mode waits on is still running. Every mode counts an
	 * active sprite menu, and each mode adds its own timer slots, tested as running or as active.
	 * The clear, shift, end, lock, settle and wait states use this to hold back their next step.
	 */
	public final boolean isAnimating() {
		switch (mode) {
		case 0:
			if (!timers.isActive((byte) 30) && !timers.isActive((byte) 13) && !comboTimer.flags.isActive((byte) 17)
					&& !sprites.hasActiveMenu()) {
				return false;
			}
			return true;
		case 1:
			if (!timers.isRunning((byte) 24) && !timers.isRunning((byte) 38) && !timers.isRunning((byte) 39)
					&& !timers.isRunning((byte) 13) && !timers.isRunning((byte) 23) && !timers.isRunning((byte) 12)
					&& !sprites.hasActiveMenu()) {
				return false;
			}
			return true;
		case 3:
			if (!timers.isActive((byte) 40) && !sprites.hasActiveMenu()) {
				return false;
			}
			return true;
		case 5:
			if (!timers.isActive((byte) 27) && !timers.isRunning((byte) 12) && !sprites.hasActiveMenu()) {
				return false;
			}
			return true;
		case 6:
			if (!timers.isActive((byte) 15) && !sprites.hasActiveMenu()) {
				return false;
			}
			return true;
		case 7:
			if (!sprites.hasActiveMenu() && !comboTimer.flags.isActive((byte) 17) && !timers.isActive((byte) 13)) {
				return false;
			}
			return true;
		case 9:
			if (!timers.isActive((byte) 15) && !timers.isActive((byte) 26) && !timers.isActive((byte) 25)
					&& !sprites.hasActiveMenu()) {
				return false;
			}
			return true;
		case 11:
			if (!timers.isActive((byte) 14) && !timers.isActive((byte) 15) && !timers.isActive((byte) 12)
					&& !sprites.hasActiveMenu()) {
				return false;
			}
			return true;
		case 12:
			if (!sprites.hasActiveMenu() && !timers.isActive((byte) 13) && !timers.isActive((byte) 32)) {
				return false;
			}
			return true;
		case 13:
			if (!timers.isRunning((byte) 20) && !timers.isRunning((byte) 36) && !timers.isRunning((byte) 37)
					&& !timers.isRunning((byte) 13) && !timers.isRunning((byte) 39) && !timers.isRunning((byte) 38)
					&& !timers.isRunning((byte) 21) && !timers.isRunning((byte) 19) && !sprites.hasActiveMenu()) {
				return false;
			}
			return true;
		default:
			return sprites.hasActiveMenu();
		}
	}

	/**
	 * Takes the overlay image and layer that showBonus displays from objects 82 and 0 of a
	 * resource, then releases the resource.
	 */
	public final void loadEffectSprite() {
		TaskSlot slot = loadResource(2523213);
		ObjectReader reader = slot.task;
		effectSprite = (SpriteActor) reader.getObject(82);
		effectLayer = (Panel) reader.getObject(0);
		releaseResource(slot);
	}

	/**
	 * Resets the values shared by all modes and builds the Board and ten Controllers. Each
	 * Controller gets this field, the board and a type that update and changeState switch on:
	 * clear 0, fall 1, shift 2, idle 4, end 5, resolve 6, lock 7, settle 8, spawn 9, wait 10.
	 * registry.current.gameState must already exist. The field starts in idleState.
	 */
	private void initCommon() {
		rankThresholds = new int[2];
		occupied = null;
		levelSteps = null;
		levelStride = 4;
		rankMetric = -1;
		level = 1;
		canHold = true;
		endReason = 0;
		rank = -1;
		lowestRow = 19;
		timers = registry.current.gameState.timers;
		comboType = -1;
		stats = registry.current.gameState.progress;
		board = new Board(this);
		Board owner = board;
		waitState = new Controller(this, owner, 10);
		clearState = new Controller(this, owner, 0);
		shiftState = new Controller(this, owner, 2);
		settleState = new Controller(this, owner, 8);
		fallState = new Controller(this, owner, 1);
		endState = new Controller(this, owner, 5);
		resolveState = new Controller(this, owner, 6);
		lockState = new Controller(this, owner, 7);
		spawnState = new Controller(this, owner, 9);
		idleState = new Controller(this, owner, 4);
		state = idleState;
		spin = false;
	}

	/**
	 * Scatters count blocks of the given kind in rows firstRow to lastRow. A random cell is
	 * accepted only when it is unmarked and no block lies left, right, above or below it; mode 14
	 * also allows at most one block per column. Each accepted cell is marked, gets a new field
	 * piece and is written to the board. The mark grid is dropped at the end.
	 */
	public final void placeRandomBlocks(int firstRow, int lastRow, int count, byte kind) {
		initMarks(firstRow, lastRow);
		int placed = 0;
		while (placed < count) {
			short column = GameScreen.randomRange((short) 0, (short) 9);
			short row = GameScreen.randomRange((short) firstRow, (short) lastRow);
			boolean free;
			if (mode != 14) {
				free = isFreeSpot(column, row);
			} else {
				free = true;
				int used = 0;
				for (int markRow = 0; markRow < markRows; markRow++) {
					if (occupied[markRow][column]) {
						used++;
					}
				}
				if (used >= 1 || !isFreeSpot(column, row)) {
					free = false;
				}
			}
			if (free) {
				setMark(row, column, true);
				MoveController piece = createPiece(kind);
				piece.placeAt(column, row);
				board.applyBlock(row, column, GameScreen.firstNode(piece.segments));
				placed++;
			}
		}
		clearMarks();
	}

	/**
	 * Soft-drop or normal delay, never below 30 ms. Speeds above 15 give fallDelay 0 and so a 30
	 * ms delay.
	 */
	private int currentFallDelay() {
		int delay;
		if (currentPiece.softDropping) {
			delay = softDropDelay;
		} else {
			delay = fallDelay;
		}
		int result = delay;
		if (delay < 30) {
			result = 30;
		}
		return result;
	}

	/**
	 * Linear search for the first threshold at or above value. With steps [3, 6, 9], value 4 gives
	 * 1 and value 3 gives 0.
	 */
	public final int stepIndex(int value) {
		int index;
		for (index = 0; value > levelSteps[index]; index++) {
		}
		return index;
	}

	/**
	 * Re-applies every piece's tile. Overlays with rotationIndex 4 get tile 4, locked pieces get
	 * their own rotationIndex, and the ghost is created, refreshed or removed to match the ghost
	 * setting. A pending hard drop is then completed, the palette follows the current piece, and
	 * an interrupted hold restarts; mode 5 first resets its step counter remaining to waterLine.
	 */
	public final void refreshPieces() {
		DisplayList overlays = board.activeCells;
		FrameUpdater frames = this.renderer;
		for (MoveController piece = overlays.getHead(); piece != null; piece = piece.next) {
			if (piece.rotationIndex == 4) {
				frames.setTile(piece, (byte) 4);
			}
		}
		overlays.updateAll();
		DisplayList pieces = board.lockedCells;
		FrameUpdater pieceFrames = this.renderer;
		for (MoveController piece = pieces.getHead(); piece != null; piece = piece.next) {
			pieceFrames.setTile(piece, piece.rotationIndex);
		}
		pieces.updateAll();
		boolean ghostEnabled = registry.current.gameState.stateFlags.enabled;
		if (ghost == null) {
			if (ghostEnabled && currentPiece != null && !currentPiece.active) {
				createGhost();
				this.renderer.setTile(ghost, (byte) 2);
			}
		} else if (!ghostEnabled) {
			removeGhost();
		} else if (currentPiece != null && !currentPiece.active) {
			this.renderer.setTile(ghost, (byte) 2);
		}
		byte id = state.toCode();
		if (hardDropped && (id == 4 || id == 5)) {
			handleDrop();
		}
		if (currentPiece != null && (state.toCode() == 4 || state.toCode() == 5)) {
			sprites.setPalette(pieceKind(currentPiece));
		}
		// holdUsed is cleared so that the restarted hold runs its swapping phase again.
		if (holdActive) {
			holdUsed = false;
			if (mode == 5) {
				remaining = waterLine;
				activateHold();
				return;
			}
			activateHold();
		}
	}

	/**
	 * Detaches mode 6's ten burst sprites and gives every locked piece look 29.
	 */
	public final void clearBurst() {
		for (int index = 0; index < 10; index++) {
			if (burstSprites[index] != null) {
				burstSprites[index].setOwner(null);
			}
		}
		for (MoveController piece = board.lockedCells.getHead(); piece != null; piece = piece.next) {
			piece.assign((byte) 29);
		}
	}

	public final void animateGlow(int index) {
		sprites.queueActor((byte) 15, burstSprites[index], fadeCurve, 7, 0, 350);
		sprites.queueActor((byte) 26, glowSprites[index], popCurve, 7, 0, 500);
	}

	/**
	 * Fades every block of piece from its own value's look (value + 14) to the color of the
	 * current stage over duration ms, starting order*duration ms late. The two keys of the shared
	 * popCurve are rewritten only when the piece value differs from the last one or dirty is set.
	 * For example, with step 50 the three pieces of a recolor start at 100, 50 and 0 ms.
	 */
	private void animateRecolor(MoveController piece, int order, int duration) {
		short[] curve = this.popCurve;
		int[] values = new int[1];
		byte kind = GameScreen.firstNode(piece.segments).getValue();
		if (activeColor != kind || dirty) {
			dirty = false;
			activeColor = kind;
			values[0] = (byte) (kind + 14);
			setKey(0, (short) 0, values, curve);
			values[0] = colorFor(stage);
			setKey(1, (short) duration, values, curve);
		}
		SpriteManager manager = sprites;
		int delay = order * duration;
		for (Instruction block = GameScreen.firstNode(piece.segments); block != null; block = block.next) {
			manager.queueSprite((byte) 27, block.sprite, curve, delay, duration);
		}
	}

	public final void clearMarks() {
		for (int row = 0; row < markRows; row++) {
			occupied[row] = null;
		}
		occupied = null;
	}

	private void setMark(int row, int column, boolean value) {
		occupied[row - markBase][column] = value;
	}

	/**
	 * Mode 11 column check. For each base block (kind 10) it counts the blocks sitting directly on
	 * top, capped at counter, and marks the base dirty when the count changed. With counter 3, two
	 * blocks above give 2, and five blocks above stop at 3.
	 */
	public final void updateColumns() {
		boolean changed = false;
		MoveController following;
		for (MoveController piece = board.lockedCells.getHead(); piece != null; piece = following) {
			following = piece.next;
			if (piece.getKind() == 10) {
				int column = piece.originX;
				int row = piece.originY;
				int height = 0;
				do {
					height++;
				} while (height <= counter && board.hasBlockAt(column, row - height));
				int stack = height - 1;
				if (piece.check != stack) {
					piece.check = stack;
					piece.dirty = true;
					changed = true;
				}
			}
		}
		// Animates each changed base: one trail sprite per stacked level, 100 ms apart and 6 px
		// higher per level, a glow at the base, and a burst when the column is full. The trail and
		// glow indices run across all bases, so setupMode's arrays must hold every level of every
		// base. Slots 14 and 15 last longest*100+350 ms; stacks of 2 and 0 give 650 ms. With a
		// burst, slot 12 runs 350 ms longer and dirty is left unchanged.
		if (changed) {
			int trail = 0;
			int glow = 0;
			int step = 0;
			int longest = 0;
			boolean burst = false;
			MoveController next;
			for (MoveController piece = board.lockedCells.getHead(); piece != null; piece = next) {
				next = piece.next;
				if (piece.dirty) {
					int height = piece.check;
					Widget sprite = GameScreen.firstNode(piece.segments).sprite;
					short x = sprite.x;
					for (; height >= 0; height--) {
						int delay = step * 100;
						sprites.queueActor((byte) 14, this.trailSprites[trail], trailCurve, 7, delay, 200);
						this.trailSprites[trail].setOwner(renderer.slots[7]);
						short y = (short) (sprite.y - height * 6);
						this.trailSprites[trail].setPosition(x, y);
						if (height == 0) {
							sprites.queueActor((byte) 15, glowSprites[glow], fadeCurve, 7, delay, 350);
							glowSprites[glow].setOwner(renderer.slots[8]);
							// Positions add the same 32, 17 offset that updateLevelMarker uses to
							// the block sprite's coordinates.
							glowSprites[glow].setPosition((short) (32 + x - 2), (short) (17 + y - 2));
							glowSprites[glow].selectCell(0);
							if (piece.check == counter) {
								sprites.queueActor((byte) 12, burstSprites[glow], popCurve, 7, delay + 350, 350);
								burstSprites[glow].setOwner(renderer.slots[8]);
								burstSprites[glow].setPosition((short) (32 + x - 6), (short) (17 + y - 6));
								burstSprites[glow].selectCell(7);
								burst = true;
							}
							glow++;
						}
						trail++;
						step++;
					}
					if (longest < step) {
						longest = step;
					}
					step = 0;
				}
			}
			int total = longest * 100 + 350;
			timers.slots[14].duration = total;
			timers.slots[15].duration = total;
			timers.placeSlot((byte) 14, (byte) 1);
			timers.placeSlot((byte) 15, (byte) 1);
			if (burst) {
				timers.slots[12].duration = total + 350;
				timers.placeSlot((byte) 12, (byte) 1);
				return;
			}
			dirty = true;
		}
	}

	/**
	 * Subtracts amount from waterLine but never goes below remaining, copies stage into counter
	 * and moves the marker. waterLine 30, amount 4 and remaining 28 give 28. A zero or negative
	 * amount changes nothing.
	 */
	private void lowerWater(int amount) {
		if (amount > 0) {
			waterLine -= amount;
			counter = stage;
			if (waterLine < remaining) {
				waterLine = remaining;
			}
			updateLevelMarker();
		}
	}

	private boolean effectsIdle() {
		if (!timers.isActive((byte) 5) && !timers.isActive((byte) 10)) {
			return true;
		}
		return false;
	}

	/**
	 * Ends the garbage flash once slot 13 is idle. Mode 7 then adds garbage from its period timer;
	 * all other callers add it from garbageRows.
	 */
	private void updateGarbage() {
		if (timers.isIdle((byte) 13)) {
			stopGarbageFlash();
		}
		if (mode != 7) {
			updateGarbageRise();
			return;
		}
		updateTimedGarbage();
	}

	/**
	 * Runs on entering endState. When the round is complete it records the challenge results and
	 * the rank; mode 12 then pops every bottom-row block that is not garbage (kindCode 8) over
	 * slot 32.
	 */
	private void finishRound() {
		if (isOver()) {
			// Challenge kind 4 is met by finishing within 20000 ms, and kind 3 when the challenge
			// timer is at most 35. A marked challenge also sets wasSet for its cell id.
			if (elapsed <= 20000 && challenge.kind == 4) {
				BoardState boardState = challenge.progress;
				boardState.marked[boardState.cursor] = true;
			}
			if (challenge.timer <= 35 && challenge.kind == 3) {
				BoardState boardState = challenge.progress;
				boardState.marked[boardState.cursor] = true;
			}
			BoardState boardState = challenge.progress;
			if (boardState.marked[boardState.cursor]) {
				boardState.wasSet[boardState.cellIds[boardState.cursor]] = true;
			}
			int value;
			int sign;
			// sign folds "higher is better" and "lower is better" into one test. With elapsed
			// ranking, thresholds 60000 and 90000 and elapsed 75000: (75000-60000)*-1 is negative,
			// but (75000-90000)*-1 is 15000, so the rank is 1.
			if (rankMetric == 0) {
				value = this.linesCleared;
				sign = 1;
			} else if (rankMetric == 1) {
				value = 40 - board.topRow;
				sign = -1;
			} else {
				value = elapsed;
				sign = -1;
			}
			int result;
			if ((value - rankThresholds[0]) * sign >= 0) {
				result = 0;
			} else if ((value - rankThresholds[1]) * sign >= 0) {
				result = 1;
			} else {
				result = 2;
			}
			rank = result;
			if (mode != 12) {
				return;
			}
			sprites.registerSlot((byte) 32, 1500, 10);
			burstSprites = new SpriteActor[10];
			int used = 0;
			TileSet tiles = loadTiles((byte) 36);
			for (int column = 0; column < 10; column++) {
				Instruction block = board.rows[39].slots[column];
				if (block != null && block.kindCode != 8) {
					popCurve = (short[]) levelData.task.getObject(38);
					SpriteActor sprite = new SpriteActor(1);
					sprite.setTileMapStyle((byte) 36, tiles);
					sprite.selectCell(2);
					sprite.setOwner(renderer.slots[4]);
					sprite.setPosition(block.sprite.x, block.sprite.y);
					sprites.queueActor((byte) 32, sprite, popCurve, 5, 0, 1500);
					burstSprites[used] = sprite;
					used++;
				}
			}
			timers.placeSlot((byte) 32, (byte) 1);
		}
	}

	/**
	 * Advances the field by delta ms. It first handles the clock, the time limit and the hold
	 * sequence, then runs the current Controller by type. Most branches end with
	 * commitQueued(delta).
	 */
	public final void update(int delta) {
		byte id = this.state.toCode();
		// While the state code is 2, neither the clock nor the hold sequence moves.
		if (id != 2) {
			if (endReason == 0) {
				elapsed += delta;
				BoardState boardState = this.stats;
				boardState.sum += delta;
				// The stats total is capped at 344619000 ms.
				if (boardState.sum > 344619000) {
					boardState.sum = 344619000;
				}
			}
			// The cap comes after the clock, so real time is counted in full while each simulation
			// step covers at most 125 ms.
			if (delta > 125) {
				delta = 125;
			}
			// timeLimit 0 means no limit. Slot 9 starts at warningTime, which loadLevel sets to
			// timeLimit-11000. On expiry, endReason 6 and action 10 are set unless the state code
			// is 5, 6 or 8; timeUp becomes true regardless, so updateGoal can still use it.
			if (timeLimit != 0) {
				if (elapsed >= warningTime && !timers.isRunning((byte) 9)) {
					timers.placeSlot((byte) 9, (byte) 1);
				}
				if (!timeUp && elapsed >= timeLimit) {
					timeUp = true;
					if (id != 5 && id != 6 && id != 8) {
						endReason = 6;
						this.state.queueAction((byte) 10);
					}
				}
			}
			// Hold runs in two phases on slot 34, started by activateHold. When the first phase
			// ends, the current piece goes to hold (the first hold spawns a fresh piece, later
			// holds swap), both pieces are reset and laid out, and the slot restarts with -1. When
			// that phase ends, holdUsed leads to restoring the palette, ghost and screen and
			// calling changeState(4). canHold stays false until the next spawn.
			if (id == 4 || id == 5) {
				// Slot 35 carries the flash from flashPiece and is cleared once idle.
				if (timers.isIdle((byte) 35)) {
					timers.detachSlot((byte) 35);
					sprites.clearLayer((byte) 35);
				}
				if (!holdUsed && timers.isIdle((byte) 34)) {
					holdUsed = true;
					timers.detachSlot((byte) 34);
					sprites.clearLayer((byte) 34);
					if (this.heldPiece == null) {
						this.heldPiece = currentPiece;
						spawnPiece();
					} else {
						MoveController swapped = this.heldPiece;
						this.heldPiece = currentPiece;
						currentPiece = swapped;
					}
					currentPiece.reset();
					this.heldPiece.rotation = 0;
					GameScreen owner = screen;
					PlayField field = owner.playField;
					MoveController held = field.heldPiece;
					FrameUpdater frames = owner.renderer;
					frames.setTile(held, (byte) 6);
					frames.relayout(held);
					MoveController active = field.currentPiece;
					owner.renderer.setTile(active, (byte) 4);
					ChildList children = owner.children;
					int count = children.position;
					children.dispatch(count, 0);
					canHold = false;
					resetLockTimer();
					lowestRow = 19;
					sprites.layoutShapes(this.heldPiece);
					sprites.layoutShapes(currentPiece);
					timers.placeSlot((byte) 34, (byte) -1);
				} else if (holdUsed && timers.isIdle((byte) 34)) {
					holdUsed = false;
					timers.detachSlot((byte) 34);
					sprites.clearLayer((byte) 34);
					sprites.setPalette(pieceKind(currentPiece));
					holdActive = false;
					showGhost();
					screen.restore();
					changeState((byte) 4);
				}
			}
		}
		Controller current = this.state;
		switch (current.type) {
		// clearState. On its first frame it marks every full row (normal and special bits together
		// equal 1023, all ten columns), starts the clear animation and applies the mode's
		// after-clear rules. It then waits for slot 11 before queueing action 7. With no lines to
		// clear, it queues 7 as soon as nothing animates.
		case 0: {
			SlotManager gameTimers = registry.current.gameState.timers;
			PlayField owner = current.game;
			if (owner.checksClears() && owner.linesCleared > 0) {
				if (current.finished) {
					if (gameTimers.isActive((byte) 11)) {
						if (gameTimers.isIdle((byte) 11)) {
							gameTimers.detachSlot((byte) 11);
							current.queueAction((byte) 7);
						}
					} else {
						current.queueAction((byte) 7);
					}
				} else {
					Board clearing = current.board;
					int lines = clearing.state.linesCleared;
					boolean spun = clearing.state.spin;
					int lastRow = 39;
					// After a spin, the animation covers rows down to just above the first full
					// row, or 39 if there is none. A plain clear of 2 to 4 lines calls
					// countLines(true) instead.
					if (spun) {
						for (int row = clearing.topRow; row < 40; row++) {
							BranchSlots slots = clearing.rows[row];
							short mask = slots.normalBits;
							if ((slots.specialBits | mask) == 1023) {
								lastRow = row - 1;
								break;
							}
						}
						clearing.setAnimation(spun, lastRow, lines);
					} else if (lines >= 2 && lines <= 4) {
						clearing.countLines(true);
					}
					Board marked = current.board;
					for (int row = marked.topRow; row < 40; row++) {
						BranchSlots slots = marked.rows[row];
						short mask = slots.normalBits;
						if ((slots.specialBits | mask) == 1023) {
							for (int column = 0; marked.state.mode == 9 && column < 10; column++) {
								// mode 9 counts the buried blocks its full rows dig out
								if (slots.slots[column] != null && slots.slots[column].kindCode == 11) {
									marked.state.remaining++;
								}
							}
							marked.rows[row].mark(marked.state, (byte) 17);
							PlayField field = marked.state;
							if (field.mode == 7 && field.remaining > 0 && row > 39 - field.remaining) {
								field.challenge.updateFlag();
							}
						}
					}
					PlayField field = marked.state;
					byte fieldMode = field.mode;
					// After-clear rules. Mode 2 sets both its flags and mode 3 lowers the water by
					// goal*linesCleared. Mode 0 resets its full-row mask in counter. Mode 9 starts
					// slots 15 and 26 without turning rising on. All other modes only set rising
					// and drop an emptied current piece.
					if (fieldMode != 2) {
						if (fieldMode != 3) {
							if (fieldMode != 0) {
								if (fieldMode != 9) {
									field.afterClear();
								} else {
									field.timers.placeSlot((byte) 15, (byte) 1);
									field.timers.placeSlot((byte) 26, (byte) 1);
								}
							} else {
								field.counter = 0;
								field.afterClear();
							}
						} else {
							field.lowerWater(field.goal * field.linesCleared);
							field.afterClear();
						}
					} else {
						field.modeFlag = true;
						field.dirty = true;
						field.afterClear();
					}
					if (registry.current.gameState.stateFlags.enabled && owner.ghost != null) {
						FrameUpdater.resetTile(owner.ghost);
					}
					owner.sprites.clearSlot((byte) 11);
					// Slot 11 gets 650 ms with ten entries per cleared line. Its duration is
					// raised below for mode 0 and for wide effects.
					owner.sprites.registerSlot((byte) 11, 650, owner.linesCleared * 10);
					boolean wide = false;
					// Each marked block (kindCode 17) picks its curve by its value, 36 to 55, from
					// the 22 curves loaded in attach. Values 48 to 51 pick by column: 0/9 use
					// curve 19, 1/8 use 18, 2/7 use 17, 3/6 use 16 and 4/5 use 15. Values 52 to 55
					// use curve 20 in columns 4 and 5 and curve 21 elsewhere.
					for (Instruction block = GameScreen.firstNode(owner.board.table); block != null; block = block.next) {
						if (block.kindCode == 17) {
							if (owner.typeCode() == 10) {
								SpriteManager manager = owner.sprites;
								manager.queueInstr((byte) 11, block, manager.auxParams[0], 0, 1683);
							} else {
								switch (block.getValue()) {
								case 36: {
									SpriteManager manager = owner.sprites;
									manager.queueInstr((byte) 11, block, manager.auxParams[0], 0, 650);
									break;
								}
								case 37: {
									SpriteManager manager = owner.sprites;
									boolean mirrored = manager.isSelected(block);
									short[] curve = manager.auxParams[1];
									if (mirrored) {
										curve = manager.auxParams[2];
									}
									manager.queueInstr((byte) 11, block, curve, 0, 650);
									break;
								}
								case 38: {
									SpriteManager manager = owner.sprites;
									boolean mirrored = manager.isSelected(block);
									short[] curve = manager.auxParams[3];
									if (mirrored) {
										curve = manager.auxParams[4];
									}
									manager.queueInstr((byte) 11, block, curve, 0, 650);
									break;
								}
								case 39:
								case 40: {
									SpriteManager manager = owner.sprites;
									manager.queueInstruction(block, (byte) 39, false, manager.auxParams[5], manager.auxParams[6], null);
									break;
								}
								case 41:
								case 42: {
									SpriteManager manager = owner.sprites;
									manager.queueInstruction(block, (byte) 41, manager.isSelected(block), manager.auxParams[7],
											manager.auxParams[8], manager.auxParams[9]);
									wide = true;
									break;
								}
								case 43:
								case 44: {
									SpriteManager manager = owner.sprites;
									manager.queueInstruction(block, (byte) 43, manager.isSelected(block), manager.auxParams[10],
											manager.auxParams[11], manager.auxParams[12]);
									wide = true;
									break;
								}
								case 45:
								case 46:
								case 47: {
									SpriteManager manager = owner.sprites;
									if (block.getValue() == 46) {
										manager.queueInstr((byte) 11, block, manager.auxParams[14], 0, 650);
										break;
									}
									manager.queueInstr((byte) 11, block, manager.auxParams[13], 0, 650);
									break;
								}
								case 48:
								case 49:
								case 50:
								case 51: {
									SpriteManager manager = owner.sprites;
									int column = block.column;
									if (column != 0 && column != 9) {
										if (column != 1 && column != 8) {
											if (column != 2 && column != 7) {
												if (column != 3 && column != 6) {
													manager.queueInstr((byte) 11, block, manager.auxParams[15], 0, 650);
													break;
												}
												manager.queueInstr((byte) 11, block, manager.auxParams[16], 0, 650);
												break;
											}
											manager.queueInstr((byte) 11, block, manager.auxParams[17], 0, 650);
											break;
										}
										manager.queueInstr((byte) 11, block, manager.auxParams[18], 0, 650);
										break;
									}
									manager.queueInstr((byte) 11, block, manager.auxParams[19], 0, 650);
									break;
								}
								case 52:
								case 53:
								case 54:
								case 55: {
									SpriteManager manager = owner.sprites;
									int column = block.column;
									if (column != 4 && column != 5) {
										manager.queueInstr((byte) 11, block, manager.auxParams[21], 0, 650);
										break;
									}
									manager.queueInstr((byte) 11, block, manager.auxParams[20], 0, 650);
									break;
								}
								default:
									break;
								}
							}
						}
					}
					// Mode 0 stretches slot 11 to 1683 ms, and wide effects (values 41 to 44)
					// stretch it to 891 ms.
					if (owner.typeCode() == 10) {
						owner.timers.slots[11].duration = 1683;
					} else if (wide) {
						owner.timers.slots[11].duration = 891;
					}
					gameTimers.placeSlot((byte) 11, (byte) 1);
					current.finished = true;
					int cleared = owner.linesCleared;
					FlagSetter ownerChallenge = owner.challenge;
					// Challenge kind 5 completes after 8 cleared lines in total.
					if (ownerChallenge.kind == 5) {
						ownerChallenge.count += cleared;
						if (ownerChallenge.count >= 8) {
							BoardState boardState = ownerChallenge.progress;
							boardState.marked[boardState.cursor] = true;
						}
					}
					// linesLeft never goes below 0.
					owner.linesLeft -= cleared;
					int left = owner.linesLeft;
					int kept = 0;
					if (left > 0) {
						kept = left;
					}
					owner.linesLeft = kept;
				}
			} else if (!owner.isAnimating()) {
				current.queueAction((byte) 7);
			}
			// Once per entry (active stays false until set below), the clear is classified. A spin
			// with 0, 1 or 2 lines gives comboType 0, 1 or 2, and four or more lines give 3; mode
			// 0 also needs countLines(false) to reach 4. Type 3, or a spin that cleared lines,
			// extends the streak and adds 3 if a streak was running, so 1 becomes 4 and 3 becomes
			// 6. A plain clear ends the streak, and a move with no lines leaves it alone.
			if (!current.active) {
				int lines = 0;
				if (owner.checksClears()) {
					lines = owner.linesCleared;
				}
				boolean spun = owner.spin;
				owner.comboType = -1;
				switch (lines) {
				case 0:
					if (spun) {
						owner.comboType = 0;
					}
					break;
				case 1:
					if (spun) {
						owner.comboType = 1;
					}
					break;
				case 2:
					if (spun) {
						owner.comboType = 2;
					}
					break;
				default:
					break;
				}
				if (lines >= 4) {
					if (owner.typeCode() == 10) {
						if (owner.board.countLines(false) >= 4) {
							owner.comboType = 3;
						}
					} else {
						owner.comboType = 3;
					}
				}
				if (owner.comboType != 3 && (!spun || lines <= 0)) {
					if (lines != 0) {
						owner.comboStreak = false;
					}
				} else {
					if (owner.comboStreak) {
						owner.comboType += 3;
					}
					owner.comboStreak = true;
				}
				// Challenge kind 2 needs a spin clear type (0, 1, 2, 4 or 5), kind 0 needs type 3
				// or 6, and kind 1 needs type 6. The labelled block stops after the first match.
				FlagSetter ownerChallenge = owner.challenge;
				int combo = owner.comboType;
				challengeCheck: {
					BoardState boardState;
					if (ownerChallenge.kind == 2) {
						boolean hit = combo == 0 || combo == 1 || combo == 2 || combo == 4 || combo == 5;
						if (hit) {
							boardState = ownerChallenge.progress;
							boardState.marked[boardState.cursor] = true;
							break challengeCheck;
						}
					}
					if (ownerChallenge.kind == 0) {
						boolean hit = combo == 3 || combo == 6;
						if (hit) {
							boardState = ownerChallenge.progress;
							boardState.marked[boardState.cursor] = true;
							break challengeCheck;
						}
					}
					if (ownerChallenge.kind == 1 && combo == 6) {
						boardState = ownerChallenge.progress;
						boardState.marked[boardState.cursor] = true;
					}
				}
				GameScreen ownerScreen = owner.screen;
				int shownCombo = owner.comboType;
				// The label text is entry 45 + comboType. The panel is 60 px wide and 13 px high
				// per text line, is shown on slot 4, and the type is reset to -1 afterwards.
				if (shownCombo != -1) {
					int textId = 45 + shownCombo;
					if (ownerScreen.timers.isActive((byte) 4)) {
						ownerScreen.timers.detachSlot((byte) 4);
					}
					NullTerminatedString text = (NullTerminatedString) ownerScreen.texts.getObject(textId);
					ownerScreen.comboLabel.setText(text);
					Widget frame = ownerScreen.comboPanel;
					short height = (short) (13 * ownerScreen.comboLabel.lineCount);
					frame.setSize((short) 60, height);
					ownerScreen.comboFrame.setSize((short) 60, height);
					ownerScreen.comboFrame.setVisible(true);
					ownerScreen.timers.placeSlot((byte) 4, (byte) 1);
					ownerScreen.playField.comboType = -1;
				}
				current.active = true;
			}
			current.commitQueued(delta);
			return;
		}
		// fallState. It subtracts delta and steps the piece one row each time fallTimer reaches 0
		// or below, adding the fall delay back. With delay 30 and a capped delta of 125, fallTimer
		// 10 steps four rows (-115, -85, -55, -25, then 5). A hard-dropped piece instead waits for
		// slot 33 and then handleDrop.
		case 1: {
			PlayField owner = current.game;
			owner.fallTimer = -delta + owner.fallTimer;
			SlotManager gameTimers = registry.current.gameState.timers;
			if (owner.hardDropped) {
				if (gameTimers.isIdle((byte) 33)) {
					owner.handleDrop();
				}
			} else {
				while (owner.fallTimer <= 0) {
					MoveController piece = owner.currentPiece;
					if (piece.isClear(0, 1)) {
						piece.translate(0, 1);
						// Mode 5 counts remaining down per row; at 0 or below, the piece's value
						// becomes check - counter floored at 0, and the ghost takes its look
						// (value + 7). Mode 14 switches to spawning once the piece has left the
						// field, and forces soft drop once the piece is at or below row remaining.
						byte ownerMode = owner.mode;
						if (ownerMode != 5) {
							if (ownerMode == 14) {
								if (!owner.isInField()) {
									owner.state.queueAction((byte) 3);
									owner.fallTimer = 0;
									owner.dirty = true;
									owner.modeFlag = true;
									owner.setSoftState(false);
								} else if (owner.isAtBottom()) {
									owner.setSoftState(true);
								}
							}
						} else {
							owner.remaining--;
							if (owner.remaining <= 0) {
								MoveController active = owner.currentPiece;
								int value;
								if ((value = owner.currentPiece.check - owner.counter) < 0) {
									value = 0;
								}
								owner.setPieceValue(active, value);
								if (owner.ghost != null) {
									byte kind = (byte) (GameScreen.firstNode(owner.currentPiece.segments).getValue() + 7);
									owner.ghost.assign(kind);
								}
							}
						}
					}
					// A piece that cannot fall further queues action 5 on every step until the
					// state changes.
					if (!owner.hardDropped && !piece.isClear(0, 1)) {
						current.queueAction((byte) 5);
					}
					if (owner.lowestRow < piece.originY) {
						owner.lowestRow = piece.originY;
						owner.resetLockTimer();
					}
					owner.fallTimer = owner.currentFallDelay() + owner.fallTimer;
				}
			}
			current.commitQueued(delta);
			return;
		}
		// shiftState. Once animations end, the blocks above every completed row (bit row-16 of
		// completedRows) are moved down. Rising then starts, and settle steps run every
		// riseInterval ms until nothing moves.
		case 2: {
			PlayField owner = current.game;
			if (!owner.isAnimating()) {
				if (owner.checksClears() && owner.linesCleared > 0) {
					Board shifting = current.board;
					for (int row = shifting.topRow; row < 40; row++) {
						if (rowBitSet(shifting.completedRows, row)) {
							shifting.settleBlocks(3, row - 1);
							PlayField field = shifting.state;
							// Modes that are neither countdown nor playable clear the top row and
							// move topRow down by one; the others search for the first non-empty
							// row.
							if (!field.isCountdown() && !field.isPlayable()) {
								shifting.rows[shifting.topRow].mark(shifting.state, (byte) -1);
								shifting.topRow++;
							} else {
								shifting.topRow = shifting.findFirstNonEmptyRow();
							}
						}
					}
					shifting.state.linesCleared = 0;
					shifting.state.setRising(true);
				}
				if (owner.rising) {
					owner.fallTimer = -delta + owner.fallTimer;
					int interval = owner.riseInterval;
					while (owner.fallTimer <= 0) {
						boolean moved;
						// Mode 2 alternates settle mode 2 between its two flags: colorToggle 1
						// writes dirty and 6 writes modeFlag. Only once both report no movement
						// does it try settle mode 1, and any flag still set counts as movement.
						if (owner.mode != 2) {
							moved = owner.board.settleBlocks(1, 39);
						} else {
							boolean shifted = false;
							boolean idle = !owner.dirty && !owner.modeFlag;
							if (!idle) {
								boolean result = owner.board.settleBlocks(2, 39);
								if (owner.colorToggle == 1) {
									owner.dirty = result;
									owner.colorToggle = 6;
								} else if (owner.colorToggle == 6) {
									owner.modeFlag = result;
									owner.colorToggle = 1;
								}
							}
							if (!owner.dirty && !owner.modeFlag && (shifted = owner.board.settleBlocks(1, 39))) {
								owner.modeFlag = true;
								owner.dirty = true;
							}
							moved = owner.dirty || owner.modeFlag || shifted;
						}
						// When nothing moved, the board is re-scanned. A new full row starts
						// another clear (action 6) with its count, so a settled board can clear
						// again; mode 0 refreshes its full-row mask first.
						if (!moved) {
							current.queueAction((byte) 8);
							Board settled = current.board;
							settled.topRow = settled.findFirstNonEmptyRow();
							PlayField field = settled.state;
							if (field.mode != 0) {
								field.setRising(false);
							} else {
								field.updateFullRows();
								field.setRising(false);
							}
							if (settled.state.checksClears()) {
								int mask = settled.getCompletedRowMask();
								// Counts bits 0 to 23, which stand for rows 16 to 39.
								int lines = countBits(mask, 16, 40);
								if (lines > 0) {
									settled.completedRows = mask;
									settled.state.linesCleared = lines;
									settled.state.state.queueAction((byte) 6);
								}
							}
						}
						owner.fallTimer += interval;
					}
				} else {
					current.queueAction((byte) 8);
				}
			}
			current.commitQueued(delta);
			return;
		}
		// Spawn and idle do their work in changeState, so here they only commit.
		case 3:
		case 4:
		case 9:
			current.commitQueued(delta);
			return;
		// endState. Once nothing animates, the screen enters phase 4, and a round ended by time
		// shows the full limit on the timer HUD.
		case 5: {
			if (!current.game.isAnimating()) {
				GameScreen ownerScreen = current.game.screen;
				ownerScreen.phase = 4;
				if (ownerScreen.playField.timeUp) {
					ownerScreen.timerHud.updateTimer(ownerScreen.playField.timeLimit);
				}
			}
			current.commitQueued(delta);
			return;
		}
		// resolveState. It plays the clear sound again when active is set (pause sets it), shows
		// the bonus, and runs garbage for modes 7 and 12. It leaves only through a direct
		// changeState(3) once the mode's effects are idle; modes 7 and 12 also wait until no
		// garbage row is pending.
		case 6: {
			if (current.active) {
				current.game.playClearSound();
				current.active = false;
			}
			PlayField owner = current.game;
			byte ownerMode = owner.mode;
			if (ownerMode != 7) {
				if (ownerMode != 5) {
					owner.showBonus();
				} else {
					if (owner.timers.isIdle((byte) 6)) {
						owner.timers.detachSlot((byte) 6);
					}
					owner.showBonus();
				}
			} else {
				owner.updateGarbage();
				owner.showBonus();
			}
			if (ownerMode == 12) {
				// mode 12's rows rise here, before its first piece
				owner.updateGarbage();
			}
			PlayField field = current.game;
			byte fieldMode = field.mode;
			boolean ready;
			if (fieldMode != 7) {
				if (fieldMode != 5) {
					if (fieldMode != 12) {
						ready = field.effectsIdle();
					} else if (field.effectsIdle() && !field.isAnimating()) {
						boolean pending = field.garbageRows > 0;
						ready = !pending;
					} else {
						ready = false;
					}
				} else if (!field.timers.isActive((byte) 6) && field.effectsIdle()) {
					ready = true;
				} else {
					ready = false;
				}
			} else if (field.effectsIdle() && !field.isAnimating()) {
				boolean pending = field.garbageRows > 0;
				ready = !pending;
			} else {
				ready = false;
			}
			if (ready) {
				current.game.changeState((byte) 3);
				return;
			}
			break;
		}
		// lockState. When the lock timer runs out or the piece was hard-dropped, and no hold is
		// running, the piece is written into the board, and a top-out ends the round. Each mode
		// then adds its lock effect and the full rows are counted, and action 6 is queued once
		// nothing animates. A piece that can still fall queues 4 instead, and next stays 0 while
		// the timer runs.
		case 7: {
			PlayField owner = current.game;
			int next = 0;
			owner.lockTimer = -delta + owner.lockTimer;
			if (owner.hardDropped || owner.lockExpired()) {
				if (!owner.currentPiece.active && !owner.holdActive) {
					if (owner.mode == 12) {
						owner.updateCompletion();
						if (owner.completed) {
							owner.endReason = 7;
							owner.state.queueAction((byte) 10);
						}
					}
					owner.hardDropped = false;
					owner.toppedOut = owner.currentPiece.refreshCells();
					if (owner.toppedOut) {
						owner.endReason = 1;
						owner.state.queueAction((byte) 10);
					} else {
						if (registry.current.gameState.stateFlags.enabled && owner.ghost != null) {
							FrameUpdater.resetTile(owner.ghost);
						}
						byte ownerMode = owner.mode;
						if (ownerMode != 5) {
							if (ownerMode != 3) {
								if (ownerMode != 0) {
									if (ownerMode != 4) {
										owner.flashPiece();
									} else {
										owner.flashPiece();
										owner.modeFlag = !owner.modeFlag;
									}
								} else if (owner.updateFullRows()) {
									owner.flashPiece();
								}
							} else {
								owner.flashPiece();
								owner.lowerWater(owner.progress);
							}
						} else {
							// Mode 5 adds the piece's value to progress, recolors the piece to the
							// current stage over 50 ms on slot 27, and stores stage in check.
							owner.progress += owner.currentPiece.check;
							owner.animateRecolor(owner.currentPiece, 0, 50);
							owner.timers.slots[27].duration = 50;
							owner.currentPiece.check = owner.stage;
							owner.timers.placeSlot((byte) 27, (byte) 1);
						}
						Board ownerBoard = owner.board;
						if (ownerBoard.state.countsFullRows()) {
							ownerBoard.completedRows = ownerBoard.getCompletedRowMask();
						} else {
							ownerBoard.completedRows = 0;
						}
						owner.linesCleared = countBits(owner.board.completedRows, 16, 40);
					}
				}
				next = 6;
			}
			if (!owner.isAnimating()) {
				if (!owner.currentPiece.active && owner.currentPiece.isClear(0, 1)) {
					next = 4;
				}
				current.queueAction((byte) next);
			}
			current.commitQueued(delta);
			break;
		}
		// settleState. The type test here is always 8, so once animations end it only calls
		// current.update().
		case 8: {
			if (!current.game.isAnimating()) {
				if (current.type != 8) {
					if (current.game.rising) {
						current.queueAction((byte) 6);
					} else {
						current.queueAction((byte) 9);
					}
				} else {
					current.update();
				}
			}
			current.commitQueued(delta);
			return;
		}
		// waitState, type 10. Mode 6 cleans up its rain once slots 15 and 33 are idle, mode 7
		// keeps adding garbage, and mode 11 resolves its columns. Then rising leads to action 6
		// and otherwise to 9; mode 7 first waits until garbageRows is 0.
		default: {
			PlayField owner = current.game;
			byte ownerMode = owner.mode;
			if (ownerMode != 7) {
				if (ownerMode == 6 && owner.timers.isIdle((byte) 15) && owner.timers.isIdle((byte) 33)) {
					owner.timers.detachSlot((byte) 33);
					owner.sprites.clearAll();
					owner.timers.detachSlot((byte) 15);
					owner.sprites.clearLayer((byte) 15);
					owner.clearBurst();
				}
			} else {
				owner.updateGarbage();
			}
			if (ownerMode == 11 && !owner.isAnimating()) {
				// the columns' animation is over: full columns lose their base, the others show their height
				owner.resolveColumns();
			}
			PlayField field = current.game;
			boolean proceed;
			if (field.mode != 7) {
				proceed = true;
			} else {
				boolean pending = field.garbageRows > 0;
				proceed = !pending;
			}
			if (proceed && !current.game.isAnimating()) {
				if (current.type != 8) {
					if (current.game.rising) {
						current.queueAction((byte) 6);
					} else {
						current.queueAction((byte) 9);
					}
				} else {
					current.update();
				}
			}
			current.commitQueued(delta);
			return;
		}
		}
	}

	/**
	 * Starting soft drop sets fallTimer to the soft delay (at least 30) so the next step comes at
	 * once. Ending it hides the drop overlays.
	 */
	private void applySoftDrop(boolean fast) {
		if (currentPiece == null) {
			return;
		}
		if (fast) {
			int delay;
			if ((delay = softDropDelay) < 30) {
				delay = 30;
			}
			fallTimer = delay;
		} else if (currentPiece.softDropping) {
			sprites.hideOverlays();
		}
		currentPiece.softDropping = fast;
	}

	/**
	 * Handles each base marked by updateColumns. A full column (check equals counter) raises
	 * stage, empties its cell, removes the piece and turns rising on. Other bases pick frame
	 * stepIndex(height)+1, so steps [3, 6, 9] and height 5 give frame 2, and height 0 gives frame
	 * 0. Then the first goal trail sprites and the first targetCount glow and burst sprites are
	 * detached.
	 */
	public final void resolveColumns() {
		MoveController following;
		for (MoveController piece = board.lockedCells.getHead(); piece != null; piece = following) {
			following = piece.next;
			if (piece.dirty) {
				int height = piece.check;
				if (height == counter) {
					stage++;
					board.rows[piece.originY].clear(piece.originX, (byte) -1);
					discardPiece(piece);
					setRising(true);
				} else if (height != 0) {
					int frame = stepIndex(height) + 1;
					GameScreen.firstNode(piece.segments).sprite.selectCell(frame);
				} else {
					GameScreen.firstNode(piece.segments).sprite.selectCell(0);
				}
				piece.dirty = false;
			}
		}
		for (int index = 0; index < goal; index++) {
			this.trailSprites[index].setOwner(null);
		}
		for (int index = 0; index < targetCount; index++) {
			glowSprites[index].setOwner(null);
			burstSprites[index].setOwner(null);
		}
	}

	/**
	 * Moves the ghost to the current piece's origin and then down until blocked, but only when the
	 * ghost setting is on.
	 */
	private void updateGhostPosition() {
		if (registry.current.gameState.stateFlags.enabled && ghost != null) {
			ghost.placeAt(currentPiece.originX, currentPiece.originY);
			while (ghost.isClear(0, 1)) {
				ghost.translate(0, 1);
			}
		}
	}

	/**
	 * Binds the field to its screen and loads the animation data the states use. Pieces placed
	 * before attach (rotationIndex -1) get their look. It then registers slot 33 and loads the
	 * hard-drop curves (objects 42 to 44), the clear curves and the seven trail curves (53 to 59),
	 * and registers hold and flash slots 34 and 35. It must run before update, which relies on
	 * sprites and renderer.
	 */
	public final void attach(GameScreen gameScreen) {
		screen = gameScreen;
		sprites = screen.sprites;
		this.renderer = screen.renderer;
		FrameUpdater frames = this.renderer;
		for (MoveController piece = board.lockedCells.getHead(); piece != null; piece = piece.next) {
			if (piece.rotationIndex == -1) {
				// a block the mode placed takes its kind's look (9 marked, 10 base, 11 buried)
				piece.assign(mapCode(piece.getKind()));
				frames.setTile(piece, (byte) 3);
			}
		}
		SpriteManager manager = sprites;
		int count;
		if (mode != 6) {
			count = getNextIndex() * 2 + 6;
		} else {
			count = waterLine;
		}
		manager.registerSlot((byte) 33, 300, count);
		TaskSlot slot = loadResource(2523213);
		ObjectReader reader = slot.task;
		dropScaleCurve = (short[]) reader.getObject(42);
		dropOffsetCurve = (short[]) reader.getObject(43);
		shakeCurve = (short[]) reader.getObject(44);
		releaseResource(slot);
		SpriteManager clearManager = sprites;
		TaskSlot curveSlot = loadResource(2555982);
		ObjectReader curveReader = curveSlot.task;
		// Mode 0 needs one clear curve (object 22). Modes that count full rows get objects 0 to 21
		// for the per-value lookup in update, and modes 5, 1 and 13 load none.
		if (typeCode() == 10) {
			clearManager.auxParams = new short[1][];
			clearManager.auxParams[0] = (short[]) curveReader.getObject(22);
		} else if (countsFullRows()) {
			clearManager.auxParams = new short[22][];
			for (int index = 0; index < 22; index++) {
				clearManager.auxParams[index] = (short[]) curveReader.getObject(0 + index);
			}
		}
		releaseResource(curveSlot);
		SpriteManager colorManager = sprites;
		TaskSlot colorSlot = loadResource(2523213);
		ObjectReader colorReader = colorSlot.task;
		colorManager.trailParams = new short[7][];
		for (int index = 0; index < 7; index++) {
			colorManager.trailParams[index] = (short[]) colorReader.getObject(53 + index);
		}
		releaseResource(colorSlot);
		sprites.registerSlot((byte) 34, 150, 8);
		sprites.registerSlot((byte) 35, 50, 4);
		if (levelMarker != null) {
			levelMarker.setOwner(renderer.slots[8]);
			updateLevelMarker();
		}
	}

	public final boolean isLoaded() {
		if (levelData != null && levelData.isTaskRunning()) {
			return true;
		}
		return false;
	}

	private void showGhost() {
		if (registry.current.gameState.stateFlags.enabled) {
			createGhost();
			renderer.setTile(ghost, (byte) 2);
		}
	}

	private boolean lockExpired() {
		if (lockTimer <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Drops the references to board, queue, challenge and the Controllers. release checks board
	 * for null, so calling dispose first makes release skip the board cleanup.
	 */
	public final void dispose() {
		levelSteps = null;
		challenge = null;
		board = null;
		queue = null;
		waitState = null;
		clearState = null;
		shiftState = null;
		settleState = null;
		fallState = null;
		endState = null;
		resolveState = null;
		lockState = null;
		spawnState = null;
		idleState = null;
		state = null;
	}

	/**
	 * rows = lastRow - firstRow + 1, so initMarks(19, 19) builds one row.
	 */
	public final void initMarks(int firstRow, int lastRow) {
		int rows = lastRow - firstRow + 1;
		markRows = rows;
		this.markBase = firstRow;
		occupied = new boolean[rows][10];
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < 10; column++) {
				occupied[row][column] = false;
			}
		}
	}

	public final void removeGhost() {
		if (this.ghost != null) {
			// The ghost is kept in activeCells, so it is unlinked from that list.
			DisplayList overlays = board.activeCells;
			MoveController shadow = this.ghost;
			ListUnlinker pool = overlays.nodes;
			if (shadow != null) {
				shadow.release();
				pool.unlink(shadow);
			}
			this.ghost = null;
		}
	}

	/**
	 * True when any block of the current piece is above row 40. A piece whose blocks are all at
	 * row 40 or below has left the field.
	 */
	public final boolean isInField() {
		for (Instruction block = GameScreen.firstNode(currentPiece.segments); block != null; block = block.next) {
			if (block.row < 40) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores value in check and colors the piece by its step. With steps from
	 * buildSteps(targetCount, 5), the step index 0 to 4 maps through colorFor.
	 */
	public final void setPieceValue(MoveController piece, int value) {
		piece.check = value;
		byte color = colorFor(stepIndex(value));
		piece.assign(color);
		sprites.setPalette(color);
	}

	public final void highlightRow(int row) {
		BranchSlots slots = board.rows[row];
		TileSet tiles = loadTiles((byte) 21);
		for (int column = 0; column < 10; column++) {
			Instruction block = slots.slots[column];
			if (block != null) {
				block.emit((byte) 21, tiles);
				block.sprite.selectCell(0);
			}
		}
	}

	private boolean isAtBottom() {
		// remaining holds a row number here; mode 14 reads it from the level record.
		if (currentPiece.originY >= remaining) {
			return true;
		}
		return false;
	}

	/**
	 * Number of the first four scoreThresholds below progress: thresholds 10, 20, 30 and 40 with
	 * progress 25 give 2. The fifth threshold is never compared.
	 */
	public final int thresholdIndex() {
		int index;
		for (index = 0; index < 4 && progress > scoreThresholds[index]; index++) {
		}
		return index;
	}

	public final void stopGarbageFlash() {
		timers.detachSlot((byte) 13);
		sprites.clearLayer((byte) 13);
		highlightRow(39);
	}

	/**
	 * Stops the warning timer and frees the sprite slots and curves set in attach. It then resets
	 * the board's piece lists, detaches every block sprite and releases the level record loaded by
	 * loadLevelData.
	 */
	public final void release() {
		if (timers.isActive((byte) 9)) {
			timers.detachSlot((byte) 9);
		}
		if (sprites != null) {
			sprites.clearSlot((byte) 35);
		}
		if (sprites != null) {
			sprites.clearSlot((byte) 33);
			sprites.auxParams = null;
			sprites.clearSlot((byte) 11);
			sprites.trailParams = null;
			sprites.clearSlot((byte) 34);
		}
		sprites = null;
		if (board != null) {
			Board owner = board;
			owner.lockedCells.resetAll();
			owner.activeCells.resetAll();
			for (Instruction block = GameScreen.firstNode(owner.table); block != null; block = block.next) {
				block.detach();
			}
		}
		if (levelData != null) {
			releaseResource(levelData);
			levelData = null;
		}
		screen = null;
		renderer = null;
	}

	/**
	 * Actions 0 and 1 shift the piece one column left or right. Actions 2 and 3 turn it to the
	 * next or previous of four rotations, with 3 wrapping to 0 and 0 to 3. Each success costs one
	 * of movesLeft and refreshes the lock timer while moves remain, so the move that spends the
	 * last one does not refresh it. Mode 14 refuses both at or below row remaining.
	 */
	public final void handleInput(int action) {
		switch (action) {
		case 0:
		case 1: {
			int direction;
			if (action == 0) {
				direction = -1;
			} else {
				direction = 1;
			}
			if (movesLeft > 0) {
				boolean allowed;
				if (mode != 14) {
					allowed = true;
				} else {
					allowed = !isAtBottom();
				}
				if (allowed && currentPiece.isClear(direction, 0)) {
					currentPiece.translate(direction, 0);
					int left = movesLeft - 1;
					movesLeft = left;
					if (left > 0) {
						lockTimer = 500;
					}
				}
			}
			updateGhostPosition();
			return;
		}
		case 2:
		case 3: {
			int oldColumn = currentPiece.originX;
			int oldRow = currentPiece.originY;
			boolean rotated;
			if (movesLeft > 0) {
				boolean allowed;
				if (mode != 14) {
					allowed = true;
				} else if (!isAtBottom()) {
					allowed = true;
				} else {
					allowed = false;
				}
				if (allowed) {
					MoveController piece = currentPiece;
					boolean turned;
					if (action == 2) {
						int target;
						if (piece.rotation >= 3) {
							target = 0;
						} else {
							target = piece.rotation + 1;
						}
						turned = piece.moveTo(target);
					} else {
						int target;
						if (piece.rotation <= 0) {
							target = 3;
						} else {
							target = piece.rotation - 1;
						}
						turned = piece.moveTo(target);
					}
					rotated = turned;
				} else {
					rotated = false;
				}
			} else {
				rotated = false;
			}
			boolean kicked;
			// A changed origin means moveTo had to shift the piece to make it fit.
			if (currentPiece.originX == oldColumn && currentPiece.originY == oldRow) {
				kicked = false;
			} else {
				kicked = true;
			}
			// Only pieces with code 5 update spin, and a shifted rotation always sets it to false.
			if (rotated) {
				if (currentPiece.getCode() == 5) {
					if (!kicked) {
						MoveController piece = currentPiece;
						int column = piece.originX;
						int row = piece.originY;
						boolean cornered;
						// a rotation counts as a spin when at least three diagonal corners are filled
						if (column >= 1 && column < 9 && row < 39) {
							boolean lowerLeft = board.hasBlockAt(column - 1, row + 1);
							boolean lowerRight = board.hasBlockAt(column + 1, row + 1);
							boolean upperLeft = board.hasBlockAt(column - 1, row - 1);
							boolean upperRight = board.hasBlockAt(column + 1, row - 1);
							int corners = 0;
							if (lowerLeft) {
								corners = 1;
							}
							if (lowerRight) {
								corners++;
							}
							if (upperLeft) {
								corners++;
							}
							if (upperRight) {
								corners++;
							}
							cornered = corners >= 3;
						} else {
							cornered = false;
						}
						if (cornered) {
							spin = true;
							currentPiece.busy = true;
						} else {
							spin = false;
						}
					} else {
						spin = false;
					}
				}
				int left = movesLeft - 1;
				movesLeft = left;
				if (left > 0) {
					lockTimer = 500;
				}
			}
			if (registry.current.gameState.stateFlags.enabled && ghost != null) {
				ghost.rotation = currentPiece.rotation;
				updateGhostPosition();
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Mode 7 garbage. When the period timer stops, every whole period elapsed adds progress rows;
	 * totalTime 10000, elapsed 25000 and progress 3 give 6, and remaining keeps that count. Then
	 * one row is added each time slot 13 is free. A blocked row ends the round with endReason 2
	 * and drops the rest, and after the last row rising starts.
	 */
	public final void updateTimedGarbage() {
		if (this.comboTimer.stopped) {
			GameTimer timer = this.comboTimer;
			int cycles = timer.elapsed / timer.totalTime;
			timer.elapsed = 0;
			timer.stopped = false;
			timer.timeUp = false;
			timer.labelSprite.setVisible(false);
			garbageRows = cycles * progress;
			remaining = garbageRows;
		}
		if (garbageReady()) {
			if (addGarbageRow((short) goal, (short) counter)) {
				garbageRows = 0;
				endReason = 2;
				return;
			}
			if (garbageRows == 0) {
				setRising(true);
			}
		}
	}

	/**
	 * For other modes, adds one row with a random hole count between remaining and goal whenever
	 * slot 13 is free. After the last row it counts the gaps in row 39 as targetCount for
	 * setupTargets.
	 */
	public final void updateGarbageRise() {
		boolean pending = garbageRows > 0;
		if (!pending && !timers.isActive((byte) 13)) {
			sprites.clearSlot((byte) 13);
			return;
		}
		if (garbageReady()) {
			addGarbageRow((short) remaining, (short) goal);
			if (garbageRows == 0) {
				int gaps = 0;
				for (int column = 0; column < 10; column++) {
					if (!board.hasBlockAt(column, 39)) {
						gaps++;
					}
				}
				targetCount = gaps;
				setupTargets();
			}
		}
	}

	/**
	 * Rising can only be on in playable modes.
	 */
	private void setRising(boolean value) {
		rising = value && isPlayable();
	}

	/**
	 * Replaces the ghost with a clone of the current piece whose blocks take kind 7 and the tiles
	 * of value + 7, then drops it into place.
	 */
	private void createGhost() {
		discardPiece(ghost);
		ghost = board.clonePiece(currentPiece);
		byte kind = (byte) (GameScreen.firstNode(currentPiece.segments).getValue() + 7);
		TileSet tiles = loadTiles(kind);
		for (Instruction block = GameScreen.firstNode(ghost.segments); block != null; block = block.next) {
			block.setKind((byte) 7);
			block.emit(kind, tiles);
		}
		updateGhostPosition();
	}

	/**
	 * Starts the first hold phase on slot 34 when holding is allowed and the state code is 4 or 5.
	 * update finishes both phases.
	 */
	public final void activateHold() {
		if (canHold && (state.toCode() == 4 || state.toCode() == 5)) {
			holdActive = true;
			removeGhost();
			currentPiece.softDropping = false;
			sprites.hideOverlays();
			sprites.layoutShapes(currentPiece);
			if (heldPiece != null) {
				sprites.layoutShapes(heldPiece);
			}
			timers.placeSlot((byte) 34, (byte) 1);
		}
	}

	/**
	 * Reads level index from the record at index*levelStride, four ints: speed, time limit and two
	 * rank thresholds. Speed 5 gives fallDelay 600 and softDropDelay 33, and a 90000 ms limit
	 * gives warningTime 79000.
	 */
	public final void loadLevel(int index) {
		ObjectReader reader = levelData.task;
		int offset = index * levelStride;
		int speed = ((Integer) reader.getObject(0 + offset)).intValue();
		level = speed;
		fallDelay = fallDelayFor(speed);
		riseInterval = 55;
		softDropDelay = fallDelay / 18;
		int limit = ((Integer) reader.getObject(1 + offset)).intValue();
		timeLimit = limit;
		warningTime = limit - 10000 - 1000;
		for (int threshold = 0; threshold < 2; threshold++) {
			rankThresholds[threshold] = ((Integer) reader.getObject(2 + threshold + offset)).intValue();
		}
	}

	/**
	 * Takes the mode's starting values from object 34 of its level record (in the order the
	 * constructor clears them) and its curves from objects 35 and 36, and places the mode's
	 * starting blocks.
	 */
	public final void setupMode() {
		ObjectReader reader = levelData.task;
		short[] startValues = (short[]) reader.getObject(34);
		popCurve = (short[]) reader.getObject(35);
		fadeCurve = markCurve = trailCurve = (short[]) reader.getObject(36);
		switch (mode) {
		case 1:
			goal = startValues[0];
			targetCount = startValues[1];
			remaining = startValues[2];
			minGroup = startValues[3];
			placeRandomBlocks(goal, targetCount, remaining, (byte) 9);
			return;
		case 2:
			counter = startValues[0];
			lastColor = (byte) startValues[1];
			spareColor = (byte) startValues[2];
			return;
		case 3:
			remaining = startValues[0];
			stage = startValues[1];
			progress = startValues[2];
			targetCount = startValues[3];
			goal = startValues[4];
			counter = startValues[5];
			waterLine = startValues[6];
			levelMarker = (Panel) reader.getObject(37);
			return;
		case 5:
			targetCount = startValues[0];
			counter = startValues[1];
			waterLine = startValues[2];
			remaining = startValues[3];
			goal = startValues[4];
			stage = startValues[5];
			for (int index = 0; index < 5; index++) {
				scoreThresholds[index] = startValues[6 + index];
			}
			buildSteps(targetCount, 5);
			return;
		case 6:
			stage = startValues[0];
			bonusIndex = startValues[1];
			counter = startValues[2];
			remaining = startValues[3];
			waterLine = startValues[4];
			dropCurves = new short[10][];
			bounceCurves = new short[10][];
			for (int column = 0; column < 10; column++) {
				dropCurves[column] = createCurve((short) 3, (byte) 2, (byte) 0, (byte) 2);
				bounceCurves[column] = createCurve((short) 3, (byte) 2, (byte) 0, (byte) 2);
			}
			burstSprites = newSprites(10);
			// Row 19 is marked so that each rain drop in changeState takes its own column.
			initMarks(19, 19);
			return;
		case 7:
			progress = startValues[0];
			goal = startValues[1];
			counter = startValues[2];
			targetCount = startValues[3];
			return;
		case 9:
			counter = startValues[0];
			stage = startValues[1];
			waterLine = startValues[2];
			goal = startValues[3];
			progress = startValues[4];
			placeRandomBlocks(stage, waterLine, goal, (byte) 11);
			return;
		case 11:
			remaining = startValues[0];
			bonusIndex = startValues[1];
			progress = startValues[2];
			counter = startValues[3];
			targetCount = startValues[4];
			stage = startValues[5];
			// One trail sprite per level per base: counter 3 and 4 bases give 16.
			goal = (counter + 1) * progress;
			trailSprites = newSprites(goal);
			glowSprites = newSprites(targetCount);
			burstSprites = newSprites(targetCount);
			buildSteps(counter, 3);
			// Places progress base blocks between row remaining and row 39.
			placeRandomBlocks(remaining, 39, progress, (byte) 10);
			return;
		case 12:
			counter = startValues[0];
			remaining = startValues[1];
			goal = startValues[2];
			targetCount = startValues[3];
			// the rows that rise before the first piece, each with remaining..goal gaps
			garbageRows = counter;
			return;
		case 13:
			waterLine = startValues[0];
			targetCount = startValues[1];
			counter = startValues[2];
			stage = startValues[3];
			remaining = startValues[4];
			activeColor = (byte) startValues[5];
			progress = startValues[6];
			// pieceSet holds startValues[7] through startValues[7+remaining].
			pieceSet = new byte[remaining + 1];
			for (int index = 0; index <= remaining; index++) {
				pieceSet[index] = (byte) startValues[7 + index];
			}
			return;
		case 14:
			goal = startValues[0];
			targetCount = startValues[1];
			counter = startValues[2];
			remaining = startValues[3];
			placeRandomBlocks(goal, counter, targetCount, (byte) 11);
			return;
		default:
			return;
		}
	}

	private SpriteActor[] newSprites(int count) {
		SpriteActor[] sprites = new SpriteActor[count];
		TileSet tiles = loadTiles((byte) 21);
		for (int index = 0; index < count; index++) {
			sprites[index] = new SpriteActor(1);
			sprites[index].setTileMapStyle((byte) 21, tiles);
		}
		return sprites;
	}

	/**
	 * Called every frame by the resolve state. Once slot 5 ends, it is detached and slot 10 starts
	 * together with the overlay; the slot-10 check keeps the overlay from being reopened while it
	 * runs.
	 */
	private void showBonus() {
		if (timers.isIdle((byte) 5) && !timers.isRunning((byte) 10)) {
			timers.detachSlot((byte) 5);
			timers.placeSlot((byte) 10, (byte) 1);
			registry.current.gameState.overlay.show(1, effectLayer, effectSprite, 2, 600);
		}
	}

	/**
	 * Clears the drop trail. A piece that still has blocks goes on to lock (action 5), and an
	 * emptied one goes to 6.
	 */
	private void endHardDrop() {
		timers.detachSlot((byte) 33);
		sprites.clearAll();
		if (GameScreen.firstNode(currentPiece.segments) != null) {
			state.queueAction((byte) 5);
			return;
		}
		state.queueAction((byte) 6);
	}

	/**
	 * Takes the next piece from the queue and shows it. Mode 5 gives the following piece (slot 0)
	 * targetCount as its value and restarts the remaining row count from waterLine. Mode 2 keeps
	 * activeColor when the new value is 3, otherwise adopts the value, and restarts its colour
	 * cycle.
	 */
	private MoveController spawnPiece() {
		currentPiece = queue.newSlot();
		screen.renderer.setTile(currentPiece, (byte) 4);
		currentPiece.reset();
		byte currentMode = mode;
		if (currentMode != 5) {
			if (currentMode != 2) {
				sprites.setPalette(pieceKind(currentPiece));
			} else {
				byte kind = GameScreen.firstNode(currentPiece.segments).getValue();
				if (kind != 3) {
					activeColor = kind;
				}
				colorToggle = activeColor;
				modeFlag = true;
				dirty = true;
				sprites.setPalette(pieceKind(currentPiece));
			}
		} else {
			setPieceValue(queue.slotAt(0), targetCount);
			sprites.setPalette(pieceKind(currentPiece));
			remaining = waterLine;
		}
		return currentPiece;
	}

	/**
	 * Puts mode 13's chain sprites back to cell 0 with tile kind 21 and resets progress to -1.
	 */
	public final void resetChain() {
		ListNode node = this.chain;
		TileSet tiles = loadTiles((byte) 21);
		for (; node != null; node = node.next) {
			SpriteActor sprite = node.payload.sprite;
			sprite.selectCell(0);
			sprite.setTileMapStyle((byte) 21, tiles);
		}
		progress = -1;
	}

	/**
	 * Creates the challenge for this mode, the piece queue and the starting line goal. fallDelay
	 * uses level, which initCommon sets to 1, until loadLevel reads the real speed.
	 */
	public final void prepare() {
		int type = typeCode();
		int kind;
		switch (mode) {
		case 0:
			kind = 5;
			break;
		case 1:
			kind = 8;
			break;
		case 2:
			kind = 1;
			break;
		case 3:
		case 4:
		case 10:
			kind = 0;
			break;
		case 5:
			kind = 3;
			break;
		case 6:
			kind = 10;
			break;
		case 7:
			kind = 12;
			break;
		case 8:
			kind = -1;
			break;
		case 9:
			kind = 9;
			break;
		case 11:
			kind = 6;
			break;
		case 12:
			kind = 2;
			break;
		case 13:
			kind = 7;
			break;
		default:
			kind = 11;
			break;
		}
		challenge = new FlagSetter(type, (byte) kind);
		linesLeft = goalCount;
		queue = new Deck(this);
		queue.allocate(1);
		fallDelay = fallDelayFor(level);
	}

	/**
	 * counter keeps the previous full-row mask. Rows whose bit changed show their instructions and
	 * start slot 13. It returns true only when the mask is unchanged; previous mask 0 and new mask
	 * 4 (bit 2, row 18) return false.
	 */
	public final boolean updateFullRows() {
		int mask = board.getCompletedRowMask();
		int changed = mask ^ counter;
		counter = mask;
		if (changed != 0) {
			for (int row = board.topRow; row < 40; row++) {
				if (rowBitSet(changed, row)) {
					sprites.showInstructions(row, board);
				}
			}
			timers.placeSlot((byte) 13, (byte) 1);
		}
		if (changed == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Restores the shared screen flags. When the state code is 2, the resolve Controller is marked
	 * active so the clear sound plays again on return, and the bonus is stopped.
	 */
	public final void pause() {
		ScreenState screenState = registry.owner;
		screenState.flags = screenState.mask;
		if (state.toCode() == 2) {
			Controller resolve = this.resolveState;
			resolve.active = true;
			resolve.game.stopBonus();
		}
	}

	/**
	 * Releases what mode 13 allocated, whose four sprite arrays hold 5 entries each. The loop
	 * expects the burst, spark and trail arrays to exist whenever glowSprites does.
	 */
	public final void releaseSprites() {
		if (titleText != null) {
			titleText.setOwner(null);
			titleText = null;
		}
		if (hintText != null) {
			hintText.setOwner(null);
			hintText = null;
		}
		if (goalText != null) {
			goalText.setOwner(null);
			goalText = null;
		}
		if (bonusText != null) {
			bonusText.setOwner(null);
			bonusText = null;
		}
		if (frameSprite != null) {
			frameSprite.setOwner(null);
			frameSprite = null;
		}
		if (badgeSprite != null) {
			badgeSprite.setOwner(null);
			badgeSprite = null;
		}
		if (cursorSprite != null) {
			cursorSprite.setOwner(null);
			cursorSprite = null;
		}
		if (arrowSprite != null) {
			arrowSprite.setOwner(null);
			arrowSprite = null;
		}
		if (glowSprites != null) {
			for (int index = 0; index < 5; index++) {
				if (glowSprites[index] != null) {
					glowSprites[index].setOwner(null);
					glowSprites[index] = null;
				}
				if (burstSprites[index] != null) {
					burstSprites[index].setOwner(null);
					burstSprites[index] = null;
				}
				if (sparkSprites[index] != null) {
					sparkSprites[index].setOwner(null);
					sparkSprites[index] = null;
				}
				if (trailSprites[index] != null) {
					trailSprites[index].setOwner(null);
					trailSprites[index] = null;
				}
			}
			glowSprites = null;
			burstSprites = null;
			sparkSprites = null;
			trailSprites = null;
		}
		if (progressBar != null) {
			progressBar.setOwner(null);
			progressBar = null;
		}
		if (meterBar != null) {
			meterBar.setOwner(null);
			meterBar = null;
		}
		if (infoText != null) {
			infoText.setOwner(null);
			infoText = null;
		}
		if (countBar != null) {
			countBar.setOwner(null);
			countBar = null;
		}
	}

	/**
	 * Same release for mode 1, whose glow and trail arrays hold 3 entries.
	 */
	public final void releaseSmallSprites() {
		if (titleText != null) {
			titleText.setOwner(null);
			titleText = null;
		}
		if (bonusText != null) {
			bonusText.setOwner(null);
			bonusText = null;
		}
		if (countBar != null) {
			countBar.setOwner(null);
			countBar = null;
		}
		if (infoText != null) {
			infoText.setOwner(null);
			infoText = null;
		}
		if (arrowSprite != null) {
			arrowSprite.setOwner(null);
			arrowSprite = null;
		}
		if (badgeSprite != null) {
			badgeSprite.setOwner(null);
			badgeSprite = null;
		}
		if (glowSprites != null) {
			for (int index = 0; index < 3; index++) {
				if (glowSprites[index] != null) {
					glowSprites[index].setOwner(null);
					glowSprites[index] = null;
				}
				if (trailSprites[index] != null) {
					trailSprites[index].setOwner(null);
					trailSprites[index] = null;
				}
			}
			glowSprites = null;
			trailSprites = null;
		}
	}

	/**
	 * With goalCount 0 the round is timed and ends once time is up.
	 */
	private void updateGoal() {
		if (goalCount != 0) {
			completed = linesLeft <= 0;
			return;
		}
		completed = timeUp;
	}

	/**
	 * Creates a field block: it is added to lockedCells with code -2, so discardPiece finds it
	 * there, and special kinds are counted in specialCount.
	 */
	private MoveController createPiece(byte kind) {
		Board owner = board;
		MoveController piece = owner.lockedCells.addNode((byte) -2, owner);
		piece.setKindCode(kind);
		if (piece.isSpecial()) {
			specialCount++;
		}
		return piece;
	}

	/**
	 * y = 17 + (waterLine - 19) * 6, so waterLine 30 gives 83.
	 */
	public final void updateLevelMarker() {
		levelMarker.setPosition((short) 32, (short) (17 + (waterLine - 20 + 1) * 6));
	}

	private void stopBonus() {
		timers.resetSlot((byte) 10);
		Overlay overlay = registry.current.gameState.overlay;
		if (overlay.image != null) {
			overlay.buttons[1].setVisible(false);
		}
	}

	/**
	 * Raises the board one row and fills the new bottom row, leaving holes. It returns true
	 * without changing anything when row 0 already holds blocks.
	 */
	private boolean addGarbageRow(short minHoles, short maxHoles) {
		Board owner = board;
		boolean blocked;
		if (owner.rows[0].normalBits != 0) {
			blocked = true;
		} else {
			for (int row = owner.topRow - 1; row < 39; row++) {
				owner.rows[row].copyFrom(owner.rows[row + 1]);
			}
			blocked = false;
		}
		if (!blocked) {
			short holes = GameScreen.randomRange(minHoles, maxHoles);
			int mask = 1023;
			// Each hole clears one bit of the ten-column mask. A random bit is chosen; if it is
			// already clear, it moves right by three bits, and bits below 8 wrap up by ten. For
			// example, column 5 chosen a second time tries column 2.
			for (int hole = 0; hole < holes; hole++) {
				int bit;
				for (bit = 1 << GameScreen.randomRange((short) 0, (short) 9); (mask & bit) == 0; bit >>= 3) {
					if (bit < 8) {
						bit <<= 10;
					}
				}
				mask &= ~bit;
			}
			// The row is rebuilt from kind-8 blocks at the set bits, one fewer row is pending, and
			// slot 13 flashes the new row.
			short rowMask = (short) mask;
			BranchSlots bottom = board.rows[39];
			bottom.mark(this, (byte) -1);
			for (int column = 0; column < 10; column++) {
				if ((rowMask & 1 << column) != 0) {
					MoveController piece = createPiece((byte) 8);
					piece.placeAt(column, 40);
					bottom.put(column, GameScreen.firstNode(piece.segments));
					renderer.setTile(piece, (byte) 3);
				}
			}
			garbageRows--;
			Board shifted = board;
			shifted.topRow--;
			shifted.settleBlocks(0, 39);
			sprites.showInstructions(39, board);
			timers.placeSlot((byte) 13, (byte) 1);
		}
		return blocked;
	}

	/**
	 * Shrinks the progress bar's height to 0 over (40 - counter) * 50 ms, so counter 20 gives 1000
	 * ms. Over (40 - stage) * 50 ms, the meter bar's height goes to 0 while its top moves down to
	 * its bottom.
	 */
	public final void setupMeters() {
		int progressDuration = (40 - counter) * 50;
		sprites.registerSlot((byte) 37, progressDuration, 1);
		popCurve = createCurve((short) 2, (byte) 2, (byte) 0, (byte) 2);
		popCurve[4] = 1;
		int[] size = new int[2];
		size[0] = progressBar.width;
		size[1] = progressBar.height;
		setKey(0, (short) 0, size, popCurve);
		size[1] = 0;
		setKey(1, (short) progressDuration, size, popCurve);
		sprites.queueActor((byte) 37, progressBar, popCurve, 2, 0, progressDuration);
		int meterDuration = (40 - stage) * 50;
		sprites.registerSlot((byte) 39, meterDuration, 1);
		fadeCurve = createCurve((short) 2, (byte) 2, (byte) 0, (byte) 4);
		fadeCurve[4] = 1;
		int[] bounds = new int[4];
		bounds[0] = meterBar.x;
		bounds[1] = meterBar.y;
		bounds[2] = meterBar.width;
		bounds[3] = meterBar.height;
		setKey(0, (short) 0, bounds, fadeCurve);
		bounds[1] = meterBar.y + meterBar.height;
		bounds[3] = 0;
		setKey(1, (short) meterDuration, bounds, fadeCurve);
		sprites.queueActor((byte) 39, meterBar, fadeCurve, 4, 0, meterDuration);
	}

	/**
	 * Shrinks the count bar's width to 0 over (10 - minGroup) * 50 ms; minGroup 4 gives 300 ms.
	 */
	public final void setupCountBar() {
		int duration = (10 - minGroup) * 50;
		sprites.registerSlot((byte) 39, duration, 1);
		fadeCurve = createCurve((short) 2, (byte) 2, (byte) 0, (byte) 2);
		fadeCurve[4] = 1;
		int[] size = new int[2];
		size[0] = countBar.width;
		size[1] = countBar.height;
		setKey(0, (short) 0, size, fadeCurve);
		size[0] = 0;
		setKey(1, (short) duration, size, fadeCurve);
		sprites.queueActor((byte) 39, countBar, fadeCurve, 2, 0, duration);
	}

	/**
	 * The player may act only while the lock timer runs, the state code is 4 or 5 and the piece is
	 * not active.
	 */
	public final boolean canAct() {
		boolean result = false;
		byte id = state.toCode();
		if (!lockExpired() && (id == 4 || id == 5) && !currentPiece.active) {
			result = true;
		}
		return result;
	}

	/**
	 * A current piece whose blocks were all cleared is dropped, so the next spawn replaces it.
	 */
	private void afterClear() {
		setRising(true);
		if (currentPiece != null && GameScreen.firstNode(currentPiece.segments) == null) {
			currentPiece = null;
		}
	}

	private boolean garbageReady() {
		if (garbageRows > 0 && !timers.isActive((byte) 13)) {
			return true;
		}
		return false;
	}

	/**
	 * Splits total into count thresholds rounded to the nearest integer, with the last one exactly
	 * total. Total 10 and count 3 give a step of 218453 (3.33 in 16.16), hence thresholds 3, 7 and
	 * 10.
	 */
	public final void buildSteps(int total, int count) {
		levelSteps = new int[count];
		// 16.16 fixed-point step between thresholds
		int step = (int) (((long) total << 16) / count);
		for (int index = 0; index < count - 1; index++) {
			// Adding 32768 rounds to nearest, and <<16 >>16 keeps the result as a signed 16-bit
			// value.
			levelSteps[index] = step * (index + 1) + 32768 >> 16 << 16 >> 16;
		}
		levelSteps[count - 1] = total;
	}

	/**
	 * Drops piece straight down and stores the distance in pixels, 6 per row. Zeroing lockTimer
	 * makes lockExpired true right away.
	 */
	public final void dropToBottom(MoveController piece) {
		int startRow = piece.originY;
		while (piece.isClear(0, 1)) {
			piece.translate(0, 1);
		}
		dropDistance = (piece.originY - startRow) * 6;
		lockTimer = 0;
	}

	/**
	 * Drops of more than 12 px (over two rows) get the trail animation on slot 33 for 300 ms, plus
	 * a screen shake when shake is set; shorter drops end immediately. A call while slot 33 is
	 * running does nothing.
	 */
	public final void finishHardDrop(boolean shake) {
		if (dropDistance > 12) {
			if (!timers.isRunning((byte) 33)) {
				if (shake) {
					sprites.queueFrame(shakeCurve, renderer);
				}
				sprites.layoutTrail(currentPiece, 30, dropScaleCurve, dropOffsetCurve);
				timers.slots[33].duration = 300;
				timers.placeSlot((byte) 33, (byte) 1);
				return;
			}
		} else {
			handleDrop();
		}
	}

	public final boolean waterRowHasBlocks() {
		BranchSlots slots = board.rows[waterLine];
		for (int column = 0; column < 10; column++) {
			if (slots.isSet(column)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Milliseconds per row for speeds 1 to 15. Any other speed gives 0, which currentFallDelay
	 * raises to 30.
	 */
	public static int fallDelayFor(int speed) {
		switch (speed) {
		case 1:
			return 1000;
		case 2:
			return 900;
		case 3:
			return 800;
		case 4:
			return 700;
		case 5:
			return 600;
		case 6:
			return 450;
		case 7:
			return 320;
		case 8:
			return 220;
		case 9:
			return 150;
		case 10:
			return 100;
		case 11:
			return 85;
		case 12:
			return 70;
		case 13:
			return 55;
		case 14:
			return 40;
		case 15:
			return 30;
		default:
			return 0;
		}
	}

	/**
	 * Colour for step index 0 to 4; any other index gives -1.
	 */
	public final byte colorFor(int index) {
		int color = -1;
		switch (index) {
		case 0:
			color = 1;
			break;
		case 1:
			color = 0;
			break;
		case 2:
			color = 3;
			break;
		case 3:
			color = 2;
			break;
		case 4:
			color = 6;
			break;
		default:
			break;
		}
		return (byte) color;
	}

	/**
	 * A cell is free when it is not yet marked and none of its four neighbours holds a block. row
	 * must lie inside the mark range.
	 */
	private boolean isFreeSpot(int column, int row) {
		boolean free = true;
		if (isMarked(row, column) || column + 1 < 10 && board.hasBlockAt(column + 1, row)
				|| column - 1 >= 0 && board.hasBlockAt(column - 1, row) || row + 1 < 40 && board.hasBlockAt(column, row + 1)
				|| row - 1 >= 0 && board.hasBlockAt(column, row - 1)) {
			free = false;
		}
		return free;
	}

	/**
	 * Fills three keys in each of two two-channel curves. offsetCurve goes (0,0) at 0 and 75 ms,
	 * then (0,distance) at duration; scaleCurve goes (6,distance) at 0 and 75 ms, then (6,0) at
	 * duration. setKey shifts values in place, which changes nothing for curves made with shift 0.
	 */
	public final void setupBounce(int distance, int duration, short[] offsetCurve, short[] scaleCurve) {
		int[] values = new int[2];
		values[0] = 0;
		values[1] = 0;
		setKey(0, (short) 0, values, offsetCurve);
		setKey(1, (short) 75, values, offsetCurve);
		values[1] = distance;
		setKey(2, (short) duration, values, offsetCurve);
		values[0] = 6;
		values[1] = distance;
		setKey(0, (short) 0, values, scaleCurve);
		setKey(1, (short) 75, values, scaleCurve);
		values[1] = 0;
		setKey(2, (short) duration, values, scaleCurve);
	}

	/**
	 * The flash curve is object 60 plus the piece value, and every block flashes for 50 ms on slot
	 * 35.
	 */
	private void flashPiece() {
		TaskSlot slot = loadResource(2523213);
		short[] curve = (short[]) slot.task.getObject(60 + GameScreen.firstNode(currentPiece.segments).getValue());
		releaseResource(slot);
		for (Instruction block = GameScreen.firstNode(currentPiece.segments); block != null; block = block.next) {
			sprites.queueSprite((byte) 35, block.sprite, curve, 0, 50);
		}
		timers.placeSlot((byte) 35, (byte) 1);
	}

	/**
	 * Field blocks (code -2) are unlinked from lockedCells and update specialCount; everything
	 * else is unlinked from activeCells. A null piece does nothing.
	 */
	public final void discardPiece(MoveController piece) {
		if (piece != null && piece.getCode() == -2 && piece.isSpecial()) {
			specialCount--;
		}
		Board owner = board;
		DisplayList list = owner.activeCells;
		if (piece != null && piece.getCode() == -2) {
			list = owner.lockedCells;
		}
		ListUnlinker pool = list.nodes;
		if (piece != null) {
			piece.release();
			pool.unlink(piece);
		}
	}

	private void resetLockTimer() {
		lockTimer = 500;
		movesLeft = 15;
	}

	private boolean isMarked(int row, int column) {
		return occupied[row - markBase][column];
	}

	/**
	 * Title text entry per mode, read from the text record.
	 */
	public final NullTerminatedString getTitle() {
		int textId;
		switch (mode) {
		case 0:
			textId = 76;
			break;
		case 1:
			textId = 44;
			break;
		case 2:
			textId = 68;
			break;
		case 3:
			textId = 64;
			break;
		case 4:
			textId = 80;
			break;
		case 5:
			textId = 56;
			break;
		case 6:
			textId = 72;
			break;
		case 7:
			textId = 52;
			break;
		case 9:
			textId = 48;
			break;
		case 10:
			textId = 36;
			break;
		case 11:
			textId = 84;
			break;
		case 12:
			textId = 88;
			break;
		case 13:
			textId = 40;
			break;
		default:
			textId = 60;
			break;
		}
		return new NullTerminatedString(loadText(textId, -2143977378));
	}

	/**
	 * Puts one target sprite over each gap of row 39, left to right, at x = column*6 + 3 and y
	 * 136. Targets alternate between curves 35 and 36 and run for 32767 ms on slot 31.
	 */
	public final void setupTargets() {
		ObjectReader reader = levelData.task;
		TileSet tiles = (TileSet) reader.getObject(37);
		glowSprites = new SpriteActor[targetCount];
		int column = 0;
		for (int index = 0; index < targetCount; index++) {
			for (; board.hasBlockAt(column, 39); column++) {
			}
			glowSprites[index] = new SpriteActor(2);
			glowSprites[index].setPosition((short) (column * 6 + 3), (short) 136);
			column++;
			glowSprites[index].resetTileMap(tiles);
			glowSprites[index].setOwner(renderer.slots[0]);
		}
		sprites.registerSlot((byte) 31, 1000, targetCount);
		boolean first = true;
		short[] firstCurve = (short[]) reader.getObject(35);
		short[] secondCurve = (short[]) reader.getObject(36);
		for (int index = 0; index < targetCount; index++) {
			short[] curve;
			if (first) {
				curve = firstCurve;
				first = false;
			} else {
				curve = secondCurve;
				first = true;
			}
			sprites.queueActor((byte) 31, glowSprites[index], curve, 7, 0, 32767);
		}
		timers.placeSlot((byte) 31, (byte) 1);
	}

	/**
	 * Switches Controller in three steps. First the exit work for the old type runs. Then next
	 * picks the new Controller: 1 idle, 2 resolve, 3 spawn, 4 fall, 5 lock, 6 clear, 7 shift, 8
	 * wait, 9 settle, 10 end; any other value keeps the current one. Finally the entry work for
	 * the new type runs, which may queue the following action.
	 */
	public final void changeState(byte next) {
		Controller previous = this.state;
		switch (previous.type) {
		// Leaving clearState resets its flags, stops slot 11, empties the instruction table after
		// a clear and resets spin. Mode 0 keeps only the unfinished part of its period (elapsed
		// modulo totalTime) and restarts the timer.
		case 0: {
			PlayField owner = previous.game;
			previous.finished = false;
			previous.active = false;
			if (registry.current.gameState.timers.isActive((byte) 11)) {
				previous.game.sprites.clearSlot((byte) 11);
			}
			if (owner.checksClears() && owner.linesCleared > 0) {
				previous.board.table.clear();
			}
			owner.spin = false;
			if (owner.mode != 0 || !owner.comboTimer.stopped) {
				break;
			}
			GameTimer timer = owner.comboTimer;
			timer.elapsed %= timer.totalTime;
			timer.stopped = false;
			timer.timeUp = false;
			timer.labelSprite.setVisible(false);
			break;
		}
		case 6:
			previous.game.stopBonus();
			break;
		// Leaving settleState tidies the board only when delay is 0 and then sets delay to 10.
		// Entering settleState counts delay down, so the cleanup runs on the first exit and then
		// on every tenth.
		case 8:
			if (previous.delay == 0) {
				Board owner = previous.board;
				owner.table.clear();
				owner.removeUnlinked(owner.lockedCells);
				owner.removeUnlinked(owner.activeCells);
				previous.delay = 10;
			}
			break;
		// Leaving spawnState shows the ghost and restores the screen.
		case 9: {
			PlayField owner = previous.game;
			owner.showGhost();
			owner.screen.restore();
			break;
		}
		default:
			break;
		}
		switch (next) {
		case 1:
			this.state = idleState;
			break;
		case 2:
			this.state = resolveState;
			break;
		case 3:
			this.state = spawnState;
			break;
		case 4:
			this.state = fallState;
			break;
		case 5:
			this.state = lockState;
			break;
		case 6:
			this.state = clearState;
			break;
		case 7:
			this.state = shiftState;
			break;
		case 8:
			this.state = waitState;
			break;
		case 9:
			this.state = settleState;
			break;
		case 10:
			this.state = endState;
			break;
		default:
			break;
		}
		Controller entered = this.state;
		switch (entered.type) {
		case 0:
		case 1:
		case 3:
		case 4:
		case 7:
			return;
		// Entering shiftState restarts fallTimer for the rise steps.
		case 2:
			entered.game.fallTimer = 0;
			return;
		// Entering endState. Mode 3 first flashes the blocks row by row from waterLine upward to
		// row 20 over slot 40 (1950 ms), stopping at the first empty row; every mode then runs
		// finishRound.
		case 5: {
			PlayField owner = entered.game;
			if (owner.mode != 3) {
				owner.finishRound();
				return;
			}
			TaskSlot slot = loadResource(1441836);
			short[] curve = (short[]) slot.task.getObject(0);
			TileSet tiles = loadTiles((byte) 35);
			boolean flashed = false;
			for (int row = owner.waterLine; row >= 0; row--) {
				if (row >= 20) {
					boolean any = false;
					BranchSlots slots = owner.board.rows[row];
					for (int column = 0; column < 10; column++) {
						if (slots.isSet(column)) {
							Instruction block = slots.slots[column];
							block.emit((byte) 35, tiles);
							SpriteActor sprite = block.sprite;
							owner.sprites.queueSpriteAlt((byte) 40, sprite, curve, 0, 1950);
							flashed = true;
							any = true;
						}
					}
					if (!any) {
						break;
					}
				}
			}
			releaseResource(slot);
			if (flashed) {
				owner.timers.placeSlot((byte) 40, (byte) 1);
			}
			owner.finishRound();
			return;
		}
		case 6:
			entered.game.playClearSound();
			entered.active = false;
			return;
		case 8:
			entered.delay--;
			return;
		// Entering spawnState. Mode 14 first removes a piece flagged by handleDrop, then a new
		// piece spawns, and the round ends with endReason 3 if it cannot be placed. Otherwise hold
		// is allowed when a next or held piece exists, the lock budget resets, and fallTimer gets
		// one fall delay added to what is left.
		case 9: {
			PlayField owner = entered.game;
			if (owner.mode == 14 && owner.dirty) {
				DisplayList overlays = owner.board.activeCells;
				MoveController piece = owner.currentPiece;
				ListUnlinker pool = overlays.nodes;
				if (piece != null) {
					piece.release();
					pool.unlink(piece);
				}
				owner.currentPiece = null;
				owner.dirty = false;
			}
			MoveController spawned = owner.spawnPiece();
			if (spawned != null && !spawned.canMoveTo(0, 0, 0)) {
				owner.endReason = 3;
			}
			if (owner.endReason == 0) {
				boolean holdable;
				if (owner.queue.slotAt(0) == null && owner.heldPiece == null) {
					holdable = false;
				} else {
					holdable = true;
				}
				owner.canHold = holdable;
				owner.hardDropped = false;
				owner.resetLockTimer();
				owner.lowestRow = 19;
				owner.fallTimer = owner.currentFallDelay() + owner.fallTimer;
				entered.queueAction((byte) 4);
				return;
			}
			entered.queueAction((byte) 10);
			return;
		}
		// Entering waitState runs each mode's check on the settled board.
		default: {
			PlayField owner = entered.game;
			switch (owner.mode) {
			// Mode 1: for each marked block (kind 9) not yet handled whose findPath returns more
			// than one node, the whole group is animated on slot 13, 100 ms apart, and the largest
			// group size goes to progress. When the handled marked blocks equal remaining, slot 24
			// starts and modeFlag is set, which updateCompletion reports as completion for mode 1.
			case 1: {
				int done = 0;
				for (MoveController piece = owner.board.lockedCells.getHead(); piece != null; piece = piece.next) {
					if (piece.getKind() == 9 && !piece.dirty) {
						ListNode group = owner.board.findPath(piece.originX, piece.originY, owner.minGroup, 39, (byte) -1);
						if (group != null && group.next != null) {
							int size = group.lifetime;
							TaskSlot slot = loadResource(1409067);
							short[] curve = (short[]) slot.task.getObject(1);
							RangeList running = owner.timers.slots[13].sprite;
							int order = 0;
							for (; group != null; group = group.next) {
								Instruction block = group.payload;
								block.piece.dirty = true;
								SpriteActor sprite = block.sprite;
								// Sprites already animating on slot 13 are not queued again;
								// counter counts only the newly queued ones.
								if (!running.contains(sprite.controlBlock)) {
									int delay = order * 100;
									if (block.kindCode == 9) {
										owner.sprites.queueSprite((byte) 13, sprite, owner.popCurve, delay, 200);
									} else {
										owner.sprites.queueSprite((byte) 13, sprite, owner.markCurve, delay, 200);
									}
									owner.sprites.queueSpriteAlt((byte) 13, sprite, curve, delay, 200);
									owner.counter++;
								}
								order++;
							}
							if (size > owner.progress) {
								owner.progress = size;
								owner.timers.slots[13].duration = 100 * (order + 1);
							}
							releaseResource(slot);
							piece.dirty = true;
							done++;
						}
					} else if (piece.dirty) {
						done++;
					}
				}
				if (done == owner.remaining) {
					owner.timers.placeSlot((byte) 24, (byte) 1);
					owner.modeFlag = true;
					return;
				}
				break;
			}
			// Mode 2: while either flag is set and the colour is not 3, rising continues.
			case 2: {
				boolean idle = !owner.dirty && !owner.modeFlag;
				if (!idle && owner.activeColor != 3) {
					owner.setRising(true);
					return;
				}
				break;
			}
			// Mode 5: when progress crosses into a new threshold step, every active piece not yet
			// at that stage is recolored in turn, 50 ms each. The total is capped at 1000 ms, so
			// 25 pieces get 40 ms each.
			case 5: {
				int changed = 0;
				int index = owner.thresholdIndex();
				if (owner.stage != index) {
					owner.stage = index;
					for (MoveController piece = owner.board.activeCells.getHead(); piece != null; piece = piece.next) {
						if (piece.active && piece.check != owner.stage) {
							changed++;
						}
					}
					owner.dirty = true;
					int step = 50;
					int total = changed * 50;
					if (total > 1000) {
						total = 1000;
						step = 1000 / changed;
					}
					owner.timers.slots[27].duration = total;
					for (MoveController piece = owner.board.activeCells.getHead(); piece != null; piece = piece.next) {
						if (piece.active && piece.check != owner.stage) {
							changed--;
							owner.animateRecolor(piece, changed, step);
							piece.check = owner.stage;
						}
						if (changed == 0) {
							break;
						}
					}
					owner.timers.placeSlot((byte) 27, (byte) 1);
					owner.modeFlag = true;
					return;
				}
				break;
			}
			// Mode 6: on the first wait of a round (stage 0, modeFlag unset), it rains between
			// remaining and counter blocks into distinct columns from row 19. Each block drops to
			// the bottom and bounces (row - 20) * 6 px, e.g. 60 px for row 30. Blocks landing at
			// row 20 or lower get a burst sprite, goal counts those bursts, and progress keeps
			// topRow.
			case 6:
				if (owner.stage == 0 && !owner.toppedOut && !owner.modeFlag) {
					owner.modeFlag = true;
					owner.goal = 0;
					owner.sprites.queueFrame(owner.shakeCurve, owner.renderer);
					short drops = GameScreen.randomRange((short) owner.remaining, (short) owner.counter);
					for (int drop = 0; drop < drops; drop++) {
						int column = GameScreen.randomRange((short) 0, (short) 9);
						// Taken columns are skipped to the right, wrapping from 9 to 0.
						while (owner.isMarked(19, column)) {
							if (++column == 10) {
								column = 0;
							}
						}
						owner.setMark(19, column, true);
						MoveController piece = owner.createPiece((byte) 14);
						// a rain block's trail is drawn in palette 29 (SpriteManager.layoutTrail)
						piece.assign((byte) 29);
						owner.renderer.setTile(piece, (byte) 3);
						piece.placeAt(column, 19);
						owner.dropToBottom(piece);
						int distance = (piece.originY - 20) * 6;
						int pieceColumn = piece.originX;
						owner.setupBounce(distance, 300, owner.dropCurves[pieceColumn], owner.bounceCurves[pieceColumn]);
						owner.sprites.layoutTrail(piece, distance, owner.dropCurves[pieceColumn], owner.bounceCurves[pieceColumn]);
						if (piece.originY >= 20) {
							Widget sprite = GameScreen.firstNode(piece.segments).sprite;
							owner.sprites.queueActor((byte) 15, owner.burstSprites[owner.goal], owner.popCurve, 7, 0, 350);
							owner.burstSprites[owner.goal].setOwner(owner.renderer.slots[8]);
							short x = (short) (sprite.x + 32 - 2);
							short y = (short) (17 + sprite.y - 2);
							owner.burstSprites[owner.goal].setPosition(x, y);
							owner.burstSprites[owner.goal].selectCell(0);
							owner.goal++;
						}
						piece.assign((byte) 30);
						piece.refreshCells();
					}
					for (int row = 0; row < owner.markRows; row++) {
						for (int markColumn = 0; markColumn < 10; markColumn++) {
							owner.occupied[row][markColumn] = false;
						}
					}
					owner.progress = owner.board.topRow;
					owner.setRising(true);
					owner.timers.slots[33].duration = 300;
					owner.timers.placeSlot((byte) 15, (byte) 1);
					owner.timers.placeSlot((byte) 33, (byte) 1);
					return;
				}
				break;
			// Mode 7: after an expired period, it counts that period's garbage and restarts the
			// timer.
			case 7:
				if (owner.comboTimer.stopped) {
					// the garbage of the periods run out is counted before the timer starts again
					owner.updateTimedGarbage();
					owner.comboTimer.restart();
					return;
				}
				break;
			case 11:
				owner.updateColumns();
				break;
			// Mode 13: if either end cell (column 9 of row stage, column 0 of row counter) holds a
			// value other than activeColor, the round ends with endReason 7. Otherwise a path of
			// activeColor between them starts slot 20 and sets modeFlag.
			case 13: {
				Instruction right = owner.board.rows[owner.stage].slots[9];
				Instruction left = owner.board.rows[owner.counter].slots[0];
				if (right != null && right.getValue() != owner.activeColor
						|| left != null && left.getValue() != owner.activeColor) {
					owner.endReason = 7;
					return;
				}
				owner.chain = owner.board.findPath(9, owner.stage, 0, owner.counter, owner.activeColor);
				if (owner.chain != null) {
					owner.timers.detachSlot((byte) 22);
					owner.timers.placeSlot((byte) 20, (byte) 1);
					owner.modeFlag = true;
					return;
				}
				break;
			}
			default:
				return;
			}
			return;
		}
		}
	}

	/**
	 * Lays list items side by side in a viewport one item wide, centred in the list. Width 100 and
	 * item width 60 give offset 20, so the arrows sit at 20 - arrowWidth and 80. Text items are
	 * vertically centred when centerText is set, and then the list reselects selected.
	 */
	public static void layoutRow(ListMenu list, int selected, boolean arrows, boolean centerText) {
		Panel view = (Panel) list.childAt(0);
		Widget first = list.getSwitchItem(0);
		short width = list.width;
		short height = list.height;
		short itemWidth = first.width;
		short itemHeight = first.height;
		short top = first.y;
		int offset = (width - itemWidth) / 2;
		if (arrows) {
			Panel arrowBox = (Panel) list.childAt(1);
			SwitchNode previousArrow = (SwitchNode) arrowBox.childAt(0);
			SwitchNode followingArrow = (SwitchNode) arrowBox.childAt(1);
			short arrowWidth = previousArrow.width;
			int arrowY = top + (itemHeight - previousArrow.height) / 2;
			list.downArrow = followingArrow;
			list.upArrow = previousArrow;
			arrowBox.setSize(width, height);
			arrowBox.setPosition((short) 0, (short) 0);
			previousArrow.setPosition((short) (offset - arrowWidth), (short) arrowY);
			followingArrow.setPosition((short) (offset + itemWidth), (short) arrowY);
		}
		view.setPosition((short) offset, (short) 0);
		view.setSize(itemWidth, itemHeight);
		list.viewport = view;
		int count = list.count;
		int x = 0;
		for (int index = 0; index < count; index++) {
			SwitchNode item = list.getSwitchItem(index);
			item.setOwner(view);
			item.setPosition((short) x, (short) top);
			x += itemWidth;
			Widget content = item.childAt(0);
			if (content instanceof TextItem && isKind(((TextItem) content).kind, (byte) 0) && centerText) {
				Widget text = item.childAt(0);
				text.setPosition(text.x, (short) ((itemHeight - text.height) / 2));
			}
		}
		list.adjustViewport();
		list.select(selected, false, false, true);
	}

	/**
	 * Drops one reference from slot. refState keeps the count in its low 14 bits (mask 16383), the
	 * language in bits 16 to 23 and a flag in bit 14 (0x4000). At zero references, a slot the
	 * cache no longer counts has its task cleared and its cache entry, index id & 32767, removed.
	 * A slot still counted but flagged and loaded for another language has only its task cleared.
	 * Up to ten dependent ids from expandIds are released recursively.
	 */
	public static void releaseResource(TaskSlot slot) {
		TileCache cache = registry.current.gameState.store;
		TaskSlot current = slot;
		short language = (short) extractBits(slot.refState, 16711680, 16);
		slot.refState = addBits(slot.refState, -1, 16383, 0);
		int references = extractBits(slot.refState, 16383, 0);
		int id = slot.id;
		if (references == 0) {
			boolean shared;
			if (cache.refCountAt(id) > 0) {
				shared = true;
			} else {
				shared = false;
			}
			if (!shared) {
				slot.clearTask();
				int index = extractBits(id, 32767, 0);
				cache.slots[index] = null;
				current = null;
			}
		}
		if (references == 0 && cache.refCountAt(id) > 0) {
			boolean stale = false;
			if ((current.refState & 0x4000) != 0 && language != SettingsAccess.getLanguage()) {
				stale = true;
			}
			if (stale) {
				current.clearTask();
			}
		}
		int[] dependents = new int[10];
		int found = cache.expandIds(id, dependents, language);
		for (int index = 0; index < found; index++) {
			releaseResource(cache.slotAt(dependents[index]));
		}
	}

	/**
	 * Turns a locale name into a code; names shorter than 2 characters give 1. Otherwise letters
	 * are lowercased in place, the first space, underscore and hyphen are passed to moveBytes in
	 * turn, and the whole name and then its first two letters are compared. "en-GB" becomes "engb"
	 * and gives 4101, whose low 12 bits equal the 5 of "en".
	 */
	private static short parseLocale(NullTerminatedString text) {
		if (cstrLength(text.bytes) < 2) {
			return 1;
		}
		int length = cstrLength(text.bytes);
		for (int index = 0; index < length; index++) {
			byte character = text.bytes[index];
			if (character >= 65 && character <= 90) {
				text.bytes[index] = (byte) (character - 65 + 97);
			}
		}
		byte[] separators = new byte[3];
		separators[0] = 32;
		separators[1] = 95;
		separators[2] = 45;
		for (int separatorIndex = 0; separatorIndex < 3; separatorIndex++) {
			byte separator = separators[separatorIndex];
			int currentLength = cstrLength(text.bytes);
			int index = 0;
			int found;
			while (true) {
				if (index >= currentLength) {
					found = -1;
					break;
				}
				if (text.bytes[index] == separator) {
					found = index;
					break;
				}
				index++;
			}
			if (found != -1) {
				text.moveBytes(found, 1);
			}
		}
		if (text.contentEquals(toByteString("menu"))) {
			return 2;
		}
		if (text.contentEquals(toByteString("engb"))) {
			return 4101;
		}
		if (text.contentEquals(toByteString("enus"))) {
			return 8197;
		}
		text.assign(text.substring(0, 2));
		if (text.contentEquals(toByteString("de"))) {
			return 4;
		}
		if (text.contentEquals(toByteString("en"))) {
			return 5;
		}
		if (text.contentEquals(toByteString("es"))) {
			return 6;
		}
		if (text.contentEquals(toByteString("fr"))) {
			return 8;
		}
		if (text.contentEquals(toByteString("it"))) {
			return 10;
		}
		return 1;
	}

	/**
	 * Fits text into panel. The box is sized to hold all its lines; when they do not fit, the
	 * arrows go to the bottom and the viewport shows whole lines above them. Height 60, line
	 * height 13, arrows 10 and 6 lines: 6 > 4, so 3 lines (39 px) show.
	 */
	public static void layoutText(ListBox panel, NullTerminatedString text) {
		Panel view = (Panel) panel.childAt(0);
		Panel arrows = (Panel) panel.childAt(1);
		SwitchNode previousArrow = (SwitchNode) arrows.childAt(0);
		SwitchNode followingArrow = (SwitchNode) arrows.childAt(1);
		short width = panel.width;
		short height = panel.height;
		int visibleHeight = height;
		short arrowsHeight = arrows.height;
		panel.downArrow = followingArrow;
		panel.upArrow = previousArrow;
		panel.viewport = view;
		TextItem box = (TextItem) panel.getItem(0);
		box.setOwner(view);
		box.setText(text);
		byte lineHeight = ((CharMetrics) box.font.resolver).buffer[0];
		short lines = box.lineCount;
		box.setSize(width, (short) (lines * lineHeight));
		if (lines > height / lineHeight) {
			visibleHeight = lineHeight * ((height - arrowsHeight) / lineHeight);
			arrows.setPosition(arrows.x, (short) (height - arrowsHeight));
		}
		view.setSize(width, (short) visibleHeight);
		panel.adjustViewport();
	}

	/**
	 * Stacks the visible items spacing apart; when they overflow, the viewport holds whole item
	 * pitches above the arrows. Five 12 px items with spacing 2 need 68 px, so in 60 px with 10 px
	 * arrows, three pitches of 14 give 42 px.
	 */
	public static void layoutList(ListMenu list, int spacing, int selected) {
		Panel view = (Panel) list.childAt(0);
		Panel arrows = (Panel) list.childAt(1);
		SwitchNode previousArrow = (SwitchNode) arrows.childAt(0);
		SwitchNode followingArrow = (SwitchNode) arrows.childAt(1);
		short width = list.width;
		short height = list.height;
		int visibleHeight = height;
		short arrowsHeight = arrows.height;
		list.downArrow = followingArrow;
		list.upArrow = previousArrow;
		list.viewport = view;
		int count = list.count;
		short itemHeight = list.getSwitchItem(0).height;
		if (count * itemHeight + (count - 1) * spacing > height) {
			int pitch = itemHeight + spacing;
			visibleHeight = (height - arrowsHeight) / pitch * pitch;
			arrows.setPosition(arrows.x, (short) (height - arrowsHeight));
		}
		view.setSize(width, (short) visibleHeight);
		int y = 0;
		for (int index = 0; index < count; index++) {
			SwitchNode item = list.getSwitchItem(index);
			if (item.visible) {
				item.setPosition((short) 0, (short) y);
				item.setOwner(view);
				y += itemHeight + spacing;
			}
		}
		list.adjustViewport();
		list.select(selected, false, false, true);
	}

	/**
	 * Curve layout shared by createCurve, setKey and getKeyValues: [0] key count, [1] channels,
	 * [2] bytes per value, [3] shift, [5] read here as a fallback time and by clampKey as a wrap
	 * flag, [6] the last key found (-1 for none). After the header come one time per key and then
	 * the packed values. Returns the last key whose time is at most time.
	 */
	public static int findKey(int time, short[] curve) {
		// try the cached key and its successor before the binary search
		if (curve[6] != -1) {
			short cached = curve[6];
			short following;
			if (cached < curve[0] - 1) {
				following = (short) (cached + 1);
			} else {
				following = 0;
			}
			short candidate = following;
			if (curve[7 + cached] <= time && (following == 0 || curve[7 + following] > time)) {
				return cached;
			}
			short afterCandidate;
			if (candidate < curve[0] - 1) {
				afterCandidate = (short) (candidate + 1);
			} else {
				afterCandidate = 0;
			}
			if (curve[7 + candidate] <= time && (afterCandidate == 0 || curve[7 + afterCandidate] > time)) {
				curve[6] = candidate;
				return candidate;
			}
		}
		// Binary search. With key times 0, 75 and 300 and time 100: middle 1 (75) sets low to 1,
		// middle 2 (300) sets high to 1, the loop ends, and key 1 is returned.
		int middle = curve[0] >> 1;
		int high = curve[0] - 1;
		int low = 0;
		while (high != low) {
			short keyTime = curve[7 + middle];
			if (keyTime < time) {
				low = middle;
				int half = high - middle >> 1;
				if (half <= 0) {
					half = 1;
				}
				middle += half;
				continue;
			}
			if (keyTime <= time) {
				curve[6] = (short) middle;
				return middle;
			}
			high = middle - 1;
			middle = high - (high - low >> 1);
		}
		// Before the first key, the cache is cleared. When curve[5] is a nonzero time other than
		// this one, the search repeats at that time; otherwise -1 is returned.
		if (low == 0 && curve[7] > time) {
			curve[6] = -1;
			if (curve[5] != 0 && curve[5] != time) {
				return findKey(curve[5], curve);
			}
			return -1;
		}
		curve[6] = (short) low;
		return low;
	}

	/**
	 * Grows the triple-based list to hold entries×3 ints, by at least list.growStep, copying
	 * existing values. size is then set to the new capacity in ints.
	 */
	public static void ensureCapacity(IntSlots list, int entries) {
		int capacity;
		if (list.slots == null) {
			capacity = 0;
		} else {
			capacity = list.slots.length;
		}
		int needed = entries * 3;
		if (capacity > needed) {
			needed = capacity;
		}
		int newSize = needed;
		int current;
		if (list.slots == null) {
			current = 0;
		} else {
			current = list.slots.length;
		}
		if (current < needed) {
			// Growth is at least growStep ints, and only values below the old size are copied.
			// Length 12, growStep 30 and 5 entries give a 42-int array with size 15.
			if (needed - current < list.growStep) {
				needed = current + list.growStep;
			}
			int[] grown = new int[needed];
			for (int index = 0; index < list.size; index++) {
				grown[index] = list.slots[index];
			}
			list.slots = grown;
		}
		list.size = newSize;
	}

	/**
	 * Writes key index: first its time, then one value per channel, each shifted right by
	 * -curve[3] inside the caller's values array. Two-byte values take one short each at 7 + keys
	 * + index*channels. One-byte values are packed two per short, with even positions in the high
	 * byte.
	 */
	public static void setKey(int index, short time, int[] values, short[] curve) {
		curve[7 + index] = time;
		for (int channel = 0; channel < curve[1]; channel++) {
			values[channel] >>= -curve[3];
		}
		int base = 7 + curve[0];
		short width = curve[2];
		int position = index * (width * curve[1]);
		if (width > 1) {
			position = (position >> 1) + base;
		}
		for (int channel = 0; channel < curve[1]; channel++) {
			int value = values[channel];
			if (width == 2) {
				curve[position] = (short) value;
			} else {
				// one-byte values are packed two per short
				int slot = base + (position >> 1);
				curve[slot] = (short) (curve[slot] & 255 << ((position & 1) << 3) | (value & 0xff) << ((~position & 1) << 3));
			}
			position++;
		}
	}

	/**
	 * Reads the key count, the channel count and the value width as unsigned bytes.
	 */
	public static void readHeader(ObjectReader reader, short[] curve) {
		curve[0] = (short) (reader.stream.readByte() & 0xff);
		curve[1] = (short) (reader.stream.readByte() & 0xff);
		curve[2] = (short) (reader.stream.readByte() & 0xff);
	}

	/**
	 * Resolves the locale once and caches it. The Force-Locale property comes first ("menu" gives
	 * 2); when it names no language, the device's microedition.locale is parsed, and the result
	 * goes through matchLocale. A Force-Locale of "auto-xx" is retried with the part after the
	 * prefix when nothing matched, and a result that is still unmatched becomes 2.
	 */
	public static short getLocale() {
		if (locale != 0) {
			return locale;
		}
		NullTerminatedString forced = new NullTerminatedString(getAppProperty(toByteString("Force-Locale")));
		locale = parseLocale(new NullTerminatedString(forced));
		if (locale == 2) {
			locale = 2;
			return locale;
		}
		if (locale == 1) {
			String name = "NULL";
			try {
				name = System.getProperty("microedition.locale");
			} catch (Exception e) {
			}
			if (name == null) {
				name = "NULL";
			}
			locale = parseLocale(toByteString(name));
		}
		locale = matchLocale(locale);
		if (locale == 1 && forced.substring(0, 5).contentEquals(toByteString("auto-"))) {
			locale = matchLocale(parseLocale(forced.substring(5, -1)));
		}
		if (locale == 1) {
			locale = 2;
		}
		return locale;
	}

	/**
	 * Shifts the items at and after index down one place, repositioning each to position*height,
	 * puts item at index and grows count. The item array must have room for one more entry.
	 */
	public static void insertItem(ListMenu list, SwitchNode item, int index) {
		item.setVisible(true);
		int last = list.count++;
		short height = item.height;
		for (int position = last; position > index; position--) {
			Widget moved = list.getItem(position - 1);
			list.items[position] = moved;
			list.getItem(position).setPosition((short) 0, (short) (position * height));
		}
		list.items[index] = item;
		item.setPosition((short) 0, (short) (index * height));
		list.adjustViewport();
		list.refresh();
	}

	/**
	 * Character class for text handling: NUL, space and tab give 14; CR and LF give 30; digits
	 * give 1156; A-Z, a-z and bytes 192 to 255 give 644; all other bytes give 2180.
	 */
	public static int charClass(byte character) {
		int code = character & 0xff;
		int result;
		if (character == 0) {
			result = 14;
		} else if (character != 32 && character != 9) {
			if (character != 13 && character != 10 && character != 13) {
				if (character == 13) {
					result = 30;
				} else if (code <= 47) {
					result = 2180;
				} else if (code <= 57) {
					result = 1156;
				} else if (code <= 64) {
					result = 2180;
				} else if (code <= 90) {
					result = 644;
				} else if (code <= 96) {
					result = 2180;
				} else if (code <= 122) {
					result = 644;
				} else if (code <= 191) {
					result = 2180;
				} else if (code <= 255) {
					result = 644;
				} else {
					result = 2180;
				}
			} else {
				result = 30;
			}
		} else {
			result = 14;
		}
		return result;
	}

	/**
	 * Replaces every occurrence, searching again from the start after each replacement.
	 */
	public static void replaceAll(NullTerminatedString text, NullTerminatedString target, NullTerminatedString replacement) {
		for (int found = text.indexOf(target); found >= 0; found = text.indexOf(target)) {
			NullTerminatedString result = new NullTerminatedString();
			result.append(text.substring(0, found).bytes);
			result.append(replacement.bytes);
			result.append(text.substring(found + cstrLength(target.bytes), cstrLength(text.bytes) - 1).bytes);
			text.assign(result);
		}
	}

	/**
	 * Hides the item, shifts the later items up one place to index*height and shrinks count.
	 */
	public static void removeItem(ListMenu list, int index) {
		list.getItem(index).setVisible(false);
		int count = list.count;
		short height = list.getItem(index).height;
		for (; index < count - 1; index++) {
			Widget moved = list.getItem(index + 1);
			list.items[index] = moved;
			list.getItem(index).setPosition((short) 0, (short) (index * height));
		}
		list.count = count - 1;
		list.adjustViewport();
		list.refresh();
	}

	/**
	 * Loads resource id in the current language. Every shown caller hands the slot back with
	 * releaseResource, which decrements its reference count.
	 */
	public static TaskSlot loadResource(int id) {
		short language = SettingsAccess.getLanguage();
		return registry.current.gameState.store.load(id, language, 0);
	}

	/**
	 * Standard CRC-32 with the reflected polynomial 0xEDB88320 and an all-ones initial value and
	 * final XOR, over data[offset] to data[offset+length-1]. The 256-entry table is rebuilt on
	 * every call. The byte is masked after the XOR, so negative bytes index correctly. The bytes
	 * "123456789" give the check value 0xCBF43926.
	 */
	public static long crc32(byte[] data, int offset, int length) {
		long[] table = new long[256];
		for (int index = 0; index < 256; index++) {
			long value = index;
			for (int bit = 0; bit < 8; bit++) {
				if ((value & 1L) != 0L) {
					value = 0xedb88320L ^ value >> 1;
				} else {
					value >>= 1;
				}
			}
			table[index] = value;
		}
		long crc = 4294967295L;
		for (int index = offset; index < length + offset; index++) {
			crc = table[(int) (crc ^ data[index]) & 0xff] ^ crc >> 8;
		}
		return crc ^ 0xffffffffL;
	}

	/**
	 * Reads key index, clamped by clampKey, into out starting at offset. One-byte values are
	 * sign-extended, and the shift applied by setKey is not undone.
	 */
	public static void getKeyValues(int index, int[] out, int offset, short[] curve) {
		short keys = curve[0];
		short width = curve[2];
		short channels = curve[1];
		int base = 7 + keys;
		int position = clampKey(index, curve) * width * channels;
		if (width > 1) {
			position = (position >> 1) + base;
		}
		for (int channel = 0; channel < channels; channel++) {
			short value;
			if (width == 2) {
				value = curve[position];
			} else {
				value = (byte) (curve[base + (position >> 1)] >> ((~position & 1) << 3));
			}
			position++;
			out[channel + offset] = value;
		}
	}

	/**
	 * Writing replaces the store: it is deleted, reopened with create and given one record of
	 * length bytes, where -1 means all of data. Reading returns the record whose id is one below
	 * getNextRecordID. Every failure is swallowed and the input data is returned, and the store is
	 * closed either way.
	 */
	public static byte[] storeRecord(NullTerminatedString name, byte[] data, int length, boolean write) {
		String storeName = asString(name, 0, cstrLength(name.bytes));
		RecordStore store = null;
		if (write) {
			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (Throwable e) {
			}
		}
		try {
			store = RecordStore.openRecordStore(storeName, write);
			if (write) {
				if (length == -1) {
					length = data.length;
				}
				store.addRecord(data, 0, length);
			} else {
				data = store.getRecord(store.getNextRecordID() - 1);
			}
		} catch (Throwable e) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Throwable e) {
		}
		return data;
	}

	/**
	 * Linear congruential step x*214013 + 2531011 on registry.startTime. The small form keeps a
	 * 32-bit state and returns bits 16 to 30, giving 0 to 32767; seed 0 gives 38. The large form
	 * returns bits 32 to 62 of the 64-bit product and stores the product's low 32 bits.
	 */
	public static int nextRandom(boolean small) {
		int seed = registry.startTime;
		int value;
		if (!small) {
			long next = seed * 214013L + 2531011L;
			value = (int) (next >> 32) & 0x7fffffff;
			registry.startTime = (int) next;
		} else {
			int next = seed * 214013 + 2531011;
			value = next >> 16 & 0x7fff;
			registry.startTime = next;
		}
		return value;
	}

	/**
	 * Moves the active highlight between two widgets along their owner chains. A non-positive
	 * steps deactivates from and climbs to its owner; a non-negative steps climbs from to towards
	 * its owner and reactivates it once the recursion returns; 0 climbs both. The recursion ends
	 * when both sides reach the same widget.
	 */
	public static void moveFocus(Widget from, Widget to, int steps) {
		if (from == to) {
			return;
		}
		int remainingSteps = steps;
		Widget restore = null;
		if (steps <= 0) {
			from.setActive(false);
			Widget following = from = from.owner;
			remainingSteps = steps + 1;
			if (following == to) {
				to.setActive(true);
			}
		}
		if (steps >= 0) {
			restore = to;
			to = to.owner;
			remainingSteps--;
		}
		moveFocus(from, to, remainingSteps);
		if (restore != null) {
			restore.setActive(true);
		}
	}

	/**
	 * Size is 7 header shorts plus one time per key plus the values packed into shorts: keys 3,
	 * width 2 and channels 2 give 7 + 3 + 6 = 16. Position [6] starts at -1, meaning no cached
	 * key, and [5] starts at 0.
	 */
	public static short[] createCurve(short keys, byte width, byte shift, byte channels) {
		short[] curve = new short[(keys * width * channels + 1 >> 1) + (7 + keys)];
		curve[0] = keys;
		curve[2] = (short) width;
		curve[3] = (short) shift;
		curve[1] = (short) channels;
		curve[4] = 1;
		curve[5] = 0;
		curve[6] = -1;
		return curve;
	}

	/**
	 * Codes 0 to 6 are kept, the other listed codes map to look numbers, and anything else gives
	 * -1.
	 */
	public static byte mapCode(byte code) {
		byte result = -1;
		switch (code) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			result = code;
			break;
		case 8:
			result = 21;
			break;
		case 9:
			result = 22;
			break;
		case 10:
			result = 24;
			break;
		case 11:
			result = 25;
			break;
		case 13:
			result = 33;
			break;
		case 14:
			result = 29;
			break;
		case 15:
			result = 31;
			break;
		case 16:
			result = 32;
			break;
		case 17:
			result = 36;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Each byte becomes a char from 0 to 255.
	 */
	public static String asString(NullTerminatedString text, int offset, int length) {
		char[] characters = new char[length];
		for (int index = 0; index < length; index++) {
			int source = offset;
			offset++;
			characters[index] = (char) (text.bytes[source] & 0xff);
		}
		return new String(characters);
	}

	/**
	 * Returns an exact match among the first five supported codes, else the last one whose low 12
	 * bits agree, else 1. Both 4101 and 8197 reduce to 5.
	 */
	private static short matchLocale(short code) {
		short result = 1;
		for (int index = 0; index < 5; index++) {
			if (code == supportedLocales[index]) {
				return supportedLocales[index];
			}
			if ((code & 0xfff) == (supportedLocales[index] & 0xfff)) {
				result = supportedLocales[index];
			}
		}
		return result;
	}

	/**
	 * Out-of-range keys wrap to the opposite end when curve[5] is nonzero and clamp otherwise.
	 * With 3 keys, index 5 gives 0 when wrapping and 2 when clamping.
	 */
	public static int clampKey(int index, short[] curve) {
		short keys = curve[0];
		if (index < 0) {
			int clamped;
			if (curve[5] != 0) {
				clamped = keys - 1;
			} else {
				clamped = 0;
			}
			index = clamped;
		} else if (index >= keys) {
			int clamped;
			if (curve[5] != 0) {
				clamped = 0;
			} else {
				clamped = keys - 1;
			}
			index = clamped;
		}
		return index;
	}

	/**
	 * A missing property, or a NullPointerException from a missing registry game, gives the string
	 * "NULL".
	 */
	public static NullTerminatedString getAppProperty(NullTerminatedString name) {
		String value = "NULL";
		try {
			value = registry.game.getAppProperty(asString(name, 0, cstrLength(name.bytes)));
		} catch (NullPointerException e) {
		}
		if (value == null) {
			value = "NULL";
		}
		return toByteString(value);
	}

	/**
	 * Writes the decimal text backwards from index 14, puts a terminator at 15 and returns the
	 * start index; -42 puts "-", "4" and "2" at 12 to 14 and returns 12. buffer needs at least 16
	 * bytes.
	 */
	public static int formatInt(byte[] buffer, int value) {
		boolean negative = false;
		if (value < 0) {
			negative = true;
			value = -value;
		}
		int position = 15;
		buffer[15] = 0;
		do {
			position--;
			buffer[position] = (byte) (48 + value % 10);
			value /= 10;
		} while (value != 0);
		if (negative) {
			position--;
			buffer[position] = 45;
		}
		return position;
	}

	/**
	 * Entries are triples of ints, and index selects the triple.
	 */
	public static void setMiddle(IntSlots list, int index, int value) {
		list.slots[index * 3 + 1] = value;
	}

	public static void setLast(IntSlots list, int index, int value) {
		list.slots[index * 3 + 2] = value;
	}

	public static void setFirst(IntSlots list, int index, int value) {
		list.slots[index * 3 + 0] = value;
	}

	public static int getFirst(IntSlots list, int index) {
		return list.slots[index * 3 + 0];
	}

	/**
	 * Stops right after copying a zero byte, so at most length bytes, terminator included, are
	 * written.
	 */
	public static void copyString(byte[] target, byte[] source, int targetOffset, int sourceOffset, int length) {
		for (int index = 0; index < length; index++) {
			target[targetOffset + index] = source[sourceOffset + index];
			if (source[sourceOffset + index] == 0) {
				return;
			}
		}
	}

	/**
	 * Writes each char big-endian in two bytes and returns offset + 2 * length.
	 */
	public static int writeChars(String text, byte[] buffer, int offset) {
		int length = text.length();
		for (int index = 0; index < length; index++) {
			char character = text.charAt(index);
			buffer[offset] = (byte) (character >>> 8);
			int next = offset + 1;
			offset = next + 1;
			buffer[next] = (byte) (character & 0xff);
		}
		return offset;
	}

	public static int indexOfTag(ListMenu list, int tag) {
		int count = list.count;
		for (int index = 0; index < count; index++) {
			if (list.getSwitchItem(index).kind == tag) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Kinds 36 to 55 all use tile set 36, the same range as the clear-effect values handled in
	 * update.
	 */
	public static TileSet loadTiles(byte kind) {
		TaskSlot slot = loadResource(1572912);
		ObjectReader reader = slot.task;
		if (kind >= 36 && kind <= 55) {
			kind = 36;
		}
		TileSet tiles = (TileSet) reader.getObject(0 + kind);
		releaseResource(slot);
		return tiles;
	}

	public static ScreenState getShared() {
		if (registry.owner == null) {
			registry.owner = new ScreenState();
		}
		return registry.owner;
	}

	/**
	 * Removes at least one screen, then keeps removing until the tail has screenId or the queue is
	 * empty.
	 */
	public static void advanceTo(int screenId, LinkedQueue cursor) {
		do {
			cursor.removeLast();
		} while (screenOf(cursor) != null && screenOf(cursor).screenId != screenId);
	}

	public static short[] rect(short x, short y, short width, short height) {
		short[] values = new short[4];
		values[0] = x;
		values[1] = y;
		values[2] = width;
		values[3] = height;
		return values;
	}

	/**
	 * Counts the set bits from bit from-16 up to bit to-17, following rowBitSet's row - 16
	 * numbering; (mask, 16, 40) covers rows 16 to 39.
	 */
	private static int countBits(int mask, int from, int to) {
		int end = to - 16;
		int count = 0;
		for (int bit = from - 16; bit < end; bit++) {
			if ((mask & 1 << bit) != 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Alignment 0 gives 0, 1 gives half the difference and anything else the full difference;
	 * outer 100 and inner 40 give 30 or 60.
	 */
	public static short alignOffset(byte alignment, short outer, short inner) {
		short offset = 0;
		if (alignment != 0) {
			offset = (short) (outer - inner);
			if (alignment == 1) {
				offset >>= 1;
			}
		}
		return offset;
	}

	public static void fill(short[] values, int value, int count) {
		for (int index = 0; index < count; index++) {
			values[index] = (short) value;
		}
	}

	/**
	 * Bit k of a row mask stands for row 16 + k; rows up to 16 always report false.
	 */
	public static boolean rowBitSet(int mask, int row) {
		if (row <= 16) {
			return false;
		}
		if ((mask & 1 << row - 16) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the platform default encoding of String.getBytes.
	 */
	public static NullTerminatedString toByteString(String text) {
		byte[] bytes = text.getBytes();
		NullTerminatedString result = new NullTerminatedString();
		result.setBytes(bytes, 0, bytes.length);
		return result;
	}

	public static GameScreen screenOf(LinkedQueue cursor) {
		return cursor.tail;
	}

	/**
	 * Length of a zero-terminated byte string, not counting the terminator.
	 */
	public static int cstrLength(byte[] bytes) {
		int length = 0;
		while (bytes[length] != 0) {
			length++;
		}
		return length;
	}

	/**
	 * Node at the given position from the head of the list. Segments are pushed in reverse, so
	 * position and segment index agree.
	 */
	public static Instruction nodeAt(int index, ListHead list) {
		Instruction node = list.head;
		for (int position = 0; position < index; position++) {
			node = node.next;
		}
		return node;
	}

	/**
	 * Reads the field under mask, shifted down by shift.
	 */
	public static int extractBits(int value, int mask, int shift) {
		return (value & mask) >>> shift;
	}

	/**
	 * Replaces the field under mask with field shifted up by shift. Bits outside the mask are kept.
	 */
	public static int setBits(int value, int field, int mask, int shift) {
		return value & ~mask | field << shift & mask;
	}

	/**
	 * Adds delta to the field under mask. The sum wraps inside the field and does not carry into
	 * the bits above it.
	 */
	public static int addBits(int value, int delta, int mask, int shift) {
		// releaseResource calls addBits(refState, -1, 16383, 0): a count of 5 becomes 4, and a
		// count of 0 would wrap to 16383 without touching bit 14.
		return value & ~mask | (value & mask) + (delta << shift) & mask;
	}

	/**
	 * Text kind test for list items: only kind 0 holds text lines.
	 */
	public static boolean isKind(byte kind, byte wanted) {
		return kind == wanted;
	}

	/**
	 * One-character string.
	 */
	public static NullTerminatedString charText(byte character) {
		NullTerminatedString result = new NullTerminatedString();
		result.setBytes(new byte[] { character }, 0, 1);
		return result;
	}

	public static short[] pair(short first, short second) {
		short[] values = new short[2];
		values[0] = first;
		values[1] = second;
		return values;
	}

	/**
	 * Reads entry index of the text record resource. The record is held only while the text is
	 * taken.
	 */
	public static NullTerminatedString loadText(int index, int resource) {
		TaskSlot slot = loadResource(resource);
		NullTerminatedString text = (NullTerminatedString) slot.task.getObject(index);
		releaseResource(slot);
		return text;
	}

	/**
	 * Loads the level record named by resourceId and keeps it until release. Mode 1 also creates
	 * 3-slot glow and trail arrays, and mode 13 creates four 5-slot arrays, matching
	 * releaseSmallSprites and releaseSprites.
	 */
	public final void loadLevelData() {
		byte currentMode = mode;
		if (currentMode != 13) {
			if (currentMode != 1) {
				levelData = loadResource(resourceId);
				return;
			}
			levelData = loadResource(resourceId);
			glowSprites = new SpriteActor[3];
			trailSprites = new SpriteActor[3];
			return;
		}
		levelData = loadResource(resourceId);
		glowSprites = new SpriteActor[5];
		sparkSprites = new SpriteActor[5];
		burstSprites = new SpriteActor[5];
		trailSprites = new SpriteActor[5];
	}
}
