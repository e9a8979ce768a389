/*
 * Holds a fixed pool of 32 ColorTween particles and draws the live ones as copies of one sprite
 * mesh at a given position. The constructor takes the texture and sets the start colour from the
 * current sky colour, fading toward transparent black. draw sets up the program, texture and model
 * translation once and binds the mesh through renderFrame. It then issues one indexed draw per
 * live tween, each with its own position, colour, scale and angle.
 */
package app.wallpaper.sky;

import android.opengl.GLES20;

import app.cloud.graphics.ColorTween;
import app.cloud.graphics.Mesh;
import app.cloud.graphics.SceneRenderer;
import app.cloud.graphics.ShaderProgram;
import app.cloud.graphics.Vector4;

public final class ParticleBatch {
    
    public final int bufferId = -1;
    
    public String spriteName = "plane_16x16";
    
    public int activeCount;
    
    public final Vector4 startColor = new Vector4(1.0f, 1.0f, 1.0f, 1.0f);
    
    public final Vector4 endColor = new Vector4(1.0f, 1.0f, 1.0f, 1.0f);
    
    public String textureName = "white_dot";
    
    public int burstCount = 0;
    
    public float spawnTimer = 0f;
    
    public float spawnJitter = 0f;
    
    public float spreadX = 0f;
    
    public float spreadZ = 0f;
    
    public final ColorTween[] particles = new ColorTween[32];
    
    public boolean emitting = true;
    
    public ParticleBatch(String texture) {
        for (int i=0; i < particles.length; i++) {
            particles[i] = new ColorTween(this);
        }
        // These constructor values replace the field initialisers, so every batch built here uses
        // the confetti sprite and bursts of 6.
        textureName = texture;
        spriteName = "confetti";
        burstCount = 6;
        startColor.copyFrom(CloudWallpaper.skyColor);
        endColor.set(0f, 0f, 0f, 0f);
        spreadX = 1.5f;
        spreadZ = 1.5f;
    }
    
    public final void draw(final SceneRenderer renderer, final float x, final float y, final float z) {
        final Mesh mesh = renderer.meshes.getMesh(spriteName);
        final ShaderProgram basic = renderer.shaders.getProgram("p_basic");
        renderer.useProgram(basic);
        basic.setTextureUnit(15, 0);
        renderer.textures.bindTexture(this.textureName);
        renderer.resetModel();
        float[] modelMatrix = renderer.modelMatrix.values;
        // Elements 12 to 14 of the model matrix hold its translation, so this moves the reset
        // model to (x, y, z).
        modelMatrix[12] += x;
        modelMatrix[13] += y;
        modelMatrix[14] += z;
        // The model matrix was edited in place, so each derived matrix is marked dirty before
        // applyUniforms runs.
        renderer.mvpDirty = true;
        renderer.modelViewDirty = true;
        renderer.modelInverseDirty = true;
        renderer.modelViewInverseDirty = true;
        renderer.applyUniforms();
        mesh.renderFrame(basic, 0, -1, 0.0f);
        for (int i = 0; i < this.particles.length; i++) {
            ColorTween tween = this.particles[i];
            // Only live tweens are drawn. Each one reuses the buffers bound
            // by renderFrame and draws GL_TRIANGLES with unsigned short indices.
            if (tween.alive) {
                basic.setUniform3f(32, tween.position);
                basic.setColor(tween.color);
                basic.setUniform3f(34, tween.scale);
                basic.setUniform1f(35, tween.angle);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
            }
        }
        // Unbinding both buffers stops later draws from picking up this mesh's vertex and index
        // data.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }
}
