package unnamed;

/**
 * The medals and first wins kept for the career.
 */
public final class Frames {
    public final boolean isSet(int index) {
        return false;
    }

    public final void set(int index) {
    }

    public final int frameOf(int type) {
        return 0;
    }

    public final int valueOf(int type) {
        return 3;
    }
}
