package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * Something that paints. Kind 0 is a table of frames (SpriteFrames), kind 2 a bitmap (ImageSprite), and kind 1 the
 * drawing target: it wraps the lcdui Graphics of the frame being painted and is handed to Node.paint(Painter).
 * While a node paints, the target's origin is the node's top-left corner and its clip is the node's visible part
 * (clipX, clipY, clipWidth, clipHeight, in the node's coordinates).
 */
public class Painter
{
	public byte kind;
	public byte data[];
	public short width;
	public short height;
	public Graphics g;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;


	public Painter(int kind)
	{
		this.kind = (byte)kind;
	}

	// draws frame i of this painter with its top-left at x, y; a bitmap has a single frame, itself
	public void drawFrame(int i, Painter target, short x, short y)
	{
		target.drawImage(this, x, y);
	}

	// puts the clip back to the visible part of the node being painted
	public final void reset()
	{
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void drawImage(Painter source, int x, int y)
	{
		if(source instanceof ImageSprite)
		{
			Image image = ((ImageSprite)source).image;
			if(image != null)
				g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		} else
		if(source instanceof SpriteFrames)
			source.drawFrame(0, this, (short)x, (short)y);
	}

	// the w x h part of source at sx, sy, drawn with its top-left at x, y
	public final void drawRegion(Painter source, int x, int y, int sx, int sy, int w, int h)
	{
		drawPart(source, sx, sy, w, h, false, false, x, y);
	}

	// the w x h part of source at sx, sy, placed at x + offX, y + offY like drawRegion, then mirrored left to right
	// around x + refX when mirrorX is not 0 and top to bottom around y + refY when mirrorY is not 0
	public final void drawRegionTransformed(Painter source, int mirrorX, int mirrorY, int offX, int offY, int sx, int sy, int w, int h, int x, int y, int refX, int refY)
	{
		int left = x + offX;
		int top = y + offY;
		if(mirrorX != 0)
			left = (x + refX) * 2 - left - w;
		if(mirrorY != 0)
			top = (y + refY) * 2 - top - h;
		drawPart(source, sx, sy, w, h, mirrorX != 0, mirrorY != 0, left, top);
	}

	private void drawPart(Painter source, int sx, int sy, int w, int h, boolean mirrorX, boolean mirrorY, int x, int y)
	{
		if(!(source instanceof ImageSprite))
			return;
		Image image = ((ImageSprite)source).image;
		if(image == null)
			return;
		// keep the region inside the bitmap, as lcdui requires, and move the destination by what was cut
		int right = sx + w;
		int bottom = sy + h;
		int clippedX = sx < 0 ? 0 : sx;
		int clippedY = sy < 0 ? 0 : sy;
		int clippedRight = right > image.getWidth() ? image.getWidth() : right;
		int clippedBottom = bottom > image.getHeight() ? image.getHeight() : bottom;
		if(clippedRight <= clippedX || clippedBottom <= clippedY)
			return;
		x += mirrorX ? right - clippedRight : clippedX - sx;
		y += mirrorY ? bottom - clippedBottom : clippedY - sy;
		int transform;
		if(mirrorX && mirrorY)
			transform = Sprite.TRANS_ROT180;
		else
		if(mirrorX)
			transform = Sprite.TRANS_MIRROR;
		else
		if(mirrorY)
			transform = Sprite.TRANS_MIRROR_ROT180;
		else
			transform = Sprite.TRANS_NONE;
		g.drawRegion(image, clippedX, clippedY, clippedRight - clippedX, clippedBottom - clippedY, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
