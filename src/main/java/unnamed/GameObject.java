package unnamed;

import ca.jamdat.flight.J2MEApp;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/*
 * The game's objects: static helpers, and many instance kinds chosen by a constructor number.
 */
public final class GameObject
{
	public byte kind;

	// the application (kind 1: app.midlet is the static midlet), the start data (kind 2)
	public static GameObject app;
	public static J2MEApp midlet;
	public static GameObject startData;
	public GameCanvas canvas;
	public Vector listeners;
	public int startTime;
	public short bounds[];

	// keyframe tracks: the two keys SceneNode blends, and the parent kind of each SceneNode kind (-1 = none)
	public static final int scratch[] = new int[8];
	public static final byte transitionTable[] = {
		1, -1, -1, -1
	};

	// the sound mixer (kind 37), the vibrator (kind 40) and the lock around the sound cache
	private static GameObject mixer;
	private static GameObject vibrator;
	private static final Object monitor = new Object();
	private static Thread holder;
	private static int holds;
	private static final int CHANNELS = 1;
	private static final int CACHE_SIZE = 4;

	// record names, the save header and the statistics' modes
	private static final String STORE_PREFIX = "SimsBowling";
	private static final short SAVE_VERSION = 78;
	private static final int SAVE_MAGIC = 946516;
	private static final int MODES = 8;
	private static final short FULL_VOLUME = 100;
	private static final int RANK_POINTS = 1000;

	// generic fields shared by several kinds
	public int amount;
	public int packed;
	public int values[];
	public boolean enabled;
	public boolean marked;
	public int stage;
	public boolean option;
	public int state;
	public int offset;
	public byte data[];
	public Text name;
	public boolean silent;
	public int base;
	public int primary[];
	public int secondary[];
	public short total;
	public int minValue;
	public Board scores;
	public GameObject profile;

	// archive reader (kind 27) and record stream (kind 24)
	public GameObject parentGroup;
	private RecordStore recordStore;
	private int limit;

	// save manager (kind 42)
	public boolean missing[][];

	// settings (kind 15); its sound level is `total`
	public byte selection;
	public GameObject parts;

	// statistics (kind 19)
	public int counts[];
	public int totals[];

	// cheat state (kind 44)
	public boolean cheats[];

	// font (kind 36), bitmap-font data (kind 28)
	public Font font;
	public int color;
	public short shapeData[];
	public short shapeTable[];

	// sound (kind 34), channel (kind 35), mixer (kind 37)
	public Player player;
	public GameObject sound;
	public boolean looping;
	public GameObject channels[];
	public GameObject cache[];
	public int cacheStamps[];
	public int stampCounter;
	private String format;
	private static final String WAVE = "audio/x-wav";

	// the lane in 16.16 metres: its width, a gutter's width, the depth of the head pin and of the pit (y runs down the lane, negative)
	public static final int LANE_WIDTH = 69075;
	private static final int GUTTER_WIDTH = 14811;
	private static final int HEAD_PIN = -1198522;
	private static final int PIT = -1255014;
	// the ball's radius, a pin's length from foot to top, and the height of a pin's top under which it lies (cos 80 degrees)
	private static final int BALL_RADIUS = 7078;
	private static final int PIN_LENGTH = 20742;
	private static final int LYING = 3602;
	// a roll: the frames kept (9.35 s of playback at twice the speed), six moves of 512 (7.8 ms) a frame, frames simulated ahead
	private static final int FRAMES = 188;
	private static final int MOVES = 6;
	private static final int MOVE = 512;
	private static final int AHEAD = 6;
	// bits of `away` after the pins' ten: the ball in a gutter, the ball in the pit
	private static final int BALL_GUTTER = 1 << 10;
	private static final int BALL_PIT = 1 << 11;
	// the throw: 5 to 9 m/s, a line up to 0.05 rad off straight, a hook up to 1.5, the pocket 6 cm beside the head pin (4 cm each way)
	private static final int MIN_SPEED = 327680;
	private static final int SPEED_RANGE = 262144;
	private static final int MAX_LINE = 3277;
	private static final int MAX_HOOK = 98304;
	private static final int POCKET = 3932;
	private static final int POCKET_WIDTH = 2621;
	// a new game's four steps: the ball in the middle, straight, half power, no spin
	private static final int FIRST_THROW = 0x80808000;

	// the game in progress (kind 20): the roll recorder, the resumable game (the race itself), the playback clock in ms
	public GameObject track;
	public GameObject store;
	private int clock;

	// a player (kind 38): the Sim 0-5, and the pins down on the lane before the next ball (bit i = pin i + 1)
	public int character;
	public short lastValue;

	// the roll (kind 17): Boid's ball and pins, the table GameScene plays back (the recorder itself), the recorded poses
	public Boid world;
	public GameObject table;
	public boolean finished;
	public int step;
	public int maxValue;
	public int elapsed;
	public int ballOutFrame;
	public int firstHitFrame;
	private int poses[];
	private int away;
	private long contacts;

	// the ball (kind 39), a pin (kind 12), one layer of a Sim (kind 45)
	public Vector3 position;
	public Vector3 direction;
	public Label label;
	private static final Vector3 middle = new Vector3();

	// a Sim (kinds 10, 30, 33, 18, 21, 0): its package, its three layers (`meshes` move the same layers for Sequence),
	// the icons of the part choices and the looks they give; the two part choices of a Sim (kind 11)
	public ObjectReader library;
	public Label icons[];
	public GameObject meshes[];
	public short frames[][];
	private short looks[][];
	public byte slots[];

	/**
	 * The kind picks which fields a case sets up; every other field keeps Java's default.
	 */
	public GameObject(int i)
	{
		kind = (byte)i;
		switch(i)
		{
		case 1: // the application
			listeners = new Vector();
			startTime = (int)System.currentTimeMillis();
			amount = startTime;
			break;

		case 2: // the start data: the screen rectangle
			bounds = new short[4];
			break;

		case 15: // settings
			name = new Text();
			total = FULL_VOLUME;
			enabled = true;
			marked = true;
			primary = new int[1];
			secondary = new int[1];
			parts = new GameObject(11);
			break;

		case 19: // statistics
			clearStats();
			break;

		case 24: // record stream
		case 27: // archive reader
			data = new byte[0];
			break;

		case 34: // sound
			format = WAVE;
			break;

		case 37: // sound mixer
			channels = new GameObject[CHANNELS];
			for(int c = 0; c < CHANNELS; c++)
				channels[c] = new GameObject(35);
			cache = new GameObject[CACHE_SIZE];
			cacheStamps = new int[CACHE_SIZE];
			break;

		case 40: // vibrator: silent = the phone lets the game vibrate
			try
			{
				// Display.vibrate returns false when the phone cannot vibrate; 0 ms starts no
				// vibration.
				silent = Display.getDisplay(midlet).vibrate(0);
			}
			catch(RuntimeException e)
			{
				silent = false;
			}
			break;

		case 42: // save manager: one slot, records 0 (game) and 1 (settings)
			// Indexed [slot][record]; true means that record still has to be written.
			missing = new boolean[1][2];
			data = new byte[2];
			break;

		case 44: // cheat state
			cheats = new boolean[4];
			values = new int[3];
			break;

		case 20: // the game in progress: no game yet; the lane's ball and pins and the recorder of their rolls
			primary = new int[1];
			secondary = new int[1];
			// Kind 20 is its own resumable game, so hasSave and exists read the same object.
			store = this;
			track = new Boid(1).roll;
			scores = new Board(0, primary, null, secondary, 0);
			scores.active = false;
			packed = FIRST_THROW;
			break;

		case 38: // a player with an empty score card
			scores = new Board(2);
			break;

		case 39: // the ball
		case 12: // a pin
			position = new Vector3();
			direction = new Vector3();
			break;

		case 10: // the six Sims in the order of the Sim choice, packages 3 to 8
		case 30:
		case 33:
		case 18:
		case 21:
		case 0:
			amount = simPackage(i);
			icons = new Label[3];
			meshes = new GameObject[3];
			for(int m = 0; m < 3; m++)
				meshes[m] = new GameObject(45);
			frames = new short[6][];
			looks = new short[6][];
			break;

		case 11: // the two part choices of a Sim
			slots = new byte[2];
			break;

		default:
			break;
		}
	}

	// kind 27: the archive file held in memory (parentGroup is the stream the packages are read from)
	public GameObject(Text bytes, int i)
	{
		this(i);
		data = bytes.bytes;
		limit = data.length;
		offset = 0;
		parentGroup = this;
	}

	// kind 24: record store `name`, opened to read (mode 0) or to write (any other mode; close() writes the record)
	public GameObject(Text store, byte mode, int i)
	{
		this(i);
		name = store;
		option = mode != 0;
		offset = 0;
		limit = 0;
		try
		{
			// The second argument creates the store only for writing, so reading a store that is
			// absent fails into enabled = false.
			recordStore = RecordStore.openRecordStore(storeName(store), option);
			if(option)
			{
				data = new byte[64];
				enabled = true;
			}
			else
			{
				// Only the first enumerated record is read; close() keeps a store at one record.
				RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
				if(records.hasNextElement())
				{
					data = records.nextRecord();
					limit = data.length;
					enabled = true;
				}
				records.destroy();
			}
		}
		catch(Exception e)
		{
			// A failed open or read leaves limit 0, so every read returns 0.
			enabled = false;
		}
	}

