import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * TileMap's jobs through GameWorld's level load and the shipped data, reading pixels back. The
 * placeholder art gives each frame one flat colour.
 */
public class TileMapTest {

    // Frames of animations 0 (ground), 1 (water), 2 (decor), 3 (solid rooms) and sprite set 42
    static final int[] GROUND = {0x287828, 0x3c963c, 0x786432, 0x968246};
    static final int[] WATER = {0x1e3ca0, 0x325ac8};
    static final int[] DECOR = {0xaa2828, 0xc8503c};
    static final int[] GREY = {0x5a5a5a, 0x828282, 0xaaaaaa};
    static final int[] SPRITE = {0xfadc00, 0xfaaa00, 0xfa7800, 0xfa4600};
    static final int WHITE = 0xffffff;

    // J1

    private Image screen;

    /** Returns sprite set 42's object at x, y, drawing into a fresh screen. */
    private TileMap objectAt(int x, int y) throws Exception {
        Device.init();
        screen = Image.createImage(240, 320);
        // Object draws go through DataUtil.graphics, so it must point at the fresh screen.
        DataUtil.graphics = screen.getGraphics();
        return new TileMap(GameWorld.loadAnimation(42, 0, 0, false, false), x, y);
    }

    /** Draws the object and returns the screen's pixel at x, y. */
    private int drawn(TileMap object, int x, int y) {
        object.draw();
        return Device.rgb(screen, x, y);
    }

    @Test
    public void objectStepsItsSequenceByElapsedTimeAtItsPosition() throws Exception {
        TileMap object = objectAt(40, 60);
        // A fresh image is white, and nothing is drawn before a sequence is chosen.
        assertEquals("no sequence chosen yet", WHITE, drawn(object, 41, 61));
        object.setSequence(0, -1);
        assertEquals(SPRITE[0], drawn(object, 41, 61));
        // The object's top-left is its position, so the pixel one up and one left stays white.
        assertEquals(WHITE, Device.rgb(screen, 39, 59));
        // Frames last 2 units of 66: 150 steps one frame and keeps 18, 114 more steps the next.
        object.advance(150);
        object.setSequence(0, -1);
        assertEquals("asking again keeps the frame", SPRITE[1], drawn(object, 41, 61));
        object.advance(114);
        assertEquals(SPRITE[2], drawn(object, 41, 61));
    }

    @Test
    public void sequenceCountsDownItsLoopsThenStopsOnTheLastFrame() throws Exception {
        TileMap object = objectAt(0, 0);
        // One loop more after the first play; a play of 4 frames lasts 528.
        object.setSequence(0, 1);
        // 928 passes the first play of 528 and most of the one loop. The 1000 after it ends the
        // loop on the last frame.
        object.advance(528 + 400);
        object.advance(1000);
        assertEquals(SPRITE[3], drawn(object, 1, 1));
        // Asking for the finished sequence again restarts it; 0 loops plays it once.
        object.setSequence(0, 0);
        assertEquals(SPRITE[0], drawn(object, 1, 1));
        // 600 exceeds one play of 528, so the sequence stops on its last frame.
        object.advance(600);
        assertEquals(SPRITE[3], drawn(object, 1, 1));
    }

    // J2

    @Test
    public void mapAnswersRoomTileAndFlagQueries() throws Exception {
        Device.level(0);
        // Map 0: 2 x 2 rooms of 256 pixels, positions in fixed point
        assertEquals(1, TileMap.cellIndex(300 << 8, 10 << 8));
        assertEquals(2, TileMap.tileIdAt(10 << 8, 300 << 8));
        assertEquals(6, TileMap.tileFlagsAt(10 << 8, 300 << 8));
        // Positions below or left of the map give -1.
        assertEquals(-1, TileMap.tileIdAt(10 << 8, 800 << 8));
        assertEquals(-1, TileMap.tileFlagsAt(-300 << 8, 0));
        assertEquals(256, TileMap.columnToPixelX(3));
        assertEquals(256, TileMap.rowToPixelY(3));
    }

    @Test
    public void loadMapReadsOnceAndRetriesAfterAFailedRead() throws Exception {
        Device.level(0);
        // tiles is still set from the level load, so map 0 stays and the width is still 2.
        TileMap.loadMap(1);
        assertEquals(2, TileMap.mapWidth);
        // Resource 98 holds a 2 x 2 map cut short after two of its four cell bytes.
        TileMap.tiles = null;
        // The short read leaves tiles null, so the next loadMap reads again.
        TileMap.loadMap(98);
        assertNull(TileMap.tiles);
        TileMap.loadMap(1);
        assertEquals(3, TileMap.mapWidth);
        assertEquals(7, TileMap.tiles.length);
    }

    // J3

