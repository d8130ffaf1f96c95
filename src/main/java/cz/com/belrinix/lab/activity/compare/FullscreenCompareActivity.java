/*
 * Full-screen variant of the comparison. It uses the same cursor from the base class with
 * FullscreenComparePagerAdapter, opens at the outer and inner positions passed in by
 * CompareActivity, and shows the main image in a SubsamplingScaleImageView. The immersive button
 * sends the current positions back as a Serializable SelectedPositions and finishes, and
 * CompareActivity reads them through getSelectedPositions. Utils.toggleHideyBar is called on the
 * window once the views are set up.
 */
package cz.com.belrinix.lab.activity.compare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.adapter.compare.FullscreenComparePagerAdapter;
import cz.com.belrinix.lab.util.Utils;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.io.Serializable;

public class FullscreenCompareActivity extends BaseCompareActivity {

    public static final int REQUEST_CODE = 21;
    public static final String EXTRA_SELECTED_INDEX = "selected_index";
    public static final String EXTRA_INNER_SELECTED_INDEX = "inner_selected_index";
    private static final String EXTRA_SELECTED_POSITIONS = "selected_positions";

    private VerticalViewPager mMainPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the outer index is checked; a missing inner index falls back to -1.
        checkIntegerExtras(EXTRA_SELECTED_INDEX);
        int selectedItemIndex = getIntent().getIntExtra(EXTRA_SELECTED_INDEX, -1);
        final int innerSelectedItemIndex = getIntent().getIntExtra(EXTRA_INNER_SELECTED_INDEX, -1);

        setContentView(R.layout.activity_compare_fullscreen);
        mMainPager = findView(R.id.fullscreen_pager);
        mMainPager.setAdapter(new FullscreenComparePagerAdapter(mCursor, mCultureId));
        mMainPager.setCurrentItem(selectedItemIndex);
        // Posted because the current page's inner pager is found by its tag, which works only once
        // the outer pager has created its pages.
        mMainPager.post(new Runnable() {
            @Override
            public void run() {
                getCurrentPager().setCurrentItem(innerSelectedItemIndex);
            }
        });

        findView(R.id.immersive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Captures the positions at the moment of the click; leaving any other way sets no
                // result, so the caller gets RESULT_CANCELED and no positions.
                data.putExtra(EXTRA_SELECTED_POSITIONS, new SelectedPositions(mMainPager.getCurrentItem(), getCurrentPager().getCurrentItem()));
                setResult(RESULT_OK, data);
                finish();
            }
        });

        Utils.toggleHideyBar(getWindow());
    }

    /**
     * Returns null if the extra is absent; CompareActivity calls this only for RESULT_OK, which
     * only the immersive button sets.
     */
    public static SelectedPositions getSelectedPositions(Intent data) {
        return (SelectedPositions) data.getSerializableExtra(EXTRA_SELECTED_POSITIONS);
    }

    private ViewPager getCurrentPager() {
        return Utils.findView(mMainPager.findViewWithTag(mMainPager.getCurrentItem()), R.id.item_pager);
    }

    @Override
    public String getScreenName() {
        return getString(R.string.fullscreen_compare_activity);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SubsamplingScaleImageView mainImageView = findView(R.id.main_image);
        mainImageView.setImage(ImageSource.uri(mMainImagePath));
    }

    public static void startActivity(Activity activity, String imagePath, int cultureId, int verminTypeId, int selectedItem, int innerSelectedItem) {
        Intent intent = makeStartActivityIntent(FullscreenCompareActivity.class, activity, imagePath, cultureId, verminTypeId);
        intent.putExtra(EXTRA_SELECTED_INDEX, selectedItem);
        intent.putExtra(EXTRA_INNER_SELECTED_INDEX, innerSelectedItem);
        // REQUEST_CODE lets CompareActivity match this result in onActivityResult.
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Holds the outer page index and the inner pager index; it is Serializable so it can travel as
     * a single intent extra.
     */
    public static class SelectedPositions implements Serializable {
        public int mSelectedItem;
        public int mSelectedInnerItem;

        public SelectedPositions(int selectedItem, int selectedInnerItem) {
            mSelectedItem = selectedItem;
            mSelectedInnerItem = selectedInnerItem;
        }
    }
}
