package unnamed;

/**
 * The bank of sound effects.
 */
public final class Sounds {
    public final void load(int bank) {
    }
}
