/*
 * Pre-Lollipop pressed highlight: keeps an alpha-only copy of a mask bitmap and, only while the
 * state set contains pressed, paints that shape in the selection colour at the canvas origin.
 */
package cz.com.belrinix.lab.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

public class MaskDrawable extends Drawable {

    private boolean mPressed;
    private final Bitmap mMask;
    private Paint mXferPaint = new Paint();

    private int mSelectionColor;

    public MaskDrawable(Bitmap mask, int selectionColor) {
        mXferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        mSelectionColor = selectionColor;
        // Drawing an ALPHA_8 bitmap with a paint fills its opaque pixels with the paint's colour,
        // which is how the mask takes the selection colour.
        mMask = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ALPHA_8);
        new Canvas(mMask).drawBitmap(mask, 0, 0, null);
        mXferPaint.setColor(mSelectionColor);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mPressed) {
            canvas.drawBitmap(mMask, 0, 0, mXferPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Replaces the alpha taken from the selection colour, since both live in the same paint.
        mXferPaint.setAlpha(alpha);
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean wasPressed = mPressed;
        // Pressed is recomputed from the whole set: {enabled, pressed} sets it, {enabled} clears
        // it, and true is returned only when it flips.
        mPressed = false;

        for (int state : stateSet) {
            if (state == android.R.attr.state_pressed) {
                mPressed = true;
            }
        }


        boolean pressedChange = mPressed != wasPressed;
        if (pressedChange) {
            invalidateSelf();
        }
        return pressedChange;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mXferPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Draws only within the mask and only while pressed, so never opaque, whatever the colour.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        // Without this, onStateChange would never be called.
        return true;
    }
}
