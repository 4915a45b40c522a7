/*
 * Runs one timed round of a ball-launching game. The player turns a barrel and charges power from
 * an on-screen meter. The ball then flies in 16.16 fixed point across an oblique view, bouncing
 * off walls, two hopping bouncers, an optional tilting deflector and four targets that score when
 * hit. start() sets up the round for the difficulty and the static mode (four targets in mode 1, a
 * swinging pendulum in mode 4); after that update() advances a state machine once per tick and
 * render() draws one frame. The two share every field: update() writes ball and hit results, while
 * render() reads them, runs frame timers, moves some states on by itself and hands the power meter
 * reading back to update(). Angles run 0..4095 per turn and screen y is halved for the view, so
 * each transform call must refill its projected buffer before the matching draw call reads it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * All state lives in public fields. mode, cameraX, cameraY, bobOffset, bobPhase and timer are
 * static, so every Tank shares them. Scratch fields such as rotatedX, vertexIndex, loopIndex and
 * scratch are reused by several methods, and each method writes them before reading them.
 */
public final class Tank implements GameObject {
    /**
     * Base points for a scoring hit. start() replaces it by difficulty with 117, 203 or 297. Case
     * 6 of update() adds it, half of it or a quarter of it, and render() adds it once more for
     * each clean hit.
     */
    public int reward = 47;
    /**
     * Launch power ceiling. start() assigns 79 and then clamps it to 50, and state 1 copies it
     * into power before the meter reading scales it.
     */
    public int speed;
    /**
     * Pendulum rope length in px for drawSwing(); the ball hangs a further half sprite width
     * beyond the rope tip.
     */
    public int barrelLength = 100;
    /**
     * Pendulum base angle in 4096-per-turn units. place() fixes it at 3072, three quarters of a
     * turn, and drawSwing() adds swingAngle to it each frame.
     */
    public int barrelAngle;
    /**
     * swingAngle swings around 0 because drawSwing() pushes swingVelocity up by swingAccel while
     * the angle is at or below 0 and down while it is above, clamping the velocity to plus or
     * minus swingLimit.
     */
    public int swingAccel;
    public int swingAngle;
    public int frameIndex;
    public int swingVelocity;
    public int swingLimit;
    /**
     * Pendulum pivot on screen, set by place().
     */
    public int posX;
    public int posY;
    /**
     * Frames left in the countdown before play; render() counts it down in state 15 and start()
     * resets it to 64.
     */
    public int countdown = 64;
    /**
     * Flags for the two hopping bouncers. spawn() sets them from its count, and only active
     * bouncers move, draw and collide.
     */
    public boolean leftActive = false;
    public boolean rightActive = false;
    /**
     * Bouncer heights above ground in 16.16 fixed point, so >> 16 gives px. updateBouncers()
     * subtracts the velocity, so a negative velocity raises the bouncer.
     */
    public int leftHeight = 0;
    public int rightHeight = 0;
    public int leftVelocity = 0;
    public int rightVelocity = 0;
    /**
     * Per-tick change in bouncer velocity, in 16.16. The default 16384 is a quarter px per tick
     * per tick, which pulls a rising bouncer back down.
     */
    public int leftAccel = 16384;
    public int rightAccel = 16384;
    /**
     * Per-tick sideways sway added to leftAngle and rightAngle, in 16.16. Its sign flips at each
     * landing, so the sway reverses with every hop.
     */
    public int leftSpin = 0;
    public int rightSpin = 0;
    /**
     * Accumulated sway in 16.16; >> 16 gives the px shift that drawBouncers() and isHit() apply to
     * the base point.
     */
    public int leftAngle = 0;
    public int rightAngle = 0;
    /**
     * Velocity given to a bouncer at spawn and at each landing: -327680 is -5 px per tick in
     * 16.16. With accel 16384 a hop rises for 20 ticks and peaks about 52 px up (5 + 4.75 + ... +
     * 0.25 = 52.5).
     */
    public int bounceVelocity = -327680;
    /**
     * Offset of each bouncer from the spawn origin in px: the left one sits at (-40, -40) and the
     * right one at (+40, -40).
     */
    public int halfSpan = 40;
    /**
     * Layer index passed to both the sprite draw and the spot draw of each bouncer.
     */
    public int bouncerLayer = 0;
    /**
     * Bouncer base positions in px, set by spawn().
     */
    public int leftX;
    public int leftY;
    public int rightX;
    public int rightY;
    /**
     * Rope tip offset from the pivot in px. drawSwing() computes it, and isNear() and the mode 4
     * hit in render() read it.
     */
    public int tipDx;
    public int tipDy;
    /**
     * Ball centre offset from the pivot in px: the rope length plus half the sprite width, along
     * the same angle.
     */
    public int ballDx;
    public int ballDy;
    /**
     * Last pendulum ball x, shadow y, ball-to-shadow gap and swing speed, as drawSwing() left
     * them.
     */
    public int screenX;
    public int screenY;
    public int screenDy;
    public int screenSwing;
    /**
     * Squared px distance from the rope tip, left by the last isNear() call.
     */
    public int distSq;
    // per target: sprite, x, y, height, shake, moving, destX, destY, altX, altY, step, -, -, radius
    public int[][] targets = new int[4][14];
    /**
     * Loop counter shared by the target loop in update() and by drawTargets().
     */
    public int loopIndex;
    /**
     * Power meter flags. render() shows the meter in state 1, marks its first frame, and clears
     * charging once the ball is in flight in state 5.
     */
    public boolean meterVisible = false;
    public boolean meterCharging = false;
    public boolean meterFirstFrame = false;
    /**
     * Round mode, static, set by start(). 1 places four targets and 4 hangs the pendulum. 2 turns
     * off the time limit, HUD, countdown text, bounce callback, sparks, commentary and the
     * solid-ground stop.
     */
    public static int mode;
    /**
     * Default barrel fill; start() copies it into barrelColor, which is the fill drawBarrel()
     * receives.
     */
    public int color = 16776960;
    public int barrelColor;
    /**
     * Deflector placement: screen position, yaw angle in 4096-per-turn units, and the scale last
     * passed to transformHull(), which checkShot() and deflectBall() divide by.
     */
    public int deflectorX;
    public int deflectorY;
    public int deflectorAngle;
    /**
     * Deflector tilt, passed to transformBoard() as its tilt angle. checkShot() negates it on
     * every deflection, so the board tips the other way and the end that counts in the hit test
     * swaps.
     */
    public int dir = 80;
    public int deflectorScale;
    /**
     * Ball rest point on the board in model units before scaling. deflectBall() reads launchX as
     * the launch speed and then replaces launchX and launchY with the contact point.
     */
    public int launchX = 280;
    public int launchY = 0;
    public int launchZ = 50;
    /**
     * Launch point after transformBoard(), in px relative to the deflector; a deflected ball also
     * restarts here.
     */
    public int launchOffsetX;
    public int launchOffsetY;
    public int launchOffsetZ;
    /**
     * checkShot() scratch: the ball offset from the deflector, and that offset turned into board
     * model units.
     */
    public int localDx;
    public int localDy;
    public int localX;
    public int localY;
    /**
     * When true, render() draws the deflector and state 5 of update() tests the ball against it;
     * start() clears it.
     */
    public boolean deflectorEnabled = false;
    /**
     * Set by deflectBall() and cleared on every aim tick. While it is set, checkShot() ignores the
     * ball, case 6 gives a marked hit only half the reward, and commentary 68 replaces the
     * hit-count lines.
     */
    public boolean deflected = false;
    /**
     * Deflector board model: two 300 by 60 rectangles that meet at x = 0, one to each side, all at
     * z = 0.
     */
    public int[][] boardVertices = { { 0, -30, 0 }, { -300, -30, 0 }, { -300, 30, 0 }, { 0, 30, 0 }, { 0, -30, 0 },
            { 300, -30, 0 }, { 300, 30, 0 }, { 0, 30, 0 } };
    /**
     * Two triangles per half, indexing boardVertices.
     */
    public int[][] boardFaces = { { 0, 1, 2 }, { 0, 2, 3 }, { 4, 5, 6 }, { 4, 6, 7 } };
    /**
     * Deflector hull model: a prism 100 long in y with a triangle at each end. Each triangle has
     * one corner at x = 0, z = 0 and two at x = plus or minus 25, z = 50.
     */
    public int[][] hullVertices = { { 0, 50, 0 }, { -25, 50, 50 }, { 25, 50, 50 }, { 0, -50, 0 }, { -25, -50, 50 },
            { 25, -50, 50 } };
    /**
     * Output buffers of transformHull() and transformBoard(), in px relative to the deflector,
     * holding x, halved y and z.
     */
    public int[][] hullProjected = new int[6][3];
    public int[][] boardProjected = new int[8][3];
    /**
     * One normal per hullFaces entry, in the same order. Only the projected y is read, as the
     * facing test in drawHull().
     */
    public int[][] hullNormals = { { 0, -50, 0 }, { 0, 50, 0 }, { 50, 0, 0 }, { 50, 0, 0 }, { -50, 0, 0 },
            { -50, 0, 0 } };
    public int[][] normalsProjected = new int[6][3];
    /**
     * Faces 0 and 1 close the two ends of the prism; faces 2 to 5 split its two slanted sides into
     * triangles.
     */
    public int[][] hullFaces = { { 0, 1, 2 }, { 3, 4, 5 }, { 0, 1, 3 }, { 3, 4, 1 }, { 0, 2, 5 }, { 3, 5, 0 } };
    /**
     * Fill for each hull face, indexed like hullFaces.
     */
    public int[] hullColors = { 16777215, 16777215, 8421504, 8421504, 12632256, 12632256 };
    public int[] boardColors = { 8404992, 8404992, 8404992, 8404992 };
    /**
     * Shadow drop in px: 50 model units scaled by the last transformHull() size, so 6 at size
     * 8192.
     */
    public int shadowOffset = 50;
    public int faceIndex;
    public int boardFaceIndex;
    /**
     * Barrel model pointing along +x. Vertices 0, 1 and 2 form the long shaft triangle out to x =
     * 65, and 3, 4 and 5 form the head that ends at x = 80.
     */
    public int[][] barrelVertices = { { 0, 0, 0 }, { 65, 5, 0 }, { 65, -5, 0 }, { 57, 12, 0 }, { 57, -12, 0 },
            { 80, 0, 0 } };
    public int[][] barrelProjected = new int[6][3];
    /**
     * Scratch shared by the transform methods and checkShot(); each writes these before reading
     * them.
     */
    public int vertexIndex;
    public int rotatedX;
    public int rotatedY;
    public int rotatedX2;
    public int rotatedZ2;
    /**
     * Scratch for target placement in start().
     */
    public int offsetX;
    public int offsetY;
    public int scratch;
    /**
     * Upper limit for elevation, recomputed by start() from GameState.levelCount.
     */
    public int maxElevation = 20;
    /**
     * Difficulty level. start() sets 0, 6 or 10 by difficulty and caps it at 20. A level of 10 or
     * more makes the lower targets move, higher values speed up manual turning, and the end of the
     * round adds score / 1000 to it.
     */
    public int level;
    /**
     * While true, the aim turns by itself toward angleTo, the heading chooseTarget() worked out,
     * and the turn keys and the fire press are ignored.
     */
    public boolean turningToTarget = false;
    public int angleTo = 0;
    /**
     * Index of the target the marker points at; only hits on it score in case 6.
     */
    public int markedTarget;
    public int score = 0;
    /**
     * Counted down on each finished shot; start() sets it to 10000.
     */
    public int shotsLeft = 5;
    /**
     * Shots fired since the marked target was last hit. Above 2, the next aim tick picks a new
     * target; below 2, a hit earns the quick-hit bonuses.
     */
    public int attempts = 0;
    /**
     * Shot power. State 1 sets it from speed and the meter and then turns it into the upward
     * launch speed in px per tick; each landing keeps three quarters of it.
     */
    public int power = 0;
    /**
     * Ball ground position in 16.16 fixed point; ballScreenX and ballScreenY hold the same values
     * in whole px.
     */
    public int ballX;
    public int ballY;
    /**
     * Ball ground velocity in 16.16 per tick; y is half scale for the oblique view.
     */
    public int ballVx;
    public int ballVy;
    /**
     * Ball height above ground in px, and the tick count since launch or last landing, which
     * drives the arc.
     */
    public int ballHeight;
    public int flightTick;
    /**
     * Launch elevation, kept between 10 and maxElevation; << 4 turns it into a 4096-per-turn
     * angle.
     */
    public int elevation = 20;
    /**
     * Ground launch speed worked out in state 1 and turned into ballVx and ballVy in state 4.
     */
    public int launchSpeed;
    /**
     * Current turn step added to aimAngle per tick. It builds up while a turn key is held and
     * drops to 0 when both are released.
     */
    public int turnSpeed;
    /**
     * Target of the last scoring hit. 20 matches no target index, so the first marked hit always
     * earns its time bonus and popup.
     */
    public int lastHitIndex = 20;
    /**
     * Frames the marker over the marked target stays visible. chooseTarget() and the auto-turn set
     * it to 128, and render() counts it down.
     */
    public int markerTimer = 0;
    /**
     * Ball position and height on the previous drawn frame, used to size and place the motion
     * trail.
     */
    public int prevBallX;
    public int prevBallY;
    public int prevBallHeight;
    /**
     * bounced is set at the first landing of a shot. A hit before that is clean: it starts the
     * popup, sets the target's flag and keeps the flags for the next shot.
     */
    public boolean bounced = false;
    public boolean cleanHit = false;
    /**
     * Per-target clean-hit flags; render() counts entries 0 to 2 to choose the commentary line.
     */
    public boolean[] hitFlags = new boolean[5];
    /**
     * Set to 24 on a clean hit. On the next frame render() shows sparks, adds the reward and picks
     * commentary, and then zeroes it.
     */
    public int popupTimer = 0;
    /**
     * Target index of the last hit, -1 until the first one.
     */
    public int hitIndex = -1;
    /**
     * Fixed camera used by states 11 and 14 in render().
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Candidate for the next marked target inside chooseTarget().
     */
    public int nextTarget;
    /**
     * Wall-clock time of the last aim tick, used to spot pauses.
     */
    public long lastTick = 0L;
    public int targetDx;
    public int targetDy;
    /**
     * Latched when fire goes down while aiming by key; the shot starts on release.
     */
    public boolean firePressed = false;
    /**
     * While non-zero, state 6 waits without scoring.
     */
    public int hitDelay = 0;
    /**
     * Lets the bounce callback run at most once per shot; cleared on each aim tick.
     */
    public boolean bouncePlayed = false;
    /**
     * Set by render() when the end banner runs out; isFinished() returns it.
     */
    public boolean finished;
    /**
     * Ball ground position in whole px, the integer part of ballX and ballY.
     */
    public int ballScreenX = 140;
    public int ballScreenY = 140;
    /**
     * Ball animation frame, cycled through 0..3 while launching and in flight.
     */
    public int ballFrame = 0;
    /**
     * Screen position of the panel painted from layer 19; it sits 4 px lower in states 4 and
     * above.
     */
    public int panelX = 70;
    public int panelY = 160;
    /**
     * State machine value driven by both update() and render(); resumeState is where the tutorial
     * returns to.
     */
    public int state = 0;
    public int resumeState;
    /**
     * Player animation frame: 4 at launch, then 5, 6 and back to 0 over the next ticks.
     */
    public int swingFrame = 0;
    /**
     * Ball height on the previous tick, compared with the current height to tell a rising ball
     * from a falling one at a target.
     */
    public int previousHeight = 0;
    /**
     * Player and launch position in px; start() replaces the defaults with its origin.
     */
    public int playerX = 638;
    public int playerY = 522;
    /**
     * Point 79 px from the player along the aim, used as the camera focus.
     */
    public int cameraTargetX;
    public int cameraTargetY;
    /**
     * Aim heading in 4096-per-turn units, masked to 0..4095, except that mode 4 clamps it to
     * 2048..4095.
     */
    public int aimAngle = 0;
    /**
     * Vertical bob shared by moving targets, recomputed each frame in render().
     */
    public static int bobOffset = 0;
    public static int bobPhase = 0;
    /**
     * Frames of the end-of-round banner: set to 80 when time runs out and counted down in
     * render().
     */
    public static int timer = 0;
    /**
     * Rising score popup: its remaining life, position and sprite frame.
     */
    public int popupLife = 0;
    public int popupX;
    public int popupY;
    public int popupFrame;
    /**
     * Layer for the target being drawn: 0 when the target is above the player's y, 1 otherwise.
     */
    public int depth;
    /**
     * Number of clean-hit flags counted for the commentary line.
     */
    public int hitCount;
    public int meterColor;
    /**
     * Reading returned by the power meter. It goes into the power formula in state 1 and makes the
     * barrel size pulse while charging.
     */
    public int meterValue = 0;
    /**
     * Sprite transform for the target being drawn: 0 normally, 2 while a moving target steps left.
     * drawBouncers() passes the same field, so the bouncers use whatever value drawTargets() last
     * left.
     */
    public int spriteTransform;
    /**
     * Makes render() add the clean-hit reward at most once per shot; cleared when a shot starts.
     */
    public boolean rewardGiven = false;
    /**
     * Wall-clock start of the 30 second limit. Pauses and scoring hits push it later, which adds
     * time.
     */
    public long startTime;
    /**
     * Frames left before a ball that passed over solid ground is stopped; -1 when idle.
     */
    public int solidTimer = -1;
    // per aim sector: dx, dy, 1 when the pose is drawn before the ball
    public int[][] poseOffsets = { { -6, 10, 0 }, { -8, 6, 0 }, { -12, -4, 0 }, { 2, -6, 1 }, { 10, -2, 1 },
            { 12, 0, 1 }, { 4, 12, 1 }, { 0, 14, 0 } };
    /**
     * Squared px length of the last frame's ball movement, which selects the trail in drawBall().
     */
    public int trailLength;

