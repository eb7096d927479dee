/*
 * Starts with a JAD whose MIDlet-Version differs from the game's and which turns on the browser
 * launch with a more-games address. The help screen must then mark its version text with "Error".
 * The more-games entry must end the MIDlet, with the address recorded in its field a and the flag
 * c set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's other branches: a JAD version that is not the game's, and more games through the browser, which quits. */
public class BrowserTest
{
	static final String URI = "http://example.invalid/games";

	@Test
	public void versionMismatchIsShownAndMoreGamesOpensTheBrowser() throws Exception
	{
		Phone.firstRun("MIDlet-Version: 1.0", "Flight-Platform: 2", "Browser-Launch-Enabled: 1", "MoreGames_WAP_URI: " + URI);
		Phone.toLane();
		Phone.toMainMenu();
		Phone.choose(36);
		Phone.await(2);
		String version = Phone.text(Phone.item(4));
		assertTrue(version, version.contains("1.8.47-Error"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(15);

		// Kept in a final local so the anonymous Check polls this same instance while it is being
		// destroyed.
		final SimsBowling midlet = Phone.midlet();
		Phone.choose(41);
		Phone.await(18);
		Phone.choose(69);
		Phone.until("the end of the MIDlet", new Phone.Check()
		{
			public boolean ok()
			{
				return MIDletBridge.getMIDletContext(midlet) == null;
			}
		});
		assertEquals(URI, midlet.a);
		assertTrue("the browser request goes with the exit", midlet.c);
	}
}
