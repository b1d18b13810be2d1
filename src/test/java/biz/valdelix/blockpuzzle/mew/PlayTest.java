/*
 * Plays levels through the UI: opens them via play, a difficulty and the level list, moves blocks
 * with drags, and checks the message line, toasts, dialogs, saved preferences and LevelProvider
 * scores. The tests cover finishing a level, the classic slide mode, locking and the last level,
 * level list paging, the in-game menu, back navigation with saved boards, and resuming the last
 * game.
 */
package biz.valdelix.blockpuzzle.mew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import biz.valdelix.blockpuzzle.mew.model.Block;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PlayTest extends GameTestBase {

	/**
	 * The message line shows "#", the one-based level number and the difficulty name.
	 */
	private String msg() {
		return ((TextView) main.findViewById(R.id.msg)).getText().toString();
	}

	/**
	 * Joins the title and message of the latest alert dialog with " / ".
	 */
	private String latestDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage();
	}

	@Test
	public void playsNoviceLevelOneToTheEndThenTheNextIconOpensLevelTwo() {
		start();
		openLevel(R.id.novice_button, 0, 0);
		// Right after a level opens, the latest toast is still the level list's "Choose a level".
		assertEquals("Choose a level", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, main.findViewById(R.id.game_frame).getVisibility());
		assertEquals("#1 Novice", msg());
		// Every block of a fresh level starts with y of at least 2.
		for (Block b : panel().model.level.blocks) {
			assertTrue(b.y >= 2);
		}
		// The next-level icon stays invisible until the level is completed.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.next_img).getVisibility());

		// Solving level index 0, shown to the player as level 1, marks it completed and raises the
		// novice score to 1.
		solveByDragging();
		assertEquals("Level 1 completed!", ShadowToast.getTextOfLatestToast());
		assertTrue(LevelProvider.getInstanceByDiff(main, 0).isCompleted(0));
		assertEquals(1, LevelProvider.getScore(0));

		assertEquals(View.VISIBLE, main.findViewById(R.id.next_img).getVisibility());
		main.findViewById(R.id.next_img).performClick();
		assertEquals("#2 Novice", msg());
		assertEquals(1, panel().model.level.index);
	}

	@Test
	public void classicModeSlidesTheBlocksIntoTheRectangle() {
		// The mode is written to the default preferences before start, so Main reads it when it is
		// created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("slide_mode3", "classic").commit();
		start();
		openLevel(R.id.novice_button, 0, 0);
		assertEquals(Panel.SLIDE_CLASSIC, panel().slideMode);
		solveByDragging();
		assertEquals("Level 1 completed!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nextLevelIsLockedUntilTheLevelIsDoneAndEndsAtTheLastLevel() {
		start();
		openLevel(R.id.novice_button, 0, 0);
		// Menu item 3 asks for the next level; with level 1 unsolved, it shows the locked dialog
		// and the level stays.
		shadowOf(main).clickMenuItem(3);
		assertEquals("Level locked / Complete level 1 first.", latestDialog());
		assertEquals("#1 Novice", msg());

		// Four next clicks reach the fifth page, and position 99 there is index 499, shown as
		// "#500"; for this button the difficulty name reads "Novice 2".
		openLevel(R.id.master_button, 4, 99);
		assertEquals("#500 Novice 2", msg());
		shadowOf(main).clickMenuItem(3);
		assertEquals("No more levels / No more levels", latestDialog());
	}

	@Test
	public void levelListPagesMarksAndLocks() {
		start();
		main.findViewById(R.id.play_button).performClick();
		Intent diffIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		DiffActivity diffActivity = Robolectric.buildActivity(DiffActivity.class, diffIntent).setup().get();
		diffActivity.findViewById(R.id.normal_button).performClick();
		Intent levelsIntent = shadowOf(diffActivity).getNextStartedActivity();
		// The Levels intent must carry FLAG_ACTIVITY_FORWARD_RESULT and the difficulty screen must
		// be finishing, so the pick in Levels goes straight back to Main.
		assertTrue((levelsIntent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		assertTrue(diffActivity.isFinishing());

		// One next click and then position 0 picks level 101, which is locked, so the dialog asks
		// for level 100.
		Levels levels = pickLevel(diffIntent, levelsIntent, 1, 0);
		TextView pages = (TextView) levels.findViewById(R.id.TextView01);
		assertEquals("101 - 200", pages.getText().toString());
		// Both App.instance.lock and App.instance.c are checked to be 60 pixels wide once the list
		// is shown.
		assertEquals(60, App.instance.lock.getWidth());
		assertEquals(60, App.instance.c.getWidth());
		assertEquals("Level locked / Complete level 100 first.", latestDialog());
		// Two prev clicks from page two stop at the first page, and nine next clicks stop at the
		// fifth, so paging stops at both ends.
		levels.findViewById(R.id.prev).performClick();
		levels.findViewById(R.id.prev).performClick();
		assertEquals("1 - 100", pages.getText().toString());
		for (int i = 0; i < 9; i++) {
			levels.findViewById(R.id.next).performClick();
		}
		assertEquals("401 - 500", pages.getText().toString());
	}

	@Test
	public void inGameMenuResetsOpensSettingsAndGoesBackToTheMenuKeepingTheBoard() {
		start();
		openLevel(R.id.novice_button, 0, 0);
		Block b = panel().model.level.blocks.get(0);
		int x = b.x, y = b.y;
		// Dragging block 0 four rows down moves it there, and menu item 1 resets it to its start.
		drag(panel(), b, x, y + 4);
		assertEquals(y + 4, b.y);
		shadowOf(main).clickMenuItem(1);
		assertEquals(x, b.x);
		assertEquals(y, b.y);

		// Menu item 5 starts Pref; after another drag, menu item 2 returns to the menu frame, and
		// "pref4" still holds level index 0.
		shadowOf(main).clickMenuItem(5);
		assertEquals(Pref.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		drag(panel(), b, x, y + 4);
		shadowOf(main).clickMenuItem(2);
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_frame).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.game_frame).getVisibility());
		assertEquals(0, main.getSharedPreferences("pref4", 0).getInt("level", -1));
		openLevel(R.id.novice_button, 0, 0);
		// Reopening the same level shows the dragged position, so leaving for the menu kept the
		// board.
		assertEquals(y + 4, panel().model.level.blocks.get(0).y);
	}

	@Test
	public void backSavesTheBoardAndTheLevelReopensAsItWasLeft() {
		start();
		openLevel(R.id.novice_button, 0, 0);
		Block b = panel().model.level.blocks.get(0);
		drag(panel(), b, b.x, b.y + 4);
		int y = b.y;

		// Back from a game opened from the list starts Levels for a result, and stopping Main
		// leaves level 0 in "pref4".
		main.onBackPressed();
		Intent levelsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Levels.class.getName(), levelsIntent.getComponent().getClassName());
		controller.pause().stop();
		assertEquals(0, main.getSharedPreferences("pref4", 0).getInt("level", -1));
		controller.restart().resume();
		// The same intent serves as the request and as the Levels intent, because back started
		// Levels directly.
		pickLevel(levelsIntent, levelsIntent, 0, 0);
		assertEquals(y, panel().model.level.blocks.get(0).y);

		// a game not entered from the level list goes back to the menu
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("continue_last_game_at_startup", true).commit();
		controller.pause().stop().destroy();
		// Dropping the in-memory providers, as a new process would, makes the board come back from
		// storage when continue-at-startup is on.
		LevelProvider.clear();
		start();
		assertEquals(y, panel().model.level.blocks.get(0).y);
		// The first back goes to the menu and a second back finishes Main.
		main.onBackPressed();
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_frame).getVisibility());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void completedLevelOpensSolved() {
		start();
		openLevel(R.id.novice_button, 0, 0);
		solveByDragging();
		main.onBackPressed();
		controller.pause().stop().restart().resume();
		openLevel(R.id.novice_button, 0, 0);
		// After solving, going back and restarting, the reopened level is already in its finished
		// rectangle.
		assertTrue(panel().model.level.isCompleteExtreme());
	}

	@Test
	public void lastGameContinuesAtStartupAndFromTheDifficultyScreenThatShowsEveryScore() {
		// Saved diff 1 and level 2 must read "#3 Normal" at startup.
		RuntimeEnvironment.getApplication().getSharedPreferences("pref4", 0).edit().putInt("diff", 1).putInt("level", 2).commit();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("continue_last_game_at_startup", true).commit();
		start();
		assertEquals("#3 Normal", msg());
		assertEquals(View.VISIBLE, main.findViewById(R.id.game_frame).getVisibility());

		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("continue_last_game_at_startup", false).commit();
		controller.pause().stop().destroy();
		start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_frame).getVisibility());
		main.findViewById(R.id.play_button).performClick();
		Intent diffIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		// Level 0 of difficulty 5 is completed before the difficulty screen is built, so its label
		// reads "1 / 500".
		LevelProvider.getInstanceByDiff(main, 5).levelComplete(0, main);
		DiffActivity diffActivity = Robolectric.buildActivity(DiffActivity.class, diffIntent).setup().get();
		assertEquals("1 / 500", ((TextView) diffActivity.findViewById(R.id.lp6)).getText().toString());
		Button lastGame = (Button) diffActivity.findViewById(R.id.continue_last_game);
		assertEquals("#3 Normal", lastGame.getText().toString());
		lastGame.performClick();
		// The continue button's result is handed to Main with receiveResult, as Main's answer to
		// the play request.
		shadowOf(main).receiveResult(diffIntent, shadowOf(diffActivity).getResultCode(), shadowOf(diffActivity).getResultIntent());
		assertEquals("#3 Normal", msg());
	}
}