    /**
     * Sets up the bouncers around an origin. A count of 0 turns both off, 1 turns on only the left
     * one, and 2 or more turns on both. Each active bouncer starts at a random height with the
     * upward bounce velocity. The sway angles always restart at 0, and the given accelerations and
     * spins are stored even for inactive bouncers.
     */
    public final void spawn(int count, int originX, int originY, int leftAccel, int rightAccel, int leftSpin,
            int rightSpin) {
        this.leftAccel = leftAccel;
        this.rightAccel = rightAccel;
        this.leftSpin = leftSpin;
        this.rightSpin = rightSpin;
        this.leftAngle = 0;
        this.rightAngle = 0;
        if (count > 0) {
            this.leftActive = true;
            // GameState.random(64) << 16 turns the random whole-px height into 16.16.
            this.leftHeight = GameState.random(64) << 16;
            this.leftVelocity = this.bounceVelocity;
            this.leftX = originX - this.halfSpan;
            this.leftY = originY - this.halfSpan;
            if (count > 1) {
                this.rightActive = true;
                this.rightHeight = GameState.random(64) << 16;
                this.rightVelocity = this.bounceVelocity;
                this.rightX = originX + this.halfSpan;
                this.rightY = originY - this.halfSpan;
            } else {
                this.rightActive = false;
            }
        } else {
            this.leftActive = false;
            this.rightActive = false;
        }
    }

    /**
     * Advances each active bouncer by one tick of simple gravity: the height moves by the
     * velocity, the velocity grows by accel, and the sway angle grows by spin. On landing the
     * height is clamped to 0 and the fixed bounce velocity is restored, so each hop with the same
     * accel reaches the same height; the spin sign flips.
     */
    public final void updateBouncers() {
        if (this.leftActive) {
            this.leftHeight -= this.leftVelocity;
            this.leftVelocity += this.leftAccel;
            this.leftAngle += this.leftSpin;
            if (this.leftHeight < 0) {
                this.leftHeight = 0;
                this.leftVelocity = this.bounceVelocity;
                this.leftSpin = -this.leftSpin;
            }
        }
        if (this.rightActive) {
            this.rightHeight -= this.rightVelocity;
            this.rightVelocity += this.rightAccel;
            this.rightAngle += this.rightSpin;
            if (this.rightHeight < 0) {
                this.rightHeight = 0;
                this.rightVelocity = this.bounceVelocity;
                this.rightSpin = -this.rightSpin;
            }
        }
    }

    /**
     * Draws each active bouncer raised by its height, with a ground spot under it. The sway shifts
     * x by angle >> 16 and y by half that, in opposite y directions for the two bouncers.
     */
    public final void drawBouncers() {
        if (this.leftActive) {
            GameState.sprites.drawSprite(GameState.layerIndex, 0, this.bouncerLayer, this.leftX + (this.leftAngle >> 16),
                    this.leftY + (this.leftAngle >> 17),
                    GameState.sprites.layers[GameState.layerIndex].getWidth() >> 1,
                    GameState.sprites.layers[GameState.layerIndex].getHeight(), this.leftHeight >> 16,
                    this.spriteTransform);
            // The spot shrinks as the bouncer rises: its size is 24 minus the height in quarter
            // px, so at 40 px up it is 24 - 10 = 14.
            GameState.sprites.drawSpot(this.bouncerLayer, this.leftX + (this.leftAngle >> 16),
                    this.leftY + (this.leftAngle >> 16), 0, 24 - (this.leftHeight >> 18));
        }
        if (this.rightActive) {
            GameState.sprites.drawSprite(GameState.layerIndex, 0, this.bouncerLayer,
                    this.rightX + (this.rightAngle >> 16), this.rightY - (this.rightAngle >> 17),
                    GameState.sprites.layers[GameState.layerIndex].getWidth() >> 1,
                    GameState.sprites.layers[GameState.layerIndex].getHeight(), this.rightHeight >> 16,
                    this.spriteTransform);
            GameState.sprites.drawSpot(this.bouncerLayer, this.rightX + (this.rightAngle >> 16),
                    this.rightY - (this.rightAngle >> 16), 0, 24 - (this.rightHeight >> 18));
        }
    }

    /**
     * Tests a ball at ground point (originX, originY) and height originZ against each active
     * bouncer. The ground point must fall inside the sprite-sized box standing on the bouncer
     * base. The raised point (y minus height) must fall inside the same box lifted by the
     * bouncer's height, so the ball has to be both over the bouncer and at its height.
     */
    public final boolean isHit(int originX, int originY, int originZ) {
        if ((this.leftActive)
                && (originY > this.leftY + (this.leftAngle >> 16)
                        - GameState.sprites.layers[GameState.layerIndex].getHeight())
                && (originY < this.leftY + (this.leftAngle >> 16))
                && (originX > this.leftX + (this.leftAngle >> 16)
                        - (GameState.sprites.layers[GameState.layerIndex].getWidth() >> 1))
                && (originX < this.leftX + (this.leftAngle >> 16)
                        + (GameState.sprites.layers[GameState.layerIndex].getWidth() >> 1))
                && (originY - originZ > this.leftY + (this.leftAngle >> 16) - (this.leftHeight >> 16)
                        - GameState.sprites.layers[GameState.layerIndex].getHeight())
                && (originY - originZ < this.leftY + (this.leftAngle >> 16) - (this.leftHeight >> 16)))
            return true;
        // The right bouncer shifts its base y the other way, matching how drawBouncers() places it.
        if ((this.rightActive)
                && (originY > this.rightY - (this.rightAngle >> 16)
                        - GameState.sprites.layers[GameState.layerIndex].getHeight())
                && (originY < this.rightY - (this.rightAngle >> 16))
                && (originX > this.rightX + (this.rightAngle >> 16)
                        - (GameState.sprites.layers[GameState.layerIndex].getWidth() >> 1))
                && (originX < this.rightX + (this.rightAngle >> 16)
                        + (GameState.sprites.layers[GameState.layerIndex].getWidth() >> 1))
                && (originY - originZ > this.rightY - (this.rightAngle >> 16) - (this.rightHeight >> 16)
                        - GameState.sprites.layers[GameState.layerIndex].getHeight())
                && (originY - originZ < this.rightY - (this.rightAngle >> 16) - (this.rightHeight >> 16)))
            return true;
        return false;
    }

    /**
     * Constructing a Tank calls SpriteSet.init() every time.
     */
    public Tank() {
        SpriteSet.init();
    }

    /**
     * Hangs the pendulum from (originX, originY). The starting velocity also becomes the limit on
     * swing speed, and accel sets how fast the swing turns back toward the centre. The swing
     * starts at angle 0 from barrelAngle.
     */
    public final void place(int originX, int originY, int velocity, int accel) {
        this.barrelAngle = 3072;
        this.swingAccel = accel;
        this.swingVelocity = velocity;
        this.swingLimit = velocity;
        this.swingAngle = 0;
        this.posX = originX;
        this.posY = originY;
    }

    /**
     * Draws the mode 4 pendulum and advances its swing by one step. The rope tip and ball offsets
     * come from the angle barrelAngle + swingAngle.
     */
    public final void drawSwing(Graphics g, SpriteSet sprites) {
        // Positions use the angle from before this frame's swing step, so what is drawn and tested
        // lags the swing by one frame. Each sin or cos product is shifted right by 16 to get px,
        // and the cosine term is negated to give screen y.
        this.tipDx = this.barrelLength * SpriteSet.sin(this.barrelAngle + this.swingAngle) >> 16;
        this.tipDy = -(this.barrelLength * SpriteSet.cos(this.barrelAngle + this.swingAngle)) >> 16;
        this.ballDx = ((sprites.layers[GameState.layerIndex].getWidth() >> 1) + this.barrelLength)
                * SpriteSet.sin(this.barrelAngle + this.swingAngle) >> 16;
        this.ballDy = -(((sprites.layers[GameState.layerIndex].getWidth() >> 1) + this.barrelLength)
                * SpriteSet.cos(this.barrelAngle + this.swingAngle)) >> 16;
        // Swing step: the velocity always accelerates back toward angle 0, is clamped, and then
        // moves the angle. With the 70 and 4 that start() passes, the velocity changes by 4 per
        // frame and never goes beyond 70 in either direction.
        if (this.swingAngle <= 0) {
            this.swingVelocity += this.swingAccel;
            if (this.swingVelocity > this.swingLimit) {
                this.swingVelocity = this.swingLimit;
            }
        } else {
            this.swingVelocity -= this.swingAccel;
            if (this.swingVelocity < -this.swingLimit) {
                this.swingVelocity = -this.swingLimit;
            }
        }
        this.swingAngle += this.swingVelocity;
        this.frameIndex = 0;

        // Three lines, one in the centre and one 1 px to each side, give the rope its width.
        sprites.drawLine(3, this.posX, this.posY, this.posX + this.tipDx, this.posY + this.tipDy, 16776960);
        sprites.drawLine(3, this.posX - 1, this.posY, this.posX + this.tipDx + 1, this.posY + this.tipDy, 9854240);
        sprites.drawLine(3, this.posX + 1, this.posY, this.posX + this.tipDx - 1, this.posY + this.tipDy, 11509294);
        // The ball sprite is anchored at its centre at the end of the rope.
        sprites.drawSprite(GameState.layerIndex, this.frameIndex, 0, this.posX + this.ballDx, this.posY + this.ballDy,
                GameState.sprites.layers[GameState.layerIndex].getWidth() >> 1,
                GameState.sprites.layers[GameState.layerIndex].getHeight() >> 1);
        // Three flat lines at a fixed y below the pivot draw a ground shadow that follows the
        // ball's x: 32 px wide in the middle and 16 px wide 1 px above and below.
        sprites.drawLine(0, this.posX + this.ballDx - 16,
                this.posY + this.barrelLength + 16 + (sprites.layers[GameState.layerIndex].getWidth() >> 1),
                this.posX + this.ballDx + 16,
                this.posY + this.barrelLength + 16 + (sprites.layers[GameState.layerIndex].getWidth() >> 1),
                0);
        sprites.drawLine(0, this.posX + this.ballDx - 8,
                this.posY + this.barrelLength + 15 + (sprites.layers[GameState.layerIndex].getWidth() >> 1),
                this.posX + this.ballDx + 8,
                this.posY + this.barrelLength + 15 + (sprites.layers[GameState.layerIndex].getWidth() >> 1),
                0);
        sprites.drawLine(0, this.posX + this.ballDx - 8,
                this.posY + this.barrelLength + 17 + (sprites.layers[GameState.layerIndex].getWidth() >> 1),
                this.posX + this.ballDx + 8,
                this.posY + this.barrelLength + 17 + (sprites.layers[GameState.layerIndex].getWidth() >> 1),
                0);
        // Results kept for other code: ball x, shadow y, the gap from ball to shadow, and the
        // swing speed.
        this.screenX = this.posX + this.ballDx;
        this.screenY = this.posY + this.barrelLength + 16;
        this.screenDy = this.posY + this.barrelLength + 16 - (this.posY + this.ballDy);
        this.screenSwing = this.swingVelocity;
    }

