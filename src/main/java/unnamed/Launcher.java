/*
 * Runs one aim-and-launch round: the player steers a reticle, fires a launcher piece toward it,
 * and scores by striking target slots, mostly the one currently highlighted, until the time budget
 * runs out. start() must run before update() and render(); it picks the slot table, time limit and
 * points from mode and Settings.difficulty, then fills the slots through refreshSlots(). Each
 * update() advances the clock, the highlight cycle, a numbered state machine, the reticle, slot
 * physics and finally projectile collisions through checkSlotHits() and handleImpact(). render()
 * draws from the same fields and changes only animation counters and camera fields. Slot,
 * projectile, reticle and velocity values are fixed point scaled by 1 << fixedShift, while baseX,
 * target and effect coordinates are whole pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * mode 1 uses eight slots, starts directly in state 0, and shows no HUD or commentary. It ends as
 * soon as every slot is hit or removed. mode 2 drifts the slots right and rebuilds them once all
 * have passed cullX. Any other mode uses four slots. Outside mode 1 the round ends when timeUsed
 * reaches limit.
 */
public final class Launcher implements GameObject {
    /**
     * Points per impact, set by start(): 177 in mode 2, otherwise 203, 223 or 347 for difficulty
     * 0, 1 or anything else. Outside mode 1, a kind-1 slot also adds four times this in
     * checkSlotHits, so with 223 one such hit totals 892 + 223 = 1115.
     */
    private int hitScore;
    public boolean finished;
    public boolean allReached;
    /**
     * Fixed-point x that mode-2 slots must reach, recomputed every update as baseX + 120 pixels.
     */
    public int cullX;
    public boolean showingIntro;
    // positions are fixed point with this many fractional bits
    private int fixedShift;
    private int originX;
    private int originY;
    /**
     * States used here: 0 aiming, 1 launch set-up, 2 first flight frame, 3 landing animation, 6
     * timed message, 7 waiting for start, 8 time over, 9 flight done. No case handles 9, so it
     * holds until the two-second reset in update() returns it to 0.
     */
    public int state;
    /**
     * One row per difficulty, in milliseconds since the current slot was highlighted: an impact
     * before column 0 earns +5 time, before column 1 +3, before column 2 +1.
     */
    public final int[][] timings;
    public int mode;
    /**
     * Number of rows of slots in use: 8 in mode 1, otherwise 4; slots itself is sized for 8.
     */
    private int slotCount;
    public int launchPower;
    public int flightFrames;
    public int spriteId;
    public int frameIndex;
    public int scrollOffset;
    public int cloudY;
    public int baseX;
    public int baseY;
    /**
     * Projectile position in fixed point; it moves by velX/velY each update and is put back at the
     * base two seconds after the last aiming frame.
     */
    public int posX;
    public int posY;
    /**
     * Drawn height of the projectile above its shadow, a simple bounce driven by jumpSpeed and
     * separate from posY.
     */
    public int jumpHeight;
    public int velX;
    public int velY;
    public int jumpSpeed;
    /**
     * True while the projectile sits at the base; only then does state 0 accept a launch and
     * reposition the piece by facing.
     */
    public boolean readyToLaunch;
    /**
     * Set by checkSlotHits when a counted slot is struck this frame, which makes update() call
     * handleImpact once.
     */
    public boolean collided;
    public int bonusTotal;
    public int reticleStyle;
    public int prevX;
    public int prevY;
    /**
     * Reticle position in fixed point; launch velocity aims from posX/posY toward it, and it is
     * kept inside the 240 by 320 view.
     */
    public int fixedX;
    public int fixedY;
    /**
     * Reticle velocity per frame in fixed point, driven by the arrow keys and capped at
     * maxSwingX/maxSwingY.
     */
    public int swingX;
    public int swingY;
    public int maxSwingX;
    public int maxSwingY;
    // per slot: kind, status, x, y, height, x speed, y speed, height speed,
    // speed shift, table row, removal countdown, armour
    public int[][] slots;
    /**
     * Set when the projectile strikes a wall before any counted slot hit in the same frame;
     * cleared at each launch and read by handleImpact for its own commentary.
     */
    public boolean hitBlock;
    /**
     * Run of consecutive shots that each produced an impact; handleImpact adds sparks and
     * commentary at 2, 3 and 4 or more.
     */
    public int comboCount;
    public int shotCount;
    public int lastShotCount;
    public int impactX;
    public int impactY;
    /**
     * Index of the highlighted slot, the one whose status is 1; outside mode 1 only this slot
     * counts as a hit.
     */
    public int activeSlot;
    /**
     * Time budget in ticks of timeUsed; impacts and target hits extend it, and the HUD shows limit
     * - timeUsed.
     */
    public int limit;
    /**
     * Refreshed every frame in states 0, 6 and 7; once a launch leaves state 0 it freezes, and two
     * seconds later update() resets the projectile.
     */
    public long lastMoveTime;
    /**
     * Start of the current highlight period; it drives the slotDelay rotation, the state-6 delay
     * and the time bonus in handleImpact.
     */
    public long slotTimer;
    public long animTime;
    public int effectTimer;
    public int effectFrame;
    public int effectX;
    public int effectY;
    /**
     * Slot placement sets chosen by Settings.layoutKey; each row is {x, y, x range, y range} in
     * pixels.
     */
    public int[][][] layouts;
    /**
     * One of slotTableA/B/C; rows hold the sprite to draw, an unused 0, the velocity shift applied
     * when the slot is knocked, and the slot kind.
     */
    public int[][] activeTable;
    public int[][] slotTableA;
    public int[][] slotTableB;
    public int[][] slotTableC;
    /**
     * Up to three slowing patches as {x, y, type}, with type -1 marking a free row.
     */
    private int[][] obstacles;
    /**
     * Shared loop cursor for every obstacle routine; each one resets it to 0 first, so its value
     * between calls means nothing.
     */
    public int obstacleIndex;
    public int targetX;
    public int targetY;
    public int targetVelX;
    public int targetVelY;
    public boolean targetActive;
    /**
     * Counts highlight moves; in mode 0, passing 5 launches the bonus target and resets the count.
     */
    public int highlightMoves;
    public int targetSprite;
    public int targetStartX;
    public int targetStartY;
    public int score;
    public int timeUsed;
    public long lastTickTime;
    public boolean needRefresh;
    public int round;
    /**
     * Kind-2 slots placed in the current rebuild, capped by maxSpecial.
     */
    public int specialSpawned;
    public int maxSpecial;
    /**
     * Kind-1 rows accepted in the current rebuild, capped by specialLimit; extra ones are turned
     * into row 0.
     */
    public int specialCount;
    public int specialLimit;
    /**
     * Milliseconds a slot stays highlighted before the highlight moves on.
     */
    public int slotDelay;
    /**
     * True when the reticle is more than 112 px above or below the base; it selects the raised
     * frame and the longer landing animation.
     */
    public boolean highLaunch;
    public long endTime;
    public int ringFrame;
    public int screenX;
    public int screenY;
    public int layer;

    public final boolean isFinished() {
        return finished;
    }

