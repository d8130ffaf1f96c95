/*
 * Hides a child of a CoordinatorLayout by sliding it below the parent's bottom edge when a nested
 * vertical scroll consumes downward movement, and slides it back when consumed movement goes the
 * other way. onStartNestedScroll accepts the scroll, onNestedScroll picks a direction from
 * dyConsumed, the onAnimateIn and onAnimateOut hooks work out a distance, and performAnimateIn and
 * performAnimateOut animate by it. The flags mAnimatingOut and mHidden are shared with subclasses
 * and, with the animation listener, decide which animation may start next.
 */
package cz.com.belrinix.lab.view.behaviour;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

/**
 * Slides the child off the bottom of its CoordinatorLayout while content scrolls down and back
 * while it scrolls up; it sets INVISIBLE once fully out.
 */
public class DownScrollingBehaviour<V extends View>
                extends CoordinatorLayout.Behavior<V> {

        /**
         * A single static instance serves every behaviour and both directions, so in and out
         * animations ease the same way.
         */
        private static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();

        /**
         * True from the start of a hide animation until it ends or is cancelled, so repeated
         * downward scroll events during the slide do not stack more hide animations.
         */
        protected boolean mAnimatingOut = false;
        /**
         * Becomes true only when a hide animation finishes and false as soon as a show begins, so
         * during the slide-out the child still counts as shown.
         */
        protected boolean mHidden = false;

        /**
         * CoordinatorLayout needs this two-argument constructor to create the behaviour from a
         * layout_behavior attribute.
         */
        public DownScrollingBehaviour(Context context, AttributeSet attrs) {
                super(context, attrs);
        }

        @Override
        public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child,
                                           View directTargetChild, View target, int nestedScrollAxes) {
                // Only a pure vertical scroll is accepted here; any other axes value is left to
                // the base class.
                return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL ||
                        super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target,
                                nestedScrollAxes);
        }

        @Override
        public void onNestedScroll(CoordinatorLayout coordinatorLayout, V child,
                                   View target, int dxConsumed, int dyConsumed,
                                   int dxUnconsumed, int dyUnconsumed) {
                // A zero value gives no direction, e.g. when the scrolling view is already at its
                // end and consumed nothing.
                if (dyConsumed == 0) {
                        // Nothing happening here..
                        return;
                }

                // Positive consumed dy means the content moved on toward later items.
                final boolean scrollingDown = dyConsumed > 0;

                // Because mHidden stays false while hiding, an upward scroll during the slide-out
                // matches neither branch and the child keeps sliding out.
                if (scrollingDown && !mAnimatingOut && !isChildHidden(child)) {
                        onAnimateOut(child);
                } else if (!scrollingDown && isChildHidden(child)) {
                        onAnimateIn(child);
                }
        }

        /**
         * Subclasses can override this hook; here it only reports the flag.
         */
        protected boolean isChildHidden(V child) {
                return mHidden;
        }

        protected void onAnimateIn(V child) {
                // Negating the current translation brings the child back to zero offset, e.g. a
                // translationY of 120 gives a move of -120.
                performAnimateIn(child, (int) -child.getTranslationY());
        }

        protected void onAnimateOut(V child) {
                // Distance from the child's top to the parent's bottom, e.g. parent 1920 and top
                // 1800 give 120 pixels, enough to push the whole child below the parent. Assumes
                // the direct parent is a CoordinatorLayout.
                performAnimateOut(child, ((CoordinatorLayout) child.getParent()).getHeight() - child.getTop());
        }

        /**
         * translationYBy adds to the current translation, so distance is relative to wherever the
         * child sits now.
         */
        protected void performAnimateOut(final V child, int distance) {
                ViewCompat.animate(child)
                        .translationYBy(distance)
                        .setInterpolator(INTERPOLATOR)
                        .withLayer()
                        .setListener(new ViewPropertyAnimatorListener() {
                                @Override
                                public void onAnimationStart(View view) {
                                        // Set when the animation actually starts, which is what
                                        // onNestedScroll checks before starting another hide.
                                        mAnimatingOut = true;
                                }

                                @Override
                                public void onAnimationCancel(View view) {
                                        // A cancelled hide clears the flag but leaves mHidden
                                        // false, so the child still counts as shown.
                                        mAnimatingOut = false;
                                }

                                @Override
                                public void onAnimationEnd(View view) {
                                        mAnimatingOut = false;
                                        mHidden = true;
                                        // INVISIBLE stops touches and drawing once off screen but,
                                        // unlike GONE, still gets the nested scrolls that bring it
                                        // back; performAnimateIn makes it VISIBLE again first.
                                        view.setVisibility(View.INVISIBLE);
                                }
                        })
                        .start();
        }

        protected void performAnimateIn(V child, int distance) {
                // The flag and visibility are reset before animating because the finished hide
                // left the child INVISIBLE.
                mHidden = false;
                child.setVisibility(View.VISIBLE);
                // setListener(null) drops the hide listener, so the end of this show animation
                // neither sets mHidden nor makes the child INVISIBLE.
                ViewCompat.animate(child)
                        .translationYBy(distance)
                        .setInterpolator(INTERPOLATOR)
                        .withLayer()
                        .setListener(null)
                        .start();
        }

        /**
         * Returning true for every sibling makes each of them a dependency of the child.
         */
        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, V child, View dependency) {
                return true;
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, V child, View dependency) {
                // Each dependency change is reported as a change to the child, though nothing is
                // moved here.
                return true;
        }
}
