/*
 * Lays out, draws and drives a modal dialog: a titled panel with an optional icon, then either a
 * scrolling block of body text (displayMode 0) or a list of items (other modes, with mode 2 adding
 * single or multiple choice). Callers fill the public fields, call setTitle and setText, then
 * relayout to size and center the panel. processKey turns the pressed key into an action and
 * either moves cursorIndex or stores a result in currentValue before calling
 * GameScreen.onDialogClosed. paint redraws everything into g only when needsRedraw is set;
 * otherwise it copies Game.screenImage into g2 and draws only the pulsing cursor or arrows.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class DialogManager implements GameTables {

	/**
	 * Vertical offset that centers a soft-key button sprite (38) inside the bottom bar sprite (9),
	 * rounding half up: a bar 20 high and a button 15 high give (20-15+1)>>1 = 3.
	 */
	public static final int headerOffset = spriteSizes[9][3] - spriteSizes[38][3] + 1 >> 1;
	public static GameScreen gameScreen;
	public static boolean clampCursor, hideFrame, multiSelect;
	public static byte[] iconSprite;
	public static short[] titleLines, items;
	public static Object currentValue;
	public static byte[][] itemIcons;
	public static boolean[] checked;
	public static int availableHeight;
	public static Object[][] itemArgs;
	public static int contentX, contentY, columnPixelWidth;
	public static byte lineHeight;
	public static short[] softKeyLabels;
	public static byte displayMode;
	public static byte variant;
	/**
	 * Compared with IntegrityCheck.checksums[18] (guardTokenB with [19]) at the top of every
	 * method. On a mismatch the method returns at once, giving 0 or null where a value is
	 * expected.
	 */
	public static int guardTokenA = 13853;
	public static int guardTokenB = 5391;
	private static final int headerHeight = spriteSizes[9][3] + 2;
	/**
	 * Seven action-8 entries to match, then a last slot that handleListKey overwrites with the
	 * typed digit.
	 */
	private static final byte[] keySequence = { 8, 8, 8, 8, 8, 8, 8, 0 };
	private static boolean initialized, needsRedraw = true, repaintPending, scrollable;
	/**
	 * In mode 0, cursorIndex is the first shown text row and itemCount is the total number of
	 * rows. In other modes, cursorIndex is the selected item and itemCount is the number of items.
	 * cursorLine is the selection's line offset from the first drawn item.
	 */
	private static int columnCount, cursorIndex, cursorLine, iconX, iconY, labelX, labelY,
			itemCount, panelWidth, panelX, panelY, visibleCount, visibleItems, contentHeight,
			viewHeight, scrollBarX, scrollTrackLength, titleHeight;
	private static short[] bodyText;
	/**
	 * Screen lines each item takes, filled by countLines and indexed like items.
	 */
	private static int[] itemLineCounts;
	private static byte keySequenceIndex;
	private static int thumbWidth = spriteSizes[44][2];

	/**
	 * Draws a double dark outline inset by 3 and 4 pixels, then an outer bar, then an inner bar
	 * inset by border when border is positive. After that it draws a header strip headerH high,
	 * with sprite 45 at both ends. The clip is widened to the whole canvas first.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int border, int headerH, boolean drawBackdrop) {
		if (guardTokenB != IntegrityCheck.checksums[19]) return;
		if (drawBackdrop) {
			drawBackground(g);
		}
		g.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);
		g.setColor(0);
		for (int i = 1; i < 3; i++) {
			g.drawRect(x + 2 + i, y + 2 + i, w - (i << 1), h - (i << 1));
		}
		g.setStrokeStyle(0);
		Draw.fillBar(g, x, y, w, h, true, border > 0 ? 9211020 : 11446175);
		if (border > 0) {
			Draw.fillBar(g, x + border, y + border, w - (border << 1), h - (border << 1), false, 11446175);
		}
		Draw.fillBar(g, x + border, y + border, w - (border << 1), headerH, false, 6518395);
		Draw.drawSprite(g, (byte) 45, (byte) 0, x + border + 2, y + border + 2);
		Draw.drawSprite(g, (byte) 45, (byte) 0, x + border + w - (border << 1) - 2 - spriteSizes[45][2], y + border + 2);
	}

	/**
	 * pressedKey holds 999999 when no key is waiting, and it is set back to that value afterwards
	 * so each press is handled once. repaintPending records that a paint is in progress, because
	 * paint clears needsRedraw at its end.
	 */
	public static void processKey() {
		if (guardTokenA != IntegrityCheck.checksums[18]) return;
		if (GameScreen.pressedKey == 999999) return;

		int action = gameScreen.mapKeyToAction(GameScreen.pressedKey);
		GameScreen.cursorBlinkTicks = 1;
		needsRedraw = true;
		repaintPending = GameScreen.rendering;

		if (displayMode == 0) handleListKey(action);
		else handleGridKey(action);
		GameScreen.pressedKey = 999999;
	}

	/**
	 * In text mode, action 1 or 13 closes with the second soft-key label (only when there are
	 * two), actions 0, 10 and 12 close with the first, and the remaining actions scroll.
	 */
	private static void handleListKey(int action) {
		if (guardTokenB != IntegrityCheck.checksums[19]) return;
		// Hidden key sequence: level select and debug actions
		if (keySequenceIndex < keySequence.length - 1) {
			// Each matching action advances the index and any other action restarts it, so seven
			// action-8 presses in a row are needed.
			if (keySequence[keySequenceIndex] == action) keySequenceIndex++;
			else keySequenceIndex = 0;
		} else if (keySequenceIndex == keySequence.length - 1
				&& GameScreen.pressedKey >= 48 && GameScreen.pressedKey <= 50) {
			// After seven matches, a key code in 48..50 stores its offset from 48 in the last
			// slot; any other key falls to the final branch.
			keySequence[keySequenceIndex] = (byte) (GameScreen.pressedKey - 48);
			keySequenceIndex++;
		} else if (keySequenceIndex == keySequence.length) {
			keySequenceIndex = 0;
			int k = GameScreen.pressedKey == 999999 ? 53 : GameScreen.pressedKey;
			// Trace: a stored 1 and key 50 give 1*10 + 2 + 6 = 18, which lies in 7..27 and becomes
			// the level. The return skips close and scroll handling for this key.
			int lvl = keySequence[keySequence.length - 1] * 10 + (k - 48) + 6;
			if (lvl > 6 && lvl <= 27) GameScreen.setLevel((byte) lvl);
			return;
		} else {
			// Reached when the seven matches are followed by a key outside 48..50. There is no
			// return here, so actions 3 and 9 still scroll below; action 9 also replaces bodyText
			// with the runtime's total and free memory.
			keySequenceIndex = 0;
			if (action == 3) GameScreen.coins = 1000000;
			else if (action == 9) {
				bodyText = Draw.encode(Runtime.getRuntime().totalMemory() + "_" + Runtime.getRuntime().freeMemory());
			} else if (action == 4) GameScreen.difficulty = 0;
			else if (action == 5) GameScreen.difficulty = 1;
		}

		// Soft-key labels are text indices; the result is the index written as a decimal string.
		if ((action == 1 || action == 13) && softKeyLabels.length == 2) {
			currentValue = String.valueOf(softKeyLabels[1]);
			GameScreen.onDialogClosed();
			return;
		}
		if (action == 0 || action == 10 || action == 12) {
			currentValue = String.valueOf(softKeyLabels[0]);
			GameScreen.onDialogClosed();
			return;
		}
		// Clamps so the last page stays full: 20 rows, 5 visible and cursorIndex 14, plus a page
		// down of 5, gives 19, which is cut to 15.
		if (scrollable) {
			int move = 0;
			if (action == 2) move = -1;
			else if (action == 3) move = 1;
			else if (action == 7) move = -visibleCount;
			else if (action == 9) move = visibleCount;
			if (move != 0) {
				cursorIndex += move;
				if (cursorIndex < 0) cursorIndex = 0;
				if (cursorIndex > itemCount - visibleCount) cursorIndex = itemCount - visibleCount;
			}
		}
	}

	/**
	 * Mode 2: action 10, or 12 without multiSelect, toggles the cursor item's box in multi-select
	 * or else closes with the cursor index as a string. Action 0, or 12 in multi-select, closes
	 * with that index or with each checked flag followed by ';', e.g. "true;false;" for two items.
	 * Other modes close on 0, 10 or 12 with items[cursorIndex] wrapped in a Short.
	 */
	private static void handleGridKey(int action) {
		if (guardTokenA != IntegrityCheck.checksums[18]) return;
		if (displayMode == 2) {
			if (action == 10 || (action == 12 && !multiSelect)) {
				if (multiSelect) {
					checked[cursorIndex] = !checked[cursorIndex];
					return;
				}
				currentValue = String.valueOf(cursorIndex);
				GameScreen.onDialogClosed();
				return;
			}
			if (action == 0 || action == 12) {
				if (multiSelect) {
					StringBuffer buffer = new StringBuffer();
					for (int k = 0; k < checked.length; ++k) buffer.append(checked[k]).append(';');
					currentValue = buffer.toString();
				} else {
					currentValue = String.valueOf(cursorIndex);
				}
				GameScreen.onDialogClosed();
				return;
			}
			if ((action == 1 || action == 13) && softKeyLabels.length > 1) {
				currentValue = null;
				GameScreen.onDialogClosed();
				return;
			}
		}
		// Cancel sets currentValue to null only when a second soft key exists; with a single label
		// the key is ignored.
		if (action == 1 || action == 13) {
			if (softKeyLabels.length > 1) {
				currentValue = null;
				GameScreen.onDialogClosed();
				return;
			}
		}
		if (action == 0 || action == 10 || action == 12) {
			currentValue = new Short(items[cursorIndex]);
			GameScreen.onDialogClosed();
			return;
		}
		// Down: with clampCursor in a scrolling list, a cursor inside the first page jumps to
		// visibleItems. Past the end, the cursor stops if clampCursor is set and wraps to 0
		// otherwise.
		if (action == 3) {
			if (cursorIndex < visibleItems && clampCursor && scrollable) cursorIndex = visibleItems;
			else ++cursorIndex;
			if (cursorIndex >= items.length) {
				if (clampCursor) --cursorIndex;
				else cursorIndex = 0;
			}
		} else if (action == 2) {
			--cursorIndex;
			if (cursorIndex < 0) {
				if (clampCursor) cursorIndex = 0;
				else cursorIndex = items.length - 1;
			}
		} else if (action == 7) {
			// Page moves wrap to the opposite end instead of clamping; visibleItems is the count
			// drawn by the last full paint.
			cursorIndex -= visibleItems;
			if (cursorIndex < 0) cursorIndex = items.length - 1;
		} else if (action == 9) {
			cursorIndex += visibleItems;
			if (cursorIndex >= items.length) cursorIndex = 0;
		}
	}

	/**
	 * Does nothing until relayout sets initialized. GameScreen.rendering stays true while
	 * painting, so processKey and relayout can tell that their change arrived mid-frame. Soft keys
	 * are drawn only on a full redraw, and never for variant 22.
	 */
	public static void paint(Graphics g, Graphics g2) {
		if (guardTokenA != IntegrityCheck.checksums[18]) return;
		boolean showSoftKeys = false;
		if (!initialized) return;
		GameScreen.rendering = true;

		// A full redraw goes into g. Other frames only copy Game.screenImage to g2 and draw the
		// animated cursor over it.
		if (needsRedraw) {
			// When the dialog opens over state 0, the startup screen is drawn beneath it with
			// screenPhase 25.
			if (GameScreen.previousState == 0) {
				GameScreen.screenPhase = 25;
				gameScreen.drawStartup(g);
			}
			g.setColor(0x000000);

			if (!hideFrame) {
				drawPanel(g, panelX, panelY, panelWidth, contentHeight, 2, titleHeight, true);
				Draw.drawLines(g, titleLines, labelX, labelY);

				// Byte 0 is the sprite index and byte 1 the frame drawn on top.
				if (iconSprite != null) {
					// A three-byte icon entry draws an extra frame underneath
					if (iconSprite.length == 3) {
						Draw.drawSprite(g, iconSprite[0], iconSprite[2], iconX, iconY);
					}
					Draw.drawSprite(g, iconSprite[0], iconSprite[1], iconX, iconY);
				}
			}
			if (variant != 22) showSoftKeys = true;
			g.setColor(0);
		}
		if (displayMode == 0) paintList(g, g2);
		else paintGrid(g, g2);

		if (showSoftKeys) drawSoftKeys(g);

		// A key or relayout that arrived during this frame asks for another full redraw, since the
		// paint methods have just cleared needsRedraw.
		if (repaintPending) {
			needsRedraw = true;
			repaintPending = false;
		}
		GameScreen.rendering = false;
	}

	/**
	 * Full redraw: the scroll bar, then visibleCount rows of bodyText from row cursorIndex,
	 * wrapped at columnCount characters. Fast path: copy Game.screenImage to g2 and redraw only
	 * the pulsing arrows.
	 */
	private static void paintList(Graphics g, Graphics g2) {
		if (guardTokenA != IntegrityCheck.checksums[18]) return;
		if (needsRedraw) {
			g.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);
			if (scrollable) {
				drawScrollBar(g, visibleCount, cursorIndex);
			}
			System.gc();
			Draw.drawTextBlock(g, bodyText, cursorIndex, contentX, contentY, columnCount, visibleCount, lineHeight);
			needsRedraw = false;
		} else {
			g2.drawImage(Game.screenImage, 0, 0, 0);
			if (scrollable) drawScrollArrows(g2, visibleCount, cursorIndex);
		}
	}

	/**
	 * Each item takes itemLineCounts[y] lines of lineHeight pixels; only items from firstItem up
	 * to endItem are drawn.
	 */
	private static void paintGrid(Graphics g, Graphics g2) {
		if (guardTokenB != IntegrityCheck.checksums[19]) return;
		if (needsRedraw) {
			g.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);
			int firstItem = 0, endItem = items.length;
			if (scrollable) {
				int linesToCursor = 0, linesSkipped = 0;
				// Picks the first item so that the lines from it through the cursor fit in
				// visibleCount. Line counts {2,1,3,1}, visibleCount 4 and cursor 3 give firstItem 2
				// and endItem 4.
				for (int i = 0; i <= cursorIndex; ++i) linesToCursor += itemLineCounts[i];
				if (linesToCursor > visibleCount) for (int i = 0; i <= cursorIndex; ++i) {
					if (linesToCursor - linesSkipped <= visibleCount) {
						firstItem = i;
						break;
					}
					linesSkipped += itemLineCounts[i];
				}
				// Takes items from firstItem until adding one would pass visibleCount lines. In
				// the trace, 3+1 = 4 fits and the loop ends with endItem still 4.
				int lineTotal = 0;
				for (int scan = firstItem; scan < items.length; ++scan) {
					if ((lineTotal += itemLineCounts[scan]) > visibleCount) {
						endItem = scan;
						break;
					}
				}
				visibleItems = endItem - firstItem;
				if (variant != 22) drawScrollBar(g, visibleItems, firstItem);
				// Later drawing is clipped to the panel, so a partly fitting item is cut at its
				// edge.
				g.setClip(panelX, panelY, panelWidth, contentHeight);
			}
			int elementY = contentY;
			cursorLine = 0;
			int xOffset;
			for (int y = firstItem; y < endItem; ++y) {
				// Icons sit after the check box when multiSelect is set. With clampCursor, the
				// scaled call uses byte 1 as the sprite and frame 1.
				if (itemIcons != null) {
					int iconW = 0;
					if (multiSelect) iconW = spriteSizes[6][2];
					xOffset = 0;
					if (multiSelect) xOffset += iconW + 3;
					if (itemIcons[y] != null) {
						if (clampCursor) {
							Draw.drawSpriteScaled(g, itemIcons[y][1], (byte) 1, panelX + 5 + xOffset, elementY, 0);
						} else {
							Draw.drawSprite(g, itemIcons[y][0], itemIcons[y][1], panelX + 5 + xOffset, elementY);
						}
					}
				}
				if (multiSelect) {
					Draw.drawSprite(g, (byte) 6, (byte) (checked[y] ? 1 : 0), panelX + 5, elementY + 1);
				}
				// Lines above the cursor, counted from firstItem. The fast path uses this to place
				// the highlight.
				if (y < cursorIndex) cursorLine += itemLineCounts[y];
				short[] text;
				if (itemArgs == null) text = Draw.lines(items[y]);
				else text = Draw.formatLines(items[y], itemArgs[y]);
				xOffset = 0;
				// Centers short lines: columnPixelWidth 60 and 4 characters 6 pixels wide give
				// (60-24)>>1 = 18.
				if (displayMode != 2 && text.length < columnCount) xOffset = (columnPixelWidth - text.length * Draw.charWidth) >> 1;
				if (itemIcons != null && itemIcons[y] == null) {
					// Items without an icon move left by half of (the last icon's width + 4),
					// replacing any centering offset.
					xOffset = -((spriteSizes[itemIcons[itemIcons.length - 1][0]][2] + 4) >> 1);
				}
				// With clampCursor, a one-pixel separator is drawn above each item after the
				// first, clipped to that line, and then the panel clip is restored.
				if (clampCursor && y > 0) {
					g.setColor(4342338);
					g.setStrokeStyle(1);
					g.setClip(contentX, elementY - 2, columnPixelWidth - 2, 1);
					g.drawLine(contentX, elementY - 2, contentX + columnPixelWidth - 2, elementY - 2);
					g.setStrokeStyle(0);
					g.setClip(panelX, panelY, panelWidth, contentHeight);
				}
				if (itemLineCounts[y] == 1) {
					Draw.drawLines(g, text, contentX + xOffset, elementY);
				} else {
					Draw.drawTextBlock(g, text, 0, contentX + xOffset, elementY, columnCount, itemLineCounts[y], lineHeight);
				}
				// Advances by the item's whole line count, so multi-line items and tall icons push
				// later items down.
				elementY += lineHeight * itemLineCounts[y];
			}
			needsRedraw = false;
			System.gc();
		} else {
			g2.drawImage(Game.screenImage, 0, 0, 0);
			int lineOffset;
			if (scrollable) {
				// The highlight spans the column, plus 3 pixels when no scroll bar takes the
				// space.
				lineOffset = columnPixelWidth;
				if (variant != 22) drawScrollArrows(g2, visibleItems, cursorIndex);
			} else lineOffset = columnPixelWidth + 3;
			if (variant == 22) {
				// Draws two sprite-16 markers on either side of the cursor line; their x moves in
				// and out as blinkFrame changes.
				Draw.drawSprite(g2, (byte) 16, (byte) 0, contentX - (spriteSizes[16][2] << 1) + Math.abs(12 - GameScreen.blinkFrame), contentY + lineHeight * cursorLine - 2);
				Draw.drawSprite(g2, (byte) 16, (byte) 0, contentX + (spriteSizes[16][2] >> 1) + lineOffset - Math.abs(12 - GameScreen.blinkFrame), contentY + lineHeight * cursorLine - 2);
			} else {
				if (!clampCursor) {
					int shade = 0;
					if (displayMode == 0 && scrollable || displayMode != 0) {
						// blinkFrame 0 gives 12*2*255/24 = 255 and blinkFrame 12 gives 0.
						// Multiplying by 65793 (0x010101) repeats the value in all three colour
						// channels, giving a grey.
						shade = (Math.abs(12 - GameScreen.blinkFrame) << 1) * 255 / 24;
					}
					Draw.drawShadedRect(g2, contentX - 2, contentY + lineHeight * cursorLine - 2, lineOffset, lineHeight * itemLineCounts[cursorIndex], true, -1, shade * 65793, shade * 65793);
				}
			}
		}
	}

	/**
	 * Without LCDUI commands, tiles the bar sprite across the bottom and draws buttons whose icon
	 * frame is the label index minus 126. Otherwise it swaps in Commands of type 4 (OK, priority
	 * 1) and type 1 (SCREEN, priority 2).
	 */
	public static void drawSoftKeys(Graphics g) {
		if (guardTokenB != IntegrityCheck.checksums[19]) return;
		if (!GameScreen.commandsEnabled) {
			int barY = Game.canvasHeight - spriteSizes[9][3];
			for (int x = 0; x < Game.canvasWidth; x += spriteSizes[9][2]) {
				Draw.drawSprite(g, (byte) 9, (byte) 0, x, barY);
			}
			drawSoftKeyButton(g, 2, barY + headerOffset, softKeyLabels[0] - 126, 4);
			if (softKeyLabels.length > 1) {
				drawSoftKeyButton(g, Game.canvasWidth - spriteSizes[38][2] - 2, barY + headerOffset, softKeyLabels[1] - 126, 5);
			}
			return;
		}
		// Old commands are removed first, so each full redraw does not add duplicates.
		gameScreen.removeCommand(GameScreen.primaryCommand);
		gameScreen.removeCommand(GameScreen.backCommand);
		GameScreen.primaryCommand = new Command(Draw.text(softKeyLabels[0]), 4, 1);
		gameScreen.addCommand(GameScreen.primaryCommand);
		if (softKeyLabels.length > 1) {
			GameScreen.backCommand = new Command(Draw.text(softKeyLabels[1]), 1, 2);
			gameScreen.addCommand(GameScreen.backCommand);
		}
	}

	/**
	 * Centers the panel horizontally and vertically, leaving room for the soft-key bar unless
	 * variant is 22. Content starts past the 2-pixel border, 5 pixels of padding, the title and
	 * the icon area.
	 */
	private static void computeLayout() {
		if (guardTokenB != IntegrityCheck.checksums[19]) return;
		panelX = (Game.canvasWidth - panelWidth) >> 1;
		panelY = (Game.canvasHeight - (variant == 22 ? 0 : headerHeight - 5) - contentHeight) >> 1;
		contentX = panelX + 2 + 5;
		contentY = panelY + 2 + titleHeight + 3 + getIconAreaHeight();
	}

	/**
	 * Fills itemLineCounts with each item's wrapped rows at contentWidth pixels, raised to the
	 * rows its icon spans, and returns the sum.
	 */
	private static byte countLines(int contentWidth) {
		if (guardTokenA != IntegrityCheck.checksums[18]) return 0;
		byte result = 0;
		int columns = divideRoundUp(contentWidth);
		for (int i = 0; i < items.length; ++i) {
			itemLineCounts[i] = Draw.countRows(getItemLines(i), columns);
			if (itemIcons != null) {
				int iconHeight = itemIcons[i] == null ? 1 : spriteSizes[itemIcons[i][0]][3];
				int icons = 0;
				// Ceiling division: an icon 20 high with lineHeight 9 leaves 11, then 2, so it
				// counts 2 + 1 = 3 rows. A missing icon counts as 1.
				while (iconHeight > lineHeight) {
					iconHeight -= lineHeight;
					icons += 1;
				}
				if (iconHeight > 0) icons += 1;
				if (itemLineCounts[i] < icons) itemLineCounts[i] = icons;
			}
			result += itemLineCounts[i];
		}
		return result;
	}

	/**
	 * Whole characters in pixelWidth, plus whatever Draw.remainder gives for the leftover pixels.
	 */
	private static int divideRoundUp(int pixelWidth) {
		if (guardTokenB != IntegrityCheck.checksums[19]) return 0;
		return (pixelWidth / Draw.charWidth) + Draw.remainder(pixelWidth, Draw.charWidth);
	}

	private static short[] getItemLines(int index) {
		if (guardTokenA != IntegrityCheck.checksums[18]) return null;
		if (itemArgs == null) return Draw.lines(items[index]);
		return Draw.formatLines(items[index], itemArgs[index]);
	}

	private static int getIconAreaHeight() {
		if (guardTokenA != IntegrityCheck.checksums[18]) return 0;
		return iconSprite != null ? spriteSizes[iconSprite[0]][3] + 4 : 0;
	}

	/**
	 * Rows that fit in availableHeight after the border, the title, the padding and the icon area.
	 */
	private static int getMaxRows() {
		if (guardTokenA != IntegrityCheck.checksums[18]) return 0;
		int height = availableHeight - 4 - titleHeight - 3 - 2 - getIconAreaHeight();
		return (height / lineHeight) + Draw.remainder(height, lineHeight);
	}

	/**
	 * Shows the top arrow once the view has moved past the first entry and the bottom arrow while
	 * more lies below. Scrolling item lists always show both.
	 */
	private static void drawScrollArrows(Graphics g, int shownCount, int firstShown) {
		if (guardTokenB != IntegrityCheck.checksums[19]) return;
		int shade = 0;
		if (displayMode == 0 && scrollable || displayMode != 0) shade = (Math.abs(12 - GameScreen.blinkFrame) << 1) * 255 / 24;
		shade *= 0x010101;
		if (firstShown > 0 || displayMode != 0 && scrollable) {
			Draw.drawShadedRect(g, scrollBarX, contentY, spriteSizes[44][2], spriteSizes[44][3], true, -1, shade, shade);
		}
		if (itemCount - firstShown > shownCount || displayMode != 0 && scrollable) {
			Draw.drawShadedRect(g, scrollBarX, contentY + viewHeight - spriteSizes[44][3], spriteSizes[44][2], spriteSizes[44][3], true, -1, shade, shade);
		}
	}

	/**
	 * Tiles sprite 19 in 24-pixel steps over (Game.columns+2) by (Game.rows+2) cells.
	 */
	public static void drawBackground(Graphics g) {
		if (guardTokenA != IntegrityCheck.checksums[18]) return;
		for (int i = 0; i < Game.columns + 2; ++i) {
			for (int j = 0; j < Game.rows + 2; ++j) {
				Draw.drawSprite(g, (byte) 19, (byte) 0, i * 24, j * 24);
			}
		}
	}

	public static void drawSoftKeyButton(Graphics g, int x, int y, int iconFrame, int bgIndex) {
		if (guardTokenB != IntegrityCheck.checksums[19]) return;
		Draw.drawSprite(g, (byte) 38, (byte) 0, x, y);
		// Centers the icon frame of sprite 39 inside the button sprite 38.
		Draw.drawSprite(g, (byte) 39, (byte) iconFrame, x + (spriteSizes[38][2] >> 1) - (spriteSizes[39][2] >> 1), y + (spriteSizes[38][3] >> 1) - (spriteSizes[39][3] >> 1));
	}

	private static void drawScrollBar(Graphics g, int shownCount, int firstShown) {
		if (guardTokenA != IntegrityCheck.checksums[18]) return;
		// Fills the track between the two end caps with frame 2 tiles.
		int y = contentY + spriteSizes[44][3];
		while (y < contentY + viewHeight - spriteSizes[44][3]) {
			Draw.drawSprite(g, (byte) 44, (byte) 2, scrollBarX, y);
			y += spriteSizes[44][3];
		}
		Draw.drawSprite(g, (byte) 44, (byte) 0, scrollBarX, contentY);
		Draw.drawSprite(g, (byte) 44, (byte) 1, scrollBarX, contentY + viewHeight - spriteSizes[44][3]);
		// Thumb length is a truncated percentage of the track, at least 4 pixels. shownCount=5,
		// itemCount=20 and track 100 give 25. firstShown=10 puts it at offset 50.
		int thumbLength = Math.max(100 * shownCount / itemCount * scrollTrackLength / 100, 4);
		int thumbY = Math.min(scrollTrackLength - thumbLength, 100 * firstShown / itemCount * scrollTrackLength / 100);
		// Pins the thumb to the bottom once the last entry is shown, so truncation in the
		// percentage cannot leave a gap.
		if (itemCount - firstShown <= shownCount) {
			thumbY = scrollTrackLength - thumbLength;
		}
		Draw.fillBar(g, scrollBarX + 1, contentY + spriteSizes[44][3] + thumbY, thumbWidth - 2, thumbLength, true, 6518395);
		Draw.drawSprite(g, (byte) 45, (byte) 0, scrollBarX + 1 + (thumbWidth - 2 >> 1) - (spriteSizes[45][2] >> 1), contentY + spriteSizes[44][3] + thumbY + (thumbLength >> 1) - (spriteSizes[45][3] >> 1));
	}

	/**
	 * Leaves displayMode, variant, clampCursor, hideFrame, gameScreen and columnCount as they are,
	 * so they carry over to the next dialog unless set again.
	 */
	public static void reset() {
		if (guardTokenA != IntegrityCheck.checksums[18]) return;
		availableHeight = 0;
		lineHeight = 0;
		panelX = 0;
		panelY = 0;
		panelWidth = 0;
		contentHeight = 0;
		columnPixelWidth = 0;
		contentX = 0;
		contentY = 0;
		itemCount = 0;
		visibleCount = 0;
		visibleItems = 0;
		titleHeight = 0;
		cursorIndex = 0;
		scrollable = false;
		currentValue = null;
		iconSprite = null;
		titleLines = null;
		softKeyLabels = null;
		items = null;
		itemArgs = null;
		itemLineCounts = null;
		initialized = false;
		cursorLine = 0;
		checked = null;
		multiSelect = false;
		itemIcons = null;
		bodyText = null;
	}

	/**
	 * Grows columns and rows together, starting from panelWidth characters and 1 row, until
	 * bodyText fits. A 30-character text under a 4-character title starts at 10x1, then 11x2, then
	 * 12x3 = 36, which fits, so columnCount is 12.
	 */
	private static void layoutColumns(int maxContentWidth) {
		if (guardTokenA != IntegrityCheck.checksums[18]) return;
		int maxCols = (maxContentWidth - (4 + 5) - 5) / Draw.charWidth;
		int rowsAvail = getMaxRows();
		columnCount = panelWidth;
		if (bodyText.length <= maxCols * rowsAvail) {
			visibleCount = 1;
			while (true) {
				if (columnCount > maxCols) columnCount = maxCols;
				if (visibleCount > rowsAvail) visibleCount = rowsAvail;
				if (bodyText.length <= columnCount * visibleCount) break;
				if (columnCount == maxCols && visibleCount == rowsAvail) break;
				columnCount += 1;
				visibleCount += 1;
			}
		} else {
			columnCount = maxCols;
		}
		// itemCount becomes the total wrapped rows, and visibleCount is replaced below.
		itemCount = Draw.countRows(bodyText, columnCount);
		columnPixelWidth = columnCount * Draw.charWidth;
		// Too tall: keeps the rows that fit, narrows the text by the thumb width and rewraps,
		// which can add rows.
		if (itemCount > rowsAvail) {
			visibleCount = rowsAvail;
			columnPixelWidth -= thumbWidth;
			columnCount = divideRoundUp(columnPixelWidth);
			itemCount = Draw.countRows(bodyText, columnCount);
			scrollable = true;
		} else {
			visibleCount = itemCount;
			scrollable = false;
		}
		int extraW = scrollable ? thumbWidth : 0;
		// Text width plus scroll bar, 4+5 on the left and 5 on the right, capped at the available
		// width.
		panelWidth = Math.min(columnPixelWidth + extraW + (4 + 5) + 5, maxContentWidth);
		viewHeight = visibleCount * lineHeight;
		contentHeight = titleHeight + viewHeight + 4 + 3 + 2 + getIconAreaHeight();
		computeLayout();
	}

	/**
	 * Must follow setTitle, and setText or items, since it reads titleLines and the body. Ends by
	 * setting initialized and needsRedraw so the next paint draws everything.
	 */
	public static void relayout() {
		if (guardTokenA != IntegrityCheck.checksums[18]) return;
		needsRedraw = false;
		int maxContentWidth = (Game.canvasWidth - 2) - 2 - 2;
		availableHeight = Game.canvasHeight - 3 - 3 - (variant == 22 ? 0 : headerHeight - 5);
		if (GameScreen.previousState == 0) maxContentWidth += 4;
		// Adds a fifth: a Draw.lineHeight of 10 gives 12.
		lineHeight = (byte) (Draw.lineHeight + Draw.lineHeight / 5);
		titleHeight = 4 + lineHeight;
		// Seeded in characters as title length plus 6; the layout methods widen it and convert it
		// to pixels.
		panelWidth = titleLines.length + 6;
		// Mode 0 lays out bodyText, so setText must come first. Other modes need items.
		if (displayMode == 0) layoutColumns(maxContentWidth);
		else layoutList(maxContentWidth);
		if (iconSprite != null) {
			iconX = panelX + ((panelWidth - spriteSizes[iconSprite[0]][2]) >> 1);
			iconY = panelY + titleHeight + 4;
		}
		labelX = panelX + ((panelWidth - titleLines.length * Draw.charWidth) >> 1);
		labelY = panelY + 2 + ((titleHeight - Draw.lineHeight) >> 1);
		if (scrollable) {
			// The track is the view height minus the two end caps.
			scrollTrackLength = viewHeight - spriteSizes[44][3] * 2;
			scrollBarX = panelX + panelWidth - thumbWidth - 2 - 1;
		}
		initialized = true;
		needsRedraw = true;
		repaintPending = GameScreen.rendering;
	}

	/**
	 * Sizes the panel to its widest item in characters, then converts to pixels and caps at
	 * maxContentWidth. Rows beyond getMaxRows make the list scroll.
	 */
	private static void layoutList(int maxContentWidth) {
		if (guardTokenB != IntegrityCheck.checksums[19]) return;
		lineHeight = (byte) (lineHeight + (clampCursor ? 1 : 2));
		itemLineCounts = new int[items.length];
		int marginLeft = 0;
		if (multiSelect) marginLeft = spriteSizes[6][2] + 2;
		// The margin uses the last item's icon width for every item.
		if (itemIcons != null) marginLeft += spriteSizes[itemIcons[itemIcons.length - 1][0]][2] + 4;
		int marginChars = divideRoundUp(marginLeft + (4 + 5) + 5);
		int marginWidth = marginChars * Draw.charWidth;
		panelWidth += 2;
		for (int i = 0; i < items.length; ++i) {
			// Each item needs its length, one spare character and the margin characters.
			panelWidth = Math.max(panelWidth, getItemLines(i).length + 1 + marginChars);
		}
		panelWidth = Math.min(panelWidth * Draw.charWidth, maxContentWidth);
		itemCount = countLines(panelWidth - marginWidth);
		int shownRows = getMaxRows();
		if (shownRows >= itemCount) {
			shownRows = itemCount;
			scrollable = false;
		} else {
			scrollable = true;
			// Counted again at the column width set below, one character narrower.
			itemCount = countLines(panelWidth - marginWidth - Draw.charWidth);
			// Starting at minus one character makes the width set below one character narrower,
			// matching the recount.
			columnPixelWidth = -Draw.charWidth;
		}
		// From here on, itemCount counts items rather than lines, as handleGridKey and the scroll
		// bar expect.
		itemCount = items.length;
		contentHeight = shownRows * lineHeight + titleHeight + 4 + 3 + 2 + getIconAreaHeight();
		computeLayout();
		contentX += marginLeft;
		// paintGrid fits items into this many lines, even when the panel is shorter because
		// everything fits.
		visibleCount = getMaxRows();
		columnPixelWidth += panelWidth - marginWidth;
		columnCount = divideRoundUp(columnPixelWidth);
		viewHeight = visibleCount * lineHeight;
	}

	/**
	 * Formats text textIdx with args into titleLines, whose length relayout uses for the panel
	 * width.
	 */
	public static void setTitle(short textIdx, Object[] args) {
		if (guardTokenA != IntegrityCheck.checksums[18]) return;
		titleLines = Draw.formatLines(textIdx, args);
	}

	public static void setTitle(short textIdx) {
		if (guardTokenA != IntegrityCheck.checksums[18]) return;
		titleLines = Draw.lines(textIdx);
	}

	/**
	 * Sets the mode 0 body text that layoutColumns wraps and paintList draws.
	 */
	public static void setText(short i, Object[] args) {
		if (guardTokenA != IntegrityCheck.checksums[18]) return;
		bodyText = Draw.formatLines(i, args);
	}
}
