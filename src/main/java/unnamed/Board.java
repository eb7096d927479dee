/*
 * Keeps a score grid of 13 frames with three cells each, or a single GameObject part, chosen by
 * kind. Kinds 0 and 1 use the part, which setup builds, and the other kinds use cells. The
 * one-argument constructor builds the cells and the five-argument one builds the part. Rolls go in
 * through setValue at (row, column), and advance moves to the next row and runs updateScore, which
 * totals each frame it can from cursor onward. save and load handle the same fields in the same
 * order, with the layout picked by the board's kind.
 */
package unnamed;

public final class Board {
   public boolean done;
   public boolean active;
   public int prevRow;
   public int prevColumn;
   public int row;
   public int column;
   /**
    * The first frame whose total is not yet written; updateScore moves it on by one frame for each
    * total.
    */
   public int cursor;
   public int score;
   public int phase;
   /**
    * Holds 39 cells, indexed frame * 3 + slot, where -1 means empty; a frame's total goes in the
    * cell given by columnIndex, and under kind 2 index 31 is the bit mask read by isBest.
    */
   public int[] cells;
   public GameObject[] parts;
   public int tick;
   public byte kind;

   public Board(int kind) {
      super();
      this.kind = (byte)kind;
      switch(kind) {
      default:
         this.initCells();
         break;
      case 2:
         this.initCells();
         // Starts the isBest mask at zero; left at -1 it would have every bit set, and isBest
         // would return true for every roll.
         this.cells[31] = 0;
      }

   }

   private void initCells() {
      this.cells = new int[39];
      this.phase = 0;

      for(int index = 0; index < 39; ++index) {
         this.cells[index] = -1;
      }

   }

   public final int cellAt(int frame, int slot) {
      return this.cells[frame * 3 + slot];
   }

   /**
    * Moves to slot 0 of the next row and keeps the old position in prevRow and prevColumn, then
    * tries to total pending frames with the new roll counted.
    */
   public final void advance() {
      this.prevRow = this.row++;
      this.prevColumn = this.column;
      this.column = 0;
      this.updateScore();
   }

   public final void setValue(int value) {
      this.cells[this.row * 3 + this.column] = value;
   }

   /**
    * Turns a stored code into a score: 12 scores 0, 10 scores 10, 11 scores what slot - 1 left of
    * ten, and any other value counts as is, so an empty -1 stays -1 for callers to test. For
    * example, slot 0 holds 4 and slot 1 holds 11, so slot 1 scores 10 - 4 = 6.
    */
   public final int scoreAt(int frame, int slot) {
      int value = this.cellAt(frame, slot);
      if (value == 12) {
         return 0;
      } else if (value == 10) {
         return 10;
      } else if (value == 11) {
         // a spare counts whatever the previous roll left standing
         return 10 - this.scoreAt(frame, slot - 1);
      } else {
         return value;
      }
   }

   /**
    * The length comes from settings.selection and the mode is 0 when settings.option is set, else
    * 1; a non-null lengths or modes replaces either with its first element.
    */
   private void setup(int initialScore, int[] lengths, int[] values, int[] modes) {
      this.parts = new GameObject[1];
      this.active = true;
      this.score = initialScore;
      // On the newly made array every slot is null, so nothing is cleared here.
      this.releaseParts();
      int length = GameObject.app.canvas.settings.selection;
      if (lengths != null) {
         length = lengths[0];
      }

      int mode;
      if (GameObject.app.canvas.settings.option) {
         mode = 0;
      } else {
         mode = 1;
      }

      if (modes != null) {
         mode = modes[0];
      }

      this.parts[0] = new GameObject(length, mode, this.score, 38);
   }

   /**
    * Sets phase 3, or phase 4 on each third tick (3, 6, 9 and so on).
    */
   public final void tick() {
      ++this.tick;
      this.phase = 3;
      if (this.tick % 3 == 0) {
         this.phase = 4;
      }

   }

   public final void updateScore() {
      int first = this.cellAt(this.cursor, 0);
      int second = this.cellAt(this.cursor, 1);
      int firstScore = this.scoreAt(this.cursor, 0);
      int secondScore = this.scoreAt(this.cursor, 1);
      int frameScore = -1;
      boolean chain = false;
      // A bonus frame scores 10 plus later rolls: its first roll is 10 or its second is coded 11.
      boolean bonus = first == 10 || second == 11;
      // Frame 9 keeps its own bonus roll in slot 2, so it is totalled from its own slots once slot
      // 1 is filled (no bonus) or slot 2 is filled (bonus).
      if (this.cursor == 9 && (!bonus && second != -1 || bonus && this.scoreAt(this.cursor, 2) != -1)) {
         frameScore = firstScore + secondScore;
         if (bonus) {
            frameScore += this.scoreAt(this.cursor, 2);
         }
      } else if (bonus) {
         int extra;
         if (first == 10) {
            int current = this.cursor;
            int next = this.scoreAt(current + 1, 0);
            int after;
            // After a 10 in frame 3 and a 10 in frame 4, the second bonus roll is frame 5 slot 0;
            // if that is 7, extra is 17 and the frame total is 27. From frame 8 on, frame 9 holds
            // the next rolls itself, so its slot 1 is read.
            if (next == 10 && current < 8) {
               after = this.scoreAt(current + 2, 0);
            } else {
               after = this.scoreAt(current + 1, 1);
            }

            // If either bonus roll is still -1, the frame stays open until a later call.
            if (next != -1 && after != -1) {
               extra = next + after;
            } else {
               extra = -1;
            }
         } else {
            extra = this.scoreAt(this.cursor + 1, 0);
         }

         if (extra >= 0) {
            frameScore = 10 + extra;
            // Frames after a bonus frame may have waited on it, so chain lets the recursive call
            // total them in this same pass.
            chain = true;
         }
      } else if (second != -1) {
         frameScore = firstScore + secondScore;
      }

      if (frameScore >= 0) {
         int current = this.cursor;
         this.score += frameScore;
         if (this.score > 99999) {
            this.score = 99999;
         }

         // The running score, not the frame's own score, goes into the total cell.
         this.cells[this.columnIndex(current)] = this.score;
         ++this.cursor;
         if (chain) {
            this.updateScore();
         }
      }

   }

