/*
 * Drives a career through the phone's keys and direct writes to static game state, checking spot
 * play, saved progress, wall collision, camera clamping and moving to the next map.
 * Phone.bootToMenu runs once for the class and fromTheMainMenu runs before each test, so the
 * static GameState, Settings and Player values carry over from test to test. The map test writes
 * private Match fields through set and calls endSpot directly instead of playing each spot.
 * loadProgress is called after values are changed in memory, to show that they were written to
 * storage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** New game: the name, the free roam on the first map, a spot's game, its medal and the saved progress. */
public class CareerTest {

    /**
     * Runs once for the class, so the booted game and all static state are shared by the three
     * tests.
     */
    @BeforeClass
    public static void boot() {
        Phone.bootToMenu();
    }

    /** A career left on the map is quit through the pause menu, back to the main menu. */
    @Before
    public void fromTheMainMenu() {
        // Only a career still on the map needs the pause-menu exit; from any other screen
        // toMainMenu alone is used.
        if (GameState.mode == GameState.MODE_ROAM) {
            Phone.press(Phone.SOFT_RIGHT);
            Phone.settle();
            Phone.chooseEntry(27);
            Phone.go(Phone.SOFT_LEFT);
        }
        Phone.toMainMenu();
    }

    /**
     * Polls until GameState.mode equals the given mode, with millis as the time limit and "mode N"
     * as the wait's label. mode is final so the anonymous Condition can read it.
     */
    private static void waitForMode(final int mode, long millis) {
        Phone.waitFor("mode " + mode, millis, new Phone.Condition() {
            public boolean holds() {
                return GameState.mode == mode;
            }
        });
    }

    @Test
    public void aSpotReachedOnTheMapPlaysItsGameAndKeepsItsMedal() {
        // Reset so no earlier name carries into this career.
        GameState.code = 0;
        Phone.chooseEntry(22);
        // Screen 1 is handled only when it shows: entry 28 leads to screen 53, and SOFT_LEFT goes
        // on from there to the name screen 2 checked next.
        if (Phone.screen() == 1) {
            Phone.chooseEntry(28);
            assertEquals(53, Phone.screen());
            Phone.go(Phone.SOFT_LEFT);
        }
        assertEquals(2, Phone.screen());
        // FIRE enters one letter, so SOFT_LEFT accepts the name; MenuTest shows that an empty name
        // is refused.
        Phone.press(Phone.FIRE);
        Phone.go(Phone.SOFT_LEFT);
        Phone.sleep(500);
        GameState.transitionTicks = 1;
        waitForMode(GameState.MODE_ROAM, 20000);
        // A new career starts at level 0 with the player at x 560, the same start the map test
        // expects.
        assertEquals(0, Settings.careerLevel);
        assertEquals(560, Player.posX);
        Effects.thresholds[8][2] = 0;
        // Placed 56 units below the spot: after its game the player is expected at (224, 464).
        Player.posX = 224;
        Player.posY = 520;
        Phone.sleep(500);
        // run onto the spot, and let go only once its game has begun
        Phone.canvas().keyPressed(Phone.UP);
        waitForMode(GameState.MODE_GAME, 10000);
        Phone.canvas().keyReleased(Phone.UP);
        assertTrue(GameState.match.game instanceof Launcher);
        // Presses SOFT_LEFT on every poll outside roam mode, so the game and its end screens are
        // passed without knowing how many presses they need; 90 s covers a full round.
        Phone.waitFor("the map again", 90000, new Phone.Condition() {
            public boolean holds() {
                if (GameState.mode == GameState.MODE_ROAM) {
                    return true;
                }
                Phone.press(Phone.SOFT_LEFT);
                return false;
            }
        });
        // Six ticks let the return settle before the player's position is read.
        Phone.sleep(GameState.TICK * 6);
        assertEquals(224, Player.posX);
        assertEquals(464, Player.posY);
        assertEquals(2, GameState.frames.valueOf(0));
        // Clearing frames and setting level 3 means the values checked below can only come from
        // loadProgress, which shows they were saved.
        GameState.frames.clear();
        Settings.careerLevel = 3;
        GameState.loadProgress();
        assertEquals(0, Settings.careerLevel);
        assertEquals(2, GameState.frames.valueOf(0));
        assertEquals(224, Player.posX);
        assertTrue(Settings.hasSavedGame && Settings.canContinue);
    }

