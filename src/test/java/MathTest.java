/*
 * Pins down the arithmetic helpers: 16.16 fixed-point conversion and multiplication, nibble reads
 * from packed bytes, and clockwise turns among directions 1 to 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** FixedMath, NibbleArray and MapObject.nextDirection. */
public class MathTest {

    @Test
    public void fixedPointKeepsTheSignAndMultipliesOnEightBitOperands() {
        assertEquals(-3 << 16, FixedMath.toFixed(-3));
        // toInt drops the fraction toward zero: -1.5 gives -1, where a plain arithmetic shift
        // would give -2.
        assertEquals(-1, FixedMath.toInt(-0x18000));
        assertEquals(1, FixedMath.toInt(0x18000));
        // 1.5 times 2 is 3. With eight fraction bits kept per operand, this is 0x180 * 0x200 =
        // 0x30000.
        assertEquals(0x30000, FixedMath.mulFixed(0x18000, 0x20000));
        assertEquals(-0x30000, FixedMath.mulFixed(-0x18000, 0x20000));
        assertEquals(0x30000, FixedMath.mulFixed(-0x18000, -0x20000));
        assertEquals("fractions under 1/256 are dropped", 0, FixedMath.mulFixed(0xff, 0x10000));
    }

    @Test
    public void nibblesReadHighThenLowAlongTheStride() {
        NibbleArray a = new NibbleArray(new byte[] {0x12, 0x34, (byte) 0xab}, 3, 2);
        assertEquals(1, a.getNibble(0, 0));
        assertEquals(2, a.getNibble(1, 0));
        assertEquals(3, a.getNibble(2, 0));
        assertEquals(4, a.getNibble(0, 1));
        assertEquals(0xa, a.getNibble(1, 1));
        assertEquals(0xb, a.getNibble(2, 1));
    }

    @Test
    public void directionsTurnClockwiseAndWrap() {
        // Turning adds the steps and wraps within 1 to 4: 3 + 3 = 6 comes back as 2, and four
        // steps from 2 return to 2.
        assertEquals(1, MapObject.nextDirection(4, 1));
        assertEquals(3, MapObject.nextDirection(1, 2));
        assertEquals(2, MapObject.nextDirection(3, 3));
        assertEquals(2, MapObject.nextDirection(2, 4));
    }
}
