/*
 * Drives PreLauncherActivity as the device's home screen in Robolectric. Before each test a second
 * home activity is registered, so the activity either shows a picker when nothing is saved or,
 * with a launcher already stored in the default shared preferences, goes straight to ClayActivity.
 * The second test then replays home intents through the same controller to check how one press and
 * two quick presses are told apart. getNextStartedActivity pops each started intent, so the
 * assertions must read them in the order they were started.
 */
package com.galtalor.obsidian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.galtalor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PreLauncherActivityTest {
	/**
	 * Package and class of the other home app; the tests expect exactly these two strings to be
	 * written to and read back from the preferences.
	 */
	private static final ComponentName OTHER = new ComponentName("org.other.home", "org.other.home.Home");

	/**
	 * MAIN plus HOME plus DEFAULT is what makes the package manager report the activity as a home
	 * app; without the filter the picker list would be empty and its count check would fail.
	 */
	@Before
	public void installOtherLauncher() throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(OTHER);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(OTHER, filter);
	}

	/**
	 * setup() runs create, start, resume and visible, so any picker dialog or forwarding start has
	 * already happened when this returns.
	 */
	private static ActivityController<PreLauncherActivity> startAsHome() {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.setClassName("com.galtalor", PreLauncherActivity.class.getName());
		return Robolectric.buildActivity(PreLauncherActivity.class, home).setup();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void pickerListsOtherLaunchersAndSavesTheChoice() {
		PreLauncherActivity activity = startAsHome().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView list = dialog.findViewById(R.id.list);
		// Exactly one row, the registered other app, so the activity's own home entry is not
		// offered.
		assertEquals(1, list.getAdapter().getCount());

		shadowOf(list).performItemClick(0);

		// The keys read here are launcherPackageName and launcherClassName, defaulting to empty
		// when absent.
		assertEquals("org.other.home", prefs().getString("launcherPackageName", ""));
		assertEquals("org.other.home.Home", prefs().getString("launcherClassName", ""));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ClayActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void savedLauncherGoesStraightOnAndHomeKeyFollowsItsPressRule() {
		// commit() writes synchronously, so the stored choice is in place before onCreate reads
		// it.
		prefs().edit().putString("launcherPackageName", OTHER.getPackageName()).putString("launcherClassName", OTHER.getClassName()).commit();
		ActivityController<PreLauncherActivity> controller = startAsHome();
		PreLauncherActivity activity = controller.get();
		assertNull(ShadowDialog.getLatestDialog());
		// This pops the forward to ClayActivity made at launch, so the queue is empty before the
		// home-key checks below.
		assertEquals(ClayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// a double press opens the chosen launcher
		controller.newIntent(new Intent(Intent.ACTION_MAIN));
		// Two intents delivered with no looper time between them count as the double press.
		controller.newIntent(new Intent(Intent.ACTION_MAIN));
		assertEquals(OTHER, shadowOf(activity).getNextStartedActivity().getComponent());

		// a lone press waits half a second, then opens Claystone (it was not the previous task)
		controller.newIntent(new Intent(Intent.ACTION_MAIN));
		// Nothing starts at once; the single-press action is posted with a delay.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Advancing the main looper's clock by 500 ms runs the delayed action; a shorter advance
		// would leave the queue of started intents empty.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent single = shadowOf(activity).getNextStartedActivity();
		assertNotNull(single);
		assertEquals(ClayActivity.class.getName(), single.getComponent().getClassName());
	}
}
