/*
 * Paints the shared App background bitmap at the origin, or a solid color from fill when no
 * background exists.
 */
package biz.valdelix.blockpuzzle.mew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class Bg extends View {

    public Bitmap background;
    public Integer fill;

    public Bg(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Bg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Bg(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas != null) {
            if (App.instance != null && App.instance.background != null) {
                canvas.drawBitmap(App.instance.background, 0, 0, null);
            } else {
                // Only the low 24 bits of fill count: 0x336699 draws red 0x33, green 0x66, blue
                // 0x99.
                canvas.drawRGB((fill & 0xFF0000) >> 16, (fill & 0xFF00) >> 8,
                        (fill & 0xFF)
                );

            }

        }
    }
}
