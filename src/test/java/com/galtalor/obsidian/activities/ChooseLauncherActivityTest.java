/*
 * Checks ChooseLauncherActivity against one extra home app registered in the shadow package
 * manager: the list shows it alone, Back is answered with a warning toast while nothing is chosen,
 * and a tap writes the choice to the default preferences and moves on.
 */
package com.galtalor.obsidian.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The launcher choice: other home apps are listed, Back is refused until one is chosen, a tap saves it. */
@RunWith(RobolectricTestRunner.class)
public class ChooseLauncherActivityTest {
	@Test
	public void listsOtherLaunchersAndSavesTheChoice() {
		ComponentName other = new ComponentName("org.other.home", "org.other.home.Home");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(other);
		// Without HOME and DEFAULT on the filter the app would not be listed as a launcher and the
		// list would be empty.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(other, filter);

		// With launchClaystone set, the tap below also starts ClayActivity.
		Intent start = new Intent().putExtra("launchClaystone", true);
		ChooseLauncherActivity a = Robolectric.buildActivity(ChooseLauncherActivity.class, start).setup().get();
		ListView list = (ListView) a.findViewById(R.id.list);
		assertEquals(1, list.getCount());

		a.onBackPressed();
		assertEquals(a.getString(R.string.choose_launcher_warning), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		shadowOf(list).performItemClick(0);
		// The preference keys come from string resources, so changing those resource values
		// changes where the choice is stored.
		assertEquals("org.other.home", PreferenceManager.getDefaultSharedPreferences(a).getString(a.getString(R.string.launcherPackageName), null));
		assertEquals("org.other.home.Home", PreferenceManager.getDefaultSharedPreferences(a).getString(a.getString(R.string.launcherClassName), null));
		assertEquals(ClayActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// After the choice is made the activity finishes itself.
		assertTrue(a.isFinishing());
	}
}
