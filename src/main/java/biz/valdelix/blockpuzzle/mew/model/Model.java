/*
 * Holds the board state for one level. Each block's x and y are the source of truth, and board
 * (colors) and blocksMap (the owning block per cell) are [y][x] grids rebuilt from them by
 * refresh, reset or refreshAsHint. A move shifts a block plus every block it pushes, one cell at a
 * time, then checks bounds and overlap and rolls back on failure. move changes only block
 * positions, so the grids stay stale until refresh is called.
 */
package biz.valdelix.blockpuzzle.mew.model;

import biz.valdelix.blockpuzzle.mew.App;
import biz.valdelix.blockpuzzle.mew.Main;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class Model {
	public Level level;
	public int[][] board;
	public Block[][] blocksMap;
	private LinkedList<Block> blocks;
	private int numberOfBlocks;
	public int totalBricks;
	public boolean hint = false;

	public static int shiftDown = 0;
	public static int shiftLeft = 0;

	@SuppressWarnings("unused")
	public Model(Level level) {
		this.level = level;
		board = new int[App.instance.BOARD_HEIGHT][App.instance.BOARD_WIDTH];

		blocksMap = new Block[App.instance.BOARD_HEIGHT][App.instance.BOARD_WIDTH];

		blocks = level.blocks;
		numberOfBlocks = blocks.size();

		// Places blocks at their stored positions; a cell off the board makes refresh fall back to
		// reset.
		refresh();
		// The block cells together should cover exactly width times height distinct cells.
		totalBricks = (level.width * level.height);

		// Cells are keyed as px + py * BOARD_WIDTH, e.g. with width 8 the cell (3, 2) becomes 19;
		// overlapping cells collapse into one key and lower the count.
		HashSet counter = new HashSet();
		for (int i = 0; i < numberOfBlocks; i++) {
			Block b = blocks.get(i);

			ArrayList<Coordinate> coordinates = b.coordinates;
			int nc = coordinates.size();
			for (int j = 0; j < nc; j++) {
				Coordinate c = coordinates.get(j);
				int px = c.x + b.x;
				int py = c.y + b.y;
				counter.add(px + py * App.instance.BOARD_WIDTH);
			}
		}
		if (counter.size() != totalBricks )
			reset();

		// Checks the grids actually built: where refresh let a later block overwrite a cell, fewer
		// non-null entries remain.
		try {
			int c = 0;
			for (int y = 0; y < App.instance.BOARD_HEIGHT; y++) {
				for (int x = 0; x < App.instance.BOARD_WIDTH; x++) {
					if (blocksMap[y][x] != null)
						c++;
				}
			}
			if (c != totalBricks)
				reset();
		} catch (Exception e) {
			reset();
		}

		// Centers the level for refreshAsHint, e.g. board height 10 and level height 6 give
		// shiftDown 2; static, so the last constructed model sets them.
		shiftDown = (App.instance.BOARD_HEIGHT - level.height) / 2;
		shiftLeft = (App.instance.BOARD_WIDTH - level.width) / 2;

	}

	/**
	 * Lays the blocks out again greedily in list order, each at the first free spot found scanning
	 * rows top down and columns left to right.
	 */
	public void reset() {
		for (int y = 0; y < App.instance.BOARD_HEIGHT; y++) {
			for (int x = 0; x < App.instance.BOARD_WIDTH; x++) {
				board[y][x] = 0;
				blocksMap[y][x] = null;
			}
		}

		for (int i = 0; i < numberOfBlocks; i++) {
			Block block = blocks.get(i);

			for (int y = 0; y < App.instance.BOARD_HEIGHT; y++) {
				for (int x = 0; x < App.instance.BOARD_WIDTH; x++) {
					if (putIfCan(block, x, y)) {
						// Pushing both counters past the board ends both loops; a block that fits
						// nowhere keeps its old x and y and is left off the grids.
						x = 1000;
						y = 1000;
					}
				}
			}
		}
	}

	/**
	 * All or nothing: nothing is written unless every cell is on the board, at row index 2 or
	 * more, and holds color 0.
	 */
	private boolean putIfCan(Block block, int x, int y) {
		boolean r = false;
		List<Coordinate> coordinates = block.coordinates;
		int nc = block.coordinates.size();
		for (int j = 0; j < nc; j++) {
			Coordinate c = coordinates.get(j);
			if ( //
			0 <= c.x + x && c.x + x < App.instance.BOARD_WIDTH //
					&& 2 <= c.y + y && c.y + y < App.instance.BOARD_HEIGHT //
					&& board[c.y + y][c.x + x] == 0 //
			) {
				// GOOD
			} else {
				return r;
			}
		}

		for (int j = 0; j < nc; j++) {
			Coordinate c = coordinates.get(j);
			board[c.y + y][c.x + x] = block.color;
			blocksMap[c.y + y][c.x + x] = block;

		}
		block.x = (byte) x;
		block.y = (byte) y;
		return true;
	}

	/**
	 * Where blocks overlap, the later block in the list owns the cell.
	 */
	public void refresh() {
		hint = false;
		try {
			for (int y = 0; y < App.instance.BOARD_HEIGHT; y++) {
				for (int x = 0; x < App.instance.BOARD_WIDTH; x++) {
					board[y][x] = 0;
					blocksMap[y][x] = null;
				}
			}

			for (int i = 0; i < numberOfBlocks; i++) {
				Block block = blocks.get(i);

				List<Coordinate> coordinates = block.coordinates;
				int nc = block.coordinates.size();
				for (int j = 0; j < nc; j++) {
					Coordinate c = coordinates.get(j);
					board[c.y + block.y][c.x + block.x] = block.color;
					blocksMap[c.y + block.y][c.x + block.x] = block;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// reset also clears any cells written before the failure.
			reset();
		}
	}

	/**
	 * Draws only the first block, offset by its sx and sy and centered with shiftDown and
	 * shiftLeft.
	 */
	public void refreshAsHint() {
		hint = true;
		try {
			for (int y = 0; y < App.instance.BOARD_HEIGHT; y++) {
				for (int x = 0; x < App.instance.BOARD_WIDTH; x++) {
					board[y][x] = 0;
					blocksMap[y][x] = null;
				}
			}

			for (int i = 0; i < 1; i++) {
				Block block = blocks.get(i);

				List<Coordinate> coordinates = block.coordinates;

				for (Coordinate c : coordinates) {
					board[c.y - block.sy + shiftDown][c.x - block.sx + shiftLeft] = block.color;
					blocksMap[c.y - block.sy + shiftDown][c.x - block.sx + shiftLeft] = block;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new ArrayIndexOutOfBoundsException(App.instance.width + " " + App.instance.height + " " + App.instance.BOARD_WIDTH
					+ " " + App.instance.BOARD_HEIGHT + " " + Main.diff2);
		}
	}

	public Block findBlock(int x, int y) {
		if (0 <= x && x < App.instance.BOARD_WIDTH //
				&& 0 <= y && y < App.instance.BOARD_HEIGHT //
		)
			return blocksMap[y][x];
		return null;
	}

	public int get(int x, int y) {
		if (0 <= x && x < App.instance.BOARD_WIDTH //
				&& 0 <= y && y < App.instance.BOARD_HEIGHT //
		)
			return board[y][x];

		return 0;
	}

	/**
	 * Moves horizontally, then vertically, one cell per step, e.g. move(b, -2, 1) is two (-1, 0)
	 * steps then one (0, 1). Returns true if any step succeeded; failed steps leave the layout
	 * unchanged.
	 */
	public boolean move(Block b, int kx, int ky) {
		boolean r = false;
		int signX = (int) Math.signum(kx);
		int absX = Math.abs(kx);
		for (int i = 0; i < absX; i++) {
			r |= moveOneStep(b, signX, 0);
		}

		int signY = (int) Math.signum(ky);
		int absY = Math.abs(ky);
		for (int i = 0; i < absY; i++) {
			r |= moveOneStep(b, 0, signY);
		}
		return r;
	}

	/**
	 * The pushed set comes from blocksMap, which move does not rebuild between steps.
	 */
	private boolean moveOneStep(Block b, int kx, int ky) {
		HashSet<Block> all = findAll(b, kx, ky, new HashSet<Block>());
		for (Block e : all) {
			e.x += kx;
			e.y += ky;
		}

		boolean r = true;
		HashSet counter = new HashSet();
		for (int i = 0; i < numberOfBlocks; i++) {
			Block e = blocks.get(i);
			ArrayList<Coordinate> coordinates = e.coordinates;
			int nc = coordinates.size();
			for (int j = 0; j < nc; j++) {
				Coordinate c = coordinates.get(j);
				int px = c.x + e.x;
				int py = c.y + e.y;

				// Rows 0 and 1 are allowed here, unlike in putIfCan.
				if (0 <= px && px < App.instance.BOARD_WIDTH //
						&& 0 <= py && py < App.instance.BOARD_HEIGHT //
				) {
					counter.add(px + py * App.instance.BOARD_WIDTH);
				} else {
					r = false;
					undo(all, kx, ky);
					return r;
				}
			}
		}
		// Fewer distinct keys than totalBricks means at least two cells now coincide.
		if (counter.size() < totalBricks) {
			r = false;
			undo(all, kx, ky);
		}
		return r;
	}

	/**
	 * True when the blocks cover at least totalBricks distinct cells; positions are not
	 * bounds-checked.
	 */
	public boolean isBlockLayoutOK() {
		HashSet counter = new HashSet();
		for (int i = 0; i < numberOfBlocks; i++) {
			Block b = blocks.get(i);
			ArrayList<Coordinate> coordinates = b.coordinates;
			int nc = coordinates.size();
			for (int j = 0; j < nc; j++) {
				Coordinate c = coordinates.get(j);
				int px = c.x + b.x;
				int py = c.y + b.y;
				counter.add(px + py * App.instance.BOARD_WIDTH);
			}
		}
		return counter.size() >= totalBricks;
	}

	private void undo(HashSet<Block> all, int kx, int ky) {
		for (Block e : all) {
			e.x -= kx;
			e.y -= ky;
		}
	}

	/**
	 * Depth-first search over blocks in the cells b would enter after shifting by (x, y); the
	 * shared set stops revisits. Pushing right adds the block touching b on the right, then the
	 * one beyond it, and so on.
	 */
	private HashSet<Block> findAll(Block b, int x, int y, HashSet<Block> all) {
		all.add(b);
		ArrayList<Coordinate> coordinates = b.coordinates;
		int nc = coordinates.size();
		for (int i = 0; i < nc; i++) {
			Coordinate c = coordinates.get(i);

			int cx = c.x + b.x + x;
			int cy = c.y + b.y + y;

			Block t = findBlock(cx, cy);

			if (t != null && t != b && !all.contains(t)) {
				all.addAll(findAll(t, x, y, all));
			}

		}
		return all;
	}
}
