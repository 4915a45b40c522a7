package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The current map's challenge spots: rows of x, y, game kind, medal id (-1 for a spot that only
 * challenges use), mode and layout key.
 */
public final class Level {
    /**
     * Each row is x, y, game kind, medal id, mode, layout key. The medal id sits at [3] and the
     * layout key at [5], which is the order loadMap writes.
     */
    public int[][] tiles = new int[0][6];
    /** Medals won on this map. */
    public int medalCount;

    private int labelX, labelY, labelStyle, labelLife;

    /** The career spot without a medal nearest to (x, y), or -1 when every spot has one. */
    public final int tileAt(int x, int y) {
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i][3] >= 0 && GameState.frames.valueOf(tiles[i][3]) == Frames.NONE) {
                // Distance is the sum of the x and y gaps. Because the test is strict, a tie keeps
                // the earlier row.
                int d = Math.abs(tiles[i][0] - x) + Math.abs(tiles[i][1] - y);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = i;
                }
            }
        }
        return best;
    }

    /** Counts the medals won on this map into medalCount. */
    public final void countMedals() {
        medalCount = 0;
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i][3] >= 0 && GameState.frames.valueOf(tiles[i][3]) != Frames.NONE) {
                medalCount++;
            }
        }
    }

    /** Whether every career spot of this map has its medal. */
    public final boolean isComplete() {
        // A map with no career spots, or with no spots at all, counts as complete.
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i][3] >= 0 && GameState.frames.valueOf(tiles[i][3]) == Frames.NONE) {
                return false;
            }
        }
        return true;
    }

    /** Shows a trophy of the given frame at a screen point for life ticks. */
    public final void spawnLabel(int x, int y, int style, int life) {
        labelX = x;
        labelY = y;
        labelStyle = style;
        labelLife = life;
    }

    public final void paintLabel(Graphics g) {
        if (labelLife > 0 && GameState.trophySprite != null) {
            labelLife--;
            // The modulo keeps any style inside the sprite's frame range.
            GameState.trophySprite.setFrame(labelStyle % GameState.trophySprite.getRawFrameCount());
            // Life is decremented before drawing, so the trophy rises one pixel a tick. With life
            // 16 it is drawn from labelY - 1 up to labelY - 16. A life above 16 starts it below
            // labelY.
            GameState.trophySprite.setRefPixelPosition(labelX, labelY - (16 - labelLife));
            GameState.trophySprite.paint(g);
        }
    }
}
