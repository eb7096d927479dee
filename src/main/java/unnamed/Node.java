package unnamed;

/*
 * An element of the user interface: a rectangle inside its parent Controller. Nodes get messages through
 * dispatchEvent (they bubble up the parents until one handles them), paint themselves onto a Painter, can be
 * driven by keyframe animations (applyAnimation) and can join the time system (activate) to get update(time, dt).
 * Messages sent here: -126 enabled changed (param 1 enabled), -123 attached (param 1) or detached (param 0).
 */
public class Node extends SceneNode
{
	public Controller parent;
	public Node next;
	public short left;
	public short top;
	public short width;
	public short height;
	public boolean visible;
	public boolean enabled;
	public boolean changed;


	public Node()
	{
		// New nodes start visible, enabled and marked for painting.
		super(2);
		visible = true;
		enabled = true;
		changed = true;
	}

	// leaves the old parent and joins the end of the new one's children (null only leaves)
	public void setParent(Controller container)
	{
		Controller old = parent;
		// Rejoining the same parent does nothing and sends no message.
		if(old == container)
			return;
		if(old != null)
		{
			old.remove(this);
			parent = null;
			// The old container repaints where this node was.
			old.invalidate();
		}
		if(container != null)
		{
			container.append(this);
			invalidate();
			dispatchEvent(this, -123, 1);
		} else
		{
			// parent is null here, so the detached message reaches only this node.
			dispatchEvent(this, -123, 0);
		}
	}

	public void setVisible(boolean shown)
	{
		if(visible != shown)
		{
			visible = shown;
			invalidate();
		}
	}

	public void setEnabled(boolean on)
	{
		if(enabled != on)
		{
			enabled = on;
			invalidate();
			dispatchEvent(this, -126, on ? 1 : 0);
		}
	}

	public void setPosition(short x, short y)
	{
		if(left != x || top != y)
		{
			left = x;
			top = y;
			invalidate();
		}
	}

	public void setSize(short w, short h)
	{
		if(width != w || height != h)
		{
			width = w;
			height = h;
			invalidate();
		}
	}

	public void setBounds(short x, short y, short w, short h)
	{
		setPosition(x, y);
		setSize(w, h);
	}

	// marks this node and the containers above it as needing a repaint
	public void invalidate()
	{
		changed = true;
		Controller container = parent;
		// Only the direct container is relinked. Every container up to the root is marked changed.
		if(container != null)
			container.relink();
		for(; container != null; container = container.parent)
			container.changed = true;
	}

	// left and top on the screen: the parents' positions added, their scrolling taken away
	public final short screenX()
	{
		int x = left;
		for(Controller container = parent; container != null; container = container.parent)
			x += container.left - container.scrollX;
		// Summed in int, then cut to short.
		return (short)x;
	}

	public final short screenY()
	{
		int y = top;
		for(Controller container = parent; container != null; container = container.parent)
			y += container.top - container.scrollY;
		return (short)y;
	}

	// node is this one or lies somewhere below it
	public final boolean contains(Node node)
	{
		// A node contains itself.
		for(; node != null; node = node.parent)
			if(node == this)
				return true;

		return false;
	}

	// the node that really takes the focus when this one is given it
	public Node focusNode()
	{
		return this;
	}

	// hands the message to this node and, while nobody handles it, to each parent in turn
	public boolean dispatchEvent(Node source, int type, int param)
	{
		// processEvent is asked before handleEvent. Either returning true stops the bubbling.
		if(processEvent(source, type, param) || handleEvent(source, type, param))
			return true;
		Controller container = parent;
		if(container == null)
			return false;
		return container.dispatchEvent(source, type, param);
	}

	public boolean processEvent(Node source, int type, int param)
	{
		return false;
	}

	public boolean handleEvent(Node source, int type, int param)
	{
		return false;
	}

	// draws the node with its top-left at the painter's origin; a bare node has nothing to show
	public void paint(Painter g)
	{
		// Subclasses call this so the node counts as painted.
		changed = false;
	}

	public void read(ObjectReader reader)
	{
		left = reader.readShortValue();
		top = reader.readShortValue();
		width = reader.readShortValue();
		height = reader.readShortValue();
		visible = reader.readBoolean();
		// enabled is not read and keeps its value.
		changed = true;
	}

	// joins the time system: update(time, dt) is called every frame until deactivate()
	public void activate()
	{
		GameObject.app.canvas.layers.addChild(this);
	}

	public void deactivate()
	{
		GameObject.app.canvas.layers.removeChild(this);
	}

	// a keyframe animation (node) drives one of this node's properties: 1 position, 2 size, 3 visible, 13 bounds
	public void applyAnimation(int property, boolean update, SceneNode node)
	{
		// update false marks the start of an animation. No property is set on the node then.
		if(!update)
		{
			// first value of an animation that adds to the node's own values: remember them as its base
			if(node.blending != 0)
				switch(property)
				{
				case 1: // '\001'
					node.setTarget2D(left, top);
					break;

				case 2: // '\002'
					node.setTarget2D(width, height);
					break;

				case 13: // '\r'
					node.setTarget4(left, top, width, height);
					break;
				}
			return;
		}
		short values[] = node.getValues();
		switch(property)
		{
		case 1: // '\001'
			setPosition(values[0], values[1]);
			break;

		case 2: // '\002'
			setSize(values[0], values[1]);
			break;

		case 3: // '\003'
			// Any non-zero value shows the node.
			setVisible(values[0] != 0);
			break;

		case 13: // '\r'
			setBounds(values[0], values[1], values[2], values[3]);
			break;
		}
	}
}
