/*
 * Runs the kick game of kind 8 without the game loop: start makes a challenge and ticks it through
 * the load, then the tests press keys on the canvas and call tick by hand, so each step is exact.
 * Time is forced by subtracting from the game's own timers (lastTickTime, lastMoveTime, slotTimer,
 * endTime) instead of sleeping. Slot and aim positions are 8.8 fixed point, read with >> 8, while
 * particle x uses >> 16. aim, kickAt and ready are built from ticks and key, and the tests check
 * score, slot columns and the end of the round.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Kick at targets (kind 8) started from its map spots and played by keys, a tick at a time. */
public class LauncherTest {
    /**
     * Off-screen 240 by 320 graphics that every tick draws into.
     */
    private static Graphics g;

    @BeforeClass
    public static void boot() {
        // With the loop stopped, only the tests' own tick calls move the game.
        Phone.bootAndStopLoop();
        g = Image.createImage(240, 320).getGraphics();
    }

    /** Starts the challenge of a level and runs the load until the game stands at its spot. */
    private static Launcher start(int level) {
        GameState.match.startChallenge(level, 8);
        // Ticks until the mode leaves MODE_LOAD; the cast below expects the load to have made a
        // Launcher.
        while (GameState.mode == GameState.MODE_LOAD) {
            GameState.match.tick(g);
        }
        return (Launcher) GameState.match.game;
    }

