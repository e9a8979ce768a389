/*
 * Places and tints the sun from the shared light intensity: the sun stays at zero scale unless
 * intensity is positive and is fully opaque from intensity 1/7. For example, 0.1 gives alpha 0.7
 * and z -7.5, and the colour is the sky colour times alpha.
 */
package app.wallpaper.sky;

import app.cloud.graphics.Thing;
import app.cloud.graphics.Vector3;
import app.cloud.graphics.Vector4;

public final class SunEntity extends Thing {
    public Vector4 sunColor;
    @Override
    public final void update(float dt) {
        super.update(dt);
        final float intensity = CloudWallpaper.lightIntensity;
        final Vector3 scale = this.scale;
        float alpha = 0.0f;
        if (intensity > 0f) {
            scale.set(7.0f, 7.0f, 7.0f);
            alpha = intensity * 175f / 25f;
            alpha = alpha > 1.0f ? 1f : alpha;
            this.position.z = intensity * 175f - 25f;
        } else {
            scale.set(0.0f, 0.0f, 0.0f);
        }
        final Vector4 sky = CloudWallpaper.skyColor;
        this.sunColor.copyFrom(sky);
        this.sunColor.scale(alpha);
    }
}
