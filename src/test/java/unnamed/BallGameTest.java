/*
 * Drives the wall volley, game kind 4, in two ways. Some tests play whole challenges through
 * GameState.match with a scripted player. Others build the game with Match.create, set its private
 * ball arrays through Phone.field and call update directly. Each test shares the static key,
 * experience and retry state, which reset() clears. The shoot helper sends the ball at the wall
 * and reads the score change, second moves the game clock one step, and steer and aim together
 * play the player's part.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The wall volley: its modes played from their map spots, and the rules its score rests on. */
public class BallGameTest {
    /**
     * One 240×320 off-screen canvas, reused by every tick of every test.
     */
    private static Graphics g;

    @BeforeClass
    public static void boot() {
        Phone.bootAndStopLoop();
        g = Image.createImage(240, 320).getGraphics();
        // Vibration off: it needs the MIDlet, which stopping the loop has ended.
        Assets.soundOn = false;
    }

    @Before
    public void reset() {
        // Earlier tests leave keys held by steer, and the power-bar test expects experience to
        // start at 0, so these statics are cleared before each test.
        Effects.retryMode = false;
        GameState.experience = 0;
        GameState.leftPressed = GameState.rightPressed = GameState.upPressed = GameState.firePressed = false;
    }

    /**
     * Ball state is stored at index 0 of these arrays, and the tests set the ball by writing into
     * the arrays this returns.
     */
    private static int[] ints(BallGame b, String name) {
        return (int[]) Phone.field(b, name);
    }

    private static int get(BallGame b, String name) {
        return ((Integer) Phone.field(b, name)).intValue();
    }

    /** The challenge's map loaded, and the wall volley started at its spot. */
    private static BallGame challenge(int level) {
        // Each tick of the match advances the load, and the loop ends when mode leaves MODE_LOAD
        // and the volley has started at the challenge's map spot.
        GameState.match.startChallenge(level, 4);
        while (GameState.mode == GameState.MODE_LOAD) {
            GameState.match.tick(g);
        }
        return (BallGame) GameState.match.game;
    }

    /**
     * Builds the game without a map and starts it at world point (1024, 1216) in the given mode,
     * at the difficulty set just before.
     */
    private static BallGame start(int difficulty, int mode) {
        Settings.difficulty = difficulty;
        BallGame b = (BallGame) Match.create(4);
        b.start(1024, 1216, mode);
        return b;
    }

    /** The ball sent up from row y0 at x, height z; returns what the score gained. */
    private static int shoot(BallGame b, int x, int y0, int z) {
        // State 3 is play. Positions carry 8 fractional bits, so the ball moves 4 px up the screen
        // per update from row y0 at height z, and two updates carry it to the wall.
        int before = b.score;
        b.state = 3;
        ints(b, "ballX")[0] = x << 8;
        ints(b, "ballVX")[0] = 0;
        ints(b, "ballY")[0] = y0 << 8;
        ints(b, "ballVY")[0] = -4 << 8;
        ints(b, "ballZ")[0] = z << 8;
        b.update();
        b.update();
        return b.score - before;
    }

    /** One game second (or 1.2 s) on. */
    private static void second(BallGame b) {
        // With lastTickTime at 0 the next update finds its per-second step due, which the bubble
        // test counts in elapsed.
        b.lastTickTime = 0;
        b.update();
    }

