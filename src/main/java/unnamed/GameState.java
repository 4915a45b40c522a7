package unnamed;

import com.ea.fifastreet3.NovusMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas that runs the game loop in its own thread, keeps the key flags the
 * screens read, and holds the shared state, sprite ids and screen helpers of every mode.
 */
public final class GameState extends Canvas implements Runnable {

    // ---- modes (GameState.mode) ----
    public static final int MODE_BOOT = 0;
    public static final int MODE_PAUSE = 1;
    public static final int MODE_ROAM = 2;
    public static final int MODE_MENU = 3;
    public static final int MODE_GAME = 4;
    /** A game whose music goes on through the pause menu. */
    public static final int MODE_MUSIC_GAME = 5;
    public static final int MODE_LOAD = 6;

    /** Milliseconds per game tick. */
    public static final int TICK = 50;

    public static int mode = MODE_BOOT;
    public static boolean running = true;
    public static boolean exitRequested;
    /**
     * Counted down by the menu branch of tick before the career begins.
     */
    public static int transitionTicks;

    // ---- keys: the menu set (cleared by whoever uses them) and the game set (held) ----
    public static boolean keyUp, keyDown, keyLeft, keyRight, keyFire, keyClear;
    /**
     * The game set mirrors the menu set but is only cleared on release or by isStartPressed and
     * isDialogDone.
     */
    public static boolean upPressed, rightPressed, downPressed, leftPressed, firePressed, startPressed;
    public static boolean leftSoftKey, rightSoftKey;
    /** Ticks a soft-key press has waited; one that no screen took within a tick is dropped. */
    private static int leftSoftAge, rightSoftAge;
    /**
     * Only swaps the label sides in drawSoftKeys; key codes -6 and -7 keep their meaning.
     */
    public static boolean softkeysSwapped;

    // ---- shared objects ----
    public static SpriteSet sprites;
    public static ScrollingTextPanel text;
    public static Assets activeMenu;
    public static Player world;
    public static RhythmGame mascot;
    public static Tank rival;
    public static Dialog dialog;
    public static Match match;
    public static Match matchSetup;
    public static LevelInfo levelInfo;
    public static Level level;
    public static Frames frames;
    public static Sounds sounds;
    public static StageData stageData;
    public static LevelAssets assets;
    public static int[][] tileGrid;
    /** The cell bit that blocks movement. */
    public static final int BLOCK = 16;
    public static javax.microedition.media.Player musicPlayer;
    public static Object titleFont;

    // ---- game and career state ----
    public static int code;
    public static int experience;
    public static int hitLevel;
    public static int levelCount;
    public static int scrollLimit;
    public static int scrollDir;
    public static int waterLevel;
    public static int waterShift;
    public static int hitTileX, prevTileX, hitTileY, prevTileY;
    public static boolean requestPending, hurry, hasKey, strikeReady, hintShown, tutorialDone, pauseAllowed;
    public static boolean frenchVersion;

    // ---- images and screen sprites made by the boot load ----
    public static Image logoImage, fifaLogoImage;
    public static Sprite numbersSprite, raggedBarSprite, timerFontSprite, scoreFontSprite, trophySprite,
            reticuleSprite, bannerSprite, medalSprite, arrowSprite, arrowSprite2, cursor;

