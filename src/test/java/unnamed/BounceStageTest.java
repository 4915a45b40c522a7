/*
 * Plays the dribble slalom, BounceStage, both by ticking the match from challenge levels 4 and 10
 * and by single update calls after the ball, velocity and pole fields are set directly. Ball
 * fields carry 8 fractional bits, and each pole row holds x, y and flags. The play helper marks
 * the hint as seen and enters state 3. The steer, cross and shoot helpers then stand in for the
 * player around the next pole, one pole crossing and the target shot.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The dribble slalom (kind 7) on its two levels, driven tick by tick through the match. */
public class BounceStageTest {
    /**
     * The full run reads one pixel back from this image to check the screen.
     */
    private static Image screen;

    @BeforeClass
    public static void boot() {
        Phone.bootAndStopLoop();
        screen = Image.createImage(240, 320);
    }

    /** Loads the challenge's map and starts the slalom at its spot. */
    private static BounceStage load(int level) {
        GameState.match.startChallenge(level, 7);
        while (GameState.mode == GameState.MODE_LOAD) {
            GameState.match.tick(screen.getGraphics());
        }
        return (BounceStage) GameState.match.game;
    }

    /** A slalom already in play, past its hint, intro and ready prompt. */
    private static BounceStage play(int level) {
        // A flag of 2 marks the slalom hint as shown, so loading starts without it.
        Settings.flags[6] = 2;
        BounceStage b = load(level);
        b.state = 3;
        GameState.firePressed = false;
        return b;
    }

    /** Steers toward the side the next pole must be passed on, 44 px beside it. */
    private static void steer(BounceStage b) {
        // Heading down, the target is the first pole below the ball; heading up, it is the last
        // pole above it in array order. With no such pole, want stays at the ball and no key is
        // pressed.
        int y = b.ballY >> 8, k = -1;
        for (int i = 0; i < b.platformCount; i++) {
            if (b.facingRight ? b.platforms[i][1] > y && k < 0 : b.platforms[i][1] < y) {
                k = i;
            }
        }
        // passedLeft chooses a spot 44 px right of the pole, and otherwise 44 px left.
        int want = k < 0 ? b.ballX >> 8 : b.platforms[k][0] + (b.passedLeft ? 44 : -44);
        GameState.rightPressed = (b.ballX >> 8) < want - 6;
        GameState.leftPressed = (b.ballX >> 8) > want + 6;
    }

    @Test
    public void bothLevelsArePlayedFromTheirSpotsToTheEnd() {
        // Each entry is a level and its spot. The ball must start 32 px right of the spot x and 16
        // px above the spot y, so spot 1012 gives ball x 1044.
        int[][] spots = {{4, 1012, 160}, {10, 320, 160}};
        for (int s = 0; s < spots.length; s++) {
            // The first level starts with the hint unseen, so it shows, and loading sets the flag
            // to 2.
            Settings.flags[6] = s == 0 ? 0 : 2;
            BounceStage b = load(spots[s][0]);
            assertEquals(spots[s][1] + 32, b.ballX >> 8);
            assertEquals(spots[s][2] - 16, b.ballY >> 8);
            assertEquals(s == 0, b.showingHint);
            assertEquals(2, Settings.flags[6]);
            boolean clear = false;
            for (int t = 0; t < 20000 && GameState.mode == GameState.MODE_GAME; t++) {
                GameState.keyFire = b.showingHint || b.state == 1;
                // The clocks are pulled back every tick so that timed phases pass within the
                // 20000-tick cap.
                b.stateStartTime -= 300;
                b.lastTick -= 60;
                b.winTime -= 300;
                steer(b);
                // Fire in state 4 only when the marker is within 4 of the target on both axes, so
                // every shot scores.
                GameState.firePressed = b.state == 4 && Math.abs(b.pivotX - b.targetX) < 4
                        && Math.abs(b.pivotZ - b.groundOffset) < 4;
                GameState.match.tick(screen.getGraphics());
                if (b.state == 3) {
                    assertTrue(GameState.sprites.layers[b.actionSprite].getRawFrameCount() > b.frame);
                    int[] pixel = new int[1];
                    // The last state-3 tick decides whether pixel (5, 150) is black, which means
                    // the intro band has been cleared.
                    screen.getRGB(pixel, 0, 1, 5, 150, 1, 1);
                    clear = (pixel[0] & 0xFFFFFF) == 0;
                }
            }
            assertTrue("the intro band is cleared in play", clear);
            assertTrue(b.isFinished());
            assertEquals(GameState.MODE_MENU, GameState.mode);
            assertTrue(b.passCount > 10);
            // A pass is worth 47 here, and each of the more than 10 passes must add at least that.
            assertTrue(b.score >= b.passCount * 47);
            assertEquals(b.score, GameState.match.lastScore);
        }
    }

    /** Crosses pole k, dx px beside it, heading down or up: 1 for a pass, -1 for a miss. */
    private static int cross(BounceStage b, int k, int dx, boolean down) {
        // facingRight is used here as heading down. Starting 2 px before the pole's row at 1792,
        // which is 7 px per update, one update crosses it.
        b.facingRight = down;
        b.ballX = b.camTargetX = (b.platforms[k][0] + dx) << 8;
        b.ballY = (b.platforms[k][1] + (down ? -2 : 2)) << 8;
        b.camTargetY = b.ballY + ((down ? 30 : -30) << 8);
        b.velX = 0;
        b.velY = down ? 1792 : -1792;
        int passes = b.passCount - b.missCount;
        GameState.leftPressed = GameState.rightPressed = false;
        b.update();
        return b.passCount - b.missCount - passes;
    }

