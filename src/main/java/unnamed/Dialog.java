package unnamed;

/**
 * Opens the hint panel of a game with a text id, beside the hint portrait.
 */
public final class Dialog {
    public int portraitFrame;

    public final void show(int textId) {
        // Every hint uses the same box arguments; only the text id changes.
        GameState.text.openTextBox(-1, textId, 0, 0, 236, 262, 120, 164);
    }
}
