import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * The full-screen canvas under GameScreen: soft-key codes, device flags and the Commands path.
 */
public abstract class BaseCanvas extends Canvas {
	/** Two codes of the left soft key (action 12, confirm). */
	public static int leftSoftKeyA = -6, leftSoftKeyB = -21;
	/** Two codes of the right soft key (action 13, back). */
	public static int rightSoftKeyA = -7, rightSoftKeyB = -22;
	/** The sound volume handed to the player. */
	public static int soundVolume = 80;
	/** True when the JAD names the URLs of menu items 204 and 205. */
	public static boolean extendedMenu;
	static String exitUrl, quitUrl;

	protected BaseCanvas() {
		// Full screen, so the canvas covers the whole display with no title bar.
		setFullScreenMode(true);
	}

	public final void renderFrame() {
		repaint();
		// Waits for the paint to finish, so each call yields one drawn frame before the caller
		// goes on.
		serviceRepaints();
	}

	/** MIDP makes removing null a no-op; the host throws, and GameScreen removes its Commands before it made any. */
	public void removeCommand(Command command) {
		if (command != null) {
			super.removeCommand(command);
		}
	}

	public void commandAction(Command command, Displayable source) {
		if (command == GameScreen.primaryCommand) {
			// A Command is fed in as its soft key's first code, so keyPressed serves both input
			// paths.
			keyPressed(leftSoftKeyA);
		} else if (command == GameScreen.backCommand) {
			keyPressed(rightSoftKeyA);
		}
	}

	/** Menu item 205: opens its URL; true when the MIDlet must exit for it. */
	public static boolean canQuit() {
		return request(quitUrl);
	}

	/** Menu item 204: opens its URL; true when the MIDlet must exit for it. */
	public static boolean canExit() {
		return request(exitUrl);
	}

	private static boolean request(String url) {
		try {
			return GameScreen.midlet.platformRequest(url);
		} catch (Exception ex) {
			return false;
		}
	}
}
