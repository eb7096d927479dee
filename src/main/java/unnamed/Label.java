package unnamed;

/*
 * A leaf of the user interface: an image (image), frames of a sprite strip (strip, or the frames of an icon table
 * given with setIcon) and a text written with a font, one or more lines. The constructor number is the type:
 * 0 plain (tag 2), 1 sprite (tag 16), 2 multi-state image (tag 3), 3 text (tag 19). Sprites and multi-state
 * images show the frame of their state when their strip or image has one. States: 0 normal, 1 pressed (drawn one
 * pixel lower right), 2 disabled (text greyed).
 * The statics are the saved profile's globals read at start-up: its name (profileName; empty before a profile exists),
 * whether a named profile was read (hasProfile) and the answer preselected on the sound prompt (soundOn, 1 = on).
 */
public class Label extends Node
{
	/**
	 * 1 means sound on.
	 */
	public static int soundOn;
	public static boolean hasProfile;
	/**
	 * Empty before a profile exists.
	 */
	public static Text profileName = new Text();
	public static byte profile;
	public byte type;
	public Text text;
	public Text source;
	public GameObject font;
	public Painter image;
	public Painter strip;
	public short icon[];
	public byte alignment;
	public boolean wrapped;
	public boolean autoSize;
	public int color;
	public int state;
	public short lineCount;
	public short lineStarts[];
	public short minSize[];
	private short lineWidths[];


	/**
	 * type is 0 to 3, as listed above. color -1 means the font's own colour is used when painting.
	 */
	public Label(int type)
	{
		this.type = (byte)type;
		color = -1;
		// Room for one line start and the end of the text. lineCount stays 0 until layout runs, so
		// paint draws no text before then.
		lineStarts = new short[2];
		lineWidths = new short[1];
		minSize = new short[2];
	}

	// makes slot the current profile; it has no name yet and no game to continue
	public static void select(int slot)
	{
		profile = (byte)slot;
		profileName = new Text();
		hasProfile = false;
	}

	public final void setText(Text value)
	{
		text = value;
		// A label that sizes itself is fitted to the new text. Otherwise the lines are only broken
		// again within the current width.
		pack(autoSize);
		invalidate();
	}

	// lays the text out again (after a change of font), resizing the label when it sizes itself
	public final void measure()
	{
		pack(autoSize);
		invalidate();
	}

	// breaks the text into lines and measures them (minSize: widest line, height of all lines);
	// resize then fits the label to them: its height, and its width too unless the text wraps
	public final void pack(boolean resize)
	{
		layout();
		if(!resize)
			return;
		// Wrapped text keeps the width it was given and only its height follows the lines.
		int w = width;
		int h = minSize[1];
		int pictureWidth = 0;
		int pictureHeight = 0;
		if(image != null)
		{
			pictureWidth = widthOf(image, frameOf(image));
			pictureHeight = heightOf(image, frameOf(image));
		}
		// The picture's frame sets the least height.
		if(h < pictureHeight)
			h = pictureHeight;
		int x = left;
		if(!wrapped)
		{
			w = minSize[0] > pictureWidth ? minSize[0] : pictureWidth;
			// keep the text where its alignment puts it
			if(alignment == 1)
				x += (width - w) / 2;
			else
			if(alignment == 2)
				x += width - w;
		}
		setBounds((short)x, top, (short)w, (short)h);
	}

	public final void setAutoSize(boolean on)
	{
		autoSize = on;
		if(on)
			pack(true);
	}

	public final void setState(int value)
	{
		if(state != value)
		{
			state = value;
			invalidate();
		}
	}

	// frame table short[8 * n] (srcX, srcY, w, h, offX, offY, refX, refY) over the strip's bitmap: all n
	// frames are drawn, each at its offset (null: the strip's own frame)
	public final void setIcon(short frames[])
	{
		icon = frames;
		invalidate();
	}

	public void setSize(short w, short h)
	{
		// Taken before super.setSize overwrites width. Only a wrapping label whose width changes
		// needs its lines broken again.
		boolean rewrap = wrapped && w != width;
		super.setSize(w, h);
		if(rewrap)
			layout();
	}

