/*
 * Runs a vertical slalom mini-game in which a player (ballX/ballY) travels up and down a column of
 * platforms with a bouncing ball (camTargetX/camTargetY, raised by camVelY) kept just ahead of it.
 * start lays out the platforms, update advances one tick and render draws it, so start must run
 * before the other two. update runs a state machine (intro, ready, play, a target-shot phase,
 * end); in play it steers the player, bounces the ball off it, pushes platforms and scores passes
 * that alternate sides. Player, ball and speeds are fixed-point with shift fractional bits, while
 * platform, bonus, pivot and target coordinates are plain pixels. isFinished turns true 2.5 s
 * after the clock reaches timeLimit, and getScore reports the score.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Implements GameObject through start, update, render, isFinished and getScore; all run state
 * lives in the instance fields declared at the end of the class.
 */
public final class BounceStage implements GameObject {

  /**
   * Every accepted call restarts the 10-tick cooldown and rewinds frame and frameTick to 0.
   * Actions 0 to 3 therefore always take over at once, while 4 and 5 are dropped until ten play
   * updates have passed since the last accepted call.
   */
  private void setAction(int newAction) {
    // higher actions wait until the cooldown has run out
    if (cooldown == 0 || newAction <= 3) {
      this.cooldown = 10;
      this.action = newAction;
      this.frame = 0;
      this.frameTick = 0;
    }
  }
  /**
   * A spray puff is spawned when this is 0, after which it is set to 5 and counted down, so
   * holding the brake gives a puff every sixth tick.
   */
  public int sprayCountdown = 0;

  public final boolean isFinished() { return finished; }

  /**
   * Launches the bonus 144 px left of the player and half a platform spacing ahead in the travel
   * direction. With a spacing of 96 it starts 48 px toward +y when facingRight. It then drifts 12
   * px in x and 2 px in y per tick.
   */
  private void setupBonus() {
    bonusX = (ballX >> shift) - 120 - 24;
    if (facingRight)
      bonusY = (ballY >> shift) + (platformSpacing >> 1);
    else
      bonusY = (ballY >> shift) - (platformSpacing >> 1);
    // A start height of 32 with a pull of 4 gives heights 28, 23, 17, 10 and 2, then 0 at the
    // first bounce.
    bonusScale = 32;
    bonusVelX = 12;
    if (facingRight)
      bonusVelY = 2;
    else
      bonusVelY = -2;
    bonusAccel = -4;
    bonusActive = true;
    // Clearing bonusDone lets updateBonus catch this bonus exactly once.
    bonusDone = false;
    bonusFrame = 0;
  }

  /**
   * Moves the active bonus one tick and, until it has been caught, tests it against the player's
   * pixel position.
   */
  private void updateBonus() {
    if (bonusActive) {
      bonusX += bonusVelX;
      bonusY += bonusVelY;
      bonusScale += bonusAccel;
      if (bonusScale > 0)
        bonusAccel--;
      // When the height would go below zero, it is pinned at zero and the fall speed is reversed
      // at half strength. For example, an accel of -9 becomes 5, so each bounce is lower than the
      // last.
      if (bonusScale < 0) {
        bonusScale = 0;
        bonusAccel = -(bonusAccel >> 1);
      }
      if (!bonusDone) {
        // A catch needs the player within 24 px in x and 20 px in y. It shows the impact pose,
        // adds 6144 (24 px per tick) to velX, halves velY and sends the bonus off at 12 px per
        // tick toward +y.
        if (Math.abs((ballX >> shift) - bonusX) < 24 &&
            Math.abs((ballY >> shift) - bonusY) < 20) {
          hitAnim = 8;
          setAction(1);
          GameState.showCommentary(77, 3);
          bonusVelY = 12;
          velX += 6144;
          velY >>= 1;
          bonusDone = true;
        }
      }
    }
  }

  public final int getScore() { return score; }

