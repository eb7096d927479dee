package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * A container of nodes, painted in order (later children on top), each clipped to its rectangle. The constructor
 * number is the style: 0 a list moved with the left/right keys, 1 a plain container, 2 a list moved with the
 * up/down keys (it wraps around), 3 a spinner: a left/right list that wraps and whose entries are the children of
 * its last child (the other children are decoration, e.g. its arrows). Lists lay their visible children end to end
 * (refresh), keep one entry selected (-127 to the entries, param 1 selected, 0 deselected), scroll to it, pass
 * the focus on to it, press it with the select key (5) when it has an action, and press themselves whenever a key
 * moves the selection when they have an action of their own. A plain container passes the focus on to the child
 * its selectedIndex names (or to its focus target). A pressed controller sends -125 (param 1 down, 0 released).
 */
public class Controller extends Node
{
	public byte style;
	public Node firstChild;
	public Node lastChild;
	public short childCount;
	public short selectedIndex;
	public Node upArrow;
	public Node downArrow;
	public byte kind;
	public byte flags;
	public byte action;
	public boolean pressed;
	public boolean focused;
	public Node focusTarget;
	public short scrollX;
	public short scrollY;


	public Controller(int style)
	{
		this.style = (byte)style;
		selectedIndex = -1;
	}

	/**
	 * A negative or past-the-end index gives null.
	 */
	public final Node child(int i)
	{
		Node node = firstChild;
		if(i < 0)
			return null;
		for(; node != null && i > 0; i--)
			node = node.next;

		return node;
	}

	public final Controller item(int i)
	{
		return (Controller)child(i);
	}

	final void append(Node node)
	{
		// A node is in one list only: it is taken from its old parent first, and next is cleared
		// so it ends this list.
		if(node.parent != null)
			node.parent.remove(node);
		node.next = null;
		if(lastChild == null)
			firstChild = node;
		else
			lastChild.next = node;
		lastChild = node;
		node.parent = this;
		childCount++;
	}

	// unlinks node from the children; its parent field is left as it is
	public final void remove(Node node)
	{
		Node previous = null;
		Node walker = firstChild;
		for(; walker != null && walker != node; walker = walker.next)
			previous = walker;

		// If node is not a child, nothing changes.
		if(walker == null)
			return;
		if(previous == null)
			firstChild = node.next;
		else
			previous.next = node.next;
		node.next = null;
		// Recounting also corrects lastChild when the last child was removed.
		relink();
	}

	// counts the children again and finds the last one (the list may have been relinked by hand)
	final void relink()
	{
		short count = 0;
		Node last = null;
		for(Node node = firstChild; node != null; node = node.next)
		{
			count++;
			last = node;
		}

		childCount = count;
		lastChild = last;
	}

	public final void select(int i)
	{
		setOption(i, true);
	}

	// selects entry i (-1: none); notify sends -127 to the entries that lose and get the selection
	public final void setOption(int i, boolean notify)
	{
		Controller entries = entries();
		Node old = selectedIndex >= 0 ? entries.child(selectedIndex) : null;
		Node chosen = entries.child(i);
		// An index with no entry leaves nothing selected.
		selectedIndex = (short)(chosen != null ? i : -1);
		// Only Controller entries carry the focused flag and get -127. Selecting the same entry
		// again sends it param 1 again, with no 0 before it.
		if(old != null && old != chosen && (old instanceof Controller))
		{
			((Controller)old).focused = false;
			old.invalidate();
			if(notify)
				old.dispatchEvent(old, -127, 0);
		}
		if(chosen instanceof Controller)
		{
			((Controller)chosen).focused = true;
			chosen.invalidate();
			if(notify)
				chosen.dispatchEvent(chosen, -127, 1);
		}
		scrollToSelection();
		updateArrows();
		invalidate();
		// the focus follows the selection while it is in this list
		GameCanvas game = GameObject.app.canvas;
		// replaceRoot runs only when the canvas root lies inside this controller and is not
		// already its focus node.
		if(game != null && game.root != null && contains(game.root) && game.root != focusNode())
			game.replaceRoot(this);
	}

	public final void scrollToSelection()
	{
		Controller entries = entries();
		Node chosen = selectedIndex >= 0 ? entries.child(selectedIndex) : null;
		if(chosen != null)
			entries.attachNode(chosen, style != 2);
	}

	// shows the arrows while the selection can still move that way (for a plain container: while it can scroll)
	public final void updateArrows()
	{
		boolean before;
		boolean after;
		if(style == 1)
		{
			before = scrollY > 0;
			after = contentBottom() > scrollY + height;
		} else
		{
			before = step(selectedIndex, -1) >= 0;
			after = step(selectedIndex, 1) >= 0;
		}
		if(upArrow != null)
			upArrow.setVisible(before);
		if(downArrow != null)
			downArrow.setVisible(after);
	}

