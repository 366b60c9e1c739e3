/*
 * Checks the welcome stack of a started ClayActivity after pending main-thread work has run. The
 * welcome provider starts in the "swipeUp" prompt state. The content panel's photos toggle clears
 * its photos value and stores two exclude_ preferences as true. The feeds panel's custom action
 * starts CustomFeedsActivity.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.activities.CustomFeedsActivity;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.Claystone;
import com.galtalor.obsidian.xmlobjects.providers.WelcomeProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The welcome stack: its panels switch content stacks off and open the custom feeds screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeIntentTest {
	@Test
	public void switchesStacksAndOpensCustomFeeds() {
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ClayObject root = clay.objectGraph().findFirst(Claystone.class);
		WelcomeProvider welcome = (WelcomeProvider) clay.objectGraph().findClayObject(root, "welcomeProvider");
		assertEquals("swipeUp", welcome.promptState());
		WelcomeIntent content = (WelcomeIntent) clay.objectGraph().findClayObject(root, "welcomeContent");

		// Photos are present before the toggle, so the null afterwards shows that togglePhotos
		// removed them.
		assertNotNull(content.photos());
		content.togglePhotos();
		assertNull(content.photos());
		// The toggle writes one key for the stack and one for the provider, and both are true.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(clay).getBoolean("exclude_photosStack", false));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(clay).getBoolean("exclude_photosProvider", false));

		((WelcomeIntent) clay.objectGraph().findClayObject(root, "welcomeFeeds")).custom();
		// The started intent is checked only by its component class, not by its action or extras.
		assertEquals(CustomFeedsActivity.class.getName(), shadowOf(clay).getNextStartedActivity().getComponent().getClassName());
	}
}
