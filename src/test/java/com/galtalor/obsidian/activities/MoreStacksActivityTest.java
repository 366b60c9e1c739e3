/*
 * Follows the more-stacks flow end to end: a ClayActivity builds its object graph, the
 * moreStacksProvider found under the Claystone object starts MoreStacksActivity, and unchecking a
 * stack there writes exclusion flags to the default preferences. A second ClayActivity, built
 * afterwards, reads those flags while building its graph, so the excluded stack is absent from it
 * while others remain.
 */
package com.galtalor.obsidian.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.xmlobjects.Claystone;
import com.galtalor.obsidian.xmlobjects.providers.MoreStacksProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The more-stacks stack: its provider opens the screen, which switches a stack and its provider off. */
@RunWith(RobolectricTestRunner.class)
public class MoreStacksActivityTest {
	/**
	 * Idling the main looper lets work posted during setup finish, so the object graph is complete
	 * before it is searched.
	 */
	private static ClayActivity clay() {
		ClayActivity a = Robolectric.buildActivity(ClayActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void switchingAStackOffExcludesItAndItsProvider() {
		ClayActivity clay = clay();
		MoreStacksProvider provider = (MoreStacksProvider) clay.objectGraph().findClayObject(
				clay.objectGraph().findFirst(Claystone.class), "moreStacksProvider");
		provider.more();
		// The intent is passed on unchanged to build the screen, so any extras the provider adds
		// reach MoreStacksActivity.
		Intent intent = shadowOf(clay).getNextStartedActivity();
		assertEquals(MoreStacksActivity.class.getName(), intent.getComponent().getClassName());

		MoreStacksActivity screen = Robolectric.buildActivity(MoreStacksActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.stackList);
		// Rows are found by title since their order is not assumed; if Videos is missing, row
		// stays -1 and the checked assertion fails.
		int row = -1;
		for (int i = 0; i < list.getCount(); i++) {
			if ("Videos".equals(((MoreStacksActivity.StackVo) list.getItemAtPosition(i)).title())) row = i;
		}
		// A stack that is not excluded starts checked.
		assertTrue(list.isItemChecked(row));
		list.setItemChecked(row, false);
		screen.findViewById(R.id.okButton).performClick();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Switching off Videos sets two flags, one for the stack and one for its provider.
		assertTrue(prefs.getBoolean("exclude_videosStack", false));
		assertTrue(prefs.getBoolean("exclude_videosProvider", false));
		assertEquals(screen.getString(R.string.more_stacks_restart_warning),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ClayActivity restarted = clay();
		// videosStack is gone from the rebuilt graph; musicStack shows the other stacks are
		// untouched.
		assertNull(restarted.objectGraph().findClayObject(restarted.objectGraph().findFirst(Claystone.class), "videosStack"));
		assertNotNull(restarted.objectGraph().findClayObject(restarted.objectGraph().findFirst(Claystone.class), "musicStack"));
	}
}
