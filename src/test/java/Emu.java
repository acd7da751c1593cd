import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Test helper: runs the real MIDlet headless in MicroEmulator and presses its keys. */
public final class Emu {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts the MIDlet with the JAD (plus extra options) and waits for the main menu. */
	public static void startToMenu(String... extra) {
		// There are three fixed options, the extra ones after them, and the MIDlet class last.
		String[] args = new String[extra.length + 4];
		args[0] = "--usesystemclassloader";
		args[1] = "--propertiesjad";
		args[2] = "heist.jad";
		System.arraycopy(extra, 0, args, 3, extra.length);
		args[args.length - 1] = "GameMidlet";
		Thread thread = new Thread(() -> Headless.main(args));
		thread.setDaemon(true);
		thread.start();
		// A cold start may take up to 60 s. When variant 21 comes first it is dismissed with the
		// left soft key before the menu (22) is awaited.
		waitFor(() -> GameScreen.state == 2 && (DialogManager.variant == 21 || DialogManager.variant == 22), 60000);
		if (DialogManager.variant == 21) {
			press(LEFT_SOFT);
		}
		waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 22, 5000);
	}

	public static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	/** Presses and releases each key on the host's event thread, as its keypad does. */
	public static void press(int... keys) {
		for (int key : keys) {
			// Keys go through callSerially so that they run in order with painting. Press and
			// release are 30 ms apart, then 120 ms pass for the game to act.
			onEventThread(() -> DialogManager.gameScreen.keyPressed(key));
			sleep(30);
			onEventThread(() -> DialogManager.gameScreen.keyReleased(key));
			sleep(120);
		}
	}

	public static void onEventThread(Runnable action) {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		javax.microedition.lcdui.Display.getDisplay(GameScreen.midlet).callSerially(() -> {
			try {
				// The latch is released in finally, so a throwing action still ends the wait
				// instead of hanging it.
				action.run();
			} finally {
				done.countDown();
			}
		});
		try {
			// The test fails if the action has not run within 10 s.
			assertTrue("event thread", done.await(10, java.util.concurrent.TimeUnit.SECONDS));
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/** Picks item id of the open menu: moves the cursor down to it and presses fire. */
	public static void choose(int id) {
		int index = 0;
		// This throws once it passes the array's end if id is not in the menu.
		while (DialogManager.items[index] != id) {
			index++;
		}
		// It counts down from the top, so the cursor must start on item 0.
		for (int i = 0; i < index; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static Object field(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// The null receiver means only static fields can be read.
			return field.get(null);
		} catch (ReflectiveOperationException ex) {
			throw new RuntimeException(ex);
		}
	}
}