	// a split: the head pin (bit 0) is down and the standing pins form separate groups.
	// Pins 1..10 (bits 0..9) in rows 1 / 2 3 / 4 5 6 / 7 8 9 10; two pins touch when they are side by side in a row,
	// diagonal neighbours in the next row, or one straight behind the other two rows back.
	public static boolean isSplit(short mask)
	{
		if(!Engine.testBit(mask, 0))
			return false;
		// Only bits 0..9 are pins; higher bits of the mask are ignored.
		int standing = ~mask & 0x3ff;
		// No pin standing is not a split.
		if(standing == 0)
			return false;
		int first = 0;
		while(!Engine.testBit(standing, first))
			first++;
		int group = 1 << first;
		boolean grown = true;
		// Grows the group from the first standing pin until a full pass adds nothing; ten pins
		// need at most ten passes.
		while(grown)
		{
			grown = false;
			for(int p = 0; p < 10; p++)
			{
				if(Engine.testBit(standing, p) && !Engine.testBit(group, p))
				{
					for(int q = 0; q < 10; q++)
					{
						if(Engine.testBit(group, q) && pinsTouch(p, q))
						{
							group |= 1 << p;
							grown = true;
							break;
						}
					}
				}
			}
		}
		// Example: pins 7 and 10 alone standing sit in columns -3 and 3 of row 4, never touch, and
		// make a split.
		return group != standing;
	}

	private static boolean pinsTouch(int p, int q)
	{
		int rowP = pinRow(p);
		int rowQ = pinRow(q);
		int dx = pinColumn(p, rowP) - pinColumn(q, rowQ);
		if(dx < 0)
			dx = -dx;
		int dy = rowP - rowQ;
		if(dy < 0)
			dy = -dy;
		// Pins 2 and 3 (columns -1 and 1 of row 2) touch side by side; pins 1 and 5 touch straight
		// behind.
		return dy == 0 && dx == 2 || dy == 1 && dx == 1 || dy == 2 && dx == 0;
	}

	private static int pinRow(int pin)
	{
		if(pin == 0)
			return 0;
		if(pin <= 2)
			return 1;
		return pin <= 5 ? 2 : 3;
	}

	// horizontal position in half pin spacings, the head pin at 0
	private static int pinColumn(int pin, int row)
	{
		// Row r starts at pin index r(r+1)/2: row 3 starts at 6.
		int firstInRow = row * (row + 1) / 2;
		return 2 * (pin - firstInRow) - row;
	}

	// ---- static helpers: keyframe tracks (layout fixed by SceneNode.update) ----

	public static short[] createTrack(short keys, byte width, byte fraction, byte channelCount)
	{
		// Layout: keys, channels, width, fraction, 0, a loop flag, the key times, then keys x
		// channels values; 3 keys of 2 channels take 15 shorts.
		short track[] = new short[6 + keys + keys * channelCount];
		track[0] = keys;
		track[1] = channelCount;
		track[2] = width;
		track[3] = fraction;
		track[4] = 0;
		track[5] = 0;
		return track;
	}

	public static void setKey(int key, short time, int keyValues[], short track[])
	{
		int keys = track[0];
		int count = track[1];
		track[6 + key] = time;
		for(int c = 0; c < count; c++)
			track[6 + keys + key * count + c] = (short)keyValues[c];
	}

	// the last key at or before `time`; before the first key: the last key of a looping track, else the first
	public static int findSegment(int time, short track[])
	{
		int keys = track[0];
		// With no key or one key, key 0 is always the segment.
		if(keys <= 1)
			return 0;
		if(time < track[6])
			return track[5] != 0 ? keys - 1 : 0;
		int k = 0;
		// Linear scan that relies on key times in ascending order.
		while(k + 1 < keys && track[6 + k + 1] <= time)
			k++;
		return k;
	}

	// copies key k's values; past the last key a looping track wraps to key 0 and any other track holds its last key
	public static void sampleInto(int key, int out[], int start, short track[])
	{
		int keys = track[0];
		int count = track[1];
		if(key >= keys)
			key = track[5] != 0 ? 0 : keys - 1;
		if(key < 0)
			key = track[5] != 0 ? keys - 1 : 0;
		int at = 6 + keys + key * count;
		for(int c = 0; c < count; c++)
			out[start + c] = track[at + c];
	}

	// starts a time node at `time`: it joins the time system, unpaused, evaluated at once
	public static void play(SceneNode node, int time)
	{
		node.addToScene();
		node.position = time;
		node.startPlayback();
		node.update(time, 0);
	}

	// ---- static helpers: text ----

	public static Text encodeText(String s)
	{
		int n = s.length();
		// One extra byte for the 0 terminator lengthOf looks for.
		byte bytes[] = new byte[n + 1];
		writeString(s, bytes, 0);
		bytes[n] = 0;
		return new Text(bytes);
	}

	public static String storeName(Text t)
	{
		byte bytes[] = t.bytes;
		int n = lengthOf(bytes);
		char chars[] = new char[n];
		for(int k = 0; k < n; k++)
			chars[k] = (char)(bytes[k] & 0xff);
		return new String(chars);
	}

	// length of a 0-terminated byte string
	public static int lengthOf(byte bytes[])
	{
		if(bytes == null)
			return 0;
		int n = 0;
		// An array without a 0 counts as its full length.
		while(n < bytes.length && bytes[n] != 0)
			n++;
		return n;
	}

	// a lane score-card cell: -1 blank, 10 strike, 11 spare, 12 miss (text 96 of the lane package 29), else the number
	public static Text labelFor(int value)
	{
		switch(value)
		{
		case -1:
			return encodeText(" ");

		case 10:
			return encodeText("X");

		case 11:
			return encodeText("/");

		case 12:
			return new Text((Text)app.canvas.resources.load(29, false).item(96));

		default:
			return new Text(value);
		}
	}

	// one byte per char (ISO-8859-1); returns the offset after the string
	public static int writeString(String s, byte buffer[], int start)
	{
		int n = s.length();
		for(int k = 0; k < n; k++)
			buffer[start + k] = (byte)s.charAt(k);
		return start + n;
	}

	// n bytes of the package being read; returns the offset after them
	public static int readInto(ObjectReader reader, int n, byte buffer[], int start)
	{
		// Past the end of the package the bytes come back as 0 and the offset still moves on by n.
		reader.source.readFully(buffer, start, n);
		return start + n;
	}

	// ---- static helpers: pairs and rectangles ----

	public static short[] locate(short x, short y)
	{
		short pair[] = new short[2];
		pair[0] = x;
		pair[1] = y;
		return pair;
	}

	public static void copyInto(short source[], short target[])
	{
		target[0] = source[0];
		target[1] = source[1];
	}

	// a (column, line) cell as a position that can index the text: neither part below 0
	public static short[] resolve(short cell[])
	{
		return locate(cell[0] < 0 ? 0 : cell[0], cell[1] < 0 ? 0 : cell[1]);
	}

	public static short[] toShorts(short left, short top, short width, short height)
	{
		short r[] = new short[4];
		r[0] = left;
		r[1] = top;
		r[2] = width;
		r[3] = height;
		return r;
	}

	public static void copyRect(short source[], short target[])
	{
		for(int k = 0; k < 4; k++)
			target[k] = source[k];
	}

	public static short[][] newTable(int n)
	{
		return new short[n][4];
	}

	// x offset of a line inside its box: alignment 0 left, 1 centre, 2 right
	public static short align(byte alignment, short boxWidth, short lineWidth)
	{
		switch(alignment)
		{
		case 1:
			// Negative when the line is wider than the box, so it then sticks out on both sides.
			return (short)((boxWidth - lineWidth) / 2);

		case 2:
			return (short)(boxWidth - lineWidth);

		default:
			return 0;
		}
	}

	// ---- static helpers: focus, scene stack ----

	// the focus moves from `previous` to `next` (depth = depth of next - depth of previous): every node that loses it
	// (previous and its parents up to the common one) gets -128 param 0, then every node that gains it gets -128 param 1
	public static void moveFocus(Node previous, Node next, int depth)
	{
		// depth must be the true difference of the two depths; the deeper node climbs first so
		// both meet at the common node.
		Node a = previous;
		Node b = next;
		for(int d = depth; d < 0; d++)
			a = a.parent;
		for(int d = depth; d > 0; d--)
			b = b.parent;
		while(a != b)
		{
			a = a.parent;
			b = b.parent;
		}
		Vector lost = new Vector();
		// The common node itself is in neither list, so it keeps the focus without events;
		// previous == next sends nothing.
		for(Node n = previous; n != a; n = n.parent)
			lost.addElement(n);
		Vector gained = new Vector();
		for(Node n = next; n != a; n = n.parent)
			gained.addElement(n);
		for(int k = 0; k < lost.size(); k++)
		{
			Node n = (Node)lost.elementAt(k);
			n.dispatchEvent(n, -128, 0);
		}
		// Gaining nodes are told from the outermost down to `next`, the reverse of the order they
		// were collected in.
		for(int k = gained.size() - 1; k >= 0; k--)
		{
			Node n = (Node)gained.elementAt(k);
			n.dispatchEvent(n, -128, 1);
		}
	}

