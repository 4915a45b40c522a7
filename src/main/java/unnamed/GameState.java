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

    /** Milliseconds per game tick. */
    public static final int TICK = 50;

    public static int mode = MODE_BOOT;
    public static boolean running = true;
    public static boolean exitRequested;
    public static int transitionTicks;

    // ---- keys: the menu set (cleared by whoever uses them) and the game set (held) ----
    public static boolean keyUp, keyDown, keyLeft, keyRight, keyFire, keyClear;
    public static boolean upPressed, rightPressed, downPressed, leftPressed, firePressed, startPressed;
    public static boolean leftSoftKey, rightSoftKey;
    /** Ticks a soft-key press has waited; one that no screen took within a tick is dropped. */
    private static int leftSoftAge, rightSoftAge;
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
    private static byte language = -1;

    private final Image screen = Image.createImage(240, 320);
    private final Graphics screenGraphics = screen.getGraphics();
    private Assets menu;
    private final StageLoader loader = new StageLoader();
    private int bootStep;

    public GameState() {
        setFullScreenMode(true);
    }

    public final void start() {
        new Thread(this).start();
    }

    // ---------------------------------------------------------------- loop

    public final void run() {
        sprites = new SpriteSet();
        text = new ScrollingTextPanel();
        assets = new LevelAssets();
        stageData = new StageData();
        sounds = new Sounds();
        dialog = new Dialog();
        mascot = new RhythmGame();
        loadOptions();
        menu = new Assets();
        activeMenu = menu;
        while (running) {
            long begin = System.currentTimeMillis();
            try {
                tick(screenGraphics);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (leftSoftKey && ++leftSoftAge > 1) {
                leftSoftKey = false;
            }
            if (rightSoftKey && ++rightSoftAge > 1) {
                rightSoftKey = false;
            }
            repaint();
            long rest = TICK - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
        stopMusic();
        NovusMidlet.instance.notifyDestroyed();
    }

    /** One tick: the current mode's logic, then its drawing into the screen buffer. */
    private void tick(Graphics g) {
        g.setClip(0, 0, 240, 320);
        switch (mode) {
            case MODE_BOOT:
                if (bootStep <= 100) {
                    loader.loadAssets(g, sprites, bootStep++);
                    paintProgress(g, bootStep);
                } else if (menu.updateLoading()) {
                    if (Assets.autoMode) {
                        playMusic();
                    }
                    mode = MODE_MENU;
                } else {
                    menu.paintLoading(g);
                }
                break;
            default:
                menu.update();
                menu.paint(g, sprites);
                break;
        }
    }

    private static void paintProgress(Graphics g, int percent) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (logoImage != null) {
            g.drawImage(logoImage, 120, 120, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(0xFFFFFF);
        g.drawRect(19, 259, 201, 11);
        g.fillRect(20, 260, percent * 2, 10);
    }

    protected final void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // ---------------------------------------------------------------- keys

    protected final void keyPressed(int keyCode) {
        setKey(keyCode, true);
    }

    protected final void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }

    private void setKey(int keyCode, boolean down) {
        switch (keyCode) {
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
                keyFire = firePressed = startPressed = down;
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

    /** The ready prompt's key: fire or the confirm soft key, used once. */
    public static boolean isStartPressed() {
        boolean pressed = keyFire || leftSoftKey;
        keyFire = false;
        leftSoftKey = false;
        return pressed;
    }

    // ---------------------------------------------------------------- text on screen

    /** Soft-key labels by text id, -1 for none: the confirm label on the left, back on the right. */
    public static void drawSoftKeys(Graphics g, int back, int confirm) {
        if (confirm != -1) {
            text.drawId(g, confirm, softkeysSwapped ? 238 : 2, 318, softkeysSwapped ? 40 : 36);
        }
        if (back != -1) {
            text.drawId(g, back, softkeysSwapped ? 2 : 238, 318, softkeysSwapped ? 36 : 40);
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

    public static void drawMessage(Graphics g, int textId) {
    }

    public static void drawPressKey(Graphics g) {
    }

    public static void drawPrompt(Graphics g, int textId) {
    }

    public static void drawHud(Graphics g, int timeLeft, int score, int unused) {
    }

    public static void drawIcon(Graphics g, int a, int b, int c, int d, int e) {
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static void drawNumber(Graphics g, int x, int y, int digits, int spacing, int value, int style) {
    }

    public static void paintNumber(Graphics g, int x, int y, int digits, int spacing, int value) {
    }

    public static void paintLandingMark(Graphics g, int x, int y, int style) {
    }

    public static void paintDrop(Graphics g, SpriteSet s) {
    }

    public static void drawOverlay(Graphics g, SpriteSet s) {
    }

    public static void drawStage(SpriteSet s, int x, int y, int style, int layer) {
    }

    public static int drawPowerMeter(Graphics g, int x, int y, boolean charging, boolean restart) {
        return 0;
    }

    public static void showPopup(int textId, int style, int dx, int dy) {
    }

    public static boolean isDialogDone() {
        return true;
    }

    // ---------------------------------------------------------------- sound

    public static void playMusic() {
        try {
            if (musicPlayer == null) {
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

    public static void playSound(int id, int style) {
    }

    public static void playBounceSound(int variant) {
    }

    public static void onBounce() {
    }

    public static void playFailSound() {
    }

    public static void vibrate(int ms) {
        if (Assets.soundOn) {
            Display.getDisplay(NovusMidlet.instance).vibrate(ms);
        }
    }

    // ---------------------------------------------------------------- rules shared by the modes

    /** A random number in 0..n-1, 0 when n is not positive. */
    public static int random(int n) {
        return n > 0 ? (rng.nextInt() >>> 1) % n : 0;
    }

    public static boolean isBlocked(int x1, int y1, int x2, int y2) {
        return false;
    }

    public static boolean hitsRect(int x1, int y1, int x2, int y2, int size) {
        return false;
    }

    public static void markTile(int x, int y, int value, boolean clear) {
    }

    public static void spawnDust(int x, int y, int amount) {
    }

    public static void beginRound() {
    }

    public static void endRound() {
    }

    public static void initStage() {
    }

    public static void flushCache() {
    }

    public static void prepareGame() {
    }

    public static void resetGame() {
    }

    public static void saveProgress() {
    }

    public static void saveRecords() {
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
            out.writeBoolean(Assets.autoMode);
            out.writeBoolean(Assets.soundOn);
            out.writeByte(language);
            writeRecord(OPTIONS_STORE, bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void loadOptions() {
        byte[] data = readRecord(OPTIONS_STORE);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Assets.autoMode = in.readBoolean();
            Assets.soundOn = in.readBoolean();
            language = in.readByte();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getNumRecords() == 0 ? null : store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