  /**
   * Resets a run around the pixel point (i, j). It places the player 32 px right of and 16 px
   * above that point, lays platforms from j + 32 toward +y, and picks steering, gravity, spacing,
   * jitter, row count and shot target from Settings.difficulty.
   */
  public final void start(int i, int j, int k)
  {
    showingHint = false;
    finished = false;
    lastIndex = -1;
    score = 0;
    scoreStep = 47;
    // lastTick is set now so that the first 1.2 s clock tick is counted from the start of the run.
    lastTick = System.currentTimeMillis();
    timeUsed = 0;
    hitCount = 0;
    missCount = 0;
    passCount = 0;
    // + binds tighter than <<, so this is (i + 32) << shift. With i = 100 that gives 132 * 256 =
    // 33792.
    ballX = i + 32 << shift;
    ballY = j - 16 << shift;
    jumpHeight = 0;
    camTargetX = ballX;
    // The ball starts 24 px toward +y from the player.
    camTargetY = ballY + (24 << shift);
    camVelZ = 0;
    ballFrame = 0;
    velX = 0;
    velY = 0;
    jumpSpeed = 0;
    // Difficulty comes from Settings.difficulty. Level 0 uses 2 px/tick of steering and 0.5
    // px/tick² of gravity. Other levels use 3 and 0.75.
    if (Settings.difficulty == 0)
    {
      maxSpeed = 512;
      gravity = 128;
    } else
    {
      maxSpeed = 512 + 256;
      gravity = 128 + 64;
    }
    // platformSpacing is the y gap between rows: 112, 96 or 80 px as difficulty rises.
    if (Settings.difficulty == 0)
      platformSpacing = 112;
    else
    if (Settings.difficulty == 1)
      platformSpacing = 96;
    else
      platformSpacing = 80;
    // platformWidth bounds each row's random x step from the row before it.
    if (Settings.difficulty == 0)
      platformWidth = 12;
    else
    if (Settings.difficulty == 1)
      platformWidth = 24;
    else
      platformWidth = 36;
    // 6 platforms for level 0 and 9 for the other levels. The count must not exceed the 9 rows of
    // platforms.
    if (Settings.difficulty == 0)
      platformCount = 8 - 2;
    else
      platformCount = 8 + 1;
    // l holds the previous row's x, so positions form a random walk rather than scattering around
    // i.
    int l = i;
    j += 32;
    for (int i1 = 0; i1 < platformCount; i1++)
    {
      if (i1 == 0)
      {
        platforms[i1][0] = l;
        platforms[i1][1] = j;
      } else
      {
        // The row x is offset by GameState.random(2 * platformWidth) minus platformWidth from the
        // previous row.
        platforms[i1][0] = l + (GameState.random( platformWidth << 1) - platformWidth);
        // The first three rows have their x made non-negative with Math.abs.
        if (i1 < 3)
          platforms[i1][0] = Math.abs(platforms[i1][0]);
        platforms[i1][1] = j + i1 * platformSpacing;
      }
      platforms[i1][3] = 0;
      platforms[i1][4] = 0;
      platforms[i1][5] = 0;
      platforms[i1][6] = 0;
      // Bob height, at least 8. update counts it down to 0 and render raises the platform by it.
      platforms[i1][2] = 8 + GameState.random(6);
      l = platforms[i1][0];
      // At difficulty 1, rows whose GameState.random(100) roll exceeds 80 carry a bonus that a
      // good pass launches.
      if (Settings.difficulty == 1)
      {
        if (GameState.random( 100) > 80)
          platforms[i1][7] = 1;
        else
          platforms[i1][7] = 0;
      }
    }

    // platforms.length is 9, so rows 9 >> 2 = 2 and 9 - 2 = 7 become kind-3 bars. Both rows exist
    // because difficulty 1 uses all 9 rows.
    if (Settings.difficulty == 1) {
      platforms[ platforms.length >> 2][5] = 3;
      platforms[platforms.length - (platforms.length >> 2)][5] = 3;
    }
    bonusActive = false;
    passedLeft = false;
    actionSprite = GameState.idleDownSprite;
    mirror = 0;
    facingRight = true;
    // 20 ticks of 1.2 s give 24 s, before passes and target hits add more.
    timeLimit = 20;
    state = State_Intro;
    stateStartTime = System.currentTimeMillis();
    Player.cameraX = ballX >> shift;
    // The camera starts 96 px toward +y from the player and is then clamped to the world.
    Player.cameraY = (ballY >> shift) + (160 - 64);
    Player.cameraX = GameState.world.clampX(Player.cameraX);
    Player.cameraY = GameState.world.clampY(Player.cameraY);
    // Shot target: targetX differs by difficulty, and the target's raised point is groundY -
    // groundOffset.
    if (Settings.difficulty == 0) {
      targetX = 1044;
      groundY = 96;
      groundOffset = 48;
    } else {
      targetX = 352;
      groundY = 96;
      groundOffset = 48;
    }
    // The aim pivot starts at least 16 px left of targetX. Away from difficulty 0 its height is
    // also up to 12 px under groundOffset, so it has to swing into line before a shot can hit.
    pivotX = targetX - (16 + GameState.random(4));
    pivotY = groundY;
    if (Settings.difficulty != 0)
      pivotZ = groundOffset - GameState.random( 12);
    else
      pivotZ = groundOffset;
    pendingFall = false;
    // Flag 6 at 0 shows hint dialog 224 once and sets the flag to 2, so later runs skip it. While
    // the hint is up, update only drives the text box.
    if (Settings.flags[6] == 0) {
      showingHint = true;
      GameState.dialog.show(224);
      Settings.flags[6] = 2;
      return;
    }
  }

