package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The current level's assets: its map, its tile sheets (six slots of 32×32 tiles) and the
 * object images of the stage, kept by sprite slot.
 *
 * A map file is text, one entry a line: "size columns rows" (32-pixel cells), "bounds left right
 * top bottom" (the cells the camera keeps to), "start x y" (the player's start), "spot x y kind
 * mode id key" (a challenge spot: the game kind played there, its mode, the spot's medal id and the
 * layout key it serves, 0 for any) and "slot x y kind" (a spectator). Lines starting with # are
 * comments.
 */
public final class LevelAssets {
    public static final int TILE = 32;

    public Image[] slotImages = new Image[SpriteSet.SLOTS];
    public Image[] sheetImages = new Image[6];
    public Sprite[] sheets = new Sprite[6];
    public Animator animator = new Animator();
    public int startX;
    public int startY;
    /** Spectators: x, y, kind. */
    public int[][] slots = new int[0][];

    public final void loadMap(String path) {
        Vector spots = new Vector();
        Vector people = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (in == null) {
                throw new Exception("missing map " + path);
            }
            // split drops a trailing carriage return, so maps with CR LF line ends read the same.
            Vector text = Renderer.split(new String(Renderer.readAll(in)), '\n');
            String[] lines = new String[text.size()];
            text.copyInto(lines);
            for (int i = 0; i < lines.length; i++) {
                lines[i] = lines[i].trim();
                if (lines[i].length() == 0 || lines[i].startsWith("#")) {
                    continue;
                }
                // Numbers are parsed before the keyword is checked. A word that is not a number on
                // any line throws, which ends reading at that line. The spots and spectators
                // gathered before it are still installed below.
                int[] v = numbers(lines[i]);
                if (lines[i].startsWith("size")) {
                    // The grid is indexed row first: v[1] rows of v[0] columns each.
                    GameState.tileGrid = new int[v[1]][v[0]];
                } else if (lines[i].startsWith("bounds")) {
                    Settings.leftCell = v[0];
                    Settings.rightCell = v[1];
                    Settings.topCell = v[2];
                    Settings.bottomCell = v[3];
                } else if (lines[i].startsWith("start")) {
                    startX = v[0];
                    startY = v[1];
                } else if (lines[i].startsWith("spot")) {
                    // The file's order kind, mode, id, key is reordered to x, y, kind, id, mode,
                    // key. This puts the medal id at [3], where Level and Match read it.
                    spots.addElement(new int[]{v[0], v[1], v[2], v[4], v[3], v[5]});
                } else if (lines[i].startsWith("slot")) {
                    // The whole number row is kept, so a spectator row holds x, y and kind at [0]
                    // to [2].
                    people.addElement(v);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A new Level replaces the old one even when the file failed to load. Its tiles may then
        // be empty.
        GameState.level = new Level();
        GameState.level.tiles = new int[spots.size()][];
        spots.copyInto(GameState.level.tiles);
        slots = new int[people.size()][];
        people.copyInto(slots);
    }

    /**
     * The spot of a game kind on this map, or null: the one serving the current layout key if
     * there is one, else the first that serves any key.
     */
    public final int[] spotOf(int kind) {
        int[] any = null;
        for (int i = 0; i < GameState.level.tiles.length; i++) {
            int[] spot = GameState.level.tiles[i];
            // An exact key match is returned at once, even after an any-key spot has been seen.
            if (spot[2] == kind && spot[5] == Settings.layoutKey) {
                return spot;
            }
            if (spot[2] == kind && spot[5] == 0 && any == null) {
                any = spot;
            }
        }
        return any;
    }

    /** Loads an object image of the stage into a slot, as a sprite of w×h frames. */
    public final void loadImage(int slot, String name, int w, int h) {
        try {
            slotImages[slot] = Image.createImage("/" + name);
            GameState.sprites.layers[slot] = new Sprite(slotImages[slot], w, h);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Sheets are not kept between levels, so a released frame holds nothing more to free. */
    public final void releaseFrame(int frame) {
    }

    /** Loads a tile sheet into one of the six sheet slots. */
    public final void loadSpriteSheet(int slot, String name) {
        try {
            sheetImages[slot] = Image.createImage("/" + name);
            sheets[slot] = new Sprite(sheetImages[slot], TILE, TILE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Appends to a sheet a copy of one of its tiles turned by a sprite transform. */
    public final void addFrame(int slot, int frame, int transform) {
        Image sheet = sheetImages[slot];
        if (sheet == null) {
            return;
        }
        // The sheet is rebuilt as a single row of tiles with one more tile at its end. For
        // example, a 64×64 sheet has 2 columns and 4 tiles; it becomes 160×32 and the new tile is
        // frame 4. After the first call every tile lies in one row, so existing frame numbers keep
        // pointing at the same tiles.
        int columns = sheet.getWidth() / TILE;
        int frames = columns * (sheet.getHeight() / TILE);
        int width = (frames + 1) * TILE;
        int[] rgb = new int[width * TILE];
        for (int i = 0; i < frames; i++) {
            // The offset i * TILE with scan length width places tile i at x = i * 32 of the strip.
            sheet.getRGB(rgb, i * TILE, width, (i % columns) * TILE, (i / columns) * TILE, TILE, TILE);
        }
        // The source tile is cut from the sheet as it was before this call, then turned and
        // written into the last cell.
        Image.createImage(sheet, (frame % columns) * TILE, (frame / columns) * TILE, TILE, TILE, transform)
                .getRGB(rgb, frames * TILE, width, 0, 0, TILE, TILE);
        sheetImages[slot] = Image.createRGBImage(rgb, width, TILE, true);
        sheets[slot] = new Sprite(sheetImages[slot], TILE, TILE);
    }

    /** The whole numbers after the first word of a line. */
    private static int[] numbers(String line) {
        Vector words = Renderer.split(line, ' ');
        Vector found = new Vector();
        // Index 0 is the keyword. Empty words left by repeated spaces are dropped.
        for (int i = 1; i < words.size(); i++) {
            if (((String) words.elementAt(i)).length() > 0) {
                found.addElement(words.elementAt(i));
            }
        }
        int[] v = new int[found.size()];
        for (int k = 0; k < v.length; k++) {
            v[k] = Integer.parseInt((String) found.elementAt(k));
        }
        return v;
    }
}
