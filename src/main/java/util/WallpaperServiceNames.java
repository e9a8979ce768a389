package util;

/** Names of this package's components. */
public final class WallpaperServiceNames {
    /** The wallpaper service's class name: the package name followed by the suffix. */
    public static String serviceName(String pkg, String suffix) {
        return pkg + suffix;
    }
}
