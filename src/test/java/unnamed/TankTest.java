/*
 * Tests the Tank game that the menu starts. Each test loads a challenge through GameState.match
 * and runs the match tick by tick on an offscreen image, with the game loop stopped. Keys are set
 * straight into GameState's flags: fire is held for one tick and released for one, and held
 * directions are cleared afterwards. Fields such as state, startTime, hitIndex and the ball's
 * position are written directly to stage a hit or a miss. Most tests end through timeUp, which
 * backdates the clock 31 s and ticks until the menu returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Lob at targets (Tank) as the menu's entries start it: mode 1 (entry 48, tiers 1 and 2), the
 * pendulum of mode 4 (entry 48, tier 3) and mode 2 (entry 50), driven a tick at a time.
 */
public class TankTest {
    private static Image screen;
    private static Graphics g;

    @BeforeClass
    public static void boot() {
        Phone.bootAndStopLoop();
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
    }

    /** The challenge of that level and kind, loaded and started at its spot. */
    private static Tank challenge(int level, int kind, int hintFlag) {
        // flags[2] is the hint flag. 0 makes the challenge open on its hint text, and 2 skips it.
        Settings.flags[2] = hintFlag;
        GameState.match.startChallenge(level, kind);
        // The match stays in MODE_LOAD until its stage has loaded, one step per tick.
        while (GameState.mode == GameState.MODE_LOAD) {
            tick();
        }
        return (Tank) GameState.match.game;
    }

    private static void tick() {
        GameState.match.tick(g);
    }

    /** Fire held for one tick, then let go for one. */
    private static void fire() {
        GameState.keyFire = true;
        tick();
        GameState.keyFire = false;
        tick();
    }

    /** A key held for a number of ticks. */
    private static void hold(int key, int ticks) {
        for (int i = 0; i < ticks; i++) {
            GameState.keyUp = key == Phone.UP;
            GameState.keyDown = key == Phone.DOWN;
            GameState.keyLeft = key == Phone.LEFT;
            GameState.keyRight = key == Phone.RIGHT;
            tick();
        }
        GameState.keyUp = GameState.keyDown = GameState.keyLeft = GameState.keyRight = false;
    }

    /** Past the intro and the ready prompt, with the arrow turned to the marked target. */
    private static Tank aiming(int level) {
        Tank t = challenge(level, 3, 2);
        // 65 ticks pass the intro, fire answers the ready prompt, and the arrow then turns to the
        // marked target before play.
        for (int i = 0; i < 65; i++) {
            tick();
        }
        fire();
        while (t.turningToTarget) {
            tick();
        }
        return t;
    }

    /** The clock run out: the result banner, then the match's score and the menu. */
    private static void timeUp(Tank t) {
        // 31 s back puts the clock past its limit. The result banner and score then take up to 400
        // ticks before the menu.
        t.startTime = System.currentTimeMillis() - 31000;
        for (int i = 0; i < 400 && GameState.mode != GameState.MODE_MENU; i++) {
            tick();
        }
        assertEquals(GameState.MODE_MENU, GameState.mode);
    }

    @Test
    public void lobbedShotsHitATargetAndTheRoundEndsWithTheirScore() {
        Tank t = challenge(4, 3, 0);
        // With the hint flag 0 the game opens in state 13, showing text 138. Fire sets the flag to
        // 2 and moves on to state 15.
        assertEquals(13, t.state);
        assertEquals(138, ((Integer) Phone.field(GameState.text, "textId")).intValue());
        fire();
        assertEquals(2, Settings.flags[2]);
        assertEquals(15, t.state);
        int[] pixel = new int[1];
        // After that tick, the pixel at (2,145) must be drawn in 0x202020.
        screen.getRGB(pixel, 0, 1, 2, 145, 1, 1);
        assertEquals(0x202020, pixel[0] & 0xFFFFFF);
        for (int i = 0; i < 63; i++) {
            tick();
        }
        assertEquals(16, t.state);
        fire();
        int shots = 0;
        // Shots are repeated until one scores, up to 60. Each shot waits for the arrow to settle
        // and resets the clock so it cannot run out. It holds up for 25 ticks, starts the meter
        // with fire (state 1), and releases when the meter reads 15 + 5 × (shots mod 10), which is
        // 15, 20, up to 60 and then round again. It then waits for state 0.
        while (t.score == 0 && shots < 60) {
            do {
                tick();
            } while (t.turningToTarget);
            t.startTime = System.currentTimeMillis();
            hold(Phone.UP, 25);
            fire();
            assertEquals(1, t.state);
            while (t.meterValue != 15 + 5 * (shots % 10)) {
                tick();
            }
            fire();
            shots++;
            while (t.state != 0) {
                tick();
            }
        }
        int score = t.score;
        assertTrue(score > 0);
        timeUp(t);
        // The round's score is handed to the match, and records[3] keeps at least it.
        assertEquals(score, GameState.match.lastScore);
        assertTrue(GameState.records[3] >= score);
    }

