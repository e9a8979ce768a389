/*
 * Plays the system's part in attaching the live wallpaper under Robolectric. The constructor
 * creates the service, binds it with the wallpaper service action and attaches through the binder.
 * It idles the main looper so that Connection receives the engine, then reads the app's engine
 * from the wrapper and commits the default display as on. show and touch go through the
 * IWallpaperEngine binder and then idle, so the work they post on the main thread has run before
 * they return.
 */
package valrarix.clouds;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.wallpaper.sky.WallpaperEngine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Does the system's part for the live wallpaper under Robolectric, and no more: creates
 * WallpaperService, attaches an engine through its binder, turns the display on and shows it.
 */
public final class WallpaperHost {
    public final ServiceController<WallpaperService> controller;
    public final WallpaperService service;
    /**
     * Set by Connection.attachEngine while the attach work runs on the main looper.
     */
    public IWallpaperEngine engine;
    public final WallpaperEngine wallpaperEngine;

    public WallpaperHost(boolean preview, int width, int height) throws Exception {
        controller = Robolectric.buildService(WallpaperService.class).create();
        service = controller.get();
        IWallpaperService binder = IWallpaperService.Stub.asInterface(
                service.onBind(new Intent(android.service.wallpaper.WallpaperService.SERVICE_INTERFACE)));
        // Attaches as a TYPE_WALLPAPER window of the given size, with empty padding on the default
        // display as the system wallpaper, in preview or not.
        binder.attach(new Connection(), new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview,
                width, height, new Rect(), Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
        // Runs the queued attach work, so engine has been set before mEngine is read from it.
        idle();
        // The binder-side wrapper keeps the app's WallpaperEngine in its mEngine field.
        wallpaperEngine = ReflectionHelpers.getField(engine, "mEngine");
        DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
        // Committed as on and passed to the shadow's changeDisplay, so display listeners see a
        // screen that is on.
        info.committedState = Display.STATE_ON;
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(DisplayInfo.class, info));
        idle();
    }

    public void show(boolean visible) throws Exception {
        engine.setVisibility(visible);
        idle();
    }

    public void touch(int action, float x, float y) throws Exception {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with meta state 0, whose down time and event time are both now.
        engine.dispatchPointer(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    /** Runs the main looper's pending work. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the renderer thread draw for the given time. */
    public static void draw(long millis) throws InterruptedException {
        // Sleeps so that the renderer thread can draw, then runs what it posted to the main
        // looper.
        Thread.sleep(millis);
        idle();
    }

    public void destroy() {
        // Runs the service's destroy through its controller.
        controller.destroy();
    }

    /**
     * Only attachEngine keeps anything; the other callbacks do nothing, and setWallpaper returns
     * null.
     */
    final class Connection extends IWallpaperConnection.Stub {
        @Override public void attachEngine(IWallpaperEngine engine, int displayId) { WallpaperHost.this.engine = engine; }
        @Override public void engineShown(IWallpaperEngine engine) { }
        @Override public ParcelFileDescriptor setWallpaper(String name) { return null; }
        @Override public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) { }
        @Override public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) { }
    }
}
