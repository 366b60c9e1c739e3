/*
 * Checks two panels of the preference stack on a started ClayActivity, both found under the first
 * Claystone in the object graph. One is a toggle panel that flips a stored boolean. The other is a
 * button panel that opens the wallpaper chooser.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.xmlobjects.Claystone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The preference stack: a toggle panel flips its preference, the wallpaper panel opens the chooser. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceIntentTest {
	@Test
	public void togglesItsPreferenceAndOpensTheWallpaperChooser() {
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Claystone root = (Claystone) clay.objectGraph().findFirst(Claystone.class);

		PreferenceIntent ground = (PreferenceIntent) clay.objectGraph().findClayObject(root, "prefShowGround");
		// The fallback is false, so reading true proves that the stored value is true before the
		// toggle.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(clay).getBoolean("showGround", false));
		ground.toggle();
		// Here the fallback is true, so reading false proves that toggle() wrote false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(clay).getBoolean("showGround", true));

		((PreferenceButtonIntent) clay.objectGraph().findClayObject(root, "prefChooseWallpaper")).launchDefault();
		Intent chooser = shadowOf(clay).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the wallpaper intent in EXTRA_INTENT, and its action is what is
		// checked.
		assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}
}