    @Test
    public void polesArePassedOnAlternateSides() {
        BounceStage b = play(4);
        // Passing right and then right again is a miss, and the same holds for the left side.
        // After this first pass the score is 47 + 40 and the limit reads 21.
        assertEquals(1, cross(b, 0, 40, true));
        assertEquals(47 + 40, b.score);
        assertEquals(21, b.timeLimit);
        assertEquals(-1, cross(b, 1, 40, true));
        assertEquals(1, cross(b, 2, -40, true));
        assertEquals(-1, cross(b, 3, -40, true));
        assertEquals(1, cross(b, 5, -40, false));
        assertEquals(-1, cross(b, 1, -40, false));
        assertEquals(-1, cross(b, 0, -40, false));
    }

    @Test
    public void aPoleHitKnocksTheRunnerBack() {
        BounceStage b = play(4);
        int[] pole = b.platforms[1];
        // The runner starts 12 px left of pole 1 and 8 px above it, moving right and down into the
        // pole.
        b.ballX = b.camTargetX = (pole[0] - 12) << 8;
        b.ballY = (pole[1] - 8) << 8;
        b.camTargetY = b.ballY + (30 << 8);
        b.velX = 1640;
        b.velY = 1792;
        b.hitCount = 3;
        GameState.rightPressed = GameState.leftPressed = false;
        b.update();
        // The hit reverses and damps velX, stops velY, clears hitCount and sets the pole's flag at
        // index 5, which clears again three updates later.
        assertEquals(-2256, b.velX);
        assertEquals(0, b.velY);
        assertEquals(0, b.hitCount);
        assertEquals(1, pole[5]);
        assertEquals(1, b.action);
        for (int t = 0; t < 3; t++) {
            b.update();
        }
        assertEquals(0, pole[5]);
    }

    @Test
    public void theHardestLevelLaysOutItsPolesAndTargetAndViewsTheCourseAhead() {
        // Loading level 4 sets up the world first, then the hard slalom is built directly: 9
        // poles, a target, and a camera 96 px below the ball, clamped to the map.
        play(4);
        Settings.difficulty = 2;
        BounceStage b = (BounceStage) Match.create(7);
        b.start(1012, 160, 0);
        assertEquals(9, b.platformCount);
        assertTrue(b.platforms[8][1] > b.platforms[0][1]);
        assertTrue(b.targetX > 0 && b.groundY > 0);
        assertEquals(GameState.world.clampY((b.ballY >> 8) + 96), Player.cameraY);
    }

    /** Fires the shot with the marker dx px off the target; returns the points it made. */
    private static int shoot(BounceStage b, int dx) {
        // The marker sits dx px off the target at ground level, and 17 updates with fire held must
        // end back in state 3.
        int score = b.score;
        b.state = 4;
        b.pivotX = b.targetX + dx;
        b.pivotZ = b.groundOffset;
        GameState.firePressed = true;
        for (int t = 0; t < 17; t++) {
            b.update();
        }
        assertEquals(3, b.state);
        return b.score - score;
    }

    @Test
    public void theShotOnTheTargetScoresAndGivesTime() {
        BounceStage b = play(4);
        // A shot 20 px off scores nothing and leaves the limit at 20, while a shot on target gives
        // 250 and adds 3 s.
        assertEquals(0, shoot(b, 20));
        assertEquals(20, b.timeLimit);
        assertEquals(250, shoot(b, 0));
        assertEquals(23, b.timeLimit);
    }

    @Test
    public void levelOneBarsMustBeJumpedAndTheBonusKicks() {
        BounceStage b = play(10);
        int[] bar = b.platforms[2];
        // On level 10, pole 2 has 3 at index 5. Jumping over it at height 12 raises the score to
        // 94, and staying on the ground instead only clears hitCount.
        assertEquals(3, bar[5]);
        b.ballX = bar[0] << 8;
        b.ballY = (bar[1] - 3) << 8;
        b.jumpHeight = 12;
        b.jumpSpeed = 3;
        b.update();
        assertEquals(94, b.score);
        b.ballY = (bar[1] - 3) << 8;
        b.jumpHeight = 0;
        b.jumpSpeed = 0;
        b.hitCount = 2;
        b.update();
        assertEquals(94, b.score);
        assertEquals(0, b.hitCount);
        // A 1 at index 7 of pole 4 gives a bonus on passing, and reaching its point finishes the
        // bonus and kicks velX to 6144, which is 24 px per update.
        b.platforms[4][7] = 1;
        b.passedLeft = false;
        assertEquals(1, cross(b, 4, -40, true));
        assertTrue(b.bonusActive);
        b.bonusX = b.ballX >> 8;
        b.bonusY = b.ballY >> 8;
        b.velX = 0;
        b.update();
        assertTrue(b.bonusDone);
        assertEquals(6144, b.velX);
    }
}
