package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Board scoring as the lane feeds it (GameObject.score): each ball's mark goes in with setValue, then column++ and
 * updateScore while the frame goes on, or advance() when it ends. Marks: 0..9 pins, 10 strike, 11 spare, 12 none.
 */
public class BoardTest
{
	/**
	 * JUnit makes a new instance for each test, so each test starts from an empty card.
	 */
	private final Board card = new Board(2);

	/** Rolls one frame: every mark but the last keeps the frame open. */
	private BoardTest frame(int... marks)
	{
		// Only the last mark calls advance(). A one-mark frame (a strike) therefore ends at once,
		// and earlier marks move the column and rescore.
		for(int i = 0; i < marks.length; i++)
		{
			card.setValue(marks[i]);
			if(i < marks.length - 1)
			{
				card.column++;
				card.updateScore();
			}
			else
				card.advance();
		}
		return this;
	}

	private int total(int frame)
	{
		// The frame's running total, or -1 while it still waits for bonus balls.
		return card.cells[card.columnIndex(frame)];
	}

	private BoardTest nineOpen()
	{
		for(int f = 0; f < 9; f++)
			frame(12, 12);
		return this;
	}

	@Test
	public void openFramesAddTheirPinsAndMissesCountZero()
	{
		// 3 + 4 = 7. A miss and then 9 adds 9, giving 16. Two misses add nothing.
		frame(3, 4).frame(12, 9).frame(12, 12);
		assertEquals(7, total(0));
		assertEquals(16, total(1));
		assertEquals(16, total(2));
		assertEquals(3, card.row);
	}

	@Test
	public void spareCountsTheNextBallAndWaitsForIt()
	{
		frame(6, 11);
		assertEquals("no total before the bonus ball", -1, total(0));
		frame(12, 11);
		// 10 plus the next ball, a miss, gives 10. Frame 2 is 10 plus 7 = 17, so 27. The open 7, 2
		// adds 9, giving 36.
		assertEquals("a spare after a miss is worth ten", 10, total(0));
		frame(7, 2);
		assertEquals(10 + 17, total(1));
		assertEquals(10 + 17 + 9, card.score);
	}

	@Test
	public void strikeCountsTheNextTwoBallsAcrossStrikes()
	{
		frame(10);
		frame(10);
		assertEquals(-1, total(0));
		frame(4, 11);
		// Frame 1 is 10 + 10 + 4 = 24. Frame 2 is 10 + 4 + 6 (the spare fills the rack) = 20.
		assertEquals(24, total(0));
		assertEquals(24 + 20, total(1));
		frame(3, 1);
		// Frame 3, a spare then 3, is worth 13. Frame 4 is 3 + 1 = 4.
		assertEquals(24 + 20 + 13 + 4, card.score);
	}

	@Test
	public void tenthFrameTakesItsExtraBalls()
	{
		// Nine frames of two misses score 0. The tenth is a spare plus a strike: 10 + 10 = 20.
		nineOpen().frame(7, 11, 10);
		assertEquals(20, total(9));
		assertEquals(20, card.score);

		// A fresh instance gives a new card, since this one's game is over.
		BoardTest t = new BoardTest();
		t.nineOpen().frame(10, 5, 11);
		assertEquals(20, t.total(9));
		t = new BoardTest();
		t.nineOpen().frame(4, 5);
		assertEquals("an open tenth ends the game after two balls", 9, t.total(9));
		assertEquals(10, t.card.row);
	}

	@Test
	public void strikesIntoTheTenthMakeAPerfectGame()
	{
		for(int f = 0; f < 9; f++)
			frame(10);
		// Frames 1 to 7 each have two strikes after them: 7 × 30 = 210.
		assertEquals(7 * 30, total(6));
		assertEquals("frames 8 and 9 wait for the tenth's balls", -1, total(7));
		frame(10, 10, 10);
		assertEquals(270, total(8));
		assertEquals(300, total(9));
		assertEquals(300, card.score);
	}

	/** Board.save and load, as the saved game nests them: a session (kind 0) with its player and the player's card. */
	@Test
	public void savedBoardsLoadBack()
	{
		nineOpen().frame(10, 5, 11);
		// Extra bits in cell 31 travel with the cells. The last assert reads them back as the best
		// roll of frame 5.
		card.cells[31] = 1 << 8 | 1 << 18;
		Board session = new Board(0);
		session.score = 3;
		session.parts = new GameObject[] { new GameObject(4, 1, 3, 38) };
		session.parts[0].scores = card;
		session.done = true;
		GameObject stream = new GameObject(24);
		session.save(stream);
		// Rewound so load reads from the first byte save wrote.
		stream.seek(0);
		Board back = new Board(0);
		// load fills the parts array it is given, so it needs one slot for the saved player.
		back.parts = new GameObject[1];
		back.load(stream);
		assertEquals("the session's mode", 3, back.score);
		assertEquals("the player's Sim", 4, back.parts[0].character);
		assertEquals("the player's hand", 1, back.parts[0].amount);
		assertTrue(back.done);
		Board loaded = back.parts[0].scores;
		assertArrayEquals(card.cells, loaded.cells);
		assertEquals(card.score, loaded.score);
		assertTrue("the best roll of frame 5", loaded.isBest(4, 0));
	}
}
