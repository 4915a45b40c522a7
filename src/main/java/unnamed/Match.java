package unnamed;

/**
 * Starts what the menu asks for: a career game (new or continued) and challenge games.
 */
public final class Match {
    public final void select(int option) {
    }

    public final void start(SpriteSet set, int kind) {
    }

    public final void startChallenge(int level, int kind) {
    }
}
