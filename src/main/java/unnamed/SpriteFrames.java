/*
 * A Painter that draws frames from a table packed as eight shorts per frame, taking the pixels
 * from the renderer painter. Entries 0–3 are passed as the source region, 4–5 offset the draw
 * position, and 6–7 are passed to the transformed draw.
 */
package unnamed;

public final class SpriteFrames extends Painter
{
	public Painter renderer;
	public short frames[];

	public final void drawFrame(int i, Painter target, short x, short y, short refX, short refY, boolean flag, boolean flag1)
	{
		// Frame 2 starts at index 16, and a table of 24 shorts holds 3 frames.
		i <<= 3;
		short drawX = (short)(x + frames[i + 4]);
		short drawY = (short)(y + frames[i + 5]);
		if(!flag && !flag1)
		{
			target.drawRegion(renderer, drawX, drawY, frames[i + 0], frames[i + 1], frames[i + 2], frames[i + 3]);
			return;
		} else
		{
			target.drawRegionTransformed(renderer, frames[i + 6], frames[i + 7], (short)(drawX - x), (short)(drawY - y), frames[i + 0], frames[i + 1], frames[i + 2], frames[i + 3], x, y, refX, refY);
			return;
		}
	}

	public final short getFrameOffsetX(int i)
	{
		return frames[i << 3 | 6];
	}

	public final short getFrameOffsetY(int i)
	{
		return frames[i << 3 | 7];
	}

	public final int getFrameCount()
	{
		return frames.length >> 3;
	}

	public final void drawFrame(int i, Painter target, short x, short y)
	{
		drawFrame(i, target, x, y, (short)0, (short)0, false, false);
	}

	public SpriteFrames()
	{
		super(0);
	}
}
