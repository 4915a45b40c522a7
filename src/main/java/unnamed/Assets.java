/*
 * Runs the front-end menus as a screen state machine. update reads the GameState key flags for the
 * current screenId and calls changeScreen, and paint draws that screen each frame. Most screen
 * changes are not applied at once: changeScreen stores the target in nextScreen, nextCursor and
 * nextHighlight, and paintMenu applies them halfway through a slide animation, so paint has to
 * keep calling paintMenu for such a change to land. While a slide runs, update skips all input.
 * The class also draws the scrolling strip background, the screen shake and the black edge fade,
 * runs the five-character code entry grid, and steps through the start-up language and sound
 * prompts in updateLoading and paintLoading.
 */
package unnamed;

import com.ea.fifastreet3.NovusMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The static fields musicOn, soundOn, returnToMain, codeDigits and selectedIndex are shared by
 * every instance. The constructor refills codeDigits each time an instance is built.
 */
public final class Assets {
    /**
     * Set by the sound prompt in updateLoading and toggled by options entry 36. While it is true,
     * update restarts the music when playback stays at time zero.
     */
    public static boolean musicOn = false;
    public static boolean soundOn = true;
    /**
     * Set only when the player confirms screen 54. Nothing in this class clears it again.
     */
    public static boolean returnToMain = false;

    /**
     * The current screen. Screens 0 to 16 index menuItems. 2 is code entry, 6 the store, 9 hands
     * off to the game, 10 is the start screen, 11 and 12 are pause lists, 13 to 16 are challenge
     * lists, 50 to 54 are text box screens and 55 is the language list.
     */
    public int screenId;

    public StoreMenu store;
    private boolean forChallenges;
    /**
     * Used only as an extra upper bound on screenId in update's cursor-movement check.
     */
    public static int maxItems = 50;
    /**
     * Index into menuItems[screenId] of the selected entry. paintMenu draws the cursor bar behind
     * that row.
     */
    public int cursor;
    /**
     * Text id drawn centred at the top as the screen title. -1 means no title.
     */
    private int highlightId;
    /**
     * Row counter for paintMenu's drawing loop, kept as a field.
     */
    private int index;
    // text ids of the entries shown on each menu screen
    private int[][] menuItems;
    public static Sprite cursorSprite;
    private Image speakerImage;
    private Image logoImage;
    public boolean finished;
    public static Image lowerStrip;
    public static Image upperStrip;
    private Image[] itemImages;
    public boolean loaded;
    /**
     * nextScreen, nextCursor and nextHighlight hold a pending change until paintMenu reaches phase
     * 2 or 5 and copies them into screenId, cursor and highlightId.
     */
    private int nextScreen;
    private int nextCursor;
    private int nextHighlight;
    /**
     * Recorded by changeScreen on entry to screens 5 and 51 to 54. The back keys on those screens
     * use it to return. When it is 0, they slide forward to the main menu with title 245 rather
     * than using returnHighlight.
     */
    private int returnScreen;
    private int returnHighlight;
    /**
     * The GameState.mode that was active when openPauseMenu ran. Leaving the pause menu restores
     * it.
     */
    private int previousMode;
    /**
     * Counts consecutive updates during which the music player's media time reads zero. Any other
     * reading resets it to 0.
     */
    private int idleTicks;
    /**
     * Last position chosen by paintItem. It is public, so it is still readable after the call.
     */
    public int itemX;
    public int itemY;
    /**
     * 0 means idle. 1 to 3 run a forward slide and 4 to 6 a backward one. Only startTransition
     * starts a slide, and only paintMenu advances it.
     */
    private int transitionPhase;
    /**
     * Horizontal pixel shift added to menu content, titles and logos during a slide. It runs from
     * 0 out past plus or minus 240, then comes back from the other side to 0.
     */
    private int slideOffset;
    private int slideSpeed;
    /**
     * cursorFrames is how many 16-pixel cursor segments are drawn now. cursorTarget is how many
     * the current entry's text width calls for. paintMenu grows the first toward the second, so
     * the bar widens over a few frames.
     */
    private int cursorFrames;
    private int cursorTarget;
    private int contentX;
    private int contentY;
    private int rowHeight;
    /**
     * Random offset applied to the background, strips, logo and items while shakeAmount is above
     * zero.
     */
    private int shakeX;
    private int shakeY;
    /**
     * Remaining shake strength, capped at 30 by shake. paintBackground lowers it by one per call.
     */
    private int shakeAmount;
    /**
     * Thickness in pixels of each black bar that paintFadeFrame draws in from the four edges. At
     * 120 the left and right bars meet across the 240-pixel width.
     */
    private int fadeLevel;
    private int fadeSpeed;
    public boolean fadingIn;
    public boolean fadeDone;
    /**
     * Scroll positions of the two background strips, kept within one strip width by
     * scrollBackground.
     */
    private int upperStripOffset;
    private int lowerStripOffset;
    /**
     * Number of usable characters in the code grid. It starts at 27 and paintCodeEntry resets it
     * from the character text.
     */
    public int itemCount;
    /**
     * The five entered code characters, as grid indices. 26 is the blank, drawn as a bar.
     */
    public static byte[] codeDigits = {26, 26, 26, 26, 26};
    /**
     * Selected cell in the 8 by 4 code grid, 0 to 31. Cell 31 is the delete-arrow cell.
     */
    private byte codeCursor;
    /**
     * How many of the five codeDigits are filled, 0 to 5. The next character is written at this
     * index.
     */
    private int codeLength;
    /**
     * Start-up stage. 0 loads, 1 is the language picker, 2 applies the language and 3 waits on the
     * sound prompt.
     */
    private int loadStep;
    /**
     * Language index shown in the picker lists. Options entry 38 also passes it to saveOptions.
     */
    public static int selectedIndex;

    /**
     * Starts on screen 10, whose first update slides to the main menu.
     */
    public Assets() {
        screenId = 10;
        finished = false;
        highlightId = -1;
        loaded = false;
        upperStripOffset = 0;
        lowerStripOffset = 0;
        itemCount = 27;
        codeCursor = 0;
        codeLength = 0;
        loadStep = 0;
        cursor = 0;
        itemImages = new Image[4];
        returnHighlight = -1;
        forChallenges = false;
        transitionPhase = 0;
        highlightId = -1;
        index = 0;
        // The row index is the screenId. Rows 2, 6, 7, 9 and 10 are empty, so those screens show
        // no list. Screens 50 and above are past the end and have no row. updateLoading may
        // replace row 0.
        menuItems = new int[][]{{22, 241, 24, 25, 26, 204, 27}, {29, 28}, new int[0], {199, 200}, {161, 162, 163}, {36, 38, 39}, new int[0], new int[0], {47, 48, 49}, new int[0], new int[0], {30, 24, 204, 27}, {30, 24, 204, 238}, {34, 33, 35}, {47, 51, 48, 50, 53, 49}, {47, 51, 48, 50, 53, 49}, {47, 51, 48, 50, 53}};
        // Replaces the shared static array and fills it with the blank character 26, as resetCode
        // does.
        codeDigits = new byte[5];
        for (int i = 0; i < 5; i++) {
            codeDigits[i] = 26;
        }
        // The store is built here, but screen 6 only uses it after reset is called when entry 25
        // is chosen.
        this.store = new StoreMenu(NovusMidlet.instance);
    }

