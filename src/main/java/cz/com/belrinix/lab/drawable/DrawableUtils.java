/*
 * Gives a FrameLayout a pressed highlight shaped like the non-transparent pixels of another view.
 * The listener waits for a layout pass that yields a drawing cache and then removes itself, so the
 * work runs once. Before Lollipop it builds a MaskDrawable; from Lollipop on it builds a
 * RippleDrawable masked by an alpha copy of the cache.
 */
package cz.com.belrinix.lab.drawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;

import cz.com.belrinix.lab.util.Utils;

public class DrawableUtils {
    public static void setMaskedForeground(final FrameLayout selectableFrame, final View maskableView, @ColorInt final int selectionColor) {
        final Context context = selectableFrame.getContext();
        maskableView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                maskableView.setDrawingCacheEnabled(true);
                Bitmap cache = maskableView.getDrawingCache(false);
                // There is no cache yet, for example before the view has a size; the listener
                // stays registered and tries again on the next layout.
                if (cache == null) {
                    return;
                }
                Utils.removeGlobalLayoutListener(maskableView, this);
                Drawable drawable;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    drawable = new MaskDrawable(cache, selectionColor);
                } else {
                    // ALPHA_8 keeps only transparency, so the ripple is clipped to the drawn
                    // pixels.
                    Bitmap mask = Bitmap.createBitmap(cache.getWidth(), cache.getHeight(), Bitmap.Config.ALPHA_8);
                    new Canvas(mask).drawBitmap(cache, 0, 0, null);
                    BitmapDrawable maskDrawable = new BitmapDrawable(context.getResources(), mask);

                    drawable = new RippleDrawable(ColorStateList.valueOf(selectionColor), null, maskDrawable);
                }

                // The mask is its own bitmap, so the cache can be released now.
                maskableView.setDrawingCacheEnabled(false);
                selectableFrame.setForeground(drawable);
            }
        });
    }
}
