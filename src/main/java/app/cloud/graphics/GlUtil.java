package app.cloud.graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public abstract class GlUtil
{
    /**
     * Counts the stack frames up to and including the first GlUtil frame while the class
     * initializes.
     */
    public static final int stackDepth;
    static
    {
        int depth = 0;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace)
        {
            depth++;
            if (element.getClassName().equals(GlUtil.class.getName()))
                break;
        }
        stackDepth = depth;
    }

    /**
     * Converts a float to IEEE half-precision bits. The subnormal and normal cases truncate rather
     * than round.
     */
    public static final short floatToHalf (float f)
    {
        int i = Float.floatToRawIntBits(f);
        int s = i >> 31;
        int m = i & 0x7fffff;
        int e = i & 0x7f800000;
        int h;
        // 0x47800000 is exponent 16, the first value too large for a half, so it becomes infinity.
        if (e >= 0x47800000)
        {
            // Overflow to infinity; NaN keeps a set mantissa
            h = s << 15 | 0x7c00 | ((m == 0 || e != 0x7f800000 ? 0 : 0x7fffff) >> 13);
        }
        else if (e <= 0x38000000)
        {
            // At or below exponent -15 the result is a subnormal: the mantissa with its implicit
            // leading bit is shifted right. Below exponent -25 it truncates to a signed zero (and
            // the shift would pass 31, which Java masks).
            h = e < 0x33000000 ? s << 15 : (m | 0x800000) >> ((0x38000000 - e >> 23) + 14) | s << 15;
        }
        else
        {
            // Rebiases the exponent from 127 to 15 and keeps the top 10 mantissa bits. Example:
            // 1.0f gives 0x3C00.
            h = e - 0x38000000 >> 13 | s << 15 | m >> 13;
        }
        return (short)h;
    }

    public static IntBuffer createIntBuffer (int size)
    {
        // A direct buffer in native byte order, as GL calls expect; each int takes 4 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        return byteBuffer.asIntBuffer();
    }
}
