/*
 * Tests cheat code entry on a running lane. code() sends key 5 down without releasing it until the
 * game's cheat object reports that entry has opened, then sends the digits one key at a time. Both
 * tests reuse the lane left by an earlier test through Phone.onLane. For that reason they compare
 * the flags with a copy taken at their start instead of fixed values.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The cheat codes typed on the lane (hold 5 for three seconds, then four digits). */
public class CheatTest
{
	static GameObject cheat()
	{
		return Phone.root().cheat;
	}

	/** Holds 5 until code entry opens, then types the digits. */
	static void code(String digits)
	{
		SimsBowling.Screen screen = Phone.midlet().screen;
		// keyReleased is held back until marked is set, so the game sees 5 held rather than a
		// short press.
		screen.keyPressed(Canvas.KEY_NUM5);
		Phone.until("code entry", new Phone.Check()
		{
			public boolean ok()
			{
				return cheat().marked;
			}
		});
		screen.keyReleased(Canvas.KEY_NUM5);
		for(int i = 0; i < digits.length(); i++)
			Phone.press(Canvas.KEY_NUM0 + digits.charAt(i) - '0');
	}

	@Test
	public void eachCodeSwitchesItsCheat() throws Exception
	{
		Phone.onLane();
		GameObject cheat = cheat();
		boolean[] before = cheat.cheats.clone();
		code("1111");
		assertFalse("entry closed after four digits", cheat.marked);
		assertEquals(!before[0], cheat.cheats[0]);
		// The digits after the first give the value: 0500 stores 500 and 9042 stores 42.
		code("0500");
		assertEquals(!before[1], cheat.cheats[1]);
		assertEquals(500, cheat.values[1]);
		code("9042");
		assertEquals(!before[2], cheat.cheats[2]);
		assertEquals(42, cheat.values[2]);
		// 2222 switches its cheat each time, so when it is already on it is entered twice to end
		// on, which the best-score label below needs.
		if(before[3])
			code("2222");
		code("2222");
		assertTrue(cheat.cheats[3]);
		Phone.bowl(128, 200, 128);
		Label best = (Label)Phone.item(14);
		assertTrue("the lane shows the best score", best.visible);
		assertEquals("" + Phone.root().records.scores.score, Phone.text(best));
	}

	@Test
	public void poundCancelsAndOtherCodesChangeNothing() throws Exception
	{
		Phone.onLane();
		GameObject cheat = cheat();
		boolean[] before = cheat.cheats.clone();
		// Pound after two digits closes entry and resets packed and stage to 0, so the half-typed
		// code is dropped.
		code("11");
		Phone.press(Canvas.KEY_POUND);
		assertFalse(cheat.marked);
		assertEquals(0, cheat.packed);
		assertEquals(0, cheat.stage);
		// Typed without holding 5 first, these digits must not act as code 1111.
		Phone.press(Canvas.KEY_NUM1, Canvas.KEY_NUM1, Canvas.KEY_NUM1, Canvas.KEY_NUM1);
		code("5000");
		code("2223");
		assertArrayEquals("neither digits outside code entry nor unknown codes switch a cheat", before, cheat.cheats);
	}
}
