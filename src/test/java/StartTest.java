/*
 * Starts the emulator with no options and checks the seven main-menu items and the decoded title.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsToTheMainMenu() {
		Emu.startToMenu();
		assertArrayEquals(new short[] { 200, 208, 209, 210, 203, 202, 211 }, DialogManager.items);
		assertEquals("Heist", Draw.decode(DialogManager.titleLines));
	}
}
