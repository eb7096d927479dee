package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The lane's pins (Boid): a falling pin takes up more of the lane the further it leans. */
public class PinTest
{
	@Test
	public void aFallingPinsRadiusGrowsWithItsLean()
	{
		Boid pin = new Boid(1).children[0];
		pin.stepIndex = pin.cycleLength;
		pin.thresholdIndex = pin.thresholdCount;
		int[] leans = { 20, 45, 85 };
		int[] radii = { 4227, 5917, 7185 };
		for(int i = 0; i < leans.length; i++)
		{
			// State 2 is set again on each pass, so every lean starts from it.
			pin.state = 2;
			// Whole degrees are shifted into 16.16 before toFixed.
			pin.speed = Engine.toFixed(leans[i] << 16);
			pin.advance(1 << 10);
			assertEquals("leaning " + leans[i] + " degrees", radii[i], pin.radius);
		}
	}
}
