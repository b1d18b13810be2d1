/* Stand-in for the AdMob SDK: there is no ad network here. */
package com.google.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class AdRequest {
	public enum ErrorCode {
		NO_FILL, NETWORK_ERROR
	}

	/* there is no ad network to hand the extras to */
	public AdRequest setExtras(Map<String, Object> extras) {
		return this;
	}

	/* answers the ad's listener, on the main thread, that no ad is to be had */
	static void answerNoFill(final Ad ad, final AdListener[] listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener[0] != null) {
					listener[0].onFailedToReceiveAd(ad, ErrorCode.NO_FILL);
				}
			}
		});
	}
}
