/* Stand-in for the AppBrain SDK: it shows no ads. */
package com.appbrain.a;

import android.content.Intent;

/* adds the app's own settings to an intent of AppBrainActivity; there are none here */
class b {
	static b a() {
		return new b();
	}

	void b(Intent intent) {
	}
}
