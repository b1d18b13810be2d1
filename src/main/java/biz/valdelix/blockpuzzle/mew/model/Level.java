package biz.valdelix.blockpuzzle.mew.model;

import java.util.HashSet;
import java.util.LinkedList;

public class Level {
	/* piece_data[p] = {x0, y0, x1, y1, ...}: the cells of piece shape p */
	public static int[][] piece_data;

	public int index;
	public int width;
	public int height;
	public LinkedList<Block> blocks = new LinkedList<Block>();

	/* data[index] = {width, height, p0, p1, ...}: the target rectangle, then each block's shape */
	public void read(int[][] data, int index, int diff) {
		this.index = index;
		int[] d = data[index];
		width = d[0];
		height = d[1];
		blocks.clear();
		for (int k = 2; k < d.length; k++) {
			Block b = new Block();
			b.color = k - 1;
			int[] p = piece_data[d[k]];
			for (int j = 0; j < p.length; j += 2) {
				Coordinate c = new Coordinate(p[j], p[j + 1]);
				b.coordinates.add(c);
				if (j == 0 || c.x < b.minx)
					b.minx = (byte) c.x;
				if (j == 0 || c.y < b.miny)
					b.miny = (byte) c.y;
				if (j == 0 || c.x > b.maxx)
					b.maxx = (byte) c.x;
				if (j == 0 || c.y > b.maxy)
					b.maxy = (byte) c.y;
			}
			blocks.add(b);
		}
	}

	/* true when the blocks' cells, all on different squares, fill a width x height rectangle */
	public boolean isCompleteExtreme() {
		HashSet<Integer> cells = new HashSet<Integer>();
		int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE;
		int maxx = Integer.MIN_VALUE, maxy = Integer.MIN_VALUE;
		int count = 0;
		for (Block b : blocks) {
			for (Coordinate c : b.coordinates) {
				int x = c.x + b.x;
				int y = c.y + b.y;
				cells.add(x * 1000 + y);
				minx = Math.min(minx, x);
				miny = Math.min(miny, y);
				maxx = Math.max(maxx, x);
				maxy = Math.max(maxy, y);
				count++;
			}
		}
		return cells.size() == count && count == width * height
				&& maxx - minx + 1 == width && maxy - miny + 1 == height;
	}
}
