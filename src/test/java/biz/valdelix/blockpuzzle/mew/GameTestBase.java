package biz.valdelix.blockpuzzle.mew;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.GridView;

import biz.valdelix.blockpuzzle.mew.model.Block;
import biz.valdelix.blockpuzzle.mew.model.Coordinate;
import biz.valdelix.blockpuzzle.mew.model.Level;
import biz.valdelix.blockpuzzle.mew.model.Model;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import server.ProfileServer;

/* Starts the game as its host does and plays it as a player does; one app process a test. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	ActivityController<Main> controller;
	Main main;
	ProfileServer server;

	@Before
	public void clearProviders() {
		LevelProvider.clear();
	}

	/* A process keeps its image set and level providers; the next test starts a new process. */
	@After
	public void endProcess() throws Exception {
		Field images = Imgs4.class.getDeclaredField("instance");
		images.setAccessible(true);
		images.set(null, null);
		LevelProvider.clear();
		if (server != null) {
			server.stop();
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	/* the server stand-in, reached as the JVM's HTTPS proxy while the app names the maker's host */
	void startServer() throws Exception {
		server = new ProfileServer(0);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", Integer.toString(server.port()));
	}

	/* lets the background tasks and the main thread run until the condition holds */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	Main start() {
		controller = Robolectric.buildActivity(Main.class).setup();
		return main = controller.get();
	}

	/* Play, a difficulty, then a level on the level list; the pick reaches Main as DiffActivity's result */
	Levels openLevel(int diffButton, int page, int position) {
		main.findViewById(R.id.play_button).performClick();
		Intent diffIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		DiffActivity diffActivity = Robolectric.buildActivity(DiffActivity.class, diffIntent).setup().get();
		diffActivity.findViewById(diffButton).performClick();
		return pickLevel(diffIntent, shadowOf(diffActivity).getNextStartedActivity(), page, position);
	}

	Levels pickLevel(Intent request, Intent levelsIntent, int page, int position) {
		Levels levels = Robolectric.buildActivity(Levels.class, levelsIntent).setup().get();
		for (int i = 0; i < page; i++) {
			levels.findViewById(R.id.next).performClick();
		}
		((GridView) levels.findViewById(R.id.gridview)).performItemClick(null, position, 0);
		if (levels.isFinishing()) {
			shadowOf(main).receiveResult(request, shadowOf(levels).getResultCode(), shadowOf(levels).getResultIntent());
		}
		shadowOf(Looper.getMainLooper()).idle();
		return levels;
	}

	Panel panel() {
		return (Panel) main.findViewById(R.id.panel);
	}

	/* a finger on the block's first cell, down, to the target row, to the target column, up */
	static void drag(Panel panel, Block b, int x, int y) {
		int w = panel.imgs.width;
		Coordinate c = b.coordinates.get(0);
		float fx = (c.x + b.x + 0.5f) * w, fy = (c.y + b.y + 0.5f) * w;
		float tx = fx + (x - b.x) * w, ty = fy + (y - b.y) * w;
		touch(panel, MotionEvent.ACTION_DOWN, fx, fy);
		touch(panel, MotionEvent.ACTION_MOVE, fx, ty);
		touch(panel, MotionEvent.ACTION_MOVE, tx, ty);
		touch(panel, MotionEvent.ACTION_UP, tx, ty);
	}

	static void touch(Panel panel, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		panel.dispatchTouchEvent(e);
		e.recycle();
	}

	/*
	 * drags each block to where the level's solution puts it, the right-most and lowest first, so
	 * that in the classic mode a block on its way pushes none that is in place
	 */
	void solveByDragging() {
		Panel panel = panel();
		Level level = panel.model.level;
		LevelProvider lp = LevelProvider.getInstanceByDiff(main, main.diff);
		Level solved = lp.getLevel(level.index);
		lp.solve(main, solved, Model.shiftLeft, Model.shiftDown);
		for (int cell = App.instance.BOARD_WIDTH * App.instance.BOARD_HEIGHT - 1; cell >= 0; cell--) {
			for (int k = 0; k < solved.blocks.size(); k++) {
				Block target = solved.blocks.get(k);
				if (target.x * App.instance.BOARD_HEIGHT + target.y == cell) {
					drag(panel, level.blocks.get(k), target.x, target.y);
				}
			}
		}
	}
}