    // ---- sprite ids: slots in sprites.layers ----
    public static int slotA, slotB, slotC, slotD, slotE, extraSlotA, extraSlotB, defaultSlot;
    public static int shadowSprite, ballSlot, ballShadowSlot, flickSlot, shotUpSlot, ballStandSlot,
            body1Slot, body4Slot, body5Slot, bodyBossSlot, head1Slot, head3Slot, mapIconSlot,
            isoReticuleSlot, isoReticule2Slot, trashcanSlot, coneTargetSlot, layerIndex, buggySlot,
            beachBallSlot, canSlot, bottleSlot, marseilleSlot, wallJumpSlot, barrierSlot, potholeSlot,
            rampSlot, bowlingSlot, forkliftSlot, prongSlot, prongShadowSlot, taxiSlot, welderSlot,
            seabirdSlot, starParticleSlot, starAnim, explosionSprite, explosionAnim, bollardSlot,
            oilSlot, truckSlot, chopperSlot, tailSlot, bossSlot, sidestepSlot, wallKickSlot,
            wallSlideKickSlot, graffitiSlot, graffitiStandSlot, securityGuardSlot, hudLayer,
            targetSpriteEasy, targetSpriteNormal, targetSpriteHard, wallMudSlot, stepOverUpSlot,
            keepYUprightSlot, stepOverDownSlot, wallInterceptSlot, blurrySlot, coneImpactDownSlot,
            coneImpactUpSlot, coneJumpDownSlot, coneJumpUpSlot, coneSlot, throwSlot, coneSmallSlot,
            lifeBeltSlot, crateSlot, brazilSurfSlot, plusFiveSlot, padlockSlot, targetSlotA,
            targetSlotB, targetSlotC, hoopSlot, chalkySlot, speechSlot, leadInSlot, winSlot, loseSlot;
    public static int iconSprite;
    public static int playerIdleSprite, playerRunSprite, playerClimbSprite, playerSwingSprite,
            playerSlideSprite, standSprite, blockerSprite, slowZoneSprite, planeSprite, bubbleSprite,
            particle10, particle25, particle50, particleBonus, particleBurst, sideArrowSprite;
    public static int idleDownSprite, idleUpSprite, turnSprite, steerDownSprite, steerUpSprite,
            leanDownSprite, leanUpSprite, gateSprite, poleSprite, targetSprite, flashOverlaySprite,
            flashSprite, chipSprite, debrisSprite, spraySprite, dustSprite;
    public static int faceNormal, faceHit, faceLeft, faceRight, coinSprite, ringSprite, markerSprite,
            cloudSprite, obstacleSprite, blockSprite, plateSprite, bombSprite, bonusSpriteA,
            bonusSpriteB, pedestalSprite, launcherSprite, burstSprite, sparkSprite;
    public static int currentSprite, stateAim, spriteSmall, spriteMedium, spriteLarge, spriteBlock,
            bonusSprite, puffA, puffB, puffC, puffD, puffE;
    public static int spriteAim, spriteArm, spriteBall, spriteBody, spriteBodyA, spriteBodyB,
            spriteSmallBody, spriteTail, spriteHeroSwirl, spriteFlash, spriteLaser, spritePad,
            spritePole, spriteBubble, spriteBubbleB, spriteDebris, spriteDust, spriteSpark, spriteRing,
            spriteShadow, spritePuff;

    private static final Random rng = new Random();
    private static final String OPTIONS_STORE = "options";
    private static final String RECORDS_STORE = "records";
    private static final String PROGRESS_STORE = "progress";
    /**
     * The value -1 means none is chosen, and getLocale then falls back to the phone's locale.
     */
    private static byte language = -1;

    /**
     * Every screen draws into this fixed 240x320 buffer on the loop thread; paint only copies it.
     */
    private final Image screen = Image.createImage(240, 320);
    private final Graphics screenGraphics = screen.getGraphics();
    private Assets menu;
    private final StageLoader loader = new StageLoader();
    /**
     * Runs 0..101: the loader is called for steps 0..100, then the menu's own loading follows.
     */
    private int bootStep;

    public GameState() {
        setFullScreenMode(true);
    }

    public final void start() {
        new Thread(this).start();
    }

    // ---------------------------------------------------------------- loop

