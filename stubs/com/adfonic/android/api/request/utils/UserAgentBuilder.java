package com.adfonic.android.api.request.utils;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for Adfonic's UserAgentBuilder (an ad service is not rebuilt): a plain user-agent
 * string for this device.
 */
public final class UserAgentBuilder {
	private UserAgentBuilder() {
	}

	public static String getUserAgentString(Context context) {
		return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}
}
