package com.galtalor.obsidian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galtalor.obsidian.xmlobjects.scene.SceneStack;
import com.galtalor.obsidian.xmlobjects.scene.SceneStacks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ClayActivityTest {
	@Test
	public void smoke() {
		ActivityController<ClayActivity> c = Robolectric.buildActivity(ClayActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ClayActivity a = c.get();
		SceneStacks stacks = (SceneStacks) a.objectGraph().findFirst(SceneStacks.class);
		assertNotNull(stacks);
		a.objectGraph().get(0).findFirst(com.galtalor.obsidian.xmlobjects.Claystone.class).logGraph();
		System.out.println("SCENE children " + a.scene.numChildren());
	}
}
