package com.galtalor.testing;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.InputStream;

/**
 * Plays the device's wallpaper service, which Robolectric 4.18.1 lacks at SDK 35 (its own WallpaperManager shadow
 * refers to android.app.wallpaper.WallpaperDescription, an SDK 36 class, so any use of WallpaperManager fails with
 * NoClassDefFoundError). Give it in @Config(shadows = ...): it keeps the last hints and offsets and shows nothing.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManagerStandIn {
	private static WallpaperManager sInstance;
	public static int desiredWidth, desiredHeight;
	public static float xOffset, yOffset;
	/** Bytes of the last wallpaper image set. */
	public static int streamBytes;

	@Implementation
	protected static WallpaperManager getInstance(Context context) {
		if (sInstance == null) sInstance = Shadow.newInstanceOf(WallpaperManager.class);
		return sInstance;
	}

	@Implementation
	protected void suggestDesiredDimensions(int minimumWidth, int minimumHeight) {
		desiredWidth = minimumWidth;
		desiredHeight = minimumHeight;
	}

	@Implementation
	protected void setWallpaperOffsetSteps(float xStep, float yStep) {
	}

	@Implementation
	protected void setWallpaperOffsets(IBinder windowToken, float x, float y) {
		xOffset = x;
		yOffset = y;
	}

	@Implementation
	protected void setStream(InputStream data) throws java.io.IOException {
		streamBytes = data.readAllBytes().length;
	}
}
