/**
 * Converts between ints and 16.16 fixed point and multiplies fixed values, working on magnitudes
 * and restoring the sign so results round toward zero; mulFixed drops each operand's low 8 bits
 * before multiplying.
 */
public final class FixedMath
{

    public static final int toFixed(int i)
    {
       int j = Math.abs(i) << 16;
        if(i < 0)
            return -j;
        else
            return j;
    }

    public static final int toInt(int i)
    {
       int j = Math.abs(i) >> 16;
        if(i < 0)
            return -j;
        else
            return j;
    }

 
    public static final int mulFixed(int i, int j)
    {
        int k = (Math.abs(i) >> 8)*(Math.abs(j) >> 8);
        if((i ^ j) >= 0)
            return k;
        else
            return -k;
    }
}
