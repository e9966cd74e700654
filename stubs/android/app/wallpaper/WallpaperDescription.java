/*
 * Stand-in, not Android's class: the type android.app.wallpaper.WallpaperDescription (Android 16,
 * SDK 36) that Robolectric 4.18.1's ShadowWallpaperManager names in its method signatures. The
 * SDK 35 android-all jar that this project runs on lacks it, so WallpaperManager could not load
 * under Robolectric. Only the type is needed; nothing here calls into it.
 */
package android.app.wallpaper;

/**
 * Empty here, unlike Android's class, which implements Parcelable and offers a Builder and getters
 * such as getId and getComponent.
 */
public final class WallpaperDescription {}
