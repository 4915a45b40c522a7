/*
 * Plays a challenge from the main menu through the keys: a one-letter name, the tier list (screen
 * 13), the game list (screen 14) and a kick game paused, resumed and played to its end. boot
 * enters the name once for the class, so each test starts on screen 13 and returns to it. The game
 * test resets the hint flag and the record first, then uses loadRecords to show both were written
 * to storage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Challenge mode: main menu, name, tier, a game paused, resumed and played to its end, back on the game list. */
public class ChallengeTest {

    @BeforeClass
    public static void boot() {
        Phone.bootToMenu();
        // A zero code sends entry 241 to name entry; one FIRE adds a letter, so SOFT_LEFT is
        // accepted.
        GameState.code = 0;
        Phone.chooseEntry(241);
        Phone.press(Phone.FIRE);
        Phone.go(Phone.SOFT_LEFT);
        assertEquals(13, Phone.screen());
    }

    @Test
    public void lockedTiersRefuseUntilUnlocked() {
        // While tier 1 is locked, entry 33 is refused and the screen stays 13.
        Settings.unlocked[1] = false;
        Phone.chooseEntry(33);
        assertEquals(13, Phone.screen());
        Settings.unlocked[1] = true;
        Phone.chooseEntry(33);
        assertEquals(15, Phone.screen());
        Phone.go(Phone.SOFT_RIGHT);
        assertEquals(13, Phone.screen());
    }

    @Test
    public void aGameRunsToItsEndShowsTheHintOnceAndKeepsTheRecord() {
        Settings.flags[1] = 0;
        // Set to -1 so the record can only equal lastScore if this game wrote it.
        GameState.records[8] = -1;
        Phone.chooseEntry(34);
        assertEquals(14, Phone.screen());
        Phone.chooseEntry(51);
        Phone.waitFor("the kick game", 10000, new Phone.Condition() {
            public boolean holds() {
                return GameState.mode == GameState.MODE_GAME;
            }
        });
        assertTrue(GameState.match.game instanceof Launcher);
        // The first game runs at difficulty 0 and shows text 223, setting flags[1] to 2 so the
        // hint is not shown again.
        assertEquals(0, Settings.difficulty);
        assertEquals(223, GameState.text.textId);
        assertEquals(2, Settings.flags[1]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(GameState.MODE_PAUSE, GameState.mode);
        Phone.chooseEntry(30);
        Phone.waitFor("the end of the game", 60000, new Phone.Condition() {
            public boolean holds() {
                if (GameState.mode == GameState.MODE_MENU) {
                    return true;
                }
                // no press once the game is over: on the list it would start the next one
                GameObject game = GameState.match.game;
                if (game != null && !game.isFinished()) {
                    Phone.press(Phone.SOFT_LEFT);
                }
                return false;
            }
        });
        // Back on the game list (14) with the score kept; clearing the record and the flag before
        // loadRecords shows both were saved.
        Phone.settle();
        assertEquals(14, Phone.screen());
        assertEquals(GameState.match.lastScore, GameState.records[8]);
        GameState.records[8] = -1;
        Settings.flags[1] = 0;
        GameState.loadRecords();
        assertEquals(GameState.match.lastScore, GameState.records[8]);
        assertEquals(2, Settings.flags[1]);
        Phone.go(Phone.SOFT_RIGHT);
        assertEquals(13, Phone.screen());
        assertEquals(GameState.MODE_MENU, GameState.mode);
    }
}
