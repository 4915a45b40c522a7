package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The sprite bank every mode draws through: sprites by slot, a camera in world pixels, and a
 * frame opened with begin(g) and closed with end(), between which draws are queued by layer and
 * then painted lower layers first, in world coordinates minus the view.
 */
public final class SpriteSet {
    public static final int SLOTS = 128;
    private static final int LAYERS = 5;

    private static final int SPRITE = 0, LINE = 1, TRIANGLE = 2, SPOT = 3;

    private static int[] sine;

    public Sprite[] layers = new Sprite[SLOTS];
    private final int[] refX = new int[SLOTS];
    private final int[] refY = new int[SLOTS];
    public Particles particles = new Particles();
    public int viewX;
    public int viewY;

    private final Vector[] queue = new Vector[LAYERS];
    /** Which of the map's six sheet layers are hidden. */
    private final boolean[] hidden = new boolean[6];
    private Graphics graphics;
    private boolean particlesQueued;

    public SpriteSet() {
        init();
        for (int i = 0; i < LAYERS; i++) {
            queue[i] = new Vector();
        }
    }

    // ---------------------------------------------------------------- fixed-point trigonometry

    /** Builds the quarter-turn table once: 1025 steps of 16.16 sine. */
    public static void init() {
        // Built once and shared by every SpriteSet, so constructing more banks does not rebuild
        // it.
        if (sine == null) {
            sine = new int[1025];
            for (int i = 0; i <= 1024; i++) {
                // The table holds 1025 entries so that index 1024 exists and gives exactly 65536
                // (1.0).
                sine[i] = (int) Math.floor(Math.sin(i * Math.PI / 2048) * 65536 + 0.5);
            }
        }
    }

    private static int quarterSine(int a) {
        // Wraps any angle into one turn, negatives included: -1 & 0xFFF is 4095.
        a &= 0xFFF;
        if (a <= 1024) {
            return sine[a];
        } else if (a <= 2048) {
            return sine[2048 - a];
        } else if (a <= 3072) {
            return -sine[a - 2048];
        }
        return -sine[4096 - a];
    }

    /**
     * 4096 steps a turn, 16.16 result. Angle 0 points right and angles grow clockwise on screen,
     * so sin gives the x share and cos the y share of a direction.
     */
    public static int sin(int a) {
        // A quarter turn ahead, so sin(0) is 65536 and sin(1024) is 0, which is what lets sin
        // carry the x share.
        return quarterSine(a + 1024);
    }

    public static int cos(int a) {
        return quarterSine(a);
    }

