/*
 * Draws a "searching" reveal: a background image, center-cropped into a view-sized bitmap, shows
 * only through an alpha-mask shape that grows and slides from a given start rect toward the view
 * center, with a logo drawable painted on top. setup loads the background and logo through Glide
 * and decodes the shape synchronously, and the OnReadyListener is told once isSetup holds.
 * startAnimation needs setStartRect and a laid-out view, and runs an inset animator, two move
 * animators and a fade-in that all change the shared mViewPort by per-frame deltas. When the
 * viewport first covers the central limit rect, the logo fades out and the AnimationListener hears
 * the end. With animation disabled, onDraw draws the whole background.
 */
package cz.com.belrinix.lab.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.DrawableRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import cz.com.belrinix.lab.camera.Size;

/**
 * View which is able to perform animation of "searching"
 */

public class AnimatedImageView extends View {

    /**
     * Duration in milliseconds of the inset and move animators, set by setupAnimator.
     */
    public static final int DURATION = 500;
    /**
     * Duration in milliseconds of both fades; it replaces DURATION after setupAnimator has run.
     */
    public static final int FADE_DURATION = 350;
    /**
     * Fraction of the view width and height cut from each side to form mViewLimitRect, so the
     * limit rect is the central 60% in each direction.
     */
    public static final double FADE_DEC_PERCENT = 0.2;
    /**
     * View-sized RGB_565 bitmap holding the center-cropped background; it is recreated on each
     * size change.
     */
    private Bitmap mBackground;
    private Canvas mBackgroundCanvas;
    private Rect mViewRect;
    private Rect mIntersectedMaskRect;

    /**
     * Alpha-only shape used with DST_IN to cut the background; it is recycled and nulled when
     * animation is disabled.
     */
    private Bitmap mSolidMask;
    private Drawable mMask;
    private Rect mSolidMaskRect;
    private Rect mCenteredSolidMaskRect;
    /**
     * Current rect the shape is fitted into; the animators grow it and move it in place.
     */
    private Rect mViewPort;
    private ValueAnimator mHorizontalMovingAnimator;
    private ValueAnimator mVerticalMovingAnimator;
    private ValueAnimator mInsetAnimator;
    /**
     * Initial viewport set by setStartRect; its height sets how far the inset animator grows the
     * viewport.
     */
    private Rect mStartRect;

    /**
     * Fade-in level, 0 to 1, applied as the paint alpha of the revealed background.
     */
    private float mInAlpha;
    private float mOverlayAlpha = 0f;
    private boolean mBackgroundReady;
    private ValueAnimator mFadingInAnimator;
    private ValueAnimator mFadingOutAnimator;
    private Paint mMainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mXferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mAnimationEnabled = true;
    private int mDrawableId;
    private boolean mAnimationActive;
    /**
     * Set once when the viewport first contains mViewLimitRect and never cleared here; from then
     * on drawLogo uses mOverlayAlpha instead of full opacity.
     */
    private boolean mLimitReached;
    private Rect mViewLimitRect;


    /**
     * Simple interface that signals the animation has finished
     */
    public interface AnimationListener{
        /**
         * Called when the fade-out animator ends.
         */
        void onAnimationFinished();
    }

    /**
     * Listener receiving both lifecycle and update callbacks of an animator
     */
    public abstract class FullAnimationListener
            extends AnimatorListenerAdapter
            implements ValueAnimator.AnimatorUpdateListener{
    }

    /**
     * May be called more than once, because each later background or logo load calls
     * dispatchListenerIfReady again while isSetup holds.
     */
    public interface OnReadyListener{
        void onViewReady(AnimatedImageView self);
    }

    private OnReadyListener mReadyListener;
    private AnimationListener mAnimationListener;

    public void setAnimationListener(AnimationListener animationListener) {
        mAnimationListener = animationListener;
    }

    public AnimatedImageView(Context context) {
        this(context, null);
    }

