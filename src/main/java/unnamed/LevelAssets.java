package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The current level's assets: its map, its tile sheets (six slots) and the object images of the
 * stage, kept by sprite slot.
 */
public final class LevelAssets {
    public Image[] slotImages = new Image[SpriteSet.SLOTS];
    public Image[] sprites = new Image[6];
    public Sprite[] layers = new Sprite[6];
    public Animator animator = new Animator();

    public final void loadMap(String path) {
    }

    public final void loadImage(int slot, String name, int w, int h) {
    }

    public final void releaseFrame(int frame) {
    }

    public final void loadSpriteSheet(int slot, String name) {
    }

    public final void addFrame(int slot, int frame, int transform) {
    }
}
