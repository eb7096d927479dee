/*
 * Checks two low-level scene parts: how an animation's values combine with its node's base values
 * when blending is turned off and on, and where a non-wrapping label starts its lines.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** What the screens are made of: keyframe animations (SceneNode) and labels. */
public class SceneTest
{
	@Test
	public void anAnimationMadeAbsoluteAgainStopsAddingTheNodesValues()
	{
		SceneNode animation = new SceneNode(0);
		// Values are 16.16 fixed point: 5 << 16 is read back as 5.
		animation.values[0] = 5 << 16;
		animation.values[4] = 3 << 16;
		// With blending off, getValues gives 5 + 3 = 8 (values[0] plus values[4]); turned back on,
		// it gives 5 alone.
		animation.setBlending(false);
		assertEquals(8, animation.getValues()[0]);
		animation.setBlending(true);
		assertEquals(5, animation.getValues()[0]);
	}

	@Test
	public void aLabelThatDoesNotWrapStillBreaksAtLineFeeds()
	{
		Label label = new Label(3);
		// "Strike!" is seven characters, so the line feed is at index 7 and the second line starts
		// at 8.
		label.setText(GameObject.encodeText("Strike!\nNext ball"));
		assertEquals(2, label.lineCount);
		assertEquals(8, label.lineStarts[1]);
	}
}
