/*
 * Gives a ViewGroup a foreground drawable where the platform does not. init reads
 * android:foreground and records any nine-patch background padding. The owning layout then
 * forwards its size, state, hotspot, drawing and verification callbacks here. setForeground swaps
 * the drawable, attaches it to the layout as its callback and updates the bounds. The drawable,
 * the layout and the padding rectangle are state kept across all of these calls.
 */
package cz.com.belrinix.lab.view.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ForegroundHelper {

        /**
         * The foreground drawable, or null when none is set; every callback checks for null first.
         */
        private Drawable mForegroundSelector;
        private ViewGroup mLayout;
        /**
         * Allocated only when the background is a NinePatchDrawable.
         */
        private Rect mRectPadding;
        /**
         * When true, the foreground is inset by mRectPadding instead of filling the whole layout.
         */
        private boolean mUseBackgroundPadding = false;

        protected ForegroundHelper(ViewGroup layout, Context context, AttributeSet attrs, int defStyle) {
                init(layout, context, attrs, defStyle);
        }

        void init(ViewGroup layout, Context context, AttributeSet attrs, int defStyle) {
                mLayout = layout;

                // Reads only the foreground attribute; the array has one entry, so index 0 below
                // is that attribute.
                TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.foreground });

                // Get the foreground drawable
                final Drawable foreground = typedArray.getDrawable(0);
                if (foreground != null) {
                        setForeground(foreground);
                }

                // The TypedArray is recycled as soon as the drawable has been read.
                typedArray.recycle();

                // The background is read once here, while the layout is still being constructed.
                checkNinePatch(layout);
        }

        /**
         * This method checks if the layout using a NinePatch background. When
         * that's the case, it extracts the padding from the
         * background NinePatch to be able to draw the ripple correctly (without overlapping the
         * transparent part)
         *
         * @param layout The layout passed in the constructor
         */
        private void checkNinePatch(ViewGroup layout) {
                if (layout.getBackground() instanceof NinePatchDrawable) {
                        NinePatchDrawable patchBg = (NinePatchDrawable) layout.getBackground();
                        if (patchBg != null) {
                                mRectPadding = new Rect();
                                // getPadding returns true only when the nine-patch defines some
                                // non-zero padding.
                                if (patchBg.getPadding(mRectPadding)) {
                                        mUseBackgroundPadding = true;
                                }
                        }
                }
        }

        void drawableHotspotChanged(float x, float y) {
                if (mForegroundSelector != null) {
                        mForegroundSelector.setHotspot(x, y);
                }
        }

        void drawableStateChanged() {
                if (mForegroundSelector != null && mForegroundSelector.isStateful()) {
                        mForegroundSelector.setState(mLayout.getDrawableState());
                }
        }

        void onSizeChanged(int w, int h, int oldw, int oldh) {
                // Update the bound of the foreground drawable, if any.
                if (mForegroundSelector != null) {
                        if (mUseBackgroundPadding) {
                                // For example, a 200 by 100 layout with padding 8, 8, 8 and 12
                                // gives bounds from (8, 8) to (192, 88).
                                mForegroundSelector.setBounds(mRectPadding.left,
                                        mRectPadding.top,
                                        w - mRectPadding.right,
                                        h - mRectPadding.bottom);
                        } else {
                                mForegroundSelector.setBounds(0, 0, w, h);
                        }
                }
        }

        void dispatchDraw(Canvas canvas) {
                // Draw the selector, if any
                if (mForegroundSelector != null) {
                        mForegroundSelector.draw(canvas);
                }
        }

        boolean verifyDrawable(Drawable who) {
                // An identity test, so only the exact drawable object stored here is accepted.
                return who == mForegroundSelector;
        }

        void jumpDrawablesToCurrentState() {
                if (mForegroundSelector != null) {
                        mForegroundSelector.jumpToCurrentState();
                }
        }

        void setForeground(Drawable drawable) {
                // Setting the same drawable again does nothing.
                if (mForegroundSelector == drawable) {
                        return;
                }

                if (mForegroundSelector != null) {
                        // The old drawable is detached so it can no longer invalidate or schedule
                        // work on the layout.
                        mForegroundSelector.setCallback(null);
                        mLayout.unscheduleDrawable(mForegroundSelector);
                }

                mForegroundSelector = drawable;

                if (drawable != null) {
                        // Enables the layout's own drawing while a foreground exists; clearing the
                        // foreground disables it again.
                        mLayout.setWillNotDraw(false);
                        // With the layout as callback, animated or stateful drawables can
                        // invalidate it, and verifyDrawable accepts them.
                        drawable.setCallback(mLayout);
                        if (drawable.isStateful()) {
                                drawable.setState(mLayout.getDrawableState());
                        }
                } else {
                        mLayout.setWillNotDraw(true);
                }

                // Bounds for the current size; onSizeChanged sets them again when it changes.
                onSizeChanged(mLayout.getWidth(), mLayout.getHeight(), mLayout.getWidth(), mLayout.getHeight());
                // A layout request and a redraw follow so the new drawable shows at once.
                mLayout.requestLayout();
                mLayout.invalidate();
        }

        Drawable getForeground() {
                return mForegroundSelector;
        }
}
