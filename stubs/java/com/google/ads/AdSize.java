/* Stand-in for the AdMob SDK: there is no ad network here. */
package com.google.ads;

public enum AdSize {
	BANNER, IAB_BANNER, IAB_LEADERBOARD, SMART_BANNER
}
