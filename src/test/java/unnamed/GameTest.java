/*
 * Bowls one whole game with Phone.roll and checks every ball against the pins shown and the mark
 * written. The later tests then read the result screen, the best-game card, the statistics and the
 * stored records of that same game. NAME_ASCENDING with the a to d prefixes makes the tests run in
 * that order, and @BeforeClass makes the first run only once. assertScorecard compares a Board's
 * cells, turned into text by mark(), with the scorecard screen.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game of ten frames is bowled once (it takes a minute), then its results, scorecards and statistics
 * are read in order. The later tests need the earlier ones' game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
	/**
	 * Set by the first test and read by all the others, so if that test fails the others fail with
	 * it.
	 */
	static Board card;

	@BeforeClass
	public static void toLane() throws Exception
	{
		Phone.firstRun();
		Phone.toLane();
	}

	/** How the scorecards write a ball's mark. */
	static String mark(int value)
	{
		// -1 is an empty cell, 10 a strike, 11 a spare and 12 a ball with no pins; any other value
		// is the pin count, so 7 gives "7".
		return value == -1 ? "" : value == 10 ? "X" : value == 11 ? "/" : value == 12 ? "-" : "" + value;
	}

	/** The scorecard screen (package 23) shows the board's balls and totals. */
	static void assertScorecard(Board b)
	{
		for(int f = 0; f < 10; f++)
		{
			Controller row = (Controller)Phone.item(5 + f);
			String balls = "", total;
			// Frames 1 to 9 keep their two balls and total inside the row's child 1; the tenth
			// frame has three ball cells in the row itself and its total at child 4.
			if(f < 9)
			{
				Controller cells = (Controller)row.child(1);
				balls = Phone.text(cells.child(0)) + Phone.text(cells.child(1));
				total = Phone.text(cells.child(2));
				assertEquals("frame " + (f + 1), mark(b.cellAt(f, 0)) + mark(b.cellAt(f, 1)), balls);
			}
			else
			{
				for(int i = 0; i < 3; i++)
					balls += Phone.text(row.child(1 + i));
				total = Phone.text(row.child(4));
				assertEquals("tenth frame", mark(b.cellAt(9, 0)) + mark(b.cellAt(9, 1)) + mark(b.cellAt(9, 2)), balls);
			}
			// columnIndex gives the cell holding a frame's running total; -1 means not yet scored
			// and must show empty.
			int value = b.cells[b.columnIndex(f)];
			assertEquals("frame " + (f + 1) + " total", value == -1 ? "" : "" + value, total);
		}
	}

	@Test
	public void aTenFramesAreBowledToGameOver()
	{
		GameObject race = Phone.root().race;
		card = race.player().scores;
		Phone.right();
		Phone.right();
		int position = Phone.scene().stage1Sequence.level;
		assertTrue("left/right move the ball on step 1", position > 128);
		int balls = 0;
		// roll returns at stage 6 or 8 and next waits for stage 1 or 8, so the loop ends after the
		// game's last ball.
		while(race.stage != 8)
		{
			// Frame and ball are read before rolling because the roll moves them on; before is the
			// mask of pins already down.
			int frame = card.row, ball = card.column, before = race.player().lastValue;
			Phone.roll(128, 200, 128);
			balls++;
			if(balls == 1)
				assertEquals("step 1 keeps the position", position, race.packed >>> 24);
			// The pins this ball knocked down: bits set in after but not in before, so 0b0011 then
			// 0b0111 counts 1.
			int after = race.player().lastValue, count = Integer.bitCount(after & ~before);
			for(int pin = 0; pin < 10; pin++)
			{
				boolean down = (after & 1 << pin) != 0;
				// Lane pins are items 65 down to 56 and diagram pins 66 to 75, each hidden exactly
				// when its bit is set.
				assertEquals("pin " + pin + " on the lane", !down, ((Node)Phone.item(65 - pin)).visible);
				assertEquals("pin " + pin + " on the diagram", !down, ((Node)Phone.item(66 + pin)).visible);
			}
			int mark = card.cellAt(frame, ball);
			if(mark == 10 || mark == 11)
				assertEquals("a strike or spare clears the rack", 10, Integer.bitCount(after));
			else
				assertEquals("the ball's mark is its pins", count == 0 ? 12 : count, mark);
			// After the third ball, star opens the scorecard in mid-game, so later frames must
			// still show blanks.
			if(balls == 3)
			{
				Phone.press(Canvas.KEY_STAR);
				Phone.await(17);
				assertScorecard(card);
				Phone.press(Phone.RIGHT_SOFT);
				Phone.await(19);
			}
			Phone.next();
		}
		assertEquals(10, card.row);
		int last = 0;
		for(int f = 0; f < 10; f++)
		{
			int total = card.cells[card.columnIndex(f)];
			// Each running total rises by 0 to 30, the most one frame can add.
			assertTrue("frame " + (f + 1) + " scored", total >= last && total <= last + 30);
			last = total;
		}
		assertEquals(last, card.score);
		boolean extra = card.cellAt(9, 0) == 10 || card.cellAt(9, 1) == 11;
		assertEquals("the tenth frame's third ball", extra, card.cellAt(9, 2) != -1);
		// 11 balls is the least (nine strikes, then a tenth frame with no third ball); 21 is the
		// most (nine two-ball frames, then three balls).
		assertTrue(balls >= 11 && balls <= 21);
		Phone.await(16);
		assertEquals("game over: the bowler's status", 3, Phone.scene().phase);
	}

	@Test
	public void bVerdictResultsAndTheBestGameCard()
	{
		// The verdict label is item 15 plus profile.stage / 100, so a stage of 730 picks item 22.
		final String verdict = Phone.text(Phone.item(15 + Phone.root().records.profile.stage / 100));
		Phone.until("the status verdict " + verdict, new Phone.Check()
		{
			public boolean ok()
			{
				return verdict.equals(Phone.text(Phone.item(6)));
			}
		});
		Phone.softkey(33);
		Phone.await(10);
		Controller table = (Controller)Phone.item(4);
		assertEquals("" + card.score, Phone.text(table.child(4)));
		assertEquals("the first game is the record", "" + card.score, Phone.text(table.child(5)));
		Phone.choose(63);
		Phone.await(17);
		assertTrue("the best game's card is offered", Phone.menu().item(1).visible);
		assertScorecard(card);
		assertEquals("" + card.score, Phone.text(((Controller)Phone.item(15)).child(2)));
		// Down and fire switch from this game's card to the stored best game, which must match as
		// well.
		Phone.down();
		Phone.fire();
		assertScorecard(Phone.root().records.scores);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(10);
	}

	@Test
	public void cStatisticsCountTheGame()
	{
		int strikes = 0, spares = 0;
		// Counts strike and spare cells over all 21 ball cells, three in the tenth frame.
		for(int f = 0; f < 10; f++)
			for(int b = 0; b < (f == 9 ? 3 : 2); b++)
			{
				strikes += card.cellAt(f, b) == 10 ? 1 : 0;
				spares += card.cellAt(f, b) == 11 ? 1 : 0;
			}
		Phone.choose(72);
		Phone.await(15);
		Phone.choose(46);
		Phone.await(7);
		Phone.choose(66);
		Phone.await(0);
		// The statistics are children 4 to 7 of the first row's child 1; after one game both high
		// score and average equal its score.
		Controller values = (Controller)Phone.menu().item(0).child(1);
		assertEquals("high score", "" + card.score, Phone.text(values.child(4)));
		assertEquals("average of one game", "" + card.score, Phone.text(values.child(5)));
		assertEquals("strikes", "" + strikes, Phone.text(values.child(6)));
		assertEquals("spares", "" + spares, Phone.text(values.child(7)));
	}

	@Test
	public void dRecordsAndTheBestGameSurviveARestart()
	{
		GameObject records = Phone.root().records;
		int best = records.values[0], games = records.counts[0], total = records.totals[0];
		// Cloned because restart reads records from a new object, so the comparison is by value.
		int[] bestCells = records.scores.cells.clone();
		Phone.restart();
		Phone.await(18);
		records = Phone.root().records;
		assertEquals(best, records.values[0]);
		assertEquals(games, records.counts[0]);
		assertEquals(total, records.totals[0]);
		assertEquals(card.score, records.scores.score);
		assertArrayEquals("the best game's card", bestCells, records.scores.cells);
	}
}
