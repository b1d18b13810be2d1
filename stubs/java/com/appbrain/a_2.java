/* Stand-in for the AppBrain SDK: it shows no ads. */
package com.appbrain;

/* one screen of AppBrainActivity; this one shows nothing */
public class a_2 {
}