  /**
   * Advances one tick. The clock and the state switch run first. Intro, ready and the shot phases
   * return before the movement code, which runs only in play and end.
   */
  public final void update()
  {
    if (showingHint) {
      GameState.text.updateTextBox();
      if (GameState.isDialogDone()) {
        showingHint = false;
        // The intro's 4 s wait is restarted so that it counts from when the dialog closes.
        stateStartTime = System.currentTimeMillis();
      }
      return;
    }
    // timeUsed counts 1.2 second ticks, but only from State_Play onward. Reaching timeLimit ends the
    // level, and the end state is entered only once so winTime stays fixed.
    if (timeUsed >= timeLimit) {
      timeUsed = timeLimit;
      if (state != State_EndLevel)
      {
        state = State_EndLevel;
        winTime = System.currentTimeMillis();
      }
    } else if (!showingHint)
    {
      // state >= State_Play also covers State_Fall (4), so the clock keeps running during the
      // target shot.
      if (state >= State_Play &&
          System.currentTimeMillis() - lastTick > 1200L) {
        timeUsed++;
        lastTick = System.currentTimeMillis();
      }
    }
    switch (state)
    {
      default:
        break;

      case 0:
        // lastTick is held at now during the intro, so play begins with a full 1.2 s before the
        // first tick.
        lastTick = System.currentTimeMillis();
        if (System.currentTimeMillis() - stateStartTime > 4000L)
          state = State_Ready;
        break;

      case 1:
        if (GameState.isStartPressed())
          state = State_Play;
        break;

      case 2:
        if (System.currentTimeMillis() - winTime > 2500L)
          finished = true;
        break;

      // The target shot runs in three phases kept in extra_Fall. Phase 0 aims, phase 1 flies the
      // ball to the aim point in 8 steps, and phase 2 flies it back in 8 steps and returns to
      // play.
      case 4:
        switch (extra_Fall)
        {
          case 0:
            // The camera moves 6 px per tick toward smaller y while it is more than 160 px from
            // groundY - groundOffset - 60. In x it steps 1 px per tick toward targetX.
            if (Math.abs(Player.cameraY - (groundY - groundOffset - 60)) > 160) {
              Player.cameraY -= 6;
              Player.cameraY = GameState.world.clampY(Player.cameraY);
            }
            if (Player.cameraX < targetX)
              Player.cameraX++;
            else
            if (Player.cameraX > targetX)
              Player.cameraX--;
            Player.cameraX = GameState.world.clampX(Player.cameraX);
            // The ball is pinned to the player at zero height while aiming.
            camTargetX = ballX;
            camTargetY = ballY;
            camVelY = 0;
            camAccelX = 0;
            camAccelY = 0;
            camVelZ = 0;
            // The pivot swings like an undamped spring. accelX grows by 1 each tick the pivot is
            // left of targetX and shrinks while it is right, so pivotX overshoots and swings back
            // and forth. Away from difficulty 0, pivotZ does the same around groundOffset.
            if (pivotX < targetX)
              accelX++;
            else
              accelX--;
            pivotX += accelX;
            if (Settings.difficulty != 0)
            {
              if (pivotZ < groundOffset)
                accelY++;
              else
                accelY--;
              pivotZ += accelY;
            }
            if (GameState.firePressed) {
              GameState.firePressed = false;
              extra_Fall = 1;
              // Each step is one eighth of the fixed-point distance from the ball to the pivot.
              // For a pivot at 340 px and the ball at 300 px the step is 40 * 256 / 8 = 1280.
              // camVelY was just zeroed, so the height step is (pivotZ << shift) / 8.
              camAccelX = ((pivotX << shift) - camTargetX) / 8;
              camAccelY = ((pivotY << shift) - camTargetY) / 8;
              camVelZ = ((pivotZ << shift) - camVelY) / 8;
              stepCounter = 0;
              return;
            }
            break;

          case 1:
            camTargetX += camAccelX;
            camTargetY += camAccelY;
            camVelY += camVelZ;
            stepCounter++;
            if (stepCounter == 8) {
              // A hit needs the ball within 8 px of targetX and its height within 8 px of
              // groundOffset after the eighth step. It adds 250 points and 3 clock ticks and shows
              // popup frame 1.
              if (Math.abs((camTargetX >> shift) - targetX) < 8 && Math.abs((camVelY >> shift) - groundOffset) < 8)
              {
                score += 250;
                timeLimit += 3;
                popupFrame = 1;
                popupTimer = 15;
                popupX = (ballX >> shift) - 32;
                popupY = (ballY >> shift) - 16;
                // Twelve rounds of flash, chip and debris particles, spread over a 24 px square
                // around the target's raised point.
                for (int i = 0; i < 12; i++) {
                  GameState.sprites.particles.spawn(GameState.flashSprite, (targetX - 12) + GameState.random( 24), (groundY - groundOffset - 12) + GameState.random( 24), 0, 0, 8, 2);
                  GameState.sprites.particles.spawn(GameState.chipSprite, (targetX - 12) + GameState.random( 24), (groundY - groundOffset - 12) + GameState.random( 24), (8 - GameState.random( 16)) << 15, (8 - GameState.random( 16)) << 15, 10, 2);
                  GameState.sprites.particles.spawn(GameState.debrisSprite, (targetX - 12) + GameState.random( 24), (groundY - groundOffset - 12) + GameState.random( 24), (8 - GameState.random( 16)) << 15, (8 - GameState.random( 16)) << 15, 10, 2);
                }

              }
              // Phase 2 follows whether or not the shot hit.
              extra_Fall = 2;
            }
            return;
          case 2:
            if (Player.cameraY < (ballY >> shift))
              Player.cameraY += 6;
            if (Player.cameraX < (ballX >> shift))
              Player.cameraX++;
            else
            if (Player.cameraX > (ballX >> shift))
              Player.cameraX--;
            // The same steps are subtracted, so after 8 ticks the ball is back where phase 1
            // began.
            camTargetX -= camAccelX;
            camTargetY -= camAccelY;
            camVelY -= camVelZ;
            stepCounter--;
            // Play resumes toward +y with the turn pose, and passed marks are cleared for the next
            // run down the column.
            if (stepCounter == 0) {
              state = State_Play;
              extra_Fall = 0;
              setAction(3);
              facingRight = true;
              pendingFall = false;
              for (int k = 0; k < platformCount; k++)
                platforms[k][6] = 0;

            }
            return;
        }
        break;
    }
    // Only play and end go on to the movement code.
    if (state != State_Play && state != State_EndLevel)
      return;
    if (state == State_EndLevel)
      velX = 0;
    else
    {
      // Each held key adds maxSpeed, up to ±1640 (about 6.4 px per tick), and is ignored while its
      // blocked flag is set. With no key, velX moves toward 0 by maxSpeed and stops exactly at 0.
      if (GameState.leftPressed && !blockedLeft) {
        velX -= maxSpeed;
        if (velX < -1640)
          velX = -1640;
      } else if (GameState.rightPressed && !blockedRight) {
        velX += maxSpeed;
        if (velX > 1640)
          velX = 1640;
      } else {
        if (velX > 0) {
          velX -= maxSpeed;
          if (velX < 0)
            velX = 0;
        }
        if (velX < 0) {
          velX += maxSpeed;
          if (velX > 0)
            velX = 0;
        }
      }
      // Up and down act by travel direction. The key against travel brakes by a quarter of velY
      // each tick and sprays. The key along travel sets extraLift to 512, raising the speed cap
      // from 1792 to 2304, and sometimes throws chips. With neither key held, extraLift is
      // cleared.
      if (GameState.upPressed) {
        if (facingRight) {
          velY -= velY >> 2;
          if (sprayCountdown == 0) {
            sprayCountdown = 5;
            GameState.sprites.particles.spawn(GameState.spraySprite, (ballX >> shift) + GameState.random( 12) - 6, (ballY >> shift) + GameState.random( 6) - 3, (GameState.random( 6) - 3) << 15, (GameState.random( 6) - 3) << 15, 10, 2);
            GameState.sprites.particles.spawn(GameState.dustSprite, (ballX >> shift) + GameState.random( 12) - 6, (ballY >> shift) + GameState.random( 6) - 3, (GameState.random( 6) - 3) << 15, (GameState.random( 6) - 3) << 15, 10, 2);
          } else {
            sprayCountdown--;
          }
        } else {
          extraLift = 512;
          if (GameState.random( 1000) > 700) {
            GameState.sprites.particles.spawn(GameState.chipSprite, ballX >> shift, ballY >> shift, (4 - GameState.random( 8)) << 15, (4 - GameState.random( 8)) << 15, 10, 2);
            GameState.sprites.particles.spawn(GameState.debrisSprite, ballX >> shift, ballY >> shift, (4 - GameState.random( 8)) << 15, (4 - GameState.random( 8)) << 15, 10, 2);
          }
        }
      } else if (GameState.downPressed) {
        if (!facingRight) {
          velY -= velY >> 2;
          if (sprayCountdown == 0) {
            sprayCountdown = 5;
            GameState.sprites.particles.spawn(GameState.spraySprite, (ballX >> shift) + GameState.random( 12) - 6, (ballY >> shift) + GameState.random( 6) - 3, (GameState.random( 6) - 3) << 15, (GameState.random( 6) - 3) << 15, 10, 2);
            GameState.sprites.particles.spawn(GameState.dustSprite, (ballX >> shift) + GameState.random( 12) - 6, (ballY >> shift) + GameState.random( 6) - 3, (GameState.random( 6) - 3) << 15, (GameState.random( 6) - 3) << 15, 10, 2);
          } else {
            sprayCountdown--;
          }
        } else {
          extraLift = 512;
          if (GameState.random( 1000) > 700) {
            GameState.sprites.particles.spawn(GameState.chipSprite, ballX >> shift, ballY >> shift, (4 - GameState.random( 8)) << 15, (4 - GameState.random( 8)) << 15, 10, 2);
            GameState.sprites.particles.spawn(GameState.debrisSprite, ballX >> shift, ballY >> shift, (4 - GameState.random( 8)) << 15, (4 - GameState.random( 8)) << 15, 10, 2);
          }
        }
      } else {
        extraLift = 0;
      }
      // A jump starts only when grounded (jumpSpeed 0). It also gives the ball an upward height
      // speed of 512 and trims a quarter off velY.
      if (GameState.firePressed && jumpSpeed == 0) {
        GameState.showCommentary(99, 0);
        setAction(2);
        GameState.firePressed = false;
        jumpSpeed = 5;
        camVelZ = 512;
        velY -= velY >> 2;
      }
      // jumpHeight rises by a shrinking jumpSpeed and then falls once jumpSpeed
      // goes negative. For example, a start of 5 gives heights 5, 9, 12, 14, 15, 15, 14, 12,
      // 9, 5, 0, and then everything resets.
      jumpHeight += jumpSpeed;
      if (jumpHeight > 0)
        jumpSpeed--;
      else if (jumpHeight <= 0) {
        jumpSpeed = 0;
        jumpHeight = 0;
      }
    }
    // In the end state, gravity pulls velY back toward 0 and clamps it there, so the player coasts
    // to a stop.
    if (state == State_EndLevel)
    {
      if (facingRight) {
        velY -= gravity;
        if (velY < 0)
          velY = 0;
      } else {
        velY += gravity;
        if (velY > 0)
          velY = 0;
      }
    } else if (facingRight)
    {
      // While moving against the travel direction, the ball's y snaps to the player. Gravity then
      // pulls along travel up to 1792 + extraLift, which is 7 px per tick, or 9 with extraLift.
      if (velY < 0)
        camTargetY = ballY;
      velY += gravity;
      if (velY > 1792 + extraLift)
        velY = 1792 + extraLift;
    } else
    {
      if (velY > 0)
        camTargetY = ballY;
      velY -= gravity;
      if (velY < -(1792 + extraLift))
        velY = -(1792 + extraLift);
    }
    // Within 40 px of the ball in y, the last steering key locks the opposite side: left sets
    // blockedRight and right sets blockedLeft. A lock stays until the other key is pressed in
    // range.
    if (Math.abs(ballY - camTargetY) >> shift < 40)
    {
      if (GameState.leftPressed) {
        blockedRight = true;
        blockedLeft = false;
      } else
      if (GameState.rightPressed) {
        blockedRight = false;
        blockedLeft = true;
      }
    }
    // The player meets the ball when within 16 px in x and 10 px in y, or when the ball has
    // dropped behind the player in the travel direction.
    if ((Math.abs(ballX - camTargetX) >> shift < 16 && Math.abs(ballY - camTargetY) >> shift < 10) || (facingRight && camTargetY < ballY) || (!facingRight && camTargetY > ballY))
    {
      // A pending reversal is spent here. Going toward +y, the player turns toward -y and passed
      // marks are cleared. Going toward -y, the target shot begins.
      if (pendingFall && state != State_EndLevel)
      {
        if (!facingRight) {
          state = State_Fall;
          return;
        }
        setAction(3);
        facingRight = false;
        for (int j = 0; j < platformCount; j++)
          platforms[j][6] = 0;

      }
      // --soundCooldown runs only when |velY| exceeds 896 (3.5 px per tick), so the bounce sound
      // plays on the first such contact and then on every tenth.
      if (Math.abs(velY) > 896 && --soundCooldown <= 0)
      {
        soundCooldown = 10;
        GameState.playBounceSound(GameState.random( 3));
      }
      // The ball is put one velY ahead and given camAccelY = 1.75 * velY. For velY 1024 that is
      // 1024 + 768 = 1792, which the 192-per-tick decay below removes within 10 ticks. A ball
      // resting on the floor also gets an upward height speed of 512.
      camTargetY = ballY + velY;
      camAccelY = velY + (velY - (velY >> 2));
      if (camVelY == 0)
        camVelZ = 512;
      // Each contact costs the player a sixteenth of velY.
      velY -= velY >> 4;
      if (blockedRight || (blockedLeft && !pendingFall)) {
        GameState.random( 1000);
        setAction(4);
      }
      if (pendingFall)
        pendingFall = false;
    }
    // camVelY is the ball's height above the shadow and camVelZ is its vertical speed. Gravity is
    // 96 per tick, and each floor hit returns half the speed. For example, 512 returns 320 after
    // the first bounce.
    if (camVelZ != 0 || camVelY > 0) {
      camVelY += camVelZ;
      camVelZ -= 96;
      if (camVelY < 0) {
        camVelY = 0;
        camVelZ = -(camVelZ >> 1);
      }
    }
    // Both ball pushes shrink by 192 per tick and stop at 0 without changing sign.
    if (camAccelX != 0 || camAccelY != 0)
    {
      if (camAccelY < 0) {
        camAccelY += 192;
        if (camAccelY > 0)
          camAccelY = 0;
      } else if (camAccelY > 0) {
        camAccelY -= 192;
        if (camAccelY < 0)
          camAccelY = 0;
      }
      if (camAccelX < 0) {
        camAccelX += 192;
        if (camAccelX > 0)
          camAccelX = 0;
      } else if (camAccelX > 0) {
        camAccelX -= 192;
        if (camAccelX < 0)
          camAccelX = 0;
      }
    }
    camTargetX += camAccelX;
    camTargetY += camAccelY;
    prevY = ballY;
    // isBlocked is given the pixel segment of this move. When the move is blocked, the player
    // stays put and both velocities reverse.
    if (GameState.isBlocked(ballX >> shift, ballY >> shift, (ballX + velX) >> shift, (ballY + velY) >> shift))
    {
      velX = -velX;
      velY = -velY;
    } else
    {
      ballX += velX;
      ballY += velY;
    }
    // The ball's x is reset to the player's after each move, so only its y runs ahead.
    camTargetX = ballX;
    Player.cameraX = ballX >> shift;
    Player.cameraY = ballY >> shift;
    Player.cameraX = GameState.world.clampX(Player.cameraX);
    Player.cameraY = GameState.world.clampY(Player.cameraY);
    // The nearest platform is chosen by y distance only, and the strict < keeps the lower index on
    // ties. The same loop counts each bob height down to 0.
    nearest = 0;
    for (int k = 0; k < platformCount; k++)
    {
      if (Math.abs((ballY >> shift) - platforms[k][1]) < Math.abs((ballY >> shift) - platforms[nearest][1]))
        nearest = k;
      if (platforms[k][2] > 0)
        platforms[k][2]--;
    }

    // A reversal is queued once the player is past the last row going toward +y, or before row 0
    // going toward -y.
    if ((facingRight && nearest == platformCount - 1 && (ballY >> shift) > platforms[nearest][1]) || (!facingRight && nearest == 0 && (ballY >> shift) < platforms[0][1]))
      pendingFall = true;
    // Kind-3 bars must be jumped. Touching one while jumpHeight is under 10 brakes the ball and
    // clears the streak. Being in the air over one scores double scoreStep each tick.
    if (platforms[nearest][5] == 3) {
      if (Math.abs((ballX >> shift) - platforms[nearest][0]) < 64 && Math.abs((ballY >> shift) - platforms[nearest][1]) < 7) {
        if (jumpHeight < 10) {
          if (Math.abs(velY) > 200) {
            hitAnim = 8;
            setAction(1);
            GameState.showCommentary(77, 3);
          }
          velY -= velY >> 2;
          hitCount = 0;
        } else {
          score += scoreStep << 1;
        }
      }
    } else if (platforms[nearest][5] == 0 && nearest != lastIndex && Math.abs((ballX >> shift) - platforms[nearest][0]) < 14 && Math.abs((ballY >> shift) - platforms[nearest][1]) < 14) {
      lastIndex = nearest;
      // Standing still gives the platform a random 5 px per tick push and throws the player 6 px
      // per tick the other way. Otherwise the platform takes half the player's x speed in pixels
      // and velX reverses and doubles, so velX 1024 gives a 2 px push and velX -2048.
      if (velX == 0) {
        if (GameState.random( 100) < 50) {
          platforms[nearest][3] = -5;
          velX = 6 << shift;
        } else {
          platforms[nearest][3] = 5;
          velX = -(6 << shift);
        }
      } else {
        platforms[nearest][3] = (velX >> 1) >> shift;
        velX = -(velX << 1);
      }
      // The y push is a quarter of velY, in pixels.
      platforms[nearest][4] = (velY >> 2) >> shift;
      platforms[nearest][5] = 1;
      // Hitting a platform while moving in y stops the player in y and resets the platform's bob
      // to 5.
      if (velY != 0) {
        if (Math.abs(velY) > 200) {
          hitAnim = 8;
          setAction(1);
        }
        GameState.showCommentary(77, 3);
        velY = 0;
        platforms[nearest][2] = 5;
      }
      hitCount = 0;
    }
    // Pushed platforms drift by their push while each component steps by 1 toward 0. A push of (2,
    // 1) moves 2 then 1 px in x and 1 px in y over two ticks. Once both reach 0 the platform rests
    // again as kind 0 and throws 10 chip and debris pairs.
    for (int l = 0; l < platformCount; l++)
      if (platforms[l][5] == 1) {
        platforms[l][0] += platforms[l][3];
        platforms[l][1] += platforms[l][4];
        if (platforms[l][3] < 0)
          platforms[l][3]++;
        if (platforms[l][3] > 0)
          platforms[l][3]--;
        if (platforms[l][4] < 0)
          platforms[l][4]++;
        if (platforms[l][4] > 0)
          platforms[l][4]--;
        if (platforms[l][3] == 0 && platforms[l][4] == 0) {
          platforms[l][5] = 0;
          for (int j1 = 0; j1 < 10; j1++) {
            GameState.sprites.particles.spawn(GameState.chipSprite, platforms[l][0], platforms[l][1] - GameState.random( 32), (4 - GameState.random( 8)) << 15, -GameState.random( 15) << 15, 10, 2);
            GameState.sprites.particles.spawn(GameState.debrisSprite, platforms[l][0], platforms[l][1] - GameState.random( 32), (4 - GameState.random( 8)) << 15, -GameState.random( 15) << 15, 10, 2);
          }

        }
      }

    // A pass is when the ball's y crosses the nearest platform's y between prevY and now, and that
    // platform is resting. Which side of the platform x the ball passes on must alternate. passedLeft
    // records the side of the last pass.
    if (((facingRight && (ballY >> shift) > platforms[nearest][1] && (prevY >> shift) <= platforms[nearest][1]) || (!facingRight && (ballY >> shift) < platforms[nearest][1] && (prevY >> shift) >= platforms[nearest][1])) && platforms[nearest][5] == 0) {
      // A pass on the +x side scores if the previous pass was on the -x side, or if this is the
      // first row in the travel direction.
      if ((ballX >> shift) > platforms[nearest][0]) {
        if ((facingRight && nearest == 0) || (!facingRight && nearest == platformCount - 1))
          passedLeft = true;
        if (passedLeft) {
          // Passing a different row clears lastIndex, so a pushed platform can be pushed again.
          if (nearest != lastIndex)
            lastIndex = -1;
          platforms[nearest][6] = 1;

          // hitCount is the streak, and emitParticles throws one particle per streak step, so the
          // fourth pass in a row throws 4.
          emitParticles(nearest, ++hitCount);
          passCount++;
          // The score is scoreStep plus the pixel distance from the platform. Passing 40 px off
          // scores 47 + 40 = 87 and, being past 32 px, adds a clock tick and a popup.
          score += scoreStep + Math.abs((ballX >> shift) - platforms[nearest][0]);
          if (Math.abs((ballX >> shift) - platforms[nearest][0]) > 32) {
            timeLimit++;
            popupTimer = 10;
            popupFrame = 2;
            popupX = platforms[nearest][0] - 32;
            popupY = platforms[nearest][1] - 16;
          }
          // A bonus row launches the bonus, and any other good pass removes a bonus in flight.
          if (platforms[nearest][7] == 1)
            setupBonus();
          else
            bonusActive = false;
        } else {
          // Passing on the same side twice breaks the streak and counts a miss.
          hitCount = 0;
          missCount++;
        }
        passedLeft = false;
      } else {
        // The -x side is the mirror case: it scores if the last pass was on the +x side or this is
        // the first row.
        if ((facingRight && nearest == 0) || (!facingRight && nearest == platformCount - 1))
          passedLeft = false;
        if (passedLeft) {
          hitCount = 0;
          missCount++;
        } else {
          if (nearest != lastIndex)
            lastIndex = -1;
          platforms[nearest][6] = 1;

          emitParticles(nearest, ++hitCount);
          passCount++;
          score += scoreStep + Math.abs((ballX >> shift) - platforms[nearest][0]);
          if (Math.abs((ballX >> shift) - platforms[nearest][0]) > 32) {
            timeLimit++;
            popupTimer = 10;
            popupFrame = 2;
            popupX = platforms[nearest][0] + 40;
            popupY = platforms[nearest][1] - 16;
          }
          if (platforms[nearest][7] == 1)
            setupBonus();
          else
            bonusActive = false;
        }
        passedLeft = true;
      }
    }
    // Animation speeds up with |velY|: the wait is (7 - |velY| / 200) >> 1 ticks. At rest frames
    // change every 4 ticks. At velY 1792 the bound is (7 - 8) >> 1 = -1, so they change every
    // tick.
    if (frameTick < (7 - (Math.abs(velY) / 200)) >> 1) {
      frameTick++;
    } else {
      frameTick = 0;
      frame++;
      if (frame >= 12)
        frame = 0;
      // ballFrame cycles 0 to 2 and markFrame cycles 1 to 4.
      ballFrame++;
      if (ballFrame > 2)
        ballFrame = 0;
      markFrame++;
      if (markFrame > 4)
        markFrame = 1;
    }
    // The cooldown is ticked down here so that setAction calls in the pose switch below are still
    // gated this tick.
    if (cooldown > 0)
      cooldown--;
    // Picks actionSprite, frame and mirror for the current action. One-shot poses drop back to
    // idle (0) once their last frame is reached.
    switch (action) {
      case 3:
        if (blockedLeft) {
          actionSprite = GameState.turnSprite;
          mirror = 0;
        } else {
          actionSprite = GameState.turnSprite;
          mirror = 2;
        }
        // The turn pose holds frame 7, then hands over to idle.
        if (frame > 7) {
          frame = 7;
          setAction(0);
        }
        break;

      case 5:
        if (facingRight) {
          actionSprite = GameState.leanDownSprite;
          if (blockedRight)
            mirror = 2;
          else
          if (blockedLeft)
            mirror = 0;
        } else {
          actionSprite = GameState.leanUpSprite;
          if (blockedRight)
            mirror = 0;
          else
          if (blockedLeft)
            mirror = 2;
        }
        if (frame > 2) {
          frame = 2;
          setAction(0);
        }
        break;

      case 4:
        mirror = 0;
        if (facingRight)
          actionSprite = GameState.steerDownSprite;
        else
          actionSprite = GameState.steerUpSprite;
        if (frame > 7) {
          frame = 7;
          setAction(0);
        }
        break;

      case 2:
        mirror = 0;
        // The jump pose holds frame 3 until jumpHeight returns to 0.
        if (jumpHeight > 0) {
          if (facingRight)
            actionSprite = GameState.coneJumpDownSlot;
          else
            actionSprite = GameState.coneJumpUpSlot;
          if (frame > 3)
            frame = 3;
        } else {
          setAction(0);
        }
        break;

      case 1:
        mirror = 0;
        // hitAnim counts from 8 and is decremented before the test, which shows frames 0, 1, 1, 2,
        // 2, 2, 1 over seven ticks before idle.
        if (hitAnim > 0)
        {
          hitAnim--;
          mirror = 0;
          if (facingRight)
            actionSprite = GameState.coneImpactDownSlot;
          else
            actionSprite = GameState.coneImpactUpSlot;
          if (hitAnim > 6)
            frame = 0;
          else if (hitAnim > 4)
            frame = 1;
          else if (hitAnim > 1)
            frame = 2;
          else if (hitAnim > 0)
            frame = 1;
        } else
        {
          setAction(0);
        }
        break;

      case 0:
        mirror = 0;
        if (facingRight)
          actionSprite = GameState.idleDownSprite;
        else
          actionSprite = GameState.idleUpSprite;
        break;
    }
    // The bonus is moved after the pose switch, so a catch shows its impact pose from the next
    // tick.
    updateBonus();
  }

