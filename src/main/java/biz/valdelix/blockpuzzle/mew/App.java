/*
 * Loads shared game resources at startup and keeps them in public fields that the rest of the game
 * reads through App.instance. onCreate reads the piece table, preloads the level providers on a
 * background thread, fixes the screen size as short side by long side, creates the shared Imgs4,
 * and decodes the background and lock images. The nested Adv holds the current ad text, link,
 * keywords and per-slot weights. It is read from a private file at startup and replaced by a
 * throttled network fetch, which saves to both the file and the instance field.
 */
package biz.valdelix.blockpuzzle.mew;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import biz.valdelix.blockpuzzle.mew.model.Level;

import com.appbrain.AppBrain;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class App extends Application {
	public static final boolean KOREA = false;
	/**
	 * Defaults only; Imgs4.init overwrites both from the board-size preference and the screen
	 * height.
	 */
	public int BOARD_WIDTH = 8;
	public int BOARD_HEIGHT = 10;

	public Bitmap bricksSmall;
	public Bitmap bricks;

	public Bitmap nc;
	public Bitmap c;
	public Bitmap lock;

	public Bitmap background;

	/**
	 * Pixels per dip from the display metrics; Imgs4.init reads it to scale its dip margins.
	 */
	public float densityFactor;
	/**
	 * Short and long side of the display in pixels, so layout is computed as if in portrait.
	 */
	public int width;
	public int height;
	public static App instance;
	private static Boolean backupManagerAvailable = null;
	public String[] diffText;
	public Adv adv;
	private String currentTheme;
	public Imgs4 imgs4;

	@Override
	public void onCreate() {
		super.onCreate();
		AppBrain.initApp(this);
		instance = this;

		// Runs before the provider thread starts; any failure is rethrown unchecked, which ends
		// startup instead of leaving Level.piece_data unset.
		try {
			loadPD();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Builds the providers for difficulties 0 through 4 one after another, off the main
		// thread, so onCreate does not wait for them.
		Thread t = new Thread() {
			@Override
			public void run() {
                LevelProvider.getInstanceByDiff(App.this, 0);
                LevelProvider.getInstanceByDiff(App.this, 1);
                LevelProvider.getInstanceByDiff(App.this, 2);
                LevelProvider.getInstanceByDiff(App.this, 3);
                LevelProvider.getInstanceByDiff(App.this, 4);
			};
		};
		t.setName("TRHEAD XXXXX");
		t.start();
		diffText = new String[] { getString(R.string.novice),
				getString(R.string.normal), getString(R.string.expert),
				getString(R.string.master), getString(R.string.insane),
				getString(R.string.impossible) };
		instance = this;
		adv = Adv.load(this);
		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		// Min and max make the sizes independent of rotation; a 1280x720 landscape display gives
		// width 720 and height 1280.
		width = Math.min(d.getWidth(), d.getHeight());
		height = Math.max(d.getWidth(), d.getHeight());
		// Imgs4 only stores the sizes here, and its later init is what reads densityFactor, so
		// setting densityFactor below is still in time.
		imgs4 = Imgs4.getInstance(this, width, height);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		densityFactor = metrics.density;

		// Needs width and height set first, because initBg scales the background to them.
		initImgs(width, height);

	}

	/**
	 * Reads a serialized int[][] from a raw resource and publishes it through the static
	 * Level.piece_data.
	 */
	private void loadPD() throws Exception {
		InputStream is = App.this.getResources().openRawResource(R.raw.pd);
		ObjectInputStream ois = new ObjectInputStream(is);
		int[][] data = (int[][]) ois.readObject();
		ois.close();
		is.close();
		Level.piece_data = data;
	}
	
	/**
	 * Decodes again only when the theme preference differs from the one last used. "light" picks
	 * bg5 and any other value picks bg9; the result is scaled to the portrait screen and the
	 * unscaled decode is recycled.
	 */
	public void initBg () {
		String theme = Pref.getTheme(this);
		if ((currentTheme == null) || (!theme.equals(currentTheme))) {
			currentTheme = theme;
			if (theme.equals("light")) {
				Bitmap tmp = BitmapFactory.decodeResource(
						getResources(), R.drawable.bg5);
				background = Bitmap
						.createScaledBitmap(tmp, width, height, true);
				tmp.recycle();
			
			} else {
				Bitmap tmp = BitmapFactory.decodeResource(
						getResources(), R.drawable.bg9);
				background = Bitmap
						.createScaledBitmap(tmp, width, height, true);
				tmp.recycle();
				
			}
		} 
	}


	private void initImgs(int width, int height) {
		initBg();
		
		lock = BitmapFactory.decodeResource(
				getResources(), R.drawable.lock);

		nc = BitmapFactory.decodeResource(getResources(), R.drawable.nc);
		c = BitmapFactory.decodeResource(getResources(), R.drawable.c);
	}
	
	/**
	 * Only lock's size is compared, so lock, nc and c are always rescaled together, and a call
	 * with the current size does nothing.
	 */
	public void setLockSize (int width, int height) {
		if ((lock.getWidth () != width) || (lock.getHeight() != height)) {
			lock = Bitmap
					.createScaledBitmap(lock, width, height, true);
			nc = Bitmap
					.createScaledBitmap(nc, width, height, true);
			c = Bitmap
					.createScaledBitmap(c, width, height, true);
			Log.e("", "lock " + width + " "+  height);
		}
	}

	/**
	 * Period is 3600000 / 20 = 180000 ms, three minutes. The new time is stored before the fetch,
	 * so a failed fetch still waits a full period.
	 */
	public void updateAdvConditionally() {
		SharedPreferences prefs = getSharedPreferences("app_adv",
				Context.MODE_PRIVATE);
		long lastUpdateTime = prefs.getLong("lastUpdateTime", 0);
		long period = 3600000L / 20;
		if (lastUpdateTime + period < System.currentTimeMillis()) {
			lastUpdateTime = System.currentTimeMillis();
			prefs.edit().putLong("lastUpdateTime", lastUpdateTime).commit();
			updateAdv();
		}
	}

	/**
	 * A valid reply is saved on the main thread in onPostExecute. A failure or a non-200 reply
	 * yields null and leaves the current Adv in place.
	 */
	private void updateAdv() {
		AsyncTask<Void, Void, Adv> task = new AsyncTask<Void, Void, Adv>() {
			protected Adv doInBackground(Void... args) {
				int curVersion = 0;
				try {
					PackageInfo pInfo = App.this.getPackageManager()
							.getPackageInfo(
									"biz.valdelix.blockpuzzle.mew.mew", 0);
					curVersion = pInfo.versionCode;
				} catch (Exception e) {
				}

				HttpURLConnection conn = null;
				InputStream is = null;
				DataInputStream dis = null;
				try {
					// Tells the server whether the current Adv is the placeholder from Adv.load,
					// whose text is "empty".
					boolean empty = App.this.adv.advText.equals("empty");
					String c = getResources().getConfiguration().locale
							.getCountry();
					if (c == null || c.isEmpty()) {
						c = "NULL";
					}
					URL updateURL = new URL(
							"https://www.puzzle-apps.example/adv?app=biz.valdelix.blockpuzzle.mew.mew"
									+ "&v=" + curVersion + "&e=" + empty + "&c=" + c);
					conn = (HttpURLConnection) updateURL.openConnection();
					conn.addRequestProperty("Cache-Control", "no-cache");
					int code = conn.getResponseCode();
					if (code == 200) {
						is = conn.getInputStream();
						dis = new DataInputStream(is);
						// Reply is text, link, a signed byte count, that many weight bytes, then
						// keywords. A negative count or weight, or weights summing to 0 (e.g.
						// count 2 with weights 0 and 0), returns null.
						String advText = dis.readUTF();
						String advURL = dis.readUTF();
						byte len = dis.readByte();
						if (len < 0) {
							return null;
						}
						byte[] adsDiv = new byte[len];
						int total = 0;
						for (int j = 0; j < len; j++) {
							adsDiv[j] = dis.readByte();
							if (adsDiv[j] < 0) {
								return null;
							}
							total += adsDiv[j];
						}
						if (total == 0) {
							return null;
						}
						String keywords = dis.readUTF();
						Adv adv = new Adv(advText, advURL, adsDiv, keywords);
						return adv;
					}
				} catch (Exception e) {
					Log.e("EE", "e", e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
						}
					}
					if (dis != null) {
						try {
							dis.close();
						} catch (Exception e) {
						}
					}
				}
				return null;
			}

			protected void onPostExecute(Adv adv) {
				if (adv != null) {
					Adv.save(App.this, adv);
				}
			}
		};

		task.execute();
	}

	/**
	 * A lookup failure, thrown when the package is absent, is caught and yields false.
	 */
	public boolean isGoodbyeBrickInstalled() {
		boolean goodbyeBrickInstalled = false;
		try {
			ApplicationInfo ai = getPackageManager()
					.getApplicationInfo(
							"biz.valdelix.goodbyebrick",
							PackageManager.GET_META_DATA);
			if (ai != null) {
				goodbyeBrickInstalled = true;
			}
		} catch (Exception e) {
		}
		return goodbyeBrickInstalled;
	}
	
	public boolean isFlingInstalled() {
		boolean flingInstalled = false;
		try {
			ApplicationInfo ai = getPackageManager()
					.getApplicationInfo(
							"biz.valdelix.shot.third",
							PackageManager.GET_META_DATA);
			if (ai != null) {
				flingInstalled = true;
			}
		} catch (Exception e) {
		}
		return flingInstalled;
	}
	

	/**
	 * Serializable so load and save can store it whole; rnd is transient and is rebuilt on first
	 * use after reading.
	 */
	public static class Adv implements Serializable {
		public final String advText;
		public final String advUrl;
		public final String keywords;
		private final byte[] adsDiv;
		private transient ArrayList<Byte> rnd;

		public Adv(String advText, String advUrl, byte[] adsDiv, String keywords) {
			this.advText = advText;
			this.advUrl = advUrl;
			this.adsDiv = adsDiv;
			this.keywords = keywords;
		}

		/**
		 * Index i appears adsDiv[i] times in the list, which is shuffled and its first entry
		 * taken. With {0, 6, 6} the list holds six 1s and six 2s, so 1 and 2 each come back half
		 * the time and 0 never does.
		 */
		public byte rnd() {
			if (rnd == null) {
				rnd = new ArrayList<Byte>(10);
				for (byte i = 0; i < adsDiv.length; i++) {
					byte count = adsDiv[i];
					for (int j = 0; j < count; j++) {
						rnd.add(Byte.valueOf(i));
					}
				}
			}
			Collections.shuffle(rnd);
			return rnd.get(0);
		}

		/**
		 * Any failure, including a missing file on first run, falls through to the placeholder
		 * whose "empty" text updateAdv reports.
		 */
		public static Adv load(Context c) {
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = c.openFileInput("adv");
				ois = new ObjectInputStream(fis);
				Adv adv = (Adv) ois.readObject();
				return adv;
			} catch (Exception e) {
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
					}
				}
				if (ois != null) {
					try {
						ois.close();
					} catch (Exception e) {
					}
				}
			}

			return new Adv("empty", "http://www.puzzle-apps.example/more.jsp", new byte[] { 0, 6, 6 },
					"online games gaming");
		}

		/**
		 * Sets App.instance.adv before writing, so the running app uses the new value even if the
		 * write fails; write errors are swallowed.
		 */
		public static void save(Context c, Adv a) {
			instance.adv = a;
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try {
				fos = c.openFileOutput("adv", MODE_PRIVATE);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(a);
				oos.flush();
			} catch (Exception e) {
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
					}
				}
				if (oos != null) {
					try {
						oos.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * The check runs once. Any Throwable, including a class that cannot link on the platform,
	 * marks the manager unavailable for all later calls.
	 */
	public static void doBackup() {
		if (backupManagerAvailable == null) {
			try {
				WrapBackupManager.checkAvailable();
				backupManagerAvailable = Boolean.TRUE;
			} catch (Throwable t) {
				backupManagerAvailable = Boolean.FALSE;
			}
		}
		if (backupManagerAvailable.booleanValue()) {
			Log.d("", "Backup Manager available");
			WrapBackupManager b = new WrapBackupManager(instance);
			b.dataChanged();
		} else {
			Log.d("", "Backup Manager not available");
		}
	}
}
