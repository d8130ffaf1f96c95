/*
 * Builds a LinearLayout that can draw a foreground drawable. When ForegroundHelperFactory reports
 * native support, it uses the platform's own foreground and gets a no-op helper. Otherwise a real
 * ForegroundHelper stores the drawable. Each drawing, state, size and hotspot callback runs the
 * superclass first and then forwards to the helper, so the same calls work in both cases.
 */
package cz.com.belrinix.lab.view.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FLinearLayout extends LinearLayout {

        /**
         * Assigned in every constructor, after the superclass constructor, so it is set before
         * later callbacks forward to it.
         */
        private ForegroundHelper mForegroundHelper;

        public FLinearLayout(Context context) {
                super(context);
                mForegroundHelper = ForegroundHelperFactory.getInstance(this, context, null, 0);
        }

        public FLinearLayout(Context context, AttributeSet attrs) {
                // Passes a default style of 0 explicitly so the helper reads attributes with the
                // same style.
                super(context, attrs, 0);
                mForegroundHelper = ForegroundHelperFactory.getInstance(this, context, attrs, 0);
        }

        public FLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
                super(context, attrs, defStyleAttr);
                mForegroundHelper = ForegroundHelperFactory.getInstance(this, context, attrs, defStyleAttr);
        }

        @Override
        public void drawableHotspotChanged(float x, float y) {
                super.drawableHotspotChanged(x, y);
                // Moves a ripple-style foreground's hotspot to the touch point.
                mForegroundHelper.drawableHotspotChanged(x, y);
        }

        @Override
        protected void drawableStateChanged() {
                super.drawableStateChanged();
                // Gives the foreground the layout's pressed, focused and other states.
                mForegroundHelper.drawableStateChanged();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                mForegroundHelper.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                // Drawn after the children so the foreground covers them.
                mForegroundHelper.dispatchDraw(canvas);
        }

        @Override
        protected boolean verifyDrawable(Drawable who) {
                // Lets invalidations from the helper's drawable redraw this layout; the no-op
                // helper always answers false.
                return super.verifyDrawable(who) || mForegroundHelper.verifyDrawable(who);
        }

        @Override
        public void jumpDrawablesToCurrentState() {
                super.jumpDrawablesToCurrentState();
                mForegroundHelper.jumpDrawablesToCurrentState();
        }

        @Override
        public void setForeground(Drawable drawable) {
                // The native check is evaluated from the context on every call, matching the
                // choice the factory made at construction.
                if (ForegroundHelperFactory.hasNativeSupport(getContext())) {
                        super.setForeground(drawable);
                } else {
                        mForegroundHelper.setForeground(drawable);
                }
        }

        @Override
        public Drawable getForeground() {
                // Reads from the same place setForeground wrote to.
                return ForegroundHelperFactory.hasNativeSupport(getContext()) ? super.getForeground() : mForegroundHelper
                        .getForeground();
        }
}
