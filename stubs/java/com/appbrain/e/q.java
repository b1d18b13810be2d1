/* Stand-in for the AppBrain SDK: it shows no ads. */
package com.appbrain.e;

/* where an offer wall was launched from */
public enum q {
	BANNER;

	public int a() {
		return ordinal();
	}
}