    /** A wall hit on the target of a value (0..3) at its centre. */
    private static int hit(BallGame b, int value) {
        int[][] targets = (int[][]) Phone.field(b, "targets");
        // This loop has no bound, so a value that no target has ends in an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; ; i++) {
            if (targets[i][2] == value) {
                return shoot(b, targets[i][0], 93, 87 - targets[i][1]);
            }
        }
    }

    /** Keys: under the ball, off its centre so that the return heads for aim. */
    private static void steer(BallGame b, int aim) {
        int y = ints(b, "ballY")[0] >> 8;
        boolean coming = ints(b, "ballVY")[0] > 0;
        int px = get(b, "playerX");
        int py = get(b, "playerY");
        // While the ball comes down and the player is 48 px or more below it, the predicted reach
        // point is used; otherwise the ball's own x is used.
        int from = coming && py - y >= 48 ? get(b, "reachX") : ints(b, "ballX")[0] >> 8;
        // The player stands on the far side of the ball from the aim. With from 100 and aim 160,
        // (60*8)/15 is 32, which is clamped to 28, so the player heads for x 72.
        int to = from - Math.max(-28, Math.min(28, (aim - from) * 8 / 15));
        // The 6 px dead band on each side keeps the player from swinging back and forth around the
        // spot.
        GameState.leftPressed = to < px - 6;
        GameState.rightPressed = to > px + 6;
        GameState.upPressed = py > 160;
        // Fire is held while an incoming ball is within 30 px of the player's row, and while the
        // ball moves away it is held only when swingState is 2.
        GameState.firePressed = coming ? Math.abs(py - y) < 30 : b.swingState == 2;
    }

    /** The boss's target, a bubble left, or the 100. */
    private static int aim(BallGame b, int mode) {
        // Mode 2 aims at the first bubble of value 1, and modes 0 and 3 aim at the 100 target.
        // Mode 4 skips the search, and any mode without a match falls back to the boss, shifted 26
        // px and taken into view coordinates.
        int[][] goals = (int[][]) Phone.field(b, mode == 2 ? "bubbles" : "targets");
        for (int i = 0; mode != 4 && i < goals.length; i++) {
            if (goals[i][2] == (mode == 2 ? 1 : 3)) {
                return goals[i][0];
            }
        }
        return get(b, "bossX") - 26 - b.viewX;
    }

    @Test
    public void everyModePlayedFromItsSpotEndsWithTheScoreOfItsWallHits() {
        // Each pair is a challenge level and the mode the volley must start in there.
        int[][] spots = {{4, 0}, {8, 3}, {12, 4}, {6, 2}};
        for (int s = 0; s < spots.length; s++) {
            int mode = spots[s][1];
            BallGame b = challenge(spots[s][0]);
            assertEquals(mode, get(b, "mode"));
            int hits = 0;
            for (int tick = 0; !b.isFinished(); tick++) {
                // The clocks, moved on as 50-ms ticks would.
                b.lastMoveTime = 0;
                if (tick % 24 == 0) {
                    b.lastTickTime = b.readyTime = b.endTime = 0;
                }
                // Fire dismisses the state-2 prompt and any hint that is showing.
                GameState.keyFire = b.state == 2 || b.hintShowing;
                steer(b, aim(b, mode));
                int before = b.score;
                GameState.match.tick(g);
                int gain = b.score - before;
                if (gain != 0) {
                    // The spaces around the amounts stop 10 from matching inside 100 or 1000, and
                    // 50 from matching inside 500.
                    assertTrue("gain " + gain, " 10 25 50 100 500 1000 ".indexOf(" " + gain + " ") >= 0);
                    hits++;
                }
            }
            // Bubble training pays nothing, so its score must stay 0, while the other modes need
            // at least one scoring wall hit.
            assertTrue("mode " + mode, mode == 2 ? b.score == 0 : hits > 0);
            int bonus = b.bonusTotal;
            // After the game finishes, the match ticks on to the menu, and the score must then
            // appear as lastScore and within the kind-4 record.
            while (GameState.mode != GameState.MODE_MENU) {
                GameState.match.tick(g);
            }
            assertEquals(b.score, GameState.match.lastScore);
            assertTrue(GameState.records[4] >= b.score);
            assertEquals("the driver stopped updating it", bonus, b.bonusTotal);
        }
    }

    @Test
    public void targetsPayTheirValuesAndTheTenCostsFiftyOnHard() {
        BallGame b = start(0, 0);
        assertEquals(10, hit(b, 0));
        assertEquals(25, hit(b, 1));
        assertEquals(50, hit(b, 2));
        assertEquals(100, hit(b, 3));
        assertEquals(0, shoot(b, 120, 93, 7));
        assertEquals(0, b.powerBar);
        // With 51 experience, a 100 hit raises powerBar from 0 to 1.
        GameState.experience = 51;
        hit(b, 3);
        assertEquals(1, b.powerBar);
        b = start(2, 0);
        assertEquals(100, hit(b, 3));
        // On hard, 100 - 50 leaves 50, and a second 10 hit leaves 0. The third pays 0 because the
        // score is not allowed below 0.
        assertEquals(-50, hit(b, 0));
        assertEquals("never below 0", -50, hit(b, 0));
        assertEquals(0, hit(b, 0));
    }

    @Test
    public void theLandingMarkMovesTowardANewPredictionOnItsLeft() {
        BallGame b = start(0, 0);
        b.state = 3;
        // Shots from x 200 and then x 50 must leave the mark strictly between the two, so it moves
        // toward the new prediction and does not jump onto it.
        int[] x = {200, 50};
        for (int shot = 0; shot < 2; shot++) {
            ints(b, "ballX")[0] = x[shot] << 8;
            ints(b, "ballVX")[0] = 0;
            ints(b, "ballY")[0] = 150 << 8;
            ints(b, "ballVY")[0] = -4 << 8;
            ints(b, "ballZ")[0] = 20 << 8;
            b.update();
        }
        int mark = get(b, "landingX") >> 8;
        assertTrue("mark at " + mark, mark > 50 && mark < 200);
    }

    @Test
    public void aBlockerBreaksOnItsThirdHitForAThousand() {
        // Medium difficulty, mode 3: the first two hits on the blocker pay 0, and the third pays
        // 1000 and removes it.
        BallGame b = start(1, 3);
        int x = get(b, "blockerX");
        assertEquals(0, shoot(b, x, 150, 0));
        assertEquals(0, shoot(b, x, 150, 0));
        assertTrue((Boolean) Phone.field(b, "blockerActive"));
        assertEquals(1000, shoot(b, x, 150, 0));
        assertFalse((Boolean) Phone.field(b, "blockerActive"));
    }

    @Test
    public void bubbleTrainingStopsTheClockForItsHintsAndEndsWhenTheBubblesAreGone() {
        BallGame b = challenge(6);
        int[][] bubbles = (int[][]) Phone.field(b, "bubbles");
        // The hint comes up at 5 s with text 176, and further seconds do not move elapsed until
        // fire dismisses it.
        while (!b.hintShowing) {
            second(b);
        }
        assertEquals(5, b.elapsed);
        assertEquals(176, GameState.text.textId);
        second(b);
        assertEquals(5, b.elapsed);
        GameState.keyFire = true;
        b.update();
        assertFalse(b.hintShowing);
        // With the first ten bubbles cleared, a hit on the eleventh must leave none, so the next
        // second ends the round with a score of 0.
        for (int i = 0; i < 10; i++) {
            bubbles[i][2] = 0;
        }
        shoot(b, bubbles[10][0], 93, 87 - bubbles[10][1]);
        assertEquals(0, bubbles[10][2]);
        second(b);
        assertTrue(b.isFinished());
        assertEquals(0, b.getScore());

        b = start(0, 2);
        b.elapsed = 60;
        second(b);
        assertTrue("60 s are up", b.isFinished());
    }

    @Test
    public void theRoundEndsAtItsTimeLimitAfterTheReshuffles() {
        BallGame b = start(2, 0);
        b.state = 3;
        assertEquals(GameState.levelInfo.getTimeLimit(), b.timeLimit);
        int reshuffles = 0;
        // State 1 is a reshuffle, and three of them must pass before state 6 is reached with
        // elapsed equal to timeLimit.
        while (b.state != 6) {
            second(b);
            if (b.state == 1) {
                reshuffles++;
                while (b.state == 1) {
                    b.update();
                }
            }
        }
        assertEquals(3, reshuffles);
        assertEquals(b.timeLimit, b.elapsed);
        b.update();
        assertFalse("2.5 s end delay", b.isFinished());
        // 2600 ms past endTime clears the 2.5 s end delay.
        b.endTime -= 2600;
        b.update();
        assertTrue(b.isFinished());
    }

    @Test
    public void aRetryScrollsInFromTheStartRowAndWaitsSixSeconds() {
        Effects.retryMode = true;
        Settings.startRow = 48;
        BallGame b = start(0, 0);
        // In retry mode the game starts in state 5 with a blocker, scrolling from row 48, which is
        // y 1536, down to 1216 + 70.
        assertEquals(5, b.state);
        assertEquals(48 * 32, b.centerY);
        assertTrue("a blocker on easy", (Boolean) Phone.field(b, "blockerActive"));
        while (b.state == 5) {
            b.update();
        }
        assertEquals(1216 + 70, b.centerY);
        while (b.state == 0) {
            b.update();
        }
        // 5000 ms and then 1100 ms more carry the ready clock past six seconds. After fire, the
        // first step goes to state 2 and the second to state 3.
        b.readyTime -= 5000;
        GameState.keyFire = true;
        b.update();
        assertEquals(2, b.state);
        b.readyTime -= 1100;
        b.update();
        assertEquals(3, b.state);
    }
}
