package valrarix.clouds;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;

import app.cloud.graphics.RendererThread;
import app.wallpaper.sky.BatteryReceiver;
import app.wallpaper.sky.CloudWallpaper;
import app.wallpaper.sky.WallpaperEngine;

/**
 * The live wallpaper: one scene and one renderer thread shared by all of its engines (the home
 * screen's and the picker's preview).
 */
public class WallpaperService extends android.service.wallpaper.WallpaperService
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    public CloudWallpaper cloudWallpaper;
    public RendererThread rendererThread;
    public WallpaperEngine activeEngine;
    public BatteryReceiver batteryReceiver;
    /** Drags scroll the sky while the launcher doesn't report its own offsets. */
    public boolean touchScrolling = true;
    public boolean allowTouchScroll = true;

    @Override
    public void onCreate() {
        super.onCreate();
        app.cloud.graphics.Engine.init(this);
        cloudWallpaper = new CloudWallpaper();
        // Read before the receiver is registered: the sticky battery broadcast arrives at once.
        cloudWallpaper.loadPrefs();
        rendererThread = new RendererThread(cloudWallpaper);
        rendererThread.start();
        batteryReceiver = new BatteryReceiver(this);
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        SharedPreferences prefs = getSharedPreferences("WallpaperPrefs", MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
        allowTouchScroll = prefs.getBoolean("pref_touchscroll", true);
    }

    @Override
    public android.service.wallpaper.WallpaperService.Engine onCreateEngine() {
        return new WallpaperEngine(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        cloudWallpaper.needsReload = true;
        allowTouchScroll = prefs.getBoolean("pref_touchscroll", true);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(batteryReceiver);
        getSharedPreferences("WallpaperPrefs", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        // super.onDestroy queues each engine's detach on the main looper; the renderer stops after
        // them, so the engines release their surfaces while its EGL display still lives.
        super.onDestroy();
        new Handler(getMainLooper()).post(() -> {
            rendererThread.stopRequested = true;
            rendererThread.unpause();
            try {
                rendererThread.join();
            } catch (InterruptedException e) {
                // go on tearing down
            }
        });
    }
}
