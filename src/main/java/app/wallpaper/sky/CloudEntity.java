/*
 * Moves one cloud through three states: state 1 settles toward targetHeight and then drifts with
 * the wind, bobbing and wrapping in x; state 0 floats up and is destroyed above z 65; state 2 is a
 * particle burst entered via onInit, which the touch hit test in WallpaperEngine calls. Every
 * update copies the shared sky colour into the cloud colour.
 */
package app.wallpaper.sky;

import android.opengl.GLES20;

import app.cloud.graphics.FrameTimer;
import app.cloud.graphics.SceneRenderer;
import app.cloud.graphics.Thing;
import app.cloud.graphics.Vector3;
import app.cloud.graphics.Vector4;

public final class CloudEntity extends Thing {
    public int state;
    public boolean drifting;
    public float speed;
    public float phase;
    public float targetHeight;
    public Vector4 color;
    
    @Override
    public final void onInit() {
        // A second tap on a bursting cloud is ignored. Otherwise the mesh gives way to a particle
        // batch and lifetime is set 1.25 past the current age. Velocity can be nulled because
        // update reads it only in states 0 and 1.
        if (this.state == 2) return;
        
        this.meshName = null;
        this.emitter = new ParticleBatch(this.effectName);
        this.offset = new Vector3(0.0f, 0.0f, 5.0f);
        this.state = 2;
        this.velocity = null;
        this.lifetime = this.age + 1.25f;
    }
    
    @Override
    public final void draw(SceneRenderer renderer) {
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        super.draw(renderer);
    }
    
    @Override
    public final void update(float dt) {
        super.update(dt);
        final Vector4 sky = CloudWallpaper.skyColor;
        Vector4 color = this.color;
        color.x = sky.x;
        color.y = sky.y;
        color.z = sky.z;
        final Vector3 pos = this.position;
        if (this.state == 1) {
            if (this.drifting) {
                final float cloudSpeed = this.speed;
                final Vector3 velocity = this.velocity;
                velocity.x = CloudWallpaper.windSpeed * cloudSpeed;
                final float time = FrameTimer.accumulatedTime;
                final float t = this.phase + time;
                // Vertical bob of amplitude 2 with a period of 1/0.15 ≈ 6.7 time units; phase
                // staggers the clouds.
                velocity.z = (float) (0.0f + Math.sin((double) (t * 6.2831855f) * 0.15f) * 2.0f);
                // The wrap limit grows with y: at y 50 the limit is 75, so x 76 jumps to -74.
                final float resetY = pos.y * 0.6f + 45f;
                if (pos.x > resetY) {
                    pos.x -= resetY * 2f;
                }
            } else {
                if (pos.z >= this.targetHeight - 1.0f) {
                    this.drifting = true;
                } else {
                    final Vector3 velocity = this.velocity;
                    velocity.x = CloudWallpaper.windSpeed * this.speed;
                    // Approaches targetHeight at half the remaining distance per time unit, and switches
                    // to drifting once within 1 of it.
                    velocity.z = (this.targetHeight - pos.z) * 0.5f;
                }
            }
        } else if (this.state == 0) {
            final Vector3 velocity = this.velocity;
            velocity.z = dt * 1.0f + velocity.z;
            if (pos.z > 65f) this.destroy();
        }
    }
}
