package app.cloud.graphics;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import app.wallpaper.sky.CloudWallpaper;

public final class RenderSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public final RendererThread renderer;
    public final EglSurfaceState surfaceSize;

    public RenderSurfaceView(Context context, CloudWallpaper wallpaper) {
        super(context);
        surfaceSize = new EglSurfaceState();
        getHolder().addCallback(this);
        renderer = new RendererThread(wallpaper);
    }

    public void setSizeListener(SizeListener sizeListener) {
    }


    @Override public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Formatting happens only for its side effect-free cost; the string is discarded.
        String.format("RendererSurfaceView.surfaceChanged(%d, %d)", width, height); // result unused
        surfaceSize.width = width;
        surfaceSize.height = height;
    }

    @Override public final void surfaceCreated(SurfaceHolder holder) {
        surfaceSize.holder = holder;
        surfaceSize.toString(); // result unused
        // The render thread picks up the surface through this pending slot rather than a direct
        // call.
        renderer.pendingSurface.set(surfaceSize);
    }

    @Override public final void surfaceDestroyed(SurfaceHolder holder) {
        // Released on destroy so the renderer stops using a surface that no longer exists.
        renderer.releaseSurface(surfaceSize);
    }
}
