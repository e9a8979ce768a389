/*
 * Runs the cloud renderer as a fullscreen, non-interactive screen saver. onCreate initialises
 * Engine with this service, and the attach step then builds a RenderSurfaceView from
 * Engine.appContext around a CloudWallpaper callback and shows it inside a TransparentLayout.
 * Dreaming start and stop start, unpause and pause the view's renderer thread, and detach stops
 * and joins it before dropping the view.
 */
package valrarix.clouds;

import android.view.ViewGroup;

import app.wallpaper.sky.CloudWallpaper;

import app.cloud.graphics.Engine;
import app.cloud.graphics.RendererThread;
import app.cloud.graphics.RenderSurfaceView;
import app.cloud.graphics.TransparentLayout;

public class DreamService extends android.service.dreams.DreamService {
    public RenderSurfaceView glView;

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        setInteractive(false);
        setFullscreen(true);
        setScreenBright(true);
        
        
        CloudWallpaper rendererCallback = new CloudWallpaper();
        glView = new RenderSurfaceView(Engine.appContext, rendererCallback);
        glView.setZOrderOnTop(true);
        
        ViewGroup layout = new TransparentLayout(Engine.appContext);
        layout.addView(glView);
        
        setContentView(layout);
    }
    
    @Override
    public final void onCreate() {
        super.onCreate();
        // Must run before onAttachedToWindow, which reads Engine.appContext to build the view.
        Engine.init(this);
    }
    
    @Override
    public final void onDetachedFromWindow() {
        RendererThread renderer = glView.renderer;
        // The flag is set before unpause and join; an interrupt during join is ignored and teardown
        // continues.
        renderer.stopRequested = true;
        renderer.unpause();
        try {
            renderer.join();
        } catch (InterruptedException e) {
            // Do nothing
        }
        glView = null;
        super.onDetachedFromWindow();
    }
    
    @Override
    public final void onDreamingStarted() {
        super.onDreamingStarted();
        // Starts the renderer thread and then unpauses it; both rely on glView having been set in
        // onAttachedToWindow.
        glView.renderer.start();
        glView.renderer.unpause();
    }
    
    @Override
    public final void onDreamingStopped() {
        super.onDreamingStopped();
        glView.renderer.pause();
    }
}
