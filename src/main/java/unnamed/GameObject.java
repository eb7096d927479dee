package unnamed;

/*
 * The merged game object: static helpers, and many instance kinds chosen by a constructor number.
 */
public final class GameObject
{
	public byte kind;

	// ---- part 1 fields (helpers, reader, record store, save, settings, statistics, cheat, font, data, sound) ----

	// ---- end part 1 fields ----

	// ---- part 2 fields (session, player, roll simulation, ball, pins, Sims, part choices) ----

	// ---- end part 2 fields ----

	public GameObject(int i)
	{
		kind = (byte)i;
		switch(i)
		{
		// ---- part 1 kinds ----

		// ---- end part 1 kinds ----

		// ---- part 2 kinds ----

		// ---- end part 2 kinds ----
		default:
			break;
		}
	}

	// ---- part 1 methods ----

	// ---- end part 1 methods ----

	// ---- part 2 methods ----

	// ---- end part 2 methods ----
}
