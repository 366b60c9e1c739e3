package com.galtalor.testing;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An installed theme package's resources as the device would serve them from its apk: the strings and drawables it
 * declares by name, and nothing else. Tests hand it to ShadowPackageManager.resources under the package's name.
 */
public final class ThemePackageResources {
	private ThemePackageResources() {
	}

	public static Resources of(Resources base, final String pkg, final Map<String, String> strings, final Map<String, Drawable> drawables) {
		final List<String> stringNames = new ArrayList<String>(strings.keySet());
		final List<String> drawableNames = new ArrayList<String>(drawables.keySet());
		// strings take the ids 1..n, drawables the ids after them
		return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public int getIdentifier(String name, String type, String defPackage) {
				if (!pkg.equals(defPackage)) return 0;
				if ("string".equals(type)) return stringNames.indexOf(name) + 1;
				return "drawable".equals(type) && drawableNames.contains(name) ? stringNames.size() + drawableNames.indexOf(name) + 1 : 0;
			}

			@Override
			public String getString(int id) {
				return strings.get(stringNames.get(id - 1));
			}

			@Override
			public Drawable getDrawable(int id) {
				return drawables.get(drawableNames.get(id - 1 - stringNames.size()));
			}
		};
	}
}
