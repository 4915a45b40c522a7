package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Runs what the menu starts. A challenge loads its tier's map behind a loading bar, creates the
 * game of the chosen kind at its spot on the map, drives it until it is finished, shows the
 * score, keeps the best one and returns to the game list it came from. The career loads the map
 * of the player's progress and drives the free roam on it; reaching a spot plays its game there,
 * whose score gives the spot its medal, and a map whose spots all have medals leads to the next.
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

    /** Levels of each stage of the career; Settings.careerLevel counts levels over all stages. */
    static final int[] LEVELS = {5, 4, 2};
    /**
     * 5 + 4 + 2 = 11 levels in the whole career.
     */
    static final int CAREER_LEVELS = LEVELS[0] + LEVELS[1] + LEVELS[2];

    private boolean career;
    private int pendingStart = -1;
    /** The spot whose game runs, and whether the player still stands on the last one played. */
    private int[] spot;
    private boolean onSpot;
    private int failedSpot = -1;
    /** The game list a challenge is started from, and its row: the menu shows them when it ends. */
    private int listScreen, listRow;

    /** Asks for the career: 1 a new game, 0 the saved one; it begins when the menu has ended. */
    public final void start(SpriteSet set, int choice) {
        pendingStart = choice;
    }

    /** Begins the career the menu asked for, on the map of the player's progress. */
    public final void beginCareer() {
        career = true;
        if (pendingStart == 0) {
            GameState.loadProgress();
        } else {
            // A negative posX tells enterMap to place the player at the map's start.
            Player.posX = -1;
        }
        pendingStart = -1;
        loadLevel();
    }

    static int stageOf(int progress) {
        // Progress 0 to 4 is stage 0, 5 to 8 is stage 1, 9 and above is stage 2. For example,
        // progress 6 is stage 1, level 1.
        return progress < LEVELS[0] ? 0 : progress < LEVELS[0] + LEVELS[1] ? 1 : 2;
    }

    static int levelOf(int progress) {
        return progress < LEVELS[0] ? progress : progress < LEVELS[0] + LEVELS[1] ? progress - LEVELS[0] : progress - LEVELS[0] - LEVELS[1];
    }

    private void loadLevel() {
        loader.requestStage(stageOf(Settings.careerLevel), levelOf(Settings.careerLevel));
        GameState.mode = GameState.MODE_LOAD;
    }

    /** Puts the player on the loaded map (at its start for a new map) and begins the roam. */
    private void enterMap() {
        Player player = GameState.world;
        if (Player.posX < 0) {
            Player.posX = GameState.assets.startX;
            Player.posY = GameState.assets.startY;
        }
        Player.cameraX = player.clampX(Player.posX);
        Player.cameraY = player.clampY(Player.posY);
        // The water line the level load sets is where the player's bubbles rise.
        GameState.waterLevel = GameState.scrollLimit;
        GameState.waterShift = 0;
        player.initHomeState();
        player.initSecondState();
        player.clearSlots();
        // At most 12 spectators are spawned; further rows of the map are ignored.
        for (int i = 0; i < GameState.assets.slots.length && i < 12; i++) {
            player.spawnSlot(i, GameState.assets.slots[i][0], GameState.assets.slots[i][1], GameState.assets.slots[i][2]);
        }
        GameState.level.countMedals();
        // The player may stand on a spot here. A spot's game starts only after he has left every
        // spot and then walked onto one.
        onSpot = true;
        showMap();
        GameState.mode = GameState.MODE_ROAM;
    }

    /** One tick of the free roam, in the order the player's parts need, then its drawing. */
    private void roam(Graphics g) {
        if (GameState.rightSoftKeyPressed()) {
            GameState.activeMenu.openPauseMenu();
            return;
        }
        Player player = GameState.world;
        player.updatePlayer();
        player.updateHome();
        player.updateSecond();
        player.updateSlots();
        player.updateAimTarget();
        player.updateCamera();
        SpriteSet s = GameState.sprites;
        s.begin(g);
        player.drawHome(s);
        player.drawSecondHome(s);
        player.drawSlots(s);
        GameState.rival.drawSwing(g, s);
        player.render(g, s);
        player.drawTarget(s);
        s.end();
        player.paintHomeLaunch(g);
        player.paintSecondHome(g);
        player.paintAim(g);
        GameState.level.paintLabel(g);
        GameState.paintPopups(g);
        // This runs after drawing, so a game entered here starts updating on the next tick.
        enterSpot();
    }

    /** Starts the game of the career spot the player walks onto. */
    private void enterSpot() {
        int[][] spots = GameState.level.tiles;
        boolean near = false;
        for (int i = 0; i < spots.length; i++) {
            // Only career spots count, those with a medal id of 0 or more. The player is near when
            // within 15 pixels on both axes.
            if (spots[i][3] >= 0 && Math.abs(Player.posX - spots[i][0]) < 16 && Math.abs(Player.posY - spots[i][1]) < 16) {
                near = true;
                if (!onSpot) {
                    spot = spots[i];
                    kind = spot[2];
                    Settings.difficulty = stageOf(Settings.careerLevel);
                    // Key 0 keeps the current layout key.
                    if (spot[5] != 0) {
                        Settings.layoutKey = spot[5];
                    }
                    // A spot played before without a medal is a retry: the view drops to it from
                    // the bottom of the map's view.
                    Settings.startRow = (Player.cameraY + 160) >> 5;
                    play(spot, spot[3] == failedSpot);
                    onSpot = true;
                    return;
                }
            }
        }
        // Once the player stands clear of every spot, walking onto one can start its game again.
        onSpot = near;
    }

    /** After a spot's game: the progress saved, and the next map once this one is done. */
    void endSpot() {
        GameState.level.countMedals();
        Player.posX = spot[0];
        Player.posY = spot[1];
        // He stands on the spot with the ball at his feet until a key is pressed.
        Player.nextState = 0;
        GameState.world.takeBall(0);
        if (GameState.level.isComplete()) {
            int stage = stageOf(Settings.careerLevel);
            Settings.careerLevel++;
            // The next stage is unlocked when this level was the last of its stage or of the
            // career. The bound check stops it past the last stage.
            if (stageOf(Settings.careerLevel) != stage || Settings.careerLevel >= CAREER_LEVELS) {
                if (stage + 1 < Settings.unlocked.length) {
                    Settings.unlocked[stage + 1] = true;
                }
            }
            // The next map is begun at its start, and so is it on Continue.
            Player.posX = -1;
            // Progress is saved with the new level before loading, so Continue resumes on the next
            // map.
            GameState.saveProgress();
            if (Settings.careerLevel >= CAREER_LEVELS) {
                career = false;
                // With the whole career done, play returns to the main menu.
                GameState.activeMenu.changeScreen(0, 245, 0, true);
                GameState.mode = GameState.MODE_MENU;
                return;
            }
            loadLevel();
            return;
        }
        GameState.saveProgress();
        showMap();
        GameState.mode = GameState.MODE_ROAM;
    }

    /** Shows every tile sheet of the map again, which a game may have hidden. */
    private static void showMap() {
        for (int i = 0; i < 6; i++) {
            GameState.sprites.setLayerVisible(i, true);
        }
    }

    /**
     * Starts a challenge: level 4-5 is the first tier, 8-10 the second and 12 the third; the
     * tier sets the difficulty and picks the map, the level picks the layout.
     */
    public final void startChallenge(int level, int kind) {
        // Levels below 8 give tier 0, 8 to 11 give tier 1, and 12 and above give tier 2.
        Settings.difficulty = level >= 12 ? 2 : level >= 8 ? 1 : 0;
        Settings.layoutKey = level;
        career = false;
        this.kind = kind;
        // The list and its row are taken before the menu leaves its screen, so that the result can
        // return to them.
        listScreen = GameState.activeMenu.screenId;
        listRow = GameState.activeMenu.cursor;
        GameState.stopMusic();
        // A challenge always loads level 0 of its tier's stage.
        loader.requestStage(Settings.difficulty, 0);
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
                if (career) {
                    enterMap();
                } else {
                    begin();
                }
            } else {
                // For example, step 21 shows 100 and step 7 shows 7 * 100 / 21 = 33.
                GameState.paintProgress(g, StageLoader.step * 100 / 21);
            }
            return;
        }
        if (Assets.returnToMain) {
            leave();
            return;
        }
        // The blank placeholder tiles cover nothing, so the last frame is cleared first.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (GameState.mode == GameState.MODE_ROAM) {
            roam(g);
            return;
        }
        // Pausing is only offered while the game runs, not while the result shows.
        if (!game.isFinished() && GameState.rightSoftKeyPressed()) {
            GameState.activeMenu.openPauseMenu();
            return;
        }
        if (!game.isFinished()) {
            game.update();
        }
        game.render(g, GameState.sprites);
        GameState.paintPopups(g);
        if (game.isFinished()) {
            // Only the first finished tick records the best score, saves it and awards the medal.
            if (resultTicks++ == 0) {
                lastScore = game.getScore();
                if (lastScore > GameState.records[kind]) {
                    GameState.records[kind] = lastScore;
                }
                GameState.saveRecords();
                if (career) {
                    GameState.frames.award(spot[3], lastScore);
                    // Only the last spot played without a medal is remembered. Winning its medal
                    // clears the retry.
                    failedSpot = GameState.frames.valueOf(spot[3]) == Frames.NONE ? spot[3] : -1;
                }
            }
            paintResult(g);
            // resultTicks is 1 on the first finished tick, so the result shows for 41 ticks.
            if (resultTicks > RESULT_TICKS) {
                // The finished game is dropped before endSpot, which may begin loading the next
                // map.
                game = null;
                if (career) {
                    endSpot();
                } else {
                    GameState.activeMenu.changeScreen(listScreen, 241, listRow, false);
                    GameState.mode = GameState.MODE_MENU;
                }
            }
        }
    }

    /** Ends the game left from the pause menu, without a score, and shows the main menu. */
    private void leave() {
        Assets.returnToMain = false;
        game = null;
        career = false;
        GameState.activeMenu.changeScreen(0, 245, 0, true);
        GameState.mode = GameState.MODE_MENU;
    }

    /**
     * Starts the game of the current kind at a spot, with what it reads of the player: experience
     * and levels cleared grow with the career, the hardest tier is hard mode, and the medal
     * thresholds are those of the kind.
     */
    private void play(int[] at, boolean retry) {
        // For example, careerLevel 5 gives 5 * 100 / 11 = 45.
        GameState.experience = Settings.careerLevel * 100 / CAREER_LEVELS;
        GameState.levelCount = Settings.careerLevel;
        Effects.hardMode = Settings.difficulty == 2;
        Effects.retryMode = retry;
        Settings.gameKind = kind;
        resultTicks = 0;
        game = create(kind);
        game.start(at[0], at[1], at[4]);
        GameState.mode = game instanceof RhythmGame ? GameState.MODE_MUSIC_GAME : GameState.MODE_GAME;
    }

    /** Creates the game of the chosen kind at its spot on the loaded map and starts it. */
    private void begin() {
        showMap();
        int[] spot = GameState.assets.spotOf(kind);
        if (spot == null) {
            spot = new int[]{GameState.assets.startX, GameState.assets.startY, kind, 0, 0};
        }
        Player.posX = spot[0];
        Player.posY = spot[1];
        Player.cameraX = GameState.world.clampX(spot[0]);
        Player.cameraY = GameState.world.clampY(spot[1]);
        play(spot, false);
    }

    /** The score, the best score of the game under it, and in the career the spot's medal. */
    private void paintResult(Graphics g) {
        g.setColor(0x202020);
        g.fillRect(40, 120, 160, 60);
        GameState.drawFrame(g, 40, 120, 160, 60);
        GameState.paintNumber(g, 160, 128, 1, 0, lastScore);
        GameState.paintNumber(g, 160, 152, 1, 0, GameState.records[kind]);
        // The medal is drawn only in the career, using the spot's medal value as the sprite frame.
        if (career && GameState.frames.valueOf(spot[3]) != Frames.NONE) {
            GameState.medalSprite.setFrame(GameState.frames.valueOf(spot[3]));
            GameState.medalSprite.setPosition(56, 142);
            GameState.medalSprite.paint(g);
        }
    }
}
