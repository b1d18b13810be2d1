/*
 * Runs the game's single screen and swaps between a menu frame and a game frame inside one layout,
 * according to the state field. The difficulty and level index come from the startup preference,
 * from the level-selection result or from the in-game next-level action. setStateGame and
 * nextLevel fetch a Level from the LevelProvider for that difficulty, wrap it in a Model and hand
 * that Model to the Panel that draws it. Progress is written back to the provider and to the
 * "pref4" preferences on pause and on back, so the last game can be resumed at startup. A banner
 * ad is placed at creation and re-requested after failures, and an interstitial is requested at
 * most once every eight hours after the summed score passes one.
 */
package biz.valdelix.blockpuzzle.mew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import biz.valdelix.blockpuzzle.mew.model.Level;
import biz.valdelix.blockpuzzle.mew.model.Model;

import com.appbrain.AppBrain;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Map;

public class Main extends Activity implements AdListener{

	/**
	 * Request code for level selection; every startActivityForResult call here passes it, so
	 * results from DiffActivity and from Levels both arrive in the REQUEST_SELECT_LEVEL branch of
	 * onActivityResult.
	 */
	private static final int REQUEST_SELECT_LEVEL=1;
	
	private static final String CHANNEL_ID="YOUR_CHANNEL_ID";
	
	/**
	 * state only ever holds STATE_MENU or STATE_GAME, and refreshFrameState turns it into frame
	 * visibility.
	 */
	private static final int STATE_MENU=1;
	private static final int STATE_GAME=2;
	private int state;
	private FrameLayout gameFrame;
	private FrameLayout menuFrame;
	
	private Model model;
	private Level l;
	private Panel panel;
	private Imgs4 imgs;
	
	/**
	 * diff is the difficulty index that refreshMSG names for values 0 to 5; the static diff2 is
	 * set to the same value whenever a game is entered.
	 */
	public int diff;
	public static int diff2;
	/**
	 * Zero-based index into the current difficulty's levels; it is shown to the player as
	 * levelIndex+1.
	 */
	private int levelIndex;
	private Display d;
	Button play;

	private AdView adView;
	private boolean pause;
	Button settings;
	private Button button_shot,button_coloris;
	private Button tyf;
	private Button moreGames,prm;
	private ImageView nextLevel;

	Button myProfile;
	
	private InterstitialAd interstitialAd;
	private ImageView hit_ball;
	private ImageView fling;
	private ImageView pa;
	private TextView msg;
	private TextView textView;
	private Bg bg;
	/**
	 * Set once a banner arrives or the ad network reports no fill; either one ends the retries
	 * that requestForAd performs.
	 */
	private boolean wasFirstAdLoaded;
	Button howToPlay;
	/**
	 * Created while the activity is constructed, so the retries it posts run on the main thread.
	 */
	private Handler handler=new Handler();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// admob() calls setContentView, so it has to run before any findViewById below; otherwise
		// every lookup would return null.
		super.onCreate(savedInstanceState);
		