  /**
   * Draws on a 240 x 320 clip. Through g it draws platforms, the player's shadow and pose, the
   * ball's shadow and the ball, the bonus, the overlay and the popup. After g.end it paints the
   * bonus flash, the landing mark and the hint, message or HUD directly.
   */
  public final void render(Graphics graphics, SpriteSet g)
  {
    graphics.setClip(0, 0, 240, 320);
    g.setLayerVisible(0, false);
    g.begin(graphics);
    g.setCamera(Player.cameraX, Player.cameraY);
    // Kind-2 platforms are skipped. Kind 3 draws five gate segments, and other kinds draw a base
    // plus a raised part.
    for (int i = 0; i < platformCount; i++)
      if (platforms[i][5] != 2)
        if (platforms[i][5] == 3)
        {
          // The five segments are centred on x, x ± one gate width and x ± two widths, each raised
          // by the bob height.
          g.drawRaised(GameState.gateSprite, 6, 0, platforms[i][0], platforms[i][1], g.layers[GameState.gateSprite].getWidth() >> 1, g.layers[GameState.gateSprite].getHeight(), platforms[i][2]);
          g.drawRaised(GameState.gateSprite, 6, 0, platforms[i][0] - g.layers[GameState.gateSprite].getWidth(), platforms[i][1], g.layers[GameState.gateSprite].getWidth() >> 1, g.layers[GameState.gateSprite].getHeight(), platforms[i][2]);
          g.drawRaised(GameState.gateSprite, 6, 0, platforms[i][0] - (g.layers[GameState.gateSprite].getWidth() << 1), platforms[i][1], g.layers[GameState.gateSprite].getWidth() >> 1, g.layers[GameState.gateSprite].getHeight(), platforms[i][2]);
          g.drawRaised(GameState.gateSprite, 6, 0, platforms[i][0] + g.layers[GameState.gateSprite].getWidth(), platforms[i][1], g.layers[GameState.gateSprite].getWidth() >> 1, g.layers[GameState.gateSprite].getHeight(), platforms[i][2]);
          g.drawRaised(GameState.gateSprite, 6, 0, platforms[i][0] + (g.layers[GameState.gateSprite].getWidth() << 1), platforms[i][1], g.layers[GameState.gateSprite].getWidth() >> 1, g.layers[GameState.gateSprite].getHeight(), platforms[i][2]);
        } else
        if (Settings.difficulty == 0)
        {
          g.drawSprite(GameState.gateSprite, 5, 0, platforms[i][0], platforms[i][1] - 1, g.layers[GameState.gateSprite].getWidth() >> 1, g.layers[GameState.gateSprite].getHeight() - 3);
          g.drawRaised(GameState.poleSprite, 0, 0, platforms[i][0], platforms[i][1], g.layers[GameState.poleSprite].getWidth() >> 1, g.layers[GameState.poleSprite].getHeight(), platforms[i][2]);
        } else
        {
          // Away from difficulty 0, a passed row shows the animated frame markFrame instead of
          // frame 0.
          g.drawSprite(GameState.gateSprite, 5, 0, platforms[i][0], platforms[i][1] - 1, g.layers[GameState.gateSprite].getWidth() >> 1, g.layers[GameState.gateSprite].getHeight());
          if (platforms[i][6] > 0)
            g.drawRaised(GameState.gateSprite, markFrame, 0, platforms[i][0], platforms[i][1], g.layers[GameState.gateSprite].getWidth() >> 1, g.layers[GameState.gateSprite].getHeight(), platforms[i][2]);
          else
            g.drawRaised(GameState.gateSprite, 0, 0, platforms[i][0], platforms[i][1], g.layers[GameState.gateSprite].getWidth() >> 1, g.layers[GameState.gateSprite].getHeight(), platforms[i][2]);
        }
    g.draw(GameState.shadowSprite, 0, 0, ballX >> shift, ballY >> shift);
    // Intro and ready show pose 4, and the end shows a pose chosen from the score.
    if (state == 0 || state == 1)
      GameState.world.drawPose(g, ballX >> shift, ballY >> shift, 4);
    else if (state == 2)
      GameState.world.drawPose( g, ballX >> shift, ballY >> shift, GameState.world.poseForScore(score));
    else if (state == 4) {
      switch (extra_Fall) {
        case 0:
          g.draw(Player.directionTable[1][3], 1, 0, ballX >> shift, ballY >> shift);
          break;

        case 1:
          g.draw(Player.directionTable[1][3], 3, 0, ballX >> shift, ballY >> shift);
          break;

        case 2:
          g.draw(Player.directionTable[0][3], 0, 0, ballX >> shift, ballY >> shift);
          break;
      }
      // The target post is three one-pixel lines down to 12 px above the target's raised point,
      // with the target sprite centred on that point.
      g.drawLine(3, targetX, (groundY - groundOffset) - 64, targetX, (groundY - groundOffset) - 12, 0xffff00);
      g.drawLine(3, targetX - 1, (groundY - groundOffset) - 64, targetX + 1, (groundY - groundOffset) - 12, 0x965d20);
      g.drawLine(3, targetX + 1, (groundY - groundOffset) - 64, targetX - 1, (groundY - groundOffset) - 12, 0xaf9e2e);
      g.drawSprite( GameState.targetSprite, 0, 0, targetX, groundY - groundOffset, GameState.sprites.layers[GameState.targetSprite].getWidth() >> 1, GameState.sprites.layers[GameState.targetSprite].getHeight() >> 1);
    } else {
      // The pose is lifted by jumpHeight pixels.
      g.draw(actionSprite, frame, 0, ballX >> shift, (ballY >> shift) - jumpHeight, mirror);
    }
    g.drawSprite(GameState.ballShadowSlot, 0, 0, camTargetX >> shift, (camTargetY >> shift) - 2, g.layers[GameState.ballShadowSlot].getWidth() >> 1, g.layers[GameState.ballShadowSlot].getHeight() >> 1);
    // The ball is raised by its height camVelY in pixels above its shadow.
    g.drawRaised(GameState.ballSlot, ballFrame, 0, camTargetX >> shift, camTargetY >> shift, g.layers[GameState.ballSlot].getWidth() >> 1, g.layers[GameState.ballSlot].getHeight(), camVelY >> shift);

    if (bonusActive)
      g.drawSprite(GameState.targetSprite, 0, 0, bonusX, bonusY, g.layers[GameState.targetSprite].getWidth() >> 1, g.layers[GameState.targetSprite].getHeight(), bonusScale, 0);
    GameState.drawOverlay(graphics, g);
    // popupTimer counts rendered frames rather than updates.
    if (popupTimer > 0) {
      popupTimer--;
      g.drawSprite(GameState.plusFiveSlot, popupFrame, 0, popupX, popupY, g.layers[GameState.plusFiveSlot].getWidth() >> 1, g.layers[GameState.plusFiveSlot].getHeight(), 0, 0);
    }
    // Exceptions from g.end are discarded, so the direct paints below still run.
    try {
      g.end();
    } catch (Exception ignored) {
    }
    g.setLayerVisible(0, false);
    g.setLayerVisible(1, false);
    g.setLayerVisible(2, false);
    g.setLayerVisible(3, false);
    g.setLayerVisible(4, false);
    // The flash is painted while bonusFrame is under 4. Past 8 it wraps to 0 and then to 1 after
    // the increment, so after the first cycle it shows on 3 of every 9 frames.
    if (bonusActive) {
      if (bonusFrame < 4) {
        GameState.sprites.layers[GameState.flashOverlaySprite].setPosition(120, 320 >> 1);
        GameState.sprites.layers[GameState.flashOverlaySprite].setFrame(7);
        GameState.sprites.layers[GameState.flashOverlaySprite].paint(graphics);
      } else if (bonusFrame > 8) {
        bonusFrame = 0;
      }
      bonusFrame++;
    }
    // Pivot coordinates are pixels in the world, so the view offset is subtracted. The mark is
    // lifted by pivotZ.
    if (state == 4)
      GameState.paintLandingMark( graphics, pivotX - GameState.sprites.viewX, pivotY - pivotZ - GameState.sprites.viewY, 4);

    if (showingHint) {
      GameState.sprites.layers[GameState.hudLayer].setFrame(0);
      GameState.sprites.layers[GameState.hudLayer].setPosition(2, 84);
      GameState.sprites.layers[GameState.hudLayer].paint(graphics);
      GameState.text.paint(graphics);
      GameState.drawSoftKeys( graphics, -1, 3);
    } else if (state == 0)
    {
      GameState.drawMessage( graphics, 49);
    } else if (state == 1)
    {
      GameState.drawPressKey( graphics);
    } else if (!showingHint)
      GameState.drawHud( graphics, timeLimit - timeUsed, score, -1);
  }

