package android.app.wallpaper;

/**
 * Test-only: Robolectric 4.18.1's ShadowWallpaperManager names this class of Android 16 (SDK 36) in a method
 * signature; SDK 35's android-all lacks it, so WallpaperManager could not load under the tests without it.
 */
public final class WallpaperDescription
{
}
