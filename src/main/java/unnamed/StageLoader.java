/*
 * Spreads asset loading over many short calls so the screen can be redrawn between them.
 * loadAssets acts on a step number chosen by its caller and reports completion once that number
 * reaches 100. Along the way it hands out sprite slot numbers from the running counter spriteSlot,
 * some of them left empty for advance() to fill later with stage-specific object images.
 * requestStage stores a stage and level and resets step; each following advance() call does the
 * work for the current step and then increments it, finishing after step 20, or early when a stage
 * repeats with certain levels. lastStage and lastLevel record the last finished load and decide
 * what can be skipped. All of this state is static, so every instance shares one load in progress.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loads level assets one step at a time so the progress bar can update.
 */
public final class StageLoader {

    /**
     * Only loadAssets writes this in this class, and only to set it to 100 when its step reaches
     * 100.
     */
    public static int loadProgress;
    /**
     * Set to true by requestStage; nothing in this class sets it back to false.
     */
    public static boolean pendingLoad;

    /**
     * Stage and level of the last load that advance() ran to completion. Both start at -1, so the
     * first load never matches a real stage, never takes the early exit and always runs the
     * object-image steps 12 to 20.
     */
    private static int lastStage = -1;
    private static int lastLevel = -1;

    // Tracks which sprite frames are loaded per stage: [stage][slot]
    private static int[][] loadedSlots;

    // Current stage/level being loaded (set by requestStage)
    private static int stage;
    private static int level;
    /**
     * Index of the next advance() step. It counts from 0 to 20 and passes 20 only when loading
     * ends, or jumps to 21 after step 1 when a stage repeats. It is public and static, so any code
     * can read or reset it.
     */
    public static int step;
    /**
     * Running slot counter for loadAssets. Step 21 sets it to 24, and each later use takes its
     * current value and then post-increments it, so every slot number depends on all earlier steps
     * having run in ascending order.
     */
    private static int spriteSlot;

    /** Request a new stage to be loaded. */
    public final boolean requestStage(int s, int l) {
        // Calling this mid-load restarts from step 0 with the new stage and level. The result is
        // always false, and nothing is loaded until advance() runs.
        pendingLoad = true;
        step = 0;
        stage = s;
        level = l;
        return false;
    }