		state=STATE_MENU;
		d=((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		admob();
		
		gameFrame=(FrameLayout) findViewById(R.id.game_frame);
		menuFrame=(FrameLayout) findViewById(R.id.menu_frame);
		// The image set is shared through App.instance and is sized from the board-size
		// preference, here and again in onResume.
		imgs=App.instance.imgs4;
		imgs.init(Pref.getBoardSize(this));
		msg=(TextView) findViewById(R.id.msg);
		bg=(Bg) findViewById(R.id.bg);
		panel=(Panel) findViewById(R.id.panel);
		panel.setKeepScreenOn(true);
		panel.imgs=imgs;
		panel.game=this;
		App.instance.updateAdvConditionally();
		play=(Button) findViewById(R.id.play_button);
		howToPlay=(Button) findViewById(R.id.how_to_play);
		moreGames=(Button) findViewById(R.id.more_games);
		myProfile=(Button) findViewById(R.id.profile_button);
		tyf=(Button) findViewById(R.id.tyf);
		button_shot=(Button) findViewById(R.id.button_shot);
		button_coloris=(Button) findViewById(R.id.button_coloris);
		settings=(Button) findViewById(R.id.settings);
		prm=(Button) findViewById(R.id.prm);
		textView=(TextView) findViewById(R.id.TextView01);
		fling=(ImageView) findViewById(R.id.fling_img);
		pa=(ImageView) findViewById(R.id.pa_img);
		nextLevel=(ImageView) findViewById(R.id.next_img);
		hit_ball=(ImageView) findViewById(R.id.hit_ball_img);
		// Acts only on ACTION_DOWN and opens a store or web page for the touched image; returning
		// true consumes the down event, and every other action returns false.
		OnTouchListener otl=new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					if (v==fling) {
						String uri="market://details?id=bbiz.example.blockpuzzle.revolution";
						Intent myIntent=new Intent(Intent.ACTION_VIEW , Uri.parse(uri));
						startActivity(myIntent);
					}else if (v==pa) {
						Intent myIntent =new Intent(Intent.ACTION_VIEW , Uri.parse("market://details?id=biz.example.coloris3"));
						startActivity(myIntent);
					}else if (v==hit_ball) {
						Intent myIntent =new Intent(Intent.ACTION_VIEW , Uri.parse("http://www.games.example/bp.jsp"));
						startActivity(myIntent);
					}
					return true;
				}
				return false;
			}
		};
		fling.setOnTouchListener(otl);
		pa.setOnTouchListener(otl);
		hit_ball.setOnTouchListener(otl);
		
		// One listener serves every menu button and dispatches by comparing view identity.
		OnClickListener ocl=new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v==play) {
					play();
				}else if (v==howToPlay) {
					howToPlay();
				}else if (v==moreGames) {
					moreGames();
				}else if (v==myProfile) {
					profile();
				}else if (v==settings) {
					settings();
				}else if (v==prm) {
					Intent myIntent =new Intent(Intent.ACTION_VIEW , Uri.parse("market://details?id=biz.example.blockpuzzle.mew"));
					startActivity(myIntent);
				}else if (v==nextLevel) {
					// The next-level image can be clicked only while a game is showing.
					if (state==STATE_GAME)
					nextLevel();					
				}else if (v==tyf) {
					share();
				}else if (v==button_shot) {
					Intent myIntent =new Intent(Intent.ACTION_VIEW , Uri.parse("market://details?id=biz.example.blockpuzzle.mew.revolution"));
					startActivity(myIntent);
				}else if (v==button_coloris) {
					Intent myIntent =new Intent(Intent.ACTION_VIEW , Uri.parse("market://details?id=biz.example.coloris3"));
					startActivity(myIntent);
				}
			}
		};
		play.setOnClickListener(ocl);
		howToPlay.setOnClickListener(ocl);
		moreGames.setOnClickListener(ocl);
		myProfile.setOnClickListener(ocl);
		settings.setOnClickListener(ocl);
		prm.setOnClickListener(ocl);
		nextLevel.setOnClickListener(ocl);
		button_shot.setOnClickListener(ocl);
		button_coloris.setOnClickListener(ocl);
		// The layout may lack tyf, so every access to it is null-checked.
		if (tyf != null) {
			tyf.setOnClickListener(ocl);
		}
		
		// A default of -1 means that nothing was saved; a resume needs both values to be
		// non-negative.
		int lastPlayedDiff=getSharedPreferences("pref4", 0).getInt("diff", -1);
		int lastPlayedLevel=getSharedPreferences("pref4", 0).getInt("level", -1);
		// When the preference is on and a saved game exists, the activity opens straight into the
		// game state and skips the menu.
		if (Pref.isContinueLastGameAtStartup(this)) {
			if (lastPlayedDiff>=0 && lastPlayedLevel>=0) {
				levelIndex=lastPlayedLevel;
				diff=lastPlayedDiff;
				diff2=diff;
				setStateGame();
			}
		}
		// Each button background gets the same ARGB filter in MULTIPLY mode, which scales the
		// drawable's channels by that color.
		play.getBackground().setColorFilter(0x9977DDDD,Mode.MULTIPLY );
		howToPlay.getBackground().setColorFilter(0x9977DDDD,Mode.MULTIPLY );
		moreGames.getBackground().setColorFilter(0x9977DDDD,Mode.MULTIPLY );
		myProfile.getBackground().setColorFilter(0x9977DDDD,Mode.MULTIPLY );
		settings.getBackground().setColorFilter(0x9977DDDD,Mode.MULTIPLY );
		button_shot.getBackground().setColorFilter(0x9977DDDD,Mode.MULTIPLY );
		button_coloris.getBackground().setColorFilter(0x9977DDDD,Mode.MULTIPLY );
		prm.getBackground().setColorFilter(0x9977DDDD,Mode.MULTIPLY );
		if (tyf != null) {
			tyf.getBackground().setColorFilter(0x9977DDDD,Mode.MULTIPLY );
		}
	}
	
	private void profile() {
		startActivity(new Intent(this, MtoyProfile.class));
	}
	/**
	 * Builds a plain-text ACTION_SEND whose body is localized text followed by a store link;
	 * createChooser forces the app picker to appear.
	 */
	private void share() {
		Intent sharingIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = getString(R.string.try_bp)
				+ "http://market.android.com/details?id=biz.example.blockpuzzle.mew.mew \n";
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

		sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.try_out));
		startActivity(Intent.createChooser(sharingIntent,
				getString(R.string.share_via)));
	}

	/**
	 * Requests an interstitial only if the total score is above 1 and more than 28,800,000 ms
	 * (eight hours) have passed since "lsi". lsi defaults to 0, so the first eligible call always
	 * passes. It is written only in interstitialDone when an ad arrives, so a failed load does not
	 * start the eight-hour window.
	 */
	private void admobInterstitial() {
		if (getTotalScore()>1){			
			long now=System.currentTimeMillis();
			long lsi=getPreferences(0).getLong("lsi", 0);
			// at most one interstitial every 8 hours
			if (now-lsi>1000*60*60*8) {
				interstitialAd=new InterstitialAd(this, "YOUR_INTERSTITIAL_AD_UNIT_ID");
				AdRequest adRequest=new AdRequest();
				interstitialAd.setAdListener(this);
				interstitialAd.loadAd(adRequest);
				Log.e("", "TRIED TO DOWL");
			}
		}
	}

	/**
	 * Shows exactly one of the two frames; any other state value leaves visibility unchanged.
	 */
	private void refreshFrameState() {
		switch (state) {
		case STATE_MENU:
			gameFrame.setVisibility(View.GONE);
			menuFrame.setVisibility(View.VISIBLE);
			break;
		case STATE_GAME:
			gameFrame.setVisibility(View.VISIBLE);
			menuFrame.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}



	/**
	 * Opens the level list for difficulty 0 directly, with REQUEST_SELECT_LEVEL.
	 */
	private void play2() {
		Intent i=new Intent(this, Levels.class);
		i.putExtra("diff", 0);
		startActivityForResult(i, REQUEST_SELECT_LEVEL);
	}



	private void play() {
		showDiffSelectDialog();
	}

	/**
	 * DiffActivity is started with REQUEST_SELECT_LEVEL, so its OK result is handled as a level
	 * selection.
	 */
	private void showDiffSelectDialog() {
		Intent i=new Intent(this, DiffActivity.class);
		startActivityForResult(i, REQUEST_SELECT_LEVEL);
		
	}
	/**
	 * An in-activity dialog for choosing a difficulty: the six buttons set diff to 0 through 5 and
	 * open Levels for it, and the last-game button resumes directly.
	 */
	private void showDiffSelectDialog3() {
		
		final Dialog d=new Dialog(this);
		d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.diffnew4);
		final Button noviceButton=(Button) d.findViewById(R.id.novice_button);
		final Button normalButton=(Button) d.findViewById(R.id.normal_button);
		final Button expertButton=(Button) d.findViewById(R.id.expert_button);
		final Button masterButton=(Button) d.findViewById(R.id.master_button);
		final Button insaneButton=(Button) d.findViewById(R.id.insane_button);
		final Button impossibleButton=(Button) d.findViewById(R.id.impossible_button);
		final Button lastGame=(Button) d.findViewById(R.id.continue_last_game);
		
		// Reads the same saved pair as onCreate; the last-game button is hidden unless both values
		// are non-negative.
		final int lastPlayedDiff=getSharedPreferences("pref4", 0).getInt("diff", -1);
		final int lastPlayedLevel=getSharedPreferences("pref4", 0).getInt("level", -1);
		if (lastPlayedDiff<0 || lastPlayedLevel<0) {
			lastGame.setVisibility(View.GONE);
		}else{
			// For example, a saved level 4 at difficulty 2 is labelled "#5 " followed by
			// diffText[2].
			lastGame.setText("#"+(lastPlayedLevel+1)+" "+App.instance.diffText[lastPlayedDiff]);
		}
		TextView lp1=(TextView) d.findViewById(R.id.lp1);
		TextView lp2=(TextView) d.findViewById(R.id.lp2);
		TextView lp3=(TextView) d.findViewById(R.id.lp3);
		TextView lp4=(TextView) d.findViewById(R.id.lp4);
		TextView lp5=(TextView) d.findViewById(R.id.lp5);
		lp1.setText(LevelProvider.getScore(0)+" / 500");
		lp2.setText(LevelProvider.getScore(1)+" / 500");
		lp3.setText(LevelProvider.getScore(2)+" / 500");
		lp4.setText(LevelProvider.getScore(3)+" / 500");
		lp5.setText(LevelProvider.getScore(4)+" / 900");
		
		OnClickListener ocl=new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v==noviceButton) {
					diff=0;
				}else if (v==normalButton) {
					diff=1;
				}else if (v==expertButton) {
					diff=2;
				}else if (v==masterButton) {
					diff=3;
				}else if (v==insaneButton) {
					diff=4;
				}else if (v==impossibleButton) {
					diff=5;
				}else if (v==lastGame) {
					// Resumes the saved game without opening Levels; the return skips the shared
					// dismiss-and-open code below.
					diff=lastPlayedDiff;
					Main.diff2=Main.this.diff;
					levelIndex=lastPlayedLevel;
					setStateGame();
					d.dismiss();
					return;
				}
				d.dismiss();
				Intent i=new Intent(Main.this, Levels.class);
				i.putExtra("diff", diff);
				startActivityForResult(i, REQUEST_SELECT_LEVEL);
			}

		};
		noviceButton.setOnClickListener(ocl);
		normalButton.setOnClickListener(ocl);
		expertButton.setOnClickListener(ocl);
		masterButton.setOnClickListener(ocl);
		insaneButton.setOnClickListener(ocl);
		impossibleButton.setOnClickListener(ocl);
		lastGame.setOnClickListener(ocl);
		d.show();
	}
	/**
	 * Handles the result of DiffActivity or Levels; its extras carry diff, pos, page and
	 * levelIndex, each defaulting to 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// The flag is cleared first and is set again only for an OK result from level selection,
		// so back returns to the level list only for games entered from it.
		backToLevelsSelector=false;
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case REQUEST_SELECT_LEVEL:
				diff=data.getIntExtra("diff", 0);
				Log.e("", "RSL DIFF=="+diff);
				posBack=data.getIntExtra("pos", 0);
				pageBack=data.getIntExtra("page", 0);
				diff2=diff;
				backToLevelsSelector=true;

				levelIndex=data.getIntExtra("levelIndex", 0);
				setStateGame();
				refreshFrameState();
				return;
			default:
				break;
			}
			refreshFrameState();
			return;
		default:
			// A cancelled level selection falls back to the menu.
			if (requestCode==REQUEST_SELECT_LEVEL) {
				state=STATE_MENU;
			}
			break;
		}
		refreshFrameState();
	}

	/**
	 * Loads the level for diff and levelIndex, switches the frames to the game, builds a fresh
	 * Model and gives it to the Panel.
	 */
	private void setStateGame() {
		LevelProvider lp = LevelProvider.getInstanceByDiff(getApplicationContext(),
				diff);
		l=lp.getLevel(levelIndex);
		state=STATE_GAME;
		refreshFrameState();
		
		try {
			model=new Model(l);
		} catch (ArrayIndexOutOfBoundsException e) {
			model=new Model(l);
		}

			// For a level already completed, the provider solves it onto the Level using the
			// Model's shift values, and refresh brings the Model up to date so the solved board is
			// drawn.
			if (lp.isCompleted(levelIndex)) {
				lp.solve(this, l, Model.shiftLeft,Model.shiftDown);
				model.refresh();
			}
		
		// Updates the title and the next-level icon to match the new level.
		refreshMSG();
		panel=(Panel) findViewById(R.id.panel);
		panel.model=model;
		// Each game entry runs the interstitial check, which is still limited by score and by the
		// eight-hour window.
		admobInterstitial();
	}
	
	/**
	 * Sets the activity's layout and adds a banner at the bottom centre of the frame with id
	 * linearLayout.
	 */
	private void admob(){
		setContentView(R.layout.gamenew_admob);

		AdSize as=AdSize.BANNER;
		String adID="YOUR_BANNER_AD_UNIT_ID";
		if (App.instance.width>= (468*App.instance.densityFactor)) {
			as=AdSize.IAB_BANNER;
			adID="YOUR_IAB_BANNER_AD_UNIT_ID";
		}
		if (App.instance.width>=(728*App.instance.densityFactor)) {
			as=AdSize.IAB_LEADERBOARD;
			adID="YOUR_LEADERBOARD_AD_UNIT_ID";
		}
		// The size passed to AdView is always SMART_BANNER; only adID depends on the width checks,
		// e.g. a width of 800 at densityFactor 1 passes both checks and selects the leaderboard
		// unit id.
		as=AdSize.SMART_BANNER;
		adView = new AdView(this,as , adID);
		FrameLayout fl=(FrameLayout) findViewById(R.id.linearLayout);
		FrameLayout.LayoutParams fllp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		fllp.gravity=Gravity.BOTTOM |Gravity.CENTER;
		fl.addView(adView,fllp);
		adView.loadAd(new AdRequest());
		adView.setAdListener(this);
	}
	

		
	private void settings() {
		Intent i=new Intent(this, Pref.class);
		startActivity(i);
	}

	
	/**
	 * Writes "#n name" into msg and shows the next-level icon only when the next index exists and
	 * canPlay allows it.
	 */
	public void refreshMSG() {
		String d="";
		if (diff==0) {
			d=getString(R.string.novice);
		}
		if (diff==1) {
			d=getString(R.string.normal);
		}
		if (diff==2) {
			d=getString(R.string.expert);
		}
		if (diff==3) {
			d=getString(R.string.novice)+" 2";
		}
		if (diff==4) {
			d=getString(R.string.normal)+" 2";
		}
		if (diff==5) {
			d=getString(R.string.expert)+" 2";
		}
		// Difficulties 3 to 5 reuse the names of 0 to 2 with " 2" appended, e.g. diff 4 at
		// levelIndex 9 gives "#10 " + normal + " 2"; any other diff leaves the name empty.
		String s="#"+(levelIndex + 1)+" "+d;
		msg.setText(s);
		LevelProvider lp = LevelProvider.getInstanceByDiff(this, diff);
		// INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift.
		if (levelIndex+1<lp.getNumberOfLevels() && lp.canPlay(levelIndex+1)) {
			nextLevel.setVisibility(View.VISIBLE);
		}else{
			nextLevel.setVisibility(View.INVISIBLE);
		}
		
	}
	/**
	 * Sums the stored scores of difficulty tracks 0 to 4; admobInterstitial reads this total.
	 */
	private int getTotalScore() {
		int totalScore=0;
		totalScore+=LevelProvider.getScore(0);
		totalScore+=LevelProvider.getScore(1);
		totalScore+=LevelProvider.getScore(2);
		totalScore+=LevelProvider.getScore(3);
		totalScore+=LevelProvider.getScore(4);
		
		return totalScore;
	}
	
	
	/**
	 * Set by onActivityResult from a level selection; pos and page are stored here from the result
	 * extras.
	 */
	boolean backToLevelsSelector;
	int posBack;
	int pageBack;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, R.string.reset);
		menu.add(0, 2, 0, R.string.exit);
		menu.add(0, 5, 0, R.string.settings);
		menu.add(0, 3, 0, R.string.next_level);
		return true;
	}

	/**
	 * The menu is hidden entirely in the menu state; in a game every item is shown except item 3,
	 * which is hidden on the last level.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int size=menu.size();
		switch (state) {
		case STATE_MENU:
			for (int i=0;i<size;i++) {
				menu.getItem(i).setVisible(false);
			}
			break;
		case STATE_GAME:
			for (int i=0;i<size;i++) {
				menu.getItem(i).setVisible(true);
			}
			LevelProvider lp = LevelProvider.getInstanceByDiff(this, diff);
			// The size check makes sure that item 3 exists before it is touched.
			if (size>=4) {
				if (levelIndex<lp.getNumberOfLevels()-1) {
					menu.getItem(3).setVisible(true);
				}else{
					menu.getItem(3).setVisible(false);
				}				
			}
		default:
			break;
		}
		return true;
	}

	/**
	 * Uses the same condition as refreshMSG, so the icon and the action agree. When the condition
	 * holds, the current level is saved before the index advances. Otherwise a dialog explains
	 * why.
	 */
	public void nextLevel() {
		LevelProvider lp = LevelProvider.getInstanceByDiff(this, diff);
		if (levelIndex+1<lp.getNumberOfLevels() && lp.canPlay(levelIndex+1)) {
			// Saves the current board before l is replaced; without this, progress on the level
			// being left would be lost.
			lp.saveLevel(l);
			levelIndex++;
			l=lp.getLevel(levelIndex);
			try {
				model=new Model(l);
			} catch (ArrayIndexOutOfBoundsException e) {
				model=new Model(l);
			}
			

			if (lp.isCompleted(levelIndex)) {
				lp.solve(this, l, Model.shiftLeft,Model.shiftDown);
				model.refresh();
			}
			
			panel.model=model;
			panel.invalidate();
		}else{
			// For example, with 100 levels and levelIndex 99, 100 >= 100 holds, so both title and
			// message become the no-more-levels text.
			String s1=getString(R.string.level_locked);
			String s2=String.format(getString(R.string.complete_level_first),(levelIndex+1));
			if (levelIndex+1>=lp.getNumberOfLevels()) {
				s1=s2=getString(R.string.no_more_levels);
			}
			AlertDialog.Builder b=new AlertDialog.Builder(this)
			.setTitle(s1)
			.setMessage(s2);
			b.setIcon(R.drawable.icon);
			b.setPositiveButton(getString(R.string.ok), null);
			b.show();

		}
		refreshMSG();
	}
	/**
	 * Handles menu ids: 3 goes to the next level, 1 resets the board and redraws it, 2 returns to
	 * the menu, and 5 opens preferences.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 3:
			nextLevel();
			break;
		case 1:
			// reset alone does not redraw; refresh and invalidate are both needed before the board
			// shows the cleared state.
			model.reset();
			model.refresh();
			panel.invalidate();
			break;
		case 2:
			// Saves as onBackPressed does: onPause saves only while state is STATE_GAME.
			LevelProvider lp = LevelProvider.getInstanceByDiff(getApplicationContext(), diff);
			lp.saveLevel(l);
			LevelProvider.save(getApplicationContext(), lp);
			storeLastGame();
			state=STATE_MENU;
			refreshFrameState();
			break;
		case 4:
			
			break;
		case 5:
			Intent i=new Intent(this, Pref.class);
			startActivity(i);
			break;
		default:
			break;
		}
		return false;
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * In a game, back returns either to the level list or to the menu, after saving; from the menu
	 * it may show an AppBrain interstitial and then finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (state==STATE_GAME) {
			if (backToLevelsSelector) {
				Intent i=new Intent(this, Levels.class);
				i.putExtra("diff", diff);
				// The level list pages by 100, e.g. levelIndex 237 gives page 2 and pos 37. Saving
				// happens in onPause, which runs while state is still STATE_GAME as Levels comes
				// to the front.
				i.putExtra("pos", levelIndex%100);
				i.putExtra("page", levelIndex/100);
				startActivityForResult(i, REQUEST_SELECT_LEVEL);
			}else{
				// Writes the board into the provider, saves the provider and records the last game
				// before the menu is shown.
				LevelProvider lp = LevelProvider.getInstanceByDiff(getApplicationContext(), diff);
				lp.saveLevel(l);
				LevelProvider.save(getApplicationContext(), lp);		
				storeLastGame();
				state=STATE_MENU;
				refreshFrameState();
			}
		}else{
			// maybeShowInterstitial is called before finish so that it still has a live activity
			// to show from.
			AppBrain.getAds().maybeShowInterstitial(this);
			finish();
		}
	}
	
	/**
	 * Stops a pending interstitial load and destroys the banner before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		
		if (interstitialAd!=null)
		interstitialAd.stopLoading();
		if (adView!=null)
		adView.destroy();
		super.onDestroy();
	}
	
	/**
	 * Backs up, saves game progress if a game is showing, and halts ad retries while paused.
	 */
	@Override
	protected void onPause() {

		App.doBackup();
		if (state==STATE_GAME) {
			LevelProvider lp = LevelProvider.getInstanceByDiff(getApplicationContext(), diff);
			lp.saveLevel(l);
			LevelProvider.save(getApplicationContext(), lp);
			storeLastGame();
		}
		pause=true;
		// Removes any retry posted by onFailedToReceiveAd, so no request fires while the activity
		// is in the background.
		handler.removeCallbacks(requestForAd);
		super.onPause();
	}

	/**
	 * Reapplies every preference that may have changed elsewhere: slide mode, rectangle display,
	 * board size, theme and colors. It rebuilds the Model from l when in a game and restarts the
	 * banner retry.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshFrameState();
		panel=(Panel) findViewById(R.id.panel);
		panel.slideMode=Pref.getSlideMode(Main.this);
		panel.always_show_rectangle=Pref.alwaysShowRectangle(Main.this);
		imgs.init(Pref.getBoardSize(this));
		// The Model is rebuilt from l on every resume, so a board-size change takes effect;
		// completed levels are solved again before drawing.
		if (state==STATE_GAME) {
			try {
				model=new Model(l);
			} catch (ArrayIndexOutOfBoundsException e) {
				model=new Model(l);
			}
			LevelProvider lp = LevelProvider.getInstanceByDiff(getApplicationContext(), diff);
				if (lp.isCompleted(levelIndex)) {
					lp.solve(this, l, Model.shiftLeft,Model.shiftDown);
					model.refresh();
				}

			panel.model=model;
			panel.invalidate();
			refreshMSG();
		}

		FrameLayout.LayoutParams panelLayout=(android.widget.FrameLayout.LayoutParams) panel
				.getLayoutParams();
		panel.setKeepScreenOn(true);
		panel.imgs=imgs;
		panel.game=this;
		// The panel size in pixels is the cell width times the board's cell counts, e.g. a cell
		// width of 40 on a 10-by-20 board gives 400 by 800.
		panelLayout.height=imgs.width*App.instance.BOARD_HEIGHT;
		panelLayout.width=imgs.width*App.instance.BOARD_WIDTH;
		panel.theme=Pref.getTheme(Main.this);
		App.instance.initBg();
		if (Pref.getTheme(this).equals("light")){
			msg.setTextColor(Color.BLACK);
		}else{
			msg.setTextColor(Color.LTGRAY);
		}
		pause=false;
		// Calling run directly makes one immediate attempt; later attempts are posted only after
		// failures.
		requestForAd.run();
		if (prm!=null){
			if (getTotalScore()>=40)
				prm.setVisibility(View.GONE);
			else prm.setVisibility(View.GONE);
		}
		if (tyf !=null){
			// The share button is hidden when the screen area is at most 153,600 pixels, e.g.
			// 320x480 is hidden and 480x800 shows it.
			if (App.instance.imgs4.screenHeight * App.instance.imgs4.screenWidth <= 640*240 )
			tyf.setVisibility(View.GONE);
			else tyf.setVisibility(View.VISIBLE);
		}
		
		App.instance.initBg();

		if (Pref.getTheme(this).equals("dark"))
			textView.setTextColor(Color.LTGRAY);
		else
			textView.setTextColor(0x88000000);
		refreshFrameState();
		bg.invalidate();
		if (button_shot!=null){
			button_shot.setVisibility(View.GONE);
			button_shot.setText(getString(R.string.app_name)+" "+getString(R.string.revolution)+" !!");
		}
	}
	/**
	 * Saves the current level and difficulty under "pref4"; commit is called once after both puts,
	 * so the two values are written together.
	 */
	private void storeLastGame() {
		Editor e=getSharedPreferences("pref4", 0).edit();
		e.putInt("level", levelIndex);
		e.putInt("diff", diff).commit();
	}
	/**
	 * Clears both saved keys, so onCreate and the difficulty dialog then read -1 and offer no
	 * resume.
	 */
	public static void removeLastGame(Context c) {
		Editor e=c.getSharedPreferences("pref4", 0).edit();
		e.remove("level");
		e.remove("diff").commit();
	}
	/**
	 * Shows the help layout in a dialog without a title; its close button dismisses it.
	 */
	private void howToPlay() {
		final Dialog d=new Dialog(this);
		d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.help24);
		final Button closeButton=(Button) d.findViewById(R.id.close);
		OnClickListener ocl=new OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();				
			}
		};
		closeButton.setOnClickListener(ocl);
		d.show();
	}

	private void moreGames() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.instance.adv.advUrl)));
	}
	
	// retries the banner request until the first ad has arrived
	private Runnable requestForAd=new Runnable() {
		
		@Override
		public void run() {
			// Requests only while no ad has arrived, the banner exists and the activity is not
			// paused; the extras map is empty.
			if (!wasFirstAdLoaded && adView!=null && !pause) {
				AdRequest adRequest=new AdRequest();
				Map<String, Object> extras=new HashMap<String, Object>();
				adRequest.setExtras(extras);
				adView.loadAd(adRequest);
			}
		}
	};
	@Override
	public void onDismissScreen(Ad arg0) {	
	}

	/**
	 * NO_FILL for the banner ends the retry loop by setting the flag; any other banner error
	 * before the first ad schedules requestForAd again after 20,000 ms.
	 */
	@Override
	public void onFailedToReceiveAd(Ad ad, ErrorCode ec) {
		if (ad==adView && ec.equals(ErrorCode.NO_FILL)) {
			wasFirstAdLoaded=true;			
		}else
		if (ad==adView && !wasFirstAdLoaded) {
			handler.postDelayed(requestForAd, (1000*20));
		}
	}

	@Override
	public void onLeaveApplication(Ad arg0) {	
	}

	@Override
	public void onPresentScreen(Ad arg0) {	
	}

	/**
	 * A banner marks the first ad as loaded; an interstitial records its time and is shown as soon
	 * as it arrives.
	 */
	@Override
	public void onReceiveAd(Ad ad) {
		if (ad==adView) {
			wasFirstAdLoaded=true;			
		}
		// The time is stored before show, so the eight-hour window starts when the ad arrives.
		if (ad==interstitialAd) {
			interstitialDone();
			interstitialAd.show();
		}
	}

	/**
	 * lsi is kept in the activity's own preferences from getPreferences(0), apart from the "pref4"
	 * file.
	 */
	private void interstitialDone() {
		
		getPreferences(0).edit().putLong("lsi",System.currentTimeMillis() ).commit();
	}
	
}
