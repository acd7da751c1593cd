/**
 * The game's fixed tables. The arrays are shared and GameScreen moves some entries at run time.
 */
public interface GameTables {
	/**
	 * One row a sprite: [0] image set, [1] y of its first frame in that image (frames stand side by
	 * side), [2] width, [3] height. A width of 0 marks an unused id. Sprite 43 is the font: its
	 * glyphs are drawn with the system font.
	 */
	short[][] spriteSizes = {
			{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 1, 0, 24, 24 }, { 0, 0, 8, 16 }, { 4, 0, 24, 24 },
			{ 0, 16, 24, 24 }, { 0, 40, 9, 9 }, { 2, 0, 176, 140 }, { 0, 49, 16, 16 }, { 0, 65, 16, 20 },
			{ 0, 0, 0, 0 }, { 4, 24, 24, 24 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
			{ 0, 85, 4, 4 }, { 0, 89, 6, 6 }, { 0, 95, 8, 8 }, { 0, 103, 16, 16 }, { 0, 119, 24, 24 },
			{ 5, 0, 24, 24 }, { 6, 0, 24, 24 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 65, 16, 20 },
			{ 0, 0, 0, 0 }, { 1, 24, 20, 20 }, { 0, 0, 0, 0 }, { 1, 44, 8, 20 }, { 1, 64, 24, 20 },
			{ 1, 84, 24, 20 }, { 1, 104, 8, 16 }, { 1, 120, 8, 16 }, { 1, 136, 8, 8 }, { 1, 144, 30, 10 },
			{ 1, 154, 30, 10 }, { 1, 164, 30, 10 }, { 1, 174, 30, 10 }, { 1, 184, 20, 15 }, { 1, 199, 12, 9 },
			{ 1, 208, 12, 12 }, { 1, 220, 16, 16 }, { 1, 236, 16, 16 }, { 0, 0, 5, 13 }, { 1, 252, 7, 7 },
			{ 1, 259, 5, 5 }, { 3, 0, 24, 24 }, { 3, 24, 24, 24 } };

	/**
	 * The nine hub nodes: x, y relative to the hub picture and the text id of the node's tooltip. 0
	 * notebook, 1 plan, 2 boss, 3..6 crew, 7 start the job, 8 back menu; 1 and 8 are moved to the top
	 * corners at run time.
	 */
	int[][] buttonPositions = { { 14, 96, 264 }, { 0, 0, 265 }, { 82, 96, 266 }, { 16, 40, 267 },
			{ 58, 40, 268 }, { 104, 40, 269 }, { 146, 40, 270 }, { 150, 96, 271 }, { 0, 0, 272 } };

	/** Rows 1..4: where crew member i's label (sprite 34 + i - 1) goes; row 0 is not used. */
	short[][] labelPositions = { { 0, 0 }, { 8, 56 }, { 50, 56 }, { 96, 56 }, { 138, 56 } };

	/**
	 * One row a tile type: [0..3] frame of sprite 4 facing up, down, left, right (the open or done
	 * frame is the next one), [4] frame of the plan sprite, [5] flags: bit 0 blocks until done, bit 5
	 * wall, bit 6 and bit 7 half-cell layers.
	 */
	byte[][] tileInfo = {
			{ 0, 0, 0, 0, 0, 0 }, { 2, 2, 2, 2, 1, 65 }, { 4, 4, 4, 4, 2, 65 }, { 6, 6, 6, 6, 3, 65 },
			{ 8, 8, 8, 8, 4, 1 }, { 10, 10, 10, 10, 5, 0 }, { 12, 12, 12, 12, 6, (byte) 128 },
			{ 14, 14, 14, 14, 7, 1 }, { 16, 16, 16, 16, 8, 1 }, { 18, 18, 18, 18, 9, 0 },
			{ 20, 20, 20, 20, 10, 1 }, { 22, 22, 22, 22, 11, 0 }, { 24, 24, 24, 24, 12, 1 },
			{ 26, 26, 26, 26, 13, 1 }, { 28, 28, 28, 28, 14, 1 }, { 30, 30, 30, 30, 15, 65 },
			{ 32, 32, 32, 32, 16, 1 }, { 34, 34, 34, 34, 17, 1 }, { 36, 36, 36, 36, 18, 1 },
			{ 38, 38, 38, 38, 19, 1 }, { 40, 40, 40, 40, 20, 1 }, { 42, 42, 42, 42, 21, 32 },
			{ 44, 44, 44, 44, 22, 0 }, { 46, 46, 46, 46, 23, 0 }, { 48, 48, 48, 48, 24, 0 } };
}
