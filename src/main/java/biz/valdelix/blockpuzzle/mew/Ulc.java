/*
 * Activity opened by a URI whose "a" query value picks an action: "ulc" writes level progress from
 * lp1 and lp2, and "g" returns the locked values as result extras; it then closes at once.
 */
package biz.valdelix.blockpuzzle.mew;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class Ulc extends Activity {
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		
		Uri data = this.getIntent().getData();
		String a = data != null ? data.getQueryParameter("a") : null;
		if (a!=null && a.equals("ulc")){
			try {
				// Query values are one above the stored value, so lp1=5 stores 4; a missing or
				// non-numeric value skips both writes, since both parse before either is stored.
				int lp1 = Integer.parseInt(data.getQueryParameter("lp1"))-1;
				int lp2 = Integer.parseInt(data.getQueryParameter("lp2"))-1;
				LevelProvider.setProgress(App.instance, 0, lp1);
				LevelProvider.setProgress(App.instance, 1, lp2);
			} catch (NumberFormatException e) {
				// malformed level values are ignored
			}
		}
		if (a!=null && a.equals("g")){
			int lp1 = LevelProvider.getLocked(App.instance, 0);
			int lp2 = LevelProvider.getLocked(App.instance, 1);
			Intent in = new Intent();
			in.putExtra("lp1", lp1);
			in.putExtra("lp2",lp2);
			// Only a=g sets a result.
			this.setResult(RESULT_OK, in);
		}
		this.finish();
	}
}
