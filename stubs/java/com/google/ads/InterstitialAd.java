/* Stand-in for the AdMob SDK: there is no ad network here. */
package com.google.ads;

import android.app.Activity;

/* An interstitial that never fills: loadAd answers the listener with NO_FILL. */
public class InterstitialAd implements Ad {
	private final AdListener[] listener = new AdListener[1];

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void setAdListener(AdListener l) {
		listener[0] = l;
	}

	public void loadAd(AdRequest request) {
		AdRequest.answerNoFill(this, listener);
	}

	public void show() {
	}

	public void stopLoading() {
	}
}
