/*
 * Loads numbered sections of a serialized object graph from a GameObject byte source and caches
 * them. A root reader keeps a cache of child readers. load builds a child after first loading the
 * sections it refers to, then either reads it at once through finishLoad or queues it on the app's
 * listeners. finishLoad fills the child's value table through readValue, whose back-references
 * resolve into the referenced sections' values and then into the reader's own slots. The same int
 * fields also serve as a fixed-point matrix for transform.
 */
package unnamed;

public final class ObjectReader
{
	public GameObject source;
	public GameObject owner;
	public byte loadState;
	public int cursor;
	public int lengthJ;
	public int index;
	public int depth;
	public short argIndex;
	public Object values[];
	public Object slots[];
	public int countE;
	public int offsetA;
	public int fieldCounter;
	public int scaleC;
	public int scaleD;
	public int scaleM;
	public int offsetL;
	public int sCounter;
	public ObjectReader children[];
	public int currentId;


	public final short readShortValue()
	{
		return readCompactShort();
	}

	public final int readInt()
	{
		return source.readInt();
	}

	public final byte[] readBytes(int i)
	{
		byte bytes[] = new byte[i];
		source.readFully(bytes, 0, i);
		return bytes;
	}

	/**
	 * Returns the cached child for section i and builds it on first use. Sections 12, 13, 16, 29
	 * and 17–28 refer to other sections, which loadWithRefs loads first. Loading 17, for example,
	 * also loads and caches 12, 13 and 11 under their own indices.
	 */
	public final ObjectReader load(int i, boolean flag)
	{
		ObjectReader child = children[i];
		if(child == null)
			switch(i)
			{
			case 0: // '\0'
			case 1: // '\001'
			case 2: // '\002'
			case 14: // '\016'
				child = source.createObject(i);
				break;

			case 12: // '\f'
				child = loadWithRefs(i, 2, new int[] {
					0, 9
				}, flag);
				break;

			case 13: // '\r'
				child = loadWithRefs(i, 1, new int[] {
					12
				}, flag);
				break;

			case 29: // '\035'
				child = loadWithRefs(i, 2, new int[] {
					12, 10
				}, flag);
				break;

			case 16: // '\020'
				child = loadWithRefs(i, 2, new int[] {
					12, 13
				}, flag);
				break;

			case 17: // '\021'
			case 18: // '\022'
			case 19: // '\023'
			case 20: // '\024'
			case 21: // '\025'
			case 22: // '\026'
			case 23: // '\027'
			case 24: // '\030'
			case 25: // '\031'
			case 26: // '\032'
			case 27: // '\033'
			case 28: // '\034'
				child = loadWithRefs(i, 3, new int[] {
					12, 13, 11
				}, flag);
				break;

			case 3: // '\003'
			case 4: // '\004'
			case 5: // '\005'
			case 6: // '\006'
			case 7: // '\007'
			case 8: // '\b'
				child = source.createObject(i);
				break;

			case 9: // '\t'
				child = source.createObject(i);
				break;

			case 10: // '\n'
			case 11: // '\013'
				GameObject reader = source;
				int id = i;
				// A cursor of -1 keeps the plain id. Otherwise each cursor value gets its own pair
				// of ids starting at 30: cursor 2 with i 11 gives 30 + 4 + 1 = 35.
				if(-1 != cursor)
					id = 30 + cursor * 2 + (i - 10);
				child = reader.createObject(id);
				break;

			case 15: // '\017'
				child = source.createObject(i);
				break;
			}
		// only objects that are neither loading nor loaded start a new load
		if(child.loadState == 0)
		{
			Runtime.getRuntime().gc();
			// With flag set, the child is only queued on the app's listeners in state 1. Without
			// it, finishLoad reads the child here before load returns.
			if(flag)
			{
				GameObject.app.listeners.addElement(child);
				child.loadState = 1;
			} else
			{
				child.loadState = 1;
				child.finishLoad();
			}
		}
		// The item cursor restarts on every load, even for a cached child, so item(-1) reads its
		// values from the first one again.
		child.cursor = 0;
		children[i] = child;
		return child;
	}

