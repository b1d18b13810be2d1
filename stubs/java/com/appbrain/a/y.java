/* Stand-in for the AppBrain SDK: it shows no ads. */
package com.appbrain.a;

import android.app.ProgressDialog;
import android.view.View;

import com.appbrain.AppBrainActivity;
import com.appbrain.a_2;

/* the offer wall screen: c is its loading view, g its loading dialog */
class y extends a_2 {
	View c;
	ProgressDialog g;

	y(AppBrainActivity activity) {
		c = new View(activity);
		g = new ProgressDialog(activity);
	}
}
