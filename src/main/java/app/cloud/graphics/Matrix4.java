/*
 * A 4x4 float matrix stored as 16 floats in column-major order, with a FloatBuffer view over the
 * same array, starting as identity. invert and multiply write into a result matrix supplied by the
 * caller. invert uses two static scratch arrays, created lazily and shared by all instances, so
 * calls should come from one thread at a time.
 */
package app.cloud.graphics;

import java.io.Serializable;
import java.nio.FloatBuffer;

public final class Matrix4 implements Serializable {
    public static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    public final FloatBuffer buffer;
    public final float[] values;
    public static float[] cofactorScratch;
    public static float[] transposeScratch;

    public Matrix4() {
        this.values = new float[16];
        // wrap shares the array rather than copying it, so writes to values show through the
        // buffer.
        this.buffer = FloatBuffer.wrap(this.values);
        final float[] toCopy = IDENTITY;
        System.arraycopy(toCopy, 0, this.values, 0, 16);
    }

    /**
     * Computes result as the inverse of mat by the cofactor method: transpose, build all 16
     * cofactors, then scale them by 1/det. result may be the same object as mat, because mat is
     * fully read before result is written. A singular matrix gives det 0, so every entry becomes
     * infinite or NaN.
     */
    public static void invert(final Matrix4 result, final Matrix4 mat) {
        final float[] resValues = result.values;
        final float[] matValues = mat.values;
        if (Matrix4.transposeScratch == null) {
            Matrix4.transposeScratch = new float[16];
        }

        final float[] t = Matrix4.transposeScratch;
        int i = 0;
        // Transposes mat into t, so that t[i + 4k] = mat[4i + k]; for example, i = 1 copies
        // mat[4..7] into t[1], t[5], t[9] and t[13].
        while (i < 4) {
            t[i] = matValues[i << 2];
            t[i + 4] = matValues[(i << 2) + 1];
            t[i + 8] = matValues[(i << 2) + 2];
            t[i + 12] = matValues[(i << 2) + 3];

            ++i;
        }
        final float t0 = t[0];
        final float t1 = t[1];
        final float t2 = t[2];
        final float t3 = t[3];
        final float t4 = t[4];
        final float t5 = t[5];
        final float t6 = t[6];
        final float t7 = t[7];
        final float t8 = t[8];
        final float t9 = t[9];
        final float t10 = t[10];
        final float t11 = t[11];
        final float t12 = t[12];
        final float t13 = t[13];
        final float t14 = t[14];
        final float t15 = t[15];
        // a0..a11 are products of entries from the bottom two rows of t (indices 8..15), reused
        // across the first eight cofactors.
        final float a0 = t10 * t15;
        final float a1 = t14 * t11;
        final float a2 = t9 * t15;
        final float a3 = t13 * t11;
        final float a4 = t9 * t14;
        final float a5 = t13 * t10;
        final float a6 = t8 * t15;
        final float a7 = t12 * t11;
        final float a8 = t8 * t14;
        final float a9 = t12 * t10;
        final float a10 = t8 * t13;
        final float a11 = t9 * t12;
        if (Matrix4.cofactorScratch == null) {
            Matrix4.cofactorScratch = new float[16];
        }
        final float[] v = Matrix4.cofactorScratch;
        final float c0 = (a0 * t5 + a3 * t6 + a4 * t7) - (a1 * t5 + a2 * t6 + a5 * t7);
        v[0] = c0;
        final float c1 = (a1 * t4 + a6 * t6 + a9 * t7) - (a0 * t4 + a7 * t6 + a8 * t7);
        v[1] = c1;
        final float c2 = (a2 * t4 + a7 * t5 + a10 * t7) - (a3 * t4 + a6 * t5 + a11 * t7);
        v[2] = c2;
        final float c3 = (a5 * t4 + a8 * t5 + a11 * t6) - (a4 * t4 + a9 * t5 + a10 * t6);
        v[3] = c3;
        v[4] = (a1 * t1 + a2 * t2 + a5 * t3) - (a0 * t1 + a3 * t2 + a4 * t3);
        v[5] = (a0 * t0 + a7 * t2 + a8 * t3) - (a1 * t0 + a6 * t2 + a9 * t3);
        v[6] = (a3 * t0 + a6 * t1 + a11 * t3) - (a2 * t0 + a7 * t1 + a10 * t3);
        v[7] = (a4 * t0 + a9 * t1 + a10 * t2) - (a5 * t0 + a8 * t1 + a11 * t2);
        // b0..b11 are the same products taken over the top two rows (indices 0..7), feeding
        // cofactors 8..15.
        final float b0 = t2 * t7;
        final float b1 = t3 * t6;
        final float b2 = t1 * t7;
        final float b3 = t3 * t5;
        final float b4 = t1 * t6;
        final float b5 = t2 * t5;
        final float b6 = t0 * t7;
        final float b7 = t3 * t4;
        final float b8 = t0 * t6;
        final float b9 = t2 * t4;
        final float b10 = t0 * t5;
        final float b11 = t1 * t4;
        v[8] = (b0 * t13 + b3 * t14 + b4 * t15) - (b1 * t13 + b2 * t14 + b5 * t15);
        v[9] = (b1 * t12 + b6 * t14 + b9 * t15) - (b0 * t12 + b7 * t14 + b8 * t15);
        v[10] = (b2 * t12 + b7 * t13 + b10 * t15) - (b3 * t12 + b6 * t13 + b11 * t15);
        v[11] = (b5 * t12 + b8 * t13 + b11 * t14) - (b4 * t12 + b9 * t13 + b10 * t14);
        v[12] = (b2 * t10 + b5 * t11 + b1 * t9) - (b0 * t9 + b4 * t11 + b3 * t10);
        v[13] = (b0 * t8 + b8 * t11 + b7 * t10) - (b9 * t11 + b6 * t10 + b1 * t8);
        v[14] = (b11 * t11 + b6 * t9 + b3 * t8) - (b2 * t8 + b10 * t11 + b7 * t9);
        v[15] = (b4 * t8 + b10 * t10 + b9 * t9) - (b11 * t10 + b8 * t9 + b5 * t8);
        // Expands the determinant along t's first row using c0..c3; for identity, c0 = 1 and c1 =
        // c2 = c3 = 0, so det = 1.
        final float det = t0 * c0 + t1 * c1 + t2 * c2 + t3 * c3;
        final float invDet = 1f / det;
        i = 0;
        while (i < 16) {
            resValues[i] = v[i] * invDet;
            ++i;
        }
    }