    /**
     * Frees all three obstacle rows so later addObstacle calls can reuse them.
     */
    private void clearObstacles() {
        obstacleIndex = 0;
        while (obstacleIndex < obstacles.length) {
            obstacles[obstacleIndex][2] = -1;
            obstacleIndex++;
        }
    }

    /**
     * Stores the obstacle in the first free row; when all three rows are taken the request is
     * dropped without notice.
     */
    private void addObstacle(int x, int y, int type) {
        obstacleIndex = 0;
        while (obstacleIndex < obstacles.length) {
            if (obstacles[obstacleIndex][2] == -1) {
                obstacles[obstacleIndex][0] = x;
                obstacles[obstacleIndex][1] = y;
                obstacles[obstacleIndex][2] = type;
                return;
            }
            obstacleIndex++;
        }
    }

    /**
     * Returns the type of the first live obstacle whose centre lies less than 12 px away on both
     * axes, a 23 by 23 pixel square, or 0 when none does. update() uses the result as a right
     * shift on velocity, so type 3 cuts a step to one eighth and 0 leaves it whole.
     */
    private int obstacleAt(int x, int y) {
        obstacleIndex = 0;
        while (obstacleIndex < obstacles.length) {
            if (obstacles[obstacleIndex][2] != -1
                    && Math.abs(x - obstacles[obstacleIndex][0]) < 12
                    && Math.abs(y - obstacles[obstacleIndex][1]) < 12) {
                return obstacles[obstacleIndex][2];
            }
            obstacleIndex++;
        }
        return 0;
    }

    /**
     * Draws each live obstacle centred on its point, using half the sprite width and height as the
     * anchor.
     */
    private void drawObstacles(SpriteSet spriteSet) {
        obstacleIndex = 0;
        while (obstacleIndex < obstacles.length) {
            if (obstacles[obstacleIndex][2] != -1) {
                spriteSet.drawSprite(GameState.obstacleSprite, 0, 0,
                        obstacles[obstacleIndex][0], obstacles[obstacleIndex][1],
                        spriteSet.layers[GameState.obstacleSprite].getWidth() >> 1,
                        spriteSet.layers[GameState.obstacleSprite].getHeight() >> 1);
            }
            obstacleIndex++;
        }
    }

    public final int getScore() {
        return score;
    }

    /**
     * Resets the round for the base at pixel (x, y) and the given mode. It must be called before
     * update() or render(), because it fills the slot tables, slots and timers they read.
     */
    public final void start(int x, int y, int mode) {
        this.mode = mode;
        if (this.mode != 1) {
            slotCount = 4;
            // The intro is shown only the first time a non-mode-1 level starts; Settings.flags[1] is then
            // set to 2 so it does not repeat.
            if (Settings.flags[1] <= 1) {
                showingIntro = true;
                GameState.dialog.show(223);
                Settings.flags[1] = 2;
            }
        } else {
            // Mode 1 writes 1 here, so the next non-mode-1 start shows the intro again.
            Settings.flags[1] = 1;
            slotCount = 8;
        }
        finished = false;
        spriteId = GameState.faceNormal;
        frameIndex = 0;
        hitBlock = false;
        comboCount = 0;
        shotCount = 0;
        lastShotCount = 0;
        // mode 2 takes its limit from the world bonus and ignores difficulty; the other modes
        // branch on difficulty, with every value other than 0 and 1 getting the third setting.
        if (this.mode == 2) {
            limit = 40 + GameState.world.bonusValue();
            hitScore = 177;
        } else if (Settings.difficulty == 0) {
            limit = 20;
            hitScore = 203;
        } else if (Settings.difficulty == 1) {
            limit = 16;
            hitScore = 223;
        } else {
            limit = 30;
            hitScore = 347;
        }
        timeUsed = 0;
        score = 0;
        needRefresh = false;
        maxSwingX = 2560;
        maxSwingY = 2560;
        this.baseX = x;
        this.baseY = y;
        // Addition binds tighter than the shift, so this is (baseX + 6) << 8; baseX 100 gives 106
        // * 256 = 27136.
        posX = this.baseX + 6 << fixedShift;
        posY = this.baseY - 6 << fixedShift;
        jumpHeight = 0;
        velX = 0;
        velY = 0;
        jumpSpeed = 0;
        readyToLaunch = true;
        // The camera origin and the reticle both start 80 px above the base.
        originX = baseX;
        originY = baseY - 80;
        fixedX = x << fixedShift;
        fixedY = baseY - 80 << fixedShift;
        swingX = 0;
        swingY = 0;
        reticleStyle = 2;
        // Each table is built once and kept across starts; only bombSprite rows carry kind 1, so
        // difficulty 1 (table B) is the only setting that can spawn moving slots.
        if (slotTableA == null) {
            slotTableA = new int[][]{
                    {GameState.blockSprite, 0, 1, 0},
                    {GameState.plateSprite, 0, 1, 0},
                    {GameState.coinSprite, 0, 2, 0}
            };
        }
        if (slotTableB == null) {
            slotTableB = new int[][]{
                    {GameState.blockSprite, 0, 1, 0},
                    {GameState.plateSprite, 0, 1, 0},
                    {GameState.coinSprite, 0, 2, 0},
                    {GameState.coinSprite, 0, 2, 0},
                    {GameState.bombSprite, 0, 0, 1}
            };
        }
        if (slotTableC == null) {
            slotTableC = new int[][]{
                    {GameState.blockSprite, 0, 1, 0},
                    {GameState.plateSprite, 0, 1, 0},
                    {GameState.plateSprite, 0, 1, 0},
                    {GameState.bombSprite, 0, 0, 1}
            };
        }
        // Outside mode 1, difficulty 0 and 2 share table A and difficulty 1 uses table B;
        // slotTableC is built but never selected here.
        if (this.mode != 1) {
            switch (Settings.difficulty) {
                case 0:
                    activeTable = slotTableA;
                    break;
                case 1:
                    activeTable = slotTableB;
                    break;
                case 2:
                    activeTable = slotTableA;
                    break;
            }
        } else {
            activeTable = slotTableA;
        }
        round = 0;
        clearObstacles();
        // Difficulty 1 allows one kind-2 and one kind-1 slot per rebuild, shortens the highlight
        // to 4 s and places one slowing obstacle of type 3 + random(2).
        switch (Settings.difficulty) {
            case 0:
                maxSpecial = 0;
                specialLimit = 0;
                slotDelay = 5000;
                break;
            case 1:
                maxSpecial = 1;
                specialLimit = 1;
                slotDelay = 4000;
                addObstacle(290 + GameState.random(30), 732 + GameState.random(60),
                        3 + GameState.random(2));
                break;
            case 2:
                maxSpecial = 0;
                specialLimit = 0;
                slotDelay = 5000;
                break;
        }
        // mode 2 leaves the slots unbuilt until start is pressed in state 7; the other modes build
        // them now and highlight one at random.
        if (this.mode == 2) {
            allReached = false;
            slotDelay = 5000;
        } else {
            refreshSlots();
            activeSlot = GameState.random(slotCount);
            slots[activeSlot][1] = 1;
            slotTimer = System.currentTimeMillis();
        }
        // The bonus target enters 240 px left of and 166 px above the base and moves right from
        // there.
        targetStartX = x - 240;
        targetStartY = y - 166;
        lastTickTime = System.currentTimeMillis();
        // Non-mode-1 rounds open with the timed message of state 6; mode 1 goes straight to
        // aiming.
        if (this.mode != 1) {
            state = 6;
            slotTimer = System.currentTimeMillis();
        } else {
            state = 0;
            slotTimer = System.currentTimeMillis();
        }
        targetActive = false;
        highlightMoves = 0;
    }

