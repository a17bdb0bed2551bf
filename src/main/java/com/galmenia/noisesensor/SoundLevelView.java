/*
 * Holds the latest level and threshold passed to setLevel and redraws all bars from them. Each
 * bar's colour depends on where its index falls against those two values.
 */
package com.galmenia.noisesensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Bar meter of ten bars: the first level bars are lit, green up to the threshold and red above
 * it; the rest are dim grey.
 */
public class SoundLevelView extends View {
    private static final int BARS = 10;
    private final Paint paint = new Paint();
    /**
     * Package-private so tests can read the last values set.
     */
    int level;
    int threshold;

    public SoundLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLevel(int level, int threshold) {
        this.level = level;
        this.threshold = threshold;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Float division spreads the width evenly. At 500 px each bar gets 50 px, and the 2 px
        // inset on each side makes bar 3 span 152 to 198, leaving 4 px gaps between bars.
        float barWidth = getWidth() / (float) BARS;
        for (int i = 0; i < BARS; i++) {
            // With level 8 and threshold 5, bars 0 to 4 are green, 5 to 7 red and 8 to 9 grey. A
            // level of 10 or more lights every bar; 0 or less lights none.
            if (i >= level) {
                paint.setColor(0xFFDDDDDD);
            } else if (i < threshold) {
                paint.setColor(0xFF2E7D32);
            } else {
                paint.setColor(0xFFD32F2F);
            }
            canvas.drawRect(i * barWidth + 2, 0, (i + 1) * barWidth - 2, getHeight(), paint);
        }
    }
}
