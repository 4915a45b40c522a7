package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A mini-game as the match drives it: started at its spot, updated once a tick and drawn once a
 * frame until it is finished, then asked for its score.
 */
public interface GameObject {
    /** Starts at world (x, y); the third value is the game's mode. */
    void start(int x, int y, int mode);

    void update();

    void render(Graphics g, SpriteSet s);

    /**
     * Once this is true the match stops updating and drawing the game.
     */
    boolean isFinished();

    int getScore();
}
