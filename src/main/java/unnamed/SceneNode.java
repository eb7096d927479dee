/*
 * Animation tree nodes whose kind is fixed by the constructor. Kind 3 is a group that advances a
 * playback position and drives its children. Kind 0 samples a keyframe track into fixed-point
 * channel values and reports them to its parent. readState fills a node from an ObjectReader.
 * Children removed during a pass are only nulled, and the holes are compacted at the end of the
 * group's next update, so indices do not shift while the list is being iterated.
 */
package unnamed;

import java.util.Vector;

public class SceneNode
{
	public byte kind;
	public SceneNode parent;
	public int offset;
	public short keyframes[];
	/**
	 * Values are 16.16 fixed point: entries 0–3 hold the current channels, 4–7 an offset added
	 * when blending is on, and 8–11 the values last reported to the parent.
	 */
	public int values[];
	public byte blending;
	public byte updated;
	public int position;
	public Vector children;
	public boolean paused;
	public boolean childrenDirty;
	public byte dirtyFlag;
	public int speed;
	public int frame;
	public int delay;


	public void readState(ObjectReader reader)
	{
		switch(kind)
		{
		case 1: // '\001'
			readBase(reader);
			break;

		case 3: // '\003'
			position = reader.readInt();
			paused = reader.readBoolean();
			speed = reader.source.readInt();
			Vector v = children;
			int i = reader.readInt();
			v.removeAllElements();
			v.ensureCapacity(i);
			for(int j = 0; j < i; j++)
			{
				SceneNode child = (SceneNode)reader.readValue((short)-1, true, false);
				v.addElement(child);
			}

			childrenDirty = false;
			break;

		default:
			readBase(reader);
			keyframes = (short[])reader.readValue((short)24, false, false);
			break;
		}
	}

	public final int rate()
	{
		return speed << 0;
	}

	public final void readBase(ObjectReader reader)
	{
		parent = (SceneNode)reader.readValue((short)-1, true, false);
		offset = reader.readInt();
		setBlending(reader.readBoolean());
	}

	public final void addToScene()
	{
		GameObject.app.canvas.layers.addChild(this);
	}

	/**
	 * Drops the fraction. With blending on, v[0] = 0x30000 and v[4] = 0x10000 give 4.
	 */
	public final short[] getValues()
	{
		int v[] = values;
		short result[];
		if(blending != 0)
			result = GameObject.toShorts((short)((v[0] + v[4]) >> 16), (short)((v[1] + v[5]) >> 16), (short)((v[2] + v[6]) >> 16), (short)((v[3] + v[7]) >> 16));
		else
			result = GameObject.toShorts((short)(v[0] >> 16), (short)(v[1] >> 16), (short)(v[2] >> 16), (short)(v[3] >> 16));
		return result;
	}

	public final void setTarget2D(short x, short y)
	{
		values[4] = x << 16;
		values[5] = y << 16;
	}

	public final void removeFromScene()
	{
		GameObject.app.canvas.layers.removeChild(this);
	}

	public final void setTarget4(short x, short y, short width, short height)
	{
		values[4] = x << 16;
		values[5] = y << 16;
		values[6] = width << 16;
		values[7] = height << 16;
	}

	// flag set: the keyframes are absolute values; cleared: they add to the node's own (blending on)
	public final void setBlending(boolean flag)
	{
		// Changes state only when the mode actually changes. Clearing dirtyFlag makes the next
		// kind-0 update call applyAnimation with false again.
		if(flag != (blending == 0))
		{
			blending = (byte)(flag ? 0 : 1);
			dirtyFlag = 0;
		}
	}

	public SceneNode(int i)
	{
		kind = (byte)i;
		switch(i)
		{
		case 1: // '\001'
			values = Engine.newArray(12);
			break;

		case 2: // '\002'
			break;

		case 0: // '\0'
			values = Engine.newArray(12);
			break;

		default:
			speed = 65536;
			children = new Vector(0, 32);
			offset = 0;
			break;
		}
	}

	public void startPlayback()
	{
		paused = false;
	}

	public void halt()
	{
		position = 0;
		paused = true;
	}

	public void applyAnimation(int i, boolean flag, SceneNode node)
	{
	}

	public void tickUnits()
	{
		// Null holes fail the instanceof test and are skipped. Each child's kind is followed
		// through the transition table until it reaches 1, which clears updated and forces a fresh
		// report, or -1, which leaves the child as it is.
		for(int i = 0; i < children.size(); i++)
		{
			SceneNode node = (SceneNode)children.elementAt(i);
			if(!(node instanceof SceneNode))
				continue;
			byte state = node.kind;
			byte table[] = GameObject.transitionTable;
			do
			{
				boolean flag;
				switch(state)
				{
				case 1: // '\001'
					flag = true;
					break;

				case -1: 
					flag = false;
					break;

				default:
					state = table[state];
					continue;
				}
				if(flag)
					node.updated = 0;
				break;
			} while(true);
		}

	}

