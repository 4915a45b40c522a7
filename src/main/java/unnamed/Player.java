/*
 * Runs one player character and the ball it carries. Each tick, updatePlayer reads the keys into a
 * facing and a movement state and moves posX and posY. While active is true it keeps the ball
 * (fixedX, fixedY and fixedZ in 8-bit fixed point, copied to drawX, drawY and height) a set
 * distance ahead; once the ball is loose, applyPhysics rolls, slows, drops and bounces it.
 * updateCamera follows the player with a lead in the facing direction, and render and drawTrail
 * draw from the same fields. Two shooting spots (updateHome, updateSecond) take over position,
 * facing and camera while scriptPhase is non-zero, while spectator slots, an aim marker and result
 * poses are drawn alongside. Transitions go through nextState, which updatePlayer copies into
 * state at the start of its next call, and many fields are static so any class can read or set
 * them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player {
    /**
     * World position of the view centre; updateCamera writes it each call, and the shooting spots
     * move it directly by 3 px a tick while they run.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Player feet position in world pixels. updatePlayer puts it back to oldX or oldY when it
     * leaves x 24..2024 or y 0..4072.
     */
    public static int posX = 560;
    public static int posY = 752;
    /**
     * Position at the start of the current updatePlayer tick; collide moves the player back here
     * on a blocked step and doubles the difference for its look-ahead.
     */
    public static int oldX = 560;
    public static int oldY = 752;
    /**
     * True while the ball follows the player; false leaves it to applyPhysics until takeBall picks
     * it up again.
     */
    public static boolean active = true;
    /**
     * Set by pressing fire while idle with the ball; releasing fire kicks, and meanwhile the
     * default render pose shows chargeFrame.
     */
    public static boolean charging;
    /**
     * Set by the kick; render plays celebrateFrames once and then clears it.
     */
    public static boolean celebrating;
    private int chargeFrame = 1;
    private int[] celebrateFrames = { 4, 5, 6, 5 };
    private int victoryFrame;
    /**
     * Loose-ball speed in 8-bit fixed point per tick; applyPhysics adds velX twice, so x moves at
     * double this rate.
     */
    private int velX = 0;
    private int velY = 0;
    /**
     * Vertical ball speed in fixed point, added to fixedZ each applyPhysics call and lowered by
     * 320 a call while the ball is above the ground.
     */
    private int liftVel = 3;
    /**
     * Ball ground position and height in whole pixels, copied from the fixed-point fields by
     * applyPhysics or set directly by the scripted states.
     */
    public static int drawX;
    public static int drawY;
    public static int height;
    /**
     * Ball roll frame 0..3, stepped while the ball moves; render uses it as the ball sprite frame.
     */
    public int walkFrame;
    /**
     * Non-zero while a shooting spot runs (1 for the first, 2 for the second); updateCamera then
     * leaves the camera to the spot and applyPhysics does not recall a stuck ball.
     */
    public int scriptPhase;
    /**
     * Camera lead wanted for the current facing, in 8-bit fixed point pixels; prevTargetX and
     * prevTargetY hold last call's values so a change can be detected.
     */
    private int targetPixelX;
    private int targetPixelY;
    private int prevTargetX;
    private int prevTargetY;
    /**
     * Lead currently applied to the camera, gliding toward targetPixelX and targetPixelY.
     */
    private int camOffsetX;
    private int camOffsetY;
    /**
     * Per-tick change that brings camOffset to the target over 24 ticks.
     */
    private int camStepX;
    private int camStepY;
    private int camTicks;
    private int probeX;
    private int probeY;
    private int tileTargetX;
    private int tileTargetY;
    /**
     * hasTarget: a tile was found under the player and placeCrosshair produced a point; inRange:
     * that point is the target itself, not an edge marker.
     */
    private boolean hasTarget;
    private boolean inRange;
    public int tileIndex;
    /**
     * Crosshair in screen pixels, set by placeCrosshair.
     */
    public int crosshairX;
    public int crosshairY;
    private int deltaX;
    private int deltaY;
    private int slopeDenom;
    private int slope;
    private int edgeDist;
    private int edgeOffset;
    /**
     * Counts down through the blink cycle of the medal dot drawn by paintAim.
     */
    private int blinkTimer;
    private int medal;
    private int slotIndex;
    private int slotDistance;
    /**
     * Twelve spectator slots of seven ints each, laid out as the comment on spawnSlot gives; x of
     * -100 marks an empty slot.
     */
    private int[][] spriteSlots;
    /**
     * Hit counts for the first and second shooting spots.
     */
    private int stepsCleared;
    private int targetsHit;
    /**
     * Step of the first shooting spot: 0 waiting, 1 setup, 2 aiming, 3 one tick of wind-up, 4
     * flight, 5 hit, 6 miss.
     */
    private int stage;
    private int homeX;
    private int homeY;
    private int homeHeight;
    /**
     * Random point the aim mark drifts toward while aiming; swayTimer renews it every 51 ticks.
     */
    private int swayTargetX;
    private int swayTargetY;
    private int swayTimer;
    /**
     * Aim mark: x, and height above homeY; the flight steps the ball toward it.
     */
    private int startX;
    private int startY;
    /**
     * Per-tick movement of the aim mark, changed by one a tick toward the sway target and held
     * within -5..5.
     */
    private int swayAccelX;
    private int swayAccelY;
    /**
     * Pad y, 64 px below the spot's base, where the player must stand to start the spot.
     */
    private int hoverY;
    /**
     * waitCounter counts ticks on the pad; timerCounter times the result and then the cooldown
     * before the next start.
     */
    private int waitCounter;
    private int timerCounter;
    /**
     * Ball flight position; plain pixels while aiming, shifted to 8-bit fixed point when fire
     * launches it.
     */
    private int launchX;
    private int launchY;
    private int launchZ;
    /**
     * Per-step flight change, one ninth of the way from launch point to aim mark, in fixed point.
     */
    private int stepX;
    private int stepY;
    private int stepZ;
    private int loopIndex;
    /**
     * Extra height added at each flight step, indexed by arcIndex.
     */
    private int[] arcHeights;
    private int arcIndex;
    /**
     * The second group below has the same roles as the first spot's fields above.
     */
    private int secondStage;
    private int secondHomeX;
    private int secondHomeY;
    private int secondHeight;
    private int secondStartX;
    private int secondStartY;
    private int secondHoverY;
    private int secondWaitCounter;
    private int secondTimer;
    private int secondLaunchX;
    private int secondLaunchY;
    private int secondLaunchZ;
    private int secondStepX;
    private int secondStepY;
    private int secondStepZ;
    private int[] secondArcHeights;
    private int secondArcIndex;
    /**
     * Counters for emitDust, shared by every call on this instance.
     */
    public int frameIndex;
    public int frameTimer;
    /**
     * Time of the last timed step; states 1, 5, 6, 7 and 8 advance only once delayMs or waveDelay
     * has passed since it, so their pace follows the clock rather than the tick rate.
     */
    private long lastTick;
    public int delayMs;
    public int waveDelay;
    /**
     * Whether a horizontal or vertical key was taken this tick; cleared at the start of each
     * updatePlayer.
     */
    public static boolean horizontalHeld;
    public static boolean verticalHeld;
    /**
     * Frame of the state 6 sequence, 2 to 13, with hopOffset the matching sprite raise.
     */
    public int cannonFrame;
    public int hopOffset;
    /**
     * Fraction bits of fixedX, fixedY, fixedZ and the velocities: 8, so 256 is one pixel.
     */
    private int fixedShift;
    /**
     * Ball pixel position before the last applyPhysics move, used to undo a blocked move and to
     * tell which way the ball hit a wall.
     */
    public static int lastDrawX;
    public static int lastDrawY;
    /**
     * Ball position in fixed point; applyPhysics integrates it and derives drawX, drawY and height
     * from it.
     */
    private int fixedX;
    private int fixedY;
    private int fixedZ;
    /**
     * Distance between ball and player on each axis, measured by applyPhysics while the ball is
     * loose.
     */
    public int distX;
    public int distY;
    /**
     * While above zero takeBall does nothing; kickBall and the shooting spots set it to 5 and
     * applyPhysics counts it down while the ball is loose.
     */
    private int recoilTimer;
    /**
     * Row of directionTable, 0 up then clockwise to 7 up-left; targetFacing is the facing the keys
     * ask for, and the keys set only 0, 2, 4 or 6.
     */
    private int facing;
    private int targetFacing;
    /**
     * Unit steps for directionTable; both are 1, so diagonal rows move one pixel on each axis.
     */
    private static int diagStep = 1;
    private static int unitStep = 1;
    private int animFrame;
    /**
     * Run speed lives in moveAccum with fracBits fraction bits; state 3 adds stepUnit, one pixel,
     * each tick up to maxMove, eleven pixels.
     */
    private int fracBits;
    private int stepUnit;
    private int moveAccum;
    private int maxMove;
    /**
     * Ticks spent in the current run; dribble touches need more than eight.
     */
    public static int stepCounter;
    /**
     * Twice the player's move this tick, set by collide for its look-ahead test.
     */
    private int startDeltaX;
    private int startDeltaY;
    /**
     * Distance the carried ball is pushed ahead each tick by pushBall; 10 or 12 when running
     * starts or the ball is tapped, then it decays while the ball is low.
     */
    private int recoilAmount;
    // per facing: step x, step y, run sprite, idle sprite, extra sprite
    public static int[][] directionTable = {
        { 0, -unitStep, 0, 8, 22 },{ diagStep, -diagStep, 1, 9, 23 },
        { diagStep, 0, 2, 10, 24 },{ diagStep, diagStep, 3, 11, 25 },
        { 0, unitStep, 4, 12, 26 },{ -diagStep, diagStep, 5, 13, 27 },
        { -diagStep, 0, 6, 14, 28 },{ -diagStep, -diagStep, 7, 15, 29 }
    };
    /**
     * Per facing, ticks before a move that way may start again; collide sets 10 for a blocked
     * facing and updatePlayer counts all eight down.
     */
    private int[] cooldowns;
    /**
     * Run cycle of twelve sprite frames, stepped one per tick in the running states.
     */
    public int[] walkFrames;
    public int animIndex;
    /**
     * State 4 lasts as many ticks as this has entries.
     */
    public int[] flinchFrames;
    public int flinchStep;
    /**
     * Pose sequence for state 11; updatePlayer remaps frames 0, 9, 10 and 11.
     */
    public int[] poseFrames;
    /**
     * Per state 11 step: ball x offset (negated for facing 2) and height.
     */
    public int[][] jumpPath;
    public int jumpStep;
    /**
     * True while state 11 follows jumpPath; strikeReady marks ticks whose pose frame was remapped
     * and trims the next step.
     */
    public static boolean wavePlaying;
    public static boolean strikeReady;
    /**
     * Ball frames for state 10, one per 75 ms.
     */
    public int[] deathFrames;
    public int deathStep;
    public long lastTimestamp;
    public int bounceIndex;
    /**
     * State 9 ball x offset before a 4 px shift, and its height as an absolute value.
     */
    public int[][] bounceTable;
    /**
     * Direction of the state 5 reversal: true when turning from right to left.
     */
    public boolean facingLeft;
    public int dropFrame;
    public int bodyFrame;
    /**
     * Current movement state; nextState is copied into it at the start of each updatePlayer, so a
     * change made during a tick runs from the next one.
     */
    public static int state = 0;
    public static int nextState = 0;
    /**
     * Camera position used instead of following while state is 20.
     */
    private int overrideCamX;
    private int overrideCamY;
    /**
     * Ticks counted while GameState.hurry is set.
     */
    private int idleTicks;
    /**
     * Idle ticks toward the state 2 idle animation, which starts after 90.
     */
    private int idleCount;
    /**
     * Ticks a loose ball has spent more than half a screen from the player; applyPhysics recalls
     * it after 40.
     */
    public int stuckCount;
    public int wallType;
    private int trailWriteIndex;
    /**
     * Ring of the last five ball positions as x, y, height; x of -100 marks an empty entry.
     */
    private int[][] trailBuffer;
    private int trailReadIndex;
    private int trailLoopIndex;
    private int trailLimit;
    private int trailBudget;
    /**
     * Number of draws the ball trail keeps recording; extendTrailTimer adds to it and drawTrail
     * counts it down.
     */
    public int trailTimer;
    /**
     * Particle spacing counters for drawTrail, counted per visited trail entry.
     */
    public int puffTimer;
    public int sparkTimer;
    private int poseStep;
    private int poseFrame;
    private int flipFlag;
    private long elapsedMs;
    private long lastFrameTime;
    private int[][] poseSequences;

    /**
     * Sets the lookup tables and starting values; positions, camera and state are static and keep
     * their values across instances.
     */
    public Player() {
        walkFrame = 0;
        scriptPhase = 0;
        camTicks = 0;
        // New slots are all zero, not -100, so updateSlots and drawSlots treat them as occupied at
        // (0, 0) until clearSlots runs.
        spriteSlots = new int[12][7];
        stepsCleared = 0;
        targetsHit = 0;
        // Nine heights peaking at 44 in the middle add a hump to the straight rise toward the aim
        // mark; the second spot's table is much lower, so its flight is flatter.
        arcHeights = new int[] { 16, 24, 36, 40, 44, 40, 32, 20, 12 };
        secondArcHeights = new int[] { 4, 6, 9, 10, 11, 8, 5, 3, 1 };
        cannonFrame = 2;
        hopOffset = 0;
        fixedShift = 8;
        facing = 0;
        targetFacing = 0;
        animFrame = 0;
        fracBits = 8;
        stepUnit = 1 << fracBits;
        moveAccum = 0;
        // 11 << 8 is 2816, the top run speed of 11 px a tick.
        maxMove = 11 << fracBits;
        cooldowns = new int[8];
        walkFrames = new int[] { 4, 5, 6, 7, 8, 9, 10, 11, 0, 1, 2, 3 };
        flinchFrames = new int[] { 0, 1, 2 };
        poseFrames = new int[] { 9, 10, 11, 0, 1, 2, 3, 4, 5, 6, 7, 8 };
        // 41 entries; entries 14, 26 and 38 are the same low point, so a skip from 14 or 26 to 38
        // cuts straight to the last three landing entries.
        jumpPath = new int[][] { { -6, 7 }, { -17, 10 }, { -27, 21 }, { -30, 33 }, { -30, 41 }, { -30, 48 }, { -30, 54 }, { -30, 59 }, { -30, 63 }, { -30, 62 }, { -30, 58 }, { -30, 51 }, { -30, 41 },
                { -30, 28 }, { -27, 20 }, { -30, 24 }, { -30, 32 }, { -30, 39 }, { -30, 45 }, { -30, 50 }, { -30, 54 }, { -30, 53 }, { -30, 49 }, { -30, 42 }, { -30, 32 }, { -30, 19 }, { -27, 20 },
                { -30, 30 }, { -30, 38 }, { -30, 45 }, { -30, 51 }, { -30, 56 }, { -30, 60 }, { -30, 59 }, { -30, 55 }, { -30, 48 }, { -30, 38 }, { -30, 25 }, { -27, 20 }, { -20, 15 }, { -15, 7 } };
        jumpStep = 0;
        // Ten steps, so state 10 ends after about 750 ms unless a key is pressed.
        deathFrames = new int[] { 0, 0, 1, 2, 1, 1, 1, 2, 2, 0 };
        bounceIndex = 0;
        // Twelve entries, one per state 9 tick.
        bounceTable = new int[][] { { 21, 0 }, { 8, 0 }, { -3, 0 }, { -13, 0 }, { -16, -7 }, { -15, -29 }, { -13, -45 }, { -7, -56 }, { 1, -61 }, { 10, -56 }, { 16, -44 }, { 20, -25 } };
        idleTicks = 0;
        wallType = 0;
        trailWriteIndex = 0;
        // Five positions, matching the longest walk drawTrail makes.
        trailBuffer = new int[5][3];
        // values of 256 and up are mirrored frames, 512 means the idle pose
        poseSequences = new int[][] { { 0, 1, 2, 1 }, { 0, 0, 1, 1 }, { 2, 3, 2, 3, 2, 3, 2, 512, 512, 258, 259, 258, 259, 258, 259, 258, 512, 512 }, { 4, 5, 4, 5, 4, 5, 512, 512, 260, 261, 260, 261, 260, 261, 512, 512 }, { 0, 1, 0, 1, 0, 0, 1, 1, 1, 1, 1 }, { 1, 3, 5, 7, 9, 11, 12, 13, 512 }, { 0, 1, 2, 3, 0, 3, 2, 1, 0, 0 } };
    }

    /**
     * Sends a loose ball back the way it came; lift and height are left as they are.
     */
    public final void reverseVelocity(){velX=-velX;velY=-velY;}

    /**
     * Moves the view centre toward the player plus a lead in the facing direction, clamps it to
     * the level and hands it to the sprite set. Call it once per tick after the player has moved.
     */
    public final void updateCamera() {
        // While a shooting spot runs, its update sets cameraX and cameraY itself, so only the
        // clamp and setCamera happen here.
        if (scriptPhase != 1 && scriptPhase != 2) {
            prevTargetX = targetPixelX;
            prevTargetY = targetPixelY;
            if (state == 0) {
                targetPixelX = 0;
                targetPixelY = 0;
            } else if (state == 20) {
                targetPixelX = 0;
                targetPixelY = 0;
            } else {
                // Lead of 60 px on x and 40 px on y along the facing, in fixed point; facing 2
                // gives 15360 and 0, and idle or state 20 give no lead.
                targetPixelX = (60 * directionTable[facing][0]) << 8;
                targetPixelY = (40 * directionTable[facing][1]) << 8;
            }
            // A new target restarts the glide, with the offset moving a 24th of the gap per tick;
            // after 23 steps the 24th tick snaps to the target, which also removes the rounding
            // from the division. From 0 to 15360 each step is 640, 2.5 px.
            if (prevTargetX!=targetPixelX||prevTargetY!=targetPixelY) { camTicks=0; camStepX=(targetPixelX-camOffsetX)/24; camStepY=(targetPixelY-camOffsetY)/24; }
            else if(camOffsetX==targetPixelX&&camOffsetY==targetPixelY){}
            else if(++camTicks>=24){camTicks=24;camStepX=0;camStepY=0;camOffsetX=targetPixelX;camOffsetY=targetPixelY;}
            else{camOffsetX+=camStepX;camOffsetY+=camStepY;}
            // State 20 takes the override position instead of following the player.
            if (state == 20) {
                cameraX = overrideCamX;
                cameraY = overrideCamY;
            } else {
                // The fixed-point lead is shifted down to pixels before it is added to the player
                // position.
                cameraX = posX + (camOffsetX >> 8);
                cameraY = posY + (camOffsetY >> 8);
            }
        }
        // Clamping runs in every phase, so positions set by the shooting spots also stay inside
        // the level.
        cameraX = clampX(cameraX);
        cameraY = clampY(cameraY);
        GameState.sprites.setCamera(cameraX, cameraY);
    }

    /**
     * Keeps the view centre at least half a screen (120 px of the 240 px width) inside the level's
     * left and right cells, which are 32 px each; with leftCell 0 the smallest centre is 120.
     */
    public final int clampX(int value) {
        if (value < (Settings.leftCell * 32) + (240 / 2))
            value = (Settings.leftCell * 32) + (240 / 2);
        else if (value > (Settings.rightCell * 32) - (240 / 2))
            value = (Settings.rightCell * 32) - (240 / 2);
        return value;
    }

    /**
     * Same as clampX for y, with half of the 320 px screen height, 160 px.
     */
    public final int clampY(int value) {
        if (value < (Settings.topCell * 32) + (320 / 2))
            value = (Settings.topCell * 32) + (320 / 2);
        else if (value > (Settings.bottomCell * 32) - (320 / 2))
            value = (Settings.bottomCell * 32) - (320 / 2);
        return value;
    }

    /**
     * Looks up the tile under the player; a tile row holds the target's x and y first, and its
     * fourth entry picks the marker frame. With no tile, hasTarget goes false and nothing is
     * drawn.
     */
    public final void updateAimTarget() {
        probeX = posX;
        probeY = posY;
        tileIndex = GameState.level.tileAt(probeX, probeY);
        if (tileIndex != -1) {
            tileTargetX = GameState.level.tiles[tileIndex][0];
            tileTargetY = GameState.level.tiles[tileIndex][1];
            hasTarget = placeCrosshair(probeX, probeY, tileTargetX, tileTargetY, true);
        } else {
            hasTarget = false;
        }
    }

    // places the crosshair on the target, or on the screen edge when the target is off screen
    public final boolean placeCrosshair(int x1, int y1, int x2, int y2, boolean placeOnScreen) {
        // Both points are turned into screen pixels first. A target off the screen gets a marker
        // 12 px inside the screen edge, along the line from the start point, projected from the
        // screen centre (120, 160).
        inRange = false;
        int sx = x1 - GameState.sprites.viewX;
        int sy = y1 - GameState.sprites.viewY;
        int ex = x2 - GameState.sprites.viewX;
        int ey = y2 - GameState.sprites.viewY;
        deltaX = ex - sx;
        deltaY = ey - sy;
        // A zero delta on either axis returns false without placing anything, which also keeps
        // both slope divisions below from dividing by zero.
        if (deltaX == 0 || deltaY == 0) return false;
        if (Math.abs(deltaX) < 120 && Math.abs(deltaY) < 160) {
            // Only callers passing placeOnScreen get the on-screen placement. Any other caller gets
            // false for an on-screen target.
            if (placeOnScreen) { crosshairX = ex; crosshairY = ey; inRange = true; return true; }
            return false;
        }
        // The deltas swap here so that slope is the x change per y change in 16.16 fixed point and
        // edgeOffset the x shift over 160 px. Example: delta x -600, delta y 100 gives slope
        // -393216 and edgeOffset 960, so crosshairX would be 120 - 960 = -840.
        deltaY = ex - sx;
        deltaX = ey - sy;
        slopeDenom = 1;
        slope = (deltaY * slopeDenom << 16) / (deltaX * slopeDenom);
        edgeDist = -160;
        edgeOffset = slope * edgeDist >> 16;
        // deltaX now holds the y change: a target above the start goes to the top edge (y 12), one
        // below to the bottom edge (y 308).
        if (deltaX < 0) {
            crosshairX = 120 + edgeOffset;
            crosshairY = 12;
        } else {
            crosshairX = 120 - edgeOffset;
            crosshairY = 308;
        }
        // When the top or bottom point falls outside 0..240 the line leaves through a side
        // instead. Continuing the example: slope = (100 << 16) / -600 = -10922, edgeOffset =
        // -10922 * -120 >> 16 = 19, and the target is to the left, so the marker lands at (12,
        // 179).
        if ((crosshairX) < 0 || (crosshairX) > (240 / 2) << 1) {
            deltaX = ex - sx;
            deltaY = ey - sy;
            slopeDenom = 1;
            slope = (deltaY * slopeDenom << 16) / (deltaX * slopeDenom);
            edgeDist = -(240 / 2);
            edgeOffset = slope * edgeDist >> 16;
            if (deltaX < 0) {
                crosshairX = 12;
                crosshairY = 160 + edgeOffset;
            } else {
                crosshairX = 228;
                crosshairY = 160 - edgeOffset;
            }
        }
        // Reaching here means an edge marker with inRange false, which paintAim draws in screen
        // space.
        return true;
    }

    /**
     * Draws the on-screen case only, in world coordinates: a laser sprite 80 px above the
     * crosshair and the aim frame shifted 12 px left and up from it.
     */
    public final void drawTarget(SpriteSet sprites) {
        if (hasTarget && inRange) {
            sprites.draw(GameState.spriteLaser, 0, 3, GameState.sprites.viewX + crosshairX, GameState.sprites.viewY + crosshairY - 80);
            sprites.draw(GameState.spriteAim, GameState.frames.frameOf(GameState.level.tiles[tileIndex][3]), 0, GameState.sprites.viewX + crosshairX - 12, GameState.sprites.viewY + crosshairY - 12);
        }
    }

    /**
     * Paints straight onto graphics in screen coordinates. An edge marker gets the aim sprite, and
     * either case gets a blinking medal dot unless hard mode is on.
     */
    public final void paintAim(Graphics graphics) {
        if (hasTarget && !inRange) {
            GameState.sprites.layers[GameState.spriteAim].setPosition(crosshairX - 12, crosshairY - 12);
            GameState.sprites.layers[GameState.spriteAim].setFrame(GameState.frames.frameOf(GameState.level.tiles[tileIndex][3]));
            GameState.sprites.layers[GameState.spriteAim].paint(graphics);
            if (!Effects.hardMode) {
                medal = GameState.frames.valueOf(GameState.level.tiles[tileIndex][3]);
                // A spot with no medal gets no blinking dot.
                if (medal != Frames.NONE) {
                    // blinkTimer runs 24 down to 0 and wraps, 25 calls a cycle; the dot shows
                    // while it is above 12, on 12 calls of every 25.
                    if (--blinkTimer < 0)
                        blinkTimer = 24;
                    if (blinkTimer > 12) {
                        GameState.medalSprite.setPosition(crosshairX - 8, crosshairY - 8);
                        GameState.medalSprite.setFrame(medal);
                        GameState.medalSprite.paint(graphics);
                    }
                }
            }
        } else if (hasTarget && inRange) {
            if (!Effects.hardMode) {
                medal = GameState.frames.valueOf(GameState.level.tiles[tileIndex][3]);
                if (medal != Frames.NONE) {
                    if (--blinkTimer < 0)
                        blinkTimer = 24;
                    if (blinkTimer > 12) {
                        GameState.medalSprite.setPosition(crosshairX - 8, crosshairY - 8);
                        GameState.medalSprite.setFrame(medal);
                        GameState.medalSprite.paint(graphics);
                    }
                }
            }
        }
    }

    /**
     * Marks all twelve slots empty; only x and y are reset, the other fields keep old values until
     * spawnSlot refills them.
     */
    public final void clearSlots() {
        slotIndex = 0;
        while (slotIndex < spriteSlots.length) {
            spriteSlots[slotIndex][0] = -100;
            spriteSlots[slotIndex][1] = -100;
            slotIndex++;
        }
    }

    // slot layout: x, y, look frame, kind, body frame, next body frame, timer
    public final void spawnSlot(int index, int x, int y, int kind) {
        // Kinds 1 and 2 are stored as 0 and drawn with the same two-part sprite; the look frame
        // starts at 3.
        if (kind == 1 || kind == 2) kind = 0;
        spriteSlots[index][0] = x;
        spriteSlots[index][1] = y;
        spriteSlots[index][2] = 3;
        spriteSlots[index][3] = kind;
        // A random start on body frame 0 or 2, with the other stored as next, and a random timer
        // keep the slots out of step.
        if (GameState.random(100) < 50) {
            spriteSlots[index][4] = 0;
            spriteSlots[index][5] = 2;
        } else {
            spriteSlots[index][4] = 2;
            spriteSlots[index][5] = 0;
        }
        spriteSlots[index][6] = GameState.random(100);
        // Marks the spectator's cell as blocking.
        GameState.markTile(x, y, GameState.BLOCK, false);
    }

    /**
     * Each tick turns every occupied slot toward the player and steps its body animation.
     */
    public final void updateSlots() {
        slotIndex = 0;
        while (slotIndex < spriteSlots.length) {
            if (spriteSlots[slotIndex][0] != -100) {
                // Look frame 2 within 24 px on x, 1 or 3 within 64 px, 0 or 4 beyond, the lower
                // pair when the player is left of the slot; only x distance counts.
                slotDistance = Math.abs(posX - spriteSlots[slotIndex][0]);
                if (posX < spriteSlots[slotIndex][0]) {
                    if (slotDistance < 24) {
                        spriteSlots[slotIndex][2] = 2;
                    } else if (slotDistance < 64) {
                        spriteSlots[slotIndex][2] = 1;
                    } else {
                        spriteSlots[slotIndex][2] = 0;
                    }
                } else {
                    if (slotDistance < 24) {
                        spriteSlots[slotIndex][2] = 2;
                    } else if (slotDistance < 64) {
                        spriteSlots[slotIndex][2] = 3;
                    } else {
                        spriteSlots[slotIndex][2] = 4;
                    }
                }
                // When the timer runs out the body shows frame 1 for one tick (the timer stays
                // negative), then takes the stored next frame, swaps next between 0 and 2 and
                // waits 100 more ticks. From 0 the body goes 0, 1, 2 for 101 ticks, 1, 0.
                if (--spriteSlots[slotIndex][6] < 0) {
                    if (spriteSlots[slotIndex][4] == 1) {
                        if (spriteSlots[slotIndex][5] == 0) {
                            spriteSlots[slotIndex][4] = 0;
                            spriteSlots[slotIndex][5] = 2;
                        } else if (spriteSlots[slotIndex][5] == 2) {
                            spriteSlots[slotIndex][4] = 2;
                            spriteSlots[slotIndex][5] = 0;
                        }
                        spriteSlots[slotIndex][6] = 100;
                    } else {
                        spriteSlots[slotIndex][4] = 1;
                    }
                }
            }
            slotIndex++;
        }
    }

    /**
     * Skips empty slots and those outside isOnScreen's margin. Each part is anchored at its bottom
     * centre, and the upper sprite is raised by the lower sprite's height less a few pixels so the
     * two join.
     */
    public final void drawSlots(SpriteSet sprites) {
        slotIndex = 0;
        while (slotIndex < spriteSlots.length) {
            if (spriteSlots[slotIndex][0] != -100 && isOnScreen(spriteSlots[slotIndex][0], spriteSlots[slotIndex][1])) {
                switch (spriteSlots[slotIndex][3]) {
                    case 0: {
                        sprites.drawRaised(GameState.spriteBodyA, spriteSlots[slotIndex][4], 0, spriteSlots[slotIndex][0], spriteSlots[slotIndex][1], sprites.layers[GameState.spriteBodyA].getWidth()>>1, sprites.layers[GameState.spriteBodyA].getHeight(), 0);
                        sprites.drawRaised(GameState.spriteBodyB, spriteSlots[slotIndex][2], 0, spriteSlots[slotIndex][0] - 1, spriteSlots[slotIndex][1], sprites.layers[GameState.spriteBodyB].getWidth()>>1, sprites.layers[GameState.spriteBodyB].getHeight(), sprites.layers[GameState.spriteBodyA].getHeight() - 4);
                        break;
                    }
                    case 3: {
                        sprites.drawRaised(GameState.spriteSmallBody, spriteSlots[slotIndex][4], 0, spriteSlots[slotIndex][0], spriteSlots[slotIndex][1], sprites.layers[GameState.spriteSmallBody].getWidth()>>1, sprites.layers[GameState.spriteSmallBody].getHeight(), 0);
                        // The tail's raise follows the body frame: 6, 5 or 4 px below the body
                        // height for frames 0, 1 and 2.
                        switch (spriteSlots[slotIndex][4]) {
                            case 0: {
                                sprites.drawRaised(GameState.spriteTail, spriteSlots[slotIndex][2], 0, spriteSlots[slotIndex][0] - 0, spriteSlots[slotIndex][1], sprites.layers[GameState.spriteBodyB].getWidth()>>1, sprites.layers[GameState.spriteBodyB].getHeight(), sprites.layers[GameState.spriteSmallBody].getHeight() - 6);
                                break;
                            }
                            case 1: {
                                sprites.drawRaised(GameState.spriteTail, spriteSlots[slotIndex][2], 0, spriteSlots[slotIndex][0] - 1, spriteSlots[slotIndex][1], sprites.layers[GameState.spriteBodyB].getWidth()>>1, sprites.layers[GameState.spriteBodyB].getHeight(), sprites.layers[GameState.spriteSmallBody].getHeight() - 5);
                                break;
                            }
                            case 2: {
                                sprites.drawRaised(GameState.spriteTail, spriteSlots[slotIndex][2], 0, spriteSlots[slotIndex][0] - 1, spriteSlots[slotIndex][1], sprites.layers[GameState.spriteBodyB].getWidth()>>1, sprites.layers[GameState.spriteBodyB].getHeight(), sprites.layers[GameState.spriteSmallBody].getHeight() - 4);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 4: {
                        sprites.drawRaised(GameState.spriteHeroSwirl, spriteSlots[slotIndex][4], 0, spriteSlots[slotIndex][0], spriteSlots[slotIndex][1], sprites.layers[GameState.spriteHeroSwirl].getWidth()>>1, sprites.layers[GameState.spriteHeroSwirl].getHeight(), 0);
                        break;
                    }
                    // Kinds 5, 6 and 7 draw frames 0, 1 and 2 of the flash sprite.
                    case 5: {
                        sprites.drawRaised(GameState.spriteFlash, 0, 0, spriteSlots[slotIndex][0], spriteSlots[slotIndex][1], sprites.layers[GameState.spriteFlash].getWidth()>>1, sprites.layers[GameState.spriteFlash].getHeight(), 0);
                        break;
                    }
                    case 6: {
                        sprites.drawRaised(GameState.spriteFlash, 1, 0, spriteSlots[slotIndex][0], spriteSlots[slotIndex][1], sprites.layers[GameState.spriteFlash].getWidth()>>1, sprites.layers[GameState.spriteFlash].getHeight(), 0);
                        break;
                    }
                    case 7: {
                        sprites.drawRaised(GameState.spriteFlash, 2, 0, spriteSlots[slotIndex][0], spriteSlots[slotIndex][1], sprites.layers[GameState.spriteFlash].getWidth()>>1, sprites.layers[GameState.spriteFlash].getHeight(), 0);
                        break;
                    }
                    // Any other kind draws the same two parts as kind 0.
                    default: {
                        sprites.drawRaised(GameState.spriteBodyA, spriteSlots[slotIndex][4], 0, spriteSlots[slotIndex][0], spriteSlots[slotIndex][1], sprites.layers[GameState.spriteBodyA].getWidth()>>1, sprites.layers[GameState.spriteBodyA].getHeight(), 0);
                        sprites.drawRaised(GameState.spriteBodyB, spriteSlots[slotIndex][2], 0, spriteSlots[slotIndex][0] - 1, spriteSlots[slotIndex][1], sprites.layers[GameState.spriteBodyB].getWidth()>>1, sprites.layers[GameState.spriteBodyB].getHeight(), sprites.layers[GameState.spriteBodyA].getHeight() - 4);
                        break;
                    }
                }
            }
            slotIndex++;
        }
    }

    /**
     * Resets the first shooting spot: base at (928, 288), target 60 px up, pad 64 px below the
     * base. It must run before updateHome, which reads these fields.
     */
    public final void initHomeState() {
        stage = 0;
        homeX = 928;
        homeY = 288;
        homeHeight = 60;
        hoverY = homeY + 64;
        waitCounter = 0;
        timerCounter = 0;
    }

    /**
     * Runs the first shooting spot one tick per call by stage. The player waits on the pad, aims
     * while the aim mark sways, launches on fire, and the ball flies nine steps to a hit or miss,
     * followed by a 31-tick result and a 31-tick cooldown.
     */
    public final void updateHome() {
        // Any stage past waiting clears idleCount, so the idle animation cannot start during the
        // script.
        if (stage != 0) {
            idleCount = 0;
        }
        switch (stage) {
            case 0:
                // Dust marks the spot while flag 0 is unset and the target is within half a screen
                // of the camera.
                if (!GameState.frames.isSet(0) && Math.abs(cameraX - homeX) < 120 && Math.abs(cameraY - (homeY - homeHeight)) < 160) {
                    emitDust(homeX, homeY - homeHeight, 8, 8, 1);
                }
                // timerCounter is left at 31 when a result ends, so the spot waits 31 ticks before
                // it can start again.
                if (timerCounter > 0) {
                    timerCounter--;
                    return;
                }
                // The player must stand within 32 px of the pad on x and 24 px on y with the ball
                // for 21 ticks in a row; stepping off resets the count, but losing the ball on the
                // pad only pauses it.
                if (Math.abs(posX - homeX) < 32 && Math.abs(posY - hoverY) < 24) {
                    if (active && ++waitCounter > 20) {
                        GameState.firePressed = false;
                        stage = 1;
                        return;
                    }
                    break;
                }
                waitCounter = 0;
                return;
            case 1:
                GameState.firePressed = false;
                // scriptPhase 1 stops updateCamera from following and stops applyPhysics from
                // recalling a stuck ball.
                scriptPhase = 1;
                stage = 2;
                startX = homeX;
                startY = homeHeight;
                // The ball waits 12 px right of the pad, at ground level, until launch.
                launchX = homeX + 12;
                launchY = hoverY;
                launchZ = 0;
                // falls through into the aiming phase
            case 2:
                // Each aiming tick pins the player on the pad facing 1 and copies the launch point
                // to the ball, overriding any movement from updatePlayer.
                drawX = launchX;
                drawY = launchY;
                height = launchZ;
                facing = 1;
                targetFacing = 1;
                posX = homeX;
                posY = hoverY + 6;
                moveAccum = 0;
                animFrame = 1;
                cameraX = homeX;
                // The camera rises 3 px a tick until it reaches homeY; until then fire presses are
                // cleared and ignored.
                if (cameraY > homeY) {
                    cameraY -= 3;
                }
                if (swayTimer > 0) {
                    swayTimer--;
                } else {
                    // A new sway target within a random offset of homeX and a random height above
                    // homeHeight, kept for 51 ticks.
                    swayTargetX = homeX - 15 + GameState.random(30);
                    swayTargetY = homeHeight + 32 - GameState.random(28);
                    swayTimer = 50;
                }
                // The aim mark eases toward the sway target: its speed changes by one a tick
                // toward it and is held within -5..5, so it overshoots and swings.
                if (startX < swayTargetX) {
                    if (++swayAccelX > 5) {
                        swayAccelX = 5;
                    }
                } else if (--swayAccelX < -5) {
                    swayAccelX = -5;
                }
                startX += swayAccelX;
                if (startY < swayTargetY) {
                    if (++swayAccelY > 5) {
                        swayAccelY = 5;
                    }
                } else if (--swayAccelY < -5) {
                    swayAccelY = -5;
                }
                startY += swayAccelY;
                if (cameraY <= homeY && GameState.firePressed) {
                    GameState.firePressed = false;
                    stage = 3;
                    // The launch point turns into 8-bit fixed point and the flight is split into
                    // nine equal steps. For y, (homeY - hoverY) is -64, so stepY = -16384 / 9 =
                    // -1820, and nine steps end 4/256 px past homeY, which reads as drawY = homeY.
                    launchX <<= 8;
                    launchY <<= 8;
                    stepX = (startX - drawX << 8) / 9;
                    stepY = (homeY - hoverY << 8) / 9;
                    stepZ = (startY << 8) / 9;
                    arcIndex = 0;
                    return;
                }
                GameState.firePressed = false;
                return;
            case 3:
                posX = homeX;
                posY = hoverY + 6;
                moveAccum = 0;
                // One tick of wind-up frame 2 before the flight.
                animFrame = 2;
                stage = 4;
                return;
            case 4:
                posX = homeX;
                posY = hoverY + 6;
                moveAccum = 0;
                animFrame = 3;
                // After nine steps drawY equals homeY, so the tenth tick judges the shot. drawY is
                // set one past homeY first; a hit needs the ball within 11 px of homeX and its
                // top, drawY - height, within 7 px of the point 15 px above the target.
                if (drawY <= homeY) {
                    drawY = homeY + 1;
                    if (Math.abs(drawX - homeX) < 12 && Math.abs(drawY - height - (homeY - homeHeight - 15)) < 8) {
                        stepsCleared++;
                        if (!GameState.frames.isSet(0)) {
                            GameState.frames.set(0);
                            // The label goes in screen coordinates: world position minus the
                            // camera, plus half of the 240 by 320 screen.
                            GameState.level.spawnLabel(homeX - (cameraX - 120), homeY - homeHeight - 15 - (cameraY - 160), 1, 16);
                        }
                        GameState.showCommentary(97, 0);
                        stage = 5;
                        drawX = homeX;
                        velX = 0;
                        velY = 0;
                        loopIndex = 0;
                        // Five rounds of three particle kinds, 15 in all, burst from the ball's
                        // top.
                        while (loopIndex < 5) {
                            GameState.sprites.particles.spawn(GameState.spriteDebris, drawX - 5 + GameState.random(10), drawY - height, 4 - GameState.random(8) << 15, GameState.random(15) << 15, 10, 2);
                            GameState.sprites.particles.spawn(GameState.spriteSpark, drawX - 5 + GameState.random(10), drawY - height, 4 - GameState.random(8) << 15, GameState.random(15) << 15, 10, 2);
                            GameState.sprites.particles.spawn(GameState.spriteDust, drawX - 5 + GameState.random(10), drawY - height, 4 - GameState.random(8) << 15, GameState.random(15) << 15, 10, 2);
                            loopIndex++;
                        }
                    } else {
                        GameState.playFailSound();
                        stage = 6;
                        // A miss leaves the ball loose with a random sideways speed and 3 px a
                        // tick down the screen, in fixed point, plus ten debris particles.
                        velX = 2 - GameState.random(4) << fixedShift;
                        velY = 3 << fixedShift;
                        loopIndex = 0;
                        while (loopIndex < 10) {
                            GameState.sprites.particles.spawn(GameState.spriteDebris, drawX, drawY - height, 8 - GameState.random(16) << 15, 8 - GameState.random(16) << 15, 10, 2);
                            loopIndex++;
                        }
                    }
                } else {
                    // The ball follows the straight line plus arcHeights; once all nine heights
                    // are used the index stays on the last.
                    launchY += stepY;
                    launchX += stepX;
                    launchZ += stepZ;
                    drawX = launchX >> fixedShift;
                    drawY = launchY >> fixedShift;
                    height = (launchZ >> fixedShift) + arcHeights[arcIndex];
                    if (++arcIndex >= arcHeights.length) {
                        arcIndex--;
                    }
                }
                // The fixed-point ball follows the drawn position so that applyPhysics carries on
                // from it after the result.
                fixedX = drawX << fixedShift;
                fixedY = drawY << fixedShift;
                fixedZ = height << fixedShift;
                return;
            case 5:
            case 6:
                // Both results play the same 31 ticks: the player stands beside the pad without
                // the ball while applyPhysics moves it, and the camera eases back down.
                posX = homeX + 6;
                posY = hoverY;
                moveAccum = 0;
                animFrame = 0;
                stuckCount = 0;
                active = false;
                // A fresh recoilTimer blocks takeBall while the result plays out.
                recoilTimer = 5;
                applyPhysics();
                if (cameraY < posY) {
                    cameraY += 3;
                }
                cameraX = homeX;
                if (++timerCounter > 30) {
                    stage = 0;
                    scriptPhase = 0;
                    // Only a count of exactly 3 is raised, to 4, when the result ends; other
                    // counts are left alone here.
                    if (stepsCleared == 3) {
                        stepsCleared++;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the base shadow, the target sprite raised homeHeight px, three one-pixel vertical
     * lines from 8 px above the target down to the base, and the pad. This emitDust call shares
     * its counters with updateHome's call.
     */
    public final void drawHome(SpriteSet sprites) {
        sprites.drawSprite(GameState.shadowSprite, 0, 0, homeX, homeY - 1, sprites.layers[GameState.shadowSprite].getWidth() >> 1, sprites.layers[GameState.shadowSprite].getHeight() >> 1);
        sprites.drawRaised(GameState.spritePole, 0, 0, homeX, homeY, sprites.layers[GameState.spritePole].getWidth() >> 1, sprites.layers[GameState.spritePole].getHeight(), homeHeight);
        sprites.drawLine(0, homeX - 1, homeY - homeHeight - 8, homeX - 1, homeY - 1, 9407884);
        sprites.drawLine(0, homeX, homeY - homeHeight - 8, homeX, homeY - 1, 10526623);
        sprites.drawLine(0, homeX + 1, homeY - homeHeight - 8, homeX + 1, homeY - 1, 9407884);
        sprites.draw(GameState.spritePad, 0, 0, homeX, hoverY);
        if (!GameState.frames.isSet(0)) {
            emitDust(homeX, hoverY, 16, 4, 1);
        }
    }

    /**
     * Draws the aim mark only while aiming; startY is a height, so it is subtracted from the base
     * y before the screen offset.
     */
    public final void paintHomeLaunch(Graphics graphics) {
        if (stage == 2)
            GameState.paintLandingMark(graphics, startX - GameState.sprites.viewX, homeY - GameState.sprites.viewY - startY, 4);
    }

    /**
     * Resets the second spot with base (352, 104), target height 16 and pad 64 px below, and
     * places GameState.rival with the values shown.
     */
    public final void initSecondState() {
        secondStage = 0;
        secondHomeX = 352;
        secondHomeY = 104;
        secondHeight = 16;
        secondHoverY = secondHomeY + 64;
        secondWaitCounter = 0;
        secondTimer = 0;
        GameState.rival.place(352, -32, 60, 4);
    }

    /**
     * Runs the second shooting spot like updateHome, with these differences: the player must also
     * be idle (state 0) to start, there is no sway, fire launches without waiting for the camera,
     * the hit is judged against GameState.rival, and a miss shows one of three random
     * commentaries.
     */
    public final void updateSecond() {
        if (secondStage != 0) {
            idleCount = 0;
        }
        switch (secondStage) {
            case 0:
                // The dust comes from the rival's screen position and height, not from the base.
                if (!GameState.frames.isSet(5) && Math.abs(cameraX - secondHomeX) < 120 && Math.abs(cameraY - (secondHomeY - secondHeight)) < 160) {
                    emitDust(GameState.rival.screenX, GameState.rival.screenY - GameState.rival.screenDy, 8, 8, 1);
                }
                if (secondTimer > 0) {
                    secondTimer--;
                    return;
                }
                if (Math.abs(posX - secondHomeX) < 32 && Math.abs(posY - secondHoverY) < 24) {
                    if (state == 0 && active && ++secondWaitCounter > 20) {
                        secondStage = 1;
                        return;
                    }
                    break;
                }
                secondWaitCounter = 0;
                return;
            case 1:
                scriptPhase = 2;
                secondStage = 2;
                secondStartX = secondHomeX;
                secondStartY = secondHeight;
                secondLaunchX = secondHomeX + 12;
                secondLaunchY = secondHoverY;
                secondLaunchZ = 0;
                // falls through into the aiming phase
            case 2:
                drawX = secondLaunchX;
                drawY = secondLaunchY;
                height = secondLaunchZ;
                facing = 1;
                targetFacing = 1;
                posX = secondHomeX;
                posY = secondHoverY + 6;
                moveAccum = 0;
                animFrame = 1;
                cameraX = secondHomeX;
                if (cameraY > secondHomeY) {
                    cameraY -= 3;
                }
                // A press launches as soon as it is seen; while aiming, presses are not cleared.
                if (GameState.firePressed) {
                    GameState.firePressed = false;
                    secondStage = 3;
                    secondLaunchX <<= 8;
                    secondLaunchY <<= 8;
                    // Same nine-step split as the first spot, toward secondStartX and the height
                    // secondStartY.
                    secondStepX = (secondStartX - drawX << 8) / 9;
                    secondStepY = (secondHomeY - secondHoverY << 8) / 9;
                    secondStepZ = (secondStartY << 8) / 9;
                    secondArcIndex = 0;
                    return;
                }
                break;
            case 3:
                cameraX = secondHomeX;
                posX = secondHomeX;
                posY = secondHoverY + 6;
                moveAccum = 0;
                animFrame = 2;
                secondStage = 4;
                return;
            case 4:
                cameraX = secondHomeX;
                posX = secondHomeX;
                posY = secondHoverY + 6;
                moveAccum = 0;
                animFrame = 3;
                // The test is strict here, so the ninth step, landing on drawY = secondHomeY, does
                // not resolve. A tenth step moves launchY from secondHomeY * 256 + 4 to
                // secondHomeY * 256 - 1816, drawY becomes secondHomeY - 8, and the eleventh tick
                // judges the shot.
                if (drawY < secondHomeY) {
                    drawY = secondHomeY + 1;
                    // A hit needs the ball within 21 px of the rival's x and its height within 21
                    // px of the rival's height.
                    if (Math.abs(drawX - GameState.rival.screenX) < 22 && Math.abs(height - GameState.rival.screenDy) < 22) {
                        targetsHit++;
                        if (!GameState.frames.isSet(5)) {
                            GameState.frames.set(5);
                            GameState.level.spawnLabel(secondHomeX - (cameraX - 120), secondHomeY - secondHeight - 15 - (cameraY - 160), 1, 16);
                        }
                        GameState.showCommentary(98, 0);
                        secondStage = 5;
                        drawX = secondHomeX;
                        velX = 0;
                        velY = 0;
                        loopIndex = 0;
                        while (loopIndex < 5) {
                            GameState.sprites.particles.spawn(GameState.spriteDebris, drawX - 5 + GameState.random(10), drawY - height, 4 - GameState.random(8) << 15, GameState.random(15) << 15, 10, 2);
                            GameState.sprites.particles.spawn(GameState.spriteSpark, drawX - 5 + GameState.random(10), drawY - height, 4 - GameState.random(8) << 15, GameState.random(15) << 15, 10, 2);
                            GameState.sprites.particles.spawn(GameState.spriteDust, drawX - 5 + GameState.random(10), drawY - height, 4 - GameState.random(8) << 15, GameState.random(15) << 15, 10, 2);
                            loopIndex++;
                        }
                    } else {
                        int roll;
                        // A GameState.random(100) roll below 20 picks one line, below 60 a second,
                        // any other a third.
                        if ((roll = GameState.random(100)) < 20) {
                            GameState.showCommentary(68, 3);
                        } else if (roll < 60) {
                            GameState.showCommentary(239, 3);
                        } else {
                            GameState.showCommentary(240, 3);
                        }
                        secondStage = 6;
                        // A miss gets twice the sideways spread of the first spot's miss.
                        velX = 4 - GameState.random(8) << fixedShift;
                        velY = 3 << fixedShift;
                        loopIndex = 0;
                        while (loopIndex < 10) {
                            GameState.sprites.particles.spawn(GameState.spriteDebris, drawX, drawY - height, 8 - GameState.random(16) << 15, 8 - GameState.random(16) << 15, 10, 2);
                            loopIndex++;
                        }
                    }
                    // The fixed-point ball is synced only when the shot is judged, ready for
                    // applyPhysics in the result stages.
                    fixedX = drawX << fixedShift;
                    fixedY = drawY << fixedShift;
                    fixedZ = height << fixedShift;
                    return;
                }
                secondLaunchX += secondStepX;
                secondLaunchY += secondStepY;
                secondLaunchZ += secondStepZ;
                drawX = secondLaunchX >> 8;
                drawY = secondLaunchY >> 8;
                height = (secondLaunchZ >> 8) + secondArcHeights[secondArcIndex];
                if (++secondArcIndex >= secondArcHeights.length) {
                    secondArcIndex--;
                    return;
                }
                break;
            case 5:
            case 6:
                // Same 31-tick result as the first spot, with the camera held on the second base.
                cameraX = secondHomeX;
                posX = secondHomeX + 6;
                posY = secondHoverY;
                moveAccum = 0;
                animFrame = 0;
                stuckCount = 0;
                active = false;
                recoilTimer = 5;
                applyPhysics();
                if (cameraY < posY) {
                    cameraY += 3;
                }
                cameraX = secondHomeX;
                if (++secondTimer > 30) {
                    secondStage = 0;
                    scriptPhase = 0;
                    if (targetsHit == 3) {
                        targetsHit++;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the pad and, while flag 5 is unset, its dust; any exception while drawing is caught
     * and printed, so the frame still finishes.
     */
    public final void drawSecondHome(SpriteSet sprites) {
        try {
            sprites.draw(GameState.spritePad, 0, 0, secondHomeX, secondHoverY);
            if (!GameState.frames.isSet(5))
                emitDust(secondHomeX, secondHoverY, 16, 4, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the second spot's aim mark while aiming, in screen coordinates.
     */
    public final void paintSecondHome(Graphics graphics) {
        switch (secondStage) {
            case 2: {
                GameState.paintLandingMark(graphics, secondStartX - GameState.sprites.viewX, secondHomeY - GameState.sprites.viewY - secondStartY, 4);
                return;
            }
        }
    }

    /**
     * Twice the level's medal count.
     */
    public final int bonusValue() {
        return GameState.level.medalCount << 1;
    }

    /**
     * Spawns on every fifth call, as frameTimer counts to 5 and resets. Each spawn is a rising
     * ring near (x, y - 5) spread over spread px; frameIndex cycles 4, 3, 2, 1, 0, so two of every
     * five spawns also add a shadow up to rangeY px higher. All callers on this instance share one
     * cadence.
     */
    public final void emitDust(int x, int y, int spread, int rangeY, int flag) {
        if (++frameTimer > 4) {
            frameTimer = 0;
            if (--frameIndex < 0)
                frameIndex = 4;
            GameState.sprites.particles.spawn(GameState.spriteRing, x - (spread >> 1) + GameState.random(spread), y - 5, (2 - GameState.random(4)) << 14, -((GameState.random(15) + 20) << 14), 10, flag);
            if (frameIndex > 2)
                GameState.sprites.particles.spawn(GameState.spriteShadow, x - (spread >> 1) + GameState.random(spread), y - GameState.random(rangeY) - 5, 0, 0, 10, flag);
        }
    }

    /**
     * Gives the ball back, placed 3 px plus the current run speed ahead, with x doubled; facing 2
     * at rest puts it 6 px right of posX. Kind 1 drops it from 48 px at -1280, 5 px a tick down.
     * Only state is set to 0, and updatePlayer reloads state from nextState at its start.
     */
    public final void takeBall(int kind) {
        if (recoilTimer > 0) return;
        active = true;
        fixedX = posX + ((3 + (moveAccum >> fracBits)) * directionTable[facing][0] << 1) << fixedShift;
        fixedY = posY + (3 + (moveAccum >> fracBits)) * directionTable[facing][1] << fixedShift;
        drawX = fixedX >> fixedShift;
        lastDrawX = drawX;
        drawY = fixedY >> fixedShift;
        lastDrawY = drawY;
        switch (kind) {
            case 1: {
                fixedZ = 48 << fixedShift;
                liftVel = -1280;
                break;
            }
        }
        state = 0;
        animFrame = 0;
    }

    /**
     * Releases the ball with speed amount times the facing's unit step per axis, and recoilTimer 5
     * stops an immediate regrab. With 1750 facing right, the ball first moves 3500/256, about 13.7
     * px, a tick on x.
     */
    private void kickBall(int amount, int lift) {
        recoilTimer = 5;
        active = false;
        liftVel = lift;
        velX = directionTable[facing][0] * amount;
        velY = directionTable[facing][1] * amount;
    }

    /**
     * Runs one player tick: takes the queued state, reads the keys, runs that state's step, then
     * applies bounds, water bubbles, the rival push and ball handling.
     */
    public final void updatePlayer() {
        state = nextState;
        // oldX and oldY mark the start of the tick for collide and the bound checks.
        oldX = posX;
        oldY = posY;
        horizontalHeld = false;
        verticalHeld = false;
        if (GameState.hurry)
            idleTicks++;
        // Fire pressed while idle with the ball starts a charge, and releasing it kicks. Direction
        // keys are read only while fire is up, with priority up, right, down, left.
        if (state == 0 && scriptPhase == 0 && !charging && GameState.firePressed && active) {
            charging = true;
        } else if (charging && !GameState.firePressed && active) {
            charging = false;
            active = false;
            celebrating = true;
            kickBall(1750, 750);
            extendTrailTimer(16);
            GameState.playBounceSound(1);
        } else if (!GameState.firePressed)
            if (GameState.upPressed) {
                verticalHeld = true;
                targetFacing = 0;
            } else if (GameState.rightPressed) {
                horizontalHeld = true;
                targetFacing = 2;
            } else if (GameState.downPressed) {
                verticalHeld = true;
                targetFacing = 4;
            } else if (GameState.leftPressed) {
                horizontalHeld = true;
                targetFacing = 6;
            } else {
                horizontalHeld = false;
                verticalHeld = false;
            }
        // Cooldowns count down once per tick, before any state reads them.
        for (int i=0;i<8;i++) if(cooldowns[i]>0)cooldowns[i]--;
        switch (state) {
            case 0: {
                animFrame = 0;
                moveAccum = 0;
                recoilAmount = 0;
                // A direction leaves idle only once its cooldown has run out, so after a wall stop
                // that way is refused for 10 ticks.
                if (horizontalHeld || verticalHeld) {
                    if (cooldowns[targetFacing] == 0)
                        nextState = 1;
                } else if (active && !charging && ++idleCount > 90)
                    nextState = 2;
                break;
            }
            case 1: {
                animFrame = 4;
                delayMs = 25;
                // Turning is paced by the clock, one step each 25 ms. Rotation takes the short
                // way: a target above 4 with facing below 3 steps down through 0 to 7, and the
                // mirror case steps up. Example: facing 1 to target 6 goes 1, 0, 7, 6.
                if (System.currentTimeMillis() - lastTick >= delayMs) {
                    lastTick = System.currentTimeMillis();
                    if (targetFacing == facing) {
                        // Once the facing matches, running starts if a key is still held and its
                        // cooldown is clear, else the player drops back to idle; a carried ball is
                        // placed 12 px ahead with a push of 10.
                        if (cooldowns[facing] <= 0 && (horizontalHeld || verticalHeld)) {
                            nextState = 3;
                            stepCounter = 0;
                            animIndex = 0;
                            animFrame = walkFrames[animIndex];
                            if (active) {
                                drawX = posX;
                                fixedX = posX << fixedShift;
                                drawY = posY;
                                fixedY = posY << fixedShift;
                                setFixedFromFacing(12);
                                recoilAmount = 10;
                            }
                        } else
                            nextState = 0;
                    } else {
                        if (targetFacing > 4 && facing < 3) { Math.abs(targetFacing - (facing+8)); if(--facing<0)facing=7; }
                        else if (targetFacing < 3 && facing > 4) { Math.abs(facing-(targetFacing+8)); if(++facing>7)facing=0; }
                        else if (targetFacing < facing) { Math.abs(targetFacing - facing); if(--facing<0)facing=7; }
                        else if (targetFacing > facing) { Math.abs(targetFacing - facing); if(++facing>7)facing=0; }
                        moveAccum = 0;
                        recoilAmount = 0;
                        if (active)
                            setFixedFromFacing(4);
                    }
                }
                break;
            }
            case 2: {
                // Advances the idle animation; any direction with a clear cooldown leaves it.
                GameState.mascot.advanceFrame(50);
                if ((horizontalHeld || verticalHeld) && cooldowns[targetFacing] == 0) {
                    idleCount = 0;
                    nextState = 1;
                }
                break;
            }
            case 3: {
                stepCounter++;
                // Speed grows a pixel a tick: moveAccum 256 moves 1 px, and from the eleventh tick
                // it stays at 2816, 11 px a tick.
                moveAccum += stepUnit;
                if (moveAccum > maxMove)
                    moveAccum = maxMove;
                moveStep(moveAccum >> fracBits);
                animFrame = walkFrames[animIndex];
                if (++animIndex >= walkFrames.length)
                    animIndex = 0;
                if ((horizontalHeld || verticalHeld) && targetFacing == facing) {
                    // Dribble touches need the ball within 10 px and more than eight run ticks. Of
                    // GameState.random(1000), facing 0 or 4 above 850 starts state 7 and facing 2
                    // or 6 above 900 starts state 8; any other roll taps the ball 16 px ahead with
                    // a lift of 1 to 4 px a tick, except that facing 2 or 6 with rolls 601 to 900
                    // leaves it alone.
                    if (active && stepCounter > 8 && Math.abs(posX - drawX) < 10 && Math.abs(posY - drawY) < 10) {
                        int roll = GameState.random(1000);
                        if ((facing == 0 || facing == 4) && roll > 850) {
                            nextState = 7;
                            dropFrame = 0;
                            lastTick = System.currentTimeMillis();
                            extendTrailTimer(16);
                        } else if ((facing == 2 || facing == 6) && roll > 900) {
                            nextState = 8;
                            bodyFrame = 0;
                            lastTick = System.currentTimeMillis();
                            extendTrailTimer(16);
                        } else if ((facing != 2 && facing != 6) || roll <= 600) {
                            recoilAmount = 12;
                            liftVel = ((1 + GameState.random(4)) << fixedShift);
                            setFixedFromFacing(16);
                        }
                    }
                } else if (active) {
                    // A key released or changed with the ball: the else below pairs with the
                    // moveAccum test, so while the ball is more than 10 px away nothing changes
                    // and the player keeps running.
                    recoilAmount >>= 1;
                    if (Math.abs(posX - drawX) < 10 && Math.abs(posY - drawY) < 10)
                        if (moveAccum == maxMove) {
                            if (!horizontalHeld && !verticalHeld) {
                                if (facing == 2 || facing == 6) {
                                    nextState = 10;
                                    lastTimestamp = System.currentTimeMillis();
                                } else
                                    nextState = 4;
                            } else if (Math.abs(targetFacing - facing) == 1 || Math.abs(targetFacing - 8 - facing) == 1) {
                                facing = targetFacing;
                                setFixedFromFacing(4);
                            } else if (facing == 2 && targetFacing == 6) {
                                facingLeft = true;
                                nextState = 5;
                                extendTrailTimer(16);
                                animFrame = 0;
                                lastTick = System.currentTimeMillis();
                                GameState.playBounceSound(1);
                            } else if (facing == 6 && targetFacing == 2) {
                                facingLeft = false;
                                nextState = 5;
                                extendTrailTimer(16);
                                animFrame = 0;
                                lastTick = System.currentTimeMillis();
                                GameState.playBounceSound(1);
                            } else {
                                nextState = 1;
                                animFrame = 0;
                            }
                        } else {
                            // Below full speed the player stops at once with the ball placed 12 px
                            // ahead.
                            nextState = 0;
                            moveAccum = 0;
                            animFrame = 0;
                            if (active) {
                                recoilAmount = 0;
                                setFixedFromFacing(12);
                            }
                        }
                } else if (moveAccum == maxMove) {
                    // Without the ball, full speed allows a one-step turn or falls back to state
                    // 1, and a lower speed stops.
                    if (Math.abs(targetFacing - facing) == 1 || Math.abs(targetFacing - 8 - facing) == 1)
                        facing = targetFacing;
                    else {
                        nextState = 1;
                        animFrame = 0;
                    }
                } else {
                    nextState = 0;
                    moveAccum = 0;
                    animFrame = 0;
                }
                // collide runs after every running step and may replace nextState with 0 or 6.
                collide();
                if (active) {
                }
                break;
            }
            case 4: {
                // Halves the speed each tick for three ticks, then adds a 4 px step and goes idle.
                // From full speed the steps are 5, 2 and 1 px, then 4, 12 px in all.
                moveAccum >>= 1;
                recoilAmount = 0;
                moveStep(moveAccum >> fracBits);
                setFixedFromFacing(12);
                animFrame = walkFrames[animIndex];
                if (++animIndex >= walkFrames.length)
                    animIndex = 0;
                if (++flinchStep >= flinchFrames.length) {
                    flinchStep = 0;
                    moveStep(4);
                    setFixedFromFacing(12);
                    nextState = 0;
                    animFrame = 0;
                }
                collide();
                break;
            }
            case 5: {
                // The player stays put while the ball is carried round them on a fixed path by
                // animFrame, 75 ms a frame or 100 ms for frames 2 to 4. Frames 5 and 6 move the
                // player 4 and 8 px the new way, and after frame 6 it runs on with the ball 36 px
                // ahead.
                setFixedFromFacing(0);
                switch (animFrame) {
                    case 0: {
                        if (facingLeft)
                            drawX = posX + 17;
                        else
                            drawX = posX - 17;
                        drawY = posY;
                        height = 12;
                        break;
                    }
                    case 1: {
                        if (facingLeft)
                            drawX = posX + 8;
                        else
                            drawX = posX - 8;
                        drawY = posY;
                        height = 50;
                        break;
                    }
                    case 2: {
                        if (facingLeft)
                            drawX = posX;
                        else
                            drawX = posX;
                        drawY = posY;
                        height = 70;
                        break;
                    }
                    case 3: {
                        if (facingLeft)
                            drawX = posX - 6;
                        else
                            drawX = posX + 6;
                        drawY = posY;
                        height = 72;
                        break;
                    }
                    case 4: {
                        if (facingLeft)
                            drawX = posX - 17;
                        else
                            drawX = posX + 17;
                        drawY = posY;
                        height = 50;
                        break;
                    }
                    case 5: {
                        if (facingLeft) {
                            posX -= 4;
                            drawX = posX - 24;
                        } else {
                            posX += 4;
                            drawX = posX + 24;
                        }
                        drawY = posY;
                        height = 12;
                        break;
                    }
                    case 6: {
                        if (facingLeft) {
                            posX -= 8;
                            drawX = posX - 30;
                        } else {
                            posX += 8;
                            drawX = posX + 30;
                        }
                        drawY = posY;
                        height = 0;
                        break;
                    }
                }
                if (animFrame >= 2 && animFrame <= 4)
                    delayMs = 100;
                else
                    delayMs = 75;
                // Facing is forced every tick so the turn cannot be redirected mid-way.
                if (facingLeft)
                    facing = 6;
                else
                    facing = 2;
                if (System.currentTimeMillis() - lastTick >= delayMs) {
                    lastTick = System.currentTimeMillis();
                    if (++animFrame > 6) {
                        nextState = 3;
                        animFrame = 10;
                        if (facingLeft) {
                            targetFacing = 6;
                            facing = 6;
                        } else {
                            targetFacing = 2;
                            facing = 2;
                        }
                        setFixedFromFacing(36);
                    }
                }
                collide();
                break;
            }
            case 6: {
                // Plays frames 2 to 13 by the clock: 60 ms each below 10, 80 at 10, 90 at 11, else
                // 70. From frame 7 each step moves the player 3 px down the screen, 21 px in all,
                // while hopOffset raises the sprite by up to 24 px.
                if (cannonFrame < 10)
                    waveDelay = 60;
                else if (cannonFrame == 10)
                    waveDelay = 80;
                else if (cannonFrame == 11)
                    waveDelay = 90;
                else
                    waveDelay = 70;
                if (System.currentTimeMillis() - lastTick >= waveDelay) {
                    lastTick = System.currentTimeMillis();
                    if (cannonFrame > 6)
                        posY += 3;
                    setFixedFromFacing(0);
                    if (cannonFrame == 4)
                        hopOffset = 5;
                    else if (cannonFrame == 5)
                        hopOffset = 8;
                    else if (cannonFrame == 6)
                        hopOffset = 16;
                    else if (cannonFrame == 7)
                        hopOffset = 24;
                    else if (cannonFrame == 8)
                        hopOffset = 18;
                    else if (cannonFrame == 9)
                        hopOffset = 12;
                    else if (cannonFrame == 10)
                        hopOffset = 7;
                    else
                        hopOffset = 0;
                    if (++cannonFrame > 13) {
                        nextState = 0;
                        animFrame = 0;
                        // Clearing upPressed stops a still-held up key from starting the sequence again
                        // at once. The player ends facing down.
                        GameState.upPressed = false;
                        cannonFrame = 2;
                        hopOffset = 0;
                        targetFacing = 4;
                        facing = 4;
                        setFixedFromFacing(12);
                    }
                }
                break;
            }
            case 7: {
                // Eight frames by the clock, 50 ms each, each moving the player at its current
                // speed with the ball 1 px ahead; afterwards it runs on with the ball 24 px ahead.
                animFrame = dropFrame;
                delayMs = 50;
                if (System.currentTimeMillis() - lastTick >= delayMs) {
                    moveStep(moveAccum >> fracBits);
                    setFixedFromFacing(1);
                    lastTick = System.currentTimeMillis();
                    if (++dropFrame > 7) {
                        nextState = 3;
                        animFrame = 10;
                        setFixedFromFacing(24);
                    }
                }
                collide();
                break;
            }
            case 8: {
                // Same as state 7 but at 60 ms a frame with bodyFrame.
                animFrame = bodyFrame;
                delayMs = 60;
                if (System.currentTimeMillis() - lastTick >= delayMs) {
                    moveStep(moveAccum >> fracBits);
                    setFixedFromFacing(1);
                    lastTick = System.currentTimeMillis();
                    if (++bodyFrame > 7) {
                        nextState = 3;
                        animFrame = 10;
                        setFixedFromFacing(24);
                    }
                }
                collide();
                break;
            }
            case 9: {
                active = true;
                // Walks the ball through bounceTable one entry a tick, at half speed for entries
                // 0, 1, 10 and 11, a quarter for 2 and 3 and full speed otherwise; x offsets
                // mirror for facing 6. After 12 entries it runs on with a push of 12 and a lift of
                // 2 px a tick.
                if (bounceIndex < 2 || bounceIndex > 9)
                    moveStep(moveAccum >> 1 >> fracBits);
                else if (bounceIndex < 4)
                    moveStep(moveAccum >> 2 >> fracBits);
                else
                    moveStep(moveAccum >> fracBits);
                animFrame = walkFrames[animIndex];
                if (++animIndex >= walkFrames.length)
                    animIndex = 0;
                setFixedFromFacing(0);
                if (facing == 6)
                    drawX = posX - (bounceTable[bounceIndex][0] - 4);
                else
                    drawX = posX + (bounceTable[bounceIndex][0] - 4);
                drawY = posY;
                height = Math.abs(bounceTable[bounceIndex][1]);
                if (++bounceIndex >= bounceTable.length) {
                    nextState = 3;
                    recoilAmount = 12;
                    liftVel = 2 << fixedShift;
                    setFixedFromFacing(12);
                    stepCounter = 0;
                }
                collide();
                break;
            }
            case 10: {
                // Slows like state 4 but ends on a 75 ms clock: after all ten deathFrames, or at
                // once when any direction key is held.
                moveAccum >>= 1;
                recoilAmount = 0;
                moveStep(moveAccum >> fracBits);
                setFixedFromFacing(12);
                animFrame = walkFrames[animIndex];
                if (++animIndex >= walkFrames.length)
                    animIndex = 0;
                if (System.currentTimeMillis() - lastTimestamp > 75L) {
                    lastTimestamp = System.currentTimeMillis();
                    if (++deathStep >= deathFrames.length || verticalHeld || horizontalHeld) {
                        deathStep = 0;
                        moveStep(4);
                        setFixedFromFacing(12);
                        nextState = 0;
                        animFrame = 0;
                    }
                }
                collide();
                break;
            }
            case 11: {
                delayMs = 0;
                // This state advances only on GameState.strikeReady ticks. Player.strikeReady also
                // trims the step by one eighth.
                if (GameState.strikeReady) {
                    lastTick = System.currentTimeMillis();
                    if (strikeReady)
                        moveStep(moveAccum - (moveAccum >> 3) >> fracBits);
                    else
                        moveStep(moveAccum >> fracBits);
                    // Pose frames 0, 9, 10 and 11 are remapped to 3, 0, 1 and 2 and set
                    // strikeReady; frame 9 also starts the jump path if it is not already playing.
                    animFrame = poseFrames[animIndex];
                    if (++animIndex >= poseFrames.length)
                        animIndex = 0;
                    strikeReady = false;
                    switch (animFrame) {
                        case 0: {
                            animFrame = 3;
                            strikeReady = true;
                            break;
                        }
                        case 9: {
                            animFrame = 0;
                            strikeReady = true;
                            if (!wavePlaying) {
                                wavePlaying = true;
                                jumpStep = 0;
                            }
                            break;
                        }
                        case 10: {
                            animFrame = 1;
                            strikeReady = true;
                            break;
                        }
                        case 11: {
                            animFrame = 2;
                            strikeReady = true;
                            break;
                        }
                    }
                    // Letting go or changing direction at a low point (entry 14 or 26) skips to
                    // entry 38, the same low point, so the path ends with its last three landing
                    // entries.
                    if ((facing != targetFacing || !horizontalHeld && !verticalHeld) && (jumpStep == 14 || jumpStep == 26)) {
                        jumpStep = 38;
                        animIndex = 2;
                    }
                    if (wavePlaying) {
                        // While the path plays, the ball is placed by it ahead of the player for
                        // facing 2 or 6; other facings keep the previous drawX. After all 41
                        // entries the player runs on with the ball 24 px ahead.
                        setFixedFromFacing(0);
                        if (facing == 6)
                            drawX = posX + jumpPath[jumpStep][0];
                        else if (facing == 2)
                            drawX = posX - jumpPath[jumpStep][0];
                        drawY = posY;
                        height = jumpPath[jumpStep][1];
                        if (++jumpStep >= jumpPath.length) {
                            nextState = 3;
                            strikeReady = false;
                            wavePlaying = false;
                            recoilAmount = 12;
                            liftVel = 2 << fixedShift;
                            setFixedFromFacing(24);
                            stepCounter = 0;
                        }
                    }
                }
                collide();
            }
        }
        // A carried ball more than 80 px from the running player on either axis is dropped.
        if (active && state == 3)
            if (Math.abs(posX - drawX) > 80 || Math.abs(posY - drawY) > 80)
                active = false;
        // Leaving x 24..2024 undoes the x move and pulls the ball 8 px ahead; leaving y 0..4072
        // undoes the y move and drops the ball.
        if (posX < 24 || posX > 2024) {
            posX = oldX;
            setFixedFromFacing(8);
        }
        if (posY < 0 || posY > 4072) {
            posY = oldY;
            active = false;
        }
        // Within 48 px of the water line, GameState.waterLevel shifted down by waterShift, two
        // bubble particles rise every tick.
        if (Math.abs(posY - (GameState.waterLevel >> GameState.waterShift)) < 48) {
            GameState.sprites.particles.spawn(GameState.spriteBubble, posX + (8 - GameState.random(16)), (posY - 8) + (8 - GameState.random(16)), GameState.random(5) << 15, -GameState.random(5) << 15, 10, 2);
            GameState.sprites.particles.spawn(GameState.spriteBubbleB, posX + (8 - GameState.random(16)), (posY - 8) + (8 - GameState.random(16)), GameState.random(5) << 15, -GameState.random(5) << 15, 10, 2);
        }
        // Overlapping the rival's box (28 px on x, 32 px on y) pushes the player 12 px in the
        // direction of its swing sign.
        if (Math.abs(posX - GameState.rival.screenX) < 28 && Math.abs(posY - GameState.rival.screenY) < 32)
            if (GameState.rival.screenSwing > 0)
                posX += 12;
            else
                posX -= 12;
        // Footstep dust on run frames 5 and 11 while moving.
        if (moveAccum != 0 && (animFrame == 5 || animFrame == 11))
            GameState.spawnDust(posX, posY, 3);
        // With the ball, the push decays only while the ball is 3 px high or less, and
        // applyPhysics runs except in states 5, 9 and 11, which place the ball themselves.
        if (active) {
            if (moveAccum > 0 && ++walkFrame > 3)
                walkFrame = 0;
            if (recoilAmount > 0) {
                if (height <= 3) {
                    // Decay takes an eighth off while the push is 8 or more and halves it below
                    // that. From 12: 11, 10, 9, 8, 7, then 3, 1, 0.
                    if (recoilAmount >> 3 == 0)
                        recoilAmount >>= 1;
                    else {
                        recoilAmount -= recoilAmount >> 3;
                    }
                    if (recoilAmount < 0)
                        recoilAmount = 0;
                }
                pushBall(recoilAmount);
            }
            if (state != 9 && state != 5 && state != 11)
                applyPhysics();
            return;
        }
        // Without the ball, applyPhysics runs in every state but 6.
        if (state != 6)
            applyPhysics();
    }

    /**
     * Checks the move from oldX, oldY, and then a look-ahead as far again as twice the move beyond
     * the new position; a 10 px step right also tests 20 px further. A blocked move is undone,
     * stops the player and puts a 10-tick cooldown on that facing. A blocked look-ahead also stops
     * the player, except facing up without GameState.hasKey, which starts state 6.
     */
    private void collide() {
        startDeltaX = posX - oldX;
        startDeltaY = posY - oldY;
        startDeltaX <<= 1;
        startDeltaY <<= 1;
        if (GameState.isBlocked(oldX, oldY, posX, posY)) {
            moveAccum = 0;
            animFrame = 0;
            posX = oldX;
            posY = oldY;
            setFixedFromFacing(5);
            recoilAmount = 0;
            strikeReady = false;
            nextState = 0;
            moveAccum = 0;
            animFrame = 0;
            cooldowns[facing] = 10;
            return;
        }
        if (GameState.isBlocked(oldX, oldY, posX + startDeltaX, posY + startDeltaY)) {
            if (facing != 0 || GameState.hasKey) {
                moveAccum = 0;
                animFrame = 0;
                posX = oldX;
                posY = oldY;
                strikeReady = false;
                nextState = 0;
                moveAccum = 0;
                animFrame = 0;
                cooldowns[facing] = 10;
            } else {
                nextState = 6;
                cannonFrame = 2;
            }
            setFixedFromFacing(9);
            recoilAmount = 0;
        }
    }

    /**
     * Moves the player step px along the facing; diagonals take the full step on x but half on y,
     * so an 11 px diagonal step moves 11 and 5. The result is always true.
     */
    private boolean moveStep(int step) {
        if (facing == 1 || facing == 3 || facing == 5 || facing == 7) {
            posX += (step << 0) * directionTable[facing][0];
            posY += (step >> 1) * directionTable[facing][1];
        } else {
            posX += (step << 0) * directionTable[facing][0];
            if (facing == 0 || facing == 4)
                posY += (step >> 0) * directionTable[facing][1];
            else
                posY += (step << 0) * directionTable[facing][1];
        }
        return true;
    }

    /**
     * Adds the same offset as moveStep, in fixed point, to the ball.
     */
    private void pushBall(int amount) {
        if (facing == 1 || facing == 3 || facing == 5 || facing == 7) {
            fixedX += ((amount << 0) * directionTable[facing][0]) << fixedShift;
            fixedY += ((amount >> 1) * directionTable[facing][1]) << fixedShift;
        } else {
            fixedX += ((amount << 0) * directionTable[facing][0]) << fixedShift;
            if (facing == 0 || facing == 4)
                fixedY += ((amount >> 0) * directionTable[facing][1]) << fixedShift;
            else
                fixedY += ((amount << 0) * directionTable[facing][1]) << fixedShift;
        }
    }

    /**
     * Places the ball amount px ahead of the player with the same diagonal halving; the sum is
     * shifted as a whole, so fixedX = (posX + offset) << 8. Only fixedX and fixedY change; drawX,
     * drawY and height follow on the next applyPhysics.
     */
    private void setFixedFromFacing(int amount) {
        if (facing == 1 || facing == 3 || facing == 5 || facing == 7) {
            fixedX = posX + ((amount << 0) * directionTable[facing][0]) << fixedShift;
            fixedY = posY + ((amount >> 1) * directionTable[facing][1]) << fixedShift;
        } else {
            fixedX = posX + ((amount << 0) * directionTable[facing][0]) << fixedShift;
            if (facing == 0 || facing == 4)
                fixedY = posY + ((amount >> 0) * directionTable[facing][1]) << fixedShift;
            else
                fixedY = posY + ((amount << 0) * directionTable[facing][1]) << fixedShift;
        }
    }

    /**
     * Moves the ball one tick from its fixed-point state: friction and recall when loose, gravity
     * and bounce always, then wall handling. A carried ball is held back at walls, while a loose
     * one reflects and may be caught.
     */
    public final void applyPhysics() {
        // stuckCount grows while a loose ball is more than half a screen from the player and
        // resets otherwise.
        if (!active && (Math.abs(drawX - posX) > 120 || Math.abs(drawY - posY) > 160))
            stuckCount++;
        else
            stuckCount = 0;
        if (!active) {
            // GameState.hurry, or 41 stuck ticks outside a script, drops the ball back from 48 px
            // through takeBall(1), which still returns early while recoilTimer is above zero.
            if (GameState.hurry || (stuckCount > 40 && scriptPhase == 0))
                takeBall(1);
            // X speed is doubled here, which matches the doubled x offset in takeBall.
            fixedX += velX << 1;
            fixedY += velY;
            // Friction of 48 a tick applies only near the ground and stops at zero without
            // reversing; a kick of 1750 takes 37 ticks to stop.
            if (height <= 2) {
                if (velX > 0) {
                    velX -= 48;
                    if (velX < 0)
                        velX = 0;
                } else if (velX < 0) {
                    velX += 48;
                    if (velX > 0)
                        velX = 0;
                }
                if (velY > 0) {
                    velY -= 48;
                    if (velY < 0)
                        velY = 0;
                } else if (velY < 0) {
                    velY += 48;
                    if (velY > 0)
                        velY = 0;
                }
            }
        }
        // Gravity takes 320 a tick off lift while above ground; on passing below, height clamps to
        // 0 and lift reverses at half. Lift 750 from 0 gives heights 750, 1180, 1290, 1080, 550,
        // then -300 clamps to 0 and lift -850 becomes 425.
        fixedZ += liftVel;
        if (fixedZ > 0)
            liftVel -= 320;
        else if (fixedZ < 0) {
            // A landing faster than 2 px a tick throws dust sized by that speed.
            if (liftVel < -(2 << fixedShift))
                GameState.spawnDust(fixedX >> fixedShift, fixedY >> fixedShift, Math.abs(liftVel >> fixedShift));
            fixedZ = 0;
            liftVel = -(liftVel >> 1);
        }
        lastDrawX = drawX;
        lastDrawY = drawY;
        drawX = fixedX >> fixedShift;
        drawY = fixedY >> fixedShift;
        height = fixedZ >> fixedShift;
        if (active) {
            // A carried ball that would enter a wall stays at its last position.
            if (GameState.isBlocked(lastDrawX, lastDrawY, drawX, drawY)) {
                drawX = lastDrawX;
                fixedX = drawX << fixedShift;
                drawY = lastDrawY;
                fixedY = drawY << fixedShift;
            }
        } else {
            if ((drawX != lastDrawX || drawY != lastDrawY) && ++walkFrame > 3)
                walkFrame = 0;
            if (recoilTimer > 0)
                recoilTimer--;
            distX = Math.abs(drawX - posX);
            distY = Math.abs(drawY - posY);
            // A loose ball is caught within 17 by 13 px, on the ground, while the player is not
            // turning; takeBall still refuses while recoilTimer is above zero.
            if (distX <= 17 && distY <= 13 && fixedZ == 0 && facing == targetFacing)
                takeBall(0);
            if (GameState.isBlocked(lastDrawX, lastDrawY, drawX, drawY)) {
                // 0: vertical wall, 1: horizontal wall, 2 and 3: the two diagonals
                wallType = 0;
                // The wall's orientation comes from the tile positions GameState recorded for the
                // blocked move: a y change under 8 means a vertical wall, an x change under 8 a
                // horizontal one, otherwise the signs pick a diagonal.
                if (Math.abs(GameState.hitTileY - GameState.prevTileY) < 8)
                    wallType = 0;
                else if (Math.abs(GameState.hitTileX - GameState.prevTileX) < 8)
                    wallType = 1;
                else if (GameState.hitTileX < GameState.prevTileX) {
                    if (GameState.hitTileY < GameState.prevTileY)
                        wallType = 2;
                    else
                        wallType = 3;
                } else if (GameState.hitTileX > GameState.prevTileX) {
                    if (GameState.hitTileY < GameState.prevTileY)
                        wallType = 3;
                    else
                        wallType = 2;
                }
                // A purely vertical move flips y off a horizontal wall and turns along a diagonal:
                // moving down at velY 600 into type 2 leaves velX 600 and velY 0.
                if (lastDrawX == drawX) {
                    switch (wallType) {
                        case 1: {
                            velY = -velY;
                            break;
                        }
                        case 2: {
                            velY = Math.abs(velY);
                            if (lastDrawY < drawY)
                                velX = velY;
                            else
                                velX = -velY;
                            velY = 0;
                            break;
                        }
                        case 3: {
                            velY = Math.abs(velY);
                            if (lastDrawY < drawY)
                                velX = -velY;
                            else
                                velX = velY;
                            velY = 0;
                            break;
                        }
                    }
                } else if (lastDrawY == drawY)
                    switch (wallType) {
                        case 0: {
                            velX = -velX;
                            break;
                        }
                        case 2: {
                            velX = Math.abs(velX);
                            if (lastDrawX < drawX)
                                velY = velX;
                            else
                                velY = -velX;
                            velX = 0;
                            break;
                        }
                        case 3: {
                            velX = Math.abs(velX);
                            if (lastDrawX < drawX)
                                velY = -velX;
                            else
                                velY = velX;
                            velX = 0;
                            break;
                        }
                    }
                else if (lastDrawX < drawX) {
                    if (lastDrawY < drawY)
                        switch (wallType) {
                            case 0: {
                                velX = -velX;
                                break;
                            }
                            case 1: {
                                velY = -velY;
                                break;
                            }
                            case 3: {
                                velX = -velX;
                                velY = -velY;
                                break;
                            }
                        }
                    else if (lastDrawY > drawY)
                        switch (wallType) {
                            case 0: {
                                velX = -velX;
                                break;
                            }
                            case 1: {
                                velY = -velY;
                                break;
                            }
                            case 2: {
                                velX = -velX;
                                velY = -velY;
                                break;
                            }
                        }
                } else if (lastDrawX > drawX)
                    if (lastDrawY < drawY)
                        switch (wallType) {
                            case 0: {
                                velX = -velX;
                                break;
                            }
                            case 1: {
                                velY = -velY;
                                break;
                            }
                            case 2: {
                                velX = -velX;
                                velY = -velY;
                                break;
                            }
                        }
                    else if (lastDrawY > drawY)
                        switch (wallType) {
                            case 0: {
                                velX = -velX;
                                break;
                            }
                            case 1: {
                                velY = -velY;
                                break;
                            }
                            case 3: {
                                velX = -velX;
                                velY = -velY;
                                break;
                            }
                        }
                // After any wall hit the ball goes back to its last position, and the new speed
                // moves it on the next tick.
                drawX = lastDrawX;
                fixedX = drawX << fixedShift;
                drawY = lastDrawY;
                fixedY = drawY << fixedShift;
            }
        }
    }

    /**
     * Draws the player's shadow and the sprite for the current state, then the ball's trail,
     * shadow and sprite, except during the idle animation, state 2.
     */
    public final void render(Graphics graphics, SpriteSet sprites) {
        sprites.drawSprite(GameState.shadowSprite, 0, 0, posX, posY - 1, sprites.layers[GameState.shadowSprite].getWidth()>>1, sprites.layers[GameState.shadowSprite].getHeight()>>1);
        switch (state) {
            case 2: {
                GameState.mascot.paintFrame(graphics, sprites, posX, posY, GameState.mascot.frameIndex);
                break;
            }
            case 3:
            case 4:
            case 9:
            case 11: {
                // Diagonal facings fold to the cardinal before them counter-clockwise, 1 to 0, 3
                // to 2 and so on; this writes facing itself, so the change carries into the next
                // update.
                switch (facing) {
                    case 1: {
                        facing = 0;
                        break;
                    }
                    case 3: {
                        facing = 2;
                        break;
                    }
                    case 5: {
                        facing = 4;
                        break;
                    }
                    case 7: {
                        facing = 6;
                        break;
                    }
                }
                // Mirroring uses flag 2. Right-facing run sprites reuse the left-hand rows of
                // directionTable, mirrored.
                if (strikeReady) {
                    if (facing == 2)
                        sprites.draw(GameState.spriteArm, animFrame, 0, posX, posY, 2);
                    else
                        sprites.draw(GameState.spriteArm, animFrame, 0, posX, posY);
                } else if (facing == 1)
                    sprites.draw(directionTable[7][2], animFrame, 0, posX, posY, 2);
                else if (facing == 2)
                    sprites.draw(directionTable[6][2], animFrame, 0, posX, posY, 2);
                else if (facing == 3)
                    sprites.draw(directionTable[5][2], animFrame, 0, posX, posY, 2);
                else
                    sprites.draw(directionTable[facing][2], animFrame, 0, posX, posY);
                break;
            }
            case 5: {
                // The reversal sprite mirrors when turning from right to left.
                if (facingLeft)
                    sprites.draw(GameState.flickSlot, animFrame, 0, posX, posY, 2);
                else
                    sprites.draw(GameState.flickSlot, animFrame, 0, posX, posY, 0);
                break;
            }
            case 6: {
                // Raised by hopOffset, anchored at the sprite's bottom centre.
                sprites.drawRaised(GameState.wallJumpSlot, cannonFrame, 0, posX, posY, sprites.layers[GameState.wallJumpSlot].getWidth()>>1, sprites.layers[GameState.wallJumpSlot].getHeight(), hopOffset);
                break;
            }
            case 7: {
                if (facing == 0)
                    sprites.draw(GameState.stepOverUpSlot, animFrame, 0, posX, posY);
                else
                    sprites.draw(GameState.stepOverDownSlot, animFrame, 0, posX, posY);
                break;
            }
            case 8: {
                if (facing == 2)
                    sprites.draw(GameState.spriteBody, animFrame, 0, posX, posY, 0);
                else
                    sprites.draw(GameState.spriteBody, animFrame, 0, posX, posY, 2);
                break;
            }
            case 10: {
                // State 10 draws its frames at the ball position rather than the player's.
                if (facing == 6)
                    sprites.draw(GameState.spriteBall, deathFrames[deathStep], 0, drawX, drawY, 2);
                else
                    sprites.draw(GameState.spriteBall, deathFrames[deathStep], 0, drawX, drawY);
                break;
            }
            default: {
                // Charging holds chargeFrame; celebrating advances one frame per render call
                // rather than per update.
                if (charging) {
                    sprites.draw(directionTable[facing][3], chargeFrame, 0, posX, posY);
                    victoryFrame = 0;
                } else if (celebrating) {
                    sprites.draw(directionTable[facing][3], celebrateFrames[victoryFrame], 0, posX, posY);
                    if (++victoryFrame >= celebrateFrames.length) {
                        victoryFrame = 0;
                        celebrating = false;
                    }
                } else
                    sprites.draw(directionTable[facing][3], animFrame, 0, posX, posY);
            }
        }
        // The ball sprite is raised by height and uses walkFrame; its shadow stays on the ground
        // at drawX, drawY.
        if (state != 2) {
            drawTrail(sprites, drawX, drawY, height);
            sprites.drawSprite(GameState.ballShadowSlot, 0, 0, drawX, drawY - 1, sprites.layers[GameState.ballShadowSlot].getWidth()>>1, sprites.layers[GameState.ballShadowSlot].getHeight());
            sprites.drawRaised(GameState.ballSlot, walkFrame, 0, drawX, drawY, sprites.layers[GameState.ballSlot].getWidth()>>1, sprites.layers[GameState.ballSlot].getHeight(), height);
        }
    }

    /**
     * Adds draws to the trail; kicks, dribble moves and the reversal add 16 each, so they stack.
     */
    public final void extendTrailTimer(int amount) {
        trailTimer += amount;
    }

    /**
     * Keeps the last five ball positions in a ring and spawns particles along them; a timer at
     * zero empties the ring by setting each x to -100.
     */
    public final void drawTrail(SpriteSet sprites, int x, int y, int z) {
        if (trailTimer <= 0) {
            trailLoopIndex = 0;
            while (trailLoopIndex < trailBuffer.length) {
                trailBuffer[trailLoopIndex][0] = -100;
                trailLoopIndex++;
            }
            return;
        }
        trailTimer--;
        // The current position is written first, and the walk starts at the entry before it, going
        // back at most min(trailTimer, 5) entries and wrapping below 0.
        trailBuffer[trailWriteIndex][0] = x;
        trailBuffer[trailWriteIndex][1] = y;
        trailBuffer[trailWriteIndex][2] = z;
        trailReadIndex = trailWriteIndex - 1;
        trailLoopIndex = 0;
        if (trailTimer >= trailBuffer.length)
            trailLimit = trailBuffer.length;
        else
            trailLimit = trailTimer;
        trailBudget = 7;
        trailLoopIndex = 0;
        while (trailLoopIndex < trailLimit) {
            if (trailReadIndex < 0)
                trailReadIndex = trailBuffer.length - 1;
            if (trailBuffer[trailReadIndex][0] != -100) {
                // puffTimer and sparkTimer count per visited entry, not per draw: a puff on every
                // 17th visit, dust and a spark on every second.
                if (--puffTimer < 0) {
                    puffTimer = 16;
                    if (state != 2)
                        GameState.sprites.particles.spawn(GameState.spritePuff, trailBuffer[trailReadIndex][0], trailBuffer[trailReadIndex][1] - trailBuffer[trailReadIndex][2], 0, 0, 8, 2);
                }
                if (--sparkTimer < 0) {
                    if (state == 2)
                        sparkTimer = 4;
                    else
                        sparkTimer = 1;
                    GameState.sprites.particles.spawn(GameState.spriteDust, trailBuffer[trailReadIndex][0], (trailBuffer[trailReadIndex][1] - trailBuffer[trailReadIndex][2]) - 3, (4 - GameState.random(8)) << 15, (4 - GameState.random(8)) << 15, 10, 2);
                    GameState.sprites.particles.spawn(GameState.spriteSpark, trailBuffer[trailReadIndex][0], (trailBuffer[trailReadIndex][1] - trailBuffer[trailReadIndex][2]) - 3, (4 - GameState.random(8)) << 15, (4 - GameState.random(8)) << 15, 10, 2);
                }
            }
            trailBudget--;
            trailReadIndex--;
            if (trailBudget < 0)
                break;
            trailLoopIndex++;
        }
        // The write position advances after the walk, so the next call overwrites the oldest
        // entry.
        if (++trailWriteIndex >= trailBuffer.length)
            trailWriteIndex = 0;
    }

    /**
     * Picks a pose for drawPose from the score and Effects.thresholds for the current
     * Settings.gameKind. In hard mode column 3 decides between 0 and 1; otherwise reaching column
     * 0 gives 0, reaching column 2 gives 5, and anything lower gives 1.
     */
    public final int poseForScore(int score) {
        if (Effects.hardMode) {
            if (score >= Effects.thresholds[Settings.gameKind][3])
                return 0;
            return 1;
        }
        if (score >= Effects.thresholds[Settings.gameKind][0])
            return 0;
        if (score >= Effects.thresholds[Settings.gameKind][2])
            return 5;
        return 1;
    }

    /**
     * Plays poseSequences[pose] one step per 150 ms, timed from lastFrameTime. A gap over 5 s
     * restarts at step 0, and pose 5 stops on its last step, the idle pose, instead of looping.
     */
    public final void drawPose(SpriteSet sprites, int x, int y, int pose) {
        elapsedMs = System.currentTimeMillis() - lastFrameTime;
        if (elapsedMs > 5000L) {
            poseStep = 0;
            lastFrameTime = System.currentTimeMillis();
        } else if (elapsedMs > 150L) {
            if (++poseStep >= poseSequences[pose].length)
                if (pose == 5)
                    poseStep--;
                else
                    poseStep = 0;
            lastFrameTime = System.currentTimeMillis();
        }
        poseFrame = poseSequences[pose][poseStep];
        // Bit 0x100 marks a mirrored frame, so 259 draws frame 3 with flag 2; 512 lacks that bit
        // and passes unchanged to the idle test below.
        if ((poseFrame & 0x100) > 0) {
            poseFrame -= 256;
            flipFlag = 2;
        } else
            flipFlag = 0;
        sprites.drawSprite(GameState.shadowSprite, 0, 0, x, y - 1, sprites.layers[GameState.shadowSprite].getWidth()>>1, sprites.layers[GameState.shadowSprite].getHeight()>>1);
        if (poseFrame == 512) {
            // The idle pose is the down-facing idle sprite, frame 0.
            sprites.draw(directionTable[4][3], 0, 0, x, y);
            return;
        }
        switch (pose) {
            case 0: {
                sprites.draw(GameState.winSlot, poseFrame, 0, x, y, flipFlag);
                return;
            }
            case 1: {
                sprites.draw(GameState.loseSlot, poseFrame, 0, x, y, flipFlag);
                return;
            }
            case 2:
            case 3:
            case 4: {
                sprites.draw(GameState.leadInSlot, poseFrame, 0, x, y, flipFlag);
                return;
            }
            case 5: {
                sprites.draw(GameState.wallJumpSlot, poseFrame, 0, x, y, flipFlag);
                return;
            }
            case 6: {
                sprites.draw(RhythmGame.altSpriteBase, poseFrame, 0, x, y, flipFlag);
            }
        }
    }

    /**
     * True within a full screen width (240) on x and height (320) on y of the view centre, half a
     * screen beyond each edge; with viewX 0, x from -119 to 359 counts.
     */
    public final boolean isOnScreen(int x, int y) {
        if (Math.abs(x - (GameState.sprites.viewX + (240 / 2))) < 240 && Math.abs(y - (GameState.sprites.viewY + (320 / 2))) < 320)
            return true;
        return false;
    }
}
