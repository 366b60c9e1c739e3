package com.galtalor.testing;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the part of the device that Robolectric lacks for ActivityGroup children: on a device a child's finish() hands
 * itself to its parent's finishFromChild, which closes it; Robolectric's ShadowActivity.finish() only marks it. (The
 * parent is the one LocalActivityManager attached, which the shadow's getParent() does not report.)
 * Robolectric casts every activity's shadow to this class to call finish(), so an ActivityGroup's shadow is
 * {@link Group} (the real ActivityGroup code runs); take its ShadowActivity with shadowOf((Activity) group).
 */
@Implements(Activity.class)
public class ShadowActivityGroupChild extends ShadowActivity {
	@Implementation
	@Override
	protected void finish() {
		super.finish();
		Activity parent = ReflectionHelpers.getField(realActivity, "mParent");
		if (parent != null) parent.finishFromChild(realActivity);
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivityGroupChild {
	}
}
