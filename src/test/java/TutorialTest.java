/*
 * Plays the tutorial from the main menu through its hints, the hub map, a solo mission and its
 * ending. Level 6 is forced before the last step so the ending runs at once, and the test checks
 * that no saved game is left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial: its hints, going alone, the mission menu, and its end after level 6. */
public class TutorialTest {
	/**
	 * Waits for a hint dialog in state 2, compares its text with the game text at that index, and
	 * closes it with the left soft key.
	 */
	static void closeHint(int text) {
		Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 42, 10000);
		assertEquals(Draw.text((short) text), HubTest.dialogText());
		Emu.press(Emu.LEFT_SOFT);
	}

	@Test
	public void tutorialRunsToItsEnd() {
		Emu.startToMenu();
		Emu.choose(200);
		Emu.waitFor(() -> DialogManager.variant == 37, 3000);
		Emu.choose(201);
		closeHint(2);
		Emu.waitFor(() -> DialogManager.variant == 41, 5000);
		assertEquals("Training", Draw.decode(DialogManager.titleLines));
		HubTest.closeDialog();
		assertEquals(1, GameScreen.currentLevel);
		assertEquals(50, GameScreen.coins);

		Emu.press(Emu.RIGHT);
		// Pressing right marks the crew's own hint unread; the right soft key reads it, setting
		// unlock flag 9 and clearing the unread mark.
		assertTrue("your own hint is unread", GameScreen.hintUnread && !GameScreen.unlockFlags[9]);
		Emu.press(Emu.RIGHT_SOFT);
		assertTrue(GameScreen.unlockFlags[9] && !GameScreen.hintUnread);
		Emu.press(Emu.LEFT, Emu.UP);
		// Left then up ends on node 8, not on crew 1's node.
		assertEquals("crew 1 is not in level 1", 8, GameScreen.currentNode);

		HubTest.goTo(1);
		Emu.press(Emu.FIRE);
		closeHint(3);
		Emu.waitFor(() -> GameScreen.state == 1, 3000);
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> GameScreen.state == 3, 10000);

		HubTest.goTo(7);
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> DialogManager.variant == 33, 3000);
		assertEquals("Go in alone?", HubTest.dialogText());
		Emu.press(Emu.LEFT_SOFT);
		closeHint(5);
		Emu.waitFor(() -> GameScreen.state == 1, 3000);
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 46, 3000);
		// The mission menu has three items; 278 leads to the result dialog, variant 31.
		assertArrayEquals(new short[] { 276, 277, 278 }, DialogManager.items);
		Emu.choose(278);
		Emu.waitFor(() -> DialogManager.variant == 31, 10000);
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 14, 3000);
		assertArrayEquals(new short[] { 192 }, DialogManager.items);

		// Setting the level directly makes the next choice of 192 end the tutorial, which shows
		// text 165 and returns to the main menu.
		GameScreen.currentLevel = 6;
		Emu.choose(192);
		Emu.waitFor(() -> DialogManager.variant == 40, 10000);
		assertEquals(Draw.text((short) 165), HubTest.dialogText());
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 22, 10000);
		assertFalse("no game to continue", GameScreen.hasSavedGame);
	}
}