    /**
     * Advance the loading process by one step.
     * @return true when loading is complete.
     */
    public final boolean advance() {
        // Step 0: load map file, step 1: load tile data
        if (step == 0) {
            // The path is built from the stored numbers: stage 1 and level 2 give /1_2.map.
            GameState.assets.loadMap("/" + stage + "_" + level + ".map");
        } else if (step == 1) {
            // Reads one big-endian int per cell, row by row, into tileGrid's existing dimensions.
            // Any exception, such as a missing resource or a file that ends early, is swallowed,
            // and cells not yet read keep their old values.
            try {
                InputStream in = getClass().getResourceAsStream("/" + stage + "_" + level + ".dat");
                DataInputStream dis = new DataInputStream(in);
                // The column count comes from row 0, so every row is taken to be as long as the
                // first.
                for (int row = 0; row < GameState.tileGrid.length; row++) {
                    for (int col = 0; col < GameState.tileGrid[0].length; col++) {
                        GameState.tileGrid[row][col] = dis.readInt();
                    }
                }
                dis.close();
            } catch (Exception e) { /* tile data load failed, continue */ }
            // A repeat of stage 0 with both the previous and the new level above 1 stays within
            // the levels 2 to 4 schedule below, which loads the same sheets. Step becomes 21, the
            // increment at the end makes it 22, and this call returns true. Because the stage
            // equals lastStage, the object-image block is skipped on this call as well.
            if (stage == lastStage && stage == 0 && lastLevel > 1 && level > 1) {
                step = 21; // skip the remaining steps if same stage
            }
            // Stage 1 skips only when both the previous and the new level are exactly 1. Levels 1
            // and 2 share a schedule below, but moving from level 1 to level 2 still reloads.
            if (stage == lastStage && stage == 1 && lastLevel == 1 && level == 1) {
                step = 21;
            }
        } else {
            // Per-stage, per-level sprite loading spread across steps 2-9
            if (stage == 0) {
                switch (level) {
                    case 0:
                        switch (step) {
                        case 2: GameState.scrollLimit = 1600; GameState.scrollDir = -1; break;
                        case 3: loadSprite(0, 0, 0); break;
                        case 5: loadSprite(1, 0, 1); break;
                        case 7: loadSprite(2, 0, 2); break;
                        case 9: loadSprite(3, 0, 3); break;
                        } break;
                    case 1:
                        switch (step) {
                        case 2: GameState.scrollLimit = 1505; GameState.scrollDir = -1; break;
                        case 3: loadSprite(0, 0, 0); break;
                        case 4: loadSprite(1, 0, 1); break;
                        case 6: loadSprite(2, 0, 2); break;
                        case 8: loadSprite(3, 0, 3); break;
                        case 9: loadSprite(4, 0, 4); break;
                        } break;
                    // Levels 2, 3 and 4 share one schedule of six sheets: frames 0 to 5 go into
                    // slots 0 to 5, one per step from 3 to 9 except step 6.
                    case 2:
                    case 3:
                    case 4:
                        switch (step) {
                        case 2: GameState.scrollLimit = 992; GameState.scrollDir = -1; break;
                        case 3: loadSprite(0, 0, 0); break;
                        case 4: loadSprite(1, 0, 1); break;
                        case 5: loadSprite(2, 0, 2); break;
                        case 7: loadSprite(3, 0, 3); break;
                        case 8: loadSprite(4, 0, 4); break;
                        case 9: loadSprite(5, 0, 5); break;
                        } break;
                }
            } else if (stage == 1) {
                // Stage 1 picks frames by level, always starting at slot 0. Level 0 uses frames 0
                // to 2, levels 1 and 2 use frames 3 to 6, and level 3 uses frames 7 to 9.
                switch (level) {
                    case 0:
                        switch (step) {
                        case 2: GameState.scrollLimit = 20000; GameState.scrollDir = -1; break;
                        case 4: loadSprite(0, 1, 0); break;
                        case 6: loadSprite(1, 1, 1); break;
                        case 8: loadSprite(2, 1, 2); break;
                        } break;
                    case 1:
                    case 2:
                        switch (step) {
                        case 2: GameState.scrollLimit = 20000; GameState.scrollDir = -1; break;
                        case 3: loadSprite(0, 1, 3); break;
                        case 5: loadSprite(1, 1, 4); break;
                        case 7: loadSprite(2, 1, 5); break;
                        case 9: loadSprite(3, 1, 6); break;
                        } break;
                    case 3:
                        switch (step) {
                        case 2: GameState.scrollLimit = 20000; GameState.scrollDir = -1; break;
                        case 4: loadSprite(0, 1, 7); break;
                        case 6: loadSprite(1, 1, 8); break;
                        case 8: loadSprite(2, 1, 9); break;
                        } break;
                }
            } else if (stage == 2) {
                // Stage 2 level 0 loads frames 0, 1 and 6 into slots 0 to 2. Level 1 loads frames
                // 2 to 5 into slots 0 to 3.
                switch (level) {
                    case 0:
                        switch (step) {
                        case 2: GameState.scrollLimit = 900; GameState.scrollDir = -1; break;
                        case 4: loadSprite(0, 2, 0); break;
                        case 6: loadSprite(1, 2, 1); break;
                        case 8: loadSprite(2, 2, 6); break;
                        } break;
                    case 1:
                        switch (step) {
                        case 2: GameState.scrollLimit = 20000; GameState.scrollDir = -1; break;
                        case 3: loadSprite(0, 2, 2); break;
                        case 5: loadSprite(1, 2, 3); break;
                        case 7: loadSprite(2, 2, 4); break;
                        case 9: loadSprite(3, 2, 5); break;
                        } break;
                }
            }
        }

        // When transitioning to a new stage, load stage-specific object images
        if (lastStage != stage) {
            // Runs only while the requested stage differs from the last finished one, which
            // includes the first load. Steps 17 and 19 have no case and do nothing. The slot
            // numbers used here are assigned by loadAssets between steps 36 and 86.
            switch (step) {
                // Clears every stage-dependent slot image and asks for garbage collection before
                // the new images arrive, so the old set need not be held alongside the new one.
                case 12:
                    // Stage transition cleanup: release the stage-specific object images
                    GameState.assets.slotImages[GameState.targetSlotA] = null;
                    GameState.assets.slotImages[GameState.targetSlotB] = null;
                    GameState.assets.slotImages[GameState.targetSlotC] = null;
                    GameState.assets.slotImages[GameState.truckSlot] = null;
                    GameState.assets.slotImages[GameState.buggySlot] = null;
                    GameState.assets.slotImages[GameState.chopperSlot] = null;
                    GameState.assets.slotImages[GameState.tailSlot] = null;
                    GameState.assets.slotImages[GameState.bossSlot] = null;
                    GameState.assets.slotImages[GameState.forkliftSlot] = null;
                    GameState.assets.slotImages[GameState.brazilSurfSlot] = null;
                    GameState.assets.slotImages[GameState.coneTargetSlot] = null;
                    GameState.assets.slotImages[GameState.trashcanSlot] = null;
                    GameState.assets.slotImages[GameState.extraSlotA] = null;
                    GameState.assets.slotImages[GameState.extraSlotB] = null;
                    System.gc();
                    break;
                case 13:
                    switch (stage) {
                        case 0: GameState.assets.loadImage(GameState.trashcanSlot, "fifastreet_trashcan.png", 32, 32); break;
                        case 1: GameState.assets.loadImage(GameState.trashcanSlot, "fifastreet_trashcan_2.png", 16, 29); break;
                        case 2: GameState.assets.loadImage(GameState.trashcanSlot, "fifastreet_trashcan_3.png", 24, 34); break;
                    } break;
                case 14:
                    switch (stage) {
                        case 0: GameState.assets.loadImage(GameState.targetSlotA, "large_target1.png", 32, 32); break;
                        case 1: GameState.assets.loadImage(GameState.targetSlotA, "large_target1b.png", 46, 33); break;
                        case 2: GameState.assets.loadImage(GameState.targetSlotA, "large_target1c.png", 24, 32); break;
                    } break;
                case 15:
                    switch (stage) {
                        case 0: GameState.assets.loadImage(GameState.targetSlotB, "large_target2.png", 48, 48); break;
                        case 1: GameState.assets.loadImage(GameState.targetSlotB, "large_target2b.png", 48, 43); break;
                        // Stage 2 reuses the stage 0 image and the same numbers for slot B.
                        case 2: GameState.assets.loadImage(GameState.targetSlotB, "large_target2.png", 48, 48); break;
                    } break;
                case 16:
                    switch (stage) {
                        case 0: GameState.assets.loadImage(GameState.targetSlotC, "large_target3.png", 32, 53); break;
                        case 1: GameState.assets.loadImage(GameState.targetSlotC, "large_target3b.png", 32, 50); break;
                        case 2: GameState.assets.loadImage(GameState.targetSlotC, "large_target3c.png", 32, 48); break;
                    } break;
                // Stage 0 fills the truck, buggy and surf slots. Stages 1 and 2 both fill chopper
                // and tail; stage 1 then adds forklift and boss, while stage 2 adds surf and taxi.
                // Slots cleared at step 12 that a stage does not load here stay null.
                case 18:
                    switch (stage) {
                        case 0:
                            GameState.assets.loadImage(GameState.truckSlot, "truck.png", 175, 116);
                            GameState.assets.loadImage(GameState.buggySlot, "fs3_buggy.png", 108, 71);
                            GameState.assets.loadImage(GameState.brazilSurfSlot, "FS3_brazilsurfX032Y128.png", 32, 64);
                            break;
                        case 1:
                            GameState.assets.loadImage(GameState.chopperSlot, "chopper.png", 176, 70);
                            GameState.assets.loadImage(GameState.tailSlot, "tail.png", 64, 41);
                            GameState.assets.loadImage(GameState.forkliftSlot, "fs3_forklift_main.png", 62, 82);
                            GameState.assets.loadImage(GameState.bossSlot, "bossboat.png", 32, 32);
                            break;
                        case 2:
                            GameState.assets.loadImage(GameState.chopperSlot, "chopper.png", 176, 70);
                            GameState.assets.loadImage(GameState.tailSlot, "tail.png", 64, 41);
                            GameState.assets.loadImage(GameState.brazilSurfSlot, "FS3_another_brazilsurfX032Y128.png", 32, 64);
                            GameState.assets.loadImage(GameState.taxiSlot, "fs3_taxi.png", 140, 56);
                            break;
                    } break;
                case 20:
                    switch (stage) {
                        case 0: GameState.assets.loadImage(GameState.coneTargetSlot, "tca_target_1.png", 33, 39); break;
                        // Stages 0 and 1 load the same cone target image with the same numbers.
                        case 1: GameState.assets.loadImage(GameState.coneTargetSlot, "tca_target_1.png", 33, 39); break;
                        case 2: GameState.assets.loadImage(GameState.coneTargetSlot, "tca_target_1c.png", 30, 51); break;
                    } break;
            }
        }

        // Counting from 0 to 20 gives 21 calls for a full load. Only the finishing call records
        // lastStage and lastLevel, so a load that stops partway is not treated as the current
        // stage.
        step++;
        if (step > 20) {
            lastStage = stage;
            lastLevel = level;
            return true; // done
        }
        return false; // keep going
    }

