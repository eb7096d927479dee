/*
 * Switches off sound, tips and vibration from the pause menu and checks that the game's settings
 * fields change with each press. After a restart it checks that the values persist and that each
 * option row shows its off choice. The sound prompt at the restart must also default to no,
 * because sound was left off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The options (sound, tips, vibration) switched off from the pause menu and kept after a restart. */
public class OptionsTest
{
	/**
	 * Each option row's child 1 is a list whose selected index is the choice, 0 for on and 1 for
	 * off.
	 */
	static int choice(int row)
	{
		return ((Controller)Phone.menu().item(row).child(1)).selectedIndex;
	}

	@Test
	public void optionsAreSwitchedOffAndKept() throws Exception
	{
		Phone.firstRun();
		Phone.toLane();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(13);
		Phone.choose(49);
		Phone.await(6);
		GameObject settings = Phone.root().settings;
		assertEquals("sound on after yes at the prompt", 0, choice(0));
		// One right press turns a row from on to off, and the settings field follows at once,
		// before the menu is left.
		Phone.right();
		assertEquals(0, settings.total);
		Phone.down();
		Phone.right();
		assertFalse("tips", settings.marked);
		Phone.down();
		Phone.right();
		assertFalse("vibration", settings.enabled);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(13);

		Phone.restart();
		Phone.await(18);
		assertEquals("the sound prompt offers no", 0, Phone.menu().selectedIndex);
		// Fire accepts the prompt's default, no, then the continue path leads back to the lane.
		Phone.fire();
		Phone.await(16);
		Phone.softkey(86);
		Phone.await(5);
		Phone.softkey(58);
		Phone.await(19);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(13);
		Phone.choose(49);
		Phone.await(6);
		settings = Phone.root().settings;
		assertEquals(0, settings.total);
		assertFalse(settings.marked);
		assertFalse(settings.enabled);
		for(int row = 0; row < 3; row++)
			assertEquals("row " + row + " shows off", 1, choice(row));
	}
}
