import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite or tile set: an image cut into equal frames, left to right and then top to bottom,
 * its sequences of frames with delays, and a mode that animates tiles.
 */
final class Animation {

    // Orientation bit 1 mirrors left-right, bit 2 top-bottom
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180
    };

    private final Image image;
    private final int frameWidth;
    private final int frameHeight;
    // Per sequence: frame, delay, frame, delay, ...
    private final int[][] sequences;
    // Nonzero: tiles cycle through this many frames as TileMap.slowTicks counts
    private int mode;

    Animation(Image image, int frameWidth, int frameHeight, int mode, int[][] sequences) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.mode = mode;
        this.sequences = sequences;
    }

    /**
     * Each frame takes two entries, its frame and its delay, so a sequence of 8 ints has 4 frames.
     */
    int frameCount(int seq) {
        return sequences[seq].length / 2;
    }

    /**
     * Returns the delay of the i-th frame of a sequence in tick units.
     */
    int frameDelay(int seq, int i) {
        // Delays sit at the odd indexes: frame i's delay is at 2i + 1.
        return sequences[seq][2 * i + 1];
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    int animationFlags() {
        return mode;
    }

    /**
     * Draws the i-th frame of a sequence at x, y.
     */
    void draw(Graphics g, int seq, int i, int x, int y, int unused1, int unused2, int unused3) {
        // Frames sit at the even indexes. Orientation 0 is passed, so these draws are never
        // mirrored.
        drawAt(g, sequences[seq][2 * i], x, y, 0, 0, 0);
    }

    /**
     * Draws a tile frame; while the mode is nonzero, the frame moves on with TileMap.slowTicks.
     */
    void drawFrame(Graphics g, int frame, int x, int y, int orientation) {
        // Example: mode 3, frame 4 and slowTicks 7 draw frame 5, so the tile cycles through frames
        // 4, 5 and 6.
        drawAt(g, mode != 0 ? frame + TileMap.slowTicks % mode : frame, x, y, orientation, 0, 0);
    }

    /**
     * Fills bounds with the left, top, right and bottom of a frame drawn at x, y.
     */
    void getBounds(int[] bounds, int frame, int x, int y, int flags) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = x + frameWidth;
        bounds[3] = y + frameHeight;
    }

    void drawAt(Graphics g, int frame, int x, int y, int flags, int unused1, int unused2) {
        int columns = image.getWidth() / frameWidth;
        // Frames run left to right, then down a row. Example: a 64-pixel-wide image of 16-pixel
        // frames has 4 columns, so frame 5 is cut at 16, 16. Only bits 0 and 1 of flags pick the
        // transform.
        g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight,
                TRANSFORMS[flags & 3], x, y, Graphics.TOP | Graphics.LEFT);
    }
}
