/*
 * Keeps a view matrix, a projection matrix and their product viewProjection, all stored
 * column-major in Matrix4.values. updateView rebuilds view with a look-at from eye toward center
 * with up. updateProjection rebuilds projection as a perspective frustum from fovy, aspect, znear
 * and zfar, or as an orthographic box when projectionMode is 0. Each then recomputes
 * viewProjection = projection × view from whatever the other matrix currently holds, so after
 * changing both inputs, calling both methods in either order leaves all three matrices consistent.
 * By default the camera sits at the origin looking along +Y with +Z up.
 */
package app.cloud.graphics;

import android.opengl.Matrix;

public final class Camera {
  public final Matrix4 projection = new Matrix4(), view = new Matrix4();
  public      final Matrix4 viewProjection = new Matrix4();

  public float fovy = 60;
  public float znear = 1;
  public float zfar  = 1000;
  /**
   * Width over height: matrixPerspective sets right = aspect × top, so 9/16 = 0.5625 gives a
   * frustum narrower than it is tall.
   */
  public float aspect = 9.f / 16;
  /**
   * Bounds of the orthographic box, read only when projectionMode is 0; that call fixes near at 0.
   */
  public final float   left =  -1, right = 1;
  public final float bottom =  -1, top = 1;
  public final float far = 1;
  public final Vector3 eye = new Vector3();
  public final Vector3 center = new Vector3(0, 1, 0);
  public final Vector3 up = new Vector3(0, 0, 1);
  /**
   * 0 selects the orthographic branch of updateProjection and any other value selects perspective;
   * it is fixed at 1.
   */
  public final int projectionMode = 1;

  /**
   * updateView clears viewDirty and updateProjection clears projectionDirty; neither method reads
   * these flags or touches needsUpdate.
   */
  public boolean viewDirty = true;
  public boolean projectionDirty = true;
  public  boolean needsUpdate = true;

  public final void updateView() {
    matrixLookAt(
        this.view, eye.x, eye.y, eye.z, center.x, center.y, center.z, up.x, up.y, up.z);
    matrixMultMat(
        this.viewProjection, this.projection, this.view);
    this.viewDirty = false;
  }

  public final void updateProjection() {
    if (projectionMode == 0) {
      matrixArrayOrtho(
          this.projection, left, right, bottom, top, 0, far);
    } else {
      matrixPerspective(
          this.projection, fovy, aspect, znear, zfar);
    }

    matrixMultMat
        (this.viewProjection, this.projection, this.view);
    this.projectionDirty = false;
  }

  private static void matrixLookAt(
      final Matrix4 result,
      final float eyeX, final float eyeY, final float eyeZ,
      final float centerX, final float centerY, final float centerZ,
      final float upX, final float upY, final float upZ) {
    float fx = centerX - eyeX;
    float fy = centerY - eyeY;
    float fz = centerZ - eyeZ;
    // If center equals eye, the length is zero, the reciprocal is infinite and the matrix fills
    // with NaN; the same happens below when up is parallel to the view direction.
    final float rlf = 1.0f / Matrix.length(fx, fy, fz);
    fx *= rlf;
    fy *= rlf;
    fz *= rlf;

    // side = forward x up
    float sx = fy * upZ - fz * upY;
    float sy = fz * upX - upZ * fx;
    float sz = upY * fx - upX * fy;
    final float rls = 1.0f / Matrix.length(sx, sy, sz);
    sx *= rls;
    sy *= rls;
    sz *= rls;

    // the second column holds up' = side x forward
    final float[] m = result.values;
    // Indices 0/4/8 take side, 1/5/9 take up' and 2/6/10 take negated forward, so with
    // column-major storage each vector becomes a row of the rotation. With the defaults, forward
    // (0,1,0) and up (0,0,1) give side (1,0,0) and up' (0,0,1).
    m[0] = sx;
    m[1] = sy * fz - sz * fy;
    m[2] = -fx;
    m[3] = 0;
    m[4] = sy;
    m[5] = sz * fx - sx * fz;
    m[6] = -fy;
    m[7] = 0;
    m[8] = sz;
    m[9] = sx * fy - sy * fx;
    m[10] = -fz;
    m[11] = 0;
    m[12] = 0;
    m[13] = 0;
    m[14] = 0;
    m[15] = 1;
    // translateM right-multiplies in place, so the eye is moved to the origin before the rotation
    // applies; with the default eye at the origin it changes nothing.
    Matrix.translateM(m, 0, -eyeX, -eyeY, -eyeZ);
  }

