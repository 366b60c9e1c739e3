/*
 * Builds a fake set of installed packages and a recent-tasks list, then checks the three app
 * stacks and the quick-launch choice on ClayActivity. install() registers each package with one
 * launcher activity. apps() runs before every test; it installs four packages, one of them a
 * system app, and sets the recent tasks. Helpers read a provider's children as labels, read the
 * panels a stack shows, and wait until a provider lists an expected set. choose() drives
 * QuickLaunchActivity and hands its result back to the host. The saved choice and the letters
 * preference decide what the stacks list.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import static com.galtalor.testing.ClayScene.activate;
import static com.galtalor.testing.ClayScene.await;
import static com.galtalor.testing.ClayScene.frames;
import static com.galtalor.testing.ClayScene.stack;
import static com.galtalor.testing.ClayScene.tap;
import static com.galtalor.testing.ClayScene.tapDrawable;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.activities.QuickLaunchActivity;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;
import com.galtalor.obsidian.xmlobjects.intents.IndexIntent;
import com.galtalor.obsidian.xmlobjects.scene.ScenePanels;
import com.galtalor.testing.ClayScene;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The apps stacks over installed packages: all, user-installed and recent apps, the quick-launch choice, letters. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationProviderTest {
	private ClayActivity mClay;

	/** Installs a package with one launcher activity pkg.Main. */
	private static void install(String pkg, String label, boolean system) {
		Context app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// A system package gets FLAG_SYSTEM. The tests expect such a package in the all-apps list
		// but not in myAppsProvider.
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		ActivityInfo main = new ActivityInfo();
		main.packageName = pkg;
		main.name = pkg + ".Main";
		main.nonLocalizedLabel = label;
		main.applicationInfo = info.applicationInfo;
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app.getPackageManager()).addOrUpdateActivity(main);
		// The MAIN/LAUNCHER filter on pkg.Main is what lets a launcher intent resolve to this
		// activity.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, main.name), launcher);
	}

	@Before
	public void apps() {
		install("org.mail", "Mail", false);
		install("org.atlas", "Atlas", false);
		install("org.game", "2048", false);
		install("com.android.camera", "Camera", true);
		List<ActivityManager.RecentTaskInfo> recent = new ArrayList<ActivityManager.RecentTaskInfo>();
		// The list also holds the host's own package and a second org.mail task. The recent stack
		// still shows Mail then Camera, each once, in task order.
		for (String pkg : new String[] { "org.mail", "com.galtalor", "com.android.camera", "org.mail" }) {
			ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
			task.baseIntent = new Intent().setComponent(new ComponentName(pkg, pkg + ".Main"));
			recent.add(task);
		}
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setRecentTasks(recent);
	}

	/** An app's title, a letter's index. */
	private static String label(ClayObject o) {
		// Every child is expected to be either an IndexIntent or a ClayIntent; for any other type
		// the cast fails.
		return o instanceof IndexIntent ? ((IndexIntent) o).index() : ((ClayIntent) o).title();
	}

	/** The provider's children as the stack lists them. */
	private List<String> shown(String providerId) {
		List<String> out = new ArrayList<String>();
		for (ClayObject o : ((ClayProvider) mClay.objectGraph().findClayObject(providerId)).children()) out.add(label(o));
		return out;
	}

	/** The panels that the stack shows, in its provider's order; a panel bound to an intent the provider no longer holds is "stale". */
	private List<String> panels(String stackId) {
		List<ClayObject> children = stack(mClay, stackId).provider().children();
		List<ClayObject> intents = new ArrayList<ClayObject>();
		for (ClayObject p : mClay.objectGraph().findFirstUnder(ScenePanels.class, stack(mClay, stackId)).children()) intents.add(p.intent());
		// A panel whose intent has left the provider gets index -1 and sorts first, so a panel for
		// a removed app would come ahead of "Camera".
		intents.sort(Comparator.comparingInt(children::indexOf));
		List<String> out = new ArrayList<String>();
		// The stale prefix lets an assertion tell an outdated panel from a current one that has
		// the same label.
		for (ClayObject o : intents) out.add((children.contains(o) ? "" : "stale ") + label(o));
		return out;
	}

	private void awaitShown(String providerId, List<String> expected) {
		// Polls until the provider's labels equal the list exactly, order included.
		await(() -> expected.equals(shown(providerId)));
		// the load thread fills the children, then tells the stack, both in onProviderLoaded, which holds the provider's lock
		synchronized (mClay.objectGraph().findClayObject(providerId)) { }
	}

	@Test
	public void appStacksListInstalledAppsAndATapLaunchesOneOrItsDetails() throws Exception {
		mClay = ClayScene.start();
		// With letters on, an index comes before each new first letter, and "#" comes before the
		// name that starts with a digit.
		awaitShown("appsProvider", List.of("#", "2048", "A", "Atlas", "C", "Camera", "M", "Mail"));
		// The system Camera package and its "C" index are left out of myAppsProvider.
		awaitShown("myAppsProvider", List.of("#", "2048", "A", "Atlas", "M", "Mail"));
		awaitShown("recentAppsProvider", List.of("Mail", "Camera"));

		activate(mClay, "recentAppsStack");
		ClayObject mail = ClayScene.panel(mClay, "recentAppsStack", "Mail");
		// the panel shows the app's icon (an adaptive icon here)
		await(() -> mail.intent().image() != null);
		// Child 0 of the panel is the launch target and child 3 is the info button, as the two
		// taps show.
		tap(mClay, mail.children().get(0).minObject());
		Intent launched = shadowOf(mClay).getNextStartedActivity();
		assertEquals(new ComponentName("org.mail", "org.mail.Main"), launched.getComponent());
		// assertEquals on the whole flags value requires NEW_TASK to be the only flag set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launched.getFlags());
		// the info button opens the app's details
		tap(mClay, mail.children().get(3).minObject());
		Intent details = shadowOf(mClay).getNextStartedActivity();
		assertEquals("com.android.settings.InstalledAppDetails", details.getComponent().getClassName());
		assertEquals("org.mail", details.getStringExtra("pkg"));
	}

	/** Customize, then choose in QuickLaunchActivity as a person would; the host hands its result back. */
	private void choose(boolean letters, int... rows) throws Exception {
		// The apps stack's stack button starts QuickLaunchActivity for a result. The request is
		// kept so the reply can be routed back to it.
		tapDrawable(mClay, stack(mClay, "appsStack"), R.drawable.obs_stack_button);
		Intent request = shadowOf(mClay).getNextStartedActivityForResult().intent;
		assertEquals(QuickLaunchActivity.class.getName(), request.getComponent().getClassName());
		QuickLaunchActivity quick = Robolectric.buildActivity(QuickLaunchActivity.class, request).setup().get();
		ListView list = (ListView) quick.findViewById(R.id.appList);
		// Rows are checked only once the app list has its adapter.
		await(() -> list.getAdapter() != null);
		// selectNone asks for confirmation in an alert dialog. Its positive button clears the rows
		// before the chosen ones are checked.
		quick.findViewById(R.id.selectNone).performClick();
		// Gives the dialog that the click opens time to appear before it is fetched.
		frames(10);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		frames(10);
		for (int row : rows) list.setItemChecked(row, true);
		// None cleared the letters too
		if (letters) quick.findViewById(R.id.lettersLayout).performClick();
		quick.onBackPressed();
		// The reply is what QuickLaunchActivity set when back was pressed. It is handed to
		// ClayActivity as a RESULT_OK answer to the same request.
		shadowOf(mClay).receiveResult(request, Activity.RESULT_OK, shadowOf(quick).getResultIntent());
	}

	@Test
	public void customizeOpensQuickLaunchAndTheActiveStackShowsTheChosenAppsAtOnce() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Letters are off from the start, so the first list holds apps only.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.quickLaunchIndices), false).commit();
		mClay = ClayScene.start();
		awaitShown("appsProvider", List.of("2048", "Atlas", "Camera", "Mail"));
		activate(mClay, "appsStack");
		assertEquals(List.of("2048", "Atlas", "Camera", "Mail"), panels("appsStack"));

		// Mail and Atlas with letters, then Camera and Mail without: the panels follow each load with no frame between
		choose(true, 1, 3);
		awaitShown("appsProvider", List.of("A", "Atlas", "M", "Mail"));
		assertEquals(List.of("A", "Atlas", "M", "Mail"), panels("appsStack"));
		choose(false, 2, 3);
		awaitShown("appsProvider", List.of("Camera", "Mail"));
		assertEquals(List.of("Camera", "Mail"), panels("appsStack"));

		// refresh makes new intents; a package removed while the stack is active leaves it
		ClayObject camera = stack(mClay, "appsStack").provider().children().get(0);
		tapDrawable(mClay, stack(mClay, "appsStack"), R.drawable.obs_refresh_button);
		await(() -> stack(mClay, "appsStack").provider().children().get(0) != camera);
		awaitShown("appsProvider", List.of("Camera", "Mail"));
		assertEquals(List.of("Camera", "Mail"), panels("appsStack"));
		// The activity and the package are both removed before the broadcast, so the reload no
		// longer finds org.mail.
		shadowOf(app.getPackageManager()).removeActivity(new ComponentName("org.mail", "org.mail.Main"));
		shadowOf(app.getPackageManager()).removePackage("org.mail");
		mClay.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.mail")));
		awaitShown("appsProvider", List.of("Camera"));
		assertEquals(List.of("Camera"), panels("appsStack"));
	}

	@Test
	public void theSavedChoiceRestrictsAllAndMyAppsAndPackageChangesReload() {
		Context app = RuntimeEnvironment.getApplication();
		// Saved entries are separated by ";" and their fields by "|". org.zebra is chosen but not
		// installed yet, so it is listed only after install and the added broadcast.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.quickLaunchIndices), false)
				.putString(app.getString(R.string.quicklaunch_applist_key), "org.mail|org.mail.Main|Mail|0;com.android.camera|com.android.camera.Main|Camera|0;org.zebra|org.zebra.Main|Zebra|0;").commit();
		mClay = ClayScene.start();
		awaitShown("appsProvider", List.of("Camera", "Mail"));
		// Only Mail is both chosen and not a system app.
		awaitShown("myAppsProvider", List.of("Mail"));
		awaitShown("recentAppsProvider", List.of("Mail", "Camera"));

		install("org.zebra", "Zebra", false);
		mClay.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.zebra")));
		awaitShown("appsProvider", List.of("Camera", "Mail", "Zebra"));
		awaitShown("myAppsProvider", List.of("Mail", "Zebra"));

		shadowOf(app.getPackageManager()).removeActivity(new ComponentName("org.mail", "org.mail.Main"));
		shadowOf(app.getPackageManager()).removePackage("org.mail");
		mClay.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.mail")));
		awaitShown("appsProvider", List.of("Camera", "Zebra"));
		// The removed package also leaves the recent stack, although its tasks are still in the
		// recent list.
		awaitShown("recentAppsProvider", List.of("Camera"));
	}
}
