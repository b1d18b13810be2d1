/*
 * Fills six difficulty buttons and a score label for each, and a continue button read from the
 * "diff" and "level" ints saved in "pref4". Each label shows LevelProvider.getScore for its index
 * over 500. A difficulty click starts Levels with that index as the "diff" extra and finishes this
 * screen; because of FLAG_ACTIVITY_FORWARD_RESULT, the result Levels sets goes to this screen's
 * caller. The continue button sets RESULT_OK itself with "diff" and "levelIndex" extras.
 */
package biz.valdelix.blockpuzzle.mew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

/*
 * The difficulty screen that Main.showDiffSelectDialog starts for a result. A difficulty opens
 * Levels with the result forwarded, so the level picked there reaches Main; the last-game button
 * answers with the saved game; back cancels.
 */
public class DiffActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diffnew4);
		// Both arrays are index-aligned: position i is difficulty i, the same index passed to
		// getScore and put in the "diff" extra.
		int[] buttons = { R.id.novice_button, R.id.normal_button, R.id.expert_button,
				R.id.master_button, R.id.insane_button, R.id.impossible_button };
		int[] scores = { R.id.lp1, R.id.lp2, R.id.lp3, R.id.lp4, R.id.lp5, R.id.lp6 };
		for (int i = 0; i < scores.length; i++) {
			((TextView) findViewById(scores[i])).setText(LevelProvider.getScore(i) + " / 500");
		}
		for (int i = 0; i < buttons.length; i++) {
			// The loop variable keeps changing, so each listener captures its own final copy.
			final int diff = i;
			findViewById(buttons[i]).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(DiffActivity.this, Levels.class);
					i.putExtra("diff", diff);
					i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					startActivity(i);
					finish();
				}
			});
		}

		final int lastPlayedDiff = getSharedPreferences("pref4", 0).getInt("diff", -1);
		final int lastPlayedLevel = getSharedPreferences("pref4", 0).getInt("level", -1);
		Button lastGame = (Button) findViewById(R.id.continue_last_game);
		// A missing value reads as the default -1 and hides the button.
		if (lastPlayedDiff < 0 || lastPlayedLevel < 0) {
			lastGame.setVisibility(View.GONE);
		} else {
			// The label is one-based: saved diff 1 and level 2 give "#3 " followed by diffText[1].
			lastGame.setText("#" + (lastPlayedLevel + 1) + " " + App.instance.diffText[lastPlayedDiff]);
		}
		// The listener is set even when the button is hidden, and it sends the values read when
		// the screen was created.
		lastGame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("diff", lastPlayedDiff);
				data.putExtra("levelIndex", lastPlayedLevel);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
