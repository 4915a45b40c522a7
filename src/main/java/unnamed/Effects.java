package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The play flags for retries and hard mode, the medal thresholds, and the screen-space sparks.
 */
public final class Effects {
    public static boolean retryMode;
    public static boolean hardMode;
    /**
     * Medal thresholds of each game kind (Settings.stageIndex): gold, silver, bronze, and the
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

    public static void spawn(int x1, int y1, int x2, int y2, int count) {
    }

    public static void update() {
    }

    public static void paint(Graphics g) {
    }
}