    public AnimatedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // DST_IN keeps what is already drawn only where the source is opaque, scaled by the source
        // alpha; performMasking relies on this.
        mXferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mLimitReached = false;
        mViewLimitRect = new Rect();
        mIntersectedMaskRect = new Rect();
    }

    public void setAnimationBackground(@DrawableRes int id) {
        mDrawableId = id;
        // Before the first onSizeChanged there is no target bitmap yet, so the id is only stored
        // and onSizeChanged loads it.
        if (mViewRect != null) {
            initBackground(id);
        }
    }

    private void initBackground(int id) {
        // Resource ids are positive, so zero or less means no background and nothing is loaded.
        if (id <= 0) {
            return;
        }
        Glide.with(getContext())
                .load(id)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource,
                                                GlideAnimation<? super Bitmap> glideAnimation) {
                        prepareBackground(resource);
                        dispatchListenerIfReady();
                    }
                });
    }

    /**
     * The background and logo load asynchronously and the shape is decoded in place; readiness is
     * checked in each Glide callback, not here.
     */
    public void setup(@DrawableRes int solidId, @DrawableRes int maskId, @DrawableRes int backgroundId, OnReadyListener readyListener){
        mReadyListener = readyListener;
        setAnimationBackground(backgroundId);
        setSolidMask(solidId);
        setMask(maskId);
    }

    private void setSolidMask(int id){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ALPHA_8 keeps only the alpha channel, which is all the DST_IN pass reads.
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        mSolidMask = BitmapFactory.decodeResource(getResources(), id, options);
        mSolidMaskRect = new Rect(0, 0, mSolidMask.getWidth(), mSolidMask.getHeight());
    }

    private void dispatchListenerIfReady() {
        if (isSetup()){
            if (mReadyListener != null) mReadyListener.onViewReady(this);
        }
    }

    private boolean isSetup() {
        // Since && binds tighter than ||, this holds when the background, logo and shape are all
        // present, or when the background is ready and animation is off, in which case neither
        // mask is needed.
        return mMask != null && mSolidMask != null && mBackgroundReady || mBackgroundReady && !mAnimationEnabled;
    }

    private void setMask(int maskResource) {
        Glide.with(getContext())
                .load(maskResource)
                .into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        mMask = resource;
                        dispatchListenerIfReady();
                    }
                });
    }

    private void prepareBackground(Bitmap background) {
        Rect source = new Rect(0, 0, background.getWidth(), background.getHeight());
        // Scales the image so it covers the whole view without distortion, overflowing equally on
        // both sides.
        Rect dst = ScaleUtils.centerCropSavingRatio(source, mViewRect);
        mBackgroundCanvas.drawBitmap(background, null, dst, mMainPaint);

        mBackgroundReady = true;
        invalidate();
    }

    private void drawPartOfBackground(Canvas canvas) {
        // Recomputed each frame because mViewPort changes during the animation.
        mCenteredSolidMaskRect = ScaleUtils.centerRectSavingRatio(mSolidMaskRect, mViewPort);
        mIntersectedMaskRect.set(mCenteredSolidMaskRect);
        // Rect.intersect changes the rect in place, and when the two do not overlap it returns
        // false and leaves the rect unchanged.
        mIntersectedMaskRect.intersect(mViewRect);
        mMainPaint.setAlpha((int) (mInAlpha * 255f));
        // From P on, the same clipped rect is the source and the destination, so pixels copy one
        // to one; before P the unclipped centered rect is the source.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            canvas.drawBitmap(mBackground, mCenteredSolidMaskRect, mIntersectedMaskRect, mMainPaint);
        } else {
            canvas.drawBitmap(mBackground, mIntersectedMaskRect, mIntersectedMaskRect, mMainPaint);
        }
    }

    private void performMasking(Canvas canvas) {
        canvas.drawBitmap(mSolidMask, null, mCenteredSolidMaskRect, mXferPaint);
    }

    private void drawLogo(Canvas canvas) {
        int alpha = (int) (mOverlayAlpha * 255f);
        // Until the limit is reached the logo is fully opaque; after that it follows the fade-out
        // from 1 to 0.
        mMask.setAlpha(mLimitReached ? alpha : 255);
        mMask.setBounds(mCenteredSolidMaskRect);
        mMask.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Returns early until resources, the background bitmap and, when animating, a viewport all
        // exist, so no draw step meets a null.
        if (!isReady()){
            return;
        }

        if (!mAnimationEnabled) {
            canvas.drawBitmap(mBackground, null, mViewRect, mMainPaint);
            return;
        }

        // The order matters: draw the background inside the shape, cut it to the shape with
        // DST_IN, then paint the logo over the result.
        drawPartOfBackground(canvas);
        performMasking(canvas);
        drawLogo(canvas);
    }

    private boolean isReady() {
        // When animating, mViewPort comes only from setStartRect, so nothing animated is drawn
        // before it is called.
        return isSetup() && mBackground != null && (!mAnimationEnabled || mViewPort != null);

    }

    private void log(String message) {
        Log.w("Animation", message);
    }

    private static final Interpolator INTERPOLATOR = new AccelerateInterpolator();

    public void setAnimationEnabled(boolean animationEnabled) {
        mAnimationEnabled = animationEnabled;
        // The shape is only used by the animated path, so it is freed as soon as animation is
        // turned off.
        if (!mAnimationEnabled && mSolidMask != null && !mSolidMask.isRecycled()){
            mSolidMask.recycle();
            mSolidMask = null;
        }
        invalidate();
    }

    /**
     * Start animation immediately
     */
    public void startAnimation(){
        // Needs setStartRect and a completed onSizeChanged first, since these animators read
        // mViewPort, mStartRect and mViewRect.
        startIncreasingAnimation();
        startMoveAnimation();
        startFadingInAnimation();
        mAnimationActive = true;
    }

    /**
     * Cancelling a running ValueAnimator also fires its onAnimationEnd, so stopping during the
     * fade-out still notifies the AnimationListener.
     */
    public void stopAnimation() throws NullPointerException{
        if (mAnimationActive) {
            // The fade-out animator exists only if the limit was reached.
            mHorizontalMovingAnimator.cancel();
            mVerticalMovingAnimator.cancel();
            mFadingInAnimator.cancel();
            if (mFadingOutAnimator != null) mFadingOutAnimator.cancel();
            mInsetAnimator.cancel();
            mAnimationActive = false;
        }
    }

    private void startMoveAnimation() {

        // Target left edge that centers the viewport at its current width; the inset grows it
        // evenly on both sides, so moving the left edge by this distance moves its center to the
        // view center. Example: width 1080, left 100, viewport width 200 gives a target of 440, a
        // move of 340, and a center going from 200 to 540.
        int targetX = (getWidth() / 2) - (mViewPort.width() / 2);
        int targetY = (getHeight() / 2) - (mViewPort.height() / 2);
        int startX = mViewPort.left;
        int startY = mViewPort.top;

        // Animates a total offset from 0 and applies it as per-frame deltas, so it adds to the
        // inset animator's changes instead of overwriting them.
        mHorizontalMovingAnimator = ValueAnimator.ofInt(0, targetX - startX);
        setupAnimator(mHorizontalMovingAnimator, new AnimatorListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation, int difference) {
                mViewPort.offset(difference, 0);
                invalidate();
            }
        });
        mHorizontalMovingAnimator.start();

        mVerticalMovingAnimator = ValueAnimator.ofInt(0, targetY - startY);
        setupAnimator(mVerticalMovingAnimator, new AnimatorListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation, int difference) {
                mViewPort.offset(0, difference);
                invalidate();
            }
        });
        mVerticalMovingAnimator.start();
    }

    /**
     * Clears earlier listeners so each animator has only the given one, and registers it for both
     * updates and lifecycle events.
     */
    private void setupAnimator(ValueAnimator animator, FullAnimationListener listener) {
        animator.setDuration(DURATION);
        animator.setInterpolator(INTERPOLATOR);
        animator.removeAllUpdateListeners();
        animator.removeAllListeners();
        if (listener != null) {
            animator.addUpdateListener(listener);
            animator.addListener(listener);
        }
    }

    private void startIncreasingAnimation() {

        AnimatorListener listener = new AnimatorListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation, int difference) {
                // A negative inset enlarges the rect by the delta on every side, keeping its
                // center.
                mViewPort.inset(-difference, -difference);
                invalidate();
            }
        };

        // Growth per side that brings the viewport height to 2.5 times the view height. Example:
        // view height 800 and start height 100 give (2000 - 100) / 2 = 950, so the final height is
        // 100 + 2 * 950 = 2000.
        int value = (int) ((mViewRect.height() * 2.5f - mStartRect.height()) / 2f);
        mInsetAnimator = ValueAnimator.ofInt(0, value);
        setupAnimator(mInsetAnimator, listener);
        mInsetAnimator.start();
    }

    private void startFadingInAnimation() {
        mFadingInAnimator = ValueAnimator.ofFloat(0f, 1f);
        AlphaListener listener = new AlphaListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation, float value) {
                mInAlpha = value;
                invalidate();
            }
        };
        setupAnimator(mFadingInAnimator, listener);
        mFadingInAnimator.setDuration(FADE_DURATION);
        mFadingInAnimator.start();
    }

    private void startFadingOutAnimation() {
        // Runs from 1 to 0 and drives mOverlayAlpha; its end marks the whole animation as
        // finished.
        mFadingOutAnimator = ValueAnimator.ofFloat(1f, 0f);
        AlphaListener listener = new AlphaListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimationActive = false;
                if (mAnimationListener != null){
                    mAnimationListener.onAnimationFinished();
                }
            }

            @Override
            public void onAnimationUpdate(ValueAnimator animation, float value) {
                mOverlayAlpha = value;
                invalidate();
            }
        };
        setupAnimator(mFadingOutAnimator, listener);
        mFadingOutAnimator.setDuration(FADE_DURATION);
        mFadingOutAnimator.start();
    }

    private class AlphaListener extends FullAnimationListener {

        private float prevValue;

        @Override
        public void onAnimationStart(Animator animation) {
            // Seeds the previous value with the start value so the first update reports only a
            // real change.
            prevValue = (Float) ((ValueAnimator)animation).getAnimatedValue();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = (Float) animation.getAnimatedValue();
            // Skips frames where the value did not change, so subclasses are called only on actual
            // changes.
            if (value != prevValue){
                onAnimationUpdate(animation, value);
            }
            prevValue = value;
        }

        public void onAnimationUpdate(ValueAnimator animation, float value) {
            /* Do nothing */
        }
    }

    /**
     * Turns an int animator's absolute value into the change since the last frame, so several
     * animators can change mViewPort at the same time.
     */
    private class AnimatorListener extends FullAnimationListener{

        protected int prevValue = 0;

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int currValue = (Integer)animation.getAnimatedValue();
            // Example: values 0, 30, 75 give deltas 30 and 45; an unchanged value gives 0 and is
            // skipped.
            int difference = currValue - prevValue;
            if (difference != 0){
                onAnimationUpdate(animation, difference);
            }

            prevValue = currValue;
            // Checked after every int animator frame; the first time the viewport covers the
            // central limit rect, the fade-out starts, and the flag keeps it from starting again.
            if (!mLimitReached && mViewPort.contains(mViewLimitRect)){
                mLimitReached = true;
                startFadingOutAnimation();
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
            prevValue = (Integer) ((ValueAnimator)animation).getAnimatedValue();
        }

        public void onAnimationUpdate(ValueAnimator animation, int difference) {
            /* Do nothing */
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mBackground != null && !mBackground.isRecycled()){
            mBackground.recycle();
        }
        // RGB_565 has no alpha channel and uses two bytes per pixel, which is enough for an opaque
        // background.
        mBackground = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        mBackgroundCanvas = new Canvas(mBackground);
        mViewRect = new Rect(0, 0, w, h);
        // Loads the background now that mViewRect exists; before layout, setAnimationBackground
        // only stored the id.
        initBackground(mDrawableId);
        setupLimitRect();
    }

    private void setupLimitRect() {
        mViewLimitRect.set(mViewRect);
        // Example: a 1080x1920 view is inset by 216 and 384, giving the rect (216, 384, 864,
        // 1536).
        mViewLimitRect.inset((int)(mViewLimitRect.width() * FADE_DEC_PERCENT), (int)(mViewLimitRect.height() * FADE_DEC_PERCENT));
    }

    public static class ScaleUtils {

        /**
         * Computes Rect centered over parent Rect. Size of rect will fit into parent without
         * breaking original width/height ratio of rect.
         * <p>
         * Example: rect sizes w = 4, h = 3; parent sizes w = 12, h = 8.<br>
         * scale = min(12 / 4, 8 / 3) = 2,(6)<br>
         * width = 4 * 2,(6) = 10,(6), height = 3 * 2,(6) = 8
         * </p>
         *
         * @param rect   which will be centered over the parent and its width/height ratio will not
         *               be changed
         * @param parent Rect for center crop
         * @return centered Rect with same width and height ratio as rect
         */

        public static Rect centerRectSavingRatio(final Rect rect, final Rect parent) {
            // Width and height are passed in the order the helper's parameters expect: height
            // first.
            final Size sourceSize = fitIntoSavingAspectRatio(rect.height(), rect.width(),
                    parent.height(), parent.width());
            final int centerY = parent.centerY(), centerX = parent.centerX();
            // Half sizes are truncated, so an odd width such as 11 yields a rect 10 wide.
            final int x1 = sourceSize.width / 2;
            final int y1 = sourceSize.height / 2;
            // Example: a 4x3 rect in a 12x8 parent scales to 10x8; the parent center (6, 4) gives
            // the rect (1, 0, 11, 8).
            return new Rect(centerX - x1, centerY - y1, centerX + x1, centerY + y1);
        }

        /**
         * Computes Rect centered over parent Rect. Size of  rect will fit over parent leaving no space
         * inside parent without breaking original width/height ratio of rect.
         * <p>
         * At first the rect is centered inside parent using {@link #centerRectSavingRatio}.
         * Then it is enlarged by the factor k = max(pw / w1, ph / h1), i.e. inset on each side
         * by -(w1 * (k - 1) / 2) horizontally and -(h1 * (k - 1) / 2) vertically.
         * </p>
         *
         * @param rect   which will be centered over the parent and its width/height ratio will not
         *               be changed
         * @param parent Rect for center crop
         * @return Rect centered over parent with same width and height ratio as source Rect
         */

        public static Rect centerCropSavingRatio(final Rect rect, final Rect parent) {
            // Fits first, then enlarges, so the result keeps the source ratio and covers the
            // parent.
            final Rect centerRect = centerRectSavingRatio(rect, parent);

            final int w = parent.width();
            final int h = parent.height();
            final int w1 = centerRect.width();
            final int h1 = centerRect.height();

            // Calculate a difference and divide by 2 to have
            // resulted crop edges dimensions on each side
            float diff = Math.max(((float) w / w1), (float) h / h1);
            // Example: a 10x8 fitted rect in a 12x8 parent gives factors 1.2 and 1, so diff is 0.1
            // per side, the insets are -1 and 0, and the result is (0, 0, 12, 8).
            diff = (diff - 1) / 2;

            final int insetX = -(int) (w1 * diff);
            final int insetY = -(int) (h1 * diff);
            centerRect.inset(insetX, insetY);

            return centerRect;
        }

        /**
         * Simply computes how to fit rectangle 1 into rect 2 without changing its ratio.<br>
         * k = min(w2/w1, h2/h1)
         * <p/>
         * w = w1*k
         * h = h1*k
         *
         * @param rectH   height of source rect (h1)
         * @param rectW   width of source rect (w1)
         * @param parentH height of parent rect (h2)
         * @param parentW width of parent rect (w2)
         * @return size of scaled original rect (width(w1) changed to w1*k, height(h1) to h1*k).
         */
        public static Size fitIntoSavingAspectRatio(int rectH, int rectW, int parentH, int parentW) {
            // Float division by zero gives infinity rather than an exception, so a zero source
            // side gives a zero size on that side.
            final float scaleW = (float) parentW / (float) rectW;
            final float scaleH = (float) parentH / (float) rectH;
            final float scale = Math.min(scaleW, scaleH);
            // Truncating to int may leave the result up to one pixel smaller than the exact scaled
            // size.
            return new Size((int) (rectW * scale), (int) (rectH * scale));
        }
    }

    public void setStartRect(Rect rect){
        mStartRect = rect;
        // The viewport is a copy, so the animators can change it while mStartRect keeps the
        // starting size.
        mViewPort = new Rect(rect);
    }
}
