/*
 * Drives the options dialog over a fresh file record store, checking that the right soft key
 * leaves the flags alone and the left soft key stores them. A second JVM then reads back which
 * boxes are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options: the two boxes toggle, OK keeps them across a restart, Back leaves them. */
public class OptionsTest {
	@Test
	public void savedAcrossARestart() throws Exception {
		// The new home has to be set before the emulator starts, so that this JVM and the
		// relaunched one share the same record stores.
		String home = Relaunch.newHome();
		Emu.startToMenu("--rms", "file");
		assertFalse(GameScreen.unlockFlags[0]);
		Emu.choose(208);
		Emu.waitFor(() -> DialogManager.variant == 4, 3000);
		Emu.press(Emu.FIRE, Emu.DOWN, Emu.FIRE, Emu.FIRE, Emu.RIGHT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 22, 3000);
		assertFalse("Back changes nothing", GameScreen.unlockFlags[0]);
		Emu.choose(208);
		Emu.waitFor(() -> DialogManager.variant == 4, 3000);
		Emu.press(Emu.FIRE, Emu.LEFT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 22, 3000);
		assertTrue(GameScreen.unlockFlags[0] && MessageBar.soundOn);
		assertFalse(GameScreen.unlockFlags[1]);
		// The regex drops everything the child printed before "options", so only its report line
		// is compared: box one checked, box two not.
		assertEquals("options true false\n", Relaunch.run(home, "options").replaceAll("(?s).*(options)", "$1"));
	}
}
