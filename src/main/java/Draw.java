/*
 * Draws text, sprites and shaded panels, and keeps the game's persistent data. Texts load into an
 * id-indexed table, and strings become glyph arrays (indices into ALPHABET) that the wrapping and
 * drawing methods measure, then decode back to characters for the font. Sprites are frames cut
 * from the sheet images in images[], located through GameTables.spriteSizes. Saving uses
 * RecordStores: snapshotGame() serializes the game into two byte arrays held in memory,
 * writeSnapshot() stores them, and loadSavedFigures() then loadSavedUnits() read them back in the
 * same field order. High scores live in a store of their own.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Texts, glyphs, sprites, images and saving.
 */
public final class Draw {
	/** The glyphs. Names may hold the first 53; '|' breaks a line. */
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz0123456789.,:;!?'-+*/()%$&=_<>\"#@|";
	/**
	 * NEWLINE is the index of '|', the last glyph in ALPHABET; SPACE is the index of ' '.
	 */
	private static final short SPACE = 26, NEWLINE = (short) (ALPHABET.length() - 1), UNKNOWN = 67;
	private static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * The font is monospace, so the width of 'W' serves for every glyph.
	 */
	public static final int charWidth = font.charWidth('W');
	public static final byte lineHeight = (byte) font.getHeight();
	public static final Image[] images = new Image[7];
	public static boolean noExit;
	/**
	 * Empty until loadTexts() runs, so text() returns "" for every id before then.
	 */
	private static String[] texts = new String[0];
	private static byte[] gameRecord, unitRecord;

	// ---- texts

