package unnamed;

import com.ea.fifastreet3.NovusMidlet;

import javax.microedition.lcdui.Display;

/**
 * Test helper: starts the real MIDlet once per test JVM in MicroEmulator's headless phone, with
 * the app properties of the built JAD, and presses its keys.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    interface Condition {
        boolean holds();
    }

    private static boolean started;

    private Phone() {
    }

    static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Thread t = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                        "-d", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
                        "com.ea.fifastreet3.NovusMidlet", "--propertiesjad", "target/jad/streetskills.jad"});
            }
        });
        t.setDaemon(true);
        t.start();
        waitFor("the game canvas", 20000, new Condition() {
            public boolean holds() {
                return NovusMidlet.instance != null && GameState.activeMenu != null;
            }
        });
    }

    static GameState canvas() {
        return (GameState) Display.getDisplay(NovusMidlet.instance).getCurrent();
    }

    /** Presses and releases a key, then lets the game run a few ticks. */
    static void press(int keyCode) {
        canvas().keyPressed(keyCode);
        sleep(GameState.TICK * 2);
        canvas().keyReleased(keyCode);
        sleep(GameState.TICK * 2);
    }

    static void waitFor(String what, long millis, Condition c) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
