/*
 * Loads the shopping stack of a started ClayActivity and checks that its panels and data come from
 * the parameters of its objects. Each child of the shopping provider must have a panel template
 * for its intent type. The index, separator and product objects report their values. An ad whose
 * state is "error" sends its default launch to the store link instead.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galtalor.R;
import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.providers.ClayProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShoppingPanelsTest {
	@Test
	public void panelsComeFromTheirParamsAndAnAdWithoutAnAdOpensTheStore() {
		ClayActivity clay = Robolectric.buildActivity(ClayActivity.class).setup().get();
		// Advances the main looper clock by two seconds, so delayed work for the shopping stack
		// runs as well as the work that is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ClayProvider shopping = (ClayProvider) clay.objectGraph().findClayObject("shoppingProvider");
		for (ClayObject child : shopping.children()) {
			// The child's toString is the failure message, which names the child that has no
			// template.
			assertNotNull(child.toString(), clay.objectGraph().panelTemplate(((ClayIntent) child).intentType()));
		}
		assertEquals("A", ((IndexIntent) clay.objectGraph().findClayObject("shoppingIndex")).index());
		assertEquals(clay.getString(R.string.stack_shopping), ((SeparatorIntent) clay.objectGraph().findClayObject("shoppingSeparator")).title());
		SearsIntent product = (SearsIntent) clay.objectGraph().findClayObject("searsDrill");
		assertEquals("$89.99", product.price());
		assertEquals("Craftsman", product.brand());
		assertNotNull(product.image());
		product.launchDefault();
		assertEquals("http://www.sears.com/", shadowOf(clay).getNextStartedActivity().getDataString());

		AdIntent ad = (AdIntent) clay.objectGraph().findClayObject("shoppingAd");
		assertEquals("error", ad.state());
		ad.launchDefault();
		Intent store = shadowOf(clay).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(clay.getString(R.string.android_market_link), store.getDataString());
	}
}
