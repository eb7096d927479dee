/*
 * Checks that leaving a game for the main menu saves it. Play and, after a restart, the continue
 * screen must bring back the same ball cells. It also checks that a phone pause opens the pause
 * menu, where Resume returns to the game and quitting ends the game with no save left.
 * assertResumed waits for the lane and compares the cells with a copy taken before leaving.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The pause menu; the main menu saves the game, which the continue screen resumes, also after a restart. */
public class PauseTest
{
	static Board card()
	{
		return Phone.root().race.player().scores;
	}

	static void assertResumed(int[] cells)
	{
		Phone.await(19);
		// Stage 1 is the first aiming step, so the game resumes waiting for the next ball.
		assertEquals(1, Phone.root().race.stage);
		assertArrayEquals("the saved game's balls", cells, card().cells);
	}

	@Test
	public void mainMenuSavesTheGameAndPlayResumesIt() throws Exception
	{
		Phone.firstRun();
		Phone.toLane();
		Phone.bowl(128, 200, 128);
		Phone.bowl(128, 200, 128);
		// Cloned before leaving, because the saved and reloaded game must hold these same values.
		int[] cells = card().cells.clone();
		Phone.toMainMenu();
		Phone.choose(85);
		assertResumed(cells);

		// Leaving again saves the game again, so the restart has a stored game to load.
		Phone.toMainMenu();
		Phone.restart();
		Phone.await(18);
		Phone.fire();
		Phone.await(16);
		Phone.softkey(86);
		Phone.await(5);
		assertEquals("a saved game to continue", 1, Phone.scene().value);
		Phone.softkey(58);
		assertResumed(cells);
	}

	@Test
	public void phonePauseOpensTheMenuResumeReturnsQuitGameAbandons() throws Exception
	{
		Phone.onLane();
		Phone.bowl(128, 200, 128);
		int[] cells = card().cells.clone();
		// hideNotify then showNotify stands for the phone interrupting the game, which must then
		// show the pause menu.
		Phone.midlet().screen.hideNotify();
		Phone.midlet().screen.showNotify();
		Phone.await(13);
		assertEquals("Resume comes first", 0, Phone.menu().selectedIndex);
		Phone.fire();
		assertResumed(cells);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(13);
		Phone.choose(56);
		Phone.await(18);
		assertEquals("quit game?", 17, Phone.scene().bodyTextId);
		// Confirming the quit drops the game and deletes its save.
		Phone.choose(6);
		Phone.await(15);
		assertFalse(Phone.root().race.exists());
		assertFalse("no saved game", GameObject.hasSave());
	}
}
