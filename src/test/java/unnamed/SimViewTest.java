/*
 * Creates the bowler "B" and checks the status screen in its three phases: 1 after creating, 0
 * opened from the Sim view, and 2 on return after a restart. meterReaches polls the height of the
 * meter bar, which shrinks as the value grows. Phase 1 must fill to 1000 and show the ready
 * message. The other two phases must stop at the stored profile stage and show one of three random
 * messages.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The Sim view and the bowler status meter after creating (phase 1), from the Sim view (0) and at a return (2). */
public class SimViewTest
{
	/** Waits until the status meter's bar (package 26 item 7) has filled up to the value v of 1000. */
	static void meterReaches(int v)
	{
		// The bar's empty part is 82 pixels at 0 and none at 1000; v = 600 gives 400 * 82 / 1000 =
		// 32 after integer division.
		final int height = (1000 - v) * 82 / 1000;
		Phone.until("the meter at " + v, new Phone.Check()
		{
			public boolean ok()
			{
				return ((Node)Phone.item(7)).height == height;
			}
		});
	}

	static String message()
	{
		return Phone.text(Phone.item(6));
	}

	static void assertRandomMessage()
	{
		// The shown message must equal one of the texts in items 12 to 14.
		assertTrue(message(), Arrays.asList(Phone.text(Phone.item(12)), Phone.text(Phone.item(13)),
			Phone.text(Phone.item(14))).contains(message()));
	}

	@Test
	public void simViewAndStatusMeters() throws Exception
	{
		Phone.firstRun();
		// Two presses of 2 give B, and the left softkey confirms the name.
		Phone.press(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Phone.LEFT_SOFT);
		Phone.await(16);
		assertEquals(1, Phone.scene().phase);
		meterReaches(1000);
		Phone.until("the ready message", new Phone.Check()
		{
			public boolean ok()
			{
				return "B is ready!".equals(message());
			}
		});
		Phone.softkey(87);
		Phone.await(19);
		Phone.toMainMenu();

		Phone.choose(46);
		Phone.await(7);
		assertEquals("Bowler: B", Phone.text(Phone.item(4)));
		assertTrue("the Sim is shown", Phone.scene().viewFrame.childCount > 0);
		// Opened from the Sim view, the status screen has no left softkey and a right softkey with
		// action 1, which goes back to the view.
		Phone.choose(53);
		Phone.await(16);
		assertEquals(0, Phone.scene().phase);
		assertFalse(Phone.scene().leftSoftkey.visible);
		assertEquals(1, Phone.scene().rightSoftkey.action);
		meterReaches(Phone.root().records.profile.stage);
		assertRandomMessage();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(7);

		// The restart loads the stored bowler, so the status screen comes back in phase 2 with the
		// same stage.
		Phone.restart();
		Phone.await(18);
		Phone.fire();
		Phone.await(16);
		assertEquals(2, Phone.scene().phase);
		meterReaches(Phone.root().records.profile.stage);
		assertRandomMessage();
		Phone.softkey(86);
		Phone.await(5);
	}
}
