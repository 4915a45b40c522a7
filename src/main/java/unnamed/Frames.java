package unnamed;

/**
 * The career's medals and first wins. Each career spot has a medal id; its medal is 0 gold,
 * 1 silver, 2 bronze or 3 none. First wins of the map's two lob rounds are flags 0 and 5.
 */
public final class Frames {
    public static final int NONE = 3;

    /**
     * One byte per medal id, so ids must be 0..31.
     */
    public byte[] medals = new byte[32];
    public int wins;

    public Frames() {
        clear();
    }

    public final void clear() {
        for (int i = 0; i < medals.length; i++) {
            medals[i] = NONE;
        }
        wins = 0;
    }

    public final boolean isSet(int index) {
        // Flags are bits of an int, so index must be 0..31.
        return (wins >> index & 1) != 0;
    }

    public final void set(int index) {
        wins |= 1 << index;
    }

    /** The map icon frame of a spot: 0 still open, 1 a medal won, 2 gold. */
    public final int frameOf(int id) {
        return medals[id] == NONE ? 0 : medals[id] == 0 ? 2 : 1;
    }

    /** The medal of a spot: 0 gold, 1 silver, 2 bronze, 3 none. */
    public final int valueOf(int id) {
        return medals[id];
    }

    /**
     * Gives a spot the medal a score earns against the thresholds of the game played there
     * (row Settings.gameKind), keeping the better of the old and the new one.
     */
    public final void award(int id, int score) {
        int[] limits = Effects.thresholds[Settings.gameKind];
        // For example, game kind 4 with score 700 gives silver: 700 is at least 600 but below
        // 1000.
        int medal = score >= limits[0] ? 0 : score >= limits[1] ? 1 : score >= limits[2] ? 2 : NONE;
        // A lower value is a better medal, so only an improvement is written, and NONE never
        // replaces a medal.
        if (medal < medals[id]) {
            medals[id] = (byte) medal;
        }
    }
}
