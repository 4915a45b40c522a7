/*
 * Tests the rhythm game. Each test drives it one tick at a time from the test thread, after
 * bootAndStopLoop has stopped the game loop. The game's private clocks are moved back by
 * reflection, so phases that wait for seconds pass at once. Direction keys are set straight into
 * GameState's flags. Beats are read as int rows: [0] status (2 live, 3 to 6 judged), [1]
 * direction, [3] height and [5] rise per tick. A press is judged by the height after that tick's
 * rise, against a box centre at 80.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Freestyle beats: arrows rise through the box and are pressed on time. */
public class RhythmGameTest {
    /**
     * Offscreen target for GameState.match.tick, which the round test calls directly.
     */
    private static Graphics g;

    @BeforeClass
    public static void boot() {
        Phone.bootAndStopLoop();
        g = Image.createImage(240, 320).getGraphics();
    }

    /** Moves a private clock of the game back, as if ms had passed. */
    private static void age(RhythmGame game, String clock, long ms) {
        // Subtracting ms from the stored timestamp makes every later "now minus start" read ms
        // larger, without sleeping.
        try {
            java.lang.reflect.Field f = RhythmGame.class.getDeclaredField(clock);
            f.setAccessible(true);
            f.setLong(game, f.getLong(game) - ms);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads a static field, so there is no owner instance.
     */
    private static Object field(Class owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int[][] beats(RhythmGame game) {
        return (int[][]) Phone.field(game, "beats");
    }

    private static int state(RhythmGame game) {
        return ((Integer) Phone.field(game, "state")).intValue();
    }

    /**
     * Exactly one flag is set: 0 up, 1 right, 2 down, 3 left. Any other value clears all four.
     */
    private static void press(int direction) {
        GameState.upPressed = direction == 0;
        GameState.rightPressed = direction == 1;
        GameState.downPressed = direction == 2;
        GameState.leftPressed = direction == 3;
    }

    /** The game at its tier-0 spot, its help seen, past the intro and the ready prompt. */
    private static RhythmGame playing(int mode) {
        // flags[5] = 2 marks the help as seen, so the game does not open paused on it.
        Settings.difficulty = 0;
        Settings.flags[5] = 2;
        RhythmGame game = (RhythmGame) Match.create(5);
        game.start(1040, 1824, mode);
        // 3001 ms puts the intro state past its 3 s wait on the next tick.
        age(game, "stateStartTime", 3001);
        Phone.tick(game);
        // Fire held over three ticks answers the ready prompt, which leaves the game in state 3,
        // play.
        GameState.keyFire = true;
        for (int i = 0; i < 3; i++) {
            Phone.tick(game);
        }
        assertEquals(3, state(game));
        return game;
    }

    @Test
    public void aRoundFromItsSpotScoresItsPressesUntilTheTimeRunsOut() {
        // Flag 0 leaves the help unseen, so the game loads paused on it and the first branch below
        // answers it with fire.
        Settings.flags[5] = 0;
        GameState.match.startChallenge(4, 5);
        while (GameState.mode == GameState.MODE_LOAD) {
            GameState.match.tick(g);
        }
        RhythmGame game = (RhythmGame) GameState.match.game;
        assertTrue(game.paused);
        int expected = 0;
        // The match is stepped until it returns to another mode, capped at 2000 ticks. Each step,
        // the game's current phase is forced along: fire for the help or state 1, a 3 s jump for
        // the intro, a 2.5 s jump for the finish, and in play a 200 ms clock step plus 61 ms on
        // the frame clock.
        for (int ticks = 0; GameState.mode == GameState.MODE_MUSIC_GAME && ticks < 2000; ticks++) {
            if (game.paused || state(game) == 1) {
                GameState.keyFire = true;
            } else if (state(game) == 0) {
                age(game, "stateStartTime", 3001);
            } else if (state(game) == 2) {
                age(game, "finishStartTime", 2501);
            } else if (state(game) == 3) {
                age(game, "stateStartTime", 200);
                age(game, "lastFrameTime", 61);
                int[][] b = beats(game);
                for (int i = 0; i < b.length; i++) {
                    // a beat moves before the press is judged
                    if (b[i][0] == 2 && Math.abs(b[i][3] - b[i][5] - 80) < 8) {
                        press(b[i][1]);
                        expected += 30 + 2 * game.completedRounds;
                    }
                }
            }
            GameState.match.tick(g);
        }
        assertTrue(game.completedRounds > 1);
        // The elapsed time must be 30 + 4 per round after the first, plus one. With 3 completed
        // rounds that is 30 + 8 + 1 = 39.
        assertEquals(30 + 4 * (game.completedRounds - 1) + 1, game.elapsedTime);
        assertTrue(expected > 0);
        assertEquals(expected, GameState.match.lastScore);
        assertEquals(GameState.MODE_MENU, GameState.mode);
    }

    @Test
    public void pressesAreJudgedByTheirDistanceFromTheBoxAndTheirDirection() {
        // Each case clears every beat, then places one live beat 5 below its target height with
        // rise 5. After the tick's rise it sits at the case's distance from the box.
        RhythmGame game = playing(0);
        // {distance below the box centre after the move, beat direction, key, status, score, energy, damage}
        int[][] cases = {{5, 0, 0, 3, 32, 17, 0}, {-12, 1, 1, 4, 21, 4, 0}, {20, 2, 2, 5, 10, 0, 0},
                {28, 3, 3, 6, 0, 0, 8}, {0, 0, 2, 6, 0, 0, 8}};
        for (int c = 0; c < cases.length; c++) {
            int[] k = cases[c];
            int[][] b = beats(game);
            for (int i = 0; i < b.length; i++) {
                b[i][0] = 0;
            }
            int score = game.score, energy = game.energy, damage = game.damage;
            // For example, distance 5 gives a height of 90, which is 85 after the rise and 5 below
            // 80. With the right key that is status 3, +32 score and +17 energy.
            b[0] = new int[]{2, k[1], 180, 80 + k[0] + 5, 0, 5};
            press(k[2]);
            Phone.tick(game);
            assertEquals("case " + c, k[3], beats(game)[0][0]);
            assertEquals(k[4], game.score - score);
            assertEquals(k[5], game.energy - energy);
            assertEquals(k[6], game.damage - damage);
            // The tick must consume the pressed direction, or the next case would see a stale key.
            assertFalse(GameState.upPressed | GameState.downPressed);
        }
        assertEquals(63, game.streak);
        // a live beat that passes the box unpressed is missed: damage and 25 off the streak
        beats(game)[0] = new int[]{2, 0, 180, 80 - 24 + 4, 0, 5};
        Phone.tick(game);
        assertEquals(6, beats(game)[0][0]);
        assertEquals(24, game.damage);
        assertEquals(38, game.streak);
    }

    @Test
    public void fullEnergyClearsTheRoundAndTheNextAnimationStartsAtTheLoopEnd() {
        RhythmGame game = playing(0);
        int[] firstFrames = game.frames;
        // Full energy clears the round. The boost starts within 20 ticks, and ends within 80 more
        // ticks with the round count raised to 2.
        game.energy = 100;
        for (int i = 0; i < 20; i++) {
            Phone.tick(game);
        }
        assertTrue(game.boostActive);
        assertEquals(1, game.completedRounds);
        for (int i = 0; i < 80 && game.boostActive; i++) {
            Phone.tick(game);
        }
        assertFalse(game.boostActive);
        assertEquals(2, game.completedRounds);
        // The limit after the second round: 30 + 10 + 32 = 72.
        assertEquals(30 + 10 + 32, game.timeLimit);
        assertEquals(0, game.energy);
        assertTrue(game.pendingReload);
        int sparks = 0;
        // A spark row counts as live when its [4] is positive.
        int[][] all = (int[][]) field(Effects.class, "sparks");
        for (int i = 0; i < all.length; i++) {
            sparks += all[i][4] > 0 ? 1 : 0;
        }
        assertTrue(sparks > 20);
        int last = game.frameIndex;
        // Each tick with the frame clock 61 ms back steps the animation one frame pair. The loop
        // stops when a new frames array replaces the old one, and last keeps the index just before
        // the swap.
        for (int i = 0; i < 40 && game.frames == firstFrames; i++) {
            last = game.frameIndex;
            age(game, "lastFrameTime", 61);
            Phone.tick(game);
        }
        assertNotSame(firstFrames, game.frames);
        // Frames are stored in pairs, so length - 2 is the start of the last pair. The new
        // animation is loaded only after that pair plays, and it starts at 0.
        assertEquals(firstFrames.length - 2, last);
        assertEquals(0, game.frameIndex);
        assertFalse(game.pendingReload);
    }

    @Test
    public void theMenuMascotPlaysEachAnimationFileAndLoopsFromItsLoopFrame() throws Exception {
        // The menu's mascot is the same rhythm-game object, animated by the main menu's paint, so
        // the test needs screen 0.
        RhythmGame mascot = GameState.mascot;
        assertEquals(0, Phone.screen());
        // levels that load the files 1 to 6
        int[] levels = {1, 2, 3, 5, 7, 9};
        for (int n = 1; n <= 6; n++) {
            // Each file is a magic int and a frame count, then two ints per frame. The top byte of
            // w0 is a layer offset from spriteBase (below 8), and its next byte is a raw frame of
            // that layer. A value of 3 in byte 1 of w1 marks the loop frame, and the last such
            // mark wins.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/freestyle_0" + n + ".fs3"));
            assertEquals(0x13371337, in.readInt());
            int count = in.readInt(), loopFrame = -1;
            for (int f = 0; f < count; f++) {
                int w0 = in.readInt(), w1 = in.readInt();
                int body = RhythmGame.spriteBase + (w0 >>> 24);
                assertTrue(w0 >>> 24 < 8);
                assertTrue((w0 >> 16 & 255) < GameState.sprites.layers[body].getRawFrameCount());
                if ((w1 >> 8 & 255) == 3) {
                    loopFrame = f;
                }
            }
            assertTrue(loopFrame > 0);
            mascot.loadAnimation(levels[n - 1]);
            // loadAnimation keeps two ints per file frame.
            assertEquals(count * 2, mascot.frames.length);
            for (int f = 0; f < count; f++) {
                // 26 ms back on the frame clock lets each paint step one frame. After count paints
                // the animation has wrapped to its loop frame, at index loopFrame * 2.
                age(mascot, "lastFrameTime", 26);
                GameState.activeMenu.paint(g, GameState.sprites);
            }
            assertEquals(loopFrame * 2, mascot.frameIndex);
        }
        // Leaves the menu with the first animation again for the tests that follow.
        mascot.loadAnimation(1);
    }
}
