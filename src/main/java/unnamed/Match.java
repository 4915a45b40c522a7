package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Runs what the menu starts. A challenge loads its tier's map behind a loading bar, creates the
 * game of the chosen kind at its spot on the map, drives it until it is finished, shows the
 * score, keeps the best one and returns to the game list it came from.
 */
public final class Match {
    /** Ticks the score stays on screen after a game ends. */
    private static final int RESULT_TICKS = 40;

    private final StageLoader loader = new StageLoader();
    public GameObject game;
    public int kind;
    private int resultTicks;
    public int lastScore;
    public int option;

    /** The choice made before a new game (screen 3): option 0 or 1. */
    public final void select(int choice) {
        option = choice;
    }

    public final void start(SpriteSet set, int kind) {
    }

    /**
     * Starts a challenge: level 4-5 is the first tier, 8-10 the second and 12 the third; the
     * tier sets the difficulty and picks the map, the level picks the layout.
     */
    public final void startChallenge(int level, int kind) {
        Settings.muchClose = level >= 12 ? 2 : level >= 8 ? 1 : 0;
        Settings.layoutKey = level;
        this.kind = kind;
        GameState.stopMusic();
        loader.requestStage(Settings.muchClose, 0);
        GameState.mode = GameState.MODE_LOAD;
    }

    /** The game class of a kind: 4 wall volley, 3 and 6 lob, 7 slalom, 8 kick, 5 freestyle. */
    static GameObject create(int kind) {
        switch (kind) {
            case 3:
            case 6:
                return new Tank();
            case 4:
                return new BallGame();
            case 5:
                return new RhythmGame();
            case 7:
                return new BounceStage();
            default:
                return new Launcher();
        }
    }

    /** One tick of the loading bar or of the running game, drawn into g. */
    public final void tick(Graphics g) {
        if (GameState.mode == GameState.MODE_LOAD) {
            if (loader.advance()) {
                StageLoader.pendingLoad = false;
                begin();
            } else {
                GameState.paintProgress(g, StageLoader.step * 100 / 21);
            }
            return;
        }
        if (!game.isFinished()) {
            game.update();
        }
        // The placeholder tiles are transparent, so the last frame is cleared first.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        game.render(g, GameState.sprites);
        GameState.paintPopups(g);
        if (game.isFinished()) {
            if (resultTicks++ == 0) {
                lastScore = game.getScore();
                if (lastScore > GameState.records[kind]) {
                    GameState.records[kind] = lastScore;
                }
                GameState.saveRecords();
            }
            paintResult(g);
            if (resultTicks > RESULT_TICKS) {
                game = null;
                GameState.mode = GameState.MODE_MENU;
            }
        }
    }

    /** Creates the game of the chosen kind at its spot on the loaded map and starts it. */
    private void begin() {
        for (int i = 0; i < 6; i++) {
            GameState.sprites.setLayerVisible(i, true);
        }
        int[] spot = GameState.assets.spotOf(kind);
        if (spot == null) {
            spot = new int[]{GameState.assets.startX, GameState.assets.startY, kind, 0, 0};
        }
        Player.posX = spot[0];
        Player.posY = spot[1];
        Player.cameraX = GameState.world.clampX(spot[0]);
        Player.cameraY = GameState.world.clampY(spot[1]);
        resultTicks = 0;
        game = create(kind);
        game.start(spot[0], spot[1], spot[4]);
        GameState.mode = game instanceof RhythmGame ? GameState.MODE_MUSIC_GAME : GameState.MODE_GAME;
    }

    /** The score, and the best score of the game under it. */
    private void paintResult(Graphics g) {
        g.setColor(0x202020);
        g.fillRect(40, 120, 160, 60);
        GameState.drawFrame(g, 40, 120, 160, 60);
        GameState.paintNumber(g, 160, 128, 1, 0, lastScore);
        GameState.paintNumber(g, 160, 152, 1, 0, GameState.records[kind]);
    }
}
