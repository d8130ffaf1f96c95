/*
 * Binds each full-screen page. The position is translated to a cursor row, that row's images for
 * the culture are opened, and they are attached to a nested zoomable pager. The base class closes
 * that cursor when the page is destroyed. EventListener replaces an image that fails to load with
 * the no-image resource for its vermin type, and the nested full-screen adapter attaches it to
 * every image.
 */
package cz.com.belrinix.lab.adapter.compare;

import android.database.Cursor;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.util.Utils;
import cz.com.belrinix.lab.view.ViewUtils;

/**
 * Full-screen variant: only a nested zoomable image pager, with images filtered by the culture as on
 * the compare screen, so the inner indexes of the two screens point at the same images.
 */
public class FullscreenComparePagerAdapter extends BaseComparePagerAdapter {

    private int mCultureId;

    public FullscreenComparePagerAdapter(Cursor cursor, int cultureId) {
        super(cursor);
        mCultureId = cultureId;
    }

    @Override
    protected void bindItem(View view, int position) {
        // The position is reassigned to the translated cursor row; the raw page position is not
        // used after this.
        position = mTranslator.getTranslatedPos(position);
        mCursor.moveToPosition(position);

        int type = Utils.getInt(mCursor, "vermin_type_id");
        int id = Utils.getInt(mCursor, "vermin_id");

        Cursor images = BelrinixDatabase.getInstance().getImagesFor(id, mCultureId);
        // Kept with the page; BaseComparePagerAdapter.destroyItem closes it.
        view.setTag(R.id.item_pager, images);
        ViewPager nestedViewPager = Utils.findView(view, R.id.item_pager);
        // ViewPager raises limits below 1 to 1, so the images next to the current one are still
        // kept.
        nestedViewPager.setOffscreenPageLimit(0);
        NestedFullscreenItemPagerAdapter nestedAdapter = new NestedFullscreenItemPagerAdapter(images, type);
        // The nested adapter shows one page even when the images cursor is empty.
        nestedViewPager.setAdapter(nestedAdapter);
    }

    @Override
    public int getCount() {
        return mCursor.getCount();
    }

    @Override
    protected int getLayoutId(int position) {
        return R.layout.list_item_compare_fullscreen;
    }

    /**
     * Listens for load errors on one zoomable image and swaps in the type's no-image resource when
     * one occurs.
     */
    public static class EventListener extends SubsamplingScaleImageView.DefaultOnImageEventListener {

        private SubsamplingScaleImageView mImageView;
        public int mVerminType;

        public EventListener(int verminType, SubsamplingScaleImageView imageView) {
            mVerminType = verminType;
            mImageView = imageView;
        }

        @Override
        public void onImageLoadError(Exception e) {
            super.onImageLoadError(e);
            mImageView.setImage(ImageSource.resource(ViewUtils
                    .getNoImageResId(mVerminType)));
        }
    }
}
