/*
 * Plays animation sequences for single instances and, through static state, loads a tile map and
 * draws its layers via a shared offscreen buffer. loadMap reads the map grid on first use,
 * initLayers must run before loadLayer, and loadLayer on slot 0 creates the buffer image that
 * other slots then share. setViewOffset stores the scroll in layer 0, paintLayer repaints only the
 * columns and rows newly scrolled into view and copies the buffer in up to four wrapped pieces,
 * and tick periodically repaints the visible cells when animated tiles are loaded. Each painted
 * cell resolves its tile through the map grid, picks one slot per map layer, and draws matching
 * effect sprites clipped to the cell.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileMap {

    /**
     * Pixel position handed to the animation by draw.
     */
    int x;
    int y;
    /**
     * Index of the playing sequence in anim; -1 means none, so draw and advance do nothing.
     */
    private int sequence;
    // Remaining loops of the sequence; negative loops forever
    private int loopsLeft;
    /**
     * Supplies frame counts, delays and drawing; it must be set before a non-negative sequence is
     * chosen.
     */
    private Animation anim;
    // Time accumulated on the current frame
    private int queuedDelay;
    private int idleTimer;
    // Current frame within the sequence
    private int frame;
    // Set when the sequence has finished or none is chosen yet
    private boolean finished;

    // Converts frame delay units to elapsed time
    private static int tickScale = 66;
    static int cellWidth;
    static int cellHeight;
    /**
     * One byte per map cell plus one spare; the low 6 bits give the base slot, and a byte of at
     * least solidTileId sends the cell to the two top slots.
     */
    static byte[] tiles;
    /**
     * Raw cell bytes read by loadMap; tileFlagsAt exposes their low 7 bits.
     */
    private static byte[] mapData;
    static int mapWidth;
    static int mapHeight;
    /**
     * Cell count plus one.
     */
    static int mapLength;
    /**
     * Read as the first header value; also the block size of slots per map layer in paintCell and
     * paintLayerRegion.
     */
    static int solidTileId;
    static int tileLimit;
    public static boolean initialized = false;
    /**
     * The last two slots are reserved for cells whose byte is at least solidTileId.
     */
    public static int layerSlots = 100;
    // [0], [1] view size; [2], [5] tile size; [3], [6] tile shifts; [4], [7] tile masks
    public static int[] layerShifts;
    /**
     * Sixteen ints per slot: [0] and [1] must both be 1 to draw; [2], [3] columns and rows; [4]
     * tile bits in a cell code; [5], [6] pixel size; [7], [8] buffer size; [9] to [12] painted
     * first column, first row, last column, last row; [13], [14] scroll x and y; [15] flag bits.
     */
    public static int[][] layerData;
    /**
     * Cell codes per slot: low 14 bits hold tile and frame, 16383 marks an empty cell, and bits 14
     * and 15 carry the orientation added by loadLayer.
     */
    public static short[][] layerCells;
    /**
     * Slot 0 owns the offscreen buffer; loadLayer points the other slots at the same image and
     * graphics.
     */
    public static Image[][] layerImages;
    public static Graphics[][] layerGraphics;
    /**
     * Indexed by the animation id from GameWorld; with 30 entries, ids must stay below 30.
     */
    public static Animation[] animations;
    /**
     * Used by paintLayerRegion as row and column limits and by pixelToCellIndex as row stride;
     * separate from layerShifts[0] and [1].
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Pixel size of one map cell, taken from layer 0 in loadLayer; used by the tile index
     * conversions.
     */
    public static int cellPixelWidth;
    public static int cellPixelHeight;
    /**
     * Bit i is set when animations[i] has non-zero animation flags; any set bit makes tick repaint
     * the view.
     */
    private static int animatedMask;
    /**
     * Number of 250-unit periods counted by tick since initLayers.
     */
    static int slowTicks;
    /**
     * Time gathered since the last slow tick, compared with 250 in tick.
     */
    private static int tickAccumulator;

    /**
     * Creates a blank TileMap with default position/state.
     *
     */
    TileMap() {
        resetState();
    }

    /**
     * Creates a TileMap bound to the given Animation.
     *
     */
    TileMap(Animation animation, int x, int y) {
        resetState();
        this.x = x;
        this.y = y;
        this.anim = animation;
        // Sequence -1 leaves the instance idle and undrawn until a real sequence is set.
        setSequence(-1, -1);
    }

    /**
     * Shared default-state initializer.
     *
     */
    private void resetState() {
        x = 0;
        y = 0;
        sequence = -1;
        frame = 0;
        anim = null;
        idleTimer  =0;
        queuedDelay = 0;
        this.loopsLeft = 1;
        // Starting as finished makes the first setSequence call apply even when the number
        // matches.
        this.finished = true;
    }

    /**
     * Starts the given sequence unless it is already playing.
     *
     */
    final void setSequence(int sequenceNum, int loops) {
        // Repeating the call with the sequence that is already playing changes nothing, so callers
        // can issue it every frame without restarting.
        if (this.finished || sequenceNum != this.sequence) {
            sequence = sequenceNum;
            int offset = 0;
            // With no sequence the frame and queued delay are left as they were.
            if (sequence >= 0) {
                int frameCount = sequence >= 0 ? anim.frameCount(sequence) : -1;

                while(offset > frameCount) {
                    offset -= frameCount;
                }

                // The new sequence starts at frame 0 with no carried-over delay.
                frame = offset;
                queuedDelay = 0;
            }

            // A negative loop count repeats the sequence until it is replaced.
            loopsLeft = loops;
            this.finished = false;
        }
    }

    /**
     * Returns the current frame delay in tick units.
     *
     * @return delay duration scaled by tick rate
     */
    private int currentFrameTicks() {
        // Example: a delay of 3 units gives 3 * 66 = 198; with no sequence the delay is 0.
        return sequence >= 0 ? this.anim.frameDelay(sequence, frame) * tickScale : 0;
    }

    /**
     * Draws the current animation frame at the entity's stored position.
     *
     */
    final void draw() {
        if (this.sequence >= 0) {
            // Draws on the shared DataUtil.graphics context at the stored x and y.
            anim.draw(DataUtil.graphics, this.sequence, frame, x, y, 0, 0, 0);
        }
    }

    /**
     * Advances animation state by elapsedTicks; switches frames as timers expire.
     *
     * @param elapsedTicks number of ticks elapsed since the last update
     */
    final void advance(int elapsedTicks) {
        if (!this.finished && this.sequence >= 0) {
            // Leftover time carries over between calls, so uneven elapsed values still keep the
            // frame timing.
            this.queuedDelay += elapsedTicks;

            // Several frames can pass in one call: with 132 ticks per frame and 300 queued, two
            // frames advance and 36 remain. The delay is read again each pass because frames may
            // differ.
            for(int delayTicks = currentFrameTicks(); this.queuedDelay >= delayTicks; delayTicks = currentFrameTicks()) {
                this.queuedDelay -= delayTicks;
                // Past the last frame the sequence either ends or wraps back to frame 0.
                if (frame < this.anim.frameCount(sequence) - 1) {
                    ++frame;
                } else {
                    // Stop when no loops remain
                    if (loopsLeft == 0) {
                        // The last frame stays selected, so draw keeps showing it. Marking it
                        // finished lets setSequence restart the same sequence.
                        this.finished = true;
                        return;
                    }

                    // Count down the remaining loops
                    if (loopsLeft > 0) {
                        // loops 1 thus plays the sequence twice: the first end lowers it to 0, the
                        // second end finishes.
                        --loopsLeft;
                    }

                    // Reset to first frame
                    frame = 0;
                }
            }

        }
    }

    /**
     * Reads the map header and cell bytes from the given resource index; later calls return while
     * tiles is set, and a failed read clears tiles so a later call tries again.
     */
    static void loadMap(int index) {
        if (tiles != null) {
            return;
        } else {
            try {
                DataUtil.open(index);
                // The first header value is solidTileId, and tileLimit is one above it.
                tileLimit = (solidTileId = DataUtil.readInt()) + 1;
                mapWidth = DataUtil.readInt();
                mapHeight = DataUtil.readInt();
                // This value and the one after the size are read only to step past them.
                DataUtil.readInt();
                // Example: a 4 by 3 map gives 13, of which 12 bytes are then read from the stream.
                mapLength = mapWidth * mapHeight + 1;

                DataUtil.readInt();

                tiles = new byte[mapLength];
                mapData = new byte[mapLength];

                // Fill with identity indices
                for(int j = 0; j < tiles.length; ++j) {
                    // Each cell's tile byte starts equal to its own index; the byte cast turns
                    // indices from 128 up negative.
                    tiles[j] = (byte)j;
                }

                DataUtil.readBytes(mapData, 0, mapLength - 1);
            } catch (Exception ex) {
                tiles = null;
                return;
            }
        }
    }

    /**
     * Converts a linear tile index to the pixel X position of its column.
     */
    static int columnToPixelX(int mapIndex) {
        // Example: with mapWidth 5, index 12 is column 2, so the result is 2 * cellPixelWidth.
        return mapIndex % mapWidth * cellPixelWidth;
    }

    /**
     * Converts a linear tile index to the pixel Y position of its row.
     */
    static int rowToPixelY(int mapIndex) {
        return mapIndex / mapWidth * cellPixelHeight;
    }

    /**
     * Returns the linear tile index for a pixel location.
     */
    static int cellIndex(int pixelX, int pixelY) {
        int tileWidth = cellPixelWidth;
        int tileHeight = cellPixelHeight;
        // Both coordinates pass through DataUtil.toPixel before division by the map cell's pixel
        // size; the row is scaled by mapWidth to form the linear index.
        return DataUtil.toPixel(pixelX) / tileWidth + DataUtil.toPixel(pixelY) / tileHeight * mapWidth;
    }

    /**
     * Returns the tile id at a pixel location.
     *
     * @return tile id, or -1 if the location is outside the map
     */
    static int tileIdAt(int pixelX, int pixelY) {
        // The linear index is checked against tiles.length; the id is the low 6 bits of the cell
        // byte.
        return cellIndex(pixelX, pixelY) >= 0 && cellIndex(pixelX, pixelY) < tiles.length ? tiles[cellIndex(pixelX, pixelY)] & 0x3F : -1;
    }

    /**
     * @return tile flags at a pixel location, or -1 if the location is outside the map.
     */
    static int tileFlagsAt(int pixelX, int pixelY) {
        // Same range check as tileIdAt, but reads the low 7 bits of mapData.
        return cellIndex(pixelX, pixelY) >= 0 && cellIndex(pixelX, pixelY) < tiles.length ? mapData[cellIndex(pixelX, pixelY)] & 127 : -1;
    }

    /**
     * Allocates the per-slot tables and derives tile size, shift and mask; loadLayer and
     * resetLayer return early until this has run.
     */
    static void initLayers(int viewWidth, int viewHeight, int W, int H) {
        layerShifts = new int[8];
        layerData = new int[layerSlots][16];
        layerCells = new short[layerSlots][];
        layerImages = new Image[layerSlots][1];
        layerGraphics = new Graphics[layerSlots][1];
        animations = new Animation[30];
        layerShifts[0] = viewWidth;
        layerShifts[1] = viewHeight;
        int tileShift = DataUtil.log2(16);
        int heightShift = DataUtil.log2(16);
        layerShifts[3] = tileShift;
        // Size is 1 << shift and mask is size - 1, so a shift of 4 gives 16 and 15; loadLayer uses
        // the mask to round view sizes down to whole tiles.
        layerShifts[2] = 1 << tileShift;
        layerShifts[4] = layerShifts[2] - 1;
        layerShifts[6] = heightShift;
        layerShifts[5] = 1 << heightShift;
        layerShifts[7] = layerShifts[5] - 1;
        // Clears the tick counters and animated mask for the new layer set.
        slowTicks = 0;
        tickAccumulator = 0;
        animatedMask = 0;
        initialized = true;
    }

    /**
     * Slot 15 holds flags: 1 wraps x, 2 wraps y, 4 marks a buffered layer, 8 flips the y axis.
     */
    private static boolean hasFlag(int layerIndex, int flag) {
        return (layerData[layerIndex][15] & flag) != 0;
    }

    private static void setFlag(int layerIndex, int flag, boolean set) {
        if (set) {
            layerData[layerIndex][15] |= flag;
        } else {
            layerData[layerIndex][15] &= ~flag;
        }
    }

    /**
     * Assigns tile data arrays and sizing metadata to a specific layer.
     *
     * @param layerIndex target layer index
     * @param metadata byte array containing width, height, and tileshift information
     * @param cells tile cell references with type/index encoding
     * @param flags per-cell orientation bits
     */
    static void loadLayer(int layerIndex, byte[] metadata, short[] cells, byte[] flags, int scrollMode, int originX, int originY, int tileYWraparound) {
        if (!initialized) {
            return;
        }
        // resetLayer wipes the slot first, which also clears its flag bits and its animatedMask
        // bit.
        resetLayer(layerIndex);
        layerCells[layerIndex] = cells;

        for(int n = 0; n < layerCells[layerIndex].length; ++n) {
            // Orientation from flags goes into the top two bits of each cell, writing into the
            // caller's array; flags must be at least as long as cells.
            layerCells[layerIndex][n] |= (flags[n] & 3) << 14;
        }

        // Metadata holds three shorts at byte offsets 0, 2 and 4: columns, rows and the bit count
        // of the tile index inside a cell code.
        layerData[layerIndex][2] = DataUtil.readShort(metadata, 0);
        layerData[layerIndex][3] = DataUtil.readShort(metadata, 2);
        layerData[layerIndex][4] = DataUtil.readShort(metadata, 4);
        // Pixel size is the cell count times the tile size.
        layerData[layerIndex][5] = layerData[layerIndex][2] * layerShifts[2];
        layerData[layerIndex][6] = layerData[layerIndex][3] * layerShifts[5];
        // Layer 0 describes one map cell: its pixel size becomes cellPixelWidth and
        // cellPixelHeight, and its totals are scaled to the whole map.
        if (layerIndex == 0) {
            cellPixelWidth = layerData[layerIndex][5];
            cellPixelHeight = layerData[layerIndex][6];
            layerData[layerIndex][5] *= mapWidth;
            layerData[layerIndex][6] *= mapHeight;
        }

        // Any exception here leaves flag 4 unset, so paintLayer draws the layer directly instead
        // of through the buffer.
        try {
            int viewTilesWide = 1;
            int viewTilesHigh = 1;
            // Buffer width is the view width rounded down to a tile plus one tile, and one more
            // tile if that leaves under a tile of margin. With 16-pixel tiles a 176 view gives
            // 192, while 180 gives 176 + 16 = 192, margin 12, so 208.
            layerData[layerIndex][7] = (layerShifts[0] & ~layerShifts[4]) + viewTilesWide * layerShifts[2];
            layerData[layerIndex][8] = (layerShifts[1] & ~layerShifts[7]) + viewTilesHigh * layerShifts[5];
            if (layerData[layerIndex][7] - layerShifts[0] < layerShifts[2]) {
                layerData[layerIndex][7] += layerShifts[2];
            }

            if (layerData[layerIndex][8] - layerShifts[1] < layerShifts[5]) {
                layerData[layerIndex][8] += layerShifts[5];
            }
            // Only slot 0 creates the image; other slots reuse it, so slot 0 must be loaded first
            // for them to get a buffer.
            if (layerIndex == 0) {
                layerImages[layerIndex][0] = Image.createImage(layerData[layerIndex][7], layerData[layerIndex][8]);
                layerGraphics[layerIndex][0] = layerImages[layerIndex][0].getGraphics();
            } else {
                layerImages[layerIndex][0] = layerImages[0][0];
                layerGraphics[layerIndex][0] = layerGraphics[0][0];
            }
            // Mark the layer as drawn through the offscreen buffer
            setFlag(layerIndex, 4, true);
        } catch (Exception e) { }

        // With -1 bounds the first paintLayer takes the else branch and repaints from column and
        // row 0 up to the visible end.
        layerData[layerIndex][9] = -1;
        layerData[layerIndex][10] = -1;
        layerData[layerIndex][11] = -1;
        layerData[layerIndex][12] = -1;
        // Both visibility fields must be 1 for paintLayer to draw the slot; scroll starts at 0,
        // and wrap and flip are off.
        layerData[layerIndex][0] = 1;
        layerData[layerIndex][1] = 1;
        layerData[layerIndex][13] = 0;
        layerData[layerIndex][14] = 0;
        setFlag(layerIndex, 1, false);
        setFlag(layerIndex, 2, false);
        setFlag(layerIndex, 8, false);
    }

    /**
     * Repaints the whole visible part of layer 0 when it is buffered; delta is not read. Flag 4 is
     * cleared during the repaint so paintLayerRegion draws from the buffer origin without modulo
     * wrapping, then set again.
     */
    public static void redrawIfDirty(int delta) {
        if (hasFlag(0, 4)) {
            setFlag(0, 4, false);
            redrawViewport();
            setFlag(0, 4, true);
        }
    }

    public static void redrawViewport() {
        // Recording the painted range in slots 9 to 12 lets the next paintLayer see no change and
        // skip incremental repainting.
        int plane = layerData[0][13];
        int wrap = layerData[0][14];
        int col0 = plane >> layerShifts[3];
        int row0 = wrap >> layerShifts[6];
        int col1 = plane + layerShifts[0] >> layerShifts[3];
        int row1 = wrap + layerShifts[1] >> layerShifts[6];
        layerData[0][9] = col0;
        layerData[0][11] = col1;
        layerData[0][10] = row0;
        layerData[0][12] = row1;
        // Counts are end minus start; paintLayerRegion paints one more than the count, so col1 and
        // row1 are included.
        paintLayerRegion(layerGraphics[0][0], 0, col0, row0, col1 - col0, row1 - row0, 0, 0);
    }

    /**
     * Paints global tile column j, row i relative to the scroll. The map cell is found by dividing
     * by layer 0's cell size, and a cell byte of at least solidTileId uses the two top slots
     * instead of one slot per map layer.
     */
    public static void paintCell(Graphics g, int j, int i) {
        int tileWidth = layerShifts[2];
        int tileHeight = layerShifts[5];
        int mx = layerData[0][2];
        int my = layerData[0][3];
        int cellX = j / mx;
        int cellY = i / my;
        int px = j * tileWidth - layerData[0][13];
        int py = i * tileHeight - scrollY(0);
        // Offset inside the map cell; the row stride is read from layerData[cellX][2].
        int cellIndex = (j - cellX * mx) + (i - cellY * my) * layerData[cellX][2];
        int baseTile = tiles[cellX + cellY * mapWidth] & 63;

        if (tiles[cellX + cellY * mapWidth] >= solidTileId) {
            paintTile(g, layerSlots - 1, cellIndex, px, py);
            paintTile(g, layerSlots - 2, cellIndex, px, py);
            return;
        }

        for(int z = 0; z < GameWorld.layerCount(GameWorld.currentMap); ++z) {
            // Slots form blocks of solidTileId per map layer: with solidTileId 10 and base tile 3,
            // map layer 2 uses slot 23.
            paintTile(g, baseTile + z * solidTileId, cellIndex, px, py);
        }
    }

    /**
     * Every index gets layer 0's shared buffer; n is not read.
     */
    public static Graphics getGraphics2(int n) {
        return layerGraphics[0][0];
    }

    public static Image getImage(int n) {
        return layerImages[0][0];
    }

    /**
     * Preloads the animations used by the given map.
     */
    static void loadAnimations(int mapId) {
        // Loads an animation id only when its entry is empty, so ids shared between layers load
        // once.
        int layers = GameWorld.layerCount(mapId);
        for (int layer = 0; layer < layers; ++layer) {
            int count = GameWorld.tileSetCount(mapId, layer);
            for (int slot = 0; slot < count; ++slot) {
                int id = GameWorld.animationId(mapId, layer, slot);
                if (animations[id] == null) animations[id] = GameWorld.loadAnimation(id, 0, 0, false, false);
            }
        }
        // Animation 2 gets a map-specific mode on maps 3 and 4; elsewhere its mode is left
        // unchanged.
        if (animations[2] != null) {
            if (GameWorld.currentMap == 3) {
                animations[2].setMode(3);
            } else if (GameWorld.currentMap == 4) {
                animations[2].setMode(2);
            }
        }
        // Bits are only added here; initLayers and resetLayer are what clear them.
        for (int i = 0; i < 30; ++i)  { if (animations[i] != null && animations[i].animationFlags() != 0) animatedMask |= 1 << i;
        }
    }

    static void resetLayer(int layerIndex) {
        if (!initialized) {
            return;
        }
        // Fresh arrays drop all state and flags and detach the slot from the shared buffer.
        layerData[layerIndex] = new int[16];
        layerImages[layerIndex] = new Image[1];
        layerGraphics[layerIndex] = new Graphics[1];
        layerCells[layerIndex] = null;
        // Clears the mask bit whose position equals the slot number.
        animatedMask &= ~(1 << layerIndex);
    }

    /**
     * Draws a slot onto g; -1 draws every slot in order, and a slot whose visibility fields are
     * not both 1 is skipped.
     */
    static void paintLayer(Graphics g, int layerIndex) {
        if (!initialized) {
            return;
        }

        int viewWidth = layerShifts[0];
        int viewHeight = layerShifts[1];

        if (layerIndex == -1) {
            for(int i = 0; i < layerSlots; ++i) {
                paintLayer(g, i);
            }
        } else if (layerData[layerIndex][0] == 1 && layerData[layerIndex][1] == 1) {
            int lx = layerData[layerIndex][13];
            int ly = layerData[layerIndex][14];

            // Buffered layers repaint only newly exposed cells into the offscreen image, then copy
            // the visible part to g.
            if (hasFlag(layerIndex, 4)) {
                // Repaint columns and rows that scrolled into the buffer
                int col0 = lx >> layerShifts[3];
                int row0 = ly >> layerShifts[6];
                int col1 = lx + layerShifts[0] >> layerShifts[3];
                int row1 = ly + layerShifts[1] >> layerShifts[6];
                if (layerData[layerIndex][9] != col0 || layerData[layerIndex][11] != col1) {
                    int fromCol;
                    int toCol;
                    // If the old range starts and ends at or past the new one, the view moved left
                    // and the new columns lie before the old start; otherwise they follow the old
                    // end.
                    if (layerData[layerIndex][9] >= col0 && layerData[layerIndex][11] >= col1) {
                        fromCol = col0;
                        toCol = layerData[layerIndex][9] - 1;
                    } else {
                        fromCol = layerData[layerIndex][11] + 1;
                        toCol = col1;
                    }

                    // toCol - fromCol follows the inclusive count rule of paintLayerRegion.
                    paintLayerRegion(layerGraphics[layerIndex][0], layerIndex, fromCol, row0, toCol - fromCol, row1 - row0, 0, 0);
                    layerData[layerIndex][9] = col0;
                    layerData[layerIndex][11] = col1;
                }

                // Rows are handled the same way, across the full new column range.
                if (layerData[layerIndex][10] != row0 || layerData[layerIndex][12] != row1) {
                    int fromRow;
                    int toRow;
                    if (layerData[layerIndex][10] >= row0 && layerData[layerIndex][12] >= row1) {
                        fromRow = row0;
                        toRow = layerData[layerIndex][10] - 1;
                    } else {
                        fromRow = layerData[layerIndex][12] + 1;
                        toRow = row1;
                    }

                    paintLayerRegion(layerGraphics[layerIndex][0], layerIndex, col0, fromRow, col1 - col0, toRow - fromRow, 0, 0);
                    layerData[layerIndex][10] = row0;
                    layerData[layerIndex][12] = row1;
                }

                // Negative scroll is brought into range by adding the buffer size, so the modulo
                // below never yields a negative value.
                while(lx < 0) {
                    lx += layerData[layerIndex][7];
                }

                while(ly < 0) {
                    ly += layerData[layerIndex][8];
                }

                // Start and end inside the buffer; an end not past its start means the view wraps
                // at that buffer edge. With buffer 192, view 176 and scroll 100: start 100, end
                // 84, so 92 pixels come from 100..191 and 84 from 0..83 placed at x 92.
                int ssx = lx % layerData[layerIndex][7];
                int ssy = ly % layerData[layerIndex][8];
                int sex = (lx + viewWidth) % layerData[layerIndex][7];
                int sey = (ly + viewHeight) % layerData[layerIndex][8];

                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // One to four blits cover no wrap, vertical wrap, horizontal wrap and both.
                if (sex > ssx) {
                    if (sey > ssy) {
                        drawLayerPart(g, layerIndex, ssx, ssy, viewWidth, viewHeight, 0, 0);
                    } else {
                        drawLayerPart(g, layerIndex, ssx, ssy, viewWidth, viewHeight - sey, 0, 0);
                        drawLayerPart(g, layerIndex, ssx, 0, viewWidth, sey, 0, viewHeight - sey);
                    }
                } else if (sey > ssy) {
                    drawLayerPart(g, layerIndex, ssx, ssy, viewWidth - sex, viewHeight, 0, 0);
                    drawLayerPart(g, layerIndex, 0, ssy, sex, viewHeight, viewWidth - sex, 0);
                } else {
                    drawLayerPart(g, layerIndex, ssx, ssy, viewWidth - sex, viewHeight - sey, 0, 0);
                    drawLayerPart(g, layerIndex, ssx, 0, viewWidth - sex, sey, 0, viewHeight - sey);
                    drawLayerPart(g, layerIndex, 0, ssy, sex, viewHeight - sey, viewWidth - sex, 0);
                    drawLayerPart(g, layerIndex, 0, 0, sex, sey, viewWidth - sex, viewHeight - sey);
                }

                // Each blit changes the clip, so the caller's clip is put back.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            } else {
                // Unbuffered layers paint straight to g, shifted by the part-tile scroll: lx 37
                // with 16-pixel tiles starts at column 2 at x offset 32 - 37 = -5.
                int n = lx >> layerShifts[3];
                int o = ly >> layerShifts[6];
                paintLayerRegion(g, layerIndex, n, o, viewWidth >> layerShifts[3], viewHeight >> layerShifts[6], (n << layerShifts[3]) - lx, (o << layerShifts[6]) - ly);
            }
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so buffer point srcX,
     * srcY lands at dstX, dstY; anchor 0 places the image by its top-left corner.
     */
    private static void drawLayerPart(Graphics g, int layerIndex, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        g.setClip(dstX, dstY, width, height);
        g.drawImage(layerImages[layerIndex][0], dstX - srcX, dstY - srcY, 0);
    }

    /**
     * Time arrives in units of l; each time 250 is reached slowTicks grows and the counter resets
     * to 0, dropping the excess: three calls of 100 trigger once and leave 0, not 50.
     */
    static void tick(int l) {
        // Repaint animated tiles once 250 units of elapsed time have accumulated
        tickAccumulator += l;
        if (tickAccumulator >= 250) {
            ++slowTicks;
            tickAccumulator = 0;

            // Get tile dimensions
            int tileWidth = layerShifts[2];
            int tileHeight = layerShifts[5];

            // Get view dimensions
            int viewWidth = layerShifts[0];
            int viewHeight = layerShifts[1];

            // Only repaints when some loaded animation has flags set, starting from the current
            // top-left column and row.
            if (animatedMask != 0) {
                int plane = layerData[0][13];
                int wrap = layerData[0][14];

                int col0 = plane >> layerShifts[3];
                int row0 = wrap >> layerShifts[6];

                // Repaint the visible cells of layer 0
                int tilesVisible = viewWidth / tileWidth;
                int rowsVisible = viewHeight / tileHeight;
                // paintLayerRegion paints one more than each count, so this covers one column and
                // row beyond the whole tiles in view.
                paintLayerRegion(layerGraphics[0][0], 0, col0, row0, tilesVisible, rowsVisible, 0, 0);
            }
        }
    }

    /**
     * Draws one cell of a layer at the given x and y.
     */
    public static void paintTile(Graphics graphics, int layerIndex, int cellIndex, int x, int y) {
        short[] cells = layerCells[layerIndex];
        int tileWidth = layerShifts[2];
        int tileHeight = layerShifts[5];
        boolean blackBoxes = false;

        // In the alternative layout each slot below the two top slots is drawn as a black box
        // instead of its tile.
        if (GameWorld.isAltLayout()) {
            blackBoxes = layerSlots - 2 > layerIndex;
        }

        // Apply the global draw offset
        if (GameWorld.drawOffsetEnabled) {
            y -= GameWorld.drawOffsetY;
            x -= GameWorld.drawOffsetX;
        }

        // Skip cells past the end of the layer and empty cells
        int cell;
        // & 65535 drops the short's sign and & 16383 keeps the 14 content bits; all 14 set marks
        // an empty cell.
        if (cellIndex >= cells.length || (cell = cells[cellIndex] & 65535 & 16383) == 16383) return;

        if (blackBoxes) {
            graphics.setColor(0);
            graphics.fillRect(x, y, tileWidth, tileHeight);
        } else {
            // Orientation is the two bits loadLayer added.
            int orientation = ((cells[cellIndex] & 65535) >> 14) & 3;
            // The low layerData[4] bits pick the tile and the rest pick the frame: with 6 bits,
            // code 197 is tile 5, frame 3.
            int tileIndex = cell & (1 << layerData[layerIndex][4]) - 1;

            // gets animation
            int animationIndex = (layerSlots - 2 <= layerIndex) ? GameWorld.animationId(GameWorld.currentMap + 5, layerSlots - layerIndex - 1, tileIndex) : GameWorld.animationId(GameWorld.currentMap, layerIndex / solidTileId, tileIndex);
            int frame = cell >> layerData[layerIndex][4];

            // Relies on loadAnimations having filled this id.
            animations[animationIndex].drawFrame(graphics, frame, x, y, orientation);
        }
    }

    /**
     * Paints a block of cells, wrapping inside the layer buffer when the layer is
     * buffered, and draws effect sprites over each painted cell.
     */
    private static void paintLayerRegion(Graphics graphics, int layer, int gridX, int gridY, int width, int height, int startTileX, int startTileY) {
        int drawY;
        int col;
        boolean scrollable = hasFlag(layer, 4);
        boolean wrapX = hasFlag(layer, 1);
        boolean wrapY = hasFlag(layer, 2);
        int layerCols = layerData[layer][2];
        int layerRows = layerData[layer][3];
        int tileWidth = layerShifts[2];
        int tileHeight = layerShifts[5];

        // For buffered layers the region starts at its pixel position modulo the buffer size plus
        // the part-tile offset, moved into the buffer if negative.
        if (scrollable) {
            int pixelX = gridX << layerShifts[3];
            int pixelY = gridY << layerShifts[6];

            int bufferX = pixelX % layerData[layer][7];
            int bufferY = pixelY % layerData[layer][8];
            col = startTileX + bufferX;
            drawY = startTileY + bufferY;

            if (col < 0) {
                col += layerData[layer][7];
            }

            if (drawY < 0) {
                drawY += layerData[layer][8];
            }
        } else {
            col = startTileX;
            drawY = startTileY;
        }

        // The limits come from the static viewWidth and viewHeight fields, not from layerShifts;
        // the alternative layout takes the column limit from layer 0's column count.
        int rowLimit = viewHeight;
        int columnLimit = viewWidth;

        if (GameWorld.isAltLayout()) {
            columnLimit = layerData[0][2];
        }

        // Horizontal clipping
        if (wrapX) {
            // Wrapping layers bring the start column into 0..layerCols-1; the empty loop does its
            // adding in the update part.
            for (; gridX < 0; gridX += layerCols) {
            }
            while (gridX >= layerCols) {
                gridX -= layerCols;
            }
        } else {
            // Non-wrapping layers drop columns left of 0 from the count.
            if (gridX < 0) {
                width += gridX;
                gridX = 0;
            }
            // With the minus-one convention this makes columnLimit - 1 the last painted column.
            if (gridX + width >= columnLimit) {
                width = columnLimit - gridX - 1;
            }
        }

        // Vertical clipping
        if (wrapY) {
            for (; gridY < 0; gridY += layerRows) {
            }
            while (gridY >= layerRows) {
                gridY -= layerRows;
            }
        } else {
            if (gridY < 0) {
                height += gridY;
                gridY = 0;
            }
            // The row count is trimmed to the last row; a trim leaving no row ends the call.
            if (gridY + height >= rowLimit && (height = rowLimit - gridY - 1) < 0) {
                return;
            }
        }

        // Paint the cells one by one, row by row
        while (height-- >= 0) {
            int drawX = col;
            int x = width;
            int tileX = gridX;

            while (x-- >= 0) {
                int cellX = tileX / layerCols;
                int cellY = gridY / layerRows;
                // Map cell of the tile and the tile's offset inside it; the row stride is read
                // from layerData[cellX][2].
                int id = (tileX - cellX * layerCols) + (gridY - cellY * layerRows) * layerData[cellX][2];
                // From here on, layer holds the tile base id of the map cell
                layer = tiles[cellX + cellY * mapWidth] & 0x3F;

                // Same slot choice as paintCell.
                if (tiles[cellX + cellY * mapWidth] >= solidTileId) {
                    paintTile(graphics, layerSlots - 1, id, drawX, drawY);
                    paintTile(graphics, layerSlots - 2, id, drawX, drawY);
                } else {
                    // Draw the cell on every tile layer of the map
                    for (int z = 0; z < GameWorld.layerCount(GameWorld.currentMap); z++) {
                        paintTile(graphics, layer + z * solidTileId, id, drawX, drawY);
                    }
                }

                // Effect sprites are drawn clipped to this cell.
                graphics.setClip(drawX, drawY, tileWidth, tileHeight);

                // Make sure the effect list exists
                if (Effect.focusUnit == null) {
                    try {
                        GameWorld.loadEntities();
                        Effect.updateWorld(5);
                    } catch (Exception ex) {}
                }

                for (Effect unit = Effect.focusUnit; unit != null; unit = unit.bindParent) {
                    // Only units whose state[0] is 5 and speed2 is 42 are drawn; speed2 also
                    // indexes GameWorld.sprites.
                    if (unit.state[0] == 5 && unit.speed2 == 42) {
                        GameWorld.sprites[unit.speed2].getBounds(Effect.scratch, unit.kind, DataUtil.toPixel(unit.posX), DataUtil.toPixel(unit.posY), unit.flags);
                        // The cell's world position is rebuilt from its buffer position, using the
                        // view origin rounded down to a multiple of 16 and wrapping by 256 across
                        // and 336 down.
                        int viewX = layerData[0][13] / 16 << 4;
                        int viewY = scrollY(0) / 16 << 4;
                        int cellLeft = viewX + drawX - viewX % 256;
                        int cellTop = viewY + drawY - viewY % 336;
                        if (cellLeft < viewX) {
                            cellLeft += 256;
                        }
                        if (cellTop < viewY) {
                            cellTop += 336;
                        }
                        // After getBounds, Effect.scratch holds left, top, right and bottom; the
                        // sprite is drawn only when those bounds overlap the cell.
                        if (cellLeft < Effect.scratch[2] && cellTop < Effect.scratch[3] && cellLeft + tileWidth > Effect.scratch[0] && cellTop + tileHeight > Effect.scratch[1]) {
                            GameWorld.sprites[unit.speed2].drawAt(graphics, unit.kind, DataUtil.toPixel(unit.posX) - cellLeft + drawX, DataUtil.toPixel(unit.posY) - cellTop + drawY, unit.flags, 0, 0);
                        }
                    }
                }

                // The clip goes back to the full layer 0 buffer for the next cell.
                graphics.setClip(0, 0, layerData[0][7], layerData[0][8]);
                // Past the column limit a non-wrapping layer ends the row; a wrapping one
                // continues at column 0.
                if (++tileX >= columnLimit) {
                    if (!wrapX) {
                        break;
                    }
                    tileX = 0;
                }
                drawX += tileWidth;
                // Destination x wraps at the buffer width for buffered layers.
                if (scrollable && drawX >= layerData[layer][7]) {
                    drawX = 0;
                }
            }
            // Past the row limit a non-wrapping layer ends the whole call.
            if (++gridY >= rowLimit) {
                if (!wrapY) {
                    return;
                }
                gridY = 0;
            }
            drawY += tileHeight;
            if (scrollable && drawY >= layerData[layer][8]) {
                drawY = 0;
            }
        }
    }

    /**
     * Sets the layer 0 scroll from a world position and clamps it; i is not read.
     */
    static final void setViewOffset(int i, int x, int y) {
        // In mode 6 the view is lifted by three quarters of the effect counter
        if (Effect.mode == 6 && GameWorld.player.isActive()) {
            y -= Effect.counter * 3 / 4;
        }

        layerData[0][13] = x;

        // Flag 8 flips the vertical axis
        int[] layer0 = layerData[0];
        // Flipped storage mirrors y: pixel height 480, view 208 and y 100 store 172, which scrollY
        // turns back into 100.
        layer0[14] = hasFlag(0, 8) ? layerData[0][6] - layerShifts[1] - y : y;

        // Clamp x unless the layer wraps horizontally
        if (!hasFlag(0, 1)) {
            // x is clamped into 0..width - view, and the alternative layout takes that width from
            // the top slot instead.
            if (layerData[0][13] < 0) {
                layerData[0][13] = 0;
            } else if (GameWorld.isAltLayout() && layerData[0][13] + layerShifts[0] > layerData[layerSlots - 1][5]) {
                layerData[0][13] = layerData[layerSlots - 1][5] - layerShifts[0];
            } else if (layerData[0][13] + layerShifts[0] > layerData[0][5]) {
                layerData[0][13] = layerData[0][5] - layerShifts[0];
            }
        }

        // Clamp y unless the layer wraps vertically
        if (!hasFlag(0, 2)) {
            // The alternative layout keeps y within one map-cell height band, from mapHeight cells
            // down to mapHeight + 1 cells.
            if (GameWorld.isAltLayout()) {
                if (layerData[0][14] < mapHeight * layerData[0][3] * layerShifts[5]) {
                    layerData[0][14] = mapHeight * layerData[0][3] * layerShifts[5];
                } else if (layerData[0][14] + layerShifts[1] > (mapHeight + 1) * layerData[0][3] * layerShifts[5]) {
                    layerData[0][14] = (mapHeight + 1) * layerData[0][3] * layerShifts[5] - layerShifts[1];
                }
            } else {
                // Clamping applies to the stored value, which is already mirrored when flag 8 is
                // set.
                if (layerData[0][14] < 0) {
                    layerData[0][14] = 0;
                } else if (layerData[0][14] + layerShifts[1] > layerData[0][6]) {
                    layerData[0][14] = layerData[0][6] - layerShifts[1];
                }
            }
        }
    }

    static final int scrollY(int layer) {
        // Returns the unflipped vertical scroll of layer 0 whatever layer is passed.
        return hasFlag(0, 8) ? layerData[0][6] - layerShifts[1] - layerData[0][14] : layerData[0][14];
    }

    /** Returns the column for a pixel x, clamped to 0..b - 1. */
    static final int clampColumn(int pixelX, int b) {
        int r = pixelX / layerShifts[2];
        if (r < 0) r = 0;
        else if (r > --b) r = b;
        return r;
    }

    /** Returns the row for a pixel y, clamped to 0..b - 1. */
    static final int clampRow(int pixelY, int b) {
        int r = pixelY / layerShifts[5];
        if (r < 0) r = 0;
        else if (r > --b) r = b;
        return r;
    }

    /**
     * @return the clamped linear cell index for a pixel position
     */
    static final int pixelToCellIndex(int i, int x, int y) {
        int b = viewWidth;
        // The static viewWidth serves as both the column bound and the row stride; i is not read.
        return clampRow(y, viewHeight) * b  + clampColumn(x, b);
    }
}
