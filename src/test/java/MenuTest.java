/*
 * Drives the main menu in one emulator, with tests in name order: the Help and About dialogs, the
 * drawn list cursor, hiding and showing the screen, and finally Exit, which ends the MIDlet and so
 * must run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's own jobs, one MIDlet in order: help, about, the list cursor, pause and resume, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void start() {
		Emu.startToMenu();
	}

	private static String dialogText() {
		return Draw.decode((short[]) Emu.field(DialogManager.class, "bodyText"));
	}

	@Test
	public void a_helpScrollsAndOkReturns() {
		Emu.choose(209);
		Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 0, 3000);
		assertEquals("Help", Draw.decode(DialogManager.titleLines));
		assertTrue(dialogText().startsWith("Arrows or 2, 4, 6, 8 move."));
		assertTrue((Boolean) Emu.field(DialogManager.class, "scrollable"));
		// Two DOWNs and then one UP move the scroll position to 2 and back to 1.
		Emu.press(Emu.DOWN, Emu.DOWN);
		assertEquals(2, Emu.field(DialogManager.class, "cursorIndex"));
		Emu.press(Emu.UP);
		assertEquals(1, Emu.field(DialogManager.class, "cursorIndex"));
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 22, 3000);
	}

	@Test
	public void b_aboutShowsTheVersion() {
		Emu.choose(202);
		Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 21, 3000);
		assertEquals("Heist, version 1.0.0. A game of planning and nerve.", dialogText());
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 22, 3000);
	}

	@Test
	public void c_listCursorLetsItsItemShow() {
		Emu.choose(208);
		Emu.waitFor(() -> DialogManager.variant == 4, 3000);
		// Paints a whole frame into an offscreen image so the pixels on the cursor line can be
		// read.
		Image shot = Image.createImage(Game.canvasWidth, Game.canvasHeight);
		Emu.onEventThread(() -> DialogManager.gameScreen.paint(shot.getGraphics()));
		int top = DialogManager.contentY + DialogManager.lineHeight * (Integer) Emu.field(DialogManager.class, "cursorLine");
		// The row stops two pixels short of the line height; more than two colours in it means the
		// item's text shows on top of the cursor's fill.
		int[] row = new int[DialogManager.columnPixelWidth * (DialogManager.lineHeight - 2)];
		shot.getRGB(row, 0, DialogManager.columnPixelWidth, DialogManager.contentX, top, DialogManager.columnPixelWidth,
				DialogManager.lineHeight - 2);
		assertTrue("the item's text under the cursor", java.util.Arrays.stream(row).distinct().count() > 2);
		Emu.press(Emu.RIGHT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 22, 3000);
	}

	@Test
	public void d_hidingAndShowingResumesTheMenu() {
		Display display = Display.getDisplay(GameScreen.midlet);
		Object screen = display.getCurrent();
		// Showing another screen hides the game, which sets state to -1; showing the game again
		// brings state back to 2.
		display.setCurrent(new Form("other"));
		Emu.waitFor(() -> GameScreen.state == -1, 3000);
		display.setCurrent((GameScreen) screen);
		Emu.waitFor(() -> GameScreen.state == 2, 3000);
		// One event-thread call to hideNotify and showNotify mimics a quick hide and show. The
		// sleep gives any extra loop time to start before the threads running GameScreen.run are
		// counted.
		Emu.onEventThread(() -> {
			((GameScreen) screen).hideNotify();
			((GameScreen) screen).showNotify();
		});
		Emu.sleep(300);
		long loops = Thread.getAllStackTraces().values().stream().filter(trace -> java.util.Arrays.stream(trace)
				.anyMatch(at -> at.getClassName().equals("GameScreen") && at.getMethodName().equals("run"))).count();
		assertEquals("one game loop after a quick hide and show", 1, loops);
		assertEquals(22, DialogManager.variant);
		// The menu must still take keys: DOWN and FIRE open the item at variant 4, and the right
		// soft key closes it.
		Emu.press(Emu.DOWN, Emu.FIRE);
		Emu.waitFor(() -> DialogManager.variant == 4, 3000);
		Emu.press(Emu.RIGHT_SOFT);
		Emu.waitFor(() -> DialogManager.variant == 22, 3000);
	}

	@Test
	public void e_upWrapsToExitWhichEndsTheMidlet() {
		// UP from the first item wraps to the last one, 211.
		Emu.press(Emu.UP);
		assertEquals(211, DialogManager.items[DialogManager.items.length - 1]);
		// Only the press is sent, and the MIDlet ends on it, leaving state -1 and appActive false.
		Emu.onEventThread(() -> DialogManager.gameScreen.keyPressed(Emu.FIRE));
		Emu.waitFor(() -> GameScreen.state == -1, 3000);
		assertFalse(GameScreen.appActive);
	}
}
