/*
 * Drives the name entry reached by Phone.firstRun by pressing keypad keys, and reads the typed
 * name from the name box's text buffer after each step. The first test types a name, changes each
 * editor row below it and confirms with the left softkey. It then checks that the stored settings
 * hold those choices and are loaded again after a restart. The second test checks multi-tap
 * timing, digits, the ten-letter limit, deletion, and the dialog that refuses an empty name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The new bowler screen; its name entry (multi-tap) and the refusal of an empty name. */
public class BowlerTest
{
	static final int K0 = Canvas.KEY_NUM0, K1 = Canvas.KEY_NUM1, K2 = Canvas.KEY_NUM2, K3 = Canvas.KEY_NUM3,
		K4 = Canvas.KEY_NUM4, K5 = Canvas.KEY_NUM5, K7 = Canvas.KEY_NUM7;

	/**
	 * Reaches the name box through fixed children: child 1 of the first menu row, then its child
	 * 3, so a change in that screen's layout breaks every name() check.
	 */
	static GameCanvas box()
	{
		return (GameCanvas)((Controller)Phone.menu().item(0).child(1)).child(3);
	}

	static String name()
	{
		// Phone.string stops at the first zero byte and trims, so only the letters typed so far
		// show.
		return Phone.string(box().input);
	}

	/** Lets the pending letter commit (the multi-tap wait is 800 ms). */
	static void commit()
	{
		// One second is 200 ms past the 800 ms wait, so the loop has committed the letter before
		// the next key arrives.
		Phone.pause(1000);
	}

	/** Moves down to row i of the editor and presses right. */
	static void next(int row)
	{
		Phone.down();
		// Fails at once if the press skipped or wrapped a row, so the right press that follows
		// always changes the intended row.
		assertEquals(row, Phone.menu().selectedIndex);
		Phone.right();
	}

	@Test
	public void newBowlerIsTypedChosenAndKept() throws Exception
	{
		Phone.firstRun();
		// Key 5 cycles J, K, L, so three presses give L; key 2 cycles a, b, c, 2, so the fifth
		// press wraps back to a.
		Phone.press(K5, K5, K5, Canvas.KEY_STAR, K2, K2, K2, K2, K2);
		assertEquals("star for small letters; a key's letters wrap", "La", name());
		Phone.press(K4, K4);
		// Two presses of 4 leave a pending letter after "La"; this softkey must remove it.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("the right softkey deletes", "La", name());
		Phone.press(K7, K7, K7);
		assertEquals("Lar", name());
		next(1);
		assertEquals("the Sim", 1, Phone.scene().value);
		next(2);
		next(3);
		next(4);
		// Row 4 gets a second right press before the left softkey confirms.
		Phone.right();
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(16);
		assertEquals(1, Phone.scene().phase);
		GameObject settings = Phone.root().settings;
		assertEquals("Lar", Phone.string(settings.name));
		assertEquals(1, settings.selection);
		assertTrue("the other hand", settings.option);
		assertEquals(1, settings.parts.slots[0]);
		assertEquals(2, settings.parts.slots[1]);

		// After the restart the stored bowler is loaded; the name now comes from playerName rather
		// than the settings' text.
		Phone.restart();
		Phone.await(18);
		Phone.fire();
		Phone.await(16);
		settings = Phone.root().settings;
		assertEquals("Lar", Phone.root().playerName);
		assertEquals(1, settings.selection);
		assertTrue(settings.option);
		assertEquals(1, settings.parts.slots[0]);
		assertEquals(2, settings.parts.slots[1]);
	}

	@Test
	public void multiTapRulesAndTheEmptyNameRefusal() throws Exception
	{
		Phone.firstRun();
		Phone.press(K2);
		commit();
		// The second press of 2 falls after the wait, so it adds a new A instead of turning the
		// first into B.
		Phone.press(K2);
		assertEquals("after the wait the same key starts a new letter", "AA", name());
		Phone.press(K2, K3);
		assertEquals("another key commits at once", "ABD", name());
		// D was still pending, so three more presses step it through E and F to the digit 3.
		Phone.press(K3, K3, K3);
		assertEquals("the key's digit comes after its letters", "AB3", name());
		Phone.press(K1, K0, Canvas.KEY_POUND);
		assertEquals("1 and 0 give their digit; no space, no @", "AB310", name());
		// Each key commits the one before, so six keys would pass ten letters; the name stops at
		// ten.
		Phone.press(K4, K5, K4, K5, K4, K5);
		assertEquals("at most ten letters", 10, name().length());
		for(int i = 0; i < 10; i++)
			Phone.press(Phone.RIGHT_SOFT);
		assertEquals("", name());
		assertFalse("no delete hint on an empty name", Phone.scene().rightSoftkey.visible);
		// Confirming an empty name opens the dialog with texts 14 and 15 instead of creating the
		// bowler; its right softkey returns to the editor with the name still empty.
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(18);
		assertEquals("the name dialog", 14, Phone.scene().titleTextId);
		assertEquals(15, Phone.scene().bodyTextId);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(14);
		assertTrue(Phone.scene().editMode);
		assertEquals("", name());
	}
}
