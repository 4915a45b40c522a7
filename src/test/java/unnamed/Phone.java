package unnamed;

import com.ea.fifastreet3.NovusMidlet;

import javax.microedition.lcdui.Display;

/**
 * Test helper: starts the real MIDlet once per test JVM in MicroEmulator's headless phone, with
 * the app properties of the built JAD, and presses its keys.
 */
final class Phone {
    /**
     * These codes go straight to the canvas's keyPressed, so they must match the values the game
     * reads for each key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    interface Condition {
        boolean holds();
    }

    private static boolean started;

    private Phone() {
    }

    static synchronized void start() {
        start("target/jad/streetskills.jad");
    }

    /** Starts the phone with the app properties of a JAD file. */
    static synchronized void start(final String jad) {
        // Only the first call boots the phone. A later call with another JAD does nothing, and the
        // first JAD's properties stay for the rest of the JVM.
        if (started) {
            return;
        }
        // This is set before the boot is waited on, so a timed-out boot still counts as started
        // and later calls return at once.
        started = true;
        // The emulator runs on its own thread so that start can return and the test thread can
        // drive the game.
        Thread t = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                        "-d", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
                        "com.ea.fifastreet3.NovusMidlet", "--propertiesjad", jad});
            }
        });
        // As a daemon, the emulator thread does not keep the test JVM alive once the tests end.
        t.setDaemon(true);
        t.start();
        // The canvas is taken to be up once the MIDlet instance and a menu both exist.
        waitFor("the game canvas", 20000, new Condition() {
            public boolean holds() {
                return NovusMidlet.instance != null && GameState.activeMenu != null;
            }
        });
    }

    private static javax.microedition.lcdui.Image screen;

    /**
     * Boots to the main menu, then ends the game loop so that the test thread alone drives the
     * game objects, a tick at a time; the loaded sprites, texts and sounds stay.
     */
    static void bootAndStopLoop() {
        bootToMenu();
        // The test thread must not touch game objects until the MIDlet's context is gone; after
        // that it alone runs them.
        GameState.running = false;
        waitFor("the end of the game loop", 5000, new Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getMIDletContext(NovusMidlet.instance) == null;
            }
        });
        // This is an offscreen target for tick's render.
        screen = javax.microedition.lcdui.Image.createImage(240, 320);
        // the games' random layouts and patterns repeat from run to run
        try {
            // The seed comes from the system property "seed", default 1, so running with -Dseed=n
            // gives other layouts.
            java.lang.reflect.Field rng = GameState.class.getDeclaredField("rng");
            rng.setAccessible(true);
            ((java.util.Random) rng.get(null)).setSeed(Long.getLong("seed", 1).longValue());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** One tick of a game as the match runs it: update unless finished, then render. */
    static void tick(GameObject game) {
        if (!game.isFinished()) {
            game.update();
        }
        game.render(screen.getGraphics(), GameState.sprites);
    }

    /** Starts the phone and answers the language list and the sound prompt (music off). */
    static void bootToMenu() {
        bootToMenu("target/jad/streetskills.jad");
    }

    static void bootToMenu(String jad) {
        start(jad);
        waitFor("the end of the boot load", 30000, new Condition() {
            public boolean holds() {
                return StageLoader.loadProgress == 100 && ScrollingTextPanel.languageCount > 0;
            }
        });
        sleep(500);
        // Fire takes the highlighted language, and the right soft key answers the sound prompt
        // with music off.
        press(FIRE);
        press(SOFT_RIGHT);
        waitFor("the main menu", 10000, new Condition() {
            public boolean holds() {
                return GameState.mode == GameState.MODE_MENU && GameState.activeMenu.screenId == 0;
            }
        });
        settle();
    }

    static int screen() {
        return GameState.activeMenu.screenId;
    }

    /** Waits for a menu slide to end. */
    static void settle() {
        // Waiting two ticks first lets the slide begin, so a phase of 0 left from before the key
        // cannot pass the wait at once.
        sleep(GameState.TICK * 2);
        waitFor("the end of the slide", 5000, new Condition() {
            public boolean holds() {
                return ((Integer) field(GameState.activeMenu, "transitionPhase")).intValue() == 0;
            }
        });
    }

    /** Presses a key and waits for the slide it starts. */
    static void go(int keyCode) {
        press(keyCode);
        settle();
    }

    /** Moves the menu cursor to row and confirms with fire. */
    static void choose(int row) {
        // Each press moves the cursor one row. The row must exist on this screen, since the loop
        // has no limit.
        while (GameState.activeMenu.cursor != row) {
            press(GameState.activeMenu.cursor < row ? DOWN : UP);
        }
        go(FIRE);
    }

    /** Chooses the entry with this text id on the current menu screen. */
    static void chooseEntry(int textId) {
        // menuItems holds one array of text ids per screen id, one entry per row.
        int[] entries = ((int[][]) field(GameState.activeMenu, "menuItems"))[screen()];
        for (int row = 0; row < entries.length; row++) {
            if (entries[row] == textId) {
                choose(row);
                return;
            }
        }
        throw new AssertionError("no entry " + textId + " on screen " + screen());
    }

    /** Backs out to the main menu. */
    static void toMainMenu() {
        // This backs out at most five screens before giving up.
        for (int i = 0; i < 5 && screen() != 0; i++) {
            go(SOFT_RIGHT);
        }
        if (screen() != 0) {
            throw new AssertionError("not back on the main menu: screen " + screen());
        }
    }

    /** A private field of the game's code, read as the screen would show it. */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static GameState canvas;

    static GameState canvas() {
        // The display's current screen at the first call is cached as the game canvas for the
        // whole JVM.
        if (canvas == null) {
            canvas = (GameState) Display.getDisplay(NovusMidlet.instance).getCurrent();
        }
        return canvas;
    }

    /** Presses and releases a key, then lets the game run a few ticks. */
    static void press(int keyCode) {
        // Two ticks after the press and after the release let the game loop see the key held and
        // then let go.
        canvas().keyPressed(keyCode);
        sleep(GameState.TICK * 2);
        canvas().keyReleased(keyCode);
        sleep(GameState.TICK * 2);
    }

    static void waitFor(String what, long millis, Condition c) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            // The deadline is checked only after the condition fails, polling every 20 ms.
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