	// starts scene `next`. type 2 puts it on top of the current scene (which it hides once it has loaded, see
	// GameScene.attachToStack); type 1 returns to a scene already in the stack, closing the ones above it.
	// The scene gets -118 with `param` and loads.
	public static void postTask(byte type, GameScene next, int param)
	{
		GameCanvas game = app.canvas;
		// The scene reads stackMode while it loads, so it is set before the event.
		game.stackMode = type;
		if(type == 2)
		{
			// Only type 2 links the new scene above the current one; type 1 leaves the links as
			// they are.
			next.parentScene = game.topScene;
			game.topScene = next;
		}
		next.dispatchEvent(next, -118, param);
	}

	// closes the top scene: the scene under it gets -118 with `param` (7: take over at once, without loading;
	// 1: back, it reloads and takes over when ready); with nothing under it the top scene is detached
	public static void dispatchMenu(int param)
	{
		GameCanvas game = app.canvas;
		GameScene top = game.topScene;
		if(top == null)
			return;
		GameScene under = top.parentScene;
		if(under != null)
		{
			game.stackMode = 1;
			// The event's source is the closing scene, so the scene under it can tell what it
			// returns from.
			under.dispatchEvent(top, -118, param);
			// If handling the event already put another scene on top, attaching here would undo
			// it.
			if(param == 7 && game.topScene == top)
				under.attachToStack();
			return;
		}
		game.stackMode = 0;
		game.topScene = null;
		top.setParent(null);
	}

	// ---- static helpers: save state ----

	// saving is possible once the saved records have been read at start, and until a write fails
	public static boolean canSave()
	{
		GameCanvas game = app.canvas;
		// A failed write leaves state 1, and every later save is refused until state is 0 again.
		return game != null && game.saved != null && game.records != null && game.saved.state == 0;
	}

	// ---- static helpers: records, language, resources ----

	// the record store holding record `record` (0 game, 1 settings) of save slot `slot`
	public static Text recordName(int record, byte slot)
	{
		return encodeText(STORE_PREFIX + slot + "-" + record);
	}

	// a JAD Flight-Language value or a locale's language code -> language id; anything else 1 (detect / menu)
	public static byte parseLanguage(String code)
	{
		String lower = code.toLowerCase();
		if(lower.startsWith("en"))
			return 7;
		if(lower.startsWith("fr"))
			return 3;
		if(lower.startsWith("de"))
			return 4;
		if(lower.startsWith("es"))
			return 5;
		if(lower.startsWith("it"))
			return 8;
		return 1;
	}

	public static InputStream resource(String path)
	{
		return GameObject.class.getResourceAsStream("/" + path);
	}

	// ---- static helpers: score rows (Sequence overview) ----

	// row state 0 future, 1 current, 2 done -> its frame label's look (disabled, pressed, normal)
	public static void setState(Controller row, byte rowState)
	{
		int look;
		switch(rowState)
		{
		case 1:
			look = 1;
			break;

		case 2:
			look = 0;
			break;

		default:
			look = 2;
			break;
		}
		((Label)row.child(0)).setState(look);
	}

	// the frame number (from 1) shown in the row's frame label
	public static void setFrame(Controller row, int frame)
	{
		((Label)row.child(0)).setText(new Text(frame + 1));
	}

	// ---- static helpers: shared sound / vibration objects ----

	// the vibrator: enabled = the game uses it, silent = the phone can vibrate
	public static GameObject getShared()
	{
		if(vibrator == null)
			vibrator = new GameObject(40);
		return vibrator;
	}

	public static GameObject getSharedRoot()
	{
		return getShared();
	}

	// the sound mixer: channels, the cache of prefetched sounds and their stamps, silent = mute everything
	public static GameObject getSharedInstance()
	{
		if(mixer == null)
			mixer = new GameObject(37);
		return mixer;
	}

	// stops the vibration
	public static void stopVibration()
	{
		GameObject vibrator = getSharedRoot();
		if(vibrator.enabled && vibrator.silent)
			Display.getDisplay(midlet).vibrate(0);
	}

	// re-entrant lock around the sound cache
	public static void lock()
	{
		synchronized(monitor)
		{
			Thread self = Thread.currentThread();
			// The holding thread may lock again; any other thread waits until every hold is
			// released.
			while(holder != null && holder != self)
			{
				try
				{
					monitor.wait();
				}
				catch(InterruptedException e)
				{
				}
			}
			holder = self;
			holds++;
		}
	}

	public static void unlock()
	{
		synchronized(monitor)
		{
			// Unlock by a thread that does not hold the lock does nothing; only the last unlock of
			// the holder frees it and wakes the waiters.
			if(holder == Thread.currentThread() && --holds == 0)
			{
				holder = null;
				monitor.notifyAll();
			}
		}
	}

	// ---- kinds 24 and 27: byte streams over `data` (limit bytes) at `offset`; past the end they read 0 ----

	public final byte readByte()
	{
		// The offset moves on even past the end, so reading on keeps returning 0.
		int at = offset++;
		return at < limit ? data[at] : 0;
	}

	public final short readShort()
	{
		// The high byte keeps its sign and the low byte is masked, giving a signed big-endian
		// short.
		int high = readByte() << 8;
		return (short)(high | readByte() & 0xff);
	}

	public final int readInt()
	{
		int b0 = readByte() << 24;
		int b1 = (readByte() & 0xff) << 16;
		int b2 = (readByte() & 0xff) << 8;
		return b0 | b1 | b2 | readByte() & 0xff;
	}

	public final void readFully(byte buffer[], int start, int n)
	{
		// With limit 10, offset 8 and n 4: two bytes are copied, two are zeros, and offset becomes
		// 12.
		int available = limit - offset;
		if(available > n)
			available = n;
		if(available < 0)
			available = 0;
		if(available > 0)
			System.arraycopy(data, offset, buffer, start, available);
		for(int k = available; k < n; k++)
			buffer[start + k] = 0;
		offset += n;
	}

	public final void seek(int position)
	{
		offset = position;
	}

	private void room(int n)
	{
		if(offset + n > data.length)
		{
			// At least doubles: 64 bytes with offset 63 and an int to write grow to 128.
			int size = data.length * 2;
			if(size < offset + n)
				size = offset + n;
			byte grown[] = new byte[size];
			// Only the bytes up to limit have been written, so only they are copied.
			System.arraycopy(data, 0, grown, 0, limit);
			data = grown;
		}
	}

	private void wrote(int n)
	{
		offset += n;
		// limit is the furthest byte written; seeking back and writing again never shortens the
		// record.
		if(offset > limit)
			limit = offset;
	}

	public final void writeByte(byte b)
	{
		room(1);
		data[offset] = b;
		wrote(1);
	}

	public final void writeShort(short s)
	{
		room(2);
		data[offset] = (byte)(s >> 8);
		data[offset + 1] = (byte)s;
		wrote(2);
	}

	public final void writeInt(int v)
	{
		room(4);
		data[offset] = (byte)(v >> 24);
		data[offset + 1] = (byte)(v >> 16);
		data[offset + 2] = (byte)(v >> 8);
		data[offset + 3] = (byte)v;
		wrote(4);
	}

	// a stream opened to write stores what was written as the store's only record; enabled is false if that failed
	public final void close()
	{
		if(recordStore == null)
			return;
		try
		{
			// Only a stream opened to write, and only while its writes have succeeded, stores a
			// record.
			if(option && enabled)
			{
				RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
				// The first existing record is overwritten, so the store keeps a single record.
				if(records.hasNextElement())
					recordStore.setRecord(records.nextRecordId(), data, 0, limit);
				else
					recordStore.addRecord(data, 0, limit);
				records.destroy();
			}
		}
		catch(Exception e)
		{
			enabled = false;
		}
		// The store is closed even when the write failed.
		try
		{
			recordStore.closeRecordStore();
		}
		catch(Exception e)
		{
		}
		// A second close() then returns at once.
		recordStore = null;
	}

	// ---- kind 27: the archive's package table ----

	// reads the offset table at the start of the archive once: int N, then N package offsets
	public final void ensureLoaded()
	{
		// values stays null until the table is read, then the table is kept.
		if(values == null)
		{
			// Moves the stream to its start; a reader using the stream afterwards has to seek to
			// its own offset.
			seek(0);
			int n = readInt();
			int table[] = new int[n];
			for(int k = 0; k < n; k++)
				table[k] = readInt();
			values = table;
		}
	}

	// a reader for package `id`, not loaded yet
	public final ObjectReader createObject(int id)
	{
		ObjectReader reader = new ObjectReader(3);
		reader.owner = this;
		reader.argIndex = (short)id;
		reader.loadState = 0;
		return reader;
	}

	// ---- static helpers: the game in progress ----