	/** Reads the texts resource: one text a line, its id first. */
	public static void loadTexts() {
		// Splits the resource into lines by hand, dropping '\r' so files with Windows line endings
		// read the same.
		Vector lines = new Vector();
		try {
			InputStream in = Draw.class.getResourceAsStream("/texts.txt");
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = reader.read()) != -1) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			// The text after the last '\n' is kept as a line too, so a file without a final
			// newline loses nothing.
			lines.addElement(line.toString());
			reader.close();
		} catch (IOException ex) {
		}
		String[] read = new String[300];
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int space = line.indexOf(' ');
			// A line needs a positive space index, so empty lines and lines that start with a
			// space are skipped; the id before the space is the array index.
			if (space > 0) {
				read[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
			}
		}
		texts = read;
	}

	public static String text(short id) {
		// Out-of-range ids and ids with no line in the resource both give "".
		return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
	}

	public static short[] lines(short id) {
		return encode(text(id));
	}

	/** Text id with %0..%9 replaced: an Integer by its digits, a Short by that text, a String as it is. */
	public static short[] formatLines(short id, Object[] args) {
		String s = text(id);
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only one digit follows '%', so "%12" inserts argument 1 followed by '2'; a '%' not
			// followed by a digit is copied as it is.
			if (c == '%' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
				int n = s.charAt(++i) - '0';
				// A missing or null argument inserts nothing.
				Object arg = args != null && n < args.length ? args[n] : null;
				if (arg instanceof Short) {
					out.append(text(((Short) arg).shortValue()));
				} else if (arg != null) {
					out.append(arg.toString());
				}
			} else {
				out.append(c);
			}
		}
		return encode(out.toString());
	}

	public static short[] encode(String s) {
		short[] glyphs = new short[s.length()];
		for (int i = 0; i < glyphs.length; i++) {
			int glyph = ALPHABET.indexOf(s.charAt(i));
			// Characters outside ALPHABET become glyph UNKNOWN, so the glyph index of each
			// character stays equal to its index in the string.
			glyphs[i] = (short) (glyph < 0 ? UNKNOWN : glyph);
		}
		return glyphs;
	}

	public static String decode(short[] glyphs) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < glyphs.length; i++) {
			out.append(ALPHABET.charAt(glyphs[i]));
		}
		return out.toString();
	}

	/** The n-th field (1-based) of a ';'-separated string, or null. */
	public static String getField(String s, int n) {
		// Skips n-1 separators. For "a;b;c", n=2 gives start 2, end 3 and so "b"; n=4 hits no
		// third ';', indexOf gives -1, start becomes 0 and null is returned. n of 1 or less gives
		// the first field.
		int start = 0;
		for (int i = 1; i < n; i++) {
			start = s.indexOf(';', start) + 1;
			if (start == 0) {
				return null;
			}
		}
		int end = s.indexOf(';', start);
		return s.substring(start, end < 0 ? s.length() : end);
	}

	/** 1 when b does not divide a, else 0. */
	public static int remainder(int a, int b) {
		// remainder(7, 3) is 1 and remainder(6, 3) is 0, so a / b + remainder(a, b) is the
		// quotient rounded up.
		return a % b != 0 ? 1 : 0;
	}

	public static boolean hasFlag(byte flags, byte bit) {
		// bit is a bit position: hasFlag(0x21, 5) tests 1 << 5 and is true.
		return (flags & (1 << bit)) != 0;
	}

	// ---- wrapping and drawing text

	private static int rowEnd(short[] glyphs, int start, int columns) {
		// Ends a row at a NEWLINE within the next `columns` glyphs, or at the text's end if that
		// falls within them, or else at the last SPACE at or before index limit. With 10 columns
		// on "HELLO WORLD AGAIN": from start 0 the limit is 10, glyph 10 is 'D', and the search
		// back finds the space at 5. From 6 the row breaks at 11, and from 12 the limit reaches
		// 17, the length. A word too long to break is cut at limit.
		int limit = Math.min(glyphs.length, start + Math.max(columns, 1));
		for (int i = start; i < limit; i++) {
			if (glyphs[i] == NEWLINE) {
				return i;
			}
		}
		if (limit == glyphs.length) {
			return limit;
		}
		for (int i = limit; i > start; i--) {
			if (glyphs[i] == SPACE) {
				return i;
			}
		}
		return limit;
	}

	private static int nextRow(short[] glyphs, int end) {
		// Skips the one separator the row broke on, so it is not drawn at the start of the next
		// row.
		return end < glyphs.length && (glyphs[end] == SPACE || glyphs[end] == NEWLINE) ? end + 1 : end;
	}

	public static int countRows(short[] glyphs, int columns) {
		int rows = 0;
		// Uses the same rowEnd/nextRow steps as drawTextBlock, so the count matches what gets
		// drawn; the example in rowEnd gives 3 rows.
		for (int start = 0; start < glyphs.length; start = nextRow(glyphs, rowEnd(glyphs, start, columns))) {
			rows++;
		}
		return rows;
	}

	public static void drawTextBlock(Graphics g, short[] glyphs, int firstRow, int x, int y, int columns, int rows,
			int rowHeight) {
		// Decodes once; since glyph and character indices match, each row is a substring of s.
		String s = decode(glyphs);
		int row = 0;
		// Walks every row from the top but draws only rows firstRow to firstRow+rows-1, placing
		// the first of them at y.
		for (int start = 0; start < glyphs.length && row < firstRow + rows; row++) {
			int end = rowEnd(glyphs, start, columns);
			if (row >= firstRow) {
				drawString(g, s.substring(start, end), x, y + (row - firstRow) * rowHeight);
			}
			start = nextRow(glyphs, end);
		}
	}

	public static void drawLines(Graphics g, short[] glyphs, int x, int y) {
		drawString(g, decode(glyphs), x, y);
	}

	public static void drawText(Graphics g, String s, int x, int y) {
		drawLines(g, encode(s), x, y);
	}

	public static void drawClippedLines(Graphics g, short[] glyphs, int x, int y, int left, int right) {
		// The clip is one line high between left and right; afterwards it is set to the whole
		// canvas, not to the clip that was set before the call.
		g.setClip(left, y, right - left, lineHeight);
		drawLines(g, glyphs, x, y);
		g.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);
	}

	/** Light text with a dark shadow, readable on the light panels and on the dark screens. */
	private static void drawString(Graphics g, String s, int x, int y) {
		g.setFont(font);
		g.setColor(0);
		// The black copy one pixel right and down is drawn first, so the white text lies over it.
		g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// ---- sprites

	public static void drawSprite(Graphics g, int sprite, int frame, int x, int y) {
		drawSpriteClipped(g, sprite, frame, x, y, 0, 0, 0, 0);
	}

	/** A frame with cutLeft, cutUp, cutRight and cutDown pixels taken off its sides. */
	public static void drawSpriteClipped(Graphics g, int sprite, int frame, int x, int y, int cutLeft, int cutUp,
			int cutRight, int cutDown) {
		// A spriteSizes entry is {image index, top row in the sheet, frame width, frame height};
		// frames sit side by side, so frame f starts at x = f * width.
		short[] size = GameTables.spriteSizes[sprite];
		// Sprite 43 is drawn with the font: frame is an ALPHABET index.
		if (sprite == 43) {
			drawString(g, ALPHABET.substring(frame, frame + 1), x, y);
			return;
		}
		Image image = images[size[0]];
		int w = size[2] - cutLeft - cutRight, h = size[3] - cutUp - cutDown;
		// Nothing is drawn when the sheet failed to load, the cuts leave no area, or the frame
		// lies past the sheet's right edge.
		if (image == null || w <= 0 || h <= 0 || frame < 0 || (frame + 1) * size[2] > image.getWidth()) {
			return;
		}
		// Source and destination move by the same cutLeft and cutUp, so the rest of the frame
		// stays where it would be uncut. Frame 2 of a 16-wide sprite with cutLeft 3 reads from x
		// 35 and draws at x + 3.
		g.drawRegion(image, frame * size[2] + cutLeft, size[1] + cutUp, w, h, Sprite.TRANS_NONE, x + cutLeft,
				y + cutUp, Graphics.TOP | Graphics.LEFT);
	}

	/** A frame at half its size. */
	public static void drawSpriteScaled(Graphics g, int sprite, int frame, int x, int y, int anchor) {
		short[] size = GameTables.spriteSizes[sprite];
		Image image = images[size[0]];
		// The half-size frame must fit wholly on the canvas, or it is not drawn.
		if (image == null || size[2] == 0 || frame < 0 || (frame + 1) * size[2] > image.getWidth() || x < 0 || y < 0
				|| x + size[2] / 2 > Game.canvasWidth || y + size[3] / 2 > Game.canvasHeight) {
			return;
		}
		int[] pixels = new int[size[2] * size[3]];
		image.getRGB(pixels, 0, size[2], frame * size[2], size[1], size[2], size[3]);
		int w = size[2] >> 1, h = size[3] >> 1;
		int[] half = new int[w * h];
		for (int i = 0; i < half.length; i++) {
			// Takes every second pixel of every second row. With a 16-wide frame, w is 8, and
			// half[9] (row 1, column 1) reads pixels[2 * 16 + 2].
			half[i] = pixels[(i / w * 2) * size[2] + (i % w) * 2];
		}
		// processAlpha is true, so transparent pixels of the sheet stay transparent.
		g.drawRGB(half, 0, w, x, y, w, h, true);
	}

	/** The plan look of a tile: its plan frame under a tint, with a bar on the side it faces. */
	public static void drawTinted(Graphics g, int frame, int side, int x, int y, int rgb) {
		drawSprite(g, 46, frame, x, y);
		drawShadedRect(g, x, y, 24, 24, true, -1, rgb, rgb);
		g.setColor(rgb);
		// The 3-pixel bar follows dirOffsets' facings: 0 top edge, 1 bottom edge (y + 21), 2 left
		// edge, 3 right edge (x + 21).
		g.fillRect(x + (side == 3 ? 21 : 0), y + (side == 1 ? 21 : 0), side < 2 ? 24 : 3, side < 2 ? 3 : 24);
	}

	/** A rectangle shaded from rgbTop to rgbBottom, see-through when filled; border -1 draws none. */
	public static void drawShadedRect(Graphics g, int x, int y, int w, int h, boolean fill, int border, int rgbTop,
			int rgbBottom) {
		if (fill && w > 0 && h > 0) {
			int[] pixels = new int[w * h];
			for (int i = 0; i < h; i++) {
				int rgb = 0;
				for (int shift = 0; shift < 24; shift += 8) {
					int top = rgbTop >> shift & 255, bottom = rgbBottom >> shift & 255;
					// Each channel is blended linearly by row. Black to 0x0000ff over h = 4 gives
					// blue 0, 63, 127 and 191; the bottom colour itself is never reached.
					rgb |= (top + (bottom - top) * i / h) << shift;
				}
				for (int j = 0; j < w; j++) {
					// Alpha 0x50 lets what is underneath show through.
					pixels[i * w + j] = 0x50000000 | rgb;
				}
			}
			// As an image: the host's drawRGB neither blends nor clips, its drawImage does both.
			g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
		}
		if (border != -1) {
			g.setColor(border);
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	public static void fillBar(Graphics g, int x, int y, int w, int h, boolean fill, int rgb) {
		g.setColor(rgb);
		if (fill) {
			g.fillRect(x, y, w, h);
		} else {
			// MIDP's drawRect covers w + 1 by h + 1 pixels, so an outline is one pixel larger than
			// the filled bar.
			g.drawRect(x, y, w, h);
		}
	}

	// ---- images

	public static void loadSet(int n) {
		try {
			images[n] = Image.createImage("/set" + n + ".png");
		} catch (IOException ex) {
			// A missing sheet leaves null, and the sprite methods then draw nothing from it.
			images[n] = null;
		}
	}

	public static Image loadImage(String name) throws IOException {
		return Image.createImage("/" + name + ".png");
	}

	/** Frees what the main menu no longer needs: the plan's and the mission's images. */
	public static void freeLevelImages() {
		// Slots 0 to 2 stay loaded; slots 3 and up are dropped.
		for (int i = 3; i < images.length; i++) {
			images[i] = null;
		}
		System.gc();
	}

	// ---- saving: RecordStore "option", record 1 the flags, 2 and 3 the saved game

	private static void write(String name, int id, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// Record ids in a new store are handed out from 1 upward, so empty records are added
			// until id exists. Any RMS failure is ignored, and the data is then not written.
			while (store.getNumRecords() < id) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private static byte[] read(String name, int id) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// MIDP's getRecord returns null for a record with no data, so a missing record, an
			// empty one and a failure all give an empty array.
			byte[] data = store.getNumRecords() >= id ? store.getRecord(id) : null;
			store.closeRecordStore();
			return data == null ? new byte[0] : data;
		} catch (Exception ex) {
			return new byte[0];
		}
	}

	/** Writes the 16 flags to record 1. */
	public static void saveFlags() {
		byte[] flags = new byte[GameScreen.unlockFlags.length];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = (byte) (GameScreen.unlockFlags[i] ? 1 : 0);
		}
		write("option", 1, flags);
	}

	public static boolean hasSave(int part) {
		// Part 1 and part 2 are records 2 and 3; deleteSave() writes them empty, which makes this
		// false.
		return read("option", part + 1).length > 0;
	}

	/** Takes the game as it is now into the two records that writeSnapshot() writes. */
	public static void snapshotGame() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The order of these writes is the format: loadSavedFigures() reads the same fields in
			// the same order, and a change to one needs the same change to the other.
			out.writeByte(GameScreen.currentLevel);
			out.writeByte(GameScreen.difficulty);
			out.writeInt(GameScreen.coins);
			out.writeInt(GameScreen.coinsBackup);
			out.writeByte(GameScreen.attemptsLeft);
			out.writeInt(Game.alarmFine);
			for (int i = 0; i < Game.bills.length; i++) {
				out.writeInt(Game.bills[i]);
			}
			for (int i = 0; i < Game.facts.length; i++) {
				out.writeInt(Game.facts[i]);
			}
			// Flags 0 and 1 are not part of the game save; saveFlags() stores all of them in
			// record 1.
			for (int i = 2; i < GameScreen.unlockFlags.length; i++) {
				out.writeBoolean(GameScreen.unlockFlags[i]);
			}
			gameRecord = bytes.toByteArray();
			// DataOutputStream has no buffer of its own, so resetting the byte stream starts the
			// second record cleanly with the same writer.
			bytes.reset();
			for (int i = 0; i < GameScreen.units.length; i++) {
				Stats unit = GameScreen.units[i];
				// Writes the slots array raw; loadSavedUnits() reads back as many bytes as the
				// slots array then holds.
				out.write(unit.slots);
				out.writeInt(unit.used);
				out.writeBoolean(GameScreen.inJail.contains(unit));
				out.writeBoolean(Game.ownedUnits.contains(unit));
			}
			unitRecord = bytes.toByteArray();
		} catch (IOException ex) {
		}
	}

	public static void writeSnapshot() {
		// Writes the arrays from the last snapshotGame(), so the stored game is the one from that
		// moment, not from now.
		write("option", 2, gameRecord);
		write("option", 3, unitRecord);
		GameScreen.hasSavedGame = true;
	}

	/** Continue, first part: the level and the game's figures from record 2. */
	public static void loadSavedFigures() {
		try {
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(read("option", 2)));
			byte level = in.readByte();
			GameScreen.difficulty = in.readByte();
			// currentLevel is set to -1 so the saved level never equals the current one when
			// setLevel runs; difficulty is read before, so it is already in place for setLevel.
			GameScreen.currentLevel = -1;
			GameScreen.setLevel(level);
			GameScreen.coins = in.readInt();
			GameScreen.coinsBackup = in.readInt();
			GameScreen.attemptsLeft = in.readByte();
			Game.alarmFine = in.readInt();
			for (int i = 0; i < Game.bills.length; i++) {
				// An empty record fails at the first read with an EOFException, and every field
				// from that point on keeps its old value.
				Game.bills[i] = in.readInt();
			}
			for (int i = 0; i < Game.facts.length; i++) {
				Game.facts[i] = in.readInt();
			}
			for (int i = 2; i < GameScreen.unlockFlags.length; i++) {
				GameScreen.unlockFlags[i] = in.readBoolean();
			}
		} catch (IOException ex) {
		}
	}

	/** Continue, second part: each unit's items, jail and hire from record 3. */
	public static void loadSavedUnits() {
		try {
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(read("option", 3)));
			// Both lists are rebuilt only from the record, so no membership from the running game
			// remains.
			GameScreen.inJail.removeAllElements();
			Game.ownedUnits.removeAllElements();
			for (int i = 0; i < GameScreen.units.length; i++) {
				Stats unit = GameScreen.units[i];
				in.readFully(unit.slots);
				unit.used = in.readInt();
				// Runs after the slots are read, so the speeds follow the restored items.
				unit.recomputeSpeeds();
				if (in.readBoolean()) {
					GameScreen.inJail.addElement(unit);
				}
				if (in.readBoolean()) {
					Game.ownedUnits.addElement(unit);
				}
			}
		} catch (IOException ex) {
		}
	}

	/** Writes the game again after a retry. */
	public static void resave() {
		snapshotGame();
		writeSnapshot();
	}

	/** Deletes the saved game. */
	public static void deleteSave() {
		write("option", 2, new byte[0]);
		write("option", 3, new byte[0]);
		GameScreen.hasSavedGame = false;
	}

	// ---- high scores: RecordStore "scores"

	public static Vector loadHighscores() {
		short[][] names = new short[5][];
		int[] scores = new int[5];
		byte[] data = read("scores", 1);
		try {
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
			for (int i = 0; i < 5; i++) {
				// Without a stored table, names come from texts 251 to 255 and every score stays
				// 0. A stored table holds five glyphs and one int for each of the five rows.
				names[i] = data.length > 0 ? new short[5] : lines((short) (251 + i));
				if (data.length > 0) {
					for (int j = 0; j < 5; j++) {
						names[i][j] = in.readShort();
					}
					scores[i] = in.readInt();
				}
			}
		} catch (IOException ex) {
		}
		Vector table = new Vector();
		// The Vector holds the names at index 0 and the scores at index 1.
		table.addElement(names);
		table.addElement(scores);
		return table;
	}

	public static void saveHighscores(short[][] names, int[] scores) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 5; j++) {
					// Each name is written as exactly five glyphs: shorter names are padded with
					// SPACE and longer ones cut, which matches the five shorts loadHighscores()
					// reads.
					out.writeShort(j < names[i].length ? names[i][j] : SPACE);
				}
				out.writeInt(scores[i]);
			}
			write("scores", 1, bytes.toByteArray());
		} catch (IOException ex) {
		}
	}
}
