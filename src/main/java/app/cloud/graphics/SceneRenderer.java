package app.cloud.graphics;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import assets.FrameSet;
import pool.FloatPool;
import shader.ShaderUniform;

/**
 * Holds the matrices shared by a frame's draw calls and the shader program in use,
 * and uploads those matrices as uniforms.
 */
public final class SceneRenderer {

    //
    // Fields:

    public final FrameSet resources;
    public final FloatPool pool;
    public final ShaderManager state;

    /** Must be set before applyUniforms() is called. */
    public Camera camera;

    /** Cached camera view-projection combined with viewMatrix, see {@link #getViewProjection()} */
    public final Matrix4 normalMatrix;

    public final Matrix4 viewMatrix;
    public boolean viewDirty;

    public final Matrix4 modelMatrix;
    public boolean modelDirty;

    public final Matrix4 mvpMatrix;
    public boolean mvpDirty;

    /** Camera view combined with viewMatrix */
    public final Matrix4 projectionMatrix;
    public boolean projectionDirty;

    /** The program currently in use, or null */
    public ShaderProgram program;

    // Methods:

    public SceneRenderer(){
        resources = new FrameSet();
        pool = new FloatPool(4);
        state = new ShaderManager();

        camera = null;
        viewMatrix = new Matrix4();
        viewDirty = true;
        modelMatrix = new Matrix4();
        modelDirty = true;
        projectionMatrix = new Matrix4();
        projectionDirty = true;
        mvpMatrix = new Matrix4();
        mvpDirty = true;
        normalMatrix = new Matrix4();
        // The identity copy goes into a local array that is then dropped, so no field changes.
        FloatBuffer f = FloatBuffer.wrap(new float[16]);
        float[] values = f.array();
        System.arraycopy(Matrix4.IDENTITY, 0, values, 0, 16);

        program = null;
    }

    /** Switches to the given program, first disabling the vertex attributes of the previous one. */
    public final void useProgram(ShaderProgram prog) {
        // Skipping the same program avoids needless attribute disabling and glUseProgram calls.
        if (prog == program) return; // also returns early if both are null

        if (program != null) {
            // Disable any previously enabled vertex attributes
            ShaderUniform[] slots = program.slots;
            // Only the first 15 slots are vertex attributes, matching the highest attribute index
            // 14 used for meshes.
            for (int i = 0; i < 15; ++i) {
                if (slots[i] != null) {
                    GLES20.glDisableVertexAttribArray(slots[i].location);
                }
            }
            // Reset the active texture unit to the first one
            int[] textureUnits1 = ShaderProgram.textureUnits;
            GLES20.glActiveTexture(textureUnits1[0]);
        }

        program = prog;
        // Passing null unbinds any program by using handle 0.
        GLES20.glUseProgram(prog != null ? prog.programHandle : 0);
    }

    /** Recomputes dirty matrices and uploads them to the current program. */
    public final void applyUniforms() {

        if (camera == null) {
            Engine.log("ERROR: No Camera defined!", 1);
            return;
        }

        // A program must be in use; a null program throws at the first slot lookup.
        ShaderProgram prog = program;
        // A moved camera makes the cached products with its view stale, until they are rebuilt.
        if (camera.needsUpdate) { projectionDirty = true; mvpDirty = true; }
        // Camera view combined with viewMatrix
        if (prog.slots[25] != null) {
            if (projectionDirty) {
                if (camera.viewDirty) { camera.updateView(); }
                Matrix4.multiply(projectionMatrix, camera.view.values, viewMatrix.values);
                projectionDirty = false;
            }
            prog.setUniformMatrix4(25, projectionMatrix);
        }

        if (prog.slots[28] != null) {
            if (modelDirty) {
                Matrix4.invert(modelMatrix, viewMatrix);
                modelDirty = false;
            }
            prog.setUniformMatrix4(28, modelMatrix);
        }

        if (prog.slots[29] != null) {
            if (mvpDirty) {
                // The mvp result depends on projectionMatrix, so it is refreshed first when stale.
                if (projectionDirty) {
                    if (camera.viewDirty) { camera.updateView();}
                    Matrix4.multiply(projectionMatrix, camera.view.values, viewMatrix.values);
                    projectionDirty = false;
                }
                Matrix4.invert(mvpMatrix, projectionMatrix);
                mvpDirty = false;
            }
            prog.setUniformMatrix4(29, mvpMatrix);
        }

        prog.setUniformMatrix4(23, viewMatrix);

        // Camera matrices
        if (camera.viewDirty) { camera.updateView(); }
        prog.setUniformMatrix4(24, camera.view);
        if (camera.projectionDirty) { camera.updateProjection(); }
        prog.setUniformMatrix4(26, camera.projection);
        prog.setUniformMatrix4(27, getViewProjection());
    }

    /**
     * return the cached Matrix. calculate and cache it on demand.
     */
    public final Matrix4 getViewProjection() {
        // The cache is rebuilt when either the camera or this renderer's viewMatrix changed.
        boolean needsUpdate = camera.needsUpdate;
        if (needsUpdate || viewDirty) {
            if (camera.viewDirty) {
                camera.updateView();
            }
            if (camera.projectionDirty) {
                camera.updateProjection();
            }
            Matrix4.multiply(normalMatrix, camera.viewProjection.values, viewMatrix.values);

            camera.needsUpdate = false;
            viewDirty = false;
        }
        return normalMatrix;
    }

    public final void resetView() {
        float[] values = viewMatrix.values;
        // Skipping an identity matrix keeps the cached matrices from being marked dirty.
        if (values[0] == Matrix4.IDENTITY[0] && values[1] == Matrix4.IDENTITY[1] && values[2] == Matrix4.IDENTITY[2] && values[3] == Matrix4.IDENTITY[3]
                && values[4] == Matrix4.IDENTITY[4] && values[5] == Matrix4.IDENTITY[5] && values[6] == Matrix4.IDENTITY[6] && values[7] == Matrix4.IDENTITY[7]
                && values[8] == Matrix4.IDENTITY[8] && values[9] == Matrix4.IDENTITY[9] && values[10] == Matrix4.IDENTITY[10] && values[11] == Matrix4.IDENTITY[11]
                && values[12] == Matrix4.IDENTITY[12] && values[13] == Matrix4.IDENTITY[13] && values[14] == Matrix4.IDENTITY[14] && values[15] == Matrix4.IDENTITY[15]) {
            return;
        }
        System.arraycopy(Matrix4.IDENTITY, 0, values, 0, 16);
        viewDirty = true;
        modelDirty = true;
        projectionDirty = true;
        mvpDirty = true;
    }
    /**
     * Scales the matrix's first three columns in place; every derived matrix becomes stale.
     */
    public final void scale(float x, float y, float z) {
        float[] values = viewMatrix.values;
        values[0] *= x;
        values[4] *= y;
        values[8] *= z;
        values[1] *= x;
        values[5] *= y;
        values[9] *= z;
        values[2] *= x;
        values[6] *= y;
        values[10] *= z;
        viewDirty = true;
        modelDirty = true;
        projectionDirty = true;
        mvpDirty = true;
    }

}
