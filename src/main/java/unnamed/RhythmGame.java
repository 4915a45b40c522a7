/*
 * Runs a timed arrow-matching minigame in which beats rise up the screen and a direction key
 * pressed while the nearest live beat is near a target window scores, fills energy or adds damage.
 * start resets everything and loads the first animation, then update steps a state machine: 0
 * waits, 1 waits for the start key, 4 and 5 play a one-tick intro, 3 is play and 2 is the finish.
 * During play, updateBeats spawns, moves and judges beats, then calls advanceFrame, which steps
 * the packed animation held in frames. Reaching 100 energy starts a boost that stops spawning;
 * once the field stays empty long enough, nextRound raises the pace and queues a harder animation
 * that advanceFrame loads when the current loop ends.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class RhythmGame implements GameObject {
    public boolean finished;
    public boolean paused;
    /**
     * Pending score change, applied and zeroed at the end of each updateBeats: a positive value
     * adds to score and streak, a negative one only lowers streak.
     */
    public int scoreDelta;
    public int score;
    /**
     * Kept within 0..100 by updateBeats; each wrong, late or passed live beat adds 8.
     */
    public int damage;
    /**
     * Capped at 100; reaching 100 starts the boost.
     */
    public int energy;
    /**
     * Energy per tight hit; set in start to 17, 13 or 16 by difficulty, and a looser hit gives a
     * quarter of it.
     */
    public int hitPower;
    public int streak;
    /**
     * Incremented once per nextRound; start presets it from difficulty so the first call lands one
     * above baseRound.
     */
    public int completedRounds;
    public int baseRound;
    /**
     * Set by nextRound and consumed by advanceFrame at the animation's loop point.
     */
    public boolean pendingReload;
    /**
     * Occupied beat slots counted during the last updateBeats; a boost only ends while it is zero.
     */
    public int beatCount;
    public int clearTimer;
    public boolean boostActive;
    /**
     * Counts down once per play tick outside a boost; elapsedTime does not advance until it
     * reaches zero.
     */
    public int graceTicks;
    /**
     * Play time in steps of just over 1200 ms, compared against timeLimit.
     */
    public int elapsedTime;
    /**
     * Milliseconds between animation steps, passed to advanceFrame.
     */
    private int frameDelay;
    private int baseFrameDelay;
    /**
     * Two ints per frame, so frameIndex always points at a frame's first int and moves by 2.
     */
    public int[] frames;
    public static int spriteBase;
    public static int altSpriteBase;
    public int frameIndex;
    /**
     * Index of the last frame whose type is 3; playback wraps here, or to 0 when no such frame
     * exists.
     */
    private int loopStart;
    private long lastFrameTime;
    private long stateStartTime;
    public int timeLimit;
    public int bodySprite;
    public int bodyFrame;
    public int ballOffsetX;
    public int ballOffsetY;
    public int ballHeight;
    public int frameType;
    public int ballFlag;
    public int x;
    public int y;
    public int viewX;
    /**
     * Starts at -256 and eases to 0 in render, sliding the camera, target box and energy bar into
     * place.
     */
    public int slideOffset;
    public int slideSpeed;
    public int viewY;
    public int animTick;
    /**
     * Indices into frames of every frame whose type is 1, rebuilt on each load.
     */
    private int[] keyFrames;
    /**
     * Bit 0 chooses the small per-round time bonus in nextRound.
     */
    private int flags;
    /**
     * 0 wait, 1 await start key, 4 and 5 intro, 3 play, 2 finishing.
     */
    private int state;
    public int introFrame;
    public int beatInterval;
    public int reserved;
    /**
     * Start time of state 2, which ends 2.5 s later.
     */
    private long finishStartTime;
    /**
     * Counts every beat freed for leaving the field, judged or not; reset each round.
     */
    private int missCount;
    // Per beat: [0] status, [1] direction, [2] x, [3] y, [4] x speed, [5] y speed
    private int[][] beats;
    /**
     * Vertical offset of the target window's centre from y 80.
     */
    private int targetOffset;
    private int targetVelocity;
    private int nextSpawnY;
    /**
     * Shared loop cursor used by resetBeats, updateBeats and render, so none of them may run
     * inside another's loop.
     */
    private int beatIndex;
    private int spawnGap;
    /**
     * Positive values force spacer beats; reset to 0 when a boost ends.
     */
    private int skipCount;
    private int jitter;
    /**
     * Target box shake amplitude; a tight hit sets 12, a looser one 5, and render lowers it by one
     * per frame.
     */
    private int shake;

    /**
     * Ten beat slots of six ints each; hitPower and beatInterval here are overwritten by start and
     * nextRound.
     */
    public RhythmGame() {
        this.scoreDelta = 0;
        this.score = 0;
        this.damage = 0;
        this.energy = 0;
        this.hitPower = 17;
        this.frameIndex = 0;
        this.beatInterval = 40;
        this.beats = new int[10][6];
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final int getScore() {
        return this.score;
    }

    /**
     * Maps a level to one of the freestyle_0N.fs3 resources; levels 0 to 11 use the table and any
     * other value uses file 6.
     */
    public final void loadAnimation(int level) {
        int fileIndex;
        switch(level) {
        case 0:
            fileIndex = 3;
            break;
        case 1:
            fileIndex = 1;
            break;
        case 2:
            fileIndex = 2;
            break;
        case 3:
            fileIndex = 3;
            break;
        case 4:
            fileIndex = 2;
            break;
        case 5:
            fileIndex = 4;
            break;
        case 6:
            fileIndex = 3;
            break;
        case 7:
            fileIndex = 5;
            break;
        case 8:
            fileIndex = 4;
            break;
        case 9:
            fileIndex = 6;
            break;
        case 10:
            fileIndex = 3;
            break;
        case 11:
            fileIndex = 4;
            break;
        default:
            fileIndex = 6;
            break;
        }

        this.loopStart = 0;

        try {
            // DataInputStream.readInt reads big-endian, so the header and frames must be stored in
            // that byte order.
            InputStream in = this.getClass().getResourceAsStream("/freestyle_0" + fileIndex + ".fs3");
            DataInputStream stream = new DataInputStream(in);
            // Header magic, then the frame count; each frame is stored as two ints
            if(stream.readInt() == 322376503) {
                // The old array is dropped and garbage collection is asked for before the new one
                // is allocated, so both never have to fit in memory at once.
                this.frames = null;
                System.gc();
                int frameCount = stream.readInt();
                this.frames = new int[frameCount << 1];

                for(int index = 0; index < frameCount << 1; ++index) {
                    this.frames[index] = stream.readInt();
                }
            }

            stream.close();
        } catch (Exception e) {
        }

        // Two passes are made over frames: the first sizes keyFrames and finds loopStart, and the
        // second fills keyFrames.
        int keyFrameCount = 0;

        for(int index = 0; index < this.frames.length; index += 2) {
            // Frame type is bits 8 to 15 of a frame's second int, read as a signed byte; for a
            // second int of 0x00000300 the type is 3.
            this.frameType = (byte)(255 & this.frames[index + 1] >> 8);
            if(this.frameType == 1) {
                ++keyFrameCount;
            }

            if(this.frameType == 3) {
                // Later type-3 frames overwrite earlier ones, so the last one wins.
                this.loopStart = index;
            }
        }

        this.keyFrames = new int[keyFrameCount];
        int count = 0;

        for(int index = 0; index < this.frames.length; index += 2) {
            this.frameType = (byte)(255 & this.frames[index + 1] >> 8);
            if(this.frameType == 1) {
                this.keyFrames[count] = index;
                ++count;
            }
        }

        this.frameIndex = 0;
    }

    /**
     * Sets up a new game at (x, y); flags is kept for nextRound's time bonus.
     */
    public final void start(int x, int y, int flags) {
        // Shows dialog 222 only while flags[5] is 0, then marks it 2 so it appears once; update
        // waits on the dialog while paused.
        if(Settings.flags[5] == 0) {
            this.paused = true;
            GameState.dialog.show(222);
            Settings.flags[5] = 2;
        }

        // For difficulty 1, completedRounds is 3, so nextRound raises it to 4; 4 - 1 equals
        // baseRound, so no time bonus or reload happens and beatInterval becomes 36.
        switch(Settings.difficulty) {
        case 0:
            this.completedRounds = 0;
            this.baseRound = 0;
            break;
        case 1:
            this.completedRounds = 3;
            this.baseRound = 3;
            break;
        case 2:
            this.completedRounds = 4;
            this.baseRound = 4;
            break;
        default:
            break;
        }

        this.clearTimer = 0;
        this.boostActive = false;
        this.pendingReload = false;
        // nextRound runs before frameDelay and timeLimit are set below, so the values assigned
        // here are the ones the first round uses.
        this.nextRound();
        this.graceTicks = 50;
        this.loadAnimation(1);
        this.flags = flags;
        this.state = 0;
        this.finished = false;
        this.frameIndex = 0;
        this.scoreDelta = 0;
        this.score = 0;
        this.x = x;
        this.y = y;
        this.viewX = this.x + 60;
        this.viewY = this.y - 32;
        this.slideOffset = -256;
        this.slideSpeed = 0;
        this.lastFrameTime = System.currentTimeMillis();
        this.introFrame = 2;
        this.baseFrameDelay = 60;
        this.frameDelay = this.baseFrameDelay;
        this.stateStartTime = System.currentTimeMillis();
        // Frees every slot, unlike nextRound, which frees only beats below y 384.
        this.clearBeats();
        this.damage = 0;
        this.energy = 0;
        this.timeLimit = 30;
        this.elapsedTime = 0;
        this.targetVelocity = 0;
        // A nonzero targetOffset on the harder levels seeds the target bob in update; for 7 it
        // moves 7, 6, 4, 1, -3, -6.
        if(Settings.difficulty == 0) {
            this.hitPower = 17;
            this.targetOffset = 0;
        } else if(Settings.difficulty == 1) {
            this.hitPower = 13;
            this.targetOffset = 5;
        } else {
            this.hitPower = 16;
            this.targetOffset = 7;
        }
    }

    public final void update() {
        // While paused only the text box runs; on close, stateStartTime restarts so the wait is
        // timed from the dialog's end.
        if(this.paused) {
            GameState.text.updateTextBox();
            if(GameState.isDialogDone()) {
                this.paused = false;
                this.stateStartTime = System.currentTimeMillis();
            }

        } else {
            switch(this.state) {
            case 0:
                // Waits 3 s, or 6 s when Effects.retryMode is set, before asking for the start
                // key.
                if(!Effects.retryMode && System.currentTimeMillis() - this.stateStartTime > 3000L || Effects.retryMode && System.currentTimeMillis() - this.stateStartTime > 6000L) {
                    this.state = 1;
                    this.stateStartTime = System.currentTimeMillis();
                }
                break;
            case 1:
                if(GameState.isStartPressed()) {
                    GameState.beginRound();
                    this.state = 4;
                    this.stateStartTime = System.currentTimeMillis();
                    this.graceTicks = 50;
                }
                break;
            case 2:
                if(System.currentTimeMillis() - this.finishStartTime > 2500L) {
                    GameState.endRound();
                    this.finished = true;
                }
                break;
            case 3:
                // The grace countdown pauses during a boost, like the play clock.
                if(!this.boostActive && this.graceTicks > 0) {
                    --this.graceTicks;
                }

                // stateStartTime resets even when no time is counted, so a boost or grace period
                // never banks time.
                if(System.currentTimeMillis() - this.stateStartTime > 1200L) {
                    if(!this.boostActive && !this.paused && this.graceTicks <= 0) {
                        ++this.elapsedTime;
                    }

                    this.stateStartTime = System.currentTimeMillis();
                }

                // The check is strictly greater, so a timeLimit of 30 ends play once elapsedTime
                // reaches 31.
                if(this.elapsedTime > this.timeLimit) {
                    this.state = 2;
                    this.finishStartTime = System.currentTimeMillis();
                }

                // The target window bobs up and down on the harder difficulties
                if(Settings.difficulty != 0) {
                    // The velocity is always pushed back toward zero offset, so the window swings
                    // through the centre and back.
                    if(this.targetOffset > 0) {
                        --this.targetVelocity;
                    } else {
                        ++this.targetVelocity;
                    }

                    this.targetOffset += this.targetVelocity;
                }

                this.updateBeats();
                break;
            // State 4 lasts one tick to set up the intro pose, then state 5 shows it for one tick
            // before play starts at frame 0.
            case 4:
                this.state = 5;
                this.introFrame = 2;
                this.lastFrameTime = System.currentTimeMillis();
                break;
            case 5:
                this.state = 3;
                this.frameIndex = 0;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Counts a round and sets the pace; the first call after start skips the bonus because
     * completedRounds - 1 equals baseRound.
     */
    private void nextRound() {
        ++this.completedRounds;
        if(this.completedRounds > 1 && this.completedRounds - 1 != this.baseRound) {
            this.pendingReload = true;
            // frameDelay stops shrinking once it is 70 or below.
            if(this.frameDelay > 70) {
                this.frameDelay -= 3;
            }

            GameState.showCommentary(89, 0);
            // With bit 0 clear, the bonus grows with the round: at difficulty 0, round 2 adds 10 +
            // 32 = 42 time units.
            if((this.flags & 1) > 0) {
                this.timeLimit += 4;
            } else {
                this.timeLimit += 10 + (this.completedRounds << 4);
            }
        }

        // Falls by one per round from 40 and is fixed at 25 from round 12 on.
        if(this.completedRounds < 12) {
            this.beatInterval = 40 - this.completedRounds;
        } else {
            this.beatInterval = 25;
        }

        this.streak = 0;
        this.missCount = 0;
        // Frees only beats below y 384, so beats still in view stay in place.
        this.resetBeats(true);
    }

    private void clearBeats() {
        this.resetBeats(false);
    }

    /**
     * With offscreenOnly, only slots whose y is past 384 are freed; otherwise every slot is freed.
     */
    private void resetBeats(boolean offscreenOnly) {
        for(this.beatIndex = 0; this.beatIndex < this.beats.length; ++this.beatIndex) {
            if(offscreenOnly) {
                if(this.beats[this.beatIndex][3] > 384) {
                    this.beats[this.beatIndex][0] = 0;
                }
            } else {
                this.beats[this.beatIndex][0] = 0;
            }
        }

    }

    /**
     * Spawns, moves and judges beats for one play tick, applies score and energy, handles boost
     * start and end, then advances the animation.
     */
    private void updateBeats() {
        // Gap between queued beats: round 5 gives 62, and from round 12 on the floor of 48 holds.
        this.spawnGap = 72 - (this.completedRounds << 1);
        if(this.spawnGap < 48) {
            this.spawnGap = 48;
        }

        // New beats queue below the lowest occupied slot, or below y 352 if none is lower, one gap
        // further each.
        this.nextSpawnY = 352;

        for(this.beatIndex = 0; this.beatIndex < this.beats.length; ++this.beatIndex) {
            if(this.beats[this.beatIndex][0] != 0 && this.beats[this.beatIndex][3] > this.nextSpawnY) {
                this.nextSpawnY = this.beats[this.beatIndex][3];
            }
        }

        this.nextSpawnY += this.spawnGap;
        this.beatCount = 0;

        for(this.beatIndex = 0; this.beatIndex < this.beats.length; ++this.beatIndex) {
            if(this.beats[this.beatIndex][0] == 0) {
                if(!this.boostActive) {
                    // The live-beat threshold drops by 25 per round, so later rounds spawn more
                    // spacers; while skipCount is positive, a spacer is always used.
                    if(this.skipCount <= 0 && GameState.random(1000) <= 1000 - this.completedRounds * 25) {
                        this.beats[this.beatIndex][0] = 2;
                    } else {
                        this.beats[this.beatIndex][0] = 1;
                        --this.skipCount;
                    }

                    // Judging reads direction 0 as up, 1 right, 2 down and 3 left.
                    this.beats[this.beatIndex][1] = GameState.random(4);
                    this.beats[this.beatIndex][4] = 0;
                    // Vertical speed is 5 plus a quarter of the round count; beats move straight
                    // up because their x speed is 0.
                    this.beats[this.beatIndex][5] = 5 + (this.completedRounds >> 2);
                    this.beats[this.beatIndex][2] = 180;
                    this.beats[this.beatIndex][3] = 80;

                    // Stepping y from 80 by the beat's speed keeps it on that speed's grid; with
                    // speed 5 and nextSpawnY 422, y lands on 425.
                    while(this.beats[this.beatIndex][3] < this.nextSpawnY) {
                        this.beats[this.beatIndex][3] += this.beats[this.beatIndex][5];
                    }

                    // Each spawned beat pushes the next one a further gap lower, so beats spawned
                    // on the same tick stay spaced.
                    this.nextSpawnY += this.spawnGap;
                }
            } else {
                ++this.beatCount;
                // During a boost, beats outside the band -32..352 are dropped so the field can
                // empty.
                if(this.boostActive && (this.beats[this.beatIndex][3] > 352 || this.beats[this.beatIndex][3] < -32)) {
                    this.beats[this.beatIndex][0] = 0;
                }

                this.beats[this.beatIndex][2] += this.beats[this.beatIndex][4];
                this.beats[this.beatIndex][3] -= this.beats[this.beatIndex][5];
                // A beat leaving the field is freed and counted in missCount whatever its status.
                if(this.beats[this.beatIndex][2] <= 272 && this.beats[this.beatIndex][3] >= -32) {
                    // A live beat that rises 24 above the target centre unhit becomes a miss, adds
                    // 8 damage and takes 25 from the streak, not from score.
                    if(this.beats[this.beatIndex][3] < 80 + this.targetOffset - 24 && this.beats[this.beatIndex][0] == 2) {
                        this.damage += 8;
                        this.beats[this.beatIndex][0] = 6;
                        GameState.showPopup(71, 0, 0, -80);
                        this.scoreDelta = -25;
                    }
                } else {
                    this.beats[this.beatIndex][0] = 0;
                    ++this.missCount;
                }
            }
        }

        // Any direction key judges at most one beat: the live beat nearest the target centre.
        if(GameState.upPressed | GameState.downPressed | GameState.leftPressed | GameState.rightPressed) {
            int closest = -1;
            int closestDistance = 1000;

            for(this.beatIndex = 0; this.beatIndex < this.beats.length; ++this.beatIndex) {
                if(this.beats[this.beatIndex][0] == 2 && Math.abs(80 + this.targetOffset - this.beats[this.beatIndex][3]) < closestDistance) {
                    closest = this.beatIndex;
                    closestDistance = Math.abs(80 + this.targetOffset - this.beats[this.beatIndex][3]);
                }
            }

            // Beats more than 32 from the centre ignore the key press.
            if(closest > -1 && closestDistance <= 32) {
                if(this.beats[closest][1] == 0 && GameState.upPressed || this.beats[closest][1] == 1 && GameState.rightPressed || this.beats[closest][1] == 2 && GameState.downPressed || this.beats[closest][1] == 3 && GameState.leftPressed) {
                    // Tightness tiers: under 8 gives full energy and 30 + 2 per round, under 16 a
                    // quarter of the energy and 20 + 1 per round, under 24 only 10 points, and 24
                    // to 32 counts as a miss.
                    if(closestDistance < 8) {
                        this.shake = 12;
                        this.beats[closest][0] = 3;
                        this.damage -= 0;
                        this.energy += this.hitPower;
                        this.scoreDelta = 30 + (this.completedRounds << 1);
                        GameState.showPopup(80, 2, 0, -80);
                    } else if(closestDistance < 16) {
                        this.shake = 5;
                        this.beats[closest][0] = 4;
                        this.energy += this.hitPower >> 2;
                        this.scoreDelta = 20 + this.completedRounds;
                        GameState.showPopup(79, 2, 0, -80);
                    } else if(closestDistance < 24) {
                        this.beats[closest][0] = 5;
                        this.scoreDelta = 10;
                        GameState.showPopup(78, 2, 0, -80);
                    } else {
                        this.beats[closest][0] = 6;
                        this.damage += 8;
                    }
                } else {
                    this.beats[closest][0] = 6;
                    this.damage += 8;
                }
            }

            // Key flags clear even when no beat was judged, so a press never carries into the next
            // tick.
            GameState.upPressed = false;
            GameState.rightPressed = false;
            GameState.downPressed = false;
            GameState.leftPressed = false;
        }

        if(this.scoreDelta > 0) {
            this.score += this.scoreDelta;
            this.streak += this.scoreDelta;
            this.scoreDelta = 0;
        } else if(this.scoreDelta < 0) {
            this.streak += this.scoreDelta;
            this.scoreDelta = 0;
            if(this.streak < 0) {
                this.streak = 0;
            }
        }

        // At difficulty 0, six tight hits give 102 energy, clamped to 100, which starts a boost on
        // this tick.
        if(this.energy >= 100) {
            this.energy = 100;
            if(this.boostActive) {
                // clearTimer counts only ticks with no occupied slot; past 30 the boost ends, a
                // new round begins and energy restarts at 0.
                if(this.beatCount == 0 && ++this.clearTimer > 30) {
                    this.boostActive = false;
                    this.graceTicks = 50;
                    this.clearTimer = 0;
                    this.nextRound();
                    this.energy = 0;
                    this.skipCount = 0;
                    Effects.spawn(60, 280, 60, 280, 40);
                    Effects.spawn(35, 280, 60, 280, 40);
                    Effects.spawn(85, 280, 60, 280, 40);
                }
            } else {
                this.boostActive = true;
            }
        }

        if(this.damage >= 100) {
            this.damage = 100;
        } else if(this.damage < 0) {
            this.damage = 0;
        }

        this.advanceFrame(this.frameDelay);
    }

    /**
     * Steps two ints ahead once delay ms have passed; at the end it wraps to loopStart.
     */
    public final void advanceFrame(int delay) {
        if(System.currentTimeMillis() - this.lastFrameTime > delay) {
            this.lastFrameTime = System.currentTimeMillis();
            this.frameIndex += 2;
            if(this.frameIndex >= this.frames.length) {
                this.frameIndex = this.loopStart;
                // A queued reload waits for the end of a loop and then replaces frames, loopStart
                // and frameIndex.
                if(this.pendingReload) {
                    this.pendingReload = false;
                    this.loadAnimation(this.completedRounds);
                }
            }

            // animTick cycles 0 to 3 and picks the ball's frame in paintFrame.
            ++this.animTick;
            if(this.animTick > 3) {
                this.animTick = 0;
            }
        }

    }

    /**
     * Draws the scene and HUD, and also advances the slide-in, shake and effects, so these move
     * once per render call.
     */
    public final void render(Graphics graphics, SpriteSet spriteSet) {
        graphics.setClip(0, 0, 240, 320);
        spriteSet.begin(graphics);
        spriteSet.setCamera(this.viewX + this.slideOffset, this.viewY);
        // Slide speed grows by 1 per frame up to 4, so from -256 the offset goes -255, -253, -250,
        // -246 and reaches 0 after 66 frames.
        if(this.slideOffset < 0) {
            if(this.slideSpeed < 4) {
                ++this.slideSpeed;
            }

            this.slideOffset += this.slideSpeed;
            if(this.slideOffset > 0) {
                this.slideOffset = 0;
                this.slideSpeed = 0;
            }
        }

        // Guards against frameIndex falling past the end after frames was replaced by a shorter
        // animation.
        if(this.frameIndex >= this.frames.length) {
            this.frameIndex = this.loopStart;
        }

        switch(this.state) {
        case 0:
        case 1:
        case 4:
            GameState.world.drawPose(spriteSet, this.x, this.y, 3);
            break;
        case 2:
            GameState.world.drawPose(spriteSet, this.x, this.y, GameState.world.poseForScore(this.score));
            break;
        case 3:
            // During a boost, fixed pose 6 replaces the animation once the field has started to
            // stay clear.
            if(this.boostActive && this.clearTimer > 0) {
                GameState.world.drawPose(spriteSet, this.x, this.y, 6);
            } else {
                this.paintFrame(graphics, spriteSet, this.x, this.y, this.frameIndex);
            }
            break;
        case 5:
            this.bodySprite = spriteBase;
            spriteSet.drawSprite(GameState.shadowSprite, 0, 0, this.x, this.y - 1, spriteSet.layers[GameState.shadowSprite].getWidth() >> 1, spriteSet.layers[GameState.shadowSprite].getHeight() >> 1);
            spriteSet.drawSprite(spriteBase, this.introFrame, 0, this.x, this.y - 8, spriteSet.layers[this.bodySprite].getWidth() >> 1, spriteSet.layers[this.bodySprite].getHeight() - 8);
            break;
        default:
            break;
        }

        // The overlay is drawn only at difficulties 0 and 2.
        if(Settings.difficulty == 0 || Settings.difficulty == 2) {
            GameState.drawOverlay(graphics, spriteSet);
        }

        // The sprite set is ended before the target box and beats, which are drawn straight to
        // graphics.
        spriteSet.end();
        // Target box outline, each edge shaken by a random jitter
        this.jitter = -(this.shake >> 1) + GameState.random(this.shake);
        // The box spans x 156 to 204 and the centre ±16, moved right by half of the negative
        // slideOffset; at -256 it sits at 284 to 332, beyond the 240-wide clip.
        GameState.drawLine(graphics, 156 - (this.slideOffset >> 1), 80 + this.targetOffset - 16 + this.jitter, 204 - (this.slideOffset >> 1), 80 + this.targetOffset - 16 + this.jitter);
        this.jitter = -(this.shake >> 1) + GameState.random(this.shake);
        GameState.drawLine(graphics, 156 - (this.slideOffset >> 1), 80 + this.targetOffset + 16 + this.jitter, 204 - (this.slideOffset >> 1), 80 + this.targetOffset + 16 + this.jitter);
        this.jitter = -(this.shake >> 1) + GameState.random(this.shake);
        GameState.drawLine(graphics, 156 - (this.slideOffset >> 1) + this.jitter, 80 + this.targetOffset - 16, 156 - (this.slideOffset >> 1) + this.jitter, 80 + this.targetOffset + 16);
        this.jitter = -(this.shake >> 1) + GameState.random(this.shake);
        GameState.drawLine(graphics, 204 - (this.slideOffset >> 1) + this.jitter, 80 + this.targetOffset - 16, 204 - (this.slideOffset >> 1) + this.jitter, 80 + this.targetOffset + 16);
        // Sparks appear only while shake is above 8, so after a tight hit they spawn on three
        // frames.
        if(this.shake > 0) {
            --this.shake;
            if(this.shake > 8) {
                Effects.spawn(168 + GameState.random(24), 80 + this.targetOffset - 12 + GameState.random(24), 168 + GameState.random(24), 80 + this.targetOffset - 12 + GameState.random(24), 24);
            }
        }

        Effects.update();
        Effects.paint(graphics);

        // Only statuses 2 and above are drawn; free slots and spacers stay hidden.
        for(this.beatIndex = 0; this.beatIndex < this.beats.length; ++this.beatIndex) {
            if(this.beats[this.beatIndex][0] >= 2) {
                switch(this.beats[this.beatIndex][0]) {
                case 3:
                    graphics.setColor(16636195);
                    break;
                case 4:
                    graphics.setColor(17646);
                    break;
                case 5:
                case 6:
                    graphics.setColor(16711680);
                    break;
                default:
                    graphics.setColor(13421789);
                }

                // A 22-pixel square centred on the beat, coloured by status, sits behind the
                // arrow.
                graphics.fillRect(this.beats[this.beatIndex][2] - 11, this.beats[this.beatIndex][3] - 11, 22, 22);
                GameState.arrowSprite2.setRefPixelPosition(this.beats[this.beatIndex][2], this.beats[this.beatIndex][3]);
                // The arrow transform follows the same direction numbering as the key check in
                // updateBeats.
                switch(this.beats[this.beatIndex][1]) {
                case 0:
                    GameState.arrowSprite2.setTransform(0);
                    break;
                case 1:
                    GameState.arrowSprite2.setTransform(5);
                    break;
                case 2:
                    GameState.arrowSprite2.setTransform(3);
                    break;
                case 3:
                    GameState.arrowSprite2.setTransform(6);
                }

                GameState.arrowSprite2.paint(graphics);
            }
        }

        // While paused, the dialog replaces the HUD; state 0 shows a message and state 1 a prompt.
        if(this.paused) {
            GameState.sprites.layers[GameState.hudLayer].setFrame(0);
            GameState.sprites.layers[GameState.hudLayer].setPosition(2, 84);
            GameState.sprites.layers[GameState.hudLayer].paint(graphics);
            GameState.text.paint(graphics);
            GameState.drawSoftKeys(graphics, -1, 3);
        } else if(this.state == 0) {
            GameState.drawMessage(graphics, 53);
        } else if(this.state == 1) {
            GameState.drawPrompt(graphics, 160);
        } else {
            graphics.setColor(65280);
            // The energy bar is half the energy in pixels, so 100 energy fills the 50-pixel frame.
            graphics.fillRect(35 - (this.slideOffset >> 1), 280, this.energy >> 1, 12);
            GameState.drawFrame(graphics, 35 - (this.slideOffset >> 1), 280, 50, 12);
            GameState.drawIcon(graphics, 19, 43, -2, 17, 0);
            // The round number is counted from baseRound, so the first round shows 1 at every
            // difficulty.
            GameState.drawNumber(graphics, 37, 14, 2, 15, this.completedRounds - this.baseRound, 2);
            GameState.drawHud(graphics, this.timeLimit - this.elapsedTime, this.score, -1);
        }
    }

    /**
     * Draws through the sprite set, which applies the camera.
     */
    public final void paintFrame(Graphics graphics, SpriteSet spriteSet, int drawX, int drawY, int index) {
        this.paintFrame(graphics, spriteSet, drawX, drawY, index, false);
    }

    public final void paintFrame(Graphics graphics, SpriteSet spriteSet, int drawX, int drawY, int index, boolean direct) {
        // First int: body sprite, body frame, ball x/y offset; second int: ball height, frame type, ball flag
        this.bodySprite = (255 & this.frames[index] >> 24) + spriteBase;
        this.bodyFrame = 255 & this.frames[index] >> 16;
        this.ballOffsetX = (byte)(255 & this.frames[index] >> 8);
        this.ballOffsetY = (byte)(255 & this.frames[index] >> 0);
        this.ballHeight = (byte)(255 & this.frames[index + 1] >> 24);
        this.frameType = (byte)(255 & this.frames[index + 1] >> 8);
        this.ballFlag = (byte)(255 & this.frames[index + 1] >> 0);
        // The direct path positions the shared GameState.sprites layers itself, without the sprite
        // set's camera.
        if(direct) {
            if(this.frameType == 2) {
                GameState.sprites.layers[this.bodySprite].setTransform(2);
            } else {
                GameState.sprites.layers[this.bodySprite].setTransform(0);
            }

            GameState.sprites.layers[GameState.shadowSprite].setFrame(0);
            GameState.sprites.layers[GameState.shadowSprite].setPosition(drawX - (spriteSet.layers[GameState.shadowSprite].getWidth() >> 1), drawY - 1 - (spriteSet.layers[GameState.shadowSprite].getHeight() >> 1));
            GameState.sprites.layers[GameState.shadowSprite].paint(graphics);
            GameState.sprites.layers[this.bodySprite].setFrame(this.bodyFrame);
            GameState.sprites.layers[this.bodySprite].setPosition(drawX - (spriteSet.layers[this.bodySprite].getWidth() >> 1), drawY - 8 - (spriteSet.layers[this.bodySprite].getHeight() - 8));
            GameState.sprites.layers[this.bodySprite].paint(graphics);
            // The ball and its shadow are drawn only when ballFlag is 0; the ball is raised by
            // ballHeight and animated by animTick.
            if(this.ballFlag == 0) {
                GameState.sprites.layers[GameState.ballShadowSlot].setFrame(0);
                GameState.sprites.layers[GameState.ballShadowSlot].setPosition(drawX + this.ballOffsetX - (spriteSet.layers[GameState.ballShadowSlot].getWidth() >> 1), drawY + this.ballOffsetY - spriteSet.layers[GameState.ballShadowSlot].getHeight());
                GameState.sprites.layers[GameState.ballShadowSlot].paint(graphics);
                GameState.sprites.layers[GameState.ballSlot].setFrame(this.animTick);
                GameState.sprites.layers[GameState.ballSlot].setPosition(drawX + this.ballOffsetX - (spriteSet.layers[GameState.ballSlot].getWidth() >> 1), drawY + this.ballOffsetY - spriteSet.layers[GameState.ballSlot].getHeight() - this.ballHeight);
                GameState.sprites.layers[GameState.ballSlot].paint(graphics);
            }
        } else {
            spriteSet.drawSprite(GameState.shadowSprite, 0, 0, drawX, drawY - 1, spriteSet.layers[GameState.shadowSprite].getWidth() >> 1, spriteSet.layers[GameState.shadowSprite].getHeight() >> 1);
            if(this.frameType == 2) {
                spriteSet.draw(this.bodySprite, this.bodyFrame, 0, drawX, drawY - 8, 2);
            } else {
                spriteSet.draw(this.bodySprite, this.bodyFrame, 0, drawX, drawY - 8, 0);
            }

            if(this.ballFlag == 0) {
                spriteSet.drawSprite(GameState.ballShadowSlot, 0, 0, drawX + this.ballOffsetX, drawY + this.ballOffsetY, spriteSet.layers[GameState.ballShadowSlot].getWidth() >> 1, spriteSet.layers[GameState.ballShadowSlot].getHeight());
                spriteSet.drawRaised(GameState.ballSlot, this.animTick, 0, drawX + this.ballOffsetX, drawY + this.ballOffsetY, spriteSet.layers[GameState.ballSlot].getWidth() >> 1, spriteSet.layers[GameState.ballSlot].getHeight(), this.ballHeight);
            }

            // While Player.state is 2, a trail is drawn from the ball's position and height.
            if(Player.state == 2) {
                GameState.world.trailTimer = 5;
                GameState.world.drawTrail(spriteSet, drawX + this.ballOffsetX, drawY + this.ballOffsetY, this.ballHeight);
            }
        }

    }
}