    @Test
    public void layersShareOneBufferAndMapsSetTileAnimations() throws Exception {
        Device.level(0);
        int[] layer0 = TileMap.layerData[0];
        assertEquals(512, layer0[5]);
        assertEquals(512, layer0[6]);
        assertEquals(256, TileMap.layerData[4][5]);
        assertEquals(256, layer0[7]);
        assertEquals(336, layer0[8]);
        // Slot 99 draws into the same image as layer 0.
        assertSame(TileMap.getImage(0), TileMap.layerImages[99][0]);
        // Orientation 1 is the left-right mirror.
        assertEquals("orientation in the top bits", 1, (TileMap.layerCells[0][1] >> 14) & 3);
        assertNotNull(TileMap.animations[3]);
        assertEquals(0, TileMap.animations[2].animationFlags());
        // Animation 2's mode follows the map that was loaded last.
        Device.level(3);
        assertEquals(3, TileMap.animations[2].animationFlags());
        Device.level(4);
        assertEquals(2, TileMap.animations[2].animationFlags());
        // resetLayer drops the slot's cells and zeroes its width.
        TileMap.resetLayer(4);
        assertNull(TileMap.layerCells[4]);
        assertEquals(0, TileMap.layerData[4][2]);
    }

    // J4

    /** Loads map 0 and paints it onto a fresh screen. */
    private void paintMap0() throws Exception {
        Device.level(0);
        screen = Image.createImage(240, 320);
        TileMap.paintLayer(screen.getGraphics(), 0);
    }

    @Test
    public void bufferedAndUnbufferedPaintsShowTheScrolledMap() throws Exception {
        paintMap0();
        assertEquals(GROUND[0], Device.rgb(screen, 50, 40));
        assertEquals("unit in state 5", SPRITE[1], Device.rgb(screen, 130, 210));
        assertEquals(GROUND[1], Device.rgb(screen, 150, 210));
        // The view at 40, 40 crosses both buffer edges, so it is blitted in four parts.
        TileMap.setViewOffset(0, 40, 40);
        TileMap.paintLayer(screen.getGraphics(), 0);
        assertScrolledView();
        // Clearing bit 4 of layerData[0][15] paints without the buffer, and the same view must
        // come out.
        TileMap.layerData[0][15] &= ~4;
        screen = Image.createImage(240, 320);
        TileMap.paintLayer(screen.getGraphics(), 0);
        assertScrolledView();
        // A jump of two rows to the bottom asks for rows 31 and 32; the trim keeps row 31, the
        // last.
        TileMap.layerData[0][15] |= 4;
        TileMap.setViewOffset(0, 0, 160);
        TileMap.paintLayer(screen.getGraphics(), 0);
        TileMap.setViewOffset(0, 0, 192);
        TileMap.paintLayer(screen.getGraphics(), 0);
        assertEquals("last row", GROUND[1], Device.rgb(screen, 10, 310));
    }

    private void assertScrolledView() {
        assertEquals(GROUND[0], Device.rgb(screen, 10, 0));
        assertEquals(GROUND[1], Device.rgb(screen, 220, 0));
        assertEquals(GROUND[3], Device.rgb(screen, 10, 310));
        assertEquals("solid room", GREY[2], Device.rgb(screen, 235, 310));
    }

    @Test
    public void redrawIfDirtyRepaintsTheBufferFromTheOrigin() throws Exception {
        Device.level(0);
        // The buffer holds the map from 0, 0, so its pixel at 50, 40 matches the unscrolled paint.
        TileMap.redrawIfDirty(0);
        assertEquals(GROUND[0], Device.rgb(TileMap.getImage(0), 50, 40));
        assertEquals(4, TileMap.layerData[0][15] & 4);
        assertEquals(20, TileMap.layerData[0][12]);
    }

