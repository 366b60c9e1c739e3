package com.galtalor.testing;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the part of the device that Robolectric lacks for ActivityGroup children: at SDK 35
 * LocalActivityManager.startActivity asks SdkSandboxActivityAuthority, which fails inside Robolectric's ActivityThread.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
