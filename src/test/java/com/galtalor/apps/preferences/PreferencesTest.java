/*
 * Opens each preference activity directly with Robolectric after the main activity starts, and
 * checks that screens hold the expected preference types under the keys other code reads, that
 * dialogs and sliders store their values, and that backup, restore, theme, region and home-key
 * choices have their effects. The helpers at the bottom imitate how the list delivers clicks,
 * answer Yes in the latest alert, and find shown dialogs by class; each idles the main looper so
 * posted work has run before the asserts. mPrefs is the application's default shared preferences,
 * read back after each action.
 */
package com.galtalor.apps.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.SeekBar;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.util.ClaystoneDatabaseHelper;
import com.galtalor.testing.PanelStarter;
import com.galtalor.testing.ShadowSdkSandboxActivityAuthority;
import com.galtalor.testing.ShadowWallpaperManagerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** The preference screens: each finds its entries and writes the keys that their readers read. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSdkSandboxActivityAuthority.class, ShadowWallpaperManagerStandIn.class })
public class PreferencesTest {
	// Set in startMain() from the application context; every test reads stored values from here.
	private SharedPreferences mPrefs;

	@Before
	public void startMain() {
		PackageInfo self = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		// The package gets one signature in its mutable record before the main activity starts.
		self.signatures = new Signature[] { new Signature("c1a7") };
		PanelStarter.startMain();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	// Builds the activity with an empty intent, runs setup() through resume, then idles the main
	// looper so work posted during start-up has run.
	private static <T extends Activity> T open(Class<T> type) {
		T activity = Robolectric.buildActivity(type, new Intent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void theMainScreenOffersPremiumFirstAndReachesEveryScreen() {
		ClaystonePreferencesActivity activity = open(ClaystonePreferencesActivity.class);
		PreferenceScreen root = activity.getPreferenceScreen();
		Preference premium = root.findPreference(activity.getString(R.string.premium_preferences_key));
		assertTrue(premium instanceof IconPreference);
		// Android sorts preferences by ascending order and the default order is Integer.MAX_VALUE,
		// so -1 puts premium ahead of entries left at the default.
		assertEquals(-1, premium.getOrder());
		// Entries with no intent are skipped; each entry with one must resolve to an activity, and
		// the assertion message names the class that did not.
		for (int i = 0; i < root.getPreferenceCount(); i++) {
			Intent intent = root.getPreference(i).getIntent();
			if (intent != null)
				assertNotNull(intent.getComponent().getClassName(), activity.getPackageManager().resolveActivity(intent, 0));
		}
	}

	@Test
	public void theReadersFindTheKeysTheScreensWrite() {
		// literal keys read by ShowContentActivity, photos ShowFolderActivity and managers.Prefs
		assertTrue(open(YouTubePreferencesActivity.class).findPreference("youtube_max_results_pref") instanceof ListPreference);
		assertTrue(open(YouTubePreferencesActivity.class).findPreference("youtube_safesearch_pref") instanceof ListPreference);
		assertTrue(open(PhotosPreferencesActivity.class).findPreference("photos_sortorder_pref") instanceof ListPreference);
		DisplayPreferencesActivity display = open(DisplayPreferencesActivity.class);
		assertTrue(display.findPreference("display_preferences_orientation_key") instanceof ListPreference);
		assertTrue(display.findPreference("display_preferences_fog_key") instanceof CheckBoxPreference);
		assertTrue(display.findPreference("home_key_preferences_key") instanceof HomeScreenPreference);
		assertTrue(open(FileSystemPreferencesActivity.class).findPreference("filesystem_preferences_viewing_key") instanceof ListPreference);
		assertTrue(open(GeneralSettingsPreferencesActivity.class).findPreference("regional_content_preferences_key") instanceof ListPreference);
	}

	@Test
	public void aSpeedSliderSnapsToAStopAndStoresItsValue() {
		PerformancePreferencesActivity activity = open(PerformancePreferencesActivity.class);
		// The slider is reached through the dialog view the preference builds, as if its dialog
		// had opened.
		SeekBarPreference stack = (SeekBarPreference) activity.findPreference("stack_speed_pref");
		SeekBar bar = (SeekBar) stack.onCreateDialogView().findViewById(R.id.seek_bar);
		assertEquals(50, bar.getProgress());
		bar.setProgress(80);
		// Releasing at 80 snaps the bar to the stop at 100, which closing with OK stores as 1.5;
		// releasing at 20 is stored as 10.0, so a higher progress stores a smaller number.
		stack.onStopTrackingTouch(bar);
		assertEquals(100, bar.getProgress());
		// The value reaches the preferences only when the dialog closes with a positive result.
		stack.onDialogClosed(true);
		assertEquals("1.5", mPrefs.getString("stack_speed_pref", null));
		bar.setProgress(20);
		stack.onStopTrackingTouch(bar);
		stack.onDialogClosed(true);
		assertEquals("10.0", mPrefs.getString("stack_speed_pref", null));
	}

	@Test
	public void theVisiblePanelsDialogStoresTheCount() {
		DisplayPreferencesActivity activity = open(DisplayPreferencesActivity.class);
		click(activity, activity.getString(R.string.display_preferences_stack_visible_panels_key));
		Dialog dialog = findDialog(EditButterflyStackPanelsDialog.class);
		((Button) dialog.findViewById(R.id.butterfly_stack_visible_panels_ok_button)).performClick();
		// OK is pressed without touching the count, so 7 is the value the dialog offers before any
		// edit, and it is stored as an int rather than a string.
		assertEquals(7, mPrefs.getInt("display_preferences_stack_visible_panels_key", -1));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void theHomePageDialogRefusesEmptyAndStoresAUrl() {
		WebPreferencesActivity activity = open(WebPreferencesActivity.class);
		click(activity, activity.getString(R.string.web_preferences_home_page_key));
		Dialog dialog = findDialog(EditWebBrowserHomePageDialog.class);
		EditText edit = (EditText) dialog.findViewById(R.id.panel_name);
		edit.setText("");
		// An empty entry is refused with a toast and the dialog stays open; only a non-empty URL
		// is stored and closes it.
		dialog.findViewById(R.id.panel_rename).performClick();
		assertEquals(activity.getString(R.string.web_preferences_home_page_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		edit.setText("http://example.org/");
		dialog.findViewById(R.id.panel_rename).performClick();
		assertEquals("http://example.org/", mPrefs.getString(activity.getString(R.string.web_preferences_home_page_key), null));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void autoDetectWithoutASimIsRefused() {
		// Both screens carry the auto-detect box; each loop checks it in the test's default
		// telephony state and resets ShadowToast so the second screen's toast is read fresh.
		for (Class<? extends PreferenceActivity> type : java.util.Arrays.asList(GeneralSettingsPreferencesActivity.class, RegionalContentPreferencesActivity.class)) {
			PreferenceActivity activity = open(type);
			CheckBoxPreference auto = (CheckBoxPreference) activity.findPreference(activity.getString(R.string.autodetect_region_key));
			// Starting unchecked makes the click below try to turn auto-detect on, the case that
			// must be undone.
			auto.setChecked(false);
			click(activity, auto.getKey());
			assertFalse(auto.isChecked());
			assertTrue("the region list is chosen by hand", activity.findPreference(activity.getString(R.string.regional_content_preferences_key)).isEnabled());
			assertEquals(activity.getString(R.string.autodetect_region_error), ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}

	@Test
	public void withoutASimTheRegionIsChosenByHandAndTheContentFollowsIt() {
		ClaystoneDatabaseHelper db = ClaystoneDatabaseHelper.getInstance();
		int home = db.getHomeScreenRoot().getNodeId();
		ClaystoneIntent british = new ClaystoneIntent("http://example.org/gb", "British news", "rss_01", "http://example.org/gb", "com.galtalor.apps.feeds.ShowFeedActivity", "FEEDS");
		british.setCountry("GB");
		// A GB feed is put on the home screen root, so choosing GB later must leave it among the
		// loaded contents.
		db.addItem(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, british, home);
		GeneralSettingsPreferencesActivity activity = open(GeneralSettingsPreferencesActivity.class);
		String key = activity.getString(R.string.regional_content_preferences_key);
		assertTrue(activity.findPreference(key).isEnabled());
		// Position 1 of the screen's list is expected to be the region list, whose dialog then
		// opens; row 1 of that dialog is expected to store GB.
		activity.getPreferenceScreen().onItemClick(null, null, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("GB", mPrefs.getString(key, null));
		boolean shown = false;
		// Any loaded item whose node id matches the added feed sets the flag.
		for (ClaystoneIntent item : db.loadHomeScreenContents(home))
			shown |= item.getNodeId() == british.getNodeId();
		assertTrue(shown);
	}

	@Test
	public void anUninstalledThemeOpensTheStore() {
		ThemePreferencesActivity activity = open(ThemePreferencesActivity.class);
		PreferenceScreen root = activity.getPreferenceScreen();
		// Position 0 opens the theme gallery; its private mGallery field is read by reflection to
		// list the themes.
		root.onItemClick(null, null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ThemePreference themes = (ThemePreference) root.getPreference(0);
		Gallery gallery = ReflectionHelpers.getField(themes, "mGallery");
		int uninstalled = -1;
		// Stops at the first theme with no package name that is not locked, the kind a tap should
		// send to the store.
		for (int i = 0; i < gallery.getCount() && uninstalled < 0; i++) {
			ClaystoneIntent theme = (ClaystoneIntent) gallery.getItemAtPosition(i);
			if (theme.getPackageName() == null && !theme.isLocked()) uninstalled = i;
		}
		themes.onItemClick(gallery, null, uninstalled, 0);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id="));
	}

	@Test
	public void theVersionShowsThePremiumFlag() {
		// Set before the screen opens, so the summary is built with the premium flag.
		mPrefs.edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.premium_preferences_key), true).commit();
		AboutPreferencesActivity activity = open(AboutPreferencesActivity.class);
		String summary = activity.findPreference(activity.getString(R.string.version_preference_key)).getSummary().toString();
		assertEquals(activity.getString(R.string.app_svnversion) + " " + activity.getString(R.string.premium_flag), summary);
	}

	@Test
	public void aRestoreWithoutABackupIsRefused() {
		BackupPreferencesActivity activity = open(BackupPreferencesActivity.class);
		PreferenceScreen root = activity.getPreferenceScreen();
		// No backup file has been written in this test, so a restore must be refused with the
		// not-found toast.
		activity.onPreferenceTreeClick(root, root.findPreference("restore_configuration"));
		assertEquals(activity.getString(R.string.restore_file_notfound), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBackupAsksBeforeOverwritingAndARestoreAsksThenRestarts() throws Exception {
		BackupPreferencesActivity activity = open(BackupPreferencesActivity.class);
		PreferenceScreen root = activity.getPreferenceScreen();
		Path db = activity.getDatabasePath("ContentTreeDB.db").toPath();
		// The backup lives under external storage in a folder and file named by string resources.
		Path backup = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.text_claystone) + "/" + activity.getString(R.string.backup_configuration_file)).toPath();
		activity.onPreferenceTreeClick(root, root.findPreference("backup_configuration"));
		// With no backup present, the first backup copies the database at once, byte for byte.
		assertArrayEquals(Files.readAllBytes(db), Files.readAllBytes(backup));
		Files.write(backup, new byte[] { 1 });
		activity.onPreferenceTreeClick(root, root.findPreference("backup_configuration"));
		// With a backup present, the second backup only asks: the one-byte file is untouched until
		// Yes is answered.
		assertEquals(1, Files.size(backup));
		yes();
		byte[] saved = Files.readAllBytes(backup);
		assertArrayEquals(Files.readAllBytes(db), saved);

		ClaystoneDatabaseHelper helper = ClaystoneDatabaseHelper.getInstance();
		// Adding a row changes the database bytes, so the restore below can be seen to bring back
		// the saved copy.
		helper.addItem(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, new ClaystoneIntent("added", "added", "rss_01", null, null, "FEEDS"), helper.getHomeScreenRoot().getNodeId());
		assertFalse(java.util.Arrays.equals(saved, Files.readAllBytes(db)));
		activity.onPreferenceTreeClick(root, root.findPreference("restore_configuration"));
		// The restore also asks first: nothing is restored and the activity keeps running until
		// Yes, after which it finishes.
		assertFalse(activity.isFinishing());
		yes();
		assertArrayEquals(saved, Files.readAllBytes(db));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aNewOrientationIsSavedAndAsksToRestart() {
		DisplayPreferencesActivity activity = open(DisplayPreferencesActivity.class);
		// Position 0 is expected to open the orientation list, and row 1 to store landscape, which
		// then raises the restart warning.
		activity.getPreferenceScreen().onItemClick(null, null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("landscape", mPrefs.getString("display_preferences_orientation_key", null));
		assertEquals(activity.getString(R.string.display_preference_restart_warning), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		yes();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theHomePanelPickedIsTheOneTheHomeKeyOpens() {
		DisplayPreferencesActivity activity = open(DisplayPreferencesActivity.class);
		HomeScreenPreference home = (HomeScreenPreference) activity.findPreference("home_key_preferences_key");
		Gallery gallery = (Gallery) home.onCreateDialogView().findViewById(R.id.gallery);
		// Picks whichever of rows 0 and 1 is not selected, so closing with OK is a real change.
		int pick = gallery.getSelectedItemPosition() == 0 ? 1 : 0;
		gallery.setSelection(pick);
		home.onDialogClosed(true);
		String chosen = ((ClaystoneIntent) gallery.getItemAtPosition(pick)).getActivityId();
		assertEquals(chosen, mPrefs.getString("home_key_preferences_key", null));
		// The home key intent must follow the stored activity id at once.
		assertEquals(chosen, IntentManager.getHomeKeyIntent().getActivityId());
	}

	@Test
	public void okWithoutHomePanelsKeepsTheHomeKey() {
		// With the home stack's panels cleared before the screen opens, OK has nothing to pick and
		// must leave the key unset.
		MainActivity.getInstance().getDesktop().getHomeStack().getPanels().clear();
		HomeScreenPreference home = (HomeScreenPreference) open(DisplayPreferencesActivity.class).findPreference("home_key_preferences_key");
		home.onCreateDialogView();
		home.onDialogClosed(true);
		assertEquals(null, mPrefs.getString("home_key_preferences_key", null));
	}

	@Test
	public void aChosenNewsFeedIsStoredWithItsIcon() {
		ClaystoneDatabaseHelper db = ClaystoneDatabaseHelper.getInstance();
		// Two feeds are put on the home screen, each using its name as icon id, so the feed list
		// has entries whose icons can be checked.
		for (String name : new String[] { "rss_01", "provider_google" })
			db.addItem(ClaystoneDatabaseHelper.HOMESCREEN_TABLE, new ClaystoneIntent("http://example.org/" + name, name, name,
					"http://example.org/" + name, "com.galtalor.apps.feeds.ShowFeedActivity", "FEEDS"), db.getHomeScreenRoot().getNodeId());
		NewsWidgetPreferencesActivity activity = open(NewsWidgetPreferencesActivity.class);
		PreferenceScreen root = activity.getPreferenceScreen();
		IconListPreference feeds = (IconListPreference) root.findPreference(activity.getString(R.string.newswidget_preferences_feeds_key));
		// the first choice (no listed feed stored yet), then another: each stores its feed and icon
		for (int choice : new int[] { 1, 0 }) {
			root.onItemClick(null, null, 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
			// setResult picks the given row; its entry value and the selected feed's icon id must
			// both be stored under their keys.
			feeds.setResult(choice);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(feeds.getEntryValues()[choice], mPrefs.getString(activity.getString(R.string.newswidget_preferences_feeds_key), null));
			assertEquals(feeds.getSelectedIntent().getIconId(), mPrefs.getString(activity.getString(R.string.newswidget_preferences_default_feed_icon_key), null));
		}
	}

	/** Clicks the preference the way the list does: checkboxes toggle first, then the activity hears the click. */
	private static Preference click(PreferenceActivity activity, String key) {
		// A checkbox is toggled before the activity hears the click, so the activity sees the new
		// state, as it does from a real tap.
		Preference preference = activity.findPreference(key);
		if (preference instanceof CheckBoxPreference)
			((CheckBoxPreference) preference).setChecked(!((CheckBoxPreference) preference).isChecked());
		activity.onPreferenceTreeClick(activity.getPreferenceScreen(), preference);
		// Idled so dialogs, toasts and writes posted by the click have happened before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return preference;
	}

	/** Answers Yes in the latest alert; the button's message runs on the main looper. */
	private static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Dialog findDialog(Class<? extends Dialog> type) {
		// Returns the first shown dialog of the given class; the AssertionError names the class
		// when none is shown.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (type.isInstance(dialog)) return dialog;
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}
}
