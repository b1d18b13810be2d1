/*
 * A custom Android view that draws a sliding-block puzzle board and lets the player drag blocks
 * with a finger. The drawing code paints every board cell from the image set's bitmaps and
 * outlines each block. It also marks the target area and, in one slide mode, a floating copy of
 * the dragged block. Touch handling picks a block on ACTION_DOWN and keeps that drag state in
 * fields. On each move it shifts the block according to slideMode, rebuilds the model and checks
 * for a finished level.
 */
package biz.valdelix.blockpuzzle.mew;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import biz.valdelix.blockpuzzle.mew.model.Block;
import biz.valdelix.blockpuzzle.mew.model.Coordinate;
import biz.valdelix.blockpuzzle.mew.model.Model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Panel extends View {

    private Paint paint = new Paint();
    /**
     * Pixel position of the ACTION_DOWN that started the current drag.
     */
    private float lastDownX, lastDownY;
    private Block moveBlock;
    /**
     * lastMoveX/Y is the reference point for SLIDE_CLASSIC, reset only when a full cell step is
     * taken on that axis. lastMoveX2/Y2 is the latest finger position, used for the 1-pixel move
     * filter and the SLIDE_NO_PUSH drag offset.
     */
    private float lastMoveX, lastMoveX2;
    private float lastMoveY, lastMoveY2;

    /**
     * Cell of the dragged block's first coordinate at ACTION_DOWN, the baseline that
     * slideNoPushHelper measures cell offsets from.
     */
    private int npmsx, npmsy;

    /**
     * Block grid position at ACTION_DOWN; used to compute offsets and to restore the block when a
     * gesture ends in an invalid layout.
     */
    private int movedBlockStartX, movedBlockStartY;
    /**
     * Board cell under the finger at ACTION_DOWN.
     */
    private int downIX, downIY;

    /**
     * game, model and imgs must be set before the view is drawn or touched, because both paths use
     * them without null checks.
     */
    public Main game;
    public Model model;
    public Imgs4 imgs;

    /**
     * One of the four SLIDE_ constants below; any other value draws like the push modes, and moves
     * then change nothing.
     */
    public int slideMode;

    public static final int SLIDE_CLASSIC = 1;
    public static final int SLIDE_CLASSIC_SENSITIVE = 2;
    public static final int SLIDE_NO_PUSH = 3;
    public static final int SLIDE_NO_PUSH2 = 4;

    /**
     * Grid position that the floating copy of the dragged block is drawn from. It stays at the
     * start position in SLIDE_NO_PUSH and follows the block in SLIDE_NO_PUSH2.
     */
    private byte moveBlockShadowX, moveBlockShadowY;
    /**
     * Last block position that passed model.isBlockLayoutOK(); an invalid step snaps the block
     * back to it.
     */
    private int lastCorrectX, lastCorrectY;

    /**
     * When false, onDrawClassic prints the level's cell count (width times height) at the top
     * right.
     */
    public boolean always_show_rectangle = false;
    public String theme = "light";

    @Override
    protected void onDraw(Canvas c) {
        onDrawClassic(c);
    }

    protected void onDrawClassic(Canvas c) {
        boolean light = theme.equals("light");
        paint.setColor(Color.LTGRAY);
        paint.setAntiAlias(true);
        // Translucent black frame on the light theme, slightly stronger translucent white
        // otherwise.
        if (theme.equals("light")) {
            paint.setColor(Color.BLACK);
            paint.setAlpha(32);
        } else {
            paint.setColor(Color.WHITE);
            paint.setAlpha(48);
        }
        // Rounded rectangle covering the level's width by height cells, offset by Model.shiftLeft
        // and Model.shiftDown cells; corner radius is an eighth of a cell.
        c.drawRoundRect(
                new RectF(imgs.width * Model.shiftLeft, imgs.width * Model.shiftDown, (model.level.width + Model.shiftLeft) * imgs.width,
                        (model.level.height + Model.shiftDown) * imgs.width), imgs.width / 8, imgs.width / 8, paint);
        paint.setAntiAlias(false);
        Block b;
        for (int y = 0; y < App.instance.BOARD_HEIGHT; y++)
            for (int x = 0; x < App.instance.BOARD_WIDTH; x++) {
                b = model.findBlock(x, y);
                int item = model.board[y][x];
                // In SLIDE_NO_PUSH the dragged block's cells are drawn at its current snapped
                // board position without the white highlight, because a separate floating copy
                // follows the finger below. Empty cells are skipped in this branch too when
                // moveBlock is null.
                if (slideMode == SLIDE_NO_PUSH && b == moveBlock) {
                    // dragged block: draw it at its current board position
                    if (item != 0) {
                        paint.setAlpha(200);

                        // Fails with a message listing screen size, board size and Main.diff2 when
                        // the image set has no bitmap for this cell's value.
                        if (imgs.imgs[model.board[y][x]] == null)
                            throw new NullPointerException(App.instance.width + " " + App.instance.height + " " + App.instance.BOARD_WIDTH + " " + App.instance.BOARD_HEIGHT + " " + Main.diff2);

                        c.drawBitmap(imgs.imgs[model.board[y][x]], imgs.width * x, imgs.width * y, paint);
                        if (light)
                            paint.setColor(Color.BLACK);
                        else
                            paint.setColor(Color.WHITE);
                        paint.setAlpha(200);
                        paint.setStrokeWidth(2 * App.instance.densityFactor);

                        // An edge is stroked only where the neighbouring cell holds a different
                        // value, so each block gets one outline around its shape and no inner grid
                        // lines.
                        if (model.get(x, y - 1) != item)
                            c.drawLine(imgs.width * x, imgs.width * y, (x + 1) * imgs.width, imgs.width * y, paint);
                        if (model.get(x + 1, y) != item)
                            c.drawLine((x + 1) * imgs.width, imgs.width * y, (x + 1) * imgs.width, (y + 1) * imgs.width, paint);
                        if (model.get(x - 1, y) != item)
                            c.drawLine(imgs.width * x, imgs.width * y, imgs.width * x, (y + 1) * imgs.width, paint);
                        if (model.get(x, y + 1) != item)
                            c.drawLine(imgs.width * x, (y + 1) * imgs.width, (x + 1) * imgs.width, (y + 1) * imgs.width, paint);
                    }
                    continue;
                }
                if (item != 0) {
                    paint.setAlpha(200);

                    if (imgs.imgs[model.board[y][x]] == null)
                        throw new NullPointerException(App.instance.width + " " + App.instance.height + " " + App.instance.BOARD_WIDTH + " " + App.instance.BOARD_HEIGHT + " " + Main.diff2);

                    c.drawBitmap(imgs.imgs[model.board[y][x]], imgs.width * x, imgs.width * y, paint);
                    // setColor resets alpha, so on the light theme the outline is opaque black,
                    // while the dark theme's white outline is given alpha 208 again.
                    if (light)
                        paint.setColor(Color.BLACK);
                    else {
                        paint.setColor(Color.WHITE);
                        paint.setAlpha(208);
                    }
                    paint.setStrokeWidth(2 * App.instance.densityFactor);

                    if (model.get(x, y - 1) != item)
                        c.drawLine(imgs.width * x, imgs.width * y, (x + 1) * imgs.width, imgs.width * y, paint);
                    if (model.get(x + 1, y) != item)
                        c.drawLine((x + 1) * imgs.width, imgs.width * y, (x + 1) * imgs.width, (y + 1) * imgs.width, paint);
                    if (model.get(x - 1, y) != item)
                        c.drawLine(imgs.width * x, imgs.width * y, imgs.width * x, (y + 1) * imgs.width, paint);
                    if (model.get(x, y + 1) != item)
                        c.drawLine(imgs.width * x, (y + 1) * imgs.width, (x + 1) * imgs.width, (y + 1) * imgs.width, paint);
                }
                // The dragged block is dimmed with a half-transparent white fill in the push
                // modes.
                if (b != null && b == moveBlock) {
                    paint.setColor(Color.WHITE);
                    paint.setAlpha(128);
                    paint.setStyle(Paint.Style.FILL);
                    c.drawRect(imgs.width * x, imgs.width * y, (x + 1) * imgs.width, (y + 1) * imgs.width,
                            paint);
                }
            }
        // Floating copy of the dragged block, drawn opaque at its shadow position plus the raw
        // finger offset since ACTION_DOWN, so it tracks the finger pixel for pixel.
        if (slideMode == SLIDE_NO_PUSH) {
            paint.setAlpha(255);
            b = moveBlock;
            if (b != null) {
                {
                    for (Coordinate co : b.coordinates)
                        c.drawBitmap(imgs.imgs[b.color], (co.x + moveBlockShadowX) * imgs.width + (int) (lastMoveX2 - lastDownX),
                                (co.y + moveBlockShadowY) * imgs.width + (int) (lastMoveY2 - lastDownY), paint);
                }
            }
        }
        paint.setAntiAlias(true);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(imgs.width);
        paint.setTextAlign(Paint.Align.RIGHT);
        // Right-aligned at the board's right edge with its baseline one cell from the top.
        if (!always_show_rectangle) {
            c.drawText(String.valueOf(model.level.width * model.level.height), imgs.width * App.instance.BOARD_WIDTH, imgs.width, paint);
        }
    }

    /**
     * Time of the last "level completed" toast, used to show it at most once every 4 seconds.
     */
    private long lastTimeCompleted = 0;

    /**
     * Returns the block in the touched cell. If that cell is empty, it samples the points offset
     * by imgs.crossPoints around the touch. It then returns the block hit most often, or null when
     * no sample hits a block.
     */
    private Block findMoveBlock(float x, float y) {
        HashMap<Block, Integer> counter = new HashMap<Block, Integer>();

        int ix = (int) (x / imgs.width);
        int iy = (int) (y / imgs.width);
        Block moveBlock = model.findBlock(ix, iy);

        if (moveBlock == null) {
            for (int i = 0; i < imgs.crossPoints.length; i++) {
                ix = (int) ((imgs.crossPoints[i][0] + x) / imgs.width);
                iy = (int) ((imgs.crossPoints[i][1] + y) / imgs.width);
                moveBlock = model.findBlock(ix, iy);
                if (moveBlock != null) {
                    Integer c = counter.get(moveBlock);
                    if (c == null) {
                        counter.put(moveBlock, 1);
                    } else {
                        counter.put(moveBlock, c + 1);
                    }
                }
            }
            int k = -1;
            if (counter.size() > 0) {
                Set<Map.Entry<Block, Integer>> set = counter.entrySet();
                for (Map.Entry<Block, Integer> e : set) {
                    // Only a strictly higher count replaces the current choice, so among tied
                    // blocks the one met first in HashMap iteration order wins.
                    if (e.getValue() > k) {
                        moveBlock = e.getKey();
                        k = e.getValue();
                    }
                }
            } else
                moveBlock = null;
        }
        return moveBlock;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        switch (e.getAction()) {
            // Records the start of a gesture. If a block was hit, it also saves its start
            // position, resets the shadow and last-valid position, and computes the cell of its
            // first coordinate.
            case MotionEvent.ACTION_DOWN:
                lastDownX = x;
                lastDownY = y;
                lastMoveX = x;
                lastMoveY = y;
                lastMoveX2 = x;
                lastMoveY2 = y;
                downIX = (int) (x / imgs.width);
                downIY = (int) (y / imgs.width);
                moveBlock = findMoveBlock(x, y);
                if (moveBlock != null) {
                    movedBlockStartX = moveBlock.x;
                    movedBlockStartY = moveBlock.y;
                    moveBlockShadowX = moveBlock.x;
                    moveBlockShadowY = moveBlock.y;
                    Coordinate co = moveBlock.coordinates.get(0);
                    d.left = (co.x + moveBlockShadowX) * imgs.width + (int) (lastMoveX2 - lastDownX);
                    d.top = (co.y + moveBlockShadowY) * imgs.width + (int) (lastMoveY2 - lastDownY);
                    d.right = (co.x + 1 + moveBlockShadowX) * imgs.width + (int) (lastMoveX2 - lastDownX);
                    d.bottom = (co.y + 1 + moveBlockShadowY) * imgs.width + (int) (lastMoveY2 - lastDownY);
                    // Adding half a cell before dividing rounds to the nearest cell; here the drag
                    // offset is zero, so the result is that coordinate's cell (for example co.x 1
                    // plus block x 2 gives 3).
                    npmsx = (d.left + imgs.width / 2) / imgs.width;
                    npmsy = (d.top + imgs.width / 2) / imgs.width;
                    lastCorrectX = movedBlockStartX;
                    lastCorrectY = movedBlockStartY;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves of one pixel or less are ignored, so a jittering finger does not trigger
                // moves or redraw work.
                if (moveBlock != null && (Math.abs(x - lastMoveX2) > 1 || Math.abs(y - lastMoveY2) > 1)) {
                    lastMoveX2 = x;
                    lastMoveY2 = y;
                    int dx = 0;
                    int dy = 0;
                    // Moves the block so its cell offset from the start matches the finger's cell
                    // offset from the down cell. Example: down in cell 3, finger now in cell 5,
                    // block already moved 1, so dddx is -1, ddx is -2 and dx is 1.
                    if (slideMode == SLIDE_CLASSIC_SENSITIVE || slideMode == SLIDE_NO_PUSH2) {
                        int mix = (int) (x / imgs.width);
                        int miy = (int) (y / imgs.width);
                        int ddx = downIX - mix;
                        int ddy = downIY - miy;
                        int dddx = movedBlockStartX - moveBlock.x;
                        int dddy = movedBlockStartY - moveBlock.y;
                        dx = dddx - ddx;
                        dy = dddy - ddy;
                    } else if (slideMode == SLIDE_CLASSIC) {
                        float ddx = x - lastMoveX;
                        float ddy = y - lastMoveY;
                        dx = (int) (ddx / imgs.width);
                        dy = (int) (ddy / imgs.width);
                    }
                    if (dx != 0 || dy != 0) {
                        // Only the axis that stepped resets its reference, so partial drag on the
                        // other axis keeps adding up.
                        if (dx != 0)
                            lastMoveX = x;
                        if (dy != 0)
                            lastMoveY = y;
                        if (slideMode == SLIDE_CLASSIC || slideMode == SLIDE_CLASSIC_SENSITIVE) {
                            model.move(moveBlock, dx, dy);
                        } else if (slideMode == SLIDE_NO_PUSH2) {
                            // Clamps so every cell of the block stays on the board: x stays
                            // between -minx and BOARD_WIDTH - maxx - 1 (for minx 0, maxx 2 on an
                            // 8-wide board, 0 to 5).
                            moveBlock.x += dx;
                            moveBlock.y += dy;
                            moveBlock.x = (byte) Math.max(moveBlock.x, -moveBlock.minx);
                            moveBlock.x = (byte) Math.min(moveBlock.x, App.instance.BOARD_WIDTH - moveBlock.maxx - 1);
                            moveBlock.y = (byte) Math.max(moveBlock.y, -moveBlock.miny);
                            moveBlock.y = (byte) Math.min(moveBlock.y, App.instance.BOARD_HEIGHT - moveBlock.maxy - 1);
                            moveBlockShadowX = moveBlock.x;
                            moveBlockShadowY = moveBlock.y;
                            model.refresh();
                            // An overlapping or otherwise invalid layout puts the block back at
                            // its last valid position; the refresh below rebuilds the board either
                            // way.
                            if (!model.isBlockLayoutOK()) {
                                moveBlock.x = (byte) lastCorrectX;
                                moveBlock.y = (byte) lastCorrectY;
                            } else {
                                lastCorrectX = moveBlock.x;
                                lastCorrectY = moveBlock.y;
                            }
                        }
                        model.refresh();
                        invalidate();
                        isDone();
                    }
                    // SLIDE_NO_PUSH leaves dx and dy at zero above and places the block only
                    // through slideNoPushHelper.
                    if (slideMode == SLIDE_NO_PUSH) {
                        slideNoPushHelper();
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Settles the final snapped position and checks for a finished level before the
                // drag state is cleared.
                if (moveBlock != null && slideMode == SLIDE_NO_PUSH) {
                    slideNoPushHelper();
                    isDone();
                }
                moveBlock = null;
                invalidate();
                break;
            // Any other action code restores the start position if the current layout is invalid,
            // then ends the drag.
            default:
                if (moveBlock != null && !model.isBlockLayoutOK()) {
                    moveBlock.x = (byte) movedBlockStartX;
                    moveBlock.y = (byte) movedBlockStartY;
                    model.refresh();
                }
                moveBlock = null;
                invalidate();
                break;
        }
        // Returns false when ACTION_DOWN hit no block, so the view does not receive the rest of
        // that gesture.
        return moveBlock != null;
    }

    /**
     * Reused cell rectangle for the dragged block's first coordinate, to avoid allocating one per
     * touch event.
     */
    private Rect d = new Rect();

    /**
     * Snaps the block to the cell nearest its floating image. Example with 100-pixel cells: the
     * first cell starts at 200 and the finger has moved 160 px, so left is 360, (360+50)/100 is 4,
     * npmsx is 2 and the block moves 2 cells; at 140 px it moves 1.
     */
    private void slideNoPushHelper() {
        Coordinate co = moveBlock.coordinates.get(0);
        d.left = (co.x + moveBlockShadowX) * imgs.width + (int) (lastMoveX2 - lastDownX);
        d.top = (co.y + moveBlockShadowY) * imgs.width + (int) (lastMoveY2 - lastDownY);
        d.right = (co.x + 1 + moveBlockShadowX) * imgs.width + (int) (lastMoveX2 - lastDownX);
        d.bottom = (co.y + 1 + moveBlockShadowY) * imgs.width + (int) (lastMoveY2 - lastDownY);
        int npmsx2 = (d.left + imgs.width / 2) / imgs.width;
        int npmsy2 = (d.top + imgs.width / 2) / imgs.width;
        int dx = npmsx2 - npmsx;
        int dy = npmsy2 - npmsy;
        // The target is always measured from the start position, not added up step by step, so
        // rounding errors cannot build up during a drag.
        moveBlock.x = (byte) (movedBlockStartX + dx);
        moveBlock.y = (byte) (movedBlockStartY + dy);
        moveBlock.x = (byte) Math.max(moveBlock.x, -moveBlock.minx);
        moveBlock.x = (byte) Math.min(moveBlock.x, App.instance.BOARD_WIDTH - moveBlock.maxx - 1);
        moveBlock.y = (byte) Math.max(moveBlock.y, -moveBlock.miny);
        moveBlock.y = (byte) Math.min(moveBlock.y, App.instance.BOARD_HEIGHT - moveBlock.maxy - 1);

        // The board is refreshed before validation and again after a revert, so model.board always
        // matches the block's final position.
        model.refresh();
        if (!model.isBlockLayoutOK()) {
            moveBlock.x = (byte) lastCorrectX;
            moveBlock.y = (byte) lastCorrectY;
            model.refresh();
        } else {
            lastCorrectX = moveBlock.x;
            lastCorrectY = moveBlock.y;
        }
    }

    /**
     * Standard View constructors; the ones taking AttributeSet let the view be inflated from a
     * layout.
     */
    public Panel(Context context) {
        super(context);
    }

    public Panel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Panel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs after each applied move. The toast is shown at most once per 4 seconds, but the level
     * is saved, marked complete and the message refreshed on every call while model.level reports
     * completion.
     */
    private void isDone() {
        if (model.level.isCompleteExtreme()) {
            if (System.currentTimeMillis() - lastTimeCompleted > 4000) {
                lastTimeCompleted = System.currentTimeMillis();
                Toast t = Toast
                        .makeText(game, String.format(game.getString(R.string.level_completed), model.level.index + 1), Toast.LENGTH_SHORT);
                // Shown at the top centre, 64 density-scaled pixels down.
                t.setGravity(Gravity.TOP + Gravity.CENTER_HORIZONTAL, 0, (int) (64 * App.instance.densityFactor));
                t.show();
            }

            LevelProvider lp = LevelProvider.getInstanceByDiff(game, game.diff);
            lp.saveLevel(model.level);
            lp.levelComplete(model.level.index, game.getApplicationContext());
            game.refreshMSG();
        }
    }
}
