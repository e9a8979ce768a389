package app.cloud.graphics;

/** Told the size of a render surface. */
public interface SizeListener
{
    void onSizeChanged (int width, int height);
}
