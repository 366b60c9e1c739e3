// Stand-in for the legacy AdMob SDK (com.google.ads): no ad network is reached and no ad is shown.
package com.google.ads;

public interface Ad {
	boolean isReady();
	void loadAd(AdRequest adRequest);
	void setAdListener(AdListener adListener);
	void stopLoading();
}
