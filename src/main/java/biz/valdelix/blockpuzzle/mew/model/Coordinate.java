/*
 * A mutable pair of int x and y values.
 */
package biz.valdelix.blockpuzzle.mew.model;

public class Coordinate {
	public int x;
	public int y;

	public Coordinate(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
