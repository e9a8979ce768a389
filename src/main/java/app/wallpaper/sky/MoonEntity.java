/*
 * Shows the moon only while the shared light intensity is below -0.1 and time of day is on,
 * placing it higher as intensity falls. Its texture effect follows the moon phase of the TimeTable
 * given at construction. EntityRenderer kind 2 sends moonColor to the shader.
 */
package app.wallpaper.sky;

import android.opengl.GLES20;

import astro.TimeTable;
import app.cloud.graphics.SceneRenderer;
import app.cloud.graphics.Thing;
import app.cloud.graphics.Vector3;
import app.cloud.graphics.Vector4;

public final class MoonEntity extends Thing {
    
    public final Vector4 moonColor;
    
    public final TimeTable skyState;
    
    /**
     * Starts at -1 so the first update assigns effectName, unless the phase itself is -1.
     */
    public int lastPhase = -1;
    
    public MoonEntity(final TimeTable skyState) {
        this.moonColor = new Vector4(1.0f, 1.0f, 1.0f, 1.0f);
        this.skyState = skyState;
        this.callback = new EntityRenderer(this, 2);
        this.meshName = "plane_16x16";
        this.textureName = "tint";
        this.rotation.set(0f, 1f, 0f, 0f);
    }
    
    @Override
    public final void draw(SceneRenderer renderer) {
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        super.draw(renderer);
    }
    
    @Override
    public final void update(float dt) {
        super.update(dt);
        final Vector3 pos = this.position;
        final float intensity = CloudWallpaper.lightIntensity + 0.1f;
        final Vector3 scale = this.scale;
        if (intensity < 0f && CloudWallpaper.useTimeOfDay) {
            scale.set(6.0f, 6.0f, 6.0f);
            // Intensity is negative here, so y exceeds 25 and alpha clamps to 1; lightIntensity
            // -0.3 gives intensity -0.2, y 60 and z 35.
            final float y = 25f - intensity * 175f;
            float alpha = y / 25f;
            alpha = alpha > 1.0f ? 1f : alpha;
            this.moonColor.w = alpha;
            pos.z = y - 25f;
        } else {
            scale.set(0.0f, 0.0f, 0.0f);
        }
        final TimeTable skyState = this.skyState;
        if (skyState.getMoonPhase() != this.lastPhase) {
            this.lastPhase = skyState.getMoonPhase();
            this.effectName = "moon_" + this.lastPhase;
        }
        // A non-positive latitude turns the moon 180 degrees.
        this.rotation.w = (float)(skyState.latitude > 0.0f ? 0 : 180);
    }
}
