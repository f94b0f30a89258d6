// Stand-in for a gap in the host: Robolectric's WallpaperManager shadow names this API 36 class,
// which android-all 35 lacks. An empty class of the name lets the shadow load.
package android.app.wallpaper;

public class WallpaperDescription {
}
