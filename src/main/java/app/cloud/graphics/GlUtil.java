/*
 * Helpers for OpenGL ES 2.0 rendering code: float-to-half conversion, native-order direct int
 * buffers for GL calls, shared texture capability fields and error checking. checkGlError drains
 * every pending GL error and logs it with a trimmed stack trace. The trimming uses a frame count
 * measured when the class loaded. It then resets GL state through setDefaultGlState. Calls that
 * touch GLES20 need a current GL context on the calling thread.
 */
package app.cloud.graphics;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Locale;

public abstract class GlUtil
{
    public static final int stackDepth;
    /**
     * Counts frames from the top of the stack at class load, down to and including the first frame
     * that belongs to GlUtil; if none matches, the count is the full trace length.
     */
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
     * Packs a float into IEEE half-precision bits, truncating extra mantissa bits instead of
     * rounding. s is 0 or -1 after the arithmetic shift, so s << 15 sets bit 15 plus upper bits
     * that the short cast drops. Example: 1.0f is 0x3F800000; the normal branch rebiases the
     * exponent by subtracting 0x38000000 and shifts right 13, giving 0x3C00.
     */
    public static final short floatToHalf (float f)
    {
        int i = Float.floatToRawIntBits(f);
        int s = i >> 31;
        int m = i & 0x7fffff;
        int e = i & 0x7f800000;
        int h;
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
            h = e - 0x38000000 >> 13 | s << 15 | m >> 13;
        }
        return (short)h;
    }

    /**
     * Allocates size * 4 bytes of direct memory in native byte order, the layout GLES20 calls
     * expect, and returns an int view positioned at 0 with capacity size.
     */
    public static IntBuffer createIntBuffer (int size)
    {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        return byteBuffer.asIntBuffer();
    }

    public static int maxTextureSize = 64;
    public static int textureMipShift = 0;
    static {
        // textureMipShift becomes log2(maxTextureSize). For 64 the result is 6. This only holds for a
        // power of two; maxTextureSize is read once, at class load.
        for (int i = maxTextureSize; i > 1; i /= 2) {
            textureMipShift++;
        }
    }

    public static int[] glTextureCompressedFormats = new int[0];

    public static boolean hasRequestedGLstates;
    public static boolean halfFloatVertices = false;

    /**
     * Loops because glGetError returns one recorded flag per call; the loop ends at GL_NO_ERROR,
     * so nothing is logged or reset when there was no error.
     */
    public static void checkGlError() {
        int error = GLES20.glGetError();
        boolean errors = false;

        while (error != GLES20.GL_NO_ERROR) {
            final String errorName;

            switch (error) {
                // Codes without a case of their own are logged as UNKNOWN with their value in hex.
                default:                        errorName = String.format(
                                                                Locale.ENGLISH, "UNKNOWN (0x%x)", error); break;
                case GLES20.GL_INVALID_ENUM:    errorName = "GL_INVALID_ENUM";                   break;

                case GLES20.GL_INVALID_VALUE:   errorName = "GL_INVALID_VALUE";                  break;

                case GLES20.GL_INVALID_OPERATION:
                                                errorName = "GL_INVALID_OPERATION";              break;

                case GLES20.GL_OUT_OF_MEMORY:   errorName = "GL_OUT_OF_MEMORY";                  break;

                case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION:
                                                errorName = "GL_INVALID_FRAMEBUFFER_OPERATION";  break;
            }

            Engine.log("OpenGL error: " + errorName, 1);
            error = GLES20.glGetError();
            errors = true;
        }

        if (errors) {
            Engine.log("Stack trace: ", 1);

            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            StackTraceElement[] elements;
            // stackDepth frames are skipped from the top of the trace, and the loop below starts
            // at index 1, skipping one more.
            final int offset = stackDepth;
            // The copy drops the first stackDepth entries of this trace; stack.length must be at
            // least stackDepth or the array size would be negative.
            elements = new StackTraceElement[stack.length - offset];

            for (int i = 0, n = elements.length; i < n; i++) {
                elements[i] = stack[i + offset];
            }

            int i = 1;
            int n = elements.length;
            for (; i < n; i++) {
                StackTraceElement element = elements[i];
                final String className = element.getClassName();
                final String methodName = element.getMethodName();
                final String fileName = element.getFileName();
                int lineNumber = element.getLineNumber();
                Engine.log("    " + className + "." + methodName + "()   (" + fileName + ": " + lineNumber + ")", 1);
            }

            // After logged errors, GL state is put back to defaults so later drawing starts from a
            // known state.
            setDefaultGlState();
        }
    }

    // Sets every state to a non-default value first, then back to the defaults.
    public static void setDefaultGlState() {
        GLES20.glLineWidth(0.45f);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glFrontFace(GLES20.GL_CW);
        GLES20.glPolygonOffset(1.33f, 0.26f);

        GLES20.glEnable(GLES20.GL_POLYGON_OFFSET_FILL);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glEnable(GLES20.GL_STENCIL_TEST);

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_GREATER);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE);

        GLES20.glDisable(GLES20.GL_DITHER);
        GLES20.glColorMask(false, false, false, false);
        GLES20.glDepthMask(false);
        GLES20.glStencilMask(0x00000000);
        GLES20.glClearColor(1, 1, 1, 1);
        GLES20.glClearDepthf(0);
        GLES20.glClearStencil(1);

        // From here each call restores the OpenGL ES 2.0 initial value: line width 1; culling,
        // polygon offset, scissor, stencil, depth and blending off; back faces culled and
        // counter-clockwise front faces; LESS depth test; ONE/ZERO blend; dither on; all write
        // masks open; clear colour 0, depth 1 and stencil 0.
        GLES20.glLineWidth(1.0f);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glFrontFace(GLES20.GL_CCW);
        GLES20.glPolygonOffset(0.0f, 0.0f);

        GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LESS);

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);

        GLES20.glEnable(GLES20.GL_DITHER);
        GLES20.glColorMask(true, true, true, true);
        GLES20.glDepthMask(true);
        GLES20.glStencilMask(0xFFFFFFFF);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClearDepthf(1);
        GLES20.glClearStencil(0);
    }
}
