package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With Flight-Language: menu the language menu opens at every start, and each entry switches the texts. */
public class LanguageTest
{
	@Test
	public void eachMenuEntryGivesItsLanguage() throws Exception
	{
		// entry i's action (93 + i) and the sound prompt's question and first button in its language
		String[][] entries = {
			{"Activer le son ?", "Non"}, {"¿Activar el sonido?", "No"}, {"Enable sound?", "No"},
			{"Attivare l'audio?", "No"}, {"Ton einschalten?", "Nein"}
		};
		// The same JAD must be used at each restart, as start requires. Each start then opens the
		// five-entry language menu.
		Phone.start("Flight-Language: menu");
		for(int i = 0; i < entries.length; i++)
		{
			if(i > 0)
				Phone.restart();
			Phone.await(3);
			assertEquals(5, Phone.menu().childCount);
			// Entry actions run from 93 in the array's order.
			Phone.choose(93 + i);
			Phone.await(18);
			assertEquals(entries[i][0], Phone.text(Phone.item(7)));
			assertEquals(entries[i][1], Phone.text(Phone.menu().item(0)));
		}
	}
}