   /**
    * Reads the first part, so parts must be set, as setup or a kind 0 or 1 load does.
    */
   public final short getPartCode() {
      return this.parts[0].lastValue;
   }

   /**
    * Keys that GameObject.isSplit rejects give phase 5. For split keys, 447 gives 9, 443 and 445
    * give 7, 383 and 703 give 8, and any other gives 6.
    */
   public final void setKey(short key) {
      this.phase = 5;
      if (GameObject.isSplit(key)) {
         if (key == 447) {
            this.phase = 9;
         } else if (key != 443 && key != 445) {
            if (key != 383 && key != 703) {
               this.phase = 6;
            } else {
               this.phase = 8;
            }
         } else {
            this.phase = 7;
         }

      }
   }

   /**
    * Clears and drops the one part; null slots are skipped, so a second call does nothing.
    */
   public final void releaseParts() {
      for(int index = 0; index < 1; ++index) {
         if (this.parts[index] != null) {
            this.parts[index].clearState();
            this.parts[index] = null;
         }
      }

   }

   /**
    * Leaves cells null, so the cell methods and the cell layout of save and load need the other
    * constructor.
    */
   public Board(int initialScore, int[] lengths, int[] values, int[] modes, int kind) {
      super();
      this.kind = (byte)kind;
      this.setup(initialScore, lengths, values, modes);
   }

   public final boolean isSimple() {
      return this.kind == 1;
   }

   // a session with its player: a game is running or paused
   public final boolean isComplete() {
      return this.active && this.parts != null && this.parts[0] != null;
   }

   /**
    * Any change to the order or width of these fields must be matched in load.
    */
   public final void save(GameObject out) {
      if (this.kind != 0 && this.kind != 1) {
         for(int frame = 0; frame < 13; ++frame) {
            int base = frame * 3;
            // Under kind 2, frame 9's running total sits in index 30, slot 0 of frame 10, so that
            // slot needs an int.
            if (10 == frame) {
               out.writeInt(this.cells[base + 0]);
               // the best-roll mask (cells[31], isBest) takes two bits a frame, more than a byte holds
               out.writeInt(this.cells[base + 1]);
            } else {
               // Roll codes from -1 to 12 fit in a byte; slot 2 holds running totals up to 99999,
               // so it is written as an int.
               out.writeByte((byte)this.cells[base + 0]);
               out.writeByte((byte)this.cells[base + 1]);
            }

            out.writeInt(this.cells[base + 2]);
         }

         out.writeInt(this.score);
         out.writeShort((short)this.row);
         out.writeShort((short)this.prevRow);
         out.writeByte((byte)this.column);
         out.writeByte((byte)this.prevColumn);
         out.writeShort((short)this.cursor);
         out.writeByte((byte)(this.active ? 1 : 0));
         out.writeByte((byte)this.tick);
      } else {
         out.writeByte((byte)this.score);

         for(int index = 0; index < 1; ++index) {
            this.parts[index].writeState(out);
         }

         out.writeByte((byte)(this.done ? 1 : 0));
         out.writeByte((byte)(this.active ? 1 : 0));
      }

   }

   /**
    * The cell branch needs cells and the part branch needs the parts array, so the board must come
    * from the constructor that matches its kind.
    */
   public final void load(GameObject in) {
      if (this.kind != 0 && this.kind != 1) {
         for(int frame = 0; frame < 13; ++frame) {
            int base = frame * 3;
            if (10 == frame) {
               this.cells[base + 0] = in.readInt();
               this.cells[base + 1] = in.readInt();
            } else {
               this.cells[base + 0] = in.readByte();
               this.cells[base + 1] = in.readByte();
            }

            this.cells[base + 2] = in.readInt();
         }

         this.score = in.readInt();
         this.row = in.readShort();
         this.prevRow = in.readShort();
         this.column = in.readByte();
         this.prevColumn = in.readByte();
         this.cursor = in.readShort();
         this.active = in.readByte() != 0;
         this.tick = in.readByte();
      } else {
         // Drops the current part before a new one is read, which is given the loaded score.
         this.releaseParts();
         this.score = in.readByte();

         for(int index = 0; index < 1; ++index) {
            GameObject part = new GameObject(38);
            part.readFrom(in, this.score);
            this.parts[index] = part;
         }

         this.done = in.readByte() != 0;
         this.active = in.readByte() != 0;
      }

   }

   /**
    * Tests bit frame * 2 + slot of the mask in cells[31]; for example, frame 9 slot 1 is bit 19.
    * The shift binds before the &.
    */
   public final boolean isBest(int frame, int slot) {
      if (this.kind != 2) {
         return false;
      } else {
         return (1 << frame * 2 + slot & this.cells[31]) != 0;
      }
   }

   /**
    * Under kind 2, frame 9 maps to 30, slot 0 of frame 10, which leaves its slot 2 bonus roll in
    * place. Every other case uses slot 2, so frame 4 gives 14.
    */
   public final int columnIndex(int frame) {
      byte offset;
      label18: {
         switch(this.kind) {
         case 2:
            offset = 2;
            if (frame == 9) {
               offset = 3;
               break label18;
            }
            break;
         default:
            offset = 2;
         }

         return frame * 3 + offset;
      }

      return offset + frame * 3;
   }
}
