/**
 * Tracks progress over an 8 by 4 grid of cells indexed phase*4+mode, with one bit per cell in
 * cellMask and one bit per phase in seenMask. reset clears all progress, init starts a round of
 * count entries, recordChoice fills them in order through cursor, and finish scores the round.
 * Only at level 0 does finish mark the current cell, possibly advance stage, recompute percent and
 * keep the best evaluate rating per cell; maxScores keeps the most marked entries seen for each
 * cell.
 */
public final class BoardState {
   public boolean active;
   public boolean needsRefresh;
   public boolean finished;
   public byte mode;
   public byte percent;
   public int[] scores;
   public int[] cellIds;
   public int count;
   public int[] choices;
   public boolean[] marked;
   public byte level;
   public int target;
   public int sum;
   public boolean improved;
   public boolean ready;
   public boolean dirty;
   /**
    * Per cell, the highest number of marked entries seen in a rated round; updateBest only raises
    * it.
    */
   public short[] maxScores;
   public int total;
   public byte phase;
   public boolean[] cellFlags;
   /**
    * One bit per phase, set by finish once that phase's finished cells reach history[phase].
    */
   public int seenMask;
   /**
    * Starts at 1 after reset and rises by one each time finish's advance rule holds.
    */
   public byte stage;
   /**
    * Fourteen slots indexed by cellIds values; -1 means nothing recorded yet.
    */
   public int[] bestScores;
   /**
    * Best evaluate rating per cell, 0 after reset.
    */
   public byte[] bestValues;
   public int[] history = null;
   public boolean wasSet[];
   public boolean full;
   public boolean done;
   public int cursor;
   /**
    * Bit phase*4+mode is set once that cell has been finished at level 0; 8 phases of 4 modes use
    * all 32 bits.
    */
   public int cellMask;

   public BoardState() {
      this.scores = null;
      this.cellFlags = null;
      this.cellIds = null;
      this.choices = null;
      this.maxScores = null;
      this.wasSet = null;
      this.marked = null;
      this.bestValues = null;
      this.bestScores = null;
      // level, cursor and count stay at -1 until init runs.
      this.level = -1;
      this.phase = 8;
      this.mode = 4;
      this.cursor = -1;
      this.count = -1;
      this.cellFlags = new boolean[32];
      this.bestScores = new int[14];
      this.bestValues = new byte[32];
      this.history = new int[8];
      this.wasSet = new boolean[14];
      this.maxScores = new short[32];
      // reset writes into the arrays, so it must come after they are allocated.
      this.reset();
   }

   public final void reset() {
      this.cellMask = 0;
      this.seenMask = 0;
      this.stage = 1;
      this.ready = false;
      this.dirty = false;
      this.percent = 0;
      this.sum = 0;
      this.finished = false;
      this.full = false;
      this.active = false;

      int index;
      // Every bestScores slot goes back to -1, the unset marker that countFilled and recordChoice
      // test for.
      for(index = 0; index < 14; ++index) {
         this.wasSet[index] = false;
         this.bestScores[index] = -1;
      }

      for(index = 0; index < 32; ++index) {
         this.bestValues[index] = 0;
         this.maxScores[index] = 0;
      }

      // true also wipes all 32 cellFlags.
      this.clearFlags(true);
   }

   public final void init(byte level, int count) {
      this.level = level;
      this.count = count;
      this.cursor = 0;
      // false clears only needsRefresh, so cellFlags survive from round to round.
      this.clearFlags(false);
      this.choices = null;
      this.cellIds = null;
      this.scores = null;
      this.scores = new int[count];
      this.cellIds = new int[count];
      this.choices = new int[count];
      this.marked = null;
      this.marked = new boolean[count];

      // -1 means no choice yet; evaluate counts it as neither 0 nor 1.
      for(int index = 0; index < this.count; ++index) {
         this.marked[index] = false;
         this.choices[index] = -1;
      }

      // Level 0 targets the current phase; other levels take GameScreen.randomRange with bounds 0
      // and 7.
      if (level == 0) {
         this.target = this.phase;
      } else {
         this.target = GameScreen.randomRange((short)0, (short)7);
      }

   }