    /**
     * Returns at once once loaded is true. Otherwise it loads everything again, so a call after a
     * failure retries.
     */
    public final void loadImages() {
        if (this.loaded) {
            return;
        }
        // The two try blocks are independent. A missing strip or frame image leaves those fields
        // null, which paintBackground checks for, but the logo, cursor and speaker still load.
        try {
            lowerStrip = Image.createImage("/menu2_lower_strip.png");
            upperStrip = Image.createImage("/menu2_upper_strip.png");
            itemImages[0] = Image.createImage("/menu2_item_1.png");
        } catch (Exception e) {
        }
        try {
            this.logoImage = Image.createImage("/menulogo.png");
            // The cursor sheet is cut into 16 by 20 frames. paintMenu spaces the bar segments by
            // this sprite's width.
            cursorSprite = new Sprite(Image.createImage("/BUTTONS.png"), 16, 20);
            this.speakerImage = Image.createImage("/speaker.png");
            System.currentTimeMillis();
            // Set only when the whole second block succeeds. paintLoading draws nothing until
            // then.
            this.loaded = true;
        } catch (Exception e2) {
        }
    }

    /**
     * Opens the pause menu at once, without a slide. It saves the current mode, switches
     * GameState.mode to 1 and picks list 11 when the saved mode was 2, or list 12 otherwise. Both
     * lists start on the first entry, under title 31.
     */
    public final void openPauseMenu() {
        GameState.playMusic();
        this.previousMode = GameState.mode;
        GameState.mode = 1;
        if (this.previousMode == 2) {
            this.screenId = 11;
        } else {
            this.screenId = 12;
        }
        this.cursor = 0;
        this.highlightId = 31;
    }

    /**
     * screen is the target, highlight the title id, and cursorPos the starting entry. forward
     * picks the slide direction: true moves the content left, false moves it right.
     */
    public final void changeScreen(int screen, int highlight, int cursorPos, boolean forward) {
        // Saves where to come back to, but only when entering options or a text box screen. Coming
        // from the language list (55) keeps the old value. For example, main menu to options
        // records 0, then options to 55 and back to 5 still holds 0, so the back key on options
        // returns to the main menu.
        if ((screen == 5 || screen == 51 || screen == 52 || screen == 53 || screen == 54) && this.screenId != 55) {
            this.returnScreen = this.screenId;
            this.returnHighlight = this.highlightId;
        }
        // Screen 6 paints only the store and never calls paintMenu, which is what advances a
        // transition and applies nextScreen. Any change into or out of screen 6 is therefore
        // applied at once instead of animated.
        if (screen != 6 && this.screenId != 6) {
            startTransition(forward);
            this.nextScreen = screen;
            this.nextCursor = cursorPos;
            this.nextHighlight = highlight;
            return;
        }
        this.screenId = screen;
        this.cursor = cursorPos;
        this.highlightId = highlight;
    }

