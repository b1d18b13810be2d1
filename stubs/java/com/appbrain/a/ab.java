/* Stand-in for the AppBrain SDK: it shows no ads. */
package com.appbrain.a;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class ab {
	/* true when the address needs no more redirects: a store address */
	static boolean access$600(String url) {
		return url.startsWith("market:");
	}

	/* opens the address */
	static void d(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