    /**
     * Rebuilds every slot in use from the active table and the current layout, leaving all of them
     * unhighlighted; callers pick activeSlot afterwards. Each call increments round, which gates
     * kind-2 slots to rebuilds after the first.
     */
    private void refreshSlots() {
        // When a mode-2 rebuild is caused by every slot passing cullX, each slot that was neither
        // hit nor removed bursts at its old position before being replaced.
        if (allReached && mode == 2) {
            for (int slot = 0; slot < slotCount; slot++) {
                if (slots[slot][1] != 2 && slots[slot][1] != 3) {
                    emitHitBurst(slots[slot][2] >> fixedShift,
                            (slots[slot][3] >> fixedShift) - 24);
                }
            }
        }
        specialSpawned = 0;
        specialCount = 0;
        for (int slot = 0; slot < slotCount; slot++) {
            slots[slot][9] = GameState.random(activeTable.length);
            slots[slot][0] = activeTable[slots[slot][9]][3];
            // A kind-0 row can be promoted to kind 2 only outside mode 2, after the first rebuild,
            // in slots 1 or 3, and while maxSpecial allows it.
            if (slots[slot][0] == 0) {
                if (mode != 2 && round > 0 && specialSpawned < maxSpecial
                        && (slot == 1 || slot == 3)) {
                    slots[slot][0] = 2;
                    specialSpawned++;
                }
            } else if (specialCount < specialLimit) {
                specialCount++;
            } else {
                slots[slot][9] = 0;
                slots[slot][0] = activeTable[slots[slot][9]][3];
            }
            slots[slot][1] = 0;
            // Keys 4, 5, 8, 10 and 12 select layouts 0 to 4 and any other key keeps layout 0; only
            // layout 0 has the eight rows that mode 1 needs.
            int layoutIndex = 0;
            switch (Settings.layoutKey) {
                case 4:
                    layoutIndex = 0;
                    break;
                case 5:
                    layoutIndex = 1;
                    break;
                case 8:
                    layoutIndex = 2;
                    break;
                case 10:
                    layoutIndex = 3;
                    break;
                case 12:
                    layoutIndex = 4;
                    break;
            }
            // Each coordinate is the layout base plus random(range), then scaled; layout 1, slot 0
            // places x at 134 plus random(64) px and y at 229 plus random(64) px.
            slots[slot][2] = (layouts[layoutIndex][slot][0]
                    + GameState.random(layouts[layoutIndex][slot][2])) << fixedShift;
            slots[slot][3] = (layouts[layoutIndex][slot][1]
                    + GameState.random(layouts[layoutIndex][slot][3])) << fixedShift;
            // Slots start 20 high with an upward height speed, so they hop and settle; kind-1
            // slots always get 4 and keep hopping on each landing.
            slots[slot][4] = 20;
            slots[slot][5] = 0;
            slots[slot][6] = 0;
            if (slots[slot][0] == 1) {
                slots[slot][7] = 4;
            } else {
                slots[slot][7] = GameState.random(4) + 3;
            }
            slots[slot][8] = activeTable[slots[slot][9]][2];
            // Armour starts at 2; it only matters for kind-2 slots, whose marker frame is 2 -
            // armour.
            slots[slot][11] = 2;
        }
        round++;
    }