   public final void finish() {
      this.improved = false;
      if (this.level == 0) {
         // Only the first finish of a cell updates masks, stage and percent; phase 2 mode 1 sets
         // bit 9.
         if (!this.hasCell(this.phase, this.mode)) {
            this.cellMask |= 1 << this.phase * 4 + this.mode;
            if (this.countCells(this.phase) == this.history[this.phase]) {
               this.seenMask |= 1 << this.phase;
            }

            byte currentPhase = this.phase;
            boolean advance = false;
            int index;
            int points;
            // Stage 7 advances when exactly 7 of the 8 phase bits are set; stage 8 never advances;
            // other stages advance when finishing phase stage-1 with 1 cell (phases 0 to 2) or 2
            // cells (phase 3 on).
            if (this.stage == 7) {
               points = 0;

               for(index = 0; index < 8; ++index) {
                  if (this.hasFlag((byte)index)) {
                     ++points;
                  }
               }

               if (points == 7) {
                  advance = true;
               }
            } else if (this.stage != 8 && currentPhase == this.stage - 1) {
               if (currentPhase < 3) {
                  if (this.countCells(currentPhase) == 1) {
                     advance = true;
                  }
               } else if (this.countCells(currentPhase) == 2) {
                  advance = true;
               }
            }

            if (advance) {
               ++this.stage;
               this.dirty = true;
            }

            points = 0;

            // Phase 7 mode 0 finished gives the full total; otherwise each finished cell in phases
            // 0 to 6 scores 3. With 10 cells and total 84: 30*100/84 = 35 percent.
            for(index = 7; index >= 0; --index) {
               if ((byte)index == 7) {
                  if (this.hasCell((byte)index, (byte)0)) {
                     points = this.total;
                     break;
                  }
               } else {
                  points += this.countCells((byte)index) * 3;
               }
            }

            this.percent = (byte)(points * 100 / this.total);
         }

         boolean lastPhase = false;
         if (this.phase == 7) {
            lastPhase = true;
         }

         // Phase 7 is never rated.
         if (!lastPhase) {
            byte rating = this.evaluate();
            // A tie refreshes maxScores and clears the flag unless needsRefresh is set.
            if (rating == this.cellValue(this.phase, this.mode)) {
               this.updateBest();
               if (!this.needsRefresh) {
                  this.setCell(this.phase, this.mode, false);
               }
            }

            // A better rating is stored, the flag takes needsRefresh and improved reports it.
            if (rating > this.cellValue(this.phase, this.mode)) {
               this.setCell(this.phase, this.mode, this.needsRefresh);
               this.updateBest();
               this.improved = true;
               this.bestValues[this.phase * 4 + this.mode] = rating;
            }
         }

         this.ready = true;
      }

      // cursor is rewound whatever the level.
      this.cursor = 0;
   }

   public final void recordChoice(int choice) {
      if (this.level == 0) {
         // Level 0 keeps the highest score per id; the first score for an id (slot still -1) also
         // sets bit id in stateFlags. cursor must be below count.
         int id = this.cellIds[this.cursor];
         int score = this.scores[this.cursor];
         if (score > this.bestScores[id]) {
            if (this.bestScores[id] == -1) {
               PlayField.registry.current.gameState.stateFlags.setBit(id, true);
            }

            this.bestScores[id] = score;
         }
      }

      // Choices fill slots in order; the next call writes the next slot.
      this.choices[this.cursor] = choice;
      ++this.cursor;
   }

   public final boolean hasFlag(byte phase) {
      return (this.seenMask & 1 << phase) != 0;
   }

   public final boolean hasCell(byte phase, byte mode) {
      return (this.cellMask & 1 << phase * 4 + mode) != 0;
   }

   public final byte cellValue(byte phase, byte mode) {
      return this.bestValues[phase * 4 + mode];
   }

   public final int countFilled() {
      int filled = 0;

      // Result runs from 0 to 14.
      for(int index = 0; index < 14; ++index) {
         if (this.bestScores[index] != -1) {
            ++filled;
         }
      }

      return filled;
   }

   /**
    * needsRefresh is always cleared; only with clearCells true are all 32 cellFlags wiped.
    */
   private void clearFlags(boolean clearCells) {
      this.needsRefresh = false;
      if (clearCells) {
         for(int row = 0; row < 8; ++row) {
            for(int column = 0; column < 4; ++column) {
               int phase = (byte)row;
               int mode = (byte)column;
               this.cellFlags[phase * 4 + mode] = false;
            }
         }
      }

   }

   private void setCell(byte phase, byte mode, boolean value) {
      this.cellFlags[phase * 4 + mode] = value;
   }

   /**
    * Counts marked entries of the round and raises the current cell's maxScores if higher.
    */
   private void updateBest() {
      short markedCount = 0;

      for(int index = 0; index < this.count; ++index) {
         if (this.marked[index]) {
            ++markedCount;
         }
      }

      int cell = this.phase * 4 + this.mode;
      if (markedCount > this.maxScores[cell]) {
         this.maxScores[cell] = markedCount;
      }

   }

   /**
    * Rates the first three choices (count must be at least 3): three 0s give 5; three 1s or a 2/1
    * mix of 0s and 1s give 4; two of one value or one of each give 3; else 2. Choices {0, 1, -1}
    * give 3.
    */
   public final byte evaluate() {
      int zeros = 0;
      int ones = 0;

      int rating;
      for(int index = 0; index < 3; ++index) {
         if (this.choices[index] == 0) {
            ++zeros;
         } else if (this.choices[index] == 1) {
            ++ones;
         }
      }

      rating = 2;
      if (zeros == 3) {
         rating = 5;
      } else if (zeros == 2 && ones == 1 || zeros == 1 && ones == 2 || ones == 3) {
         rating = 4;
      } else if (zeros == 2 || ones == 2 || zeros == 1 && ones == 1) {
         rating = 3;
      }

      return (byte)rating;
   }

   /**
    * Result runs from 0 to 4.
    */
   private int countCells(byte phase) {
      int cells = 0;

      for(int mode = 0; mode < 4; ++mode) {
         if (this.hasCell(phase, (byte)mode)) {
            ++cells;
         }
      }

      return cells;
   }
}
