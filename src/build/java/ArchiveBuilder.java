/*
 * Compiles an indented text description into one binary archive of numbered packages. main creates
 * every Pkg, parse fills the shared static pkgs array and constants map with trees of Line
 * objects, and then one Writer per package turns its entries into a body. main writes a big-endian
 * header: the package count, then each body's start offset, then the bodies. All parsing has to
 * finish before any Writer runs, because references into dependency packages need those packages'
 * entry counts and entryIndex maps.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/*
 * Builds the game's resource archive "simsbowling" from its text description (src/build/archive/simsbowling.txt,
 * whose header explains the format). Run at build time: java ArchiveBuilder.java <description> <output file>.
 * It writes exactly what ObjectReader.finishLoad/readValue and the read() methods of the game classes read.
 */
public class ArchiveBuilder
{
	static final int PACKAGES = 38;
	/**
	 * Pairs of animation property name and numeric id, read two at a time by anim. A property not
	 * listed here is evaluated as an integer expression instead.
	 */
	static final String[] PROPS = {"position", "1", "size", "2", "visible", "3", "bounds", "13"};

	/**
	 * One non-blank description line: its indent in spaces, its tokens with any leading "name:"
	 * token removed, and the more deeply indented lines nested under it.
	 */
	static class Line
	{
		/**
		 * 1-based source line number, used only in error messages.
		 */
		int no;
		int indent;
		String name;
		List<String> tok = new ArrayList<String>();
		List<Line> kids = new ArrayList<Line>();
	}

	static class Pkg
	{
		int id;
		/**
		 * Order matters: the Writer numbers dependency entries by concatenating the entries of
		 * these packages in this order.
		 */
		int[] deps = new int[0];
		List<Line> entries = new ArrayList<Line>();
		Map<String, Line> names = new HashMap<String, Line>();
		Map<String, Integer> entryIndex = new HashMap<String, Integer>();
		/**
		 * Set by a package line, or by being listed as a translation column of a text package;
		 * main rejects any package left undeclared.
		 */
		boolean declared;
	}

	/**
	 * Shared by the whole description; constants are evaluated when read, so an expression can
	 * only use constants defined above it.
	 */
	static Map<String, Integer> constants = new HashMap<String, Integer>();
	static Pkg[] pkgs = new Pkg[PACKAGES];

