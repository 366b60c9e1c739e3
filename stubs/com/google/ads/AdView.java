// Stand-in for the legacy AdMob SDK (com.google.ads): an empty banner view of the ad size. It reaches no
// ad network: every loadAd answers onFailedToReceiveAd(NO_FILL), so the caller's own fallback shows.
package com.google.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View implements Ad {

	private AdListener mAdListener;

	public AdView(Activity activity, AdSize adSize, String publisherId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams((int)(adSize.getWidth() * density), (int)(adSize.getHeight() * density)));
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	@Override
	public void loadAd(AdRequest adRequest) {
		Log.i("AdView", "loadAd: no ad network, no fill");
		if (mAdListener != null)
			mAdListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
	}

	@Override
	public void stopLoading() {
	}

	public void destroy() {
		mAdListener = null;
	}
}
