/*
 * Plays a shutter flash on an overlay view. The overlay is made opaque and visible, then after a
 * 50 ms delay fades to transparent over FADE_OUT_TIME milliseconds. At the end it is hidden and
 * the subclass's onShutterAnimationFinished is called.
 */
package cz.com.belrinix.lab.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public abstract class ShutterAnimator {

    private static final int FADE_OUT_TIME = 200;

    private View mShutterOverlay;

    public ShutterAnimator(View shutterOverlay){
        mShutterOverlay = shutterOverlay;
    }

    public void startShutterAnimation() {
        mShutterOverlay.setAlpha(1f);
        mShutterOverlay.setVisibility(View.VISIBLE);
        mShutterOverlay.animate().setStartDelay(50).alpha(0.0f).setDuration(FADE_OUT_TIME).setListener(mFadeOutListener);
    }

    public abstract void onShutterAnimationFinished();

    private AnimatorListenerAdapter mFadeOutListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Clears the listener from the view's shared animator so later animations on the
            // overlay do not call back again.
            mShutterOverlay.animate().setListener(null);
            mShutterOverlay.setVisibility(View.INVISIBLE);
            onShutterAnimationFinished();
        }
    };
}
