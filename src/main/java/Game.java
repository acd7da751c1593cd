/*
 * Runs a level in two phases on shared static state. The plan (phase 0) only draws the level's
 * cells centred on screen. The mission (phase 1) puts the boss and the hired units on the start
 * cell, where keys move the selected member, set it working on the faced cell, or switch members.
 * stepMission() wears down the worked cell and counts the loot, and tickGame() runs the clock and
 * the police delay after the alarm. startMission() copies everything the mission can change so a
 * retry can put it back. finish() turns the outcome into bills, facts, coins, jail and a result id
 * that GameScreen picks up.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The plan and the mission: the level's cells, the crew inside, the alarm and the police, and
 * what the job leaves behind (take, bills, jail).
 */
public final class Game {
	/**
	 * The canvas size in pixels, and in whole 24-pixel cells as worked out by loadLevels().
	 */
	public static int canvasWidth, canvasHeight, hudTop, columns, rows;
	public static Image screenImage;
	public static Graphics screenGraphics;
	public static GameScreen screen;
	/** One row a level, see levels.txt. */
	public static short[][] levelData;
	/** [typeId]: capacity, wage. */
	public static final short[][] unitCosts = { { 3, 0 }, { 4, 300 }, { 5, 400 }, { 3, 500 }, { 4, 600 } };
	public static final Vector ownedUnits = new Vector();
	public static Stats panelUnit;
	/** Bills 1..6 (texts 222..227): the crew's wages, the driver, the informant. */
	public static int[] bills = new int[7];
	/** [0] the last take, 1..5 the facts of texts 236..240. */
	public static int[] facts = new int[6];
	/** The fine for the alarm. */
	public static int alarmFine;
	/** 0 the plan, 1 the mission. */
	public static byte phase;
	/** The looping sound the mission wants, parked in missionSoundBackup while the MIDlet is hidden. */
	public static int missionSound = -1, missionSoundBackup = -1;
	public static int tickCount;
	/** The state at the mission's start, for a retry. */
	public static final Vector savedUnits = new Vector();
	public static final byte[] bossSlotsAtStart = { 116, 116, 116 };
	public static GridCell[] savedCells, levelGrid;
	public static int[] savedBills, savedFacts, savedLootCounts, savedFineAndLasers;
	public static int offsetX, offsetY, lasersOff;
	/** Loot taken, by the loot cells' state. */
	public static int[] lootCounts = new int[8];
	/** dx and dy for facing 0 up, 1 down, 2 left, 3 right. */
	public static final int[][] dirOffsets = { { 0, 0, -1, 1 }, { -1, 1, 0, 0 } };
	/** By the alarm cell's variant: the police frame, and how many steps they show before the arrest. */
	public static final byte[] policeFrames = { 0, 1, 2, 3 }, policeDelays = { 24, 36, 48, 24 };
	public static byte policeDelay;
	private static short[][] levelCells;
	/**
	 * levelCells holds each level's raw numbers: width, height, start x, start y, then seven
	 * numbers for each cell.
	 */
	private static int levelWidth, levelHeight, startX, startY, selected, take, policeTicks, soundPlaying = -1;
	private static Vector team;
	private static GridCell working, alarmCell;

	public static short itemCode(int idx) {
		// Codes run from 104 upward; drawUnitPanel treats 116 as an empty slot.
		return (short) (104 + idx);
	}