    /**
     * Load the sprite sheet for a stage into a slot and add the extra
     * frames that some sheets of stages 0, 1 and 2 need.
     */
    private void loadSprite(int slot, int stage, int frame) {
        // The stage parameter hides the field of the same name. The frame table is rebuilt with
        // every entry set to -1 when it does not exist yet or when this stage differs from
        // lastStage. lastStage changes only when advance() finishes, so during a load for a new
        // stage this test holds on every call.
        if (loadedSlots == null || stage != lastStage) {
            loadedSlots = new int[3][16];
            for (int i = 0; i < loadedSlots.length; i++) {
                for (int j = 0; j < loadedSlots[0].length; j++) {
                    loadedSlots[i][j] = -1;
                }
            }
        }
        // The slot's previous sheet and image are dropped and garbage is collected before loading,
        // so the old sheet is not kept alongside the new one.
        GameState.assets.releaseFrame(frame);
        GameState.assets.sheetImages[slot] = null;
        GameState.assets.sheets[slot] = null;
        System.gc();
        // The file name is the stage, an underscore and the frame, so loadSprite(2, 1, 5) loads
        // 1_5.png into slot 2.
        GameState.assets.loadSpriteSheet(slot, "" + stage + "_" + frame + ".png");
        loadedSlots[stage][slot] = frame;
        // Points the slot's active table at the stage's entry for this frame, so activeTable[slot]
        // matches the sheet just loaded.
        GameState.stageData.activeTable[slot] = GameState.stageData.tableData[stage][frame];

        // Some sheets need extra frames appended.
        if (stage == 0) {
            switch (frame) {
                case 3:
                    GameState.assets.addFrame(slot, 8, 6);
                    GameState.assets.addFrame(slot, 9, 6);
                    GameState.assets.addFrame(slot, 2, 6);
                    GameState.assets.addFrame(slot, 3, 6);
                    GameState.assets.addFrame(slot, 6, 6);
                    GameState.assets.addFrame(slot, 7, 6);
                    GameState.assets.addFrame(slot, 10, 6);
                    GameState.assets.addFrame(slot, 11, 6);
                    GameState.assets.addFrame(slot, 14, 6);
                    break;
                case 5:
                    GameState.assets.addFrame(slot, 8, 6);
                    GameState.assets.addFrame(slot, 9, 6);
                    break;
                case 4:
                    GameState.assets.addFrame(slot, 12, 6);
                    GameState.assets.addFrame(slot, 13, 6);
                    GameState.assets.addFrame(slot, 14, 4);
                    GameState.assets.addFrame(slot, 15, 3);
                    break;
                case 1:
                    GameState.assets.addFrame(slot, 12, 6);
                    GameState.assets.addFrame(slot, 13, 6);
                    break;
            }
        } else if (stage == 1) {
            switch (frame) {
                case 4:
                    GameState.assets.addFrame(slot, 4, 6);
                    GameState.assets.addFrame(slot, 5, 6);
                    GameState.assets.addFrame(slot, 8, 6);
                    GameState.assets.addFrame(slot, 9, 6);
                    GameState.assets.addFrame(slot, 12, 6);
                    GameState.assets.addFrame(slot, 13, 6);
                    GameState.assets.addFrame(slot, 6, 6);
                    GameState.assets.addFrame(slot, 10, 6);
                    break;
            }
        } else if (stage == 2) {
            switch (frame) {
                case 0:
                    GameState.assets.addFrame(slot, 9, 6);
                    break;
                case 6:
                    GameState.assets.addFrame(slot, 0, 6);
                    GameState.assets.addFrame(slot, 1, 6);
                    break;
            }
        }
    }

