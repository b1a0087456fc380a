import java.io.IOException;
import javax.microedition.lcdui.Image;

/**
 * The world's state and the per-map tables. Resources: map m is /m, its units /(10 + m), layer
 * slot s of map m /(1000 + 100 * m + s), animation id /(100 + id) with its image /(100 + id).png.
 */
final class GameWorld {

    static int currentMap;
    // An offset applied to every tile drawn
    static boolean drawOffsetEnabled;
    static int drawOffsetX;
    static int drawOffsetY;
    // Set by the game while the alternate layout is in force
    static boolean altLayout;
    static Effect player;
    // Sprite sets by id
    static Animation[] sprites = new Animation[43];

    // Animation ids by map, layer and tile set. Maps 5 to 9 hold the last two slots of map - 5:
    // layer 0 is slot 99, layer 1 slot 98.
    private static final int[][][] ANIMATION_IDS = {
        {{0, 1}, {2, 1}},
        {{0, 1}, {2, 0}},
        {{0, 1}, {1, 0}},
        {{0, 1}, {2, 0}},
        {{0, 1}, {2, 1}},
        {{3}, {2}},
        {{3}, {2}},
        {{3}, {2}},
        {{3}, {2}},
        {{3}, {2}},
    };

    static boolean isAltLayout() {
        return altLayout;
    }

    static int layerCount(int map) {
        return ANIMATION_IDS[map].length;
    }

    static int tileSetCount(int map, int layer) {
        return ANIMATION_IDS[map][layer].length;
    }

    static int animationId(int map, int layer, int tile) {
        return ANIMATION_IDS[map][layer][tile];
    }

    /**
     * Reads an animation: frame width, frame height, mode, sequence count, then for each sequence
     * its frame count and that many frame and delay pairs.
     */
    static Animation loadAnimation(int id, int unused1, int unused2, boolean unused3, boolean unused4) {
        try {
            DataUtil.open(100 + id);
            int frameWidth = DataUtil.readInt();
            int frameHeight = DataUtil.readInt();
            int mode = DataUtil.readInt();
            // Each sequence length is read as a frame count and doubled to make room for the
            // delays.
            int[][] sequences = new int[DataUtil.readInt()][];
            for (int s = 0; s < sequences.length; ++s) {
                sequences[s] = new int[2 * DataUtil.readInt()];
                for (int i = 0; i < sequences[s].length; ++i) {
                    sequences[s][i] = DataUtil.readInt();
                }
            }
            // The image is read from its own stream, so the data stream opened above is left as it
            // is.
            Image image = Image.createImage(DataUtil.class.getResourceAsStream("/" + (100 + id) + ".png"));
            return new Animation(image, frameWidth, frameHeight, mode, sequences);
        } catch (IOException e) {
            // IO failures become unchecked, so callers need not declare IOException.
            throw new RuntimeException("animation " + id + ": " + e);
        }
    }

    /**
     * Reads the current map's units (state, sprite set, frame, x, y, orientation each), the
     * player first, links them from Effect.focusUnit and loads the sprite sets they use.
     */
    static void loadEntities() throws IOException {
        DataUtil.open(10 + currentMap);
        Effect last = null;
        for (int n = DataUtil.readInt(); n > 0; --n) {
            Effect unit = new Effect();
            unit.state[0] = DataUtil.readInt();
            unit.speed2 = DataUtil.readInt();
            unit.kind = DataUtil.readInt();
            unit.posX = DataUtil.readInt();
            unit.posY = DataUtil.readInt();
            unit.flags = DataUtil.readInt();
            // The first unit read becomes the player, and each later one is linked from the one
            // before it.
            if (last == null) {
                player = unit;
            } else {
                last.bindParent = unit;
            }
            last = unit;
        }
        // Sprite sets are read after the units, since each read opens another resource.
        for (Effect unit = player; unit != null; unit = unit.bindParent) {
            // Each sprite set loads once. sprites is not cleared on a map change, so the sets
            // carry over between maps.
            if (sprites[unit.speed2] == null) {
                sprites[unit.speed2] = loadAnimation(unit.speed2, 0, 0, false, false);
            }
        }
        Effect.focusUnit = player;
    }

    /**
     * Loads map m for a view of width x height pixels. Its units load with the first paint.
     */
    static void loadLevel(int map, int width, int height) throws IOException {
        currentMap = map;
        // Clearing tiles makes loadMap read again; while tiles is set, loadMap keeps the map it
        // has.
        TileMap.tiles = null;
        TileMap.loadMap(map);
        TileMap.initLayers(width, height, 16, 16);
        // Room j draws slots j + z * solidTileId; rooms at or above solidTileId draw slots 98
        // and 99. Layer 0 goes first, since slot 0 sets the buffer and the room size.
        int rooms = TileMap.mapWidth * TileMap.mapHeight;
        for (int z = 0; z < layerCount(map); ++z) {
            // Example: 2 x 2 rooms with solidTileId 3 load slots 0 to 2 for layer 0 and 3 to 5 for
            // layer 1.
            for (int j = 0; j < rooms && j < TileMap.solidTileId; ++j) {
                loadSlot(map, j + z * TileMap.solidTileId);
            }
        }
        // Slots 98 and 99 load only when some room is solid.
        if (rooms > TileMap.solidTileId) {
            loadSlot(map, TileMap.layerSlots - 2);
            loadSlot(map, TileMap.layerSlots - 1);
        }
        // The view is the rooms times layer 0's room size. Example: 2 rooms of 256 pixels give
        // 512.
        TileMap.viewWidth = TileMap.mapWidth * TileMap.layerData[0][2];
        TileMap.viewHeight = TileMap.mapHeight * TileMap.layerData[0][3];
        TileMap.loadAnimations(map);
        // map + 5 selects the table rows that give the tile sets for slots 98 and 99.
        TileMap.loadAnimations(map + 5);
        // Clearing focusUnit leaves the units to load with the first paint.
        Effect.focusUnit = null;
    }

    /**
     * Reads a layer slot: width, height and index bits as shorts, then the cells as shorts and
     * a flag byte for each cell.
     */
    private static void loadSlot(int map, int slot) throws IOException {
        DataUtil.open(1000 + 100 * map + slot);
        byte[] metadata = new byte[6];
        DataUtil.readBytes(metadata, 0, 6);
        // The cell count is width times height. The third short stays in metadata for loadLayer.
        int count = DataUtil.readShort(metadata, 0) * DataUtil.readShort(metadata, 2);
        // All cell shorts come first, then all flag bytes, 3 bytes a cell. Example: 16 x 16 cells
        // read 768 bytes, with the flags from 512.
        byte[] data = new byte[3 * count];
        DataUtil.readBytes(data, 0, data.length);
        short[] cells = new short[count];
        byte[] flags = new byte[count];
        for (int n = 0; n < count; ++n) {
            // The cast back to short keeps the sign that readShort gave.
            cells[n] = (short) DataUtil.readShort(data, 2 * n);
            flags[n] = data[2 * count + n];
        }
        TileMap.loadLayer(slot, metadata, cells, flags, 0, 0, 0, 0);
    }
}
