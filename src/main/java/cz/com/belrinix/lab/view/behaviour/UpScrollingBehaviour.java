/*
 * Mirrors the parent behaviour for a child near the top. It hides the child by sliding it upward
 * when consumed scrolling goes up, and shows it again on downward scrolling. It reuses the
 * parent's flags, listener and animation methods and changes only the direction test and the
 * distance to move.
 */
package cz.com.belrinix.lab.view.behaviour;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class UpScrollingBehaviour<V extends View>
                extends DownScrollingBehaviour<V> {

        public UpScrollingBehaviour(Context context, AttributeSet attrs) {
                super(context, attrs);
        }

        @Override
        public void onNestedScroll(CoordinatorLayout coordinatorLayout, V child,
                                   View target, int dxConsumed, int dyConsumed,
                                   int dxUnconsumed, int dyUnconsumed) {
                if (dyConsumed == 0) {
                        // Nothing happening here..
                        return;
                }

                final boolean scrollingDown = dyConsumed > 0;

                // The directions are swapped from the parent: a downward scroll shows the child,
                // an upward one hides it.
                if (scrollingDown && isChildHidden(child)) {
                        onAnimateIn(child);
                } else if (!scrollingDown && !mAnimatingOut && !isChildHidden(child)) {
                        onAnimateOut(child);
                }
        }

        @Override
        protected void onAnimateIn(V child) {
                performAnimateIn(child, (int) -child.getTranslationY());
        }

        @Override
        protected void onAnimateOut(V child) {
                // Moving up by the child's bottom coordinate puts its bottom edge at the parent's
                // top, e.g. top 0 and bottom 168 give -168.
                performAnimateOut(child, -child.getBottom());
        }
}