    /**
     * Called once per frame. It moves the cursor, keeps the music running and then handles the
     * keys for the current screen.
     */
    public final void update() {
        // While a slide is running, every key is left unhandled until paintMenu returns
        // transitionPhase to 0.
        if (this.transitionPhase != 0) {
            return;
        }
        // Cursor movement applies only to screens that list menu entries. Screen 2 (code entry), 6
        // (the store), 9 and 10 are excluded. The cursor wraps both ways, e.g. up from 0 on screen
        // 5 goes to 2.
        if (this.screenId < this.menuItems.length && this.screenId != 9 && this.screenId != 10 && this.screenId != 2 && this.screenId < maxItems && this.screenId != 6) {
            if (GameState.keyUp) {
                GameState.keyUp = false;
                this.cursor--;
                this.cursorFrames = 0;
            } else if (GameState.keyDown) {
                GameState.keyDown = false;
                this.cursor++;
                this.cursorFrames = 0;
            }
            if (this.cursor < 0) {
                this.cursor = this.cursor = this.menuItems[this.screenId].length - 1;
            }
            if (this.cursor >= this.menuItems[this.screenId].length) {
                this.cursor = 0;
            }
        }
        if (musicOn) {
            // restart the music once the player has stood at the start for a while
            if (GameState.musicPlayer.getMediaTime() == 0L) {
                // The music restarts after 41 updates in a row with media time 0. Each update
                // after that restarts it again until the time moves.
                this.idleTicks++;
                if (this.idleTicks > 40) {
                    GameState.playMusic();
                }
            } else {
                this.idleTicks = 0;
            }
        }
        switch (this.screenId) {
            case 0:
                if (GameState.keyFire || GameState.leftSoftKeyPressed()) {
                    GameState.keyFire = false;
                    // Entry 22 leads to three places. With a saved game that can continue, it goes
                    // to the continue or new-game list. Otherwise the save is dropped and the game
                    // reset. If a code is already set and no profile choice is required, the match
                    // starts straight away. If not, the player is sent to code entry.
                    if (this.menuItems[this.screenId][this.cursor] == 22) {
                        GameState.prepareGame();
                        if (Settings.hasSavedGame && Settings.canContinue) {
                            changeScreen(1, 22, 0, true);
                        } else {
                            Settings.hasSavedGame = false;
                            GameState.resetGame();
                            if (GameState.code != 0 && !Profile.selectionRequired) {
                                // Same start as confirming code entry without a profile choice:
                                // setup 0, then a match started with argument 1, then screen 9 to
                                // hand off.
                                GameState.matchSetup.select(0);
                                GameState.match.start(GameState.sprites, 1);
                                changeScreen(9, -1, 0, true);
                            } else {
                                resetCode();
                                changeScreen(2, 22, 0, true);
                            }
                        }
                    } else if (this.menuItems[this.screenId][this.cursor] == 241) {
                        // Entry 241 needs a code first. forChallenges makes code entry continue to
                        // screen 13 instead of starting a match.
                        if (GameState.code == 0) {
                            this.forChallenges = true;
                            resetCode();
                            changeScreen(2, 22, 0, true);
                        } else {
                            this.forChallenges = false;
                            changeScreen(13, 241, 0, true);
                        }
                    } else if (this.menuItems[this.screenId][this.cursor] == 23) {
                        changeScreen(8, 23, 0, true);
                    } else if (this.menuItems[this.screenId][this.cursor] == 24) {
                        changeScreen(5, 24, 0, true);
                    } else if (this.menuItems[this.screenId][this.cursor] == 26) {
                        // Each text screen opens GameState.text with its own text id before the
                        // change, so the box is filled by the time the slide reaches it.
                        ScrollingTextPanel items = GameState.text;
                        items.openTextBox(-1, 548, 0, 0, 236, 262, 120, 164);
                        changeScreen(50, 26, 0, true);
                    } else if (this.menuItems[this.screenId][this.cursor] == 204) {
                        ScrollingTextPanel items = GameState.text;
                        items.openTextBox(-1, 203, 0, 0, 236, 262, 120, 164);
                        changeScreen(51, 204, 0, true);
                    } else if (this.menuItems[this.screenId][this.cursor] == 25) {
                        changeScreen(6, 25, 0, true);
                        // store.reset runs after changeScreen. Screen 6 is applied at once, so the
                        // store is fresh before its first update.
                        this.store.reset();
                    } else if (this.menuItems[this.screenId][this.cursor] == 27) {
                        ScrollingTextPanel items = GameState.text;
                        items.openTextBox(-1, 212, 128, 0, 236, 262, 120, 164);
                        changeScreen(52, 27, 0, true);
                    }
                }
                // A requested exit opens the same quit prompt as entry 27 and consumes the
                // request.
                if (GameState.exitRequested) {
                    GameState.exitRequested = false;
                    ScrollingTextPanel items = GameState.text;
                    items.openTextBox(-1, 212, 128, 0, 236, 262, 120, 164);
                    changeScreen(52, 27, 0, true);
                    return;
                }
                break;
            case 1:
                if (GameState.keyFire || GameState.leftSoftKeyPressed()) {
                    GameState.keyFire = false;
                    Settings.continueSelected = false;
                    // continueSelected is cleared before each choice, so only entry 29 leaves it
                    // true. That entry starts the saved match with argument 0, and entry 28 opens
                    // the discard prompt, screen 53.
                    if (this.menuItems[this.screenId][this.cursor] == 29) {
                        Settings.continueSelected = true;
                        GameState.match.start(GameState.sprites, 0);
                        changeScreen(9, -1, 0, true);
                        return;
                    } else if (this.menuItems[this.screenId][this.cursor] == 28) {
                        ScrollingTextPanel items = GameState.text;
                        items.openTextBox(-1, 246, 128, 0, 236, 262, 120, 164);
                        changeScreen(53, 28, 0, true);
                        return;
                    }
                    break;
                }
                // The right soft key goes back to the main menu, sliding backward.
                if (GameState.rightSoftKeyPressed()) {
                    changeScreen(0, 245, 0, false);
                    return;
                }
                break;
            case 2:
                updateCodeEntry();
                // Leaving code entry forward needs at least one character. The target depends on
                // how the player got here: the challenge list, the profile choice, or a direct
                // match start with setup 0.
                if (this.codeLength > 0 && GameState.leftSoftKeyPressed()) {
                    if (this.forChallenges) {
                        this.forChallenges = false;
                        changeScreen(13, 241, 0, true);
                    } else if (Profile.selectionRequired) {
                        changeScreen(3, 197, 0, true);
                    } else {
                        GameState.matchSetup.select(0);
                        GameState.match.start(GameState.sprites, 1);
                        changeScreen(9, -1, 0, true);
                    }
                } else if (GameState.rightSoftKeyPressed()) {
                    if (this.forChallenges) {
                        // Backing out of a code entered for challenges clears GameState.code, so
                        // entry 241 asks for a code again next time.
                        GameState.code = 0;
                        this.forChallenges = false;
                    }
                    changeScreen(0, 245, 0, false);
                    return;
                }
                break;
            case 3:
                if (GameState.keyFire || GameState.leftSoftKeyPressed()) {
                    GameState.keyFire = false;
                    // The highlighted row number is the setup index passed to select before the
                    // match starts.
                    GameState.matchSetup.select(this.cursor);
                    GameState.match.start(GameState.sprites, 1);
                    changeScreen(9, -1, 0, true);
                    return;
                }
                if (GameState.rightSoftKeyPressed()) {
                    changeScreen(2, -1, 0, false);
                    return;
                }
                break;
            case 4:
                if (GameState.keyFire || GameState.leftSoftKeyPressed()) {
                    GameState.rightSoftKey = false;
                    GameState.keyFire = false;
                    // Rows 0, 1 and 2 start a match with arguments 4, 8 and 12. Any other cursor
                    // value starts nothing but still goes to screen 9.
                    if (this.cursor == 0) {
                        GameState.match.start(GameState.sprites, 4);
                    } else if (this.cursor == 1) {
                        GameState.match.start(GameState.sprites, 8);
                    } else if (this.cursor == 2) {
                        GameState.match.start(GameState.sprites, 12);
                    }
                    changeScreen(9, -1, 0, true);
                    return;
                }
                if (GameState.rightSoftKeyPressed()) {
                    // Backs out to pause list 11 with title 31.
                    changeScreen(11, 31, 0, false);
                    return;
                }
                break;
            case 5:
                if (GameState.keyFire || GameState.leftSoftKeyPressed()) {
                    GameState.keyFire = false;
                    if (this.menuItems[this.screenId][this.cursor] == 36) {
                        // Entry 36 toggles musicOn and starts or stops the music to match. It
                        // returns at once, so the options screen stays open.
                        musicOn = !musicOn;
                        if (musicOn) {
                            GameState.playMusic();
                            return;
                        } else {
                            GameState.stopMusic();
                            return;
                        }
                    } else if (this.menuItems[this.screenId][this.cursor] == 38) {
                        // Turning sound on gives a 250 ms vibration as feedback. Either way, the
                        // options are saved with the current language index.
                        soundOn = !soundOn;
                        if (soundOn) {
                            GameState.vibrate(250);
                        }
                        GameState.saveOptions((byte) selectedIndex);
                        return;
                    } else if (this.menuItems[this.screenId][this.cursor] == 39) {
                        changeScreen(55, 39, 0, true);
                        return;
                    }
                    break;
                }
                if (GameState.rightSoftKeyPressed()) {
                    // The back key uses the screen recorded when options was entered. From the
                    // main menu, that is 0.
                    if (this.returnScreen == 0) {
                        changeScreen(0, 245, 0, true);
                        return;
                    } else {
                        changeScreen(this.returnScreen, this.returnHighlight, 0, false);
                        return;
                    }
                }
                break;
            case 6:
                // The store runs its own input. A true result means it wants to close, and since
                // the current screen is 6 the change to the main menu is immediate.
                if (this.store.update()) {
                    changeScreen(0, 245, 0, false);
                    return;
                }
                break;
            case 8:
                if (GameState.rightSoftKeyPressed()) {
                    changeScreen(0, 245, 0, false);
                    return;
                }
                break;
            case 9:
                // Screen 9 is reached only through a slide, and update returns early until the
                // slide ends. So finished is raised only after the new screen has fully slid in,
                // with 120 ticks set for the next transition.
                GameState.stopMusic();
                this.finished = true;
                GameState.transitionTicks = 120;
                return;
            case 10:
                // The start screen leaves on its first idle update, sliding the main menu in while
                // the logo slides out.
                changeScreen(0, 245, 0, true);
                return;
            case 11:
            case 12:
                if (GameState.keyFire || GameState.leftSoftKeyPressed()) {
                    GameState.keyFire = false;
                    // Lists 11 and 12 share this handling. Entry 27 only appears in list 11 and
                    // entry 238 only in list 12.
                    if (this.menuItems[this.screenId][this.cursor] == 30) {
                        // Entry 30 returns to the mode saved by openPauseMenu. Music keeps playing
                        // only when that mode is 5.
                        if (this.previousMode != 5) {
                            GameState.stopMusic();
                        }
                        GameState.mode = this.previousMode;
                        return;
                    } else if (this.menuItems[this.screenId][this.cursor] == 24) {
                        changeScreen(5, 24, 0, true);
                        return;
                    } else if (this.menuItems[this.screenId][this.cursor] == 204) {
                        ScrollingTextPanel items = GameState.text;
                        items.openTextBox(-1, 203, 0, 0, 236, 262, 120, 164);
                        changeScreen(51, 204, 0, true);
                        return;
                    } else if (this.menuItems[this.screenId][this.cursor] == 27) {
                        ScrollingTextPanel items = GameState.text;
                        items.openTextBox(-1, 212, 128, 0, 236, 262, 120, 164);
                        changeScreen(52, 27, 0, true);
                        // The quit prompt opens in every case. Progress and records are saved only
                        // when careerLevel is above 2.
                        if (Settings.careerLevel > 2) {
                            GameState.saveProgress();
                            GameState.saveRecords();
                            return;
                        }
                        return;
                    } else if (this.menuItems[this.screenId][this.cursor] == 32) {
                        changeScreen(4, 22, 0, true);
                        return;
                    } else if (this.menuItems[this.screenId][this.cursor] == 238) {
                        ScrollingTextPanel items = GameState.text;
                        items.openTextBox(-1, 212, 128, 0, 236, 262, 120, 164);
                        changeScreen(54, 238, 0, true);
                        return;
                    }
                    break;
                }
                // The back key does the same as entry 30: it returns to the saved mode and stops
                // the music unless that mode is 5.
                if (GameState.rightSoftKeyPressed()) {
                    if (this.previousMode != 5) {
                        GameState.stopMusic();
                    }
                    GameState.mode = this.previousMode;
                    return;
                }
                break;
            case 13:
                if (GameState.keyFire || GameState.leftSoftKeyPressed()) {
                    GameState.keyFire = false;
                    // Any confirm on this list clears careerMode, even on a locked entry.
                    Profile.careerMode = false;
                    switch (this.menuItems[this.screenId][this.cursor]) {
                        case 33:
                            // A locked entry does nothing when confirmed. paintMenu marks entries
                            // 33 and 35 with a padlock while their flags are false.
                            if (Settings.unlocked[1]) {
                                changeScreen(15, 241, 0, false);
                                return;
                            }
                            return;
                        case 34:
                            changeScreen(14, 241, 0, false);
                            return;
                        case 35:
                            if (Settings.unlocked[2]) {
                                changeScreen(16, 241, 0, false);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
                if (GameState.rightSoftKeyPressed()) {
                    changeScreen(0, 245, 0, false);
                    return;
                }
                break;
            case 14:
                if (GameState.keyFire || GameState.leftSoftKeyPressed()) {
                    GameState.keyFire = false;
                    // Each entry starts a challenge with its own pair of arguments. The screen is
                    // not changed here, so whatever follows is left to the match code.
                    switch (this.menuItems[this.screenId][this.cursor]) {
                        case 47:
                            GameState.match.startChallenge(4, 4);
                            return;
                        case 48:
                            GameState.match.startChallenge(4, 3);
                            return;
                        case 49:
                            GameState.match.startChallenge(4, 7);
                            return;
                        case 50:
                            GameState.match.startChallenge(4, 6);
                            return;
                        case 51:
                            GameState.match.startChallenge(5, 8);
                            return;
                        case 52:
                        default:
                            return;
                        case 53:
                            GameState.match.startChallenge(4, 5);
                            return;
                    }
                }
                if (GameState.rightSoftKeyPressed()) {
                    changeScreen(13, 241, 0, true);
                    return;
                }
                break;
            case 15:
                if (GameState.keyFire || GameState.leftSoftKeyPressed()) {
                    GameState.keyFire = false;
                    // Same entries as list 14, started with different argument pairs.
                    switch (this.menuItems[this.screenId][this.cursor]) {
                        case 47:
                            GameState.match.startChallenge(8, 4);
                            return;
                        case 48:
                            GameState.match.startChallenge(8, 3);
                            return;
                        case 49:
                            GameState.match.startChallenge(10, 7);
                            return;
                        case 50:
                            GameState.match.startChallenge(10, 6);
                            return;
                        case 51:
                            GameState.match.startChallenge(10, 8);
                            return;
                        case 52:
                        default:
                            return;
                        case 53:
                            GameState.match.startChallenge(9, 5);
                            return;
                    }
                }
                if (GameState.rightSoftKeyPressed()) {
                    changeScreen(13, 241, 0, true);
                    return;
                }
                break;
            case 16:
                if (GameState.keyFire || GameState.leftSoftKeyPressed()) {
                    GameState.keyFire = false;
                    // List 16 has no entry 49. Any id not listed here does nothing.
                    switch (this.menuItems[this.screenId][this.cursor]) {
                        case 47:
                            GameState.match.startChallenge(12, 4);
                            return;
                        case 48:
                            GameState.match.startChallenge(12, 3);
                            return;
                        case 50:
                            GameState.match.startChallenge(12, 6);
                            return;
                        case 51:
                            GameState.match.startChallenge(12, 8);
                            return;
                        case 53:
                            GameState.match.startChallenge(12, 5);
                            return;
                        default:
                            return;
                    }
                }
                if (GameState.rightSoftKeyPressed()) {
                    changeScreen(13, 241, 0, true);
                    return;
                }
                break;
            case 50:
                // Text box screens scroll their box every update before they check keys.
                GameState.text.updateTextBox();
                if (GameState.rightSoftKeyPressed()) {
                    changeScreen(0, 245, 0, false);
                    return;
                }
                break;
            case 51:
                GameState.text.updateTextBox();
                // Back returns to the screen recorded on entry, or slides forward to the main menu
                // when that screen is 0.
                if (GameState.rightSoftKeyPressed()) {
                    if (this.returnScreen == 0) {
                        changeScreen(0, 245, 0, true);
                        return;
                    } else {
                        changeScreen(this.returnScreen, this.returnHighlight, 0, false);
                        return;
                    }
                }
                break;
            case 52:
                GameState.text.updateTextBox();
                // The left soft key confirms quitting. If the prompt was opened from the main menu
                // (returnScreen 0), it clears GameState.running. If it was opened from a pause
                // list, it slides to the main menu instead.
                if (GameState.leftSoftKeyPressed()) {
                    if (this.returnScreen == 0) {
                        GameState.running = false;
                        return;
                    } else {
                        changeScreen(0, 245, 0, false);
                        return;
                    }
                } else if (GameState.rightSoftKeyPressed()) {
                    if (this.returnScreen == 0) {
                        changeScreen(0, 245, 0, true);
                        return;
                    } else {
                        changeScreen(this.returnScreen, this.returnHighlight, 0, false);
                        return;
                    }
                } else {
                    return;
                }
            case 53:
                GameState.text.updateTextBox();
                if (GameState.leftSoftKeyPressed()) {
                    // Confirming the discard clears the saved game, resets the game and the code,
                    // then opens code entry with title 22.
                    Settings.hasSavedGame = false;
                    GameState.resetGame();
                    resetCode();
                    changeScreen(2, 22, 0, true);
                    return;
                } else if (GameState.rightSoftKeyPressed()) {
                    if (this.returnScreen == 0) {
                        changeScreen(0, 245, 0, true);
                        return;
                    } else {
                        changeScreen(this.returnScreen, this.returnHighlight, 0, false);
                        return;
                    }
                } else {
                    return;
                }
            case 54:
                GameState.text.updateTextBox();
                if (GameState.leftSoftKeyPressed()) {
                    // Confirming on screen 54 raises returnToMain, stops music and leaves the
                    // pause menu for previousMode's mode.
                    returnToMain = true;
                    GameState.stopMusic();
                    GameState.mode = this.previousMode;
                    return;
                } else if (GameState.rightSoftKeyPressed()) {
                    if (this.returnScreen == 0) {
                        changeScreen(0, 245, 0, true);
                        return;
                    } else {
                        changeScreen(this.returnScreen, this.returnHighlight, 0, false);
                        return;
                    }
                } else {
                    return;
                }
            case 55:
                if (GameState.keyUp) {
                    GameState.keyUp = false;
                    // selectedIndex wraps within ScrollingTextPanel.languageCount. It is applied only on
                    // confirm, and the right soft key returns to options without applying it.
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        // The list wraps: up from 0 goes to languageCount minus 1, and down from
                        // the last goes to 0.
                        selectedIndex = ScrollingTextPanel.languageCount - 1;
                        return;
                    }
                    return;
                } else if (GameState.keyDown) {
                    GameState.keyDown = false;
                    selectedIndex++;
                    if (selectedIndex >= ScrollingTextPanel.languageCount) {
                        selectedIndex = 0;
                        return;
                    }
                    return;
                } else if (GameState.leftSoftKeyPressed() || GameState.keyFire) {
                    GameState.keyFire = false;
                    // The language is applied first, then the screen returns to wherever options
                    // had been opened from, not to options itself.
                    GameState.text.setLanguage((byte) selectedIndex);
                    if (this.returnScreen == 0) {
                        changeScreen(0, 245, 0, true);
                        return;
                    } else {
                        changeScreen(this.returnScreen, this.returnHighlight, 0, false);
                        return;
                    }
                } else if (GameState.rightSoftKeyPressed()) {
                    changeScreen(5, 24, 0, true);
                    return;
                } else {
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Puts one decorative item at a fixed spot and shifts it with the shake and the slide. Ids 0,
     * 1 and 3 to 5 are drawn. Any other id draws nothing.
     */
    private void paintItem(Graphics g, int itemId) {
        switch (itemId) {
            case 0:
                this.itemX = 16;
                this.itemY = 256;
                break;
            case 1:
                this.itemX = 180;
                this.itemY = 240;
                break;
            case 3:
                this.itemX = 160;
                this.itemY = 115;
                break;
            case 4:
                this.itemX = 180;
                this.itemY = 125;
                break;
            case 5:
                this.itemX = 200;
                this.itemY = 115;
                break;
        }
        if (itemId == 1) {
            // The mascot is advanced and drawn only when it has frames and the mode is not 0. Any
            // exception while drawing skips it for that frame.
            if (GameState.mascot.frames != null && GameState.mode != 0) {
                try {
                    GameState.mascot.advanceFrame(25);
                    // -abs(slideOffset >> 1) moves the mascot left at half speed in either slide
                    // direction. An offset of 100 or -100 both give -50.
                    GameState.mascot.paintFrame(g, GameState.sprites, this.itemX + this.shakeX + (-Math.abs(this.slideOffset >> 1)), this.itemY, GameState.mascot.frameIndex, true);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        } else if (itemId >= 3 && itemId <= 5) {
            // Icons 3, 4 and 5 use frames 0, 1 and 2. They shift by slideOffset >> 0, >> 1 and >>
            // 2, so they lag one behind another: an offset of -120 moves them 120, 60 and 30
            // pixels left.
            GameState.sprites.layers[GameState.iconSprite].setFrame(itemId - 3);
            GameState.sprites.layers[GameState.iconSprite].setPosition(this.itemX + this.shakeX + (-Math.abs(this.slideOffset >> (itemId - 3))), this.itemY + 32);
            GameState.sprites.layers[GameState.iconSprite].paint(g);
            return;
        } else if (itemId == 0) {
            if (this.itemImages[itemId] == null) {
                return;
            }
            // The image item follows slideOffset directly, so it moves with the menu text.
            g.drawImage(this.itemImages[itemId], this.itemX + this.shakeX + this.slideOffset, this.itemY, 20);
            return;
        } else {
            return;
        }
    }

    /**
     * Draws the background first, then the current screen. Screens not listed draw only the
     * background.
     */
    public final void paint(Graphics g, SpriteSet spriteSet) {
        paintBackground(g, false);
        switch (this.screenId) {
            case 0:
                paintItem(g, 1);
                paintMenu(g, spriteSet);
                GameState.drawSoftKeys(g, -1, 3);
                return;
            case 1:
                paintItem(g, 3);
                paintItem(g, 4);
                paintItem(g, 5);
                paintItem(g, 0);
                paintMenu(g, spriteSet);
                GameState.drawSoftKeys(g, 7, 3);
                return;
            case 2:
                // The list step animates the slide. paintTitle then repaints the background and
                // draws the code grid, and item 0 is drawn last.
                paintMenu(g, spriteSet);
                paintTitle(g);
                paintItem(g, 0);
                if (this.codeLength > 0) {
                    GameState.drawSoftKeys(g, 7, 3);
                    return;
                } else {
                    GameState.drawSoftKeys(g, 7, -1);
                    return;
                }
            case 3:
                paintMenu(g, spriteSet);
                GameState.drawSoftKeys(g, 7, 3);
                return;
            case 4:
                paintMenu(g, spriteSet);
                GameState.drawSoftKeys(g, 7, 3);
                return;
            case 5:
                paintMenu(g, spriteSet);
                GameState.drawSoftKeys(g, 7, 12);
                return;
            case 6:
                // The store draws itself over the background, with no slide.
                this.store.paint(g);
                return;
            case 8:
                paintMenu(g, spriteSet);
                GameState.drawSoftKeys(g, 7, 3);
                return;
            case 9:
                // Screens 9 and 10 have empty lists, so only the logo, moving with the slide, is
                // visible.
                paintMenu(g, spriteSet);
                paintLogo(g, this.slideOffset, 0);
                return;
            case 10:
                paintMenu(g, spriteSet);
                paintLogo(g, this.slideOffset, 0);
                return;
            case 11:
            case 12:
                paintMenu(g, spriteSet);
                GameState.drawSoftKeys(g, 7, 3);
                return;
            case 13:
            case 14:
            case 15:
            case 16:
                paintMenu(g, spriteSet);
                GameState.drawSoftKeys(g, 7, 3);
                return;
            case 50:
                // Screen 50 adds the version text at the bottom, then shares screen 51's title and
                // text box drawing.
                g.setColor(16711680);
                GameState.text.drawVersion(g, 120, 318);
                // falls through to draw the text box
            case 51:
                paintMenu(g, spriteSet);
                // Screens from 50 up have no menuItems row, so paintMenu draws no title for them.
                // The title is drawn here, and the box is shifted by slideOffset.
                GameState.drawText(g, this.highlightId, 120 + this.slideOffset, 2, 17, 0);
                GameState.text.offsetPosition(this.slideOffset);
                GameState.text.paint(g);
                GameState.drawSoftKeys(g, 7, -1);
                return;
            case 52:
            case 53:
            case 54:
                paintMenu(g, spriteSet);
                if (this.highlightId != -1) {
                    GameState.drawText(g, this.highlightId, 120 + this.slideOffset, 2, 17, 0);
                }
                GameState.text.offsetPosition(this.slideOffset);
                GameState.text.paint(g);
                GameState.drawSoftKeys(g, 5, 4);
                return;
            case 55:
                paintMenu(g, spriteSet);
                if (this.highlightId != -1) {
                    GameState.drawText(g, this.highlightId, 120 + this.slideOffset, 2, 17, 0);
                }
                // The language list is drawn at selectedIndex and moves with the slide.
                GameState.text.drawItems(g, selectedIndex, this.slideOffset);
                return;
            default:
                return;
        }
    }

    /**
     * forward true slides the old content out to the left and the new screen in from the right
     * (phases 1 to 3). False uses phases 4 to 6 in the opposite direction. Both start at offset 0
     * with a step of 1.
     */
    private void startTransition(boolean forward) {
        if (forward) {
            this.transitionPhase = 1;
        } else {
            this.transitionPhase = 4;
        }
        this.slideOffset = 0;
        this.slideSpeed = 1;
    }

    /**
     * Steps the slide by one frame, applying the pending screen change in phase 2 or 5, then draws
     * the title, the entries and the cursor for screens that have a menuItems row. It must run
     * every frame, or a started change never takes effect.
     */
    public final void paintMenu(Graphics g, SpriteSet spriteSet) {
        switch (this.transitionPhase) {
            case 0:
                // When idle, the offset is forced back to 0, so content sits at rest.
                this.slideOffset = 0;
                break;
            case 1:
                // Phase 1 speeds up by doubling. Offsets go 0, -1, -3, -7, -15, -31, -63, -127,
                // -255, so phase 2 starts after 8 frames. Meanwhile the strips scroll left by 8
                // plus a quarter of the offset.
                scrollBackground(-(8 + Math.abs(this.slideOffset >> 2)));
                this.slideOffset -= this.slideSpeed;
                this.slideSpeed <<= 1;
                if (this.slideOffset < -240) {
                    this.transitionPhase = 2;
                    break;
                } else {
                    break;
                }
            case 2:
                // The content is now off screen, so the pending change is applied here. This case
                // has no break, so phase 3 runs in the same frame, with the new content starting
                // 240 pixels to the right.
                this.transitionPhase = 3;
                this.slideOffset = 240;
                this.slideSpeed = 60;
                this.screenId = this.nextScreen;
                if (this.screenId == 0) {
                    this.highlightId = -1;
                }
                this.cursor = this.nextCursor;
                this.highlightId = this.nextHighlight;
                this.cursorFrames = 0;
                this.cursorTarget = 0;
            case 3:
                scrollBackground(-(8 + Math.abs(this.slideOffset >> 2)));
                this.slideOffset -= this.slideSpeed;
                // The speed drops 60, 44, 28, 12 and then stays at 12. Offsets go 180, 136, 108,
                // 96, 84 and so on down to 0, and the next step below zero is clamped to 0, which
                // ends the slide.
                if (this.slideSpeed > 24) {
                    this.slideSpeed -= 16;
                }
                if (this.slideOffset < 0) {
                    this.slideOffset = 0;
                    this.transitionPhase = 0;
                    break;
                }
                break;
            case 4:
                // Phases 4 to 6 mirror 1 to 3: the content leaves to the right, comes back from
                // -240, and the strips scroll right.
                scrollBackground(8 + Math.abs(this.slideOffset >> 2));
                this.slideOffset += this.slideSpeed;
                this.slideSpeed <<= 1;
                if (this.slideOffset > 240) {
                    this.transitionPhase = 5;
                    break;
                } else {
                    break;
                }
            case 5:
                this.transitionPhase = 6;
                this.slideOffset = -240;
                this.slideSpeed = 60;
                this.screenId = this.nextScreen;
                if (this.screenId == 0) {
                    this.highlightId = -1;
                }
                this.cursor = this.nextCursor;
                this.highlightId = this.nextHighlight;
                this.cursorFrames = 0;
                this.cursorTarget = 0;
            case 6:
                scrollBackground(8 + Math.abs(this.slideOffset >> 2));
                this.slideOffset += this.slideSpeed;
                if (this.slideSpeed > 24) {
                    this.slideSpeed -= 16;
                }
                if (this.slideOffset > 0) {
                    this.slideOffset = 0;
                    this.transitionPhase = 0;
                    break;
                }
                break;
        }
        // Entries start 40 pixels in and 48 down, 32 pixels apart, all shifted by the slide.
        this.contentX = 40 + this.slideOffset;
        this.contentY = 48;
        this.rowHeight = 32;
        if (this.screenId < this.menuItems.length) {
            try {
                // The bar gets one segment per 16 pixels of the entry's width, plus 2, with a
                // minimum of 3. A width of 70 gives 70 >> 4 = 4, plus 2, so 6 segments. On an
                // empty row the index is out of range, and the catch falls back to 3.
                this.cursorTarget = (GameState.text.measureId(this.menuItems[this.screenId][this.cursor]) >> 4) + 2;
                if (this.cursorTarget < 3) {
                    this.cursorTarget = 3;
                }
            } catch (Exception e) {
                this.cursorTarget = 3;
            }
            if (this.cursorFrames < this.cursorTarget) {
                // The bar grows by two segments per frame up to the target, and never past 10. It
                // restarts from 0 whenever the cursor moves or the screen changes.
                this.cursorFrames += 2;
                if (this.cursorFrames > this.cursorTarget) {
                    this.cursorFrames = this.cursorTarget;
                }
                if (this.cursorFrames > 10) {
                    this.cursorFrames = 10;
                }
            }
            g.setClip(0, 0, 240, 320);
            if (this.highlightId != -1) {
                GameState.drawText(g, this.highlightId, 120 + this.slideOffset, 2, 17, 0);
            }
            this.index = 0;
            while (this.index < this.menuItems[this.screenId].length) {
                if (this.cursor == this.index) {
                    for (int i = 0; i < this.cursorFrames; i++) {
                        // The first segment uses frame 0, the last frame 2 and the ones between
                        // frame 1, so the bar has two ends and a middle. With only one segment,
                        // frame 0 wins.
                        if (i == 0) {
                            cursorSprite.setFrame(0);
                        } else if (i == this.cursorFrames - 1) {
                            cursorSprite.setFrame(2);
                        } else {
                            cursorSprite.setFrame(1);
                        }
                        // Segments sit side by side from 12 pixels left of the text, each one
                        // sprite width further right.
                        cursorSprite.setPosition((this.contentX - 12) + (cursorSprite.getWidth() * i), this.contentY);
                        cursorSprite.paint(g);
                    }
                }
                GameState.drawText(g, this.menuItems[this.screenId][this.index], this.contentX, this.contentY, 20, 0);
                // Locked challenge groups 33 and 35 get a padlock at the right edge, which moves
                // with the slide.
                if (this.menuItems[this.screenId][this.index] == 33 && !Settings.unlocked[1]) {
                    spriteSet.layers[GameState.padlockSlot].setFrame(0);
                    spriteSet.layers[GameState.padlockSlot].setPosition(208 + this.slideOffset, this.contentY + 2);
                    spriteSet.layers[GameState.padlockSlot].paint(g);
                } else if (this.menuItems[this.screenId][this.index] == 35 && !Settings.unlocked[2]) {
                    spriteSet.layers[GameState.padlockSlot].setFrame(0);
                    spriteSet.layers[GameState.padlockSlot].setPosition(208 + this.slideOffset, this.contentY + 2);
                    spriteSet.layers[GameState.padlockSlot].paint(g);
                }
                // Music and sound entries get a 24 by 16 box, filled with one color when on and
                // another when off, with a black outline.
                if (this.menuItems[this.screenId][this.index] == 36) {
                    if (musicOn) {
                        g.setColor(65280);
                    } else {
                        g.setColor(16711680);
                    }
                    g.fillRect(212 + this.slideOffset, this.contentY - 2, 24, 16);
                    g.setColor(0);
                    g.drawRect(212 + this.slideOffset, this.contentY - 2, 24, 16);
                } else if (this.menuItems[this.screenId][this.index] == 38) {
                    if (soundOn) {
                        g.setColor(65280);
                    } else {
                        g.setColor(16711680);
                    }
                    g.fillRect(212 + this.slideOffset, this.contentY - 2, 24, 16);
                    g.setColor(0);
                    g.drawRect(212 + this.slideOffset, this.contentY - 2, 24, 16);
                }
                this.contentY += this.rowHeight;
                this.index++;
            }
        }
    }

    /**
     * Amounts add up, so repeated hits make a stronger shake, capped at 30.
     */
    public final void shake(int amount) {
        this.shakeAmount += amount;
        if (this.shakeAmount > 30) {
            this.shakeAmount = 30;
        }
    }

    /**
     * Starts with no bars, ready for slideIn to cover the screen.
     */
    public final void startFadeIn() {
        this.fadeLevel = 0;
        this.fadeSpeed = 0;
        this.fadingIn = true;
        this.fadeDone = false;
    }

    /**
     * Starts fully covered, ready for slideOut to open it.
     */
    public final void startFadeOut() {
        this.fadeLevel = 120;
        this.fadeSpeed = 0;
        this.fadingIn = false;
        this.fadeDone = false;
    }

    /**
     * Call once per frame. The bars grow by 0, 2, 4 and so on: 0, 2, 6, 12, 20, 30, 42, 56, 72,
     * 90, 110, then 132 is clamped to 120. The 12th call returns true.
     */
    public final boolean slideIn() {
        this.fadeLevel += this.fadeSpeed;
        this.fadeSpeed += 2;
        if (this.fadeLevel >= 120) {
            this.fadingIn = false;
            this.fadeSpeed = 0;
            this.fadeLevel = 120;
            return true;
        }
        return false;
    }

    public final boolean slideOut() {
        // From 120 the level goes 120, 118, 114, 108, 100, 90, 78, 64, 48, 30, 10, -12, so the
        // 12th call returns true. It is not clamped at 0.
        this.fadeLevel -= this.fadeSpeed;
        this.fadeSpeed += 2;
        if (this.fadeLevel <= 0) {
            this.fadeDone = true;
            return true;
        }
        return false;
    }

    public final void paintFade(Graphics g, boolean drawBackground) {
        paintFadeFrame(g, drawBackground, true);
    }

    /**
     * Draws four black bars of fadeLevel thickness, one from each edge, optionally over the
     * background and under the centred logo.
     */
    public final void paintFadeFrame(Graphics g, boolean drawBackground, boolean drawLogo) {
        g.setClip(0, 0, 240, 320);
        if (drawBackground) {
            paintBackground(g, false);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, this.fadeLevel);
        g.fillRect(0, 320 - this.fadeLevel, 240, this.fadeLevel);
        g.fillRect(0, 0, this.fadeLevel, 320);
        g.fillRect(240 - this.fadeLevel, 0, this.fadeLevel, 320);
        if (drawLogo) {
            paintLogo(g, 0, 0);
        }
    }

    public final void paintBackground(Graphics g, boolean drawLogo) {
        g.setClip(0, 0, 240, 320);
        g.setColor(13287835);
        g.fillRect(0, 0, 240, 320);
        // Each call takes a fresh random offset from the shake amount minus half of it, then
        // weakens the shake by one. So a shake of 30 dies out over 30 background paints.
        if (this.shakeAmount > 0) {
            this.shakeX = GameState.random(this.shakeAmount) - (this.shakeAmount >> 1);
            this.shakeY = GameState.random(this.shakeAmount) - (this.shakeAmount >> 1);
            this.shakeAmount--;
        }
        if (upperStrip != null) {
            // Tiling starts one strip width left of the scroll offset, so the left edge stays
            // covered even when the offset is positive. It stops once the 240-pixel width is
            // filled.
            int x = this.upperStripOffset - upperStrip.getWidth();
            while (x < 240) {
                g.drawImage(upperStrip, x + this.shakeX, 0 + this.shakeY, 20);
                x += upperStrip.getWidth();
            }
        }
        if (lowerStrip != null) {
            int x2 = this.lowerStripOffset - lowerStrip.getWidth();
            while (x2 < 240) {
                // The lower strip sits on the bottom edge of the 320-pixel screen.
                g.drawImage(lowerStrip, x2 + this.shakeX, 320 - lowerStrip.getHeight() + this.shakeY, 20);
                x2 += lowerStrip.getWidth();
            }
        }
        if (drawLogo) {
            paintLogo(g, 0, 0);
        }
    }

    public final void paintLogo(Graphics g, int offsetX, int offsetY) {
        // Centred on the 240 by 320 screen, plus the shake and the given offset. Nothing is drawn
        // if the logo failed to load.
        if (this.logoImage != null) {
            g.drawImage(this.logoImage, (120 - (this.logoImage.getWidth() >> 1)) + this.shakeX + offsetX, (160 - (this.logoImage.getHeight() >> 1)) + this.shakeY + offsetY, 20);
        }
    }

    private void scrollBackground(int delta) {
        if (upperStrip != null) {
            // The upper strip moves a quarter as far as the lower one. Java's % keeps the sign, so
            // each offset stays strictly between minus and plus one strip width.
            this.upperStripOffset += delta >> 2;
            this.upperStripOffset %= upperStrip.getWidth();
            this.lowerStripOffset += delta;
            this.lowerStripOffset %= lowerStrip.getWidth();
        }
    }

    /**
     * x is the grid's centre and y sits 28 pixels below its top. The grid is 8 columns by 4 rows
     * of 12 by 14 cells, with a field below it showing the five codeDigits. selected is the cell
     * to highlight.
     */
    private void paintCodeEntry(Graphics g, int x, int y, int selected) {
        int x3 = x - 48;
        int y2 = y - 28;
        Renderer.setGraphics(g);
        TextBuffer charset = Renderer.getText(201, null);
        // From the first paint on, itemCount follows the glyph count of text 201. Until then
        // updateCodeEntry works with the 27 set in the constructor.
        this.itemCount = charset.glyphCount;
        g.setColor(10027008);
        // The frame images are tiled around the 99 by 59 grid, stepping by the image size minus 8,
        // and clipped to a border 2 pixels wider.
        g.setClip(x3 - 2, y2 - 2, 103, 63);
        for (int x4 = 0; x4 < 103; x4 += this.itemImages[0].getWidth() - 8) {
            g.drawImage(this.itemImages[0], (x3 - 4) + x4, (y2 + 3) - 40, 20);
            g.drawImage(this.itemImages[0], (x3 - 4) + x4, ((y2 + 56) + 5) - 43, 20);
        }
        for (int y4 = 0; y4 < 63; y4 += this.itemImages[0].getHeight() - 8) {
            g.drawImage(this.itemImages[0], (x3 - 4) - 37, (y2 - 8) + y4, 20);
            g.drawImage(this.itemImages[0], ((x3 - 4) + 96) - 41, (y2 - 8) + y4, 20);
        }
        g.setClip(x3, y2, 99, 59);
        // Three copies of the upper strip fill the grid's background, clipped to the grid.
        g.drawImage(upperStrip, x3, y2, 20);
        g.drawImage(upperStrip, x3 + upperStrip.getWidth(), y2, 20);
        g.drawImage(upperStrip, x3 + (upperStrip.getWidth() << 1), y2, 20);
        g.setClip(0, 0, 240, 320);
        // Cell 31 is column 7, row 3 (84 = 7 × 12, 42 = 3 × 14). It gets its own fill and the
        // arrow drawn below it.
        g.drawRect(x3 + 84, y2 + 42, 12, 14);
        g.setColor(204);
        g.fillRect(x3 + 84 + 1, y2 + 42 + 1, 11, 13);
        g.setColor(10569028);
        // Cell n sits at column n % 8 and row n / 8. Cell 10, for example, is at column 2, row 1,
        // so its top-left is 24 right and 14 down.
        g.fillRect((12 * (selected % 8)) + x3, (14 * (selected / 8)) + y2, 13, 15);
        g.setColor(9839140);
        g.drawRect((12 * (selected % 8)) + x3, (14 * (selected / 8)) + y2, 13, 15);
        g.setColor(16777215);
        // back arrow in the bottom right cell
        g.drawLine((x3 + 84) + 2, (y2 + 42) + 7, (x3 + 84) + 7 + 2, (y2 + 42) + 7);
        g.drawLine((x3 + 84) + 2, (y2 + 42) + 7, (x3 + 84) + 2 + 2, ((y2 + 42) + 7) - 3);
        g.drawLine((x3 + 84) + 2, (y2 + 42) + 7, (x3 + 84) + 2 + 2, ((y2 + 42) + 7) + 3);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 8; col++) {
                // Only cells below itemCount get a glyph, so cells from itemCount to 30 stay
                // empty.
                if ((row * 8) + col < this.itemCount) {
                    if ((row * 8) + col == 26) {
                        // character 26 is the blank, drawn as a bar
                        g.setColor(16777215);
                        g.fillRect(x3 + (col * 12) + 2, ((y2 + (row * 14)) + 14) - 5, 9, 3);
                        g.setColor(0);
                        g.drawRect(x3 + (col * 12) + 2, ((y2 + (row * 14)) + 14) - 5, 9, 3);
                    } else {
                        Renderer.drawChar(charset, (row * 8) + col, 1, x3 + (col * 12) + 6, (y2 + (row * 14)) - 1, 17);
                    }
                }
            }
        }
        int y5 = y2 + 70;
        // The code field is 70 pixels below the grid top, 61 by 15, with a frame clipped 2 pixels
        // wider.
        g.setClip((x - 30) - 2, (y5 + 1) - 2, 65, 19);
        for (int x5 = 0; x5 < 103; x5 += this.itemImages[0].getWidth() - 8) {
            g.drawImage(this.itemImages[0], (((x - 30) - 2) - 10) + x5, (y5 - 27) + 1, 20);
        }
        g.setClip(x - 30, y5 + 1, 61, 15);
        g.drawImage(upperStrip, x - 30, y5 + 1, 20);
        g.drawImage(upperStrip, (x - 30) + upperStrip.getWidth(), y5 + 1, 20);
        g.drawImage(upperStrip, (x - 30) + (upperStrip.getWidth() << 1), y5 + 1, 20);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        for (int i = 0; i < 5; i++) {
            // Each stored character is drawn from the same text, 12 pixels apart. Unfilled slots
            // hold 26 and show that glyph.
            Renderer.drawChar(charset, codeDigits[i], 1, (x - 30) + (i * 12) + 6, y5, 17);
        }
    }

    /**
     * Repaints the background, then draws title text 60 and the code grid, both moved with the
     * slide.
     */
    public final void paintTitle(Graphics g) {
        paintBackground(g, false);
        GameState.text.drawId(g, 60, 120 + this.slideOffset, 10, 17);
        paintCodeEntry(g, 120 + this.slideOffset, 130, this.codeCursor);
    }

    /**
     * Empties the code and returns the cursor to cell 0. GameState.code is left as it is.
     */
    public final void resetCode() {
        this.codeLength = 0;
        this.codeCursor = 0;
        for (int i = 0; i < 5; i++) {
            codeDigits[i] = 26;
        }
    }

    /**
     * One step of code entry. Arrows move the cursor by 1 or by a row of 8, fire adds or deletes,
     * clear deletes, and GameState.code is rebuilt after each fire.
     */
    public final void updateCodeEntry() {
        if (GameState.keyRight) {
            this.codeCursor = (byte) (this.codeCursor + 1);
        }
        if (GameState.keyLeft) {
            this.codeCursor = (byte) (this.codeCursor - 1);
        }
        if (GameState.keyUp) {
            this.codeCursor = (byte) (this.codeCursor - 8);
        }
        if (GameState.keyDown) {
            this.codeCursor = (byte) (this.codeCursor + 8);
        }
        // A move that lands in the empty cells between itemCount and 30 jumps. Moving right or up
        // goes to the delete cell 31, and moving left or down goes to the last character. With 27
        // characters, right from 26 goes to 31, and left from 31 goes to 26.
        if (this.codeCursor >= this.itemCount && this.codeCursor < 31) {
            if (GameState.keyRight | GameState.keyUp) {
                this.codeCursor = (byte) 31;
            } else {
                this.codeCursor = (byte) (this.itemCount - 1);
            }
        }
        if (GameState.keyFire) {
            // Firing on cell 31 removes the last character, or does nothing when the code is
            // empty. Any other cell adds its index, but only while fewer than 5 are stored.
            if (this.codeCursor == 31) {
                if (this.codeLength > 0) {
                    this.codeLength--;
                    codeDigits[this.codeLength] = 26;
                }
            } else if (this.codeLength < 5) {
                codeDigits[this.codeLength] = this.codeCursor;
                this.codeLength++;
            }
            GameState.keyFire = false;
            // pack the five 6-bit characters into the code
            GameState.code = -(1073741824 + (codeDigits[0] << 24) + (codeDigits[1] << 18) + (codeDigits[2] << 12) + (codeDigits[3] << 6) + codeDigits[4]);
        } else if (GameState.keyClear) {
            GameState.keyClear = false;
            // Clear removes the last character, like the delete cell.
            if (this.codeLength > 0) {
                this.codeLength--;
                codeDigits[this.codeLength] = 26;
            }
        }
        // All direction flags are cleared each call, so each key press moves exactly one step.
        GameState.keyRight = false;
        GameState.keyLeft = false;
        GameState.keyUp = false;
        GameState.keyDown = false;
        // The final wrap is modulo 32: right from 31 goes to 0, and left from 0 goes to 31.
        if (this.codeCursor >= 32) {
            this.codeCursor = (byte) (this.codeCursor - 32);
        }
        if (this.codeCursor < 0) {
            this.codeCursor = (byte) (this.codeCursor + 32);
        }
    }

    /**
     * Call once per frame during start-up. It returns true only once the sound prompt is answered,
     * having set musicOn.
     */
    public final boolean updateLoading() {
        switch (this.loadStep) {
            case 0:
                loadImages();
                GameState.text.loadAssets();
                // A negative result means the locale had no direct match. -1 - result turns it
                // into the picker's starting index, so -3 starts at 2, and the picker is shown. A
                // match is applied at once, and the picker is skipped.
                selectedIndex = GameState.text.findLanguage(GameState.getLocale());
                if (selectedIndex < 0) {
                    selectedIndex = -1 - selectedIndex;
                    this.loadStep = 1;
                } else {
                    GameState.text.setLanguage((byte) selectedIndex);
                    this.loadStep = 3;
                }
                // With the store hidden, the main menu is rebuilt without entry 25, the entry
                // that opens it.
                if (StoreMenu.unavailable) {
                    this.menuItems[0] = new int[]{22, 241, 24, 26, 204, 27};
                    break;
                }
                break;
            case 1:
                // Same wrapping picker as screen 55. Confirming moves to step 2, which applies the
                // choice on the next call.
                if (GameState.keyUp) {
                    GameState.keyUp = false;
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = ScrollingTextPanel.languageCount - 1;
                        break;
                    }
                } else if (GameState.keyDown) {
                    GameState.keyDown = false;
                    selectedIndex++;
                    if (selectedIndex >= ScrollingTextPanel.languageCount) {
                        selectedIndex = 0;
                        break;
                    }
                } else if (GameState.leftSoftKeyPressed() || GameState.keyFire) {
                    GameState.keyFire = false;
                    this.loadStep = 2;
                    break;
                }
                break;
            case 2:
                GameState.text.setLanguage((byte) selectedIndex);
                this.loadStep = 3;
                break;
            case 3:
                // Sound prompt: the left soft key turns musicOn on and the right one turns it
                // off. The right key is ignored while an exit is requested.
                if (GameState.leftSoftKeyPressed()) {
                    musicOn = true;
                    return true;
                } else if (!GameState.exitRequested && GameState.rightSoftKeyPressed()) {
                    musicOn = false;
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Draws nothing until the images have loaded. After that it draws the background plus the
     * picker at step 1 or the speaker prompt at step 3. Steps 0 and 2 show only the background.
     */
    public final void paintLoading(Graphics g) {
        if (this.loaded) {
            paintBackground(g, false);
            switch (this.loadStep) {
                case 0:
                default:
                    return;
                case 1:
                    GameState.text.drawItems(g, selectedIndex, 0);
                    return;
                case 3:
                    // The speaker image is centred on the screen, since Graphics anchor 3 is
                    // HCENTER | VCENTER.
                    g.drawImage(this.speakerImage, 120, 160, 3);
                    GameState.drawSoftKeys(g, 5, 4);
                    return;
            }
        }
    }
}
