// A gap of the Android host, not of the project: Robolectric 4.18.1's WallpaperManager shadow names
// this class, which android-all 15 lacks, so WallpaperManager.getInstance fails until a class of
// this name is on the class path. It is left empty.
package android.app.wallpaper;

public final class WallpaperDescription {
}
