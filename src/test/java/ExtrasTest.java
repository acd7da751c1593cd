/*
 * Runs the MIDlet with a JAD that turns on commands and no-exit and gives both web URLs, then
 * checks the menu and soft keys that result. The tests run in name order on one emulator, and each
 * one ends back at the main menu (variant 22).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The JAD's device flags: Commands for the soft keys, no Intro item, the two web items. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasTest {
	@BeforeClass
	public static void start() throws IOException {
		File jad = File.createTempFile("extras", ".jad");
		try (FileWriter out = new FileWriter(jad)) {
			// Both URLs point at a local port, and the tests back out of both confirmations
			// without leaving the game.
			out.write("MIDlet-1: Heist, , GameMidlet\nMIDlet-Name: Heist\nMIDlet-Vendor: Heist\nMIDlet-Version: 2.0.0\n"
					+ "Use-Commands: true\nNo-Exit: true\nExit-URL: http://localhost:1/exit\nQuit-URL: http://localhost:1/quit\n");
		}
		Emu.startToMenu("--propertiesjad", jad.getPath());
	}

	@Test
	public void a_menuHasTheWebItemsAndNoIntro() {
		assertArrayEquals(new short[] { 200, 208, 209, 203, 202, 204, 205, 211 }, DialogManager.items);
	}

	@Test
	public void b_commandsActAsSoftKeys() {
		Emu.choose(200);
		Emu.waitFor(() -> DialogManager.variant == 37 && GameScreen.backCommand != null, 3000);
		assertEquals("OK", GameScreen.primaryCommand.getLabel());
		assertEquals("Back", GameScreen.backCommand.getLabel());
		Emu.onEventThread(() -> DialogManager.gameScreen.commandAction(GameScreen.backCommand, DialogManager.gameScreen));
		Emu.waitFor(() -> DialogManager.variant == 22, 3000);
		// Keeps the menu's OK command so that the wait below can tell when About has put up its
		// own command.
		Object before = GameScreen.primaryCommand;
		Emu.choose(202);
		Emu.waitFor(() -> DialogManager.variant == 21 && GameScreen.primaryCommand != before, 3000);
		// Commands go through commandAction on the event thread, the same way the device delivers
		// them.
		Emu.onEventThread(() -> DialogManager.gameScreen.commandAction(GameScreen.primaryCommand, DialogManager.gameScreen));
		Emu.waitFor(() -> DialogManager.variant == 22, 3000);
	}

	@Test
	public void c_webItemAsksToConfirmAndComesBack() {
		Emu.choose(204);
		Emu.waitFor(() -> DialogManager.variant == 44, 3000);
		assertNotNull(DialogManager.softKeyLabels);
		assertEquals(2, DialogManager.softKeyLabels.length);
		// The right soft key leaves the 204 confirmation and the left soft key leaves the 205 one;
		// either way the state stays 2.
		Emu.press(Emu.RIGHT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 22, 3000);
		Emu.choose(205);
		Emu.waitFor(() -> DialogManager.variant == 43, 3000);
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 22, 3000);
		assertEquals(2, GameScreen.state);
	}
}