	public final void addChild(SceneNode node)
	{
		boolean flag = children.indexOf(node) >= 0;
		if(!flag)
			children.addElement(node);
	}

	public final void removeChild(SceneNode node)
	{
		int i = children.indexOf(node);
		if(i >= 0)
		{
			children.setElementAt(null, i);
			childrenDirty = true;
		}
	}

	public void applyOffset(int i)
	{
		speed = i >> 0;
	}

	public void update(int i, int j)
	{
		switch(kind)
		{
		case 3: // '\003'
			if(!paused && speed != 0)
			{
				if(speed != 65536)
				{
					// The fraction is carried in offset. At speed 32768 with j = 3, the first call
					// advances by 1 and keeps 32768, and the second advances by 2 and keeps 0, a
					// total of 3.
					offset += (int)(((long)(j << 16) * (long)speed) >> 16);
					j = offset >> 16;
					offset -= j << 16;
				}
				position += j;
				i = position;
				// Children added during this pass get a step of 0.
				int k = children.size();
				int i1 = 0;
				while(i1 < children.size()) 
				{
					SceneNode child = (SceneNode)children.elementAt(i1);
					if(child != null)
						child.update(i, i1 < k ? j : 0);
					i1++;
				}
			}
			if(childrenDirty)
			{
				Vector v;
				int hole;
				// Moves the last element into each hole and shrinks the list, so the order of
				// children is not kept.
				for(v = children; (hole = v.indexOf(null)) != -1; v.removeElementAt(v.size() - 1))
					v.setElementAt((SceneNode)v.elementAt(v.size() - 1), hole);

				childrenDirty = false;
			}
			break;

		case 1: // '\001'
			break;

		case 0: // '\0'
			if(parent == null)
				break;
			short track[] = keyframes;
			int out[] = values;
			int time = i;
			short channels = track[1];
			short loopLength = track[5];
			int samples[] = GameObject.scratch;
			int blend;
			if(loopLength != 0)
			{
				// Wraps negative times: with loopLength 100, -30 becomes 70.
				i %= loopLength;
				if(i < 0)
					i += loopLength;
				time = i;
			}
			int segment = GameObject.findSegment(time, track);
			GameObject.sampleInto(segment, samples, 0, track);
			if(track[4] == 1)
			{
				GameObject.sampleInto(segment + 1, samples, 4, track);
				int next = segment + 1;
				int t = time;
				short start = track[6 + segment];
				int span = 0;
				// When the next index reaches track[0] on a looping track, the span wraps to the
				// first key. With loop 100, the segment starting at 80, the first key at 10 and
				// time 5: the span is 30, t is 105, and blend is (25 << 16) / 30. A span of 0
				// takes the next sample fully.
				if(next >= track[0])
				{
					if(track[5] != 0)
					{
						span = (track[5] - start) + track[6];
						if(time < start)
							t = time + track[5];
					}
				} else
				{
					span = track[6 + next] - start;
				}
				blend = span != 0 ? ((t - start) << 16) / span : 65536;
				// Scales the samples up to 16 fraction bits and rounds away from zero by half of
				// the dropped unit.
				int shift = 16 - track[3];
				int round = 0;
				if(shift > 0)
					round = 1 << shift - 1;
				for(int c = 0; c < channels; c++)
				{
					out[c] = (int)(((long)(samples[c] << shift) * (long)(65536 - blend)) >> 16) + (int)(((long)(samples[4 + c] << shift) * (long)blend) >> 16);
					out[c] += out[c] < 0 ? -round : round;
				}

			} else
			{
				for(int c = 0; c < channels; c++)
					out[c] = samples[c] << (16 - track[3]);

			}
			if(parent == null)
				break;
			if(dirtyFlag == 0)
			{
				parent.applyAnimation(offset, false, this);
				dirtyFlag = 1;
			}
			// Reports to the parent only on the first pass or when any of channels 0–3 differs
			// from the copy in 8–11.
			boolean changed = true;
			if(updated != 0)
			{
				changed = false;
				int k2 = 0;
				do
				{
					if(k2 >= 4)
						break;
					changed = values[8 + k2] != values[k2];
					if(changed)
						break;
					k2++;
				} while(true);
			}
			if(changed)
			{
				parent.applyAnimation(offset, true, this);
				for(int l3 = 0; l3 < 4; l3++)
					values[8 + l3] = values[l3];

				updated = 1;
			}
			// fall through

		case 2: // '\002'
		default:
			break;
		}
	}
}
