package unnamed;

/**
 * A piece of game text: the characters of one text id, a header field or a slice of either.
 */
public final class TextBuffer {
    public char[] chars;
    public int glyphCount;

    public TextBuffer() {
        set("");
    }

    public TextBuffer(String s) {
        set(s);
    }

    final void set(String s) {
        chars = s.toCharArray();
        glyphCount = chars.length;
    }

    /**
     * An end or start past the text is clamped to its length, and end <= start gives an empty
     * slice. A negative start is not clamped, so the String constructor throws.
     */
    public final TextBuffer slice(int start, int end) {
        if (start > glyphCount) {
            start = glyphCount;
        }
        if (end > glyphCount) {
            end = glyphCount;
        }
        return new TextBuffer(new String(chars, start, end > start ? end - start : 0));
    }

    /**
     * This builds a new buffer and leaves both inputs unchanged.
     */
    public final TextBuffer append(TextBuffer other) {
        return new TextBuffer(toString() + other.toString());
    }

    public final String toString() {
        return new String(chars, 0, glyphCount);
    }
}
