import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Test helper: starts the MIDlet again in a new JVM over the same file record stores, and reports. */
public final class Relaunch {
	/** A fresh home folder for the file record stores, used by this JVM from now on. */
	public static String newHome() throws Exception {
		String home = Files.createTempDirectory("heist").toString();
		// This is set before the emulator starts, so its stores land here; the child JVM gets the
		// same path through -Duser.home.
		System.setProperty("user.home", home);
		return home;
	}

	/** Runs main below in a new JVM with that home and returns what it printed. */
	public static String run(String home, String what) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The child runs headless. Only its standard output is returned, because stderr is not
		// merged into it.
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
				"-Djava.awt.headless=true", "Relaunch", what).redirectErrorStream(false).start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		process.waitFor();
		return out.toString("UTF-8");
	}

	public static void main(String[] args) {
		try {
			report(args[0]);
		} catch (Throwable ex) {
			// Failures go to stdout so the caller sees the stack trace in the returned text.
			ex.printStackTrace(System.out);
		}
		System.out.flush();
		// System.exit ends the child even if other threads are still running, so waitFor in run
		// returns.
		System.exit(0);
	}

	private static void report(String what) {
		Emu.startToMenu("--rms", "file");
		if (what.equals("options")) {
			Emu.choose(208);
			Emu.waitFor(() -> DialogManager.variant == 4, 3000);
			System.out.println("options " + DialogManager.checked[0] + " " + DialogManager.checked[1]);
		} else if (what.equals("continue")) {
			Emu.choose(200);
			// The caller is told which of the two variants came up; only 27 goes on to load the
			// game.
			Emu.waitFor(() -> DialogManager.variant == 27 || DialogManager.variant == 37, 3000);
			System.out.println("menu " + DialogManager.variant);
			if (DialogManager.variant == 27) {
				Emu.choose(193);
				Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 41, 10000);
				Emu.press(Emu.LEFT_SOFT);
				Emu.waitFor(() -> GameScreen.state == 3, 5000);
				System.out.println("level " + GameScreen.currentLevel + " difficulty " + GameScreen.difficulty + " coins "
						+ GameScreen.coins + " jail " + GameScreen.inJail.size() + " fine " + Game.alarmFine + " bill1 "
						+ Game.bills[1]);
			}
		}
	}
}
