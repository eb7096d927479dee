/*
 * Tests drive the game from launch through a Phone helper that starts, stops and restarts it,
 * waits for screens, presses keys and reads what is shown. The record stores are opened directly
 * to check what the game has saved. The first test covers a first run (sound prompt, splashes,
 * name entry) and a later run that resumes with the saved name. The second test damages the save
 * record and expects the game to start over as a first run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The start, first run and return, and what it does with broken save records. */
public class StartTest
{
	/**
	 * The game creates both of these record stores during its first start, which the first test
	 * checks.
	 */
	static final String SAVE = "SimsBowling0-0", SETTINGS = "SimsBowling0-1";

	/**
	 * Opens the store without creating it and returns the record that enumeration yields first.
	 */
	static byte[] record(String store) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
		rs.closeRecordStore();
		return data;
	}

	/**
	 * Both waits need screen 11, first in phase 2 and then in phase 3, and the time between them
	 * must exceed 2 s.
	 */
	static void splashes()
	{
		Phone.until("the first splash", new Phone.Check()
		{
			public boolean ok()
			{
				return Phone.screen() == 11 && Phone.scene().phase == 2;
			}
		});
		// The clock starts only once phase 2 is seen, so time spent loading is not counted toward
		// the splash.
		long shown = System.currentTimeMillis();
		Phone.until("the title splash", new Phone.Check()
		{
			public boolean ok()
			{
				return Phone.screen() == 11 && Phone.scene().phase == 3;
			}
		});
		assertTrue("the first splash stays about 3 s", System.currentTimeMillis() - shown > 2000);
	}

	@Test
	public void firstRunAsksSoundAndNameThenReturnGoesToContinue() throws Exception
	{
		Phone.start("Flight-Language: en");
		Phone.until("the loading frame", new Phone.Check()
		{
			public boolean ok()
			{
				Node first = Phone.root().firstChild;
				return first != null && !(first instanceof GameScene) && first.visible;
			}
		});
		// The frame is kept so the test can later check that it has been detached (its parent is
		// null).
		final Node frame = Phone.root().firstChild;
		Phone.await(18);
		assertEquals("the sound prompt", 20, Phone.scene().bodyTextId);
		assertEquals("the loading frame is gone", null, frame.parent);
		assertEquals(101, Phone.menu().item(0).action);
		assertEquals(100, Phone.menu().item(1).action);
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).containsAll(Arrays.asList(SAVE, SETTINGS)));
		// The save record begins with a short and then an int, and both values are checked as
		// written on the first run.
		DataInputStream save = new DataInputStream(new ByteArrayInputStream(record(SAVE)));
		assertEquals(78, save.readShort());
		assertEquals(946516, save.readInt());

		Phone.fire();
		splashes();
		Phone.await(14);
		assertTrue("name entry: the new bowler screen", Phone.scene().editMode);
		Phone.press(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Phone.LEFT_SOFT);
		Phone.await(16);

		Phone.restart();
		Phone.await(18);
		Phone.fire();
		splashes();
		assertEquals("the title splash names the bowler", "C", Phone.text(Phone.item(1)));
		Phone.await(16);
		assertEquals("a returning bowler's status", 2, Phone.scene().phase);
		Phone.softkey(86);
		Phone.await(5);
		assertEquals("C", Phone.root().playerName);
	}

	@Test
	public void brokenSaveIsResetToAFirstRun() throws Exception
	{
		Phone.firstRun();
		Phone.press(Canvas.KEY_NUM2, Phone.LEFT_SOFT);
		Phone.await(16);
		Phone.stop();
		RecordStore rs = RecordStore.openRecordStore(SAVE, false);
		int id = rs.enumerateRecords(null, null, false).nextRecordId();
		byte[] data = rs.getRecord(id);
		// DataInputStream reads big-endian, so byte 1 is the low byte of the leading short, which
		// makes it read 77 instead of 78.
		data[1] = 77;
		rs.setRecord(id, data, 0, data.length);
		rs.closeRecordStore();
		Phone.boot();
		Phone.await(18);
		Phone.fire();
		Phone.await(14);
		assertTrue("the profile is gone: name entry again", Phone.scene().editMode);
		// After the reset the record again starts with 78, so the save has been rewritten.
		assertEquals(78, record(SAVE)[1]);
		assertFalse(Label.hasProfile);
	}
}