	/**
	 * The referenced sections are kept in order in the new reader's children, and depth records
	 * how many there are. readValue walks them in this order to resolve back-references.
	 */
	private ObjectReader loadWithRefs(int i, int count, int ids[], boolean flag)
	{
		ObjectReader reader = source.createObject(i);
		reader.depth = count;
		reader.children = new ObjectReader[reader.depth];
		for(int k = 0; k < count; k++)
		{
			ObjectReader ref = load(ids[k], flag);
			reader.children[k] = ref;
		}

		return reader;
	}

	/**
	 * The argument picks a role: 1 builds the root with a 30-entry section cache and cursor -1, 2
	 * zeroes every matrix field, and 0 zeroes lengthJ and index.
	 */
	public ObjectReader(int i)
	{
		switch(i)
		{
		case 1: // '\001'
			children = new ObjectReader[30];
			lengthJ = index = -1;
			currentId = -1;
			cursor = -1;
			source = new GameObject(new Text().open(GameObject.resource("simsbowling")), 27);
			break;

		case 0: // '\0'
			lengthJ = index = 0;
			break;

		case 3: // '\003'
			break;

		case 2: // '\002'
			scaleM = scaleD = scaleC = countE = depth = offsetA = index = cursor = sCounter = lengthJ = fieldCounter = offsetL = 0;
			break;

		default:
			loadState = 0;
			break;
		}
	}

	/**
	 * Sets scaleC, scaleD and offsetA to 1 << i and the rest, translation included, to zero. With
	 * the same shift, transform then only reorders coordinates: setPrecision(16) followed by
	 * transform(d, 3, 4, 5, 16) gives z 3, x 4, y 5.
	 */
	public final void setPrecision(int i)
	{
		countE = depth = scaleM = index = cursor = sCounter = lengthJ = fieldCounter = offsetL = 0;
		scaleC = 1 << i;
		scaleD = 1 << i;
		offsetA = 1 << i;
	}

	public final void transform(Vector3 d, int i, int j, int k, int l)
	{
		// Each output is the sum of three products, each shifted right by l in 64 bits so that
		// large fixed-point factors cannot overflow, plus a translation field.
		d.z = (int)(((long)scaleC * (long)i) >> l) + (int)(((long)scaleM * (long)j) >> l) + (int)(((long)cursor * (long)k) >> l) + lengthJ;
		d.x = (int)(((long)countE * (long)i) >> l) + (int)(((long)scaleD * (long)j) >> l) + (int)(((long)sCounter * (long)k) >> l) + fieldCounter;
		d.y = (int)(((long)depth * (long)i) >> l) + (int)(((long)index * (long)j) >> l) + (int)(((long)offsetA * (long)k) >> l) + offsetL;
	}

	public final Object item(int i)
	{
		if(i == -1)
			i = cursor++;
		return values[i];
	}

	// variable-length value: the low bit of each byte marks that another byte follows
	private short readCompactShort()
	{
		int i = readByte();
		int j = i >> 1;
		if((i & 1) != 0)
		{
			i = readByte();
			// The second byte supplies bits 7 and up. For bytes 0x05 then 0x04: 0x05 gives 2 and
			// asks for more, 0x04 adds 4 << 6 = 256 for a total of 258, and its clear low bit
			// stops the read. A third byte would supply bits 14 and up.
			j = (i << 6 & 0xffffff80) | j & 0x7f;
			if((i & 1) != 0)
			{
				i = readByte();
				j = (i << 13 & 0xffffc000) | j & 0x3fff;
			}
		}
		return (short)j;
	}

	public ObjectReader(int i, int j)
	{
		lengthJ = i;
		index = j;
	}