    @Test
    public void cellsAndTilesDrawWithTheirRules() throws Exception {
        Device.level(0);
        Image image = Image.createImage(512, 512);
        Graphics g = image.getGraphics();
        // Column 3, row 2 covers 48 to 63 across and 32 to 47 down; 66 lies outside and stays
        // white.
        TileMap.paintCell(g, 3, 2);
        assertEquals(GROUND[0], Device.rgb(image, 50, 34));
        assertEquals(WHITE, Device.rgb(image, 66, 34));
        // Room 3 is solid: slot 99, then slot 98's border over it
        TileMap.paintCell(g, 17, 17);
        assertEquals(GREY[0], Device.rgb(image, 274, 274));
        // Cell 16, 16 starts at 256, where slot 98's border covers the solid room.
        TileMap.paintCell(g, 16, 16);
        assertEquals(DECOR[1], Device.rgb(image, 258, 258));
        TileMap.paintTile(g, 3, 1, 96, 0);
        assertEquals("empty cell", WHITE, Device.rgb(image, 98, 2));

        // A test tile of four colours shows the orientation of cells 0 to 3 (flags 0 to 3).
        Image tile = Image.createImage(16, 16);
        Graphics t = tile.getGraphics();
        int[] quarters = {0xff0000, 0x00ff00, 0x0000ff, 0x000000};
        for (int q = 0; q < 4; ++q) {
            t.setColor(quarters[q]);
            t.fillRect(q % 2 * 8, q / 2 * 8, 8, 8);
        }
        // Animation 0 becomes the test tile. Tile draws need no sequences.
        TileMap.animations[0] = new Animation(tile, 16, 16, 0, new int[0][]);
        for (int cell = 0; cell < 4; ++cell) {
            TileMap.paintTile(g, 0, cell, cell * 16, 100);
            // Each orientation moves a different quarter to the top-left: the mirror shows green,
            // the top-bottom flip blue, and the half turn black.
            assertEquals(quarters[cell], Device.rgb(image, cell * 16 + 2, 102));
        }
        GameWorld.drawOffsetEnabled = true;
        // The offset is taken off the draw position, so a tile asked at 20, 140 starts at 16, 138.
        GameWorld.drawOffsetX = 4;
        GameWorld.drawOffsetY = 2;
        TileMap.paintTile(g, 0, 0, 20, 140);
        assertEquals(quarters[0], Device.rgb(image, 16, 138));
        assertEquals(WHITE, Device.rgb(image, 16, 137));
        GameWorld.drawOffsetEnabled = false;
        // With the alternate layout, slot 0 tiles draw as a black box while slot 99 still draws
        // its tile.
        GameWorld.altLayout = true;
        TileMap.paintTile(g, 0, 0, 0, 200);
        assertEquals("black box", 0, Device.rgb(image, 10, 210));
        TileMap.paintTile(g, 99, 0, 20, 200);
        assertEquals(GREY[0], Device.rgb(image, 30, 210));
    }

    // J5

    @Test
    public void tickRepaintsAnimatedTilesEvery250() throws Exception {
        paintMap0();
        assertEquals(WATER[0], Device.rgb(screen, 40, 100));
        // 249 is one short of 250, so the water frame holds. One more unit moves it on while the
        // ground stays.
        TileMap.tick(249);
        TileMap.paintLayer(screen.getGraphics(), 0);
        assertEquals(WATER[0], Device.rgb(screen, 40, 100));
        TileMap.tick(1);
        TileMap.paintLayer(screen.getGraphics(), 0);
        assertEquals(WATER[1], Device.rgb(screen, 40, 100));
        assertEquals(GROUND[0], Device.rgb(screen, 50, 40));
    }

    // J6

    @Test
    public void viewOffsetIsClampedToTheMap() throws Exception {
        Device.level(0);
        // The limits are 512 less the screen size: 272 across and 192 down.
        TileMap.setViewOffset(0, -10, 1000);
        assertEquals(0, TileMap.layerData[0][13]);
        assertEquals(192, TileMap.scrollY(0));
        TileMap.setViewOffset(0, 1000, -5);
        assertEquals(272, TileMap.layerData[0][13]);
        assertEquals(0, TileMap.scrollY(0));
    }

    @Test
    public void flipLiftAndAlternateLayoutMoveTheView() throws Exception {
        Device.level(0);
        // With bit 8 set, layerData[0][14] trails the asked y of 100 by 8.
        TileMap.layerData[0][15] |= 8;
        TileMap.setViewOffset(0, 0, 100);
        assertEquals(92, TileMap.layerData[0][14]);
        assertEquals(100, TileMap.scrollY(0));
        Device.level(0);
        GameWorld.loadEntities();
        // Screen effect 6 at count 40 moves the view up 30, from 100 to 70.
        Effect.mode = 6;
        Effect.counter = 40;
        TileMap.setViewOffset(0, 0, 100);
        assertEquals(70, TileMap.scrollY(0));
        Effect.mode = 0;
        GameWorld.altLayout = true;
        // The alternate layout takes its right limit from slot 99 and holds y below the map, at
        // 512.
        TileMap.setViewOffset(0, 100, 0);
        // Right limit from slot 99's width; y held in the band below the map
        assertEquals(16, TileMap.layerData[0][13]);
        assertEquals(512, TileMap.scrollY(0));
    }

    @Test
    public void pixelsMapToClampedColumnsRowsAndCells() throws Exception {
        Device.level(0);
        // Columns clamp to 0 through 31 for 32 columns.
        assertEquals(0, TileMap.clampColumn(-5, 32));
        assertEquals(31, TileMap.clampColumn(1000, 32));
        assertEquals(2, TileMap.clampRow(40, 32));
        // 32 x 32 tiles of 16 pixels
        assertEquals(66, TileMap.pixelToCellIndex(0, 40, 33));
        assertEquals(1023, TileMap.pixelToCellIndex(0, 9999, 9999));
    }

    // J7

    @Test
    public void limitsForCallers() {
        assertEquals(512, Limits.bufferSize);
        assertEquals(983, Limits.bufferLimit);
    }
}