	// a game has been started and is neither over nor abandoned
	public static boolean hasSave()
	{
		GameObject race = app.canvas.race;
		return race != null && race.store.exists();
	}

	// leaving the game: nothing it started keeps sounding or vibrating
	public static void silence()
	{
		GameObject sounds = getSharedInstance();
		// The channels are also reached by the sound cache, so they are stopped under its lock.
		lock();
		for(int c = 0; c < CHANNELS; c++)
			sounds.channels[c].stop();
		unlock();
		stopVibration();
	}

	public static void resetAll()
	{
		silence();
	}

	// ---- kind 42: the save manager ----

	// record 1 (the settings) only
	public final void write()
	{
		// state 0: written; state 1: the write failed.
		state = writeRecord(1) ? 0 : 1;
	}

	// record 0 (the game in progress and the statistics) and record 1 (the settings)
	public final void save()
	{
		boolean written = writeRecord(0);
		// Record 1 is written even when record 0 failed.
		if(!writeRecord(1))
			written = false;
		state = written ? 0 : 1;
	}

	// at start, some records are missing: they are written from the objects in memory
	public final void rebuild()
	{
		if(kind != 42)
		{
			rebuildSim();
			return;
		}
		state = 0;
		for(int i = 0; i < missing.length; i++)
		{
			for(int j = 0; j < missing[i].length; j++)
			{
				if(missing[i][j])
				{
					// writeRecord takes the slot of record j from data[j] to build the store's
					// name: slot 0, record 1 gives a name ending in 0-1.
					data[j] = (byte)i;
					// An entry stays missing only where its write failed.
					missing[i][j] = !writeRecord(j);
					if(missing[i][j])
						state = 1;
				}
			}
		}
	}

	// at start, the saved data is unusable: settings and statistics go back to their first values and every record is rewritten
	public final void reset()
	{
		if(kind == 20)
		{
			restartRace();
			return;
		}
		GameCanvas game = app.canvas;
		if(game.settings != null)
			game.settings.clearSettings();
		if(game.records != null)
			game.records.clearStats();
		state = 0;
		for(int i = 0; i < missing.length; i++)
		{
			for(int j = 0; j < missing[i].length; j++)
			{
				// Unlike rebuild(), every record is written whether or not it was missing.
				data[j] = (byte)i;
				missing[i][j] = !writeRecord(j);
				if(missing[i][j])
					state = 1;
			}
		}
	}

	// record 0: short 78, int 946516, the game in progress, the statistics; record 1: the settings
	private boolean writeRecord(int record)
	{
		GameCanvas game = app.canvas;
		// Without the objects a record holds, nothing is opened and the record counts as not
		// written.
		if(record == 0 && (game.race == null || game.records == null) || record == 1 && game.settings == null)
			return false;
		GameObject out = new GameObject(recordName(record, data[record]), (byte)1, 24);
		if(out.enabled)
		{
			if(record == 0)
			{
				out.writeShort(SAVE_VERSION);
				out.writeInt(SAVE_MAGIC);
				game.race.writeState(out);
				game.records.writeStats(out);
			}
			else
			{
				game.settings.writeSettings(out);
			}
		}
		// close() runs whether or not the open succeeded; out.enabled then tells whether the open
		// and the write both succeeded.
		out.close();
		return out.enabled;
	}

	// ---- kind 15: settings ----

	private void clearSettings()
	{
		name = new Text();
		total = FULL_VOLUME;
		enabled = true;
		marked = true;
		selection = 0;
		option = false;
		offset = 0;
		primary = new int[1];
		secondary = new int[1];
		parts = new GameObject(11);
	}

	public final void setSound(boolean on)
	{
		total = on ? FULL_VOLUME : 0;
	}

	public final void chooseCharacter(short character)
	{
		selection = (byte)character;
	}

	// the layout GameCanvas reads at start: short sound, byte second option, byte vibration, per player (character, hand),
	// byte character, the two part slots, byte handedness, int name limit, short name length, the name's bytes
	private void writeSettings(GameObject out)
	{
		// The per-player values are refreshed from the Sim choice and the hand before they are
		// written.
		primary[0] = selection;
		secondary[0] = option ? 0 : 1;
		out.writeShort(total);
		out.writeByte((byte)(marked ? 1 : 0));
		out.writeByte((byte)(enabled ? 1 : 0));
		for(int i = 0; i < primary.length; i++)
		{
			out.writeByte((byte)primary[i]);
			out.writeByte((byte)secondary[i]);
		}
		out.writeByte(selection);
		out.writeByte(parts.slots[0]);
		out.writeByte(parts.slots[1]);
		out.writeByte((byte)(option ? 1 : 0));
		byte bytes[] = name.bytes;
		int n = lengthOf(bytes);
		// The name's length goes twice, as an int and as a short, and no terminator follows the
		// bytes.
		out.writeInt(n);
		out.writeShort((short)n);
		for(int k = 0; k < n; k++)
			out.writeByte(bytes[k]);
		// the saved profile's name: the main menu's Play goes on with this bowler instead of making a new one
		Label.profileName = new Text(name);
	}

	// kind 11 (the part choices) from a record: its two slots
	public final void read(GameObject in)
	{
		slots[0] = in.readByte();
		slots[1] = in.readByte();
	}

	// ---- kind 19: statistics ----

	private void clearStats()
	{
		values = new int[MODES];
		counts = new int[1];
		totals = new int[1];
		packed = 0;
		minValue = 0;
		stage = -1;
		scores = new Board(2);
		profile = new GameObject(46);
	}

	// best score per mode, games, pins, strikes, spares, the best card, rank points (now and before the last game)
	public final void writeStats(GameObject out)
	{
		out.writeByte((byte)values.length);
		for(int k = 0; k < values.length; k++)
			out.writeInt(values[k]);
		out.writeInt(counts[0]);
		out.writeInt(totals[0]);
		out.writeInt(packed);
		out.writeInt(minValue);
		scores.save(out);
		// Rank points stay within 0..1000, so a short holds them.
		out.writeShort((short)profile.stage);
		out.writeShort((short)profile.amount);
	}

	public final void loadStats(GameObject in)
	{
		int n = in.readByte();
		// At least MODES slots are kept, so modes 0..7 exist even with fewer saved values.
		values = new int[n > MODES ? n : MODES];
		for(int k = 0; k < n; k++)
			values[k] = in.readInt();
		counts[0] = in.readInt();
		totals[0] = in.readInt();
		packed = in.readInt();
		minValue = in.readInt();
		scores.load(in);
		profile.stage = in.readShort();
		profile.amount = in.readShort();
		profile.enabled = false;
		profile.option = false;
		stage = -1;
		// the start reads the statistics right after the settings: the saved profile's globals follow them
		GameObject settings = app.canvas.settings;
		Label.profileName = new Text(settings.name);
		Label.hasProfile = lengthOf(settings.name.bytes) > 0;
		Label.soundOn = settings.total != 0 ? 1 : 0;
	}

	// a finished game: its card and its mode. stage = the new best score of the mode, -1 if none; the rank points move by
	// (score - 100) / 4 within 0..1000; profile.enabled = a new rank (each 100 points), profile.option = points lost
	public final void addGame(Board card, int mode)
	{
		int score = card.score;
		counts[0]++;
		totals[0] += score;
		for(int frame = 0; frame < 10; frame++)
		{
			// The tenth frame has a third cell for its bonus ball.
			int rolls = frame == 9 ? 3 : 2;
			for(int roll = 0; roll < rolls; roll++)
			{
				int mark = card.cellAt(frame, roll);
				// packed counts strikes and minValue spares, as writeStats saves them.
				if(mark == 10)
					packed++;
				else if(mark == 11)
					minValue++;
			}
		}
		stage = -1;
		// A mode outside the table records no best score.
		if(mode >= 0 && mode < values.length && score > values[mode])
		{
			values[mode] = score;
			stage = score;
		}
		if(score > scores.score)
		{
			Board best = new Board(2);
			// The best card is copied, not shared, so later changes to `card` do not alter it.
			System.arraycopy(card.cells, 0, best.cells, 0, best.cells.length);
			best.score = card.score;
			best.row = card.row;
			best.prevRow = card.prevRow;
			best.column = card.column;
			best.prevColumn = card.prevColumn;
			best.cursor = card.cursor;
			best.active = card.active;
			best.done = card.done;
			best.tick = card.tick;
			best.phase = card.phase;
			scores = best;
		}
		GameObject rank = profile;
		int before = rank.stage;
		// Java division truncates toward 0: 500 points and a score of 180 give 520; a score of 60
		// gives 490; a score of 98 changes nothing.
		int points = before + (score - 100) / 4;
		if(points < 0)
			points = 0;
		if(points > RANK_POINTS)
			points = RANK_POINTS;
		// amount keeps the points before this game for writeStats.
		rank.amount = before;
		rank.stage = points;
		// 590 to 610 is a new rank; 500 to 520 is not.
		rank.enabled = points / 100 > before / 100;
		rank.option = points < before;
	}

	// ---- kind 44: cheat state ----

