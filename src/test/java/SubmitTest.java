import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.Test;

/** Submit online: without the server the table stays, with the stand-in it becomes the server's list. */
public class SubmitTest {
	static Process server;

	@AfterClass
	public static void stop() {
		// server stays null if the test failed before starting it.
		if (server != null) {
			server.destroy();
		}
	}

	/**
	 * The game re-sets its screen as current around the connection; this host then hides it after
	 * showing it, which stops the game's loop, so the test hides the MIDlet behind another screen
	 * and shows it again.
	 */
	static void submit() {
		Emu.choose(203);
		Emu.waitFor(() -> DialogManager.variant == 45, 3000);
		Emu.choose(216);
		// Waits until the host has hidden the screen after the connection, which leaves the loop
		// stopped.
		Emu.waitFor(() -> GameScreen.state == 4 && !(Boolean) Emu.field(GameScreen.class, "loopRunning"), 20000);
		Display display = Display.getDisplay(GameScreen.midlet);
		Displayable screen = display.getCurrent();
		display.setCurrent(new Form("other"));
		// State -1 shows the game noticed being hidden before it is shown again.
		Emu.waitFor(() -> GameScreen.state == -1, 5000);
		display.setCurrent(screen);
		// Only a running loop acts on the key press below.
		Emu.waitFor(() -> (Boolean) Emu.field(GameScreen.class, "loopRunning"), 5000);
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor(() -> GameScreen.state == 2 && DialogManager.variant == 22, 5000);
	}

	@Test
	public void submitTakesTheServersList() throws Exception {
		File jad = File.createTempFile("submit", ".jad");
		try (FileWriter out = new FileWriter(jad)) {
			// The run starts from this JAD so the emulator sees the Submit-Scores attribute.
			out.write("MIDlet-1: Heist, , GameMidlet\nMIDlet-Name: Heist\nMIDlet-Vendor: Heist\nMIDlet-Version: 1.0.0\n"
					+ "Submit-Scores: true\n");
		}
		Emu.startToMenu("--propertiesjad", jad.getPath());
		submit();
		// No server is running yet, so the default table stays; names are padded to five
		// characters.
		assertArrayEquals(new String[] { "ALICE", "BORIS", "CLARA", "DENIS", "EMMA " }, HighscoreTest.names());

		String java = System.getProperty("java.home") + "/bin/java";
		// The path is relative, so the test must run from the project root.
		server = new ProcessBuilder(java, "stubs/ScoreServer.java", "8765").inheritIO().start();
		// The server is ready once its port accepts connections; compiling and starting the source
		// file can take a while.
		Emu.waitFor(() -> {
			try (Socket socket = new Socket("127.0.0.1", 8765)) {
				return true;
			} catch (Exception ex) {
				return false;
			}
		}, 30000);
		// The other four scores here are below the local ones, so only ZORRO enters the best five.
		HttpURLConnection other = (HttpURLConnection) new URL(
				"http://localhost:8765/scores?0=ZORRO0=9999991=YYYYY1=52=XXXXX2=43=WWWWW3=34=VVVVV4=2").openConnection();
		other.setRequestMethod("POST");
		try (InputStream in = other.getInputStream()) {
			// getInputStream sends the POST, and reading the body completes the exchange.
			in.readAllBytes();
		}
		submit();
		assertArrayEquals(new String[] { "ZORRO", "ALICE", "BORIS", "CLARA", "DENIS" }, HighscoreTest.names());
		// The stored table changes too, not only the names drawn on screen.
		assertArrayEquals(new int[] { 999999, 50000, 40000, 30000, 20000 }, (int[]) Draw.loadHighscores().elementAt(1));
	}
}
