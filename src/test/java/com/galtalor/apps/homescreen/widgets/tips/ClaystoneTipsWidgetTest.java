/*
 * Checks the tips widget with no premium preference set: its first title is the premium screen
 * title, each tap on the title moves on to the next bundled tip in order, and a tap on the icon
 * starts the theme preferences activity. Setup is inside the test: the package's signature, the
 * main activity start, then a reset of the shared timer singleton before the widget is created.
 */
package com.galtalor.apps.homescreen.widgets.tips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.apps.homescreen.ClaystoneWidgets;
import com.galtalor.apps.preferences.ThemePreferencesActivity;
import com.galtalor.framework.util.TimerUtil;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class })
public class ClaystoneTipsWidgetTest {
	@Test
	public void showsTheBundledTipsSkipsOnATapAndOpensTheTipsScreen() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The package gets one signature in its mutable record before the main activity starts.
		PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		self.signatures = new Signature[] { new Signature("c1a7") };
		PanelStarter.startMain();
		// the shared one-second timer starts with its first user; Robolectric drops the last test's timer messages
		ReflectionHelpers.setStaticField(TimerUtil.class, "mInstance", null);
		View widget = ClaystoneWidgets.Widgets.tips.createView();
		final TextView title = (TextView) widget.findViewById(R.id.title);
		// Fails the test if no title appears within the 10000 limit, instead of comparing an empty
		// string.
		assertTrue(PanelStarter.idleUntil(() -> title.getText().length() > 0, 10000));
		// unpaid: the premium tip comes first, then the bundled ones in order, a tap skipping on
		assertEquals(app.getString(R.string.premium_preferences_title), title.getText().toString());
		final String tip1 = app.getString(R.string.tips_widget_tip1_title), tip2 = app.getString(R.string.tips_widget_tip2_title);
		// Each tap is followed by a wait of up to 3000, since the title is read only after the
		// looper has run the change.
		title.performClick();
		assertTrue(PanelStarter.idleUntil(() -> tip1.equals(title.getText().toString()), 3000));
		title.performClick();
		assertTrue(PanelStarter.idleUntil(() -> tip2.equals(title.getText().toString()), 3000));

		ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
		// Drains earlier started activities, so the next read is the one the icon tap starts.
		while (shadow.getNextStartedActivity() != null) { }
		widget.findViewById(R.id.icon).performClick();
		assertEquals(ThemePreferencesActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}
}
