/*
 * Writes the game's level data into src/main/res/raw (or the folder given as the first argument),
 * Java-serialized as App.loadPD and LevelProvider read it:
 *   pd          int[][]  piece shapes, {x0, y0, x1, y1, ...}
 *   phitD       int[][]  level i of difficulty D: {width, height, shape of block 0, shape of block 1, ...}
 *   phitDsol    byte[][] where block k lies in the solved level: {y0, x0, y1, x1, ...}
 * Each level's rectangle is cut into random connected pieces, so every level has a solution.
 * A fixed seed makes the files the same at every run: java tools/MakeLevels.java
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MakeLevels {
	static final int LEVELS = 500;
	static final int DIFFS = 6;
	// the smallest board that Model.reset packs the blocks on, from row 2 down
	static final int BOARD_WIDTH = 10;
	static final int BOARD_HEIGHT = 12;

	static final List<int[]> shapes = new ArrayList<int[]>();
	static final Map<String, Integer> shapeIds = new HashMap<String, Integer>();
	static final Random random = new Random(20260801L);

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "src/main/res/raw");
		for (int diff = 0; diff < DIFFS; diff++) {
			int[][] levels = new int[LEVELS][];
			byte[][] solutions = new byte[LEVELS][];
			for (int i = 0; i < LEVELS; i++) {
				double t = i / (LEVELS - 1.0);
				int blocks = 3 + diff + (int) Math.round(2 * t);
				double low = 9 + 5.4 * diff;
				int area = (int) Math.round(low + t * (Math.min(48, low + 12) - low));
				int[][] level;
				do {
					level = makeLevel(area, blocks);
				} while (level == null);
				levels[i] = level[0];
				solutions[i] = new byte[level[1].length];
				for (int j = 0; j < level[1].length; j++) {
					solutions[i][j] = (byte) level[1][j];
				}
			}
			write(new File(dir, "phit" + diff), levels);
			write(new File(dir, "phit" + diff + "sol"), solutions);
		}
		write(new File(dir, "pd"), shapes.toArray(new int[shapes.size()][]));
	}

	/* Returns {level, solution}, or null when this try is to be thrown away. */
	static int[][] makeLevel(int area, int blocks) {
		List<int[]> sizes = new ArrayList<int[]>();
		for (int w = 2; w <= 8; w++) {
			for (int h = 2; h <= 8; h++) {
				if (Math.abs(w * h - area) <= 3 && w * h <= 48 && w * h >= 2 * blocks) {
					sizes.add(new int[] { w, h });
				}
			}
		}
		int[] size = sizes.get(random.nextInt(sizes.size()));
		int w = size[0], h = size[1];
		int[][] owner = new int[h][w];
		for (int[] row : owner) {
			java.util.Arrays.fill(row, -1);
		}
		for (int k = 0; k < blocks; k++) {
			int x, y;
			do {
				x = random.nextInt(w);
				y = random.nextInt(h);
			} while (owner[y][x] >= 0);
			owner[y][x] = k;
		}
		// grow the pieces from their seeds until they cover the rectangle
		int free = w * h - blocks;
		while (free > 0) {
			int x = random.nextInt(w), y = random.nextInt(h);
			if (owner[y][x] >= 0) {
				continue;
			}
			int[][] around = { { x - 1, y }, { x + 1, y }, { x, y - 1 }, { x, y + 1 } };
			int[] n = around[random.nextInt(4)];
			if (n[0] >= 0 && n[0] < w && n[1] >= 0 && n[1] < h && owner[n[1]][n[0]] >= 0) {
				owner[y][x] = owner[n[1]][n[0]];
				free--;
			}
		}
		int[] level = new int[2 + blocks];
		int[] solution = new int[2 * blocks];
		List<int[]> pieces = new ArrayList<int[]>();
		level[0] = w;
		level[1] = h;
		for (int k = 0; k < blocks; k++) {
			int minx = w, miny = h, count = 0;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					if (owner[y][x] == k) {
						minx = Math.min(minx, x);
						miny = Math.min(miny, y);
						count++;
					}
				}
			}
			if (count < 2 || count > 10) {
				return null;
			}
			int[] piece = new int[2 * count];
			int j = 0;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					if (owner[y][x] == k) {
						piece[j++] = x - minx;
						piece[j++] = y - miny;
					}
				}
			}
			pieces.add(piece);
			solution[2 * k] = miny;
			solution[2 * k + 1] = minx;
		}
		if (!packs(pieces)) {
			return null;
		}
		for (int k = 0; k < blocks; k++) {
			String key = java.util.Arrays.toString(pieces.get(k));
			if (!shapeIds.containsKey(key)) {
				shapeIds.put(key, shapes.size());
				shapes.add(pieces.get(k));
			}
			level[2 + k] = shapeIds.get(key);
		}
		return new int[][] { level, solution };
	}

	/*
	 * Packs the pieces as Model.reset does; true when all of them fit and they do not already
	 * form a filled rectangle.
	 */
	static boolean packs(List<int[]> pieces) {
		boolean[][] board = new boolean[BOARD_HEIGHT][BOARD_WIDTH];
		int minx = BOARD_WIDTH, miny = BOARD_HEIGHT, maxx = 0, maxy = 0, cells = 0;
		for (int[] p : pieces) {
			boolean placed = false;
			for (int y = 0; y < BOARD_HEIGHT && !placed; y++) {
				for (int x = 0; x < BOARD_WIDTH && !placed; x++) {
					boolean fits = true;
					for (int j = 0; j < p.length; j += 2) {
						int px = p[j] + x, py = p[j + 1] + y;
						fits &= px < BOARD_WIDTH && py >= 2 && py < BOARD_HEIGHT && !board[py][px];
					}
					if (fits) {
						for (int j = 0; j < p.length; j += 2) {
							int px = p[j] + x, py = p[j + 1] + y;
							board[py][px] = true;
							minx = Math.min(minx, px);
							miny = Math.min(miny, py);
							maxx = Math.max(maxx, px);
							maxy = Math.max(maxy, py);
							cells++;
						}
						placed = true;
					}
				}
			}
			if (!placed) {
				return false;
			}
		}
		return (maxx - minx + 1) * (maxy - miny + 1) != cells;
	}

	static void write(File f, Object data) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));
		oos.writeObject(data);
		oos.close();
	}
}