    public final void run() {
        // These must exist before the stores are read: loadProgress reads straight into
        // frames.medals.
        sprites = new SpriteSet();
        text = new ScrollingTextPanel();
        assets = new LevelAssets();
        stageData = new StageData();
        sounds = new Sounds();
        dialog = new Dialog();
        mascot = new RhythmGame();
        world = new Player();
        rival = new Tank();
        match = new Match();
        // Both names refer to the same Match.
        matchSetup = match;
        levelInfo = new LevelInfo();
        frames = new Frames();
        level = new Level();
        loadOptions();
        loadRecords();
        loadProgress();
        menu = new Assets();
        activeMenu = menu;
        while (running) {
            long begin = System.currentTimeMillis();
            try {
                // A failing tick is printed and skipped, so the loop goes on and the same failure
                // can repeat every tick.
                tick(screenGraphics);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A press survives the end of the tick it arrived in and is dropped at the end of the
            // next one, so at least one whole tick can see it.
            if (leftSoftKey && ++leftSoftAge > 1) {
                leftSoftKey = false;
            }
            if (rightSoftKey && ++rightSoftAge > 1) {
                rightSoftKey = false;
            }
            repaint();
            // Sleeps out the rest of the 50 ms tick, but never less than 5 ms: a 30 ms tick sleeps
            // 20, a 70 ms tick sleeps 5.
            long rest = TICK - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
        // Reached only after running is cleared, for example by an unconditional destroyApp.
        stopMusic();
        NovusMidlet.instance.notifyDestroyed();
    }

    /** One tick: the current mode's logic, then its drawing into the screen buffer. */
    private void tick(Graphics g) {
        // Screens may leave a smaller clip on the shared buffer's Graphics.
        g.setClip(0, 0, 240, 320);
        switch (mode) {
            case MODE_BOOT:
                if (bootStep <= 100) {
                    // The sprite ids are bound only once loadAssets returns true, because
                    // bindSprites copies the slots the load has set.
                    if (loader.loadAssets(g, sprites, bootStep++)) {
                        bindSprites();
                        mascot.loadAnimation(1);
                    }
                    paintProgress(g, bootStep);
                } else if (menu.updateLoading()) {
                    playMusic();
                    mode = MODE_MENU;
                } else {
                    menu.paintLoading(g);
                }
                break;
            case MODE_LOAD:
            case MODE_ROAM:
            case MODE_GAME:
            case MODE_MUSIC_GAME:
                match.tick(g);
                break;
            // This covers MODE_MENU and MODE_PAUSE: the pause menu is driven by the same Assets
            // object.
            default:
                // The menu has ended with a career asked for: it shows its last screen for
                // transitionTicks, then the career begins.
                if (!menu.finished) {
                    menu.update();
                } else if (--transitionTicks <= 0) {
                    menu.finished = false;
                    menu.screenId = 10;
                    match.beginCareer();
                    // The break skips painting the menu on the tick the career begins.
                    break;
                }
                menu.paint(g, sprites);
                break;
        }
    }

    static void paintProgress(Graphics g, int percent) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (logoImage != null) {
            g.drawImage(logoImage, 120, 120, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(0xFFFFFF);
        g.drawRect(19, 259, 201, 11);
        // percent 0..100 gives a bar 0..200 pixels wide.
        g.fillRect(20, 260, percent * 2, 10);
    }

    protected final void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Gives the sprite ids that the games read, and the boot load leaves unset, the loaded
     * sheets they draw.
     */
    static void bindSprites() {
        // This must run after the boot load has set the slot fields; later changes to a slot are
        // not passed on. Several ids share one sheet on purpose.
        playerIdleSprite = 8;
        playerRunSprite = sidestepSlot;
        playerClimbSprite = 0;
        playerSwingSprite = wallKickSlot;
        playerSlideSprite = wallSlideKickSlot;
        standSprite = crateSlot;
        blockerSprite = securityGuardSlot;
        slowZoneSprite = oilSlot;
        planeSprite = seabirdSlot;
        bubbleSprite = wallMudSlot;
        sideArrowSprite = isoReticule2Slot;
        particle10 = particle25 = particle50 = particleBonus = particleBurst = starParticleSlot;
        idleDownSprite = 4;
        idleUpSprite = 0;
        turnSprite = flickSlot;
        steerDownSprite = stepOverDownSlot;
        steerUpSprite = stepOverUpSlot;
        leanDownSprite = coneImpactDownSlot;
        leanUpSprite = coneImpactUpSlot;
        gateSprite = coneSlot;
        poleSprite = coneSmallSlot;
        targetSprite = hoopSlot;
        flashOverlaySprite = starParticleSlot;
        flashSprite = chipSprite = spraySprite = starParticleSlot;
        debrisSprite = dustSprite = explosionSprite;
        faceNormal = 8;
        faceHit = shotUpSlot;
        faceLeft = 9;
        faceRight = 15;
        coinSprite = beachBallSlot;
        ringSprite = isoReticule2Slot;
        markerSprite = isoReticuleSlot;
        cloudSprite = canSlot;
        obstacleSprite = barrierSlot;
        blockSprite = bowlingSlot;
        plateSprite = lifeBeltSlot;
        bombSprite = bottleSlot;
        bonusSpriteA = bonusSpriteB = seabirdSlot;
        pedestalSprite = chalkySlot;
        launcherSprite = beachBallSlot;
        burstSprite = explosionSprite;
        sparkSprite = starParticleSlot;
        stateAim = coneTargetSlot;
        spriteSmall = targetSlotA;
        spriteMedium = targetSlotB;
        spriteLarge = targetSlotC;
        spriteBlock = trashcanSlot;
        bonusSprite = blurrySlot;
        puffA = puffB = puffC = puffD = puffE = explosionSprite;
        spriteAim = mapIconSlot;
        spriteLaser = speechSlot;
        spritePad = chalkySlot;
        spritePole = hoopSlot;
        spriteBody = marseilleSlot;
        spriteBall = ballStandSlot;
        spriteArm = keepYUprightSlot;
        spriteBodyA = body1Slot;
        spriteBodyB = head1Slot;
        spriteSmallBody = body4Slot;
        spriteTail = head3Slot;
        spriteHeroSwirl = body5Slot;
        spriteFlash = bodyBossSlot;
        spriteDebris = spriteDust = spritePuff = explosionSprite;
        spriteSpark = spriteRing = spriteShadow = spriteBubble = spriteBubbleB = starParticleSlot;
        extraSlotA = taxiSlot;
    }

    // ---------------------------------------------------------------- keys

    /** The phone hides the canvas (a call, another application): a running game pauses. */
    protected final void hideNotify() {
        // Roaming and loading are not paused when the canvas is hidden.
        if (mode == MODE_GAME || mode == MODE_MUSIC_GAME) {
            menu.openPauseMenu();
        }
    }

    protected final void keyPressed(int keyCode) {
        setKey(keyCode, true);
    }

    protected final void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }

    private void setKey(int keyCode, boolean down) {
        switch (keyCode) {
            // The soft and clear keys are matched by raw code before getGameAction. Soft-key
            // releases are ignored because the reading methods consume each press.
            case -6:
                if (down) {
                    leftSoftKey = true;
                    leftSoftAge = 0;
                }
                return;
            case -7:
                if (down) {
                    rightSoftKey = true;
                    rightSoftAge = 0;
                }
                return;
            case -8:
                keyClear = down;
                return;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return;
        }
        switch (action) {
            case UP:
                keyUp = upPressed = down;
                break;
            case DOWN:
                keyDown = downPressed = down;
                break;
            case LEFT:
                keyLeft = leftPressed = down;
                break;
            case RIGHT:
                keyRight = rightPressed = down;
                break;
            case FIRE:
                // A press that a menu takes is not held on into the game it hands back to.
                keyFire = down;
                // startPressed always follows firePressed.
                firePressed = startPressed = down && mode != MODE_PAUSE && mode != MODE_MENU;
                break;
        }
    }

    /** The confirm soft key; a press is used once. */
    public static boolean leftSoftKeyPressed() {
        boolean pressed = leftSoftKey;
        leftSoftKey = false;
        return pressed;
    }

    /** The back soft key; a press is used once. */
    public static boolean rightSoftKeyPressed() {
        boolean pressed = rightSoftKey;
        rightSoftKey = false;
        return pressed;
    }

    /** The ready prompt's key: fire or the confirm soft key, used once, so play does not act on it. */
    public static boolean isStartPressed() {
        // firePressed is cleared only on a press, so a held fire whose keyFire was used elsewhere
        // is left alone.
        boolean pressed = keyFire || leftSoftKey;
        keyFire = startPressed = false;
        leftSoftKey = false;
        if (pressed) {
            firePressed = false;
        }
        return pressed;
    }

    // ---------------------------------------------------------------- text on screen

    /** Soft-key labels by text id, -1 for none: the confirm label on the left, back on the right. */
    public static void drawSoftKeys(Graphics g, int back, int confirm) {
        if (confirm != -1) {
            // With the keys swapped, the confirm label goes to the bottom right and back to the
            // bottom left, 2 pixels from the edges.
            text.drawId(g, confirm, softkeysSwapped ? 238 : 2, 318, softkeysSwapped ? Graphics.BOTTOM | Graphics.RIGHT : Graphics.BOTTOM | Graphics.LEFT);
        }
        if (back != -1) {
            text.drawId(g, back, softkeysSwapped ? 2 : 238, 318, softkeysSwapped ? Graphics.BOTTOM | Graphics.LEFT : Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public static void drawText(Graphics g, int id, int x, int y, int anchor, int unused) {
        text.drawId(g, id, x, y, anchor);
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x990000);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0xFFFFFF);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    public static void drawString(Graphics g, String s, Object font, int x, int y, int anchor, int color, int unused) {
        g.setColor(color);
        g.setFont(font instanceof Font ? (Font) font : Font.getDefaultFont());
        g.drawString(s, x, y, anchor);
    }

    /** A game's intro text, on a band across the middle of the screen. */
    public static void drawMessage(Graphics g, int textId) {
        g.setColor(0x202020);
        g.fillRect(0, 140, 240, 40);
        text.drawId(g, textId, 120, 150, Graphics.HCENTER | Graphics.TOP);
    }

    /** The ready prompt: "press fire". */
    public static void drawPressKey(Graphics g) {
        drawPrompt(g, 160);
    }

    /** A prompt text near the bottom of the screen, blinking. */
    public static void drawPrompt(Graphics g, int textId) {
        // Blinks by wall-clock time, 400 ms on and 400 ms off, whatever the tick rate.
        if ((System.currentTimeMillis() / 400 & 1) == 0) {
            text.drawId(g, textId, 120, 250, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** The play HUD: the time left on the left, the score on the right. */
    public static void drawHud(Graphics g, int timeLeft, int score, int unused) {
        // Spacing 0 right-aligns both numbers: the time at x 22 padded to 2 figures, the score at
        // x 236 padded to 6. A negative time shows as 00.
        paintNumber(g, 22, 2, 2, 0, timeLeft < 0 ? 0 : timeLeft);
        paintNumber(g, 236, 2, 6, 0, score);
    }

    /** A text by id; the same call as drawText. */
    public static void drawIcon(Graphics g, int id, int x, int y, int anchor, int unused) {
        text.drawId(g, id, x, y, anchor);
    }

    /** A line in white, in screen coordinates. */
    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.setColor(0xFFFFFF);
        g.drawLine(x1, y1, x2, y2);
    }

    public static void drawNumber(Graphics g, int x, int y, int digits, int spacing, int value, int style) {
        paintNumber(g, x, y, digits, spacing, value);
    }

    /**
     * A number of at least digits figures, one every spacing pixels from x, or right-aligned at x
     * when spacing is 0.
     */
    public static void paintNumber(Graphics g, int x, int y, int digits, int spacing, int value) {
        // The sign is not counted in digits: value -7 with 3 digits draws "-007".
        String s = String.valueOf(Math.abs(value));
        while (s.length() < digits) {
            s = "0" + s;
        }
        if (value < 0) {
            s = "-" + s;
        }
        Renderer.setGraphics(g);
        if (spacing == 0) {
            Renderer.drawText(new TextBuffer(s), x, y, Graphics.RIGHT | Graphics.TOP);
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            Renderer.drawText(new TextBuffer(s.substring(i, i + 1)), x + i * spacing, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** A landing mark in screen coordinates: a ring, larger for the bigger styles. */
    public static void paintLandingMark(Graphics g, int x, int y, int style) {
        int r = 4 + style;
        g.setColor(0xFFFF00);
        // The ellipse is 2r wide and r tall: style 0 gives an 8x4 ring.
        g.drawArc(x - r, y - (r >> 1), r << 1, r, 0, 360);
        g.drawLine(x - 2, y, x + 2, y);
    }

    /** Per-frame world overlay: queues the particles so they take their place among the layers. */
    public static void drawOverlay(Graphics g, SpriteSet s) {
        s.queueParticles();
    }

    public static void paintDrop(Graphics g, SpriteSet s) {
        drawOverlay(g, s);
    }

    /** The aim reticle at a world point: a cross on the given layer. */
    public static void drawReticle(SpriteSet s, int x, int y, int style, int layer) {
        int r = 6 + style * 2;
        s.drawLine(layer, x - r, y, x + r, y, 0xFFFF00);
        s.drawLine(layer, x, y - r, x, y + r, 0xFFFF00);
    }

    private static int meter;
    private static int meterStep = 5;

    /**
     * The power meter beside a world point: it swings 0..100 while charging and holds when not;
     * restart starts it at 0. Returns its reading.
     */
    public static int drawPowerMeter(Graphics g, int x, int y, boolean charging, boolean restart) {
        // The meter is shared static state, so every caller drives the same swing.
        if (restart) {
            meter = 0;
            meterStep = 5;
        } else if (charging) {
            // The meter moves in steps of 5: 5, 10 ... 100, then back down. It is clamped at
            // either end and the step turns there.
            meter += meterStep;
            if (meter >= 100 || meter <= 0) {
                meter = meter >= 100 ? 100 : 0;
                meterStep = -meterStep;
            }
        }
        // World to screen: the bar sits 24 pixels right of the point and 70 above it.
        int sx = x - sprites.viewX + 24;
        int sy = y - sprites.viewY - 70;
        g.setColor(0x202020);
        g.fillRect(sx, sy, 8, 52);
        // Green falls as the meter rises: 0 gives 0xFFFF00, 50 gives 0xFF7F00, 100 gives pure red.
        g.setColor(0xFF0000 + ((100 - meter) * 255 / 100 << 8));
        // The bar is meter/2 pixels tall, up to 50, and grows upward from the bottom of the box.
        g.fillRect(sx + 1, sy + 51 - meter / 2, 6, meter / 2);
        return meter;
    }

    // ---- pop-up messages: a text by id for a moment ----
    private static final int[][] popups = new int[4][5];

    /** A judgement pop-up (style 0 miss, 2 hit) at the screen centre moved by dx, dy. */
    public static void showPopup(int textId, int style, int dx, int dy) {
        // Takes the slot with the fewest ticks left. Free slots have 0, so the oldest pop-up is
        // replaced only when all 4 are live.
        int[] p = popups[0];
        for (int i = 1; i < popups.length; i++) {
            if (popups[i][1] < p[1]) {
                p = popups[i];
            }
        }
        p[0] = textId;
        p[1] = 20;
        p[2] = 120 + dx;
        p[3] = 160 + dy;
        p[4] = style;
    }

    /** Draws the live pop-ups over the game; each rises and fades after 20 ticks. */
    public static void paintPopups(Graphics g) {
        for (int i = 0; i < popups.length; i++) {
            if (popups[i][1] > 0) {
                // Life counts down in drawing, so a pop-up lasts 20 calls of paintPopups.
                popups[i][1]--;
                Renderer.setGraphics(g);
                // It rises 1 pixel per call from its start point.
                text.drawId(g, popups[i][0], popups[i][2], popups[i][3] - (20 - popups[i][1]), Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /** The hint panel is closed by the confirm soft key or fire. */
    public static boolean isDialogDone() {
        // Both fire flags are cleared so the closing press does not act in the game.
        if (leftSoftKeyPressed() || keyFire) {
            keyFire = false;
            firePressed = false;
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- sound

    /** Starts (or restarts) the music while the music option is on. */
    public static void playMusic() {
        // With music off nothing starts, but a player already playing is not stopped here.
        if (!Assets.musicOn) {
            return;
        }
        try {
            if (musicPlayer == null) {
                // The player is made once and reused; a loop count of -1 repeats forever. Any
                // failure is printed and the game stays silent.
                InputStream in = NovusMidlet.instance.getClass().getResourceAsStream("/music.mid");
                musicPlayer = Manager.createPlayer(in, "audio/midi");
                musicPlayer.setLoopCount(-1);
            }
            musicPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (Exception e) {
        }
    }

    /** A commentary message by text id, shown across the top of the play screen. */
    public static void showCommentary(int id, int style) {
        showPopup(id, style, 0, -100);
    }

    /** One of the three kick sounds. */
    public static void playBounceSound(int variant) {
        // Variants 0 and up map to sounds 0..2.
        sounds.play(variant % 3);
    }

    /** The sound of a rebound that scores nothing. */
    public static void onBounce() {
        sounds.play(3);
    }

    public static void playFailSound() {
        sounds.play(4);
    }

    public static void vibrate(int ms) {
        if (Assets.soundOn) {
            // Vibration follows the sound option.
            Display.getDisplay(NovusMidlet.instance).vibrate(ms);
        }
    }

    // ---------------------------------------------------------------- rules shared by the modes

    /** A random number in 0..n-1, 0 when n is not positive. */
    public static int random(int n) {
        // The >>> 1 makes the value non-negative before the modulo, e.g. random(8) is 0..7.
        return n > 0 ? (rng.nextInt() >>> 1) % n : 0;
    }

    /**
     * Whether the 32-pixel cell at column, row stops movement: cells off the map do, and cells
     * whose value has the BLOCK bit. A cell value is its tile frame (bits 0-3), BLOCK (bit 4)
     * and its sheet slot (bits 5-7).
     */
    public static boolean cellBlocks(int column, int row) {
        // Columns are checked against row 0, so every row must have the same length, as initStage
        // makes them.
        return row < 0 || column < 0 || row >= tileGrid.length || column >= tileGrid[0].length
                || (tileGrid[row][column] & BLOCK) != 0;
    }

    /**
     * Whether the path from (x1, y1) to (x2, y2) enters a blocking cell. If it does, the entered
     * cell and the last free cell are kept, in pixels: their rows in hitTileY and prevTileY, their
     * columns in hitTileX and prevTileX. A step through a vertical wall keeps its row, so the Y
     * pair matches there and the callers turn the X speed.
     */
    public static boolean isBlocked(int x1, int y1, int x2, int y2) {
        // Steps of at most 4 pixels on the longer axis, so no 32-pixel cell is skipped: (0, 0) to
        // (40, 10) takes 11 steps.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 4 + 1;
        int column = x1 >> 5;
        int row = y1 >> 5;
        for (int i = 1; i <= steps; i++) {
            int nextColumn = (x1 + (x2 - x1) * i / steps) >> 5;
            int nextRow = (y1 + (y2 - y1) * i / steps) >> 5;
            // Only a step into a new cell is tested, so the cell the path starts in never blocks
            // it.
            if ((nextColumn != column || nextRow != row) && cellBlocks(nextColumn, nextRow)) {
                // Cells are kept as their top-left corners in pixels.
                hitTileY = nextRow << 5;
                prevTileY = row << 5;
                hitTileX = nextColumn << 5;
                prevTileX = column << 5;
                return true;
            }
            column = nextColumn;
            row = nextRow;
        }
        return false;
    }

    /** As isBlocked, for a square of the given size moving with its centre along the path. */
    public static boolean hitsRect(int x1, int y1, int x2, int y2, int size) {
        // Corners lie at plus and minus size/2, rounded down for an odd size. The first corner
        // that hits sets the hit fields.
        int half = size >> 1;
        for (int corner = 0; corner < 4; corner++) {
            int dx = (corner & 1) == 0 ? -half : half;
            int dy = (corner & 2) == 0 ? -half : half;
            if (isBlocked(x1 + dx, y1 + dy, x2 + dx, y2 + dy)) {
                return true;
            }
        }
        return false;
    }

    /** Sets (or, with clear, removes) the bits of value on the cell under the world point. */
    public static void markTile(int x, int y, int value, boolean clear) {
        int row = y >> 5;
        int column = x >> 5;
        // Points off the grid are ignored.
        if (row >= 0 && column >= 0 && row < tileGrid.length && column < tileGrid[0].length) {
            tileGrid[row][column] = clear ? tileGrid[row][column] & ~value : tileGrid[row][column] | value;
        }
    }

    public static void spawnDust(int x, int y, int amount) {
    }

    /** A timed round begins with its music. */
    public static void beginRound() {
        playMusic();
    }

    public static void endRound() {
        stopMusic();
    }

    /** Makes the empty world that a level's map then sizes and fills. */
    public static void initStage() {
        // 128 rows of 64 columns, all 0, so nothing blocks until a map fills it.
        tileGrid = new int[128][64];
    }

    public static void flushCache() {
    }

    /** Reads the saved career, if any, so that the menu can offer to continue it. */
    public static void prepareGame() {
        loadProgress();
    }

    /** A new career: no medals or first wins and the first level. */
    public static void resetGame() {
        frames.clear();
        Settings.careerLevel = 0;
    }

    /** Stores the career: the level reached, where the player stands, medals, wins and unlocked tiers. */
    public static void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: level, x, y, 32 medal bytes, wins, then one boolean per unlocked tier.
            // loadProgress must read in this order.
            out.writeInt(Settings.careerLevel);
            out.writeInt(Player.posX);
            out.writeInt(Player.posY);
            out.write(frames.medals);
            out.writeInt(frames.wins);
            for (int i = 0; i < Settings.unlocked.length; i++) {
                out.writeBoolean(Settings.unlocked[i]);
            }
            writeRecord(PROGRESS_STORE, bytes);
            Settings.hasSavedGame = true;
            // A career that has reached CAREER_LEVELS is saved but cannot be continued.
            Settings.canContinue = Settings.careerLevel < Match.CAREER_LEVELS;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the stored career back; hasSavedGame and canContinue tell whether there is one to go on with. */
    static void loadProgress() {
        DataInputStream in = readRecord(PROGRESS_STORE);
        // This is true whenever a record exists, even if reading it then fails.
        Settings.hasSavedGame = in != null;
        if (in == null) {
            return;
        }
        try {
            Settings.careerLevel = in.readInt();
            Player.posX = in.readInt();
            Player.posY = in.readInt();
            // If the record is short, the fields read before the failure keep their new values.
            in.readFully(frames.medals);
            frames.wins = in.readInt();
            for (int i = 0; i < Settings.unlocked.length; i++) {
                Settings.unlocked[i] = in.readBoolean();
            }
            Settings.canContinue = Settings.careerLevel < Match.CAREER_LEVELS;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Best score of each game kind, kept in the record store with the hint flags. */
    public static int[] records = new int[9];

    public static void saveRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: 9 ints, then one byte per flag, read back in the same order.
            for (int i = 0; i < records.length; i++) {
                out.writeInt(records[i]);
            }
            for (int i = 0; i < Settings.flags.length; i++) {
                out.writeByte(Settings.flags[i]);
            }
            writeRecord(RECORDS_STORE, bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void loadRecords() {
        DataInputStream in = readRecord(RECORDS_STORE);
        // With no store, the records and flags keep their zero defaults.
        if (in == null) {
            return;
        }
        try {
            for (int i = 0; i < records.length; i++) {
                records[i] = in.readInt();
            }
            for (int i = 0; i < Settings.flags.length; i++) {
                Settings.flags[i] = in.readByte();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- language and options

    /** The locale of the language saved with the options, else the phone's, e.g. "en-US". */
    public static String getLocale() {
        if (language >= 0) {
            TextBuffer locale = new TextBuffer();
            Renderer.readEntry(language, 3, locale);
            return locale.toString();
        }
        String locale = System.getProperty("microedition.locale");
        // An empty string when the phone reports no locale.
        return locale == null ? "" : locale;
    }

    /** Called by the text system after a language switch. */
    public static void setLanguage(byte lang) {
        language = lang;
    }

    /** Stores the option toggles and the language in the phone's record store. */
    public static void saveOptions(byte language) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(Assets.musicOn);
            out.writeBoolean(Assets.soundOn);
            out.writeByte(language);
            writeRecord(OPTIONS_STORE, bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void loadOptions() {
        DataInputStream in = readRecord(OPTIONS_STORE);
        if (in == null) {
            return;
        }
        try {
            Assets.musicOn = in.readBoolean();
            Assets.soundOn = in.readBoolean();
            language = in.readByte();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Keeps the written bytes as the only record of a store. */
    static void writeRecord(String name, ByteArrayOutputStream bytes) throws Exception {
        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The first record added to a new store gets id 1, so every later write replaces that
            // same record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /** The record of a store to read, or null when there is none. */
    static DataInputStream readRecord(String name) {
        try {
            // false means a missing store is not created: opening throws, which returns null
            // below.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // getRecord returns a copy of the bytes, so the stream stays readable after the
                // store is closed.
                return store.getNumRecords() == 0 ? null : new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
