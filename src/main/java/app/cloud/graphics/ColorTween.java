package app.cloud.graphics;

import app.wallpaper.sky.ParticleBatch;

public final class ColorTween {

    public final Vector3 endVelocity;
    public final Vector3 startVelocity;

    public final Vector3 endScale;
    public final Vector3 startScale;
    public final ParticleBatch fx;
    public float duration;
    /** Set to false once the tween runs past its duration */
    public boolean alive;

    // Transform:

    public final Vector3 scale;
    /** XYZ are RGB and W is alpha */
    public final Vector4 color;

    // Placement
    /** position */
    public final Vector3 position;
    /** rotation */
    public float angle;
    public boolean animateScale;

    /** Total life so far */
    public float elapsed;

    public ColorTween(ParticleBatch fx) {
        this.fx = fx;
        startVelocity = new Vector3();

        endVelocity = new Vector3();

        startScale = new Vector3();
        endScale = new Vector3();
        alive = false;

        // Result of interpolation, etc. Initialized to default value
        scale = new Vector3(1, 1, 1);
        color = new Vector4(1, 1, 1, 1);

        position = new Vector3(0,0,0);
        angle = 0;

        animateScale = false;
        elapsed = 0;
    }

    /**
     * Advances the tween by delta; returns false once the elapsed time exceeds the duration.
     */
    public final boolean advance(float delta) {
        // Once dead, the tween reports false and the caller is expected to stop advancing it.
        elapsed += delta;
        if (elapsed > duration) { alive = false; return false; }

        // Interpolation
        float progress = elapsed / duration;
        float inverse = 1 - progress;

        // xyz are rgb and w is alpha, blended between the batch's start and end colours
        color.x = (fx.startColor.x * inverse) + (fx.endColor.x * progress);
        color.y = (fx.startColor.y * inverse) + (fx.endColor.y * progress);
        color.z = (fx.startColor.z * inverse) + (fx.endColor.z * progress);
        color.w = (fx.startColor.w * inverse) + (fx.endColor.w * progress);
        if (animateScale) {
            scale.x = (startScale.x * inverse) + (endScale.x * progress);
            scale.y = (startScale.y * inverse) + (endScale.y * progress);
            scale.z = (startScale.z * inverse) + (endScale.z * progress);
        }

        // Multiplying by zero leaves the angle unchanged.
        angle += delta * 0f;
        // The interpolated vector is used as a velocity, scaled by delta, so position accumulates
        // instead of jumping to the blend.
        float accumulatedOffsetX = ((startVelocity.x * inverse) + (endVelocity.x * progress));
        float accumulatedOffsetY = ((startVelocity.y * inverse) + (endVelocity.y * progress));
        float accumulatedOffsetZ = ((startVelocity.z * inverse) + (endVelocity.z * progress));
        position.x += accumulatedOffsetX * delta;
        position.y += accumulatedOffsetY * delta;
        position.z += accumulatedOffsetZ * delta;

        return true;
    }
}
