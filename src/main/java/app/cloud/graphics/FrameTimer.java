/*
 * Holds frame timing state, seeded so the first frame reads as roughly 60 fps instead of zero
 * elapsed time.
 */
package app.cloud.graphics;

public final class FrameTimer {
    public long previousFrameTime;
    public long lastFrameTime;
    public float smoothedDelta;
    public static float accumulatedTime;
    public final float smoothing = 0.1f;
    public final float[] frameDeltas = new float[5];
    public float accumulator;
    public float frameDelta;

    public FrameTimer() {
        long currentTime = System.currentTimeMillis();
        this.lastFrameTime = currentTime;
        this.accumulator = 0;
        // Backdating by 16 ms makes frameDelta start at 16 / 1000 = 0.016 s; accumulatedTime is
        // static, so each new instance resets it for all instances.
        this.previousFrameTime = currentTime - 16;
        this.frameDelta = (this.lastFrameTime - this.previousFrameTime) / 1000.0f;
        FrameTimer.accumulatedTime = 0.0f;
        for (int i = 0; i < frameDeltas.length; i++) {
            this.frameDeltas[i] = 1.0f / 60.0f;
        }
    }
}
