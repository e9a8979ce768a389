/*
 * Animates light sprites whose colour tracks the shared sky colour. Variant 0 is recycled to y+165
 * with a fresh random size when it drops below 10, fades in over its first 2 age units and fades
 * out between y 25 and 10, and is drawn with premultiplied blending. Other variants set alpha from
 * sky brightness, wrap in x past 135 and draw with ordinary alpha blending. dim halves the colour
 * in variant 0 but only the alpha in the others.
 */
package app.wallpaper.sky;

import android.opengl.GLES20;

import app.cloud.graphics.RandomUtil;
import app.cloud.graphics.SceneRenderer;
import app.cloud.graphics.Thing;
import app.cloud.graphics.Vector3;
import app.cloud.graphics.Vector4;

public final class LightEntity extends Thing {
    
    public Vector4 color;
    
    public final int variant;
    
    public boolean dim;
    
    public LightEntity(final int variant) {
        this.variant = variant;
    }
    
    @Override
    public final void draw(SceneRenderer renderer) {
        switch (this.variant) {
            case 0: {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                super.draw(renderer);
                return;
            }
            default: {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                super.draw(renderer);
                return;
            }
        }
    }
    
    @Override
    public final void update(float dt) {
        float alpha;
        switch (this.variant) {
            case 0: {
                super.update(dt);
                final Vector3 pos = this.position;
                final float y = pos.y;
                if (y < 10f) {
                    // Recycling zeroes colour and age so the fade-in below starts from 0; x 50
                    // wraps to -40.
                    pos.y = y + 165f;
                    this.color.scale(0f);
                    this.color.w = 0f;
                    this.age = 0f;
                    this.scale.set(3.5f + RandomUtil.randomRange(0f, 2f), 3.0f, 3.5f + RandomUtil.randomRange(0f, 2f));
                    final float x = pos.x;
                    if (x > 45f) {
                        pos.x = x - 90f;
                    }
                }
                final Vector4 sky = CloudWallpaper.skyColor;
                if (this.dim) {
                    this.color.x = sky.x * 0.5f;
                    this.color.y = sky.y * 0.5f;
                    this.color.z = sky.z * 0.5f;
                } else {
                    this.color.x = sky.x;
                    this.color.y = sky.y;
                    this.color.z = sky.z;
                }
                if (this.age < 2f) {
                    // Fade-in: at age 1 the factor is 0.5, and it is full at age 2.
                    final float a = this.age * 0.5f;
                    this.color.scale(a);
                    this.color.w = a;
                }
                if (pos.y <= 25f) {
                    // Fade-out: y 25 gives 1, y 17.5 gives 0.5 and y 10 gives 0; when both fades
                    // apply, the colour is scaled twice and alpha ends as this factor.
                    final float x2 = 1f - (25f - pos.y) / 15f;
                    this.color.scale(x2);
                    this.color.w = x2;
                }
                return;
            }
            default: {
                super.update(dt);
                final Vector4 sky2 = CloudWallpaper.skyColor;
                final float red = sky2.x;
                final float green = sky2.y;
                final float blue = sky2.z;
                // Alpha follows the average brightness of the sky colour
                if (this.dim) 
                    alpha = (red * 0.5f + green * 0.5f + blue * 0.5f) / 3;
                else
                    alpha = (red + green + blue) / 3;
                // For sky (0.6, 0.9, 0.3) alpha is 0.6, or 0.3 when dim; dim leaves the colour
                // unhalved in this variant.
                this.color.set(red, green, blue, alpha);
                final Vector3 pos2 = this.position;
                final float x4 = pos2.x;
                // x 140 wraps to -130.
                if (x4 > 135f) {
                    pos2.x = x4 - 270f;
                }
                return;
            }
        }
    }
}
