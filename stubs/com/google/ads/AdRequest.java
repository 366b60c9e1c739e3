// Stand-in for the legacy AdMob SDK (com.google.ads): a request that is never sent.
package com.google.ads;

import android.location.Location;

public class AdRequest {

	public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }

	private Location mLocation;

	public AdRequest() {
	}

	public AdRequest setLocation(Location location) {
		mLocation = location;
		return this;
	}

	public Location getLocation() {
		return mLocation;
	}
}