    /** The angle (0..4095) of the direction (x, y), in the sense of sin and cos above. */
    public static int atan2(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        // The products below go up to about 2^31 times 65536, so they are worked in long.
        long ax = Math.abs(x);
        long ay = Math.abs(y);
        int low = 0;
        int high = 1024;
        // This finds the smallest a in 0..1024 whose y share over x share reaches |y| / |x|. For
        // example, (1, 1) gives 512.
        while (low < high) {
            int mid = (low + high) >> 1;
            if (ax * sine[mid] < ay * sine[1024 - mid]) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        int a = low;
        // The first-quadrant angle is mirrored into the other quadrants: x < 0, y >= 0 gives 2048
        // - a; both negative gives 2048 + a; x >= 0, y < 0 gives 4096 - a.
        if (x < 0) {
            a = y < 0 ? 2048 + a : 2048 - a;
        } else if (y < 0) {
            a = 4096 - a;
        }
        return a & 0xFFF;
    }

    // ---------------------------------------------------------------- the bank

    /** Loads "/name" cut into w×h frames into a slot, with its reference pixel; returns the slot. */
    public final int addSprite(int slot, String name, int w, int h, int rx, int ry) {
        Image image;
        try {
            image = Image.createImage("/" + name);
        } catch (Exception e) {
            throw new RuntimeException("missing sprite " + name);
        }
        layers[slot] = new Sprite(image, w, h);
        layers[slot].defineReferencePixel(rx, ry);
        refX[slot] = rx;
        refY[slot] = ry;
        return slot;
    }

    public final int addSprite(int slot, String name, int w, int h) {
        return addSprite(slot, name, w, h, 0, 0);
    }

    // ---------------------------------------------------------------- camera and frame

    /** Centres the view on the world point (cx, cy). */
    public final void setCamera(int cx, int cy) {
        // The view is 240×320, the same size paintMap covers.
        viewX = cx - 120;
        viewY = cy - 160;
    }

    public final void begin(Graphics g) {
        graphics = g;
        // Clearing this flag lets the particles move again in the new frame.
        particlesQueued = false;
        for (int i = 0; i < LAYERS; i++) {
            queue[i].removeAllElements();
        }
    }

    /** Shows or hides the map cells drawn from one of the six tile sheets. */
    public final void setLayerVisible(int layer, boolean visible) {
        hidden[layer] = !visible;
    }

    /**
     * Draws the map under the view, moves the particles, paints the queued draws layer by layer
     * and closes the frame.
     */
    public final void end() {
        // The map is painted before any queued entry, so every layer lies over it.
        paintMap(graphics);
        queueParticles();
        for (int layer = 0; layer < LAYERS; layer++) {
            for (int i = 0; i < queue[layer].size(); i++) {
                paintEntry(graphics, (int[]) queue[layer].elementAt(i));
            }
            queue[layer].removeAllElements();
        }
    }

    /** Moves the particles one frame and queues them, once a frame. */
    public final void queueParticles() {
        // A mode may call this itself during the frame, and end calls it again. The flag keeps the
        // particles from moving twice.
        if (!particlesQueued) {
            particlesQueued = true;
            particles.update();
            particles.paint(graphics, this, 0, 0);
        }
    }

    /** Each visible cell's tile, from the sheet and frame its value names. */
    private void paintMap(Graphics g) {
        int[][] grid = GameState.tileGrid;
        if (grid == null || GameState.assets == null) {
            return;
        }
        // A view above or left of the map shifts to a negative cell, for example -40 >> 5 = -2,
        // which is raised to 0.
        for (int row = Math.max(0, viewY >> 5); row <= ((viewY + 319) >> 5) && row < grid.length; row++) {
            for (int column = Math.max(0, viewX >> 5); column <= ((viewX + 239) >> 5) && column < grid[row].length; column++) {
                // In a cell value, bits 5..7 pick the sheet and bits 0..3 the frame. Sheets 6 and
                // 7, hidden sheets and frames past a sheet's count draw nothing.
                int sheet = (grid[row][column] >> 5) & 7;
                Sprite tiles = sheet < 6 && !hidden[sheet] ? GameState.assets.sheets[sheet] : null;
                if (tiles != null && (grid[row][column] & 15) < tiles.getRawFrameCount()) {
                    tiles.setFrame(grid[row][column] & 15);
                    tiles.setPosition((column << 5) - viewX, (row << 5) - viewY);
                    tiles.paint(g);
                }
            }
        }
    }

    private void add(int layer, int[] entry) {
        // Out-of-range layers are clamped to 0..4 rather than rejected.
        queue[layer < 0 ? 0 : layer >= LAYERS ? LAYERS - 1 : layer].addElement(entry);
    }

    private void paintEntry(Graphics g, int[] e) {
        // A sprite entry is {kind, slot, frame, x, y, ax, ay, lift, transform}.
        switch (e[0]) {
            case SPRITE:
                Sprite s = layers[e[1]];
                if (s == null) {
                    return;
                }
                s.setFrame(e[2]);
                // One Sprite serves every queued draw of its slot. The anchor and transform are
                // set per entry, and the slot's own values are put back after painting.
                s.defineReferencePixel(e[5], e[6]);
                s.setTransform(e[8]);
                // Lift is taken off y, so a raised sprite is drawn higher on screen.
                s.setRefPixelPosition(e[3] - viewX, e[4] - viewY - e[7]);
                s.paint(g);
                s.setTransform(0);
                s.defineReferencePixel(refX[e[1]], refY[e[1]]);
                return;
            case LINE:
                g.setColor(e[5]);
                g.drawLine(e[1] - viewX, e[2] - viewY, e[3] - viewX, e[4] - viewY);
                return;
            case TRIANGLE:
                g.setColor(e[7]);
                g.fillTriangle(e[1] - viewX, e[2] - viewY, e[3] - viewX, e[4] - viewY, e[5] - viewX, e[6] - viewY);
                return;
            case SPOT:
                g.setColor(0x303030);
                // The ellipse is 2r wide and r/2 high, centred on the point. For example, r = 16
                // gives a 32×8 box from (x-16, y-4).
                g.fillArc(e[1] - viewX - e[3], e[2] - viewY - (e[3] >> 2), e[3] << 1, e[3] >> 1, 0, 360);
                return;
        }
    }

    // ---------------------------------------------------------------- draws, queued

    /** Frame of a sprite with its own reference pixel at world (x, y). */
    public final void draw(int sprite, int frame, int layer, int x, int y) {
        draw(sprite, frame, layer, x, y, 0);
    }

    public final void draw(int sprite, int frame, int layer, int x, int y, int transform) {
        drawSprite(sprite, frame, layer, x, y, refX[sprite], refY[sprite], 0, transform);
    }

    /** Frame with its pixel (ax, ay) at world (x, y). */
    public final void drawSprite(int sprite, int frame, int layer, int x, int y, int ax, int ay) {
        drawSprite(sprite, frame, layer, x, y, ax, ay, 0, 0);
    }

    /** As drawSprite, lifted lift pixels above the ground. */
    public final void drawRaised(int sprite, int frame, int layer, int x, int y, int ax, int ay, int lift) {
        drawSprite(sprite, frame, layer, x, y, ax, ay, lift, 0);
    }

    public final void drawSprite(int sprite, int frame, int layer, int x, int y, int ax, int ay, int lift, int transform) {
        add(layer, new int[]{SPRITE, sprite, frame, x, y, ax, ay, lift, transform});
    }

    public final void drawLine(int layer, int x1, int y1, int x2, int y2, int rgb) {
        add(layer, new int[]{LINE, x1, y1, x2, y2, rgb});
    }

    public final void fillTriangle(int layer, int x1, int y1, int x2, int y2, int x3, int y3, int rgb) {
        add(layer, new int[]{TRIANGLE, x1, y1, x2, y2, x3, y3, rgb});
    }

    /** A dark ground spot of the given radius centred on (x, y). */
    public final void drawSpot(int layer, int x, int y, int unused, int size) {
        // The fourth argument is ignored.
        add(layer, new int[]{SPOT, x, y, size});
    }

    /** A marker sprite painted at once at world (x, y); used after the frame is closed. */
    public final void drawMarker(int id, int x, int y) {
        // This paints at once rather than queuing, so it lands over whatever end has already
        // painted. It does nothing before the first begin.
        if (id >= 0 && id < SLOTS && layers[id] != null && graphics != null) {
            layers[id].setFrame(0);
            layers[id].setRefPixelPosition(x - viewX, y - viewY);
            layers[id].paint(graphics);
        }
    }

    // ---------------------------------------------------------------- map tests

    /** Whether the world point is over a blocking cell of the map. */
    public final boolean isSolid(int x, int y) {
        return GameState.cellBlocks(x >> 5, y >> 5);
    }

    /** Whether the segments (ax1,ay1)-(ax2,ay2) and (bx1,by1)-(bx2,by2) cross. */
    public final boolean segmentHit(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        long d1 = side(bx1, by1, bx2, by2, ax1, ay1);
        long d2 = side(bx1, by1, bx2, by2, ax2, ay2);
        long d3 = side(ax1, ay1, ax2, ay2, bx1, by1);
        long d4 = side(ax1, ay1, ax2, ay2, bx2, by2);
        // A zero side counts, so segments that only touch at an end still count as crossing.
        return ((d1 <= 0 && d2 >= 0) || (d1 >= 0 && d2 <= 0)) && ((d3 <= 0 && d4 >= 0) || (d3 >= 0 && d4 <= 0));
    }

    private static long side(int x1, int y1, int x2, int y2, int px, int py) {
        // The cross product of (p - p1) with (p2 - p1), widened to long so that large coordinates
        // do not overflow.
        return (long) (x2 - x1) * (py - y1) - (long) (y2 - y1) * (px - x1);
    }
}
