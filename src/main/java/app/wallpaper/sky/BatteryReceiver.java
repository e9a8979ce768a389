/*
 * Spawns a UFO into the wallpaper scene when a battery broadcast reports a level of 25 or less and
 * both UFO options are on, reading the wallpaper's current state on each broadcast.
 */
package app.wallpaper.sky;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import valrarix.clouds.WallpaperService;

public final class BatteryReceiver extends BroadcastReceiver {    
    public final WallpaperService wallpaper;
    
    public BatteryReceiver(final WallpaperService wallpaper) {
        this.wallpaper = wallpaper;
    }
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            // A missing level extra reads as 0, which counts as low; any exception thrown below is
            // caught and discarded.
            int level = intent.getIntExtra("level", 0);
            CloudWallpaper cloudWallpaper = wallpaper.cloudWallpaper;
            if (cloudWallpaper.useUfo) {
                if (cloudWallpaper.ufoBattery) {
                    if (level <= 25) UfoSpawner.spawnUfo(cloudWallpaper.scene);
                    return;
                }
                return;
            }
        } catch (Exception e) {
        }
    }
}
