/*
 * Shows one difficulty's puzzle levels as a paged grid and returns the chosen level to the caller
 * as an activity result. onCreate reads the difficulty, scroll position and page from the
 * launching intent, sizes cells from screen width and density, and wires the prev and next buttons
 * to setCurrentPage. setCurrentPage clamps the page and recomputes firstItem and lastItem, which
 * the adapter and each LevelView read, so every page change invalidates the grid. Tapping a
 * playable cell calls play, which returns the level index plus the current page and scroll
 * position so the caller can reopen the list at the same place.
 */
package biz.valdelix.blockpuzzle.mew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import biz.valdelix.blockpuzzle.mew.model.Level;

public class Levels extends Activity {

    private Paint paint = new Paint();
    private GridView gridview;
    private TextView text;
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private int itemsPerPage = 100;
    private static int cellWidth = 8;
    private static int cellHeight = 8;
    private int firstItem;
    private int lastItem;
    private int currentPage;
    private LevelProvider levelProvider;
    private boolean light;
    private int diff;
    private int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        // Starting at -1 means the first setCurrentPage call always differs from it and so always
        // computes the item range before the grid is filled.
        currentPage = -1;
        // The launching intent must carry extras with "diff", "pos" and "page", or getExtras()
        // returns null here.
        diff = getIntent().getExtras().getInt("diff");
        pos = getIntent().getExtras().getInt("pos");

        // Example with density 2 on a 1000px wide screen: 5*2 gives 10, 1000 >= 936 raises it to
        // 15, 1000 < 1456 keeps 15, so each square cell is 180px.
        cellWidth = (int)(5*App.instance.densityFactor);        
        if (App.instance.width>=468*App.instance.densityFactor) {
        	cellWidth = (int)(7.5f*App.instance.densityFactor);
        }
        if (App.instance.width>=728*App.instance.densityFactor) {
        	cellWidth = (int)(10f*App.instance.densityFactor);
        }
        cellHeight = cellWidth;
        
        Imgs4 imgs = App.instance.imgs4;
        imgs.init(diff);
        // The lock size matches the cell tile of 12 times the cell size used for column width and
        // item layout.
        App.instance.setLockSize(cellWidth*12, cellHeight*12);
        
        levelProvider = LevelProvider.getInstanceByDiff(getApplicationContext(), diff);
        
        setContentView(R.layout.levels4);
        
        text = (TextView)findViewById(R.id.TextView01);        
        
        final Button prev = (Button)findViewById(R.id.prev);
        final Button next = (Button)findViewById(R.id.next);
        
        View.OnClickListener ocl = new View.OnClickListener() {
			
			public void onClick(View v) {
				if (v == next) {
					setCurrentPage(currentPage+1);
				} else
				if (v == prev) {
					setCurrentPage(currentPage-1);
				}
			}
		};
		
		prev.setOnClickListener(ocl);
		next.setOnClickListener(ocl);		
              
        gridview = (GridView) findViewById(R.id.gridview);
        gridview.setColumnWidth(cellWidth*12);
        gridview.setAdapter(new LevelsAdapter(this));
        
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position counts from the start of the current page, so firstItem is added to get
				// the global level index.
				if (levelProvider.canPlay(firstItem+position)) {
					play(firstItem+position);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(Levels.this);
					builder.setTitle(getString(R.string.level_locked));
					// The zero-based index passed here equals the one-based number of the level
					// before it.
					builder.setMessage(String.format(getString(R.string.complete_level_first), firstItem+position));
					builder.setIcon(R.drawable.icon);
					builder.setPositiveButton(getString(R.string.ok), null);
					builder.show();
				}
			}
        
        });
             
        setCurrentPage(getIntent().getExtras().getInt("page"));
       
        gridview.setSelection(pos);
        
        if (!levelProvider.canPlay(4)) {
			Toast t = Toast.makeText(this, getString(R.string.choose_level), Toast.LENGTH_SHORT);
			t.show();
        }
    }
    
    private void setCurrentPage(int page) {
		LevelProvider levelProvider = LevelProvider.getInstanceByDiff(getApplicationContext(), diff);
        page = Math.max(0, page);
        // Example with 250 levels: (249)/100 gives a last page of 2, where lastItem becomes
        // min(299, 249) = 249 and the label reads "201 - 250". With no levels, page 0 gives
        // lastItem -1 and an empty grid.
        page = Math.min(page, (levelProvider.getNumberOfLevels()-1)/itemsPerPage);
        if (page != currentPage) {
        	currentPage = page;
        	firstItem = currentPage*itemsPerPage;
            lastItem = firstItem+itemsPerPage-1;
            lastItem = Math.min(lastItem, levelProvider.getNumberOfLevels()-1);
            gridview.invalidateViews();
            text.setText((firstItem+1)+" - "+(lastItem+1));
		}
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	gridview.invalidateViews();
    	// Fetched again on resume so completion changes made while away are drawn, and the theme
    	// is read again from preferences.
    	levelProvider = LevelProvider.getInstanceByDiff(getApplicationContext(), diff);
    	light = Pref.getTheme(Levels.this).equals("light");
    }

	private void play(int levelIndex) {
		Intent data = new Intent();
		data.putExtra("levelIndex", levelIndex);
		data.putExtra("diff", diff);
		data.putExtra("pos", gridview.getFirstVisiblePosition());
		data.putExtra("page", currentPage);
		setResult(RESULT_OK, data);
		finish();
	}
    
	private class LevelView extends View {
		public LevelView(Context context) {
			super(context);
		}
		public Level level;
		
		@Override
		protected void onDraw(Canvas canvas) {
			// Three states pick the bitmap: locked, playable but not completed, and completed.
			if (!levelProvider.canPlay(level.index)) {				
				canvas.drawBitmap(App.instance.lock, 0, 0, null);
			} else
			if (!levelProvider.isCompleted(level.index)) {
				
				canvas.drawBitmap(App.instance.nc, 0, 0, null);
			} else {
				canvas.drawBitmap(App.instance.c, 0, 0, null);
			}
			if (light) {
				paint.setColor(0xff000000);
			} else {
				paint.setColor(0xff000000);
			}
			paint.setTextSize(12*App.instance.densityFactor);
			paint.setTextScaleX(2);
			paint.setAntiAlias(true);
			// Labels are one-based, so index 0 is drawn as "1".
			canvas.drawText(Integer.toString(level.index+1), 6*App.instance.densityFactor, 16*App.instance.densityFactor, paint);
			paint.setAntiAlias(false);
		}
	}
    
	private class LevelsAdapter extends BaseAdapter {
		private Context context;

		public LevelsAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			// The count comes from the shared page range, so it changes only after setCurrentPage
			// and the invalidate that follows.
			return lastItem-firstItem+1;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LevelView levelView;  
			// Recycled views are reused as they are, so the level is reassigned on every call
			// below.
			if (convertView == null) {  
				levelView = new LevelView(context);
				levelView.setLayoutParams(new AbsListView.LayoutParams(cellWidth*12, cellHeight*12));
			} else {
	            levelView = (LevelView) convertView;
	        }			
			levelView.level = levelProvider.getLevel(firstItem+position);
			return levelView;  	
        }

	}
}
