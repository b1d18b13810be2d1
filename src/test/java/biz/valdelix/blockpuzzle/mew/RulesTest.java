/*
 * Checks game rules through Level, Model and LevelProvider: completion of a filled rectangle,
 * pushing moves bounded by the board, level locking by difficulty, and saving and reading back a
 * provider's state. Tests either build tiny two-cell levels or load bundled levels with the
 * Robolectric application as context.
 */
package biz.valdelix.blockpuzzle.mew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.valdelix.blockpuzzle.mew.model.Block;
import biz.valdelix.blockpuzzle.mew.model.Coordinate;
import biz.valdelix.blockpuzzle.mew.model.Level;
import biz.valdelix.blockpuzzle.mew.model.Model;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends GameTestBase {

	/* a 2 x 1 level of two one-cell blocks, at (x0, y) and (x1, y) */
	private static Level twoCells(int x0, int x1, int y) {
		Level l = new Level();
		l.width = 2;
		l.height = 1;
		for (int x : new int[] { x0, x1 }) {
			Block b = new Block();
			b.color = l.blocks.size() + 1;
			b.coordinates.add(new Coordinate(0, 0));
			b.x = (byte) x;
			b.y = (byte) y;
			l.blocks.add(b);
		}
		return l;
	}

	@Test
	public void completeWhenTheBlocksFillTheRectangleWithNoGapOrOverlap() {
		// Cells at x 3 and 4 touch and fill the 2 x 1 rectangle; 3 and 5 leave a gap; 3 and 3
		// overlap.
		assertTrue(twoCells(3, 4, 5).isCompleteExtreme());
		assertFalse(twoCells(3, 5, 5).isCompleteExtreme());
		assertFalse(twoCells(3, 3, 5).isCompleteExtreme());

		LevelProvider lp = LevelProvider.getInstanceByDiff(RuntimeEnvironment.getApplication(), 5);
		Level level = lp.getLevel(499);
		assertEquals(10, level.blocks.size());
		lp.solve(RuntimeEnvironment.getApplication(), level, 1, 1);
		assertTrue(level.isCompleteExtreme());
	}

	@Test
	public void moveByAPushesTheNeighbourAndNeverLeavesTheBoard() {
		int w = App.instance.BOARD_WIDTH;
		// Both blocks sit in row 2, ending one column short of the right edge, so one push to the
		// right puts b in the last column, w - 1.
		Level l = twoCells(w - 3, w - 2, 2);
		Block a = l.blocks.get(0), b = l.blocks.get(1);
		Model model = new Model(l);
		assertTrue(model.move(a, 1, 0));
		model.refresh();
		assertEquals(w - 2, a.x);
		assertEquals(w - 1, b.x);

		// Pushing again would move b to column w, off the board, so the move is refused and
		// neither block moves.
		assertFalse(model.move(a, 1, 0));
		assertEquals(w - 2, a.x);
		assertEquals(w - 1, b.x);
		// From row 2, a move of -3 still succeeds and leaves a at row 0.
		assertTrue(model.move(a, 0, -3));
		assertEquals(0, a.y);
	}

	@Test
	public void onlyTheFirstThreeDifficultiesLockALevelUntilTheOneBeforeIsDone() {
		LevelProvider novice = LevelProvider.getInstanceByDiff(RuntimeEnvironment.getApplication(), 0);
		assertTrue(novice.canPlay(0));
		assertFalse(novice.canPlay(1));
		novice.levelComplete(0, RuntimeEnvironment.getApplication());
		assertTrue(novice.canPlay(1));
		assertFalse(novice.canPlay(2));
		// At difficulty 3, level 400 is playable with nothing completed.
		assertTrue(LevelProvider.getInstanceByDiff(RuntimeEnvironment.getApplication(), 3).canPlay(400));
	}

	@Test
	public void providerSavesBoardsAndCompletedLevelsAndReadsThemBack() {
		LevelProvider lp = LevelProvider.getInstanceByDiff(RuntimeEnvironment.getApplication(), 1);
		Level level = lp.getLevel(7);
		level.blocks.get(1).x = 5;
		level.blocks.get(1).y = 9;
		lp.saveLevel(level);
		lp.completed.set(3);
		lp.score = 1;
		LevelProvider.save(RuntimeEnvironment.getApplication(), lp);

		// The fresh provider must return the moved block, completed level 3 and score 1.
		LevelProvider.clear();
		LevelProvider again = LevelProvider.getInstanceByDiff(RuntimeEnvironment.getApplication(), 1);
		Level read = again.getLevel(7);
		assertEquals(5, read.blocks.get(1).x);
		assertEquals(9, read.blocks.get(1).y);
		assertTrue(again.isCompleted(3));
		assertEquals(1, again.score);
	}
}
