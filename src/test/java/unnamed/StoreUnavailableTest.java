/*
 * Writes a copy of the built JAD without any line that starts with "MG_", boots the phone with
 * that copy, and checks that the store is flagged unavailable. It also checks the main menu's
 * first row list: six text ids, none of them 25, the store entry that StoreTest chooses.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;

import org.junit.Test;

/** Without MG_Impl the store is unavailable and the main menu has no store entry. */
public class StoreUnavailableTest {

    @Test
    public void theMainMenuIsBuiltWithoutTheStoreEntry() throws Exception {
        String jad = "target/no-store.jad";
        BufferedReader in = new BufferedReader(new FileReader("target/jad/streetskills.jad"));
        FileWriter out = new FileWriter(jad);
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Dropping every "MG_" property is what leaves the store without its settings.
            if (!line.startsWith("MG_")) {
                out.write(line + "\n");
            }
        }
        in.close();
        out.close();
        Phone.bootToMenu(jad);
        assertTrue(StoreMenu.unavailable);
        // Row 0 of menuItems is the main menu screen's list of entry text ids.
        assertArrayEquals(new int[]{22, 241, 24, 26, 204, 27}, ((int[][]) Phone.field(GameState.activeMenu, "menuItems"))[0]);
    }
}
