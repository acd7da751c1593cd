/*
 * Drives the game's hub, shop, startup, dialog and high-score screens on one MIDP canvas. A loop
 * thread started by startLoop calls updateAnimation and then renderFrame about every 60 ms; the
 * update and paint paths both branch on the shared static byte state (0 startup, 1 mission, 2
 * dialog, 3 hub, 4 high scores, -1 suspended). Key events become abstract action numbers in
 * mapKeyToAction and go to the handler for the current state. The show*Menu and showDialog*
 * methods fill DialogManager's static fields, and commitDialog switches to state 2; when a dialog
 * closes, onDialogClosed hands its choice to a handler picked by the state that opened it. Each
 * method first compares one integrityCode field with the matching IntegrityCheck.checksums entry
 * and returns at once, with 0, false or nothing, when they differ.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseCanvas implements GameTables, CommandListener, Runnable {
	/**
	 * When true, initGame registers this canvas as its own command listener and refreshCommands
	 * swaps the LCDUI commands on each hub or mission entry.
	 */
	public static boolean commandsEnabled;
	/**
	 * One row per shop item, {price, capacity cost, icon frame}, reached through itemIndex(code).
	 * Column 0 is checked against coins, column 1 is added to the unit's used capacity, and column
	 * 2 picks the frame of sprite 8 drawn in the shop cell.
	 */
	public static final short[][] itemTable;
	/**
	 * Number of six-wide rows in the shop grid: 12 items / 6 gives 2. The item table's length must
	 * stay a multiple of six, or drawShop writes past the last row of shopItems.
	 */
	private static final int shopRowCount;
	/**
	 * Hub movement graph indexed [node][direction], with direction 0 left, 1 right, 2 up, 3 down
	 * (see handleActionKey). For example, from node 0 pressing right gives navTable[0][1] = 2.
	 */
	private static final byte[][] navTable;
	/**
	 * Replacement row used when unit node 3 + row is unavailable; all four entries name the same
	 * node, so navigate moves on from that node in the same direction. Example: from node 4
	 * pressing left reaches node 3; with unit 1 absent it becomes node 3 again and navTable[3][0]
	 * leads to node 8.
	 */
	private static final byte[][] fallbackNavTable;
	/**
	 * Retries left for the current level; reset to 3 on a new game and by advanceLevel when
	 * difficulty is below 2, lowered by the retry choice when difficulty is above 0, and drawn
	 * only for difficulty above 0.
	 */
	public static byte attemptsLeft;
	private static int listTop;
	private static int titleY;
	public static boolean hintUnread;
	/**
	 * The canvas instance most recently started by startLoop; static handlers use it to reach
	 * instance methods such as refreshCommands and mapKeyToAction.
	 */
	private static GameScreen activeScreen;
	public static short[] tooltipText;
	/**
	 * Scroll mode of the tooltip: -2 holds the text still until hoverSteps passes 3, -1 scrolls
	 * until the end of the text is inside the box, and a positive value counts the full
	 * right-to-left passes left before the tooltip is cleared.
	 */
	public static byte tooltipTimer;
	private static int tooltipWidth;
	private static int tooltipX;
	public static int tooltipScrollX;
	private static int tooltipY;
	/**
	 * The cursor sprite position; updateHub eases it toward targetX/targetY, and several draws
	 * wait until the two pairs match.
	 */
	public static int cursorX;
	public static int targetX;
	public static int cursorY;
	public static int targetY;
	/**
	 * Shop grid cursor, column 0..5 and row 0..shopRowCount-1, both wrapping in navigate.
	 */
	private static int cursorCol;
	private static int cursorRow;
	public static Stats selectedUnit;
	/**
	 * Letter position, clamped to 0..4, being edited in the new high-score name.
	 */
	private static int listSelection;
	public static int screenHeight;
	public static int screenWidth;
	/**
	 * Hub event queued for updateHub, -1 when none; value 2 is followed by 9 on the next step, so
	 * the tutorial hint comes before the briefing.
	 */
	public static short pendingAction;
	public static Object[] pendingArgs;
	/**
	 * Step 0..11 within the 500 ms animation cycle; updateAnimation does per-step work only when
	 * this changes.
	 */
	public static byte animFrame;
	/**
	 * -1 for the choice that starts at level 1 with 50 coins; 0, 1 and 2 start at level 7 with
	 * 4000 coins. Only -1 shows tutorial hints and limits play to level 6.
	 */
	public static byte difficulty;
	public static boolean tooltipActive;
	public static boolean shopOpen;
	/**
	 * Set while a draw routine is running; run busy-waits instead of updating while it is true, so
	 * game state does not change mid-draw.
	 */
	public static boolean rendering;
	/**
	 * Scrolling text box above the shop grid, computed by drawShop and used by showCellTooltip.
	 */
	private static int hintWidth;
	private static int hintX;
	private static int hintY;
	/**
	 * Counts animation cycles (steps where animFrame is 0) since the shop cursor last moved; a
	 * held tooltip (timer -2) starts scrolling once it exceeds 3.
	 */
	private static int hoverSteps;
	private static int gridX;
	private static int gridY;
	private static int gridPadY;
	private static int gridPadX;
	/**
	 * Item code shown in each shop cell, indexed [column][row]; drawShop first fills it with 116,
	 * the value also used for an empty equipment slot.
	 */
	private static final byte[][] shopItems;
	/**
	 * Last key code seen by keyPressed; 999999 means none, and handlers reset it to that after
	 * acting so a key is not handled twice.
	 */
	public static int pressedKey;
	public static int pendingKey;
	public static Command primaryCommand;
	/**
	 * True while processTransitions runs its blocking work; keyPressed drops all input in that
	 * time.
	 */
	private static boolean busy;
	public int backgroundColor;
	public boolean centerImage;
	public Image topImage;
	public Image bottomImage;
	public static GameMidlet midlet;
	/**
	 * Top-left of the hub background sprite 7, computed once in updateStartup and added to every
	 * button and label position.
	 */
	public static int hubX;
	public static int hubY;
	/**
	 * 1-based level; Game.levelData rows are read at currentLevel - 1. It is -1 before a game
	 * starts so setLevel always sees a change.
	 */
	public static byte currentLevel;
	public static int coins;
	public static boolean appActive;
	private static byte lastAnimStep;
	/**
	 * Copy of the selected unit's three slots taken when the shop opens; closeShop compares
	 * against it.
	 */
	private static final byte[] slotsBefore;
	/**
	 * Coin total restored by loadSavedGame on a retry; advanceLevel stores the current coins here
	 * at each level change.
	 */
	public static int coinsBackup;
	/**
	 * When true the high-score menu gains the online submit entry.
	 */
	public static boolean canSubmitScores;
	/**
	 * Persistent flags saved through Draw.saveFlags: index 0 sound and 1 music (see
	 * applyOptionString), indexes used by showTutorialHint for tutorial hints, and 7 + hub node
	 * (7..15) for hub hints already read.
	 */
	public static final boolean[] unlockFlags;
	private static boolean firstRun;
	private static int panelWidth;
	private static int panelLeft;
	private static int panelTop;
	/**
	 * Five units, one per typeId; index 0 is selected on hub node 2 and the others on nodes 3..6.
	 */
	public static final Stats[] units;
	private static byte selectedTypeId;
	/**
	 * Units currently jailed; inJailAtStart holds the jailed set captured when the level was
	 * saved, and loadSavedGame copies it back.
	 */
	public static final Vector inJail;
	public static final Vector inJailAtStart;
	/**
	 * Dirty flags for the hub: redrawRequested repaints the shop, fullRedraw the whole background,
	 * overlayDirty the unit panel, listDirty the high-score table.
	 */
	public static boolean redrawRequested;
	public static boolean fullRedraw;
	public static boolean overlayDirty;
	public static boolean listDirty;
	/**
	 * True while preloadImages swaps image sets; paint then draws nothing, since the sprites it
	 * needs may be null.
	 */
	public static boolean loadingScreen;
	private static int selectedBill;
	public static Command backCommand;
	private static boolean loopRunning;
	/**
	 * State in force when the current dialog chain opened; commitDialog records it only from a
	 * non-dialog state, and onDialogClosed picks its handler by it and returns to it.
	 */
	public static byte previousState;
	public static MessageBar soundPlayer;
	/**
	 * Set by drawTransitionNotice once the notice has been painted, so processTransitions runs its
	 * blocking step only after the notice is on screen.
	 */
	private static boolean pendingTransition;
	public static byte state;
	/**
	 * State saved by suspendGame or stopLoop and restored by startLoop.
	 */
	private static byte savedState;
	/**
	 * Queued blocking step: 1 open the plan, 2 start the mission, 3 enter the hub, 4 submit high
	 * scores; 0 when none.
	 */
	public static byte transitionPhase;
	private static Thread loopThread;
	/**
	 * Cycles 1..24, one step per animation frame change (about 42 ms each); tests for values above
	 * 12 make elements blink about once a second.
	 */
	public static byte blinkFrame;
	public static int animElapsed;
	/**
	 * Key-repeat counter for the high-score editor: it rises once per 12 animation steps, and
	 * tickBlink repeats the held key once it passes 2.
	 */
	public static byte cursorBlinkTicks;
	/**
	 * Startup and menu sequence step; drawStartup advances the odd steps and updateStartup the
	 * even ones, so each loading step follows a painted progress frame.
	 */
	public static byte screenPhase;
	public static boolean hasSavedGame;
	/**
	 * High-score row being named, or -1 when the table is only viewed; enterHighscores treats a
	 * value above -1 on entry as a request to insert the current coins.
	 */
	public static int listRow;
	/**
	 * Element 0 is a short[][] of five encoded names, element 1 an int[] of five scores, in
	 * descending score order.
	 */
	private static Vector highscores;
	public static byte animTicks;
	/**
	 * Hub node 0..8 under the cursor; indexes navTable, buttonPositions and the hint flags.
	 */
	public static byte currentNode;
	public long frameDelay;
	/**
	 * Values each method compares with IntegrityCheck.checksums at its index; on a mismatch the
	 * method does nothing.
	 */
	public static int integrityCode8;
	public static int integrityCode9;
	public static int integrityCode10;
	public static int integrityCode11;
	public static int integrityCode12;
	public static int integrityCode13;

	static {
		integrityCode8 = 50035;
		integrityCode9 = 57483;
		integrityCode10 = 26747;
		integrityCode11 = 44771;
		integrityCode12 = 8349;
		integrityCode13 = 64322;
		// -2 is neither -1 nor a screen state, so startLoop takes its else branch and begins at
		// startup state 0.
		state = -2;
		savedState = -1;
		fullRedraw = true;
		listDirty = true;
		pressedKey = 999999;
		pendingKey = 999999;
		highscores = new Vector();
		canSubmitScores = false;
		navTable = new byte[][] { { 7, 2, 3, 8 }, { 8, 8, 7, 6 }, { 0, 7, 4, 8 }, { 8, 4, 8, 0 }, { 3, 5, 8, 2 }, { 4, 6, 1, 2 }, { 5, 1, 1, 7 }, { 2, 0, 6, 1 }, { 1, 1, 0, 3 } };
		fallbackNavTable = new byte[][] { { 3, 3, 3, 3 }, { 4, 4, 4, 4 }, { 5, 5, 5, 5 }, { 6, 6, 6, 6 } };
		// Both cursor fields are still 0 here, so the cursor starts at rest with no easing motion.
		targetX = cursorX;
		targetY = cursorY;
		units = new Stats[5];
		inJail = new Vector();
		inJailAtStart = new Vector();
		currentLevel = -1;
		itemTable = new short[][] { { 100, 2, 0 }, { 150, 1, 1 }, { 400, 3, 2 }, { 300, 1, 3 }, { 800, 4, 4 }, { 250, 1, 5 }, { 120, 1, 6 }, { 600, 2, 7 }, { 200, 1, 8 }, { 500, 0, 9 }, { 700, 2, 10 }, { 80, 1, 11 } };
		// Evaluates to 2 with the twelve rows above; shopItems is sized from it.
		shopRowCount = itemTable.length / 6;
		shopItems = new byte[6][shopRowCount];
		coins = 4000;
		coinsBackup = 4000;
		attemptsLeft = 3;
		slotsBefore = new byte[3];
		screenPhase = 0;
		transitionPhase = 0;
		// Sixteen flags, enough for indexes 7 + node with node up to 8; loadOptions overwrites
		// them from the stored record when one exists.
		unlockFlags = new boolean[] { false, false, true, false, false, false, false, false, false, false, false, false,
				false, false, false, false };
		busy = false;
	}

	/**
	 * Advances the tooltip once per animation step by one pixel leftward and applies the
	 * tooltipTimer modes. A positive timer wraps the text back to the right edge after it fully
	 * leaves the left edge and counts one pass; at 0 the tooltip is cleared. For example,
	 * refreshTooltip's timer of 1 gives a single full pass before the hub tooltip vanishes.
	 */
	private static void updateTooltipScroll() {
		if (integrityCode11 != IntegrityCheck.checksums[11]) {
			return;
		}
		if (tooltipText != null) {
			if (tooltipActive || shopOpen) {
				if (tooltipTimer == -2) {
					if (hoverSteps > 3) {
						tooltipTimer = -1;
					}
				}
				// In mode -1 scrolling stops once the end of the text is left of the box's right
				// edge, so text that already fits never moves.
				if (tooltipTimer == -1) {
					if (tooltipScrollX + tooltipText.length * Draw.charWidth < tooltipX + tooltipWidth) {
						return;
					}
				}
				if (tooltipTimer > -2) {
					tooltipScrollX--;
				}
				if (tooltipScrollX + tooltipText.length * Draw.charWidth < tooltipX) {
					tooltipScrollX = tooltipX + tooltipWidth;
					if (tooltipTimer > -1) {
						tooltipTimer--;
						if (tooltipTimer <= 0) {
							tooltipText = null;
							tooltipActive = false;
						}
					}
				}
			}
		}
	}

	/**
	 * Routes the closed dialog's choice to the handler of the state that opened it (mission, main
	 * menu or hub). A handler returns true when it opened another dialog or otherwise set the next
	 * screen; if it returns false and state is still the dialog state, the screen falls back to
	 * previousState. The flags reset first are ones only some dialogs set.
	 */
	public static void onDialogClosed() {
		if (integrityCode12 != IntegrityCheck.checksums[12]) {
			return;
		}
		boolean ok = false;
		byte startState = state;
		DialogManager.clampCursor = false;
		DialogManager.hideFrame = false;
		if (previousState == 1) {
			ok = Game.missionMenuClosed();
		} else if (previousState == 0) {
			ok = handleMainMenuChoice();
		} else if (previousState == 3) {
			ok = handleHubChoice();
		}
		if (!ok && state == startState) {
			state = previousState;
		}
		activeScreen.refreshCommands();
		pressedKey = 999999;
		System.gc();
	}

	/**
	 * Leaves the shop by clearing its tooltip, forcing a full hub redraw and moving the cursor
	 * target back to the current node's button. Speeds are recomputed only if a slot that held an
	 * item when the shop opened (not 116) now holds something else.
	 */
	private static void closeShop() {
		if (integrityCode10 != IntegrityCheck.checksums[10]) {
			return;
		}
		tooltipText = null;
		shopOpen = false;
		fullRedraw = true;
		targetX = GameTables.buttonPositions[currentNode][0];
		targetY = GameTables.buttonPositions[currentNode][1];
		boolean changed = false;
		for (int i = 0; i < slotsBefore.length; i++) {
			if (slotsBefore[i] != 116) {
				if (slotsBefore[i] != selectedUnit.slots[i]) {
					changed = true;
					break;
				}
			}
		}
		if (changed) {
			selectedUnit.recomputeSpeeds();
		}
	}

	private static void initSound() {
		if (integrityCode10 != IntegrityCheck.checksums[10]) {
			return;
		}
		soundPlayer = new MessageBar(new String[] { "", "", "", "", "", "", "", "" });
		soundPlayer.setVolume(BaseCanvas.soundVolume);
	}

	/**
	 * Draws the retries label and count in the bottom-left corner, one line above the screen
	 * bottom; nothing is drawn for difficulty 0 or -1.
	 */
	private static void drawAttemptsLeft(Graphics graphics) {
		if (integrityCode11 != IntegrityCheck.checksums[11]) {
			return;
		}
		if (difficulty <= 0) {
			return;
		}
		int y = screenHeight - Draw.lineHeight - 3;
		Draw.drawLines(graphics, Draw.lines((short) 260), 3, y);
		int x = 3 + Draw.charWidth;
		Draw.drawText(graphics, String.valueOf(attemptsLeft), x, y);
	}

	/**
	 * Paints the scrolling text, clipped to its box, only once the cursor has settled on its
	 * target or during a mission, and only while the tooltip is on or the shop is open.
	 */
	private static void drawTooltip(Graphics graphics) {
		if (integrityCode9 != IntegrityCheck.checksums[9]) {
			return;
		}
		if (tooltipText != null) {
			if ((cursorX == targetX && cursorY == targetY) || state == 1) {
				if (tooltipActive || shopOpen) {
					Draw.drawClippedLines(graphics, tooltipText, tooltipScrollX, tooltipY, tooltipX,
							tooltipX + tooltipWidth);
				}
			}
		}
	}

	/**
	 * Draws a speech bubble from the anchor toward screen centre: three small sprites (17, 16, 15)
	 * each halfway closer horizontally and 14 px further, then a bar of seven sprite-18 tiles with
	 * sprite-3 caps. It also stores the bar as the tooltip box. Example with screenWidth 176 and
	 * anchorX 20: x steps to 54, 71, then 79.
	 */
	public static void showTooltipAt(Graphics graphics, int anchorX, int anchorY, boolean onlyIfSame) {
		if (integrityCode9 != IntegrityCheck.checksums[9]) {
			return;
		}
		if (!tooltipActive) {
			return;
		}
		if (onlyIfSame) {
			if (anchorX != targetX || anchorY != targetY) {
				return;
			}
		}
		if (tooltipText == null) {
			return;
		}
		// The bubble climbs when the anchor is below y 60 and drops otherwise, keeping it on
		// screen.
		int step = anchorY > 60 ? -14 : 14;
		int y = anchorY;
		int x = anchorX;
		for (int s = 2; s > -1; s--) {
			x += ((screenWidth >> 1) - x >> 1);
			y += step;
			Draw.drawSprite(graphics, (byte) (15 + s), 0, x - (GameTables.spriteSizes[15 + s][2] >> 1),
					y - (GameTables.spriteSizes[15 + s][3] >> 1));
		}
		int left = (screenWidth >> 1) - (7 * GameTables.spriteSizes[18][2] >> 1);
		int top = y + (step - (GameTables.spriteSizes[3][3] >> 1));
		tooltipX = left;
		tooltipY = top + (GameTables.spriteSizes[3][3] - Draw.lineHeight >> 1);
		tooltipWidth = 7 * GameTables.spriteSizes[18][2];
		// Keeps the scroll start inside the newly computed box so text never starts beyond its
		// right edge.
		if (tooltipScrollX > tooltipX + tooltipWidth) {
			tooltipScrollX = tooltipX + tooltipWidth;
		}
		Draw.drawSprite(graphics, (byte) 3, 0, left - (GameTables.spriteSizes[3][2] >> 1), top);
		Draw.drawSprite(graphics, (byte) 3, 0,
				left + 7 * GameTables.spriteSizes[18][2] - (GameTables.spriteSizes[3][2] >> 1), top);
		for (int n = 0; n < 7; n++) {
			Draw.drawSprite(graphics, (byte) 18, 0, left, top);
			left += GameTables.spriteSizes[18][2];
		}
	}

	/**
	 * Blinks a soft-key button in the bottom-right while an unread hub hint exists, the shop is
	 * closed and the cursor is at rest.
	 */
	private static void drawHintBadge(Graphics graphics) {
		if (integrityCode11 != IntegrityCheck.checksums[11]) {
			return;
		}
		if (hintUnread) {
			if (!shopOpen) {
				if (cursorX == targetX && cursorY == targetY) {
					if (blinkFrame > 12) {
						DialogManager.drawSoftKeyButton(graphics,
								Game.canvasWidth - GameTables.spriteSizes[38][2] - 2,
								screenHeight - GameTables.spriteSizes[9][3] + DialogManager.headerOffset, 2, 5);
					}
				}
			}
		}
	}

	/**
	 * Sets screenPhase 25 so the startup path repaints the menu background behind the dialog;
	 * variant 21 sends its closing back to the main menu.
	 */
	private static void showIntro() {
		if (integrityCode12 != IntegrityCheck.checksums[12]) {
			return;
		}
		screenPhase = 25;
		showDialog((byte) 21, null, (short) 1, null, new short[] { 126 }, (short) 210);
	}

	/**
	 * Lays out and paints the shop panel into the offscreen image and records the grid geometry
	 * that navigate and showCellTooltip use. Padding grows in steps with screen size; for example
	 * a 176x208 screen gives gridPadY 2 (208 < 221) and gridPadX 2 (176 < 180). Items are placed
	 * row-major, six per row, and each cell's code is stored in shopItems for key handling.
	 */
	private static void drawShop(Graphics graphics) {
		if (integrityCode12 != IntegrityCheck.checksums[12]) {
			return;
		}
		int rowBase = Draw.lineHeight + 2;
		gridPadY = screenHeight < 111 ? 0 : (screenHeight < 161 ? 1 : (screenHeight < 221 ? 2 : 3));
		gridPadX = screenWidth < 121 ? -1 : (screenWidth < 133 ? 0 : (screenWidth < 180 ? 2 : 3));
		int gridW = 6 * (GameTables.spriteSizes[26][2] + gridPadX) + 6 + 2 + gridPadX;
		int gridH = rowBase + (gridPadY << 1) + 6 + 2 + gridPadY
				+ GameTables.spriteSizes[26][3] * itemTable.length / 6;
		// The extra button row is shown only if the area between the top bar and the HUD is taller
		// than the grid.
		boolean showExtra = screenHeight - GameTables.spriteSizes[9][3] - GameTables.spriteSizes[28][3] > gridH;
		int panelH = gridH + (showExtra ? GameTables.spriteSizes[38][3] + gridPadY : 0);
		int panelX = (screenWidth >> 1) - (gridW >> 1);
		int panelY = (screenHeight + GameTables.spriteSizes[28][3] - GameTables.spriteSizes[24][3] >> 1)
				- (panelH >> 1);
		gridX = panelX + gridPadX + 3 + 1;
		gridY = panelY + gridPadY + 3 + 1 + rowBase;
		hintX = panelX + 3 + 2;
		hintY = panelY + 3 + 1;
		hintWidth = gridW - 8;
		int col = 0;
		int row = 0;
		DialogManager.drawPanel(graphics, panelX, panelY, gridW, panelH, 3, rowBase, true);
		// Resets every cell to 116 before filling, so no code from an earlier layout is left.
		for (int gridRow = 0; gridRow < shopRowCount; gridRow++) {
			for (int gridCol = 0; gridCol < 6; gridCol++) {
				shopItems[gridCol][gridRow] = 116;
			}
		}
		for (byte idx = 0; idx < itemTable.length; idx++) {
			byte cellType = (byte) Game.itemCode(idx);
			shopItems[col][row] = cellType;
			int cellX = gridX + col * (GameTables.spriteSizes[26][2] + gridPadX);
			int cellY = gridY + row * (GameTables.spriteSizes[26][3] + gridPadY);
			Draw.drawSprite(graphics, (byte) 26, 0, cellX, cellY);
			Draw.drawSprite(graphics, (byte) 8, (byte) itemTable[idx][2], cellX + 2, cellY + 2);
			// Sprite 39 marks items the selected unit already carries; otherwise sprite 41 greys
			// items it cannot buy, either too costly or disabled for this level in levelData
			// column 13 + item index.
			if (selectedUnit.slots[0] == cellType || selectedUnit.slots[1] == cellType
					|| selectedUnit.slots[2] == cellType) {
				Draw.drawSprite(graphics, (byte) 39, 0, cellX, cellY);
			} else if (itemTable[idx][0] > coins
					|| Game.levelData[currentLevel - 1][13 + itemIndex(cellType)] == 0) {
				Draw.drawSprite(graphics, (byte) 41, 0, cellX + 2, cellY + 2);
			}
			if (col >= 5) {
				row++;
				col = 0;
			} else {
				col++;
			}
		}
		if (showExtra) {
			int y = gridY + row * (GameTables.spriteSizes[26][3] + gridPadY);
			int x = panelX + gridW - 3 - 1 - GameTables.spriteSizes[38][2] - gridPadX;
			int midX = gridX + (x - gridX >> 1);
			DialogManager.drawSoftKeyButton(graphics, gridX, y, 1, 4);
			DialogManager.drawSoftKeyButton(graphics, x, y, 2, 5);
			Draw.drawSprite(graphics, (byte) 38, 0, midX, y);
			// Entry 43 is set to 7x9 only for this one draw and reset to the character cell size
			// right after, since the same entry is used for text.
			GameTables.spriteSizes[43][2] = 7;
			GameTables.spriteSizes[43][3] = 9;
			Draw.drawSprite(graphics, (byte) 43, Draw.lines((short) 241)[0],
					midX + (GameTables.spriteSizes[38][2] >> 1) - (GameTables.spriteSizes[43][2] >> 1),
					y + (GameTables.spriteSizes[38][3] >> 1) - (GameTables.spriteSizes[43][3] >> 1));
			GameTables.spriteSizes[43][2] = (short) Draw.charWidth;
			GameTables.spriteSizes[43][3] = (short) Draw.lineHeight;
		}
		drawCoinCounter(Game.screenGraphics);
		// Recomputes the cursor target from the grid cell, since the grid origin may have moved
		// with this layout.
		targetX = gridX + cursorCol * (GameTables.spriteSizes[26][2] + gridPadX)
				+ (GameTables.spriteSizes[26][2] >> 1);
		targetY = gridY + cursorRow * (GameTables.spriteSizes[26][3] + gridPadY)
				+ (GameTables.spriteSizes[26][3] >> 1);
		showCellTooltip();
	}

	/**
	 * Shows a centred notice while a transition is queued and flags it as painted;
	 * processTransitions then does the blocking work on the next animation step, so the player
	 * sees the notice during the wait.
	 */
	private static void drawTransitionNotice(Graphics graphics) {
		if (integrityCode9 != IntegrityCheck.checksums[9]) {
			return;
		}
		if (transitionPhase == 0) {
			return;
		}
		short[] notice = Draw.lines((short) 130);
		int width = notice.length * Draw.charWidth;
		byte lineH = Draw.lineHeight;
		int x = (screenWidth >> 1) - (width >> 1);
		int y = (screenHeight >> 1) - (lineH >> 1);
		Draw.fillBar(graphics, x - 8, y - 4, width + 16, lineH + 8, true, 11665470);
		Draw.drawLines(graphics, notice, x, y);
		pendingTransition = true;
	}

	/**
	 * Loads one or two images by name (load failures are ignored), shows them for delay
	 * milliseconds by rendering a frame and sleeping on the loop thread, then drops them. Nothing
	 * is shown or waited for if neither image loads.
	 */
	private void showSplash(String topName, String bottomName, int bgColor, int delay, boolean center) {
		if (integrityCode11 != IntegrityCheck.checksums[11]) {
			return;
		}
		try {
			if (topName != null) {
				this.topImage = Draw.loadImage(topName);
			}
		} catch (IOException ex) {
		}
		try {
			if (bottomName != null) {
				this.bottomImage = Draw.loadImage(bottomName);
			}
		} catch (IOException ex) {
		}
		if (this.topImage != null || this.bottomImage != null) {
			this.centerImage = center;
			this.backgroundColor = bgColor;
			renderFrame();
			sleepMillis(delay);
			this.topImage = null;
			this.bottomImage = null;
			System.gc();
		}
	}

	/**
	 * Builds the hub picture in the offscreen Game.screenGraphics and copies it to the screen at
	 * the end. A full redraw paints the background, the labels of units present in the level and
	 * not jailed, the owned-unit markers, the top bar, coins and retries. It also derives the
	 * positions of corner buttons 8 and 1 from the corner sprites, so those two buttons follow the
	 * screen width.
	 */
	private static void drawHub(Graphics graphics) {
		if (integrityCode8 != IntegrityCheck.checksums[8]) {
			return;
		}
		if (fullRedraw) {
			Draw.drawSprite(Game.screenGraphics, (byte) 7, 0, hubX, hubY);
			// Unit i's availability is read from levelData column 6 + i (7..10), the same columns
			// navigate checks.
			for (int i = 1; i < 5; i++) {
				if (!inJail.contains(units[i])) {
					if (Game.levelData[currentLevel - 1][6 + i] == 1) {
						Draw.drawSprite(Game.screenGraphics, (byte) (34 + i - 1), 0,
								GameTables.labelPositions[i][0], GameTables.labelPositions[i][1]);
					}
				}
				if (Game.ownedUnits.contains(units[i])) {
					Draw.drawSprite(Game.screenGraphics, (byte) 39, 0,
							GameTables.buttonPositions[2 + i][0] - (GameTables.spriteSizes[39][2] >> 1),
							GameTables.buttonPositions[2 + i][1]);
				}
			}
			Draw.drawSprite(Game.screenGraphics, (byte) 29, 0, 0, 0);
			GameTables.buttonPositions[8][0] = GameTables.spriteSizes[29][2] >> 1;
			GameTables.buttonPositions[8][1] = GameTables.spriteSizes[29][3] >> 1;
			for (int x = 0 + GameTables.spriteSizes[29][2]; x < screenWidth
					- GameTables.spriteSizes[30][2]; x += GameTables.spriteSizes[28][2]) {
				Draw.drawSprite(Game.screenGraphics, (byte) 28, 0, x, 0);
			}
			Draw.drawSprite(Game.screenGraphics, (byte) 30, 0, screenWidth - GameTables.spriteSizes[30][2], 0);
			GameTables.buttonPositions[1][0] = screenWidth - (GameTables.spriteSizes[30][2] >> 1);
			GameTables.buttonPositions[1][1] = GameTables.spriteSizes[30][3] >> 1;
			drawCoinCounter(Game.screenGraphics);
			drawAttemptsLeft(Game.screenGraphics);
			overlayDirty = true;
		}
		fullRedraw = false;
		if (redrawRequested) {
			drawShop(Game.screenGraphics);
		}
		redrawRequested = false;
		// The unit panel is shown only for nodes 2..6, the ones tied to a unit; on other nodes
		// overlayDirty stays set.
		if (overlayDirty) {
			if (currentNode == 3 || currentNode == 4 || currentNode == 5 || currentNode == 6
					|| currentNode == 2) {
				Game.panelUnit = selectedUnit;
				Game.drawUnitPanel(Game.screenGraphics, true);
				overlayDirty = false;
			}
		}
		graphics.drawImage(Game.screenImage, 0, 0, 0);
	}

	/**
	 * Draws the coin bar between the top-bar corners: a left end cap, and when there is room a
	 * right cap with sprite-32 tiles repeated leftward from it. The digits are right-aligned
	 * against the right cap's edge, or against the left cap when the bar collapses to it.
	 */
	private static void drawCoinCounter(Graphics graphics) {
		if (integrityCode10 != IntegrityCheck.checksums[10]) {
			return;
		}
		short[] digits = Draw.encode(String.valueOf(coins));
		int textWidth = digits.length * Draw.charWidth;
		int left = GameTables.spriteSizes[29][2] + 2;
		int right = screenWidth - GameTables.spriteSizes[30][2] - 2 - GameTables.spriteSizes[31][2];
		int top = GameTables.spriteSizes[28][3] - GameTables.spriteSizes[32][3] - 1 >> 1;
		int rightEdge = left + GameTables.spriteSizes[31][2] - 1;
		int textY = top + (GameTables.spriteSizes[32][3] - Draw.lineHeight >> 1);
		Draw.drawSprite(Game.screenGraphics, (byte) 31, 0, left, top);
		if (left + 1 < right) {
			boolean showSeparator = right - left > GameTables.spriteSizes[31][2];
			Draw.drawSprite(Game.screenGraphics, (byte) 31, 0, right, top);
			Draw.drawSprite(Game.screenGraphics, (byte) 32, 0, right, top);
			rightEdge = right + GameTables.spriteSizes[31][2] - 1;
			for (int x = right - GameTables.spriteSizes[32][2]; x > GameTables.spriteSizes[29][2]
					+ 2; x -= GameTables.spriteSizes[32][2]) {
				Draw.drawSprite(Game.screenGraphics, (byte) 32, 0, x, top);
			}
			// The extra sprite-33 icon is drawn only when the gap between the caps is wider than
			// one cap.
			if (showSeparator) {
				Draw.drawSprite(Game.screenGraphics, (byte) 33, 0, GameTables.spriteSizes[29][2] + 4, textY);
			}
		}
		Draw.drawLines(graphics, digits, rightEdge - textWidth, textY + 1);
	}

	/**
	 * Paints the splash loaded by showSplash, using the standard Graphics anchors (20 top-left, 24
	 * top-right, 3 centred). With a top image the background colour is filled and the image is
	 * centred or put at the top; the second image goes to the top-right corner. Without one the
	 * screen is grey and the second image is centred.
	 */
	private void drawSplash(Graphics graphics) {
		if (integrityCode11 != IntegrityCheck.checksums[11]) {
			return;
		}
		if (this.topImage != null) {
			graphics.setColor(this.backgroundColor);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (this.centerImage) {
				graphics.drawImage(this.topImage, screenWidth - this.topImage.getWidth() >> 1,
						screenHeight - this.topImage.getHeight() >> 1, 0);
			} else {
				graphics.drawImage(this.topImage, screenWidth - this.topImage.getWidth() >> 1, 0, 20);
			}
			if (this.bottomImage != null) {
				graphics.drawImage(this.bottomImage, screenWidth, 0, 24);
			}
		} else {
			graphics.setColor(192, 192, 192);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (this.bottomImage != null) {
				graphics.drawImage(this.bottomImage, screenWidth >> 1, screenHeight >> 1, 3);
			}
		}
	}

	/**
	 * Draws the high-score table in two layers. When listDirty, the static parts (background,
	 * title, every name except the one being edited, scores right-aligned in a 16-character box
	 * after a "$") go into the offscreen image once. Each frame copies that image and draws the
	 * edited name over it, with a blinking marker under the letter at listSelection.
	 */
	private static void drawHighscores(Graphics graphics) {
		if (integrityCode9 != IntegrityCheck.checksums[9]) {
			return;
		}
		rendering = true;
		int width = 16 * Draw.charWidth;
		int boxX = (screenWidth >> 1) - (width >> 1);
		if (listDirty) {
			short[][] names = (short[][]) highscores.elementAt(0);
			int[] scores = (int[]) highscores.elementAt(1);
			// The screen is cleared to black first only when the hub background does not cover it
			// from the top bar down.
			if (hubX > 0 || hubY > GameTables.spriteSizes[28][3]) {
				Game.screenGraphics.setColor(0);
				Game.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
				Game.screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			Draw.drawSprite(Game.screenGraphics, (byte) 7, 0, hubX, hubY);
			DialogManager.drawBackground(Game.screenGraphics);
			Draw.drawLines(Game.screenGraphics, Draw.lines((short) 203),
					(screenWidth >> 1) - (Draw.lines((short) 203).length * Draw.charWidth >> 1), titleY);
			int rowY = listTop;
			for (int row = 0; row < 5; row++) {
				if (listRow != row) {
					Draw.drawLines(Game.screenGraphics, names[row], boxX, rowY);
				}
				int scoreX = boxX + width - String.valueOf(scores[row]).length() * Draw.charWidth;
				Draw.drawText(Game.screenGraphics, "$", scoreX - Draw.charWidth, rowY);
				Draw.drawText(Game.screenGraphics, String.valueOf(scores[row]), scoreX, rowY);
				rowY += Draw.lineHeight + 3;
			}
			DialogManager.softKeyLabels = new short[] { 126 };
			DialogManager.drawSoftKeys(Game.screenGraphics);
			listDirty = false;
		}
		graphics.drawImage(Game.screenImage, 0, 0, 0);
		int rowY = listTop;
		if (listRow >= 0) {
			for (int row = 0; row < 5; row++) {
				if (listRow == row) {
					Draw.drawLines(graphics, ((short[][]) highscores.elementAt(0))[row], boxX, rowY);
					for (int col = 0; col < 5; col++) {
						if (col == listSelection) {
							if (blinkFrame > 12) {
								Draw.drawLines(graphics, Draw.lines((short) 256), boxX + col * Draw.charWidth,
										rowY + 2);
							}
						}
					}
					break;
				}
				rowY += Draw.lineHeight + 3;
			}
		}
		rendering = false;
	}

	/**
	 * Converts an item code to its itemTable row by subtracting 104; codes 104..115 give rows
	 * 0..11.
	 */
	public static byte itemIndex(byte b) {
		if (integrityCode11 != IntegrityCheck.checksums[11]) {
			return 0;
		}
		return (byte) (b - 104);
	}

	/**
	 * Called by the platform when the canvas leaves the screen; suspends the loop and sound.
	 */
	public final void hideNotify() {
		if (integrityCode9 != IntegrityCheck.checksums[9]) {
			return;
		}
		suspendGame();
	}

	/**
	 * Installs new tooltip text and box; the scroll position starts at the right edge, so text
	 * slides in from the right.
	 */
	private static void setTooltip(short[] lines, int x, int y, int width, int delay) {
		if (integrityCode12 != IntegrityCheck.checksums[12]) {
			return;
		}
		tooltipText = lines;
		tooltipX = x;
		tooltipY = y;
		tooltipWidth = width;
		tooltipTimer = (byte) delay;
		tooltipScrollX = tooltipX + tooltipWidth;
	}

	/**
	 * Paints the startup steps. Step 0 clears the screen and reads the canvas size into both this
	 * class and Game. Odd steps 7..23 draw a progress bar of ((step - 6) >> 1) ninths of the
	 * width, from 0 at step 7 to 8/9 at step 23. Step 25 paints the menu background that dialogs
	 * are drawn over.
	 */
	public final void drawStartup(Graphics graphics) {
		if (integrityCode10 != IntegrityCheck.checksums[10]) {
			return;
		}
		switch (screenPhase) {
		case 0:
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 500, 500);
			screenWidth = Game.canvasWidth = getWidth();
			screenHeight = Game.canvasHeight = getHeight();
			screenPhase++;
			break;
		case 7:
		case 9:
		case 11:
		case 13:
		case 15:
		case 17:
		case 19:
		case 21:
		case 23:
			graphics.setColor(16777215);
			Draw.fillBar(graphics, 0, screenHeight - 4, (screenPhase - 6 >> 1) * screenWidth / 9, 4, true,
					11665470);
			screenPhase++;
			break;
		case 2:
			drawSplash(graphics);
			break;
		case 25:
			graphics.setColor(0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			Draw.drawSprite(graphics, (byte) 7, 0, hubX, hubY);
			DialogManager.drawBackground(graphics);
			screenPhase++;
			break;
		}
	}

	/**
	 * Maps a key to an action after clearing pendingKey.
	 */
	public final int translateKey(int keyCode) {
		if (integrityCode9 != IntegrityCheck.checksums[9]) {
			return 0;
		}
		pendingKey = 999999;
		return mapKeyToAction(keyCode);
	}

	/**
	 * Records the key and dispatches it by state; all input is dropped while a transition's
	 * blocking step runs.
	 */
	public final void keyPressed(int keyCode) {
		if (integrityCode10 != IntegrityCheck.checksums[10]) {
			return;
		}
		if (busy) {
			return;
		}
		pressedKey = keyCode;
		switch (state) {
		case 0:
			advanceIntro();
			break;
		case 3:
			handleActionKey();
			break;
		case 4:
			handleHighscoreKey();
		default:
			break;
		case 1:
			Game.handleMissionKey();
			if (Game.phase == 0) {
				Game.closePlan();
			}
			break;
		case 2:
			DialogManager.processKey();
			break;
		}
	}

	/**
	 * A key press moves only steps 2 and 5 forward by one; in other steps the key is consumed
	 * without effect.
	 */
	private static void advanceIntro() {
		if (integrityCode11 != IntegrityCheck.checksums[11]) {
			return;
		}
		if (pressedKey == 999999) {
			return;
		}
		pressedKey = 999999;
		switch (screenPhase) {
		case 2:
		case 5:
			screenPhase++;
		default:
			break;
		}
	}

	/**
	 * Handles one hub key press. Directions move the hub cursor or the shop cursor. Fire (action
	 * 10) buys or sells in the shop, or acts on the current hub node. The left soft key closes the
	 * shop or opens the back menu. The right soft key shows item details in the shop, or toggles
	 * the hub tooltip. The key is cleared at the end so it is handled once.
	 */
	private static void handleActionKey() {
		if (integrityCode12 != IntegrityCheck.checksums[12]) {
			return;
		}
		int action = activeScreen.mapKeyToAction(pressedKey);
		switch (action) {
		case 2:
			navigate((byte) 2);
			break;
		case 3:
			navigate((byte) 3);
			break;
		case 4:
			navigate((byte) 0);
			break;
		case 5:
			navigate((byte) 1);
			break;
		case 10:
			if (shopOpen) {
				// A second press on an item the unit carries sells it: the first slot holding it
				// becomes 116, its price is refunded and its capacity freed.
				byte shopItem = shopItems[cursorCol][cursorRow];
				if (selectedUnit.slots[0] == shopItem || selectedUnit.slots[1] == shopItem
						|| selectedUnit.slots[2] == shopItem) {
					for (int slot = 0; slot < 3; slot++) {
						if (selectedUnit.slots[slot] == shopItem) {
							selectedUnit.slots[slot] = 116;
							coins += itemTable[itemIndex(shopItem)][0];
							selectedUnit.used -= itemTable[itemIndex(shopItem)][1];
							break;
						}
					}
				} else {
					// Purchases are checked in order: coins, level availability, then free
					// capacity. Each failure shows a message and marks the shop for repaint.
					if (itemTable[itemIndex(shopItem)][0] > coins) {
						showDialog((byte) 0, null, (short) 181,
								new Object[] { new Integer(itemTable[itemIndex(shopItem)][0]),
										new Integer(coins) },
								new short[] { 126 }, (short) 136);
						pressedKey = 999999;
						redrawRequested = true;
						overlayDirty = true;
						return;
					}
					if (Game.levelData[currentLevel - 1][13 + itemIndex(shopItem)] == 0) {
						showDialog((byte) 0, null, (short) 182, null, new short[] { 126 }, (short) 136);
						pressedKey = 999999;
						redrawRequested = true;
						overlayDirty = true;
						return;
					}
					// Free capacity is the unit type's limit minus capacity already used. For
					// example, a limit of 5 with 3 used leaves 2, so an item costing 3 gets
					// message 187; with 0 left message 188 is used instead.
					int available = Game.unitCosts[selectedTypeId][0] - selectedUnit.used;
					if (itemTable[itemIndex(shopItem)][1] > available) {
						showDialog(
								(byte) 0, null, available == 0 ? (short) 188 : (short) 187, new Object[] {
										new Integer(itemTable[itemIndex(shopItem)][1]),
										new Short((short) (41 + selectedTypeId)), new Integer(available) },
								new short[] { 126 }, (short) 136);
						pressedKey = 999999;
						redrawRequested = true;
						overlayDirty = true;
						return;
					}
					// The item goes into the first empty (116) slot; with all three slots filled
					// nothing is bought or charged.
					for (int slot = 0; slot < 3; slot++) {
						if (selectedUnit.slots[slot] == 116) {
							selectedUnit.slots[slot] = shopItem;
							coins -= itemTable[itemIndex(shopItem)][0];
							selectedUnit.used += itemTable[itemIndex(shopItem)][1];
							break;
						}
					}
				}
				redrawRequested = true;
				overlayDirty = true;
				break;
			}
			switch (currentNode) {
			// The menu lists only the entries that apply now: jail visits when someone is jailed,
			// the briefing always, the alarm fine when one is owed, and the report on level 5 or
			// after level 6. The array is then trimmed to that count.
			case 0:
				short[] options = new short[4];
				int count = 0;
				if (!inJail.isEmpty()) {
					options[count++] = 220;
				}
				options[count++] = 217;
				if (Game.alarmFine > 0) {
					options[count++] = 218;
				}
				if (currentLevel > 6 || currentLevel == 5) {
					options[count++] = 219;
				}
				short[] trimmed = new short[count];
				System.arraycopy(options, 0, trimmed, 0, count);
				showSimpleMenu((byte) 6, null, trimmed, Draw.lines((short) 136), (byte) 2);
				break;
			case 1:
				activeScreen.refreshCommands();
				transitionPhase = 1;
				break;
			case 3:
			case 4:
			case 5:
			case 6:
				selectedTypeId = selectedUnit.typeId;
				short[] menuItems;
				if (Game.ownedUnits.contains(selectedUnit)) {
					menuItems = new short[] { 125, 122, 123 };
				} else {
					menuItems = new short[] { 124, 122 };
				}
				showSimpleMenu((byte) 2, new byte[] { 5, selectedTypeId }, menuItems,
						Draw.lines((short) (41 + selectedTypeId)), (byte) 2);
				break;
			// The unit on node 2 offers no menu before level 6, only a message.
			case 2:
				selectedTypeId = 0;
				if (currentLevel < 6) {
					showDialog((byte) 0, null, (short) 183, null, new short[] { 126 }, (short) 137);
					break;
				}
				showSimpleMenu((byte) 2, new byte[] { 5, selectedTypeId }, new short[] { 125, 122 }, Draw.lines((short) 41),
						(byte) 2);
				break;
			// Starting with no hired units on level 1 first shows a warning (variant 33); closing
			// it queues the mission start anyway.
			case 7:
				if (Game.ownedUnits.size() == 0 && currentLevel == 1) {
					showDialog((byte) 33, null, (short) 149, null, new short[] { 126 }, (short) 136);
					return;
				}
				transitionPhase = 2;
				activeScreen.refreshCommands();
				break;
			case 8:
				pressedKey = 999999;
				showBackMenu();
				return;
			default:
				break;
			}
			break;
		default:
			if (action == 12) {
				if (shopOpen) {
					closeShop();
				} else {
					showBackMenu();
				}
			} else if (action == 13) {
				// In the shop the right soft key opens details for the item under the cursor
				// instead of toggling the tooltip.
				if (shopOpen) {
					showItemDetails(itemIndex(shopItems[cursorCol][cursorRow]));
					pressedKey = 999999;
					return;
				}
				tooltipActive = !tooltipActive;
				if (!tooltipActive) {
					tooltipText = null;
				} else {
					refreshTooltip();
				}
			}
			if (action == 0) {
				if (shopOpen) {
					closeShop();
				}
			}
			break;
		}
		pressedKey = 999999;
	}

	public final void keyReleased(int keyCode) {
		if (integrityCode10 != IntegrityCheck.checksums[10]) {
			return;
		}
		pressedKey = 999999;
	}

	/**
	 * Returns the abstract action for a key: 12 and 13 for the soft keys, the digit, star and
	 * pound codes by fixed table, else the Canvas game action (up 2, down 3, left 4, right 5, fire
	 * 10), and 999999 when nothing matches. Soft keys are tested before getGameAction because that
	 * call may throw for keys outside the standard set; such an exception is ignored.
	 */
	public final int mapKeyToAction(int keyCode) {
		if (integrityCode13 != IntegrityCheck.checksums[13]) {
			return 0;
		}
		if (keyCode == BaseCanvas.leftSoftKeyA || keyCode == BaseCanvas.leftSoftKeyB) {
			return 12;
		}
		if (keyCode == BaseCanvas.rightSoftKeyA || keyCode == BaseCanvas.rightSoftKeyB) {
			return 13;
		}
		int gameAction = 0;
		int action = 999999;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception ex) {
		}
		// Key codes 42, 35 and 48..57 are the Canvas KEY_STAR, KEY_POUND and KEY_NUM0..9 values,
		// so keys 2, 4, 6, 8 and 5 match the directions and fire.
		if (keyCode == 42) {
			action = 0;
		} else if (keyCode == 35) {
			action = 1;
		} else if (keyCode == 48) {
			action = 11;
		} else if (keyCode == 49) {
			action = 6;
		} else if (keyCode == 50) {
			action = 2;
		} else if (keyCode == 51) {
			action = 7;
		} else if (keyCode == 52) {
			action = 4;
		} else if (keyCode == 53) {
			action = 10;
		} else if (keyCode == 54) {
			action = 5;
		} else if (keyCode == 55) {
			action = 8;
		} else if (keyCode == 56) {
			action = 3;
		} else if (keyCode == 57) {
			action = 9;
		} else if (gameAction == 1) {
			action = 2;
		} else if (gameAction == 2) {
			action = 4;
		} else if (gameAction == 8) {
			action = 10;
		} else if (gameAction == 5) {
			action = 5;
		} else if (gameAction == 6) {
			action = 3;
		}
		return action;
	}

	/**
	 * Edits or leaves the high-score table. Left soft key or star saves the list (when a name is
	 * being edited) and returns to the main menu. Up and down step the current letter's code, left
	 * and right move between the five letters. Also called by tickBlink to repeat a held key,
	 * which is why the repeat counter is reset here.
	 */
	private static void handleHighscoreKey() {
		if (integrityCode8 != IntegrityCheck.checksums[8]) {
			return;
		}
		cursorBlinkTicks = 1;
		int action = activeScreen.mapKeyToAction(pressedKey);
		if (action == 12 || action == 0) {
			if (listRow >= 0) {
				Draw.saveHighscores((short[][]) highscores.elementAt(0), (int[]) highscores.elementAt(1));
			}
			returnToMainMenu();
		}
		if (listRow < 0) {
			return;
		}
		switch (action) {
		case 2:
			((short[][]) highscores.elementAt(0))[listRow][listSelection]--;
			break;
		case 3:
			((short[][]) highscores.elementAt(0))[listRow][listSelection]++;
			break;
		case 4:
			listSelection--;
			break;
		case 5:
			listSelection++;
			break;
		default:
			break;
		}
		// The position is clamped before use, so the wrap below indexes a valid letter.
		listSelection = Math.max(0, Math.min(listSelection, 4));
		// Letter codes cycle through 0..52: stepping past 52 wraps to 0 and below 0 wraps to 52.
		if (((short[][]) highscores.elementAt(0))[listRow][listSelection] > 52) {
			((short[][]) highscores.elementAt(0))[listRow][listSelection] = 0;
		}
		if (((short[][]) highscores.elementAt(0))[listRow][listSelection] < 0) {
			((short[][]) highscores.elementAt(0))[listRow][listSelection] = 52;
		}
	}

	/**
	 * Runs the queued blocking step once, after drawTransitionNotice has painted. busy blocks key
	 * input while it runs and transitionPhase is cleared first, so the notice disappears
	 * afterwards.
	 */
	private static void processTransitions() {
		if (integrityCode12 != IntegrityCheck.checksums[12]) {
			return;
		}
		if (!pendingTransition) {
			return;
		}
		pendingTransition = false;
		busy = true;
		switch (transitionPhase) {
		case 1:
			transitionPhase = 0;
			System.gc();
			sleepMillis(10);
			sleepMillis(10);
			Game.openPlan();
			break;
		case 2:
			transitionPhase = 0;
			Game.startMission();
			break;
		case 3:
			transitionPhase = 0;
			activeScreen.enterHub();
			break;
		// Submits scores online, then shows the returned table in view-only mode (listRow -1).
		case 4:
			transitionPhase = 0;
			submitHighscores();
			listRow = -1;
			enterHighscores();
			break;
		}
		busy = false;
	}

	/**
	 * Moves to a level and queues the hub entry (transitionPhase 3). Past level 6 on difficulty
	 * -1, or past level 26, it only queues the matching end-of-game message. When the level
	 * actually changes it loads it, resets every unit, and on levels 1 and 7 also empties the
	 * hired and jailed lists. Level 1 also clears the tutorial flags from index 2 on. When called
	 * with the current level, as loadSavedGame does, only the tick count and hub entry are reset.
	 */
	public static void setLevel(byte level) {
		if (integrityCode9 != IntegrityCheck.checksums[9]) {
			return;
		}
		transitionPhase = 3;
		if (difficulty == -1) {
			if (level > 6) {
				pendingAction = 165;
				return;
			}
		}
		if (level > 26) {
			pendingAction = 164;
			return;
		}
		if (currentLevel != level) {
			currentLevel = level;
			Game.loadLevel(currentLevel);
			if (currentLevel == 1 || currentLevel == 7) {
				Game.ownedUnits.removeAllElements();
				inJail.removeAllElements();
			}
			for (int i = 0; i < units.length; i++) {
				units[i].resetState();
				units[i].setActive(false);
				units[i].clear();
				units[i].used = 0;
			}
			// Level 1 queues the tutorial hint, which updateHub follows with the briefing (9);
			// other levels queue the briefing directly.
			if (currentLevel == 1) {
				pendingAction = 2;
				for (byte b = 2; b < unlockFlags.length; b++) {
					unlockFlags[b] = false;
				}
				Draw.saveFlags();
			} else {
				pendingAction = 9;
			}
		}
		Game.tickCount = 0;
	}

	/**
	 * Reads the sixteen flags from record 1 of the "option" store, where a stored byte 1 means
	 * true. On first launch it sets firstRun and adds three empty records so later saves have
	 * records to write to. Any store error is ignored, leaving the built-in defaults, and the
	 * store is closed in every case.
	 */
	private static void loadOptions() {
		if (integrityCode9 != IntegrityCheck.checksums[9]) {
			return;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("option", true);
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				for (byte idx = 0; idx < unlockFlags.length; idx++) {
					unlockFlags[idx] = record[idx] == 1;
				}
			}
			else {
				firstRun = true;
				store.addRecord(null, 0, 0);
				for (int slot = 0; slot <= 1; slot++) {
					store.addRecord(null, 0, 0);
				}
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * One-time setup run at startup step 22, after texts are loaded: reads the stored options into
	 * the sound settings, notes whether save slot 1 or 2 holds a game, creates the sound player
	 * and the five units, and sets the first hub tooltip, which needs the loaded texts.
	 */
	private void initGame() {
		if (integrityCode9 != IntegrityCheck.checksums[9]) {
			return;
		}
		currentNode = 0;
		loadOptions();
		MessageBar.soundOn = unlockFlags[0];
		MessageBar.musicOn = unlockFlags[1];
		for (byte option = 1; option <= 2; option++) {
			hasSavedGame = hasSavedGame || Draw.hasSave(option);
		}
		if (commandsEnabled) {
			setCommandListener(this);
		}
		initSound();
		DialogManager.gameScreen = this;
		Game.screen = this;
		for (byte i = 0; i < 5; i++) {
			units[i] = new Stats(i);
		}
		refreshTooltip();
	}

	/**
	 * Lists each outstanding bill from index 1 on, using text 228 + index and the amount as its
	 * argument. Returns false when nothing is owed, so callers can fall back to the previous
	 * screen.
	 */
	private static boolean showBillsMenu() {
		if (integrityCode12 != IntegrityCheck.checksums[12]) {
			return false;
		}
		int count = 0;
		for (int i = 1; i < Game.bills.length; i++) {
			if (Game.bills[i] > 0) {
				count++;
			}
		}
		short[] ids = new short[count];
		Object[][] params = new Object[count][1];
		int n = 0;
		for (int i = 1; i < Game.bills.length; i++) {
			if (Game.bills[i] > 0) {
				params[n][0] = new Integer(Game.bills[i]);
				ids[n++] = (short) (228 + i);
			}
		}
		if (n > 0) {
			showMenu((byte) 20, null, ids, params, Draw.lines((short) 143), (byte) 2);
			return true;
		}
		return false;
	}

	/**
	 * Shows what a shop item gives. Items with codes 113 and 114 get a one-line message built from
	 * bonus row 0. Other items get a list headed by text 81 with one line per positive bonus row,
	 * skipping row 11; each line names the stat (text 51 + row), its value and an icon. The
	 * counting loop and the filling loop use the same tests so the arrays come out exactly full.
	 */
	private static void showItemDetails(byte itemColumn) {
		if (integrityCode11 != IntegrityCheck.checksums[11]) {
			return;
		}
		int count = 0;
		if (Game.itemCode(itemColumn) == 113 || Game.itemCode(itemColumn) == 114) {
			count = 0;
		} else {
			for (int i = 0; i < Stats.itemBonus.length; i++) {
				if (Stats.itemBonus[i][itemColumn] > 0) {
					if (i != 11) {
						count++;
					}
				}
			}
		}
		if (Game.itemCode(itemColumn) != 113) {
			if (Game.itemCode(itemColumn) != 114) {
				short[] ids = new short[count + 1];
				Object[][] params = new Object[count + 1][2];
				byte[][] bytes = new byte[count + 1][2];
				ids[0] = 81;
				params[0][0] = null;
				params[0][1] = null;
				bytes[0] = null;
				int n = 1;
				for (int i = 0; i < Stats.itemBonus.length; i++) {
					if (Stats.itemBonus[i][itemColumn] > 0) {
						if (i != 11) {
							ids[n] = 82;
							params[n][0] = new Short((short) (51 + i));
							params[n][1] = new Integer(Stats.itemBonus[i][itemColumn]);
							bytes[n][0] = 4;
							bytes[n][1] = GameTables.tileInfo[i][4];
							n++;
						}
					}
				}
				showLayeredDialog((byte) 0, new byte[] { 8, itemColumn }, ids, params, bytes, null,
						Game.itemCode(itemColumn), (byte) 1);
				return;
			}
		}
		showDialog((byte) 0, new byte[] { 8, itemColumn },
				Game.itemCode(itemColumn) == 113 ? (short) 83 : (short) 84,
				new Object[] { new Integer(Stats.itemBonus[0][itemColumn]) }, new short[] { 126 },
				Game.itemCode(itemColumn));
	}

	/**
	 * Lists jailed units with their bail of stats[0] * 1000 coins and a sprite-42 icon. Returns
	 * false when the jail is empty. The choice comes back as the row index, which handleHubChoice
	 * parses for variant 29.
	 */
	private static boolean showJailMenu() {
		if (integrityCode11 != IntegrityCheck.checksums[11]) {
			return false;
		}
		if (inJail.isEmpty()) {
			return false;
		}
		short[] ids = new short[inJail.size()];
		Object[][] params = new Object[inJail.size()][1];
		byte[][] bytes = new byte[inJail.size()][2];
		for (int i = 0; i < inJail.size(); i++) {
			Stats unit = (Stats) inJail.elementAt(i);
			ids[i] = (short) (47 + unit.typeId - 1);
			params[i][0] = new Integer(unit.stats[0] * 1000);
			bytes[i][0] = 42;
			bytes[i][1] = unit.typeId;
		}
		showDialogFull((byte) 29, false, null, ids, params, bytes, null, (short) 46, (byte) 2);
		return true;
	}

	/**
	 * Paints the hub frame: background from drawHub, the cursor sprite, a blinking marker beside
	 * it while a hint is unread, and the speech bubble only when the cursor is at rest on its
	 * target.
	 */
	private static void drawHubScreen(Graphics graphics) {
		if (integrityCode12 != IntegrityCheck.checksums[12]) {
			return;
		}
		rendering = true;
		if (fullRedraw) {
			if (hubX > 0 || hubY > GameTables.spriteSizes[28][3]) {
				Game.screenGraphics.setColor(0);
				Game.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
				Game.screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
			}
		}
		drawHub(graphics);
		Draw.drawSprite(graphics, (byte) 40, 0, cursorX, cursorY);
		if (hintUnread) {
			if (blinkFrame > 12) {
				Draw.drawSprite(graphics, (byte) 39, 2, cursorX + GameTables.spriteSizes[40][2], cursorY);
			}
		}
		showTooltipAt(graphics, cursorX, cursorY, true);
		rendering = false;
	}

	/**
	 * Starts over: deletes the save, resets retries and coins for the chosen difficulty, enters
	 * level 1 or 7, and writes a fresh snapshot. currentLevel is set to -1 first so setLevel
	 * reloads even if that level was already loaded.
	 */
	private static void startNewGame() {
		if (integrityCode8 != IntegrityCheck.checksums[8]) {
			return;
		}
		Draw.deleteSave();
		currentLevel = -1;
		attemptsLeft = 3;
		coins = difficulty == -1 ? 50 : 4000;
		setLevel((byte) (difficulty == -1 ? 1 : 7));
		Draw.snapshotGame();
		Draw.writeSnapshot();
	}

	/**
	 * Draws the current state, then the tooltip and transition notice on top in every state.
	 * Nothing is drawn while suspended or while images are being swapped.
	 */
	public final void paint(Graphics graphics) {
		if (integrityCode9 != IntegrityCheck.checksums[9]) {
			return;
		}
		if (graphics == null) {
			return;
		}
		if (state == -1) {
			return;
		}
		if (loadingScreen) {
			return;
		}
		switch (state) {
		case 1:
			Game.drawGame(graphics);
			drawHintBadge(graphics);
			break;
		case 3:
			drawHubScreen(graphics);
			drawHintBadge(graphics);
			break;
		case 4:
			drawHighscores(graphics);
			break;
		case 2:
			DialogManager.paint(Game.screenGraphics, graphics);
			break;
		case 0:
			drawStartup(graphics);
			break;
		}
		drawTooltip(graphics);
		drawTransitionNotice(graphics);
	}

	/**
	 * Freezes the game when the canvas is hidden: mutes a running mission's sound (keeping a
	 * backup), remembers the state for startLoop, stops the loop thread and the sound. state -1
	 * makes paint and repeat calls do nothing.
	 */
	public static void suspendGame() {
		if (integrityCode11 != IntegrityCheck.checksums[11]) {
			return;
		}
		if (state == -1) {
			return;
		}
		if (state == 1) {
			if (Game.phase == 1) {
				Game.missionSoundBackup = Game.missionSound;
				Game.missionSound = -1;
				pressedKey = 999999;
			}
		}
		savedState = state;
		loopRunning = false;
		state = -1;
		rendering = false;
		if (soundPlayer != null) {
			soundPlayer.stop();
		}
		System.gc();
	}

	/**
	 * Adds the time since startTime to a 500 ms cycle and maps it to step min(12 * elapsed / 500,
	 * 11); for example 260 ms gives 6. Per-step work runs only when the step changes, so the game
	 * advances at most twelve times per cycle whatever the loop rate. When elapsed passes 500 it
	 * restarts at 0 instead of carrying the excess.
	 */
	private void updateAnimation(long startTime) {
		if (integrityCode11 != IntegrityCheck.checksums[11]) {
			return;
		}
		animElapsed += System.currentTimeMillis() - startTime;
		if (animElapsed > 500) {
			animElapsed = 0;
		}
		animFrame = (byte) Math.min(12 * animElapsed / 500, 11);
		if (lastAnimStep != animFrame) {
			lastAnimStep = animFrame;
			// Every 12 steps the key-repeat counter rises, wrapping from 12 back to 1.
			if (++animTicks >= 12) {
				animTicks = 0;
				if (cursorBlinkTicks++ >= 12) {
					cursorBlinkTicks = 1;
				}
			}
			if (blinkFrame++ >= 24) {
				blinkFrame = 1;
			}
			switch (state) {
			case 1:
				Game.stepMission();
				Game.tickGame();
				break;
			case 3:
				updateHub();
				break;
			case 0:
				updateStartup();
				break;
			case 4:
				tickBlink();
			default:
				break;
			}
			// Tooltip scrolling and queued transitions run after the state update on every step
			// change.
			updateTooltipScroll();
			processTransitions();
		}
	}

	/**
	 * Runs one loading step per call for the even startup steps. Step 1 shows four splash screens
	 * in turn, blocking about two seconds each, then jumps to 6. Steps 6, 8 and 10 load image sets
	 * 0, 1 and 2. Step 18 creates the offscreen buffer and levels, 20 the texts, 22 initGame, and
	 * 26 leaves startup.
	 */
	private void updateStartup() {
		if (integrityCode8 != IntegrityCheck.checksums[8]) {
			return;
		}
		switch (screenPhase) {
		case 1:
			screenPhase++;
			showSplash("prov", null, 16777215, 2000, true);
			showSplash("prov2", null, 16777215, 2000, true);
			showSplash("logo1", null, 16777215, 2000, true);
			showSplash("logo2", "title", 16777215, 2000, false);
			screenPhase = 6;
			cursorBlinkTicks = 1;
			break;
		case 6:
		case 8:
			Draw.loadSet(screenPhase - 6 >> 1);
			screenPhase++;
			break;
		case 12:
		case 14:
		case 16:
			screenPhase++;
			break;
		case 10:
			Draw.loadSet(screenPhase - 6 >> 1);
			// On screens wider than 176 the hub background width is taken from the loaded image.
			if (Draw.images[2] != null && screenWidth > 176) {
				GameTables.spriteSizes[7][2] = (short) Draw.images[2].getWidth();
			}
			Game.hudTop = screenHeight - GameTables.spriteSizes[9][3];
			// Centres the hub below the top bar, moved 10 px down on screens under 120 px tall.
			hubX = screenWidth - GameTables.spriteSizes[7][2] >> 1;
			hubY = GameTables.spriteSizes[28][3] + (screenHeight - GameTables.spriteSizes[28][3]
					- GameTables.spriteSizes[7][3] >> 1);
			if (screenHeight < 120) {
				hubY += 10;
			}
			// Shifts the stored positions by the hub origin with +=, which is correct only because
			// this step runs once per launch.
			for (int i = 0; i < GameTables.buttonPositions.length; i++) {
				GameTables.buttonPositions[i][0] += hubX;
				GameTables.buttonPositions[i][1] += hubY;
			}
			for (int i = 0; i < GameTables.labelPositions.length; i++) {
				GameTables.labelPositions[i][0] += hubX;
				GameTables.labelPositions[i][1] += hubY;
			}
			currentNode = 0;
			targetX = GameTables.buttonPositions[currentNode][0];
			targetY = GameTables.buttonPositions[currentNode][1];
			screenPhase++;
			break;
		case 18:
			Game.screenImage = Image.createImage(Game.canvasWidth, Game.canvasHeight);
			Game.screenGraphics = Game.screenImage.getGraphics();
			Game.loadLevels();
			screenPhase++;
			break;
		case 20:
			Draw.loadTexts();
			screenPhase++;
			break;
		case 22:
			activeScreen.initGame();
			screenPhase++;
			break;
		case 24:
			screenPhase++;
			break;
		// Also reached after returnToMainMenu (step 25 then 26), which is how the main menu
		// reopens.
		case 26:
			finishLoading();
		default:
			break;
		}
	}

	/**
	 * Runs one hub step: a queued event is turned into its dialog and sound and the step ends
	 * there. Otherwise the cursor eases toward its target.
	 */
	private static void updateHub() {
		if (integrityCode10 != IntegrityCheck.checksums[10]) {
			return;
		}
		if (pendingAction != -1) {
			switch (pendingAction) {
			case 2:
				showTutorialHint((byte) 3, (byte) -1, (byte) 0, false);
				break;
			case 9:
				showBriefing();
				break;
			case 150:
				soundPlayer.playSound(5, 1);
				showDialog((byte) 11, null, pendingAction, pendingArgs, new short[] { 126 }, (short) 140);
				break;
			case 151:
				soundPlayer.playSound(4, 1);
				showDialog((byte) 11, null, pendingAction, pendingArgs, new short[] { 126 }, (short) 140);
				break;
			case 152:
				soundPlayer.playSound(4, 1);
				showDialog((byte) 31, null, (short) 152, pendingArgs, new short[] { 126 }, (short) 140);
				break;
			case 153:
				soundPlayer.playSound(5, 1);
				showDialog((byte) 38, null, (short) 153, null, new short[] { 126 }, (short) 141);
				break;
			case 164:
				soundPlayer.playSound(5, 1);
				showDialog((byte) 15, null, (short) 164, null, new short[] { 126 }, (short) 131);
				break;
			case 165:
				soundPlayer.playSound(5, 1);
				showDialog((byte) 40, null, (short) 165, null, new short[] { 126 }, (short) 132);
			default:
				break;
			}
			// An event of 2 becomes 9, so the briefing follows the tutorial hint, even when the
			// hint was already seen and did not show.
			if (pendingAction == 2) {
				pendingAction = 9;
			} else {
				pendingAction = -1;
			}
			return;
		}
		// Counts cycles since the shop cursor last moved, which releases the held shop tooltip.
		if (animFrame == 0) {
			hoverSteps++;
		}
		if (targetX != cursorX || targetY != cursorY) {
			// Moves half the remaining distance, or the final pixel when one away; e.g. 10 toward
			// 30 goes 20, 25, 27, 28, 29, 30. The arithmetic shift rounds negative halves down, so
			// leftward moves also keep progressing.
			cursorX += Math.abs(targetX - cursorX) == 1 ? targetX - cursorX : (targetX - cursorX >> 1);
			cursorY += Math.abs(targetY - cursorY) == 1 ? targetY - cursorY : (targetY - cursorY >> 1);
			// On arrival the hub is fully redrawn (unless the shop is open) and the unit panel
			// refreshed.
			if (targetX == cursorX && targetY == cursorY) {
				if (!shopOpen) {
					fullRedraw = true;
				}
				overlayDirty = true;
			}
		}
	}

	// Reads bytes up to a carriage return, skipping the following line feed; null for an empty line.
	private static String readLine(DataInputStream stream) throws Exception {
		if (integrityCode12 != IntegrityCheck.checksums[12]) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		byte readByte;
		while ((readByte = stream.readByte()) != 13) {
			buffer.append((char) readByte);
		}
		// A stream ending before a carriage return makes readByte throw EOFException, which ends
		// parsing through the caller's catch.
		stream.readByte();
		if (buffer.length() > 0) {
			return buffer.toString();
		}
		return null;
	}

	/**
	 * Writes the five built-in names (texts 251..255) with scores 50000 down to 10000.
	 */
	private static void saveDefaultHighscores() {
		if (integrityCode11 != IntegrityCheck.checksums[11]) {
			return;
		}
		Draw.saveHighscores(new short[][] { Draw.lines((short) 251), Draw.lines((short) 252),
				Draw.lines((short) 253), Draw.lines((short) 254), Draw.lines((short) 255) }, new int[] { 50000, 40000, 30000, 20000, 10000 });
	}

	/**
	 * Main loop: update, then render, then sleep for what is left of a 60 ms frame, at least 1 ms.
	 * For example a 45 ms render leaves a 15 ms sleep. The thread stops when loopRunning is
	 * cleared or when startLoop has replaced loopThread with a newer thread.
	 */
	public final void run() {
		if (integrityCode8 != IntegrityCheck.checksums[8]) {
			return;
		}
		long lastTime = System.currentTimeMillis();
		while (loopRunning && loopThread == Thread.currentThread()) {
			// Busy-waits without sleeping until the current draw finishes.
			if (rendering) {
				continue;
			}
			updateAnimation(lastTime);
			lastTime = System.currentTimeMillis();
			renderFrame();
			this.frameDelay = 60 - (System.currentTimeMillis() - lastTime);
			if (this.frameDelay < 0) {
				this.frameDelay = 1;
			}
			sleepMillis(this.frameDelay);
		}
	}

	/**
	 * Moves the cursor one step in direction 0 left, 1 right, 2 up or 3 down. In the shop the grid
	 * cell wraps on all sides and its tooltip is shown. In the hub the node comes from navTable,
	 * and a unit node whose unit is jailed or absent from the level is skipped by recursing from
	 * its fallback node. Leaving a hub node hides the tooltip and loads the new node's text.
	 */
	private static void navigate(byte direction) {
		if (integrityCode13 != IntegrityCheck.checksums[13]) {
			return;
		}
		if (shopOpen) {
			switch (direction) {
			case 0:
				cursorCol--;
				if (cursorCol < 0) {
					cursorCol = 5;
				}
				break;
			case 1:
				cursorCol++;
				if (cursorCol >= 6) {
					cursorCol = 0;
				}
				break;
			case 2:
				cursorRow--;
				if (cursorRow < 0) {
					cursorRow = shopRowCount - 1;
				}
				break;
			case 3:
				cursorRow++;
				if (cursorRow >= shopRowCount) {
					cursorRow = 0;
				}
			default:
				break;
			}
			targetX = gridX + cursorCol * (GameTables.spriteSizes[26][2] + gridPadX)
					+ (GameTables.spriteSizes[26][2] >> 1);
			targetY = gridY + cursorRow * (GameTables.spriteSizes[26][3] + gridPadY)
					+ (GameTables.spriteSizes[26][3] >> 1);
			showCellTooltip();
		} else {
			currentNode = navTable[currentNode][direction];
			targetX = GameTables.buttonPositions[currentNode][0];
			targetY = GameTables.buttonPositions[currentNode][1];
			switch (currentNode) {
			case 2:
				selectedUnit = units[0];
				break;
			case 3:
				if (!inJail.contains(units[1])) {
					if (Game.levelData[currentLevel - 1][7] != 0) {
						selectedUnit = units[1];
						break;
					}
				}
				currentNode = fallbackNavTable[0][direction];
				navigate(direction);
				return;
			case 4:
				if (!inJail.contains(units[2])) {
					if (Game.levelData[currentLevel - 1][8] != 0) {
						selectedUnit = units[2];
						break;
					}
				}
				currentNode = fallbackNavTable[1][direction];
				navigate(direction);
				return;
			case 5:
				if (!inJail.contains(units[3])) {
					if (Game.levelData[currentLevel - 1][9] != 0) {
						selectedUnit = units[3];
						break;
					}
				}
				currentNode = fallbackNavTable[2][direction];
				navigate(direction);
				return;
			case 6:
				if (!inJail.contains(units[4])) {
					if (Game.levelData[currentLevel - 1][10] != 0) {
						selectedUnit = units[4];
						break;
					}
				}
				currentNode = fallbackNavTable[3][direction];
				navigate(direction);
				return;
			}
		}
		if (!shopOpen) {
			tooltipActive = false;
			tooltipText = null;
			refreshTooltip();
		}
	}

	private static void refreshTooltip() {
		if (integrityCode11 != IntegrityCheck.checksums[11]) {
			return;
		}
		hintUnread = false;
		short[] tip = { 0 };
		if (!shopOpen) {
			panelLeft = 0;
			panelTop = screenHeight - Draw.lineHeight - 2;
			panelWidth = screenWidth;
			// Hub tooltip text comes from the text id stored in column 2 of the node's button
			// entry.
			tip = Draw.lines((short) GameTables.buttonPositions[currentNode][2]);
			// A node's hint counts as unread only on difficulty -1 while its flag is still false;
			// turning the tooltip on marks it read and saves the flags.
			hintUnread = !unlockFlags[7 + currentNode] && difficulty == -1;
			if (tooltipActive) {
				if (hintUnread) {
					unlockFlags[7 + currentNode] = true;
					Draw.saveFlags();
					hintUnread = false;
				}
			}
		}
		if (tip != null) {
			setTooltip(tip, panelLeft, panelTop, panelWidth, 1);
		}
	}

	/**
	 * Shows the item under the shop cursor as formatted text 263 with its code, price and capacity
	 * cost. Timer -2 and a start at the box's left edge hold the text still until hoverSteps
	 * releases it.
	 */
	private static void showCellTooltip() {
		if (integrityCode9 != IntegrityCheck.checksums[9]) {
			return;
		}
		if (shopItems[cursorCol][cursorRow] != 0) {
			short[] tip = Draw.formatLines((short) 263, new Object[] {
					new Short((short) shopItems[cursorCol][cursorRow]),
					String.valueOf(itemTable[itemIndex(shopItems[cursorCol][cursorRow])][0]),
					String.valueOf(itemTable[itemIndex(shopItems[cursorCol][cursorRow])][1]) });
			hoverSteps = 0;
			setTooltip(tip, hintX, hintY, hintWidth, -2);
			tooltipScrollX = hintX;
		}
	}

	/**
	 * Acts on the choice of a dialog opened from the hub, selected by DialogManager.variant. Menus
	 * return a Short text id; confirmations return the chosen soft key's label id as a string,
	 * where "126" is the first key. Returns true when another dialog or screen was opened, false
	 * to fall back to the hub. A null value is treated as cancelled.
	 */
	private static boolean handleHubChoice() {
		if (integrityCode12 != IntegrityCheck.checksums[12]) {
			return false;
		}
		pressedKey = 999999;
		fullRedraw = true;
		if (shopOpen) {
			redrawRequested = true;
		}
		if (DialogManager.currentValue == null) {
			return false;
		}
		Object value = DialogManager.currentValue;
		short id = 0;
		if (value instanceof Short) {
			id = ((Short) value).shortValue();
		}
		switch (DialogManager.variant) {
		case 6:
			switch (id) {
			// The report takes the fact count from facts[0], text 175 if any bill 1..6 is unpaid
			// (else 176), and one text 235 + i for each positive fact i.
			case 219: {
				int count = 0;
				boolean billsDue = false;
				for (int i = 1; i < 6; i++) {
					if (Game.facts[i] > 0) {
						count++;
					}
					if (Game.bills[i] > 0) {
						billsDue = true;
					}
				}
				if (Game.bills[6] > 0) {
					billsDue = true;
				}
				Object[] dialogArgs = new Object[2 + count];
				dialogArgs[0] = new Integer(Game.facts[0]);
				dialogArgs[1] = new Short(billsDue ? (short) 175 : (short) 176);
				int idx = 2;
				for (int i = 1; i < 6; i++) {
					if (Game.facts[i] > 0) {
						dialogArgs[idx] = new Short((short) (235 + i));
						idx++;
					}
				}
				showDialog((byte) 25, null, (short) 174, dialogArgs, new short[] { 126, 127 }, (short) 137);
				return true;
			}
			case 217:
				showBriefing();
				return true;
			case 218:
				if (Game.alarmFine > 0) {
					showDialog((byte) 28, null, (short) 177, new Object[] { new Integer(Game.alarmFine) },
							new short[] { 126, 127 }, (short) 189);
					return true;
				}
				break;
			case 220:
				return showJailMenu();
			}
			break;
		// After a result dialog, any arrests since the level started are listed as one sentence;
		// otherwise the continue menu opens.
		case 31:
		case 11:
			if (inJail.size() > inJailAtStart.size()) {
				Short commaText = new Short((short) 160);
				Short andText = new Short((short) 161);
				// Every jailed unit is named, with text 160 between names and 161 before the last.
				// Example with three units: [A, 160, B, 161, C]; with one unit the array holds
				// just that name.
				Object[] dialogArgs = new Object[(inJail.size() << 1) - 1];
				int idx = 0;
				for (int i = 0; i < dialogArgs.length; i += 2) {
					dialogArgs[i] = new Short((short) (((Stats) inJail.elementAt(idx++)).typeId + 41));
					if (i != dialogArgs.length - 1) {
						dialogArgs[i + 1] = commaText;
					}
					if (i == dialogArgs.length - 3) {
						dialogArgs[i + 1] = andText;
					}
				}
				soundPlayer.playSound(4, 1);
				showDialog((byte) 13, null, (short) 159, dialogArgs, new short[] { 126 }, (short) 136);
				return true;
			}
			showContinueMenu();
			return true;
		case 33:
			transitionPhase = 2;
			activeScreen.refreshCommands();
			return true;
		case 38:
			showContinueMenu();
			return true;
		case 13:
			showContinueMenu();
			return true;
		// Continue menu: 192 moves to the next level; 191 retries, on difficulty above 0 first
		// showing the attempts left and using one (closing that dialog, variant 35, loads the
		// save), otherwise loading at once.
		case 14:
			if (id == 192) {
				advanceLevel();
				return true;
			}
			if (id == 191) {
				if (difficulty > 0) {
					showDialog((byte) 35, null, (short) 158, new Object[] { new Integer(attemptsLeft) },
							new short[] { 126 }, (short) 191);
					attemptsLeft--;
				} else {
					loadSavedGame();
				}
				return true;
			}
			break;
		// Inverts showBillsMenu's id of 228 + index; bill 6 (id 234) uses text 180.
		case 20:
			selectedBill = id - 228;
			showDialog((byte) 26, null, id == 234 ? (short) 180 : (short) 179, new Object[] {
					new Short((short) (221 + selectedBill)), new Integer(Game.bills[selectedBill]) },
					new short[] { 126, 127 }, (short) 189);
			return true;
		case 35:
			loadSavedGame();
			break;
		// The fine is paid only on the "126" choice and only if coins cover it; otherwise a
		// shortage message shows.
		case 28:
			if (value.equals(String.valueOf(126))) {
				if (coins >= Game.alarmFine) {
					coins -= Game.alarmFine;
					Game.alarmFine = 0;
				} else {
					showDialog((byte) 0, null, (short) 181,
							new Object[] { new Integer(Game.alarmFine), new Integer(coins) },
							new short[] { 126 }, (short) 136);
					return true;
				}
			}
			break;
		// Back menu: 209 help, 190 options, 199 quit to the main menu after freeing level images.
		case 3:
			switch (id) {
			case 209:
				showDialog((byte) 0, null, (short) 8, null, new short[] { 126 }, (short) 135);
				return true;
			case 190:
				showOptionsMenu();
				break;
			case 199:
				Draw.freeLevelImages();
				returnToMainMenu();
				break;
			default:
				break;
			}
			return true;
		// After the last level the save is deleted and the table opens with listRow 0, which asks
		// enterHighscores to insert the coins.
		case 15:
			Draw.deleteSave();
			listRow = 0;
			enterHighscores();
			return true;
		case 19:
			if (id == 199) {
				returnToMainMenu();
			}
			return true;
		case 2: {
			Stats unit = units[selectedTypeId];
			switch (id) {
			// Hiring adds the unit and opens the shop at cell 0 with a fixed cursor target until
			// drawShop lays out the grid. The slot snapshot lets closeShop detect changes. The
			// tutorial hint's result is returned, so when it is not shown the state falls back to
			// the hub with the shop open.
			case 124:
				Game.ownedUnits.addElement(units[selectedTypeId]);
				units[selectedTypeId].resetState();
				shopOpen = true;
				tooltipActive = false;
				redrawRequested = true;
				cursorCol = 0;
				cursorRow = 0;
				targetX = 24;
				targetY = 44;
				System.arraycopy(unit.slots, 0, slotsBefore, 0, slotsBefore.length);
				return showTutorialHint((byte) 5, (byte) 5, unit.typeId, false);
			case 123:
				unit.recomputeSpeeds();
				unit.setActive(true);
				Game.ownedUnits.removeElement(unit);
				break;
			// Unit info: type 0 uses text 147 and the others 148, with the type's capacity limit
			// and second cost column.
			case 122:
				showDialog((byte) 0, new byte[] { 5, unit.typeId },
						unit.typeId == 0 ? (short) 147 : (short) 148, new Object[] {
								new Integer(Game.unitCosts[unit.typeId][0]), new Integer(Game.unitCosts[unit.typeId][1]),
								new Short((short) (unit.typeId + 99)) },
						new short[] { 126 }, (short) (41 + unit.typeId));
				return true;
			case 125:
				shopOpen = true;
				redrawRequested = true;
				tooltipActive = false;
				cursorCol = 0;
				cursorRow = 0;
				System.arraycopy(unit.slots, 0, slotsBefore, 0, slotsBefore.length);
				break;
			default:
				break;
			}
			break;
		}
		// Options from the hub: sound turned on restarts the looping track 0 at once, sound turned
		// off stops the player.
		case 4:
			applyOptionString();
			if (MessageBar.soundOn != unlockFlags[0]) {
				MessageBar.soundOn = unlockFlags[0];
				if (MessageBar.soundOn) {
					soundPlayer.playSound(0, -1);
				} else {
					soundPlayer.stop();
				}
			}
			MessageBar.musicOn = unlockFlags[1];
			break;
		case 26:
			if (value.equals(String.valueOf(126))) {
				if (coins >= Game.bills[selectedBill]) {
					coins -= Game.bills[selectedBill];
					Game.bills[selectedBill] = 0;
					// Bill index 6 (text 221 + 6 = 227) shows the level's own text from levelData
					// column 26 first; otherwise the bills menu reopens, returning false and
					// falling back to the hub when nothing remains.
					if (221 + selectedBill == 227) {
						showDialog((byte) 34, null, Game.levelData[currentLevel - 1][26], null,
								new short[] { 126, 127 }, (short) 189);
						return true;
					}
					return showBillsMenu();
				}
				showDialog((byte) 0, null, (short) 181,
						new Object[] { new Integer(Game.bills[selectedBill]), new Integer(coins) },
						new short[] { 126 }, (short) 136);
				return true;
			}
			break;
		case 25:
			if (value.equals(String.valueOf(126))) {
				return showBillsMenu();
			}
			break;
		case 32:
			listRow = 0;
			enterHighscores();
			return true;
		case 34:
			if (value.equals(String.valueOf(126))) {
				return showBillsMenu();
			}
			break;
		// Closing the tutorial hint restarts the hub music unless the briefing is queued next;
		// closing the briefing (41) restarts it.
		case 42:
			if (soundPlayer.loadedCount != 0) {
				if (pendingAction != 9) {
					soundPlayer.playSound(0, -1);
				}
			}
			break;
		// The jail list returns the row index as a string; the matching unit becomes selectedUnit
		// and its bail is asked for.
		case 29: {
			byte jailIndex = Byte.parseByte((String) value);
			for (int i = 0; i < inJail.size(); i++) {
				Stats unit = (Stats) inJail.elementAt(i);
				if (jailIndex == i) {
					selectedUnit = unit;
					showDialog((byte) 30, new byte[] { 5, unit.typeId }, (short) 178,
							new Object[] { new Integer(unit.stats[0] * 1000) }, new short[] { 126, 127 },
							(short) (41 + unit.typeId));
					return true;
				}
			}
			break;
		}
		// Bail releases the unit and resets its state and capacity only if coins cover stats[0] *
		// 1000.
		case 30:
			if (value.equals(String.valueOf(126))) {
				int cost = selectedUnit.stats[0] * 1000;
				if (coins >= cost) {
					inJail.removeElement(selectedUnit);
					selectedUnit.clear();
					selectedUnit.setActive(false);
					selectedUnit.used = 0;
					coins -= cost;
				} else {
					showDialog((byte) 0, null, (short) 181, new Object[] { new Integer(cost), new Integer(coins) },
							new short[] { 126 }, (short) 136);
					return true;
				}
			}
			break;
		case 41:
			if (soundPlayer.loadedCount != 0) {
				soundPlayer.playSound(0, -1);
			}
			break;
		// After the training-limit message the save is deleted and the main menu shown.
		case 40:
			Draw.deleteSave();
			returnToMainMenu();
			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * Reads the options dialog's value string and stores fields 1 and 2 into flags 0 (sound) and 1
	 * (music), true only for the exact text "true", then saves the flags.
	 */
	private static void applyOptionString() {
		if (integrityCode11 != IntegrityCheck.checksums[11]) {
			return;
		}
		if (DialogManager.currentValue == null) {
			return;
		}
		String value = (String) DialogManager.currentValue;
		for (byte option = 1; option <= 2; option++) {
			unlockFlags[option - 1] = "true".equals(Draw.getField(value, option));
		}
		Draw.saveFlags();
	}

	/**
	 * Acts on choices from main-menu dialogs, selected by DialogManager.variant. Always returns
	 * true for the handled variants, keeping the dialog state or moving to a new screen; a null
	 * choice in the sub-menus reopens the main menu.
	 */
	private static boolean handleMainMenuChoice() {
		if (integrityCode11 != IntegrityCheck.checksums[11]) {
			return false;
		}
		switch (DialogManager.variant) {
		case 4:
			applyOptionString();
			if (MessageBar.soundOn != unlockFlags[0]) {
				MessageBar.soundOn = unlockFlags[0];
				if (!MessageBar.soundOn) {
					soundPlayer.stop();
				}
			}
			MessageBar.musicOn = unlockFlags[1];
			showMainMenu();
			return true;
		case 21:
			showMainMenu();
			return true;
		case 22:
			// Main menu entries: 200 new game (first asks continue or new when a save exists), 210
			// intro, 202 about, 203 high scores, 204 and 205 confirmations, 209 help, 208 options,
			// 211 exit.
			switch (((Short) DialogManager.currentValue).shortValue()) {
			case 200:
				if (hasSavedGame) {
					showSimpleMenu((byte) 27, null, new short[] { 193, 194 }, Draw.lines((short) 130), (byte) 2);
				} else {
					showSimpleMenu((byte) 37, null, new short[] { 201, 195, 196, 197 }, Draw.lines((short) 198), (byte) 2);
				}
				return true;
			case 210:
				showIntro();
				return true;
			case 202:
				showDialog((byte) 21, null, (short) 144, new Object[] { GameMidlet.version }, new short[] { 126 },
						(short) 202);
				return true;
			case 203:
				showHighscoreMenu();
				return true;
			case 204:
				showDialog((byte) 44, null, (short) 145, new Object[] { GameMidlet.version }, new short[] { 126, 127 },
						(short) 204);
				return true;
			case 205:
				showDialog((byte) 43, null, (short) 145, new Object[] { GameMidlet.version }, new short[] { 126, 127 },
						(short) 205);
				return true;
			case 209:
				showDialog((byte) 0, null, (short) 8, null, new short[] { 126 }, (short) 135);
				return true;
			case 208:
				showOptionsMenu();
				return true;
			case 211:
				appActive = false;
				midlet.destroyApp(false);
				return true;
			}
			break;
		case 27:
			if (DialogManager.currentValue == null) {
				showMainMenu();
				return true;
			}
			switch (((Short) DialogManager.currentValue).shortValue()) {
			// Continuing loads the saved figures and units, then queues the hub entry
			// (transitionPhase 3).
			case 193:
				Draw.loadSavedFigures();
				Draw.loadSavedUnits();
				transitionPhase = 3;
				break;
			case 194:
				showSimpleMenu((byte) 37, null, new short[] { 201, 195, 196, 197 }, Draw.lines((short) 198), (byte) 2);
				return true;
			}
			return true;
		case 37:
			if (DialogManager.currentValue == null) {
				showMainMenu();
				return true;
			}
			switch (((Short) DialogManager.currentValue).shortValue()) {
			case 195:
				difficulty = 0;
				break;
			case 196:
				difficulty = 1;
				break;
			case 197:
				difficulty = 2;
				break;
			case 201:
				difficulty = -1;
				break;
			}
			startNewGame();
			return true;
		// High-score menu: 214 views the table, 215 resets it to the defaults then views it, 216
		// queues the online submit.
		case 45:
			if (DialogManager.currentValue == null) {
				showMainMenu();
				return true;
			}
			switch (((Short) DialogManager.currentValue).shortValue()) {
			case 214:
				listRow = -1;
				enterHighscores();
				break;
			case 215:
				saveDefaultHighscores();
				listRow = -1;
				enterHighscores();
				break;
			case 216:
				transitionPhase = 4;
				break;
			}
			return true;
		// On the "126" choice the app exits only if BaseCanvas.canQuit agrees; otherwise the main
		// menu reopens. Variant 44 works the same way with canExit.
		case 43:
			if (DialogManager.currentValue.equals(String.valueOf(126))) {
				if (BaseCanvas.canQuit()) {
					appActive = false;
					midlet.destroyApp(false);
					return true;
				}
				showMainMenu();
			} else {
				showMainMenu();
			}
			return true;
		case 44:
			if (DialogManager.currentValue.equals(String.valueOf(126))) {
				if (BaseCanvas.canExit()) {
					appActive = false;
					midlet.destroyApp(false);
					return true;
				}
				showMainMenu();
			} else {
				showMainMenu();
			}
			return true;
		}
		return false;
	}

	/**
	 * Same as showDialog except that the title also takes arguments; used for briefings that show
	 * a level number.
	 */
	private static void showDialogWithExtra(byte type, byte[] args, short textId, Object[] textArgs, short[] ids,
			short titleId, Object[] extraArgs) {
		if (integrityCode8 != IntegrityCheck.checksums[8]) {
			return;
		}
		DialogManager.displayMode = 0;
		DialogManager.reset();
		DialogManager.variant = type;
		DialogManager.softKeyLabels = ids;
		DialogManager.setTitle(titleId, extraArgs);
		DialogManager.setText(textId, textArgs);
		DialogManager.iconSprite = args;
		commitDialog();
	}

	/**
	 * Opens a text dialog: variant, soft-key labels, title, formatted text and optional icon
	 * {sprite, frame}, then switches to the dialog state.
	 */
	public static void showDialog(byte type, byte[] args, short textId, Object[] textArgs, short[] ids, short titleId) {
		if (integrityCode11 != IntegrityCheck.checksums[11]) {
			return;
		}
		DialogManager.displayMode = 0;
		DialogManager.reset();
		DialogManager.variant = type;
		DialogManager.softKeyLabels = ids;
		DialogManager.setTitle(titleId);
		DialogManager.setText(textId, textArgs);
		DialogManager.iconSprite = args;
		commitDialog();
	}

	/**
	 * Switches to the dialog state. previousState is only taken from a non-dialog state, so a
	 * chain of dialogs still returns to the screen that opened the first one. The tooltip is
	 * dropped so it is not drawn over the dialog.
	 */
	private static void commitDialog() {
		if (integrityCode10 != IntegrityCheck.checksums[10]) {
			return;
		}
		if (state != 2) {
			previousState = state;
		}
		DialogManager.relayout();
		state = 2;
		tooltipText = null;
	}

	/**
	 * Shows tutorial text flagIndex - 1 (e.g. flag 3 gives text 2) once per flag, and only on
	 * difficulty -1, unless force is set. The flag is set and saved before returning true; false
	 * means nothing was shown. The hint sound plays only in the hub.
	 */
	public static boolean showTutorialHint(byte flagIndex, byte iconSprite, byte iconFrame, boolean force) {
		if (integrityCode10 != IntegrityCheck.checksums[10]) {
			return false;
		}
		if (unlockFlags[flagIndex] || difficulty > -1) {
			if (!force) {
				return false;
			}
		}
		unlockFlags[flagIndex] = true;
		if (state == 3) {
			soundPlayer.playSound(3, -1);
		}
		showDialog((byte) 42, iconSprite == -1 ? null : new byte[] { iconSprite, iconFrame }, (short) (2 + flagIndex - 3),
				null, new short[] { 126 }, (short) 135);
		Draw.saveFlags();
		return true;
	}

	/**
	 * Like showDialogFull but with cursor clamping, which onDialogClosed turns off again.
	 */
	private static void showLayeredDialog(byte type, byte[] args, short[] ids, Object[][] params, byte[][] bytes,
			boolean[] enabled, short titleId, byte buttons) {
		if (integrityCode11 != IntegrityCheck.checksums[11]) {
			return;
		}
		DialogManager.clampCursor = true;
		showDialogFull(type, false, args, ids, params, bytes, enabled, titleId, buttons);
	}

	/**
	 * Opens a list dialog (mode 2) with item ids, per-item arguments and icons. The showCoins
	 * argument goes to DialogManager.multiSelect, and checked is sized to the items and pre-filled
	 * from enabled when given. buttons must be 1 or 2: 126 is always the first soft key and 127 is
	 * added for 2.
	 */
	public static void showDialogFull(byte type, boolean showCoins, byte[] args, short[] ids, Object[][] params,
			byte[][] bytes, boolean[] enabled, short titleId, byte buttons) {
		if (integrityCode11 != IntegrityCheck.checksums[11]) {
			return;
		}
		DialogManager.displayMode = 2;
		DialogManager.reset();
		DialogManager.variant = type;
		DialogManager.iconSprite = args;
		DialogManager.items = ids;
		DialogManager.itemArgs = params;
		DialogManager.setTitle(titleId);
		DialogManager.itemIcons = bytes;
		DialogManager.multiSelect = showCoins;
		DialogManager.softKeyLabels = new short[buttons];
		DialogManager.softKeyLabels[0] = 126;
		if (buttons == 2) {
			DialogManager.softKeyLabels[1] = 127;
		}
		DialogManager.checked = new boolean[ids.length];
		if (enabled != null) {
			System.arraycopy(enabled, 0, DialogManager.checked, 0, enabled.length);
		}
		commitDialog();
	}

	/**
	 * Sets startup step 25 in state 0; drawStartup then paints the background and moves to 26,
	 * where updateStartup's finishLoading opens the main menu.
	 */
	private static void returnToMainMenu() {
		if (integrityCode12 != IntegrityCheck.checksums[12]) {
			return;
		}
		appActive = false;
		state = 0;
		screenPhase = 25;
	}

	/**
	 * Builds the main menu with exact sizing: nine entries, minus 2 without the extended entries
	 * 204 and 205, minus 1 when noExit drops 210. For example, extendedMenu false and noExit false
	 * gives seven: 200, 208, 209, 210, 203, 202, 211.
	 */
	private static void showMainMenu() {
		if (integrityCode12 != IntegrityCheck.checksums[12]) {
			return;
		}
		int count = 9;
		if (!BaseCanvas.extendedMenu) {
			count -= 2;
		}
		if (Draw.noExit) {
			count--;
		}
		short[] menuItems = new short[count];
		menuItems[0] = 200;
		menuItems[1] = 208;
		menuItems[2] = 209;
		int idx = 3;
		if (!Draw.noExit) {
			menuItems[idx++] = 210;
		}
		menuItems[idx++] = 203;
		menuItems[idx++] = 202;
		if (BaseCanvas.extendedMenu) {
			menuItems[idx++] = 204;
			menuItems[idx++] = 205;
		}
		menuItems[idx] = 211;
		screenPhase = 25;
		showSimpleMenu((byte) 22, null, menuItems, Draw.lines((short) 129), (byte) 1);
	}

	/**
	 * Opens a menu dialog (mode 1); the main menu (variant 22) is drawn without its frame.
	 */
	private static void showMenu(byte type, byte[] args, short[] ids, Object[][] params, short[] labels,
			byte buttons) {
		if (integrityCode8 != IntegrityCheck.checksums[8]) {
			return;
		}
		if (type == 22) {
			DialogManager.hideFrame = true;
		}
		DialogManager.displayMode = 1;
		DialogManager.reset();
		DialogManager.variant = type;
		DialogManager.iconSprite = args;
		DialogManager.items = ids;
		DialogManager.itemArgs = params;
		DialogManager.titleLines = labels;
		DialogManager.softKeyLabels = new short[buttons];
		DialogManager.softKeyLabels[0] = 126;
		if (buttons == 2) {
			DialogManager.softKeyLabels[1] = 127;
		}
		commitDialog();
	}

	public static void showSimpleMenu(byte type, byte[] args, short[] ids, short[] labels, byte buttons) {
		if (integrityCode12 != IntegrityCheck.checksums[12]) {
			return;
		}
		showMenu(type, args, ids, null, labels, buttons);
	}

	/**
	 * Splits the level's time from levelData column 0 into minutes, tens and ones of seconds; e.g.
	 * 135 gives 2, 1, 5. Levels 1..6 use title 133; later levels use title 134 with the number
	 * currentLevel - 6, so level 7 shows 1.
	 */
	private static void showBriefing() {
		if (integrityCode9 != IntegrityCheck.checksums[9]) {
			return;
		}
		soundPlayer.playSound(3, -1);
		int seconds = Game.levelData[currentLevel - 1][0];
		int mins = seconds / 60;
		int tens = (seconds - mins * 60) / 10;
		int ones = seconds - mins * 60 - tens * 10;
		if (currentLevel < 7) {
			showDialog((byte) 41, null, Game.levelData[currentLevel - 1][25],
					new Object[] { new Integer(mins), new Integer(tens), new Integer(ones) }, new short[] { 126 },
					(short) 133);
		} else {
			showDialogWithExtra((byte) 41, null, Game.levelData[currentLevel - 1][25],
					new Object[] { new Integer(mins), new Integer(tens), new Integer(ones) }, new short[] { 126 },
					(short) 134, new Object[] { new Integer(currentLevel - 6) });
		}
	}

	/**
	 * On first launch writes the default high scores and shows the intro (or the main menu when
	 * noExit is set); otherwise opens the main menu.
	 */
	private static void finishLoading() {
		if (integrityCode12 != IntegrityCheck.checksums[12]) {
			return;
		}
		if (firstRun) {
			saveDefaultHighscores();
			if (Draw.noExit) {
				showMainMenu();
			} else {
				showIntro();
			}
			firstRun = false;
		} else {
			showMainMenu();
		}
		System.gc();
	}

	private static void showContinueMenu() {
		if (integrityCode9 != IntegrityCheck.checksums[9]) {
			return;
		}
		short[] menuItems;
		// Retry (191) is offered only with attempts left and not on difficulty -1.
		if (attemptsLeft > 0 && difficulty != -1) {
			menuItems = new short[] { 192, 191 };
		} else {
			menuItems = new short[] { 192 };
		}
		showSimpleMenu((byte) 14, null, menuItems, Draw.lines((short) 130), (byte) 1);
	}

	public final void showNotify() {
		if (integrityCode8 != IntegrityCheck.checksums[8]) {
			return;
		}
		startLoop();
	}

	/**
	 * Options dialog with two check rows initialised from the sound and music flags; its answer is
	 * read by applyOptionString.
	 */
	private static void showOptionsMenu() {
		if (integrityCode8 != IntegrityCheck.checksums[8]) {
			return;
		}
		showDialogFull((byte) 4, true, null, new short[] { 212, 213 }, null, null,
				new boolean[] { unlockFlags[0], unlockFlags[1] }, (short) 208, (byte) 2);
	}

	/**
	 * Enters the hub: loads image set 2, installs the hub commands, forces a full redraw. The
	 * looping track starts only when no tutorial hint or briefing is queued, since those dialogs
	 * play their own sound and their close handlers restart the music.
	 */
	private void enterHub() {
		if (integrityCode10 != IntegrityCheck.checksums[10]) {
			return;
		}
		preloadImages(2);
		refreshCommands();
		state = 3;
		fullRedraw = true;
		if (soundPlayer.loadedCount != 0) {
			if (pendingAction != 9) {
				if (pendingAction != 2) {
					soundPlayer.playSound(0, -1);
				}
			}
		}
	}

	private static void showHighscoreMenu() {
		if (integrityCode10 != IntegrityCheck.checksums[10]) {
			return;
		}
		short[] menuItems;
		if (canSubmitScores) {
			menuItems = new short[] { 214, 215, 216 };
		} else {
			menuItems = new short[] { 214, 215 };
		}
		screenPhase = 25;
		showSimpleMenu((byte) 45, null, menuItems, Draw.lines((short) 203), (byte) 2);
	}

	private static void showBackMenu() {
		if (integrityCode12 != IntegrityCheck.checksums[12]) {
			return;
		}
		showSimpleMenu((byte) 3, null, new short[] { 209, 190, 199 }, Draw.lines((short) 128), (byte) 2);
	}

	/**
	 * Replaces the LCDUI commands for the new state: two in the hub, one back command in a
	 * mission, none otherwise. Only when commandsEnabled is set.
	 */
	private void refreshCommands() {
		if (integrityCode12 != IntegrityCheck.checksums[12]) {
			return;
		}
		if (commandsEnabled) {
			removeCommand(primaryCommand);
			removeCommand(backCommand);
			if (state == 3) {
				primaryCommand = new Command(Draw.text((short) 258), 4, 1);
				backCommand = new Command(Draw.text((short) 261), 1, 2);
				addCommand(primaryCommand);
				addCommand(backCommand);
			} else if (state == 1) {
				backCommand = new Command(Draw.text((short) 261), 1, 2);
				addCommand(backCommand);
			}
		}
	}

	/**
	 * Starts the loop thread once; a second call while running does nothing. After suspendGame or
	 * stopLoop the saved state is resumed, otherwise startup begins at state 0. The new thread
	 * becomes loopThread, so any older loop exits at its next check.
	 */
	public final void startLoop() {
		if (integrityCode10 != IntegrityCheck.checksums[10]) {
			return;
		}
		if (loopRunning) {
			return;
		}
		appActive = true;
		activeScreen = this;
		if (state == -1) {
			state = savedState;
		} else {
			state = 0;
		}
		loopThread = null;
		loopRunning = true;
		loopThread = new Thread(this);
		loopThread.start();
		System.gc();
	}

	/**
	 * Stops the loop like suspendGame but also releases and drops the sound player.
	 */
	public static void stopLoop() {
		if (integrityCode13 != IntegrityCheck.checksums[13]) {
			return;
		}
		savedState = state;
		loopRunning = false;
		state = -1;
		if (soundPlayer != null) {
			soundPlayer.release();
		}
		loopThread = null;
		soundPlayer = null;
		System.gc();
	}

	/**
	 * Sends the stored table to the address in text 275 with each slot's name and score added as
	 * slot=value pairs, spaces turned into underscores. On an HTTP 200 reply it reads lines of the
	 * form name-*-score into the same arrays, with names cut to five characters, underscores
	 * turned back to spaces and a bad score stored as 0. The arrays are saved afterwards whether
	 * or not the request worked.
	 */
	private static boolean submitHighscores() {
		if (integrityCode13 != IntegrityCheck.checksums[13]) {
			return false;
		}
		String url = Draw.text((short) 275);
		highscores = Draw.loadHighscores();
		short[][] names = (short[][]) highscores.elementAt(0);
		int[] scores = (int[]) highscores.elementAt(1);
		for (int slot = 0; slot < 5; slot++) {
			url = new StringBuffer().append(url).append("").append(slot).append("=")
					.append(Draw.decode(names[slot])).append("").append(slot).append("=")
					.append(String.valueOf(scores[slot])).toString();
		}
		String encodedUrl = url.replace(' ', '_');
		HttpConnection connection = null;
		InputStream in = null;
		DataInputStream dataIn = null;
		boolean success = false;
		try {
			// Display.setCurrent(null) asks the platform to move the app to the background while
			// the connection opens; the canvas is shown again afterwards, or in the catch when
			// opening failed.
			Display.getDisplay(midlet).setCurrent(null);
			// Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
			connection = (HttpConnection) Connector.open(encodedUrl, 3, true);
			Display.getDisplay(midlet).setCurrent(activeScreen);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml");
			connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			connection.setRequestProperty("Accept-Language", "");
			connection.setRequestProperty("Accept-Charset", "utf-8; q=0.8");
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Connection", "close");
			in = connection.openInputStream();
			if (connection.getResponseCode() == 200) {
				success = true;
				dataIn = new DataInputStream(in);
				String separator = "-*-";
				int count = 0;
				while (true) {
					String line;
					if ((line = readLine(dataIn)) == null) {
						break;
					}
					int sep;
					if ((sep = line.indexOf(separator)) > -1) {
						if (count > 5) {
							break;
						}
						try {
							try {
								scores[count] = Integer.parseInt(
										line.substring(sep + separator.length(), line.length()), 10);
							} catch (NumberFormatException ex) {
								scores[count] = 0;
							}
							String name;
							if ((name = line.substring(0, sep)).length() > 5) {
								name = name.substring(0, 5);
							}
							names[count] = Draw.encode(name.replace('_', ' '));
							count++;
						} catch (Exception ex) {
						}
					}
				}
			}
		} catch (Exception ex) {
			if (connection == null) {
				Display.getDisplay(midlet).setCurrent(activeScreen);
			}
		} finally {
			// Each close has its own catch, so a null stream or connection, or a failing close,
			// does not skip the others.
			try {
				dataIn.close();
			} catch (Exception ex) {
			}
			try {
				in.close();
			} catch (Exception ex) {
			}
			try {
				connection.close();
			} catch (Exception ex) {
			}
		}
		Draw.saveHighscores(names, scores);
		System.gc();
		return success;
	}

	/**
	 * Repeats the held key twice per cycle (steps 0 and 6) once the repeat counter passes 2, about
	 * a second after the press, and keeps it at 3. Releasing the key sets pressedKey to 999999,
	 * which maps to no action.
	 */
	private static void tickBlink() {
		if (integrityCode12 != IntegrityCheck.checksums[12]) {
			return;
		}
		if (animFrame == 0 || animFrame == 6) {
			if (cursorBlinkTicks > 2) {
				handleHighscoreKey();
				cursorBlinkTicks = 3;
			}
		}
	}

	/**
	 * Sleeps, ignoring interruption.
	 */
	public static void sleepMillis(long millis) {
		if (integrityCode9 != IntegrityCheck.checksums[9]) {
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * Opens the high-score screen. titleY centres six lines (title plus five rows) in the area
	 * above the HUD. When listRow is above -1 on entry, the current coins are inserted above the
	 * first lower score and that row becomes editable; otherwise the table is view-only.
	 */
	public static void enterHighscores() {
		if (integrityCode11 != IntegrityCheck.checksums[11]) {
			return;
		}
		preloadImages(2);
		highscores = Draw.loadHighscores();
		titleY = (Game.hudTop >> 1) - (6 * (Draw.lineHeight + 3) >> 1);
		listTop = titleY + Draw.lineHeight + 3;
		if (listRow > -1) {
			listRow = -1;
			for (int i = 0; i < 5; i++) {
				if (((int[]) highscores.elementAt(1))[i] < coins) {
					listRow = i;
					// Shifts the rows below the insert point down by one, dropping the last.
					// Example: scores 50000..10000 and 25000 coins give row 3, old row 3 moves to
					// 4. The inserted row then gets a new name array (text 207), so no row shares
					// an array.
					for (int j = 3; j >= listRow; j--) {
						((short[][]) highscores.elementAt(0))[j + 1] = ((short[][]) highscores.elementAt(0))[j];
						((int[]) highscores.elementAt(1))[j + 1] = ((int[]) highscores.elementAt(1))[j];
					}
					((short[][]) highscores.elementAt(0))[listRow] = Draw.lines((short) 207);
					((int[]) highscores.elementAt(1))[i] = coins;
					listSelection = 0;
					break;
				}
			}
		}
		state = 4;
		listDirty = true;
	}

	/**
	 * Restores the level's starting snapshot for a retry: coins, grid, bills, facts, loot, fines,
	 * hired units, jail and boss slots. It then calls setLevel with the unchanged level, which
	 * only resets the tick count and queues the hub entry without reloading, and writes the save
	 * again.
	 */
	public static void loadSavedGame() {
		if (integrityCode9 != IntegrityCheck.checksums[9]) {
			return;
		}
		coins = coinsBackup;
		Game.levelGrid = Game.savedCells;
		Game.restoreBillsAndFacts(Game.savedBills, Game.savedFacts);
		Game.restoreLootFineAndLasers(Game.savedLootCounts, Game.savedFineAndLasers);
		Game.ownedUnits.removeAllElements();
		Enumeration enumeration = Game.savedUnits.elements();
		while (enumeration.hasMoreElements()) {
			Stats unit = (Stats) enumeration.nextElement();
			unit.clear();
			unit.restore();
			Game.ownedUnits.addElement(unit);
		}
		inJail.removeAllElements();
		Enumeration jailed = inJailAtStart.elements();
		while (jailed.hasMoreElements()) {
			inJail.addElement(jailed.nextElement());
		}
		for (int i = 0; i < 3; i++) {
			units[0].slots[i] = Game.bossSlotsAtStart[i];
		}
		units[0].clear();
		units[0].restoreBossSlots();
		setLevel(currentLevel);
		Draw.resave();
	}

	/**
	 * Keeps one image group in memory: 0 mission sets 4..6, 1 set 3, 2 hub set 2. It frees the
	 * others before loading, and only when the group is missing. loadingScreen stops paint from
	 * drawing while sprites are missing.
	 */
	public static void preloadImages(int index) {
		if (integrityCode8 != IntegrityCheck.checksums[8]) {
			return;
		}
		loadingScreen = true;
		switch (index) {
		case 0:
			if (Draw.images[4] == null) {
				Draw.images[2] = null;
				Draw.images[3] = null;
				System.gc();
				sleepMillis(100);
				Draw.loadSet(4);
				sleepMillis(500);
				Draw.loadSet(5);
				sleepMillis(500);
				Draw.loadSet(6);
				sleepMillis(500);
			}
			break;
		case 1:
			if (Draw.images[3] == null) {
				Draw.images[2] = null;
				Draw.images[4] = null;
				Draw.images[5] = null;
				Draw.images[6] = null;
				System.gc();
				sleepMillis(50);
				Draw.loadSet(3);
				sleepMillis(50);
			}
			break;
		case 2:
			if (Draw.images[2] == null) {
				Draw.images[3] = null;
				Draw.images[4] = null;
				Draw.images[5] = null;
				Draw.images[6] = null;
				System.gc();
				sleepMillis(50);
				Draw.loadSet(2);
				sleepMillis(50);
			}
			break;
		}
		System.gc();
		loadingScreen = false;
	}

	/**
	 * Ends a level: restores three retries below difficulty 2, releases every hired unit and unit
	 * 0, records coins as the new retry backup, enters the next level and writes a snapshot of it.
	 */
	private static void advanceLevel() {
		if (integrityCode8 != IntegrityCheck.checksums[8]) {
			return;
		}
		if (difficulty < 2) {
			attemptsLeft = 3;
		}
		if (Game.ownedUnits.size() > 0) {
			Enumeration enumeration = Game.ownedUnits.elements();
			while (enumeration.hasMoreElements()) {
				Stats unit = (Stats) enumeration.nextElement();
				unit.setActive(false);
				unit.clear();
				unit.used = 0;
			}
			Game.ownedUnits.removeAllElements();
		}
		units[0].setActive(false);
		units[0].clear();
		units[0].used = 0;
		coinsBackup = coins;
		setLevel((byte) (currentLevel + 1));
		Draw.snapshotGame();
		Draw.writeSnapshot();
	}
}
