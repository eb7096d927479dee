package unnamed;

/*
 * A point or direction in 16.16 fixed point. On the lane z runs across (0..69075 is the lane's width),
 * y runs down the lane (0 at the foul line, negative towards the pins) and x points up.
 */
public final class Vector3
{
	public int x;
	public int y;
	public int z;


	public Vector3()
	{
		this(0, 0, 0);
	}

	// the arguments come across, up, along: new Vector3(69075, 0, -393216) is the right edge 6 units down the lane
	public Vector3(int z, int x, int y)
	{
		this.z = z;
		this.x = x;
		this.y = y;
	}
}
