/*
 * Starts the game once: the first startApp reads the JAD flags into static fields of GameScreen,
 * Draw and BaseCanvas before building the screen, so the screen sees them when it is made. Later
 * starts only show the same screen again. Pause suspends the game, and destroy stops its loop
 * before ending.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the one GameScreen and reads the device flags from the JAD.
 */
public final class GameMidlet extends MIDlet {
	public static String version;
	private GameScreen screen;

	protected void startApp() {
		if (screen == null) {
			version = getAppProperty("MIDlet-Version");
			GameScreen.commandsEnabled = "true".equals(getAppProperty("Use-Commands"));
			GameScreen.canSubmitScores = "true".equals(getAppProperty("Submit-Scores"));
			Draw.noExit = "true".equals(getAppProperty("No-Exit"));
			BaseCanvas.exitUrl = getAppProperty("Exit-URL");
			BaseCanvas.quitUrl = getAppProperty("Quit-URL");
			// The extended menu needs both URLs; if only one is set, it stays off.
			BaseCanvas.extendedMenu = BaseCanvas.exitUrl != null && BaseCanvas.quitUrl != null;
			screen = new GameScreen();
			GameScreen.midlet = this;
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
		GameScreen.suspendGame();
	}

	public void destroyApp(boolean unconditional) {
		GameScreen.stopLoop();
		notifyDestroyed();
	}
}
