package unnamed;

/**
 * The current map's challenge spots: x, y, the index of the game's entry and its type.
 */
public final class Level {
    public int[][] tiles = new int[0][4];
    public int unitCount;

    /** The spot the player is led to from (x, y), or -1. */
    public final int tileAt(int x, int y) {
        return -1;
    }

    public final void spawnLabel(int x, int y, int style, int life) {
    }
}