    /** result = lhs * rhs, all column-major. */
    public static void multiply(final Matrix4 result, final float[] lhs, final float[] rhs) {
        // Each column of r is lhs times the same column of rhs, e.g. r[1] = lhs[1]*rhs[0] +
        // lhs[5]*rhs[1] + lhs[9]*rhs[2] + lhs[13]*rhs[3]. result may share its array with rhs,
        // since each rhs column is read into b0..b3 before that column of r is written. It must
        // not share with lhs, whose entries are read for every column.
        final float[] r = result.values;
        for (int col = 0; col < 4; col++) {
            final float b0 = rhs[col * 4], b1 = rhs[col * 4 + 1], b2 = rhs[col * 4 + 2], b3 = rhs[col * 4 + 3];
            for (int row = 0; row < 4; row++) {
                r[col * 4 + row] = lhs[row] * b0 + lhs[4 + row] * b1 + lhs[8 + row] * b2 + lhs[12 + row] * b3;
            }
        }
    }

    /**
     * Prints the array in storage order, four values per line, so with column-major data each
     * printed line is a column, not a row.
     */
    public final String toString() {
        final float[] v = this.values;
        return "\n" + v[0] + " " + v[1] + " " + v[2] + " " + v[3] + "\n" + v[4] + " " + v[5] + " " + v[6] + " " + v[7] + "\n" + v[8] + " " + v[9] + " " + v[10] + " " + v[11] + "\n" + v[12] + " " + v[13] + " " + v[14] + " " + v[15];
    }
}
