// Stand-in shadow for android.app.WallpaperManager in Robolectric tests; written for this project. At SDK 35
// Robolectric's own ShadowWallpaperManager fails to load (it needs android.app.wallpaper.WallpaperDescription);
// listing this empty shadow displaces it, so WallpaperManager runs its own code.
package gpu;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class ShadowPlainWallpaperManager {
}
