package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The text system: the language header, the text packs of the current language, and the drawing
 * of texts, by id, with the game font.
 *
 * The header (/hdr) is UTF-8 text, one line per language, its fields separated by tabs: the
 * language's own name, the two soft-key labels of the language list (back, then select), the
 * locale it answers to, and the resource names of its text packs. A pack is UTF-8 text with one
 * text a line: the id, a tab, the text ('|' breaks a line).
 */
public final class Renderer {
    private static MIDlet midlet;
    private static Graphics graphics;
    private static Font font = Font.getDefaultFont();
    private static int mode = 1;
    private static int language;
    private static String[][] languages = new String[0][];
    private static Hashtable texts = new Hashtable();

    private Renderer() {
    }

    public static void init(MIDlet m) {
        midlet = m;
    }

    /** Reads the header and returns the number of languages. */
    public static int loadHeader(byte[] data) throws Exception {
        // Blank lines are skipped, so a language's index counts only non-blank lines.
        Vector lines = split(new String(data, "UTF-8"), '\n');
        Vector found = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.trim().length() > 0) {
                Vector fields = split(line, '\t');
                String[] entry = new String[fields.size()];
                fields.copyInto(entry);
                found.addElement(entry);
            }
        }
        languages = new String[found.size()][];
        found.copyInto(languages);
        return languages.length;
    }

    /** Field of language entry: 0 its name, 1 and 2 its soft-key labels, 3 its locale. */
    public static void readEntry(int entry, int field, TextBuffer dest) {
        // An entry out of range, or a field past the end of its line, gives empty text.
        if (entry >= 0 && entry < languages.length && field < languages[entry].length) {
            dest.set(languages[entry][field]);
        } else {
            dest.set("");
        }
    }

    public static void setLanguage(byte lang) {
        language = lang;
    }

    /** Loads text pack n of the current language; a language may list fewer packs. */
    public static void loadPack(int n) throws Exception {
        // Pack 1 starts a fresh table and later packs add to it. Packs therefore load from 1
        // upward, and a later pack's id replaces an earlier one's text.
        if (n == 1) {
            texts = new Hashtable();
        }
        // Pack n is field 3 + n, so pack 1 is field 4. A pack the header does not list is skipped,
        // but a listed pack missing from the resources throws.
        if (language < 0 || language >= languages.length || 3 + n >= languages[language].length) {
            return;
        }
        String name = languages[language][3 + n];
        InputStream in = midlet.getClass().getResourceAsStream(name);
        if (in == null) {
            throw new Exception("missing text pack " + name);
        }
        Vector lines = split(new String(readAll(in), "UTF-8"), '\n');
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int tab = line.indexOf('\t');
            // Lines without a tab, or with nothing before it, are skipped. An id that is not a
            // number throws out of loadPack.
            if (tab > 0) {
                texts.put(new Integer(Integer.parseInt(line.substring(0, tab).trim())), line.substring(tab + 1));
            }
        }
    }

    /** The text of an id in the current language, in dest or, when dest is null, in a new buffer. */
    public static TextBuffer getText(int id, TextBuffer dest) {
        Object s = texts.get(new Integer(id));
        if (dest == null) {
            dest = new TextBuffer();
        }
        dest.set(s == null ? "" : (String) s);
        return dest;
    }

    /** The number a text id holds, 0 when it holds none. */
    public static int lookupValue(int id) {
        try {
            // Spaces around the number are allowed.
            return Integer.parseInt(getText(id, null).toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- font and drawing

    /**
     * The game font. The font image carries no glyphs, so the phone's own bold font draws the
     * texts.
     */
    public static Object createFont(Image image, byte[] metrics) {
        // The image and metrics are not read.
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static void setFont(Object f) {
        if (f instanceof Font) {
            font = (Font) f;
        }
    }

    public static int getFontHeight() {
        return font.getHeight();
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public static int getMode() {
        return mode;
    }

    /** Drawing mode: 1 white text with a dark outline, 0 plain dark text. */
    public static void setMode(int m) {
        mode = m;
    }

    public static int textWidth(TextBuffer t) {
        return font.charsWidth(t.chars, 0, t.glyphCount);
    }

    public static void drawText(TextBuffer t, int x, int y, int anchor) {
        drawString(t.toString(), x, y, anchor);
    }

    /** Draws count glyphs of t from index, as one piece of text. */
    public static void drawChar(TextBuffer t, int index, int count, int x, int y, int anchor) {
        drawText(t.slice(index, index + count), x, y, anchor);
    }

    private static void drawString(String s, int x, int y, int anchor) {
        // Graphics.drawString needs both a horizontal and a vertical anchor, so LEFT and TOP are
        // the defaults.
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        // Text may not be anchored at VCENTER, so it is drawn from TOP, shifted up by half the
        // font height.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= font.getHeight() >> 1;
        } else if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        graphics.setFont(font);
        // The four dark copies, each offset by one pixel, make the outline, and the white text is
        // drawn on top.
        if (mode == 1) {
            graphics.setColor(0x202020);
            graphics.drawString(s, x - 1, y, anchor);
            graphics.drawString(s, x + 1, y, anchor);
            graphics.drawString(s, x, y - 1, anchor);
            graphics.drawString(s, x, y + 1, anchor);
            graphics.setColor(0xFFFFFF);
        } else {
            graphics.setColor(0x202020);
        }
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Wraps t into lines of at most width pixels, breaking at spaces and always at breakChar.
     * Returns the line count in [0], then the start of each line, then the end of the text.
     */
    public static short[] wrapText(TextBuffer t, short[] buf, int width, short breakChar) {
        Vector starts = new Vector();
        int start = 0;
        int lastSpace = -1;
        for (int i = 0; i < t.glyphCount; i++) {
            char c = t.chars[i];
            if (c == breakChar) {
                starts.addElement(new int[]{start});
                start = i + 1;
                lastSpace = -1;
            } else {
                if (c == ' ') {
                    lastSpace = i;
                }
                // A line breaks only at a space that follows its start. A single word wider than
                // width stays on one line and runs past width.
                if (font.charsWidth(t.chars, start, i + 1 - start) > width && lastSpace > start) {
                    starts.addElement(new int[]{start});
                    // The space at a soft break ends the line before and is removed when the line
                    // is drawn.
                    start = lastSpace + 1;
                    lastSpace = -1;
                }
            }
        }
        starts.addElement(new int[]{start});
        int n = starts.size();
        // buf is reused only when it has room for n + 2 entries.
        short[] out = buf != null && buf.length >= n + 2 ? buf : new short[n + 2];
        out[0] = (short) n;
        for (int i = 0; i < n; i++) {
            out[i + 1] = (short) ((int[]) starts.elementAt(i))[0];
        }
        // Each line ends one before the next start, and this end mark keeps that rule true for the
        // last line. For example, "ab|cd" with '|' as the break gives {2, 0, 3, 6}, so the lines
        // are "ab" over [0, 2) and "cd" over [3, 5).
        out[n + 1] = (short) (t.glyphCount + 1);
        return out;
    }

    /** Draws count wrapped lines from line first (1-based), one under the other from yTop. */
    public static void drawLines(TextBuffer t, short[] breaks, int first, int count, int x, int yTop, int anchor) {
        for (int i = 0; i < count && first + i <= breaks[0]; i++) {
            int line = first + i;
            int start = breaks[line];
            int end = breaks[line + 1] - 1;
            if (end > t.glyphCount) {
                end = t.glyphCount;
            }
            // trim removes the space left at the end of a soft-broken line.
            String s = new String(t.chars, start, end > start ? end - start : 0).trim();
            // Lines are the font height plus 2 pixels apart.
            drawString(s, x, yTop + i * (font.getHeight() + 2), anchor);
        }
    }

    /** The pieces of s between separators, without a trailing carriage return. */
    static Vector split(String s, char separator) {
        Vector parts = new Vector();
        int from = 0;
        // Going to i == length adds the last piece. An empty string gives one empty piece, and a
        // trailing separator gives a trailing empty piece.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == separator) {
                String part = s.substring(from, i);
                if (part.endsWith("\r")) {
                    part = part.substring(0, part.length() - 1);
                }
                parts.addElement(part);
                from = i + 1;
            }
        }
        return parts;
    }

    /** Everything a stream holds; the stream is closed. */
    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        // Reading stops when read returns -1 at the end of the stream.
        while ((n = in.read(chunk)) > 0) {
            out.write(chunk, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
