package com.galtalor.obsidian.xmlobjects.providers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.Claystone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccountsProbeTest {
	@Test
	public void probe() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		ClayActivity a = Robolectric.buildActivity(ClayActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ClayObject root = a.objectGraph().findFirst(Claystone.class);
		for (String id : new String[] {"facebookWallProvider","facebookFriendsProvider","twitterProvider","weatherProvider","websitesProvider","shoppingProvider"}) {
			ClayProvider p = (ClayProvider) a.objectGraph().findClayObject(root, id);
			System.out.println("PROBE " + id + " " + (p == null ? "null" : p.state() + " children=" + p.children()));
		}
	}
}
