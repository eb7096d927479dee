package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Starts the real game in MicroEmulator's headless launcher (in this JVM, system class loader) and presses its keys.
 */
final class Phone
{
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * Upper limit in ms for any one wait.
	 */
	static final long WAIT = 15000;
	/** What ended the game's loop thread, if anything did. */
	static volatile Throwable crash;
	/**
	 * The first start's JAD lines; a later start must pass the same ones.
	 */
	private static List<String> started;

	/** A condition polled until it holds. */
	interface Check
	{
		boolean ok();
	}

	private Phone()
	{
	}

	/**
	 * Starts the game with the game's JAD, each "Name: value" given replacing or adding a line. The emulator runs once
	 * a JVM: a later start in the same JVM (same properties) quits the game, deletes its record stores and starts anew.
	 */
	static void start(String... properties) throws IOException
	{
		if(started != null)
		{
			// The emulator runs once per JVM, so the JAD cannot change between starts.
			if(!started.equals(Arrays.asList(properties)))
				throw new IllegalStateException("one JAD a JVM");
			stop();
			try
			{
				// Emptying the record stores makes the next boot a first run.
				for(String name : RecordStore.listRecordStores())
					RecordStore.deleteRecordStore(name);
			}
			catch(RecordStoreException e)
			{
				throw new IOException(e);
			}
			// Cleared so a crash from the old game does not fail the new one's waits.
			crash = null;
			boot();
			return;
		}
		started = Arrays.asList(properties);
		StringBuilder jad = new StringBuilder();
		// the JAD the build writes at package time, after the tests: its source with the version filled in
		BufferedReader in = new BufferedReader(new FileReader("src/main/jad/simsbowling.jad"));
		for(String line; (line = in.readLine()) != null;)
		{
			// The build must set jad.version; a null replacement makes replace throw
			// NullPointerException.
			line = line.replace("${project.version}", System.getProperty("jad.version"));
			boolean replaced = false;
			for(String p : properties)
				replaced |= line.startsWith(p.substring(0, p.indexOf(':') + 1));
			if(!replaced)
				jad.append(line).append('\n');
		}
		in.close();
		for(String p : properties)
			jad.append(p).append('\n');
		File file = File.createTempFile("simsbowling", ".jad");
		file.deleteOnExit();
		FileWriter out = new FileWriter(file);
		out.write(jad.toString());
		out.close();
		final String path = file.getAbsolutePath();
		// Any thread that dies records its error here, so until fails at once instead of timing
		// out.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			public void uncaughtException(Thread t, Throwable e)
			{
				crash = e;
				e.printStackTrace();
			}
		});
		new Thread()
		{
			public void run()
			{
				// Runs on its own thread so this one can go on to poll for the game.
				org.microemu.app.Headless.main(new String[] {
					"--usesystemclassloader", "--propertiesjad", path, "unnamed.SimsBowling"
				});
			}
		}.start();
		until("the game's root", new Check()
		{
			public boolean ok()
			{
				// Ready only when the MIDlet, the app, its canvas and the screen all exist.
				return GameObject.midlet != null && GameObject.app != null && GameObject.app.canvas != null
					&& midlet().screen != null;
			}
		});
	}

	static SimsBowling midlet()
	{
		return (SimsBowling)GameObject.midlet;
	}

	static GameCanvas root()
	{
		return GameObject.app.canvas;
	}

	static GameScene scene()
	{
		return root().topScene;
	}

	/** The current screen's type, or -1 while there is none. */
	static int screen()
	{
		GameScene s = scene();
		return s == null ? -1 : s.screenType;
	}

	/** Where the game is, for failure messages. */
	static String describe()
	{
		GameScene s = scene();
		if(s == null)
			return "no screen";
		String d = "screen " + s.screenType + " phase " + s.phase + " lane stage " + root().race.stage;
		if(s.leftSoftkey != null)
			d += ", left softkey " + s.leftSoftkey.action + (s.leftSoftkey.visible ? "" : " hidden") + ", right softkey "
				+ s.rightSoftkey.action + (s.rightSoftkey.visible ? "" : " hidden");
		return d;
	}

	/** The current screen's list (its item 1). */
	static Controller menu()
	{
		return (Controller)scene().menu;
	}

	static void until(String what, Check check)
	{
		// The deadline is set once and the check is polled every 20 ms. The loop's crash is
		// checked before the timeout.
		long end = System.currentTimeMillis() + WAIT;
		while(!check.ok())
		{
			if(crash != null)
				throw new AssertionError("the game's loop died waiting for " + what + ": " + crash, crash);
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (" + describe() + ")");
			pause(20);
		}
	}

	/** Waits until the screen of the given type is open, loaded and takes keys. */
	static void await(final int type)
	{
		until("screen type " + type, new Check()
		{
			public boolean ok()
			{
				GameScene s = scene();
				return s != null && s.screenType == type && s.loadState == 3;
			}
		});
		// Loaded is not yet taking keys, hence the short settle.
		pause(150);
	}

	static void pause(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** The phone's key code of a game action (Canvas.DOWN, RIGHT, FIRE). */
	static int action(int gameAction)
	{
		return midlet().screen.getKeyCode(gameAction);
	}

	/** Presses and releases the phone keys, one after the other, each taken by the loop before the next. */
	static void press(int... codes)
	{
		for(int code : codes)
		{
			final SimsBowling.Screen screen = midlet().screen;
			// Pressed and released together; the loop empties screen.keys once it has taken the
			// key.
			screen.keyPressed(code);
			screen.keyReleased(code);
			until("the key " + code, new Check()
			{
				public boolean ok()
				{
					return screen.keys.isEmpty();
				}
			});
			pause(60);
		}
	}

	static void down()
	{
		press(action(Canvas.DOWN));
	}

	static void right()
	{
		press(action(Canvas.RIGHT));
	}

	static void fire()
	{
		press(action(Canvas.FIRE));
	}

	/** Moves down the current list to the entry whose action is the given one and selects it. */
	static void choose(int action)
	{
		Controller list = menu();
		// More steps than entries means a full lap without a match. Lists of style 0 or 3 move
		// with right and the others with down.
		for(int n = 0; list.item(list.selectedIndex).action != action; n++)
		{
			if(n > list.childCount)
				throw new AssertionError("no entry with action " + action + " (" + describe() + ")");
			if(list.style == 0 || list.style == 3)
				right();
			else
				down();
		}
		fire();
	}

	/** On the lane: one ball (roll, then next). */
	static void bowl(int... aim)
	{
		roll(aim);
		next();
	}

	/**
	 * On the lane: the four aiming steps, each set with the select key once its meter runs (steps 2 to 4 when it nears
	 * aim: direction, power, spin), then the roll skipped to its result.
	 */
	static void roll(final int... aim)
	{
		final GameObject race = root().race;
		for(int stage = 1; stage <= 4; stage++)
		{
			final int s = stage;
			until("aiming step " + s, new Check()
			{
				public boolean ok()
				{
					GameScene lane = scene();
					if(race.stage != s || !lane.leftSoftkey.visible || lane.currentStageSequence().phase != 3)
						return false;
					// Step 1 fires as soon as its meter runs. Steps 2 to 4 fire within 24 of aim[s
					// - 2]: an aim of 200 fires between 177 and 223. Steps with no aim fire at
					// once.
					return s == 1 || aim.length < s - 1 || Math.abs(lane.currentStageSequence().value() - aim[s - 2]) < 24;
				}
			});
			fire();
			until("the end of aiming step " + s, new Check()
			{
				public boolean ok()
				{
					return race.stage != s;
				}
			});
		}
		until("the roll", new Check()
		{
			public boolean ok()
			{
				// The roll can be skipped once the left softkey shows. If the stage has already
				// moved on, there is nothing to skip.
				return race.stage != 5 || scene().leftSoftkey.visible;
			}
		});
		if(race.stage == 5)
			fire();
		until("the result", new Check()
		{
			public boolean ok()
			{
				// Stage 6 with its softkey is the result; stage 8 is the end of the game.
				return race.stage == 6 && scene().leftSoftkey.visible || race.stage == 8;
			}
		});
	}

	/** After a roll's result: on to the next ball (or the end of the game). */
	static void next()
	{
		final GameObject race = root().race;
		// Fire only on the result, since stage 8 takes no key here.
		if(race.stage == 6)
			fire();
		until("the next ball", new Check()
		{
			public boolean ok()
			{
				return race.stage == 1 || race.stage == 8;
			}
		});
	}

	/** Closes the game as the phone does (destroyApp: the game saves and quits). */
	static void stop()
	{
		midlet().destroyApp(true);
	}

	/** Starts the game again in this JVM (a new MIDlet, as the phone does); the record stores stay. */
	static void boot()
	{
		final GameCanvas before = root();
		// A new MIDlet instance; done once the app holds a canvas other than the old one.
		new SimsBowling().startApp();
		until("the restarted game", new Check()
		{
			public boolean ok()
			{
				return GameObject.app.canvas != before && GameObject.app.canvas != null;
			}
		});
	}

	static void restart()
	{
		stop();
		boot();
	}

	/** First start (English): the sound prompt answered yes, up to the name entry. */
	static void firstRun(String... properties) throws IOException
	{
		String[] all = new String[properties.length + 1];
		all[0] = "Flight-Language: en";
		System.arraycopy(properties, 0, all, 1, properties.length);
		start(all);
		await(18);
		fire();
		await(14);
	}

	/** A game on the lane: the one already running in this JVM if it is there, else a first run with the bowler "A". */
	static void onLane() throws IOException
	{
		// Reuse the running game only when it is on the lane at step 1 and nothing crashed.
		// Otherwise start over, which also wipes the stores.
		GameScene s = started == null || crash != null ? null : scene();
		if(s != null && s.screenType == 19 && s.loadState == 3 && root().race.stage == 1)
			return;
		firstRun();
		toLane();
	}

	/** From the name entry: the bowler "A" made, then the lane. */
	static void toLane()
	{
		// Key 2 types A, and the left softkey saves it.
		press(Canvas.KEY_NUM2, LEFT_SOFT);
		await(16);
		softkey(87);
		await(19);
	}

	/** From the lane: the pause menu, Main Menu, yes (the game is saved), the main menu. */
	static void toMainMenu()
	{
		press(RIGHT_SOFT);
		await(13);
		choose(84);
		await(18);
		choose(72);
		await(15);
	}

	/** Waits for the left softkey with the given action and presses it. */
	static void softkey(final int action)
	{
		until("the left softkey " + action, new Check()
		{
			public boolean ok()
			{
				GameScene s = scene();
				return s != null && s.leftSoftkey != null && s.leftSoftkey.visible && s.leftSoftkey.action == action;
			}
		});
		press(LEFT_SOFT);
	}

	/** Entry i of the current screen's package. */
	static Object item(int i)
	{
		return scene().library.item(i);
	}

	/** A text, the text of a label, or of the first label inside a container; null when there is none. */
	static String text(Object n)
	{
		if(n instanceof Text)
			return string((Text)n);
		if(n instanceof Label && ((Label)n).text != null)
			return string(((Label)n).text);
		if(n instanceof Controller)
			for(int i = 0; i < ((Controller)n).childCount; i++)
			{
				String t = text(((Controller)n).child(i));
				if(t != null)
					return t;
			}
		return null;
	}

	static String string(Text t)
	{
		byte[] b = t.bytes;
		int n = 0;
		// The text ends at the first zero byte. ISO-8859-1 maps each byte to one char.
		while(n < b.length && b[n] != 0)
			n++;
		try
		{
			return new String(b, 0, n, "ISO-8859-1").trim();
		}
		catch(java.io.UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}
}
