/*
 * Drives the front-end menu with key presses from the main menu, which each test returns to first,
 * and checks the screen numbers and static values that each job sets. Options, language, help,
 * about, quit and name entry are each reached from a main menu entry. Saved settings are checked
 * by changing them in memory and reloading them. One test builds a ScrollingTextPanel directly and
 * reads its private fields through Phone.field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The front-end menu's jobs, played with the phone's keys from the main menu. */
public class MenuTest {

    @BeforeClass
    public static void boot() {
        Phone.bootToMenu();
    }

    @Before
    public void fromTheMainMenu() {
        Phone.toMainMenu();
    }

    @Test
    public void optionsToggleTheMusicAndTheVibration() {
        // Entry 24 opens screen 5. Entry 36 is expected to turn the music on with a player made,
        // and FIRE turns it off again.
        Phone.chooseEntry(24);
        assertEquals(5, Phone.screen());
        Phone.chooseEntry(36);
        assertTrue(Assets.musicOn);
        assertNotNull(GameState.musicPlayer);
        Phone.go(Phone.FIRE);
        assertFalse(Assets.musicOn);
        // Entry 38 flips soundOn; the test treats it as the vibration switch.
        boolean vibration = Assets.soundOn;
        Phone.chooseEntry(38);
        assertEquals(!vibration, Assets.soundOn);
        Phone.go(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.screen());
    }

    @Test
    public void savedOptionsAreReadBackAtTheNextStart() {
        Phone.chooseEntry(24);
        Phone.chooseEntry(38);
        boolean saved = Assets.soundOn;
        // soundOn is flipped only in memory, so loadOptions must bring back the stored value; the
        // locale stays "en".
        Assets.soundOn = !saved;
        GameState.loadOptions();
        assertEquals(saved, Assets.soundOn);
        assertEquals("en", GameState.getLocale());
    }

    @Test
    public void theLanguageListSwitchesEveryTextAndWraps() {
        Phone.chooseEntry(24);
        Phone.chooseEntry(39);
        assertEquals(55, Phone.screen());
        // From index 0, UP wraps to the last language. Two DOWN presses go through 0 to 1, the
        // French entry, which FIRE applies to every text, text 245 included.
        Assets.selectedIndex = 0;
        Phone.press(Phone.UP);
        assertEquals(ScrollingTextPanel.languageCount - 1, Assets.selectedIndex);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, Assets.selectedIndex);
        Phone.go(Phone.FIRE);
        assertEquals(0, Phone.screen());
        assertEquals("Menu principal", Renderer.getText(245, null).toString());
        assertTrue(GameState.frenchVersion);
        Phone.chooseEntry(24);
        Phone.chooseEntry(39);
        // UP from 1 gives 0, and SOFT_LEFT applies it as well, bringing text 245 back to English.
        Phone.press(Phone.UP);
        Phone.go(Phone.SOFT_LEFT);
        assertEquals("Main menu", Renderer.getText(245, null).toString());
    }

    @Test
    public void backLeavesTheLanguageListUnapplied() {
        Phone.chooseEntry(24);
        Phone.chooseEntry(39);
        Phone.press(Phone.DOWN);
        // SOFT_RIGHT returns to the options screen 5 without applying the moved selection.
        Phone.go(Phone.SOFT_RIGHT);
        assertEquals(5, Phone.screen());
        assertEquals("Main menu", Renderer.getText(245, null).toString());
    }

    @Test
    public void helpPagesWithUpAndDownAndBackReturns() {
        Phone.chooseEntry(204);
        assertEquals(51, Phone.screen());
        // scrollLine 0 is the top; DOWN moves it to a later line and UP brings it back to 0.
        assertEquals(0, Phone.field(GameState.text, "scrollLine"));
        Phone.press(Phone.DOWN);
        int page = ((Integer) Phone.field(GameState.text, "scrollLine")).intValue();
        assertTrue(page > 0);
        Phone.press(Phone.UP);
        assertEquals(0, Phone.field(GameState.text, "scrollLine"));
        Phone.go(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.screen());
    }

    @Test
    public void aPanelWithNoEnterDirectionUnrollsWhereItStands() {
        ScrollingTextPanel panel = new ScrollingTextPanel();
        // A first argument of -1 gives no enter direction: after 40 updates the panel is in state
        // 1 and still at its given x of 120.
        panel.openTextBox(-1, 203, 0, 0x40, 236, 262, 120, 164);
        for (int i = 0; i < 40; i++) {
            panel.updateTextBox();
        }
        assertEquals(1, Phone.field(panel, "state"));
        assertEquals(120, Phone.field(panel, "posX"));
    }

    @Test
    public void aboutShowsItsTextUntilBack() {
        Phone.chooseEntry(26);
        assertEquals(50, Phone.screen());
        assertEquals(Renderer.getText(548, null).toString(), Phone.field(GameState.text, "text").toString());
        Phone.go(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.screen());
    }

    @Test
    public void quitAsksAndNoReturns() {
        // Entry 27 asks on screen 52; SOFT_RIGHT answers no, and running stays true.
        Phone.chooseEntry(27);
        assertEquals(52, Phone.screen());
        Phone.go(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.screen());
        assertTrue(GameState.running);
    }

    @Test
    public void nameEntryAddsDeletesAndNeedsOneLetter() {
        GameState.code = 0;
        Phone.chooseEntry(241);
        assertEquals(2, Phone.screen());
        // With no letters, SOFT_LEFT stays on screen 2.
        Phone.go(Phone.SOFT_LEFT);
        assertEquals(2, Phone.screen());
        // RIGHT makes letter 1, and two FIRE presses fill digits 0 and 1; CLEAR empties digit 1 to
        // 26. Two LEFT presses go from 1 through 0 to 26, so the letters wrap. With digit 0 now 26
        // too, the name still counts as empty. RIGHT wraps 26 to 0, and that one letter is enough
        // to reach screen 13 with a nonzero code.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(1, Assets.codeDigits[0]);
        assertEquals(1, Assets.codeDigits[1]);
        Phone.press(Phone.CLEAR);
        assertEquals(26, Assets.codeDigits[1]);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(26, Assets.codeDigits[0]);
        Phone.go(Phone.SOFT_LEFT);
        assertEquals(2, Phone.screen());
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(0, Assets.codeDigits[0]);
        Phone.go(Phone.SOFT_LEFT);
        assertEquals(13, Phone.screen());
        assertTrue(GameState.code != 0);
    }

    @Test
    public void backingOutOfNameEntryForChallengesForgetsTheName() {
        GameState.code = 0;
        Phone.chooseEntry(241);
        // One letter is entered, then SOFT_RIGHT goes back to the main menu and code stays 0.
        Phone.press(Phone.FIRE);
        Phone.go(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.screen());
        assertEquals(0, GameState.code);
    }
}
