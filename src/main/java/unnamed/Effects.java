package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The play flags for retries and hard mode, the medal thresholds, and the screen-space sparks.
 */
public final class Effects {
    public static boolean retryMode;
    public static boolean hardMode;
    /**
     * Medal thresholds of each game kind (Settings.gameKind): gold, silver, bronze, and the
     * pass mark of hard mode.
     */
    public static int[][] thresholds = {
            {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
            {1500, 1000, 500, 1000},
            {1000, 600, 300, 600},
            {1500, 900, 400, 900},
            {1500, 1000, 500, 1000},
            {2000, 1200, 600, 1200},
            {2000, 1200, 600, 1200}};

    private Effects() {
    }

    private static final int MAX = 64;
    /** Per spark: x, y in 8.8 screen pixels, speed x, speed y, frames left. */
    private static final int[][] sparks = new int[MAX][5];

    /**
     * Starts count sparks spread along the screen line (x1, y1)-(x2, y2), each flying off in a
     * random direction for 8 to 15 frames; sparks beyond the free slots are dropped.
     */
    public static void spawn(int x1, int y1, int x2, int y2, int count) {
        for (int i = 0, n = 0; i < MAX && n < count; i++) {
            if (sparks[i][4] <= 0) {
                // Spark n sits n/count of the way along the line, e.g. count 4 gives 0, 1/4, 1/2
                // and 3/4, so the end point is never used. The whole sum is then shifted into 8.8.
                sparks[i][0] = x1 + (x2 - x1) * n / count << 8;
                sparks[i][1] = y1 + (y2 - y1) * n / count << 8;
                // X speed is -512..511, about 2 pixels a frame either way.
                sparks[i][2] = GameState.random(1024) - 512;
                // Y speed is -640..383, so most sparks start upward.
                sparks[i][3] = GameState.random(1024) - 640;
                sparks[i][4] = 8 + GameState.random(8);
                n++;
            }
        }
    }

    /** Moves the live sparks one frame, with a little gravity. */
    public static void update() {
        for (int i = 0; i < MAX; i++) {
            if (sparks[i][4] > 0) {
                sparks[i][0] += sparks[i][2];
                sparks[i][1] += sparks[i][3];
                // Gravity of 48/256 pixel per frame, added after the move.
                sparks[i][3] += 48;
                sparks[i][4]--;
            }
        }
    }

    /** Each live spark as a 2-pixel dot, yellow fading to red. */
    public static void paint(Graphics g) {
        for (int i = 0; i < MAX; i++) {
            if (sparks[i][4] > 0) {
                // The last 4 frames of a spark are drawn red.
                g.setColor(sparks[i][4] > 4 ? 0xFFFF40 : 0xFF4000);
                g.fillRect(sparks[i][0] >> 8, sparks[i][1] >> 8, 2, 2);
            }
        }
    }
}