	// lays out the children again: a list puts its visible children end to end from where its first child is,
	// a selection that became unusable moves on, the scrolling is kept inside the children and follows the selection
	public final void refresh()
	{
		if(style == 0 || style == 2)
		{
			Node node = firstChild;
			int position = 0;
			// Layout starts at the first child's own position, whether or not that child is
			// hidden. Hidden children take no room.
			if(node != null)
				position = style == 2 ? node.top : node.left;
			for(; node != null; node = node.next)
			{
				if(!node.visible)
					continue;
				if(style == 2)
				{
					node.setPosition(node.left, (short)position);
					position += node.height;
				} else
				{
					node.setPosition((short)position, node.top);
					position += node.width;
				}
			}

		}
		// A selected entry that became hidden or disabled gives way to the next usable one, if
		// there is one.
		if(style != 1 && selectedIndex >= 0 && !usable(entries().child(selectedIndex)))
		{
			int next = step(selectedIndex, 1);
			if(next >= 0)
				select(next);
		}
		// The upper limit is applied first, so content shorter than the node ends at scroll 0. For
		// example, bottom 80 and height 100 give -20, then 0.
		int limit = contentBottom() - height;
		if(scrollY > limit)
			scrollY = (short)limit;
		if(scrollY < 0)
			scrollY = 0;
		limit = contentRight() - width;
		if(scrollX > limit)
			scrollX = (short)limit;
		if(scrollX < 0)
			scrollX = 0;
		scrollToSelection();
		updateArrows();
		invalidate();
	}

	// a button: pressing sends -125 param 1, releasing it afterwards sends -125 param 0 (that runs its action)
	public final void press(boolean down)
	{
		if(down)
		{
			// A disabled button cannot be pressed, but one already pressed is still released.
			if(!pressed && enabled)
			{
				pressed = true;
				invalidate();
				dispatchEvent(this, -125, 1);
			}
		} else
		if(pressed)
		{
			pressed = false;
			invalidate();
			dispatchEvent(this, -125, 0);
		}
	}

	// the node that takes the focus when this container is given it
	public final void setFocusTarget(Node node)
	{
		focusTarget = node;
	}

	// scrolls this container as little as needed to show node (a node below it): up and down, and also
	// sideways when across is true
	public final void attachNode(Node node, boolean across)
	{
		int x = 0;
		int y = 0;
		Node walker = node;
		// Child offsets are added up to this controller, less the scrolling of the containers in
		// between. This controller's own scroll is the value being changed.
		for(; walker != null && walker != this; walker = walker.parent)
		{
			x += walker.left;
			y += walker.top;
			Controller container = walker.parent;
			if(container != null && container != this)
			{
				x -= container.scrollX;
				y -= container.scrollY;
			}
		}

		// node is not below this controller, so nothing scrolls.
		if(walker != this)
			return;
		int newY = scrollY;
		if(y + node.height > newY + height)
			newY = y + node.height - height;
		// The top edge is checked last, so a node taller than the view is shown from its top.
		if(y < newY)
			newY = y;
		int newX = scrollX;
		if(across)
		{
			if(x + node.width > newX + width)
				newX = x + node.width - width;
			if(x < newX)
				newX = x;
		}
		if(newX != scrollX || newY != scrollY)
		{
			scrollX = (short)newX;
			scrollY = (short)newY;
			invalidate();
		}
	}

	public final void moveTo(short position[])
	{
		setPosition(position[0], position[1]);
	}

	public Node focusNode()
	{
		// An explicit focus target wins over the selection.
		Node target = focusTarget;
		if(target != null && target != this)
			return target.focusNode();
		if(selectedIndex >= 0)
		{
			Node chosen = entries().child(selectedIndex);
			if(chosen != null && chosen != this && usable(chosen))
				return chosen.focusNode();
		}
		return this;
	}

