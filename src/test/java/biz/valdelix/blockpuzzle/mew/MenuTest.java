/*
 * Robolectric tests of the main menu: settings changed in Pref, the help dialog, the share and
 * link buttons, the more-games address fetched from the server, banner retries and interstitial
 * timing. Each test builds Main through start or a controller and drives views directly. Outcomes
 * are read from started intents, dialogs, the main looper's schedule or log items.
 */
package biz.valdelix.blockpuzzle.mew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

public class MenuTest extends GameTestBase {

	/**
	 * Returns the data URI of the next intent Main started; each call takes that intent off the
	 * shadow's queue.
	 */
	private String opened() {
		return shadowOf(main).getNextStartedActivity().getDataString();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsChangedInPrefShowOnReturnToTheGame() {
		start();
		openLevel(R.id.novice_button, 0, 0);
		// Menu item 5 opens Pref, and its started intent is used to build the Pref activity.
		shadowOf(main).clickMenuItem(5);
		Pref pref = Robolectric.buildActivity(Pref.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((ListPreference) pref.findPreference("theme")).setValue("dark");
		((ListPreference) pref.findPreference("board_size")).setValue("2");
		((ListPreference) pref.findPreference("slide_mode3")).setValue("classic");
		assertFalse(pref.findPreference("continue_last_game_at_startup") == null);
		// Pausing and resuming Main makes it read the changed preferences. The checks then expect
		// rows of 15 for board_size "2", classic sliding, the dark theme and light gray message
		// text.
		controller.pause().resume();

		assertEquals(15, panel().model.board[0].length);
		assertEquals(Panel.SLIDE_CLASSIC, panel().slideMode);
		assertEquals("dark", panel().theme);
		assertEquals(Color.LTGRAY, ((TextView) main.findViewById(R.id.msg)).getCurrentTextColor());
	}

	@Test
	public void howToPlayShowsTheHelpUntilItIsClosed() {
		start();
		main.findViewById(R.id.how_to_play).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		help.findViewById(R.id.close).performClick();
		assertFalse(help.isShowing());
	}

	/**
	 * The qualifiers give a 480 by 800 dp screen, where the tell-your-friend button is visible,
	 * unlike the default screen of the next test.
	 */
	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void tellYourFriendSharesTheStoreAddress() {
		start();
		View tyf = main.findViewById(R.id.tyf);
		assertEquals(View.VISIBLE, tyf.getVisibility());
		tyf.performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the send intent in EXTRA_INTENT, and its text is compared exactly.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Try Block Puzzle, a game of sliding blocks: http://market.android.com/details?id=biz.example.blockpuzzle.mew.mew \n",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void linksOpenTheirAddressesOnASmallScreenWithoutTellYourFriend() {
		start();
		assertEquals(View.GONE, main.findViewById(R.id.tyf).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.prm).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.button_shot).getVisibility());
		main.findViewById(R.id.button_coloris).performClick();
		assertEquals("market://details?id=biz.example.coloris3", opened());
		int[] images = { R.id.fling_img, R.id.pa_img, R.id.hit_ball_img };
		String[] addresses = { "market://details?id=bbiz.example.blockpuzzle.revolution",
				"market://details?id=biz.example.coloris3", "http://www.games.example/bp.jsp" };
		for (int i = 0; i < images.length; i++) {
			// These images are driven by a raw touch-down rather than performClick.
			MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
			main.findViewById(images[i]).dispatchTouchEvent(down);
			assertEquals(addresses[i], opened());
		}
	}

	@Test
	public void moreGamesGoesWhereTheAdvFetchedFromTheServerSaysAfterARestartToo() throws Exception {
		startServer();
		start();
		// The advert text stays "empty" until the server's answer is stored; waitFor pumps the
		// looper meanwhile.
		waitFor(() -> !App.instance.adv.advText.equals("empty"));
		main.findViewById(R.id.more_games).performClick();
		String address = "http://www.puzzle-apps.example/more.jsp?app=biz.valdelix.blockpuzzle.mew.mew&c=US";
		assertEquals(address, opened());
		// App.Adv.load reads the stored advert back, which is what makes the address survive a
		// restart.
		assertEquals(address, App.Adv.load(main).advUrl);
	}

	@Test
	public void bannerRetriesAfterAnErrorUntilNoFill() {
		// Only create is run, which is enough for the banner to sit as the first child of
		// R.id.linearLayout.
		controller = Robolectric.buildActivity(Main.class).create();
		main = controller.get();
		AdView banner = (AdView) ((FrameLayout) main.findViewById(R.id.linearLayout)).getChildAt(0);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		main.onFailedToReceiveAd(banner, ErrorCode.NETWORK_ERROR);
		// A network error schedules the next try 20 seconds after the current clock.
		assertEquals(SystemClock.uptimeMillis() + 20000, looper.getLastScheduledTaskTime().toMillis());

		// One second later the retry is still pending, and a second error must not schedule
		// another, so the last scheduled time stays the same.
		looper.idleFor(Duration.ofSeconds(1));
		Duration retry = looper.getLastScheduledTaskTime();
		main.onFailedToReceiveAd(banner, ErrorCode.NETWORK_ERROR);
		assertEquals(retry, looper.getLastScheduledTaskTime());
	}

	/**
	 * Counts log items with the empty tag whose message is "TRIED TO DOWL", one for each
	 * interstitial request.
	 */
	private int interstitialTries() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("")) {
			n += "TRIED TO DOWL".equals(item.msg) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void interstitialIsAskedForOnceTheScorePassesOneAndAtMostEveryEightHours() {
		start();
		LevelProvider novice = LevelProvider.getInstanceByDiff(main, 0);
		// With a score of one, opening a level asks for no interstitial.
		novice.levelComplete(0, main);
		openLevel(R.id.novice_button, 0, 0);
		assertEquals(0, interstitialTries());

		novice.levelComplete(1, main);
		// At a score of two, an "lsi" time seven hours back still asks for nothing, while nine
		// hours back gives exactly one request.
		main.getPreferences(0).edit().putLong("lsi", System.currentTimeMillis() - 7 * 3600000L).commit();
		openLevel(R.id.novice_button, 0, 1);
		assertEquals(0, interstitialTries());
		main.getPreferences(0).edit().putLong("lsi", System.currentTimeMillis() - 9 * 3600000L).commit();
		openLevel(R.id.novice_button, 0, 1);
		assertEquals(1, interstitialTries());
	}
}