    /**
     * Advances one frame. The intro dialog blocks everything else. After it come the clock, the
     * bonus target, the highlight rotation, the launch state machine, reticle input, slot physics,
     * and finally projectile collisions and movement. Later steps read what earlier ones wrote
     * this frame.
     */
    public final void update() {
        // While the intro is up, only the text box advances; timers are restarted when it closes
        // so that reading time is not charged.
        if (showingIntro) {
            GameState.text.updateTextBox();
            if (GameState.isDialogDone()) {
                showingIntro = false;
                slotTimer = System.currentTimeMillis();
                lastTickTime = slotTimer;
            }
            return;
        }
        // Clamps timeUsed and enters state 8 once. endTime is stamped only on the first frame, so
        // the 2.5 s closing pause is measured from then.
        if (timeUsed >= limit) {
            timeUsed = limit;
            if (state != 8) {
                state = 8;
                endTime = System.currentTimeMillis();
            }
        }
        // One unit of timeUsed is added per 1.2 s; states 6 and 7 keep moving lastTickTime forward
        // so the intro and ready-prompt screens use no time.
        if (System.currentTimeMillis() - lastTickTime > 1200L) {
            lastTickTime = System.currentTimeMillis();
            timeUsed++;
        }
        // In mode 0, after more than five highlight moves, difficulty 0 or 1 sends a bonus target
        // across at 4 or 7 px per frame; other difficulties never spawn it.
        if (!targetActive) {
            if (mode == 0 && highlightMoves > 5) {
                highlightMoves = 0;
                switch (Settings.difficulty) {
                    case 0:
                        targetSprite = GameState.bonusSpriteA;
                        targetActive = true;
                        targetX = targetStartX;
                        targetY = targetStartY;
                        targetVelX = 4;
                        targetVelY = 0;
                        break;
                    case 1:
                        targetSprite = GameState.bonusSpriteB;
                        targetActive = true;
                        targetX = targetStartX;
                        targetY = targetStartY;
                        targetVelX = 7;
                        targetVelY = 0;
                        break;
                }
            }
        } else {
            targetX += targetVelX;
            targetY += targetVelY;
            // The target is dropped once it is 1920 px right of its start, at least 274 frames at
            // its fastest starting speed of 7.
            if (targetX > targetStartX + 1920) {
                targetActive = false;
            }
        }
        // In states 0 to 3 the highlight rotates every slotDelay ms, or at once when needRefresh
        // is set by a removal or rebuild.
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (!needRefresh && System.currentTimeMillis() - slotTimer <= slotDelay) {
                    break;
                }
                slotTimer = System.currentTimeMillis();
                // The timeout commentary plays only when the highlight expired on its own, not
                // when a refresh forced the move.
                if (!needRefresh && mode != 1) {
                    GameState.showCommentary(71, 3);
                }
                needRefresh = false;
                // A slot still at status 1 is unhighlighted; a struck slot keeps status 2 until
                // its countdown removes it.
                if (slots[activeSlot][1] == 1) {
                    slots[activeSlot][1] = 0;
                }
                {
                    // allDone stays 1 only if every slot in use has been hit (2) or removed (3).
                    int allDone = 1;
                    for (int slot = 0; slot < slotCount; slot++) {
                        if (slots[slot][1] != 2 && slots[slot][1] != 3) {
                            allDone = 0;
                        }
                    }
                    if (allDone == 0) {
                        int start;
                        // Probes slotCount positions from a random start, wrapping past the end
                        // and skipping the current slot. With 4 slots and start 3, it visits 3, 0,
                        // 1, 2 and takes the first one not removed.
                        for (int probe = start = GameState.random(slotCount); probe < start + slotCount; probe++) {
                            if (probe % slotCount != activeSlot) {
                                int slot = probe;
                                if (probe >= slotCount) {
                                    slot -= slotCount;
                                }
                                if (slots[slot][1] != 3) {
                                    activeSlot = slot;
                                    slots[activeSlot][1] = 1;
                                    slotTimer = System.currentTimeMillis();
                                    highlightMoves++;
                                    break;
                                }
                            }
                        }
                        // If the probe found nothing, such as when the current slot is the only
                        // one left, the first non-removed slot is highlighted, which may be the
                        // same one again.
                        int anyActive = 0;
                        for (int s = 0; s < slotCount; s++) {
                            if (slots[s][1] == 1) {
                                anyActive = 1;
                            }
                        }
                        if (anyActive == 0) {
                            for (int s = 0; s < slotCount; s++) {
                                if (slots[s][1] != 3) {
                                    activeSlot = s;
                                    slots[activeSlot][1] = 1;
                                    slotTimer = System.currentTimeMillis();
                                    highlightMoves++;
                                    break;
                                }
                            }
                        }
                    } else {
                        // With every slot spent, non-mode-1 rounds rebuild and keep playing, while
                        // mode 1 ends the round.
                        if (mode != 1) {
                            refreshSlots();
                            slotTimer = System.currentTimeMillis();
                            needRefresh = true;
                        } else {
                            finished = true;
                        }
                    }
                }
                break;
        }
        switch (state) {
            // Waits for start while ready. Each frame it turns the face and shifts the resting
            // piece when the reticle is more than 48 px to either side, and picks the raised frame
            // when it is more than 112 px above or below.
            case 0:
                if (readyToLaunch && GameState.startPressed) {
                    readyToLaunch = false;
                    GameState.startPressed = false;
                    state = 1;
                    frameIndex = 2;
                } else {
                    if (baseX - (fixedX >> fixedShift) > 48) {
                        spriteId = GameState.faceRight;
                        if (readyToLaunch) {
                            posX = baseX << fixedShift;
                        }
                    } else if (baseX - (fixedX >> fixedShift) < -48) {
                        spriteId = GameState.faceLeft;
                        if (readyToLaunch) {
                            posX = baseX + 12 << fixedShift;
                        }
                    } else {
                        spriteId = GameState.faceNormal;
                        if (readyToLaunch) {
                            posX = baseX + 6 << fixedShift;
                        }
                    }
                    if (Math.abs((fixedY >> fixedShift) - baseY) > 112) {
                        highLaunch = true;
                        frameIndex = 1;
                    } else {
                        highLaunch = false;
                        frameIndex = 0;
                    }
                }
                lastMoveTime = System.currentTimeMillis();
                break;
            // Launch: the reticle drift is damped, the shot counted, and a velocity chosen so the
            // piece reaches the reticle in flightFrames updates.
            case 1:
                if (swingX != 0) {
                    swingX -= swingX >> 2;
                }
                if (swingY != 0) {
                    swingY -= swingY >> 2;
                }
                launchPower = 75;
                hitBlock = false;
                state = 2;
                shotCount++;
                // Shift binds looser than subtraction: (100 - 75) >> 2 = 6 frames. The clamps keep
                // the divisor between 1 and 25 if launchPower changes.
                flightFrames = 100 - launchPower >> 2;
                if (flightFrames <= 0) {
                    flightFrames = 1;
                }
                if (flightFrames > 25) {
                    flightFrames = 25;
                }
                // Velocity stays constant after this except for bounces and obstacle slowing. A
                // reticle 120 px right gives 30720 / 6 = 5120, or 20 px per frame.
                velX = (fixedX - posX) / flightFrames;
                velY = (fixedY - posY) / flightFrames;
                jumpSpeed = 6;
                spriteId = GameState.faceNormal;
                frameIndex = 3;
                break;
            // One frame after launch: switches to the hit face, plays one of the bounce sounds and
            // starts the landing timer.
            case 2:
                if (swingX != 0) {
                    swingX -= swingX >> 2;
                }
                if (swingY != 0) {
                    swingY -= swingY >> 2;
                }
                state = 3;
                animTime = System.currentTimeMillis();
                spriteId = GameState.faceHit;
                frameIndex = 0;
                GameState.playBounceSound(GameState.random(3));
                break;
            // A high launch steps frames 1 to 3 every 110 ms before settling; a normal one settles
            // immediately. Both end in state 9 until the reset.
            case 3:
                if (highLaunch) {
                    if (System.currentTimeMillis() - animTime > 110L) {
                        spriteId = GameState.faceHit;
                        animTime = System.currentTimeMillis();
                        if (++frameIndex > 3) {
                            spriteId = GameState.faceNormal;
                            frameIndex = 0;
                            state = 9;
                        }
                    }
                } else {
                    spriteId = GameState.faceNormal;
                    frameIndex = 0;
                    state = 9;
                }
                break;
            // The message shows for 4 s; lastTickTime and lastMoveTime are kept current so neither
            // the clock nor the projectile reset advances.
            case 6:
                lastTickTime = System.currentTimeMillis();
                lastMoveTime = System.currentTimeMillis();
                if (System.currentTimeMillis() - slotTimer > 4000L) {
                    state = 7;
                }
                break;
            // In mode 2 the slots are first built here, so their drift starts from the moment play
            // begins.
            case 7:
                lastTickTime = System.currentTimeMillis();
                lastMoveTime = System.currentTimeMillis();
                if (GameState.isStartPressed()) {
                    if (mode == 2) {
                        refreshSlots();
                        activeSlot = GameState.random(slotCount);
                        slots[activeSlot][1] = 1;
                        slotTimer = System.currentTimeMillis();
                    }
                    state = 0;
                    slotTimer = System.currentTimeMillis();
                }
                break;
            // The reticle is frozen. After 2.5 s, finished is set and, outside mode 2, score /
            // 1000 is added to bonusTotal (2450 adds 2).
            case 8:
                swingX = 0;
                swingY = 0;
                if (System.currentTimeMillis() - endTime > 2500L) {
                    finished = true;
                    if (mode != 2) {
                        bonusTotal += score / 1000;
                    }
                }
                break;
        }
        // Pressing against the current drift first removes a quarter of it. Each held frame adds
        // 1024 (4 px), so from rest the cap of 2560 is reached on the third frame, 10 px per
        // frame. Releasing halves the drift each frame.
        if (GameState.upPressed) {
            if (swingY > 0) {
                swingY -= swingY >> 2;
            }
            swingY -= 1024;
            if (swingY < -maxSwingY) {
                swingY = -maxSwingY;
            }
        } else if (GameState.downPressed) {
            if (swingY < 0) {
                swingY -= swingY >> 2;
            }
            swingY += 1024;
            if (swingY > maxSwingY) {
                swingY = maxSwingY;
            }
        } else if (swingY != 0) {
            swingY -= swingY >> 1;
        }
        if (GameState.leftPressed) {
            if (swingX > 0) {
                swingX -= swingX >> 2;
            }
            swingX -= 1024;
            if (swingX < -maxSwingX) {
                swingX = -maxSwingX;
            }
        } else if (GameState.rightPressed) {
            if (swingX < 0) {
                swingX -= swingX >> 2;
            }
            swingX += 1024;
            if (swingX > maxSwingX) {
                swingX = maxSwingX;
            }
        } else if (swingX != 0) {
            swingX -= swingX >> 1;
        }
        // Each axis is reverted on its own if the move would leave the 240 by 320 view, so the
        // reticle slides along an edge instead of stopping.
        prevX = fixedX;
        prevY = fixedY;
        fixedX += swingX;
        fixedY += swingY;
        if ((fixedX >> fixedShift) - GameState.sprites.viewX < 0
                || (fixedX >> fixedShift) - GameState.sprites.viewX > 240) {
            fixedX = prevX;
        }
        if ((fixedY >> fixedShift) - GameState.sprites.viewY < 0
                || (fixedY >> fixedShift) - GameState.sprites.viewY > 320) {
            fixedY = prevY;
        }
        // allReached starts true and any mode-2 slot still short of cullX clears it below.
        allReached = true;
        cullX = baseX + 120 << fixedShift;
        if (mode == 2) {
            // The cloud offset cycles through 2 px steps and wraps at 32, matching the 32 px cloud
            // spacing so the strip scrolls without a seam.
            scrollOffset += 2;
            if (scrollOffset > 32) {
                scrollOffset -= 32;
            }
        }
        for (int slot = 0; slot < slotCount; slot++) {
            if (mode == 2) {
                // mode 2 slots drift right 2 px per frame in addition to any knock.
                slots[slot][2] += 2 << fixedShift;
                if (slots[slot][2] < cullX) {
                    allReached = false;
                }
            }
            // A knocked slot is checked against walls only while both speeds are nonzero, and is
            // reflected the same way as the projectile: x reversed when the tile rows match within
            // 5, y when the columns do, otherwise both.
            if (slots[slot][5] != 0 && slots[slot][6] != 0
                    && GameState.isBlocked(slots[slot][2] >> fixedShift,
                    slots[slot][3] >> fixedShift,
                    slots[slot][2] + slots[slot][5] >> fixedShift,
                    slots[slot][3] + slots[slot][6] >> fixedShift)) {
                if (Math.abs(GameState.hitTileY - GameState.prevTileY) < 5) {
                    slots[slot][5] = -slots[slot][5];
                } else if (Math.abs(GameState.hitTileX - GameState.prevTileX) < 5) {
                    slots[slot][6] = -slots[slot][6];
                } else {
                    slots[slot][6] = -slots[slot][6];
                    slots[slot][5] = -slots[slot][5];
                }
            }
            // Knock speeds lose an eighth each frame, so 256 falls to 224 and then 196.
            slots[slot][2] += slots[slot][5];
            slots[slot][5] -= slots[slot][5] >> 3;
            slots[slot][3] += slots[slot][6];
            slots[slot][6] -= slots[slot][6] >> 3;
            // Gravity: height speed drops by 1 while airborne. On landing, kind 1 relaunches at 4,
            // speeds beyond 5 bounce back at half, and smaller ones stop.
            if (slots[slot][4] > 0) {
                slots[slot][7]--;
            }
            slots[slot][4] += slots[slot][7];
            if (slots[slot][4] < 0) {
                slots[slot][4] = 0;
                if (slots[slot][0] == 1) {
                    slots[slot][7] = 4;
                } else if (Math.abs(slots[slot][7]) > 5) {
                    slots[slot][7] = -(slots[slot][7] >> 1);
                } else {
                    slots[slot][7] = 0;
                }
            }
            // Kind-1 slots slide left 3 px per frame, or 7 in mode 2. Once 120 px left of the
            // camera they reappear 240 px right of the base at a new random height band.
            if (slots[slot][0] == 1) {
                if (mode == 2) {
                    slots[slot][2] -= 7 << fixedShift;
                } else {
                    slots[slot][2] -= 3 << fixedShift;
                }
                if ((slots[slot][2] >> fixedShift) - screenX < -120) {
                    slots[slot][2] = baseX + 240 << fixedShift;
                    if (mode == 2) {
                        slots[slot][3] = baseY - 96 + GameState.random(32) << fixedShift;
                    } else {
                        slots[slot][3] = baseY - 320 + GameState.random(240) << fixedShift;
                    }
                }
            }
            // The countdown set by a hit removes the slot when it runs out (15 frames), and
            // needRefresh moves the highlight on at once.
            if (slots[slot][10] > 0 && --slots[slot][10] <= 0) {
                slots[slot][1] = 3;
                needRefresh = true;
            }
        }
        // Once every mode-2 slot has passed cullX, the set is rebuilt and the highlight rotation
        // restarts.
        if (mode == 2 && allReached) {
            refreshSlots();
            slotTimer = System.currentTimeMillis();
            needRefresh = true;
        }
        // The target is a 64 px horizontal segment at its y. Crossing it halves and reverses the
        // vertical speed, shows a time bonus effect, speeds the target up (x4 on difficulty 0, x2
        // on 1) and extends the limit.
        if (targetActive && GameState.sprites.segmentHit(posX >> fixedShift, posY >> fixedShift,
                posX + velX >> fixedShift, posY + velY >> fixedShift,
                targetX - 32, targetY, targetX + 32, targetY)) {
            velY = -(velY >> 1);
            effectTimer = 10;
            effectX = targetX;
            effectY = targetY - 16;
            switch (Settings.difficulty) {
                case 0:
                    targetVelX <<= 2;
                    limit += 5;
                    effectFrame = 0;
                    break;
                case 1:
                    targetVelX <<= 1;
                    limit += 3;
                    effectFrame = 1;
                    break;
            }
            if (mode != 1) {
                GameState.showCommentary(73, 0);
            }
            emitSparks(targetX, targetY);
            emitSparks(targetX, targetY);
            emitSparks(targetX, targetY);
        }
        // Slot hits are checked before the wall test, so hitBlock seen by handleImpact comes from
        // walls struck on earlier frames of the same shot.
        checkSlotHits();
        if (collided) {
            handleImpact();
        }
        // mode 2 tests a rectangle with size 24 instead of the tile map. The reflection reads
        // GameState tile coordinates after the test: matching rows reverse x at half speed,
        // matching columns reverse y at half speed, and neither reverses both at full speed.
        if (mode == 2 && GameState.hitsRect(posX >> fixedShift, posY >> fixedShift,
                posX + velX >> fixedShift, posY + velY >> fixedShift, 24)
                || mode != 2 && GameState.isBlocked(posX >> fixedShift, posY >> fixedShift,
                posX + velX >> fixedShift, posY + velY >> fixedShift)) {
            if (!collided) {
                hitBlock = true;
            }
            if (Math.abs(GameState.hitTileY - GameState.prevTileY) < 5) {
                velX = -(velX >> 1);
            } else if (Math.abs(GameState.hitTileX - GameState.prevTileX) < 5) {
                velY = -(velY >> 1);
            } else {
                velY = -velY;
                velX = -velX;
            }
        }
        // Velocity is shifted right by the obstacle type under the piece. The y step tests the
        // position after the x step has already been applied.
        posX += velX >> obstacleAt(posX >> fixedShift, posY >> fixedShift);
        posY += velY >> obstacleAt(posX >> fixedShift, posY >> fixedShift);
        // Jump arc from speed 6: heights 6, 11, 15, 18, 20, 21, 21, 20, 18, 15, 11, 6, then 0,
        // where the speed flips to -(-6 >> 1) = 3 for a smaller hop.
        jumpHeight += jumpSpeed;
        if (jumpHeight > 0) {
            jumpSpeed--;
        } else if (jumpHeight <= 0 && jumpSpeed != 0) {
            jumpHeight = 0;
            jumpSpeed = -(jumpSpeed >> 1);
        }
        // Two seconds after aiming stopped, the shot is over and the piece returns to the base.
        // State 8 is kept so time-out still finishes.
        if (System.currentTimeMillis() - lastMoveTime > 2000L) {
            posX = baseX + 12 << fixedShift;
            posY = baseY - 6 << fixedShift;
            jumpHeight = 0;
            velX = 0;
            velY = 0;
            jumpSpeed = 0;
            readyToLaunch = true;
            if (state != 8) {
                state = 0;
            }
        }
    }

    /**
     * Finds the first non-removed slot, within 16 height, whose horizontal bar is crossed by this
     * frame's projectile step. The bar extends half the sprite width plus 4 px each side. It
     * knocks that slot and returns, so at most one slot is processed per frame.
     */
    private void checkSlotHits() {
        collided = false;
        for (int slot = 0; slot < slotCount; slot++) {
            if (slots[slot][1] != 3) {
                boolean hit;
                if (slots[slot][0] == 2) {
                    hit = GameState.sprites.segmentHit(posX >> fixedShift, posY >> fixedShift,
                            posX + velX >> fixedShift, posY + velY >> fixedShift,
                            (slots[slot][2] >> fixedShift)
                                    - (GameState.sprites.layers[GameState.markerSprite].getWidth() >> 1)
                                    - 4,
                            slots[slot][3] >> fixedShift,
                            (slots[slot][2] >> fixedShift)
                                    + (GameState.sprites.layers[GameState.markerSprite].getWidth() >> 1)
                                    + 4,
                            slots[slot][3] >> fixedShift);
                } else {
                    hit = GameState.sprites.segmentHit(posX >> fixedShift, posY >> fixedShift,
                            posX + velX >> fixedShift, posY + velY >> fixedShift,
                            (slots[slot][2] >> fixedShift)
                                    - (GameState.sprites.layers[activeTable[slots[slot][9]][0]].getWidth() >> 1)
                                    - 4,
                            slots[slot][3] >> fixedShift,
                            (slots[slot][2] >> fixedShift)
                                    + (GameState.sprites.layers[activeTable[slots[slot][9]][0]].getWidth() >> 1)
                                    + 4,
                            slots[slot][3] >> fixedShift);
                }
                if (slots[slot][4] < 16 && hit) {
                    slots[slot][7] = 6;
                    // Kind-2 slots lose armour by GameState.hitLevel (1 below 3, 2 below 8,
                    // otherwise all of it). When armour goes below 0 they score, turn into kind 0
                    // and burst. They never set collided, so they give no time bonus or combo.
                    if (slots[slot][0] == 2) {
                        slots[slot][5] = velX >> 5;
                        slots[slot][6] = velY >> 5;
                        if (GameState.hitLevel < 3) {
                            slots[slot][11]--;
                        } else if (GameState.hitLevel < 8) {
                            slots[slot][11] -= 2;
                        } else {
                            slots[slot][11] = -1;
                        }
                        if (slots[slot][11] < 0) {
                            score += hitScore;
                            slots[slot][11] = 0;
                            slots[slot][0] = 0;
                            if (mode != 1) {
                                GameState.showCommentary(72, 0);
                            }
                            emitHitBurst(slots[slot][2] >> fixedShift,
                                    (slots[slot][3] >> fixedShift) - 24);
                            emitHitBurst((slots[slot][2] >> fixedShift) - 8,
                                    (slots[slot][3] >> fixedShift) - 24);
                            emitHitBurst((slots[slot][2] >> fixedShift) + 8,
                                    (slots[slot][3] >> fixedShift) - 24);
                        }
                        emitHitBurst(slots[slot][2] >> fixedShift,
                                (slots[slot][3] >> fixedShift) - 24);
                        return;
                    }
                    // Heavier shifts knock less: shift 2 passes a quarter of the projectile speed,
                    // shift 0 all of it.
                    slots[slot][5] = velX >> activeTable[slots[slot][9]][2];
                    slots[slot][6] = velY >> activeTable[slots[slot][9]][2];
                    // Outside mode 1 only the highlighted slot is marked hit. Any other slot is
                    // just knocked, and the method still returns.
                    if (mode != 1) {
                        if (slots[slot][1] == 1) {
                            slots[slot][10] = 15;
                            slots[slot][1] = 2;
                            collided = true;
                            if (slots[slot][0] == 1) {
                                score += hitScore << 2;
                            }
                            impactX = slots[slot][2] >> fixedShift;
                            impactY = slots[slot][3] >> fixedShift;
                            return;
                        }
                        return;
                    }
                    // In mode 1 any slot counts, which lets every slot reach status 2 and then 3
                    // so the round can end.
                    slots[slot][10] = 15;
                    slots[slot][1] = 2;
                    collided = true;
                    impactX = slots[slot][2] >> fixedShift;
                    impactY = slots[slot][3] >> fixedShift;
                    return;
                }
            }
        }
    }

    /**
     * Scores one counted impact: bounces the projectile up, extends the combo, chooses commentary
     * and sparks, and grants time by how quickly the slot was hit after being highlighted.
     */
    private void handleImpact() {
        velY = -(velY >> 1);
        if (mode == 2) {
            score += hitScore;
        } else {
            score += hitScore;
        }
        // The run grows only if the previous impact came from the immediately preceding shot. Hits
        // on shots 4 then 5 extend it, a miss in between resets it to 0, and a second impact in
        // the same shot also resets it.
        if (lastShotCount == shotCount - 1) {
            comboCount++;
        } else {
            comboCount = 0;
        }
        lastShotCount = shotCount;
        emitSparks(impactX, impactY);
        // A wall bank takes priority over combo messages; combo commentary is suppressed in mode 1
        // but the sparks still appear.
        if (hitBlock) {
            GameState.showCommentary(70, 0);
            emitSparks(impactX, impactY);
        } else if (comboCount == 2) {
            if (mode != 1) {
                GameState.showCommentary(65, 0);
            }
            emitSparks(impactX, impactY);
        } else if (comboCount == 3) {
            if (mode != 1) {
                GameState.showCommentary(66, 0);
            }
            emitSparks(impactX, impactY);
            emitSparks(impactX, impactY);
        } else if (comboCount >= 4) {
            if (mode != 1) {
                GameState.showCommentary(67, 0);
            }
            emitSparks(impactX, impactY);
            emitSparks(impactX, impactY);
            emitSparks(impactX, impactY);
        }
        // Thresholds are checked in order. On difficulty 1, a hit 1200 ms after highlighting
        // misses 500 but beats 1500, so it adds 3 and shows effect frame 1. After 3500 ms nothing
        // is added.
        if (System.currentTimeMillis() - slotTimer < timings[Settings.difficulty][0]) {
            limit += 5;
            effectFrame = 0;
            effectTimer = 15;
            effectX = impactX;
            effectY = impactY - 24;
            return;
        }
        if (System.currentTimeMillis() - slotTimer < timings[Settings.difficulty][1]) {
            limit += 3;
            effectFrame = 1;
            effectTimer = 15;
            effectX = impactX;
            effectY = impactY - 24;
            return;
        }
        if (System.currentTimeMillis() - slotTimer < timings[Settings.difficulty][2]) {
            limit++;
            effectFrame = 2;
            effectTimer = 15;
            effectX = impactX;
            effectY = impactY - 24;
        }
    }

    /**
     * Draws the world layer through spriteSet and then paints the effect, crosshair cursors and
     * HUD directly on graphics in screen space.
     */
    public final void render(Graphics graphics, SpriteSet spriteSet) {
        try {
            graphics.setClip(0, 0, 240, 320);
            spriteSet.begin(graphics);
            // The camera follows half the reticle's offset from the base, shifted 16 px down, and
            // the world clamps it. A reticle 100 px right of the base moves the camera 50 px.
            screenX = GameState.world.clampX(originX
                    + ((fixedX >> fixedShift) - baseX >> 1));
            screenY = GameState.world.clampY(originY
                    + ((fixedY >> fixedShift) - baseY >> 1) + 16);
            spriteSet.setCamera(screenX, screenY);
            // mode 2 draws slots and the reticle on layer 1, other modes on layer 0.
            if (mode == 2) {
                layer = 1;
            } else {
                layer = 0;
            }
            GameState.drawReticle(spriteSet, fixedX >> fixedShift, fixedY >> fixedShift,
                    reticleStyle, layer);
            for (int slot = 0; slot < slotCount; slot++) {
                if (slots[slot][1] != 3) {
                    // ringFrame advances once per highlighted slot drawn, so its cycle speed
                    // depends on how many are highlighted.
                    if (mode != 1 && slots[slot][1] == 1) {
                        spriteSet.drawSprite(GameState.ringSprite, ringFrame, layer,
                                slots[slot][2] >> fixedShift, (slots[slot][3] >> fixedShift) - 1,
                                spriteSet.layers[GameState.ringSprite].getWidth() >> 1,
                                spriteSet.layers[GameState.ringSprite].getHeight() >> 1,
                                0, 0);
                        if (++ringFrame > 3) {
                            ringFrame = 0;
                        }
                    }
                    // A struck slot is drawn only on frames where random(100) exceeds 50, so it
                    // flickers during its removal countdown.
                    if (slots[slot][1] == 2) {
                        if (GameState.random(100) > 50) {
                            if (slots[slot][4] != 0) {
                                spriteSet.drawSprite(GameState.coinSprite, 5, layer,
                                        slots[slot][2] >> fixedShift,
                                        (slots[slot][3] >> fixedShift) - 12,
                                        spriteSet.layers[GameState.coinSprite].getWidth() >> 1,
                                        spriteSet.layers[GameState.coinSprite].getHeight() >> 1);
                            }
                            spriteSet.drawSprite(activeTable[slots[slot][9]][0], 0, layer,
                                    slots[slot][2] >> fixedShift, slots[slot][3] >> fixedShift,
                                    spriteSet.layers[activeTable[slots[slot][9]][0]].getWidth() >> 1,
                                    spriteSet.layers[activeTable[slots[slot][9]][0]].getHeight(),
                                    slots[slot][4], 0);
                        }
                    } else {
                        if (slots[slot][4] != 0) {
                            spriteSet.drawSprite(GameState.coinSprite, 5, layer,
                                    slots[slot][2] >> fixedShift,
                                    (slots[slot][3] >> fixedShift) - 12,
                                    spriteSet.layers[GameState.coinSprite].getWidth() >> 1,
                                    spriteSet.layers[GameState.coinSprite].getHeight() >> 1);
                        }
                        spriteSet.drawSprite(activeTable[slots[slot][9]][0], 0, layer,
                                slots[slot][2] >> fixedShift, slots[slot][3] >> fixedShift,
                                spriteSet.layers[activeTable[slots[slot][9]][0]].getWidth() >> 1,
                                spriteSet.layers[activeTable[slots[slot][9]][0]].getHeight(),
                                slots[slot][4], 0);
                    }
                    // The kind-2 marker shows armour left: frame 0 at armour 2, 1 at armour 1, 2
                    // at armour 0.
                    if (slots[slot][0] == 2) {
                        spriteSet.drawSprite(GameState.markerSprite, 2 - slots[slot][11],
                                layer, slots[slot][2] >> fixedShift,
                                (slots[slot][3] >> fixedShift) + 2,
                                spriteSet.layers[GameState.markerSprite].getWidth() >> 1,
                                spriteSet.layers[GameState.markerSprite].getHeight(),
                                slots[slot][4], 0);
                    }
                }
            }
            spriteSet.drawSprite(GameState.pedestalSprite, 0, 0, baseX, baseY - 1,
                    spriteSet.layers[GameState.pedestalSprite].getWidth() >> 1,
                    spriteSet.layers[GameState.pedestalSprite].getHeight() >> 1);
            // States 6 and 7 show a fixed pose and state 8 a pose chosen from the score; all
            // others draw the face sprite chosen in update().
            if (state == 6 || state == 7) {
                GameState.world.drawPose(spriteSet, baseX, baseY, 2);
            } else if (state == 8) {
                GameState.world.drawPose(spriteSet, baseX, baseY,
                        GameState.world.poseForScore(score));
            } else {
                spriteSet.draw(spriteId, frameIndex, 0, baseX, baseY);
            }
            // The shadow stays at posY while the launcher sprite is drawn raised by jumpHeight,
            // which makes the hop visible.
            spriteSet.drawSprite(GameState.shadowSprite, 0, 0, posX >> fixedShift,
                    (posY >> fixedShift) - 2,
                    spriteSet.layers[GameState.shadowSprite].getWidth() >> 1,
                    spriteSet.layers[GameState.shadowSprite].getHeight() >> 1);
            spriteSet.drawRaised(GameState.launcherSprite, 0, 0, posX >> fixedShift,
                    posY >> fixedShift,
                    spriteSet.layers[GameState.launcherSprite].getWidth() >> 1,
                    spriteSet.layers[GameState.launcherSprite].getHeight(), jumpHeight);
            if (targetActive) {
                spriteSet.drawRaised(targetSprite, 0, 0, targetX, targetY,
                        spriteSet.layers[targetSprite].getWidth() >> 1,
                        spriteSet.layers[targetSprite].getHeight(), 0);
            }
            // mode 2 draws a four-tile cloud column every 32 px within 640 px of the base, only
            // where it falls near the view, offset by the scrolling cloud offset.
            if (mode == 2) {
                for (int px = baseX - 320; px < baseX + 320; px += 32) {
                    if (px - GameState.sprites.viewX > -64
                            && px - GameState.sprites.viewX < 304) {
                        cloudY = 120;
                        spriteSet.drawRaised(GameState.cloudSprite, 0, 0,
                                px + scrollOffset, cloudY, 0, 0, 0);
                        spriteSet.drawRaised(GameState.cloudSprite, 1, 0,
                                px + scrollOffset, cloudY + 32, 0, 0, 0);
                        spriteSet.drawRaised(GameState.cloudSprite, 1, 0,
                                px + scrollOffset, cloudY + 64, 0, 0, 0);
                        spriteSet.drawRaised(GameState.cloudSprite, 2, 0,
                                px + scrollOffset, cloudY + 96, 0, 0, 0);
                    }
                }
            }
            drawObstacles(spriteSet);
            spriteSet.end();
            // The effect is painted after spriteSet.end(), so its world position is converted by
            // hand: centred on effectX and placed with its top at effectY.
            if (mode != 1 && effectTimer > 0) {
                effectTimer--;
                spriteSet.layers[GameState.explosionSprite].setFrame(effectFrame);
                spriteSet.layers[GameState.explosionSprite].setPosition(
                        effectX - GameState.sprites.viewX
                                - (spriteSet.layers[GameState.explosionSprite].getWidth() >> 1),
                        effectY - GameState.sprites.viewY);
                spriteSet.layers[GameState.explosionSprite].paint(graphics);
            }
            // Each highlighted slot, or every live slot in mode 1, gets a cursor when the world
            // places a crosshair for it from the same camera position used above.
            for (int slot = 0; slot < slotCount; slot++) {
                if ((mode == 1 && slots[slot][1] != 3) || slots[slot][1] == 1) {
                    if (GameState.world.placeCrosshair(
                            originX + ((fixedX >> fixedShift) - baseX >> 1),
                            originY + ((fixedY >> fixedShift) - baseY >> 1) + 16,
                            slots[slot][2] >> fixedShift,
                            slots[slot][3] >> fixedShift, false)) {
                        GameState.cursor.setRefPixelPosition(GameState.world.crosshairX,
                                GameState.world.crosshairY);
                        // The cursor transform follows which value sits 12 px in from the 240 by
                        // 320 clip edges: x 228 or 12 is checked first, then y 308 or 12.
                        if (GameState.world.crosshairX == 228) {
                            GameState.cursor.setTransform(0);
                        } else if (GameState.world.crosshairX == 12) {
                            GameState.cursor.setTransform(3);
                        } else if (GameState.world.crosshairY == 308) {
                            GameState.cursor.setTransform(5);
                        } else if (GameState.world.crosshairY == 12) {
                            GameState.cursor.setTransform(6);
                        }
                        GameState.cursor.paint(graphics);
                    }
                }
            }
            // Outside mode 1 the overlay follows the round phase: intro box, timed message,
            // press-key prompt, or the HUD with remaining time and score.
            if (mode != 1) {
                if (showingIntro) {
                    GameState.sprites.layers[GameState.hudLayer].setFrame(0);
                    GameState.sprites.layers[GameState.hudLayer].setPosition(2, 84);
                    GameState.sprites.layers[GameState.hudLayer].paint(graphics);
                    GameState.text.paint(graphics);
                    GameState.drawSoftKeys(graphics, -1, 3);
                } else if (state == 6) {
                    GameState.drawMessage(graphics, 51);
                } else if (state == 7) {
                    GameState.drawPressKey(graphics);
                } else {
                    GameState.drawHud(graphics, limit - timeUsed, score, -1);
                }
            }
        } catch (Exception ex) {
            // drawing failures are ignored
        }
    }

    /**
     * Spawns two spark particles at (x, y) with upward speeds and opposite horizontal leanings;
     * speeds are scaled by << 14 for the particle system.
     */
    private void emitSparks(int x, int y) {
        GameState.sprites.particles.spawn(GameState.sparkSprite, x, y,
                GameState.random(6) << 14,
                -(GameState.random(15) + 15) << 14, 10, 2);
        GameState.sprites.particles.spawn(GameState.sparkSprite, x, y,
                -GameState.random(15) << 14,
                -(GameState.random(15) + 20) << 14, 10, 2);
    }

    /**
     * Spawns five burst particles scattered within 20 px of (x, y) in each direction, each with a
     * random sideways speed and an upward one.
     */
    private void emitHitBurst(int x, int y) {
        GameState.sprites.particles.spawn(GameState.burstSprite,
                x - 20 + GameState.random(40),
                y - 20 + GameState.random(40),
                6 - GameState.random(12) << 14,
                -(GameState.random(15) + 15) << 14, 8, 2);
        GameState.sprites.particles.spawn(GameState.burstSprite,
                x - 20 + GameState.random(40),
                y - 20 + GameState.random(40),
                6 - GameState.random(12) << 14,
                -(GameState.random(15) + 15) << 14, 8, 2);
        GameState.sprites.particles.spawn(GameState.burstSprite,
                x - 20 + GameState.random(40),
                y - 20 + GameState.random(40),
                6 - GameState.random(12) << 14,
                -(GameState.random(15) + 15) << 14, 8, 2);
        GameState.sprites.particles.spawn(GameState.burstSprite,
                x - 20 + GameState.random(40),
                y - 20 + GameState.random(40),
                6 - GameState.random(12) << 14,
                -(GameState.random(15) + 15) << 14, 8, 2);
        GameState.sprites.particles.spawn(GameState.burstSprite,
                x - 20 + GameState.random(40),
                y - 20 + GameState.random(40),
                6 - GameState.random(12) << 14,
                -(GameState.random(15) + 15) << 14, 8, 2);
    }

    {
        // Runs before start() and the constructor body, so the fixed-point scale and tables exist
        // before any use; a shift of 8 means 256 units per pixel.
        fixedShift = 8;
        timings = new int[][]{
                {500, 1250, 3000},
                {500, 1500, 3500},
                {750, 2000, 4000}
        };
        // Sized for the largest slotCount of 8; each row holds the twelve columns described on the
        // field.
        slots = new int[8][12];
        // Layouts 1 to 4 have four rows, enough for the four-slot modes; only layout 0 has eight
        // rows.
        layouts = new int[][][]{
                {
                        {64, 224, 128, 32},
                        {64, 256, 128, 32},
                        {64, 288, 128, 32},
                        {64, 320, 128, 32},
                        {64, 352, 128, 32},
                        {64, 256, 128, 32},
                        {64, 288, 128, 32},
                        {64, 320, 128, 32}
                },
                {
                        {134, 229, 64, 64},
                        {348, 232, 64, 64},
                        {224, 199, 96, 32},
                        {208, 245, 128, 32}
                },
                {
                        {800, 176, 32, 16},
                        {864, 176, 64, 16},
                        {800, 192, 32, 16},
                        {864, 192, 64, 16}
                },
                {
                        {220, 720, 80, 48},
                        {340, 720, 80, 48},
                        {260, 632, 120, 64},
                        {260, 680, 120, 64}
                },
                {
                        {1102, 206, 64, 40},
                        {1296, 206, 64, 40},
                        {1102, 80, 96, 40},
                        {1264, 80, 96, 40}
                }
        };
        // Room for three obstacles; rows start with type 0 until start() clears them to -1.
        obstacles = new int[3][3];
        score = 0;
        ringFrame = 0;
    }
}
