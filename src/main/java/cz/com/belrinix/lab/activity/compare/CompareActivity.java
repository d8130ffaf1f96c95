/*
 * Shows the captured image next to a vertical pager of vermin rows taken from the base cursor;
 * each row page holds an inner ViewPager. Tapping a vermin opens its details, and the new-request
 * button opens RequestActivity. Fullscreen is opened for a result, and when that result comes back
 * both the outer and the inner pager positions are restored. A swipe hint is hidden four seconds
 * after creation. A fake-drag animator can also scroll the outer pager from code.
 */
package cz.com.belrinix.lab.activity.compare;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.activity.RequestActivity;
import cz.com.belrinix.lab.activity.VerminDetailsActivity;
import cz.com.belrinix.lab.adapter.compare.ComparePagerAdapter;
import cz.com.belrinix.lab.util.Utils;
import cz.com.belrinix.lab.view.ViewUtils;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.io.File;

public class CompareActivity extends BaseCompareActivity {


    private VerticalViewPager mViewPager;
    private Animator pagerAnimation;
    private View mFingerBacgroundView;
    private ImageView mFingerImageView;

    /**
     * Forwards the clicked vermin id, together with this screen's culture id and image path, to
     * the details screen; the clicked view itself is not used.
     */
    private ComparePagerAdapter.OnVerminClickListener mClickListener = new ComparePagerAdapter.OnVerminClickListener() {
        @Override
        public void onItemClicked(int verminId, View v) {
            VerminDetailsActivity.startActivity(CompareActivity.this, verminId, mCultureId, mMainImagePath);
        }
    };
    private ComparePagerAdapter mComparePagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compare);
        mViewPager = findView(R.id.compare_list);
        mFingerBacgroundView=findView(R.id.view_help_backgrount);
        mFingerImageView=findView(R.id.helpTip);
        // mCursor was opened by the base onCreate, so this must run after super.onCreate.
        mComparePagerAdapter = new ComparePagerAdapter(mCursor, mCultureId, mClickListener);
        mViewPager.setAdapter(mComparePagerAdapter);
        // Keeps up to three pages on each side alive, so getItemPager, which finds a page by a tag
        // equal to its position, can still reach nearby rows.
        mViewPager.setOffscreenPageLimit(3);

        findViewById(R.id.compare_new_request).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewRequestClicked(v);
            }
        });

        // Hide the swipe hint after a few seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mFingerImageView.setVisibility(View.INVISIBLE);
                mFingerBacgroundView.setVisibility(View.INVISIBLE);
            }
        }, 4000);
    }

    /**
     * Cancelling a running animation fires its onAnimationCancel, which ends the fake drag, so the
     * new beginFakeDrag can succeed; the new animation starts only if beginFakeDrag returns true.
     */
    private void animatePagerTransition(boolean forward,int zoom) {

        if (pagerAnimation != null) {
            pagerAnimation.cancel();
        }

        pagerAnimation = getPagerTransitionAnimation(forward,zoom);

        if (mViewPager.beginFakeDrag()) {
            pagerAnimation.start();
        }
    }

    private Animator getPagerTransitionAnimation(boolean forward,int zoom) {
        // Animates from 0 to width minus 1 pixels, and each update drags by the difference from
        // the previous value, so the drags add up to almost one width. For example, values 0, 10
        // and 35 give drags of 10 and then 25.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, mViewPager.getWidth() - 1);
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The pager is disabled for the whole run; only a normal end enables it again,
                // while a cancel just ends the drag.
                mViewPager.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    mViewPager.endFakeDrag();
                    mViewPager.setEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                try {
                    mViewPager.endFakeDrag();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                try {
                    mViewPager.endFakeDrag();
                    // Resets the delta base so a new cycle starts counting from 0; with a repeat
                    // count of 0 this path is not reached.
                    oldDragPosition = 0;
                    mViewPager.beginFakeDrag();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        valueAnimator.setInterpolator(new AccelerateInterpolator());

        valueAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int dragPosition = (Integer) animation.getAnimatedValue();
                        int dragOffset = dragPosition - oldDragPosition;
                        oldDragPosition = dragPosition;

                        try {
                            // Forward negates each offset, which pulls the content backwards and
                            // moves toward the next page.
                            mViewPager.fakeDragBy(dragOffset * (forward ? -1 : 1));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        // Integer division: zoom 2 gives 1000 ms and zoom 4 gives 500 ms, so zoom must be nonzero.
        valueAnimator.setDuration(2000/zoom);
        valueAnimator.setRepeatCount(0);
        return valueAnimator;
    }

    /**
     * The last animated value, shared by the update and repeat listeners to turn absolute values
     * into per-frame offsets.
     */
    private int oldDragPosition = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only fullscreen results with RESULT_OK, which are set only by its immersive
        // button; any other return leaves both pagers where they were.
        if (requestCode == FullscreenCompareActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            final FullscreenCompareActivity.SelectedPositions positions = FullscreenCompareActivity.getSelectedPositions(data);
            mViewPager.setCurrentItem(positions.mSelectedItem);

            // The outer item is set first, and the inner pager lookup is posted so it runs after
            // the pager has handled the change and holds the selected row's page.
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    ViewPager pager = getItemPager(positions.mSelectedItem);
                    pager.setCurrentItem(positions.mSelectedInnerItem);
                }
            });
        }
    }

    @Override
    public String getScreenName() {
        return getString(R.string.compare_activity);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The image loads here, after onCreate has set the layout that contains main_image.
        final ImageView mainImageView = findView(R.id.main_image);

        Glide.with(this).load(new File(mMainImagePath)).listener(new RequestListener<File, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                // If the file fails to load, a placeholder for the vermin type is shown; returning
                // true tells Glide the failure is handled, so it does not apply its own error
                // result.
                Glide.with(CompareActivity.this).load(ViewUtils.getNoImageResId(mVerminTypeId)).fitCenter().into(mainImageView);
                return true;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Returning false lets Glide put the loaded image into the view.
                return false;
            }
        }).fitCenter().into(mainImageView);

    }

    public static void startActivity(Context context, String imagePath, int cultureId, int verminTypeId) {
        Intent intent = makeStartActivityIntent(CompareActivity.class, context, imagePath, cultureId, verminTypeId);
        context.startActivity(intent);
    }

    public void onNewRequestClicked(View view) {
        RequestActivity.startActivity(this, mCultureId, mMainImagePath);
    }

    /**
     * Finds the outer page whose tag equals the position, then the ViewPager with id item_pager
     * inside it.
     */
    private ViewPager getItemPager(int position) {
        return Utils.findView(mViewPager.findViewWithTag(position), R.id.item_pager);
    }

    /**
     * Passes both the outer index and the inner index, so fullscreen opens at the same spot and
     * can hand the positions back through onActivityResult.
     */
    public void onFullScreenClicked(View view) {
        int innerSelectedIndex = getItemPager(mViewPager.getCurrentItem()).getCurrentItem();
        FullscreenCompareActivity.startActivity(CompareActivity.this, mMainImagePath, mCultureId, mVerminTypeId, mViewPager.getCurrentItem(), innerSelectedIndex);
    }
}
