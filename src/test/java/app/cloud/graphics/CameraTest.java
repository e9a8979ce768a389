/*
 * Checks that Matrix4 inversion and multiplication agree, and that SceneRenderer recomputes the
 * model-view matrix and its inverse after the camera moves. It also checks that Camera's default
 * projection sends points to the expected normalized device coordinates, and that updateProjection
 * rejects a zero near plane or a far plane not beyond the near one.
 */
package app.cloud.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import shader.ShaderUniform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric because Camera builds its view with android.opengl.Matrix. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Test
    public void inverseTimesMatrixIsIdentity() {
        Matrix4 m = new Matrix4();
        // Read column-major, the bottom row is 0.1, 0, 0.2, 1, so the matrix is not affine and
        // invert must handle the full general case.
        float[] values = {2, 1, 0, 0.1f, 0, 3, 1, 0, 1, 0, 2, 0.2f, 4, -2, 7, 1};
        System.arraycopy(values, 0, m.values, 0, 16);
        Matrix4 inverse = new Matrix4();
        Matrix4.invert(inverse, m);
        Matrix4 product = new Matrix4();
        Matrix4.multiply(product, m.values, inverse.values);
        assertArrayEquals(Matrix4.IDENTITY, product.values, 1e-5f);
        // The product in the other order must also come out as the identity within 1e-5.
        Matrix4.multiply(product, inverse.values, m.values);
        assertArrayEquals(Matrix4.IDENTITY, product.values, 1e-5f);
        // Inverting in place, with one object as both source and destination, must match the
        // separate result exactly, so invert cannot overwrite entries it still reads.
        Matrix4.invert(m, m);
        assertArrayEquals(inverse.values, m.values, 0f);
    }

    @Test
    public void movedCameraRefreshesTheModelViewAndItsInverse() {
        SceneRenderer renderer = new SceneRenderer();
        Camera camera = renderer.camera = new Camera();
        ShaderProgram program = new ShaderProgram(1, 2);
        // Only slots 25 and 29 get locations, each with 16 components, the size of a 4x4 matrix.
        program.slots[25] = new ShaderUniform(0, 16);
        program.slots[29] = new ShaderUniform(1, 16);
        renderer.useProgram(program);
        // This first applyUniforms runs before the move, so the second one must act on viewDirty
        // and needsUpdate rather than keep the earlier matrices.
        renderer.applyUniforms();
        camera.eye.x = camera.center.x = 5; // as the wallpaper pans its camera
        camera.viewDirty = camera.needsUpdate = true;
        renderer.applyUniforms();
        Matrix4 expected = new Matrix4();
        // The model-view matrix must equal view times model exactly, and times its inverse must
        // give the identity within 1e-5.
        Matrix4.multiply(expected, camera.view.values, renderer.modelMatrix.values);
        assertArrayEquals(expected.values, renderer.modelViewMatrix.values, 0f);
        Matrix4.multiply(expected, renderer.modelViewMatrix.values, renderer.modelViewInverseMatrix.values);
        assertArrayEquals(Matrix4.IDENTITY, expected.values, 1e-5f);
    }

    /** Normalized device coordinates of a world point through viewProjection. */
    private static float[] project(Camera camera, float x, float y, float z) {
        // The values are column-major, so element (row, col) sits at col*4 + row, and clip[row]
        // weights m[row], m[4+row], m[8+row] and m[12+row] by x, y, z and 1.
        float[] m = camera.viewProjection.values;
        float[] clip = new float[4];
        for (int row = 0; row < 4; row++) {
            clip[row] = m[row] * x + m[4 + row] * y + m[8 + row] * z + m[12 + row];
        }
        // Returns x/w, y/w and z/w, then w itself; the asserts show w is the point's depth in
        // front of the eye.
        return new float[] {clip[0] / clip[3], clip[1] / clip[3], clip[2] / clip[3], clip[3]};
    }

    @Test
    public void pointsInFrontOfTheCameraProjectIntoClipSpace() {
        Camera camera = new Camera(); // eye at the origin looking at +y, z up, fovy 60, aspect 9/16
        camera.updateProjection();
        camera.updateView();
        float tan = (float) Math.tan(Math.toRadians(30));
        // A point at y = 1 lies on the near plane and gets depth -1, and one at y = 1000 lies on
        // the far plane and gets depth 1.
        assertArrayEquals(new float[] {0, 0, -1, 1}, project(camera, 0, 1, 0), 1e-5f);
        assertArrayEquals(new float[] {0, 0, 1, 1000}, project(camera, 0, 1000, 0), 1e-4f);
        // At depth 10 the half-height is 10·tan 30° and the half-width is that times 9/16, so this
        // point lands on the corner (1, -1). Its depth is 1001/999 - 2·1000·1/(999·10) = 801/999.
        assertArrayEquals(new float[] {1, -1, 801f / 999f, 10},
                project(camera, 10 * tan * 9f / 16f, 10, -10 * tan), 1e-5f);
        // Eye and center move together by (5, 0, 2), keeping the same direction, so a point one
        // half-width left of the eye at its height maps to x = -1, y = 0.
        camera.eye.set(5, 0, 2);
        camera.center.set(5, 1, 2);
        camera.updateView();
        assertArrayEquals(new float[] {-1, 0, 801f / 999f, 10}, project(camera, 5 - 10 * tan * 9f / 16f, 10, 2), 1e-5f);
    }

    @Test
    public void projectionRejectsBadDepthRanges() {
        Camera camera = new Camera();
        // A near plane of 0, a far plane nearer than the near plane and equal planes must each
        // throw IllegalArgumentException.
        camera.znear = 0;
        assertThrows(IllegalArgumentException.class, camera::updateProjection);
        camera.znear = 10;
        camera.zfar = 5;
        assertThrows(IllegalArgumentException.class, camera::updateProjection);
        camera.zfar = 10;
        assertThrows(IllegalArgumentException.class, camera::updateProjection);
    }
}
