/* Stand-in for the AppBrain SDK: it shows no ads. */
package com.appbrain;

import android.content.Context;

public class AdService {
	/* shows no interstitial */
	public boolean maybeShowInterstitial(Context context) {
		return false;
	}
}
