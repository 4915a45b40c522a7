package unnamed;

import com.ea.fifastreet3.NovusMidlet;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The bank of sound effects, played through the phone's media players: the three kick sounds,
 * the rebound and the miss. They play while the sound option is on.
 */
public final class Sounds {
    private final Player[] players = new Player[5];

    /** Prepares the players of a bank; bank 0 is the game's only one. */
    public final void load(int bank) {
        // A bank whose file fails to load leaves that slot null, and play then skips it.
        for (int i = 0; i < players.length; i++) {
            try {
                players[i] = Manager.createPlayer(NovusMidlet.instance.getClass().getResourceAsStream("/sound" + bank + "_" + i + ".mid"), "audio/midi");
                players[i].prefetch();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void play(int i) {
        if (Assets.soundOn && players[i] != null) {
            try {
                // Stopping and rewinding first makes a repeat of a sound restart from its
                // beginning instead of being ignored while it is still playing.
                players[i].stop();
                players[i].setMediaTime(0);
                players[i].start();
            } catch (Exception e) {
            }
        }
    }
}