    /**
     * Returns true when the squared px distance from (originX, originY) to the rope tip is below
     * limit, and keeps that distance in distSq. limit is compared directly, so a point 3 px across
     * and 4 px down (25) counts as near when limit is 26 or more.
     */
    private boolean isNear(int originX, int originY, int size, int limit) {
        this.distSq = (originX - (this.posX + this.tipDx)) * (originX - (this.posX + this.tipDx))
                + (originY - (this.posY + this.tipDy)) * (originY - (this.posY + this.tipDy));
        if (this.distSq < limit) {
            return true;
        }
        return false;
    }

    /**
     * Relaunches the ball from the deflector. The new velocity is worked out from the old launchX
     * before it is overwritten: at scale 8192, (280 << 16) / 8192 is 2240, and that times sin >> 9
     * or cos >> 10 gives a 16.16 velocity whose y is half scale. The contact point then becomes
     * the new launch point, and the ball restarts at height 0 with a fresh arc from the offset the
     * last transformBoard() worked out.
     */
    public final void deflectBall() {
        this.ballVx = (this.launchX << 16) / this.deflectorScale * SpriteSet.sin(this.deflectorAngle) >> 9;
        this.ballVy = (this.launchX << 16) / this.deflectorScale * SpriteSet.cos(this.deflectorAngle) >> 10;
        this.launchX = this.localX;
        this.launchY = this.localY;
        this.ballScreenX = this.launchOffsetX + this.deflectorX;
        this.ballScreenY = this.launchOffsetY + this.deflectorY;
        this.ballHeight = 0;
        this.flightTick = 1;
        this.prevBallX = this.ballScreenX;
        this.prevBallY = this.ballScreenY;
        this.ballX = this.ballScreenX << 16;
        this.ballY = this.ballScreenY << 16;
        // Blocks further deflections until the next aim tick clears the flag.
        this.deflected = true;
    }