  // result = lhs * rhs, column-major
  private static void matrixMultMat(
      final Matrix4 result, final Matrix4 lhs, final Matrix4 rhs) {
    final float[] r = result.values;
    final float[] a = lhs.values;
    final float[] b = rhs.values;
    // Element (row, col) is the dot product of an lhs row with an rhs column. result is written
    // while lhs and rhs are still being read, so it must be a different Matrix4 from both.
    for (int col = 0; col < 4; col++) {
      final int c = col * 4;
      for (int row = 0; row < 4; row++) {
        r[c + row] = a[12 + row] * b[c + 3]
            + (a[8 + row] * b[c + 2]
            + (a[4 + row] * b[c + 1] + a[row] * b[c]));
      }
    }
  }

  private static void matrixArrayOrtho(
      final Matrix4 result, final float left, final float right,
      final float bottom, final float top, final float near, final float far) {
    if (left == right) {
      throw new IllegalArgumentException("matrixArrayOrtho: left == right");
    }
    if (bottom == top) {
      throw new IllegalArgumentException("matrixArrayOrtho: bottom == top");
    }
    if (near == far) {
      throw new IllegalArgumentException("matrixArrayOrtho: near == far");
    }

    final float rWidth = 1.0f / (right - left);
    final float rHeight = 1.0f / (top - bottom);
    final float rDepth = 1.0f / (far - near);
    final float[] m = result.values;
    // With the fixed bounds -1..1 and depth 0..1 this gives m[0] = m[5] = 1, m[10] = -2 and m[14]
    // = -1, mapping eye-space z from 0 to -1 onto -1 to 1.
    m[0] = rWidth * 2.0f;
    m[5] = 2.0f * rHeight;
    m[10] = -2.0f * rDepth;
    m[12] = -(right + left) * rWidth;
    m[13] = -(top + bottom) * rHeight;
    m[14] = -(far + near) * rDepth;
    m[15] = 1;
    m[1] = 0;
    m[2] = 0;
    m[3] = 0;
    m[4] = 0;
    m[6] = 0;
    m[7] = 0;
    m[8] = 0;
    m[9] = 0;
    m[11] = 0;
  }

  private static void matrixPerspective(
      final Matrix4 result, final float fovy, final float aspect,
      final float znear, final float zfar) {
    // Only znear <= 0 and zfar < znear are rejected here; zfar == znear passes and then throws at
    // matrixArrayFrustum's near == far check.
    if (znear <= 0) {
      throw new IllegalArgumentException("znear <= 0 isn't a good idea");
    }
    if (zfar < znear) {
      throw new IllegalArgumentException("zfar shouldn't be lower than znear");
    }

    // half of fovy, converted from degrees to radians
    final float top = (float) Math.tan(fovy * 0.008726646f) * znear;
    final float right = aspect * top;
    matrixArrayFrustum(result, -right, right, -top, top, znear, zfar);
  }

  private static void matrixArrayFrustum(
      final Matrix4 result, final float left, final float right,
      final float bottom, final float top, final float near, final float far) {
    if (left == right) {
      throw new IllegalArgumentException("matrixArrayFrustum: left == right");
    }
    if (top == bottom) {
      throw new IllegalArgumentException("matrixArrayFrustum: top == bottom");
    }
    if (near == far) {
      throw new IllegalArgumentException("matrixArrayFrustum: near == far");
    }
    if (near <= 0) {
      throw new IllegalArgumentException("matrixArrayFrustum: near <= 0.0f");
    }
    if (far <= 0) {
      throw new IllegalArgumentException("matrixArrayFrustum: far <= 0.0f");
    }

    final float rWidth = 1.0f / (right - left);
    final float rHeight = 1.0f / (top - bottom);
    // near - far is negative, so with near 1 and far 1000, rDepth = -1/999, m[10] ≈ -1.002 and
    // m[14] ≈ -2.002. m[11] = -1 copies -z into w, and m[15] = 0 drops the constant w.
    final float rDepth = 1.0f / (near - far);
    final float[] m = result.values;
    m[0] = near * rWidth * 2.0f;
    m[5] = near * rHeight * 2.0f;
    // The bounds that matrixPerspective passes are symmetric, so left + right and top + bottom are
    // zero and both of these terms come out zero.
    m[8] = (right + left) * rWidth * 2.0f;
    m[9] = (top + bottom) * rHeight;
    m[10] = (far + near) * rDepth;
    m[14] = far * near * rDepth * 2.0f;
    m[11] = -1;
    m[1] = 0;
    m[2] = 0;
    m[3] = 0;
    m[4] = 0;
    m[6] = 0;
    m[7] = 0;
    m[12] = 0;
    m[13] = 0;
    m[15] = 0;
  }
}
