/*
 * Static helpers: points spread evenly on a circle, and a toast whose showings are counted down
 * per key in the "phit_droid4" preferences.
 */
package biz.valdelix.blockpuzzle.mew;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

public class Util {

	public static final String MSG_GAME_MENU = "mgm_new";
	
	/*
	 * Returns [numberOfPoints][2] array(floats) with X,Y points evenly
	 * spaced on a circle of the given radius around the centre
	 */
	public static float[][] calculateCrossPoints(float radius,
			int numberOfPoints) {
		float[][] points = new float[numberOfPoints][2];
		for (int i = 0; i < numberOfPoints; i++) {
			// Each step adds a full turn divided by the count; 4 points at radius 2 give (2,0),
			// (0,2), (-2,0), (0,-2) up to float rounding, and a count of 0 gives an empty array.
			double phi = 2 * Math.PI * i / numberOfPoints;
			double x = radius * Math.cos(phi);
			double y = radius * Math.sin(phi);
			points[i][0] = (float) x;
			points[i][1] = (float) y;
		}
		return points;
	}

	public static void showMsg3(Context app, String msg, String key) {
		SharedPreferences sp2 = app.getSharedPreferences("phit_droid4", 0);
		// Each key starts at 3, so a message shows at most three times; once the count reaches 0
		// nothing is shown or written.
		int count = sp2.getInt(key, 3);
		if (count > 0) {
			count--;
			sp2.edit().putInt(key, count).commit();
			Toast.makeText(app, msg, Toast.LENGTH_LONG).show();
		}
	}
}
