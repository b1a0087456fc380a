import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

/**
 * Reads the game's numbered resources and holds its number helpers.
 */
final class DataUtil {

    // Where objects draw; set by whoever paints them, usually the screen's Graphics
    static Graphics graphics;
    private static DataInputStream in;

    /**
     * Opens resource /index for the read calls, closing the one opened before.
     */
    static void open(int index) throws IOException {
        InputStream stream = DataUtil.class.getResourceAsStream("/" + index);
        if (stream == null) {
            throw new IOException("no resource " + index);
        }
        // The new stream is found before the old one closes, so a missing resource leaves the
        // previous stream open for reading.
        if (in != null) {
            in.close();
        }
        in = new DataInputStream(stream);
    }

    static int readInt() throws IOException {
        return in.readInt();
    }

    static void readBytes(byte[] b, int off, int len) throws IOException {
        in.readFully(b, off, len);
    }

    /**
     * Returns the big-endian short at off.
     */
    static int readShort(byte[] b, int off) {
        // The low byte is masked so its sign bit does not spread, and the cast sign-extends the
        // result. Example: bytes 0xFF 0xFE give -2.
        return (short) ((b[off] << 8) | (b[off + 1] & 0xFF));
    }

    /**
     * Positions are fixed point with 8 fraction bits. Example: 0x1480 gives 20.
     */
    static int toPixel(int fixed) {
        // The shift rounds toward minus infinity: -1 gives -1, not 0.
        return fixed >> 8;
    }

    /**
     * Returns the whole base-2 logarithm. Example: 16 gives 4.
     */
    static int log2(int n) {
        int shift = 0;
        // Zero and negative n give 0, and 17 gives 4 since the remainder is dropped.
        while (n > 1) {
            n >>= 1;
            ++shift;
        }
        return shift;
    }
}
