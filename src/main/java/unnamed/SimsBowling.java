/*
 * Sets the game up once, on the first startApp. It makes a full-screen lcdui canvas, fills the
 * GameObject globals, shows the canvas and starts a thread that runs the loop. Each turn of the
 * loop calls step while holding the screen's lock, then repaints. The key callbacks only queue
 * game key codes, and step drains that queue on the loop thread. paint, hideNotify, showNotify and
 * the message sent by destroyApp also take the screen's lock, so none of them runs in the middle
 * of a step.
 */
package unnamed;

import ca.jamdat.flight.J2MEApp;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/*
 * The start: the MIDlet the JAD names, its lcdui canvas and the loop that runs the game.
 */
public final class SimsBowling extends J2MEApp
{
	public Screen screen;

	protected void startApp()
	{
		// startApp runs again after each pause, so the null check keeps the set-up to a single
		// run.
		if(screen == null)
		{
			screen = new Screen();
			screen.setFullScreenMode(true);
			GameObject.midlet = this;
			GameObject.app = new GameObject(1);
			GameObject.startData = new GameObject(2);
			// Full-screen mode is set before this point, so getWidth and getHeight give the size
			// of the whole display.
			GameObject.startData.bounds = new short[] {
				0, 0, (short)screen.getWidth(), (short)screen.getHeight()
			};
			new GameCanvas(4);
			Display.getDisplay(this).setCurrent(screen);
			new Thread(screen).start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		// With running false, run leaves its loop after the current turn. The -111 message is sent
		// under the lock so that it cannot overlap a step.
		screen.running = false;
		synchronized(screen)
		{
			GameCanvas root = GameObject.app.canvas;
			root.dispatchEvent(root, -111, 0);
		}
	}

	public static final class Screen extends Canvas implements Runnable
	{
		public boolean running = true;
		public Vector keys = new Vector();
		public Painter painter = new Painter(1);

		public void run()
		{
			long last = System.currentTimeMillis();
			while(running)
			{
				long now = System.currentTimeMillis();
				synchronized(this)
				{
					// dt is the time in milliseconds since the previous turn began, so on the
					// first turn it is about 0.
					step((int)(now - last));
				}
				last = now;
				repaint();
				serviceRepaints();
				try
				{
					// Aims for one turn every 40 ms. For example, a turn that took 12 ms sleeps 28
					// ms. A turn of 35 ms or more still sleeps 5 ms.
					Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
				}
				catch(InterruptedException e)
				{
				}
			}
		}

		/** One turn of the loop: the keys, the time system, the packages loading in the background. */
		public void step(int dt)
		{
			GameCanvas root = GameObject.app.canvas;
			// Queued keys are handled in arrival order. A repeat (-120) goes to the root node as a
			// message, and a press or release goes to selectMenu, with true for a release.
			while(keys.size() > 0)
			{
				int key[] = (int[])keys.elementAt(0);
				keys.removeElementAt(0);
				if(key[1] == -120)
				{
					// A non-zero entry in table replaces the game key code; otherwise the code
					// itself is sent.
					int id = root.table[key[0]] != 0 ? root.table[key[0]] : key[0];
					Node target = root.root;
					target.dispatchEvent(target, -120, id);
				} else
				{
					root.selectMenu(key[0], key[1] == -122);
				}
			}
			root.layers.update(0, dt);
			Vector loading = GameObject.app.listeners;
			while(loading.size() > 0)
			{
				ObjectReader reader = (ObjectReader)loading.elementAt(0);
				loading.removeElementAt(0);
				// Loads queued in listeners are finished here, on the loop thread, after the
				// update.
				reader.finishLoad();
			}
		}

		protected synchronized void paint(Graphics g)
		{
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			painter.g = g;
			GameObject.app.canvas.paint(painter);
		}

		/** The phone's key to the game's key code (0 when the game has none). */
		public int gameKey(int keyCode)
		{
			// Digits 0..9 map to 7..16, so KEY_NUM5 gives 12.
			if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
				return 7 + (keyCode - KEY_NUM0);
			switch(keyCode)
			{
			case KEY_STAR:
				return 17;

			case KEY_POUND:
				return 18;

			case -6:
			case -21:
				return 25;

			case -7:
			case -22:
				return 26;

			case -8:
				return 27;
			}
			int action;
			try
			{
				// getGameAction throws IllegalArgumentException for a code that is not a valid
				// key, and such a key maps to 0.
				action = getGameAction(keyCode);
			}
			catch(IllegalArgumentException e)
			{
				return 0;
			}
			switch(action)
			{
			case UP:
				return 1;

			case DOWN:
				return 2;

			case LEFT:
				return 3;

			case RIGHT:
				return 4;

			case FIRE:
				return 20;
			}
			return 0;
		}

		private void queue(int keyCode, int event)
		{
			int key = gameKey(keyCode);
			// Keys with no game code are dropped and never reach step.
			if(key != 0)
				keys.addElement(new int[] {
					key, event
				});
		}

		protected void keyPressed(int keyCode)
		{
			queue(keyCode, -121);
		}

		protected void keyRepeated(int keyCode)
		{
			queue(keyCode, -120);
		}

		protected void keyReleased(int keyCode)
		{
			queue(keyCode, -122);
		}

		protected synchronized void hideNotify()
		{
			GameObject.app.canvas.setActive(false);
		}

		protected synchronized void showNotify()
		{
			GameObject.app.canvas.setActive(true);
		}
	}
}
