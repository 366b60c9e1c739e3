/*
 * Checks that the search widget shows its voice button only when some activity handles the web
 * voice search action, and that tapping the button starts that action. The widget is created once
 * with no handler, then again after a fake activity with a matching intent filter is registered in
 * the shadow package manager, and the second view is the one checked and clicked.
 */
package com.galtalor.apps.homescreen.widgets.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;

import com.galtalor.R;
import com.galtalor.apps.homescreen.ClaystoneWidgets;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class })
public class SearchWidgetTest {
	@Before
	public void start() {
		Context app = RuntimeEnvironment.getApplication();
		// The package gets one signature in its mutable record before the main activity starts, as
		// in the other widget tests.
		PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		self.signatures = new Signature[] { new Signature("c1a7") };
		PanelStarter.startMain();
	}

	@Test
	public void theVoiceButtonShowsOnlyWithAVoiceSearchAndStartsIt() throws Exception {
		View widget = ClaystoneWidgets.Widgets.search.createView();
		// No activity handles the voice search action yet, so the button must be hidden.
		assertEquals(View.GONE, widget.findViewById(R.id.search_voice_btn).getVisibility());

		ComponentName voice = new ComponentName("com.example.voice", "com.example.voice.Search");
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).addActivityIfNotPresent(voice);
		IntentFilter filter = new IntentFilter("android.speech.action.WEB_SEARCH");
		// CATEGORY_DEFAULT is needed because Android matches implicit startActivity intents only
		// against filters that declare the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addIntentFilterForActivity(voice, filter);
		// A new view is built so the check runs against the handler registered just above, not the
		// first view's hidden button.
		widget = ClaystoneWidgets.Widgets.search.createView();
		View button = widget.findViewById(R.id.search_voice_btn);
		assertEquals(View.VISIBLE, button.getVisibility());
		// Drains earlier started activities, so the next read returns the intent the button
		// starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
		button.performClick();
		assertEquals("android.speech.action.WEB_SEARCH", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}
}
