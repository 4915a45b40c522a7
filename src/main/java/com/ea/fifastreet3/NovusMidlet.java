package com.ea.fifastreet3;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameState;

/**
 * The MIDlet the phone starts: it creates the game canvas once, shows it, and ends the
 * application when the game loop stops.
 */
public final class NovusMidlet extends MIDlet {
    public static NovusMidlet instance;
    public static String version;

    private GameState canvas;

    protected void startApp() {
        // startApp runs again after every pause; only the first call builds the canvas and starts
        // the loop thread, and later calls just show it again.
        if (canvas == null) {
            instance = this;
            version = getAppProperty("MIDlet-Version");
            canvas = new GameState();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    /** A request the game may refuse opens its quit confirmation instead. */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (!unconditional && GameState.running) {
            GameState.exitRequested = true;
            // Throwing refuses the request, so the application keeps running.
            throw new MIDletStateChangeException();
        }
        // The loop then ends, stops the music and calls notifyDestroyed itself.
        GameState.running = false;
    }
}
