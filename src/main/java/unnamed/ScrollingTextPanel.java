/*
 * Draws the game's text screens: a language list with soft-key labels, version and number strings,
 * and one animated text panel that slides or unrolls in, scrolls by page, and slides or rolls up
 * on leaving. loadAssets must run first, because it reads the header that sets languageCount and
 * installs the font that every draw uses. setLanguage then loads the language packs and calls
 * refresh, which re-runs configure on the last panel. Each frame the caller runs updateTextBox to
 * move the panel and read scroll keys, then paint to draw it centred at posX/posY. All drawing
 * goes through Renderer after setGraphics hands it the target Graphics.
 */
package unnamed;

import com.ea.fifastreet3.NovusMidlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingTextPanel {
    // actually more like UI panels w/ scrolling text

    public ScrollingTextPanel() {
        // Starts with the default panel bounds: centred at 120,152, 232 wide and 276 tall on the
        // 240x320 screen.
        resetBounds();
    }

    public final void drawVersion(Graphics pGraphics, int x, int y) {
        Renderer.setGraphics(pGraphics);

        // The version text is built on the first call only and reused after that.
        if (versionText == null) {
            versionText = new TextBuffer("V" + NovusMidlet.version);
        }

        Renderer.drawText(versionText, x, y, 0x21);
    }

    public final void drawItems(Graphics pGraphics, int focus, int offset) {
        Renderer.setGraphics(pGraphics);

        // Field 1 of the focused entry is the label drawn in a bottom corner, left or right
        // depending on softkeysSwapped.
        Renderer.readEntry(focus, 1, scratchText);

        if (GameState.softkeysSwapped) {
            Renderer.drawText(scratchText, 2 + offset, 318, 36);
        } else {
            Renderer.drawText(scratchText, 238 + offset, 318, 40);
        }

        // Field 2 is drawn as well, in the opposite corner, only when the active menu's screenId
        // is 0x37.
        if (GameState.activeMenu.screenId == 0x37) {
            Renderer.readEntry(focus, 2, scratchText);

            if (GameState.softkeysSwapped) {
                Renderer.drawText(scratchText, 238 + offset, 318, 40);
            } else {
                Renderer.drawText(scratchText, 2 + offset, 318, 36);
            }

        }

        // paintX is reset on every call, so the bar is tiled once, for the focused row only.
        paintX = 0;
        for (int i = 0; i < languageCount; ++i) {
            if (i == focus) {
                Assets.cursorSprite.setFrame(1);

                // tile the highlight bar across the screen width
                while (paintX < 240) {
                    Assets.cursorSprite.setPosition(paintX, (rowHeight >> 1) + (rowHeight >> 2) + i * rowHeight);
                    Assets.cursorSprite.paint(pGraphics);
                    paintX += Assets.cursorSprite.getWidth();
                }
            }

            Renderer.readEntry(i, 0, scratchText);
            // Rows are centred at three quarters of rowHeight plus i rows: with 53 that is 26 + 13
            // = 39, then 92, then 145, and so on.
            Renderer.drawText(scratchText, 120 + offset, (rowHeight >> 1) + (rowHeight >> 2) + i * rowHeight, 1);
        }
    }

    /**
     * Resolves text id idx without a target buffer and returns its width in pixels.
     */
    public final int measureId(int idx) {
        return Renderer.textWidth(Renderer.getText(idx, null));
    }

    public final void resetBounds() {
        setBounds(120, 152, 232, 276);
    }

    /**
     * Reads the whole resource into the shared 10000-byte buffer, then copies only the bytes read
     * into a new array. Returns null when the resource is missing or a read throws. At most 10000
     * bytes are kept, because each read asks only for the space that is left.
     */
    private byte[] loadResource(String path) {
        byte[] dest = null;

        try {
            InputStream in = NovusMidlet.instance.getClass().getResourceAsStream(path);
            if (in != null) {
                int len = in.read(buffer);
                int offset = 0;
                int max = MAX_TEXTBUFFER;
                // read returns -1 at end of stream and 0 once max reaches 0, so either case ends
                // the loop.
                while (len > 0) {
                    offset += len;
                    max -= len;

                    len = in.read(buffer, offset, max);

                }
                in.close();

                dest = new byte[offset];
                System.arraycopy(buffer, 0, dest, 0, offset);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return dest;

    }

    public final void drawNumber(Graphics pGraphics, int value, int x, int y, int anchor,
            int reserved) {
        Renderer.setGraphics(pGraphics);

        // text 201 holds the glyph table; each 6-bit group of the value picks one glyph
        TextBuffer glyphs = Renderer.getText(201, null);

        // Five 6-bit groups are taken from the absolute value, lowest first, and each is prepended
        // so the highest group comes first. Example: 70 gives groups 6, 1, 0, 0, 0, so the text is
        // glyphs 0, 0, 0, 1, 6. The sign is dropped.
        int param = Math.abs(value);

        numberText = glyphs.slice(param & 63, (param & 63) + 1);
        for (int i = 1; i < 5; ++i) {
            param >>= 6;
            numberText = glyphs.slice(param & 63, (param & 63) + 1).append(numberText);
        }

        Renderer.drawText(numberText, x, y, anchor);
    }

    public final void drawId(Graphics pGraphics, int id, int x, int y,
            int anchor) {
        Renderer.setGraphics(pGraphics);

        Renderer.drawText(Renderer.getText(id, null), x, y, anchor);
    }

    public final void drawWithMode(Graphics gfx, int idx, int x, int y, int mode, int anchor) {
        Renderer.setGraphics(gfx);
        // The current mode is saved and restored after the draw, so the caller's mode is left as
        // it was.
        savedMode = Renderer.getMode();

        Renderer.setMode(mode);

        Renderer.drawText(Renderer.getText(idx, null), x, y, anchor);

        Renderer.setMode(savedMode);
    }

    /**
     * The header must load before anything uses languageCount; a failure leaves languageCount at its
     * earlier value.
     */
    public final void loadAssets() {
        Renderer.init(NovusMidlet.instance);

        try {
            byte[] temp = null;
            temp = loadResource("/hdr");

            // loadHeader returns the language count, which bounds the loops in drawItems and
            // findLanguage.
            languageCount = Renderer.loadHeader(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // If the image fails to load, fontImages[0] stays null and is still passed to
            // createFont.
            fontImages[0] = Image.createImage("/FS3_mainfont.png");
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // The font pairs the glyph image with its .rff description and becomes the current font.
        fonts[0] = Renderer.createFont(fontImages[0], loadResource("/FS3_mainfont.rff"));

        Renderer.setFont(fonts[0]);
    }

    /**
     * The language whose locale starts the phone's locale, or -1 - 0 when none does, so that the
     * list starts at the first language.
     */
    public final int findLanguage(String locale) {
        // Field 3 of each entry is compared case-insensitively as a prefix, so "fr_FR" matches
        // "fr". Empty fields are skipped, since an empty prefix would match every locale.
        TextBuffer field = new TextBuffer();
        for (int i = 0; i < languageCount; i++) {
            Renderer.readEntry(i, 3, field);
            if (field.glyphCount > 0 && locale.toLowerCase().startsWith(field.toString().toLowerCase())) {
                return i;
            }
        }
        return -1;
    }

    public final int lookupValue(int idx) {
        return Renderer.lookupValue(idx);
    }

    public final void setLanguage(byte language) {
        // The name comes from field 0 of the chosen entry, read after the switch, and is compared
        // in lower case. This method only sets frenchVersion and never clears it.
        Renderer.setLanguage(language);
        TextBuffer name = new TextBuffer();
        Renderer.readEntry(language, 0, name);

        String str = name.toString().toLowerCase();
        if (str.equals("fran\u00e7ais")) {
            GameState.frenchVersion = true;
        }

        // Each pack loads inside its own try, so a failing pack does not stop the ones after it.
        try {
            Renderer.loadPack(1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Renderer.loadPack(2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Renderer.loadPack(3);
        } catch (Exception e) {
            e.printStackTrace();
        }

        GameState.setLanguage(language);

        // Re-runs configure on the open panel so its text is fetched and wrapped again in the new
        // language.
        refresh();

    }

    // animation
    private static final int PANEL_HIDDEN = 3;
    /**
     * Panel states: ENTER moves in, SHOW waits and scrolls, LEAVE moves out, and HIDDEN draws
     * nothing; updateTextBox steps between them.
     */
    private static final int PANEL_ENTER = 0;
    private static final int PANEL_SHOW = 1;
    private static final int PANEL_LEAVE = 2;

    public static int languageCount = 0;

    private TextBuffer versionText;

    private int rowHeight = 53;

    public int paintX = 0;

    public Object[] fonts = new Object[2];
    public Image[] fontImages = new Image[2];

    private static final int MAX_TEXTBUFFER = 10000;

    /**
     * Scratch space for loadResource, static and shared by all instances; it caps a resource at
     * 10000 bytes.
     */
    private static final byte[] buffer = new byte[MAX_TEXTBUFFER];

    private TextBuffer numberText;

    private int savedMode = 1;

    /**
     * Shared buffer that readEntry refills before each use.
     */
    private static TextBuffer scratchText = new TextBuffer("");

    private int state = PANEL_HIDDEN;

    private int transition = 0;
    private int frameStyle = 0;
    private int result = 255;

    // current position
    private int posX = 0, posY = 0;
    /**
     * Index of the first wrapped line shown; it moves by whole pages.
     */
    private int scrollLine = 0;

    private int targetX = 120, targetY = 160;

    // per-frame movement
    private int stepX = 0, stepY = 0;
    /**
     * Pixels hidden at the bottom of the panel body. It counts down to 0 while the panel unrolls
     * and up to height - 20 while it rolls up.
     */
    private int collapse = 0;
    private int width = 220, height = 300;

    private int color = 0xffffff;
    private int headerHeight = 0;
    private boolean notScrollable = false;
    private int linesPerPage = 0;
    private String message;
    private int baseX;

    public TextBuffer text;
    /**
     * Output of wrapText. Entry 0 holds the number of wrapped lines, which is why drawing starts
     * at scrollLine + 1.
     */
    public short[] lineBreaks;

    public int fontHeight = 0;

    private static final int MAX_ITEMS = 150;

    /**
     * Shared output array for wrapText, 150 entries long.
     */
    private static short[] lineBuffer = new short[MAX_ITEMS];

    // -123 marks a panel that has never been configured
    public int titleId = -123;
    public int textId;
    public int styleFlags;
    public int animFlags;

    /**
     * baseX follows every new x, so offsetPosition always measures from the latest bounds.
     */
    private void setBounds(int x, int y, int width, int height) {
        this.width = width;
        this.height = height;
        this.targetX = x;
        this.baseX = targetX;
        this.targetY = y;
    }

    /**
     * Places the panel at once. The offset is taken from baseX rather than from the current
     * target, so repeated calls do not add up: with baseX 120, an offset of 10 gives 130 every
     * time.
     */
    public final void offsetPosition(int offset) {
        targetX = baseX + offset;
        posX = targetX;
    }

    /**
     * Size and centre are set first, because configure derives start positions, collapse and
     * linesPerPage from them.
     */
    public final void openTextBox(int titleId, int textId, int styleFlags, int animFlags, int width, int height,
            int x, int y) {

        setBounds(x, y, width, height);

        configure(titleId, textId, styleFlags, animFlags);
    }

    public final void refresh() {
        if (titleId != -123) {
            configure(titleId, textId, styleFlags, animFlags);
        }

    }

    /**
     * Stores the arguments for refresh, then derives the header height, scroll mode, wrapped text,
     * entry path and page size. In styleFlags, 256 turns off scrolling, 128 fits the height to the
     * text, and the low 5 bits pick the frame. In animFlags, the low 3 bits pick the entry
     * direction, 0x40 adds the unroll, and bits 7 to 9 pick the exit; 0 shows the panel at once.
     */
    public final void configure(int titleId, int textId, int styleFlags, int animFlags) {
        this.titleId = titleId;
        this.textId = textId;
        this.styleFlags = styleFlags;
        this.animFlags = animFlags;
        frameStyle = styleFlags;

        if (titleId == -1) {
            headerHeight = 0;
        } else {
            headerHeight = 20;
        }

        if ((styleFlags & 256) == 256) {
            notScrollable = true;
        } else {
            notScrollable = false;
            // Pending up and down presses are cleared, so a press made before the panel opened
            // does not scroll it.
            GameState.keyUp = false;
            GameState.keyDown = false;
        }

        Renderer.setFont(fonts[0]);
        fontHeight = Renderer.getFontHeight();

        text = Renderer.getText(textId, null);

        lineBreaks = null;

        // Text is wrapped to 220 pixels into the shared lineBuffer.
        lineBreaks = Renderer.wrapText(text, lineBuffer, 220, (short) 124);

        if ((styleFlags & 128) == 128) {
            // fit the panel height to the wrapped text
            int h = lineBreaks[0] * (fontHeight + 2);
            h = h > 276 ? 276 : h;

            // Example: 5 lines with fontHeight 14 give 80 pixels, and with a title the height
            // becomes 80 + 20 + 4 = 104. The text part is capped at 276, and the centre resets to
            // the default 120,152.
            setBounds(120, 152, 236, h + headerHeight + 4);
        }

        frameStyle = styleFlags & 0x1f;

        transition = animFlags;

        if ((transition & 0x40) == 64) {
            // An unrolling panel starts with all but a 20-pixel strip hidden.
            collapse = height - 20;
        }

        if (transition == 0) {
            state = PANEL_SHOW;
            posX = targetX;
            posY = targetY;
        } else {
            state = PANEL_ENTER;
            switch (transition & 7 // get low 3 bits
            ) {
                case 1: // starts below the screen
                    posX = targetX;
                    // Start positions lie a full panel size past the edge, so the panel begins
                    // entirely off screen.
                    posY = 320 + height;
                    stepX = 0;
                    stepY = -4;
                    break;
                case 2: // starts above the screen
                    posX = targetX;
                    posY = 0 - height;
                    stepX = 0;
                    stepY = 4;
                    break;

                case 3: // starts right of the screen
                    posX = 240 + width;
                    posY = targetY;
                    stepX = -4;
                    stepY = 0;
                    break;
                case 4: // starts left of the screen
                    posX = 0 - width;
                    posY = targetY;
                    stepX = 4;
                    stepY = 0;
                    break;
                default: // no direction: it unrolls where it stands
                    posX = targetX;
                    posY = targetY;
                    break;
            }
        }

        // Every configure starts at the first line.
        scrollLine = 0;

        result = -1;

        // Number of lines per page, below the header. Example: height 262 with fontHeight 14 and
        // no header gives 264 / 16 = 16.
        linesPerPage = (height - headerHeight + 2) / (fontHeight + 2);
    }

    /**
     * Advances one frame. Returns -1 while the panel is visible and 255 once it is hidden.
     */
    public final int updateTextBox() {
        if (state == PANEL_HIDDEN) {
            return 255;
        }

        switch (state) {
            case PANEL_ENTER:
                if (posX == targetX && posY == targetY) {
                    if (collapse > 0) {
                        // Each frame removes a quarter of what is left, so 280 becomes 210, 158,
                        // 119 and so on until it drops under 4 and snaps to 0. After that the
                        // panel is shown.
                        collapse -= collapse >> 2; // unroll
                        if (collapse < 4) {
                            collapse = 0;
                        }
                    } else {
                        state = PANEL_SHOW;
                    }
                } else {
                    // ease towards the target
                    switch (transition & 7 // get low 3 bits
                    ) {
                        case 1:
                            stepX = 0;
                            // Each step covers a quarter of the remaining distance and at least
                            // one pixel, so the panel slows down and lands exactly on the target:
                            // from 444 pixels away the steps are -111, -83, -62 and so on.
                            stepY = 0 - (posY - targetY >> 2);
                            if (stepY == 0) {
                                stepY = -1;
                            }
                            break;
                        case 2:
                            stepX = 0;
                            stepY = targetY - posY >> 2;
                            if (stepY == 0) {
                                stepY = 1;
                            }
                            break;

                        case 3:
                            stepX = 0 - (posX - targetX >> 2);
                            stepY = 0;
                            if (stepX == 0) {
                                stepX = -1;
                            }
                            break;

                        case 4:
                            stepX = targetX - posX >> 2;
                            stepY = 0;
                            if (stepX == 0) {
                                stepX = 1;
                            }
                            break;
                        default:
                            break;
                    }

                    posX += stepX;
                    posY += stepY;
                }
                return -1;

            case PANEL_SHOW:
                if (!notScrollable) {
                    if (GameState.keyUp) {
                        scrollLine -= linesPerPage;
                        if (scrollLine < 0) {
                            scrollLine = 0;
                        }
                        GameState.keyUp = false;
                    }

                    if (GameState.keyDown) {
                        // Moves by one page, and a page that would start past the last line is
                        // undone. With 40 lines and 16 per page, scrollLine goes 0, 16, 32 and
                        // then stays at 32.
                        scrollLine += linesPerPage;

                        if (scrollLine >= lineBreaks[0]) {
                            scrollLine -= linesPerPage;
                        }

                        GameState.keyDown = false;
                    }
                }

                return -1;

            case PANEL_LEAVE:
                // With the unroll bit set, the body first rolls up 20 pixels a frame until only
                // the 20-pixel strip remains; the exit move begins only after that.
                if ((transition & 0x40) == 64 && collapse < height - 20) {

                    collapse += 20;
                    if (collapse > height - 20) {
                        collapse = height - 20;
                    }
                } else {
                    // Exit moves are 20 pixels a frame in the direction given by bits 7 to 9; a
                    // value of 0 hides the panel at once.
                    switch (transition >> 7 & 7) {
                        // get high 3 bits
                        case 0: // finish
                            state = PANEL_HIDDEN;
                            break;
                        case 1: // up
                            stepX = 0;
                            stepY = -20;
                            break;
                        case 2: // down
                            stepX = 0;
                            stepY = 20;
                            break;

                        case 3: // left
                            stepX = -20;
                            stepY = 0;
                            break;

                        case 4: // right
                            stepX = 20;
                            stepY = 0;
                            break;
                        default:
                            break;
                    }

                    // After moving, the panel is hidden once its centre is more than half its size
                    // past an edge.
                    posX += stepX;
                    posY += stepY;

                    // hide once off screen
                    if (posX < (0 - (width >> 1))
                            || posX > (240 + (width >> 1))
                            || posY < (0 - (height >> 1))
                            || posY > (320 + (height >> 1))) {
                        state = PANEL_HIDDEN;
                    }
                }
                return -1;
            case PANEL_HIDDEN:
                return result;
            default:
                return -1;
        }
    }

    /**
     * Draws nothing when hidden. The body is the area below the header, shortened by collapse.
     */
    public final void paint(Graphics g) {
        if (state == PANEL_HIDDEN) {
            return;
        }

        Renderer.setGraphics(g);

        g.setColor(color);

        // Frame style 4 draws three copies of the strip side by side, clipped to the visible body.
        // It then restores a full-screen clip and draws the frame over the same area.
        if (frameStyle == 4) {
            g.setClip(posX - (width >> 1), posY - (height >> 1) + headerHeight - 1, width,
                    height - headerHeight - collapse);

            g.drawImage(Assets.upperStrip, posX - (width >> 1),
                    posY - (height >> 1) + headerHeight - 1, 0x14);
            g.drawImage(Assets.upperStrip, posX - (width >> 1) + Assets.upperStrip.getWidth(),
                    posY - (height >> 1) + headerHeight - 1, 0x14);
            g.drawImage(Assets.upperStrip, posX - (width >> 1)
                    + (Assets.upperStrip.getWidth() << 1),
                    posY - (height >> 1) + headerHeight - 1, 0x14);

            g.setClip(0, 0, 240, 320);

            GameState.drawFrame(g, posX - (width >> 1), posY
                    - (height >> 1) + headerHeight - 1, width,
                    height - headerHeight - collapse);
        }

        if (message != null) {

            GameState.drawString(g, message, GameState.titleFont, posX,
                    posY - (height >> 1) + 16, 0x21, 16776960,
                    0);

        }

        // Draws a full page, or only the lines left on the last page: with 40 lines, scrollLine 32
        // and 16 lines per page, it draws 8 lines starting at entry 33.
        if (lineBreaks[0] - scrollLine > linesPerPage) {
            Renderer.drawLines(text, lineBreaks, scrollLine + 1, linesPerPage, posX, posY
                    + headerHeight - (height >> 1), 0x11);
        } else {
            Renderer.drawLines(text, lineBreaks, scrollLine + 1, lineBreaks[0] - scrollLine, posX, posY
                    + headerHeight - (height >> 1), 0x11);
        }

        // scroll arrows
        if (lineBreaks[0] > linesPerPage) {
            // Arrows appear only when the text is longer than a page: one at the left quarter when
            // there is more text above, one at the right quarter when there is more below, both on
            // the bottom edge.
            if (scrollLine > 0) {
                GameState.arrowSprite.setTransform(0);
                GameState.arrowSprite.setRefPixelPosition(
                        posX - (width >> 2),
                        posY + (height >> 1));
                GameState.arrowSprite.paint(g);
            }
            if (scrollLine < lineBreaks[0] - linesPerPage) {
                GameState.arrowSprite.setTransform(3);
                GameState.arrowSprite.setRefPixelPosition(posX
                        + (width >> 2), posY
                        + (height >> 1));
                GameState.arrowSprite.paint(g);
            }
        }
    }

}
