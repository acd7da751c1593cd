/**
 * The check values that every guarded method of GameScreen and DialogManager compares its own
 * code with: entries 8 to 13 are GameScreen's integrityCode8..13, 18 and 19 DialogManager's
 * guardTokenA and guardTokenB.
 */
public final class IntegrityCheck {
	/**
	 * The entries at 0..7 and 14..17 are 0 and belong to none of the guarded methods listed above.
	 */
	public static int[] checksums = { 0, 0, 0, 0, 0, 0, 0, 0, 50035, 57483, 26747, 44771, 8349, 64322, 0, 0, 0, 0,
			13853, 5391 };
}
