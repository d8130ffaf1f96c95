/*
 * Shows one image per nested full-screen page in a zoomable view. The image is loaded from an
 * asset URI built from the photo column, or is the type's no-image resource when the cursor is
 * empty. Each bind attaches a FullscreenComparePagerAdapter.EventListener, so a failed load falls
 * back to that resource.
 */
package cz.com.belrinix.lab.adapter.compare;

import android.database.Cursor;
import android.view.View;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.util.Utils;
import cz.com.belrinix.lab.view.ViewUtils;

public class NestedFullscreenItemPagerAdapter extends NestedItemPagerAdapter {

    public NestedFullscreenItemPagerAdapter(Cursor cursor, int type) {
        super(cursor, type);
    }

    @Override
    protected void bindItem(View view, int position) {
        SubsamplingScaleImageView imageView = Utils.findView(view, R.id.image_item);

        // The inherited getCount is at least 1, so an empty cursor still gets a page bound here,
        // with position 0.
        if (mCursor.getCount() == 0) {
            imageView.setImage(ImageSource.resource(ViewUtils.getNoImageResId(mTypeId)));
            imageView.setOnImageEventListener(new FullscreenComparePagerAdapter.EventListener(mTypeId, imageView));
            return;
        }
        // The position comes straight from the nested pager; image rows are not translated.
        mCursor.moveToPosition(position);
        imageView.setImage(ImageSource.uri(Utils.makeAssetImageUri(Utils
                .getString(mCursor, "photo"))));
        imageView.setOnImageEventListener(new FullscreenComparePagerAdapter.EventListener(mTypeId, imageView));
    }

    @Override
    protected int getLayoutId(int position) {
        return R.layout.list_item_compare_fullscreen_nested;
    }
}