	/**
	 * A child in state 6 or 0 drops its value table. A child in any other state is instead taken
	 * off the app's listeners. Either way it ends in state 0 and its cache entry is cleared, so
	 * the next load builds a new reader.
	 */
	public final void unload(int i)
	{
		ObjectReader child = children[i];
		if(child != null)
		{
			if(child.loadState != 6 && child.loadState != 0 || child.loadState == 6)
				if(child.loadState == 6 || child.loadState == 0)
				{
					child.values = null;
					child.loadState = 0;
				} else
				{
					GameObject.app.listeners.removeElement(child);
					child.loadState = 0;
				}
		}
		children[i] = null;
		System.gc();
	}

	/**
	 * Steps through the load states. State 1 seeks the parent group to the position held in the
	 * owner's values at argIndex and reads a flag: true ends at 2 with nothing more read, false
	 * moves to 3. State 3 skips a counted list of compact shorts and sizes the value and slot
	 * tables. State 4 reads every value and ends at 6.
	 */
	public final void finishLoad()
	{
		GameObject group = owner;
		group.ensureLoaded();
		GameObject parent = group.parentGroup;
		if(loadState == 1)
		{
			parent.seek(group.values[argIndex]);
		}
		source = parent;
		if(loadState == 1)
			loadState = (byte)(readBoolean() ? 2 : 3);
		int i = 0;
		if(loadState == 3)
		{
			int skipCount = readInt();
			int j = 0;
			while(j < skipCount) 
			{
				readShortValue();
				j++;
			}
			// countE keeps the value count, which other readers use to step over this section's
			// values when they resolve back-references.
			countE = i = readInt();
			values = new Object[i];
			lengthJ = readInt();
			slots = new Object[lengthJ];
			fieldCounter = index = 0;
			loadState = 4;
		}
		if(loadState == 4)
		{
			for(; index < i; index++)
			{
				Object obj = readValue((short)0, true, true);
				values[index] = obj;
			}
			cursor = 0;
			// The slot table serves back-references only while the values are being read.
			slots = null;
			loadState = 6;
		}
		source = null;
		Runtime.getRuntime().gc();
	}

	public final boolean readBoolean()
	{
		byte b = source.readByte();
		boolean flag = b != 0;
		return flag;
	}

	public final byte readByte()
	{
		return source.readByte();
	}

	/**
	 * Four bytes per int, most significant first: bytes 00 00 01 02 give 258.
	 */
	public final int[] readIntArray(int i)
	{
		byte bytes[] = new byte[i * 4];
		source.readFully(bytes, 0, i << 2);
		int result[] = new int[i];
		int out = 0;
		int end = i << 2;
		for(int pos = 0; pos < end;)
		{
			int next = pos + 1;
			int b0 = bytes[pos] << 24;
			int b1 = bytes[next++] & 0xff;
			int b2 = bytes[next++] & 0xff;
			int b3 = bytes[next++] & 0xff;
			result[out++] = b0 | b1 << 16 | b2 << 8 | b3;
			pos = next;
		}

		return result;
	}

	private short[] readShortArray(int i)
	{
		short result[] = new short[i];
		for(int j = 0; j < i; j++)
		{
			short value = readCompactShort();
			result[j] = value;
		}

		return result;
	}