	public static void main(String[] args) throws IOException
	{
		if(args.length != 2)
			throw new IllegalArgumentException("usage: java ArchiveBuilder.java <description> <output>");
		for(int i = 0; i < PACKAGES; i++)
		{
			pkgs[i] = new Pkg();
			pkgs[i].id = i;
		}
		parse(Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		byte[][] bodies = new byte[PACKAGES][];
		// Header size: 4 bytes for the count plus 4 per offset, so with 38 packages the first body
		// starts at byte 156.
		int offset = 4 + 4 * PACKAGES;
		writeInt(file, PACKAGES);
		for(int i = 0; i < PACKAGES; i++)
		{
			if(!pkgs[i].declared)
				throw new IllegalStateException("package " + i + " is not described");
			// Building a body reads other packages' entries and names, which is why main runs it
			// only after parse has finished.
			bodies[i] = new Writer(pkgs[i]).body();
			writeInt(file, offset);
			offset += bodies[i].length;
		}
		for(int i = 0; i < PACKAGES; i++)
			file.write(bodies[i]);
		Path out = Paths.get(args[1]);
		// A bare file name has no parent directory, so nothing is created for it.
		if(out.getParent() != null)
			Files.createDirectories(out.getParent());
		Files.write(out, file.toByteArray());
		System.out.println("simsbowling: " + file.size() + " bytes, " + PACKAGES + " packages");
	}

	// ---- description parsing ----

	static void parse(List<String> text)
	{
		Pkg pkg = null;
		// Chain of currently open ancestor lines, outermost first; it is cleared by every
		// top-level const or package line.
		List<Line> stack = new ArrayList<Line>();
		for(int n = 0; n < text.size(); n++)
		{
			String raw = text.get(n);
			if(raw.indexOf('\t') >= 0)
				throw error(n + 1, "tabs are not allowed, indent with spaces");
			Line line = new Line();
			line.no = n + 1;
			while(line.indent < raw.length() && raw.charAt(line.indent) == ' ')
				line.indent++;
			line.tok = tokens(raw, line.no);
			// Blank and comment-only lines are skipped before the stack is touched, so they never
			// close a nesting level.
			if(line.tok.isEmpty())
				continue;
			String first = line.tok.get(0);
			if(line.indent == 0)
			{
				stack.clear();
				// The value is evaluated at once, so "const B A*2" with A defined earlier as 3
				// stores 6.
				if(first.equals("const"))
					constants.put(line.tok.get(1), eval(line.tok.get(2), line.no));
				else if(first.equals("package"))
					pkg = startPackage(line);
				else
					throw error(line.no, "expected const or package");
				continue;
			}
			// A line's parent is the nearest earlier line with a smaller indent. For example,
			// after an entry at indent 2 and a child at indent 4, a new line at indent 2 pops both
			// and becomes a top-level line of the package again.
			while(!stack.isEmpty() && stack.get(stack.size() - 1).indent >= line.indent)
				stack.remove(stack.size() - 1);
			if(stack.isEmpty())
				topLine(pkg, line);
			else
			{
				// an animation's keys have no names: "T: ..." is a key at the time of the constant T
				if(!stack.get(stack.size() - 1).tok.get(0).equals("anim"))
					takeName(line);
				// Nested names go into the package's name map so @name can reach them, but they
				// get no entry index.
				register(pkg, line);
				stack.get(stack.size() - 1).kids.add(line);
			}
			// Every line is pushed, so a following deeper line nests under it.
			stack.add(line);
		}
	}

	static Pkg startPackage(Line line)
	{
		Pkg pkg = pkgs[eval(line.tok.get(1), line.no)];
		pkg.declared = true;
		List<String> t = line.tok;
		// The mode word is always token 2, so a package line uses either deps or texts, not both.
		if(t.size() > 2 && t.get(2).equals("deps"))
		{
			pkg.deps = new int[t.size() - 3];
			for(int i = 3; i < t.size(); i++)
				pkg.deps[i - 3] = eval(t.get(i), line.no);
		}
		if(t.size() > 2 && t.get(2).equals("texts"))
		{
			// a text package: its translations go to the packages listed after "texts", in column order
			Pkg[] group = new Pkg[t.size() - 2];
			group[0] = pkg;
			for(int i = 3; i < t.size(); i++)
			{
				group[i - 2] = pkgs[eval(t.get(i), line.no)];
				group[i - 2].declared = true;
			}
			// The TextGroup's own entries stay empty; topLine hands each text line's translations
			// to the group members instead.
			return new TextGroup(group);
		}
		return pkg;
	}

	static class TextGroup extends Pkg
	{
		Pkg[] group;

		TextGroup(Pkg[] group)
		{
			this.group = group;
		}
	}

	static void topLine(Pkg pkg, Line line)
	{
		if(pkg == null)
			throw error(line.no, "line outside a package");
		String first = line.tok.get(0);
		// A def is a named top-level object that is not an entry. It is written only where an
		// @name reference reaches it: inline the first time, as a back-reference after that.
		if(first.equals("def"))
		{
			line.tok.remove(0);
			takeName(line);
			if(line.name == null)
				throw error(line.no, "def needs a name:");
			register(pkg, line);
			return;
		}
		// The first token is the entry's index expression, which addEntry checks against the next
		// free index.
		int index = eval(first, line.no);
		line.tok.remove(0);
		takeName(line);
		if(pkg instanceof TextGroup)
		{
			Pkg[] group = ((TextGroup)pkg).group;
			List<String> columns = new ArrayList<String>();
			// "|" tokens only separate columns; each remaining token is one translation, given to
			// the group member at the same position.
			for(String s : line.tok)
				if(!s.equals("|"))
					columns.add(s);
			if(columns.size() != group.length)
				throw error(line.no, "expected " + group.length + " translations");
			for(int i = 0; i < group.length; i++)
			{
				// Each member gets its own synthetic text line with the same index and name, so
				// the same name resolves within each translation package.
				Line text = new Line();
				text.no = line.no;
				text.name = line.name;
				text.tok.add("text");
				text.tok.add(columns.get(i));
				addEntry(group[i], index, text);
			}
			return;
		}
		addEntry(pkg, index, line);
	}

	static void addEntry(Pkg pkg, int index, Line line)
	{
		// Entries must be listed as 0, 1, 2 and so on with no gaps; after entries 0 and 1, the
		// next index expression must evaluate to 2.
		if(index != pkg.entries.size())
			throw error(line.no, "entry " + index + " out of order in package " + pkg.id + " (next is " + pkg.entries.size() + ")");
		pkg.entries.add(line);
		register(pkg, line);
		if(line.name != null)
			pkg.entryIndex.put(line.name, index);
	}

	static void takeName(Line line)
	{
		String first = line.tok.get(0);
		// A name token ends in ":" and starts with a letter. "T:" also matches this rule, which is
		// why parse skips it for animation keys.
		if(first.endsWith(":") && Character.isLetter(first.charAt(0)))
		{
			line.name = first.substring(0, first.length() - 1);
			line.tok.remove(0);
		}
	}

	static void register(Pkg pkg, Line line)
	{
		// Map.put returns the previous line, so a second use of the same name anywhere in the
		// package (entry, def or nested) is an error.
		if(line.name != null && pkg.names.put(line.name, line) != null)
			throw error(line.no, "name " + line.name + " used twice in package " + pkg.id);
	}

	static List<String> tokens(String s, int no)
	{
		List<String> list = new ArrayList<String>();
		int i = 0;
		while(i < s.length())
		{
			char c = s.charAt(i);
			// Checked only at the start of a token: "#" alone or followed by a space starts a
			// comment, while "#rrggbb" colours and a "#" inside a token are kept.
			if(c == '#' && (i + 1 >= s.length() || s.charAt(i + 1) == ' '))
				break;
			if(c == ' ')
			{
				i++;
				continue;
			}
			StringBuilder b = new StringBuilder();
			boolean quoted = false;
			// Between double quotes, spaces do not end the token; the quote characters themselves
			// stay in the token.
			while(i < s.length() && (quoted || s.charAt(i) != ' '))
			{
				c = s.charAt(i++);
				if(c == '"')
					quoted = !quoted;
				if(c == '\\' && quoted && i < s.length())
					c = s.charAt(i++) == 'n' ? '\n' : s.charAt(i - 1);
				b.append(c);
			}
			if(quoted)
				throw error(no, "unterminated string");
			list.add(b.toString());
		}
		return list;
	}

	// integer expressions: numbers, constants, + - * / and parentheses, no spaces
	static int eval(String s, int no)
	{
		// A one-element array, so the recursive-descent functions share and advance a single
		// cursor.
		int[] pos = {0};
		int v = sum(s, pos, no);
		// Leftover characters fail; for example "3)" parses 3 and then stops at ")".
		if(pos[0] != s.length())
			throw error(no, "bad number " + s);
		return v;
	}

	/**
	 * Left-associative: "10-2-3" gives (10-2)-3 = 5.
	 */
	static int sum(String s, int[] pos, int no)
	{
		int v = product(s, pos, no);
		while(pos[0] < s.length() && (s.charAt(pos[0]) == '+' || s.charAt(pos[0]) == '-'))
			v = s.charAt(pos[0]++) == '+' ? v + product(s, pos, no) : v - product(s, pos, no);
		return v;
	}

	/**
	 * Binds tighter than + and -, so "2+3*4" gives 14. "/" is Java integer division, truncating
	 * toward zero, so "7/2" gives 3 and "-7/2" gives -3.
	 */
	static int product(String s, int[] pos, int no)
	{
		int v = atom(s, pos, no);
		while(pos[0] < s.length() && (s.charAt(pos[0]) == '*' || s.charAt(pos[0]) == '/'))
			v = s.charAt(pos[0]++) == '*' ? v * atom(s, pos, no) : v / atom(s, pos, no);
		return v;
	}

	static int atom(String s, int[] pos, int no)
	{
		if(pos[0] >= s.length())
			throw error(no, "bad number " + s);
		char c = s.charAt(pos[0]);
		// Unary minus applies to one atom, so "-2*3" is evaluated as (-2)*3 = -6.
		if(c == '-')
		{
			pos[0]++;
			return -atom(s, pos, no);
		}
		if(c == '(')
		{
			pos[0]++;
			int v = sum(s, pos, no);
			if(pos[0] >= s.length() || s.charAt(pos[0]++) != ')')
				throw error(no, "missing ) in " + s);
			return v;
		}
		int start = pos[0];
		while(pos[0] < s.length() && (Character.isLetterOrDigit(s.charAt(pos[0])) || s.charAt(pos[0]) == '_'))
			pos[0]++;
		String word = s.substring(start, pos[0]);
		if(word.isEmpty())
			throw error(no, "bad number " + s);
		if(Character.isDigit(word.charAt(0)))
			return Integer.parseInt(word);
		// Any word that does not start with a digit must be a constant defined earlier.
		Integer v = constants.get(word);
		if(v == null)
			throw error(no, "unknown constant " + word);
		return v;
	}

	/**
	 * Returns the exception instead of throwing it, so callers write "throw error(...)" and the
	 * compiler sees the branch end.
	 */
	static RuntimeException error(int no, String message)
	{
		return new IllegalArgumentException("simsbowling.txt:" + no + ": " + message);
	}

	// ---- package writer: ObjectReader's layout ----

	static class Writer
	{
		/**
		 * One Writer per package. out is the buffer being written, and slots gives each inline
		 * object, in the order its marker 0 is written, its inline index.
		 */
		Pkg pkg;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Map<Line, Integer> slots = new IdentityHashMap<Line, Integer>();
		/**
		 * Dependency entries take the first reference numbers, and this package's inline objects
		 * follow them. With deps of 3 and 5 entries, depTotal is 8 and the first inline object is
		 * referenced as 2+8+0 = 10.
		 */
		int depTotal;

		Writer(Pkg pkg)
		{
			this.pkg = pkg;
			for(int d : pkg.deps)
				depTotal += pkgs[d].entries.size();
		}

		byte[] body()
		{
			// The values go into a separate buffer first, because the header before them needs
			// slots.size(), which is known only after every value has been written.
			ByteArrayOutputStream entries = out;
			out = new ByteArrayOutputStream();
			for(Line e : pkg.entries)
				value(e, true);
			byte[] values = out.toByteArray();
			out = entries;
			out.write(0);                       // not compressed
			writeInt(out, 0);                   // no skipped shorts
			writeInt(out, pkg.entries.size());  // entry count
			// Includes the anonymous slots that palette, frames and anim take for their chunks.
			writeInt(out, slots.size());        // inline objects
			out.write(values, 0, values.length);
			return out.toByteArray();
		}

		// one value: marker 0 (inline, then the tag when dynamic), 1 null, or 2 + reference
		void value(Line line, boolean dynamic)
		{
			if(line == null)
			{
				compactShort(1);
				return;
			}
			String kind = line.tok.get(0);
			if(kind.equals("null"))
			{
				compactShort(1);
				return;
			}
			if(kind.startsWith("@"))
			{
				reference(kind, line.no, dynamic);
				return;
			}
			// A line already given a slot is written as 2 + depTotal + slot instead of being
			// written again.
			Integer slot = slots.get(line);
			if(slot != null)
			{
				compactShort(2 + depTotal + slot);
				return;
			}
			compactShort(0);
			// The slot is assigned before the object's contents are written, so references met
			// while writing them, including back to this line, find it.
			slots.put(line, slots.size());
			object(line, kind, dynamic);
		}

		void reference(String ref, int no, boolean dynamic)
		{
			String name = ref.substring(1);
			Line local = pkg.names.get(name);
			// A name that is both a local object and an entry of a dependency is ambiguous and
			// rejected.
			for(int d : pkg.deps)
				if(local != null && pkgs[d].entryIndex.containsKey(name))
					throw error(no, name + " names both an object of package " + pkg.id + " and an entry of package " + d);
			if(local != null)
			{
				// A local name is inlined on first use (taking a slot) and becomes a
				// back-reference on later uses.
				value(local, dynamic);
				return;
			}
			// Dependency entries are numbered across deps in order. With deps 4 (3 entries) and 9,
			// entry 1 of package 9 gives found = 3+1 = 4 and is written as 6.
			int base = 0;
			int found = -1;
			for(int d : pkg.deps)
			{
				Integer i = pkgs[d].entryIndex.get(name);
				if(i != null)
				{
					if(found >= 0)
						throw error(no, name + " is an entry of several dependencies");
					found = base + i;
				}
				base += pkgs[d].entries.size();
			}
			if(found < 0)
				throw error(no, "unknown name " + name + " in package " + pkg.id);
			compactShort(2 + found);
		}

		Line option(Line line, String key)
		{
			String v = opt(line, key);
			if(v == null)
				return null;
			Line l = new Line();
			l.no = line.no;
			if(v.startsWith("\""))
			{
				l.tok.add("text");
				l.tok.add(v);
				return l;
			}
			l.tok.add(v);
			return l;
		}

		void object(Line line, String kind, boolean dynamic)
		{
			int tag;
			switch(kind)
			{
			case "panel": tag = 1; break;
			case "list": tag = 17; break;
			case "row": tag = 18; break;
			case "spinner": tag = 20; break;
			case "label": tag = 2; break;
			case "input": tag = 21; break;
			case "text": tag = 14; break;
			case "font": tag = 12; break;
			case "ints": tag = 8; break;
			case "tone": tag = 15; break;
			case "image": tag = 6; break;
			case "recolor": tag = 9; break;
			case "frames": tag = 4; break;
			case "timeline": tag = 22; break;
			case "anim": tag = 23; break;
			case "shorts": tag = 24; break;
			case "table": tag = 5; break;
			case "pair": tag = 10; break;
			default: throw error(line.no, "unknown object " + kind);
			}
			// A "tag=" option replaces the default tag of the kind.
			if(opt(line, "tag") != null)
				tag = eval(opt(line, "tag"), line.no);
			// Every call to value in this writer passes true, so each inline object's tag follows
			// its marker. The palette, frame-table and track chunks write marker 0 themselves,
			// with no tag.
			if(dynamic)
				compactShort(tag);
			switch(kind)
			{
			case "panel":
			case "list":
			case "row":
			case "spinner":
				controller(line);
				break;
			case "input":
				controller(line);
				value(option(line, "caret"), true);
				value(option(line, "field"), true);
				// max= has no default here; eval is called on whatever opt returns.
				compactShort(eval(opt(line, "max"), line.no));
				bool(flag(line, "caps"));
				bool(flag(line, "capslock"));
				bool(flag(line, "digits"));
				break;
			case "label":
				node(line);
				value(option(line, "text"), true);
				value(option(line, "font"), true);
				value(option(line, "image"), true);
				value(option(line, "strip"), true);
				String align = opt(line, "align");
				// Alignment: absent or "left" gives 0, "center" gives 1, and any other word gives
				// 2.
				out.write(align == null || align.equals("left") ? 0 : align.equals("center") ? 1 : 2);
				bool(flag(line, "wrap"));
				// Colour defaults to white, written as a 4-byte int.
				writeInt(out, opt(line, "color") == null ? 0xffffff : color(opt(line, "color"), line.no));
				break;
			case "text":
				byte[] b = latin1(line.tok.get(1), line.no);
				// The length counts the trailing zero byte, so "Hi" writes 3, then H, i, 0.
				compactShort(b.length + 1);
				out.write(b, 0, b.length);
				out.write(0);
				break;
			case "font":
				out.write(word(line.tok.get(1), line.no, "system", 0, "monospace", 32, "proportional", 64));
				out.write(word(line.tok.get(2), line.no, "plain", 0, "bold", 1, "italic", 2));
				out.write(word(line.tok.get(3), line.no, "medium", 0, "small", 8, "large", 16));
				writeInt(out, color(line.tok.get(4), line.no));
				break;
			case "ints":
			{
				List<Integer> v = numbers(line);
				compactShort(v.size());
				for(int i : v)
					writeInt(out, i);
				break;
			}
			case "shorts":
			{
				List<Integer> v = numbers(line);
				compactShort(v.size());
				for(int i : v)
					compactShort(i);
				break;
			}
			case "table":
			{
				List<Integer> v = numbers(line);
				// Each frame is 8 numbers; the count written is the number of frames, not the
				// number of values.
				if(v.size() % 8 != 0)
					throw error(line.no, "a frame table needs 8 numbers per frame");
				compactShort(v.size() / 8);
				for(int i : v)
					compactShort(i);
				break;
			}
			case "pair":
				compactShort(eval(line.tok.get(1), line.no));
				compactShort(eval(line.tok.get(2), line.no));
				break;
			case "tone":
			{
				byte[] wav = wave(line);
				writeInt(out, wav.length);
				out.write(wav, 0, wav.length);
				break;
			}
			case "image":
				image(line);
				break;
			case "recolor":
				// Token 1 is the source object (usually @name), and the "#rrggbb" colours from
				// token 2 on form the palette.
				value(at(line, 1), true);
				palette(line, 2);
				break;
			case "frames":
				frames(line);
				break;
			case "timeline":
				// Defaults: elapsed 0 and speed 65536. The boolean is 1 unless the "running" flag
				// is given.
				writeInt(out, opt(line, "elapsed") == null ? 0 : eval(opt(line, "elapsed"), line.no));
				bool(!flag(line, "running"));
				writeInt(out, opt(line, "speed") == null ? 65536 : eval(opt(line, "speed"), line.no));
				// The kid count is written as a 4-byte int here, not as a compact short as in
				// controller.
				writeInt(out, line.kids.size());
				for(Line k : line.kids)
					value(k, true);
				break;
			case "anim":
				anim(line);
				break;
			}
		}

		Line at(Line line, int i)
		{
			Line l = new Line();
			l.no = line.no;
			l.tok.add(line.tok.get(i));
			return l;
		}

		// Node.read then Controller.read: kind, flags, action, selectedIndex, children, up and down arrows
		void controller(Line line)
		{
			node(line);
			// kind, flags and action default to 0 and are written as single bytes; sel defaults to
			// -1.
			out.write(opt(line, "kind") == null ? 0 : eval(opt(line, "kind"), line.no));
			out.write(opt(line, "flags") == null ? 0 : eval(opt(line, "flags"), line.no));
			out.write(opt(line, "action") == null ? 0 : eval(opt(line, "action"), line.no));
			compactShort(opt(line, "sel") == null ? -1 : eval(opt(line, "sel"), line.no));
			compactShort(line.kids.size());
			for(Line k : line.kids)
				value(k, true);
			value(option(line, "up"), true);
			value(option(line, "down"), true);
		}

		void node(Line line)
		{
			// The four tokens after the kind are written as compact shorts, then a 1 unless the
			// "hidden" flag is present.
			for(int i = 1; i <= 4; i++)
				compactShort(eval(line.tok.get(i), line.no));
			bool(!flag(line, "hidden"));
		}

		// ImageSprite.parse: the PNG's pieces (IHDR data, tRNS, IDAT with 2 bytes of IEND's length) and a tag-7 palette
		void image(Line line)
		{
			int w = eval(line.tok.get(1), line.no);
			int h = eval(line.tok.get(2), line.no);
			int colors = 0;
			// Every "#" token is counted as a palette colour, including any before token 3,
			// although palette reads colours only from token 3 on.
			for(String t : line.tok)
				if(t.startsWith("#"))
					colors++;
			// One palette index byte per pixel, starting as index 0 everywhere.
			byte[] pixels = new byte[w * h];
			for(Line op : line.kids)
				draw(op, pixels, w, h);
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for(int y = 0; y < h; y++)
			{
				// Each scanline is prefixed by PNG filter type 0 (none); Deflater then produces
				// the zlib stream that IDAT holds.
				raw.write(0);
				raw.write(pixels, y * w, w);
			}
			Deflater deflater = new Deflater(9);
			deflater.setInput(raw.toByteArray());
			deflater.finish();
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while(!deflater.finished())
				zip.write(buf, 0, deflater.deflate(buf));
			byte[] idat = zip.toByteArray();
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			writeInt(header, w);
			writeInt(header, h);
			// IHDR fields: bit depth 8, colour type 3 (indexed), then compression, filter and
			// interlace methods all 0.
			header.write(8);
			header.write(3);
			header.write(0);
			header.write(0);
			header.write(0);
			ByteArrayOutputStream pieces = new ByteArrayOutputStream();
			// chunkData writes only the data and its CRC; the IHDR and tRNS lengths and chunk type
			// names are not written.
			chunkData(pieces, "IHDR", header.toByteArray());
			boolean clear = flag(line, "transparent");
			if(clear)
				chunkData(pieces, "tRNS", new byte[1]);
			// Unlike IHDR and tRNS, IDAT has its data length written before it.
			writeInt(pieces, idat.length);
			chunkData(pieces, "IDAT", idat);
			pieces.write(0);
			pieces.write(0);
			// The total byte size of the pieces comes before the palette count, the transparency
			// count and the keep flag.
			writeInt(out, pieces.size());
			compactShort(colors);
			compactShort(clear ? 1 : 0);
			bool(flag(line, "keep"));
			out.write(pieces.toByteArray(), 0, pieces.size());
			// Tokens 1 and 2 are width and height, so palette colours are taken from token 3 on.
			palette(line, 3);
		}

		void draw(Line op, byte[] px, int w, int h)
		{
			List<String> t = op.tok;
			int[] a = new int[t.size() - 1];
			for(int i = 1; i < t.size(); i++)
				a[i - 1] = eval(t.get(i), op.no);
			switch(t.get(0))
			{
			case "fill":
				// Sets every pixel to index a0.
				java.util.Arrays.fill(px, (byte)a[0]);
				break;
			case "rect":
				// rect takes x, y, width, height and colour index; pixels outside the image are
				// dropped by put.
				for(int y = a[1]; y < a[1] + a[3]; y++)
					for(int x = a[0]; x < a[0] + a[2]; x++)
						put(px, w, h, x, y, a[4]);
				break;
			case "oval":
				for(int y = a[1]; y < a[1] + a[3]; y++)
					for(int x = a[0]; x < a[0] + a[2]; x++)
					{
						// Inside test on doubled coordinates of pixel centres, using long to keep
						// the products from overflowing. For a 4x4 oval, the corner pixel gives dx
						// = dy = -3 and 9*16+9*16 = 288 > 256, so it is left out; the pixel beside
						// it gives dx = -1 and 16+144 = 160 <= 256, so it is filled.
						long dx = 2 * (x - a[0]) + 1 - a[2];
						long dy = 2 * (y - a[1]) + 1 - a[3];
						if(dx * dx * a[3] * a[3] + dy * dy * a[2] * a[2] <= (long)a[2] * a[2] * a[3] * a[3])
							put(px, w, h, x, y, a[4]);
					}
				break;
			case "trap":
				// rows a0..a1-1; left edge from a2 to a4, right edge from a3 to a5 (straight lines)
				for(int y = a[0]; y < a[1]; y++)
				{
					// span is at least 1, so a single-row shape does not divide by zero, and the
					// last row reaches the end edges exactly. For rows 0..4 with the left edge
					// going from 0 to 8, row 2 gets 0 + 8*2/4 = 4.
					int span = Math.max(1, a[1] - 1 - a[0]);
					int l = a[2] + (a[4] - a[2]) * (y - a[0]) / span;
					int r = a[3] + (a[5] - a[3]) * (y - a[0]) / span;
					// The right edge is exclusive, and when r <= l the row stays empty.
					for(int x = l; x < r; x++)
						put(px, w, h, x, y, a[6]);
				}
				break;
			default:
				throw error(op.no, "unknown drawing " + t.get(0));
			}
		}

		void put(byte[] px, int w, int h, int x, int y, int c)
		{
			if(x >= 0 && y >= 0 && x < w && y < h)
				px[y * w + x] = (byte)c;
		}

		// tag-7 chunk (non-dynamic value): count, then the PLTE data and its CRC
		void palette(Line line, int from)
		{
			// Collects the "#rrggbb" tokens from index from on as RGB triples.
			ByteArrayOutputStream rgb = new ByteArrayOutputStream();
			for(int i = from; i < line.tok.size(); i++)
				if(line.tok.get(i).startsWith("#"))
				{
					int c = color(line.tok.get(i), line.no);
					rgb.write(c >> 16);
					rgb.write(c >> 8);
					rgb.write(c);
				}
			compactShort(0);
			// A fresh Line that nothing can reference takes a slot, so the slot numbers of later
			// inline objects stay in step with their markers.
			slots.put(new Line(), slots.size());
			// The count is the number of colours (3 bytes each), followed by the PLTE data and its
			// CRC.
			compactShort(rgb.size() / 3);
			ByteArrayOutputStream chunk = new ByteArrayOutputStream();
			chunkData(chunk, "PLTE", rgb.toByteArray());
			out.write(chunk.toByteArray(), 0, chunk.size());
		}

		// SpriteFrames: frame table (tag 5, non-dynamic) then the source image
		void frames(Line line)
		{
			List<Integer> f = new ArrayList<Integer>();
			// Token 1 is the source image and token 2 the mode.
			String mode = line.tok.size() > 2 ? line.tok.get(2) : "";
			if(mode.equals("rows"))
			{
				// "rows n w": n frames, each w wide and 1 high, where frame j sits at x 0 and y j.
				int n = eval(line.tok.get(3), line.no);
				int w = eval(line.tok.get(4), line.no);
				for(int j = 0; j < n; j++)
					add(f, 0, j, w, 1, 0, 0, 0, 0);
			}
			else if(mode.equals("cells"))
			{
				// "cells w h n": n frames of w by h laid side by side, where frame j sits at x
				// j*w.
				int w = eval(line.tok.get(3), line.no);
				int h = eval(line.tok.get(4), line.no);
				int n = eval(line.tok.get(5), line.no);
				for(int j = 0; j < n; j++)
					add(f, j * w, 0, w, h, 0, 0, 0, 0);
			}
			else
				f = numbers(line);
			if(f.size() % 8 != 0)
				throw error(line.no, "frames need 8 numbers each");
			compactShort(0);
			slots.put(new Line(), slots.size());
			compactShort(f.size() / 8);
			for(int v : f)
				compactShort(v);
			// The source image is written after the frame table.
			value(at(line, 1), true);
		}

		void add(List<Integer> f, int... v)
		{
			for(int i : v)
				f.add(i);
		}

		// SceneNode kind 0: target, property id, absolute flag, then the track (tag 24, non-dynamic)
		void anim(Line line)
		{
			value(at(line, 1), true);
			String prop = line.tok.get(2);
			int id = -1;
			for(int i = 0; i < PROPS.length; i += 2)
				if(PROPS[i].equals(prop))
					id = Integer.parseInt(PROPS[i + 1]);
			// The property id is taken from PROPS when the name is listed there, otherwise the
			// token is evaluated as an expression.
			writeInt(out, id >= 0 ? id : eval(prop, line.no));
			// 1 unless the "additive" flag is present.
			bool(!flag(line, "additive"));
			List<int[]> keys = new ArrayList<int[]>();
			int channels = -1;
			for(Line k : line.kids)
			{
				List<String> t = k.tok;
				int[] key = new int[t.size()];
				for(int i = 0; i < t.size(); i++)
					key[i] = eval(t.get(i).replace(":", ""), k.no);
				if(channels >= 0 && key.length - 1 != channels)
					throw error(k.no, "every key needs " + channels + " values");
				channels = key.length - 1;
				keys.add(key);
			}
			// With no keys, channels stays -1 and this check fails.
			if(channels < 1 || channels > 4)
				throw error(line.no, "an animation needs keys with 1 to 4 values");
			List<Integer> track = new ArrayList<Integer>();
			// Track header: key count, channels, 16, frac (default 0), linear as 1 or 0, loop
			// (default 0). Two one-channel keys "0: 5" and "10: 7" give 2,1,16,0,0,0, then the
			// times 0,10, then the values 5,7.
			add(track, keys.size(), channels, 16, opt(line, "frac") == null ? 0 : eval(opt(line, "frac"), line.no),
				flag(line, "linear") ? 1 : 0, opt(line, "loop") == null ? 0 : eval(opt(line, "loop"), line.no));
			for(int[] k : keys)
				track.add(k[0]);
			for(int[] k : keys)
				for(int c = 1; c < k.length; c++)
					track.add(k[c]);
			compactShort(0);
			slots.put(new Line(), slots.size());
			compactShort(track.size());
			for(int v : track)
				compactShort(v);
		}

		List<Integer> numbers(Line line)
		{
			List<Integer> v = new ArrayList<Integer>();
			// Values start after the kind, or after the source-image token for frames. key=value
			// tokens are skipped, and every token of the nested lines is added.
			int start = line.tok.get(0).equals("frames") ? 2 : 1;
			for(int i = start; i < line.tok.size(); i++)
				if(line.tok.get(i).indexOf('=') < 0)
					v.add(eval(line.tok.get(i), line.no));
			for(Line k : line.kids)
				for(String t : k.tok)
					v.add(eval(t, k.no));
			return v;
		}

		// a tone: notes "hz:ms" (0 Hz = rest), as an 8 kHz 8-bit mono PCM WAV file
		byte[] wave(Line line)
		{
			ByteArrayOutputStream pcm = new ByteArrayOutputStream();
			// Amplitude around the midpoint 128; without a volume option it is 40.
			int volume = opt(line, "volume") == null ? 40 : eval(opt(line, "volume"), line.no);
			for(int i = 1; i < line.tok.size(); i++)
			{
				String t = line.tok.get(i);
				// Only "hz:ms" tokens are notes, so option tokens such as volume= are skipped.
				if(t.indexOf(':') < 0)
					continue;
				int hz = eval(t.substring(0, t.indexOf(':')), line.no);
				// At 8000 samples per second each millisecond is 8 samples, so "440:250" gives
				// 2000 samples.
				int samples = eval(t.substring(t.indexOf(':') + 1), line.no) * 8;
				for(int s = 0; s < samples; s++)
				{
					// Linear fade in and out over the first and last 80 samples (10 ms). At s = 40
					// the fade is 40, so the note plays at half amplitude.
					int fade = Math.min(Math.min(s, samples - s), 80);
					double wave = hz == 0 ? 0 : Math.sin(2 * Math.PI * hz * s / 8000.0);
					pcm.write(128 + (int)Math.round(wave * volume * fade / 80));
				}
			}
			ByteArrayOutputStream wav = new ByteArrayOutputStream();
			wav.write("RIFF".getBytes(StandardCharsets.ISO_8859_1), 0, 4);
			// RIFF size is 36 plus the data: 4 for "WAVE", 8+16 for the fmt chunk and 8 for the
			// data chunk header.
			writeIntLE(wav, 36 + pcm.size(), 4);
			wav.write("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1), 0, 8);
			writeIntLE(wav, 16, 4);
			// fmt fields: format 1 (PCM), 1 channel, 8000 Hz, 8000 bytes per second, block align
			// 1, 8 bits per sample.
			writeIntLE(wav, 1, 2);
			writeIntLE(wav, 1, 2);
			writeIntLE(wav, 8000, 4);
			writeIntLE(wav, 8000, 4);
			writeIntLE(wav, 1, 2);
			writeIntLE(wav, 8, 2);
			wav.write("data".getBytes(StandardCharsets.ISO_8859_1), 0, 4);
			writeIntLE(wav, pcm.size(), 4);
			wav.write(pcm.toByteArray(), 0, pcm.size());
			return wav.toByteArray();
		}

		void bool(boolean b)
		{
			out.write(b ? 1 : 0);
		}

		// compact short: 7 bits per byte, low bit set when another byte follows (ObjectReader.readCompactShort)
		void compactShort(int v)
		{
			if(v < -32768 || v > 32767)
				throw new IllegalArgumentException("value " + v + " does not fit a short (package " + pkg.id + ")");
			// The low bit of each byte is 1 when another byte follows; the payload sits in the
			// upper 7 bits, least significant group first. For example, 100 gives 201 then 0, -1
			// gives the single byte 0xfe, and -100 gives 57 then 0xfe.
			if(v >= -64 && v <= 63)
				out.write(v << 1 & 0xfe);
			else if(v >= -8192 && v <= 8191)
			{
				out.write((v & 0x7f) << 1 | 1);
				out.write((v >> 7) << 1 & 0xfe);
			}
			else
			{
				out.write((v & 0x7f) << 1 | 1);
				out.write((v >> 7 & 0x7f) << 1 | 1);
				out.write((v >> 14) << 1 & 0xfe);
			}
		}
	}

	static String opt(Line line, String key)
	{
		// Returns the text after "key=" in the first token that starts with it, or null when there
		// is none.
		for(String t : line.tok)
			if(t.startsWith(key + "="))
				return t.substring(key.length() + 1);
		return null;
	}

	static boolean flag(Line line, String key)
	{
		// A flag is present only as an exact whole token.
		return line.tok.contains(key);
	}

	/**
	 * pairs alternate a word and its Integer value; an unmatched word is an error.
	 */
	static int word(String s, int no, Object... pairs)
	{
		for(int i = 0; i < pairs.length; i += 2)
			if(pairs[i].equals(s))
				return (Integer)pairs[i + 1];
		throw error(no, "unknown word " + s);
	}

	static int color(String s, int no)
	{
		// Only exactly "#" plus six hex digits is accepted.
		if(!s.startsWith("#") || s.length() != 7)
			throw error(no, "colour must be #rrggbb: " + s);
		return Integer.parseInt(s.substring(1), 16);
	}

	static byte[] latin1(String quoted, int no)
	{
		// The length check rejects a lone quote character, which both starts and ends with a
		// quote.
		if(!quoted.startsWith("\"") || !quoted.endsWith("\"") || quoted.length() < 2)
			throw error(no, "text must be quoted: " + quoted);
		String s = quoted.substring(1, quoted.length() - 1);
		byte[] b = new byte[s.length()];
		for(int i = 0; i < s.length(); i++)
		{
			// Each character becomes one byte, so characters above 0xff cannot be written.
			if(s.charAt(i) > 0xff)
				throw error(no, "character outside ISO-8859-1: " + s.charAt(i));
			b[i] = (byte)s.charAt(i);
		}
		return b;
	}

	static void chunkData(ByteArrayOutputStream out, String type, byte[] data)
	{
		CRC32 crc = new CRC32();
		// The CRC covers the chunk type and the data, as PNG requires, even though only the data
		// is written.
		crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
		crc.update(data);
		out.write(data, 0, data.length);
		writeInt(out, (int)crc.getValue());
	}

	static void writeInt(ByteArrayOutputStream out, int v)
	{
		// Big-endian, most significant byte first; write keeps only the low 8 bits of each shifted
		// value.
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	static void writeIntLE(ByteArrayOutputStream out, int v, int bytes)
	{
		// Little-endian, lowest byte first, writing only the first bytes bytes, as used for the
		// WAV header fields.
		for(int i = 0; i < bytes; i++)
			out.write(v >>> 8 * i);
	}
}
