/*
 * Tests the store, reached from the main menu entry whose text id is 25, which opens screen 6.
 * Before booting, System.out is teed into hostLog, so a test can look for the URL of a purchase in
 * everything the process prints. Each test starts by backing out to the main menu and opening the
 * store again. The store's private selection and buy row are read by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The store, opened from the main menu with the JAD's store settings (wapstatic, three products). */
public class StoreTest {
    private static final ByteArrayOutputStream hostLog = new ByteArrayOutputStream();

    @BeforeClass
    public static void boot() {
        final PrintStream out = System.out;
        // Each byte goes to the real output and to hostLog, under the same lock the reader takes,
        // because the emulator's threads write while the test thread reads. The final true is
        // auto-flush.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (hostLog) {
                    hostLog.write(b);
                }
            }
        }, true));
        Phone.bootToMenu();
    }

    @Before
    public void openTheStore() {
        Phone.toMainMenu();
        Phone.chooseEntry(25);
        assertEquals(6, Phone.screen());
    }

    private static StoreMenu store() {
        return GameState.activeMenu.store;
    }

    private static int selected() {
        return ((Integer) Phone.field(store(), "selected")).intValue();
    }

    private static int row() {
        return ((Integer) Phone.field(store(), "buyChoice")).intValue();
    }

    @Test
    public void buyingHandsTheUrlToThePhoneAfterTheMessage() {
        // Opening the store shows product F08 with row 0, the buy row.
        assertEquals("F08", store().productIds[selected()]);
        assertEquals(0, row());
        Phone.press(Phone.FIRE);
        assertTrue(((Boolean) Phone.field(store(), "showingMessage")).booleanValue());
        assertEquals(112, GameState.text.textId);
        // The second fire confirms the message, and the 500 ms wait lets the URL reach the log
        // before it is searched.
        Phone.press(Phone.FIRE);
        Phone.sleep(500);
        synchronized (hostLog) {
            // The URL ends with the product id in lower case.
            assertTrue(hostLog.toString().indexOf("http://localhost:8080/store/buy/f08") >= 0);
        }
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(((Boolean) Phone.field(store(), "showingMessage")).booleanValue());
        // The first soft right closes the message; this one leaves the store with a slide back to
        // the main menu.
        Phone.go(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.screen());
    }

    @Test
    public void leftAndRightWrapAndAProductWithoutBuyUrlUsesTheCatalogueRow() {
        // Left from F08 wraps to TET, and two rights from TET come round through F08 to PRO.
        Phone.press(Phone.LEFT);
        assertEquals("TET", store().productIds[selected()]);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals("PRO", store().productIds[selected()]);
        // PRO has no buy URL, so up lands on the catalogue row, 1.
        Phone.press(Phone.UP);
        assertEquals(1, row());
        Phone.press(Phone.FIRE);
        assertTrue(((Boolean) Phone.field(store(), "showingMessage")).booleanValue());
        // Closes the message so the next test starts from a plain store screen.
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void aProductWithoutCatalogueUrlShowsTheInformationText() {
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue(((Boolean) Phone.field(store(), "showingInfo")).booleanValue());
        // TET has neither row to buy from, so fire opens text 113 instead. Soft right closes it
        // and stays on the store screen.
        assertEquals(113, GameState.text.textId);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(((Boolean) Phone.field(store(), "showingInfo")).booleanValue());
        assertEquals(6, Phone.screen());
    }

    @Test
    public void downChoosesTheCatalogueRowOfAProductWithBothUrls() {
        Phone.press(Phone.DOWN);
        assertEquals(1, row());
        Phone.press(Phone.UP);
        assertEquals(0, row());
    }
}
