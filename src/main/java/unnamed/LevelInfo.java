package unnamed;

/**
 * What the current round allows.
 */
public final class LevelInfo {
    /**
     * 60 units of 1.2 seconds make 72 seconds.
     */
    public int timeLimit = 60;

    /**
     * Round length in 1.2-second units. The wall volley reshuffles its targets at 15, 30 and 45
     * on hard, so its round runs past 45.
     */
    public final int getTimeLimit() {
        return timeLimit;
    }
}
