package com.galtalor.testing;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ComponentCaller;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the part of the device that Robolectric lacks for ActivityGroup children: on a device a child's finish() hands
 * itself to its parent's finishFromChild, which closes it; Robolectric's ShadowActivity.finish() only marks it. (The
 * parent is the one LocalActivityManager attached, which the shadow's getParent() does not report.) Likewise a child's
 * startActivityForResult goes out under the child's id, as the device's Instrumentation sends it (Robolectric records
 * none), and a result comes in by the dispatchActivityResult that takes the caller, as the device's ActivityThread
 * delivers it (Robolectric's receiveResult takes the other, which ActivityGroup does not override): so receiveResult on
 * the parent reaches the child that asked, through ActivityGroup.dispatchActivityResult.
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

	@Implementation
	protected void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
		realActivity.startActivityForResult(ReflectionHelpers.<String>getField(child, "mEmbeddedID"), intent, requestCode, options);
	}

	@Implementation
	protected void dispatchActivityResult(String who, int requestCode, int resultCode, Intent data, String reason) {
		ReflectionHelpers.callInstanceMethod(realActivity, "dispatchActivityResult", ClassParameter.from(String.class, who),
				ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data),
				ClassParameter.from(ComponentCaller.class, new ComponentCaller(realActivity.getActivityToken(), null)), ClassParameter.from(String.class, reason));
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivityGroupChild {
	}
}
