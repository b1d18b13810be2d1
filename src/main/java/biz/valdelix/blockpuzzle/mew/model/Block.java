/*
 * Mutable puzzle piece: a position, a color and a list of cell offsets that Model adds to x and y.
 */
package biz.valdelix.blockpuzzle.mew.model;

import java.util.ArrayList;

public class Block {
	public byte x;

	public byte y;
	public byte minx;
	public byte miny;
	public byte sx;
	public byte sy;
	public byte maxx;
	public byte maxy;
	public int color;
	public ArrayList<Coordinate> coordinates = new ArrayList<Coordinate>();
}