  /**
   * Throws count particles from a point above platform index, alternating chip and debris by
   * toggling particleSprite, which keeps its value between calls. 0x40000 is 8 << 15, so the x
   * speed is (8 - random(8)) << 15, and the y speed goes toward -y by up to random(15) << 15.
   */
  private void emitParticles(int index, int count) {
    for (int m = 0; m < count; m++) {
      if (particleSprite == GameState.debrisSprite)
        particleSprite = GameState.chipSprite;
      else
        particleSprite = GameState.debrisSprite;
      // The particles start 16 px above the platform at difficulty 0 and 32 px above otherwise.
      if (Settings.difficulty == 0)
        GameState.sprites.particles.spawn(particleSprite, platforms[index][0], platforms[index][1] - 16, 0x40000 - (GameState.random( 8) << 15), -(GameState.random( 15) << 15), 10, 2);
      else
        GameState.sprites.particles.spawn(particleSprite, platforms[index][0], platforms[index][1] - 32, 0x40000 - (GameState.random( 8) << 15), -(GameState.random( 15) << 15), 10, 2);
    }

  }

  public boolean blockedRight, blockedLeft; // steering locks, set by the last steering key near the shadow
  public int timeUsed; // elapsed time ticks
  /**
   * True while travelling toward +y. It also picks the sprite variants for that direction.
   */
  public boolean facingRight;
  /**
   * Pixels the pose is lifted during a jump. It returns to 0 on landing.
   */
  public int jumpHeight;
  /**
   * Fixed-point pixels per tick.
   */
  public int velX, velY;
  public int ballX, ballY;
  public int maxSpeed;
  public int gravity;
  /**
   * Ball position in fixed point.
   */
  public int camTargetX, camTargetY;
  public int cooldown; // Action delay/timeout
  public int timeLimit; // time limit, raised by good passes and target hits
  public int groundY;
  public int groundOffset;
  /**
   * frame cycles 0 to 11.
   */
  public int frame = 0, ballFrame, markFrame = 0;
  public int frameTick = 0;
  public int mirror;
  public int targetX;
  public long lastTick;
  public boolean passedLeft;
  /**
   * Row last pushed, or -1 when none.
   */
  public int lastIndex;
  // per platform: x, y, bob, push dx, push dy, kind, passed, carries bonus
  public int[][] platforms = new int[9][8];
  public int platformSpacing;
  public int platformWidth;
  public int nearest; // index of the nearest platform
  /**
   * Length of the current streak of good passes.
   */
  public int hitCount;
  /**
   * Either 0 or 512, added to the speed cap.
   */
  public int extraLift;
  public boolean bonusActive = false;
  /**
   * The aim point in pixels: x, ground y, and height above ground.
   */
  public int pivotX;
  public int pivotY;
  public int pivotZ;
  public int state;
  public int action;
  public int prevY; // ball y before the last move
  /**
   * Swing speeds of pivotX and pivotZ; start does not reset them.
   */
  public int accelX;
  public int accelY;
  /**
   * update's state switch uses the literal values of these constants.
   */
  private static final int State_Intro = 0;
  private static final int State_Ready = 1;
  private static final int State_EndLevel = 2;
  private static final int State_Play = 3;
  private static final int State_Fall = 4;
  public long stateStartTime;
  /**
   * Set once the player runs past the end row, and spent at the next contact with the ball.
   */
  public boolean pendingFall;
  public boolean showingHint;
  public int hitAnim; // collision animation countdown
  /**
   * camAccelX and camAccelY are per-tick pushes on the ball, shrinking by 192 each play tick.
   */
  public int camVelY, camAccelX, camAccelY, camVelZ;
  public int jumpSpeed;
  public int particleSprite;
  /**
   * popupFrame 1 marks a target hit and 2 a wide pass.
   */
  public int popupFrame, popupX, popupY, popupTimer;
  public int actionSprite;
  /**
   * 8 fractional bits, so 256 is one pixel.
   */
  private int shift = 8;
  public int extra_Fall; // fall phase
  /**
   * Counts 0 to 8 in shot phase 1, then back to 0 in phase 2.
   */
  public int stepCounter;
  public long winTime;
  public int passCount;
  public int score;
  public boolean finished;
  /**
   * Base points for a pass, 47 after start.
   */
  public int scoreStep;
  /**
   * Bonus position and speeds in pixels. bonusScale is its height and bonusAccel the change in
   * height per tick.
   */
  public int bonusX, bonusY, bonusScale, bonusVelX, bonusVelY, bonusAccel;
  public int missCount;
  public boolean bonusDone;
  public int soundCooldown;
  public int platformCount;
  public int bonusFrame;
  public int spareW;
}