	/** The backdrop's size in 24-pixel cells, and the levels resource. */
	public static void loadLevels() {
		// Integer division drops partial cells: a 240 by 320 canvas gives 10 by 13.
		columns = canvasWidth / 24;
		rows = canvasHeight / 24;
		Vector lines = new Vector();
		try {
			InputStream in = Game.class.getResourceAsStream("/levels.txt");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				if (c != '\n') {
					line.append((char) c);
				} else {
					// A line is kept only when its '\n' arrives; empty lines and lines starting
					// with '#' are dropped.
					if (line.length() > 0 && line.charAt(0) != '#') {
						lines.addElement(numbers(line.toString()));
					}
					line.setLength(0);
				}
			}
			in.close();
		} catch (IOException ex) {
		}
		levelData = new short[lines.size() / 2][];
		levelCells = new short[levelData.length][];
		for (int i = 0; i < levelData.length; i++) {
			levelData[i] = (short[]) lines.elementAt(2 * i);
			levelCells[i] = (short[]) lines.elementAt(2 * i + 1);
		}
	}

	private static short[] numbers(String line) {
		Vector parts = new Vector();
		int start = 0;
		// Splits on spaces, and runs of spaces give no empty parts: "3 12  5" gives {3, 12, 5}.
		for (int i = 0; i <= line.length(); i++) {
			if (i == line.length() || line.charAt(i) == ' ') {
				if (i > start) {
					parts.addElement(line.substring(start, i));
				}
				start = i + 1;
			}
		}
		short[] values = new short[parts.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = Short.parseShort((String) parts.elementAt(i));
		}
		return values;
	}

	/** A new level: its cells, and the informant's offer of a tip; the first levels start a game afresh. */
	public static void loadLevel(int level) {
		// Bills, facts and the fine carry over between levels except at levels 1 and 7.
		if (level == 1 || level == 7) {
			bills = new int[bills.length];
			facts = new int[facts.length];
			alarmFine = 0;
		}
		short[] raw = levelCells[level - 1];
		levelWidth = raw[0];
		levelHeight = raw[1];
		startX = raw[2];
		startY = raw[3];
		// Seven numbers per cell after the four header values, so 25 numbers make 3 cells.
		levelGrid = new GridCell[(raw.length - 4) / 7];
		for (int i = 0; i < levelGrid.length; i++) {
			int p = 4 + 7 * i;
			levelGrid[i] = new GridCell((byte) raw[p], (byte) raw[p + 1], (byte) raw[p + 2], (byte) raw[p + 3],
					(byte) raw[p + 4], (byte) raw[p + 5], (byte) raw[p + 6]);
		}
		lootCounts = new int[lootCounts.length];
		lasersOff = 0;
		// bills[6] is set afresh each level, unlike bills 1 to 5, which only grow.
		bills[6] = 200;
	}

	/** Hub node 1: the plan. */
	public static void openPlan() {
		phase = 0;
		GameScreen.preloadImages(1);
		// Centres the plan, since - binds before >>: a 240-wide canvas and 8 columns give (240 -
		// 192) >> 1 = 24.
		offsetX = canvasWidth - levelWidth * 24 >> 1;
		offsetY = canvasHeight - levelHeight * 24 >> 1;
		GameScreen.state = 1;
		GameScreen.showTutorialHint((byte) 4, (byte) -1, (byte) 0, false);
	}

	/** Back from the plan to the hub. */
	public static void closePlan() {
		GameScreen.transitionPhase = 3;
	}

	/** Hub node 7: keeps what the mission may change, then starts it. */
	public static void startMission() {
		savedUnits.removeAllElements();
		for (int i = 0; i < ownedUnits.size(); i++) {
			Stats unit = (Stats) ownedUnits.elementAt(i);
			// Each unit keeps a copy of its own items, and savedUnits records who was hired, for a
			// retry.
			System.arraycopy(unit.slots, 0, unit.savedSlots, 0, unit.slots.length);
			savedUnits.addElement(unit);
		}
		System.arraycopy(GameScreen.units[0].slots, 0, bossSlotsAtStart, 0, bossSlotsAtStart.length);
		GameScreen.inJailAtStart.removeAllElements();
		for (int i = 0; i < GameScreen.inJail.size(); i++) {
			GameScreen.inJailAtStart.addElement(GameScreen.inJail.elementAt(i));
		}
		GameScreen.coinsBackup = GameScreen.coins;
		savedCells = new GridCell[levelGrid.length];
		for (int i = 0; i < savedCells.length; i++) {
			GridCell cell = levelGrid[i];
			// Each copy gets the original's type, position, side, state, variant and timers; its
			// fifth value starts at 0.
			savedCells[i] = new GridCell(cell.type, cell.gridX, cell.gridY, cell.side, (byte) 0, cell.state,
					cell.variant);
			System.arraycopy(cell.timers, 0, savedCells[i].timers, 0, cell.timers.length);
		}
		savedBills = copy(bills);
		savedFacts = copy(facts);
		savedLootCounts = copy(lootCounts);
		savedFineAndLasers = new int[] { alarmFine, lasersOff };

		GameScreen.preloadImages(0);
		team = new Vector();
		// The boss is always team member 0, and the hired units follow in hiring order.
		team.addElement(GameScreen.units[0]);
		for (int i = 0; i < ownedUnits.size(); i++) {
			team.addElement(ownedUnits.elementAt(i));
		}
		for (int i = 0; i < team.size(); i++) {
			Stats unit = (Stats) team.elementAt(i);
			unit.recomputeSpeeds();
			unit.setActive(true);
			unit.x = startX;
			unit.y = startY;
			unit.facing = 1;
		}
		alarmCell = null;
		for (int i = 0; i < levelGrid.length; i++) {
			// If several cells have type 9, the last one is the alarm.
			if (levelGrid[i].type == 9) {
				alarmCell = levelGrid[i];
			}
		}
		selected = take = policeTicks = tickCount = policeDelay = 0;
		working = null;
		// Facts are counted again for this mission alone, while bills keep what earlier levels
		// added.
		facts = new int[facts.length];
		missionSound = 6;
		soundPlaying = -1;
		phase = 1;
		GameScreen.state = 1;
		GameScreen.showTutorialHint((byte) 6, (byte) -1, (byte) 0, false);
	}

	private static int[] copy(int[] values) {
		int[] copy = new int[values.length];
		System.arraycopy(values, 0, copy, 0, values.length);
		return copy;
	}

	public static void restoreBillsAndFacts(int[] a, int[] b) {
		bills = copy(a);
		facts = copy(b);
	}

	public static void restoreLootFineAndLasers(int[] c, int[] d) {
		lootCounts = copy(c);
		alarmFine = d[0];
		lasersOff = d[1];
	}

	private static GridCell cellAt(int x, int y) {
		for (int i = 0; i < levelGrid.length; i++) {
			if (levelGrid[i].gridX == x && levelGrid[i].gridY == y) {
				return levelGrid[i];
			}
		}
		return null;
	}

	private static Stats current() {
		return (Stats) team.elementAt(selected);
	}

	/** A key in the mission; the plan takes none. */
	public static void handleMissionKey() {
		if (phase != 1 || team == null) {
			return;
		}
		int action = screen.mapKeyToAction(GameScreen.pressedKey);
		// Actions 2 to 5 become facings 0 to 3, which index dirOffsets.
		if (action >= 2 && action <= 5) {
			move(current(), action == 2 ? 0 : action == 3 ? 1 : action == 4 ? 2 : 3);
		} else if (action == 10) {
			Stats unit = current();
			GridCell cell = cellAt(unit.x + dirOffsets[0][unit.facing], unit.y + dirOffsets[1][unit.facing]);
			// Work starts only on a faced cell that still has timer left, when the member's stat
			// for that cell type is above 0 and the tile does not have flag bit 5; a stat of 0
			// means that member cannot work the cell.
			if (cell != null && cell.timers[0] > 0 && unit.stats[cell.type] > 0
					&& !Draw.hasFlag(GameTables.tileInfo[cell.type][5], (byte) 5)) {
				working = cell;
			}
		} else if (action == 11) {
			nextMember();
		} else if (action == 12 || action == 13) {
			GameScreen.showSimpleMenu((byte) 46, null, new short[] { 276, 277, 278 }, Draw.lines((short) 279),
					(byte) 2);
		}
	}

	private static void move(Stats unit, int facing) {
		// The facing changes even when the step is blocked, so a blocked key still turns the
		// member.
		unit.facing = facing;
		working = null;
		int x = unit.x + dirOffsets[0][facing], y = unit.y + dirOffsets[1][facing];
		if (x < 0 || y < 0 || x >= levelWidth || y >= levelHeight) {
			return;
		}
		GridCell cell = cellAt(x, y);
		if (cell != null) {
			byte flags = GameTables.tileInfo[cell.type][5];
			// Flag bit 5 always blocks; flag bit 0 blocks while the cell's timer is still above 0.
			if (Draw.hasFlag(flags, (byte) 5) || (Draw.hasFlag(flags, (byte) 0) && cell.timers[0] > 0)) {
				return;
			}
		}
		for (int i = 0; i < team.size(); i++) {
			Stats other = (Stats) team.elementAt(i);
			if (other.active && other.x == x && other.y == y) {
				return;
			}
		}
		unit.x = x;
		unit.y = y;
		// Stepping on a type 6 cell trips the alarm unless a type 10 cell has been worked down
		// (lasersOff).
		if (cell != null && cell.type == 6 && lasersOff == 0) {
			cell.flashTimer = Stats.overlayTicks;
			raiseAlarm();
		}
		for (int i = 0; i < levelGrid.length; i++) {
			GridCell guard = levelGrid[i];
			// A type 4 cell with timer left watches the one cell in front of it, in the direction
			// of its side.
			if (guard.type == 4 && guard.timers[0] > 0 && guard.gridX + dirOffsets[0][guard.side] == x
					&& guard.gridY + dirOffsets[1][guard.side] == y) {
				guard.markTimer = Stats.overlayTicks;
				raiseAlarm();
			}
		}
		// Types 22 to 24 take the member out of the building. When no member is still active,
		// nextMember leaves an inactive one selected, and the job ends.
		if (cell != null && cell.type >= 22 && cell.type <= 24) {
			unit.setActive(false);
			nextMember();
			if (!current().active) {
				finish(false);
			}
		}
	}

	private static void nextMember() {
		// Searches onward from the selected member and wraps around, ending with the selected
		// member itself, so the selection stays put when only that member is active.
		for (int i = 1; i <= team.size(); i++) {
			int next = (selected + i) % team.size();
			if (((Stats) team.elementAt(next)).active) {
				selected = next;
				return;
			}
		}
	}

	private static void raiseAlarm() {
		// The alarm goes off once: timers[0] at 0 marks it as tripped, so later triggers add no
		// fine.
		if (alarmCell == null || alarmCell.timers[0] == 0) {
			return;
		}
		alarmCell.reset(false);
		alarmCell.timers[0] = 0;
		alarmFine += 500;
		facts[1]++;
		missionSound = 7;
	}

	/** The job is over: those still inside are caught (the boss is never jailed). */
	private static void finish(boolean timeOut) {
		boolean bossCaught = false;
		int caught = 0;
		for (int i = 0; i < team.size(); i++) {
			Stats unit = (Stats) team.elementAt(i);
			// Every hired unit's wage is billed whatever the outcome; the boss, type 0, has none.
			if (unit.typeId > 0) {
				bills[unit.typeId] += unitCosts[unit.typeId][1];
			}
			if (unit.active) {
				unit.setActive(false);
				if (unit.typeId == 0) {
					bossCaught = true;
				} else {
					GameScreen.inJail.addElement(unit);
					caught++;
				}
			}
		}
		boolean allLoot = true;
		for (int i = 0; i < levelGrid.length; i++) {
			GridCell cell = levelGrid[i];
			// Loot is any cell with a variant above 0, other than types 6 and 9; if one still has
			// timer left, not all loot was taken.
			if (cell.variant > 0 && cell.type != 6 && cell.type != 9 && cell.timers[0] > 0) {
				allLoot = false;
			}
		}
		bills[5] += 100;
		facts[4] = caught;
		facts[5] = bossCaught || caught > 0 ? 0 : 1;
		// Result: 152 on time out, else 151 if the boss was caught, else 153 if all loot was taken
		// and nobody was caught, else 150. Only 150 and 153 pay: a take of 700 with one unit
		// caught and the boss out gives 150 and adds 700 coins.
		short result = timeOut ? (short) 152 : bossCaught ? (short) 151 : allLoot && caught == 0 ? (short) 153 : 150;
		facts[0] = result == 150 || result == 153 ? take : 0;
		GameScreen.coins += facts[0];
		GameScreen.pendingArgs = new Object[] { new Integer(take), new Integer(caught) };
		GameScreen.pendingAction = result;
		// Clearing team stops stepMission, tickGame and the mission drawing and keys.
		team = null;
		working = null;
		missionSound = -1;
		missionSoundBackup = -1;
		GameScreen.soundPlayer.stop();
		GameScreen.transitionPhase = 3;
	}

	/** Each animation step: the sound, and the work on the faced cell. */
	public static void stepMission() {
		if (phase != 1 || team == null) {
			return;
		}
		if (missionSound == -1) {
			// When missionSound is -1, the parked sound comes back and soundPlaying is cleared, so
			// the sound starts again.
			missionSound = missionSoundBackup;
			soundPlaying = -1;
		}
		if (missionSound != soundPlaying) {
			GameScreen.soundPlayer.playSound(missionSound, -1);
			soundPlaying = missionSound;
		}
		if (working != null) {
			// Each step takes the member's stat off the timer, down to 0: a timer of 50 with stat
			// 12 goes 38, 26, 14, 2, then 0.
			working.timers[0] = (byte) Math.max(0, working.timers[0] - current().stats[working.type]);
			if (working.timers[0] == 0) {
				if (working.type == 4) {
					facts[2]++;
				} else if (working.type == 10) {
					lasersOff = 1;
				}
				if (working.variant > 0 && working.type != 6) {
					// A loot cell pays 100 per variant point and counts under its state.
					take += working.variant * 100;
					lootCounts[working.state]++;
					facts[3]++;
				}
				working = null;
			}
		}
	}

	/** Each animation step, about 24 a second: overlays, the clock, the alarm and the police. */
	public static void tickGame() {
		if (levelGrid != null) {
			for (int i = 0; i < levelGrid.length; i++) {
				GridCell cell = levelGrid[i];
				// Overlay timers count down in both phases, so flashes and marks fade out even in
				// the plan.
				if (cell.flashTimer > 0) {
					cell.flashTimer--;
				}
				if (cell.markTimer > 0) {
					cell.markTimer--;
				}
			}
		}
		if (phase != 1 || team == null) {
			return;
		}
		tickCount++;
		// Runs once every 24 steps, about once a second: the tripped alarm's timers[1] counts
		// down, and the time limit from levelData is checked.
		if (tickCount % 24 == 0) {
			if (alarmCell != null && alarmCell.timers[0] == 0 && alarmCell.timers[1] > 0) {
				alarmCell.timers[1]--;
			}
			if (tickCount / 24 >= levelData[GameScreen.currentLevel - 1][0]) {
				finish(true);
				return;
			}
		}
		// Once the alarm is tripped and timers[1] reaches 0, policeTicks counts every step, and
		// the job ends at policeDelay; with policeDelay 0 the police never arrive.
		if (alarmCell != null && alarmCell.timers[0] == 0 && alarmCell.timers[1] == 0 && policeDelay > 0
				&& ++policeTicks >= policeDelay) {
			finish(false);
		}
	}

	/** A dialog opened in the mission closed: the mission menu's choice. */
	public static boolean missionMenuClosed() {
		if (DialogManager.variant == 46 && DialogManager.currentValue instanceof Short && team != null) {
			short id = ((Short) DialogManager.currentValue).shortValue();
			if (id == 277) {
				nextMember();
			} else if (id == 278) {
				// Choosing 278 ends the job as a time out.
				finish(true);
			}
		}
		return false;
	}

	public static void drawGame(Graphics g) {
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setColor(0);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		if (phase == 1 && team != null) {
			// Puts the selected member's cell in the middle of the screen: on a 240-wide canvas, x
			// 3 gives 120 - 12 - 72 = 36, so the cell spans 108 to 131.
			offsetX = (canvasWidth >> 1) - 12 - current().x * 24;
			offsetY = (canvasHeight >> 1) - 12 - current().y * 24;
		}
		for (int x = 0; x < levelWidth; x++) {
			for (int y = 0; y < levelHeight; y++) {
				if (phase == 1) {
					Draw.drawSprite(g, 20, 0, offsetX + x * 24, offsetY + y * 24);
				} else {
					g.setColor(0x202060);
					g.drawRect(offsetX + x * 24, offsetY + y * 24, 23, 23);
				}
			}
		}
		for (int i = 0; i < levelGrid.length; i++) {
			levelGrid[i].paint(g);
		}
		if (phase != 1 || team == null) {
			return;
		}
		for (int i = 0; i < team.size(); i++) {
			Stats unit = (Stats) team.elementAt(i);
			if (unit.active) {
				Draw.drawSprite(g, 21, unit.typeId, offsetX + unit.x * 24, offsetY + unit.y * 24);
				Draw.drawShadedRect(g, offsetX + unit.x * 24 + 4, offsetY + unit.y * 24 + 4, 16, 16, false,
						i == selected ? 0xffff00 : 0x808080, 0, 0);
			}
		}
		// Seconds left, shown as m:ss: 75 gives "1:15".
		int left = levelData[GameScreen.currentLevel - 1][0] - tickCount / 24;
		Draw.drawText(g, left / 60 + ":" + left % 60 / 10 + left % 10 + " $" + take, 20, 2);
		Draw.drawLines(g, Draw.lines((short) (41 + current().typeId)), 2, canvasHeight - Draw.lineHeight - 2);
		if (working != null) {
			working.drawProgress(g, (byte) 120, true);
			// drawProgress may change the clip, so it is set back to the full canvas.
			g.setClip(0, 0, canvasWidth, canvasHeight);
		}
	}

	/** The hub's panel of the selected unit: name, its three slots, capacity used of total. */
	public static void drawUnitPanel(Graphics g, boolean full) {
		int x = GameScreen.hubX + 4, y = GameScreen.hubY + 114;
		if (full) {
			Draw.fillBar(g, x, y, 168, 22, true, 0x303030);
		}
		Draw.drawLines(g, Draw.lines((short) (41 + panelUnit.typeId)), x + 2, y + 4);
		for (int i = 0; i < 3; i++) {
			if (panelUnit.slots[i] != 116) {
				// A slot's code minus 104 is its row in itemTable, and column 2 of that row is the
				// item's frame in sprite 8.
				Draw.drawSprite(g, 8, GameScreen.itemTable[panelUnit.slots[i] - 104][2], x + 80 + i * 18, y + 3);
			} else {
				Draw.fillBar(g, x + 80 + i * 18, y + 3, 15, 15, false, 0x808080);
			}
		}
		// Shows used capacity against the type's capacity from unitCosts.
		Draw.drawText(g, panelUnit.used + "/" + unitCosts[panelUnit.typeId][0], x + 136, y + 4);
	}
}
