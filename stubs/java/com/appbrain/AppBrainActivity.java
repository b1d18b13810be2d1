/* Stand-in for the AppBrain SDK: it shows no ads. */
package com.appbrain;

import android.app.Activity;

public class AppBrainActivity extends Activity {
}
