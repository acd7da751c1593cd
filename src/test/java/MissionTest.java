/*
 * Plays job 1 (level 7) on Normal in one emulator: the plan view, a won mission with Ace, a retry
 * lost to a laser alarm, a second retry, time running out, and continuing to job 2. The tests run
 * in name order, and each one depends on what the previous one left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The plan and the mission in job 1 (level 7), one MIDlet in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {
	/**
	 * The boss and Ace are units 0 and 1 of the new game.
	 */
	static Stats boss, ace;

	@BeforeClass
	public static void start() {
		Emu.startToMenu();
		HubTest.newGame(196);
		boss = GameScreen.units[0];
		ace = GameScreen.units[1];
	}

	static GridCell cell(int x, int y) {
		for (GridCell cell : Game.levelGrid) {
			if (cell.gridX == x && cell.gridY == y) {
				return cell;
			}
		}
		return null;
	}

	/** Works the faced cell until it is done. */
	static void work(int x, int y) {
		// A cell is done when its timers[0] reaches 0; this waits up to 20 seconds for that.
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> cell(x, y).timers[0] == 0, 20000);
	}

	static void select(Stats unit) {
		for (int i = 0; i < 3 && !(unit.x == 0 && unit.y == 3 || unit == boss) ; i++) {
			Emu.press('0');
		}
	}

	static void startMission() {
		HubTest.goTo(7);
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> GameScreen.state == 1 && Game.phase == 1, 10000);
	}

	static void hireAce() {
		HubTest.goTo(3);
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> DialogManager.variant == 2, 3000);
		Emu.choose(124);
		Emu.waitFor(() -> GameScreen.shopOpen, 3000);
	}

	@Test
	public void a_planOpensAndCloses() {
		HubTest.goTo(1);
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> GameScreen.state == 1 && Game.phase == 0, 10000);
		Emu.sleep(300);
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> GameScreen.state == 3, 10000);
	}

	@Test
	public void b_wonMissionWithOneMember() {
		hireAce();
		// Buys only item 105 for Ace, then closes the shop.
		Emu.press(Emu.RIGHT, Emu.FIRE, '*');
		int coins = GameScreen.coins;
		startMission();
		// Ace's speed on tile type 1 is its own 2 plus 2 from item 105 (itemBonus[1][1]).
		assertEquals(2 + 2, ace.stats[1]);
		// '0' switches control to Ace, which starts at 3, 8.
		Emu.press('0');
		assertTrue(ace.x == 3 && ace.y == 8);
		Emu.press(Emu.UP, Emu.UP, Emu.UP);
		assertEquals("a closed door blocks", 6, ace.y);
		work(3, 5);
		Emu.press(Emu.UP, Emu.UP, Emu.UP, Emu.UP);
		work(3, 2);
		Emu.press(Emu.UP, Emu.UP, Emu.LEFT);
		assertTrue(ace.x == 2 && ace.y == 1);
		// '0' switches back to the boss; its final LEFT is blocked by Ace at 2, 1, so the boss
		// stays at 3, 1.
		Emu.press('0');
		Emu.press(Emu.UP, Emu.UP, Emu.UP, Emu.UP, Emu.UP, Emu.UP, Emu.UP, Emu.LEFT);
		assertTrue("a member blocks", boss.x == 3 && boss.y == 1);
		Emu.press(Emu.RIGHT, Emu.RIGHT, Emu.UP);
		work(5, 0);
		// Walking out at the left takes the boss out of the building (active false); Ace then
		// follows, which ends the mission in the results dialog.
		Emu.press(Emu.LEFT, Emu.LEFT, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.LEFT,
				Emu.LEFT, Emu.LEFT);
		assertFalse(boss.active);
		Emu.press(Emu.RIGHT, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.LEFT, Emu.LEFT,
				Emu.LEFT);
		Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 11, 10000);
		assertEquals(150, GameScreen.pendingAction == -1 ? 150 : GameScreen.pendingAction);
		assertEquals("You got out with $400. Caught: 0.", HubTest.dialogText());
		// The $400 take is added to the coins, and a bill of 300 is booked.
		assertEquals(coins + 400, GameScreen.coins);
		assertEquals(300, Game.bills[1]);
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 14, 3000);
		assertArrayEquals(new short[] { 192, 191 }, DialogManager.items);
	}

	static void retry(int triesLeft) {
		Emu.choose(191);
		Emu.waitFor(() -> DialogManager.variant == 35, 3000);
		assertEquals("Try this job again? Tries left: " + triesLeft + ".", HubTest.dialogText());
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> GameScreen.state == 3, 10000);
	}

	@Test
	public void c_retryThenLoseByTrippingALaser() {
		// A retry puts the coins back to coinsBackup, uses one try, clears the bill and closes the
		// door at 3, 5 again (timer 120).
		int coins = GameScreen.coinsBackup;
		retry(3);
		assertEquals(coins, GameScreen.coins);
		assertEquals(2, GameScreen.attemptsLeft);
		assertEquals(0, Game.bills[1]);
		assertEquals(120, cell(3, 5).timers[0]);
		startMission();
		// A single laser cell is built directly and painted into a fresh mutable image, which
		// starts white (-1). The pixel at 28, 18 must be painted and the one at 42, 30 must stay
		// white.
		GridCell laser = new GridCell((byte) 6, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
		Image shot = Image.createImage(72, 72);
		Emu.onEventThread(() -> {
			Graphics g = shot.getGraphics();
			g.translate(-Game.offsetX, -Game.offsetY);
			laser.paint(g);
		});
		int[] above = new int[1], inside = new int[1];
		shot.getRGB(above, 0, 1, 28, 18, 1, 1);
		shot.getRGB(inside, 0, 1, 42, 30, 1, 1);
		assertTrue("a laser facing up: its upper half, moved up half a cell", above[0] != -1 && inside[0] == -1);
		Emu.press('0', Emu.UP, Emu.UP);
		work(3, 5);
		// This route makes Ace trip the alarm at 0, 6: its timers[1] reaches 7, a fine of 500 is
		// set, and the police end the mission.
		Emu.press(Emu.UP, Emu.UP, Emu.RIGHT, Emu.RIGHT);
		GridCell alarm = cell(0, 6);
		assertEquals(0, alarm.timers[0]);
		Emu.waitFor(() -> alarm.timers[1] == 7, 5000);
		assertEquals(500, Game.alarmFine);
		Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 11, 30000);
		assertEquals("The police caught you. The take of $0 is lost.", HubTest.dialogText());
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 13, 3000);
		assertEquals("In jail: Ace.", HubTest.dialogText());
		assertTrue(GameScreen.inJail.contains(ace));
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 14, 3000);
	}

	@Test
	public void d_retryPutsBackTheStartOfTheMission() {
		// The second retry empties the jail and gives Ace back its items from the mission's start:
		// only 105, of weight 1. The fine is cleared.
		retry(2);
		assertTrue(GameScreen.inJail.isEmpty());
		assertTrue(Game.ownedUnits.contains(ace));
		assertArrayEquals(new byte[] { 105, 116, 116 }, ace.slots);
		assertEquals(1, ace.used);
		assertEquals(0, Game.alarmFine);
		assertEquals(GameScreen.coinsBackup, GameScreen.coins);
	}

	@Test
	public void e_timeRunsOut() {
		startMission();
		// Puts the tick count three ticks short of the level's limit times 24, so the time-out
		// dialog (variant 31) follows within seconds.
		Game.tickCount = Game.levelData[6][0] * 24 - 3;
		Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 31, 10000);
		assertEquals("The job is over: everyone still inside was caught.", HubTest.dialogText());
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 13, 3000);
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 14, 3000);
	}

	@Test
	public void f_continueOpensTheNextJob() {
		// Continue (192) in the results menu moves on to level 8 and its briefing.
		Emu.choose(192);
		Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 41, 10000);
		assertEquals(8, GameScreen.currentLevel);
		assertEquals("Job 2", Draw.decode(DialogManager.titleLines));
	}
}