	public void paint(Painter g)
	{
		super.paint(g);
		// A pressed label draws everything one pixel lower right.
		int shift = state == 1 ? 1 : 0;
		Painter picture = image;
		if(picture != null)
			picture.drawFrame(frameOf(picture), g, (short)shift, (short)shift);
		Painter frames = strip;
		if(frames != null)
		{
			short table[] = icon;
			if(table != null)
			{
				// The table's source rectangles address the bitmap itself, so a SpriteFrames is
				// drawn through its renderer.
				Painter bitmap = frames instanceof SpriteFrames ? ((SpriteFrames)frames).renderer : frames;
				// An incomplete entry of fewer than 8 shorts at the end of the table is skipped.
				for(int i = 0; i + 7 < table.length; i += 8)
					g.drawRegion(bitmap, shift + table[i + 4], shift + table[i + 5], table[i], table[i + 1], table[i + 2], table[i + 3]);

			} else
			{
				frames.drawFrame(frameOf(frames), g, (short)shift, (short)shift);
			}
		}
		GameObject face = font;
		if(text == null || face == null || lineCount == 0)
			return;
		int lineHeight = face.lineHeight();
		int y = shift;
		// over an image the lines are centred up and down
		if(picture != null)
			y += (height - lineCount * lineHeight) / 2;
		// The font is shared, so its colour is set for these lines only and put back afterwards.
		int saved = face.color;
		int ink = color < 0 ? saved : color;
		if(state == 2)
			ink = ((ink & 0xfefefe) >> 1) + 0x404040;
		face.color = ink;
		g.g.setColor(ink);
		for(int line = 0; line < lineCount; line++)
		{
			int x = GameObject.align(alignment, width, lineWidths[line]) + shift;
			face.draw(g, text, lineStarts[line], lineEnd(line), x, y + line * lineHeight);
		}

		face.color = saved;
	}

	public void read(ObjectReader reader)
	{
		super.read(reader);
		text = (Text)reader.readValue((short)14, true, false);
		// source keeps the text as read, even after setText replaces text.
		source = text;
		font = (GameObject)reader.readValue((short)12, true, false);
		image = (Painter)reader.readValue((short)6, true, false);
		strip = (Painter)reader.readValue((short)4, true, false);
		alignment = reader.readByte();
		wrapped = reader.readBoolean();
		color = reader.readInt();
		// The lines depend on the width just read by super.read, so layout runs last.
		layout();
	}

	// fills lineCount, lineStarts (start of each line, then the end of the text) and the line widths
	private void layout()
	{
		Text value = text;
		GameObject face = font;
		int length = value == null ? 0 : GameObject.lengthOf(value.bytes);
		short starts[] = new short[8];
		int count = 0;
		int start = 0;
		// Without a width every character would overflow, so there is no wrapping then.
		boolean wrap = wrapped && face != null && value != null && width > 0;
		// do-while: even null or empty text gives one line, from 0 to 0.
		do
		{
			// Keeps one slot free for the end-of-text entry written after the loop.
			if(count + 2 > starts.length)
			{
				short larger[] = new short[starts.length * 2];
				System.arraycopy(starts, 0, larger, 0, count);
				starts = larger;
			}
			starts[count++] = (short)start;
			start = value == null ? length : breakLine(value, start, length, wrap);
		} while(start < length);
		starts[count] = (short)length;
		lineStarts = starts;
		lineCount = (short)count;
		lineWidths = new short[count];
		int widest = 0;
		for(int line = 0; line < count; line++)
		{
			int w = face == null || value == null ? 0 : face.measure(value, starts[line], lineEnd(line), true);
			lineWidths[line] = (short)w;
			if(w > widest)
				widest = w;
		}

		minSize[0] = (short)widest;
		minSize[1] = (short)(face == null ? 0 : count * face.lineHeight());
	}

	// where the line from start breaks: after a line feed, or (wrapping) after the last space that fits or inside a
	// word too long
	private int breakLine(Text value, int start, int length, boolean wrap)
	{
		byte chars[] = value.bytes;
		int space = -1;
		for(int i = start; i < length; i++)
		{
			byte ch = chars[i];
			if(ch == 10)
				return i + 1;
			// Spaces never force a break, so trailing spaces may overhang the width.
			if(ch != 32 && wrap && font.measure(value, start, i + 1, true) > width)
			{
				if(space >= start)
					return space + 1;
				// A line always takes at least one character, so a glyph wider than the label
				// still moves the loop on.
				return i > start ? i : i + 1;
			}
			if(ch == 32)
				space = i;
		}

		return length;
	}

	// end of the visible characters of a line (its line feed left out)
	private int lineEnd(int line)
	{
		int end = lineStarts[line + 1];
		// Keeps an empty line from looking before its own start.
		if(end > lineStarts[line] && text.bytes[end - 1] == 10)
			end--;
		return end;
	}

	private int frameOf(Painter picture)
	{
		// Only sprite and multi-state labels follow the state, and only when that frame exists.
		// Everything else uses frame 0.
		if((type == 1 || type == 2) && (picture instanceof SpriteFrames) && ((SpriteFrames)picture).getFrameCount() > state)
			return state;
		return 0;
	}

	private static int widthOf(Painter picture, int frame)
	{
		if(picture instanceof SpriteFrames)
			return ((SpriteFrames)picture).frames[(frame << 3) + 2];
		return picture.width;
	}

	private static int heightOf(Painter picture, int frame)
	{
		if(picture instanceof SpriteFrames)
			return ((SpriteFrames)picture).frames[(frame << 3) + 3];
		return picture.height;
	}
}
