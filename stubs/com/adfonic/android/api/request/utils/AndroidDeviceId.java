package com.adfonic.android.api.request.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for Adfonic's AndroidDeviceId (an ad service is not rebuilt): the device's ANDROID_ID.
 */
public final class AndroidDeviceId {
	private AndroidDeviceId() {
	}

	public static String getDpId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
