/*
 * Stores a tag's translation, rotation and scale for every frame in three flat float arrays, three
 * components per frame. All the setters go through set, so frame f always occupies indices 3f to
 * 3f+2 of the chosen array, and values not set stay 0.
 */
package anim;

/** Translation, rotation and scale of a tag for each of its frames. */
public final class FrameSet {
    public final float[] translations;
    public final float[] rotations;
    public final float[] scales;

    public FrameSet(int frames) {
        translations = new float[frames * 3];
        rotations = new float[frames * 3];
        scales = new float[frames * 3];
    }

    public final void setTranslation(int frame, float x, float y, float z) {
        set(translations, frame, x, y, z);
    }

    public final void setRotation(int frame, float x, float y, float z) {
        set(rotations, frame, x, y, z);
    }

    public final void setScale(int frame, float x, float y, float z) {
        set(scales, frame, x, y, z);
    }

    /**
     * Frame 2 writes indices 6, 7 and 8. A frame outside 0..frames-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void set(float[] values, int frame, float x, float y, float z) {
        values[frame * 3] = x;
        values[frame * 3 + 1] = y;
        values[frame * 3 + 2] = z;
    }
}
