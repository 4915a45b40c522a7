/*
 * Checks the pause menu over a running challenge while the real game loop runs. Before each test,
 * play leaves any running game through the pause menu and starts a challenge of level 4, kind 3,
 * then waits for MODE_GAME. snapshot turns the game's own instance fields into a string, so two
 * moments can be compared while paused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu over a running game: frozen while it shows, resume and leave. */
public class PauseTest {

    @BeforeClass
    public static void boot() {
        Phone.bootToMenu();
    }

    @Before
    public void startAGame() {
        play(4, 3);
    }

    /** Leaves a running game through the pause menu, then starts a challenge from the main menu. */
    private static void play(int level, int kind) {
        // Pause (SOFT_RIGHT), entry 238 and the SOFT_LEFT confirm end a running game, the same
        // steps the leave test asserts.
        if (GameState.mode == GameState.MODE_GAME) {
            Phone.press(Phone.SOFT_RIGHT);
            Phone.settle();
            Phone.chooseEntry(238);
            Phone.go(Phone.SOFT_LEFT);
        }
        Phone.toMainMenu();
        GameState.match.startChallenge(level, kind);
        Phone.waitFor("the game", 10000, new Phone.Condition() {
            public boolean holds() {
                return GameState.mode == GameState.MODE_GAME;
            }
        });
        Phone.sleep(500);
    }

    /**
     * Reads each non-static field that the game's own class declares, not inherited ones. int[][]
     * values print by content through deepToString; other arrays print through String.valueOf as
     * type and hash, so for them only identity is compared.
     */
    private static String snapshot(Object game) throws Exception {
        StringBuffer s = new StringBuffer();
        Field[] fields = game.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (!java.lang.reflect.Modifier.isStatic(fields[i].getModifiers())) {
                fields[i].setAccessible(true);
                Object v = fields[i].get(game);
                s.append(fields[i].getName()).append('=').append(v instanceof int[][] ? Arrays.deepToString((int[][]) v) : String.valueOf(v)).append(';');
            }
        }
        return s.toString();
    }

    @Test
    public void theGameIsFrozenWhilePausedAndGoesOnAfterResume() throws Exception {
        GameObject game = GameState.match.game;
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(GameState.MODE_PAUSE, GameState.mode);
        assertEquals(12, Phone.screen());
        // The loop keeps running during the sleep, so equal snapshots a second apart show that the
        // paused game does not change.
        String before = snapshot(game);
        Phone.sleep(1000);
        assertEquals(before, snapshot(game));
        Phone.chooseEntry(30);
        assertEquals(GameState.MODE_GAME, GameState.mode);
        // Resume (entry 30) goes back to the same game object, not a new one.
        assertSame(game, GameState.match.game);
    }

    @Test
    public void theFirePressThatResumesDoesNotKickTheNextOneDoes() {
        play(4, 8);
        Launcher l = (Launcher) GameState.match.game;
        assertEquals(0, l.state);
        Phone.press(Phone.SOFT_RIGHT);
        // FIRE held on the pause menu resumes the game. Six ticks later the mode is back and state
        // is still 0, so that press was not passed on as a kick; only a fresh press after release
        // moves state off 0.
        Phone.canvas().keyPressed(Phone.FIRE);
        Phone.sleep(GameState.TICK * 6);
        assertEquals(GameState.MODE_GAME, GameState.mode);
        assertEquals(0, l.state);
        Phone.canvas().keyReleased(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(l.state != 0);
    }

    @Test
    public void optionsFromThePauseMenuReturnToIt() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.settle();
        // Options opened from the pause menu return to it (screen 12) on SOFT_RIGHT, and one more
        // SOFT_RIGHT resumes the game.
        Phone.chooseEntry(24);
        assertEquals(5, Phone.screen());
        Phone.go(Phone.SOFT_RIGHT);
        assertEquals(12, Phone.screen());
        Phone.go(Phone.SOFT_RIGHT);
        assertEquals(GameState.MODE_GAME, GameState.mode);
    }

    @Test
    public void leaveEndsTheGameAndShowsTheMainMenu() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.settle();
        Phone.chooseEntry(238);
        // Leaving asks on screen 54; confirming clears the game and returnToMain and keeps the app
        // running.
        assertEquals(54, Phone.screen());
        Phone.go(Phone.SOFT_LEFT);
        assertEquals(0, Phone.screen());
        assertEquals(GameState.MODE_MENU, GameState.mode);
        assertNull(GameState.match.game);
        assertFalse(Assets.returnToMain);
        assertTrue(GameState.running);
    }
}
