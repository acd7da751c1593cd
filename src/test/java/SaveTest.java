/*
 * Plays a mission that ends with crew in jail and an alarm fine, then checks in a second JVM that
 * Continue restores that state. It then pays the fine and the bail from the notebook and starts a
 * new game. A final relaunch shows that the new game replaced the save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Saving: Continue across a restart, the notebook's jail and fine, and New game replacing the save. */
public class SaveTest {
	static String relaunch(String home) throws Exception {
		// The lazy match with the dot-all flag drops any output before the first "menu N" line,
		// and trim removes the final newline so the result compares as two lines.
		return Relaunch.run(home, "continue").replaceAll("(?s).*?(menu \\d+)", "$1").trim();
	}

	@Test
	public void continueAcrossARestartThenNewGameReplacesIt() throws Exception {
		String home = Relaunch.newHome();
		Emu.startToMenu("--rms", "file");
		HubTest.newGame(196);
		MissionTest.boss = GameScreen.units[0];
		MissionTest.ace = GameScreen.units[1];
		MissionTest.hireAce();
		Emu.press('*');
		MissionTest.startMission();
		Emu.press('0', Emu.UP, Emu.UP);
		MissionTest.work(3, 5);
		Emu.press(Emu.UP, Emu.UP, Emu.RIGHT, Emu.RIGHT, Emu.LEFT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 46, 3000);
		Emu.choose(278);
		Emu.waitFor(() -> DialogManager.variant == 31, 10000);
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 13, 3000);
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 14, 3000);
		Emu.choose(192);
		Emu.waitFor(() -> DialogManager.variant == 41, 10000);
		HubTest.closeDialog();
		// The balance after the mission is the baseline for the relaunch check and for both
		// payments below.
		int coins = GameScreen.coins;

		// The relaunched game offers Continue (variant 27) and restores level, difficulty, coins,
		// one jailed crew, the fine and bill 1.
		assertEquals("menu 27\nlevel 8 difficulty 1 coins " + coins + " jail 1 fine 500 bill1 300", relaunch(home));

		HubTest.goTo(0);
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> DialogManager.variant == 6, 3000);
		assertArrayEquals(new short[] { 220, 217, 218, 219 }, DialogManager.items);
		Emu.choose(218);
		Emu.waitFor(() -> DialogManager.variant == 28, 3000);
		assertEquals("The alarm cost a fine of $500. Pay it?", HubTest.dialogText());
		HubTest.closeDialog();
		// Only the 500 fine is taken here; the bail below takes 2000 more, so 500 + 2000 gives the
		// 2500 checked later.
		assertEquals(coins - 500, GameScreen.coins);
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> DialogManager.variant == 6, 3000);
		Emu.choose(220);
		Emu.waitFor(() -> DialogManager.variant == 29, 3000);
		assertArrayEquals(new short[] { 47 }, DialogManager.items);
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> DialogManager.variant == 30, 3000);
		assertEquals("Bail: $2000. Pay it?", HubTest.dialogText());
		HubTest.closeDialog();
		assertTrue(GameScreen.inJail.isEmpty());
		assertEquals(coins - 2500, GameScreen.coins);

		// From the main menu, item 200 reaches variant 27 because a save exists, and 194 then 195
		// start a new game.
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 3, 3000);
		Emu.choose(199);
		Emu.waitFor(() -> DialogManager.variant == 22, 5000);
		Emu.choose(200);
		Emu.waitFor(() -> DialogManager.variant == 27, 3000);
		Emu.choose(194);
		Emu.waitFor(() -> DialogManager.variant == 37, 3000);
		Emu.choose(195);
		Emu.waitFor(() -> DialogManager.variant == 41, 10000);
		// The new game's starting values now replace the old ones on disk.
		assertEquals("menu 27\nlevel 7 difficulty 0 coins 4000 jail 0 fine 0 bill1 0", relaunch(home));
	}
}
