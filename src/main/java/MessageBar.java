import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound player: one MIDI player for each named sound that loads.
 */
public final class MessageBar {
	/** Options 1 and 2: sound effects and music (the looping sounds). */
	public static boolean soundOn, musicOn;
	/** How many of the named sounds loaded. */
	public int loadedCount;
	private final Player[] players;
	private Player playing;

	public MessageBar(String[] names) {
		players = new Player[names.length];
		for (int i = 0; i < names.length; i++) {
			try {
				// A missing resource leaves its slot null and uncounted; playSound then skips that
				// index.
				InputStream in = getClass().getResourceAsStream("/" + names[i] + ".mid");
				if (in != null) {
					players[i] = Manager.createPlayer(in, "audio/midi");
					players[i].realize();
					loadedCount++;
				}
			} catch (Exception ex) {
				// If creating or realizing fails, loadedCount is not raised, so it counts only
				// realized players.
				players[i] = null;
			}
		}
	}

	public void setVolume(int volume) {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				VolumeControl control = (VolumeControl) players[i].getControl("VolumeControl");
				if (control != null) {
					// VolumeControl levels run from 0 to 100.
					control.setLevel(volume);
				}
			}
		}
	}

	/** Plays sound index, loops times (-1: for ever, and then it is music). */
	public void playSound(int index, int loops) {
		// Music (loops -1) needs both options on. An index out of range or a sound that did not
		// load does nothing.
		if (!soundOn || (loops == -1 && !musicOn) || index < 0 || index >= players.length || players[index] == null) {
			return;
		}
		// Only one sound plays at a time, so starting one stops the current one.
		stop();
		try {
			players[index].setLoopCount(loops);
			players[index].start();
			playing = players[index];
		} catch (Exception ex) {
			// After a failed start nothing is recorded as playing, so stop() leaves it alone.
			playing = null;
		}
	}

	public void stop() {
		if (playing != null) {
			try {
				playing.stop();
			} catch (Exception ex) {
			}
			playing = null;
		}
	}

	public void release() {
		stop();
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				players[i].close();
				players[i] = null;
			}
		}
		loadedCount = 0;
	}
}
