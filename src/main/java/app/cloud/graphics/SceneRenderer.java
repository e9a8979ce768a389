package app.cloud.graphics;

import android.opengl.GLES20;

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

    public final FrameSet meshes;
    public final FloatPool textures;
    public final ShaderManager shaders;

    /** Must be set before applyUniforms() is called. */
    public Camera camera;

    /** Cached camera view-projection combined with modelMatrix, see {@link #getModelViewProjection()} */
    public final Matrix4 modelViewProjectionMatrix;

    public final Matrix4 modelMatrix;
    public boolean mvpDirty;

    public final Matrix4 modelInverseMatrix;
    public boolean modelInverseDirty;

    public final Matrix4 modelViewInverseMatrix;
    public boolean modelViewInverseDirty;

    /** Camera view combined with modelMatrix */
    public final Matrix4 modelViewMatrix;
    public boolean modelViewDirty;

    /** The program currently in use, or null */
    public ShaderProgram program;

    // Methods:

    public SceneRenderer(){
        meshes = new FrameSet();
        textures = new FloatPool(4);
        shaders = new ShaderManager();

        camera = null;
        modelMatrix = new Matrix4();
        mvpDirty = true;
        modelInverseMatrix = new Matrix4();
        modelInverseDirty = true;
        modelViewMatrix = new Matrix4();
        modelViewDirty = true;
        modelViewInverseMatrix = new Matrix4();
        modelViewInverseDirty = true;
        modelViewProjectionMatrix = new Matrix4();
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
        if (camera.needsUpdate) { modelViewDirty = true; modelViewInverseDirty = true; }
        // Camera view combined with modelMatrix
        if (prog.slots[25] != null) {
            if (modelViewDirty) {
                if (camera.viewDirty) { camera.updateView(); }
                Matrix4.multiply(modelViewMatrix, camera.view.values, modelMatrix.values);
                modelViewDirty = false;
            }
            prog.setUniformMatrix4(25, modelViewMatrix);
        }

        if (prog.slots[28] != null) {
            if (modelInverseDirty) {
                Matrix4.invert(modelInverseMatrix, modelMatrix);
                modelInverseDirty = false;
            }
            prog.setUniformMatrix4(28, modelInverseMatrix);
        }

        if (prog.slots[29] != null) {
            if (modelViewInverseDirty) {
                // The inverse depends on modelViewMatrix, so that is refreshed first when stale.
                if (modelViewDirty) {
                    if (camera.viewDirty) { camera.updateView();}
                    Matrix4.multiply(modelViewMatrix, camera.view.values, modelMatrix.values);
                    modelViewDirty = false;
                }
                Matrix4.invert(modelViewInverseMatrix, modelViewMatrix);
                modelViewInverseDirty = false;
            }
            prog.setUniformMatrix4(29, modelViewInverseMatrix);
        }

        prog.setUniformMatrix4(23, modelMatrix);

        // Camera matrices
        if (camera.viewDirty) { camera.updateView(); }
        prog.setUniformMatrix4(24, camera.view);
        if (camera.projectionDirty) { camera.updateProjection(); }
        prog.setUniformMatrix4(26, camera.projection);
        prog.setUniformMatrix4(27, getModelViewProjection());
    }

    /**
     * return the cached Matrix. calculate and cache it on demand.
     */
    public final Matrix4 getModelViewProjection() {
        // The cache is rebuilt when either the camera or this renderer's modelMatrix changed.
        boolean needsUpdate = camera.needsUpdate;
        if (needsUpdate || mvpDirty) {
            if (camera.viewDirty) {
                camera.updateView();
            }
            if (camera.projectionDirty) {
                camera.updateProjection();
            }
            Matrix4.multiply(modelViewProjectionMatrix, camera.viewProjection.values, modelMatrix.values);

            camera.needsUpdate = false;
            mvpDirty = false;
        }
        return modelViewProjectionMatrix;
    }

    public final void resetModel() {
        float[] values = modelMatrix.values;
        // Skipping an identity matrix keeps the cached matrices from being marked dirty.
        if (values[0] == Matrix4.IDENTITY[0] && values[1] == Matrix4.IDENTITY[1] && values[2] == Matrix4.IDENTITY[2] && values[3] == Matrix4.IDENTITY[3]
                && values[4] == Matrix4.IDENTITY[4] && values[5] == Matrix4.IDENTITY[5] && values[6] == Matrix4.IDENTITY[6] && values[7] == Matrix4.IDENTITY[7]
                && values[8] == Matrix4.IDENTITY[8] && values[9] == Matrix4.IDENTITY[9] && values[10] == Matrix4.IDENTITY[10] && values[11] == Matrix4.IDENTITY[11]
                && values[12] == Matrix4.IDENTITY[12] && values[13] == Matrix4.IDENTITY[13] && values[14] == Matrix4.IDENTITY[14] && values[15] == Matrix4.IDENTITY[15]) {
            return;
        }
        System.arraycopy(Matrix4.IDENTITY, 0, values, 0, 16);
        mvpDirty = true;
        modelInverseDirty = true;
        modelViewDirty = true;
        modelViewInverseDirty = true;
    }
    /**
     * Scales the matrix's first three columns in place; every derived matrix becomes stale.
     */
    public final void scale(float x, float y, float z) {
        float[] values = modelMatrix.values;
        values[0] *= x;
        values[4] *= y;
        values[8] *= z;
        values[1] *= x;
        values[5] *= y;
        values[9] *= z;
        values[2] *= x;
        values[6] *= y;
        values[10] *= z;
        mvpDirty = true;
        modelInverseDirty = true;
        modelViewDirty = true;
        modelViewInverseDirty = true;
    }

}