    /**
     * Tests a ball at screen point (originX, originY) and height originZ against the deflector
     * board and deflects it on contact. The point is moved into board model units, the board must
     * be met at a narrow height band, and which end of the board counts depends on the sign of
     * dir.
     */
    public final boolean checkShot(int originX, int originY, int originZ) {
        if (this.deflected) {
            return false;
        }
        this.localDx = originX - this.deflectorX;
        this.localDy = originY - this.deflectorY;
        // Rotating by -deflectorAngle undoes the yaw from transformBoard(). With sin and cos in
        // 16.16 the results are px times 65536, so dividing by the scale gives model units: at
        // scale 8192, a point 10 px out along the board axis gives 655360 / 8192 = 80.
        this.rotatedX = this.localDx * SpriteSet.sin(-this.deflectorAngle)
                - this.localDy * SpriteSet.cos(-this.deflectorAngle);
        this.rotatedY = this.localDx * SpriteSet.cos(-this.deflectorAngle)
                + this.localDy * SpriteSet.sin(-this.deflectorAngle);
        this.localX = this.rotatedX / this.deflectorScale;
        this.localY = this.rotatedY / this.deflectorScale;
        // Contact counts only while the ball is between 10 and 20 px up, both ends excluded.
        if ((originZ < 20) && (originZ > 10)) {
            // With dir negative, the hit must lie within 55 units of the board's centre line and
            // at x below 300; with dir positive, at x above -300. A hit flips dir first, so the
            // tilt and the end that counts both change before the ball relaunches.
            if (this.dir < 0) {
                if ((this.localY < 55) && (this.localY > -55) && (this.localX < 300)) {
                    this.dir = -this.dir;
                    deflectBall();
                    return true;
                }
                return false;
            }
            if ((this.localY < 55) && (this.localY > -55) && (this.localX > -300)) {
                this.dir = -this.dir;
                deflectBall();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Draws the deflector at one-eighth scale: the shadow first, then the hull over it, then the
     * board, then the ball resting at the launch point. transformHull must run before drawHull,
     * and transformBoard must run before drawShadow, drawBoard and the launch point are read.
     */
    public final void drawDeflector() {
        // Both transforms use size 8192, one eighth of 65536, with dir as the board tilt.
        transformHull(8192, this.deflectorAngle, this.dir, 0);
        transformBoard(8192, this.deflectorAngle, this.dir, 0);
        drawShadow(this.deflectorX, this.deflectorY);
        drawHull(this.deflectorX, this.deflectorY);
        drawBoard(this.deflectorX, this.deflectorY);
        drawShadowBall(this.launchOffsetX + this.deflectorX, this.launchOffsetY + this.deflectorY,
                this.launchOffsetZ, 0, 0, 0);
    }

    /**
     * Fills the hull faces whose rotated normal has y at or below 0, in hullColors, at the given
     * origin. Each vertex's screen y is its halved y plus its z, the same projection drawBoard()
     * uses.
     */
    public final void drawHull(int originX, int originY) {
        this.faceIndex = 0;
        while (this.faceIndex < this.hullFaces.length) {
            // back faces are skipped
            if (this.normalsProjected[this.faceIndex][1] <= 0) {
                GameState.sprites.fillTriangle(0, originX + this.hullProjected[this.hullFaces[this.faceIndex][0]][0],
                        originY + (this.hullProjected[this.hullFaces[this.faceIndex][0]][1]
                                + this.hullProjected[this.hullFaces[this.faceIndex][0]][2]),
                        originX + this.hullProjected[this.hullFaces[this.faceIndex][1]][0],
                        originY + (this.hullProjected[this.hullFaces[this.faceIndex][1]][1]
                                + this.hullProjected[this.hullFaces[this.faceIndex][1]][2]),
                        originX + this.hullProjected[this.hullFaces[this.faceIndex][2]][0],
                        originY + (this.hullProjected[this.hullFaces[this.faceIndex][2]][1]
                                + this.hullProjected[this.hullFaces[this.faceIndex][2]][2]),
                        this.hullColors[this.faceIndex]);
            }
            this.faceIndex += 1;
        }
    }

    /**
     * Fills the four board triangles and then draws the two long edges, vertices 1 to 5 and 2 to
     * 6, in two shades; each edge ends 1 px short in x.
     */
    public final void drawBoard(int originX, int originY) {
        this.boardFaceIndex = 0;
        while (this.boardFaceIndex < this.boardFaces.length) {
            GameState.sprites.fillTriangle(0,
                    originX + this.boardProjected[this.boardFaces[this.boardFaceIndex][0]][0],
                    originY + (this.boardProjected[this.boardFaces[this.boardFaceIndex][0]][1]
                            + this.boardProjected[this.boardFaces[this.boardFaceIndex][0]][2]),
                    originX + this.boardProjected[this.boardFaces[this.boardFaceIndex][1]][0],
                    originY + (this.boardProjected[this.boardFaces[this.boardFaceIndex][1]][1]
                            + this.boardProjected[this.boardFaces[this.boardFaceIndex][1]][2]),
                    originX + this.boardProjected[this.boardFaces[this.boardFaceIndex][2]][0],
                    originY + (this.boardProjected[this.boardFaces[this.boardFaceIndex][2]][1]
                            + this.boardProjected[this.boardFaces[this.boardFaceIndex][2]][2]),
                    this.boardColors[this.boardFaceIndex]);
            this.boardFaceIndex += 1;
        }
        GameState.sprites.drawLine(0, originX + this.boardProjected[1][0],
                originY + (this.boardProjected[1][1] + this.boardProjected[1][2]),
                originX + this.boardProjected[5][0] - 1,
                originY + (this.boardProjected[5][1] + this.boardProjected[5][2]), 12615680);
        GameState.sprites.drawLine(0, originX + this.boardProjected[2][0],
                originY + (this.boardProjected[2][1] + this.boardProjected[2][2]),
                originX + this.boardProjected[6][0] - 1,
                originY + (this.boardProjected[6][1] + this.boardProjected[6][2]), 4194304);
    }

    /**
     * Draws the board again in fill 0 with each vertex's z replaced by shadowOffset, a flat copy
     * dropped below the board. drawDeflector() calls it before drawHull() and drawBoard() so they
     * paint over it.
     */
    public final void drawShadow(int originX, int originY) {
        this.boardFaceIndex = 0;
        while (this.boardFaceIndex < this.boardFaces.length) {
            GameState.sprites.fillTriangle(0,
                    originX + this.boardProjected[this.boardFaces[this.boardFaceIndex][0]][0],
                    originY + (this.boardProjected[this.boardFaces[this.boardFaceIndex][0]][1] + this.shadowOffset),
                    originX + this.boardProjected[this.boardFaces[this.boardFaceIndex][1]][0],
                    originY + (this.boardProjected[this.boardFaces[this.boardFaceIndex][1]][1] + this.shadowOffset),
                    originX + this.boardProjected[this.boardFaces[this.boardFaceIndex][2]][0],
                    originY + (this.boardProjected[this.boardFaces[this.boardFaceIndex][2]][1] + this.shadowOffset),
                    0);
            this.boardFaceIndex += 1;
        }
    }

    /**
     * Scales the hull model and its normals by size, where 65536 is full size. It then yaws both
     * by angle around the vertical axis and halves the new y for the oblique view, while z is only
     * scaled. It also records size as deflectorScale and sets shadowOffset, which checkShot(),
     * deflectBall() and drawShadow() read later.
     */
    public final void transformHull(int size, int angle, int tilt, int unused) {
        this.shadowOffset = 50 * size >> 16;
        this.deflectorScale = size;
        this.vertexIndex = 0;
        while (this.vertexIndex < this.hullNormals.length) {
            // Normals get the same scale and yaw as the vertices, so drawHull()'s y test follows
            // the deflector's turn. For example, {0, 50, 0} at size 8192 scales to {0, 6, 0}
            // before rotating.
            this.normalsProjected[this.vertexIndex][0] = this.hullNormals[this.vertexIndex][0] * size >> 16;
            this.normalsProjected[this.vertexIndex][1] = this.hullNormals[this.vertexIndex][1] * size >> 16;
            this.normalsProjected[this.vertexIndex][2] = this.hullNormals[this.vertexIndex][2] * size >> 16;
            // Yaw: new x = x·sin - y·cos and new y = x·cos + y·sin, both still times 65536. >> 16
            // brings x back to px, and >> 17 also halves y.
            this.rotatedX = this.normalsProjected[this.vertexIndex][0] * SpriteSet.sin(angle)
                    - this.normalsProjected[this.vertexIndex][1] * SpriteSet.cos(angle);
            this.rotatedY = this.normalsProjected[this.vertexIndex][0] * SpriteSet.cos(angle)
                    + this.normalsProjected[this.vertexIndex][1] * SpriteSet.sin(angle);
            this.normalsProjected[this.vertexIndex][0] = this.rotatedX >> 16;
            this.normalsProjected[this.vertexIndex][1] = this.rotatedY >> 17;
            this.vertexIndex += 1;
        }
        this.vertexIndex = 0;
        // Vertices go through the same scale, yaw and y halving as the normals.
        while (this.vertexIndex < this.hullVertices.length) {
            this.hullProjected[this.vertexIndex][0] = this.hullVertices[this.vertexIndex][0] * size >> 16;
            this.hullProjected[this.vertexIndex][1] = this.hullVertices[this.vertexIndex][1] * size >> 16;
            this.hullProjected[this.vertexIndex][2] = this.hullVertices[this.vertexIndex][2] * size >> 16;
            this.rotatedX = this.hullProjected[this.vertexIndex][0] * SpriteSet.sin(angle)
                    - this.hullProjected[this.vertexIndex][1] * SpriteSet.cos(angle);
            this.rotatedY = this.hullProjected[this.vertexIndex][0] * SpriteSet.cos(angle)
                    + this.hullProjected[this.vertexIndex][1] * SpriteSet.sin(angle);
            this.hullProjected[this.vertexIndex][0] = this.rotatedX >> 16;
            this.hullProjected[this.vertexIndex][1] = this.rotatedY >> 17;
            this.vertexIndex += 1;
        }
    }

    /**
     * Projects the board for the deflector: scale each vertex by size, tilt it in the x-z plane by
     * tilt, then yaw it by angle and halve y as transformHull() does. The launch point is scaled
     * and turned the same way but with -tilt, giving launchOffsetX, launchOffsetY and
     * launchOffsetZ in px relative to the deflector.
     */
    public final void transformBoard(int size, int angle, int tilt, int unused) {
        this.vertexIndex = 0;
        while (this.vertexIndex < this.boardVertices.length) {
            this.boardProjected[this.vertexIndex][0] = this.boardVertices[this.vertexIndex][0] * size >> 16;
            this.boardProjected[this.vertexIndex][1] = this.boardVertices[this.vertexIndex][1] * size >> 16;
            this.boardProjected[this.vertexIndex][2] = this.boardVertices[this.vertexIndex][2] * size >> 16;
            // Tilt first: x and z turn by tilt while y stays as it is.
            this.rotatedX = this.boardProjected[this.vertexIndex][0] * SpriteSet.sin(tilt)
                    - this.boardProjected[this.vertexIndex][2] * SpriteSet.cos(tilt);
            this.rotatedY = this.boardProjected[this.vertexIndex][0] * SpriteSet.cos(tilt)
                    + this.boardProjected[this.vertexIndex][2] * SpriteSet.sin(tilt);
            this.boardProjected[this.vertexIndex][0] = this.rotatedX >> 16;
            this.boardProjected[this.vertexIndex][2] = this.rotatedY >> 16;
            this.rotatedX = this.boardProjected[this.vertexIndex][0] * SpriteSet.sin(angle)
                    - this.boardProjected[this.vertexIndex][1] * SpriteSet.cos(angle);
            this.rotatedY = this.boardProjected[this.vertexIndex][0] * SpriteSet.cos(angle)
                    + this.boardProjected[this.vertexIndex][1] * SpriteSet.sin(angle);
            this.boardProjected[this.vertexIndex][0] = this.rotatedX >> 16;
            this.boardProjected[this.vertexIndex][1] = this.rotatedY >> 17;
            this.vertexIndex += 1;
        }
        // With the default launch point at size 8192, 280 becomes 35, 0 stays 0 and 50 becomes 6,
        // before the tilt and the yaw.
        this.launchOffsetX = this.launchX * size >> 16;
        this.launchOffsetY = this.launchY * size >> 16;
        this.launchOffsetZ = this.launchZ * size >> 16;
        this.rotatedX = this.launchOffsetX * SpriteSet.sin(-tilt) - this.launchOffsetZ * SpriteSet.cos(-tilt);
        this.rotatedY = this.launchOffsetX * SpriteSet.cos(-tilt) + this.launchOffsetZ * SpriteSet.sin(-tilt);
        this.launchOffsetX = this.rotatedX >> 16;
        this.launchOffsetZ = this.rotatedY >> 16;
        this.rotatedX = this.launchOffsetX * SpriteSet.sin(angle) - this.launchOffsetY * SpriteSet.cos(angle);
        this.rotatedY = this.launchOffsetX * SpriteSet.cos(angle) + this.launchOffsetY * SpriteSet.sin(angle);
        this.launchOffsetX = this.rotatedX >> 16;
        this.launchOffsetY = this.rotatedY >> 17;
    }

    /**
     * Projects the barrel: scale by size, pitch it by turning x and z through -pitch, then yaw by
     * angle and halve y. y skips the scaling and keeps the model value, so a size above 65536
     * stretches the barrel only in x and z.
     */
    public final void transformBarrel(int size, int angle, int pitch, int unused) {
        this.vertexIndex = 0;
        while (this.vertexIndex < this.barrelVertices.length) {
            this.barrelProjected[this.vertexIndex][0] = this.barrelVertices[this.vertexIndex][0] * size >> 16;
            this.barrelProjected[this.vertexIndex][1] = this.barrelVertices[this.vertexIndex][1] * size >> 16;
            this.barrelProjected[this.vertexIndex][2] = this.barrelVertices[this.vertexIndex][2] * size >> 16;
            this.rotatedX2 = this.barrelProjected[this.vertexIndex][0] * SpriteSet.sin(-pitch)
                    - this.barrelProjected[this.vertexIndex][2] * SpriteSet.cos(-pitch);
            this.rotatedZ2 = this.barrelProjected[this.vertexIndex][0] * SpriteSet.cos(-pitch)
                    + this.barrelProjected[this.vertexIndex][2] * SpriteSet.sin(-pitch);
            this.barrelProjected[this.vertexIndex][0] = this.rotatedX2 >> 16;
            this.barrelProjected[this.vertexIndex][1] = this.barrelVertices[this.vertexIndex][1];
            this.barrelProjected[this.vertexIndex][2] = this.rotatedZ2 >> 16;
            this.rotatedX = this.barrelProjected[this.vertexIndex][0] * SpriteSet.sin(angle)
                    - this.barrelProjected[this.vertexIndex][1] * SpriteSet.cos(angle);
            this.rotatedY = this.barrelProjected[this.vertexIndex][0] * SpriteSet.cos(angle)
                    + this.barrelProjected[this.vertexIndex][1] * SpriteSet.sin(angle);
            this.barrelProjected[this.vertexIndex][0] = this.rotatedX >> 16;
            this.barrelProjected[this.vertexIndex][1] = this.rotatedY >> 17;
            this.vertexIndex += 1;
        }
    }

    /**
     * Draws a downward-pointing marker 32 px wide over (originX, originY), with its tip 48 px up
     * and its base 64 px up. Both are raised a further 0 to 30 px in 2 px steps as markerTimer
     * counts down.
     */
    public final void drawTargetMarker(int originX, int originY, int fill) {
        GameState.sprites.fillTriangle(2, originX - 16, originY - 16 - 48 - ((this.markerTimer & 0xF) << 1),
                originX + 16, originY - 16 - 48 - ((this.markerTimer & 0xF) << 1), originX,
                originY - 48 - ((this.markerTimer & 0xF) << 1), fill);
    }

    /**
     * Draws the barrel on one of two layers, with its shaft and head in fill and their edges in a
     * darker shade or white. An angle below 2048, half a turn, uses layer 2 and draws the shaft
     * then the head. Other angles use layer 1 and draw head, shaft, then head again, so the head
     * stays on top. fill >> 1 & 0x7F7F7F halves every colour channel, so 0x808080 becomes
     * 0x404040.
     */
    public final void drawBarrel(int angle, int originX, int originY, int fill) {
        if (angle < 2048) {
            GameState.sprites.fillTriangle(2, originX + this.barrelProjected[0][0],
                    originY + (this.barrelProjected[0][1] + this.barrelProjected[0][2]),
                    originX + this.barrelProjected[1][0],
                    originY + (this.barrelProjected[1][1] + this.barrelProjected[1][2]),
                    originX + this.barrelProjected[2][0],
                    originY + (this.barrelProjected[2][1] + this.barrelProjected[2][2]), fill);
            GameState.sprites.drawLine(2, originX + this.barrelProjected[0][0],
                    originY + this.barrelProjected[0][1] + this.barrelProjected[0][2],
                    originX + this.barrelProjected[1][0],
                    originY + this.barrelProjected[1][1] + this.barrelProjected[1][2], fill >> 1 & 0x7F7F7F);
            GameState.sprites.drawLine(2, originX + this.barrelProjected[0][0],
                    originY + this.barrelProjected[0][1] + this.barrelProjected[0][2],
                    originX + this.barrelProjected[2][0],
                    originY + this.barrelProjected[2][1] + this.barrelProjected[2][2], 16777215);
            GameState.sprites.fillTriangle(2, originX + this.barrelProjected[3][0],
                    originY + (this.barrelProjected[3][1] + this.barrelProjected[3][2]),
                    originX + this.barrelProjected[4][0],
                    originY + (this.barrelProjected[4][1] + this.barrelProjected[4][2]),
                    originX + this.barrelProjected[5][0],
                    originY + (this.barrelProjected[5][1] + this.barrelProjected[5][2]), fill);
            GameState.sprites.drawLine(2, originX + this.barrelProjected[3][0],
                    originY + this.barrelProjected[3][1] + this.barrelProjected[3][2],
                    originX + this.barrelProjected[5][0],
                    originY + this.barrelProjected[5][1] + this.barrelProjected[5][2], fill >> 1 & 0x7F7F7F);
            GameState.sprites.drawLine(2, originX + this.barrelProjected[3][0],
                    originY + this.barrelProjected[3][1] + this.barrelProjected[3][2],
                    originX + this.barrelProjected[4][0],
                    originY + this.barrelProjected[4][1] + this.barrelProjected[4][2], 16777215);
        } else {
            GameState.sprites.fillTriangle(1, originX + this.barrelProjected[3][0],
                    originY + (this.barrelProjected[3][1] + this.barrelProjected[3][2]),
                    originX + this.barrelProjected[4][0],
                    originY + (this.barrelProjected[4][1] + this.barrelProjected[4][2]),
                    originX + this.barrelProjected[5][0],
                    originY + (this.barrelProjected[5][1] + this.barrelProjected[5][2]), fill);
            GameState.sprites.drawLine(1, originX + this.barrelProjected[3][0],
                    originY + this.barrelProjected[3][1] + this.barrelProjected[3][2],
                    originX + this.barrelProjected[4][0],
                    originY + this.barrelProjected[4][1] + this.barrelProjected[4][2], 16777215);
            GameState.sprites.fillTriangle(1, originX + this.barrelProjected[0][0],
                    originY + (this.barrelProjected[0][1] + this.barrelProjected[0][2]),
                    originX + this.barrelProjected[1][0],
                    originY + (this.barrelProjected[1][1] + this.barrelProjected[1][2]),
                    originX + this.barrelProjected[2][0],
                    originY + (this.barrelProjected[2][1] + this.barrelProjected[2][2]), fill);
            GameState.sprites.drawLine(1, originX + this.barrelProjected[0][0],
                    originY + this.barrelProjected[0][1] + this.barrelProjected[0][2],
                    originX + this.barrelProjected[2][0],
                    originY + this.barrelProjected[2][1] + this.barrelProjected[2][2], fill >> 1 & 0x7F7F7F);
            GameState.sprites.drawLine(1, originX + this.barrelProjected[0][0],
                    originY + this.barrelProjected[0][1] + this.barrelProjected[0][2],
                    originX + this.barrelProjected[1][0],
                    originY + this.barrelProjected[1][1] + this.barrelProjected[1][2], 16777215);
            GameState.sprites.fillTriangle(1, originX + this.barrelProjected[3][0],
                    originY + (this.barrelProjected[3][1] + this.barrelProjected[3][2]),
                    originX + this.barrelProjected[4][0],
                    originY + (this.barrelProjected[4][1] + this.barrelProjected[4][2]),
                    originX + this.barrelProjected[5][0],
                    originY + (this.barrelProjected[5][1] + this.barrelProjected[5][2]), fill);
        }
    }

    /**
     * Draws the two barrel triangles flat on layer 0 in the given fill, using x and halved y but
     * leaving out z.
     */
    private void drawBarrelShadow(int angle, int originX, int originY, int fill) {
        GameState.sprites.fillTriangle(0, originX + this.barrelProjected[0][0], originY + this.barrelProjected[0][1],
                originX + this.barrelProjected[1][0], originY + this.barrelProjected[1][1],
                originX + this.barrelProjected[2][0], originY + this.barrelProjected[2][1], fill);
        GameState.sprites.fillTriangle(0, originX + this.barrelProjected[3][0], originY + this.barrelProjected[3][1],
                originX + this.barrelProjected[4][0], originY + this.barrelProjected[4][1],
                originX + this.barrelProjected[5][0], originY + this.barrelProjected[5][1], fill);
    }

    /**
     * Resets the round. Difficulty sets the reward, the level and the bouncers around the origin.
     * The player is then put at the origin, the clock and score are reset, and levelMode picks the
     * layout: mode 1 places four targets and enters countdown state 15, and mode 4 hangs the
     * pendulum 150 px above the player. The tutorial dialog comes first while its settings flag is
     * still 0.
     */
    public final void start(int originX, int originY, int levelMode) {
        // GameState.stateAim is stored as the current sprite; the moving lower targets take their
        // sprite from it further down.
        GameState.currentSprite = GameState.stateAim;
        // Difficulty 0 has no bouncers. Difficulty 1 has two that only hop, with accels of 0.5 and
        // 1.0625 px per tick per tick. Difficulty 2 has two with accels of 0.1875 and 0.15625 that
        // also sway by 0.25 px per tick. Other values leave reward, level and bouncers unchanged.
        switch (Settings.difficulty) {
            case 0:
                this.reward = 117;
                this.level = 0;
                this.spawn(0, originX, originY, 0, 0, 0, 0);
                break;
            case 1:
                this.reward = 203;
                this.level = 6;
                this.spawn(2, originX, originY, 32768, 69632, 0, 0);
                break;
            case 2:
                this.reward = 297;
                this.level = 10;
                this.spawn(2, originX, originY, 12288, 10240, 16384, 16384);
                break;
            default:
                break;
        }

        this.lastHitIndex = 20;
        this.firePressed = false;
        this.solidTimer = -1;
        this.playerX = originX;
        this.playerY = originY;
        this.deflectorEnabled = false;
        mode = levelMode;
        this.barrelColor = this.color;
        this.shotsLeft = 10000;
        this.finished = false;
        this.score = 0;
        // The aim starts at 2048, half a turn.
        this.aimAngle = 2048;
        this.turnSpeed = 0;
        this.countdown = 64;
        this.speed = 79;
        if (this.speed > 50) {
            this.speed = 50;
        }

        if (this.level > 20) {
            this.level = 20;
        }

        switch (mode) {
            case 1:
                this.state = 15;
                // Target 0 goes up and to the left of the player by 60 plus GameState.random(40)
                // px on each axis, and target 1 goes up and to the right. Each gets one of three
                // sprites, with a matching height in [3] and hit radius in [13].
                this.offsetX = -60 - GameState.random(40);
                this.offsetY = -60 - GameState.random(40);
                switch (GameState.random(3)) {
                    case 0:
                        this.targets[0][0] = GameState.spriteSmall;
                        this.targets[0][3] = 32;
                        this.targets[0][13] = 16;
                        break;
                    case 1:
                        this.targets[0][0] = GameState.spriteMedium;
                        this.targets[0][3] = 48;
                        this.targets[0][13] = 24;
                        break;
                    case 2:
                        this.targets[0][0] = GameState.spriteLarge;
                        this.targets[0][3] = 48;
                        this.targets[0][13] = 16;
                        break;
                    default:
                        break;
                }
                this.targets[0][1] = this.playerX + this.offsetX;
                this.targets[0][2] = this.playerY + this.offsetY;
                this.targets[0][4] = 0;
                this.targets[0][5] = 0;
                this.offsetX = 60 + GameState.random(40);
                this.offsetY = -60 - GameState.random(40);
                switch (GameState.random(3)) {
                    case 0:
                        this.targets[1][0] = GameState.spriteSmall;
                        this.targets[1][3] = 32;
                        this.targets[1][13] = 16;
                        break;
                    case 1:
                        this.targets[1][0] = GameState.spriteMedium;
                        this.targets[1][3] = 48;
                        this.targets[1][13] = 24;
                        break;
                    case 2:
                        this.targets[1][0] = GameState.spriteLarge;
                        this.targets[1][3] = 48;
                        this.targets[1][13] = 16;
                        break;
                    default:
                        break;
                }
                this.targets[1][1] = this.playerX + this.offsetX;
                this.targets[1][2] = this.playerY + this.offsetY;
                this.targets[1][4] = 0;
                this.targets[1][5] = 0;
                // Targets 2 and 3 are blocks below the player: right or left by 25 plus
                // GameState.random(70) px, and down by 50 plus GameState.random(30) px.
                this.offsetX = 25 + GameState.random(70);
                this.offsetY = 50 + GameState.random(30);
                this.targets[2][0] = GameState.spriteBlock;
                this.targets[2][1] = this.playerX + this.offsetX;
                this.targets[2][2] = this.playerY + this.offsetY;
                this.targets[2][3] = 32;
                this.targets[2][13] = 24;
                this.targets[2][4] = 0;
                this.targets[2][5] = 0;
                // From level 10 the lower targets move, bouncing between playerX ± 50 at 1 px per
                // frame in opposite directions. [6] and [7] are the current destination and [8]
                // and [9] the other end. Height 16 makes them use the landing-only hit rule in
                // update().
                if (this.level > 9) {
                    // These moving targets use GameState.currentSprite, which this method set to
                    // stateAim.
                    this.targets[2][0] = GameState.currentSprite;
                    this.targets[2][3] = 16;
                    this.targets[2][5] = 1;
                    this.targets[2][6] = this.playerX + 50;
                    this.targets[2][7] = this.targets[2][2];
                    this.targets[2][8] = this.playerX - 50;
                    this.targets[2][9] = this.targets[2][2];
                    this.targets[2][10] = 1;
                }
                this.offsetX = -25 - GameState.random(70);
                this.offsetY = 50 + GameState.random(30);
                this.targets[3][0] = GameState.spriteBlock;
                this.targets[3][1] = this.playerX + this.offsetX;
                this.targets[3][2] = this.playerY + this.offsetY;
                this.targets[3][3] = 32;
                this.targets[3][13] = 24;
                this.targets[3][4] = 0;
                this.targets[3][5] = 0;
                if (this.level > 9) {
                    this.targets[3][0] = GameState.currentSprite;
                    this.targets[3][3] = 16;
                    this.targets[3][5] = 1;
                    this.targets[3][6] = this.playerX - 50;
                    this.targets[3][7] = this.targets[3][2];
                    this.targets[3][8] = this.playerX + 50;
                    this.targets[3][9] = this.targets[3][2];
                    this.targets[3][10] = 1;
                }

                // With all four targets placed, the first marked target is picked.
                chooseTarget();
                break;
            case 4:
                // The pendulum hangs 150 px above the player, and the aim starts near the top of
                // mode 4's 2048..4095 range.
                this.place(originX, originY - 150, 70, 4);
                this.aimAngle = 4090;
                break;
            default:
                break;
        }

        // maxElevation is about 30 + 0.9 · levelCount, floored. 1966080 is 30 in 16.16, and 30 ·
        // (levelCount · 3 << 16) / 100 adds 0.9 per level. With levelCount 5 that is 1966080 +
        // 294912 = 2260992, and >> 16 gives 34.
        this.maxElevation = 1966080 + 30 * (GameState.levelCount * 3 << 16) / 100;
        this.maxElevation >>= 16;
        this.bounced = false;
        this.cleanHit = false;
        this.popupTimer = 0;
        this.hitFlags[0] = false;
        this.hitFlags[1] = false;
        this.hitFlags[2] = false;
        this.hitFlags[3] = false;
        // resumeState keeps whatever state the mode switch left, 15 in mode 1, so the tutorial can
        // return there.
        this.resumeState = this.state;
        // While flag 2 is still 0, state 13 shows dialog 138 before the round begins.
        if (Settings.flags[2] == 0) {
            this.state = 13;
            GameState.dialog.show(138);
        }
    }

    public final int getScore() {
        return this.score;
    }

    /**
     * Picks a random target index 0..3 different from the last one and starts turning toward it.
     * At the start nextTarget and markedTarget are both 0, so the loop always draws at least once.
     * The dy is doubled before atan2 to undo the halved y of the oblique view.
     */
    public final void chooseTarget() {
        while (this.nextTarget == this.markedTarget) {
            this.nextTarget = GameState.random(4);
        }
        this.markedTarget = this.nextTarget;
        this.turningToTarget = true;
        // Heading from the player to the new target, in the same 4096-per-turn units as aimAngle;
        // the auto-turn in state 0 steers toward it.
        this.angleTo = SpriteSet.atan2(this.targets[this.markedTarget][1] - this.playerX,
                this.targets[this.markedTarget][2] - this.playerY << 1);
        this.markerTimer = 128;
    }

    /**
     * Runs one game tick through the state machine. 0 is aim, 1 is charge, 4 is launch, 5 is
     * flight, 6 scores a hit and 8 rebounds off a target. 13 is the tutorial, 16 waits at the
     * ready prompt, and 15 and 17 are run from render. Exceptions are printed and the tick
     * carries on, and the bouncers always advance afterwards.
     */
    public final void update() {
        // The static Player position follows this round's player every tick.
        Player.posX = this.playerX;
        Player.posY = this.playerY;
        try {
            switch (this.state) {
                case 0:
                    // Three shots without hitting the marked target move the marker to another
                    // target.
                    if (this.attempts > 2) {
                        this.chooseTarget();
                        this.attempts = 0;
                    }
                    if (mode != 2) {
                        // time spent paused does not count against the limit
                        if (System.currentTimeMillis() - this.lastTick > 1000L) {
                            this.startTime += System.currentTimeMillis() - this.lastTick;
                        }
                        this.lastTick = System.currentTimeMillis();
                        // Once 30 s of unpaused time have passed, the round ends. State 17 shows
                        // the banner for 80 frames, and every full 1000 points raise the level by
                        // one.
                        if (System.currentTimeMillis() - this.startTime > 30000L) {
                            timer = 80;
                            this.state = 17;
                            this.level += this.score / 1000;
                            return;
                        }
                    }
                    // Each aim tick re-arms the bounce callback and the deflector.
                    this.bouncePlayed = false;
                    this.deflected = false;
                    // The up and down keys change elevation by 1 per tick, within
                    // 10..maxElevation.
                    if (GameState.keyUp) {
                        this.elevation += 1;
                        if (this.elevation > this.maxElevation) {
                            this.elevation = this.maxElevation;
                        }
                    }
                    if (GameState.keyDown) {
                        this.elevation -= 1;
                        if (this.elevation < 10) {
                            this.elevation = 10;
                        }
                    }
                    // Auto-turn: elevation is held at 10 and the marker kept visible. turnSpeed
                    // grows by 16 per tick up to 128, and the aim steps toward angleTo in the
                    // direction chosen by comparing the raw values. Once within 140 units it snaps
                    // to angleTo and stops.
                    if (this.turningToTarget) {
                        this.elevation = 10;
                        this.markerTimer = 128;
                        if (this.aimAngle < this.angleTo) {
                            if (this.turnSpeed < 128) {
                                this.turnSpeed += 16;
                            }
                            this.aimAngle += this.turnSpeed;
                            this.aimAngle &= 0xFFF;
                        } else {
                            if (this.turnSpeed < 128) {
                                this.turnSpeed += 16;
                            }
                            this.aimAngle -= this.turnSpeed;
                            this.aimAngle &= 0xFFF;
                        }
                        if (Math.abs(this.aimAngle - this.angleTo) < 140) {
                            this.turningToTarget = false;
                            this.aimAngle = this.angleTo;
                            this.turnSpeed = 0;
                        }
                    } else {
                        // Manual turning: while below its cap, turnSpeed grows each tick, and both
                        // the step and the cap rise with level. At level 0 the step is 16 and the
                        // cap 128; at level 20 they are 16 + 32·20/40 = 32 and 128 + 64·20/40 =
                        // 160.
                        if (GameState.keyRight) {
                            if (this.turnSpeed < 128 + 64 * this.level / 40) {
                                this.turnSpeed += 16 + 32 * this.level / 40;
                            }
                            this.aimAngle += this.turnSpeed;
                            // Mode 4 clamps the aim to 2048..4095 instead of wrapping it, keeping
                            // it on one half of the circle.
                            if (mode == 4) {
                                if (this.aimAngle > 4095) {
                                    this.aimAngle = 4095;
                                }
                            } else {
                                this.aimAngle &= 0xFFF;
                            }
                        }
                        if (GameState.keyLeft) {
                            if (this.turnSpeed < 128 + 64 * this.level / 40) {
                                this.turnSpeed += 16 + 32 * this.level / 40;
                            }
                            this.aimAngle -= this.turnSpeed;
                            if (mode == 4) {
                                if (this.aimAngle < 2048) {
                                    this.aimAngle = 2048;
                                }
                            } else {
                                this.aimAngle &= 0xFFF;
                            }
                        }
                        if (GameState.keyFire) {
                            this.firePressed = true;
                        }
                        // Releasing both turn keys drops turnSpeed, so the next turn starts slow.
                        if ((!GameState.keyLeft) && (!GameState.keyRight)) {
                            this.turnSpeed = 0;
                        }
                    }
                    // The shot starts when fire is released after a press: state 1 begins
                    // charging, attempts grows and the per-shot flags reset. hitFlags survive only
                    // after a clean hit, so a run of clean hits can build up the count that picks
                    // the commentary.
                    if ((!GameState.keyFire) && (this.firePressed)) {
                        this.firePressed = false;
                        this.state = 1;
                        this.attempts += 1;
                        this.swingFrame = 0;
                        this.power = 0;
                        this.bounced = false;
                        if (!this.cleanHit) {
                            this.hitFlags[0] = false;
                            this.hitFlags[1] = false;
                            this.hitFlags[2] = false;
                        }
                        this.rewardGiven = false;
                    }
                    // Keeps the aiming pose at frame 0.
                    this.swingFrame = 0;
                    break;
                case 1:
                    // Charging: power is reset to speed every tick and the ball is held at the
                    // player until fire is pressed again; the meter reading comes from render().
                    this.power = this.speed;
                    this.ballScreenX = this.playerX;
                    this.ballScreenY = this.playerY;
                    if (GameState.keyFire) {
                        this.state = 4;
                        // power = (speed · 21845 + speed · 43691 / 100 · meterValue) >> 16,
                        // roughly a third of speed plus two thirds of it scaled by meterValue /
                        // 100. With speed 50, meterValue 0 gives 1092250 >> 16 = 16, and
                        // meterValue 100 gives (1092250 + 2184500) >> 16 = 49.
                        this.power = this.power * 21845 + this.power * 43691 / 100 * this.meterValue >> 16;
                        // elevation << 4 turns 10..maxElevation into angle steps (20 gives 320 of
                        // 4096, about 28 degrees). The sine part gives the ground speed and the
                        // cosine part gives the upward speed.
                        this.launchSpeed = this.power * SpriteSet.sin(this.elevation << 4) >> 13;
                        this.power = this.power * SpriteSet.cos(this.elevation << 4) >> 16;
                        // Frame 4 starts the launch animation.
                        this.swingFrame = 4;
                    }
                    break;
                case 4:
                    this.ballFrame += 1;
                    this.ballFrame &= 0x3;
                    // Advances the launch animation by one frame; 6 wraps to 0, and 0 stays put.
                    if (this.swingFrame == 6) {
                        this.swingFrame = 0;
                    } else if (this.swingFrame != 0) {
                        this.swingFrame += 1;
                    }
                    this.ballScreenX = this.playerX;
                    this.ballScreenY = this.playerY;
                    // A puff at the player marks the launch.
                    drawExplosion(GameState.sprites, this.playerX, this.playerY);
                    this.ballX = this.ballScreenX << 16;
                    this.ballY = this.ballScreenY << 16;
                    // Overall, vx is power · sin(elevation) · sin(aim) shifted right by 17, and vy
                    // uses cos(aim) shifted by 18, the halved y of the view.
                    this.ballVx = this.launchSpeed * SpriteSet.sin(this.aimAngle) >> 4;
                    this.ballVy = this.launchSpeed * SpriteSet.cos(this.aimAngle) >> 5;
                    this.ballHeight = 0;
                    this.flightTick = 1;
                    this.prevBallX = this.ballScreenX;
                    this.prevBallY = this.ballScreenY;
                    this.previousHeight = 0;
                    this.prevBallHeight = this.ballHeight;
                    this.state = 5;
                    // Plays one of three bounce sounds, chosen with GameState.random(3).
                    GameState.playBounceSound(GameState.random(3));
                    break;
                case 5:
                    if (this.swingFrame == 6) {
                        this.swingFrame = 0;
                    } else if (this.swingFrame != 0) {
                        this.swingFrame += 1;
                    }
                    this.ballFrame += 1;
                    this.ballFrame &= 0x3;
                    // Flight tick. If the step to the next position is blocked, the ball does not
                    // move this tick and bounces off at half speed. Only y reverses if moving in x
                    // alone is clear, only x reverses if moving in y alone is clear, and otherwise
                    // both reverse.
                    if (GameState.isBlocked(this.ballX >> 16, this.ballY >> 16, this.ballX + this.ballVx >> 16,
                            this.ballY + this.ballVy >> 16)) {
                        drawExplosion(GameState.sprites, this.ballScreenX, this.ballScreenY - this.ballHeight);
                        if (!GameState.isBlocked(this.ballX >> 16, this.ballY >> 16, this.ballX + this.ballVx >> 16,
                                this.ballY >> 16)) {
                            this.ballVy = -this.ballVy >> 1;
                        } else if (!GameState.isBlocked(this.ballX >> 16, this.ballY >> 16, this.ballX >> 16,
                                this.ballY + this.ballVy >> 16)) {
                            this.ballVx = -this.ballVx >> 1;
                        } else {
                            this.ballVx = -this.ballVx >> 1;
                            this.ballVy = -this.ballVy >> 1;
                        }
                    } else {
                        // Otherwise, a bouncer at the ball's position and height reverses vy, and
                        // the ball then moves one step.
                        if (isHit(this.ballX >> 16, this.ballY >> 16, this.ballHeight)) {
                            this.ballVy = -this.ballVy;
                            drawExplosion(GameState.sprites, this.ballScreenX, this.ballScreenY - this.ballHeight);
                        }
                        this.ballX += this.ballVx;
                        this.ballY += this.ballVy;
                    }
                    // Height follows h = power·t - t², with t counting ticks from launch or the
                    // last landing, an arc with gravity 2. For example, power 20 peaks at t = 10
                    // with 100 px and comes back to 0 at t = 20.
                    this.previousHeight = this.ballHeight;
                    this.ballHeight = this.power * this.flightTick - (2 * this.flightTick * this.flightTick >> 1);
                    if (this.ballHeight < 0) {
                        this.ballHeight = 0;
                    }
                    this.flightTick += 1;
                    // On each landing the ball keeps three quarters of its power (49152 / 65536),
                    // restarts the arc, and bounced marks the shot as no longer clean. Power 20
                    // goes 15, 11, 8, 6, 4, 3, 2, 1; a landing that finds power below 2 ends the
                    // shot with state 0 and one fewer shot.
                    if (this.ballHeight <= 0) {
                        if (this.power < 2) {
                            this.state = 0;
                            this.shotsLeft -= 1;
                        }
                        this.power = this.power * 49152 >> 16;
                        this.flightTick = 1;
                        this.bounced = true;
                    }
                    this.ballScreenX = this.ballX >> 16;
                    this.ballScreenY = this.ballY >> 16;
                    if (this.deflectorEnabled) {
                        checkShot(this.ballScreenX, this.ballScreenY, this.ballHeight);
                    }
                    // Each target whose radius [13] contains the ball's ground point, compared
                    // squared, is tested by height. A hit shakes the target for 8 frames and
                    // leaves a puff, and a later target in the loop overrides an earlier one's
                    // state and hitIndex.
                    this.loopIndex = 0;
                    while (this.loopIndex < this.targets.length) {
                        this.targetDx = this.targets[this.loopIndex][1] - this.ballScreenX;
                        this.targetDy = this.targets[this.loopIndex][2] - this.ballScreenY;
                        this.scratch = this.targetDx * this.targetDx + this.targetDy * this.targetDy;
                        if (this.scratch < this.targets[this.loopIndex][13] * this.targets[this.loopIndex][13]) {
                            // Low targets, height 16 or less, react only while the ball is under
                            // 32 px and has just come down through the target height, for example
                            // from 20 to 12 past 16. The ball came down, so previousHeight is not
                            // below ballHeight and the hit scores through state 6.
                            if (this.targets[this.loopIndex][3] <= 16) {
                                if ((this.ballHeight < 32) && (this.previousHeight >= this.targets[this.loopIndex][3])
                                        && (this.ballHeight <= this.targets[this.loopIndex][3])) {
                                    if (this.previousHeight < this.ballHeight) {
                                        this.state = 8;
                                        this.targets[this.loopIndex][4] = 8;
                                        drawExplosion(GameState.sprites, this.ballScreenX,
                                                this.ballScreenY - this.ballHeight);
                                        this.hitIndex = this.loopIndex;
                                    } else {
                                        this.state = 6;
                                        this.targets[this.loopIndex][4] = 8;
                                        drawExplosion(GameState.sprites, this.ballScreenX,
                                                this.ballScreenY - this.ballHeight);
                                        this.hitIndex = this.loopIndex;
                                    }
                                }
                            } else if (this.ballHeight < this.targets[this.loopIndex][3] + 4) {
                                // Taller targets: below the top plus 4, a rising ball rebounds. A
                                // falling ball within 16 px of that line scores if it came down
                                // through the top this tick and rebounds otherwise. For a target
                                // of height 32, going from 34 to 30 scores, going from 28 to 25
                                // rebounds, and at 10 px nothing happens because |10 - 36| is 26.
                                if (this.previousHeight < this.ballHeight) {
                                    this.state = 8;
                                    this.targets[this.loopIndex][4] = 8;
                                    drawExplosion(GameState.sprites, this.ballScreenX,
                                            this.ballScreenY - this.ballHeight);
                                    this.hitIndex = this.loopIndex;
                                } else if (Math.abs(this.ballHeight - (this.targets[this.loopIndex][3] + 4)) < 16) {
                                    if ((this.previousHeight >= this.targets[this.loopIndex][3])
                                            && (this.ballHeight <= this.targets[this.loopIndex][3])) {
                                        this.state = 6;
                                        this.targets[this.loopIndex][4] = 8;
                                        drawExplosion(GameState.sprites, this.ballScreenX,
                                                this.ballScreenY - this.ballHeight);
                                        this.hitIndex = this.loopIndex;
                                    } else {
                                        this.state = 8;
                                        this.targets[this.loopIndex][4] = 8;
                                        drawExplosion(GameState.sprites, this.ballScreenX,
                                                this.ballScreenY - this.ballHeight);
                                        this.hitIndex = this.loopIndex;
                                    }
                                }
                            }
                        }
                        this.loopIndex += 1;
                    }
                    break;
                case 6:
                    // Scoring tick, held while hitDelay is non-zero. A hit before any landing is
                    // clean, which starts the popup and sets the target's flag; a hit after a
                    // landing clears cleanHit.
                    if (this.hitDelay != 0) {
                        break;
                    }
                    this.swingFrame = 0;
                    if (!this.bounced) {
                        this.cleanHit = true;
                        this.popupTimer = 24;
                        if (!this.hitFlags[this.hitIndex]) {
                            this.hitFlags[this.hitIndex] = true;
                        }
                    } else {
                        this.cleanHit = false;
                    }
                    // The shot ends either way; only a hit on the marked target scores.
                    this.state = 0;
                    this.shotsLeft -= 1;
                    if (this.markedTarget == this.hitIndex) {
                        // A deflected ball earns half the reward and keeps the same marked target.
                        if (this.deflected) {
                            this.score += this.reward >> 1;
                        } else if (this.markedTarget == this.hitIndex) {
                            // Otherwise a new target is marked, and the hit is scored by the hit
                            // target's radius [13] and height [3]. Each band can add the reward
                            // and a quick-hit bonus. When the target differs from the last scoring
                            // one, a band also adds time and shows a popup. Adding to startTime
                            // adds time, because the HUD shows 30 s minus (now - startTime).
                            this.chooseTarget();
                            // Radius above 16: the reward only if the target moves, plus 1 s and
                            // popup frame 2 for a new target.
                            if (this.targets[this.hitIndex][13] > 16) {
                                if (this.targets[this.hitIndex][5] == 1) {
                                    this.score += this.reward;
                                }
                                if (this.lastHitIndex != this.hitIndex) {
                                    this.startTime += 1000L;
                                    this.lastHitIndex = this.hitIndex;
                                    this.showPopup(2, this.targets[this.hitIndex][1],
                                            this.targets[this.hitIndex][2] - 48);
                                }
                            } else if (this.targets[this.hitIndex][3] > 32) {
                                // Height above 32: the reward if the target moves, a quarter more
                                // for a quick hit, and 2 s with popup frame 3 for a new target.
                                if (this.targets[this.hitIndex][5] == 1) {
                                    this.score += this.reward;
                                }
                                if (this.attempts < 2) {
                                    this.score += this.reward >> 2;
                                }
                                if (this.lastHitIndex != this.hitIndex) {
                                    this.startTime += 2000L;
                                    this.lastHitIndex = this.hitIndex;
                                    this.showPopup(3, this.targets[this.hitIndex][1],
                                            this.targets[this.hitIndex][2] - 48);
                                }
                            } else if (this.targets[this.hitIndex][3] > 16) {
                                // Height above 16: the same as the band above, plus 250 points on
                                // every hit.
                                if (this.targets[this.hitIndex][5] == 1) {
                                    this.score += this.reward;
                                }
                                if (this.attempts < 2) {
                                    this.score += this.reward >> 2;
                                }
                                if (this.lastHitIndex != this.hitIndex) {
                                    this.startTime += 2000L;
                                    this.lastHitIndex = this.hitIndex;
                                    this.showPopup(3, this.targets[this.hitIndex][1],
                                            this.targets[this.hitIndex][2] - 48);
                                }
                                this.score += 250;
                            } else {
                                // Remaining targets: 5 s and popup frame 0 for a new target, the
                                // reward (doubled from level 10), and half again for a quick hit.
                                // For example, reward 203 at level 6 with attempts 1 gives 203 +
                                // 101 = 304.
                                if (this.lastHitIndex != this.hitIndex) {
                                    this.startTime += 5000L;
                                    this.lastHitIndex = this.hitIndex;
                                    this.showPopup(0, this.targets[this.hitIndex][1],
                                            this.targets[this.hitIndex][2] - 48);
                                }
                                if (this.level >= 10) {
                                    this.score += this.reward << 1;
                                } else {
                                    this.score += this.reward;
                                }
                                if (this.attempts < 2) {
                                    this.score += this.reward >> 1;
                                }
                            }
                            // A marked hit resets the miss count that drives the target rotation.
                            this.attempts = 0;
                        }
                    }
                    break;
                case 8:
                    this.swingFrame = 0;
                    // Rebound: reverses whichever of ballVx and ballVy is larger as a signed value
                    // and steps once along it, and the shot then ends. Outside mode 2 the bounce
                    // callback runs at most once per shot.
                    if (this.ballVx > this.ballVy) {
                        this.ballVx = -this.ballVx;
                        this.ballX += this.ballVx;
                    } else {
                        this.ballVy = -this.ballVy;
                        this.ballY += this.ballVy;
                    }
                    if ((mode != 2) && (!this.bouncePlayed)) {
                        GameState.onBounce();
                        this.bouncePlayed = true;
                    }
                    this.state = 0;
                    break;
                case 9:
                    this.state = 0;
                    break;
                case 13:
                    GameState.text.updateTextBox();
                    // After the tutorial the round goes back to the state saved in start(), and
                    // the flag is set so the tutorial is not shown again.
                    if (GameState.isDialogDone()) {
                        this.state = this.resumeState;
                        Settings.flags[2] = 2;
                    }
                    break;
                case 14:
                    this.state = 0;
                    break;
                case 16:
                    if (GameState.isStartPressed()) {
                        this.state = 0;
                        // When the ready prompt is passed, the clock restarts from now, and lastTick
                        // is reset so the pause check in state 0 does not fire.
                        this.startTime = System.currentTimeMillis();
                        this.lastTick = this.startTime;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Bouncers advance on every tick whatever the state, even after the state code threw.
        this.updateBouncers();
    }

    /**
     * True once the end banner has run out in render().
     */
    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * Sets the camera focus 79 px from the player along the aim. The y part is the cosine term
     * with its sign flipped twice, so it ends up added to playerY.
     */
    private void computeCameraTarget() {
        this.cameraTargetX = 79 * SpriteSet.sin(this.aimAngle);
        this.cameraTargetY = -(79 * SpriteSet.cos(this.aimAngle));
        this.cameraTargetX = this.playerX + (this.cameraTargetX >> 16);
        this.cameraTargetY = this.playerY - (this.cameraTargetY >> 16);
    }

    /**
     * Draws one frame. That means the world with the camera ahead of the aim, the bouncers,
     * targets and ball for the state, and the mode extras (targets, or the pendulum and its hit).
     * After that come the popup and sparks, the reward and hit sounds, and the HUD or overlays on
     * the full 240×320 clip. It also runs the timers for countdown, banner and marker, so frame
     * rate and tick rate both drive play.
     */
    public final void render(Graphics g, SpriteSet sprites) {
        try {
            // bobPhase steps by 4 per frame within 0..255, and << 4 spreads it over the 4096 angle
            // range, so one bob cycle takes 64 frames. >> 14 turns a 16.16 sine into plus or minus
            // 4 px around 16.
            bobPhase = bobPhase + 4 & 0xFF;
            bobOffset = 16 - (SpriteSet.sin(bobPhase << 4) >> 14);
            sprites.begin(g);
            this.computeCameraTarget();
            // The camera sits 55 px above the aim focus.
            sprites.setCamera(this.cameraTargetX, this.cameraTargetY - 55);
            // Bouncers are drawn before the rest of the world.
            this.drawBouncers();
            if (this.state >= 4) {
                sprites.layers[19].setPosition(this.panelX, this.panelY + 44);
                sprites.layers[19].paint(g);
            } else {
                sprites.layers[19].setPosition(this.panelX, this.panelY + 40);
                sprites.layers[19].paint(g);
            }
            if (this.deflectorEnabled) {
                this.drawDeflector();
            }
            // The marker timer runs per frame here, not per tick.
            if (this.markerTimer > 0) {
                this.markerTimer -= 1;
                this.drawTargetMarker(this.targets[this.markedTarget][1], this.targets[this.markedTarget][2], 65280);
            }
            // the aim angle picks one of eight poses
            switch (this.state) {
                // State 11 pins the camera to the static position and then draws as aiming does.
                case 11:
                    sprites.setCamera(cameraX, cameraY);
                case 0:
                    this.meterVisible = false;
                    this.meterFirstFrame = false;
                    this.drawParticles(g, sprites);
                    // Full-size barrel pitched by the elevation, with its shadow drawn first.
                    this.transformBarrel(65536, this.aimAngle, this.elevation << 4, 0);
                    this.drawBarrelShadow(this.aimAngle, this.playerX, this.playerY, 0);
                    this.drawBarrel(this.aimAngle, this.playerX, this.playerY, this.barrelColor);
                    // Sector = ((aimAngle + 1280) & 4095) >> 9, eight sectors of 512. aimAngle
                    // 2048 gives 3328 >> 9 = 6, where poseOffsets[6] is {4, 12, 1}, so the pose
                    // goes under the ball sprite; aimAngle 0 gives sector 2, which draws the ball
                    // first.
                    if (this.poseOffsets[(this.aimAngle + 1280 & 0xFFF) >> 9][2] == 1) {
                        sprites.drawSprite(Player.directionTable[(this.aimAngle + 1280 & 0xFFF) >> 9][3], 0, 1,
                                this.playerX + this.poseOffsets[(this.aimAngle + 1280 & 0xFFF) >> 9][0],
                                this.playerY + this.poseOffsets[(this.aimAngle + 1280 & 0xFFF) >> 9][1],
                                sprites.layers[15].getWidth() >> 1, sprites.layers[15].getHeight());
                        sprites.drawSprite(20, 0, 1, this.playerX, this.playerY,
                                sprites.layers[20].getWidth() >> 1, sprites.layers[20].getHeight());
                    } else {
                        sprites.drawSprite(20, 0, 1, this.playerX, this.playerY,
                                sprites.layers[20].getWidth() >> 1, sprites.layers[20].getHeight());
                        sprites.drawSprite(Player.directionTable[(this.aimAngle + 1280 & 0xFFF) >> 9][3], 0, 1,
                                this.playerX + this.poseOffsets[(this.aimAngle + 1280 & 0xFFF) >> 9][0],
                                this.playerY + this.poseOffsets[(this.aimAngle + 1280 & 0xFFF) >> 9][1],
                                sprites.layers[15].getWidth() >> 1, sprites.layers[15].getHeight());
                    }
                    break;
                case 1:
                    this.meterColor = 211540 * this.power;
                    this.meterColor = this.meterColor >> 16 & 0xFF;
                    // The first charging frame shows the meter, starts it charging and zeroes its
                    // value.
                    if (!this.meterVisible) {
                        this.meterVisible = true;
                        this.meterCharging = true;
                        this.meterFirstFrame = true;
                        this.meterValue = 0;
                    } else {
                        this.meterFirstFrame = false;
                    }
                    // The barrel size pulses with the meter reading through 65536 + cos(meterValue
                    // << 3).
                    this.transformBarrel(65536 + SpriteSet.cos(this.meterValue << 3), this.aimAngle,
                            this.elevation << 4, 0);
                    this.drawBarrelShadow(this.aimAngle, this.playerX, this.playerY, 0);
                    this.drawBarrel(this.aimAngle, this.playerX, this.playerY, this.barrelColor);
                    // The same pose ordering as aiming, with pose frame 1.
                    if (this.poseOffsets[(this.aimAngle + 1280 & 0xFFF) >> 9][2] == 1) {
                        sprites.drawSprite(Player.directionTable[(this.aimAngle + 1280 & 0xFFF) >> 9][3], 1, 1,
                                this.playerX + this.poseOffsets[(this.aimAngle + 1280 & 0xFFF) >> 9][0],
                                this.playerY + this.poseOffsets[(this.aimAngle + 1280 & 0xFFF) >> 9][1],
                                sprites.layers[15].getWidth() >> 1, sprites.layers[15].getHeight());
                        sprites.drawSprite(20, 0, 1, this.playerX, this.playerY,
                                sprites.layers[20].getWidth() >> 1, sprites.layers[20].getHeight());
                    } else {
                        sprites.drawSprite(20, 0, 1, this.playerX, this.playerY,
                                sprites.layers[20].getWidth() >> 1, sprites.layers[20].getHeight());
                        sprites.drawSprite(Player.directionTable[(this.aimAngle + 1280 & 0xFFF) >> 9][3], 1, 1,
                                this.playerX + this.poseOffsets[(this.aimAngle + 1280 & 0xFFF) >> 9][0],
                                this.playerY + this.poseOffsets[(this.aimAngle + 1280 & 0xFFF) >> 9][1],
                                sprites.layers[15].getWidth() >> 1, sprites.layers[15].getHeight());
                    }
                    break;
                case 4:
                    // Launch: the pose at the current swing frame, and the ball sprite still at
                    // the player on layer 0.
                    sprites.drawSprite(Player.directionTable[(this.aimAngle + 1280 & 0xFFF) >> 9][3], this.swingFrame, 1,
                            this.playerX + this.poseOffsets[(this.aimAngle + 1280 & 0xFFF) >> 9][0],
                            this.playerY + this.poseOffsets[(this.aimAngle + 1280 & 0xFFF) >> 9][1],
                            sprites.layers[15].getWidth() >> 1, sprites.layers[15].getHeight());
                    sprites.drawSprite(20, 0, 0, this.ballScreenX, this.ballScreenY,
                            sprites.layers[20].getWidth() >> 1, sprites.layers[20].getHeight());
                    break;
                // In flight the meter stops charging. Flight and the states after it draw the
                // pose, then the ball with a trail from last frame's position.
                case 5:
                    this.meterCharging = false;
                case 7:
                case 8:
                case 9:
                    sprites.drawSprite(Player.directionTable[(this.aimAngle + 1280 & 0xFFF) >> 9][3], this.swingFrame, 1,
                            this.playerX + this.poseOffsets[(this.aimAngle + 1280 & 0xFFF) >> 9][0],
                            this.playerY + this.poseOffsets[(this.aimAngle + 1280 & 0xFFF) >> 9][1],
                            sprites.layers[15].getWidth() >> 1, sprites.layers[15].getHeight());
                    this.drawBall(this.ballScreenX, this.ballScreenY, this.ballHeight,
                            this.prevBallX - this.ballScreenX << 16, this.prevBallY - this.ballScreenY << 16,
                            this.prevBallHeight - this.ballHeight << 16);
                    if (mode != 2) {
                        // Outside mode 2, each frame over solid ground sets the count to 8, and
                        // the same frame takes it to 7. The shot therefore ends in state 0 only
                        // after seven more frames off solid ground.
                        if (GameState.sprites.isSolid(this.ballScreenX, this.ballScreenY)) {
                            this.solidTimer = 8;
                        }
                        if (this.solidTimer > 0) {
                            this.solidTimer -= 1;
                            if (this.solidTimer == 0) {
                                this.solidTimer = -1;
                                this.state = 0;
                            }
                        }
                    }
                    // This frame's ball is kept for next frame's trail.
                    this.prevBallX = this.ballScreenX;
                    this.prevBallY = this.ballScreenY;
                    this.prevBallHeight = this.ballHeight;
                    break;
                // State 10 hides the meter and then, like state 6, draws the pose and the ball.
                case 10:
                    this.meterVisible = false;
                    this.meterFirstFrame = false;
                case 6:
                    sprites.drawSprite(Player.directionTable[(this.aimAngle + 1280 & 0xFFF) >> 9][3], this.swingFrame, 1,
                            this.playerX + this.poseOffsets[(this.aimAngle + 1280 & 0xFFF) >> 9][0],
                            this.playerY + this.poseOffsets[(this.aimAngle + 1280 & 0xFFF) >> 9][1],
                            sprites.layers[15].getWidth() >> 1, sprites.layers[15].getHeight());
                    this.drawBall(this.ballScreenX, this.ballScreenY, this.ballHeight,
                            this.prevBallX - this.ballScreenX << 16, this.prevBallY - this.ballScreenY << 16,
                            this.prevBallHeight - this.ballHeight << 16);
                    this.prevBallX = this.ballScreenX;
                    this.prevBallY = this.ballScreenY;
                    this.prevBallHeight = this.ballHeight;
                    break;
                case 14:
                    sprites.setCamera(cameraX, cameraY);
                    sprites.drawSprite(20, 0, 1, this.playerX, this.playerY,
                            sprites.layers[20].getWidth() >> 1, sprites.layers[20].getHeight());
                    break;
                // Countdown state: particles, the ball sprite at the player, and world pose 2.
                case 15:
                    this.meterVisible = false;
                    this.meterFirstFrame = false;
                    this.drawParticles(g, sprites);
                    if (this.poseOffsets[(this.aimAngle + 1280 & 0xFFF) >> 9][2] == 1) {
                        sprites.drawSprite(20, 0, 1, this.playerX, this.playerY,
                                sprites.layers[20].getWidth() >> 1, sprites.layers[20].getHeight());
                    } else {
                        sprites.drawSprite(20, 0, 1, this.playerX, this.playerY,
                                sprites.layers[20].getWidth() >> 1, sprites.layers[20].getHeight());
                    }
                    GameState.world.drawPose(sprites, this.playerX, this.playerY, 2);
                    break;
                case 16:
                    this.meterVisible = false;
                    this.meterFirstFrame = false;
                    this.drawParticles(g, sprites);
                    if (this.poseOffsets[(this.aimAngle + 1280 & 0xFFF) >> 9][2] == 1) {
                        sprites.drawSprite(20, 0, 1, this.playerX, this.playerY,
                                sprites.layers[20].getWidth() >> 1, sprites.layers[20].getHeight());
                    } else {
                        sprites.drawSprite(20, 0, 1, this.playerX, this.playerY,
                                sprites.layers[20].getWidth() >> 1, sprites.layers[20].getHeight());
                    }
                    GameState.world.drawPose(sprites, this.playerX, this.playerY, 2);
                    break;
                case 17:
                    // The banner counts down timer, 80 frames from update(), and then marks the round
                    // finished.
                    timer -= 1;
                    if (timer < 0) {
                        this.finished = true;
                    }
                    GameState.world.drawPose(sprites, this.playerX, this.playerY,
                            GameState.world.poseForScore(this.score));
                    break;
                default:
                    break;
            }
            // Mode extras are drawn after the state drawing.
            switch (mode) {
                case 1:
                    this.drawTargets(g, sprites);
                    break;
                case 4:
                    this.drawSwing(g, sprites);
                    // While the ball is near the rope tip, using isNear() with the ball height as
                    // the limit, 10000 points are added every frame.
                    if (this.isNear(this.ballScreenX, this.ballScreenY, 128, this.ballHeight)) {
                        this.drawExplosion(sprites, this.posX + this.tipDx, this.posY + this.tipDy);
                        this.score += 10000;
                    }
                    break;
                default:
                    break;
            }

            if (mode != 2) {
                try {
                    // Spark bursts land within ±50 px across and 45..28 px above the hit target
                    // while the popup runs. Errors here are ignored.
                    if (this.popupTimer > 0) {
                        this.drawSparks(sprites, this.targets[this.hitIndex][1] - 50 + GameState.random(100),
                                this.targets[this.hitIndex][2] - 45 + GameState.random(18));
                        this.drawSparks(sprites, this.targets[this.hitIndex][1] - 50 + GameState.random(100),
                                this.targets[this.hitIndex][2] - 45 + GameState.random(18));
                    }
                } catch (Exception e) {
                }
            }

            // The popup moves each frame, and the overlay goes on top before the sprite pass ends.
            this.updatePopup();
            GameState.drawOverlay(g, GameState.sprites);
            sprites.end();

            // HUD and overlays draw on the full 240 by 320 screen.
            g.setClip(0, 0, 240, 320);
            try {
                // This block gets one frame per clean hit. It counts clean-hit flags 0 to 2, adds
                // the reward once per shot and picks commentary, and then the timer is zeroed.
                if (this.popupTimer > 0) {
                    this.popupTimer -= 1;
                    this.hitCount = 0;
                    if (this.hitFlags[0]) {
                        this.hitCount += 1;
                    }
                    if (this.hitFlags[1]) {
                        this.hitCount += 1;
                    }
                    if (this.hitFlags[2]) {
                        this.hitCount += 1;
                    }
                    if (!this.rewardGiven) {
                        this.score += this.reward;
                        this.rewardGiven = true;
                    }
                    // With no flags counted, a marker is drawn at the hit target. One to three
                    // flags show commentary 44, 45 or 46, or 68 for a deflected ball, none in mode
                    // 2.
                    switch (this.hitCount) {
                        case 0:
                            GameState.sprites.drawMarker(44, this.targets[this.hitIndex][1] + 4,
                                    this.targets[this.hitIndex][2] + 4);
                            break;
                        case 1:
                            if (this.deflected) {
                                if (mode != 2) {
                                    GameState.showCommentary(68, 0);
                                }
                                break;
                            }
                            if (mode != 2) {
                                GameState.showCommentary(44, 0);
                            }
                            break;
                        case 2:
                            if (this.deflected) {
                                if (mode != 2) {
                                    GameState.showCommentary(68, 0);
                                }
                                break;
                            }
                            if (mode != 2) {
                                GameState.showCommentary(45, 0);
                            }
                            break;
                        case 3:
                            if (this.deflected) {
                                if (mode != 2) {
                                    GameState.showCommentary(68, 0);
                                }
                                break;
                            }
                            if (mode != 2) {
                                GameState.showCommentary(46, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    this.popupTimer = 0;
                }
            } catch (Exception e) {
            }
            // Overlay by state: the tutorial panel and text in 13, the countdown in 15, the ready
            // prompt in 16, and otherwise the HUD and power meter.
            switch (this.state) {
                case 13:
                    GameState.sprites.layers[GameState.hudLayer].setFrame(0);
                    GameState.sprites.layers[GameState.hudLayer].setPosition(2, 84);
                    GameState.sprites.layers[GameState.hudLayer].paint(g);
                    GameState.text.paint(g);
                    GameState.drawSoftKeys(g, -1, 3);
                    break;
                case 15:
                    // The countdown runs here, once a frame for 64 frames, and then the round
                    // moves to the ready prompt in state 16.
                    if (this.countdown > 0) {
                        // The countdown message is skipped in mode 2, but the count still runs.
                        this.countdown -= 1;
                        if (mode != 2) {
                            GameState.drawMessage(g, 48);
                        }
                        break;
                    }
                    this.state = 16;
                    break;
                case 16:
                    GameState.drawPressKey(g);
                    break;
                default:
                    if (mode != 2) {
                        // Shows the seconds left from the 30 second limit. It can go negative for
                        // a frame before update() moves to state 17.
                        GameState.drawHud(g, (int) ((30000L - (System.currentTimeMillis() - this.startTime)) / 1000L),
                                this.score, -1);
                    }
                    // The meter reading drawn here is what update() reads as meterValue when fire is
                    // pressed.
                    if (this.meterVisible) {
                        this.meterValue = GameState.drawPowerMeter(g, this.playerX, this.playerY,
                                this.meterCharging, this.meterFirstFrame);
                    }
                    break;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Draws each target, first stepping the moving ones, then drawing each one shaken, bobbing or
     * still. An exception on one entry is printed and the loop goes on to the rest.
     */
    public final void drawTargets(Graphics g, SpriteSet sprites) {
        this.loopIndex = 0;
        while (this.loopIndex < this.targets.length) {
            try {
                this.spriteTransform = 0;
                if (this.targets[this.loopIndex][5] == 1) {
                    // A moving target steps [10] px toward its destination [6] each frame,
                    // changing only x. Stepping left mirrors the sprite with transform 2.
                    if (this.targets[this.loopIndex][1] < this.targets[this.loopIndex][6]) {
                        this.targets[this.loopIndex][1] += this.targets[this.loopIndex][10];
                    }
                    if (this.targets[this.loopIndex][1] > this.targets[this.loopIndex][6]) {
                        this.targets[this.loopIndex][1] -= this.targets[this.loopIndex][10];
                        this.spriteTransform = 2;
                    }
                    // swap destination and alternate point once reached
                    if (Math.abs(this.targets[this.loopIndex][1] - this.targets[this.loopIndex][6]) < 4) {
                        this.scratch = this.targets[this.loopIndex][6];
                        this.targets[this.loopIndex][6] = this.targets[this.loopIndex][8];
                        this.targets[this.loopIndex][8] = this.scratch;
                        this.scratch = this.targets[this.loopIndex][7];
                        this.targets[this.loopIndex][7] = this.targets[this.loopIndex][9];
                        this.targets[this.loopIndex][9] = this.scratch;
                    }
                }
                if (this.targets[this.loopIndex][2] < this.playerY) {
                    this.depth = 0;
                } else {
                    this.depth = 1;
                }
                // A shaken target counts [4] down and is jittered by up to half of [4] each way;
                // moving targets also bob by bobOffset.
                if (this.targets[this.loopIndex][4] > 0) {
                    this.targets[this.loopIndex][4] -= 1;
                    if (this.targets[this.loopIndex][5] == 1) {
                        sprites.drawSprite(this.targets[this.loopIndex][0], 0, this.depth,
                                this.targets[this.loopIndex][1] + (this.targets[this.loopIndex][4] >> 1)
                                        - GameState.random(this.targets[this.loopIndex][4]),
                                this.targets[this.loopIndex][2] + (this.targets[this.loopIndex][4] >> 1)
                                        - GameState.random(this.targets[this.loopIndex][4]) + bobOffset,
                                sprites.layers[this.targets[this.loopIndex][0]].getWidth() >> 1,
                                sprites.layers[this.targets[this.loopIndex][0]].getHeight(), 0,
                                this.spriteTransform);
                    } else {
                        sprites.drawSprite(this.targets[this.loopIndex][0], 0, this.depth,
                                this.targets[this.loopIndex][1] + (this.targets[this.loopIndex][4] >> 1)
                                        - GameState.random(this.targets[this.loopIndex][4]),
                                this.targets[this.loopIndex][2] + (this.targets[this.loopIndex][4] >> 1)
                                        - GameState.random(this.targets[this.loopIndex][4]),
                                sprites.layers[this.targets[this.loopIndex][0]].getWidth() >> 1,
                                sprites.layers[this.targets[this.loopIndex][0]].getHeight(), 0,
                                this.spriteTransform);
                    }
                } else if (this.targets[this.loopIndex][5] == 1) {
                    sprites.drawSprite(this.targets[this.loopIndex][0], 0, this.depth, this.targets[this.loopIndex][1],
                            this.targets[this.loopIndex][2] + bobOffset,
                            sprites.layers[this.targets[this.loopIndex][0]].getWidth() >> 1,
                            sprites.layers[this.targets[this.loopIndex][0]].getHeight(), 0,
                            this.spriteTransform);
                } else {
                    sprites.drawSprite(this.targets[this.loopIndex][0], 0, this.depth, this.targets[this.loopIndex][1],
                            this.targets[this.loopIndex][2],
                            sprites.layers[this.targets[this.loopIndex][0]].getWidth() >> 1,
                            sprites.layers[this.targets[this.loopIndex][0]].getHeight(), 0,
                            this.spriteTransform);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.loopIndex += 1;
        }
    }

    /**
     * Starts a popup of the given frame at (x, y) that lasts 24 frames.
     */
    public final void showPopup(int frame, int x, int y) {
        this.popupLife = 48;
        this.popupX = x;
        this.popupY = y;
        this.popupFrame = frame;
    }

    /**
     * Draws the popup popupLife px below its end point, so it rises 2 px per frame from 46 px
     * below the point to the point itself.
     */
    public final void updatePopup() {
        if (this.popupLife > 0) {
            this.popupLife -= 2;
            GameState.sprites.drawSprite(GameState.plusFiveSlot, this.popupFrame, 3, this.popupX,
                    this.popupY + this.popupLife, 8, 4, 0, 0);
        }
    }

    private void drawParticles(Graphics g, SpriteSet sprites) {
        sprites.particles.paint(g, sprites, 64, 0);
    }

    /**
     * Spawns six spark particles at (x, y). Each gets a random sideways value 8 -
     * GameState.random(16) and an upward value -GameState.random(8), both shifted into 16.16 at
     * half-px scale.
     */
    private void drawSparks(SpriteSet sprites, int x, int y) {
        sprites.particles.spawn(GameState.sparkSprite, x, y, 8 - GameState.random(16) << 15,
                -GameState.random(8) << 15, 10, 2);
        sprites.particles.spawn(GameState.sparkSprite, x, y, 8 - GameState.random(16) << 15,
                -GameState.random(8) << 15, 10, 2);
        sprites.particles.spawn(GameState.sparkSprite, x, y, 8 - GameState.random(16) << 15,
                -GameState.random(8) << 15, 10, 2);
        sprites.particles.spawn(GameState.sparkSprite, x, y, 8 - GameState.random(16) << 15,
                -GameState.random(8) << 15, 10, 2);
        sprites.particles.spawn(GameState.sparkSprite, x, y, 8 - GameState.random(16) << 15,
                -GameState.random(8) << 15, 10, 2);
        sprites.particles.spawn(GameState.sparkSprite, x, y, 8 - GameState.random(16) << 15,
                -GameState.random(8) << 15, 10, 2);
    }

    /**
     * Spawns five puffs at (x, y). The first two use values at twice the scale of the other three
     * (<< 15 against << 14) and pass 20 where the other three pass 10.
     */
    private void drawExplosion(SpriteSet sprites, int x, int y) {
        sprites.particles.spawn(GameState.puffA, x, y, 8 - GameState.random(16) << 15, -GameState.random(8) << 15, 20, 0);
        sprites.particles.spawn(GameState.puffB, x, y, 8 - GameState.random(16) << 15, -GameState.random(8) << 15, 20, 0);
        sprites.particles.spawn(GameState.puffC, x, y, 8 - GameState.random(16) << 14, -GameState.random(8) << 14, 10, 0);
        sprites.particles.spawn(GameState.puffD, x, y, 8 - GameState.random(16) << 14, -GameState.random(8) << 14, 10, 0);
        sprites.particles.spawn(GameState.puffE, x, y, 8 - GameState.random(16) << 14, -GameState.random(8) << 14, 10, 0);
    }

    /**
     * Draws the ball's ground shadow from layer 21 at the ground point and the ball lifted by
     * height. A trail follows toward last frame's position when the ball moved far enough; dx, dy
     * and dz are last frame minus this frame in 16.16.
     */
    private void drawBall(int x, int y, int height, int dx, int dy, int dz) {
        GameState.sprites.drawSprite(21, 0, 0, x, y, GameState.sprites.layers[21].getWidth() >> 1, 0);
        GameState.sprites.drawSprite(20, this.ballFrame, 1, x, y,
                GameState.sprites.layers[20].getWidth() >> 1,
                GameState.sprites.layers[20].getHeight() + height);
        // a longer trail is drawn the faster the ball moves
        this.trailLength = (dx >> 16) * (dx >> 16) + (dy >> 16) * (dy >> 16) + (dz >> 16) * (dz >> 16);
        // A squared move of 49 to 96 gives two trail sprites, a quarter and a half of the way
        // back. An 8 px step gives 64, with trail sprites 2 and 4 px back.
        if (this.trailLength > 48 && this.trailLength <= 96) {
            GameState.sprites.drawSprite(GameState.bonusSprite, 1, 0, x + (dx >> 18), y + (dy >> 18),
                    GameState.sprites.layers[20].getWidth() >> 1,
                    GameState.sprites.layers[20].getHeight() + height + (dz >> 18));
            GameState.sprites.drawSprite(GameState.bonusSprite, 2, 0, x + (dx >> 17), y + (dy >> 17),
                    GameState.sprites.layers[20].getWidth() >> 1,
                    GameState.sprites.layers[20].getHeight() + height + (dz >> 17));
            return;
        }
        // Above 96, for example a 10 px step giving 100, four trail sprites sit a quarter, half,
        // three quarters and all of the way back.
        if (this.trailLength > 96) {
            GameState.sprites.drawSprite(GameState.bonusSprite, 0, 0, x + (dx >> 18), y + (dy >> 18),
                    GameState.sprites.layers[20].getWidth() >> 1,
                    GameState.sprites.layers[20].getHeight() + height + (dz >> 18));
            GameState.sprites.drawSprite(GameState.bonusSprite, 1, 0, x + (dx >> 17), y + (dy >> 17),
                    GameState.sprites.layers[20].getWidth() >> 1,
                    GameState.sprites.layers[20].getHeight() + height + (dz >> 17));
            GameState.sprites.drawSprite(GameState.bonusSprite, 2, 0, x + (dx >> 17) + (dx >> 18),
                    y + (dy >> 17) + (dy >> 18), GameState.sprites.layers[20].getWidth() >> 1,
                    GameState.sprites.layers[20].getHeight() + height + (dz >> 17) + (dz >> 18));
            GameState.sprites.drawSprite(GameState.bonusSprite, 3, 0, x + (dx >> 16), y + (dy >> 16),
                    GameState.sprites.layers[20].getWidth() >> 1,
                    GameState.sprites.layers[20].getHeight() + height + (dz >> 16));
        }
    }

    /**
     * Draws the shadow and the ball at the deflector launch point, both moved down by the shadow
     * sprite's width, with the ball lifted by height.
     */
    private void drawShadowBall(int x, int y, int height, int dx, int dy, int dz) {
        GameState.sprites.drawSprite(21, 0, 0, x, y + GameState.sprites.layers[21].getWidth(),
                GameState.sprites.layers[21].getWidth() >> 1, 0);
        GameState.sprites.drawSprite(20, 0, 1, x, y + GameState.sprites.layers[21].getWidth(),
                GameState.sprites.layers[20].getWidth() >> 1,
                GameState.sprites.layers[20].getHeight() + height);
    }
}
