/*
 * Holds the brick images and board geometry for the whole process. The first getInstance call
 * fixes the screen size. init(int) rebuilds only when the board-size option changes, setting the
 * board dimensions on App.instance and the cell width, and cutting one drawable strip into ten
 * square bricks.
 */
package biz.valdelix.blockpuzzle.mew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class Imgs4 {

	public Bitmap[] imgs;
	private boolean isScreenLargeOrXLarge = false;
	public int screenWidth;
	public int screenHeight;
	public int width;
	

	private static Imgs4 instance;
	public float[][] crossPoints;

	/**
	 * Arguments count only on the first call; the Context is unused.
	 */
	public static synchronized Imgs4 getInstance(Context c,
			int width, int h) {
		if (instance == null) {
			instance = new Imgs4(width, h);
		}
		return instance;
	}

	private int currentBoardSize = -1;

	
	
	private Imgs4(int width, int height) {
		this.screenWidth = width;
		this.screenHeight = height;
		imgs = new Bitmap[11];
	}
	
	public boolean isLargeOrXLarge () {
		return isScreenLargeOrXLarge;
	}
	
	private void init() {
		int sizeOpt = Pref.getBoardSize(App.instance);
		
		switch (sizeOpt) {
		case 1:
			App.instance.BOARD_WIDTH = 12;
			App.instance.BOARD_HEIGHT = 12;
			break;
		case 2:
			App.instance.BOARD_WIDTH = 15;
			App.instance.BOARD_HEIGHT = 12;
			break;
		default:
			App.instance.BOARD_WIDTH = 10;
			App.instance.BOARD_HEIGHT = 12;
		
		}
		
		// For a 480x800 screen at density 1.5 with option 0: min(480/10, (800 - 114)/12) = min(48,
		// 57.2), so 48 px.
		width = (int) Math.min(screenWidth
				/ App.instance.BOARD_WIDTH,
				(screenHeight - (76 * App.instance.densityFactor))
						/ App.instance.BOARD_HEIGHT);
		
		int minHeightAdsPixels = 50; // dip
		
		// App.instance.width is the short screen side; wider screens reserve a taller ad strip.
		if (App.instance.width >= 468 * App.instance.densityFactor) {
			minHeightAdsPixels  = 60; // dip;
			isScreenLargeOrXLarge  = true;
		} 
		
		if (App.instance.width >= 728 * App.instance.densityFactor) { // IAB Leaderboard
			minHeightAdsPixels  = 90; // dip;
			isScreenLargeOrXLarge  = true;
		} 
		
		 // Continuing the example: (800 - 76*1.5)/48 = 14.3, so 14 rows replace 12.
		 App.instance.BOARD_HEIGHT = (int) ((this.screenHeight - (26 + minHeightAdsPixels)
					* App.instance.densityFactor) / width);
		
		crossPoints = Util.calculateCrossPoints(width / 2f, 16);
		
		Drawable drawable = App.instance.getResources().getDrawable(
				R.drawable.imgs5);
		
		drawable.setBounds(0, 0, width * 10, width);
		Bitmap tmp = Bitmap.createBitmap(width * 10, width, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tmp);
		drawable.draw(canvas);
		
		byte[] btmp = new byte[10];
		btmp[1] = 8;
		btmp[2] = 4;
		btmp[3] = 2;
		btmp[4] = 6;
		btmp[5] = 1;
		btmp[6] = 7;
		btmp[7] = 3;
		btmp[8] = 5;
		btmp[9] = 9;
		
		// cut the strip into single bricks, stored in shuffled order
		for (int i  = 0; i < imgs.length - 1; i ++) {
			
			// Tile 0 lands in slot 1, tile 1 in slot 9 and tile 9 in slot 10; the ten targets are
			// distinct, and slot 0 stays unset.
			imgs[btmp[i] + 1] = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(imgs[btmp[i] + 1]);
			
			c.drawBitmap(tmp, new Rect(width * i, 0, (i + 1) * width, width), new Rect(0, 0, width, width), null);
			
		}
		
		
		
		
	}
	
	public static final int[] colors = new int[] {
			Color.DKGRAY,
			0xFF4D0000,
			0xFF4D2E00,
			0xFF3D4D00,
			0xFF0F4D00,
			0xFF004D1F,
			0xFF004D4D,
			0xFF001F4D,
			0xFF0F004D,
			0xFF3D004D,
			0xFF4D002E
					};
	
	public static final int[] colors2 = new int[] {
		Color.DKGRAY, 
		Color.RED,
		0xFFFF9900,
		0xFFCCFF00,
		0xFF33FF00,
		0xFF00FF66,
		0xFF00FFFF,
		0xFF0066FF,
		0xFF3300FF,
		0xFFCC00FF,
		0xFFFF0099
	};

	/**
	 * currentBoardSize starts at -1, so the first call always builds.
	 */
	public void init (int sizeOpt) {
		if (sizeOpt != currentBoardSize) {
			currentBoardSize = sizeOpt;
			init ();
		}
	}

}
