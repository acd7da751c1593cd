/*
 * Checks the high-score table through the stored copy that Draw.loadHighscores returns: element 0
 * holds five names as short arrays and element 1 holds the scores. The tests run in name order on
 * one emulator, so b_ adds to the defaults that a_ saw and c_ puts them back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** High scores, one MIDlet in order: the defaults, a name entry at the game's end, reset. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighscoreTest {
	@BeforeClass
	public static void start() {
		Emu.startToMenu();
	}

	static String[] names() {
		short[][] names = (short[][]) Draw.loadHighscores().elementAt(0);
		String[] decoded = new String[5];
		for (int i = 0; i < 5; i++) {
			decoded[i] = Draw.decode(names[i]);
		}
		return decoded;
	}

	/**
	 * Menu 203, item 214 shows the table (state 4), and the left soft key returns to the main
	 * menu.
	 */
	static void view() {
		Emu.choose(203);
		Emu.waitFor(() -> DialogManager.variant == 45, 3000);
		Emu.choose(214);
		Emu.waitFor(() -> GameScreen.state == 4, 5000);
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 22, 5000);
	}

	@Test
	public void a_viewShowsTheDefaults() {
		Emu.choose(203);
		Emu.waitFor(() -> DialogManager.variant == 45, 3000);
		assertArrayEquals(new short[] { 214, 215 }, DialogManager.items);
		Emu.press(Emu.RIGHT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 22, 3000);
		view();
		assertArrayEquals(new String[] { "ALICE", "BORIS", "CLARA", "DENIS", "EMMA " }, names());
		assertArrayEquals(new int[] { 50000, 40000, 30000, 20000, 10000 }, (int[]) Draw.loadHighscores().elementAt(1));
	}

	@Test
	public void b_theGamesEndTakesANewName() {
		HubTest.newGame(195);
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 3, 3000);
		Emu.choose(209);
		Emu.waitFor(() -> DialogManager.variant == 0, 3000);
		// Key sequences typed in Help: the first sets coins to 1000000, and the second leads to
		// dialog variant 15, whose left soft key opens name entry in state 4.
		Emu.press('7', '7', '7', '7', '7', '7', '7', '8');
		assertEquals(1000000, GameScreen.coins);
		Emu.press('7', '7', '7', '7', '7', '7', '7', '2', '1');
		Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 15, 10000);
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> GameScreen.state == 4, 5000);
		assertEquals(0, GameScreen.listRow);
		// These arrow keys produce the name BzAAC checked below, and the left soft key stores it.
		Emu.press(Emu.DOWN, Emu.RIGHT, Emu.UP, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.DOWN, Emu.DOWN, Emu.LEFT_SOFT);
		Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 22, 5000);
		// 1000000 beats 50000, so the new row comes first and EMMA drops off the five rows.
		assertArrayEquals(new String[] { "BzAAC", "ALICE", "BORIS", "CLARA", "DENIS" }, names());
		assertEquals(1000000, ((int[]) Draw.loadHighscores().elementAt(1))[0]);
		view();
	}

	@Test
	public void c_resetBringsBackTheDefaults() {
		Emu.choose(203);
		Emu.waitFor(() -> DialogManager.variant == 45, 3000);
		Emu.choose(215);
		Emu.waitFor(() -> GameScreen.state == 4, 5000);
		assertArrayEquals(new String[] { "ALICE", "BORIS", "CLARA", "DENIS", "EMMA " }, names());
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 22, 5000);
	}
}
