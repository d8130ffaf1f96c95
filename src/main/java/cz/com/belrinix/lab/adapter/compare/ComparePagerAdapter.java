/*
 * Binds each outer compare page. The page position is mapped through the alphabetical translator
 * to a cursor row, and that row's images for the chosen culture are opened. Those images feed a
 * nested image pager with a dot indicator and left and right arrows. The arrows hide at the first
 * and last image; they are set once at bind time and again on each page change. A tap on the page
 * root re-selects the row and reports its id column and the tapped view to the listener.
 */
package cz.com.belrinix.lab.adapter.compare;

import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.adapter.VerminAdapter;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.util.Utils;
import cz.com.belrinix.lab.view.DotIndicatorView;

public class ComparePagerAdapter extends BaseComparePagerAdapter {

    private OnVerminClickListener mClickListener;
    private int mCultureId;

    public ComparePagerAdapter(Cursor cursor, int cultureId, OnVerminClickListener clickListener) {
        super(cursor);
        mClickListener = clickListener;
        mCultureId = cultureId;
    }

    @Override
    protected void bindItem(View view, int position) {
        // Pages follow the translator's order, so the position is mapped to a cursor row. It is
        // final because the click handler captures it.
        final int translatedPos = mTranslator.getTranslatedPos(position);
        mCursor.moveToPosition(translatedPos);

        int verminId = Utils.getInt(mCursor, "vermin_id");
        // This cursor belongs to the page and lives as long as the page's view.
        final Cursor imagesCursor = BelrinixDatabase.getInstance().getImagesFor(verminId, mCultureId);
        // Kept with the page; BaseComparePagerAdapter.destroyItem closes it.
        view.setTag(R.id.item_pager, imagesCursor);

        final int typeId = Utils.getInt(mCursor, "vermin_type_id");

        final ImageButton leftNav = view.findViewById(R.id.left_nav);
        final ImageButton rightNav = view.findViewById(R.id.right_nav);
        final ViewPager itemPager = Utils.findView(view, R.id.item_pager);
        itemPager.setOffscreenPageLimit(0);
        // An empty images cursor still gives the nested pager one page, which shows the no-image
        // placeholder.
        NestedItemPagerAdapter nestedPagerAdapter = new NestedItemPagerAdapter(imagesCursor, typeId);
        itemPager.setAdapter(nestedPagerAdapter);

        final DotIndicatorView indicatorView = Utils.findView(view, R.id.dot_view);
        // The dot count is the raw image count: with no images there are zero dots while the
        // nested pager shows one page.
        indicatorView.setDotsCount(imagesCursor.getCount());
        indicatorView.setActiveItem(0);
        itemPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (itemPager.getCurrentItem() == 0) {
                    leftNav.setVisibility(View.INVISIBLE);
                } else {
                    leftNav.setVisibility(View.VISIBLE);
                }

                // With a single page, getCount() - 1 is 0, so both arrows end up hidden.
                if (itemPager.getCurrentItem() == itemPager.getAdapter().getCount() - 1) {
                    rightNav.setVisibility(View.INVISIBLE);
                } else {
                    rightNav.setVisibility(View.VISIBLE);
                }

                indicatorView.setActiveItem(position);
            }
        });

        // This sets the initial arrow state, because the listener above fires only on a later page
        // selection.
        if (itemPager.getCurrentItem() == 0) {
            leftNav.setVisibility(View.INVISIBLE);
        } else {
            leftNav.setVisibility(View.VISIBLE);
        }

        if (itemPager.getCurrentItem() == itemPager.getAdapter().getCount() - 1) {
            rightNav.setVisibility(View.INVISIBLE);
        } else {
            rightNav.setVisibility(View.VISIBLE);
        }

        TextView buttonText = Utils.findView(view, R.id.button_text);
        // This text uses the untrimmed name, unlike getName.
        buttonText.setText(mCursor.getString(mNameIndex));

        // Set stroke
        GradientDrawable foreground = (GradientDrawable)Utils
                .findView(view, R.id.vermin_item_foreground_frame).getBackground();
        VerminAdapter.setVerminTypeStroke(foreground, typeId, view.getContext());

        Utils.findView(view, R.id.compare_item_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    // Binding other pages moves the shared cursor, so the row is selected again
                    // before its id is read.
                    mCursor.moveToPosition(translatedPos);
                    mClickListener.onItemClicked(Utils.getInt(mCursor, "id"), v);
                }
            }
        });
    }

    @Override
    public int getCount() {
        return mCursor.getCount();
    }

    @Override
    protected int getLayoutId(int position) {
        return R.layout.list_item_photo_compare;
    }

    /**
     * Receives the row's id column value and the clicked view.
     */
    public interface OnVerminClickListener {

        public void onItemClicked(int verminId, View sharedView);
    }
}
