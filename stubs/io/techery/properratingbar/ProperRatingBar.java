/*
 * Stand-in for io.techery.properratingbar.ProperRatingBar (a rating bar view; not served by Maven
 * Central): draws a row of ticks with the first setRating(int) of them filled.
 */
package io.techery.properratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProperRatingBar extends View {

    private static final int TOTAL_TICKS = 3;
    private static final int TICK_SIZE_DP = 10;
    private static final int TICK_SPACING_DP = 4;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mTickSize;
    private final float mTickSpacing;
    private int mRating;

    public ProperRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProperRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mTickSize = TICK_SIZE_DP * density;
        mTickSpacing = TICK_SPACING_DP * density;
        mPaint.setColor(Color.rgb(0xFF, 0xB3, 0x00));
        mPaint.setStrokeWidth(density);
    }

    public void setRating(int rating) {
        mRating = rating;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(TOTAL_TICKS * mTickSize + (TOTAL_TICKS - 1) * mTickSpacing)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(mTickSize) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = mTickSize / 2 - mPaint.getStrokeWidth();
        float x = getPaddingLeft() + mTickSize / 2;
        float y = getPaddingTop() + mTickSize / 2;
        for (int i = 0; i < TOTAL_TICKS; i++) {
            mPaint.setStyle(i < mRating ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x, y, radius, mPaint);
            x += mTickSize + mTickSpacing;
        }
    }
}