    /**
     * Load a single asset step.  Each step loads one or a few resources so
     * the progress bar can render between them.
     * @return true when all assets have been loaded.
     */
    public final boolean loadAssets(Graphics g, SpriteSet spriteSet, int step) {
        // Only the step number passed in runs. Numbers with no case do nothing, which spreads
        // heavy loads over more calls. An exception inside a step is swallowed, which ends that
        // step early, and the next call carries on with its own step.
        try {
            switch (step) {
                case 0:
                    // Collects garbage first so the image loads that follow start from a collected
                    // heap.
                    System.gc();
                    break;

                // Splash logo
                case 1:
                    GameState.logoImage = Image.createImage("/eabig_screenlogo.png");
                    break;

                // Loading-screen assets
                case 2:
                    if (GameState.frenchVersion) {
                        GameState.fifaLogoImage = Image.createImage("/fs3_fifalogo_fr.png");
                    } else {
                        GameState.fifaLogoImage = Image.createImage("/fs3_fifalogo.png");
                    }
                    GameState.numbersSprite = new Sprite(Image.createImage("/numbers.png"), 7, 10);
                    GameState.raggedBarSprite = new Sprite(Image.createImage("/fs3_tileableraggedbar.png"), 8, 6);
                    // Reference pixel (4, 3) is the centre of the 8 by 6 frame.
                    GameState.raggedBarSprite.defineReferencePixel(4, 3);
                    break;

                case 3:
                    GameState.timerFontSprite = new Sprite(Image.createImage("/fs3_timerfont_X13Y17.png"), 13, 17);
                    GameState.scoreFontSprite = new Sprite(Image.createImage("/fs3_scorefont_X13Y17.png"), 13, 17);
                    break;

                case 8:
                    // Stage initialisation runs at step 8, before any counter slots are handed out
                    // from step 21 on.
                    GameState.initStage();
                    break;

                // Difficulty medals & trophies
                case 10:
                    GameState.medalSprite = new Sprite(Image.createImage("/fifastreet_difficultymedals.png"), 16, 16);
                    GameState.trophySprite = new Sprite(Image.createImage("/trophies.png"), 60, 32);
                    break;

                case 11:
                    GameState.slotA = 0;
                    GameState.slotB = 4;
                    GameState.slotC = 8;
                    GameState.slotD = 9;
                    GameState.slotE = 15;
                    break;

                // Player run / kick animations
                case 12:
                    // Steps 12 to 19 place the player animations at fixed slots 0, 4, 6 and 8 to
                    // 15, independent of spriteSlot.
                    spriteSet.addSprite(0, "fs3_spr03_runupV2.png", 18, 58, 9, 52);
                    break;
                case 13:
                    spriteSet.addSprite(4, "fs3_spr03_rundownV2.png", 18, 58, 9, 49);
                    break;
                case 14:
                    spriteSet.addSprite(6, "fs3_spr03_runleftV2_X47Y54.png", 47, 54, 20, 50);
                    break;
                case 16:
                    spriteSet.addSprite(8, "fs3_plspr03_kickup_X33Y65.png", 33, 65, 20, 56);
                    spriteSet.addSprite(9, "fs3_plspr03_kickupright_X37Y65.png", 37, 65, 13, 57);
                    break;
                case 17:
                    spriteSet.addSprite(10, "fs3_plspr03_kickright_X46Y61.png", 46, 61, 16, 53);
                    spriteSet.addSprite(11, "fs3_plspr03_kickdownright_X41Y65.png", 41, 65, 17, 52);
                    break;
                case 18:
                    spriteSet.addSprite(12, "fs3_plspr03_kickdown_X33Y67.png", 33, 67, 10, 52);
                    spriteSet.addSprite(13, "fs3_plspr03_kickdownleft_X36Y63.png", 36, 63, 24, 52);
                    break;
                case 19:
                    spriteSet.addSprite(14, "fs3_plspr03_kickleft_X47Y56.png", 47, 56, 32, 50);
                    spriteSet.addSprite(15, "fs3_plspr03_kickupleft_X40Y60.png", 40, 60, 26, 51);
                    break;

                // Shadows & ball sprites
                case 20:
                    // The shadow and ball sprites take the fixed slots 19 to 21, and each number
                    // is stored in GameState before the addSprite call that uses it.
                    GameState.shadowSprite = 19;
                    spriteSet.addSprite(GameState.shadowSprite, "FS3_player02_shadowX28Y09.png", 28, 9, 14, 5);
                    GameState.ballSlot = 20;
                    spriteSet.addSprite(GameState.ballSlot, "fs3_nikeT90ball.png", 6, 7);
                    GameState.ballShadowSlot = 21;
                    spriteSet.addSprite(GameState.ballShadowSlot, "fs3_nikeT90ballshadow.png", 7, 3);
                    break;

                // Trick-move sprite defs
                case 21:
                    // The counter starts at 24, right after the fixed slots 22 and 23 used in this
                    // step.
                    GameState.flickSlot = spriteSet.addSprite(22, "fs3_plspr03_180flickleftrightX48Y55.png", 48, 55, 26, 50);
                    GameState.shotUpSlot = spriteSet.addSprite(23, "fs3_plspr03_shotupXY58.png", 58, 58, 24, 54);
                    spriteSlot = 24;
                    break;

                // Body / head parts
                case 22:
                    // From here on, slots come from the counter. After a full run of earlier
                    // steps, this step uses 24 and 25, step 23 uses 26 to 28, and step 24 uses 29
                    // and 30.
                    GameState.ballStandSlot = spriteSet.addSprite(spriteSlot++, "fs3_player_ballstand.png", 21, 53, 10, 50);
                    GameState.body1Slot = spriteSet.addSprite(spriteSlot++, "body1.png", 24, 49);
                    break;
                case 23:
                    GameState.body4Slot = spriteSet.addSprite(spriteSlot++, "body4.png", 18, 48);
                    GameState.body5Slot = spriteSet.addSprite(spriteSlot++, "body5.png", 24, 59);
                    GameState.bodyBossSlot = spriteSet.addSprite(spriteSlot++, "body_boss.png", 24, 62);
                    break;
                case 24:
                    GameState.head1Slot = spriteSet.addSprite(spriteSlot++, "head1.png", 5, 9);
                    GameState.head3Slot = spriteSet.addSprite(spriteSlot++, "head3.png", 7, 8);
                    break;

                // Sound
                case 25:
                    GameState.sounds.load(0);
                    break;

                // Reticules
                case 26:
                    // Sprite is created but not kept
                    new Sprite(Image.createImage("/fifastreet_3Styleringmarker_X12Y12.png"), 12, 12);
                    GameState.reticuleSprite = new Sprite(Image.createImage("/reticule.png"), 6, 6);
                    break;

                // Map icon
                case 27:
                    // The map icon takes slot 31, and step 28 then takes 32 and 33.
                    GameState.mapIconSlot = spriteSet.addSprite(spriteSlot++, "fs3_mapicon.png", 24, 24);
                    break;

                // Isometric reticule
                case 28:
                    GameState.isoReticuleSlot = spriteSet.addSprite(spriteSlot++, "isoreticule.png", 9, 5);
                    GameState.isoReticule2Slot = spriteSet.addSprite(spriteSlot++, "fs3_isoreticules_X32Y17.png", 32, 17);
                    break;

                // Rhythm game sprites
                case 29:
                    // RhythmGame.spriteBase records the first slot of the step-30 block, which is
                    // eight consecutive sprites, so the rhythm frames can be addressed relative to
                    // it.
                    RhythmGame.spriteBase = spriteSlot;
                    break;
                case 30:
                    // With spriteBase at 34 after a full run, these eight sprites take slots 34 to
                    // 41, and altSpriteBase is 39.
                    spriteSet.addSprite(spriteSlot++, "fs3_player_3Styletrapflick_X43Y59.png", 43, 59, 22, 51);
                    spriteSet.addSprite(spriteSlot++, "fs3_player_3Stylefoot_X33Y55.png", 33, 55, 16, 47);
                    spriteSet.addSprite(spriteSlot++, "fs3_player_3Styleknee_X35Y57.png", 35, 57, 17, 49);
                    spriteSet.addSprite(spriteSlot++, "fs3_player_3Stylechest_X37Y57.png", 37, 57, 19, 49);
                    spriteSet.addSprite(spriteSlot++, "fs3_player_3Stylehead_X28Y59.png", 28, 59, 14, 51);
                    // The slot number itself is stored in RhythmGame.altSpriteBase: the sixth sprite of the
                    // block, at spriteBase + 5.
                    RhythmGame.altSpriteBase = spriteSlot++;
                    spriteSet.addSprite(RhythmGame.altSpriteBase, "fs3_player_3StyleRTW_X39Y54.png", 39, 54, 19, 46);
                    spriteSet.addSprite(spriteSlot++, "fs3_plspr03_3Styletwist2_X27Y57.png", 27, 57, 13, 49);
                    spriteSet.addSprite(spriteSlot++, "fs3_player_3Styleneck_X35Y52.png", 35, 52, 18, 44);
                    break;

                // Object slot allocation & misc sprites
                case 36:
                    // Steps 36 to 86 mix loaded sprites with slots that only reserve a number.
                    // Trashcan, cone target, buggy, forklift, taxi, truck, chopper, tail, boss,
                    // surf and the three targets get their images later from advance() steps 13 to
                    // 20. After a full run, trashcan is 42 and cone target is 43.
                    GameState.trashcanSlot = spriteSlot++;
                    // defaultSlot shares the trashcan number instead of taking one of its own.
                    GameState.defaultSlot = GameState.trashcanSlot;
                    GameState.coneTargetSlot = spriteSlot++;
                    GameState.layerIndex = spriteSet.addSprite(spriteSlot++, "fs3_pendulumtyre.png", 32, 31);
                    break;
                case 37:
                    // This sprite takes slot 45, and the buggy slot reserved next is 46.
                    spriteSet.addSprite(spriteSlot++, "jaws.png", 29, 22);
                    GameState.buggySlot = spriteSlot++;
                    break;
                case 38:
                    GameState.beachBallSlot = spriteSet.addSprite(spriteSlot++, "beachball.png", 24, 24);
                    GameState.canSlot = spriteSet.addSprite(spriteSlot++, "fs3_canpile.png", 20, 11);
                    GameState.bottleSlot = spriteSet.addSprite(spriteSlot++, "fs3_JDbottle.png", 13, 10);
                    break;
                case 39:
                    GameState.marseilleSlot = spriteSet.addSprite(spriteSlot++, "fs3_plspr03_marseillerightX46Y59.png", 46, 59, 19, 47);
                    GameState.wallJumpSlot = spriteSet.addSprite(spriteSlot++, "fs3_plspr03_walljump_X37Y70.png", 37, 70, 18, 66);
                    break;
                case 40:
                    GameState.barrierSlot = spriteSet.addSprite(spriteSlot++, "barrier_32px.png", 32, 32);
                    GameState.potholeSlot = spriteSet.addSprite(spriteSlot++, "pothole.png", 16, 11);
                    GameState.rampSlot = spriteSet.addSprite(spriteSlot++, "ramp.png", 32, 18);
                    GameState.bowlingSlot = spriteSet.addSprite(spriteSlot++, "fs3_bowlingbarrier.png", 26, 20);
                    break;
                case 41:
                    // Forklift (56) and taxi (59) are reserved between loaded sprites. advance()
                    // fills the taxi slot only for stage 2.
                    GameState.forkliftSlot = spriteSlot++;
                    GameState.prongSlot = spriteSet.addSprite(spriteSlot++, "fs3_forklift_prong.png", 34, 4);
                    GameState.prongShadowSlot = spriteSet.addSprite(spriteSlot++, "fs3_forklift_prongshadow.png", 34, 3);
                    GameState.taxiSlot = spriteSlot++;
                    GameState.welderSlot = spriteSet.addSprite(spriteSlot++, "fs3_welderframes_X32Y51.png", 32, 51);
                    GameState.seabirdSlot = spriteSet.addSprite(spriteSlot++, "fs3_seabird_X18Y12.png", 18, 12);
                    break;
                case 42:
                    new Sprite(Image.createImage("/fs3_statstar12px.png"), 12, 12); // Sprite is created but not kept
                    GameState.arrowSprite = new Sprite(Image.createImage("/fs3_arrowXY12.png"), 16, 16);
                    // (8, 8) centres the reference pixel in the 16 by 16 arrow frame, and the
                    // cursor's (12, 10) does the same for its 24 by 20 frame.
                    GameState.arrowSprite.defineReferencePixel(8, 8);
                    GameState.cursor = new Sprite(Image.createImage("/fs3_tparrow.png"), 24, 20);
                    GameState.cursor.defineReferencePixel(12, 10);
                    GameState.starParticleSlot = spriteSet.addSprite(spriteSlot++, "FS3_starparticle_12px.png", 12, 11);
                    // The animation is given the star sprite's slot just stored, so it has to
                    // follow the addSprite call.
                    GameState.starAnim = GameState.assets.animator.createAnimation(7, GameState.starParticleSlot, 0, 10);
                    break;
                case 43:
                    GameState.explosionSprite = spriteSet.addSprite(spriteSlot++, "swb_explosion_X14Y14.png", 14, 14);
                    GameState.explosionAnim = GameState.assets.animator.createAnimation(7, GameState.explosionSprite, 0, 8);
                    break;
                case 44:
                    GameState.bollardSlot = spriteSet.addSprite(spriteSlot++, "FS3_bollardX08Y32.png", 8, 32);
                    GameState.oilSlot = spriteSet.addSprite(spriteSlot++, "FS3_oilpuddleX32Y16.png", 32, 16);
                    break;
                case 45:
                    // Truck gets 66, and step 46 gives chopper, tail and boss 67 to 69; advance()
                    // step 18 fills these per stage.
                    GameState.truckSlot = spriteSlot++;
                    break;
                case 46:
                    GameState.chopperSlot = spriteSlot++;
                    GameState.tailSlot = spriteSlot++;
                    GameState.bossSlot = spriteSlot++;
                    break;
                case 47:
                    GameState.sidestepSlot = spriteSet.addSprite(spriteSlot++, "fs3_plspr03_sidestep_X25Y54.png", 25, 54);
                    break;
                case 48:
                    GameState.wallKickSlot = spriteSet.addSprite(spriteSlot++, "fs3_plspr03_Wallkick_X29Y58.png", 29, 58);
                    break;
                case 50:
                    GameState.wallSlideKickSlot = spriteSet.addSprite(spriteSlot++, "fs3_plspr03_Wallslidekick_X54Y48.png", 54, 48);
                    break;
                case 54:
                    GameState.graffitiSlot = spriteSet.addSprite(spriteSlot++, "FS3_graffitidude02X46Y57.png", 46, 57);
                    GameState.graffitiStandSlot = spriteSet.addSprite(spriteSlot++, "fs3_graffitidude_standing.png", 21, 58, 10, 55);
                    break;
                case 56:
                    GameState.securityGuardSlot = spriteSet.addSprite(spriteSlot++, "fs3_securityguard.png", 16, 54, 8, 54);
                    GameState.hudLayer = spriteSet.addSprite(spriteSlot++, "fs3_graffitidudeguide.png", 48, 80);
                    break;
                case 58:
                    // The easy and normal targets take 77 and 78. The wall mud splat then takes
                    // 79, because the hard target uses no slot of its own.
                    GameState.targetSpriteEasy = spriteSet.addSprite(spriteSlot++, "FS3_Walltargetzones_XY24.png", 24, 24);
                    GameState.targetSpriteNormal = spriteSet.addSprite(spriteSlot++, "FS3_Walltargetzones_XY18.png", 18, 18);
                    // targetSpriteHard shares the small target's slot, so it does not take a slot
                    // of its own.
                    GameState.targetSpriteHard = GameState.targetSpriteNormal;
                    GameState.wallMudSlot = spriteSet.addSprite(spriteSlot++, "fs3_wallmudsplat.png", 32, 32);
                    break;
                case 60:
                    GameState.stepOverUpSlot = spriteSet.addSprite(spriteSlot++, "fs3_plspr03_stepoverup_X35Y58.png", 35, 58, 16, 56);
                    break;
                case 62:
                    GameState.keepYUprightSlot = spriteSet.addSprite(spriteSlot++, "fs3_player_keepyupright.png", 55, 53, 27, 48);
                    break;
                case 64:
                    GameState.stepOverDownSlot = spriteSet.addSprite(spriteSlot++, "fs3_plspr03_stepoverdown_X35Y54.png", 35, 54, 16, 47);
                    break;
                case 66:
                    GameState.wallInterceptSlot = spriteSet.addSprite(spriteSlot++, "FS3_WallinterceptreticuleXY16.png", 16, 16);
                    break;
                case 68:
                    GameState.blurrySlot = spriteSet.addSprite(spriteSlot++, "blurryball.png", 6, 7);
                    break;
                case 74:
                    GameState.coneImpactDownSlot = spriteSet.addSprite(spriteSlot++, "fs3_plspr03_coneimpactdown_X34Y59.png", 34, 59, 17, 54);
                    GameState.coneImpactUpSlot = spriteSet.addSprite(spriteSlot++, "fs3_plspr03_coneimpactup_X33Y51.png", 33, 51, 17, 47);
                    GameState.coneJumpDownSlot = spriteSet.addSprite(spriteSlot++, "fs3_plspr03_conejumpdownX49Y51.png", 49, 51, 25, 47);
                    GameState.coneJumpUpSlot = spriteSet.addSprite(spriteSlot++, "fs3_plspr03_conejumpupX49Y58.png", 49, 58, 25, 53);
                    spriteSet.addSprite(spriteSlot++, "fs3_pipefunnels_X20Y22.png", 20, 22);
                    break;
                case 76:
                    GameState.coneSlot = spriteSet.addSprite(spriteSlot++, "FS3_cones_0.png", 16, 32);
                    break;
                case 77:
                    GameState.throwSlot = spriteSet.addSprite(spriteSlot++, "fs3_graffitidude_throwX28Y50.png", 28, 50, 14, 46);
                    break;
                case 78:
                    GameState.coneSmallSlot = spriteSet.addSprite(spriteSlot++, "fifastreet_cone.png", 12, 15, 6, 12);
                    GameState.lifeBeltSlot = spriteSet.addSprite(spriteSlot++, "fs3_lifebelt.png", 24, 17);
                    GameState.crateSlot = spriteSet.addSprite(spriteSlot++, "crate.png", 48, 52);
                    break;
                case 80:
                    GameState.brazilSurfSlot = spriteSlot++;
                    break;
                case 82:
                    GameState.plusFiveSlot = spriteSet.addSprite(spriteSlot++, "fs3_plus5secs.png", 32, 16);
                    GameState.bannerSprite = new Sprite(Image.createImage("/banner.png"), 64, 24);
                    GameState.padlockSlot = spriteSet.addSprite(spriteSlot++, "padlock.png", 13, 16);
                    break;
                case 86:
                    // The three target slots are reserved as 98, 99 and 100 and are filled per
                    // stage by advance() steps 14, 15 and 16.
                    GameState.targetSlotA = spriteSlot++;
                    GameState.targetSlotB = spriteSlot++;
                    GameState.targetSlotC = spriteSlot++;
                    break;
                case 88:
                    spriteSet.addSprite(spriteSlot++, "fs3_manhole_X24Y12.png", 24, 12);
                    // The manhole sprite before this line takes 101, and its number is not stored;
                    // hoop, chalk and speech follow at 102 to 104.
                    GameState.hoopSlot = spriteSet.addSprite(spriteSlot++, "hoop.png", 32, 31);
                    GameState.chalkySlot = spriteSet.addSprite(spriteSlot++, "chalky.png", 24, 3, 12, 1);
                    GameState.speechSlot = spriteSet.addSprite(spriteSlot++, "speech.png", 24, 24, 12, 12);
                    break;
                case 89:
                    GameState.leadInSlot = spriteSet.addSprite(spriteSlot++, "fs3_player_leadinframes_X36Y57.png", 36, 57, 14, 53);
                    break;
                case 90:
                    GameState.winSlot = spriteSet.addSprite(spriteSlot++, "fs3_player_winX21Y68.png", 21, 68, 11, 66);
                    break;
                case 91:
                    // This is the last use of the counter: the lose animation gets 107, leaving
                    // spriteSlot at 108.
                    GameState.loseSlot = spriteSet.addSprite(spriteSlot++, "fs3_player_lose_X24Y58.png", 24, 58, 10, 53);
                    break;
                case 92:
                    GameState.arrowSprite2 = new Sprite(Image.createImage("/fs3_freestylearrow2.png"), 32, 32);
                    // (16, 16) centres the reference pixel in the 32 by 32 frame.
                    GameState.arrowSprite2.defineReferencePixel(16, 16);
                    break;
                case 94:
                    System.gc();
                    break;

                case 96:
                    System.gc();
                    // Runs after all sprite loading and before the flags are reset at step 99.
                    GameState.flushCache();
                    break;

                // Game state ready
                case 99:
                    // Sets the hint, tutorial and pause flags to false as the final step before
                    // completion.
                    GameState.hintShown = false;
                    GameState.tutorialDone = false;
                    GameState.pauseAllowed = false;
                    break;
                }
        } catch (Exception e) {
            // Missing asset — continue loading rest
        }
        // Step 99 still returns false. Only a call with 100 or more reports completion and sets
        // loadProgress to 100, and such a call matches no case.
        if (step >= 100) {
            loadProgress = 100;
            return true;
        }
        return false;
    }
}
