/* Stand-in for the AdMob SDK: there is no ad network here. */
package com.google.ads;

public interface Ad {
}
