// Stands in for the API 36 class of this name, which Robolectric 4.18.1's ShadowWallpaperManager
// names in its method signatures but the SDK 35 android-all lacks: without it WallpaperManager
// cannot even be loaded under test.
package android.app.wallpaper;

public final class WallpaperDescription {
}
