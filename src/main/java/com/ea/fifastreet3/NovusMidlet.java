package com.ea.fifastreet3;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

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

    protected void destroyApp(boolean unconditional) {
        GameState.running = false;
    }
}