	// code entry goes on from the start: entry mode armed, no digit typed yet
	public final void restart()
	{
		enabled = false;
		amount = 0;
		marked = true;
		stage = 0;
		packed = 0;
	}

	// ---- kinds 36 (font), 41 (int data), 34 (sound) from the archive ----

	public final void read(ObjectReader reader)
	{
		switch(kind)
		{
		case 36:
		{
			int face = reader.readByte() & 0xff;
			int style = reader.readByte() & 0xff;
			int size = reader.readByte() & 0xff;
			try
			{
				font = Font.getFont(face, style, size);
			}
			catch(IllegalArgumentException e)
			{
				// An invalid face, style or size makes getFont throw; the default font is used.
				font = Font.getDefaultFont();
			}
			// The colour is read in every case so the next item of the package starts in the right
			// place.
			color = reader.readInt();
			break;
		}

		case 41:
			// A short count, then that many ints.
			values = reader.readIntArray(reader.readShortValue());
			break;

		case 34:
			data = reader.readBytes(reader.readInt());
			break;

		default:
			break;
		}
	}

	// ---- kind 36: font ----

	public final int textWidth(Text t)
	{
		return measure(t, 0, lengthOf(t.bytes), false);
	}

	// width of bytes start..end-1 (stopping at the terminator); trim leaves out trailing spaces
	public final int measure(Text t, int start, int end, boolean trim)
	{
		byte bytes[] = t.bytes;
		int stop = lengthOf(bytes);
		if(end < stop)
			stop = end;
		if(trim)
		{
			while(stop > start && bytes[stop - 1] == ' ')
				stop--;
		}
		// An empty range is 0 wide without asking the font.
		if(stop <= start)
			return 0;
		return font.stringWidth(chars(bytes, start, stop));
	}

	public final int lineHeight()
	{
		return font.getHeight();
	}

	// draws bytes start..end-1 of t with its top-left corner at (x, y), in this font's colour
	public final void draw(Painter p, Text t, int start, int end, int x, int y)
	{
		byte bytes[] = t.bytes;
		int stop = lengthOf(bytes);
		if(end < stop)
			stop = end;
		if(stop <= start)
			return;
		Graphics g = p.g;
		g.setFont(font);
		g.setColor(color);
		g.drawString(chars(bytes, start, stop), x, y, Graphics.TOP | Graphics.LEFT);
	}

	private static String chars(byte bytes[], int start, int stop)
	{
		char text[] = new char[stop - start];
		for(int k = start; k < stop; k++)
			text[k - start] = (char)(bytes[k] & 0xff);
		return new String(text);
	}

	// ---- kind 34: sound (a WAV file played through JSR-135) ----

	public final void createPlayer()
	{
		// Once a player exists it is kept; a failure leaves null, so getState tries again on every
		// call.
		if(player != null)
			return;
		try
		{
			Playback playback = new Playback(data, format);
			// The loop count is set while the player is not started, as setLoopCount requires.
			if(looping)
				playback.setLoopCount(-1);
			player = playback;
		}
		catch(Exception e)
		{
			player = null;
		}
	}

	// the player's state; a sound without a player gets one first (REALIZED), 0 (CLOSED) when it cannot be played
	public final int getState()
	{
		if(player == null)
			createPlayer();
		if(player == null)
			return Player.CLOSED;
		return player.getState();
	}

	// A JSR-135 player over a sound's bytes that keeps its own state (UNREALIZED .. STARTED, CLOSED), as Sequence's
	// cache needs it. Some players never report their state (MicroEmulator's always answer CLOSED) or close themselves
	// when they stop: once such a player has played, the next start() opens a new one over the same bytes.
	private static final class Playback implements Player, PlayerListener
	{
		private final byte bytes[];
		private final String type;
		private Player device;
		private int state;
		private int loops;
		private int appliedLoops;
		private boolean played;

		Playback(byte soundBytes[], String contentType) throws Exception
		{
			bytes = soundBytes;
			type = contentType;
			loops = 1;
			state = Player.UNREALIZED;
			// Opening and realizing here make a sound that cannot be played throw at once, so
			// createPlayer keeps no player.
			open();
			realize();
		}

		private void open() throws Exception
		{
			device = Manager.createPlayer(new ByteArrayInputStream(bytes), type);
			// The listener hears the end of the sound and moves `state` back to PREFETCHED.
			device.addPlayerListener(this);
			// A new device plays once until setLoopCount says otherwise.
			appliedLoops = 1;
			played = false;
		}

		public void realize() throws MediaException
		{
			if(state == Player.UNREALIZED)
			{
				device.realize();
				state = Player.REALIZED;
			}
		}

		public void prefetch() throws MediaException
		{
			realize();
			if(state == Player.REALIZED)
			{
				device.prefetch();
				state = Player.PREFETCHED;
			}
		}

		public void start() throws MediaException
		{
			prefetch();
			// Start only from PREFETCHED; a closed Playback stays silent.
			if(state != Player.PREFETCHED)
				return;
			if(played && device.getState() == Player.CLOSED)
			{
				try
				{
					open();
				}
				catch(Exception e)
				{
					throw new MediaException(e.toString());
				}
				device.realize();
				device.prefetch();
			}
			// The count is applied only when it changed and while the device is stopped, since a
			// started player throws on setLoopCount.
			if(appliedLoops != loops)
			{
				device.setLoopCount(loops);
				appliedLoops = loops;
			}
			played = true;
			// state is set before the device starts so an end event during start() is not lost.
			state = Player.STARTED;
			device.start();
		}

		public void stop() throws MediaException
		{
			if(state == Player.STARTED)
			{
				// Set first, so the STOPPED event caused by stop() finds the state already
				// changed.
				state = Player.PREFETCHED;
				device.stop();
			}
		}

		public void deallocate()
		{
			// A started player is stopped before its resources are given back.
			if(state == Player.STARTED)
			{
				try
				{
					stop();
				}
				catch(MediaException e)
				{
				}
			}
			if(state == Player.PREFETCHED)
			{
				device.deallocate();
				state = Player.REALIZED;
			}
		}

		public void close()
		{
			state = Player.CLOSED;
			device.close();
		}

		public long setMediaTime(long time) throws MediaException
		{
			return device.setMediaTime(time);
		}

		public long getMediaTime()
		{
			return device.getMediaTime();
		}

		public int getState()
		{
			return state;
		}

		public long getDuration()
		{
			return device.getDuration();
		}

		public String getContentType()
		{
			return type;
		}

		public void setLoopCount(int count)
		{
			// JSR-135 forbids changing the loop count of a started player.
			if(state == Player.STARTED)
				throw new IllegalStateException();
			loops = count;
		}

		public void addPlayerListener(PlayerListener listener)
		{
			device.addPlayerListener(listener);
		}

		public void removePlayerListener(PlayerListener listener)
		{
			device.removePlayerListener(listener);
		}

		public Control[] getControls()
		{
			return device.getControls();
		}

		public Control getControl(String controlType)
		{
			return device.getControl(controlType);
		}

