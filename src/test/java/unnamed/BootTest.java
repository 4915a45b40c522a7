package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet boots through its loading, language list and sound prompt to the main menu. */
public class BootTest {

    @Test
    public void bootsToTheMainMenu() {
        Phone.start();
        Phone.waitFor("the language list", 30000, new Phone.Condition() {
            public boolean holds() {
                return ScrollingTextPanel.itemCount == 2 && StageLoader.loadProgress == 100;
            }
        });
        Phone.sleep(500);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", 10000, new Phone.Condition() {
            public boolean holds() {
                return GameState.mode == GameState.MODE_MENU && GameState.activeMenu.screenId == 0;
            }
        });
        assertEquals("Main menu", Renderer.getText(245, null).toString());
        Phone.sleep(1000);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameState.activeMenu.cursor);
    }
}
