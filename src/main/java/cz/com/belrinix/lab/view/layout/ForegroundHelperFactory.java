/*
 * Chooses how a layout gets its foreground. On platforms with native support, every layout shares
 * one stub helper whose methods do nothing. Otherwise each layout gets its own ForegroundHelper.
 * The layouts call hasNativeSupport again in setForeground and getForeground to pick the platform
 * path or the helper path.
 */
package cz.com.belrinix.lab.view.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ForegroundHelperFactory {

        /**
         * init is overridden, so the superclass constructor's call to init reaches the empty
         * version and never touches the null layout and context. The stub keeps no state, so one
         * instance serves every layout; getForeground is not overridden and returns null.
         */
        private static ForegroundHelper STUB_HELPER = new ForegroundHelper(null, null, null, 0) {
                @Override
                void drawableHotspotChanged(float x, float y) {}

                @Override
                void drawableStateChanged() {}

                @Override
                void init(ViewGroup layout, Context context, AttributeSet attrs, int defStyle) {}

                @Override
                void onSizeChanged(int w, int h, int oldw, int oldh) {}

                @Override
                boolean verifyDrawable(Drawable who) { return false; }

                @Override
                void jumpDrawablesToCurrentState() {}

                @Override
                void dispatchDraw(Canvas canvas) {}

                @Override
                void setForeground(Drawable drawable) {}
        };


        public static ForegroundHelper getInstance(
                ViewGroup layout,
                Context context, AttributeSet attrs, int defStyle) {
                // The support check decides between the shared stub and a new helper bound to this
                // layout.
                return ForegroundHelperFactory.hasNativeSupport(context)
                        ? STUB_HELPER
                        : new ForegroundHelper(layout, context, attrs, defStyle);
        }

        public static boolean hasNativeSupport(Context context) {
                // Both the app's target SDK and the running device must be at API level 23 or
                // higher, the level where View gained setForeground.
                return context
                        .getApplicationInfo().targetSdkVersion >= 23
                        && Build.VERSION.SDK_INT >= 23;
        }
}
