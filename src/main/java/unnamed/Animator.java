package unnamed;

/**
 * Frame animations made of a sprite slot's frames.
 */
public final class Animator {
    private int count;

    /** Registers an animation of a slot's frames and returns its id. */
    public final int createAnimation(int kind, int slot, int firstFrame, int frames) {
        // Ids are 0, 1, 2 and so on in call order; the arguments are not kept.
        return count++;
    }
}
