package unnamed;

/**
 * What the current round allows.
 */
public final class LevelInfo {
    public int timeLimit = 30;

    /** Round length in 1.2-second units. */
    public final int getTimeLimit() {
        return timeLimit;
    }
}
