package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * World-space particles: each has a sprite, a position in pixels, a 16.16 velocity and a life in
 * frames; the sprite set moves and draws them in every frame it closes.
 */
public final class Particles {
    private static final int MAX = 64;

    private final int[] sprite = new int[MAX];
    private final int[] x = new int[MAX];
    private final int[] y = new int[MAX];
    private final int[] vx = new int[MAX];
    private final int[] vy = new int[MAX];
    private final int[] life = new int[MAX];
    private final int[] age = new int[MAX];
    private final int[] flag = new int[MAX];

    /** Starts a particle at world (px, py) moving (speedX, speedY) 16.16 pixels a frame. */
    public final void spawn(int id, int px, int py, int speedX, int speedY, int frames, int mode) {
        // A particle takes the first free slot. When all 64 are live, the spawn is dropped.
        for (int i = 0; i < MAX; i++) {
            if (life[i] <= 0) {
                sprite[i] = id;
                // Positions are 16.16 fixed point. For example, px 10 is stored as 655360, and a
                // speed of 0x8000 moves half a pixel a frame.
                x[i] = px << 16;
                y[i] = py << 16;
                vx[i] = speedX;
                vy[i] = speedY;
                life[i] = frames;
                age[i] = 0;
                flag[i] = mode;
                return;
            }
        }
    }

    public final void update() {
        for (int i = 0; i < MAX; i++) {
            if (life[i] > 0) {
                x[i] += vx[i];
                y[i] += vy[i];
                life[i]--;
                age[i]++;
            }
        }
    }

    /** Queues the live particles on the top layer of the set; each runs through its frames as it ages. */
    public final void paint(Graphics g, SpriteSet set, int unusedA, int unusedB) {
        for (int i = 0; i < MAX; i++) {
            // A particle whose sprite slot holds no sprite is not drawn, but update still ages it.
            if (life[i] > 0 && set.layers[sprite[i]] != null) {
                int frames = set.layers[sprite[i]].getRawFrameCount();
                // Mode 0 always shows frame 0. Any other mode cycles the frames by age, on layer
                // 4.
                set.draw(sprite[i], flag[i] == 0 ? 0 : age[i] % frames, 4, x[i] >> 16, y[i] >> 16);
            }
        }
    }
}