	// the keys of a list: its direction keys move the selection (on -120: key down or repeat), the select
	// key (5) presses the selected entry when that has an action
	public boolean handleEvent(Node source, int type, int param)
	{
		if(style == 1 || type < -122 || type > -120)
			return false;
		int backward = style == 2 ? 1 : 3;
		int forward = style == 2 ? 2 : 4;
		if(param == backward || param == forward)
		{
			int next = step(selectedIndex, param == forward ? 1 : -1);
			// At the end of a list that does not wrap, the key is not consumed, so another node
			// can take it.
			if(next < 0)
				return false;
			// -121 and -122 of a direction key are consumed, but only -120 moves the selection.
			if(type == -120)
			{
				select(next);
				if(action != 0)
				{
					press(true);
					press(false);
				}
			}
			return true;
		}
		if(param == 5)
		{
			Node chosen = selectedIndex >= 0 ? entries().child(selectedIndex) : null;
			if(!(chosen instanceof Controller) || !usable(chosen) || ((Controller)chosen).action == 0)
				return false;
			// A -120 of the select key is consumed without pressing anything.
			if(type == -121)
				((Controller)chosen).press(true);
			else
			if(type == -122)
				((Controller)chosen).press(false);
			return true;
		}
		return false;
	}

	public void paint(Painter g)
	{
		super.paint(g);
		Graphics graphics = g.g;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		for(Node node = firstChild; node != null; node = node.next)
		{
			if(!node.visible)
				continue;
			int dx = node.left - scrollX;
			int dy = node.top - scrollY;
			// the part of the child inside this node's clip, in the child's coordinates
			int x0 = clipX - dx;
			int y0 = clipY - dy;
			int x1 = x0 + clipWidth;
			int y1 = y0 + clipHeight;
			if(x0 < 0)
				x0 = 0;
			if(y0 < 0)
				y0 = 0;
			if(x1 > node.width)
				x1 = node.width;
			if(y1 > node.height)
				y1 = node.height;
			// Children wholly outside the clip are not painted.
			if(x1 <= x0 || y1 <= y0)
				continue;
			graphics.translate(dx, dy);
			graphics.setClip(x0, y0, x1 - x0, y1 - y0);
			g.clipX = x0;
			g.clipY = y0;
			g.clipWidth = x1 - x0;
			g.clipHeight = y1 - y0;
			node.paint(g);
			// The graphics translation and clip are restored after each child, and the Painter's
			// clip fields once all children are painted.
			graphics.translate(-dx, -dy);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}

		g.clipX = clipX;
		g.clipY = clipY;
		g.clipWidth = clipWidth;
		g.clipHeight = clipHeight;
	}

	public void read(ObjectReader reader)
	{
		// This order matches ArchiveBuilder.controller: Node's fields, kind, flags, action,
		// selection, children, then the arrows.
		super.read(reader);
		kind = reader.readByte();
		flags = reader.readByte();
		action = reader.readByte();
		short chosen = reader.readShortValue();
		int count = reader.readShortValue();
		for(int i = 0; i < count; i++)
		{
			Node node = (Node)reader.readValue((short)-1, true, false);
			if(node != null)
				append(node);
		}

		upArrow = (Node)reader.readValue((short)-1, true, false);
		downArrow = (Node)reader.readValue((short)-1, true, false);
		// The selection is resolved only after all children are read, because a spinner's entries
		// are its last child.
		Node entry = entries().child(chosen);
		selectedIndex = (short)(entry != null ? chosen : -1);
		if(entry instanceof Controller)
			((Controller)entry).focused = true;
	}

	// the container whose children are the entries to select: the spinner's last child, else this
	private Controller entries()
	{
		// A spinner whose last child is not a Controller selects among its own children.
		if(style == 3 && lastChild instanceof Controller)
			return (Controller)lastChild;
		return this;
	}

	// the next usable entry from entry i going by direction (+1 or -1), wrapping round for styles 2 and 3; -1 if none
	private int step(int i, int direction)
	{
		Controller entries = entries();
		int count = entries.childCount;
		boolean wrap = style == 2 || style == 3;
		int start = i;
		// At most count steps are taken, and coming back to the start means no other entry is
		// usable. Starting from -1, every entry is tried.
		for(int n = 0; n < count; n++)
		{
			i += direction;
			if(i < 0 || i >= count)
			{
				if(!wrap)
					return -1;
				i = i < 0 ? count - 1 : 0;
			}
			if(i == start)
				return -1;
			if(usable(entries.child(i)))
				return i;
		}

		return -1;
	}

	private static boolean usable(Node node)
	{
		return node != null && node.visible && node.enabled;
	}

	private int contentBottom()
	{
		int bottom = 0;
		// Only visible children count, measured from 0.
		for(Node node = firstChild; node != null; node = node.next)
			if(node.visible && node.top + node.height > bottom)
				bottom = node.top + node.height;

		return bottom;
	}

	private int contentRight()
	{
		int right = 0;
		for(Node node = firstChild; node != null; node = node.next)
			if(node.visible && node.left + node.width > right)
				right = node.left + node.width;

		return right;
	}
}
