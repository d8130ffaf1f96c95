/*
 * Draws a centred row of white circles, one per page, with the active page's circle opaque and the
 * others faded. setDotsCount changes the row's size, so it asks for a new layout as well as a
 * redraw, while setActiveItem only redraws. Dot size and spacing are given in dp and converted to
 * pixels once, in the constructor.
 */
package cz.com.belrinix.lab.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, centred in the view; the dot of the active page is opaque.
 */
public class DotIndicatorView extends View {

    private static final int DOT_SIZE_DP = 6;
    private static final int DOT_SPACING_DP = 6;
    /**
     * Alpha for inactive dots, 0x66 of 0xFF, about 40% opacity.
     */
    private static final int INACTIVE_ALPHA = 0x66;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDotSize;
    private final float mDotSpacing;
    private int mDotsCount;
    private int mActiveItem;

    public DotIndicatorView(Context context) {
        this(context, null);
    }

    public DotIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mDotSize = DOT_SIZE_DP * density;
        mDotSpacing = DOT_SPACING_DP * density;
        mPaint.setColor(Color.WHITE);
    }

    /**
     * @param count number of dots; 0 draws none
     */
    public void setDotsCount(int count) {
        mDotsCount = count;
        requestLayout();
        invalidate();
    }

    public void setActiveItem(int position) {
        mActiveItem = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width covers the dots, the gaps between them and the padding. For example, 3 dots at
        // density 2 give 3*12 + 2*12 = 60 px.
        int width = (int) Math.ceil(mDotsCount * mDotSize + Math.max(0, mDotsCount - 1) * mDotSpacing)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(mDotSize) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float rowWidth = mDotsCount * mDotSize + Math.max(0, mDotsCount - 1) * mDotSpacing;
        float radius = mDotSize / 2;
        // The row is centred, then x is moved one radius right, so x starts at the first dot's
        // centre.
        float x = (getWidth() - rowWidth) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < mDotsCount; i++) {
            // An active position outside 0..count-1 leaves every dot faded.
            mPaint.setAlpha(i == mActiveItem ? 0xFF : INACTIVE_ALPHA);
            canvas.drawCircle(x, y, radius, mPaint);
            x += mDotSize + mDotSpacing;
        }
    }
}
