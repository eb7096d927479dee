/*
 * Walks the main menu from a first run with the unchanged JAD. It checks the entries' actions,
 * that the help screen's version has no "Error", and that more games only opens information
 * dialogs, with no browser address set. Exit then ends the MIDlet. dialog() waits on dialog
 * screens by body text, since several share screen type 18.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu, help and about (the JAD's version), more games (its information dialog here) and exit. */
public class MainMenuTest
{
	static void dialog(final int body)
	{
		Phone.until("the dialog " + body, new Phone.Check()
		{
			public boolean ok()
			{
				GameScene s = Phone.scene();
				// loadState 3 means fully loaded; the extra 150 ms matches Phone.await, so the
				// next key is taken.
				return s != null && s.screenType == 18 && s.bodyTextId == body && s.loadState == 3;
			}
		});
		Phone.pause(150);
	}

	@Test
	public void mainMenuHelpMoreGamesAndExit() throws Exception
	{
		Phone.firstRun();
		Phone.toLane();
		Phone.toMainMenu();
		List<Byte> actions = new ArrayList<Byte>();
		for(int i = 0; i < Phone.menu().childCount; i++)
			actions.add(Phone.menu().item(i).action);
		// The list of actions goes into the failure message to show what the menu held.
		assertTrue("play, bowler, options, help: " + actions, actions.containsAll(Arrays.asList((byte)85, (byte)46, (byte)49, (byte)36)));
		assertEquals("entry 4 is more games", 41, Phone.menu().item(4).action);
		assertTrue(Phone.menu().item(4).visible);
		assertEquals("exit", 31, Phone.scene().rightSoftkey.action);

		Phone.choose(36);
		Phone.await(2);
		String version = Phone.text(Phone.item(4));
		assertTrue(version, version.contains("1.8.47") && !version.contains("Error"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(15);

		Phone.choose(41);
		dialog(23);
		// With no browser enabled in this JAD, action 69 opens dialog 22 instead of ending the
		// MIDlet.
		Phone.choose(69);
		dialog(22);
		assertEquals("no browser on this platform", null, Phone.midlet().a);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(15);

		// On the main menu the right softkey is exit (31); it asks first, and action 25 confirms.
		Phone.press(Phone.RIGHT_SOFT);
		dialog(11);
		final SimsBowling midlet = Phone.midlet();
		Phone.choose(25);
		Phone.until("the end of the MIDlet", new Phone.Check()
		{
			public boolean ok()
			{
				return MIDletBridge.getMIDletContext(midlet) == null;
			}
		});
	}
}
