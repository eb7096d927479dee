/*
 * Stand-in for the maker's base MIDlet ca.jamdat.flight.J2MEApp (its library is not available).
 * Only the members the game calls; every answer comes from a property of the game's own JAD
 * (Flight-Platform, Flight-MoreGames), and a missing property answers 0.
 */
package ca.jamdat.flight;

import javax.microedition.midlet.MIDlet;

public abstract class J2MEApp extends MIDlet
{
	/** Set before c(): open URI a on the way out. */
	public boolean c;
	public String a;

	/** The platform id (JAD Flight-Platform). */
	public int a()
	{
		return property("Flight-Platform");
	}

	/** The 'more games' variant (JAD Flight-MoreGames): 0 none, 1 information dialog, 3 browser. */
	public int getStartIndex()
	{
		return property("Flight-MoreGames");
	}

	/** Quit: open the requested URI if any, then end the MIDlet. */
	public void c()
	{
		if(c && a != null)
		{
			try
			{
				platformRequest(a);
			}
			catch(Exception e)
			{
			}
		}
		notifyDestroyed();
	}

	private int property(String name)
	{
		String value = getAppProperty(name);
		try
		{
			return value == null ? 0 : Integer.parseInt(value.trim());
		}
		catch(NumberFormatException e)
		{
			return 0;
		}
	}
}
