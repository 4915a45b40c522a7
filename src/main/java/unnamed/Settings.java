package unnamed;

/**
 * The player's settings and progress that the modes read: the difficulty tier, the hint flags,
 * the unlocked challenge tiers, the career level and the map's camera bounds.
 */
public final class Settings {
    /** Difficulty tier 0..2. */
    public static int difficulty;
    /** Per-game hint flags: 0 or 1 = not shown yet, 2 = shown. */
    public static int[] flags = new int[8];
    /**
     * Only the first challenge tier starts unlocked.
     */
    public static boolean[] unlocked = {true, false, false};
    public static int layoutKey;
    public static int startRow;
    public static int careerLevel;
    public static int gameKind;
    /** Camera bounds of the current map, in 32-pixel cells. */
    public static int leftCell, rightCell, topCell, bottomCell;
    /**
     * These three flags are independent and nothing here ties them together.
     */
    public static boolean hasSavedGame;
    public static boolean canContinue;
    public static boolean continueSelected;

    private Settings() {
    }
}