	// marker 0 reads an inline value, 1 is null, anything else refers to an already read value
	public final Object readValue(short tag, boolean flag, boolean flag1)
	{
		short marker = readShortValue();
		Object obj = null;
		if(marker == 0)
		{
			if(flag)
				tag = readShortValue();
			// The slot is taken before the content is read, so values nested inside it get later
			// slots, and slot numbers follow the order in which the markers start.
			int slot = fieldCounter++;
			Object store[] = slots;
			switch(tag)
			{
			case -4: // '\374'
				obj = new Short(readShortValue());
				break;

			case -3: // '\375'
				obj = new Byte(readByte());
				break;

			case -6: // '\372'
				obj = new Integer(readInt());
				break;

			case -2: // '\376'
				obj = new Boolean(readBoolean());
				break;

			case 18: // '\022'
				obj = new Controller(0);
				((Controller)obj).read(this);
				break;

			case 17: // '\021'
				obj = new Controller(2);
				((Controller)obj).read(this);
				break;

			case 20: // '\024'
				obj = new Controller(3);
				((Controller)obj).read(this);
				break;

			case 1: // '\001'
				obj = new Controller(1);
				((Controller)obj).read(this);
				break;

			case 22: // '\026'
				obj = new SceneNode(3);
				((SceneNode)obj).readState(this);
				break;

			case 24: // '\030'
				obj = readShortArray(readShortValue());
				break;

			case 5: // '\005'
				// Eight shorts per counted entry, the layout SpriteFrames reads for each frame.
				obj = readShortArray(readShortValue() << 3);
				break;

			case 7: // '\007'
				obj = readBytes((readShortValue() * 3) + 4);
				break;

			case 14: // '\016'
				obj = new Text();
				short length = readShortValue();
				((Text)obj).bytes = readBytes(length);
				break;

			case 6: // '\006'
				obj = new ImageSprite(0);
				if(((ImageSprite)obj).variant != 0)
				{
					((ImageSprite)obj).restore(this);
					break;
				}
				((ImageSprite)obj).parse(this);
				break;

			case 9: // '\t'
				obj = new ImageSprite(1);
				if(((ImageSprite)obj).variant != 0)
				{
					((ImageSprite)obj).restore(this);
					break;
				}
				((ImageSprite)obj).parse(this);
				break;

			case 4: // '\004'
				obj = new SpriteFrames();
				((SpriteFrames)obj).frames = (short[])readValue((short)5, false, false);
				((SpriteFrames)obj).renderer = (Painter)readValue((short)-21, true, false);
				break;

			case 21: // '\025'
				obj = new GameCanvas(1);
				((GameCanvas)obj).read(this);
				break;

			case 8: // '\b'
				obj = new GameObject(41);
				((GameObject)obj).read(this);
				break;

			case 12: // '\f'
				obj = new GameObject(36);
				((GameObject)obj).read(this);
				break;

			case 15: // '\017'
				obj = new GameObject(34);
				((GameObject)obj).read(this);
				break;

			case 16: // '\020'
				obj = new Label(1);
				((Label)obj).read(this);
				break;

			case 19: // '\023'
				obj = new Label(3);
				((Label)obj).read(this);
				break;

			case 3: // '\003'
				obj = new Label(2);
				((Label)obj).read(this);
				break;

			case 2: // '\002'
				obj = new Label(0);
				((Label)obj).read(this);
				break;

			case 10: // '\n'
				short pair[] = new short[2];
				obj = pair;
				((short[])obj)[0] = readShortValue();
				((short[])obj)[1] = readShortValue();
				break;

			case 11: // '\013'
				short triple[] = new short[3];
				obj = triple;
				((short[])obj)[0] = (short)(readByte() & 0xff);
				((short[])obj)[1] = (short)(readByte() & 0xff);
				((short[])obj)[2] = (short)(readByte() & 0xff);
				break;

			case 13: // '\r'
				obj = new GameObject(28);
				((GameObject)obj).shapeData = (short[])readValue((short)5, false, false);
				((GameObject)obj).shapeTable = new short[readInt()];
				((GameObject)obj).shapeTable[0] = readShortValue();
				break;

			case 23: // '\027'
				obj = new SceneNode(0);
				((SceneNode)obj).readState(this);
				break;
			}
			store[slot] = obj;
		} else
		if(marker == 1)
			obj = null;
		else
		{
			// The reference counts through each referenced section's values first, then through
			// this reader's slots. With sections of 5 and 3 values, marker 9 gives ref 7, which
			// passes the first section and picks value 2 of the second. An index at or beyond
			// lengthJ gives null.
			short ref = (short)(marker - 2);
			int j = depth;
			for(int l = 0; l < j; l++)
			{
				ObjectReader child = children[l];
				if(child != null)
				{
					if(ref < child.countE)
						return child.values[ref];
					ref -= child.countE;
				}
			}

			obj = ref < lengthJ ? slots[ref] : null;
		}
		return obj;
	}
}