    @Test
    public void onlyTheMarkedTargetGivesTimeAndANewMarkAsDoThreeMisses() {
        Tank t = aiming(8);
        int marked = t.markedTarget;
        long start = t.startTime;
        // A bounced ball in state 6 with hitIndex set is staged as a hit on that target. (marked +
        // 1) mod 4 is a target that is not the marked one.
        t.bounced = true;
        t.hitIndex = (marked + 1) % 4;
        t.state = 6;
        tick();
        // A hit on an unmarked target keeps the mark, the clock and a score of 0.
        assertEquals(marked, t.markedTarget);
        assertEquals(start, t.startTime);
        assertEquals(0, t.score);
        t.hitIndex = marked;
        t.state = 6;
        tick();
        assertTrue(t.markedTarget != marked);
        // A hit on the marked target moves the mark and adds time, seen as a later start time.
        assertTrue(t.startTime > start);
        while (t.turningToTarget) {
            tick();
        }
        marked = t.markedTarget;
        // Three attempts without a hit also move the mark and turn the arrow to the new one.
        t.attempts = 3;
        tick();
        assertTrue(t.markedTarget != marked);
        assertTrue(t.turningToTarget);
        timeUp(t);
    }

    @Test
    public void aFirstHitAddsOneTwoOrFiveSecondsByTheTargetsShape() {
        Tank t = aiming(4);
        // Each row gives {targets [13], targets [3], ms added}: 24 × 48 adds 1000, 16 × 48 and 16
        // × 32 add 2000, and 16 × 16 adds 5000. Each hit moves the mark, so the next row reshapes
        // the new marked target.
        int[][] shapes = {{24, 48, 1000}, {16, 48, 2000}, {16, 32, 2000}, {16, 16, 5000}};
        for (int i = 0; i < shapes.length; i++) {
            long start = t.startTime;
            t.targets[t.markedTarget][13] = shapes[i][0];
            t.targets[t.markedTarget][3] = shapes[i][1];
            t.hitIndex = t.markedTarget;
            t.bounced = true;
            t.state = 6;
            tick();
            assertEquals(shapes[i][2], t.startTime - start);
        }
        timeUp(t);
    }

    @Test
    public void theLobAngleStopsAtTenAndThirty() {
        Tank t = aiming(4);
        // 40 ticks each way are more than enough to reach the stops.
        hold(Phone.UP, 40);
        assertEquals(30, t.elevation);
        hold(Phone.DOWN, 40);
        assertEquals(10, t.elevation);
        timeUp(t);
    }

    @Test
    public void thePendulumTipScoresInTheAirAndTheRoundEndsByItsClock() {
        // Level 12 with kind 3 starts mode 4, the pendulum, in state 0.
        Tank t = challenge(12, 3, 2);
        assertEquals(4, Tank.mode);
        assertEquals(0, t.state);
        hold(Phone.LEFT, 40);
        // The aim angle stops at 2048 going left and at 4095 going right.
        assertEquals(2048, t.aimAngle);
        hold(Phone.RIGHT, 40);
        assertEquals(4095, t.aimAngle);
        // The ball at the player's spot does not score, even in the air at height 400.
        t.ballScreenX = t.playerX;
        t.ballScreenY = t.playerY;
        t.ballHeight = 400;
        tick();
        assertEquals(0, t.score);
        // At the pendulum tip (posX + tipDx, posY + tipDy) the ball scores nothing on the ground.
        // At height 400 it scores 10000.
        t.ballScreenX = t.posX + t.tipDx;
        t.ballScreenY = t.posY + t.tipDy;
        t.ballHeight = 0;
        tick();
        assertEquals(0, t.score);
        t.ballScreenX = t.posX + t.tipDx;
        t.ballScreenY = t.posY + t.tipDy;
        t.ballHeight = 400;
        tick();
        assertEquals(10000, t.score);
        // Grounds the ball so the tip cannot score again before the clock runs out.
        t.ballHeight = 0;
        timeUp(t);
        assertEquals(10000, GameState.match.lastScore);
    }

    @Test
    public void entryFiftyStartsModeTwoAndItsShotFlies() {
        // Kind 6 starts mode 2: fire starts the meter (state 1), and a second fire puts the shot
        // in flight (state 5).
        Tank t = challenge(4, 6, 2);
        assertEquals(2, Tank.mode);
        assertEquals(0, t.state);
        fire();
        assertEquals(1, t.state);
        fire();
        assertEquals(5, t.state);
        for (int i = 0; i < 400 && t.state != 0; i++) {
            tick();
        }
        assertEquals(0, t.state);
        // The shot lands more than 40 left of the player.
        assertTrue(t.ballScreenX < t.playerX - 40);
        // Ends the match by setting the menu mode directly, so later tests start from the menu
        // mode.
        GameState.mode = GameState.MODE_MENU;
    }
}
