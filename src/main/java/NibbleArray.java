/**
 * Reads 4-bit values packed two per byte, row-major with sline values per row; an even index takes
 * the high nibble and an odd one the low.
 */
public final class NibbleArray {

    private byte[] data;
    public int sline;
    public int length;

    public NibbleArray(byte[] data, int sline, int len) {
        this.sline = sline;
        this.length = len;
        this.data = data;
    }

    public final int getNibble(int x, int y) {
        x = (y *= sline) + x;
        if (((x) & 1) == 0) {
            return ((data[(x) >> 1]) >> 4) & 0xF;
        }
        return (data[(x) >> 1]) & 0xF;
    }
}
