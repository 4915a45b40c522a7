package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet boots through its loading, language list and sound prompt to the main menu. */
public class BootTest {

    @Test
    public void bootsToTheMainMenu() {
        // Text 245 is the menu title. DOWN moves the cursor from the first item to the second.
        Phone.bootToMenu();
        assertEquals("Main menu", Renderer.getText(245, null).toString());
        Phone.press(Phone.DOWN);
        assertEquals(1, GameState.activeMenu.cursor);
    }
}
