/* Stand-in for the AdMob SDK: there is no ad network here. */
package com.google.ads;

import android.app.Activity;
import android.view.View;

/* A banner that never fills: loadAd answers the listener with NO_FILL. */
public class AdView extends View implements Ad {
	private final AdListener[] listener = new AdListener[1];

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener l) {
		listener[0] = l;
	}

	public void loadAd(AdRequest request) {
		AdRequest.answerNoFill(this, listener);
	}

	public void destroy() {
	}
}
