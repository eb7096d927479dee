/*
 * Drives one canvas node whose behaviour is chosen by the phase byte given to the constructor.
 * Phase 0 is a title container, phase 1 a multi-tap text field, and phases 2 and 3 a view whose
 * state follows a title bar; phase 3 also projects points and paints strips bent by a steering
 * factor. Any other phase is the top-level controller: it checks saved records, picks a language
 * and turns menu modes into new GameScene instances. handleEvent, processEvent, update, paint and
 * read each switch on phase, so many fields mean different things per phase. getState returns mode
 * while paused and lastKey otherwise.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Controller
{
  /**
   * Phase 3 only: four shorts per mark label; paintAll draws at x from entry 0 and y from entry 1,
   * bending by the row at entry 1 plus entry 3.
   */
  public short[][] tiles;
  /**
   * Phase 1: caret blink timer in milliseconds, reloaded to 800. Top-level phase: the startup step
   * that update switches on (0 waiting, 1 loading, 2 fresh start, 3 idle).
   */
  public int countdown;
  public Controller mainView;
  public SceneNode layers;
  public GameObject settings;
  /**
   * State slot read by getState while paused; the top-level phase also uses it for the language
   * choice, 0 meaning not chosen yet and 1 meaning detect from the locale.
   */
  public byte mode;
  /**
   * Phase 1: index into glyphs of the letter being shown. Phase 3: a 16.16 steering factor set by
   * setGas, where 65536 is 1.0.
   */
  public int cursor;
  public boolean playing;
  public GameObject[] buttons;
  public GameObject cheat;
  public Label[] markLabels;
  public Controller overlay;
  /**
   * Phase 1: slot of the key last pressed. Title phase: the menu key currently selected, 0 for
   * none.
   */
  public int level;
  public Label activeBoard;
  public byte language;
  public Vector3 direction;
  public byte phase;
  public short maxChars;
  public Sequence[] gauges;
  public GameObject titleBar;
  public Controller altView;
  /**
   * Phase 1: caret index into input, moved by advance.
   */
  public int score;
  public boolean paused;
  public byte lastKey;
  public SceneNode[] groups;
  public Node root;
  public GameObject race;
  public boolean loaded;
  public byte current;
  public Label[] reversedBarLabels;
  /**
   * Phase 3 only: for each strip, entry 0 is its x offset and entry 1 its first screen row.
   */
  public short[][] hints;
  public Label[] barLabels;
  /**
   * Title phase: key to id map filled by setSlot, where a 0 entry means the key is its own id.
   * Phase 3: x and y of mainView.
   */
  public short[] table;
  public short[][] offsets;
  public Label[] digitLabels;
  public GameCanvas raceLayer;
  public ObjectReader resources;
  public boolean firstRun;
  public Text glyphs;
  public boolean active;
  /**
   * Phase 1: milliseconds left before a multi-tap letter is committed, -1 right after a forced
   * commit. setMode treats a non-zero value as a pending mode.
   */
  public int delay;
  /**
   * Phase 1: start index in glyphs of each key slot, slot n's letters ending where slot n + 1
   * begins. Phase 3: five values per row read by project.
   */
  public int[] positions;
  public Label[] barValues;
  public GameObject records;
  public GameObject saved;
  public Text input;
  public Vector3 origin;
  public Sequence audio;
  public Node[] views;
  public GameScene topScene;
  public Controller background;
	public Controller panel;
	public Controller hud;
	public byte stackMode;
	public String playerName;
	public boolean gameInProgress;
	public int gameState;

  /**
   * Registers this as the app canvas, makes it the focus root, takes its bounds from the start
   * data, and maps keys 20 and 25 to id 5 and keys 26 and 27 to id 6 for selectMenu.
   */
  private void initTitle()
  {
    table = new short[28];
    mode = 0;
    language = 0;
    level = 0;
    loaded = true;
    lastKey = 0;
    layers = new SceneNode(3);
    GameObject.app.canvas = this;
    root = this;
    short[] bounds = GameObject.startData.bounds;
    setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
    setSlot(20, 5);
    setSlot(25, 5);
    setSlot(27, 6);
    setSlot(26, 6);
  }

  /**
   * Starts at lastKey 7 and mode 8, so getState reports 7 until paused and 8 while paused.
   */
  private void initGame()
  {
    gauges = new Sequence[2];
    buttons = new GameObject[10];
    lastKey = 7;
    mode = 8;
    origin = new Vector3();
    direction = new Vector3();
  }

  /**
   * Starts a new letter on key slot letter: a letter still waiting on its multi-tap timer is
   * committed first, then the key's first glyph is inserted at the caret. Nothing happens once
   * input holds maxChars bytes or when the slot has no glyphs.
   */
  private void jumpTo(int letter)
  {
    if(GameObject.lengthOf(input.bytes) < maxChars)
    {
      // A pending letter is accepted by stepping the caret past it before the new one goes in.
      if(delay > 0)
      {
        delay = -1;
        advance(1);
      }
      level = letter;
      cursor = positions[level];
      // Empty slot: with the table from initLetters, slot 17 starts and ends at 37, so it inserts
      // nothing.
      if(cursor == positions[level + 1])
        return;
      byte ch = currentChar();
      input.insert(score, ch);
      updateCursor();
      // keys with several letters wait for a repeated press before committing
      boolean multiple;
      // In digit mode a key gives one character, so it commits at once.
      if(paused)
        multiple = false;
      else if(positions[level] != positions[level + 1] - 1)
        multiple = true;
      else
        multiple = false;
      // A waiting letter keeps the caret before it, so the next press of the same key replaces it;
      // a committed one moves the caret past it.
      if(multiple)
      {
        delay = 800;
        advance(0);
      }
      else
      {
        advance(1);
      }
      dispatchEvent(this, -112, 1);
    }
  }

  /**
   * Clears the reader's current id and closes scenes with dispatchMenu(7) until none is on top;
   * the loop ends only once dispatchMenu leaves topScene null. A garbage collection is then
   * requested.
   */
  private void flushPending()
  {
    resources.currentId = -1;
    while(topScene != null)
      GameObject.dispatchMenu(7);
    System.gc();
  }

  /**
   * Stops gauge index (0 or 1) and calls tickUnits on it, leaving its listener in place, unlike
   * restart.
   */
  public final void resetGauge(byte index)
  {
    Sequence gauge = gauges[index];
    gauge.halt();
    gauge.tickUnits();
  }

  /**
   * Forwards an event to the focus root of the app canvas only while playing is set; commitSave
   * clears playing during a write, so notifications in that window are dropped.
   */
  public final void notifyRoot(int event, int value)
  {
    if(playing)
    {
      Node target = GameObject.app.canvas.root;
      target.dispatchEvent(target, event, value);
    }
  }

  /**
   * Returns the byte to insert. In digit mode it is the ASCII digit of the slot, slot 7 giving 48
   * ('0') and slot 16 giving 57 ('9'); otherwise it is glyphs at cursor, moved to upper case while
   * playing is set.
   */
  private byte currentChar()
  {
    if(paused)
      return (byte)(48 + (level - 7));
    byte ch = glyphs.bytes[cursor];
    byte result = ch;
    if(playing)
    {
      // A lower-case byte such as 'c' (99) moves down 32 to 'C' (67).
      int offset = ch - 97;
      if(offset >= 0 && offset <= 26)
        result = (byte)(65 + offset);
    }
    return result;
  }

  /**
   * Makes node's focus node the new root and passes the old and new roots with their depth
   * difference to GameObject.moveFocus. Depth counts the node and every parent, so a new root at
   * depth 3 replacing an old one at depth 1 passes 2. The old root must be non-null, since its
   * parent is read without a check.
   */
  public final void replaceRoot(Node node)
  {
    Node clone = node.focusNode();
    Node previous = root;
    root = clone;
    Node walker = clone;
    int newDepth = 0;
    do
    {
      newDepth++;
      walker = walker.parent;
    } while(walker != null);
    int depthOfNew = newDepth;
    Node oldWalker = previous;
    int oldDepth = 0;
    do
    {
      oldDepth++;
      oldWalker = oldWalker.parent;
    } while(oldWalker != null);
    GameObject.moveFocus(previous, clone, depthOfNew - oldDepth);
  }

  /**
   * Returns to state 7 and unpauses; without force it does nothing when lastKey is already 7.
   * updateVisibility then reapplies the title-bar threshold, which acts only on states 8 and 9.
   */
  private void enterState(boolean force)
  {
    if(force || lastKey != 7)
    {
      paused = false;
      setView((byte)7);
      updateVisibility();
    }
  }

  /**
   * Deletes the first occurrence of ch from glyphs and closes the gap in positions: each slot
   * starting after the removed index moves down by one. Removing '@' (index 1) leaves slot 8 at 1,
   * now holding only '1', and slot 9 moves from 3 to 2. A byte not present changes nothing.
   * positions must have at least 20 entries, as in phase 1.
   */
  public final void removeGlyph(byte ch)
  {
    Text blob = glyphs;
    int length = GameObject.lengthOf(blob.bytes);
    int index = 0;
    while(true)
    {
      if(index >= length)
      {
        index = -1;
        break;
      }
      if(blob.bytes[index] == ch)
        break;
      index++;
    }
    int removed = index;
    if(index >= 0)
    {
      glyphs.remove(index);
      for(int i = 0; i < 20; i++)
      {
        if(positions[i] > removed)
          positions[i]--;
      }
    }
  }

  /**
   * Maps a world point to screen x and y in 16.16 fixed point. Outside state 9, abs(y) picks a
   * depth row two units deep and the position within it, z picks one of three horizontal bands,
   * and the point is interpolated between that row's band edges and the next row's. State 9 uses a
   * plain linear map instead.
   */
  public final short[] project(Vector3 point)
  {
    short[] result = new short[2];
    short y;
    short x;
    if(getState() != 9)
    {
      short[] startA = new short[2];
      short[] endA = new short[2];
      short[] startB = new short[2];
      short[] endB = new short[2];
      int depth = point.y;
      if(depth < 0)
        depth = -depth;
      // row is the integer part of abs(y)/2: y = 3.0 (196608) gives 98304, which shifts to row 1,
      // so base is 5.
      int row = (int)(((long)depth << 16) / 131072) >> 16 << 16 >> 16;
      // Each row uses five entries: entry base is passed as the row's y and entries base + 1 to
      // base + 4 are x values at the band edges; the next row starts at base + 5.
      int base = row * 5;
      int fraction;
      // z below 0 uses edges 1 and 2 with fraction (14811 + z)/14811, so z = -14811 lands on edge
      // 1 and z = 0 on edge 2.
      if(point.z < 0)
      {
        GameObject.copyInto(GameObject.locate((short)positions[base + 1], (short)positions[base]), startA);
        GameObject.copyInto(GameObject.locate((short)positions[base + 2], (short)positions[base]), endA);
        GameObject.copyInto(GameObject.locate((short)positions[base + 5 + 1], (short)positions[base + 5]), startB);
        GameObject.copyInto(GameObject.locate((short)positions[base + 5 + 2], (short)positions[base + 5]), endB);
        fraction = (int)(((long)(14811 + point.z) << 16) / 14811);
      }
      else if(point.z > 69075)
      {
        GameObject.copyInto(GameObject.locate((short)positions[base + 3], (short)positions[base]), startA);
        GameObject.copyInto(GameObject.locate((short)positions[base + 4], (short)positions[base]), endA);
        GameObject.copyInto(GameObject.locate((short)positions[base + 5 + 3], (short)positions[base + 5]), startB);
        GameObject.copyInto(GameObject.locate((short)positions[base + 5 + 4], (short)positions[base + 5]), endB);
        fraction = (int)(((long)(point.z - 69075) << 16) / 14811);
      }
      else
      {
        // The middle band spans 0 to 69075: z = 34537 gives fraction 32767, about half-way between
        // edges 2 and 3.
        GameObject.copyInto(GameObject.locate((short)positions[base + 2], (short)positions[base]), startA);
        GameObject.copyInto(GameObject.locate((short)positions[base + 3], (short)positions[base]), endA);
        GameObject.copyInto(GameObject.locate((short)positions[base + 5 + 2], (short)positions[base + 5]), startB);
        GameObject.copyInto(GameObject.locate((short)positions[base + 5 + 3], (short)positions[base + 5]), endB);
        fraction = (int)(((long)point.z << 16) / 69075);
      }
      int rowStart = 2 * row;
      int depth2 = point.y;
      if(depth2 < 0)
        depth2 = -depth2;
      // rowFraction is the 16.16 position inside the row: y = 3.0 gives (3.0 - 2.0)/2, which is
      // 32768, half-way to the next row.
      int rowFraction = (int)(((long)(depth2 - (rowStart << 16)) << 16) / 131072);
      int right = endA[0] - (rowFraction * (endA[0] - endB[0]) >> 16);
      // y interpolates from this row's y toward the next row's and adds 61; x interpolates between
      // the left and right edges at that depth by the band fraction, then adds the shift for that
      // screen row minus 78.
      y = (short)(rowFraction * (startB[1] - startA[1]) + (startA[1] + 61 << 16) >> 16);
      int left = startA[0] - (rowFraction * (startA[0] - startB[0]) >> 16);
      x = (short)(fraction * (right - left) + (left + computeOffset(y) - 78 << 16) >> 16);
    }
    else
    {
      // State 9 ignores the rows: z scales by 149/83886 from x 27, and the shifted -y scales by
      // 114/63929 upward from y 153.
      int offset = -point.y - 1191085;
      x = (short)(27 + ((int)(((long)(point.z * 149) << 16) / 83886) >> 16));
      y = (short)(153 - ((int)(((long)(offset * 114) << 16) / 63929) >> 16));
    }
    GameObject.copyInto(GameObject.locate(x, y), result);
    return result;
  }

  /**
   * Selects or releases menu key level, dispatching the id from table, or level itself when the
   * entry is 0. With flag set the call only releases: the same key clears the selection with event
   * -122, and while another key is held and loaded is set, that key is released instead. With flag
   * clear, a held key is released first and, if loaded is clear, the call repeats to select level;
   * with nothing held, level is selected with events -121 then -120.
   */
  public final void selectMenu(int level, boolean flag)
  {
    int id = level;
    if(table[level] != 0)
      id = table[level];
    int prev = this.level;
    Node root = this.root;
    if(flag)
    {
      if(prev == level)
      {
        this.level = 0;
        root.dispatchEvent(root, -122, id);
        return;
      }
      if(prev != 0 && loaded)
      {
        selectMenu(prev, true);
        return;
      }
    }
    else if(prev != 0)
    {
      selectMenu(prev, true);
      if(!loaded)
      {
        selectMenu(level, false);
        return;
      }
    }
    else
    {
      this.level = level;
      cursor = Integer.MAX_VALUE;
      root.dispatchEvent(root, -121, id);
      // The local root holds the root seen before the -121 dispatch, so -120 goes out only if
      // handling -121 left the focus root unchanged.
      if(this.root == root)
        root.dispatchEvent(root, -120, id);
    }
  }

  public final void openMainMenu()
  {
    setMode(64);
  }

  /**
   * Maps key to id in table and clears the selected level; table must be longer than key, 28
   * entries in the title phase.
   */
  private void setSlot(int key, int id)
  {
    level = 0;
    table[key] = (short)id;
  }

  /**
   * For each of the ten indices, a bit reported by Engine.testBit hides the value label, reversed
   * label and button label of that index, and a clear bit shows them. It returns true in every
   * case, which handleSpriteEvent passes on as handled.
   */
  public final boolean showPins(short mask)
  {
    for(int i = 0; i < 10; i++)
    {
      boolean visible = true;
      if(Engine.testBit(mask, i))
        visible = false;
      barValues[i].setVisible(visible);
      reversedBarLabels[i].setVisible(visible);
      buttons[i].label.setVisible(visible);
    }
    return true;
  }

  /**
   * Phase-1 input. Event -128 turns focus on (value 1) or off: the caret moves to the end of
   * input, is shown only when focused, and on focus the app canvas's root becomes this node.
   * Events -122 to -120 are taken for key values 6 to 18, 26 and 27, others go to the parent. Only
   * -122 edits: 6 deletes before the caret, 17 flips playing (the upper-case switch) unless loaded
   * is set, and other keys insert or cycle letters.
   */
  private boolean handleInputEvent(Node source, int event, int value)
  {
    if(event == -128)
    {
      boolean on;
      if(value == 1)
        on = true;
      else
        on = false;
      if(on != active)
      {
        active = on;
        delay = 0;
        score = GameObject.lengthOf(input.bytes);
        advance(0);
        if(root != null)
        {
          countdown = 800;
          root.setVisible(on);
        }
        if(active)
        {
          GameObject.app.canvas.replaceRoot(this);
          activate();
        }
        else
        {
          deactivate();
        }
      }
      return true;
    }
    if(event >= -122 && event <= -120)
    {
      boolean handled;
      if(value >= 6 && value < 19)
        handled = true;
      else if(value != 27 && value != 26)
        handled = false;
      else
        handled = true;
      if(!handled)
        return super.handleEvent(source, event, value);
      // Key 6 on empty input commits any waiting letter and reports the event unhandled.
      if(value == 6 && GameObject.lengthOf(input.bytes) == 0)
      {
        if(delay > 0)
        {
          delay = -1;
          advance(1);
        }
        return false;
      }
      if(event == -122)
      {
        switch(value)
        {
          case 6:
            if(delay > 0)
            {
              delay = -1;
              advance(1);
            }
            if(score > 0)
            {
              // Deletes the byte before the caret and steps the caret back; with the caret at 0
              // nothing is deleted.
              input.remove(score - 1);
              updateCursor();
              advance(-1);
              dispatchEvent(this, -112, 0);
            }
            break;
          case 17:
          {
            if(delay > 0)
            {
              delay = -1;
              advance(1);
            }
            boolean toggled;
            if(!playing)
              toggled = true;
            else
              toggled = false;
            if(!loaded)
              playing = toggled;
            break;
          }
          default:
            // In digit mode only slots 7 to 16 count; other keys are swallowed.
            if(paused && (value < 7 || value > 16))
              return true;
            if(delay > 0)
            {
              if(value != level)
              {
                jumpTo(value);
                break;
              }
              // same key again: cycle to the next letter on it
              cursor++;
              // Each press restarts the 800 ms window, and past the key's last glyph cursor wraps
              // to its first: on slot 9 ("abc2", indices 3 to 6) presses give a, b, c, 2, then a
              // again.
              delay = 800;
              if(cursor == positions[level + 1])
                cursor = positions[level];
              // The waiting letter sits at the caret, so it is replaced in place and the caret
              // stays before it.
              input.remove(score);
              input.insert(score, currentChar());
              updateCursor();
              advance(0);
              dispatchEvent(this, -112, 2);
              break;
            }
            jumpTo(value);
            break;
        }
      }
      return true;
    }
    return super.handleEvent(source, event, value);
  }

  /**
   * Moves the caret index by step (0 only re-places it), shows the caret and restarts its blink,
   * then places the caret node. The caret's line and column are found, the width of the line up to
   * the column is measured with the board's font, the line's alignment shift is added and x is
   * capped at the board width; y is the line index times the line height.
   */
  public final void advance(int step)
  {
    score += step;
    boolean visible = active;
    if(root != null)
    {
      countdown = 800;
      root.setVisible(visible);
    }
    Label box = activeBoard;
    int caret = score;
    short[] cell;
    if(!box.wrapped)
    {
      cell = GameObject.locate((short)caret, (short)0);
    }
    else
    {
      short line;
      // For wrapped text the scan stops at the first line whose start is not below the caret,
      // falling back to the last line when it runs off the end.
      for(line = 0; line < box.lineCount && caret > box.lineStarts[line]; line++) {}
      if(line == box.lineCount)
        line--;
      cell = GameObject.locate((short)(caret - box.lineStarts[line]), line);
    }
    short[] pos = GameObject.resolve(cell);
    Label lineBox = activeBoard;
    short row = pos[1];
    Text lineText;
    if(!lineBox.wrapped)
      lineText = lineBox.text;
    else
      lineText = new Text(lineBox.text, lineBox.lineStarts[row], lineBox.lineStarts[row + 1] - lineBox.lineStarts[row]);
    Text copy = new Text(lineText);
    short lineWidth = (short)activeBoard.font.measure(copy, 0, GameObject.lengthOf(copy.bytes), false);
    int caretX = activeBoard.font.measure(copy, 0, pos[0], false);
    short shift = GameObject.align(activeBoard.alignment, activeBoard.width, lineWidth);
    Node caretNode = root;
    int x = caretX + shift;
    int limit;
    if(x < (limit = activeBoard.width))
      limit = x;
    caretNode.setPosition((short)limit, (short)(pos[1] * activeBoard.font.lineHeight()));
    attachNode(root, true);
  }

  /**
   * Switches between states 8 and 9 on the title bar's y against -1114112 (-17.0 in 16.16), only
   * while not active: below it, 8 becomes 9; at or above it, 9 becomes 8. The field written is the
   * one getState reads, mode when paused and lastKey otherwise.
   */
  private void updateVisibility()
  {
    byte state = getState();
    if(8 == state && !active && titleBar.position.y < -1114112)
    {
      if(paused)
        mode = 9;
      else
        lastKey = 9;
      refreshVisuals();
      return;
    }
    if(9 == state && !active && titleBar.position.y >= -1114112)
    {
      if(paused)
        mode = 8;
      else
        lastKey = 8;
      refreshVisuals();
    }
  }

  /**
   * Attaches or detaches the frame and label of resource 0, acting only once the reader reports
   * load state 6. Showing attaches the frame if it has another parent and sets the label's
   * visibility; hiding detaches the frame and hides the label. Returns true only when showing
   * succeeded, which startup step 0 waits for.
   */
  private boolean syncDialog(boolean show, boolean visible)
  {
    ObjectReader entry = resources.load(0, true);
    boolean found;
    if(entry.loadState == 6)
      found = true;
    else
      found = false;
    if(found)
    {
      Node frame = (Controller)entry.item(0);
      Node label = (Label)entry.item(1);
      if(show)
      {
        if(frame.parent != this)
        {
          frame.setParent(this);
          label.setVisible(visible);
        }
      }
      else
      {
        frame.setParent((Controller)null);
        label.setVisible(false);
      }
    }
    if(show && found)
      return true;
    return false;
  }

  public final byte getState()
  {
    if(paused)
      return mode;
    return lastKey;
  }

  /**
   * Acts only on a change. Turning on releases any held menu key. Turning off, outside phase 0,
   * lets a top scene of screen type 19 handle action 44 when the app canvas has stackMode 0; other
   * scenes are left alone.
   */
  public final void setActive(boolean on)
  {
    if(active != on)
    {
      active = on;
      if(on)
      {
        if(level != 0)
          selectMenu(level, true);
        return;
      }
      if(phase != 0)
      {
        GameScene scene = topScene;
        if(scene != null)
        {
          if(scene.screenType != 19)
            return;
          boolean hasState;
          if(GameObject.app.canvas.stackMode != 0)
            hasState = true;
          else
            hasState = false;
          if(!hasState)
            scene.handleAction(44);
        }
      }
    }
  }

  /**
   * Starts gauge index with this canvas as its listener under that index; on event 14 with value 0
   * or 1, handleSpriteEvent detaches the matching gauge and notifies the root.
   */
  public final void trigger(byte index)
  {
    gauges[index].setListener(this, index);
    gauges[index].tickUnits();
    gauges[index].start();
  }

  /**
   * Horizontal shift for a screen row in states 7, 2 and 8, 0 otherwise. From the 16.16 cursor
   * come a far value 155 * cursor - 78 and a near value 28 * cursor - 14; the result is -near for
   * rows up to 61 and moves linearly by (row - 61)/92 of the span toward -far at row 153. With
   * cursor 1.0: near 14, far 77, so row 61 gives -14 and row 153 gives -77.
   */
  public final int computeOffset(int row)
  {
    int offset = 0;
    if(7 == getState() || 2 == getState() || 8 == getState())
    {
      int far = (cursor * 155 >> 16) - 78;
      int near = (cursor * 28 >> 16) - 14;
      int span = far - near;
      int depth = row - 61;
      if(depth < 0)
        depth = 0;
      offset = ((int)(((long)(depth << 16) << 16) / 6029312) * -span >> 16) - near;
    }
    return offset;
  }

  /**
   * The parent processes every event first, then the result is overridden: the key events -122 to
   * -120 report unhandled, event 1 shows or hides pin labels by the mask in value, and event 14
   * reports handled, detaching gauge 0 or 1 when value names it.
   */
  private boolean handleSpriteEvent(Node source, int event, int value)
  {
    boolean handled = super.processEvent(source, event, value);
    switch(event)
    {
      case -122:
        handled = false;
        break;
      case -121:
        handled = false;
        break;
      case -120:
        handled = false;
        break;
      case 1:
        handled = showPins((short)value);
        break;
      case 14:
        // Gauge 0 notifies the root with event 11, gauge 1 with event 16.
        if(value == 0)
        {
          Sequence gauge = gauges[value];
          gauge.listener = null;
          gauge.resultCode = -1;
          GameObject.app.canvas.notifyRoot(11, 0);
        }
        else if(value == 1)
        {
          Sequence gauge = gauges[value];
          gauge.listener = null;
          gauge.resultCode = -1;
          GameObject.app.canvas.notifyRoot(16, 0);
        }
        handled = true;
        break;
      default:
        break;
    }
    return handled;
  }

  /**
   * On event -111 the save object is marked when saving is possible and written by commitSave; the
   * app canvas is then paused, telling its top scene with event -116 first if it was running, and
   * midlet.c() is called.
   */
  private boolean handleSystemEvent(Node source, int event, int value)
  {
    boolean handled = super.processEvent(source, event, value);
    if(event == -111)
    {
      GameObject store = saved;
      if(GameObject.canSave())
        store.marked = true;
      commitSave();
      GameCanvas canvas = GameObject.app.canvas;
      if(!canvas.paused)
      {
        Node scene = canvas.topScene;
        if(scene != null)
          scene.dispatchEvent(scene, -116, -1);
        canvas.paused = true;
      }
      GameObject.midlet.c();
    }
    return handled;
  }

  /**
   * Detaches both gauges' listeners, sets their result codes to -1 and halts them; no tickUnits
   * follows, unlike resetGauge.
   */
  public final void restart()
  {
    for(int i = 0; i < 2; i++)
    {
      Sequence gauge = gauges[i];
      gauge.listener = null;
      gauge.resultCode = -1;
      gauges[i].halt();
    }
  }

  /**
   * Fills the keypad table: slot 17 is empty, slot 18 is the space, and slot 19 marks the end at
   * 38. Key 2 (slot 9) spans indices 3 to 6, "abc2"; key 7 (slot 14) spans 23 to 27, "pqrs7".
   * Input is capped at 255 bytes.
   */
  private void initLetters()
  {
    maxChars = 255;
    glyphs.set(GameObject.encodeText("0@1abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9 "));
    // first glyph index of each key, keys 0 to 9 at slots 7 to 16
    positions[7] = 0;
    positions[8] = 1;
    positions[9] = 3;
    positions[10] = 7;
    positions[11] = 11;
    positions[12] = 15;
    positions[13] = 19;
    positions[14] = 23;
    positions[15] = 28;
    positions[16] = 32;
    positions[17] = 37;
    positions[18] = 37;
    positions[19] = 38;
  }

  /**
   * Creates the race, record and audio objects, stores the low 32 bits of the current time as the
   * app start time, and enables the shared object; run at startup step 1 before any record is
   * read.
   */
  private void initRecords()
  {
    resources.load(12, false);
    race = new GameObject(20);
    records = new GameObject(19);
    audio = new Sequence(5);
    int now = (int)System.currentTimeMillis();
    GameObject.app.startTime = now;
    GameObject shared = GameObject.getShared();
    if(!shared.enabled)
      shared.enabled = true;
  }

  /**
   * Copies input into the board. Unwrapped, the board is packed, and when it needs at least the
   * room left beside the caret node it is sized to the larger of its minimum width and that room
   * and attached. Wrapped, this canvas is resized to the board plus the caret width.
   */
  public final void updateCursor()
  {
    Text copy = new Text(input);
    activeBoard.setText(copy);
    if(!activeBoard.wrapped)
    {
      activeBoard.pack(false);
      short available = (short)(width - root.width);
      if(activeBoard.minSize[0] >= available || activeBoard.width > available)
      {
        Node box = activeBoard;
        short min = activeBoard.minSize[0];
        short size = available;
        if(min > available)
          size = min;
        box.setSize(size, activeBoard.height);
        attachNode(activeBoard, true);
        return;
      }
    }
    else
    {
      setSize((short)(activeBoard.width + root.width), activeBoard.height);
    }
  }

  /**
   * Routes a menu mode to its screen. Focus returns to this canvas, a non-zero delay overrides
   * nextMode and is cleared, and most modes build a GameScene (39 a ControlScreen) that is
   * parented here and posted as task 2. Modes 48, 58, 75, 78, 83, 84, 85, 86 and 87 may call
   * setMode again instead; the outer call then has no scene, so one scene is posted per request.
   */
  public final void setMode(int nextMode)
  {
    GameScene canvas = null;
    GameObject.app.canvas.replaceRoot(this);
    if(delay != 0)
    {
      nextMode = delay;
      delay = 0;
    }
    switch(nextMode)
    {
      case 1:
        GameObject.dispatchMenu(nextMode);
        break;
      case 27:
        canvas = new GameScene(false, 14);
        break;
      case 29:
        canvas = new GameScene(true, 14);
        break;
      case 30:
        canvas = new GameScene(14, 15, 25, 0, 24, 1, false, 0, 0, 0, 18);
        break;
      case 31:
        canvas = new GameScene(10, 11, 27, 5, 24, 1, true, 1, 25, 0, 18);
        break;
      case 33:
        canvas = new GameScene(10);
        break;
      case 34:
        // Closes every open scene before the new one is built, as modes 40 and 44 also do.
        flushPending();
        audio.unloadLevel(1);
        audio.paused = true;
		gameInProgress = true;
        canvas = new GameScene(29, 19);
        break;
      case 36:
        canvas = new GameScene(2);
        break;
      case 39:
        canvas = new ControlScreen();
        break;
      case 40:
        flushPending();
        canvas = new GameScene(15);
        break;
      case 42:
        canvas = new GameScene(21, 23, 27, 5, 24, 1, true, 1, 69, 0, 18);
        break;
      case 43:
        canvas = new GameScene(21, 22, 25, 0, 24, 1, false, 0, 0, 0, 18);
        break;
      case 44:
        firstRun = false;
        flushPending();
        canvas = new GameScene(13);
        break;
      case 46:
        canvas = new GameScene(7);
        break;
      case 48:
        // Chain example: 48 resets everything, 78 clears the race, 87 starts a new game, and 75
        // goes to 67 when a profile exists or to 58 and on to 34.
        GameObject.resetAll();
        setMode(78);
        break;
      case 49:
        canvas = new GameScene(6);
        break;
      case 51:
        canvas = new GameScene((byte)1, 16);
        break;
      case 52:
        canvas = new GameScene((byte)3, 16);
        break;
      case 53:
        canvas = new GameScene((byte)0, 16);
        break;
      case 54:
        canvas = new GameScene((byte)2, 16);
        break;
      case 56:
        canvas = new GameScene(16, 17, 27, 5, 24, 1, true, 1, 6, 0, 18);
        break;
      case 58:
        setMode(34);
        break;
      case 62:
      case 63:
      {
        boolean first;
        if(nextMode == 62)
          first = true;
        else
          first = false;
        canvas = new GameScene(first, 17);
        break;
      }
      case 64:
      {
        int variant;
        if(Label.soundOn != 0)
          variant = 1;
        else
          variant = 0;
        canvas = new GameScene(25, 20, 27, 5, 26, 25, true, 101, 100, variant, 18);
        break;
      }
      case 65:
        canvas = new GameScene(11);
        break;
      case 66:
        canvas = new GameScene(0);
        break;
      case 67:
      {
        int stored;
        if(!race.store.exists())
          stored = 0;
        else
          stored = 1;
        int choice;
        if(stored != 0)
          choice = 1;
        else
          choice = 0;
        canvas = new GameScene(choice, 5);
        break;
      }
      case 75:
        if(Label.hasProfile)
        {
          setMode(67);
          break;
        }
        setMode(58);
        break;
      case 78:
        race.clear();
        setMode(87);
        break;
      case 83:
        GameObject.resetAll();
        setMode(1);
        break;
      case 84:
        if(GameObject.hasSave())
        {
          canvas = new GameScene(12, 13, 27, 5, 24, 1, true, 1, 72, 0, 18);
          break;
        }
        setMode(40);
        break;
      case 85:
        // An empty profile name selects profile 0 and goes to mode 29.
        if(Label.profileName.matches(GameObject.encodeText("")))
        {
          Label.select(0);
          setMode(29);
          break;
        }
        if(Label.hasProfile)
        {
          setMode(54);
          break;
        }
        setMode(86);
        break;
      case 86:
        if(GameObject.hasSave())
        {
          setMode(75);
          break;
        }
        setMode(87);
        break;
      case 87:
        race.newGame();
        setMode(75);
        break;
      default:
        break;
    }
    if(canvas != null)
    {
      canvas.setParent(this);
      GameObject.postTask((byte)2, canvas, -2);
    }
  }

  /**
   * Accepts only 3, 4, 5, 7 and 8, storing it in current and setting the reader's cursor through
   * the nested steps: 7 gives -1, 3 gives 0, 4 gives 1, 5 gives 2 and 8 gives 3. Any other value
   * changes nothing and returns false, which sends startup to mode 39.
   */
  public final boolean setSubState(byte lang)
  {
    switch(lang)
    {
      case 3:
      case 4:
      case 5:
      case 7:
      case 8:
      {
        ObjectReader list = resources;
        list.cursor = -2;
        list.cursor++;
        if(lang != 7)
        {
          list.cursor++;
          if(lang != 3)
          {
            list.cursor++;
            if(lang != 4)
            {
              list.cursor++;
              if(lang != 5)
                list.cursor++;
            }
          }
        }
        current = lang;
        return true;
      }
      default:
        return false;
    }
  }

  /**
   * Only the phase-1 text field handles events itself; other phases use the parent handler.
   */
  public final boolean handleEvent(Node source, int event, int value)
  {
    if(phase != 1)
      return super.handleEvent(source, event, value);
    return handleInputEvent(source, event, value);
  }

  /**
   * Outside phase 0, writes the save object when marked: it is marked first when saving is
   * possible and unmarked after writing under the same check. playing is held false during the
   * write and set true afterwards, even if it was false before.
   */
  public final void commitSave()
  {
    if(phase != 0)
    {
      playing = false;
      GameObject store = saved;
      if(GameObject.canSave())
        store.marked = true;
      if(saved.marked)
      {
        saved.save();
        GameObject written = saved;
        if(GameObject.canSave())
          written.marked = false;
      }
      playing = true;
    }
  }

  /**
   * Phases 0 and 1 use the parent, 2 and 3 the view handler, and any other the handler that saves
   * on event -111.
   */
  public final boolean processEvent(Node source, int event, int value)
  {
    switch(phase)
    {
      case 0:
      case 1:
        return super.processEvent(source, event, value);
      case 2:
      case 3:
        return handleSpriteEvent(source, event, value);
      default:
        return handleSystemEvent(source, event, value);
    }
  }

  /**
   * Per-frame step. Phase 1 blinks the caret every 800 ms and commits a waiting multi-tap letter
   * when its delay runs out; phases 2 and 3 recheck the title-bar threshold; any other phase runs
   * the startup steps held in countdown.
   */
  public final void update(int time, int elapsed)
  {
    switch(phase)
    {
      case 0:
        return;
      case 1:
        if(active)
        {
          // caret blink
          countdown -= elapsed;
          if(countdown <= 0)
          {
            boolean visible;
            if(!root.visible)
              visible = true;
            else
              visible = false;
            if(root != null)
            {
              countdown = 800;
              root.setVisible(visible);
            }
          }
          if(delay > 0)
          {
            delay -= elapsed;
            // The letter is committed by moving the caret past it; delay stays at or below 0, so
            // this fires once.
            if(delay <= 0)
              advance(1);
          }
        }
        return;
      case 2:
        updateVisibility();
        return;
      case 3:
        updateVisibility();
        return;
      default:
        // Step 0 waits until resource 0 shows, then goes to step 1 (load saved data) while
        // firstRun is set, otherwise to step 2 (fresh start). Both end at step 3, where nothing
        // more happens.
        switch(countdown)
        {
          case 0:
            if(syncDialog(true, true))
            {
              if(firstRun)
              {
                countdown = 1;
                return;
              }
              countdown = 2;
              return;
            }
            break;
          case 1:
          {
            initRecords();
            GameObject store = saved;
            boolean complete = true;
            // Clears the missing flags, then marks each of the two record stores of profile 0 that
            // cannot be opened.
            for(int i = 0; i < store.missing.length; i++)
            {
              for(int j = 0; j < store.missing[i].length; j++)
                store.missing[i][j] = false;
            }
            for(int i = 0; i < 1; i++)
            {
              for(int j = 0; j < 2; j++)
              {
                Text recordName = GameObject.recordName(j, (byte)i);
                boolean exists;
                try
                {
                  // With create false, openRecordStore throws for an absent store, which serves as
                  // the presence test; an opened store is closed at once.
                  RecordStore.openRecordStore(GameObject.storeName(recordName), false).closeRecordStore();
                  exists = true;
                }
                catch(RecordStoreException e)
                {
                  exists = false;
                }
                if(!exists)
                {
                  complete = false;
                  store.missing[i][j] = true;
                }
              }
            }
            // With every store present each is opened: record 0 must start with short 78 and int
            // 946516, and a mismatch resets the save data; a record that does not enable is marked
            // missing, which leads to rebuild instead.
            if(complete)
            {
              GameObject records = saved;
              boolean valid = true;
              for(int i = 0; i < 1; i++)
              {
                for(int j = 0; j < 2; j++)
                {
                  if(!records.missing[i][j])
                  {
                    GameObject record = new GameObject(GameObject.recordName(j, (byte)i), (byte)0, 24);
                    if(record.enabled)
                    {
                      if(j == 0)
                      {
                        short version = record.readShort();
                        int magic = record.readInt();
                        if(78 != version || 946516 != magic)
                          valid = false;
                      }
                    }
                    else
                    {
                      records.missing[i][j] = true;
                    }
                    record.close();
                  }
                }
              }
              boolean anyMissing = false;
              for(int i = 0; i < 1; i++)
              {
                for(int j = 0; j < 2; j++)
                {
                  if(records.missing[i][j])
                    anyMissing = true;
                }
              }
              if(!valid)
                records.reset();
              else if(anyMissing)
                records.rebuild();
            }
            else
            {
              saved.rebuild();
            }
            GameObject profile = saved;
            GameCanvas owner = GameObject.app.canvas;
            // The record named by data[1] holds, in order: a short total, dirty and enabled bytes,
            // one primary and one secondary byte, a selection byte, the parts data, a completed
            // byte, an int maximum length, a short length and that many name bytes.
            GameObject record = new GameObject(GameObject.recordName(1, profile.data[1]), (byte)0, 24);
            record.seek(0);
            GameObject settings = owner.settings;
            GameObject target = GameObject.app.canvas.race;
            settings.total = record.readShort();
            boolean dirtyFlag;
            if(record.readByte() == 1)
              dirtyFlag = true;
            else
              dirtyFlag = false;
            settings.marked = dirtyFlag;
            boolean enabledFlag;
            if(record.readByte() == 1)
              enabledFlag = true;
            else
              enabledFlag = false;
            settings.enabled = enabledFlag;
            settings.offset = 0;
            for(int i = 0; i < 1; i++)
            {
              settings.primary[i] = record.readByte();
              settings.secondary[i] = record.readByte();
            }
            target.base = settings.offset;
            for(int i = 0; i < 1; i++)
            {
              target.primary[i] = settings.primary[i];
              target.secondary[i] = settings.secondary[i];
            }
            settings.selection = record.readByte();
            settings.parts.read(record);
            boolean completedFlag;
            if(record.readByte() == 1)
              completedFlag = true;
            else
              completedFlag = false;
            settings.option = completedFlag;
            // race takes the selection as its first primary value, and a secondary of 0 when
            // completed, else 1.
            target.primary[0] = settings.selection;
            int pendingFlag;
            if(settings.option)
              pendingFlag = 0;
            else
              pendingFlag = 1;
            target.secondary[0] = pendingFlag;
            Text name = settings.name;
            int maxLength = record.readInt();
            short length = record.readShort();
            // One extra byte holds a 0 after the copied name.
            byte[] bytes = new byte[length + 1];
            if(length != 0)
            {
              byte[] data = record.data;
              int offset = record.offset;
              byte[] destination = (byte[])bytes;
              int count = length * 1;
              System.arraycopy(data, offset, destination, 0, count);
              record.offset += count;
            }
            bytes[length] = 0;
            Text text = new Text(new Text(bytes));
            int end = maxLength;
            int available = GameObject.lengthOf(text.bytes);
            Text trimmed;
            if(available <= 0)
            {
              trimmed = new Text();
            }
            else
            {
              // A negative maximum, or one past the text, keeps the whole name; with 5 stored
              // bytes and maximum 3 the name becomes the first 3.
              int limit = available - 0;
              if(maxLength < 0 || maxLength > limit)
                end = limit;
              trimmed = new Text(text, 0, end);
            }
            name.set(trimmed);
			owner.playerName = new String(name.bytes, 0, GameObject.lengthOf(name.bytes));
            record.close();
            GameObject profile2 = saved;
            // The record named by data[0] is read from offset 6 by race and then records.
            GameObject settingsRecord = new GameObject(GameObject.recordName(0, profile2.data[0]), (byte)0, 24);
            settingsRecord.seek(6);
            GameCanvas canvas = GameObject.app.canvas;
            canvas.race.loadFrom(settingsRecord);
            canvas.records.loadFrom(settingsRecord);
            settingsRecord.close();
            // Language choice, made only when none is set: the app property Flight-Language picks
            // it, a missing value or auto counting as detect (1) and menu as 2; other values go to
            // GameObject.parseLanguage.
            if(this.mode == 0)
            {
              String property = ((MIDlet)GameObject.midlet).getAppProperty("Flight-Language");
              if(property == null || property.equals("auto"))
                property = "detect";
              String value = new String(property);
              byte choice;
              if(value.equals("detect"))
                choice = 1;
              else if(value.equals("menu"))
                choice = 2;
              else
                choice = GameObject.parseLanguage(value);
              this.mode = choice;
            }
            byte selected;
            // Choice 1 reads the two-letter prefix of microedition.locale into language once, a
            // missing locale giving 1. A choice that setSubState rejects, such as 2 for menu,
            // opens mode 39 instead of the main menu.
            if((selected = this.mode) == 1)
            {
              if(language == 0)
              {
                String locale = System.getProperty("microedition.locale");
                String code;
                if(locale == null)
                  code = "fail";
                else
                  code = locale.substring(0, 2);
                String value = new String(code);
                byte choice;
                if(value.equals("fail"))
                  choice = 1;
                else
                  choice = GameObject.parseLanguage(value);
                language = choice;
              }
              selected = language;
            }
            if(setSubState(selected))
              openMainMenu();
            else
              setMode(39);
            deactivate();
            countdown = 3;
            break;
          }
          case 2:
          {
            // Step 2 discards saved data, stops audio unit 0 and opens the main menu directly.
            saved.reset();
            for(int i = 0; i < 1; i++)
              audio.stopUnit((byte)i);
            deactivate();
            countdown = 3;
            setMode(64);
            return;
          }
          default:
            break;
        }
        return;
    }
  }

  /**
   * Builds the phase-3 view on the first call and returns the same one afterwards.
   */
  public final GameCanvas createRaceView()
  {
    if(raceLayer == null)
      raceLayer = new GameCanvas(3);
    return raceLayer;
  }

  /**
   * Phase 3 paints its bent strips beneath its children; other phases paint only through the
   * parent.
   */
  public final void paint(Painter g)
  {
    if(phase != 3)
    {
      super.paint(g);
      return;
    }
    paintAll(g);
  }

  /**
   * Resets g, then draws image at offset plus the shift for screen row row, at y.
   */
  private void drawLetter(Painter image, Painter g, int row, int offset, int y)
  {
    g.reset();
    g.drawImage(image, (short)(computeOffset(row + 0) + offset), y + 0);
  }

  /**
   * Unless in state 9, draws three layers in order: 92 frames of the digit strip, one per screen
   * row from hints[0][1], skipping rows outside views[0]'s vertical range; the visible mark label;
   * then the visible bar labels. Each is shifted by computeOffset for its row, so the drawing
   * bends with the steering factor. Children are painted last, on top.
   */
  private void paintAll(Painter g)
  {
    if(9 != getState())
    {
      for(int i = 0; i < 1; i++)
      {
        for(int j = 0; j < 92; j++)
        {
          int position = hints[i][1] + j * 1;
          short top = views[i].top;
          if(top <= position && position <= top + views[i].height)
            drawCell(digitLabels[i].strip, j, g, position, position, hints[i][0]);
        }
      }
      for(int i = 0; i < 1; i++)
      {
        Label panel = markLabels[i];
        if(panel.visible)
        {
          Painter image = panel.image;
          short y = tiles[i][1];
          // The shift uses the row at y plus entry 3, not the label's top row.
          drawLetter(image, g, y + tiles[i][3], tiles[i][0], y);
        }
      }
      for(int i = 0; i < 10; i++)
      {
        Label item = barLabels[i];
        if(item.visible)
        {
          Painter image = item.image;
          short y = offsets[i][1];
          drawLetter(image, g, y + offsets[i][3], offsets[i][0], y);
        }
      }
    }
    super.paint(g);
  }

  /**
   * Draws frame frame of strip at y, shifted by the perspective offset of row.
   */
  private void drawCell(Painter strip, int frame, Painter g, int row, int y, int offset)
  {
    strip.drawFrame(frame, g, (short)(computeOffset(row + 0) + offset), (short)(y + 0));
  }

  /**
   * After the parent data, reads in order the caret node, the board label, maxChars and the
   * playing, loaded and paused flags; input is set from the board text and the board is parented
   * here. The caret node is detached and reattached to this canvas, shown only when active and
   * placed by advance(0); changed is set last.
   */
  private void loadState(ObjectReader reader)
  {
    super.read(reader);
    root = (Node)reader.readValue((short)-57, true, false);
    activeBoard = (Label)reader.readValue((short)19, true, false);
    input.set(activeBoard.text);
    activeBoard.setParent(this);
    maxChars = reader.readShortValue();
    playing = reader.readBoolean();
    loaded = reader.readBoolean();
    paused = reader.readBoolean();
    Node previous = root;
    if(root != null)
    {
      root.setParent((Controller)null);
      root = null;
    }
    root = previous;
    if(root != null)
    {
      root.setParent(this);
      root.setVisible(active);
      advance(0);
    }
    changed = true;
  }

  /**
   * Phase 1 reads its own fields after the parent's; other phases read only the parent's.
   */
  public final void read(ObjectReader reader)
  {
    if(phase != 1)
    {
      super.read(reader);
      return;
    }
    loadState(reader);
  }

  /**
   * Each phase allocates only the arrays its own methods use, for example positions is 20 long in
   * phase 1 and 55 in phase 3, so methods of one phase expect that phase's fields.
   */
  public GameCanvas(int phase)
  {
    super(1);
    this.phase = (byte)phase;
    switch(phase)
    {
      case 0:
        initTitle();
        return;
      case 1:
        positions = new int[20];
        input = new Text();
        glyphs = new Text();
        initLetters();
        return;
      case 2:
        initGame();
        return;
      case 3:
        initGame();
        digitLabels = new Label[1];
        hints = GameObject.newTable(1);
        views = new Node[1];
        markLabels = new Label[1];
        tiles = GameObject.newTable(1);
        barLabels = new Label[10];
        offsets = GameObject.newTable(10);
        reversedBarLabels = new Label[10];
        barValues = new Label[10];
        positions = new int[55];
        // 32768 is 0.5 in 16.16, where computeOffset shifts rows 61 to 153 by at most one unit.
        cursor = 32768;
        table = new short[2];
        for(int i = 0; i < 10; i++)
          buttons[i] = new GameObject(12);
        titleBar = new GameObject(39);
        return;
      default:
        // Any other phase is the top-level controller: title setup plus three scene groups, save,
        // reader and settings objects, and score taken from the midlet's start index.
        initTitle();
        groups = new SceneNode[3];
        countdown = 0;
        firstRun = true;
		playerName = "";
        current = 0;
        delay = 0;
        playing = true;
        for(int i = 0; i < 3; i++)
        {
          groups[i] = new SceneNode(3);
          groups[i].addToScene();
        }
        cheat = new GameObject(44);
        saved = new GameObject(42);
        resources = new ObjectReader(1);
        settings = new GameObject(15);
        score = GameObject.midlet.getStartIndex();
        activate();
        return;
    }
  }

  /**
   * Outside phase 3 it only returns to state 7. In phase 3 it also sets the 16.16 steering factor
   * to angle/255 (255 gives 65536, 0 gives 0) and moves mainView to x table[0] plus the shift for
   * the row at table[1] plus its height, keeping y at table[1].
   */
  public final void setGas(int angle, boolean force)
  {
    if(phase != 3)
    {
      enterState(force);
      return;
    }
    enterState(force);
    int target = (int)(((long)(angle << 16) << 16) / 16711680);
    invalidate();
    cursor = target;
    short[] cell = GameObject.locate((short)(table[0] + computeOffset(table[1] + mainView.height + 0)), table[1]);
    short[] position = new short[2];
    GameObject.copyInto(cell, position);
    mainView.moveTo(position);
  }

  /**
   * Asks each of the three groups to remove node.
   */
  public final void removeScene(SceneNode node)
  {
    for(int i = 0; i < 3; i++)
      groups[i].removeChild(node);
  }

  public final void addToGroup(SceneNode node, int index)
  {
    groups[index].addChild(node);
  }

  /**
   * Sets active and the lastKey state. In phase 3, state 12 is stored as 8 and the views are
   * refreshed at once.
   */
  private void setFlag(byte state, boolean on)
  {
    if(phase != 3)
    {
      active = on;
      lastKey = state;
      return;
    }
    byte value = state;
    if(12 == state)
      value = 8;
    active = on;
    lastKey = value;
    refreshVisuals();
  }

  /**
   * Phase 3 only: mainView shows in every state but 9, altView only in 9; the ten buttons and the
   * title bar are then redrawn.
   */
  private void refreshVisuals()
  {
    if(phase != 3)
      return;
    Node alternate = altView;
    boolean showAlternate;
    if(9 == getState())
      showAlternate = true;
    else
      showAlternate = false;
    alternate.setVisible(showAlternate);
    Node main = mainView;
    boolean showMain;
    if(9 != getState())
      showMain = true;
    else
      showMain = false;
    main.setVisible(showMain);
    for(int i = 0; i < 10; i++)
      buttons[i].redraw();
    titleBar.redraw();
  }

  /**
   * Stores state and clears active through setFlag; phase 3 also refreshes its views there.
   */
  public final void setView(byte state)
  {
    if(phase != 3)
    {
      setFlag(state, false);
      return;
    }
    setFlag(state, false);
  }

  /**
   * The foreground is group 1 of the three built for the top-level phase.
   */
  public final void addToForeground(SceneNode node)
  {
    addToGroup(node, 1);
  }

  /**
   * Shows resource 0 with its label hidden, or hides it; returns whether it is shown.
   */
  public final boolean setBusy(boolean show)
  {
    return syncDialog(show, false);
  }

	/**
	 * Clears the race and goes to mode 40, which closes open scenes before building its screen.
	 */
	public final void endGame()
	{
		race.clear();
		setMode(40);
	}

	/**
	 * Uses the layers node made by initTitle, so only the title and top-level phases have it.
	 */
	public final void addNode(SceneNode node)
	{
		layers.addChild(node);
	}

	public final void removeNode(SceneNode node)
	{
		layers.removeChild(node);
	}
}