		// the end of the sound: back to PREFETCHED, ready to start again
		public void playerUpdate(Player source, String event, Object eventData)
		{
			// Events from a device replaced by open() are ignored.
			if(source == device && state == Player.STARTED && (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event)))
				state = Player.PREFETCHED;
		}
	}

	// sounds of one content type compete for the device's players
	public final String getName()
	{
		return format;
	}

	// gives back the prefetched resources (the player stays REALIZED) and leaves the cache
	public final void release()
	{
		leaveCache();
		if(player == null)
			return;
		try
		{
			if(player.getState() == Player.STARTED)
				player.stop();
			player.deallocate();
		}
		catch(Exception e)
		{
		}
	}

	// closes the player and leaves the cache
	public final void dispose()
	{
		leaveCache();
		if(player != null)
			player.close();
		player = null;
	}

	private void leaveCache()
	{
		GameObject sounds = getSharedInstance();
		for(int k = 0; k < CACHE_SIZE; k++)
		{
			// Every cache slot holding this sound is cleared.
			if(sounds.cache[k] == this)
				sounds.cache[k] = null;
		}
	}

	// ---- kind 35: sound channel ----

	public final void stop()
	{
		if(sound == null || sound.player == null)
			return;
		try
		{
			sound.player.stop();
			// Rewound, so the next start plays from the beginning.
			sound.player.setMediaTime(0);
		}
		catch(Exception e)
		{
		}
	}

	public final void setLooping(boolean loop)
	{
		looping = loop;
	}

	public final void setSound(GameObject next)
	{
		sound = next;
		if(next == null)
			return;
		next.looping = looping;
		Player p = next.player;
		// A started player's loop count cannot change; it keeps the one it has.
		if(p != null && p.getState() != Player.STARTED)
		{
			try
			{
				p.setLoopCount(looping ? -1 : 1);
				p.setMediaTime(0);
			}
			catch(Exception e)
			{
			}
		}
	}

	// ---- kind 20: the game in progress (GameScene's race). GameScene hears of it through the root's notifyRoot:
	// 3 game over, 4..7 show aiming step 1..4, 9 put the meters away, 10 the lane ready to aim, 12 the roll starts, 15 its result ----

	// the player whose turn it is (the session holds one: Board parts[0]); its `scores` is the score card
	public final GameObject player()
	{
		return scores.parts[0];
	}

	// the pins down on the lane before the next ball
	public final short record()
	{
		return player().lastValue;
	}

	// where the ball starts: step 1's value as a 16.16 fraction of the lane's width (what Boid.applyInput takes)
	public final int time()
	{
		// Byte 255 gives 65536, the full width; byte 128 gives 32896.
		return ((packed >> 24 & 0xff) << 16) / 255;
	}

	// step 2's value as the ball's line: the tangent of its angle off straight down the lane (16.16)
	private int line()
	{
		// Byte 0 gives -3277, byte 128 gives 0, byte 255 gives 3251.
		return ((packed >> 16 & 0xff) - 128) * MAX_LINE / 128;
	}

	// step 4's value (spin); steps 1 to 3 are written into `packed` by GameScene
	public final void setSpin(int value)
	{
		// Only the low byte changes; steps 1 to 3 keep their bytes.
		packed = packed & ~0xff | value & 0xff;
	}

	// the line of steps 1 and 2 meets the head pin's row in the pocket of the bowler's hand
	public final boolean inPocket()
	{
		// -HEAD_PIN is the positive distance to the head pin's row, so the line's slope times it
		// is the sideways drift there.
		int x = (int)((long)time() * LANE_WIDTH >> 16) + (int)((long)line() * -HEAD_PIN >> 16);
		// A centred straight ball reaches x 34672 against a right-hand pocket of 38469, a miss of
		// 3797, outside the 2621 allowed.
		int pocket = (LANE_WIDTH >> 1) + (player().amount != 0 ? POCKET : -POCKET);
		int miss = x - pocket;
		if(miss < 0)
			miss = -miss;
		return miss <= POCKET_WIDTH;
	}

	// ends the current aiming step: the next step's meter, or after step 4 the throw
	public final void finish()
	{
		// Only during the four aiming steps; later calls do nothing.
		if(stage < 1 || stage > 4)
			return;
		GameCanvas game = app.canvas;
		if(stage < 4)
		{
			stage++;
			// Step 2 sends 5, step 4 sends 7.
			game.notifyRoot(3 + stage, 0);
			return;
		}
		throwBall();
		stage = 5;
		// The playback clock restarts for the new roll; enabled false means not skipping.
		clock = 0;
		enabled = false;
		game.notifyRoot(9, 0);
		game.notifyRoot(12, 0);
		GameCanvas lane = game.raceLayer;
		if(lane != null)
			lane.trigger((byte)0);
	}

	// the ball leaves the bowler's hand: from step 1's place, along step 2's line, at step 3's speed, with step 4's spin
	private void throwBall()
	{
		// The lane goes back to the throw's start, frame 0 recorded, before the ball gets its
		// velocity.
		track.save(time(), record());
		// Power 128 gives 327680 + 131585 = 459265, about 7 m/s.
		int speed = MIN_SPEED + (int)((long)(packed >> 8 & 0xff) * SPEED_RANGE / 255);
		int slope = line();
		int hook = (packed & 0xff) * MAX_HOOK / 255;
		// a right hand (amount 1) hooks towards the left of the lane, a left hand towards the right
		if(player().amount != 0)
			hook = -hook;
		Boid ball = track.world.parent;
		ball.stepTimer = hook;
		int across = (int)((long)speed * slope >> 16);
		// Down the lane is negative; the ball's speed along it is speed(1 - slope^2 / 2), the
		// small-angle cosine, with >> 17 halving.
		int along = -speed + (int)((long)speed * ((long)slope * slope >> 16) >> 17);
		ball.setVelocity(across, 0, along);
	}

	// the playback has moved on dt ms: simulate the roll far enough ahead of it, or all of it when skipping (`enabled`)
	public final void advance(int dt)
	{
		if(stage != 5)
			return;
		clock += dt;
		GameObject roll = track;
		// Playback runs at twice the recorded speed: clock t ms with frames every s ms needs 2t /
		// s frames, plus AHEAD spare ones.
		int needed = (clock << 1) / roll.step + AHEAD;
		while(!roll.finished && (enabled || roll.maxValue < needed))
			roll.simulate();
	}

	// the roll is over: its pins go on the score card and the lane shows the result. `enabled` (skipping) stays set until the
	// next ball: the throw GameCanvas plays when skipping still ends in event 11, which must not start a playback then
	public final void complete()
	{
		if(stage != 5)
			return;
		score();
		GameCanvas game = app.canvas;
		GameCanvas lane = game.raceLayer;
		if(lane != null)
			lane.showPins(record());
		game.notifyRoot(15, 0);
		// the HUD after the roll: all pins down shows the "nice" box and the next-ball hint, else the diagram and the score
		game.notifyRoot(18, record() == 1023 ? 3 : 1);
	}

	// the pins this roll knocked down, as Board marks them (10 strike, 11 spare, 12 none, else the count), then the next ball or frame
	private void score()
	{
		// The roll is simulated to its end first, so knocked() sees the final pins.
		while(!track.finished)
			track.simulate();
		GameObject bowler = player();
		Board card = bowler.scores;
		int before = bowler.lastValue;
		// cheats: 1111 takes every pin still standing down; a code under 1000 sets the Sim's status points
		GameObject cheat = app.canvas.cheat;
		// `after` includes the pins already down before this ball.
		int after = cheat.cheats[0] ? 0x3ff : before | track.knocked();
		if(cheat.cheats[1])
			app.canvas.records.profile.stage = cheat.values[1];
		int count = 0;
		for(int pin = 0; pin < 10; pin++)
		{
			// Only pins newly down this ball are counted.
			if(Engine.testBit(after & ~before, pin))
				count++;
		}
		int frame = card.row;
		int ball = card.column;
		int mark = count != 0 ? count : 12;
		// the rack is new for a frame's first ball, and in the tenth frame after a strike or a spare
		boolean fresh = ball == 0;
		if(!fresh)
		{
			int previous = card.cellAt(frame, ball - 1);
			fresh = previous == 10 || previous == 11;
			// A spare when this ball clears what the frame's earlier ball left standing.
			if(!fresh && card.scoreAt(frame, ball - 1) + count == 10)
				mark = 11;
		}
		// Ten pins make a strike only on a fresh rack.
		if(fresh && count == 10)
			mark = 10;
		card.setValue(mark);
		boolean over;
		if(frame < 9)
			over = ball == 1 || mark == 10;
		else
			over = ball == 2 || ball == 1 && card.cellAt(9, 0) != 10 && mark != 11;
		if(over)
		{
			card.advance();
		}
		else
		{
			card.column++;
			card.updateScore();
		}
		// The pins down carry over to the next ball of the frame.
		bowler.lastValue = (short)after;
		marked = mark == 10 || mark == 11;
		// Stage 6 waits for next().
		stage = 6;
	}

	// after the result: the next ball (on a new rack after a strike, a spare or a finished frame), or the end of the game
	public final void next()
	{
		if(stage != 6)
			return;
		enabled = false;
		GameObject bowler = player();
		Board card = bowler.scores;
		GameCanvas game = app.canvas;
		// Past the tenth frame the game is over: stage 8 ends exists(), and the game goes into the
		// statistics under the bowler's mode.
		if(card.row > 9)
		{
			stage = 8;
			scores.done = true;
			game.records.addGame(card, bowler.base);
			game.notifyRoot(3, 0);
			return;
		}
		int ball = card.column;
		// a new rack; cheat 9000 + mask: the pins of the mask start down, as on a second ball
		if(ball == 0 || card.cellAt(card.row, ball - 1) == 10 || card.cellAt(card.row, ball - 1) == 11)
			bowler.lastValue = (short)(app.canvas.cheat.cheats[2] ? app.canvas.cheat.values[2] : 0);
		stage = 1;
		// The lane is reset for the coming ball with the pins already down swept away.
		track.save(time(), record());
		GameCanvas lane = game.raceLayer;
		if(lane != null)
			lane.showPins(record());
		game.notifyRoot(10, 0);
		game.notifyRoot(4, 0);
		game.notifyRoot(18, 0);
	}

	// kind 20 is its own `store`: a game was started and is neither over nor abandoned
	public final boolean exists()
	{
		return scores.active && stage >= 1 && stage <= 6;
	}

	// abandons the game in progress
	public final void clear()
	{
		scores.active = false;
		stage = 0;
		enabled = false;
		marked = false;
	}

	// a new game for the bowler's Sim (primary[0]) and hand (secondary[0]), in the session mode `base`
	public final void newGame()
	{
		takeSettings();
		// The old card gives its players up before a new card takes their place.
		scores.releaseParts();
		scores = new Board(base, primary, null, secondary, 0);
		stage = 1;
		packed = FIRST_THROW;
		enabled = false;
		marked = false;
		track.save(time(), record());
	}

	// reset() on kind 20: the same bowler starts the game again
	private void restartRace()
	{
		clear();
		newGame();
	}

	// the bowler's Sim or hand changed in the editor: the game in progress and the next one follow
	public final void refresh()
	{
		takeSettings();
		GameObject bowler = player();
		bowler.character = primary[0];
		bowler.amount = secondary[0];
	}

	// the Sim and the hand of the bowler's settings (option set = hand 0, as Board makes its players)
	private void takeSettings()
	{
		GameObject settings = app.canvas.settings;
		primary[0] = settings.selection;
		secondary[0] = settings.option ? 0 : 1;
	}

	// kind 20: the game into record 0 (after its header); kind 38: a player inside its session (Board.save)
	public final void writeState(GameObject out)
	{
		if(kind == 38)
		{
			out.writeByte((byte)character);
			out.writeByte((byte)amount);
			out.writeShort(lastValue);
			scores.save(out);
			return;
		}
		out.writeByte((byte)stage);
		out.writeInt(packed);
		scores.save(out);
	}

	// kind 20: the game back from record 0; kind 19 (the statistics after it) reads its own part
	public final void loadFrom(GameObject in)
	{
		if(kind == 19)
		{
			loadStats(in);
			return;
		}
		stage = in.readByte();
		packed = in.readInt();
		scores.releaseParts();
		// A fresh card of the same mode and bowler is built before the saved one is read into it.
		scores = new Board(base, primary, null, secondary, 0);
		scores.load(in);
		enabled = false;
		marked = false;
		// saved during a roll: the same throw knocks down the same pins
		if(stage == 5)
		{
			// The throw comes only from the saved steps, so simulating it again gives the same
			// pins; score() leaves stage 6.
			throwBall();
			score();
		}
		// The lane is then set for the coming ball.
		track.save(time(), record());
	}

	// ---- kind 38: a player (Board parts) ----

	// a player of Sim `sim` (0-5), hand `hand` (0 left, 1 right), in a session of mode `mode` (Board's first argument)
	public GameObject(int sim, int hand, int mode, int i)
	{
		this(i);
		character = sim;
		amount = hand;
		base = mode;
	}

	// back from its session (Board.load)
	public final void readFrom(GameObject in, int mode)
	{
		character = in.readByte();
		amount = in.readByte();
		lastValue = in.readShort();
		base = mode;
		scores.load(in);
	}

	// the session lets the player go
	public final void clearState()
	{
		scores = null;
		lastValue = 0;
	}

	// ---- kind 17: the roll, simulated on Boid's ball and pins and recorded every `step` ms (Boid makes it for itself) ----

	public GameObject(int interval, Boid owner, int i)
	{
		this(i);
		step = interval;
		world = owner;
		table = this;
		// FRAMES frames of 11 objects (the ball, ten pins) of four ints each: 8272 ints.
		poses = new int[FRAMES * 11 * 4];
		totals = new int[FRAMES];
		flush();
	}

	// nothing recorded yet (Boid.applyInput calls it once the ball and the pins are back in place)
	public final void flush()
	{
		// maxValue -1 means no frame recorded; the first recordFrame writes frame 0.
		minValue = -1;
		maxValue = -1;
		total = 0;
		elapsed = 0;
		firstHitFrame = -1;
		ballOutFrame = -1;
		away = 0;
		contacts = 0;
		finished = false;
	}

	// the ball at `aim` (a 16.16 fraction of the lane's width), the pins of `mask` swept away: the lane as it stands is frame 0
	public final void save(int aim, int mask)
	{
		world.applyInput(aim, (short)mask);
		recordFrame();
	}

	// one frame of the roll: MOVES moves of the ball and the pins, each followed by the lane's edges and the collisions
	private void simulate()
	{
		Boid ball = world.parent;
		Boid pins[] = world.children;
		for(int m = 0; m < MOVES; m++)
		{
			// A ball in the pit no longer moves.
			if((away & BALL_PIT) == 0)
				ball.advance(MOVE);
			for(int p = 0; p < 10; p++)
			{
				if(pins[p].state != 32)
					pins[p].advance(MOVE);
			}
			// Edges come before collisions, so a ball or pin that just left the lane takes part in
			// no collision.
			keepOnLane(ball, pins);
			collide(ball, pins);
		}
		// over once the ball is in the pit and no pin falls or wobbles any more, or when no frame is left
		boolean settled = (away & BALL_PIT) != 0;
		for(int p = 0; p < 10; p++)
		{
			// State bits 2 and 4 mark a pin that still falls or wobbles.
			if((pins[p].state & 6) != 0)
				settled = false;
		}
		// The last slot is FRAMES - 1: at maxValue 186 frame 187 is recorded and the roll ends.
		if(settled || maxValue + 1 >= FRAMES - 1)
			finished = true;
		recordFrame();
	}

	// the ball drops into a gutter (no more hook, no more pins) or the pit; a pin that leaves the deck stops there
	private void keepOnLane(Boid ball, Boid pins[])
	{
		if((away & BALL_PIT) == 0)
		{
			if(ball.posZ < PIT)
			{
				ball.setStoppingAndHalt(true);
				away |= BALL_PIT;
				// maxValue + 1 is the frame being simulated; only the first exit is kept.
				if(ballOutFrame < 0)
					ballOutFrame = maxValue + 1;
			}
			else if((away & BALL_GUTTER) == 0 && (ball.posX < 0 || ball.posX > LANE_WIDTH))
			{
				ball.curveDisabled = true;
				ball.setStopping(true);
				// The ball sits in the middle of its gutter: x -7405 or 76480.
				ball.posX = ball.posX < 0 ? -(GUTTER_WIDTH >> 1) : LANE_WIDTH + (GUTTER_WIDTH >> 1);
				away |= BALL_GUTTER;
				if(ballOutFrame < 0)
					ballOutFrame = maxValue + 1;
			}
		}
		for(int p = 0; p < 10; p++)
		{
			Boid pin = pins[p];
			if(pin.state == 32 || Engine.testBit(away, p))
				continue;
			if(pin.posZ < PIT)
			{
				pin.setStoppingAndHalt(true);
				away |= 1 << p;
			}
			else if(pin.posX < -pin.radius || pin.posX > LANE_WIDTH + pin.radius)
			{
				pin.setStopping(true);
				away |= 1 << p;
			}
		}
	}

	// the ball against the pins, the pins against each other, and pins lying down sweeping standing ones (Boid's recoil)
	private void collide(Boid ball, Boid pins[])
	{
		// A ball in a gutter or the pit hits no pin.
		boolean rolling = (away & (BALL_GUTTER | BALL_PIT)) == 0;
		for(int p = 0; p < 10; p++)
		{
			Boid pin = pins[p];
			if(pin.state == 32 || Engine.testBit(away, p))
				continue;
			if(rolling && touch(ball, pin, BALL_RADIUS + pin.radius, p) && firstHitFrame < 0)
				firstHitFrame = maxValue + 1;
			for(int q = p + 1; q < 10; q++)
			{
				Boid other = pins[q];
				if(other.state != 32 && !Engine.testBit(away, q))
					touch(pin, other, pin.radius + other.radius, 10 + p * (19 - p) / 2 + q - p - 1);
			}
			if(pin.state == 2 && pin.isLying())
			{
				for(int q = 0; q < 10; q++)
				{
					Boid standing = pins[q];
					if(q != p && standing.state == 1 && !Engine.testBit(away, q) && pin.isWithinRange(standing.posX, standing.posZ, standing.radius))
						standing.applyRecoil(pin);
				}
			}
		}
	}

	// two bodies closer than `reach` and closing in: Boid.resolveCollision works out the impulse, the faster one moving.
	// One impulse a contact: bit `pair` of `contacts` stays set until the two are apart again
	private boolean touch(Boid a, Boid b, int reach, int pair)
	{
		long bit = 1L << pair;
		int dx = b.posX - a.posX;
		int dz = b.posZ - a.posZ;
		int range = (int)((long)reach * reach >> 16);
		// The box test skips the squares for bodies clearly apart; distances are compared squared,
		// in 16.16.
		if(dx >= reach || -dx >= reach || dz >= reach || -dz >= reach || (int)((long)dx * dx >> 16) + (int)((long)dz * dz >> 16) >= range)
		{
			// Apart again: the next contact of the pair gets a new impulse.
			contacts &= ~bit;
			return false;
		}
		if((contacts & bit) != 0)
			return false;
		Boid mover = a;
		Boid other = b;
		// The faster body (sum of absolute speeds) moves; dx, dz are flipped to keep pointing from
		// it to the other.
		if(pace(b) > pace(a))
		{
			mover = b;
			other = a;
			dx = -dx;
			dz = -dz;
		}
		// No impulse unless the mover is active and heading toward the other (positive dot
		// product).
		if(!mover.isActive() || (long)mover.velX * dx + (long)mover.velZ * dz <= 0)
			return false;
		world.resolveCollision(mover, other, range);
		contacts |= bit;
		return true;
	}

	private static int pace(Boid body)
	{
		return (body.velX < 0 ? -body.velX : body.velX) + (body.velZ < 0 ? -body.velZ : body.velZ);
	}

	// the pins down when the roll is over: swept away before it, off the deck, lying, falling, or wobbling towards a fall
	private int knocked()
	{
		int mask = 0;
		for(int p = 0; p < 10; p++)
		{
			Boid pin = world.children[p];
			if(pin.state == 32 || Engine.testBit(away, p) || pin.isLying() || pin.state == 2 || pin.state == 4 && pin.turning)
				mask |= 1 << p;
		}
		return mask;
	}

	// the next frame: where the ball and each pin are, the ball's velocity and each pin's lean (its top seen from above),
	// and in `totals` how hard things hit each other during the frame
	private void recordFrame()
	{
		int frame = maxValue + 1;
		// Past the last slot the roll ends and nothing is recorded.
		if(frame >= FRAMES)
		{
			finished = true;
			return;
		}
		// 44 ints per frame: the ball's four, then four for each pin.
		int k = frame * 44;
		Boid ball = world.parent;
		poses[k] = ball.posX;
		poses[k + 1] = ball.posZ;
		poses[k + 2] = ball.velX;
		poses[k + 3] = ball.velZ;
		for(int p = 0; p < 10; p++)
		{
			Boid pin = world.children[p];
			k += 4;
			poses[k] = pin.posX;
			poses[k + 1] = pin.posZ;
			// Boid's pins fall towards (cos angle, -sin angle), tilted by `speed` radians
			int lean = (int)((long)PIN_LENGTH * Engine.fixedCos(16, pin.speed - Engine.HALF_PI) >> 16);
			poses[k + 2] = (int)((long)lean * Engine.fixedCos(16, pin.angle) >> 16);
			// cos(angle - pi/2) is sin(angle), negated for the (cos, -sin) direction.
			poses[k + 3] = -(int)((long)lean * Engine.fixedCos(16, pin.angle - Engine.HALF_PI) >> 16);
		}
		// The collision strength gathered during the frame is stored with it and starts again from
		// 0.
		totals[frame] = elapsed;
		elapsed = 0;
		maxValue = frame;
		total++;
	}

	// where the values of `frame` are kept
	public final int indexOf(int frame)
	{
		if(frame < 0)
			return 0;
		return frame < FRAMES ? frame : FRAMES - 1;
	}

	// object `which` (0 the ball, 1..10 the pins) at `frame`: where it is (z across, y down the lane, x up) and where it points
	// (the ball: its velocity; a pin: from its foot to its top)
	public final void computePose(byte which, int frame, Vector3 at, Vector3 toward)
	{
		// Frame 2, pin 3 (which 3) starts at (2 * 11 + 3) * 4 = 100.
		int k = (indexOf(frame) * 11 + which) * 4;
		at.z = poses[k];
		at.y = poses[k + 1];
		toward.z = poses[k + 2];
		toward.y = poses[k + 3];
		if(which == 0)
		{
			// The ball's centre is one radius above the lane.
			at.x = BALL_RADIUS;
			toward.x = 0;
			return;
		}
		at.x = 0;
		int lean = (int)((long)toward.z * toward.z >> 16) + (int)((long)toward.y * toward.y >> 16);
		// The top's height follows from the pin's length: an upright pin gives 20742; a difference
		// of 0 or less gives 0.
		toward.x = Engine.sqrtFixed(16, (int)((long)PIN_LENGTH * PIN_LENGTH >> 16) - lean);
	}

	// ---- kinds 39 and 12: the ball and a pin on the lane (GameCanvas phase 3 titleBar and buttons[]) ----

	public final void setPosition(Vector3 at)
	{
		position.x = at.x;
		position.y = at.y;
		position.z = at.z;
		redraw();
	}

	public final void setDirection(Vector3 toward)
	{
		direction.x = toward.x;
		direction.y = toward.y;
		direction.z = toward.z;
		redraw();
	}

	// the ball: the lane's ball picture (drawn by GameCanvas.paintAll at tiles[0]); a Sim: its layers, shown
	public final void show()
	{
		if(kind == 39)
		{
			GameCanvas lane = app.canvas.raceLayer;
			if(lane != null)
			{
				label = lane.markLabels[0];
				redraw();
			}
			return;
		}
		if(icons == null)
			return;
		build();
		for(int i = 0; i < 3; i++)
		{
			if(icons[i] != null)
				icons[i].setVisible(true);
		}
	}

	// the ball and the pins follow their pose on the lane; a Sim wears the bowler's part choices
	public final void redraw()
	{
		if(kind == 39)
		{
			drawBall();
			return;
		}
		if(kind == 12)
		{
			drawPin();
			return;
		}
		apply(app.canvas.settings.parts);
	}

	// the ball's picture is drawn with the aiming view's sideways shift added, so its place is kept without it
	private void drawBall()
	{
		GameCanvas lane = app.canvas.raceLayer;
		if(lane == null || label == null)
			return;
		// Shown only between the foul line (y 0) and the pit.
		boolean onLane = position.y <= 0 && position.y > PIT;
		label.setVisible(onLane);
		if(!onLane)
			return;
		short at[] = lane.project(position);
		short place[] = lane.tiles[0];
		// The picture's bottom edge sits on the projected point.
		place[1] = (short)(at[1] - place[3]);
		place[0] = (short)(at[0] - (place[2] >> 1) - lane.computeOffset(at[1]));
	}

	// a pin's picture stands at the middle of its lean; a pin lying down or off the deck is hidden (showPins shows the new rack)
	private void drawPin()
	{
		GameCanvas lane = app.canvas.raceLayer;
		if(lane == null || label == null)
			return;
		boolean onDeck = position.y <= 0 && position.y > PIT && position.z > -GUTTER_WIDTH && position.z < LANE_WIDTH + GUTTER_WIDTH;
		// A top lower than LYING counts as lying.
		if(!onDeck || direction.x < LYING)
		{
			label.setVisible(false);
			return;
		}
		// The picture stands at the middle of the pin, half way along its lean.
		middle.z = position.z + (direction.z >> 1);
		middle.y = position.y + (direction.y >> 1);
		middle.x = 0;
		short at[] = lane.project(middle);
		label.setPosition((short)(at[0] - (label.width >> 1)), (short)(at[1] - label.height));
	}

	// the ball and the pins let their pictures go; a Sim lets its layers and its package go
	public final void unload()
	{
		if(kind == 39 || kind == 12)
		{
			label = null;
			return;
		}
		for(int i = 0; i < 3; i++)
		{
			if(icons[i] != null)
			{
				icons[i].setParent(null);
				icons[i] = null;
			}
			// The layers lose their pictures together with the icons.
			meshes[i].label = null;
		}
		if(library != null)
		{
			// Packages are released by id, which is `amount` for a Sim.
			app.canvas.resources.unload(amount);
			library = null;
		}
	}

	// ---- kinds 10, 30, 33, 18, 21, 0: the six Sims (packages 3 to 8); kind 45: one layer ----

	private static int simPackage(int sim)
	{
		switch(sim)
		{
		case 10:
			return 3;

		case 30:
			return 4;

		case 33:
			return 5;

		case 18:
			return 6;

		case 21:
			return 7;
		}
		return 8;
	}

	// the Sim's package has been read
	public final boolean isReady()
	{
		// loadState 6 means the package has been read.
		return library != null && library.loadState == 6;
	}

	// Sequence's lane HUD: opens the package and takes the layers once it is read
	public final void load()
	{
		if(library == null)
			library = app.canvas.resources.load(amount, true);
		build();
	}

	// entries 0-2 the layers (body, part 1, part 2), 3-8 the part-choice icons, 9-14 the looks of the choices, 15 the place in the HUD
	private void build()
	{
		// Runs once: icons[0] set means the entries are already taken.
		if(icons[0] != null || !isReady())
			return;
		for(int i = 0; i < 3; i++)
		{
			icons[i] = (Label)library.item(i);
			meshes[i].label = icons[i];
		}
		for(int j = 0; j < 6; j++)
		{
			frames[j] = (short[])library.item(3 + j);
			looks[j] = (short[])library.item(9 + j);
		}
		shapeTable = (short[])library.item(15);
	}

	// the Sim dressed in the choices of `parts` (kind 11): layer 1 + p shows the look of part p's choice
	public final void apply(GameObject parts)
	{
		build();
		if(icons[0] == null)
			return;
		for(int p = 0; p < 2; p++)
		{
			int choice = parts.slots[p];
			// A choice outside 0..2 shows choice 0.
			if(choice < 0 || choice > 2)
				choice = 0;
			// Part p's looks are entries p * 3 .. p * 3 + 2: part 1, choice 2 is look 5.
			icons[1 + p].setIcon(looks[p * 3 + choice]);
		}
	}

	// rebuild() on a Sim: Sequence has put its layers into the lane's HUD; they show the bowler's choices
	private void rebuildSim()
	{
		redraw();
		for(int i = 0; i < 3; i++)
		{
			if(icons[i] != null)
				icons[i].setVisible(true);
		}
	}

	// kind 45: the layer goes into `container` (null: out of any)
	public final void attach(Controller container)
	{
		if(label != null)
			label.setParent(container);
	}

	// kind 45: the layer goes to the place (x, y) its Sim gives (shapeTable)
	public final void attach(short place[])
	{
		if(label != null && place != null)
			label.setPosition(place[0], place[1]);
	}
}
