/*
 * Checks QuickLaunchActivity with two launchable apps registered in the shadow package manager.
 * The app list is filled asynchronously, so the test polls until the adapter is set. Every app
 * starts checked, Select None asks for confirmation before clearing the checks, and Back writes
 * the checked apps to the default preferences and returns the caller's id.
 */
package com.galtalor.obsidian.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.galtalor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The quick-launch list: launchable apps, all checked at first; None unchecks them and Back saves. */
@RunWith(RobolectricTestRunner.class)
public class QuickLaunchActivityTest {
	@Test
	public void listsAppsSelectsNoneAndSavesOnBack() throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		for (String app : new String[] { "org.mail", "org.camera" }) {
			ComponentName c = new ComponentName(app, app + ".Main");
			pm.addActivityIfNotPresent(c);
			IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
			// The LAUNCHER category marks each activity as launchable, which is how it enters the
			// list.
			f.addCategory(Intent.CATEGORY_LAUNCHER);
			pm.addIntentFilterForActivity(c, f);
		}
		// The id extra is echoed back in the result intent.
		QuickLaunchActivity a = Robolectric.buildActivity(QuickLaunchActivity.class, new Intent().putExtra("id", "ql")).setup().get();
		ListView list = (ListView) a.findViewById(R.id.appList);
		// Up to 100 tries 50 ms apart, about five seconds, idling the main looper each time so the
		// posted adapter gets set.
		for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, list.getCount());
		assertTrue(list.isItemChecked(0) && list.isItemChecked(1));

		a.findViewById(R.id.selectNone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Select None clears the checks only after the positive button of its confirmation dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getCheckedItemCount());
		// Row 1 holds org.mail, as the saved value shows, so the list puts org.camera first.
		list.setItemChecked(1, true);

		a.onBackPressed();
		// One entry per checked app: package, activity class twice and 0, separated by | and ended
		// by ;.
		assertEquals("org.mail|org.mail.Main|org.mail.Main|0;", PreferenceManager.getDefaultSharedPreferences(a).getString(a.getString(R.string.quicklaunch_applist_key), null));
		assertEquals("ql", shadowOf(a).getResultIntent().getStringExtra("id"));
	}
}
