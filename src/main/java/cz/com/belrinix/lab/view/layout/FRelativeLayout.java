/*
 * Builds a RelativeLayout with the same foreground support as FLinearLayout. The platform
 * foreground is used where ForegroundHelperFactory reports native support, and ForegroundHelper is
 * used elsewhere. Every drawing, state, size and hotspot override calls the superclass first and
 * then the helper, which is a no-op stub in the native case, so callers need not know which path
 * is active.
 */
package cz.com.belrinix.lab.view.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FRelativeLayout extends RelativeLayout {

        /**
         * Set by each constructor through the factory, which returns a shared stub or a helper
         * bound to this layout.
         */
        private ForegroundHelper mForegroundHelper;

        public FRelativeLayout(Context context) {
                super(context);
                mForegroundHelper = ForegroundHelperFactory.getInstance(this, context, null, 0);
        }

        public FRelativeLayout(Context context, AttributeSet attrs) {
                // The default style is given as 0 so layout and helper read attributes alike.
                super(context, attrs, 0);
                mForegroundHelper = ForegroundHelperFactory.getInstance(this, context, attrs, 0);
        }

        public FRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
                super(context, attrs, defStyleAttr);
                mForegroundHelper = ForegroundHelperFactory.getInstance(this, context, attrs, defStyleAttr);
        }

        @Override
        public void drawableHotspotChanged(float x, float y) {
                super.drawableHotspotChanged(x, y);
                mForegroundHelper.drawableHotspotChanged(x, y);
        }

        @Override
        protected void drawableStateChanged() {
                super.drawableStateChanged();
                // Pushes the layout's current drawable state into a stateful foreground.
                mForegroundHelper.drawableStateChanged();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // Keeps the foreground's bounds in step with the layout's new size.
                mForegroundHelper.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                // Runs after the children are drawn so the foreground is painted above them.
                mForegroundHelper.dispatchDraw(canvas);
        }

        @Override
        protected boolean verifyDrawable(Drawable who) {
                // The helper's foreground only counts as one of this view's drawables when the
                // helper is a real one.
                return super.verifyDrawable(who) || mForegroundHelper.verifyDrawable(who);
        }

        @Override
        public void jumpDrawablesToCurrentState() {
                super.jumpDrawablesToCurrentState();
                mForegroundHelper.jumpDrawablesToCurrentState();
        }

        /**
         * The platform setForeground is reached only after the runtime check for native support,
         * which is why the lint warning is suppressed.
         */
        @SuppressLint("NewApi")
        @Override
        public void setForeground(Drawable drawable) {
                if (ForegroundHelperFactory.hasNativeSupport(getContext())) {
                        super.setForeground(drawable);
                } else {
                        mForegroundHelper.setForeground(drawable);
                }
        }

        @Override
        public Drawable getForeground() {
                // Returns whichever foreground the matching setForeground path stored.
                return ForegroundHelperFactory.hasNativeSupport(getContext()) ? super.getForeground() : mForegroundHelper
                        .getForeground();
        }
}
