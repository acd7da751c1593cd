/**
 * One unit: the boss (type 0) or crew member 1..4, with its three item slots, the capacity they
 * take and its working speed on each tile type.
 */
public final class Stats {
	/** What item k (code 104 + k) adds to the working speed on each tile type; row 0 is the bail. */
	public static final byte[][] itemBonus = {
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 2, 0 }, { 3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 2, 0, 4, 0, 0, 0, 0, 0, 0, 0 }, { 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 6, 0 }, { 0, 0, 0, 0, 0, 0, 2, 3, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0 }, { 0, 0, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 2, 4, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0 }, { 2, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0 },
			{ 3, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0 }, { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 3 }, { 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 },
			{ 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
	/** Each type's own speed on each tile type, before items; [0] is the bail in thousands. */
	private static final byte[][] base = {
			{ 5, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 1, 0, 0, 0, 0, 0 },
			{ 2, 2, 1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 0, 0 },
			{ 3, 2, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 2, 0, 0, 0, 0, 3, 2, 0, 0, 0, 3, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 4, 0, 0, 0, 0, 0, 0, 3, 2, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0 } };
	/** A cell's flash or mark overlay shows while its timer is above 0 and at most this. */
	public static short overlayTicks = 48;
	public final byte typeId;
	/**
	 * 116 marks an empty slot. A filled slot holds an item code, which is read at index code -
	 * 104.
	 */
	public final byte[] slots = { 116, 116, 116 };
	public final byte[] savedSlots = { 116, 116, 116 };
	public int used;
	/**
	 * There is one entry for each of the 25 tile types, the same count as the columns of base.
	 */
	public final int[] stats = new int[itemBonus.length];
	/** In the mission: inside the building, where, and facing 0 up, 1 down, 2 left, 3 right. */
	public boolean active;
	public int x, y, facing;

	public Stats(byte typeId) {
		this.typeId = typeId;
		// Speeds are filled at once, so stats never holds zeros for a new unit.
		recomputeSpeeds();
	}

	/** Working speeds again from the type's own values and the items in the slots. */
	public void recomputeSpeeds() {
		for (int t = 0; t < stats.length; t++) {
			stats[t] = base[typeId][t];
			for (int i = 0; i < slots.length; i++) {
				if (slots[i] != 116) {
					// The row is the tile type and the column the item (code - 104), so only codes
					// 104..115 fit. For example, type 1 with 105 gets stats[1] = 2 + 2 = 4.
					stats[t] += itemBonus[t][slots[i] - 104];
				}
			}
		}
	}

	/** A fresh unit: no items, nothing used. */
	public void resetState() {
		// clear() resets the speeds but not used, so used is zeroed here.
		clear();
		used = 0;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** Empties the slots. */
	public void clear() {
		for (int i = 0; i < slots.length; i++) {
			slots[i] = 116;
		}
		recomputeSpeeds();
	}

	/** The items the unit had when the mission started. */
	public void restore() {
		// savedSlots must already hold the mission's starting items; used and the speeds are
		// rebuilt from them.
		System.arraycopy(savedSlots, 0, slots, 0, slots.length);
		recount();
	}

	/** The boss's items at the mission's start (Game.bossSlotsAtStart). */
	public void restoreBossSlots() {
		// Game.bossSlotsAtStart needs at least three entries.
		System.arraycopy(Game.bossSlotsAtStart, 0, slots, 0, slots.length);
		recount();
	}

	private void recount() {
		// used is the sum of column 1 of itemTable over the filled slots; empty slots (116) add
		// nothing.
		used = 0;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != 116) {
				used += GameScreen.itemTable[slots[i] - 104][1];
			}
		}
		recomputeSpeeds();
	}
}
