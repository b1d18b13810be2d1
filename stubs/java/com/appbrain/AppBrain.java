/* Stand-in for the AppBrain SDK: it shows no ads. */
package com.appbrain;

import android.content.Context;

public class AppBrain {
	private static final AdService ads = new AdService();

	public static void initApp(Context context) {
	}

	public static AdService getAds() {
		return ads;
	}
}
