/*
 * Starts a Normal game into the hub and goes through each node's menus: hiring and its shop, unit
 * info and dismissal, the notebook and the back menu, then a Help key sequence and the dialog row
 * layout. One emulator runs the tests in name order, and each test starts where the last one
 * ended. newGame and goTo are reused by the other test classes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game and the hub, one MIDlet in order: nodes, hiring, the shop, the notebook, the back menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HubTest {
	@BeforeClass
	public static void start() {
		Emu.startToMenu();
	}

	/**
	 * bodyText is private, so it is read through reflection and then decoded.
	 */
	static String dialogText() {
		return Draw.decode((short[]) Emu.field(DialogManager.class, "bodyText"));
	}

	/** Main menu Play, then the difficulty (195 Easy, 196 Normal), past the first briefing to the hub. */
	static void newGame(int difficulty) {
		Emu.choose(200);
		Emu.waitFor(() -> DialogManager.variant == 37, 3000);
		Emu.choose(difficulty);
		Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 41, 10000);
		closeDialog();
	}

	static void closeDialog() {
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> GameScreen.state == 3, 3000);
	}

	/** Presses the arrows along the shortest way through the hub's navTable. */
	static void goTo(int node) {
		// navTable[n][d] is the node reached from n by key d, in the order of the keys array
		// below.
		byte[][] nav = (byte[][]) Emu.field(GameScreen.class, "navTable");
		int[] keys = { Emu.LEFT, Emu.RIGHT, Emu.UP, Emu.DOWN };
		// A breadth-first search from the current node finds the first key of a shortest route.
		// After each press the search starts again from the node reached, for at most nine
		// presses. For example, if 7, 6, 5, 4, 3 is the shortest way, as the moves in b_ allow, UP
		// is pressed first and then LEFT three times.
		for (int steps = 0; steps < 9 && GameScreen.currentNode != node; steps++) {
			int[] firstMove = new int[9];
			java.util.Arrays.fill(firstMove, -1);
			java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
			queue.add((int) GameScreen.currentNode);
			// 4 is not a key: it marks the start as seen and tells its direct neighbours to record
			// their own direction.
			firstMove[GameScreen.currentNode] = 4;
			while (!queue.isEmpty()) {
				int at = queue.poll();
				for (int d = 0; d < 4; d++) {
					if (firstMove[nav[at][d]] == -1) {
						// Nodes further out take the first key of the node they were reached from.
						firstMove[nav[at][d]] = firstMove[at] == 4 ? d : firstMove[at];
						queue.add((int) nav[at][d]);
					}
				}
			}
			Emu.press(keys[firstMove[node]]);
		}
		assertEquals(node, GameScreen.currentNode);
	}

	@Test
	public void a_newNormalGameShowsTheFirstBriefing() {
		Emu.choose(200);
		Emu.waitFor(() -> DialogManager.variant == 37, 3000);
		assertArrayEquals(new short[] { 201, 195, 196, 197 }, DialogManager.items);
		Emu.choose(196);
		Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 41, 10000);
		assertEquals("Job 1", Draw.decode(DialogManager.titleLines));
		assertTrue(dialogText().endsWith("Time: 2:30."));
		assertEquals(7, GameScreen.currentLevel);
		assertEquals(4000, GameScreen.coins);
		closeDialog();
	}

	@Test
	public void b_arrowsReachEveryNode() {
		// Each key moves one node, and nodes lists where each press must land, ending on node 7.
		int[] keys = { Emu.RIGHT, Emu.RIGHT, Emu.UP, Emu.LEFT, Emu.LEFT, Emu.LEFT, Emu.LEFT, Emu.LEFT, Emu.UP };
		int[] nodes = { 2, 7, 6, 5, 4, 3, 8, 1, 7 };
		for (int i = 0; i < keys.length; i++) {
			Emu.press(keys[i]);
			assertEquals(nodes[i], GameScreen.currentNode);
		}
		assertEquals("Start the job", Draw.decode(GameScreen.tooltipText));
	}

	@Test
	public void c_hireBuySellAndEachRefusal() {
		goTo(3);
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> DialogManager.variant == 2, 3000);
		assertArrayEquals(new short[] { 124, 122 }, DialogManager.items);
		Emu.choose(124);
		Emu.waitFor(() -> GameScreen.state == 3 && GameScreen.shopOpen, 3000);
		// Node 3 hires units[1], Ace.
		Stats ace = GameScreen.units[1];
		assertTrue(Game.ownedUnits.contains(ace));
		// Buys 104 and 105 for 4000 - 100 - 150 coins. A used count of 3 means 104 weighs 2 and
		// 105 weighs 1, which the later sell confirms.
		Emu.press(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
		assertArrayEquals(new byte[] { 104, 105, 116 }, ace.slots);
		assertEquals(4000 - 100 - 150, GameScreen.coins);
		assertEquals(3, ace.used);
		// Capacity is 4 here: with 3 used, an item of weight 3 is refused.
		Emu.press(Emu.RIGHT, Emu.FIRE);
		Emu.waitFor(() -> GameScreen.state == 2, 3000);
		assertEquals("It weighs 3; Ace can carry only 1 more.", dialogText());
		closeDialog();
		Emu.press(Emu.DOWN, Emu.RIGHT, Emu.RIGHT, Emu.FIRE);
		Emu.waitFor(() -> GameScreen.state == 2, 3000);
		assertEquals("Not allowed on this job.", dialogText());
		closeDialog();
		// Coins are set directly so that the $120 item cannot be afforded.
		GameScreen.coins = 100;
		Emu.press(Emu.LEFT, Emu.LEFT, Emu.LEFT, Emu.LEFT, Emu.FIRE);
		Emu.waitFor(() -> GameScreen.state == 2, 3000);
		assertEquals("It costs $120, you have $100.", dialogText());
		closeDialog();
		// With $3750 the $120 item 110 is bought, filling the last slot and the capacity of 4 (2 +
		// 1 + 1), so the next buy is refused as full.
		GameScreen.coins = 3750;
		Emu.press(Emu.FIRE, Emu.RIGHT, Emu.FIRE);
		Emu.waitFor(() -> GameScreen.state == 2, 3000);
		assertEquals("Ace can carry nothing more.", dialogText());
		closeDialog();
		assertArrayEquals(new byte[] { 104, 105, 110 }, ace.slots);
		// Selling 104 from slot 0 refunds its full $100 price and drops used from 4 to 2.
		Emu.press(Emu.UP, Emu.LEFT, Emu.FIRE);
		assertArrayEquals(new byte[] { 116, 105, 110 }, ace.slots);
		assertEquals(3750 - 120 + 100, GameScreen.coins);
		assertEquals(2, ace.used);
		Emu.press(Emu.RIGHT_SOFT);
		Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 0, 3000);
		assertArrayEquals(new short[] { 81, 82, 82, 82, 82, 82 }, DialogManager.items);
		// Waits until the dialog has been drawn into Game.screenImage before reading its pixels.
		Emu.waitFor(() -> !(Boolean) Emu.field(DialogManager.class, "needsRedraw"), 3000);
		int[] lines = (int[]) Emu.field(DialogManager.class, "itemLineCounts");
		int[] row = new int[DialogManager.columnPixelWidth * DialogManager.lineHeight];
		// Reads one text line just below the first item's lines; more than one colour means
		// something is drawn there.
		Game.screenImage.getRGB(row, 0, DialogManager.columnPixelWidth, DialogManager.contentX,
				DialogManager.contentY + DialogManager.lineHeight * lines[0], DialogManager.columnPixelWidth, DialogManager.lineHeight);
		assertTrue("the text under the first separator", java.util.Arrays.stream(row).distinct().count() > 1);
		closeDialog();
		Emu.press('*');
		assertFalse(GameScreen.shopOpen);
	}

	@Test
	public void d_infoAndDismiss() {
		goTo(4);
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> DialogManager.variant == 2, 3000);
		Emu.choose(122);
		Emu.waitFor(() -> DialogManager.variant == 0, 3000);
		assertTrue(dialogText().startsWith("Carries 5. Wage $400 a job. Brick"));
		closeDialog();
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> DialogManager.variant == 2, 3000);
		Emu.choose(124);
		Emu.waitFor(() -> GameScreen.shopOpen, 3000);
		Emu.press('*', Emu.FIRE);
		Emu.waitFor(() -> DialogManager.variant == 2, 3000);
		// Once the unit is hired, the node's menu adds 123, which dismisses it.
		assertArrayEquals(new short[] { 125, 122, 123 }, DialogManager.items);
		Emu.choose(123);
		Emu.waitFor(() -> GameScreen.state == 3, 3000);
		assertFalse(Game.ownedUnits.contains(GameScreen.units[2]));
	}

	@Test
	public void e_notebookStatisticsBillsAndTip() {
		goTo(0);
		int coins = GameScreen.coins;
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> DialogManager.variant == 6, 3000);
		assertArrayEquals(new short[] { 217, 219 }, DialogManager.items);
		Emu.choose(219);
		Emu.waitFor(() -> DialogManager.variant == 25, 3000);
		assertEquals("Last take: $0. Bills are waiting.", dialogText().trim());
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 20, 3000);
		assertArrayEquals(new short[] { 234 }, DialogManager.items);
		Emu.choose(234);
		Emu.waitFor(() -> DialogManager.variant == 26, 3000);
		assertEquals("Informant wants $200 for a tip. Pay?", dialogText());
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 34, 3000);
		assertEquals(coins - 200, GameScreen.coins);
		assertTrue(dialogText().startsWith("The informant:"));
		closeDialog();
	}

	@Test
	public void f_backMenuQuitsToTheMainMenu() {
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 3, 3000);
		assertArrayEquals(new short[] { 209, 190, 199 }, DialogManager.items);
		Emu.choose(199);
		Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 22, 5000);
	}

	@Test
	public void g_keySequenceInHelpSelectsLevel12() {
		Emu.choose(209);
		Emu.waitFor(() -> DialogManager.variant == 0, 3000);
		// Difficulty is first set to 0, so the assertion shows that the sequence ending in '6'
		// changed it to 1.
		GameScreen.difficulty = 0;
		Emu.press('7', '7', '7', '7', '7', '7', '7', '6');
		assertEquals(1, GameScreen.difficulty);
		Emu.press('7', '7', '7', '7', '7', '7', '7', '0', '6');
		// The second sequence loads level 12; the wait accepts either the hub or a dialog on level
		// 12.
		Emu.waitFor(() -> GameScreen.state == 3 || GameScreen.currentLevel == 12 && GameScreen.state == 2, 5000);
		assertEquals(12, GameScreen.currentLevel);
	}

	@Test
	public void h_scrolledListRowsFitTheirColumns() {
		short[] ids = { 1, 2, 3, 4, 5, 8, 99, 100, 101, 102, 103, 236, 237, 238, 239, 240 };
		// Opens the dialog directly on the event thread with sixteen text ids, enough for it to
		// scroll. Each item's line count must equal its text's row count at the dialog's column
		// count.
		Emu.onEventThread(() -> GameScreen.showDialogFull((byte) 29, false, null, ids, null, null, null, (short) 46, (byte) 1));
		assertTrue((Boolean) Emu.field(DialogManager.class, "scrollable"));
		int[] lines = (int[]) Emu.field(DialogManager.class, "itemLineCounts");
		for (int i = 0; i < ids.length; i++) {
			assertEquals(Draw.countRows(Draw.lines(ids[i]), (Integer) Emu.field(DialogManager.class, "columnCount")), lines[i]);
		}
	}
}