    @Test
    public void aWallStopsThePlayerAndTheCameraKeepsToTheMap() {
        // A fresh grid of 128 rows by 64 columns with one blocked cell at row 20, column 10. The
        // expected hit values fit 32-unit tiles: y 650 lies in row 20 (640) and x 340 in column 10
        // (320), and the previous column starts at 288.
        GameState.tileGrid = new int[128][64];
        GameState.tileGrid[20][10] = GameState.BLOCK;
        assertTrue(GameState.isBlocked(300, 650, 340, 650));
        assertEquals(640, GameState.hitTileY);
        assertEquals(640, GameState.prevTileY);
        assertEquals(320, GameState.hitTileX);
        assertEquals(288, GameState.prevTileX);
        // At y 700 the move stays in row 21 (672 to 703), which is open.
        assertFalse(GameState.isBlocked(300, 700, 340, 700));
        // Moving to x -10, off the left edge, counts as blocked even though the grid is empty
        // there.
        assertTrue(GameState.isBlocked(30, 30, -10, 30));
        // Bounds of 64 columns and 128 rows give a map 2048 wide and 4096 high. clampX keeps the
        // camera 120 from each side (10 rises to 120, 5000 falls to 1928) and clampY keeps it 160
        // from the bottom.
        Settings.leftCell = 0;
        Settings.rightCell = 64;
        Settings.topCell = 0;
        Settings.bottomCell = 128;
        assertEquals(120, GameState.world.clampX(10));
        assertEquals(2048 - 120, GameState.world.clampX(5000));
        assertEquals(4096 - 160, GameState.world.clampY(9999));
    }

    @Test
    public void aMapWhoseSpotsAllHaveMedalsLeadsToTheNextAndTheLastOfAStageUnlocksATier() {
        Settings.unlocked[1] = false;
        Settings.careerLevel = 4;
        // Two spot rows; the first, at (1012, 160), is the one the match is told it is playing
        // through set below.
        GameState.level.tiles = new int[][]{{1012, 160, 7, 9, 0, 0}, {1040, 1824, 5, 8, 1, 0}};
        GameState.frames.clear();
        // The other spot gets its result first, under gameKind 5.
        Settings.gameKind = 5;
        GameState.frames.award(8, 5000);
        set("career", Boolean.TRUE);
        set("spot", new int[]{1012, 160, 7, 9, 0, 0});
        // With 0 at frame 9, endSpot leaves the level at 4 and tier 1 locked. Only after 5000 does
        // it raise the level to 5, unlock tier 1 and start a load.
        Settings.gameKind = 7;
        GameState.frames.award(9, 0);
        GameState.match.endSpot();
        assertEquals(4, Settings.careerLevel);
        assertFalse(Settings.unlocked[1]);
        GameState.frames.award(9, 5000);
        GameState.match.endSpot();
        assertEquals(5, Settings.careerLevel);
        assertTrue(Settings.unlocked[1]);
        assertEquals(GameState.MODE_LOAD, GameState.mode);
        // After the load the level 5 map is in place: stage 1, the spot table reloaded (row 0
        // column 3 is now 10, not the 9 set above) and the player at the start x 560.
        waitForMode(GameState.MODE_ROAM, 20000);
        assertEquals(1, Match.stageOf(Settings.careerLevel));
        assertEquals(10, GameState.level.tiles[0][3]);
        assertEquals(560, Player.posX);
        // Continue reads the progress back and begins on this map's start too
        Player.posX = 100;
        GameState.match.start(GameState.sprites, 0);
        GameState.match.beginCareer();
        waitForMode(GameState.MODE_ROAM, 20000);
        assertEquals(5, Settings.careerLevel);
        assertEquals(560, Player.posX);
    }

    /**
     * Writes a private Match field on GameState.match by reflection. Any failure, such as a
     * renamed field, is wrapped in a RuntimeException so the test stops at once.
     */
    private static void set(String name, Object value) {
        try {
            java.lang.reflect.Field f = Match.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(GameState.match, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
