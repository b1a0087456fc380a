/**
 * Declares two integer constants, 512 and 983, each set by its own static helper method.
 */
interface Limits {

    int bufferSize = initBufferSize();
    int bufferLimit = initBufferLimit();

    static int initBufferSize() {
        return 512;
    }

    static int initBufferLimit() {
        return 983;
    }
}
