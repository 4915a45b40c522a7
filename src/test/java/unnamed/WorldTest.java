/*
 * Tests the world the games play in. A stage is loaded step by step by calling StageLoader.advance
 * until it returns true, and the test then checks the tile grid, scroll bounds and start spot it
 * left in GameState. Wall checks go through GameState.isBlocked and SpriteSet.isSolid, and
 * markTile changes a tile's BLOCK bit. The last test draws two triangles on different layers of
 * SpriteSet under a camera and reads single pixels back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The world the games play in: a level loaded through StageLoader, its walls, and SpriteSet drawing. */
public class WorldTest {

    @BeforeClass
    public static void boot() {
        Phone.bootAndStopLoop();
    }

    @Test
    public void aLevelLoadsItsGridSpotsAndBoundsAndItsWallsBlock() {
        StageLoader loader = new StageLoader();
        loader.requestStage(1, 0);
        int calls = 1;
        // advance does one step per call and returns true on the last one, so loading stage 1,
        // level 0 takes 21 calls.
        while (!loader.advance()) {
            calls++;
        }
        assertEquals(21, calls);
        assertEquals(128, GameState.tileGrid.length);
        assertEquals(64, GameState.tileGrid[0].length);
        assertEquals(64, Settings.rightCell);
        assertArrayEquals(new int[]{864, 368, 8, 10, 0, 8}, GameState.level.tiles[0]);
        assertEquals(560, GameState.assets.startX);
        assertTrue((GameState.tileGrid[36][30] & GameState.BLOCK) != 0);
        // Going from (976,1250) up to y 1100 crosses the wall cell, and going down to y 1300 does
        // not.
        assertTrue(GameState.isBlocked(976, 1250, 976, 1100));
        assertFalse(GameState.isBlocked(976, 1250, 976, 1300));
        assertTrue(GameState.sprites.isSolid(976, 1150));
        // With false, markTile sets the BLOCK bit on the tile at (100,100), so a path through it
        // is blocked. With true it clears the bit again.
        GameState.markTile(100, 100, GameState.BLOCK, false);
        assertTrue(GameState.isBlocked(60, 100, 140, 100));
        GameState.markTile(100, 100, GameState.BLOCK, true);
        assertFalse(GameState.isBlocked(60, 100, 140, 100));
    }

    @Test
    public void aLevelAfterAnotherOfItsStageLoadsItsOwnScrollLimit() {
        StageLoader loader = new StageLoader();
        int[] levels = {2, 1};
        // Level 2 and then level 1 of stage 0 are loaded, so the scroll limit must be level 1's
        // own, not one kept from level 2.
        for (int i = 0; i < levels.length; i++) {
            loader.requestStage(0, levels[i]);
            while (!loader.advance()) {
            }
        }
        assertEquals(1505, GameState.scrollLimit);
    }

    @Test
    public void aFrameDrawsItsLayersInOrderUnderTheCamera() {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        SpriteSet set = GameState.sprites;
        set.begin(g);
        // The view's corner is the camera minus half the 240 × 320 screen: 1000 − 120 = 880 and
        // 2000 − 160 = 1840.
        set.setCamera(1000, 2000);
        assertEquals(880, set.viewX);
        assertEquals(1840, set.viewY);
        // Both triangles span screen x 110 to 130 and y 150 to 170, and the point (120,163) lies
        // inside both. Layer 2 is filled red and layer 0 blue, in that call order.
        set.fillTriangle(2, 990, 1990, 1010, 1990, 1000, 2010, 0xFF0000);
        set.fillTriangle(0, 990, 1990, 1010, 1990, 1000, 2010, 0x0000FF);
        set.end();
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 120, 163, 1, 1);
        // The pixel is red even though blue was drawn later, so end() draws the layers in order,
        // with layer 2 over layer 0.
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        image.getRGB(pixel, 0, 1, 140, 163, 1, 1);
        // The point (140,163) lies outside the triangles and keeps the new image's white.
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
    }
}
