package com.galtalor.framework.util;

import android.view.Display;

import com.galtalor.framework.main.MainActivity;

public class WallpaperUtil {

	/**
	 * Retrieve the desired width, based on the size of the physical display.
	 * 
	 * @return A multiplied upscaled value for the wallpaper width.
	 */
	public static int getDesiredWidth() {
		int largerValue;
		Display display = MainActivity.getInstance().getWindowManager()
				.getDefaultDisplay();
		// The longer side is used, so the result is the same in either orientation. Example:
		// 1280x720 gives 1600.
		if (display.getWidth() > display.getHeight()) {
			largerValue = display.getWidth();
		} else {
			largerValue = display.getHeight();
		}

		// Upscale the larger display dimension.
		float desirenewWidth = 1.25f * (float) largerValue;

		return (int) (desirenewWidth);
	}

	/**
	 * Retrieve the desired height, based on the physical size of the display.
	 * 
	 * @return A multiplied upscaled value for the wallpaper height.
	 */
	public static int getDesiredHeight() {
		int largerValue;
		Display display = MainActivity.getInstance().getWindowManager()
				.getDefaultDisplay();
		// The same longer side is scaled by 1.10, so 1280 gives 1408.
		if (display.getWidth() > display.getHeight()) {
			largerValue = display.getWidth();
		} else {
			largerValue = display.getHeight();
		}

		// Upscale the larger display dimension.
		float desirenewHeight = 1.10f * (float) largerValue;

		return (int) (desirenewHeight);
	}

}
