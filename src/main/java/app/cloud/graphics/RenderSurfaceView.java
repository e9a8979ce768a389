/*
 * Bridges SurfaceView lifecycle callbacks to a RendererThread built for the wallpaper, sharing one
 * EglSurfaceState with it. surfaceCreated() stores the holder and publishes the state through
 * pendingSurface. surfaceChanged() writes the new width and height into that same object, and
 * surfaceDestroyed() asks the renderer to release it.
 */
package app.cloud.graphics;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import app.wallpaper.sky.CloudWallpaper;

public final class RenderSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public final RendererThread renderer;
    public final EglSurfaceState surfaceState;

    public RenderSurfaceView(Context context, CloudWallpaper wallpaper) {
        super(context);
        surfaceState = new EglSurfaceState();
        getHolder().addCallback(this);
        renderer = new RendererThread(wallpaper);
    }

    public void setSizeListener(SizeListener sizeListener) {
    }


    @Override public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceState.width = width;
        surfaceState.height = height;
    }

    @Override public final void surfaceCreated(SurfaceHolder holder) {
        surfaceState.holder = holder;
        renderer.pendingSurface.set(surfaceState);
    }

    @Override public final void surfaceDestroyed(SurfaceHolder holder) {
        renderer.releaseSurface(surfaceState);
    }
}
