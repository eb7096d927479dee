package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;

/**
 * Starts the real game in MicroEmulator's headless launcher (in this JVM, system class loader) and presses its keys.
 */
final class Phone
{
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;
	static final long WAIT = 20000;

	/** A condition polled until it holds. */
	interface Check
	{
		boolean ok();
	}

	private Phone()
	{
	}

	/** Starts the game with the built JAD, each "Name: value" given replacing or adding a line. */
	static void start(String... properties) throws IOException
	{
		StringBuilder jad = new StringBuilder();
		BufferedReader in = new BufferedReader(new FileReader("target/simsbowling.jad"));
		for(String line; (line = in.readLine()) != null;)
		{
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
		new Thread()
		{
			public void run()
			{
				org.microemu.app.Headless.main(new String[] {
					"--usesystemclassloader", "--propertiesjad", path, "unnamed.SimsBowling"
				});
			}
		}.start();
		until("the game's root", new Check()
		{
			public boolean ok()
			{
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

	/** The current screen's type (archive.md 1), or -1 while there is none. */
	static int screen()
	{
		GameScene s = scene();
		return s == null ? -1 : s.screenType;
	}

	/** The current screen's list (its item 1). */
	static Controller menu()
	{
		return (Controller)scene().menu;
	}

	static void until(String what, Check check)
	{
		long end = System.currentTimeMillis() + WAIT;
		while(!check.ok())
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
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

	/** The phone's key code of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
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

	static void up()
	{
		press(action(Canvas.UP));
	}

	static void down()
	{
		press(action(Canvas.DOWN));
	}

	static void left()
	{
		press(action(Canvas.LEFT));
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
		for(int n = 0; list.item(list.selectedIndex).action != action; n++)
		{
			if(n > list.childCount)
				throw new AssertionError("no entry with action " + action + " on screen " + screen());
			down();
		}
		fire();
	}

	/** On the lane: sets the four aiming steps with the select key as each meter runs, skips the roll, and waits for the next ball. */
	static void bowl(final int... aim)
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
				return race.stage != 5 || scene().leftSoftkey.visible;
			}
		});
		if(race.stage == 5)
			fire();
		until("the result", new Check()
		{
			public boolean ok()
			{
				return race.stage == 6 && scene().leftSoftkey.visible || race.stage == 8;
			}
		});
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

	/** Closes the game as the phone does (destroyApp) and starts it again in this JVM; the record stores stay. */
	static void restart()
	{
		SimsBowling old = midlet();
		old.destroyApp(true);
		final GameCanvas before = root();
		SimsBowling again = new SimsBowling();
		again.startApp();
		until("the restarted game", new Check()
		{
			public boolean ok()
			{
				return GameObject.app.canvas != before && GameObject.app.canvas != null;
			}
		});
	}
}
