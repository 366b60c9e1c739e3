/*
 * Checks the two buttons of the stack template on four stacks, with a VendorServer on port 80
 * started before and stopped after each test. For each table row, the stack is made active and the
 * test waits until its provider leaves "loading". Tapping the stack button must start the activity
 * class the row names. Tapping refresh must then bring the provider to the row's state, or, for
 * the apps stack, make a newly registered launcher activity appear among the provider's children.
 */
package com.galtalor.obsidian.xmlobjects.templates;

import static com.galtalor.testing.ClayScene.activate;
import static com.galtalor.testing.ClayScene.await;
import static com.galtalor.testing.ClayScene.tapDrawable;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.activities.QuickLaunchActivity;
import com.galtalor.obsidian.activities.ThemesActivity;
import com.galtalor.obsidian.activities.WeatherActivity;
import com.galtalor.obsidian.activities.WebsitesActivity;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;
import com.galtalor.obsidian.xmlobjects.providers.ClayProvider;
import com.galtalor.obsidian.xmlobjects.scene.SceneStack;
import com.galtalor.servers.VendorServer;
import com.galtalor.testing.ClayScene;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** The stack template's customize button opens the provider's screen, its refresh button refreshes the stack. */
@RunWith(RobolectricTestRunner.class)
public class StackButtonsTest {
	private VendorServer mServer;

	@Before
	public void start() throws Exception {
		mServer = new VendorServer(80).theme("Dark", "com.galtalor.themes.dark", "2", "claystone", "Dark panels").start();
	}

	@After
	public void stop() {
		mServer.stop();
	}

	@Test
	public void customizeAndRefreshButtonsOfTheThemesAppsWeatherAndWebsitesStacks() throws Exception {
		ClayActivity clay = ClayScene.start();
		// Each row gives the stack id, the class name of the activity its customize button must
		// start, and the provider state that refresh must reach; null marks the stack checked by
		// its children instead.
		String[][] stacks = { { "themesStack", ThemesActivity.class.getName(), "refreshed" }, { "appsStack", QuickLaunchActivity.class.getName(), null },
				{ "weatherStack", WeatherActivity.class.getName(), "refreshing" }, { "websitesStack", WebsitesActivity.class.getName(), "refreshing" } };
		for (String[] s : stacks) {
			SceneStack stack = activate(clay, s[0]);
			ClayProvider provider = stack.provider();
			await(() -> !"loading".equals(provider.state()));
			tapDrawable(clay, stack, R.drawable.obs_stack_button);
			// The stack id is the assertion message, so a failure names the stack it came from.
			assertEquals(s[0], s[1], shadowOf(clay).getNextStartedActivity().getComponent().getClassName());

			if (s[2] == null) {
				// an app installed since the stack loaded shows after a refresh
				ShadowPackageManager pm = shadowOf(clay.getPackageManager());
				ComponentName notes = new ComponentName("org.notes", "org.notes.Main");
				// Registers the activity with a MAIN/LAUNCHER filter only after the stack has
				// loaded, so it can only show up through the refresh.
				pm.addActivityIfNotPresent(notes);
				IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
				launcher.addCategory(Intent.CATEGORY_LAUNCHER);
				pm.addIntentFilterForActivity(notes, launcher);
			}
			tapDrawable(clay, stack, R.drawable.obs_refresh_button);
			if (s[2] != null) await(() -> s[2].equals(provider.state()));
			else await(() -> {
				// The intent id joins package and class with a slash, here
				// "org.notes/org.notes.Main" from the ComponentName registered above.
				for (ClayObject o : provider.children()) if ("org.notes/org.notes.Main".equals(((ClayIntent) o).intentId())) return true;
				return false;
			});
		}
	}
}
