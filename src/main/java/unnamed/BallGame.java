/*
 * Runs one round of a wall-ball mini-game on a 240×320 screen: the player moves across the floor
 * below a wall and swings to knock a ball back at scoring targets, bubbles or a moving boss
 * sprite, depending on the mode chosen in start. startMode resets every round field and picks the
 * first state. update then advances a state machine (plane intro, target change, ready wait, play,
 * retry drop-in, round over) once per tick, and render draws whatever positions update left
 * behind. Ball physics live in stepBall, on 8-bit fixed-point values, and predictTrajectory reruns
 * it on a scratch ball to place the landing and crossing marks. Wall contacts flow through
 * checkHit into score, popups and particles, and the caller polls isFinished and getScore.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BallGame implements GameObject {

    /**
     * Fixed-point shift: ball positions, velocities and power are stored as pixels times 256, so v
     * << shift converts pixels to fixed point and v >> shift converts back to whole pixels.
     */
    private int shift = 8;
    public boolean finished;
    /**
     * Power added per movement tick while fire is held during a swing or slide: 2 pixels in fixed
     * point, 512.
     */
    public final int powerStep = 2 << shift;
    /**
     * True until the first ball passes behind the player and is re-served; while it is true the
     * serve arrow is drawn on the right side.
     */
    public boolean firstServe;
    public int arrowX;
    public int arrowOffset;
    public int arrowY;
    /**
     * Counts render calls left in the side-arrow animation; render decrements it, and each serve
     * sets it to 6.
     */
    public int arrowTimer;
    public int arrowTransform;
    /**
     * Start angle in degrees of the two rotating arcs drawn by paintArcGlow.
     */
    public int arcAngle;
    public int arcShade;
    /**
     * Camera centre in world coordinates; viewX and viewY are the top-left of the 240×320 view
     * around it, and render adds them to screen positions to get world positions.
     */
    public int centerX;
    public int centerY;
    public int viewX;
    public int viewY;
    public int score;
    /**
     * Grows by score / 1000 at the end of each round outside the boss round; startMode does not
     * reset it.
     */
    public int bonusTotal;
    /**
     * Screen position of the plane that crosses during states 0 and 1; it starts at 304, right of
     * the screen, and moves 8 px left per update.
     */
    private int planeX;
    private int planeY;
    private int planeDelay = 0;
    /**
     * Base target table as {x, y, value index, sprite}; layoutTargets jitters x and y from it by a
     * difficulty offset and never writes to it.
     */
    private int targetLayout[][] = {{64, 32, 0, 0}, {102, 32, 1, 0}, {138, 32, 2, 0}, {176, 32, 3, 0}};
    /**
     * Current targets as {x, y, index into targetValues, sprite layer}, in screen coordinates, the
     * same space the ball uses.
     */
    private int targets[][] = {{0, 0, 0, 0}, {0, 0, 1, 0}, {0, 0, 2, 0}, {0, 0, 3, 0}};
    /**
     * Previous targets, copied by layoutTargets and drawn only left of the plane in state 1, so
     * the old set is wiped away as the plane passes.
     */
    private int oldTargets[][] = {{0, 0, 1, 0}, {0, 0, 2, 0}, {0, 0, 3, 0}, {0, 0, 4, 0}};
    /**
     * Points per value index; layoutTargets only deals indices 0 to 3 to targets, so live targets
     * are worth 10 to 100.
     */
    private int targetValues[] = {10, 25, 50, 100, 500};
    private int bubbleIndex;
    /**
     * Bubble-round bubbles as {x, y, alive flag}; a bubble is drawn, hit and counted only while
     * its flag is 1.
     */
    private int bubbles[][] = new int[11][3];
    /**
     * Game mode: 2 is the bubble round and 4 the boss round; other modes use the target row, with
     * mode 3 drawing no stands.
     */
    private int mode = 0;
    /**
     * Bit 0 selects two live balls instead of one.
     */
    private int flags = 0;
    public int courtWidth;
    public int courtHeight;
    public int courtLeft;
    public int courtTop;
    public int courtRight;
    /**
     * Y of the wall line, courtTop + courtHeight = 90; a ball heading up that crosses it bounces
     * and is scored by checkHit.
     */
    public int wallY;
    /**
     * Player row range, 100 to 188; movePlayer clamps to it and stepBall scales the return lift by
     * where the player stands in it.
     */
    public int playerMinY;
    public int playerMaxY;
    private int playerX;
    private int playerY;
    /**
     * Horizontal speed in pixels per movement tick, bounded by minSpeed and maxSpeed, which
     * movePlayer resets on every tick.
     */
    private int playerSpeed;
    private int minSpeed;
    private int maxSpeed;
    private int playerSprite;
    private int acceleration;
    private int markFrame = 0;
    /**
     * Flips on every running tick, so the run animation advances only on every second tick.
     */
    private boolean stepToggle = false;
    /**
     * Number of live balls, set to 1 or 2 by startMode; slot 2 of each ball array is scratch space
     * for predictTrajectory and is never stepped by updateBalls or drawn.
     */
    private int ballCount = 0;
    /**
     * Loop counter shared by startMode, updateBalls and render.
     */
    private int ballIndex;
    /**
     * Ball position in fixed point: x across the court, y toward the wall (smaller) or the back
     * (larger), z height above the floor.
     */
    private int ballX[] = new int[3];
    private int ballY[] = new int[3];
    private int ballZ[] = new int[3];
    /**
     * Per-step velocities in fixed point; a negative vy means the ball is heading for the wall.
     */
    private int ballVX[] = new int[3];
    private int ballVY[] = new int[3];
    private int ballVZ[] = new int[3];
    /**
     * Spin animation frame 0 to 3, advanced once per ball drawn.
     */
    private int ballFrame = 0;
    /**
     * First blocker on the floor at row 142; it bounces any ball that touches it, breaks on the
     * third touch by a real ball heading for the wall, and its hit count doubles as its frame.
     */
    private boolean blockerActive;
    private int blockerX;
    private int blockerY;
    private int blockerHits;
    /**
     * Half-sizes of the blocker collision box, chosen per step from the ball's direction.
     */
    private int hitRangeX;
    private int hitRangeY;
    private boolean blocker2Active;
    private int blocker2X;
    private int blocker2Y;
    private int blocker2Hits;
    /**
     * Slow zone; while the player is within 16×10 px of its centre, movePlayer caps speed at 2
     * with acceleration 1.
     */
    private boolean slowZone;
    private int slowZoneX;
    private int slowZoneY;
    /**
     * Boss position in world coordinates, steered toward bossTarget, which is re-picked around the
     * home point fixed at start.
     */
    private int bossX;
    private int bossY;
    private int bossHomeX;
    private int bossHomeY;
    private int bossTargetX;
    private int bossTargetY;
    /**
     * Counts boss updates; once past 50 a new wander target is picked and it restarts at 0.
     */
    private int bossTimer;
    private int bossSpeedX;
    private int bossSpeedY;
    private int bossMaxSpeed = 12;
    /**
     * Round clock in ticks (1 s in the bubble round, 1.2 s otherwise); the HUD shows timeLimit
     * minus this.
     */
    public int elapsed;
    /**
     * Time of the last movePlayer run; movement is throttled to one run per 50 ms.
     */
    public long lastMoveTime;
    /**
     * Time of the last round-clock tick.
     */
    public long lastTickTime;
    public int timeLimit;
    /**
     * Animation frame the swing steps toward; movePlayer sets it to 3 once the swing is under way.
     */
    public int swingFrame = 0;
    /**
     * Round state: 0 plane intro, 1 target change under the plane wipe, 2 waiting for start, 3
     * play, 5 retry drop-in, 6 round over; checkHit also tests for 4.
     */
    public int state = 0;
    public long endTime;
    /**
     * 0 free movement, 1 slide, 2 swing; stepBall returns a real ball only in states 1 and 2.
     */
    public int swingState;
    /**
     * Bar level 0 to 5 drawn at the bottom, raised by 100-point hits once GameState.experience
     * exceeds 50.
     */
    public int powerBar;
    /**
     * Retry drop-in: the camera starts at row Settings.startRow * 32 and moves up by dropSpeed per
     * tick until it reaches this row.
     */
    public int dropTargetY;
    public int dropSpeed;
    /**
     * Lift charged while fire is held; stepBall adds twice this to the height of any ball on each
     * step toward the wall, and it resets to 0 when a swing starts or ends.
     */
    private int power;
    private final int maxPower = 9 << shift;
    /**
     * Slot of the target holding the 100-point value, set by layoutTargets; startMode places the
     * first blocker at its x on easy and normal.
     */
    public int blockerTarget;
    /**
     * Current and previous value arrangement, kept so the same arrangement is never dealt twice in
     * a row.
     */
    private int layout;
    private int lastLayout;
    public long readyTime;
    /**
     * Draw switches that update resets each tick before the state runs; a state clears what it
     * must hide.
     */
    public boolean showLanding;
    public boolean showMarker;
    public boolean forceMarker;
    public boolean showOverlay;
    /**
     * While true, update only advances the hint text box, freezing the round.
     */
    public boolean hintShowing;
    public boolean showBalls;
    public int playerTransform;
    /**
     * Predicted wall-hit point in fixed point from the latest predictTrajectory; the landing
     * fields hold the eased copy that render draws.
     */
    private int predictedX;
    private int predictedY;
    private int predictedZ;
    private int landingX;
    private int landingY;
    private int landingZ;
    /**
     * Pixel x where the ball is predicted to cross the player's row, and that row.
     */
    private int reachX;
    private int reachY;
    /**
     * Step budget for each prediction loop.
     */
    private int predictSteps;
    /**
     * Set when a real ball bounces off the wall; the next stepBall call for a ball other than slot
     * 2 is skipped and clears it.
     */
    private boolean skipStep;
    /**
     * Outcomes of the most recent stepBall call, cleared at its start.
     */
    private boolean hitTop;
    private boolean reachedPlayer;
    /**
     * Collision radius and ball point from the latest checkHit.
     */
    public int hitRadius;
    public int hitX;
    public int hitY;
    /**
     * Five score popups as {x, y, value, rise speed, delay}; value -1 marks a free slot, and
     * popupIndex is the next slot addEffect writes.
     */
    private int popups[][];
    private int popupIndex;

    /** Creates a new instance of BallGame */
    public BallGame() {
        skipStep = false;
        // startMode frees these slots again through clearEffects.
        popups = new int[5][5];
        popupIndex = 0;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final int getScore() {
        return score;
    }

    /**
     * Maps a game number to startMode's mode and flags: 0 and 1 give mode 0 (1 with flags 2), 2
     * the bubble round, 3 mode 3 and 4 the boss round; any other number changes nothing.
     */
    public final void start(int x, int y, int game) {
        switch (game) {
            case 0:
                startMode(x, y, 0, 0, 0);
                break;

            case 1:
                startMode(x, y, 0, 0, 2);
                break;

            case 2:
                startMode(x, y, 0, 2, 0);
                break;

            case 3:
                startMode(x, y, 0, 3, 0);
                break;

            case 4:
                startMode(x, y, 0, 4, 0);
                break;
        }
    }

    /**
     * Resets every round field from the view centre (x, y), mode and flags, and picks the first
     * state; update and render read what it sets here.
     */
    public final void startMode(int x, int y, int time, int game, int gameFlags) {
        firstServe = true;
        playerTransform = 0;
        mode = game;
        flags = gameFlags;
        // A second ball starts from all zeros, since only ball 0 gets the serve below.
        if ((flags & 1) > 0) {
            ballCount = 2;
        } else {
            ballCount = 1;
        }
        markFrame = 0;
        // Runs before the blocker code below so blockerTarget already points at the new 100-point
        // target.
        layoutTargets(bonusTotal);
        centerX = x;
        // The view is 240×320 px around the camera; the camera sits 70 px below the given y.
        viewX = centerX - 120;
        centerY = y + 70;
        viewY = centerY - 160;
        courtWidth = 176;
        courtHeight = 90;
        // Outside the bubble round and hard difficulty the court spans the full 240 px; otherwise
        // it runs from 16 to 224, and stepBall bounces the ball 6 px inside either edge.
        if (mode != 2 && Settings.difficulty != 2) {
            courtLeft = 0;
            courtRight = courtLeft + 240;
        } else {
            courtLeft = 16;
            courtRight = courtLeft + courtWidth + 32;
        }
        courtTop = 0;
        wallY = courtTop + courtHeight;
        playerMinY = 100;
        playerMaxY = 188;
        playerX = 120;
        playerY = playerMaxY;
        playerSpeed = 0;
        lastMoveTime = System.currentTimeMillis();
        lastTickTime = System.currentTimeMillis();
        elapsed = 0;
        clearEffects();
        score = 0;
        finished = false;
        ballIndex = 0;
        // Zeroes each live ball before ball 0 gets its serve.
        while (ballIndex < ballCount) {
            ballX[ballIndex] = 0;
            ballY[ballIndex] = 0;
            ballZ[ballIndex] = 0;
            ballVX[ballIndex] = 0;
            ballVY[ballIndex] = 0;
            ballVZ[ballIndex] = 0;
            ballIndex++;
        }
        // starting position and speed of the first ball
        ballX[0] = 250 << shift;
        // With playerY at 188 the serve comes in at row 124; x 250 lies past courtRight - 6, so
        // the first step clamps the ball back inside.
        ballY[0] = (playerY - 64) << shift;
        ballZ[0] = 0;
        ballVX[0] = -5 << shift;
        ballVY[0] = +5 << shift;
        ballVZ[0] = +4 << shift;
        ballFrame = 0;
        swingState = 0;
        playerSprite = GameState.playerIdleSprite;
        playerTransform = 0;
        GameState.sprites.layers[GameState.playerIdleSprite].setFrame(0);
        swingFrame = 0;
        GameState.firePressed = false;
        planeX = 304;
        planeY = 64;
        skipStep = false;
        powerBar = 0;
        timeLimit = GameState.levelInfo.getTimeLimit();
        if (Effects.retryMode) {
            timeLimit += GameState.world.bonusValue();
        }
        // Boss home is the camera x and the top of the view plus the boss sprite's height; the
        // first wander target is picked around it at once.
        if (mode == 4) {
            bossX = centerX;
            bossY = viewY + GameState.sprites.layers[GameState.chopperSlot].getHeight();
            bossHomeX = bossX;
            bossHomeY = bossY;
            bossTargetX = bossHomeX - 32 + GameState.random(64);
            bossTargetY = bossHomeY - 12 + GameState.random(24);
        }
        // Retry rounds open with the drop-in, remembering the real camera row in dropTargetY;
        // otherwise the bubble round re-scatters bubbles now that the court size is set and plays
        // at once, the boss round waits for start and other modes open with the plane intro.
        if (Effects.retryMode) {
            state = 5;
            dropTargetY = centerY;
            centerY = Settings.startRow * 32;
            dropSpeed = 0;
        } else {
            if (mode == 2) {
                layoutTargets(0);
                state = 3;
            } else if (mode == 4) {
                readyTime = System.currentTimeMillis();
                state = 2;
            } else {
                state = 0;
            }
        }
        blockerActive = false;
        blocker2Active = false;
        // Difficulty 0 gets a blocker only in retry mode, 1 always gets one under the 100-point
        // target, and 2 gets two at fixed x 60 and 180.
        switch (Settings.difficulty) {
            case 0:
                if (Effects.retryMode) {
                    blockerActive = true;
                    blockerX = targets[blockerTarget][0];
                    blockerY = 142;
                    blockerHits = 0;
                }
                break;

            case 1:
                blockerActive = true;
                blockerX = targets[blockerTarget][0];
                blockerY = 142;
                blockerHits = 0;
                break;

            case 2:
                blockerActive = true;
                blockerX = 60;
                blockerY = 142;
                blockerHits = 0;
                blocker2Active = true;
                blocker2X = 180;
                blocker2Y = 142;
                blocker2Hits = 0;
                break;
        }
        slowZone = false;
    }

    /**
     * The bubble round scatters all 11 bubbles and revives them, and the boss round keeps its
     * layout; otherwise the outgoing targets are saved for the wipe, the new ones are placed in a
     * zig-zag, and values and sprites are dealt out.
     */
    private void layoutTargets(int level) {
        if (mode == 2) {
            for (bubbleIndex = 0; bubbleIndex < bubbles.length; bubbleIndex++) {
                bubbles[bubbleIndex][0] = 48 + GameState.random(courtWidth - 32);
                bubbles[bubbleIndex][1] = courtTop + 16 + GameState.random(courtHeight - 64);
                bubbles[bubbleIndex][2] = 1;
            }
        } else {
            if (mode == 4) {
                return;
            }
            int offset = 0;
            int offset2 = 0;
            // Even slots move left and down by the offset, odd slots right and up; on difficulty 1
            // (offset 10) the targets land at (54, 42), (112, 22), (128, 42) and (186, 22).
            switch (Settings.difficulty) {
                case 0:
                    offset = 6;
                    offset2 = 6;
                    break;

                case 1:
                    offset = 10;
                    offset2 = 10;
                    break;

                case 2:
                    offset = 12;
                    offset2 = 12;
                    break;
            }

            boolean dir = false;
            for (int i = 0; i < targets.length; i++) {
                // Saves the outgoing target before it is overwritten, for the state-1 wipe.
                oldTargets[i][0] = targets[i][0];
                oldTargets[i][1] = targets[i][1];
                oldTargets[i][2] = targets[i][2];
                oldTargets[i][3] = targets[i][3];

                if (dir) {
                    targets[i][0] = targetLayout[i][0] + offset;
                    targets[i][1] = targetLayout[i][1] - offset2;
                } else {
                    targets[i][0] = targetLayout[i][0] - offset;
                    targets[i][1] = targetLayout[i][1] + offset2;
                }
                dir = !dir;

                targets[i][2] = targetLayout[i][2];
            }

            // random(4) is 0..3, and a repeat bumps it to the next layout, wrapping 3 to 0, so the
            // same layout never appears twice in a row.
            layout = GameState.random(4);

            if (lastLayout == layout) {
                layout++;
                if (layout > 3) {
                    layout = 0;
                }
            }

            // Each arrangement is a permutation of value indices 0 to 3, and blockerTarget is
            // always the slot dealt index 3, the 100-point value.
            if (layout == 0) {
                targets[0][2] = 2;
                targets[1][2] = 0;
                targets[2][2] = 1;
                targets[3][2] = 3;
                blockerTarget = 3;
            } else if (layout == 1) {
                targets[0][2] = 3;
                targets[1][2] = 2;
                targets[2][2] = 0;
                targets[3][2] = 1;
                blockerTarget = 0;
            } else if (layout == 2) {
                targets[0][2] = 1;
                targets[1][2] = 3;
                targets[2][2] = 2;
                targets[3][2] = 0;
                blockerTarget = 1;
            } else {
                targets[0][2] = 0;
                targets[1][2] = 1;
                targets[2][2] = 3;
                targets[3][2] = 2;
                blockerTarget = 2;
            }
            lastLayout = layout;

            // The 50- and 100-point targets take the difficulty's sprite, the 25-point one the
            // normal sprite only on hard, and the 10-point one the easy sprite; checkHit sizes the
            // hit radius from this sprite.
            for (int i = 0; i < 4; i++) {

                if (targets[i][2] == 3) {
                    switch (Settings.difficulty) {
                        case 0:
                            targets[i][3] = GameState.targetSpriteEasy;
                            break;

                        case 1:
                            targets[i][3] = GameState.targetSpriteNormal;
                            break;

                        case 2:
                            targets[i][3] = GameState.targetSpriteHard;
                            break;
                    }
                } else if (targets[i][2] == 2) {
                    switch (Settings.difficulty) {
                        case 0:
                            targets[i][3] = GameState.targetSpriteEasy;
                            break;

                        case 1:
                            targets[i][3] = GameState.targetSpriteNormal;
                            break;

                        case 2:
                            targets[i][3] = GameState.targetSpriteHard;
                            break;
                    }
                } else if (targets[i][2] == 1) {
                    if (Settings.difficulty == 2) {
                        targets[i][3] = GameState.targetSpriteNormal;
                    } else {
                        targets[i][3] = GameState.targetSpriteEasy;
                    }
                } else {
                    targets[i][3] = GameState.targetSpriteEasy;
                }
            }
        }
    }

    /**
     * Advances one tick of the state machine; render draws the result. A showing hint freezes
     * everything but its text box.
     */
    public final void update() {

        if (hintShowing) {
            GameState.text.updateTextBox();
            if (GameState.isDialogDone()) {
                hintShowing = false;
            }
            return;
        }
        showLanding = true;
        showMarker = true;
        forceMarker = false;
        showOverlay = false;
        showBalls = true;
        switch (state) {
            // Plane intro: the player can't move while the plane flies 8 px left per tick trailing
            // sparks at its engine, whose screen position is turned into world space with viewX
            // and viewY. Once it is fully off the left edge (x < -32) the round waits for start.
            case 0:
                movePlayer(false, false);
                planeX -= 8;
                spawnSparks(GameState.sprites, viewX + planeX + 27, viewY + planeY + 2);
                spawnSparks(GameState.sprites, viewX + planeX + 29, viewY + planeY + 2);

                planeDelay++;
                if (planeDelay >= 2) {
                    // The plane's animation advances every second tick here.
                    GameState.sprites.layers[GameState.planeSprite].nextFrame();
                    planeDelay = 0;
                }
                if (planeX < -32) {
                    planeX = 304;
                    state = 2;
                    readyTime = System.currentTimeMillis();
                    swingState = 0;
                    return;
                }
                break;

            // Target change: play goes on while the plane wipes the new targets in, and once it is
            // past the left edge play resumes in state 3. Here its frame advances every tick.
            case 1:
                movePlayer(true, true);
                updateBalls();
                predictTrajectory();
                updateEffects();
                planeX -= 8;

                spawnSparks(GameState.sprites, viewX + planeX + 27, viewY + planeY + 2);
                spawnSparks(GameState.sprites, viewX + planeX + 29, viewY + planeY + 2);

                GameState.sprites.layers[GameState.planeSprite].nextFrame();

                if (planeX < -32) {
                    planeX = 304;
                    state = 3;
                    return;
                }
                break;

            // Ready wait: the player is frozen and markers hidden; pressing start serves ball 0
            // leftward at 7 px per step with the arrow shown at row 124.
            case 2:
                showLanding = false;
                showMarker = false;
                movePlayer(false, false);
                // Play starts only after 3 s, or 6 s in retry mode, and when GameState.isStartPressed()
                // allows it.
                if ((!Effects.retryMode && System.currentTimeMillis() - readyTime > 3 * 1000) || (Effects.retryMode && System.currentTimeMillis() - readyTime > 6 * 1000)) {
                    if (GameState.isStartPressed()) {
                        state = 3;
                        ballVX[0] = -7 << shift;
                        arrowY = 124;
                        arrowTimer = 6;
                        return;
                    }
                }
                break;

            case 3:

                // Bubble round clock: one tick per second; it finishes after the 61st tick, or on
                // any tick that finds no live bubble, without passing through state 6.
                if (mode == 2) {
                    if (System.currentTimeMillis() - lastTickTime > 1 * 1000) {
                        lastTickTime = System.currentTimeMillis();

                        // Check is there still bubble left?
                        boolean end = true;
                        for (bubbleIndex = 0; bubbleIndex < bubbles.length; bubbleIndex++) {
                            if (bubbles[bubbleIndex][2] == 1) {
                                // Still there is bubble!
                                end = false;
                            }
                        }

                        // elapsed is tested before it is incremented, so the first hint comes on
                        // the fifth tick; each hint freezes the round until its dialog is done.
                        if (elapsed == 4) {
                            hintShowing = true;
                            GameState.dialog.show(176);
                        } else if (elapsed == 8) {
                            hintShowing = true;
                            GameState.dialog.show(177);
                        } else if (elapsed == 12) {
                            hintShowing = true;
                            GameState.dialog.show(178);
                        }

                        elapsed++;
                        if (elapsed > 60) {
                            finished = true;
                        } else if (end) {
                            finished = true;
                        }
                    }
                } else {
                    // Boss steering: each tick speed changes by 1 toward the target on each axis
                    // and the boss moves by half its speed; x speed is capped at 12, while y is
                    // bounded by clamping the position to between 24 px above home and home.
                    if (mode == 4) {
                        bossTimer++;
                        if (bossTimer > 50) {
                            bossTimer = 0;
                            bossTargetX = bossHomeX - 32 + GameState.random(64);
                            bossTargetY = bossHomeY - 12 + GameState.random(24);
                        }

                        if (bossY > bossTargetY) {
                            bossSpeedY--;
                        } else {
                            bossSpeedY++;
                        }
                        bossY += bossSpeedY >> 1;
                        if (bossX > bossTargetX) {
                            bossSpeedX--;
                            if (bossSpeedX < -bossMaxSpeed) {
                                bossSpeedX = -bossMaxSpeed;
                            }
                        } else {
                            bossSpeedX++;
                            if (bossSpeedX > bossMaxSpeed) {
                                bossSpeedX = bossMaxSpeed;
                            }
                        }
                        bossX += bossSpeedX >> 1;

                        if (bossY < (bossHomeY - 24)) {
                            bossY = bossHomeY - 24;
                        } else if (bossY > (bossHomeY)) {
                            bossY = bossHomeY;
                        }
                    }

                    // Round clock for the other modes, one tick per 1.2 s; reaching timeLimit ends
                    // play in state 6.
                    if (System.currentTimeMillis() - lastTickTime > 1 * 1200) {// 1.2sec
                        lastTickTime = System.currentTimeMillis();
                        elapsed++;

                        if (elapsed >= timeLimit) {
                            state = 6;
                            endTime = System.currentTimeMillis();
                        }
                        // Outside the boss round, target changes (a fresh layout under a plane
                        // wipe) come at tick 30 on easy in retry mode only, at ticks 15 and 30 on
                        // normal, and at 15, 30 and 45 on hard.
                        if (mode != 4) {
                            switch (Settings.difficulty) {
                                case 0:
                                    if (Effects.retryMode && elapsed == 30) {
                                        state = 1;
                                        layoutTargets(bonusTotal);
                                    }
                                    break;

                                case 1:
                                    if (elapsed == 30 || elapsed == 15) {
                                        state = 1;
                                        layoutTargets(bonusTotal);
                                    }
                                    break;

                                case 2:
                                    if (elapsed == 45 || elapsed == 30 || elapsed == 15) {
                                        state = 1;
                                        layoutTargets(bonusTotal);
                                    }
                                    break;
                            }
                        }
                    }
                }

                // Play order: move the player, step the real balls, predict from their new state
                // so the markers match, then age the popups.
                movePlayer(true, true);
                updateBalls();
                predictTrajectory();
                updateEffects();
                return;

            // Retry drop-in: fifteen particles a tick are sprayed over the view while the camera
            // moves up, accelerating by 1 px per tick up to 8, until it reaches dropTargetY; then
            // the boss round waits for start and the others replay the plane intro.
            case 5:
                for (int i = 0; i < 5; i++) {
                    GameState.sprites.particles.spawn(GameState.particle10, centerX - 120 + GameState.random(240), centerY - 160 + GameState.random(320), (20 - GameState.random(40)) << 15, (20 - GameState.random(40)) << 15, 10, 2);
                    GameState.sprites.particles.spawn(GameState.particle25, centerX - 120 + GameState.random(240), centerY - 160 + GameState.random(320), (20 - GameState.random(40)) << 15, (20 - GameState.random(40)) << 15, 10, 2);
                    GameState.sprites.particles.spawn(GameState.particle50, centerX - 120 + GameState.random(240), centerY - 160 + GameState.random(320), (20 - GameState.random(40)) << 15, (20 - GameState.random(40)) << 15, 10, 2);
                }
                dropSpeed++;
                if (dropSpeed > 8) {
                    dropSpeed = 8;
                }

                centerY -= dropSpeed;
                if (centerY < dropTargetY) {
                    centerY = dropTargetY;
                    if (mode == 4) {
                        readyTime = System.currentTimeMillis();
                        state = 2;
                        return;
                    }
                    state = 0;
                    return;
                }
                break;

            // Round over: the balls keep moving for 2.5 s, then the round is finished and, outside
            // the boss round, bonusTotal gains one per full 1000 points, so 3450 points add 3.
            case 6:
                updateBalls();
                if (System.currentTimeMillis() - endTime > 2500) {
                    finished = true;
                    if (mode != 4) {
                        bonusTotal += score / 1000;
                    }
                }
                break;
        }
    }

    /**
     * Draws a frame back to front: world-space sprites through the SpriteSet camera between begin
     * and end, then screen-space layers painted straight onto g.
     */
    public final void render(Graphics g, SpriteSet sprite) {
        g.setClip(0, 0, 240, 320);

        sprite.begin(g);
        sprite.setCamera(centerX, centerY);

        // The boss round draws the boss and its tail at the boss position; the modes other than 3
        // draw three stands, one on the camera x and one either side.
        if (mode == 4) {
            sprite.drawSprite(GameState.chopperSlot, 0, 0, bossX, bossY, sprite.layers[GameState.chopperSlot].getWidth() >> 1, sprite.layers[GameState.chopperSlot].getHeight());
            sprite.drawRaised(GameState.tailSlot, 0, 4, bossX + (sprite.layers[GameState.chopperSlot].getWidth() >> 1), bossY, 0, sprite.layers[GameState.tailSlot].getHeight(), 26);
        } else if (mode != 3) {

            sprite.drawSprite(GameState.standSprite, 0, 0, centerX, viewY + sprite.layers[GameState.standSprite].getHeight() - 37, sprite.layers[GameState.standSprite].getWidth() >> 1, sprite.layers[GameState.standSprite].getHeight());
            sprite.drawSprite(GameState.standSprite, 0, 0, centerX - sprite.layers[GameState.standSprite].getWidth() - 8, viewY + sprite.layers[GameState.standSprite].getHeight() - 37, sprite.layers[GameState.standSprite].getWidth() >> 1, sprite.layers[GameState.standSprite].getHeight());
            sprite.drawSprite(GameState.standSprite, 0, 0, centerX + sprite.layers[GameState.standSprite].getWidth() + 8, viewY + sprite.layers[GameState.standSprite].getHeight() - 37, sprite.layers[GameState.standSprite].getWidth() >> 1, sprite.layers[GameState.standSprite].getHeight());
        }

        if (blockerActive) {
            // The frame is the blocker's hit count, so its look changes with each hit.
            sprite.drawSprite(GameState.blockerSprite, blockerHits, 0, viewX + blockerX, viewY + blockerY, sprite.layers[GameState.blockerSprite].getWidth() >> 1, sprite.layers[GameState.blockerSprite].getHeight());
        }

        if (blocker2Active) {
            sprite.drawSprite(GameState.blockerSprite, blocker2Hits, 0, viewX + blocker2X, viewY + blocker2Y, sprite.layers[GameState.blockerSprite].getWidth() >> 1, sprite.layers[GameState.blockerSprite].getHeight());
        }

        if (slowZone) {
            sprite.drawSprite(GameState.slowZoneSprite, 0, 0, viewX + slowZoneX, viewY + slowZoneY, sprite.layers[GameState.slowZoneSprite].getWidth() >> 1, sprite.layers[GameState.slowZoneSprite].getHeight() >> 1);
        }

        // While waiting for start or after the round, a fixed pose stands in for the live player
        // sprite, which is skipped below in these states.
        if (state == 2) {
            GameState.world.drawPose(sprite, viewX + playerX, viewY + playerY, 3);
        } else if (state == 6) {
            GameState.world.drawPose(sprite, viewX + playerX, viewY + playerY, GameState.world.poseForScore(score));
        }

        // Serve arrow: on the right unless a later serve heads right, then mirrored on the left.
        // For timer values 6 to 4 it slides outward 0, 1, 2 px on frame 0, then 6, 8, 10 px on
        // frame 1; the countdown is per render call.
        if (arrowTimer > 0) {
            if (!firstServe && ballVX[0] >= 0) {
                arrowX = 10;
                arrowTransform = 2;
            } else {
                arrowX = 230;
                arrowTransform = 0;
            }

            if (arrowTimer > 3) {
                if (arrowX > 120) {
                    arrowOffset = (6 - arrowTimer) << 0;
                } else {
                    arrowOffset = -(6 - arrowTimer) << 0;
                }
                sprite.draw(GameState.sideArrowSprite, 0, 1, viewX + arrowX + arrowOffset, viewY + arrowY, arrowTransform);
            } else {
                if (arrowX > 120) {
                    arrowOffset = (6 - arrowTimer) << 1;
                } else {
                    arrowOffset = -(6 - arrowTimer) << 1;
                }
                sprite.draw(GameState.sideArrowSprite, 1, 1, viewX + arrowX + arrowOffset, viewY + arrowY, arrowTransform);
            }
            arrowTimer--;
        }

        // Drop-in overlay drawn in world space.
        if (state == 5) {
            GameState.paintDrop(g, sprite);
        }

        sprite.end();

        g.setClip(0, 0, 240, 320);

        // The plane is painted in screen space, then the clip is narrowed to the area right of its
        // tail, so new targets and bubbles appear only where the plane has already passed. The
        // narrowed clip stays in force for the drawing after it until a later setClip resets it.
        if (state == 0 || state == 1) {
            sprite.layers[GameState.planeSprite].setPosition(planeX, planeY);
            sprite.layers[GameState.planeSprite].paint(g);

            g.setClip(planeX + 32, 0, 240 - (planeX + 32), 320);
        }

        if (state != 5) {

            // Each live bubble is drawn 16 px up and left of its centre.
            if (mode == 2) {
                for (bubbleIndex = 0; bubbleIndex < bubbles.length; bubbleIndex++) {
                    if (bubbles[bubbleIndex][2] == 1) {
                        sprite.layers[GameState.bubbleSprite].setFrame(0);
                        sprite.layers[GameState.bubbleSprite].setPosition(bubbles[bubbleIndex][0] - 16, bubbles[bubbleIndex][1] - 16);
                        sprite.layers[GameState.bubbleSprite].paint(g);
                    }
                }
            } else if (mode == 4) {
                // The boss's target is drawn 26 px left of and 29 px above the boss, turned into
                // screen space; checkHit tests the same spot.
                sprite.layers[GameState.targetSpriteEasy].setFrame(4);
                sprite.layers[GameState.targetSpriteEasy].setPosition(bossX - 26 - viewX - (sprite.layers[GameState.targetSpriteEasy].getWidth() >> 1), bossY - 29 - viewY - (sprite.layers[GameState.targetSpriteEasy].getHeight() >> 1));
                sprite.layers[GameState.targetSpriteEasy].paint(g);
                paintArcGlow(g, bossX, bossY);
            } else {
                for (int i = 0; i < targets.length; i++) {

                    // The frame is the value index, except the 10-point target on hard, which uses
                    // frame 5; that target costs points there.
                    if (targets[i][2] == 0 && Settings.difficulty == 2) {
                        sprite.layers[targets[i][3]].setFrame(5);
                    } else {
                        sprite.layers[targets[i][3]].setFrame(targets[i][2]);
                    }
                    sprite.layers[targets[i][3]].setPosition(targets[i][0] - (sprite.layers[targets[i][3]].getWidth() >> 1), targets[i][1] - (sprite.layers[targets[i][3]].getHeight() >> 1));

                    sprite.layers[targets[i][3]].paint(g);
                }

                // Draw in sliding effect
                if (state == 1) {

                    // Old targets are clipped to the left of the plane's tail, the other side of
                    // the new targets' clip, which gives the wipe.
                    g.setClip(0, 0, planeX + 32, 320);

                    for (int i = 0; i < oldTargets.length; i++) {

                        if (oldTargets[i][2] == 0 && Settings.difficulty == 2) {
                            sprite.layers[oldTargets[i][3]].setFrame(5);
                        } else {
                            sprite.layers[oldTargets[i][3]].setFrame(oldTargets[i][2]);
                        }
                        sprite.layers[oldTargets[i][3]].setPosition(oldTargets[i][0] - (sprite.layers[oldTargets[i][3]].getWidth() >> 1), oldTargets[i][1] - (sprite.layers[oldTargets[i][3]].getHeight() >> 1));

                        sprite.layers[oldTargets[i][3]].paint(g);
                    }
                }
            }

            // The landing mark shows while the ball heads for the wall, or while it is still in
            // front of the player and the player stands within 32 px of the predicted crossing; it
            // is lifted by the predicted height.
            if (showLanding && ((ballY[0] >> shift < playerY && Math.abs(playerX - reachX) <= 32) || ballVY[0] < 0)) {
                GameState.paintLandingMark(g, landingX >> shift, (landingY >> shift) - (landingZ >> shift), markFrame);
            }
        }

        // The crossing marker shows while the ball comes toward the player and is still in front
        // of them; frame 1 signals the player is within 24 px of the crossing.
        if (showMarker && (forceMarker || (ballVY[0] > 0 && ballY[0] >> shift < playerY))) {
            if (Math.abs(playerX - reachX) < 24) {
                sprite.layers[GameState.wallInterceptSlot].setFrame(1);
            } else {
                sprite.layers[GameState.wallInterceptSlot].setFrame(0);
            }
            sprite.layers[GameState.wallInterceptSlot].setPosition(reachX - 8, reachY - 4);
            sprite.layers[GameState.wallInterceptSlot].paint(g);
        }

        // Score popups are not drawn in the bubble round.
        if (mode != 2) {
            paintEffects(g, sprite);
        }

        if (showBalls) {
            for (ballIndex = 0; ballIndex < ballCount; ballIndex++) {
                // Shadow at the ball's floor position; the ball itself is drawn z px higher, plus
                // 3.
                sprite.layers[GameState.ballShadowSlot].setPosition((ballX[ballIndex] >> shift) - (sprite.layers[GameState.ballShadowSlot].getWidth() >> 1), ballY[ballIndex] >> shift);
                sprite.layers[GameState.ballShadowSlot].paint(g);

                sprite.layers[GameState.ballSlot].setFrame(ballFrame);
                ballFrame++;
                if (ballFrame > 3) {
                    ballFrame = 0;
                }
                sprite.layers[GameState.ballSlot].setPosition((ballX[ballIndex] >> shift) - (sprite.layers[GameState.ballShadowSlot].getWidth() >> 1), (ballY[ballIndex] >> shift) - (ballZ[ballIndex] >> shift) - 3);
                sprite.layers[GameState.ballSlot].paint(g);
            }
        }

        // Live player with its shadow; run frames 3 and 5 are raised 1 px and frame 4 2 px, and
        // the idle sprite has its own offset.
        if (state != 2 && state != 6 && state != 5) {
            sprite.layers[GameState.shadowSprite].setPosition(playerX - (sprite.layers[GameState.shadowSprite].getWidth() >> 1), playerY - 5);
            sprite.layers[GameState.shadowSprite].paint(g);
            sprite.layers[playerSprite].setTransform(playerTransform);
            if (playerSprite == GameState.playerRunSprite && (sprite.layers[playerSprite].getFrame() == 3 || sprite.layers[playerSprite].getFrame() == 5)) {
                sprite.layers[playerSprite].setPosition(playerX - (sprite.layers[playerSprite].getWidth() >> 1), playerY - sprite.layers[playerSprite].getHeight() - 1);
            } else if (playerSprite == GameState.playerRunSprite && sprite.layers[playerSprite].getFrame() == 4) {
                sprite.layers[playerSprite].setPosition(playerX - (sprite.layers[playerSprite].getWidth() >> 1), playerY - sprite.layers[playerSprite].getHeight() - 2);
            } else if (playerSprite == GameState.playerIdleSprite) {
                sprite.layers[playerSprite].setPosition(playerX - (sprite.layers[playerSprite].getWidth() >> 1) - 4, playerY - sprite.layers[playerSprite].getHeight() + 8);
            } else {
                sprite.layers[playerSprite].setPosition(playerX - (sprite.layers[playerSprite].getWidth() >> 1), playerY - sprite.layers[playerSprite].getHeight());
            }
            sprite.layers[playerSprite].paint(g);
        }

        // Uses the same delay as update's start check, so the press-key prompt appears exactly
        // when start is accepted.
        if (state == 2) {
            if ((!Effects.retryMode && System.currentTimeMillis() - readyTime > 3 * 1000) || (Effects.retryMode && System.currentTimeMillis() - readyTime > 6 * 1000)) {
                GameState.drawPressKey(g);
            } else {
                GameState.drawMessage(g, 47);
            }
        } else if (state != 5 && mode != 2) {
            // HUD shows remaining time, timeLimit minus elapsed, and the score.
            GameState.drawHud(g, timeLimit - elapsed, score, -1);
        }

        // Power bar: a 22×12 black box centred at the bottom with a red fill 4 px per level, 20 px
        // at level 5, where the red flickers at a random intensity.
        if (powerBar > 0) {
            g.setColor(0x000000);
            g.fillRect(240 / 2 - (22 / 2), 320 - 16, 22, 12);
            if (powerBar == 5) {
                g.setColor(0xff0000 & (GameState.random(0xff) << 16));
            } else {
                g.setColor(0xff0000);
            }
            g.fillRect(240 / 2 - (22 / 2) + 1, 320 - 16 + 1, powerBar << 2, 10);
        }

        // Bubble-round hints draw the dialog portrait and text box and then the soft keys.
        if (mode == 2) {
            if (hintShowing) {
                GameState.sprites.layers[GameState.hudLayer].setFrame(GameState.dialog.portraitFrame);
                GameState.sprites.layers[GameState.hudLayer].setPosition(2, 84);
                GameState.sprites.layers[GameState.hudLayer].paint(g);

                GameState.text.paint(g);
                showOverlay = true;
            }
        }

        if (showOverlay) {
            GameState.drawSoftKeys(g, -1, 3);
        }
    }

    /**
     * Draws two opposite 60° arcs on a 190×95 ellipse near the boss in dark red plus a random
     * equal green and blue level, turning them 36° per call; positions go to the screen through
     * the shared SpriteSet's view offsets.
     */
    public final void paintArcGlow(Graphics g, int targetX, int targetY) {
        arcShade = GameState.random(128);
        g.setColor(0x440000 | arcShade << 8 | arcShade);
        g.drawArc(targetX - 95 - 16 - GameState.sprites.viewX, targetY - GameState.sprites.layers[GameState.chopperSlot].getHeight() - (60 - 13) - GameState.sprites.viewY, 190, 95, arcAngle, 60);
        g.drawArc(targetX - 95 - 16 - GameState.sprites.viewX, targetY - GameState.sprites.layers[GameState.chopperSlot].getHeight() - (60 - 13) - GameState.sprites.viewY, 190, 95, arcAngle + 180, 60);
        arcAngle += 360 / 10;
        if (arcAngle > 360) {
            arcAngle -= 360;
        }
    }

    /**
     * Reads GameState input flags to run, climb, swing or slide, then applies speed and clamps the
     * position; canMove allows input movement and canSwing allows starting a swing when ball 0's
     * row is within 32 px of the player's.
     */
    private void movePlayer(boolean canMove, boolean canSwing) {
        // Runs at most once per 50 ms whatever the update rate, so speeds are per 50 ms tick.
        if (System.currentTimeMillis() - lastMoveTime < 50) {
            return;
        }

        lastMoveTime = System.currentTimeMillis();

        // the player is slowed down inside the slow zone
        if (slowZone && Math.abs(playerX - slowZoneX) < 16 && Math.abs(playerY - slowZoneY) < 10) {
            minSpeed = -2;
            maxSpeed = 2;
            acceleration = 1;
        } else {
            minSpeed = -12;
            maxSpeed = 12;
            acceleration = 4;
        }

        switch (swingState) {
            case 0:
                if (canMove) {
                    if (GameState.leftPressed) {

                        // Reversing zeroes the speed first, then accelerates; at normal settings
                        // speed goes -4, -8, -12 and stays at the cap.
                        if (playerSpeed > 0) {
                            playerSpeed = 0;
                        }
                        playerSpeed -= acceleration;
                        if (playerSpeed < minSpeed) {
                            playerSpeed = minSpeed;
                        }

                        playerSprite = GameState.playerRunSprite;
                        playerTransform = 2;

                        stepToggle = !stepToggle;
                        if (stepToggle) {
                            GameState.sprites.layers[playerSprite].nextFrame();
                        }
                        if (GameState.sprites.layers[playerSprite].getFrame() == 0) {
                        }
                    } else if (GameState.rightPressed) {

                        if (playerSpeed < 0) {
                            playerSpeed = 0;
                        }
                        playerSpeed += acceleration;
                        if (playerSpeed > maxSpeed) {
                            playerSpeed = maxSpeed;
                        }

                        playerSprite = GameState.playerRunSprite;
                        playerTransform = 0;

                        stepToggle = !stepToggle;
                        if (stepToggle) {
                            GameState.sprites.layers[playerSprite].nextFrame();
                        }

                        if (GameState.sprites.layers[playerSprite].getFrame() == 0) {
                        }
                    } else {
                        // Releasing both keys stops horizontal motion at once and shows the idle
                        // sprite.
                        playerSpeed = 0;
                        playerSprite = GameState.playerIdleSprite;
                        playerTransform = 0;


                        if (playerSpeed < 0) {
                            playerSpeed += acceleration;
                            if (playerSpeed > 0) {
                                playerSpeed = 0;
                            }
                        }
                        if (playerSpeed > 0) {
                            playerSpeed -= acceleration;
                            if (playerSpeed < 0) {
                                playerSpeed = 0;
                            }
                        }
                    }


                    // Up and down move the player 3 px per tick toward or away from the wall,
                    // stepping the climb animation forward or back and overriding the run sprite.
                    if (GameState.upPressed) {
                        playerY -= 3;
                        playerSprite = GameState.playerClimbSprite;
                        playerTransform = 0;


                        GameState.sprites.layers[playerSprite].nextFrame();
                    } else if (GameState.downPressed) {
                        playerY += 3;

                        playerSprite = GameState.playerClimbSprite;
                        playerTransform = 0;

                        GameState.sprites.layers[playerSprite].prevFrame();
                    }

                } else {
                    playerSprite = GameState.playerIdleSprite;
                    playerTransform = 0;
                }

                // Below either speed cap fire starts a normal swing facing the ball; at a cap it
                // becomes a slide, boosted to 16 px per tick in the running direction, past the
                // usual cap.
                if (canSwing && Math.abs(playerY - (ballY[0] >> shift)) < 32 && GameState.firePressed) {
                    if (playerSpeed > minSpeed && playerSpeed < maxSpeed) {

                        swingState = 2;
                        this.power = 0;

                        if ((ballX[0] >> shift) < playerX) {
                            playerSprite = GameState.playerSwingSprite;
                            playerTransform = 2;
                        } else {
                            playerSprite = GameState.playerSwingSprite;
                            playerTransform = 0;
                        }


                        swingFrame = 1;
                        GameState.sprites.layers[playerSprite].setFrame(0);
                    } else {
                        swingState = 1;
                        if (playerSpeed < 0) {


                            playerSprite = GameState.playerSlideSprite;
                            playerTransform = 2;
                            playerSpeed = -16;
                        } else {


                            playerSprite = GameState.playerSlideSprite;
                            playerTransform = 0;
                            playerSpeed = 16;
                        }

                        GameState.sprites.layers[playerSprite].setFrame(0);
                    }
                }
                break;

            // Slide: power still charges while fire is held, speed drops by 3 per tick toward zero
            // (16 gives 13, 10, 7, 4, 1, 0), and the slide ends when its animation wraps to frame
            // 0.
            case 1:

                if (GameState.firePressed) {
                    this.power += powerStep;
                }
                if (this.power > maxPower) {
                    this.power = maxPower;
                }

                if (playerSpeed < 0) {
                    playerSpeed += 3;
                    if (playerSpeed > 0) {
                        playerSpeed = 0;
                    }
                }
                if (playerSpeed > 0) {
                    playerSpeed -= 3;
                    if (playerSpeed < 0) {
                        playerSpeed = 0;
                    }
                }

                GameState.sprites.layers[playerSprite].nextFrame();

                if (GameState.sprites.layers[playerSprite].getFrame() == 0) {
                    swingState = 0;

                    playerSprite = GameState.playerRunSprite;
                    playerTransform = 0;
                    GameState.sprites.layers[playerSprite].setFrame(0);
                }
                break;

            // Swing: power charges while fire is held and the animation steps one frame per tick
            // toward frame 3; there the swing ends once fire is released or the ball moves away
            // from the wall, clearing fire and power.
            case 2:
                if (GameState.firePressed) {
                    this.power += powerStep;
                    swingFrame = 3;
                } else {
                    swingFrame = 3;
                }
                if (this.power > maxPower) {
                    this.power = maxPower;
                }

                if (GameState.sprites.layers[playerSprite].getFrame() < swingFrame) {
                    // Advances only while the frame is below the layer's raw frame count.
                    if (GameState.sprites.layers[playerSprite].getFrame() < GameState.sprites.layers[playerSprite].getRawFrameCount()) {
                        GameState.sprites.layers[playerSprite].nextFrame();
                    }
                } else if (GameState.sprites.layers[playerSprite].getFrame() > swingFrame) {
                    GameState.sprites.layers[playerSprite].prevFrame();
                } else {
                    if (!GameState.firePressed || ballVY[0] > 0) {

                        GameState.firePressed = false;
                        swingState = 0;
                        this.power = 0;
                    }
                }
                break;
        }

        // Speed is applied only while movement is allowed, so a slide carries the player along as
        // its speed decays.
        if (canMove) {
            playerX += playerSpeed;
        }
        if (playerY > playerMaxY) {
            playerY = playerMaxY;
        }
        if (playerY < playerMinY) {
            playerY = playerMinY;
        }
        // The bubble round keeps the player 16 px inside its 16–224 court, from 32 to 208; other
        // modes allow 0 to 240.
        if (mode == 2) {
            if (playerX < courtLeft + 16) {
                playerX = courtLeft + 16;
            }
            if (playerX > courtRight - 16) {
                playerX = courtRight - 16;
            }
        } else {
            if (playerX < 0) {
                playerX = 0;
            }
            if (playerX > 240) {
                playerX = 240;
            }
        }
    }

    /**
     * Makes two dry runs of ball 0 in scratch slot 2: the first, where the player returns the ball
     * whenever it is in reach, finds where it next meets the wall; the second, ignoring returns,
     * finds where it crosses the player's row. Each gives up after 21 steps, leaving the last
     * result in place.
     */
    private void predictTrajectory() {
        // Predict ball

        ballX[2] = ballX[0];
        ballVX[2] = ballVX[0];
        ballY[2] = ballY[0];
        ballVY[2] = ballVY[0];
        ballZ[2] = ballZ[0];
        ballVZ[2] = ballVZ[0];
        hitTop = false;
        predictSteps = 20; // Can predict only 20 frame of trajectory
        while (!hitTop) {
            stepBall(2, false);
            predictSteps--;
            if (predictSteps < 0) {
                break;
            }
        }
        // The landing point takes the previous prediction and the new one is stored, so the drawn
        // mark trails the prediction and is eased below.
        if (hitTop) {
            landingX = predictedX;
            landingY = predictedY;
            landingZ = predictedZ;
            predictedX = ballX[2];
            predictedY = ballY[2];
            predictedZ = ballZ[2];
        }

        ballX[2] = ballX[0];
        ballVX[2] = ballVX[0];
        ballY[2] = ballY[0];
        ballVY[2] = ballVY[0];
        ballZ[2] = ballZ[0];
        ballVZ[2] = ballVZ[0];
        reachedPlayer = false;
        predictSteps = 20; // Can predict only 20 frame of trajectory
        while (!reachedPlayer) {
            stepBall(2, true);
            predictSteps--;
            if (predictSteps < 0) {
                break;
            }
        }

        // reachX is in pixels, while the landing values stay in fixed point; render shifts only
        // those.
        if (reachedPlayer) {
            reachX = ballX[2] >> shift;
            reachY = playerY;
        }

        // Smoothen flight path
        if (landingX != predictedX) {
            // Moves the landing point halfway to the prediction on each call, so a gap of 40 px
            // shrinks to 20, then 10.
            landingX += ((predictedX - landingX) >> 1);
            landingY += ((predictedY - landingY) >> 1);
            landingZ += ((predictedZ - landingZ) >> 1);
        }
    }

    /**
     * Steps each live ball once; slot 2 is left to predictTrajectory.
     */
    private void updateBalls() {
        for (ballIndex = 0; ballIndex < ballCount; ballIndex++) {
            stepBall(ballIndex, false);
        }
    }

    /**
     * Scores a real ball's wall contact: stepBall calls it after clamping the ball to wallY, so
     * hitY is 87 and the ball's apparent row is 87 minus its height. For a target at y 32 with
     * radius 16, a hit needs a height of 40 to 70 px. Only the first matching bubble or target
     * counts, and any exception is printed and ends the check.
     */
    private void checkHit(int ball) {
        try {
            hitX = ballX[ball] >> shift;
            hitY = (ballY[ball] >> shift) - 3;
            if (mode == 2) {
                hitRadius = 16;
                // Bubble round: pops the first live bubble within 16 px; it adds no score, only
                // two bonus particle bursts, and update ends the round once none are left.
                for (bubbleIndex = 0; bubbleIndex < bubbles.length; bubbleIndex++) {
                    if (bubbles[bubbleIndex][2] == 1 && Math.abs(bubbles[bubbleIndex][0] - hitX) < hitRadius && Math.abs(bubbles[bubbleIndex][1] - (hitY - (ballZ[ball] >> shift))) < hitRadius) {
                        bubbles[bubbleIndex][2] = 0;
                        spawnScorePop(GameState.sprites, viewX + hitX, viewY + hitY - (ballZ[ball] >> shift), 0);
                        spawnScorePop(GameState.sprites, viewX + hitX, viewY + hitY - (ballZ[ball] >> shift), 0);
                        return;
                    }
                }
                return;
            }
            if (mode == 4) {
                hitRadius = 14;
                // The boss's spot is in world space, so subtracting viewX and viewY brings it into
                // the ball's screen space; each hit scores 500 with five particle bursts.
                if (Math.abs(bossX - 26 - viewX - hitX) < hitRadius && Math.abs(bossY - 29 - viewY - (hitY - (ballZ[ball] >> shift))) < hitRadius) {
                    score += 500;
                    spawnScorePop(GameState.sprites, bossX - 26, bossY - 29, 10);
                    spawnScorePop(GameState.sprites, bossX - 26, bossY - 29, 25);
                    spawnScorePop(GameState.sprites, bossX - 26, bossY - 29, 0);
                    spawnScorePop(GameState.sprites, bossX - 26, bossY - 29, 50);
                    spawnScorePop(GameState.sprites, bossX - 26, bossY - 29, 10);
                }
                return;
            }
            for (int i = 0; i < targets.length; i++) {
                // Higher-difficulty sprites are harder to hit: radius 14 for the hard sprite, 15
                // for normal, 16 otherwise.
                if (targets[i][3] == GameState.targetSpriteHard) {
                    hitRadius = 14;
                } else if (targets[i][3] == GameState.targetSpriteNormal) {
                    hitRadius = 15;
                } else {
                    hitRadius = 16;
                }
                if (Math.abs(targets[i][0] - hitX) < hitRadius && Math.abs(targets[i][1] - (hitY - (ballZ[ball] >> shift))) < hitRadius) {
                    spawnScorePop(GameState.sprites, viewX + hitX, viewY + hitY - (ballZ[ball] >> shift), targetValues[targets[i][2]]);
                    // In state 4 a hit scores five times its value and skips the power bar and
                    // penalty below.
                    if (state == 4) {
                        score += targetValues[targets[i][2]] * 5;
                        addEffect(hitX, hitY - (ballZ[ball] >> shift), targetValues[targets[i][2]] * 5);
                        return;
                    }
                    // The increment runs only when the first two tests pass, and the bar stops at
                    // 5.
                    if (targetValues[targets[i][2]] == 100 && GameState.experience > 50 && ++powerBar > 5) {
                        powerBar = 5;
                    }
                    // the smallest target costs points on the hardest difficulty
                    if (targetValues[targets[i][2]] == 10 && Settings.difficulty == 2) {
                        score -= 50;
                        if (score < 0) {
                            score = 0;
                        }
                        addEffect(hitX, hitY - (ballZ[ball] >> shift), -50);
                        return;
                    }
                    score += targetValues[targets[i][2]];
                    addEffect(hitX, hitY - (ballZ[ball] >> shift), targetValues[targets[i][2]]);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances ball i one step: moves it, bounces it off the side walls, the wall, the back line,
     * blockers and the floor, and lets the player return it. Slot 2 is the prediction ball, which
     * never scores, sounds or re-serves; intersectOnly turns off returns so the ball can be
     * followed to the player's row. hitTop and reachedPlayer report what this step saw.
     */
    private void stepBall(int i, boolean intersectOnly) {
        // After a wall bounce the next real-ball step is dropped, so the ball holds still one tick
        // at the wall; with two balls the skip falls on whichever real ball is stepped next.
        if (i != 2 && skipStep) {
            skipStep = false;
            return;
        }

        hitTop = false;
        reachedPlayer = false;

        ballX[i] += ballVX[i];
        if (ballX[i] >> shift > courtRight - 6) {
            ballX[i] = (courtRight - 6) << shift;
            // A slow ball is pushed off the side wall at 2 px per step instead of reflected, so it
            // cannot stay pressed against it.
            if (Math.abs(ballVX[i]) < 2 << shift) {
                ballVX[i] = -(2 << shift);
            } else {
                ballVX[i] = -ballVX[i];
            }
        } else {
            if (ballX[i] >> shift < courtLeft + 6) {
                ballX[i] = (courtLeft + 6) << shift;
                if (Math.abs(ballVX[i]) < 2 << shift) {
                    ballVX[i] = 2 << shift;
                } else {
                    ballVX[i] = -ballVX[i];
                }
            }
        }

        ballY[i] += ballVY[i];
        // Y Gravity
        if (Math.abs(ballVY[i]) < 1024) {
            // The magnitude of vy loses 1 px per step but is pushed back to 4 px (1024) whenever
            // it drops below that, so a return at -4096 slows over 12 steps to -1024 and then
            // alternates between -768 and -1024; a vy of zero becomes +1024, away from the wall.
            if (ballVY[i] < 0) {
                ballVY[i] = -1024;
            } else {
                ballVY[i] = 1024;
            }
        } else {
            if (ballVY[i] < 0) {
                ballVY[i] += 256;
            } else {
                ballVY[i] -= 256;
            }
        }


        // Past the wall while heading for it: the ball is clamped to the wall and sent back at
        // half speed, so -1024 becomes +512. A real ball then clears fire, sets skipStep, is
        // scored and returns early, skipping the blocker, height and player checks for this step.
        if (ballVY[i] < 0) {
            if ((ballY[i] >> shift) < wallY) {
                hitTop = true;

                ballY[i] = wallY << shift;
                ballVY[i] = -(ballVY[i] >> 1);

                if (i != 2) {
                    GameState.firePressed = false;

                    skipStep = true;

                    checkHit(i);

                    GameState.playBounceSound(2);
                    return;
                }
            }
        } else {
            // Past row 220 behind the player a real ball is re-served from the side it was heading
            // for, at x 10 or 230, coming back in at 7 px per step at row 124 and height 21 with
            // the arrow shown; the scratch ball just reflects at 220.
            if ((ballY[i] >> shift) > 220) {
                if (i != 2) {
                    arrowY = 124;
                    arrowTimer = 6;
                    firstServe = false;
                    if (ballVX[i] < 0) {
                        ballX[i] = 10 << shift;
                        ballVX[i] = 7 << shift;
                    } else {
                        ballX[i] = 230 << shift;
                        ballVX[i] = -7 << shift;
                    }
                    // Re-position!
                    ballY[i] = 124 << shift;
                    ballZ[i] = +21 << shift;
                    ballVY[i] = +1 << shift;
                    ballVZ[i] = +4 << shift;
                } else {
                    ballY[i] = 220 << shift;
                    ballVY[i] = -ballVY[i];
                }
            }
        }

        // Balls heading for the wall meet blockers with a wider 14×8 px box than returning balls,
        // 6×3.
        if (ballVY[i] < 0) {
            hitRangeX = 14;
            hitRangeY = 8;
        } else {
            hitRangeX = 6;
            hitRangeY = 3;
        }
        if (blockerActive) {
            // Only a real ball heading for the wall damages the blocker, and the third such hit
            // removes it for 1000 points; any touch reverses vy and moves the ball one step back
            // out.
            if (Math.abs((ballY[i] >> shift) - blockerY) < hitRangeY && Math.abs((ballX[i] >> shift) - blockerX) < hitRangeX) {
                if (i != 2 && ballVY[i] < 0) {
                    blockerHits++;
                    if (blockerHits > 2) {
                        blockerHits = 2;
                        blockerActive = false;
                        spawnBurst(GameState.sprites, viewX + blockerX, viewY + blockerY);
                        addEffect(blockerX, blockerY, 1000);
                        score += 1000;

                        GameState.vibrate(250);
                    }
                }

                ballVY[i] = -ballVY[i];
                ballY[i] += ballVY[i];
            }
        }

        if (blocker2Active) {
            if (Math.abs((ballY[i] >> shift) - blocker2Y) < hitRangeY && Math.abs((ballX[i] >> shift) - blocker2X) < hitRangeX) {

                if (i != 2 && ballVY[i] < 0) {
                    blocker2Hits++;
                    if (blocker2Hits > 2) {
                        blocker2Hits = 2;
                        blocker2Active = false;
                        spawnBurst(GameState.sprites, viewX + blocker2X, viewY + blocker2Y);
                        addEffect(blocker2X, blocker2Y, 1000);
                        score += 1000;

                        GameState.vibrate(250);
                    }
                }
                ballVY[i] = -ballVY[i];
                ballY[i] += ballVY[i];
            }
        }

        // Z Gravity
        if (ballVY[i] < 0) {
            // Power lifts any ball on each step toward the wall by twice its value; full power,
            // 2304, adds 4608, 18 px, per step.
            ballZ[i] += ballVZ[i] + (power << 1);
        } else {
            ballZ[i] += ballVZ[i];
        }

        // Gravity pulls 3 px per step while airborne, and height is capped at courtHeight, 90 px.
        if (ballZ[i] > 0) {
            ballVZ[i] -= 768;
        }
        if (ballZ[i] >> shift > courtHeight) {
            ballZ[i] = courtHeight << shift;
        }
        // Floor bounce: when vz >> 8 has magnitude at most 9 the ball bounces back at a quarter of
        // its speed, otherwise at half; vz -2048 (8 px) becomes +512.
        if (ballZ[i] < 0) {
            ballZ[i] = 0;
            if (Math.abs(ballVZ[i] >> shift) <= 9) {
                ballVZ[i] = -(ballVZ[i] >> 2);
            } else {
                ballVZ[i] = -(ballVZ[i] >> 1);
            }
        }

        // dx and dy are in pixels; a positive dy means the ball is between the player and the
        // wall.
        int dx = Math.abs(playerX - (ballX[i] >> shift));
        int dy = (playerY - (ballY[i] >> shift));

        // the player returns the ball
        if (dx < 32 && dy > 5 && dy < 32) {
            // A return needs the ball 6 to 31 px ahead of the player and under 32 px across,
            // during a swing or slide; the prediction ball is returned in any swing state unless
            // intersectOnly is set. The ball leaves toward the wall at 16 px per step with its
            // height reset and a 3 px launch plus the row-dependent lift.
            if (ballY[i] > 0 && !intersectOnly && (swingState == 2 || swingState == 1 || i == 2)) {

                ballZ[i] = 0;
                ballVY[i] = -(1 << 12);

                ballVZ[i] = 3 << 10;

                // Lift shrinks linearly as the player moves from playerMinY away from the wall.
                // Example: with playerY at 100 (the minimum), amp is 4096; at 188 it is 4096 -
                // 88*46 = 48.
                int amp = (1 << 12) - ((playerY - playerMinY) * ((1 << 12) / (playerMaxY - playerMinY)));

                ballVZ[i] += amp;

                // Sideways speed is an eighth of the ball's offset from the player; 16 px right of
                // the player gives 512, 2 px per step to the right.
                ballVX[i] = (ballX[i] - (playerX << shift)) >> 3;


                if (i != 2) {
                    GameState.playBounceSound(1);
                }

            }
        }

        // Within 5 px of the player's row counts as reaching it, which ends the intercept
        // prediction.
        if (Math.abs(dy) < 5) {
            reachedPlayer = true;
        }
    }

    /**
     * Frees every popup slot: value -1, rise speed 0, delay 10 ticks.
     */
    private void clearEffects() {
        popupIndex = 0;
        int i;
        for (i = 0; i < popups.length; i++) {
            popups[i][0] = -1;
            popups[i][1] = -1;
            popups[i][2] = -1;
            popups[i][3] = 0;
            popups[i][4] = 10;
        }
    }

    /**
     * Writes a popup into the next slot round-robin, overwriting the oldest once all five are
     * used, with x clamped to 16–224 so the number stays on screen; the slot's rise speed and
     * delay are left as they are.
     */
    private void addEffect(int x, int y, int value) {

        if (x < 16) {
            x = 16;
        }
        if (x > (240 - 16)) {
            x = (240 - 16);
        }
        popups[popupIndex][0] = x; // x
        popups[popupIndex][1] = y; // y
        popups[popupIndex][2] = value;
        popupIndex++;
        if (popupIndex >= popups.length) {
            popupIndex = 0;
        }
    }

    /**
     * Each popup waits out its delay, then rises at a growing speed (0, 1, 2, … px per tick) until
     * it passes the top edge and its slot is freed; one at y 60 leaves after 12 rising ticks,
     * having risen 66 px.
     */
    private void updateEffects() {
        try {
            int i;
            for (i = 0; i < popups.length; i++) {
                if (popups[i][4] <= 0) {
                    popups[i][1] -= popups[i][3];
                    popups[i][3]++;
                } else {
                    popups[i][4]--;
                }

                if (popups[i][1] < 0) {
                    popups[i][0] = -1;
                    popups[i][1] = -1;
                    popups[i][2] = -1;
                    popups[i][3] = 0;
                    popups[i][4] = 10;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws each used popup as a number, 4 digits for values of 1000 or more and 3 otherwise; the
     * -50 penalty gets an extra minus bar because the number itself is drawn as its absolute
     * value.
     */
    private void paintEffects(Graphics g, SpriteSet sprite) {
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < popups.length; i++) {
            // An empty slot (value -1) has nothing to show.
            if (popups[i][2] == -1) {
                continue;
            }
            if (popups[i][2] == -50) {
                // Draw minus sign
                g.setColor(0);
                g.fillRect(popups[i][0] - 28, popups[i][1] + 4, 6, 4);
                g.setColor(0xc0c0ff);
                g.fillRect(popups[i][0] - 28 + 1, popups[i][1] + 4 + 1, 6 - 2, 4 - 2);
            }

            if (popups[i][2] >= 1000) {
                GameState.paintNumber(g, popups[i][0] - 12, (popups[i][1]), 4, 8, Math.abs(popups[i][2]));
            } else {
                GameState.paintNumber(g, popups[i][0] - 12, (popups[i][1]), 3, 8, Math.abs(popups[i][2]));
            }
        }
    }

    /**
     * Spawns five particles at one point with upward, slightly spread values; the last three are
     * shifted by 14 instead of 15, half the scale.
     */
    public final void spawnSparks(SpriteSet oSprite, int targetX, int targetY) {
        oSprite.particles.spawn(GameState.particle10, targetX, targetY, (GameState.random(6)) << 15, -(20 + GameState.random(15)) << 15, 10, 2);
        oSprite.particles.spawn(GameState.particle50, targetX, targetY, -(GameState.random(6)) << 15, -(20 + GameState.random(15)) << 15, 10, 2);

        oSprite.particles.spawn(GameState.particle10, targetX, targetY, (GameState.random(6)) << 14, -(15 + GameState.random(15)) << 14, 10, 2);
        oSprite.particles.spawn(GameState.particle50, targetX, targetY, -(GameState.random(6)) << 14, -(15 + GameState.random(15)) << 14, 10, 2);
        oSprite.particles.spawn(GameState.particle25, targetX, targetY, -(GameState.random(15)) << 14, -(20 + GameState.random(15)) << 14, 10, 2);
    }

    /**
     * Five rounds of two particles each: one flung upward with some spread and one at rest,
     * scattered within 10×20 px above the point.
     */
    public final void spawnBurst(SpriteSet oSprite, int targetX, int targetY) {
        for (int i = 0; i < 5; i++) {
            oSprite.particles.spawn(GameState.particleBurst, targetX, targetY, (GameState.random(6) - 3) << 15, -(10 + GameState.random(15)) << 15, 8, 2);

            oSprite.particles.spawn(GameState.particleBurst, targetX - 5 + GameState.random(10), targetY - 20 + GameState.random(20), 0, 0, 8, 2);
        }
    }

    /**
     * Picks the particle by value, 10, 25 and 50 each having their own and anything else the bonus
     * one, and spawns five copies in spread directions.
     */
    private void spawnScorePop(SpriteSet oSprite, int targetX, int targetY, int scoreAdded) {
        int particle = GameState.particleBonus;
        if (scoreAdded == 10) {
            particle = GameState.particle10;
        } else if (scoreAdded == 25) {
            particle = GameState.particle25;
        } else if (scoreAdded == 50) {
            particle = GameState.particle50;
        }

        oSprite.particles.spawn(particle, targetX, targetY, (GameState.random(15)) << 15, -(GameState.random(15)) << 15, 10, 2);
        oSprite.particles.spawn(particle, targetX, targetY, -(GameState.random(15)) << 15, -(GameState.random(15)) << 15, 10, 2);

        oSprite.particles.spawn(particle, targetX, targetY, (GameState.random(15)) << 14, -(GameState.random(15)) << 14, 10, 2);
        oSprite.particles.spawn(particle, targetX, targetY, -(GameState.random(15)) << 14, -(GameState.random(15)) << 14, 10, 2);
        oSprite.particles.spawn(particle, targetX, targetY, -(GameState.random(15)) << 14, -(GameState.random(15)) << 14, 10, 2);
    }
}
