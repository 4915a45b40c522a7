/*
 * Checks the two ways the game ends. It boots to the main menu and calls the MIDlet's
 * destroyApp(false) through reflection, the way the phone asks the program to end. It then checks
 * that the game shows screen 52 and that its loop keeps running. A left soft key press answers
 * that screen. The test then waits until MicroEmulator has no MIDlet context for the instance, and
 * checks that GameState.running is then false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ea.fifastreet3.NovusMidlet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Test;

/** Quit asks first; yes ends the program, and the phone's own request to end asks too. */
public class QuitTest {

    @Test
    public void thePhonesRequestAndQuitYesEndTheProgram() throws Exception {
        Phone.bootToMenu();
        // NovusMidlet's own declared destroyApp is looked up, and setAccessible lets the test call
        // it even though it is not public.
        Method destroy = NovusMidlet.class.getDeclaredMethod("destroyApp", new Class[]{boolean.class});
        destroy.setAccessible(true);
        try {
            // With false, MIDP lets a MIDlet refuse by throwing MIDletStateChangeException, which
            // reflection wraps in InvocationTargetException. The catch accepts only that cause,
            // and a call that returns normally also passes.
            destroy.invoke(NovusMidlet.instance, new Object[]{Boolean.FALSE});
        } catch (InvocationTargetException refused) {
            assertTrue(refused.getCause() instanceof MIDletStateChangeException);
        }
        // Waits for the slide to the quit question to finish before reading the screen.
        Phone.settle();
        assertEquals(52, Phone.screen());
        assertTrue(GameState.running);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the end of the program", 5000, new Phone.Condition() {
            public boolean holds() {
                // MicroEmulator drops the context once the MIDlet has ended, so a null context
                // marks the end of the program.
                return org.microemu.MIDletBridge.getMIDletContext(NovusMidlet.instance) == null;
            }
        });
        assertFalse(GameState.running);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(NovusMidlet.instance));
    }
}
