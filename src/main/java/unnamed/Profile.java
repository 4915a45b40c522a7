package unnamed;

/**
 * How a new game is set up: whether the two-way choice (screen 3) is asked, and whether the
 * current play is the career.
 */
public final class Profile {
    public static boolean selectionRequired;
    public static boolean careerMode;

    /**
     * The class holds only static flags and is never created.
     */
    private Profile() {
    }
}
