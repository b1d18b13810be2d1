/* Stand-in for the AppBrain SDK: it shows no ads. */
package com.appbrain.a;

import com.appbrain.AppBrainActivity;
import com.appbrain.a_2;

/* the interstitial screen */
class u extends a_2 {
	u(AppBrainActivity activity) {
	}
}
