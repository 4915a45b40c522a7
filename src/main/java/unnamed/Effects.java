package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The play flags for retries and hard mode, the medal thresholds, and the screen-space sparks.
 */
public final class Effects {
    public static boolean retryMode;
    public static boolean hardMode;
    /** Medal thresholds per stage: [stageIndex][0..3]. */
    public static int[][] thresholds = new int[3][4];

    private Effects() {
    }

    public static void spawn(int x1, int y1, int x2, int y2, int count) {
    }

    public static void update() {
    }

    public static void paint(Graphics g) {
    }
}
