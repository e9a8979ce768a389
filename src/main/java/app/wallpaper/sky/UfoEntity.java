/*
 * Flies a UFO spawned by UfoSpawner: it descends to cruiseHeight, then cruises at its own speed,
 * wrapping in x and spending one bounce per wrap. With no bounces left it turns inactive, floats
 * up and is destroyed above z 65. Its glow colour follows the sky colour and reaches the shader
 * through EntityRenderer kind 4.
 */
package app.wallpaper.sky;

import android.opengl.GLES20;

import app.cloud.graphics.SceneRenderer;
import app.cloud.graphics.Thing;
import app.cloud.graphics.Vector3;
import app.cloud.graphics.Vector4;

public final class UfoEntity extends Thing {
    public boolean cruising;
    public float speed;
    public boolean active;
    public Vector4 glowColor;
    
    public float cruiseHeight;
    
    public int bounces;
    
    @Override
    public final void draw(SceneRenderer renderer) {
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
        // The body spins a full turn every 3 age units; rotation.w is reset so the ring is drawn
        // unrotated, and GL_ONE, GL_ZERO draws both opaque.
        final float angle = this.age * 120.0f % 360.0f;
        final Vector4 rotation = this.rotation;
        rotation.w = angle;
        super.drawMesh(renderer, "ufo", this.effectName, this.textureName, null, this.callback);
        rotation.w = 0.0f;
        super.drawMesh(renderer, "ufo_ring", this.effectName, this.textureName, null, this.callback);
    }
    
    @Override
    public final void update(float dt) {
        super.update(dt);
        Vector4 glow = this.glowColor;
        Vector4 sky = CloudWallpaper.skyColor;
        glow.x = sky.x;
        glow.y = sky.y;
        glow.z = sky.z;
        Vector3 pos = this.position;
        Vector3 vel = this.velocity;
        final float resetY = pos.y * 0.6f + 45f;
        if (pos.x > resetY) {
            pos.x -= resetY * 2f;
            --bounces;
        }
        // Nothing here sets active true again, so a UFO that has run out of bounces only rises
        // away.
        if (bounces <= 0) active = false;
        if (active) {
            if (cruising) {
                // Once cruising is set, the ufo moves at a fixed horizontal speed that ignores
                // wind, and vel.z keeps its last value.
                vel.x = speed;
            } else {
                // Descends toward cruiseHeight at half the remaining distance per time unit until
                // within 1 of it.
                if (pos.z <= cruiseHeight + 1f) {
                    cruising = true;
                } else {
                    vel.x = CloudWallpaper.windSpeed * speed;
                    vel.z = (cruiseHeight - pos.z) * 0.5f;
                }
            }
        } else {
            vel.z += 1f * dt;
            if (pos.z > 65f) destroy();
        }
    }
}