    private static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            GameState.match.tick(g);
        }
    }

    private static void key(int code, boolean down) {
        if (down) {
            Phone.canvas().keyPressed(code);
        } else {
            Phone.canvas().keyReleased(code);
        }
    }

    /** Fire pressed for one tick. */
    private static void fire() {
        key(Phone.FIRE, true);
        ticks(1);
        key(Phone.FIRE, false);
    }

    /** Holds the arrows towards a world point until the aim settles on it. */
    private static void aim(Launcher l, int x, int y) {
        // Steers with a 10-unit dead zone on each axis, setting each arrow on or off every tick so
        // only the needed directions are held. 200 ticks is the cap if the aim never settles;
        // after that all keys are released and four ticks let the aim stop.
        for (int i = 0; i < 200; i++) {
            int dx = x - (l.fixedX >> 8);
            int dy = y - (l.fixedY >> 8);
            if (Math.abs(dx) <= 10 && Math.abs(dy) <= 10) {
                break;
            }
            key(Phone.RIGHT, dx > 10);
            key(Phone.LEFT, dx < -10);
            key(Phone.DOWN, dy > 10);
            key(Phone.UP, dy < -10);
            ticks(1);
        }
        key(Phone.RIGHT, false);
        key(Phone.LEFT, false);
        key(Phone.DOWN, false);
        key(Phone.UP, false);
        ticks(4);
    }

    /** Aims at a target, kicks, lets the ball fly and brings it back to the base. */
    private static void kickAt(Launcher l, int slot) {
        // Slot columns 2 and 3 hold the target's x and y in 8.8 fixed point.
        aim(l, l.slots[slot][2] >> 8, l.slots[slot][3] >> 8);
        fire();
        // Ten ticks for the flight; lastMoveTime goes back by 2001, so the next tick sees more
        // than 2000 pass without a wait.
        ticks(10);
        l.lastMoveTime -= 2001;
        ticks(1);
    }

    /** Closes the hint and the intro and takes the ready prompt, as the keys do. */
    private static void ready(Launcher l) {
        // The intro shows only when flags[1] was 0, and one fire closes it. Moving slotTimer back
        // by 4001 brings the ready prompt at the next tick, and after the fire that takes it,
        // state must be 0.
        if (l.showingIntro) {
            fire();
        }
        l.slotTimer -= 4001;
        ticks(1);
        fire();
        assertEquals(0, l.state);
        ticks(20);
    }

    @Test
    public void kickHitsTheRingedTargetAndTheRoundEndsAtItsTime() {
        // flags[1] at 0 makes the intro show, as asserted below.
        Settings.flags[1] = 0;
        Launcher l = start(5);
        assertEquals(224, l.baseX);
        assertEquals(0, l.mode);
        assertTrue(l.showingIntro);
        l.lastTickTime -= 1201;
        ready(l);
        assertEquals(0, l.timeUsed);
        kickAt(l, l.activeSlot);
        // One hit on the ringed (active) target scores 203.
        assertEquals(203, l.score);
        // Each tick with lastTickTime moved back by 1201 uses up time until state 8. Then endTime
        // moved back by 2501 finishes the round, and 40 more ticks reach the menu with the score
        // kept.
        for (int i = 0; i < 40 && l.state != 8; i++) {
            l.lastTickTime -= 1201;
            ticks(1);
        }
        l.endTime -= 2501;
        ticks(1);
        assertTrue(l.isFinished());
        ticks(40);
        assertEquals(GameState.MODE_MENU, GameState.mode);
        assertEquals(203, GameState.match.lastScore);
    }

    @Test
    public void theBonusTargetGivesTimeAndSparksWhereItIsHit() {
        Settings.flags[1] = 2;
        Launcher l = start(5);
        ready(l);
        aim(l, 224, 298);
        // With highlightMoves at 6 the next tick makes the bonus target active.
        l.highlightMoves = 6;
        ticks(1);
        assertTrue(l.targetActive);
        // Ticks while the moving target is more than 28 units left of the aim, so the kick meets
        // it.
        while (l.targetX < (l.fixedX >> 8) - 28) {
            ticks(1);
        }
        fire();
        ticks(8);
        // The hit raises limit to 25 and sets off sparks: at least 6 live particles within 48 of x
        // 224, and particles queued.
        assertEquals(25, l.limit);
        int[] life = (int[]) Phone.field(GameState.sprites.particles, "life");
        int[] x = (int[]) Phone.field(GameState.sprites.particles, "x");
        int near = 0;
        for (int i = 0; i < life.length; i++) {
            if (life[i] > 0 && Math.abs((x[i] >> 16) - 224) < 48) {
                near++;
            }
        }
        assertTrue(near >= 6);
        assertTrue(((Boolean) Phone.field(GameState.sprites, "particlesQueued")).booleanValue());
    }

    @Test
    public void onlyTheRingedTargetScoresTheOthersArePushed() {
        Settings.flags[1] = 2;
        Launcher l = start(5);
        ready(l);
        // o is the slot after the active one, modulo 4. All four are parked at x 100, 20 apart
        // down a column, and only o is moved to x 290, so a kick there touches nothing else.
        int a = l.activeSlot;
        int o = (a + 1) % 4;
        for (int i = 0; i < 4; i++) {
            l.slots[i][2] = 100 << 8;
            l.slots[i][3] = (250 + i * 20) << 8;
        }
        l.slots[o][2] = 290 << 8;
        kickAt(l, o);
        // A non-ringed target scores 0, gets 0 in column 1 and is pushed more than 8 up from its
        // row.
        assertEquals(0, l.score);
        assertEquals(0, l.slots[o][1]);
        assertTrue(l.slots[o][3] >> 8 < 250 + o * 20 - 8);
        kickAt(l, a);
        assertEquals(203, l.score);
    }

    @Test
    public void armourTakesHitsByKickStrength() {
        Settings.flags[1] = 2;
        // Level 8 puts the base at x 864, and level 10 at y 848.
        assertEquals(864, start(8).baseX);
        Launcher l = start(10);
        assertEquals(848, l.baseY);
        ready(l);
        // The other slots are parked at x 220; the active one gets armour 2 in column 0 and stands
        // alone at (420, 700).
        for (int i = 0; i < 4; i++) {
            l.slots[i][2] = 220 << 8;
            l.slots[i][3] = (620 + i * 20) << 8;
        }
        int a = l.activeSlot;
        l.slots[a][0] = 2;
        l.slots[a][2] = 420 << 8;
        l.slots[a][3] = 700 << 8;
        // Each of the first two kicks takes one from column 11 (2, then 1, then 0) and scores
        // nothing; the third clears column 0 and scores 223.
        for (int hits = 1; hits <= 2; hits++) {
            kickAt(l, a);
            assertEquals(2 - hits, l.slots[a][11]);
        }
        assertEquals(0, l.score);
        kickAt(l, a);
        assertEquals(0, l.slots[a][0]);
        assertEquals(223, l.score);
        l.slots[a][0] = 2;
        l.slots[a][11] = 2;
        // With hitLevel 8 a single kick breaks full armour, adding a second 223 for 446.
        GameState.hitLevel = 8;
        kickAt(l, a);
        GameState.hitLevel = 0;
        assertEquals(0, l.slots[a][0]);
        assertEquals(446, l.score);
    }

    @Test
    public void modeOneCountsEveryTargetAndEndsWhenAllAreCleared() {
        // Level 4 runs mode 1, which starts in state 0 with no ready step.
        Launcher l = start(4);
        assertEquals(1, l.mode);
        assertEquals(0, l.state);
        // Up to 24 kicks, each at the first slot whose column 1 is below 2, with 16 ticks between;
        // eight targets cleared give 8 * 203 = 1624 and finish the round.
        for (int kicks = 0; kicks < 24 && !l.isFinished(); kicks++) {
            for (int i = 0; i < 8; i++) {
                if (l.slots[i][1] < 2) {
                    kickAt(l, i);
                    break;
                }
            }
            ticks(16);
        }
        assertTrue(l.isFinished());
        assertEquals(8 * 203, l.score);
    }

    @Test
    public void aPressKicksOnceAndTheReadyPressDoesNotKick() {
        Settings.flags[1] = 2;
        Launcher l = start(5);
        // FIRE held for three ticks only takes the ready prompt, so shotCount stays 0. A new press
        // held for 20 ticks kicks once, and one more press kicks again.
        l.slotTimer -= 4001;
        ticks(1);
        key(Phone.FIRE, true);
        ticks(3);
        assertEquals(0, l.shotCount);
        key(Phone.FIRE, false);
        key(Phone.FIRE, true);
        ticks(10);
        l.lastMoveTime -= 2001;
        ticks(10);
        assertEquals(1, l.shotCount);
        key(Phone.FIRE, false);
        fire();
        ticks(1);
        assertEquals(2, l.shotCount);
    }

    @Test
    public void modeTwoScrollsItsTargetsScoresAHitAndEndsAtItsLongerTime() {
        // Level 12 runs mode 2 with a limit of 40.
        Launcher l = start(12);
        assertEquals(2, l.mode);
        assertEquals(40, l.limit);
        ready(l);
        for (int tries = 0; tries < 20 && l.score == 0; tries++) {
            int a = l.activeSlot;
            // Aims at x 1240 on the active target's row and waits while it scrolls right to 1226,
            // or until its column 1 is no longer 1. A target already past 1232 is skipped. The
            // first hit scores 177.
            aim(l, 1240, l.slots[a][3] >> 8);
            while ((l.slots[a][2] >> 8) < 1226 && l.slots[a][1] == 1) {
                ticks(1);
            }
            if ((l.slots[a][2] >> 8) > 1232) {
                // it had passed the aim point already: wait for the next target
                ticks(40);
                continue;
            }
            fire();
            ticks(10);
            l.lastMoveTime -= 2001;
            ticks(1);
        }
        assertEquals(177, l.score);
        for (int i = 0; i < 60 && l.state != 8; i++) {
            l.lastTickTime -= 1201;
            ticks(1);
        }
        assertEquals(8, l.state);
        l.endTime -= 2501;
        ticks(1);
        assertTrue(l.isFinished());
    }
}
